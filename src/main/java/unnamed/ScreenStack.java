package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps pushed screens in a Vector whose last element is the top; every access to the vector
 * synchronizes on it. Painting starts at the topmost screen that covers the whole canvas, and the
 * busy overlay is drawn over everything.
 */
public final class ScreenStack
{
    /**
     * Shared image that is painted on the background of the host canvas
     */
    private static Picture backdrop = null;

    /**
     * Loads the backdrop image
     */
    public static void loadBackdrop(String url)
    {
        // A null or empty url unloads the backdrop. A loaded picture whose getImage() is null is
        // dropped as well, so drawBackdrop only has to check for null.
        if (url == null || url.length() <= 0)
        {
            // Unload backdrop image
            backdrop = null;
        }
        else
        {
            // Load backdrop image from url
            backdrop = Picture.loadFile(url);
        }

        // Bad backdrop image?
        backdrop = backdrop == null ? null : (null == backdrop.getImage() ? null : backdrop);
    }

    /**
     * Draws the backdrop image tiled over the host canvas
     */
    public static void drawBackdrop(Graphics g, int w, int h)
    {
        // Is a backdrop image set?
        if (backdrop == null)
        {
            // Don't paint anything
            return;
        }

        int imageW = backdrop.getWidth();
        int imageH = backdrop.getHeight();

        // Tiles left to right, then top to bottom, always drawing at least one tile at (0, 0).
        // With a 40x30 image on a 100x70 canvas, x runs 0, 40, 80 and y runs 0, 30, 60, giving 9
        // draws; the last column and row are clipped by the canvas. Both tile sizes must be
        // positive, or the loop never reaches w or h.
        for (int y = 0, x = 0;;)
        {
            Picture.draw(backdrop, g, x, y);

            // When a row is full, move down one tile height and restart at the left edge.
            if ((x += imageW) >= w)
            {
                if ((y += imageH) >= h)
                {
                    break;
                }

                x = 0;
            }
        }
    }

    /**
     * Busy screen that is displayed when the application is busy during a time-consuming operation
     */
    BusyOverlay busyOverlay = new BusyOverlay(MainCanvas.getInstance());

    /**
     * Used to refer the screen easily
     */
    private String itemName = null;

    /**
     * The screen on which the pushed screens are placed
     */
    private FormPanel parent = null;

    /**
     * Last screen that is pushed screen
     */
    private PopupScreen lastScreen = null;

    /**
     * A stack of PopupScreen Screens
     */
    private Vector screens = new Vector();

    /**
     * Constructor
     */
    public ScreenStack()
    {
    }

    /**
     * Constructs a stack by specifying a title
     */
    public ScreenStack(String label)
    {
        this();
        itemName = label;
    }

    /**
     * Constructs a stack titled after the specified screen
     */
    public ScreenStack(PopupScreen screen)
    {
        // Only a FormPanel supplies a title; any other screen, or null, leaves the title null.
        this();

        if (screen != null)
        {
            if (screen instanceof FormPanel)
            {
                FormPanel panel = (FormPanel) screen;
                itemName = panel.getTitle();
            }
        }
    }

    /**
     * Gets the text title
     */
    public final String getTitle()
    {
        if (parent == null)
        {
            return itemName;
        }

        // A null itemName appears as the text "null" after the parent's title.
        return parent.getTitle() + " - " + itemName;
    }

    /**
     * Sets the text title
     */
    public final void setTitle(String title)
    {
        itemName = title;
    }

    /**
     * Sets the panel as a parent to other screens
     */
    public final void setParent(FormPanel parent)
    {
        this.parent = parent;
    }

    /**
     * Paints the items that on the screen
     */
    final void paint(Graphics g, int w, int h)
    {
        // Walks down from the top to find the highest screen that covers the whole canvas; the
        // bottom screen is accepted whatever its size. That screen and every screen above it are
        // painted; screens below it are hidden and skipped.
        synchronized (screens)
        {
            // Number of elements in the stack
            int itemCount = screens.size();

            // Go through pushed screens
            for (int i = itemCount - 1; i >= 0; i--)
            {
                // Screen to paint
                PopupScreen x = (PopupScreen) screens.elementAt(i);

                // Screen exists?
                if (x == null)
                {
                    continue;
                }

                // Not the bottom screen?
                if (i > 0)
                {
                    // Screens that do not cover the whole canvas are skipped
                    if (x.getWidth2() < w || x.getHeight2() < h)
                    {
                        continue;
                    }
                }

                // Paint the screen
                x.paint(g);

                // Go through the remaining screens above this screen
                for (int j = i + 1, last = itemCount - 1; j <= last; j++)
                {
                    // The backdrop is tiled just before the topmost screen. With [A full, B small,
                    // C small], the order is A, B, backdrop, C. When the chosen screen is itself
                    // the top, no backdrop is drawn.
                    PopupScreen y = (PopupScreen) screens.elementAt(j);

                    // Screen exists?
                    if (y == null)
                    {
                        continue;
                    }

                    // Last screen?
                    if (last == j)
                    {
                        // The last screen's background may be transparent
                        drawBackdrop(g, w, h);
                    }

                    // Paint the screen
                    y.paint(g);
                }

                // Only one base screen is chosen, so the downward walk ends here.
                break;
            }
        }

        // Is the busy screen present
        if (busyOverlay.isActive())
        {
            // The busy overlay is painted after the stack so it covers every screen.
            busyOverlay.paint(g);
        }
    }

