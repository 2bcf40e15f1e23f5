package app.startup;

/**
 * What a valid licence key allows: the number of Dash Echo connections.
 */
public class LicenseFeatures {
	private final int connectionLimit;

	LicenseFeatures(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}
}
