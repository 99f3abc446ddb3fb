package unnamed;

/**
 * Told by NetworkSession when its session has ended (kicked out, logged out or lost for good).
 */
public interface Callback {
    void execute();
}
