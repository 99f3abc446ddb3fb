package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Tracks pending operations in a Hashtable keyed by label. It is shown while at least one request
 * is registered and suspendDepth is not negative, so hide calls that outnumber show calls hide it.
 */
final class BusyOverlay extends FormPanel implements ActionHandler
{
    /**
     * Increments the show counter
     */
    public final void onShow()
    {
        // Increment show request count
        suspendDepth++;

        // Post a repaint
        canvas.repaint();
    }

    /**
     * Decrements the show counter
     */
    public final void onHide()
    {
        // Decrement show request count
        suspendDepth--;

        // Post a repaint
        canvas.repaint();
    }

    /**
     * Disables this instance on cancellation
     */
    public final void onAction(Object source)
    {
        // If a progress-reporting primary request exists, only it is cancelled; other requests
        // stay. Otherwise the network request is cancelled and every request is dropped.
        BusyRequest request = primaryRequest;

        if (request != null)
        {
            // Cancel local primary request
            if (request.progress != null)
            {
                // Cancel pending file request
                request.progress.abort();
            }

            // Reset the request timestamp
            request.timestamp = 0;
            // Removes the primary request and clears the cancel menu.
            endBusy(request.label);
            return;
        }

        // Cancel primary network request
        Screens.serviceEndpoint.cancelPending();

        synchronized (requests)
        {
            // Re-checks under the lock, because another thread may already have removed the last
            // request.
            if (!isActive())
            {
                // Already exited
                return;
            }

            primaryRequest = null;
            setMenu(null);

            // Remove all slave request from queue
            requests.clear();
        }

        // Refresh the display
        canvas.repaint();
    }

    /**
     * Suspension counter
     */
    private int suspendDepth = 0;

    /**
     * Request count
     */
    private int requestCounter = 0;

    /**
     * Current frame index
     */
    private int frameIndex = 0;

    /**
     * Current transfer progress
     */
    private String percentText = null;

    /**
     * Primary transfer request
     */
    private BusyRequest primaryRequest = null;

    /**
     * Requests being handled at once
     */
    private Hashtable requests = new Hashtable();

    /**
     * Message to be displayed
     */
    private String busyText = null;

    /**
     * Owner application
     */
    private MainCanvas canvas = null;

    /**
     * Constructor
     */
    BusyOverlay(MainCanvas host)
    {
        // Save reference to owner
        canvas = host;

        // Erase all components
        removeAllChildren();

        // Hide the screen
        setVisible(false);
    }

    /**
     * Updates the status at every interval
     */
    final void tick()
    {
        // No active requests?
        if (!isActive())
        {
            return;
        }

        // Get the current time
        long now = System.currentTimeMillis();

        // Any request whose timeout has passed is removed through endBusy.
        for (Enumeration en = requests.keys(); en.hasMoreElements();)
        {
            String key = (String) en.nextElement();

            // Invalid request label?
            if (key == null)
            {
                continue;
            }

            // Get object
            BusyRequest rc = (BusyRequest) requests.get(key);

            // Bad network request?
            if (rc == null)
            {
                continue;
            }

            // timeout is in whole seconds; 0 or less means no timeout. With timeout 30,
            // 30999 ms elapsed gives 30 and is kept, while 31000 ms gives 31 and is removed.
            if (rc.timeout > 0)
            {
                // Get the number of seconds that have elapsed since the last time
                long elapsed = (now - rc.timestamp) / 1000;

                // Operation is timed out?
                if (rc.timeout < elapsed)
                {
                    // Remove the timed out request
                    endBusy(key);
                }
            }
        }

        // frameIndex only grows here; paintForeground wraps it to the number of frames.
        synchronized (requests)
        {
            // Toggle the animation frame
            frameIndex++;

            // Have percent progress of active request
            if (primaryRequest != null)
            {
                // Format the percentage progress
                String text = new StringBuffer().append(TextUtil.padNumber((int) primaryRequest.progress.getValue(), 2)).append("%").toString();

                // Percentage progress has changed?
                if (!text.equals(this.percentText))
                {
                    // Save the time at which the request progress happened
                    primaryRequest.timestamp = now;

                    // The primary request's timestamp moves whenever its progress text changes, so
                    // its timeout measures time without progress.
                    this.percentText = text;
                }
            }
        }

        canvas.repaint();
    }

