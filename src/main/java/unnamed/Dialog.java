/*
 * Shows modal dialogs (alerts, yes/no confirms, choices with a collapsible detail view, text input
 * and date picking) that block the calling thread until the user answers. Each static helper
 * builds a Dialog, fills layout2 and the button row, and sets the button listeners to the dialog.
 * It then calls display() and showAndWait(). showAndWait waits on lock until onAction stores the
 * chosen button in result and notifies. The helper then turns result, or confirmed for the date
 * picker, into its return value. showCallbackDialog differs: it places a NoticeDialog on screen
 * and returns at once without waiting.
 */
package unnamed;

public final class Dialog extends FormPanel implements ActionHandler, IndexListener, SelectionHandler {
    private Button okButton = new Button();
    private Button yesButton = new Button();
    private Button noButton = new Button();
    private Button cancelButton = new Button();

    private Object lock = new Object();
    /**
     * The chosen button, written by onAction and read by the waiting thread; it is also the
     * condition of the wait loop.
     */
    Button result = null;

    /**
     * Set by onIndex when the calendar picker reports a choice; read by pickValue.
     */
    private boolean confirmed = false;

    private TextLabel messageText = new TextLabel();
    private TextLabel iconView = new TextLabel();

    /**
     * Button that select() triggers; if it is null, onAction falls back to cancelButton.
     */
    Button defaultButton = null;

    private Container buttonRow = new Container();

    private TextInput inputField = null;

    private PageView detailView = null;
    /**
     * extraButton and detailView are created only by showChoice; toggled tracks whether the detail
     * view is enabled.
     */
    private Button extraButton = null;

    private boolean toggled = false;

    public Dialog(boolean isInputMode) {
        super();
        addCloseListener(this);

        MainCanvas canvas = MainCanvas.getInstance();
        okButton.setText(canvas.getString("btn.ok"));
        noButton.setText(canvas.getString("btn.no"));
        yesButton.setText(canvas.getString("btn.yes"));
        cancelButton.setText(canvas.getString("btn.cancel"));

        buttonRow.setVisible(false);
        buttonRow.setLayout(new BoxLayout());

        // Input mode stacks the text field above the buttons in a column; message mode places
        // icon, message and buttons, and plays the alert sound.
        if (isInputMode) {
            inputField = new TextInput("", 0, 32);
            inputField.setVisible(false);
            layout2.setLayout(new ColumnLayout());
            layout2.addChild(inputField, -1);
            layout2.addChild(buttonRow, -1);
        }
        else {
            messageText.setVisible(false);
            messageText.setWordWrap(true);

            iconView.setVisible(false);
            layout2.addChild(iconView, 2);
            layout2.addChild(messageText, 5);
            layout2.addChild(buttonRow, 4);

            TextUtil.playResource("/res/alert.mid", "audio/midi");
        }
    }

    public final void onAction(Object target) {
        // The detail toggle keeps the dialog open; it flips the detail view and icon, then
        // re-centres because the size may change.
        if (extraButton != null && extraButton == target) {
            toggled = !toggled;
            detailView.setEnabled(toggled);
            extraButton.setIcon(toggled ? Theme.expandImage : Theme.collapsedImage);
            centerOnScreen();
            return;
        }

        // A null target, e.g. from select() with no default, counts as cancel.
        result = (Button) target;
        if (result == null) {
            result = cancelButton;
        }

        removeCloseListener(this);
        MainCanvas.getInstance().removeWidget(this);

        // Wakes the thread blocked in showAndWait; result is already set, so its loop ends.
        synchronized (lock) {
            lock.notify();
        }
    }

    public final void onIndex(Object object, int state) {
        confirmed = true;
        MainCanvas.getInstance().removeWidget(this);
    }

    public final boolean canSelect(PopupScreen dialog) {
        return true;
    }

    public final void select(PopupScreen dialog) {
        // Routes the popup's select action to the default button, so a plain select answers as
        // that button.
        onAction(defaultButton);
    }

