/*
 * Runs a fixed-rate game loop on its own thread. Each tick takes the last key action under the
 * canvas lock, lets the subclass react through updateState and handleInput, then repaints and
 * sleeps for the rest of tickPeriod. Subclasses supply the state hooks, and gotoState calls
 * exitState before sceneState changes and enterState after. The same object also holds one looping
 * MIDI player and a record store where row i of the save data is record i + 1, with values packed
 * as two-byte big-endian slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas framework: the loop (keys, update, paint every tickPeriod ms), the state machine,
 * the music (/sound<n>.mid) and the saved progress (one record store, one record a row).
 */
public abstract class GameScreen2 extends Canvas implements Runnable {

    /**
     * Each constructor call sets this, so getInstance returns the most recently built screen.
     */
    private static GameScreen2 instance;

    public int sceneState, renderState, keyAction;
    public boolean repaintFlag, drawEnabled, soundRequested;
    public long tickPeriod = 100;
    public String versionName;
    public int W = 240, H = 320;

    /**
     * Written by keyPressed and taken by run under the same lock. Zero means no key, and a later
     * press in the same tick overwrites an earlier one.
     */
    private int pressedKey;
    private Thread loop;
    private Player player;
    private boolean soundOn;
    private RecordStore store;

    protected GameScreen2() {
        setFullScreenMode(true);
        versionName = AppNavigator.readAppProperty("MIDlet-Version");
        instance = this;
    }

    public static GameScreen2 getInstance() {
        return instance;
    }

    /**
     * Only the first call starts the loop thread, because loop is never cleared. Later calls just
     * switch the displayed scene.
     */
    public void show(GameScene s) {
        AppNavigator.getDisplay().setCurrent(s);
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /** The MIDlet is paused. */
    public synchronized void pause() {
        stopMusic();
        // The music stops on every pause, but the full redraw is flagged only when the subclass
        // allows pausing.
        if (allowsPause()) {
            onStateChanged();
        }
    }

    protected void hideNotify() {
        pause();
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            // The lock keeps the update from interleaving with paint, which is synchronized, and
            // with keyPressed's write. A press that arrives during the update waits for the next
            // tick.
            synchronized (this) {
                keyAction = pressedKey;
                pressedKey = 0;
                updateState();
            }
            repaint();
            // This call blocks until paint has run, so the frame's drawing time counts against the
            // tick.
            serviceRepaints();
            // For example, with tickPeriod 100, a tick that took 30 ms sleeps 70 ms. A tick that
            // took 120 ms gives -20, and the loop still sleeps 1 ms.
            long rest = tickPeriod - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good, since show will not start another thread.
                return;
            }
        }
    }

    /** 1 left soft key, 2 right soft key, 3 up, 4 down, 5 left, 6 right, 7 fire, 10..19 the digit keys. */
    protected void keyPressed(int keyCode) {
        int action = 0;
        if (keyCode == -6) {
            action = 1;
        } else if (keyCode == -7) {
            action = 2;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 is '0', so the key '7' gives 10 + 7 = 17.
            action = 10 + keyCode - KEY_NUM0;
        } else {
            switch (getGameAction(keyCode)) {
            case UP:
                action = 3;
                break;
            case DOWN:
                action = 4;
                break;
            case LEFT:
                action = 5;
                break;
            case RIGHT:
                action = 6;
                break;
            case FIRE:
                action = 7;
                break;
            default:
                break;
            }
        }
        // Keys that map to nothing leave an earlier press still waiting untouched.
        if (action != 0) {
            synchronized (this) {
                pressedKey = action;
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        if (!drawEnabled) {
            return;
        }
        // Set by onStateChanged: the whole W by H area is cleared to black once, then render draws
        // the scene.
        if (repaintFlag) {
            g.setClip(0, 0, W, H);
            g.setColor(0);
            g.fillRect(0, 0, W, H);
            repaintFlag = false;
        }
        render(g);
    }

    /**
     * exitState still sees the old sceneState and enterState sees the new one. This method takes
     * no lock itself.
     */
    public void gotoState(int s) {
        exitState();
        sceneState = s;
        enterState();
    }

    protected abstract void enterState();

    protected abstract void exitState();

    protected abstract void handleInput();

    public abstract boolean allowsPause();

    protected void updateState() {
        // keyAction is cleared after handleInput, so an override of updateState that skips this
        // method must clear it itself.
        if (keyAction != 0) {
            handleInput();
            keyAction = 0;
        }
    }

    protected void render(Graphics g) {
        renderState = sceneState;
    }

    /** Coming back from a pause: the whole screen is drawn again. */
    public void onStateChanged() {
        repaintFlag = true;
    }

    /** Replaces the player with track n, looping. Without a sound device the game goes on silent. */
    public void loadMusic(int n) {
        // Closing the old player first keeps at most one player open. Any failure leaves player
        // null, so hasMusic turns false and the game continues silent.
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + n + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * n is not used here. This restarts whichever track loadMusic last loaded, and only when sound
     * is on.
     */
    public void playMusic(int n) {
        if (soundOn) {
            resumeMusic();
        }
    }

    public void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            // A failing stop drops the player, so later start and stop calls skip it.
            player = null;
        }
    }

    public void applySound(boolean on) {
        // Turning sound on does not start the music; that takes playMusic or resumeMusic.
        soundOn = on;
        if (!on) {
            stopMusic();
        }
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean hasMusic() {
        return player != null;
    }

    public void resumeMusic() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    /** Opens the record store and adds the records of d that it lacks. */
    public void initSave(byte[][] d) {
        try {
            // This must run before loadSave and storeSave. Until then store is null, and their
            // loops fail inside the try and only print a trace.
            store = RecordStore.openRecordStore("save", true);
            // The loop starts at the current record count, so saved rows are kept. For example, a
            // store with 3 records and d of length 5 gets d[3] and d[4] as records 4 and 5.
            for (int i = store.getNumRecords(); i < d.length; i++) {
                store.addRecord(d[i], 0, d[i].length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSave(byte[][] d, int first) {
        try {
            for (int i = 0; i < d.length; i++) {
                // Record IDs start at 1, so with first 2 the row i = 0 reads record 3.
                byte[] record = store.getRecord(first + i + 1);
                // A shorter record leaves the tail of d[i] unchanged, and a longer one is cut to
                // fit.
                System.arraycopy(record, 0, d[i], 0, Math.min(record.length, d[i].length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void storeSave(byte[][] d, int first) {
        try {
            for (int i = 0; i < d.length; i++) {
                store.setRecord(first + i + 1, d[i], 0, d[i].length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A two-byte big-endian value. */
    public int readSlot(byte[] b, int off) {
        // The & 0xFF stops sign extension. Bytes 0x01 and 0x2C give 256 + 44 = 300, and a byte
        // 0xFF counts as 255, not -1.
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    public void writeSlot(int v, byte[] b, int off) {
        // Only the low 16 bits are kept: 300 becomes 0x01 and 0x2C, and larger values wrap.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public void exitMenu() {
        AppNavigator.exitApp();
    }
}
