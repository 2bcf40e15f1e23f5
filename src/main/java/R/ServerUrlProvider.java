package R;

import http.StringSupplier;

import app.config.Defaults;

import util.NetworkAddress;

class ServerUrlProvider implements StringSupplier {

    /**
     * Get the URL where we expect to find the server.
     * @return Returns the server URL, or empty string if no local address is available.
     */
    @Override
    public String getUrl() {
        String ipAddress = NetworkAddress.getLocalAddress();
        int port = Defaults.port;
        if(ipAddress==null){
            return "";
        }else{
            String url;
            if(port == 80) {
                url = "http://" + ipAddress + "/";
            } else {
                url = "http://" + ipAddress + ":" + port + "/";
            }
            return url;
        }
    }

}
