/*
 * Base for page items that render themselves at a moving origin and remember where they ended.
 * render wraps the subclass's renderContent. Even if that throws, it records the origin afterwards
 * as x and y, records how far origin.y moved as height, and clears needsLayout; markDirty sets
 * needsLayout again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class PageItem {
    int x, y, height;
    protected boolean needsLayout;

    public PageItem() {
        x = y = height = 0;
        needsLayout = true;
    }

    public final boolean render(Graphics g, TextFont f, TextFont bf, int w, Point origin, Vector buffer, Point target) {
        int oldY = origin.y;
        try {
            return renderContent(g, f, bf, w, origin, buffer, target);
        } finally {
            x = origin.x;
            y = origin.y;
            // For example, origin.y 100 before and 140 after gives height 40 and y 140, so y holds
            // the item's lower edge.
            height = origin.y - oldY;
            needsLayout = false;
        }
    }

    public final void markDirty() {
        needsLayout = true;
    }

    public abstract boolean renderContent(Graphics g, TextFont f, TextFont bf, int w, Point origin, Vector buffer, Point target);
}
