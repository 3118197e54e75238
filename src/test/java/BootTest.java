import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughSplashAndLoadingToTheMainMenuAndMovesItsCursor() throws Exception {
        GameScene game = Phone.boot(20);
        assertEquals(3, game.sceneState);
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        assertEquals(2, Phone.get(game, "menuIndex"));
        Phone.pressAction(Canvas.UP);
        assertEquals(1, Phone.get(game, "menuIndex"));
    }
}
