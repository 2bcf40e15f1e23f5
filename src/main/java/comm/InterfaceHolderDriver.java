package comm;

/**
 * A comm driver that talks to its controller through a chosen connection interface.
 */
public interface InterfaceHolderDriver {

	public ConnectionInterface getInterface();

	public void setInterface(ConnectionInterface ci);
}
