/*
 * Holder for one scanned wireless network's ssid, security, channel and signal text, each null
 * until set, filled by the scanner as it parses tool output.
 */
package app.wifi;

public class WifiNetwork {

	
	private String ssid = null;
	private String security = null;
	private String channel = null;
	private String signal = null;
	
	public String getSsid() {
		return ssid;
	}
	

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}


	public void setSecurity(String security) {
		this.security = security;
	}
	
	public String getSignal() {
		return signal;
	}


	public void setSignal(String signal) {
		this.signal = signal;
	}

}
