package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the toolkit's layouts, scroll panes and painting rest on, on widgets built here. */
@RunWith(PhoneRunner.class)
public class LayoutRulesTest {

    /** The widgets need the program started: the login window up. */
    @Before
    public void started() {
        Phone.started();
    }

    @Test
    public void gridsCentreTheirRowsWithTheGapsAndPairsWithAHiddenRightChildKeepTheirRow() {
        // grid:nrow=1,ncol=3: the row and its gaps lie in the middle
        Container grid = cells(new GridLayout(1, 3, 5, 5), 3, 100);
        assertEquals(grid.getChild(0).getX(), 100 - grid.getChild(2).getX() - 20);
        // a grid given no counts keeps one row
        grid = cells(new GridLayout(0, 0, 5, 5), 3, 100);
        assertEquals(20, grid.getPreferredHeight());
        assertEquals(grid.getChild(0).getY(), grid.getChild(2).getY());

        Container pairs = cells(new TwoColumnLayout(), 4, 100);
        pairs.getChild(1).setEnabled(false);
        pairs.relayout();
        assertTrue(pairs.getChild(2).getY() > pairs.getChild(0).getY());
    }

    @Test
    public void aScrollPaneLeavesTheKeysToFocusableContentAndBringsTheFocusedCellIntoView() {
        // tabs take the focus themselves, though their page has nothing to focus
        ChoiceBar tabs = new ChoiceBar();
        tabs.addItem("Tab", null, new TextLabel("text"), -1);
        ScrollPane pane = new ScrollPane(tabs, false, true);
        pane.setBounds(0, 0, 100, 100);
        assertFalse(pane.isHighlighted());

        // a 5 by 5 grid of buttons, two cells of it seen each way
        Container grid = new Container();
        grid.setLayout(new GridLayout(5, 5, 5, 5));
        for (int i = 0; i < 25; i++) {
            grid.addChild(new Button(String.valueOf(i)), -1);
        }
        pane = new ScrollPane(grid, true, true);
        PopupScreen screen = new PopupScreen();
        screen.addChild(pane, -1);
        MainCanvas.getInstance().getRootScreen().push(screen);
        MainCanvas.getInstance().showWidget(screen);
        Widget cell = grid.getChild(12);
        pane.setBounds(0, 0, 2 * cell.getWidth2(), 2 * cell.getHeight2());
        try {
            cell.requestFocus();
            Phone.key(Phone.DOWN);
            Point at = cell.getPositionIn(pane);
            assertTrue(at.y >= 0 && at.y + cell.getHeight2() <= pane.getHeight2());
            cell.requestFocus();
            Phone.key(Phone.RIGHT);
            at = cell.getPositionIn(pane);
            assertTrue(at.x >= 0 && at.x + cell.getWidth2() <= pane.getWidth2());
            // cells part hidden above and to the left come in at that edge
            grid.getChild(7).requestFocus();
            Phone.key(Phone.UP);
            assertEquals(0, grid.getChild(7).getPositionIn(pane).y);
            grid.getChild(11).requestFocus();
            Phone.key(Phone.LEFT);
            assertEquals(0, grid.getChild(11).getPositionIn(pane).x);
        } finally {
            MainCanvas.getInstance().removeWidget(screen);
        }
    }

    @Test
    public void rightAlignedTextEndsAtTheRightEdge() {
        // a label with an icon
        TextLabel label = new TextLabel("Hi");
        label.setIcon(new Picture(8, 8));
        label.setAlignment(2);
        label.setBounds(0, 0, 60, 20);
        Image image = Image.createImage(120, 20);
        label.paintForeground(image.getGraphics());
        endsAt(60, image);

        // a paragraph that starts part way across its row
        ParagraphItem paragraph = new ParagraphItem();
        paragraph.paragraph = "Hi";
        paragraph.align = 1;
        image = Image.createImage(120, 20);
        paragraph.render(image.getGraphics(), Theme.labelFont, Theme.labelFont, 100, new Point(40, 0), new Vector(), null);
        endsAt(100, image);
    }

    /** A container of that layout, n cells of 20 by 10, laid out that wide. */
    private static Container cells(Layout layout, int n, int width) {
        Container c = new Container();
        c.setLayout(layout);
        for (int i = 0; i < n; i++) {
            c.addChild(new SizedItem(20, 10), -1);
        }
        c.setBounds(0, 0, width, 100);
        return c;
    }

    /** The drawing on the white image ends at that column, less the glyphs' own right margin. */
    private static void endsAt(int edge, Image image) {
        int[] column = new int[image.getHeight()];
        int x = image.getWidth();
        for (boolean blank = true; blank && --x >= 0;) {
            image.getRGB(column, 0, 1, x, 0, 1, column.length);
            for (int i = 0; i < column.length; i++) {
                blank &= (column[i] & 0xffffff) == 0xffffff;
            }
        }
        assertTrue("ends at " + (x + 1), x + 1 <= edge && x + 1 > edge - 4);
    }
}
