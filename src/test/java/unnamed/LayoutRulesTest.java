package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the toolkit's layouts, scroll panes and painting rest on, on widgets built here. */
@RunWith(PhoneRunner.class)
public class LayoutRulesTest {

    /** The widgets need the program started: the login window up. */
    @Before
    public void started() {
        if (!(Phone.top() instanceof e)) {
            Phone.setUpSoftKeys();
            Phone.waitFor(e.class);
        }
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
}
