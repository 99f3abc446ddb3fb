/*
 * Lays out and paints a page's items top to bottom, and turns touches and navigation keys into
 * link selection and activation. Each paint walks the owning view's pending items under their
 * lock. It re-renders items that are visible or need layout, skips the rest by their cached
 * heights, and feeds the summed height back as the preferred height. Pointer and key handlers only
 * record a target point or change the selection, then invalidate; hit-testing and link activation
 * happen during the next paint. Scroll percent requests are likewise stored and applied at the end
 * of a paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class PageLayout extends TouchComponent implements TextProvider {
    /**
     * Sum of item heights from the last paint; reported as the preferred height so the parent can
     * size the scroll range.
     */
    private int contentHeight;
    /**
     * Running origin handed to each item's render; items advance it, so after an item it points
     * where the next one starts.
     */
    private Point scroll;
    private int lastWidth;
    /**
     * Set whenever items are added, cleared or get an image; forces every item to re-render on the
     * next paint, not just the visible ones.
     */
    boolean relayoutNeeded;
    /**
     * Scroll position to apply after the next paint, in percent; -1, or any value at or below
     * zero, means none.
     */
    double pendingScrollPercent;
    /**
     * Point of the last press or tap; items hit-test it during the next paint, and then it is
     * discarded.
     */
    private Point pendingTarget;
    /**
     * True after a release and false after a press, so a hit found during paint activates a link
     * only on release.
     */
    private boolean pointerDown;
    private final PageView view;

    public PageLayout(PageView v) {
        view = v;
        contentHeight = 0;
        scroll = new Point();
        lastWidth = 0;
        relayoutNeeded = true;
        pendingScrollPercent = -1.0;
        pendingTarget = null;
        pointerDown = false;
        // Sets the theme font, which also derives the view's body font before any paint needs it.
        layout();
        setHighlighted(true);
    }

    public final void setFont(TextFont f) {
        super.setFont(f);
        TextFont base = getFont();
        Font baseFont = base.font;
        // Body font is the base font made bold.
        PageView.setBodyFont(view, new TextFont(baseFont.getFace(), baseFont.getStyle() | Font.STYLE_BOLD, baseFont.getSize()));
    }

    public final void layout() {
        setFont(Theme.richViewFont);
        setBorderColor(Theme.richViewForeground);
    }

    public final int getPreferredWidth() {
        return 30;
    }

    public final int getPreferredHeight() {
        return contentHeight;
    }

    public final void paintForeground(Graphics g) {
        int w = getWidth2();
        TextFont font = getFont();
        boolean needsRefresh = false;
        // A width change invalidates every item's wrapping, so all items are marked dirty below.
        if (w != lastWidth) {
            lastWidth = w;
            needsRefresh = true;
        }
        // Cleared on each pass and handed to every rendered item; key navigation later searches it
        // for links.
        PageView.getItemBuffer(view).removeAllElements();
        int totalHeight = 0;
        // The scroll bar's thumb size serves as the visible height in the visibility test.
        int screenHeight = view.verticalScrollBar.thumbSize;
        TextFont body = PageView.getBodyFont(view);
        // The taller of the two fonts, used as slack so an item just above the top edge still
        // renders.
        int fontHeight = Math.max(font.font.getHeight(), body.font.getHeight());
        try {
            scroll.x = 0;
            // Items start at this component's y, which moves as the pane scrolls.
            scroll.y = getY();
            // Same lock that enqueueItem and clearItems take, so the list cannot change mid-walk.
            synchronized (PageView.getPendingItems(view)) {
                int count = PageView.getPendingItems(view).size();
                for (int idx = 0; idx < count; ++idx) {
                    PageItem item = (PageItem) PageView.getPendingItems(view).elementAt(idx);
                    if (item != null) {
                        // An item renders when layout is forced or it overlaps the screen. For
                        // example, with fontHeight 20, an item of height 40 starting at y -50
                        // renders (-50+40+20=10), while one starting at -80 does not (-20).
                        if (needsRefresh || relayoutNeeded
                                || (scroll.y <= screenHeight && scroll.y + item.height + fontHeight >= 0)) {
                            if (needsRefresh) item.markDirty();
                            // A true result is taken as a hit on pendingTarget; the target is
                            // consumed so only one item claims it.
                            if (item.render(g, font, PageView.getBodyFont(view), w, scroll, PageView.getItemBuffer(view), pendingTarget)) {
                                pendingTarget = null;
                                // Only a release activates; a press merely selects.
                                if (pointerDown) {
                                    try { view.handleLink(item); } catch (Exception e) {}
                                }
                                // If a selected link earlier on the page was just deselected, it
                                // was already drawn highlighted. So the area is refilled and the
                                // whole pass repeats, and the nested call does the height and
                                // scroll bookkeeping.
                                if (selectLink(item)) {
                                    RgbColor.applyTo(g, getFillColor());
                                    g.fillRect(getX(), getY(), getWidth2(), getHeight2());
                                    paintForeground(g);
                                    return;
                                }
                            }
                        } else {
                            // Off-screen item: advance the origin by its height from the last
                            // layout instead of rendering it.
                            scroll.x = item.x;
                            scroll.y += item.height;
                        }
                        // Uses the freshly measured height for rendered items and the cached one
                        // for skipped items.
                        totalHeight += item.height;
                    }
                }
            }
        } finally {
            // Runs even on the early return, so a stale point or layout flag never carries into
            // the next paint.
            pendingTarget = null;
            relayoutNeeded = false;
        }
        // Only a real change asks the parent to relayout, so an unchanged page does not trigger it
        // on every paint.
        if (totalHeight != contentHeight) {
            contentHeight = totalHeight;
            Container parent = view.getParent();
            if (parent != null) parent.relayout();
        }
        if (pendingScrollPercent > 0.00) {
            double pct = pendingScrollPercent;
            pendingScrollPercent = -1.00;
            // For example, pct 50 with max 2000 scrolls to 1000; the request is cleared first so
            // it applies once.
            double target = (view.verticalScrollBar.max * pct) / 100.00;
            view.verticalScrollBar.setPosition((int) target);
        }
    }

    public final void paintRect(Graphics g, int x, int y, int w, int h) {
        paintBackground(g);
    }

    // Deselects every other selected link; true if a selected link came before the item
    private boolean selectLink(PageItem item) {
        if (item == null || !(item instanceof LinkItem)) return false;
        boolean selectedBefore = false;
        int count = PageView.getPendingItems(view).size();
        int itemIdx = PageView.getPendingItems(view).indexOf(item);
        for (int i = 0; i < count; ++i) {
            Object other = PageView.getPendingItems(view).elementAt(i);
            if (other != null && other instanceof LinkItem && ((LinkItem) other).isSelected()) {
                if (i != itemIdx) ((LinkItem) other).setSelected(false);
                if (i < itemIdx) selectedBefore = true;
            }
        }
        return selectedBefore;
    }

    /**
     * Searches itemBuffer from the current link: forward steps toward lower indices, backward
     * toward higher ones. With sameLine set, links whose y equals the current link's are skipped,
     * so the result lies on another row; otherwise the adjacent link is returned. Without a
     * current link the first link found wins. If current is null or absent from the buffer, the
     * search starts at the last index going forward and at index 0 going backward. Returns null
     * when the walk leaves the buffer.
     */
    private LinkItem findNextLink(boolean forward, boolean sameLine, LinkItem current) {
        int count = PageView.getItemBuffer(view).size();
        int startIdx = PageView.getItemBuffer(view).indexOf(current);
        if (startIdx < 0) {
            startIdx = forward ? count - 1 : 0;
        } else {
            startIdx += forward ? -1 : 1;
        }
        for (int i = startIdx; i >= 0 && i < count; i += forward ? -1 : 1) {
            PageItem item = (PageItem) PageView.getItemBuffer(view).elementAt(i);
            if (item == null || !(item instanceof LinkItem)) continue;
            LinkItem link = (LinkItem) item;
            if (current == null) return link;
            if (!sameLine) return link;
            if (link.y != current.y) return link;
        }
        return null;
    }

    /**
     * The selection is the first selected link in itemBuffer. UP/DOWN move forward/back to a
     * link on another row, LEFT/RIGHT to the adjacent link, and FIRE activates. Moving the selection
     * consumes the key.
     */
    public final void keyStateChanged(int keyCode, boolean isDown) {
        // Takes the first selected link in itemBuffer, so only links rendered in the last paint
        // can be the starting point.
        LinkItem selected = null;
        int count = PageView.getItemBuffer(view).size();
        for (int i = 0; i < count; ++i) {
            PageItem item = (PageItem) PageView.getItemBuffer(view).elementAt(i);
            if (item != null && item instanceof LinkItem && ((LinkItem) item).isSelected()) {
                selected = (LinkItem) item;
                break;
            }
        }
        LinkItem target = null;
        // UP and LEFT step toward earlier buffer entries, DOWN and RIGHT toward later ones; UP and
        // DOWN skip links on the selected link's row.
        switch (SyncWaiter.mapKeyToAction(keyCode)) {
            default:
                break;
            case Canvas.UP:
                target = findNextLink(true, true, selected);
                break;
            case Canvas.LEFT:
                target = findNextLink(true, false, selected);
                break;
            case Canvas.RIGHT:
                target = findNextLink(false, false, selected);
                break;
            case Canvas.DOWN:
                target = findNextLink(false, true, selected);
                break;
            case Canvas.FIRE:
                // With nothing selected, handleLink returns at once; FIRE then still reaches the
                // superclass below.
                view.handleLink(selected);
                break;
        }
        // A found target swaps the selection and repaints; keys that moved nothing go on to the
        // superclass.
        if (target != null) {
            if (selected != null) selected.setSelected(false);
            target.setSelected(true);
            invalidate();
            return;
        }
        super.keyStateChanged(keyCode, isDown);
    }

    public final void pointerPressed(int x, int y) {
        // A press resets activation, so the hit found on the next paint only selects.
        pointerDown = false;
        pendingTarget = new Point(x, y);
        invalidate();
        super.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        pointerDown = true;
        // When moved is set, no target is recorded, so the release triggers no hit-test.
        if (!moved) {
            pendingTarget = new Point(x, y);
            invalidate();
        }
        super.pointerReleased(x, y);
    }

    /**
     * Joins the text of every paragraph item in page order, ignoring images, rules and other
     * items.
     */
    public final String getSelectedText() {
        StringBuffer sb = new StringBuffer();
        synchronized (PageView.getPendingItems(view)) {
            int count = PageView.getPendingItems(view).size();
            for (int i = 0; i < count; ++i) {
                PageItem item = (PageItem) PageView.getPendingItems(view).elementAt(i);
                if (item == null || !(item instanceof ParagraphItem)) continue;
                ParagraphItem para = (ParagraphItem) item;
                String text = para.paragraph;
                // A paragraph with no text contributes a newline.
                if (text == null) text = "\n";
                sb.append(text);
            }
        }
        return sb.toString();
    }
}
