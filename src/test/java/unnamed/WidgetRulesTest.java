package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the toolkit's lists, grid, tab bar, window stack and dialogs. */
@RunWith(PhoneRunner.class)
public class WidgetRulesTest {

    /** The widgets need the program started (and its theme loaded): the login window up. */
    @Before
    public void started() {
        Phone.started();
    }

    @Test(timeout = 20000)
    public void aDialogClosedBeforeItsCallerWaitsStillReturns() {
        Dialog dialog = new Dialog(true);
        Dialog.display(dialog);
        dialog.select(dialog);
        dialog.showAndWait();
        assertNotNull(dialog.result);
    }

    @Test
    public void aWindowBroughtToFrontIsActiveAndOneThatRefusesToCloseStays() {
        ScreenStack stack = new ScreenStack();
        FormPanel first = new FormPanel("first");
        FormPanel second = new FormPanel("second");
        stack.push(first);
        stack.push(second);
        stack.bringToFront(first);
        assertSame(first, stack.getActiveScreen());

        first.addCloseListener(new SelectionHandler() {
            public boolean canSelect(PopupScreen screen) {
                return false;
            }

            public void select(PopupScreen screen) {
            }
        });
        stack.popAll(false);
        assertEquals(1, stack.getScreenCount());
        assertSame(first, stack.getActiveScreen());
    }

    @Test
    public void removingAnItemBeforeTheSelectedOneKeepsThatOneSelected() {
        GridMenu grid = new GridMenu(true);
        MenuPanel table = new MenuPanel();
        ListBox box = new ListBox();
        for (String s : new String[] {"One", "Two", "Three"}) {
            grid.addItem(s, null);
            table.addGroup(s);
            box.addItem(s);
        }
        grid.setSelectedIndex(2);
        table.view.setSelectedRow(2);
        box.selectItem(2);
        grid.removeItem(0);
        table.removeGroup(0);
        box.removeItem("One");
        assertEquals(1, grid.selectedIndex);
        assertEquals(1, table.view.selectedRow);
        assertEquals(1, box.selectedIndex);
    }

    @Test
    public void aGridSizesAndPaintsItsCellsWhereverItLies() {
        // An item wider than the screen still gets a row of its own.
        GridMenu wide = new GridMenu(true);
        wide.addItem("An item whose name is wider than the whole screen of the phone", null);
        assertEquals(wide.getPreferredWidth(), wide.getPreferredHeight());

        GridMenu grid = new GridMenu(true);
        grid.addItem("A", null);
        int cell = grid.getPreferredHeight();
        // Padding 10 spaces a cell by 20 pixels, not 4.
        grid.setPadding(10);
        assertEquals(cell + 16, grid.getPreferredHeight());

        // Four cells a row at x 20: the fourth is painted in the first row, where taps find it.
        for (int i = 0; i < 3; i++) {
            grid.addItem("A", null);
        }
        grid.setSelectedIndex(3);
        grid.setBounds(20, 0, 4 * cell + 64, 2 * cell + 32);
        Image image = Image.createImage(grid.getWidth2() + 20, grid.getHeight2());
        grid.paintForeground(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 20 + 3 * (cell + 16) + 1, 1, 1, 1);
        assertEquals(Theme.iconListSelBackground.getArgb() & 0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void aTapOnAHeaderOfAColumnOfTabsSelectsThatHeader() {
        ChoiceBar bar = new ChoiceBar();
        bar.setLayout(2);
        bar.addItem(null, Theme.infoImage, new Container(), 0);
        bar.addItem("Two", null, new Container(), 0);
        bar.addItem("Three", null, new Container(), 0);
        bar.setBounds(0, 0, 200, 200);
        // Every header is painted as tall as the tallest, the text headers: the second ends at 2 rows.
        int row = bar.getFont().font.getHeight() + 2;
        bar.pointerPressed(2, 2 * row - 1);
        assertEquals(1, bar.selectedIndex);
    }
}
