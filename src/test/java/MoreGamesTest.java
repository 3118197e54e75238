import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** More games: it ends the game, so it has a JVM of its own. */
public class MoreGamesTest {
    @Test
    public void moreGamesHandsTheUrlToThePhoneAndLeaves() throws Exception {
        GameScene game = Phone.boot(20);
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.FIRE);
        Thread.sleep(500);
        assertNotSame(game, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }
}
