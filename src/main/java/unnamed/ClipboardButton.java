/*
 * A menu button that either copies the selected text of a widget into the canvas clipboard or
 * pastes clipboard text into a text input. Which of the two it does is fixed in the constructor
 * from its text. On each paint it finds the enclosing MenuPopup and turns its own interactivity on
 * or off from the type of the popup's content. When triggered, it acts on that content and then
 * hands itself to its parent ListItem2, which passes it on to the popup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ClipboardButton extends TouchComponent {
    /**
     * One buffer is shared by all instances, so setCount locks on it while building each caption.
     */
    private static StringBuffer sharedBuffer = new StringBuffer();

    private String label = null;
    private String text = null;
    private boolean isCopy = false;
    private boolean isPaste = false;
    private MenuPopup popup = null;
    /**
     * Cached result of loading MenuPopup by name, filled on first use and shared by all buttons.
     */
    private static Class popupClass;

    public ClipboardButton(String text) {
        super();

        label = text;

        // Any other text is kept as the label with neither flag set, so the button then only
        // notifies its parent; null leaves the label null.
        if (text != null) {
            if (text.equalsIgnoreCase("copy")) {
                isCopy = true;
                label = MainCanvas.getInstance().getString("btn.copy");
            }
            else if (text.equalsIgnoreCase("paste")) {
                isPaste = true;
                label = MainCanvas.getInstance().getString("btn.paste");
            }
        }

        // Font and colour must be set here because getPreferredWidth and paint read them.
        layout();
        setHighlighted(true);
    }

    public final void paintForeground(Graphics graphics) {
        // The popup is looked up once, on the first paint, and then cached; the lookup assumes the
        // button already has a parent container by then.
        if (popup == null) {
            if (null == popupClass) {
                popupClass = loadClass("unnamed.MenuPopup");
            }
            popup = (MenuPopup) getParent().findAncestor(popupClass);
        }
        if (popup != null) {
            if (isCopy) {
                // Checked again on every paint because the popup's content changes each time it
                // opens.
                setInteractive(popup.content instanceof TextProvider);
            }
            else if (isPaste) {
                setInteractive(MainCanvas.getInstance().hasText() && popup.content instanceof TextInput);
            }
        }

        RgbColor.applyTo(graphics, getBorderColor());
        // The caption is drawn 1 px in, inside the 4 px that getPreferredWidth adds to the text
        // width.
        TextFont.draw(getFont(), graphics, text, getX() + 1, getY());
    }

    public final int getPreferredWidth() {
        return getFont().stringWidth(text) + 4;
    }

    public final int getPreferredHeight() {
        return getFont().font.getHeight();
    }

    public final void layout() {
        setFont(Theme.menuItemFont);
        setBorderColor(Theme.menuItemForeground);
    }

    /**
     * Builds the caption as the count, a space and the label, e.g. count 2 gives "2 " followed by
     * the label; text stays null until this is called.
     */
    public final void setCount(int count) {
        synchronized (sharedBuffer) {
            sharedBuffer.setLength(0);
            sharedBuffer.append(count);
            sharedBuffer.append(" ");
            sharedBuffer.append(label);
            text = sharedBuffer.toString();
        }
    }

    final void performAction() {
        if (popup != null) {
            if (isCopy) {
                if (popup.content instanceof TextProvider) {
                    TextProvider text = (TextProvider) popup.content;
                    MainCanvas.getInstance().setText(text.getSelectedText());
                }
            }
            else if (isPaste) {
                TextInput view = (TextInput) popup.content;
                // A null current text is replaced outright; otherwise the clipboard text is
                // appended to the end.
                if (null == view.getText()) {
                    view.setText(MainCanvas.getInstance().getText());
                }
                else {
                    view.setText(view.getText() + MainCanvas.getInstance().getText());
                }
            }
        }

        // This must come after the copy or paste: delivering to the popup releases it, which
        // clears popup.content. The cast assumes the parent is a ListItem2.
        ListItem2 item = (ListItem2) getParent();
        if (item == null) {
            return;
        }

        item.notifyPopup(this);
    }

    public final void keyStateChanged(int keyCode, boolean pressed) {
        int action = SyncWaiter.mapKeyToAction(keyCode);
        // FIRE triggers the button
        if (Canvas.FIRE != action) {
            super.keyStateChanged(keyCode, pressed);
            return;
        }

        performAction();
    }

    public final void pointerReleased(int x, int y) {
        // Fires only when the press started on this button, the pointer did not drag and the
        // release is inside its bounds.
        if (pressed && !moved && contains(x, y)) {
            performAction();
        }

        super.pointerReleased(x, y);
    }

    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
