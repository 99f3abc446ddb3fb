/*
 * A bar that draws a left and a right soft-key item at its ends and the time or a title in the
 * middle. Each item opens a shared MenuPopup listing its buttons, placed just above the bar on the
 * item's side. Opening takes two steps: a key or pointer press marks the item selected, and only
 * the matching release calls setItemPressed with false, which captures the focused widget and
 * shows the popup. The chosen action goes to the callback set with setCallback.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public final class StatusBar extends TouchComponent {
    /**
     * One calendar shared by all bars, used only inside the synchronized block of updateTime.
     */
    private static Calendar calendar = Calendar.getInstance();

    private String timeText = null;
    /**
     * A title set by setTitle that replaces the clock text until updateTime clears it.
     */
    private String overrideText = null;

    private ListItem2 leftItem = null;
    private ListItem2 rightItem = null;

    /**
     * A single popup serves both items; its content holds the focused widget of the screen while a
     * menu is open.
     */
    private MenuPopup popup = new MenuPopup();
    private ActionHandler callback = null;

    public StatusBar() {
        super();

        layout();
        updateTime();

        setHighlighted(false);
    }

    private void drawItem(Graphics g, ListItem2 item, int y, boolean left) {
        int x = 0;
        Picture icon = item.icon, altIcon = item.altIcon;
        if (icon != null) {
            if (left) {
                x = getX();
            }
            else {
                // Right-side icons are drawn with a 2 px gap from the bar's right edge.
                x = getX() + getWidth2() - (icon.getWidth() + 2);
            }

            if (!item.selected) {
                Picture.draw(icon, g, x, getY() + (getHeight2() - icon.getHeight()) / 2);
            }
            else if (altIcon != null) {
                Picture.draw(altIcon, g, x, getY() + (getHeight2() - altIcon.getHeight()) / 2);
            }
            else {
                // Without a pressed icon, the normal icon is drawn 1 px lower to show it is
                // pressed.
                Picture.draw(icon, g, x, getY() + (getHeight2() - icon.getHeight()) / 2 + 1);
            }
        }
        else if (item.text != null && item.text.length() > 0) {
            String string = item.text;
            if (left) {
                x = getX();
            }
            else {
                x = getX() + getWidth2() - (getFont().stringWidth(string) + 2);
            }

            if (item.selected) ++y;

            RgbColor.applyTo(g, getBorderColor());
            TextFont.draw(getFont(), g, string, x + 1, y);
        }
    }

    public final void paintForeground(Graphics g) {
        RgbColor.applyTo(g, getFillColor());
        g.fillRect(getX(), getY(), getWidth2(), getHeight2());

        TextFont font = getFont();

        int y = getY() + (getHeight2() - font.font.getHeight()) / 2;

        if (leftItem != null && leftItem.isEnabled()) {
            drawItem(g, leftItem, y, true);
        }
        if (rightItem != null && rightItem.isEnabled()) {
            drawItem(g, rightItem, y, false);
        }

        String string;
        synchronized (this) {
            // Read under the same lock that setTitle and updateTime write with, so the text and
            // the title are taken as a pair.
            string = overrideText == null ? timeText : overrideText;
        }

        if (string != null) {
            RgbColor.applyTo(g, getBorderColor());
            TextFont.draw(getFont(), g, string, getX() + (getWidth2() - getFont().stringWidth(string)) / 2, y);
        }
    }

    public final int getPreferredWidth() {
        Container parent = getParent();
        // Spans the parent's width, or 100 px when the bar has no parent yet.
        return parent == null ? 100 : parent.getWidth2();
    }

    public final int getPreferredHeight() {
        TextFont font = getFont();

        // The bar is as tall as the font or the taller item, whichever is greater.
        int hy = font.font.getHeight();
        if (leftItem != null) {
            hy = Math.max(hy, leftItem.measureHeight(getFont()));
        }
        if (rightItem != null) {
            hy = Math.max(hy, rightItem.measureHeight(getFont()));
        }

        return hy;
    }

    public final void layout() {
        setFont(Theme.menuFont);

        setFillColor(Theme.menuBackground);
        setBorderColor(Theme.menuForeground);

        // The shared popup and both items are restyled too, so a theme change reaches the menus as
        // well.
        popup.layout();
        popup.relayout();

        if (leftItem != null) {
            leftItem.layout();
            leftItem.relayout();
        }
        if (rightItem != null) {
            rightItem.layout();
            rightItem.relayout();
        }
    }

    /**
     * Formats the time as HH:MM with two-digit fields and repaints only when the text changes.
     * When a title is shown, the first call only clears timeText; the next call drops the title
     * and shows the time, so a title lasts until the second call.
     */
    public final void updateTime() {
        synchronized (this) {
            if (overrideText != null && timeText != null) {
                timeText = null;
                return;
            }

            overrideText = null;

            calendar.setTime(new Date());

            StringBuffer buffer = new StringBuffer();
            buffer.append(TextUtil.padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2));
            buffer.append(":");
            buffer.append(TextUtil.padNumber(calendar.get(Calendar.MINUTE), 2));
            String string = buffer.toString();

            if (timeText != null && string.equals(timeText)) {
                return;
            }
            timeText = string;
        }

        invalidate();
    }

    public final void setLeftItem(ListItem2 item) {
        leftItem = item;
    }

    public final void setRightItem(ListItem2 item) {
        rightItem = item;
    }

    public final ListItem2 getRightItem() {
        return rightItem;
    }


    public final void setTitle(String title) {
        synchronized (this) {
            overrideText = title;
        }

        if (overrideText != null) {
            invalidate();
            return;
        }

        // With a null title, clearing timeText makes updateTime repaint even if the minute has not
        // changed.
        timeText = null;
        updateTime();
    }

    private void setItemPressed(ListItem2 item, boolean down) {
        if (item == null) {
            return;
        }

        // With down true the item is only marked selected and drawn pressed. The popup is shown on
        // the false call.
        item.selected = down;

        // Disabled or non-interactive items are marked but never open.
        if (down || !item.isEnabled() || !item.isInteractive()) {
            return;
        }

        boolean left = item == leftItem;

        // remember the focused widget of the enclosing screen for the popup
        if (popup.content == null) {
            // Only the nearest PopupScreen ancestor is used; content is kept if it is already set.
            for (Container parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof PopupScreen) {
                    popup.content = ((PopupScreen) parent).focused;
                    break;
                }
            }
        }

        ListItem2 menu = left ? leftItem : rightItem;
        MainCanvas canvas = MainCanvas.getInstance();
        if (menu == null || canvas == null) {
            return;
        }

        // place the menu above the bar, on the side of its item
        int x = left ? 0 : canvas.getWidth() - menu.getPreferredWidth();
        // E.g. a canvas 320 px high, a 100 px menu and a 20 px bar give y 200 and height 100; a
        // menu taller than the space starts at 0.
        int y = canvas.getHeight() - menu.getPreferredHeight() - getPreferredHeight();
        if (y < 0) {
            y = 0;
        }
        int height = canvas.getHeight() - y - getPreferredHeight();
        menu.getPreferredWidth();

        popup.show(menu, x, y, height, callback);
    }

    public final void keyStateChanged(int keyCode, boolean pressed) {
        // Keys for which SoftKeys.isLeftSoftKey holds go to the left item, all others to the right.
        // This call marks the item pressed; keyPressed opens it.
        if (SoftKeys.isLeftSoftKey(keyCode)) {
            setItemPressed(leftItem, true);
        }
        else {
            setItemPressed(rightItem, true);
        }
        invalidate();
    }

    public final void keyPressed(int keyCode) {
        // Only the release of a press this bar took opens its item: a soft key that closed the
        // native text box is released here after its press went to the box.
        ListItem2 item = SoftKeys.isLeftSoftKey(keyCode) ? leftItem : rightItem;
        if (item != null && item.selected) {
            setItemPressed(item, false);
        }
        invalidate();
    }

    public final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);

        if (leftItem != null && leftItem.isEnabled() && leftItem.isInteractive() && 
                x <= getX() + leftItem.measureWidth(getFont()) + 2) {
            setItemPressed(leftItem, true);
        }

        if (rightItem != null && rightItem.isEnabled() && rightItem.isInteractive() && 
                x >= getX() - rightItem.measureWidth(getFont()) + getWidth2() - 2) {
            setItemPressed(rightItem, true);
        }

        invalidate();
    }

    public final void pointerReleased(int x, int y) {
        // Only a tap that did not drag opens an item; the pressed flags are cleared below in every
        // case.
        if (pressed && !moved) {
            if (leftItem != null && leftItem.isEnabled() && leftItem.isInteractive() && 
                    x <= getX() + leftItem.measureWidth(getFont()) + 2) {
                setItemPressed(leftItem, false);
            }

            if (rightItem != null && rightItem.isEnabled() && rightItem.isInteractive() && 
                    x >= getX() - rightItem.measureWidth(getFont()) + getWidth2() - 2) {
                setItemPressed(rightItem, false);
            }
        }

        if (leftItem != null) {
            leftItem.selected = false;
        }
        if (rightItem != null) {
            rightItem.selected = false;
        }

        super.pointerReleased(x, y);
        invalidate();
    }

    public final void setCallback(ActionHandler callback) {
        this.callback = callback;
    }

}
