package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheSoftKeySetupOverTheLoginWindow() throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        for (int i = 0; i < 200 && !(canvas.getTopWidget() instanceof SoftKeyWindow); i++) {
            Thread.sleep(50);
        }
        assertTrue(canvas.getTopWidget() instanceof SoftKeyWindow);
        ScreenStack stack = Screens.screenStack;
        System.out.println(stack);
    }
}
