import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** Plays the game through its keys: reaches a stage's mini-game and plays it like a player would. */
public class Play {

    /** From the main menu: the stage map, stage s (first visit: past its intro), difficulty f, then OK on the stats box. */
    public static void startStage(int s, int f) throws Exception {
        GameScene game = Phone.game;
        Phone.menuReady();
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(7);
        for (int i = 0; i < s && i < 3; i++) {
            Phone.pressAction(Canvas.RIGHT);
        }
        if (s == 4) {
            Phone.pressAction(Canvas.DOWN);
        }
        Phone.pressAction(Canvas.FIRE);
        if (game.sceneState == 9 + s) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.waitForState(8);
        chooseAndStart(f);
    }

    /** From a result screen: OK, then back from the difficulty screen and the stage map to the main menu. */
    public static void backToMenu() throws Exception {
        Phone.pressAction(Canvas.FIRE);
        Phone.waitForState(8);
        leaveDifficultyScreen();
    }

    /** Back from the difficulty screen and the stage map to the main menu. */
    public static void leaveDifficultyScreen() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Chooses item index of the main menu. */
    public static void menuItem(int index) throws Exception {
        Phone.menuReady();
        for (int i = 0; i < index; i++) {
            Phone.pressAction(Canvas.DOWN);
        }
        Phone.pressAction(Canvas.FIRE);
    }

    /** On the difficulty screen (it opens on the highest open difficulty): difficulty f, start, and OK on the stats box. */
    public static void chooseAndStart(int f) throws Exception {
        for (int i = ((Integer) Phone.get(Phone.game, "starSelect")).intValue(); i > 0; i--) {
            Phone.pressAction(Canvas.LEFT);
        }
        for (int i = 0; i < f; i++) {
            Phone.pressAction(Canvas.RIGHT);
        }
        Phone.pressAction(Canvas.FIRE);
        awaitStatsBox();
    }

    public static void awaitStatsBox() throws Exception {
        final GameScene game = Phone.game;
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return game.sceneState >= 20 && game.sceneState <= 23 && game.statsBoxOpen;
            }
        }, 30000);
        Phone.pressAction(Canvas.FIRE);
    }

    public static void awaitPlay() throws Exception {
        Phone.waitUntil(new Phone.Condition() {
            public boolean met() {
                return Phone.game.phase == 1;
            }
        }, 30000);
    }

    /** Plays the running mini-game until the result screen; win: play it well, else do nothing at all. */
    public static void playToResult(boolean win) throws Exception {
        GameScene game = Phone.game;
        Vector fired = new Vector();
        while (game.sceneState != 14) {
            if (win && game.phase == 1) {
                switch (game.sceneState) {
                case 21:
                    aimFlight(Phone.get(game, "flightPanel"), fired);
                    break;
                case 22:
                    hitKeys(Phone.get(game, "timingPanel"));
                    break;
                default:
                    break;
                }
            }
            Thread.sleep(1);
        }
    }

    /** TrackScene: fire when an obstacle is about three ticks before the centre line. */
    private static void aimFlight(Object flight, Vector fired) throws Exception {
        if (flight == null || ((Integer) Phone.get(flight, "charges")).intValue() == 0) {
            return;
        }
        Vector obstacles = (Vector) Phone.get(flight, "obstacles");
        for (int i = 0; i < obstacles.size(); i++) {
            int[] o = (int[]) obstacles.elementAt(i);
            int dist = (int) Math.sqrt((double) o[0] * o[0] + (double) o[1] * o[1]) / 8192;
            long approach = (long) o[0] * o[3] + (long) o[1] * o[4];
            if (approach < 0 && dist >= 3 && dist <= 4 && !fired.contains(o)) {
                fired.addElement(o);
                Phone.pressAction(Canvas.FIRE);
                return;
            }
        }
    }

    /**
     * LevelController: press an item's digit once it is well inside its ring. The bot looks and presses between two
     * ticks, with the canvas's own key entry: a key through the display's queue can come ticks late on a busy machine.
     */
    private static void hitKeys(Object panel) throws Exception {
        if (panel == null) {
            return;
        }
        Vector items = (Vector) Phone.get(panel, "items");
        short[] slots = (short[]) Phone.get(panel, "slotPositions");
        int tolerance = ((Integer) Phone.get(panel, "tolerance")).intValue() - 4;
        synchronized (Phone.game) {
            for (int i = 0; i < items.size(); i++) {
                MotionState m = (MotionState) items.elementAt(i);
                int dx = (m.x >> 13) - slots[m.slot * 2];
                int dy = (m.y >> 13) - slots[m.slot * 2 + 1];
                if (!m.active && Math.abs(dx) <= tolerance && Math.abs(dy) <= tolerance) {
                    Phone.game.keyPressed('0' + m.key);
                    break;
                }
            }
        }
        Phone.awaitKeyHandled();
    }
}
