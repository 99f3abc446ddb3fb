package unnamed;

/**
 * A popup that lists the children of a ListItem2 inside a scroll pane and closes on the next tap
 * or non-navigation key. An item without children skips the list and is delivered straight away.
 * Delivering closes the popup and passes the target to the callback given to show. content is set
 * from outside before opening and is cleared whenever the popup is released.
 */
class MenuPopup extends PopupScreen {
    private boolean pendingUpdate = false;
    private ScrollPane scrollPane = new ScrollPane();
    private ActionHandler callback = null;
    /**
     * The focused widget of the screen the menu was opened from; ClipboardButton copies from or
     * pastes into it.
     */
    Widget content = null;

    MenuPopup() {
        super(true);
        setVisible(false);
    }

    public final void layout() {
        // nothing to restyle
    }

    final void show(ListItem2 item, int x, int y, int screenHeight, ActionHandler callback) {
        if (item == null || !item.isInteractive()) {
            return;
        }

        this.callback = callback;

        if (item.getChildCount() > 0) {

            // Contents are rebuilt on each opening because the same popup serves the left and the
            // right item.
            removeAllChildren();

            setLayout(null);
            fillScreen();

            scrollPane.setContent(item, false, true);
            addChild(scrollPane, -1);

            item.relayout();

            // The width follows the item's preferred width and the height is whatever space the
            // caller leaves, e.g. above the status bar.
            scrollPane.setBounds(x, y, item.getPreferredWidth(), screenHeight);

            setFocused(item);

            UiUtils.showDialog(this);

            return;
        }

        // an item without children is delivered directly
        deliver(item);
    }

    private void release() {
        MainCanvas.getInstance().removeWidget(this);
        content = null;
    }

    public final void keyStateChanged(int keyCode, boolean pressed) {
        int action = SyncWaiter.mapKeyToAction(keyCode);
        // Navigation and action keys stay inside the list; any other key closes the popup before
        // it is handled.
        if (SyncWaiter.isActionKey(action)) {
            super.keyStateChanged(keyCode, pressed);
            return;
        }

        release();
        super.keyStateChanged(keyCode, pressed);
    }

    public final void pointerPressed(int x, int y) {
        // Any tap closes the popup on release; the flag pairs that release with a press made on
        // the popup.
        pendingUpdate = true;

        super.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        if (pendingUpdate) {
            pendingUpdate = false;
            release();
        }

        super.pointerReleased(x, y);
    }

    public final void deliver(Object target) {
        // Closes before calling back, so the callback runs with content already null.
        release();
        if (callback != null && target != null) {
            callback.onAction(target);
        }
    }
}
