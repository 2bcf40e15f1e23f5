package comm;

/**
 * One connection type the user can choose: the interface id and its display name.
 */
public class ConnectionOption {

	private final String id;
	private final String displayName;

	ConnectionOption(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}
}
