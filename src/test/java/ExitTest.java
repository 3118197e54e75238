import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: it ends the game, so it has a JVM of its own. */
public class ExitTest {
    @Test
    public void exitAsksThenLeavesToTheExitScreen() throws Exception {
        GameScene game = Phone.boot(20);
        Play.menuItem(5);
        // exitConfirm 1 means the question is showing. SOFT_RIGHT cancels it, a second SOFT_RIGHT
        // asks again, and SOFT_LEFT confirms.
        assertEquals(1, Phone.get(game, "exitConfirm"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get(game, "exitConfirm"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        // Lets the loop switch screens before the current one is read.
        Thread.sleep(300);
        Object screen = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertTrue(screen instanceof GameScreen);
        assertEquals(4, Phone.get(screen, "state"));
    }
}
