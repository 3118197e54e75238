import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/** The MIDlet booted headless in MicroEmulator, in this JVM; keys go through the emulator's display. */
public class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static GameScene game;

    /** Boots the MIDlet, answers the sound question with "no" and waits for the main menu; ticks of tick ms from then on. */
    public static GameScene boot(int tick) throws Exception {
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "MMMMMMMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
            }
        }.start();
        waitUntil(new Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameScreen
                        && ((Integer) get(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(), "state")).intValue() == 2;
            }
        }, 20000);
        press(SOFT_RIGHT);
        waitUntil(new Condition() {
            public boolean met() {
                return GameScreen2.getInstance() != null && ((GameScene) GameScreen2.getInstance()).sceneState == 2;
            }
        }, 20000);
        game = (GameScene) GameScreen2.getInstance();
        game.tickPeriod = tick;
        menuReady();
        return game;
    }

    /** Waits for the main menu to have slid in: it takes keys from then on. */
    public static void menuReady() throws Exception {
        waitForState(3);
        waitUntil(new Condition() {
            public boolean met() {
                return ((Integer) get(game, "menuOffsetX")).intValue() == 0;
            }
        }, 5000);
    }

    public static int code(int gameAction) {
        return ((Canvas) game).getKeyCode(gameAction);
    }

    /** Presses a key, a digit ('0'..'9'), a soft key or a game action's code, and waits until the game has handled it. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        if (game != null) {
            // the display hands keys to the canvas from its event queue, in order: once this runs, the canvas has the key
            final CountDownLatch delivered = new CountDownLatch(1);
            AppNavigator.getDisplay().callSerially(new Runnable() {
                public void run() {
                    delivered.countDown();
                }
            });
            assertTrue(delivered.await(5, TimeUnit.SECONDS));
            awaitKeyHandled();
        } else {
            Thread.sleep(300);
        }
    }

    /** Waits until the loop has handled the key the canvas has: it clears pressedKey before its tick, keyAction once the tick has handled the key. */
    public static void awaitKeyHandled() throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                return ((Integer) get(game, "pressedKey")).intValue() == 0 && game.keyAction == 0;
            }
        }, 5000);
    }

    public static void pressAction(int gameAction) throws Exception {
        press(code(gameAction));
    }

    public static void waitForState(final int state) throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                return game.sceneState == state;
            }
        }, 60000);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitUntil(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!metBetweenTicks(c)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out" + (game == null ? "" : " in state " + game.sceneState));
            }
            Thread.sleep(1);
        }
    }

    /** Reads the game between two of its ticks, never in the middle of one. */
    private static boolean metBetweenTicks(Condition c) {
        if (game == null) {
            return c.met();
        }
        synchronized (game) {
            return c.met();
        }
    }

    /** A private field of the game's own code, read for the test's checks and bots. */
    public static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static java.lang.reflect.Field field(Object o, String name) throws NoSuchFieldException {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
