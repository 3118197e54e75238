import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: it ends the game, so it has a JVM of its own. */
public class ExitTest {
    static GameScene game;

    static void menuItem(int index) throws Exception {
        game = Phone.boot(20);
        for (int i = 0; i < index; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        Phone.pressAction(Canvas.FIRE);
    }

    @Test
    public void exitAsksThenLeavesToTheExitScreen() throws Exception {
        menuItem(5);
        assertEquals(1, Phone.get(game, "showInfo"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.get(game, "showInfo"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(300);
        Object screen = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertTrue(screen instanceof GameScreen);
        assertEquals(4, Phone.get(screen, "state"));
    }
}
