/*
 * Full-screen popup, hidden at first, that holds the owner's calendar, places it beside the owner
 * widget when shown, and closes after a press and release on it.
 */
package unnamed;

final class PopupMenu extends PopupScreen {
    // Whether the next pointer release closes the popup
    private boolean pressed;
    private final SettingsScreen owner;

    PopupMenu(SettingsScreen owner) {
        super(true);
        this.owner = owner;
        // Starting false, the release of the tap that opened the popup does not close it again.
        this.pressed = false;
        this.setVisible(false);
        this.setLayout((Layout)null);
        this.addChild(owner.calendar, -1);
    }

    /**
     * Keeps the calendar on screen: e.g. canvas 240x320, calendar 200x180, owner at (100,250) and
     * 20 high gives x=40, and since 250+20+180 exceeds 320 it moves up to y=70, or to 320-180 if
     * that would pass the popup's top.
     */
    public final void reposition() {
        this.fillScreen();
        MainCanvas canvas = MainCanvas.getInstance();
        SettingsScreen screen = this.owner;
        int width = this.owner.calendar.getPreferredWidth();
        int height = this.owner.calendar.getPreferredHeight();
        int anchorHeight = screen.getHeight2();
        Point position;
        if((position = screen.getPosition()).x + width > canvas.getWidth()) {
            position.x = canvas.getWidth() - width;
        }

        if(position.y + anchorHeight + height > canvas.getHeight()) {
            if(position.y - height >= this.getY()) {
                position.y -= height;
            } else {
                position.y = canvas.getHeight() - height;
            }
        }

        this.owner.calendar.setBounds(position.x, position.y, width, height);
        UiUtils.showDialog(this);
    }

    public final void hide() {
        MainCanvas.getInstance().removeWidget(this);
    }

    /**
     * Only a press seen by this popup arms the next release to close it.
     */
    public final void pointerPressed(int px, int py) {
        this.pressed = true;
    }

    public final void pointerReleased(int px, int py) {
        if(this.pressed) {
            this.hide();
        }

        this.pressed = false;
    }
}
