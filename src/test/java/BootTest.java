/*
 * Boots the game once for the class. It checks that the game reaches main menu state 3 and that
 * DOWN and UP move menuIndex. It also checks that drawing frame 1 of test sheet 21 takes the pixel
 * from that frame's own place on the sheet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(20);
    }

    @Test
    public void bootsThroughSplashAndLoadingToTheMainMenuAndMovesItsCursor() throws Exception {
        assertEquals(3, game.sceneState);
        Phone.pressAction(Canvas.DOWN);
        Phone.pressAction(Canvas.DOWN);
        // Two DOWN presses give index 2, and one UP goes back to 1.
        assertEquals(2, Phone.get(game, "menuIndex"));
        Phone.pressAction(Canvas.UP);
        assertEquals(1, Phone.get(game, "menuIndex"));
    }

    @Test
    public void eachFrameIsDrawnFromItsOwnPlaceOnTheSheet() throws Exception {
        Image screen = Image.createImage(1, 1);
        // The frame is drawn at 0,0 into a one-pixel image, so the pixel read back comes only from
        // that frame.
        game.bank.draw(screen.getGraphics(), 21, 0, 1, 0, 0);
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals("frame 1 of test sheet 21 is its blue pixel", 0xff0000ff, rgb[0]);
    }
}
