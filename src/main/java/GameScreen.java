/*
 * Full-screen splash canvas run as a state machine: in mode 0 it shows a logo, asks about sound,
 * plays a logo animation loaded from a binary resource, then hands control to AppNavigator; any
 * other mode opens a more-games screen. startLoop's thread repaints every 100 ms, and paint both
 * draws and advances the state, with frameCount counting paints since the last setState. Key and
 * pointer handlers move state 2 to 3 or act on state 4. The static soundOn is the choice that
 * AppNavigator later copies into GameScene.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * 1 logo, 2 sound prompt, 3 logo animation, 4 more-games screen.
     */
    private int state;
    private int width;
    private int height;
    private Image bgLineImage;
    private Image thumbImage;
    private Image logoImage;
    private Image askSoundImage;
    private Image starImage;
    private Image moreGameImage;
    private Image exitConfirmImage;
    public static boolean soundOn;
    private Player player = null;
    private MMMMMMMIDlet midlet;
    /**
     * Static, so every instance shares one counter; setState resets it to 0.
     */
    private static int frameCount;
    private Thread thread = null;
    private boolean running = false;
    public boolean paused = false;
    private static boolean loaded = false;
    /**
     * Defaults of 60 and 160 stay in place only if mode 0 setup throws first; otherwise they
     * become half the screen, e.g. 120 and 160 on a 240x320 screen.
     */
    private static int centerX;
    private static int centerY;
    private Image gplusLogoImage;
    // 数据聚合
    private int regionCount;
    /**
     * Four ints per region, as read by drawLogoObject: [0] height, [1] width, [2] x and [3] y of
     * the area inside gplusLogoImage.
     */
    private int[][] regions;
    private int objectCount;
    private int[][] objects;
    /**
     * One 7-int row per part of each object; drawLogoObject uses [0] flip mode, [4] and [5] offset
     * from the centre, [6] region index.
     */
    private int[][][] objectFrames;
    private int sequenceCount;
    /**
     * Three ints per step; state 3 draws the object whose index is in column 2 of each step of
     * sequence 0.
     */
    private int[][][] sequences;
    private int[][] sequenceParams;
    private int animIndex;
    private int sequenceIndex;

    static {
        soundOn = false;
        frameCount = 0;
        centerX = 60;
        centerY = 160;
    }

    public GameScreen(MMMMMMMIDlet midlet, int mode) {
        this.animIndex = 0;
        this.sequenceIndex = 0;
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        // The more-games mode loads neither the logo images nor the animation data, so only state
        // 4 is usable; image loading errors are ignored and leave the fields null.
        if (mode != 0) {
            state = 4;
            try {
                moreGameImage = Image.createImage("/moreGame.png");
                exitConfirmImage = Image.createImage("/exitConfirm.png");
            } catch (Exception e) {

            }
            return;
        }
        state = 1;
        try {
            starImage = Image.createImage("/star.png");
            logoImage = Image.createImage("/gameLogo.png");
            askSoundImage = Image.createImage("/asksound.png");
            bgLineImage = Image.createImage("/bgline.png");
            thumbImage = Image.createImage("/gthumb.png");
            // If any image above throws, loadData and the centre calculation are skipped and the
            // static centre defaults remain.
            loadData();
            centerX = width >> 1;
            centerY = height >> 1;
        } catch (Exception e) {
        }
    }

    // 释放动画资源
    private void releaseResources() {
        try {
            starImage = null;
            logoImage = null;
            askSoundImage = null;
            bgLineImage = null;
            thumbImage = null;
            gplusLogoImage = null;
            // 释放动画数据聚合
            regions = null;
            objects = null;
            objectFrames = null;
            sequences = null;
            sequenceParams = null;
            // Runs only after state 3 has handed off, so nothing else draws these images again.
            System.gc();
        } catch (Exception e) {
        }
    }

    private void playMusic() {
        try {
            // The MIDI resource is opened and started at once; on failure the error is printed and
            // player stays null.
            player = Manager
                    .createPlayer(
                            new DataInputStream("/sound1.mid"
                                    .getClass()
                                    .getResourceAsStream("/sound1.mid")),
                            "audio/midi");
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setState(int s) {
        state = s;
        frameCount = 0;
    }

    /**
     * Each call starts another thread; the loop ends only when state 3 clears running.
     */
    public final void startLoop() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // Repaints every 100 ms whether shown or not; exceptions, including interruption of the
        // sleep, are swallowed and the loop carries on.
        while (running) {
            try {
                if (!this.isShown()) {
                    repaint();
                    Thread.sleep(100);
                    continue;
                }
                repaint();
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
    }

    public final void hideNotify() {
        // paint then shows only a resume prompt until a key press clears this flag; a pointer
        // press does not clear it.
        paused = true;
    }

    public final void showNotify() {
    }

    public final void paint(Graphics g) {
        clearScreen(g, 0);
        if (paused) {
            g.setColor(0xffffff);
            g.drawString("按任意键继续", width >> 1, (height - 20) >> 1,
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        switch (state) {
            case 1:
                drawLogo(g);
                // frameCount is incremented after this check, so the move to state 2 happens on
                // the 22nd paint, roughly 2.2 seconds in.
                if (frameCount > 20) {
                    setState(2);
                }
                break;
            case 2:
                drawLogo(g);
                g.setClip(0, 0, width, height);
                // Tiles a 64x6 slice of askSoundImage across the width, e.g. width 240 gives 4
                // tiles covering 256 px; the -42 and -11 offsets pick the part of the image that
                // starts at (42, 11).
                int loopNum = width / 64 + 1;
                int y = height - 22 - 6 - 6;
                for (int x = 0; x < loopNum; x++) {
                    g.setClip(x << 6, y, 64, 6);
                    g.drawImage(askSoundImage, (x << 6) - 42, y - 11,
                            Graphics.LEFT | Graphics.TOP);
                }

                y -= 30;
                // A 71x11 slice from x 42 of the image, centred 30 px above the tiled strip.
                g.setClip((width - 71) >> 1, y, 71, 11);
                g.drawImage(askSoundImage, ((width - 71) >> 1) - 42, y,
                        Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < 1; i++) {
                    for (int j = 0; j < 1; j++) {
                        // Corner labels: the right one is the 21x22 slice starting at x 21 of the
                        // image, the left one the slice at x 0.
                        g.setClip(width - 3 - 21, height - 3 - 22, 21, 22);
                        g.drawImage(askSoundImage, width - 3 - 21 - 21, height
                                - 3 - 22, Graphics.TOP | Graphics.LEFT);
                        g.setClip(3, height - 3 - 22, 21, 22);
                        g.drawImage(askSoundImage, 3, height - 3 - 22,
                                Graphics.TOP | Graphics.LEFT);
                    }

                }
                g.setClip(0, 0, 480, 570);
                break;
            case 3:
                // Advances one step per paint; at the last step it hands off instead of drawing.
                if (sequenceIndex < sequences[0].length - 1) {
                    sequenceIndex++;
                } else if (sequenceIndex >= sequences[0].length - 1) {
                    // 进入其他界面
                    new AppNavigator(midlet);
                    MMMMMMMIDlet.useGameScreen = false;
                    AppNavigator.showScreen();
                    MMMMMMMIDlet.clearCanvas();
                    releaseResources();
                    if (soundOn) {
                        if (player != null) {
                            player.close();
                        }
                        player = null;
                    }
                    running = false;
                    return;
                }

                g.setClip(0, 0, width, height);
                clearScreen(g, 0x1A1917);
                // Nine strips: i 0 to 4 at x 0 to 40, i 5 to 8 at x 280 to 310 (240 + 10 * (i -
                // 1)), all at centerY - 160.
                for (int i = 0; i < 9; i++) {
                    if (i < 5) {
                        g.drawImage(bgLineImage, i * 10, centerY - 160,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(bgLineImage, 240 + 10 * (i - 1), centerY
                                - 160, Graphics.TOP | Graphics.LEFT);
                    }
                }
                drawLogoObject(g, 0, sequences[0][sequenceIndex][2], centerX, centerY);
                g.setClip(0, 0, width, height);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.drawImage(moreGameImage, width >> 1, height >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xffffff);
                int y1 = height - Font.getDefaultFont().getHeight() - 4 - 2
                        - 6 - 6;
                int margin = 4;
                int red = 4;
                int green = 4;
                int blue = 4;
                // gradient line from both edges towards the centre, ending in white
                for (int i = margin; i <= width / 2 - margin; i++) {
                    // Colour step is 0xff / (width / 2 - margin) + 1; with width 240 that is 255 /
                    // 116 + 1 = 3, so red passes 0xff at i = 87, and the white fill of (120 - 87)
                    // * 2 = 66 px bridges to x 153, the mirror of 87.
                    g.setColor((red << 16) + (green << 8) + blue);
                    g.fillRect(i, y1, 1, 2);
                    g.fillRect(width - i - 1, y1, 1, 2);
                    if ((red += 0xff / (width / 2 - margin) + 1) > 0xff) {
                        g.setColor(0xffffff);
                        g.fillRect(i, y1, (width / 2 - i) << 1, 2);
                        break;
                    }
                    green += 0xff / (width / 2 - margin) + 1;
                    blue += 0xff / (width / 2 - margin) + 1;
                }
                for (int i = 0; i < 1; i++) {
                    // Softkey labels are 39x17 slices of exitConfirmImage, from x 39 on the right
                    // and x 0 on the left.
                    g.setClip(width - 5 - 39, height - 3 - 17, 39, 17);
                    g.drawImage(exitConfirmImage, width - 5 - 39 - 39, height
                            - 3 - 17, Graphics.TOP | Graphics.LEFT);
                    g.setClip(5, height - 3 - 17, 39, 17);
                    g.drawImage(exitConfirmImage, 5, height - 3 - 17,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        frameCount++;
    }

    private void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, width, height);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
    }

    private void drawLogo(Graphics g) {
        // Subtraction binds tighter than the shift, so the x is (width - logo width) / 2; the
        // logo's bottom sits the star image's height plus 4 px above the middle, so starImage only
        // adds to this gap.
        g.drawImage(logoImage, width - logoImage.getWidth() >> 1,
                height / 2
                        - (logoImage.getHeight() + starImage.getHeight() + 4),
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(thumbImage, width - thumbImage.getWidth() >> 1, (height >> 1) - 8,
                Graphics.LEFT | Graphics.TOP);
    }

    protected final void keyPressed(int key) {
        if (paused) {
            paused = false;
        }
        // In state 2 the first key group turns sound on and starts music, and the second leaves it
        // off; in state 4 they open the link or quit. Other keys only clear the pause.
        if (key == 21 || key == -21 || key == -6) {
            if (state == 2) {
                playMusic();
                soundOn = true;
                setState(3);
            } else if (state == 4) {
                try {
                    midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                    // destroyApp is skipped if platformRequest throws.
                    midlet.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (key == -7 || key == -22 || key == 22) {
            if (state == 2) {
                setState(3);
                soundOn = false;
            } else if (state == 4) {
                midlet.destroyApp(true);
            }
        }
    }

    private static boolean isInside(int tx, int ty, int x, int y, int w, int h) {
        // True only when the point lies strictly inside a 61 by 62 box whose top-left is (x, y);
        // points on the edges do not count.
        if (tx > x && tx < (x + 61) && ty > y && ty < (y + 62)) {
            return true;
        }
        return false;
    }

    public final void pointerPressed(int tx, int ty) {
        // With height 320 the box is x -16 to 43, y 276 to 336, covering the left corner label.
        if (isInside(tx, ty, -17, height - 3 - 22 - 20, 61, 62)) {
            if (state == 2) {
                setState(3);
                playMusic();
                soundOn = true;
            } else if (state == 4) {
                try {
                    midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
                    midlet.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (isInside(tx, ty, width - 3 - 21 - 20, height - 3 - 22 - 20,
                61, 62)) {
            if (state == 2) {
                setState(3);
            } else if (state == 4) {
                midlet.destroyApp(true);
            }
        }
    }

    /**
     * 加载数据
     * */
    private void loadData() {
        try {
            gplusLogoImage = Image.createImage("/gpluslogo.png");
            // The resource is a run of big-endian ints: region count, then four per region; object
            // count, one ignored int, then nine per object followed by objects[i][8] rows of
            // seven; then sequence count, each with a length, length rows of three and five
            // parameters. A read failure leaves the arrays partly filled.
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/gplogo.bin"));
            regionCount = in.readInt();
            regions = new int[regionCount][4];
            for (int i = 0; i < regionCount; i++) {
                regions[i][0] = in.readInt();
                regions[i][1] = in.readInt();
                regions[i][2] = in.readInt();
                regions[i][3] = in.readInt();
            }
            objectCount = in.readInt();
            in.readInt();
            objects = new int[objectCount][9];
            objectFrames = new int[objectCount][][];
            for (int i = 0; i < objectCount; i++) {
                objects[i][0] = in.readInt();
                objects[i][1] = in.readInt();
                objects[i][2] = in.readInt();
                objects[i][3] = in.readInt();
                objects[i][4] = in.readInt();
                objects[i][5] = in.readInt();
                objects[i][6] = in.readInt();
                objects[i][7] = in.readInt();
                objects[i][8] = in.readInt();
                // This local shadows the static paint counter.
                int frameCount = objects[i][8];
                objectFrames[i] = new int[frameCount][7];
                for (int j = 0; j < frameCount; j++) {
                    for (int k = 0; k < 7; k++) {
                        objectFrames[i][j][k] = in.readInt();
                    }
                }
            }
            sequenceCount = in.readInt();
            sequences = new int[sequenceCount][][];
            sequenceParams = new int[sequenceCount][5];
            for (int i = 0; i < sequenceCount; i++) {
                int length = in.readInt();
                sequences[i] = new int[length][3];
                for (int j = 0; j < length; j++) {
                    for (int k = 0; k < 3; k++) {
                        sequences[i][j][k] = in.readInt();
                    }
                }
                for (int j = 0; j < 5; j++) {
                    sequenceParams[i][j] = in.readInt();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flip -1 draws the region mirrored, with its right edge at drawX; flip 1 draws the whole
     * image clipped to the region so the region's top-left lands at (drawX + 1, drawY), e.g. a
     * 30x20 region at (50, 10) with drawX 100 and drawY 80 gives clip (101, 80, 30, 20) and the
     * image at (51, 70). Any other flip value draws nothing.
     */
    private void drawLogoObject(Graphics g, int seqIndex, int objIndex,
            int centerX, int centerY) {
        int frameCount = objects[objIndex][8];
        for (int f = 0; f < frameCount; f++) {
            int regId = objectFrames[objIndex][f][6];
            int drawX = centerX + objectFrames[objIndex][f][4];
            int drawY = centerY + objectFrames[objIndex][f][5];
            int flip = objectFrames[objIndex][f][0];
            if (flip == -1) {
                g.setClip(drawX - regions[regId][1], drawY, regions[regId][1],
                        regions[regId][0]);
                g.drawRegion(gplusLogoImage, regions[regId][2],
                        regions[regId][3], regions[regId][1], regions[regId][0],
                        Sprite.TRANS_MIRROR, drawX - regions[regId][1], drawY,
                        Graphics.LEFT | Graphics.TOP);
            } else if (flip == 1) {
                g.setClip(drawX + 1, drawY, regions[regId][1], regions[regId][0]);
                g.drawImage(gplusLogoImage, drawX - regions[regId][2] + 1, drawY
                        - regions[regId][3], Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