    // blocks the calling thread until a button has been chosen
    public final void showAndWait() {

        // The temporary dispatcher is stopped in the outer finally even if the wait fails.
        EventDispatcher dispatcher = EventDispatcher.newTempDispatcher();
        try {
            onHide();

            try {
                synchronized (lock) {
                    // The loop also covers a notify that happened before wait was reached, since
                    // result is then already non-null.
                    while (result == null) {
                        lock.wait();
                    }
                }
            }
            catch (InterruptedException e) {
            }
            finally {
                onShow();
            }
        }
        finally {
            if (dispatcher != null) dispatcher.stop();
        }
    }

    private static Picture iconFor(int type) {
        // Type 2 is warning and 3 is error; 1 and any other value give the info icon, matching
        // titleFor.
        switch (type) {
        case 2:
            return Theme.warnImage;

        case 3:
            return Theme.errorImage;
        }

        return Theme.infoImage;
    }

    private static String titleFor(int type) {
        if (3 == type) {
            return MainCanvas.getInstance().getString("tit.eror");
        }
        else if (2 == type) {
            return MainCanvas.getInstance().getString("tit.warn");
        }

        return MainCanvas.getInstance().getString("tit.info");
    }

    /**
     * Does nothing when no canvas exists; otherwise centres the dialog and pushes it over the
     * current screen.
     */
    static void display(Dialog dialog) {
        MainCanvas canvas = MainCanvas.getInstance();
        if (canvas == null) {
            return;
        }

        dialog.centerOnScreen();
        canvas.addScreen(canvas.getCurrentScreen(), dialog);
    }

    /**
     * Returns the entered text on OK, "" when OK is chosen with a null text, and null on cancel or
     * an interrupted wait.
     */
    public static String input(String prompt, int style, int maxLength, String initial) {
        Dialog dialog = new Dialog(true);

        dialog.setTitle2(prompt);
        dialog.inputField.setName(prompt);

        if (initial != null) {
            dialog.inputField.setText(initial);
        }

        dialog.inputField.setMaxLength(maxLength);
        dialog.inputField.setInputMode(style);

        // Cancel is the default, so the select action without OK yields null.
        dialog.defaultButton = dialog.cancelButton;

        dialog.okButton.listener = dialog;
        dialog.buttonRow.addChild(dialog.okButton, -1);

        dialog.cancelButton.listener = dialog;
        dialog.buttonRow.addChild(dialog.cancelButton, -1);

        Dialog.display(dialog);
        dialog.showAndWait();

        if (dialog.result == dialog.okButton) {
            String string = (dialog.inputField == null ? null : dialog.inputField.getText());
            if (string == null) {
                return "";
            }
            return string;
        }

        return null;
    }

    public static void showAlert(String text) {
        showDialog(text, null, 1);
    }

    public static void showMessage(String text, int type) {
        showDialog(text, null, type);
    }

    public static void showDialog(String message, String title, int type) {
        Dialog dialog = new Dialog(false);

        dialog.messageText.setText(message);

        if (title != null) {
            dialog.setTitle2(title);
        }
        else {
            dialog.setTitle2(titleFor(type));
        }

        dialog.iconView.setIcon(iconFor(type));
        dialog.defaultButton = dialog.okButton;

        dialog.okButton.listener = dialog;
        dialog.buttonRow.addChild(dialog.okButton, -1);

        Dialog.display(dialog);
        dialog.showAndWait();
    }

