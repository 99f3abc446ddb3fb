package unnamed;

/**
 * Holds the global screen stack and network session. The shared buffer is guarded by its own lock.
 */
public final class Screens
{
    /**
     * Global PopupScreen Stack
     */
    public static ScreenStack screenStack = new ScreenStack();

    /**
     * Global connection context
     */
    public static NetworkSession serviceEndpoint = new NetworkSession("server.example", 1184);

    /**
     * Look up section in language file
     */
    public static String buttonSection = "Button";

    /**
     * Look up section in language error file
     */
    public static String errorSection = "ErrStr";

    /**
     * Look up section in language system file
     */
    public static String systemSection = "System";

    /**
     * Look up section in language file
     */
    public static String languageSection = "Language";

    /**
     * Buffer used to format error messages
     */
    private static StringBuffer buffer = new StringBuffer();

    /**
     * Returns user friendly interpretation of a connectivity error code
     */
    public static String errorMessage(int errCode)
    {
        // Get low level communications status
        String statusText = serviceEndpoint.getStatusText();

        // The status text is read before taking the lock. The lookup key is "0x" plus intToHex's
        // four-digit form in upper case, and the same key fills @ecod@ in the generic message.
        synchronized (buffer)
        {
            buffer.setLength(0);
            buffer.append("0x").append(TextUtil.intToHex(errCode, 4).toUpperCase());

            // Look for the error name in the error section of the language file
            String message = ConfigReader.getString("Error", buffer.toString());

            // Error code not found?
            if (message == null || message.length() <= 0)
            {
                // Look for generic error message and set error number in it
                message = TextUtil.replaceAll(ConfigReader.getString("Error", "unknown"), "@ecod@", buffer.toString());
            }

            // The buffer is reused: the key is discarded once the message is built.
            buffer.setLength(0);
            buffer.append(message);

            // Communications status available?
            if (statusText != null && statusText.length() > 0)
            {
                // Append the communications status on a new line
                buffer.append("\n").append(statusText);
            }

            return buffer.toString();
        }
    }

    /**
     * Asks user to confirm deletion
     */
    public static boolean confirmDelete()
    {
        // Show confirm box
        if (Dialog.showConfirm(ConfigReader.getString(errorSection, "del_cfrm"), false) > 0)
        {
            // Any positive result from showConfirm counts as confirmation.
            return true;
        }

        return false;
    }

    /**
     * Displays a warning when the user did not enter a value in a form that is required
     */
    public static void showNoValueAlert()
    {
        Dialog.showDialog(ConfigReader.getString(errorSection, "no_value"), null, 3);
    }

    /**
     * Displays a warning when value entered by user or selected item in a form is empty
     */
    public static void showNoSelectionAlert()
    {
        Dialog.showDialog(ConfigReader.getString(errorSection, "no_sel"), null, 3);
    }

    /**
     * Displays the text of a connectivity error
     */
    private static void showError(String data)
    {
        // Get error code
        int errCode = serviceEndpoint.lastErrorCode;
        // errorMessage takes the same buffer lock and has released it before the lock below is
        // taken.
        String message = errorMessage(errCode);

        String text;

        synchronized (buffer)
        {
            buffer.setLength(0);
            buffer.append(data);
            buffer.append(": ");
            buffer.append(message);
            text = buffer.toString();
        }

        // Show error dialog
        Dialog.showDialog(text, null, 3);
    }

    /**
     * Reports a problem to the user when fetching from the network fails
     */
    public static void showGetFailed()
    {
        showError(ConfigReader.getString(errorSection, "get_fail"));
    }

    /**
     * Reports a problem to the user when saving to the network fails
     */
    public static void showSaveFailed()
    {
        showError(ConfigReader.getString(errorSection, "sav_fail"));
    }

    /**
     * Displays a screen of the specified type
     */
    public static PopupScreen openScreen(Class screenClass, int stackIndex)
    {
        PopupScreen screen = null;

        MainCanvas canvas = MainCanvas.getInstance();

        // No active canvas?
        if (canvas == null)
        {
            return screen;
        }

        PopupScreen oldScreen = canvas.getTopWidget();
        String busyLabel = null;

        // Whatever beginBusy returns here is passed back to the same screen's endBusy in the
        // finally block, whether or not the new screen is created.
        if (oldScreen != null)
        {
            // Show the busy overlay while the new screen is built
            busyLabel = oldScreen.beginBusy(0, null);
        }

        // Create new screen
        try
        {
            // Instantiate a new screen
            screen = (PopupScreen) screenClass.newInstance();

            // Screen to host screen
            ScreenStack host = screen instanceof FramedPanel ? canvas.getCurrentScreen() : screenStack;

            // Add new screen
            if (stackIndex < 0)
            {
                // A negative stackIndex appends; any other value inserts at that position.
                canvas.addScreen(host, screen);
            }
            else
            {
                canvas.insertScreen(host, screen, stackIndex);
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including one from newInstance when the class lacks an accessible
            // no-argument constructor, is logged and yields null.
            Log.log(t);
            return null;
        }
        finally
        {
            if (oldScreen != null)
            {
                // End the busy label
                oldScreen.endBusy(busyLabel);
            }
        }

        return screen;
    }

    /**
     * Displays a screen of the specified type
     */
    public static PopupScreen openScreen(Class screenClass)
    {
        return openScreen(screenClass, -1);
    }
}
