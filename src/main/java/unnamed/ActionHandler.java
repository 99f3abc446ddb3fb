package unnamed;

/**
 * Receives an action: the pressed button or menu entry, a chosen item, or a finished transfer.
 */
public interface ActionHandler {

    /**
     * Called when an action is performed.
     */
    public void onAction(Object source);
}
