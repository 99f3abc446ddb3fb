/*
 * Remembers the last folders used for opening and for saving files, keeping each as bytes in the
 * config record store under the key dir.read or dir.save. The two public methods wrap the
 * FileChooser dialogs with that state. Each first fills an empty start directory from the saved
 * value, then runs the chooser, then stores the folder of any non-null result. Every store access
 * runs between beginBusy and endBusy on the top popup.
 */
package unnamed;

public final class FileDialog {

    /**
     * Returns the saved folder for the given mode, or null when none is stored or the read throws;
     * the store is closed on both paths.
     */
    private static String readSavedDir(boolean forReading) {
        RmsStore store = RmsStore.open(ConfigBase.CONFIG_FILE);
        String dir = null;
        try {
            byte[] data;
            if((data = store.readValue(forReading?"dir.read":"dir.save")) != null) {
                try {
                    // Falls back to the platform default charset if UTF-8 decoding throws.
                    dir = new String(data, "utf-8");
                } catch (Throwable e) {
                    dir = new String(data);
                }
            }
        } catch (Throwable e) {
            store.close();
            return null;
        }

        store.close();
        return dir;
    }

    private static void writeSavedDir(boolean forReading, String dir) {
        // Null or empty folders are never written, so the previously saved value stays.
        if(dir != null && dir.length() > 0) {
            RmsStore store = RmsStore.open(ConfigBase.CONFIG_FILE);

            try {
                byte[] data;
                try {
                    data = dir.getBytes("utf-8");
                } catch (Throwable e) {
                    data = dir.getBytes();
                }

                store.writeValue(forReading?"dir.read":"dir.save", data);
            } catch (Throwable e) {
                // Write failures are ignored; the finally block still closes the store.
                return;
            } finally {
                store.close();
            }

        }
    }

    public static String selectFile(String dir, String filter) {
        MainCanvas canvas = MainCanvas.getInstance();
        // With no directory given, starts in the last directory saved for reading. The top popup's
        // busy label is ended afterwards, even on an exception.
        if(dir == null || dir.length() <= 0) {
            PopupScreen top = canvas.getTopWidget();
            String label = top.beginBusy(0, null);

            try {
                dir = readSavedDir(true);
            } finally {
                top.endBusy(label);
            }
        }

        // A null result is returned as is and saves nothing.
        if((dir = FileChooser.selectFile(dir, filter)) != null) {
            PopupScreen top = canvas.getTopWidget();
            String label = top.beginBusy(0, null);

            try {
                int separator;
                // '\' is only looked for when no '/' exists.
                if((separator = dir.lastIndexOf('/')) < 0) {
                    separator = dir.lastIndexOf('\\');
                }

                // Keeps the text before the last separator, e.g. /e/docs/a.txt saves /e/docs; a
                // separator at index 0, or none at all, saves nothing.
                if(separator > 0) {
                    writeSavedDir(true, dir.substring(0, separator));
                }
            } finally {
                top.endBusy(label);
            }
        }

        return dir;
    }

    public static FileResult chooseFileDetailed(String dir, String filter, String name, boolean flag) {
        MainCanvas canvas = MainCanvas.getInstance();
        if(dir == null || dir.length() <= 0) {
            PopupScreen top = canvas.getTopWidget();
            String label = top.beginBusy(0, null);

            try {
                dir = readSavedDir(false);
            } finally {
                top.endBusy(label);
            }
        }

        FileResult result;
        if((result = FileChooser.chooseFileDetailed(dir, filter, name, flag)) != null) {
            PopupScreen top = canvas.getTopWidget();
            String label = top.beginBusy(0, null);

            try {
                // Saves result.path as the dir.save folder without stripping a file name, unlike
                // selectFile.
                writeSavedDir(false, result.path);
            } finally {
                top.endBusy(label);
            }
        }

        return result;
    }
}
