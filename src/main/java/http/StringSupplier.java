package http;

/**
 * Supplies a value each time it is read, such as a server URL that follows the current address.
 */
public interface StringSupplier {
    String getUrl();
}
