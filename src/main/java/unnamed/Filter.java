package unnamed;

/**
 * Receiver of the requests the server pushes, registered with Dispatcher.addRoute for a context
 * and request number.
 */
public interface Filter {
    /**
     * Returns true when the message was handled.
     */
    boolean accept(EbusMessage m);
}