    /**
     * Returns true if there are active requests
     */
    public final boolean isActive()
    {
        if (suspendDepth < 0 || requests.size() <= 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Registers a new operation and returns its label
     */
    public final String beginBusy(int timeout, ProgressSource metadata)
    {
        PopupScreen w = canvas.getTopWidget();

        // There is another screen being displayed?
        if (w != null)
        {
            // Is the screen a modal dialog?
            if (w.modal)
            {
                // Remove the screen
                MainCanvas.getInstance().removeWidget(w);
            }
        }

        // Update the title
        busyText = canvas.getString("str.busy");

        // Too many requests?
        if (++requestCounter > 100000)
        {
            // Logically rollover the label
            requestCounter = 0;
        }

        // Construct request object
        BusyRequest rc = new BusyRequest(this);

        // Set request label
        rc.label = Integer.toString(requestCounter);

        // Set the request timestamp
        rc.timestamp = System.currentTimeMillis();

        // Set timeout
        rc.timeout = timeout;

        // Set progress source
        rc.progress = metadata;

        // Labels run 1 through 100000, then 0, 1, and so on. A request still pending under a
        // reused label is replaced in the table.
        synchronized (requests)
        {
            // Enqueue the request
            requests.put(rc.label, rc);

            // Is this a local transaction?
            if (metadata != null)
            {
                // A request with a ProgressSource becomes primary and replaces any earlier
                // primary. tick re-enters this lock, which Java monitors allow.
                primaryRequest = rc;

                // Update percentage progress
                tick();
            }
        }

        // Erase all components
        removeAllChildren();

        // Add a cancel menu
        StatusBar sb = new StatusBar();

        // Set cancel button
        sb.setRightItem(new ListItem2(MainCanvas.getInstance().getString("btn.cancel")));

        // Set command listener
        sb.setCallback(this);

        // Set menu
        setMenu(sb);

        // Repaint
        canvas.repaint();

        // The caller must pass this label to endBusy to finish the operation.
        return rc.label;
    }

    /**
     * Removes the pending request that has the specified label
     */
    public final void endBusy(String label)
    {
        // Removes the request with this label; a null or unknown label does nothing.
        if (label == null)
        {
            return;
        }

        // Search for the request
        BusyRequest rc;

        synchronized (requests)
        {
            // Search for and remove request from queue
            rc = (BusyRequest) requests.remove(label);
        }

        // Didn't find request?
        if (rc == null)
        {
            return;
        }

        // Busy screen is not active?
        boolean dirty = !isActive();

        // Was request a local transaction?
        if (rc == primaryRequest)
        {
            synchronized (requests)
            {
                primaryRequest = null;
                setMenu(null);
                dirty = true;
            }
        }

        // Repaints only when the overlay became inactive or the primary request, with its cancel
        // menu, went away.
        if (dirty)
        {
            // Screen has changed, so tell the interface to refresh itself
            canvas.repaint();
        }
    }

    /**
     * Paints the busy animation and messages
     */
    public final void paintForeground(Graphics g)
    {
        // Without animation frames nothing is drawn, not even the menu bar.
        if (Theme.busyImages == null || Theme.busyImages.length <= 0)
        {
            return;
        }

        // Set canvas size
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        synchronized (requests)
        {
            if (!isActive())
            {
                // Don't paint anything
                return;
            }

            // Erase old background
            ScreenStack.drawBackdrop(g, canvas.getWidth(), canvas.getHeight());

            // Wraps the counter advanced by tick.
            if (frameIndex >= Theme.busyImages.length)
            {
                frameIndex = 0;
            }

            // Draw animation
            int x = (getWidth2() - Theme.busyImages[frameIndex].getWidth()) / 2;
            int y = getHeight2() - Theme.busyImages[frameIndex].getHeight();

            if (primaryRequest != null && percentText != null)
            {
                y -= Theme.defaultFont.font.getHeight();
            }

            // Centres the progress text and animation together; the busy text is not part of the
            // centring. Height 320, frame 40 and font 16 give y = (320 - 40 - 16) / 2 = 132:
            // percent text at 132, frame at 148, busy text at 188.
            y /= 2;

            //draw percentage progress
            if (primaryRequest != null && percentText != null)
            {
                // Width and height of the text
                int w = Theme.defaultFont.stringWidth(percentText);

                // Text is at the center position
                int textX = (getWidth2() - w) / 2;

                // Erase old background
                RgbColor.applyTo(g, RgbColor.WHITE);
                // The white box is exactly the text's width, so only the area behind the text is
                // erased.
                g.fillRect(textX, y, w, Theme.defaultFont.font.getHeight());

                // Display percentage progress
                RgbColor.applyTo(g, RgbColor.BLUE);
                TextFont.draw(Theme.defaultFont, g, percentText, textX, y);

                y += Theme.defaultFont.font.getHeight();
            }

            // Display animation
            g.drawImage(Theme.busyImages[frameIndex], x, y, g.LEFT | g.TOP);

            // Move below the animation
            y += Theme.busyImages[frameIndex].getHeight();

            // Print message
            if (busyText != null)
            {
                // Width and height of the text
                int w = Theme.defaultFont.stringWidth(busyText);

                // Text is at the center position
                int textX = (getWidth2() - w) / 2;

                // Erase old background
                RgbColor.applyTo(g, RgbColor.WHITE);
                g.fillRect(textX, y, w, Theme.defaultFont.font.getHeight());

                // Display busy text
                RgbColor.applyTo(g, RgbColor.BLACK);

                TextFont.draw(Theme.defaultFont, g, busyText, textX, y);
            }
        }

        // Render menu bar
        super.paintForeground(g);
    }

    /**
     * Ignores key state changes
     */
    public final void keyStateChanged(int keyCode, boolean released)
    {
    }

    /**
     * Ignores key presses
     */
    public final void keyPressed(int keyCode)
    {
    }
}
