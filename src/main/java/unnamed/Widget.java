/*
 * Base node of the UI tree, with a position relative to its parent, a size, colors, a font, state
 * flags and a link to its parent Container. Pointer input enters at a root through
 * dispatchPointerEvent, which picks the topmost enabled child under the point and tracks a drag in
 * one static grabbed widget shared by all widgets. Key and pointer events that a widget does not
 * handle bubble up the parent chain. Most property setters call invalidate, which marks the
 * widget's screen rectangle dirty only when its root popup has a host and is the canvas's active
 * widget. Focus is held by the top PopupScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    /**
     * Widget that receives all pointer events during a drag: set by a move event, cleared by a
     * release, and shared across every tree.
     */
    private static Widget grabbed = null;
    protected int cachedWidth;
    protected int cachedHeight;
    /**
     * Set true on creation and by setSize and setFont.
     */
    protected boolean layoutDirty;
    protected boolean paintDirty;
    private boolean visible;
    private boolean enabled;
    private boolean interactive;
    private boolean highlighted;
    private int x;
    private int y;
    private int width;
    private int height;
    private RgbColor fillColor;
    private RgbColor borderColor;
    private TextFont font;
    private Container parent;
    private int tag;

    public Widget() {
        this.cachedWidth = this.cachedHeight = 0;
        this.layoutDirty = this.paintDirty = true;
        this.visible = this.enabled = this.interactive = true;
        this.highlighted = false;
        this.x = this.y = this.width = this.height = 0;
        this.fillColor = RgbColor.WHITE;
        this.borderColor = RgbColor.BLACK;
        this.font = null;
        this.parent = null;
        this.tag = -1;
    }

    public final Point getPosition() {
        return this.getPositionIn((Container)null);
    }

    /**
     * Adds the offsets of every ancestor below stop, which is itself excluded; e.g. a widget at
     * (5,5) in a container at (10,20) whose parent is stop yields (15,25).
     */
    public final Point getPositionIn(Container stop) {
        int px = this.x;
        int py = this.y;

        for(Widget ancestor = this.parent; ancestor != null && (stop == null || stop != ancestor); ancestor = ancestor.parent) {
            px += ancestor.x;
            py += ancestor.y;
        }

        return new Point(px, py);
    }

    /**
     * Both edges are inclusive, so a widget at x=0 that is 10 wide accepts px 0 through 10; px and
     * py are in the parent's coordinates.
     */
    public final boolean contains(int px, int py) {
        if(this.x <= px && this.x + this.width >= px) {
            return this.y <= py && this.y + this.height >= py;
        } else {
            return false;
        }
    }

    public void keyStateChanged(int keyCode, boolean pressed) {
        if(this.parent != null) {
            this.parent.keyStateChanged(keyCode, pressed);
        }

    }

    public void keyPressed(int keyCode) {
        if(this.parent != null) {
            this.parent.keyPressed(keyCode);
        }

    }

    /**
     * Bubbles the point up after adding the parent's own offset, so the parent gets it in its own
     * parent's frame.
     */
    public void pointerMoved(int px, int py) {
        if(this.parent != null) {
            this.parent.pointerMoved(((Widget)this.parent).x + px, ((Widget)this.parent).y + py);
        }
    }

    public void pointerPressed(int px, int py) {
        if(this.parent != null) {
            // A press that bubbles also moves focus to the parent, which succeeds only if the
            // parent is enabled, highlighted and interactive.
            this.parent.requestFocus();
            this.parent.pointerPressed(((Widget)this.parent).x + px, ((Widget)this.parent).y + py);
        }

    }

    public void pointerReleased(int px, int py) {
        if(this.parent != null) {
            this.parent.pointerReleased(((Widget)this.parent).x + px, ((Widget)this.parent).y + py);
        }

    }

    /**
     * px and py are in this widget's parent coordinates; type 1 is move, 2 press, 3 release.
     * Returns false only when no drag is active and the point misses this widget or it is
     * disabled; otherwise the event counts as handled, even for a non-interactive target.
     */
    public final boolean dispatchPointerEvent(int px, int py, int type) {
        if(!this.enabled || !this.contains(px, py)) {
            if(grabbed == null) {
                return false;
            }
        }

        // From here the point is local to this widget, the frame its children's x and y use.
        px -= this.x;
        py -= this.y;
        Widget child;
        Widget target;
        if((target = grabbed) == null && this instanceof Container) {
            Container container;
            int count = (container = (Container)this).getChildCount();

            int index;
            // Plain children are tried first, highest index first, so a leaf beats an overlapping
            // container; e.g. a press at (20,18) on a container at (10,10) becomes (10,8) and hits
            // a child at (5,5) sized 20x10.
            for(index = count - 1; index >= 0; --index) {
                if((child = container.getChild(index)) != null && child.enabled && child.contains(px, py) && !(child instanceof Container)) {
                    target = child;
                    break;
                }
            }

            if(target == null) {
                // Only when no leaf matches do nested containers get the event, recursively, with
                // the same local point.
                for(index = count - 1; index >= 0; --index) {
                    if((child = container.getChild(index)) != null && child.enabled && child.contains(px, py) && child instanceof Container && child.dispatchPointerEvent(px, py, type)) {
                        return true;
                    }
                }
            }
        }

        // A leaf, or a container with no child hit, handles the event itself.
        if(target == null) {
            target = this;
        }

        // A grabbed widget gets coordinates relative to its own parent chain
        if(target == grabbed) {
            Widget ancestor = target;
            while((ancestor = ancestor.parent) != null && ancestor != this) {
                px -= ancestor.x;
                py -= ancestor.y;
            }
        }

        // Presses request focus even on a non-interactive target; requestFocus checks the flags
        // itself.
        if(2 == type) {
            target.requestFocus();
        }

        if(target.interactive) {
            switch(type) {
                case 1:
                    // Any move starts or continues a grab, so later events go to this target even
                    // outside its bounds until a release.
                    grabbed = target;
                    target.pointerMoved(px, py);
                    break;
                case 2:
                    target.pointerPressed(px, py);
                    break;
                case 3:
                    grabbed = null;
                    target.pointerReleased(px, py);
            }
        }

        return true;
    }

    public abstract void layout();

    public abstract int getPreferredWidth();

    public abstract int getPreferredHeight();

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        if(this.visible != visible) {
            this.visible = visible;
            this.invalidate();
        }
    }

    public final boolean isInteractive() {
        return this.interactive;
    }

    public final void setInteractive(boolean interactive) {
        if(this.interactive != interactive) {
            this.interactive = interactive;
            this.invalidate();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * With a parent, a change asks the parent to relayout rather than only repainting this widget.
     */
    public void setEnabled(boolean enabled) {
        if(this.enabled != enabled) {
            this.enabled = enabled;
            if(this.parent == null) {
                this.invalidate();
            } else {
                this.parent.relayout();
            }
        }
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public final void setHighlighted(boolean highlighted) {
        if(this.highlighted != highlighted) {
            this.highlighted = highlighted;
            this.invalidate();
        }
    }

    /**
     * True only when this is the focused widget of the canvas's top popup; false with no canvas or
     * no popup.
     */
    public final boolean hasFocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        if(canvas == null) {
            return false;
        }
        PopupScreen top = canvas.getTopWidget();
        if(top == null) {
            return false;
        }
        return this == top.focused;
    }

    /**
     * Walks up from this widget if it is a Container, else from its parent, to the nearest
     * PopupScreen; with none above, nothing changes.
     */
    public void requestFocus() {
        if(this.enabled && this.isHighlighted() && this.interactive) {
            Widget node;
            for(node = this instanceof Container?(Container)this:this.parent; node != null; node = node.parent) {
                if(node instanceof PopupScreen) {
                    ((PopupScreen)node).setFocused(this);
                    return;
                }
            }
        }

    }

    /**
     * Repaints only for the active hosted popup tree, marking this widget's bounds shifted into
     * screen coordinates by each ancestor's offset.
     */
    public final void invalidate() {
        Widget root;
        for(root = this; root.parent != null; root = root.parent) {
        }

        if(!(root instanceof PopupScreen)) {
            return;
        } else if(null == ((PopupScreen)root).host) {
            return;
        } else {
            MainCanvas canvas;
            if((canvas = MainCanvas.getInstance()) != null && root == canvas.getActiveWidget()) {
                int left = this.x;
                int top = this.y;

                Widget ancestor = this;
                while(ancestor.parent != null) {
                    if((ancestor = ancestor.parent) instanceof Container) {
                        left += ancestor.x;
                        top += ancestor.y;
                    }
                }

                canvas.markDirty(left, top, this.width, this.height);
            }

        }
    }

    /**
     * A focused widget paints its focus fill instead of its background, even when hidden;
     * paintForeground runs in every case, including when not visible.
     */
    public final void paint(Graphics graphics) {
        if(this.hasFocus()) {
            this.paintContent(graphics);
        } else if(this.visible) {
            this.paintBackground(graphics);
        }

        this.paintForeground(graphics);
    }

    protected void paintBackground(Graphics graphics) {
        if(this.interactive) {
            RgbColor.applyTo(graphics, this.getFillColor());
        } else {
            RgbColor.applyTo(graphics, Theme.disabledBackground);
        }

        graphics.fillRect(this.x, this.y, this.width, this.height);
    }

    protected void paintForeground(Graphics graphics) {
    }

    protected void paintContent(Graphics graphics) {
        this.paintRect(graphics, this.x, this.y, this.width, this.height);
    }

    protected void paintRect(Graphics graphics, int left, int top, int rectWidth, int rectHeight) {
        RgbColor.applyTo(graphics, Theme.focusedForeground);
        graphics.fillRect(left, top, rectWidth, rectHeight);
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final int getHeight2() {
        return this.height;
    }

    /**
     * Always invalidates, even when the position does not change.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.invalidate();
    }

    /**
     * Only a real size change marks layout and paint dirty and repaints.
     */
    public void setSize(int width, int height) {
        if(this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            this.layoutDirty = true;
            this.paintDirty = true;
            this.invalidate();
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        this.setPosition(x, y);
        this.setSize(width, height);
    }

    public final TextFont getFont() {
        return this.font != null? this.font : Theme.defaultFont;
    }

    /**
     * The dirty flags are set even for the same font; only a different font triggers a repaint.
     */
    public void setFont(TextFont font) {
        this.layoutDirty = true;
        this.paintDirty = true;
        if(font != this.font) {
            this.font = font;
            this.invalidate();
        }
    }

    public RgbColor getFillColor() {
        return this.fillColor;
    }

    public void setFillColor(RgbColor color) {
        if(color != this.fillColor) {
            this.fillColor = color;
            this.invalidate();
        }
    }

    public RgbColor getBorderColor() {
        return this.borderColor;
    }

    public void setBorderColor(RgbColor color) {
        if(color != this.borderColor) {
            this.borderColor = color;
            this.invalidate();
        }
    }

    public final void setParent(Container parent) {
        this.parent = parent;
    }

    public final Container getParent() {
        return this.parent;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return this.tag;
    }

    /**
     * Does nothing for a null item or with no canvas; otherwise opens a new MenuPopup for the item
     * at (px,py), using the item's preferred height.
     */
    public static void showPopup(ListItem2 item, int px, int py, ActionHandler handler) {
        if(item != null) {
            if(MainCanvas.getInstance() != null) {
                MenuPopup popup = new MenuPopup();
                item.getPreferredWidth();
                popup.show(item, px, py, item.getPreferredHeight(), handler);
            }
        }
    }
}