    /**
     * Gets the maximum width among the screens
     */
    final int getMaxItemWidth()
    {
        // Returns 0 for an empty stack or one holding only nulls.
        synchronized (screens)
        {
            int w = 0;

            // Number of elements in the stack
            int itemCount = screens.size();

            // Go through pushed screens
            for (int i = 0; i < itemCount; i++)
            {
                PopupScreen x = (PopupScreen) screens.elementAt(i);

                if (x != null)
                {
                    w = Math.max(w, x.getWidth2());
                }
            }

            return w;
        }
    }

    /**
     * Gets the maximum height among the screens
     */
    final int getMaxItemHeight()
    {
        synchronized (screens)
        {
            int h = 0;

            // Number of elements in the stack
            int itemCount = screens.size();

            // Go through pushed screens
            for (int i = 0; i < itemCount; i++)
            {
                PopupScreen x = (PopupScreen) screens.elementAt(i);

                if (x != null)
                {
                    h = Math.max(h, x.getHeight2());
                }
            }

            return h;
        }
    }

    /**
     * Function that is called when screen stack is shown
     */
    final void notifyShow()
    {
        // Number of elements in the stack
        int itemCount;

        // Only the count is read under the lock. Each screen is then fetched through getScreen,
        // which returns null if the stack has shrunk, so layout runs without holding the lock.
        synchronized (screens)
        {
            itemCount = screens.size();
        }

        // Go through pushed screens
        for (int i = 0; i < itemCount; i++)
        {
            PopupScreen x = getScreen(i);

            if (x == null)
            {
                continue;
            }

            // Lay the components out
            x.layout();
        }
    }

    /**
     * Function that is called when screen stack is hidden
     */
    final void notifyHide()
    {
        // Number of elements in the stack
        int itemCount;

        synchronized (screens)
        {
            itemCount = screens.size();
        }

        // Go through pushed screens
        for (int i = 0; i < itemCount; i++)
        {
            PopupScreen x = getScreen(i);

            if (x == null)
            {
                continue;
            }

            x.relayout();
        }
    }

    /**
     * Requests each screen to layout its components
     */
    final void relayout()
    {
        // Number of elements in the stack
        int itemCount;

        synchronized (screens)
        {
            itemCount = screens.size();
        }

        // Go through pushed screens
        for (int i = 0; i < itemCount; i++)
        {
            PopupScreen x = getScreen(i);

            // Same rule as push: only FormPanels that are not FramedPanels are stretched to the
            // full screen.
            if (x instanceof FormPanel && !(x instanceof FramedPanel))
            {
                // Fill the entire screen
                x.fillScreen();
            }
        }
    }

    /**
     * Number of pushed screens
     */
    final int getScreenCount()
    {
        synchronized (screens)
        {
            return screens.size();
        }
    }

    /**
     * Gets the screen object at the specified index
     */
    private PopupScreen getScreen(int index)
    {
        synchronized (screens)
        {
            // An out-of-range index yields null instead of an exception.
            if (index < 0 || index >= screens.size())
            {
                return null;
            }

            return (PopupScreen) screens.elementAt(index);
        }
    }

