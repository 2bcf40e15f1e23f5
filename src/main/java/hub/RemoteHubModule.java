package hub;

/**
 * The module used when the ECU connection is served by another machine.
 */
public class RemoteHubModule {
}
