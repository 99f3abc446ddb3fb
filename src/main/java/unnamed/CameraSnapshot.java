package unnamed;

/**
 * Camera snapshot for scripts (snap): shows a CameraSnapshotForm and blocks until the user takes
 * the picture or cancels.
 */
final class CameraSnapshot {
    /**
     * Returns the snapshot taken at width w and height h, or null when the camera cannot be
     * started, the capture fails or the user cancels.
     */
    static byte[] readBytes(int w, int h) {
        // The dialog is only the hand-off point for the form's result and is never shown. It is
        // built in input mode, which plays no alert sound.
        Dialog host = new Dialog(true);
        CameraSnapshotForm form = new CameraSnapshotForm(host);
        if (!form.startPreview(w, h)) {
            // The form already sits on screen; it only removes itself once a player exists.
            MainCanvas.getInstance().removeWidget(form);
            return null;
        }
        host.showAndWait();
        return form.snapshotData;
    }
}
