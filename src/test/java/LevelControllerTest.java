/*
 * Plays stage 2 through the Play and Phone helpers on a game booted once for the class. The first
 * test plays three runs and checks scoreTarget and resultState after each: a perfect run, a run
 * with no hits, and a run whose first item is pressed away from its ring. The second test swaps
 * the panel's levelData under the game lock so that two items needing the same one-slot range are
 * on screen together.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 2, the digit-key timing game (LevelController). */
public class LevelControllerTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(20);
    }

    /**
     * Leaves the result with FIRE, waits for state 8, then chooses entry 0 and starts again.
     */
    static void again() throws Exception {
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        Play.chooseAndStart(0);
    }

    @Test
    public void hitsEveryItemInItsRingAndTheStreakScores() throws Exception {
        Play.startStage(2, 0);
        Play.playToResult(true);
        // The nth hit of a streak scores 20 times n, so six hits give 20 + 40 + … + 120 = 420.
        assertEquals("six hits in a streak, 20 times the streak each", 20 + 40 + 60 + 80 + 100 + 120, game.scoreTarget);
        assertEquals(1, game.resultState);

        again();
        Play.playToResult(false);
        assertEquals("every item flew off", 0, game.scoreTarget);
        assertEquals(0, game.resultState);

        again();
        Play.awaitPlay();
        final Object panel = Phone.get(game, "timingPanel");
        final Vector items = (Vector) Phone.get(panel, "items");
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return items.size() > 0;
            }
        }, 5000);
        MotionState first = (MotionState) items.elementAt(0);
        // '0' + key is the character code of the digit this item asks for.
        Phone.press('0' + first.key);
        assertTrue("pressed far from its ring: dead", first.active);
        assertEquals(0, Phone.get(panel, "score"));
        Play.playToResult(true);
        // hits 2, 3 and 4 in a streak; the dead first item flies off and breaks it; hits 5 and 6
        assertEquals(20 + 40 + 60 + 20 + 40, game.scoreTarget);
        Play.backToMenu();
    }

    @Test(timeout = 120000)
    public void anItemWhoseSlotRangeIsAllTakenSharesASlot() throws Exception {
        Play.startStage(2, 0);
        final Object panel = Phone.get(game, "timingPanel");
        // The loop updates while holding this lock, so the panel is not mid-tick while levelData
        // and spawnIndex are replaced.
        synchronized (game) {
            // two items on screen at once, each for a slot in the range 1..1 (key 11)
            int t = ((Integer) Phone.get(panel, "timer")).intValue();
            Phone.set(panel, "levelData", new short[][] { { (short) (t + 1), 0, (short) (t + 40), 0, 11, 1, 0 },
                    { (short) (t + 5), 2, (short) (t + 44), 3, 11, 2, 0 } });
            // Resetting spawnIndex makes the panel read the new rows from the start, and reaching
            // 2 below means both rows have spawned.
            Phone.set(panel, "spawnIndex", new Short((short) 0));
        }
        final Vector items = (Vector) Phone.get(panel, "items");
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return ((Short) Phone.get(panel, "spawnIndex")).intValue() == 2;
            }
        }, 30000);
        // Both items end up on key 1, so the second shares the slot the first has taken.
        for (int i = 0; i < items.size(); i++) {
            assertEquals(1, ((MotionState) items.elementAt(i)).key);
        }
        Play.playToResult(false);
        Play.backToMenu();
    }
}
