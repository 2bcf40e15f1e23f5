package hub;

/**
 * The user session of the application and its user flag.
 */
public class Session {
	private static Session instance = null;
	private volatile boolean userFlag = false;

	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	public void setUserFlag(boolean flag) {
		userFlag = flag;
	}
}
