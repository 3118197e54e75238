/*
 * Runs the pause popup of each of the four mini-games in turn, on one game booted in the test with
 * 20 ms ticks. For each stage it pauses with SOFT_RIGHT, flips the sound and opens help, resumes,
 * then picks the back choice, first declining and then confirming it. Each pass ends on the main
 * menu through leaveDifficultyScreen, where the next startStage expects to begin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause popup of each mini-game: resume, sound, help, back to the game menu. */
public class PausePopupTest {

    @Test
    public void eachMiniGamePausesAndItsPopupChoicesWork() throws Exception {
        GameScene game = Phone.boot(20);
        for (int s = 0; s < 4; s++) {
            Play.startStage(s, 0);
            Play.awaitPlay();
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(3, game.phase);
            // The second popup item opens the sound screen (subMode 1), where FIRE flips the
            // sound.
            Phone.pressAction(Canvas.DOWN);
            Phone.pressAction(Canvas.FIRE);
            assertEquals("sound", 1, Phone.get(game, "subMode"));
            boolean sound = game.isSoundOn();
            Phone.pressAction(Canvas.FIRE);
            assertEquals(!sound, game.isSoundOn());
            Phone.press(Phone.SOFT_RIGHT);
            Phone.pressAction(Canvas.DOWN);
            Phone.pressAction(Canvas.DOWN);
            Phone.pressAction(Canvas.FIRE);
            assertEquals("help", 2, Phone.get(game, "subMode"));
            assertNotNull(Phone.get(game, "popupMenu"));
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(0, Phone.get(game, "subMode"));
            // With the popup back on its list, FIRE resumes play.
            Phone.pressAction(Canvas.FIRE);
            assertEquals("resumed", 1, game.phase);
            Phone.press(Phone.SOFT_RIGHT);
            for (int i = 0; i < 3; i++) {
                Phone.pressAction(Canvas.DOWN);
            }
            // FIRE on this choice asks for confirmation; SOFT_RIGHT declines, so the game stays
            // paused in its own scene, 20 + s.
            Phone.pressAction(Canvas.FIRE);
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals("not confirmed", 3, game.phase);
            assertEquals(20 + s, game.sceneState);
            // The two FIREs confirm the choice and land on the difficulty screen (state 8).
            Phone.pressAction(Canvas.FIRE);
            Phone.pressAction(Canvas.FIRE);
            Phone.waitForState(8);
            Play.leaveDifficultyScreen();
        }
    }
}
