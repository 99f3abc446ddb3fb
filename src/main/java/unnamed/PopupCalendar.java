/*
 * Calendar screen for a settings screen; it ignores its owner, and its pointer handlers do
 * nothing.
 */
package unnamed;

final class PopupCalendar extends CalendarScreen {

    PopupCalendar(SettingsScreen owner) {
    }

    public final void pointerMoved(int px, int py) {
    }

    public final void pointerPressed(int px, int py) {
    }

    public final void pointerReleased(int px, int py) {
    }
}
