/*
 * Checks stage 1, the tunnel flight, on a game booted for the class with 10 ms ticks. Play's bot
 * fires at each obstacle shortly before it comes close, and an idle run follows. It also checks
 * the fixed-point conversions between degrees and radians, with pi held as 25735.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1, the tunnel flight (TrackScene). */
public class TrackSceneTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(10);
    }

    @Test
    public void shootsEveryObstacleInOneComboAndPasses() throws Exception {
        Play.startStage(1, 0);
        Play.playToResult(true);
        // Each hit scores 20 times the running combo: 20 * (1 + 2 + 3 + 4 + 5 + 6) = 420.
        assertEquals("six hits, 20 times the combo each", 20 + 40 + 60 + 80 + 100 + 120, game.scoreTarget);
        assertEquals(1, game.resultState);
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        Play.chooseAndStart(0);
        // With no keys pressed, no obstacle is hit, so the score is 0 and the stage is failed.
        Play.playToResult(false);
        assertEquals(0, game.scoreTarget);
        assertEquals(0, game.resultState);
    }

    @Test
    public void anglesConvertBetweenDegreesAndFixedPointRadians() {
        int pi = 25735;
        // scaleSmall turns fixed-point degrees into fixed-point radians: 180 must come within 1%
        // of pi, and scaleLarge must turn pi back into 180 within 200 units.
        assertTrue(Math.abs(FixedMath.scaleSmall(FixedMath.toFixed(180)) - pi) < pi / 100);
        assertTrue(Math.abs(FixedMath.scaleLarge(pi) - FixedMath.toFixed(180)) < 200);
        // At 90 degrees the cosine must be within 100 of 0 and the sine within 100 of the
        // fixed-point 1.
        assertTrue(Math.abs(FixedMath.cosFixed(FixedMath.scaleSmall(FixedMath.toFixed(90)))) < 100);
        assertTrue(Math.abs(FixedMath.sinFixed(FixedMath.scaleSmall(FixedMath.toFixed(90))) - FixedMath.toFixed(1)) < 100);
    }
}
