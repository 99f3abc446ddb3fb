package unnamed;

/**
 * Installs a package file (url, as the file chooser returns it) into the main menu's grid, on its
 * own thread and under the busy label of the top window.
 */
final class LocalInstallTask implements Runnable {
    public String url = null;
    private GridMenu grid;

    LocalInstallTask(GridMenu grid) {
        this.grid = grid;
    }

    public final void run() {
        PopupScreen top = MainCanvas.getInstance().getTopWidget();
        String label = top.beginBusy(0, null);

        try {
            PackageRegistry.installFromPath(grid, url);
        } catch (Throwable ee) {
            Log.log(ee);
            Dialog.showDialog(ee.toString(), null, 3);
        } finally {
            top.endBusy(label);
        }
    }
}
