/*
 * Drives stage 3, the slope, through the Play helpers and checks its time bonus, its key turning,
 * the time cost of a missed flag and the bounce off a wall by reading the slope's private fields
 * with Phone.get. One game is booted for the whole class with 20 ms ticks. Each test starts from
 * the main menu and ends with backToMenu, so the next test finds the main menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 3, the slope (LevelScene). */
public class LevelSceneTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(20);
    }

    /**
     * The slope's elapsed counter, which the bonus and the flag penalty are both measured against.
     */
    static int elapsed(Object slope) {
        return ((Integer) Phone.get(slope, "elapsed")).intValue();
    }

    @Test
    public void climbsToTheTopAndTheTimeLeftMakesTheBonus() throws Exception {
        Play.startStage(3, 0);
        Play.awaitPlay();
        Object slope = Phone.get(game, "slopePanel");
        int limit = ((Integer) Phone.get(slope, "totalTime")).intValue();
        Play.playToResult(true);
        // The bonus is five per unit of time left plus 100: with totalTime 60 and elapsed 40 that
        // is 20 * 5 + 100 = 200.
        assertEquals((limit - elapsed(slope)) * 5 + 100, game.scoreTarget);
        assertEquals(1, game.resultState);
        Play.backToMenu();
    }

    @Test
    public void turnsWithTheKeysAndAMissedFlagCostsTime() throws Exception {
        Play.startStage(3, 0);
        Play.awaitPlay();
        Object slope = Phone.get(game, "slopePanel");
        final LayerGeometry player = (LayerGeometry) Phone.get(slope, "player");
        Phone.pressAction(Canvas.LEFT);
        // LEFT sets pose 4 and RIGHT sets pose 5, so each key sets the pose directly.
        assertEquals(4, player.pose);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(5, player.pose);
        // Layer 1 of mapLayers holds the flags, and column 8 is where the test plants one.
        final Object[][] flags = ((Object[][][]) Phone.get(slope, "mapLayers"))[1];
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                // The row under the player is its pixel y plus 40, in 24-pixel rows: at y 200 that
                // is (200 + 40) / 24 = 10.
                return (FixedMath.toInt(player.posY) + 40) / 24 < flags[8].length; // the row swept below the player is in the map
            }
        }, 5000);
        int before;
        // Holding the game's lock keeps the next tick from running while the flags and the
        // starting time are set, which is the same lock Phone's waits take.
        synchronized (game) {
            TileInfo flag = new TileInfo();
            flag.type = 3;
            // the next tick moves the player up before it sweeps: the row below it now, or the one above that
            int row = (FixedMath.toInt(player.posY) + 40) / 24;
            flags[8][row] = flag;
            flags[8][row - 1] = flag;
            before = elapsed(slope);
        }
        final Object s = slope;
        final int start = before;
        final int[] after = new int[1];
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                after[0] = elapsed(s);
                return after[0] > start;
            }
        }, 5000);
        // The first rise seen must be exactly 51, so the missed flag's cost lands before the
        // regular count has moved elapsed in any other way.
        assertEquals(before + 51, after[0]);
        Play.playToResult(false);
        Play.backToMenu();
    }

    @Test
    public void aWallAboveBouncesThePlayerUntilTheTimeRunsOut() throws Exception {
        Play.startStage(3, 0);
        Play.awaitPlay();
        final Object slope = Phone.get(game, "slopePanel");
        final LayerGeometry player = (LayerGeometry) Phone.get(slope, "player");
        synchronized (game) {
            byte[][] grid = (byte[][]) Phone.get(slope, "collisionGrid");
            for (int col = 0; col < grid.length; col++) {
                // Marks the row 40 pixels above the player solid across every column, so the
                // player runs into a wall on its way up.
                grid[col][(FixedMath.toInt(player.posY) - 40) / 24] = 1;
            }
        }
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return player.jumpState == 1;
            }
        }, 5000);
        // The bounce sets jumpState 1 and a vertical speed of exactly 5 in fixed point.
        assertEquals(FixedMath.toFixed(5), player.velY);
        Play.playToResult(false);
        // With the wall blocking the top, the time runs out, and a time-out scores nothing and
        // sets resultState 0.
        assertEquals("no bonus after a time-out", 0, game.scoreTarget);
        assertEquals(0, game.resultState);
        Play.backToMenu();
    }
}