    public static Button showChoice(String message, String detail, String title, int type, Button[] buttons,
            Button defaultButton) {
        Dialog dialog = new Dialog(false);

        dialog.messageText.setText(message);
        dialog.setTitle2(titleFor(type));
        dialog.iconView.setIcon(iconFor(type));
        dialog.defaultButton = defaultButton;

        // The default button gets the dialog as listener even if it is not in the array.
        defaultButton.listener = dialog;

        for (int i = 0; i < buttons.length; ++i) {
            buttons[i].listener = dialog;
            dialog.buttonRow.addChild(buttons[i], -1);
        }

        // showChoice discards the message-mode layout and rebuilds it as an icon/message/toggle
        // row, the detail view, then the buttons.
        Container layout = dialog.layout2;

        dialog.extraButton = new Button();
        dialog.extraButton.setIcon(Theme.collapsedImage);
        dialog.extraButton.listener = dialog;

        dialog.detailView = new PageView();
        dialog.detailView.appendText(detail);
        dialog.detailView.appendBreak();

        Container extraRow = new Container();
        extraRow.setLayout(new BoxLayout(1));
        extraRow.addChild(dialog.extraButton, -1);

        Container contentRow = new Container();
        contentRow.addChild(dialog.iconView, 2);
        contentRow.addChild(dialog.messageText, 5);
        contentRow.addChild(extraRow, 4);

        layout.removeAllChildren();
        layout.addChild(contentRow, 3);
        layout.addChild(dialog.detailView, 5);
        layout.addChild(dialog.buttonRow, 4);

        Dialog.display(dialog);
        dialog.showAndWait();

        return dialog.result;
    }

    /**
     * Returns 1 for yes, 0 for no and -1 for cancel or no result; when cancel is offered it is
     * also the default.
     */
    public static int showConfirm(String message, boolean cancel) {
        Dialog dialog = new Dialog(false);

        dialog.setTitle2(MainCanvas.getInstance().getString("tit.qust"));
        dialog.messageText.setText(message);
        dialog.iconView.setIcon(Theme.questionImage);
        dialog.defaultButton = dialog.noButton;

        dialog.yesButton.listener = dialog;
        dialog.buttonRow.addChild(dialog.yesButton, -1);

        dialog.noButton.listener = dialog;
        dialog.buttonRow.addChild(dialog.noButton, -1);

        if (cancel) {
            dialog.defaultButton = dialog.cancelButton;
            dialog.cancelButton.listener = dialog;
            dialog.buttonRow.addChild(dialog.cancelButton, -1);
        }

        Dialog.display(dialog);
        dialog.showAndWait();

        if (dialog.result == dialog.yesButton) {
            return 1;
        }

        if (dialog.result == dialog.noButton) {
            return 0;
        }

        return -1;
    }

    /**
     * The dialog has no buttons; the picker reports through onIndex, and the date is returned only
     * if that happened, else null.
     */
    public static CalendarDate pickValue(CalendarDate ts) {
        CalendarScreen picker = new CalendarScreen();
        if (ts != null) {
            picker.setTimeMillis(ts.getMillis());
        }

        Dialog dialog = new Dialog(false);
        dialog.setTitle2(MainCanvas.getInstance().getString("dat.picker"));

        dialog.layout2.removeAllChildren();
        dialog.layout2.addChild(picker, 5);

        dialog.defaultButton = dialog.noButton;
        picker.setChangeListener(dialog);

        Dialog.display(dialog);
        dialog.showAndWait();

        return (dialog.confirmed ? picker.getDate() : null);
    }

    public static void showCallback(String title, String message, ActionHandler listener, Object target) {
        showCallbackDialog(title, message, listener, target, null, null);
    }

    /**
     * Unlike the other helpers, this does not block; the listener, if any, receives target from
     * the NoticeDialog.
     */
    public static void showCallbackDialog(String title, String message, ActionHandler listener, Object target,
            String detailHint, String actionLabel) {
        MainCanvas canvas = MainCanvas.getInstance();
        if (canvas == null) {
            return;
        }

        NoticeDialog d = new NoticeDialog(title, listener != null, detailHint, actionLabel);
        d.payload = target;
        d.listener = listener;
        canvas.addScreen(canvas.getCurrentScreen(), d);

        // the notice takes the lower two fifths of the screen
        int height = canvas.getHeight();
        // E.g. a height of 320 gives h = 640 / 5 = 128, so the notice sits at y 192 and spans the
        // full width.
        int h = ((height << 1) / 5);

        d.setBounds(0, height - h, canvas.getWidth(), h);
        d.messageView.appendText(message);
        d.messageView.appendBreak();
    }

}
