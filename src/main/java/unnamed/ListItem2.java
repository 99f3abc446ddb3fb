/*
 * A menu entry that serves two roles: a soft-key item in StatusBar, drawn from its text or icons
 * and pressed state, and the container of the buttons shown in a MenuPopup. Children are stacked
 * in a column and numbered as they are added, so digit keys 1 to 9 can trigger them directly.
 * notifyPopup forwards a triggered button to the nearest enclosing MenuPopup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListItem2 extends Container {
    /**
     * Set by StatusBar while the item's soft key or area is held down, and read when drawing it
     * pressed.
     */
    boolean selected = false;
    public String text = null;
    public Picture icon = null;
    public Picture altIcon = null;
    private static Class popupClass;

    public ListItem2() {
        super();

        layout();
        setLayout(new ColumnLayout());
    }

    public ListItem2(String label) {
        this();

        this.text = label;
    }

    /**
     * After a successful add, the button is numbered with the new child count, so the first gets
     * 1, matching key '1'.
     */
    public final void activate(ClipboardButton button) {
        if (false == this.addChild(button, -1)) {
            return;
        }

        button.setCount(this.getChildCount());
    }

    public final void paintForeground(Graphics g) {
        RgbColor.applyTo(g, getFillColor());
        g.fillRect(getX(), getY(), getWidth2(), getHeight2());

        super.paintForeground(g);
    }

    public final void layout() {
        super.layout();
        setFillColor(Theme.menuItemBackground);
    }

    /**
     * With an icon, the width is the larger of the two icons; text is measured only when there is
     * no icon.
     */
    public final int measureWidth(TextFont f) {
        if (icon != null) {
            if (altIcon == null) {
                return icon.getWidth();
            }
            return Math.max(icon.getWidth(), altIcon.getWidth());
        }

        return f.stringWidth(text);
    }

    public final int measureHeight(TextFont f) {
        if (icon != null) {
            if (altIcon == null) {
                return icon.getHeight() + 2;
            }
            return Math.max(icon.getHeight(), altIcon.getHeight()) + 2;
        }

        // The 2 px added here and above leave room for the 1 px shift used when the item is drawn
        // pressed.
        return f.font.getHeight() + 2;
    }

    public final void keyStateChanged(int keyCode, boolean pressed) {
        // digit keys trigger the child at (digit - 1)
        if (48 <= keyCode && 57 >= keyCode) {
            // E.g. key '3' (51) gives index 2, the third child; a key with no child there is
            // passed on with its original code.
            int index = keyCode - 49;
            Widget w = getChild(index);
            if (w == null) {
                super.keyStateChanged(index + 49, pressed);
            }
            else if (w instanceof ClipboardButton) {
                ClipboardButton button = (ClipboardButton) w;
                // Children that are not ClipboardButtons still consume the digit without any
                // action.
                button.performAction();
            }
            return;
        }

        super.keyStateChanged(keyCode, pressed);
    }

    public final void notifyPopup(Object target) {
        if (null == popupClass) {
            popupClass = loadClass("unnamed.MenuPopup");
        }
        MenuPopup menu = (MenuPopup) findAncestor(popupClass);

        if (null == menu) {
            return;
        }

        menu.deliver(target);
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
