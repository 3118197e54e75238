/*
 * Plays stage 0 on a game booted once for the class, reaching into runnerPanel by field name.
 * underRunner places a tile, or a pad in the push grid, at the runner's cell under the game lock
 * and then waits for tickCount to advance. Each assertion therefore sees the tick that handled the
 * change. step measures one tick's movement after a key, so boost and brake can be compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0, the runner (LevelMap). */
public class LevelMapTest {
    static GameScene game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Phone.boot(20);
    }

    @Test
    public void runsToTheEndOfTheMapAndPassesWithThisRunsScore() throws Exception {
        Play.startStage(0, 0);
        Object run = Phone.get(game, "runnerPanel");
        Play.playToResult(true);
        assertEquals(1, game.resultState);
        // The passing run's own score is carried into scoreTarget.
        assertTrue(game.scoreTarget >= 80);
        assertEquals(game.score, game.scoreTarget);
        assertTrue(((Integer) Phone.get(run, "tickCount")).intValue() > 0);
        Play.backToMenu();
    }

    /** Puts a tile where the runner's hitbox is (a pad into the map's push grid, as the level's start does), then waits for one tick. */
    static void underRunner(Object run, int type, int variant) throws Exception {
        int tick;
        synchronized (game) {
            SegmentData p = (SegmentData) Phone.get(run, "player");
            TileInfo tile = new TileInfo();
            tile.type = type;
            tile.variant = variant;
            // Pixel positions are divided into 16-pixel cells. For example, posX 100 gives (100 +
            // 6) / 16 = 6, and posY 250 gives row 15.
            int col = (FixedMath.toInt(p.posX) + 6) / 16;
            int row = FixedMath.toInt(p.posY) / 16;
            // Pads go into collisionGrid as variant + 1, so variant 0 is written as 1.
            if (type == 2) {
                ((byte[][]) Phone.get(run, "collisionGrid"))[col][row] = (byte) (variant + 1);
            } else {
                ((Object[][][]) Phone.get(run, "cells"))[0][col][row] = tile;
            }
            // The tick is read inside the lock, so the wait starts from before the runner could
            // meet the tile.
            tick = ((Integer) Phone.get(run, "tickCount")).intValue();
        }
        awaitTick(run, tick + 1);
    }

    static void awaitTick(final Object run, final int tick) throws Exception {
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                // The >= check still succeeds if several ticks pass before the check runs.
                return ((Integer) Phone.get(run, "tickCount")).intValue() >= tick;
            }
        }, 5000);
    }

    static int score(Object run) {
        return ((Integer) Phone.get(run, "score")).intValue();
    }

    @Test
    public void pickupsScoreAndTheScoreNeverGoesBelowZero() throws Exception {
        Play.startStage(0, 0);
        Play.awaitPlay();
        Object run = Phone.get(game, "runnerPanel");
        int before = score(run);
        underRunner(run, 3, 3);
        // Variants 3, 2 and 1 add 100, 30 and 10, giving before + 140.
        assertEquals(before + 100, score(run));
        underRunner(run, 3, 2);
        assertEquals(before + 130, score(run));
        underRunner(run, 3, 1);
        assertEquals(before + 140, score(run));
        underRunner(run, 3, 0);
        underRunner(run, 3, 0);
        // Two variant-0 pickups end at 0, not below it, whatever they subtract.
        assertEquals(0, score(run));
        Play.playToResult(false);
        Play.backToMenu();
    }

    @Test
    public void padsLiftTheRunnerAndTheKeysBrakeAndBoost() throws Exception {
        Play.startStage(0, 0);
        Play.awaitPlay();
        final Object run = Phone.get(game, "runnerPanel");
        final SegmentData p = (SegmentData) Phone.get(run, "player");
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                // Waits for posY to equal exactly 250 pixels in fixed point before any pad is
                // placed.
                return p.posY == FixedMath.toFixed(250);
            }
        }, 10000);
        underRunner(run, 2, 0);
        assertTrue("lifted", p.velY < 0);
        underRunner(run, 2, 2);
        assertTrue("boosted", p.velX > 0);
        // RIGHT and LEFT moves are each measured in whole pixels over one tick.
        int boost = step(run, p, Canvas.RIGHT);
        int brake = step(run, p, Canvas.LEFT);
        assertTrue(boost >= 5);
        assertTrue(boost - brake >= 4);
        Play.playToResult(false);
        Play.backToMenu();
    }

    /** How far the runner moves in the tick that reads the key. */
    static int step(Object run, SegmentData p, int gameAction) throws Exception {
        int x;
        int tick;
        synchronized (game) {
            // Calling keyPressed under the lock ties the press and the starting x to the same gap
            // between two ticks.
            game.keyPressed(Phone.code(gameAction)); // the canvas's own key entry, between two ticks
            x = p.posX;
            tick = ((Integer) Phone.get(run, "tickCount")).intValue();
        }
        awaitTick(run, tick + 1);
        return FixedMath.toInt(p.posX - x);
    }
}
