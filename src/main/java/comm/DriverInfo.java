package comm;

/**
 * One comm driver the user can choose: its id and display name.
 */
public class DriverInfo {

	private final String id;
	final String displayName;

	DriverInfo(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}
}
