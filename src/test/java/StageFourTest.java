/*
 * Wins stages 0..3 once each to unlock stage 4, then plays its chain of four mini-games, opening
 * on scene 23 and going on through 21, 20 and 22, as read from pendingScene after each step. It
 * checks that the four bonuses are positive, that the total is bonusC + bonusD and that the total
 * lands in save record 4. A second run then fails its second step, which ends the chain and makes
 * the next start show the slope's goal again. It uses 10 ms ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Stage 4: the four mini-games in a row, once stages 0..3 each have a win. */
public class StageFourTest {

    /** After a win, OK on the result goes on to the chain's next mini-game. */
    static void next(GameScene game, boolean win) throws Exception {
        // Only a win leads on, so the previous step must have ended with resultState 1.
        assertEquals(1, game.resultState);
        Phone.pressAction(Canvas.FIRE);
        Play.awaitStatsBox();
        Play.playToResult(win);
    }

    @Test
    public void playsTheFourInARowToTheTotalAndAFailedStepEndsTheChain() throws Exception {
        GameScene game = Phone.boot(10);
        for (int s = 0; s < 4; s++) {
            Play.startStage(s, 0);
            Play.playToResult(true);
            Play.backToMenu();
        }
        Play.startStage(4, 0);
        assertEquals(23, game.sceneState);
        Play.playToResult(true);
        next(game, true);
        // pendingScene names the mini-game just played, so the second step was 21, the third 20
        // and the last 22.
        assertEquals(21, Phone.get(game, "pendingScene"));
        next(game, true);
        assertEquals(20, Phone.get(game, "pendingScene"));
        next(game, true);
        assertEquals(22, Phone.get(game, "pendingScene"));
        assertEquals(1, game.resultState);
        assertTrue(game.bonusA > 0 && game.bonusB > 0 && game.bonusC > 0 && game.bonusD > 0);
        assertEquals(game.bonusC + game.bonusD, game.score);
        Phone.pressAction(Canvas.FIRE);
        // OK on the last result opens the total (continueFlag 1) before the difficulty screen.
        assertEquals("the total", 1, Phone.get(game, "continueFlag"));
        byte[][] saved = { new byte[4], new byte[4], new byte[4], new byte[4], new byte[4], new byte[5] };
        game.loadSave(saved, 0);
        // The total is saved in record 4 from offset 1.
        assertEquals(game.score, game.readSlot(saved[4], 1));
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);

        Play.chooseAndStart(0);
        Play.playToResult(true);
        // Playing with win false sends no keys, so the second step fails.
        next(game, false);
        assertEquals(0, game.resultState);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        Play.chooseAndStart(0);
        assertEquals("the first stats box shows the slope's goal again", 0, Phone.get(game, "menuResult"));
    }
}
