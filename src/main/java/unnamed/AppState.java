package unnamed;

/**
 * Brings the saved settings into force at start-up, before any string is read: the theme, the
 * language and the hint mode of NormalSettings, and the network type and flags of NetworkSettings.
 */
final class AppState {

    static void prepare() {
        NormalSettings normal = new NormalSettings();
        normal.loadSettings();
        normal.applySettings();

        NetworkSettings network = new NetworkSettings();
        network.loadSettings();
        network.applyToConnection();
    }
}