    /**
     * Gives the keyboard focus to the first matching item
     */
    private boolean focusFirstItem(Container container)
    {
        // Depth-first search. Containers never take focus themselves. The first enabled,
        // interactive, highlighted leaf that is not a LabelItem or CloseButtonItem gets focus, and
        // true stops the search at every level.
        int childCount = container.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            Widget y = container.getChild(i);

            // Widget is null?
            if (y == null)
            {
                continue;
            }

            // Widget is Container?
            if (y instanceof Container)
            {
                // Search inside the container item
                if (focusFirstItem((Container) y))
                {
                    return true;
                }
            }
            else
            {
                // Command button is enable/interactive and searching for it?
                if (y.isEnabled() && y.isInteractive() && y.isHighlighted())
                {
                    // These item types do not receive keyboard focus
                    if (y instanceof LabelItem || y instanceof CloseButtonItem)
                    {
                        continue;
                    }
                    else
                    {
                        // Focus request
                        y.requestFocus();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Pushes a PopupScreen onto the top of the stack
     */
    final boolean push(PopupScreen screen)
    {
        // No screen?
        if (screen == null)
        {
            return false;
        }

        // The host is assigned even when the push is then rejected as a duplicate.
        screen.host = this;

        synchronized (screens)
        {
            // Screen object already in the stack?
            if (screens.contains(screen))
            {
                return false;
            }

            screens.addElement(screen);
        }

        // lastScreen is set outside the lock, after the screen is already visible to other threads
        // through the vector.
        this.lastScreen = screen;

        // The screen is then cast to Container for the focus search, so every pushed screen must
        // be a Container. Otherwise a ClassCastException is thrown after it is already in the
        // stack.
        if (screen instanceof FormPanel && !(screen instanceof FramedPanel))
        {
            screen.fillScreen();
        }

        //attach keyboard focus to command button
        focusFirstItem((Container) screen);
        return true;
    }

    /**
     * Removes a PopupScreen from the stack that with or without calling the canClose method
     */
    final boolean removeScreen(PopupScreen screen, boolean force)
    {
        // Screen is null?
        if (screen == null)
        {
            return false;
        }

        // Is screen object in the stack?
        synchronized (screens)
        {
            // The lock is released before canClose and the close listeners run, so those callbacks
            // may push or remove screens.
            if (!screens.contains(screen))
            {
                return false;
            }
        }

        // Close it immediately even if it doesn't want to close
        if (!force)
        {
            // Enquire with the screen if it can close without losing data
            if (!screen.canClose())
            {
                // close escape is rejected, so do not unload this screen
                return false;
            }
        }
        
        // Notify that the screen has been closed
        for (int i = screen.closeListeners.size() - 1; i >= 0; i--)
        {
            // Walks from the end and removes each listener before calling it, so each listener
            // fires at most once. A listener that removes itself does not disturb the entries
            // still to be visited.
            SelectionHandler listener = (SelectionHandler) screen.closeListeners.elementAt(i);
     
            if (listener == null)
            {
                continue;
            }

            // Remove from queue before broadcast
            screen.closeListeners.removeElement(listener);
              
            // A failing listener is logged, and the remaining listeners still run.
            try
            {
                listener.select(screen);
            }
            catch (Throwable t)
            {
                Log.log(t);
            }
        }
     
        // Free screen's components
        screen.disposeAll();

        synchronized (screens)
        {
            // Remove screen from stack
            screens.removeElement(screen);
            // The top is recomputed from the vector, so removing a screen that is not on top keeps
            // lastScreen pointing at the real top.
            int last = screens.size();

            // The last screen is closed?
            if (last <= 0)
            {
                lastScreen = null;
            }
            else
            {
                lastScreen = (PopupScreen) screens.elementAt(last - 1);
            }
        }

        return true;
    }

    /**
     * Removes all the screens from hoststack
     */
    final void popAll(boolean force)
    {
        // Removes from the bottom; with force set canClose cannot veto. The cap of 100 bounds the
        // loop. It stops early if removeScreen returns false: a screen that refuses to close
        // without force, or, with force set, one that left the stack after getScreen returned it.
        for (int i = 0; i < 100; i++)
        {
            PopupScreen screen = getScreen(0);

            // Bottom screen?
            if (screen == null)
            {
                return;
            }

            // Pop the screen from the stack
            if (!removeScreen(screen, force))
            {
                // Something went wrong
                break;
            }
        }
    }

    /**
     * Returns the active PopupScreen in stack
     */
    final PopupScreen getActiveScreen()
    {
        // Returns busy screen if active
        if (busyOverlay.isActive())
        {
            // While any busy request is registered, the overlay counts as the active screen.
            return busyOverlay;
        }
        else
        {
            return lastScreen;
        }
    }

    /**
     * Returns the screen on top of the stack, the busy screen aside
     */
    final PopupScreen getLastScreen()
    {
        return lastScreen;
    }

    /**
     * Removes, then adds the PopupScreen to place it at the end of the PopupScreen list
     */
    final void bringToFront(PopupScreen screen)
    {
        // An unknown screen, or one already on top, is left alone. Otherwise it moves to the end
        // of the vector, which is painted last.
        synchronized (screens)
        {
            // Screen object already present in the stack?
            int index = screens.indexOf(screen);

            // Screen is not in the stack?
            if (index < 0)
            {
                return;
            }

            // Is screen already in the top?
            if (index == screens.size() - 1)
            {
                return;
            }

            screens.removeElementAt(index);
            screens.addElement(screen);
            lastScreen = screen;
        }
    }
}
