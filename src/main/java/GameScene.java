/*
 * Runs the front end of a 240x320 game as one integer state machine: each hook (enterState,
 * exitState, handleInput, updateState, render) switches on the current state. The states cover the
 * logo intro, title, main menu, help, sound, records, stage map, stage setup, stage intro pages,
 * results, a loading screen, a sound prompt and a wait screen. States 20 to 23 hand input, update
 * and drawing to four play panels. switchScene sends most changes through loading state 16, which
 * queues assets in the shared SpriteSheet bank and then enters pendingScene. Unlocked levels, best
 * scores and bonus marks per stage live in stageProgress and are saved whenever the results screen
 * records them.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScreen2 {

    /**
     * Shared sprite and data bank, fetched in state 0; every drawing and metric call in this class
     * goes through it, so nothing may draw before state 0 has run.
     */
    public SpriteSheet bank;
    /**
     * 0 until the loading state's first update has run, then 1; drawLoadingScreen shows the fill
     * bar only when this is 1.
     */
    private int loadStep;
    /**
     * Twenty image slots filled by loadStageImage from "/u<index>.png" and emptied by
     * releaseImages. Slots 0 and 1 are title backdrops, slot 2 the stage map, and slot 3+k the
     * band for stage k.
     */
    private Image[] tiles;
    private LevelController timingPanel;
    private TrackScene flightPanel;
    private LevelScene slopePanel;
    private LevelMap runnerPanel;
    /**
     * Highest unlocked difficulty for stages 0 to 3, read from the save. Slot 4 is not saved:
     * updateMinLevel derives it from the other four.
     */
    private byte[] bestLevels;
    /**
     * Difficulty chosen on the setup screen for each stage. It selects asset groups, music and
     * target tables, and it also feeds the star count on the results screen.
     */
    public byte[] stageDifficulty;
    /**
     * For the stage-4 run, which of its four play sections has been played: 0 after the first
     * section, up to 3 after the last. Results are only saved at 3.
     */
    private int subState;
    public int score;
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;
    /**
     * Scene that the loading state enters once its assets are committed; set by switchScene.
     */
    private int pendingScene;
    /**
     * Pixel width of the loading bar, centered on the 240-pixel screen.
     */
    private int barWidth;
    /**
     * Images that belong to one state only (logos, loading bar parts, sound prompt). They are
     * replaced on entry and dropped on exit.
     */
    private Image[] images;
    /**
     * Set by drawLoadingScreen once bank.loaded reaches bank.total; updateState waits for it
     * before leaving the loading screen.
     */
    private boolean loadDone = false;
    public boolean statsBoxOpen = false;
    /**
     * For the stage-4 run, which section's target table drawStatsBox reads: 0 slope (table 21), 1
     * flight (19), 2 runner (18), 3 timing (20).
     */
    private int menuResult;
    /**
     * Update ticks spent on the logo screen; the render picks the logo from it and the intro ends
     * once it passes 35.
     */
    private int introTimer;
    public static boolean soundEnabled = false;
    /**
     * Title animation frame counter. It picks frames from title row 2, then from row 3 after row
     * 2's frames are used up.
     */
    private int scrollOffset;
    private int progress;
    /**
     * Update ticks on the title; after 26 of them the title moves on to the main menu without
     * input.
     */
    private int idleTicks;
    /**
     * Main menu row, clamped to 0..5; handleMenuAction maps it to an action.
     */
    private int menuIndex;
    /**
     * Horizontal slide-in of the main menu. It starts at minus the sprite width and grows by 40
     * per tick up to 0, and menu input is ignored until it reaches 0.
     */
    private int menuOffsetX;
    private int menuAnimTick;
    /**
     * 1 while the exit question is shown on the main menu. While it is set, the menu animation
     * pauses and up/down keys do nothing.
     */
    private int exitConfirm;
    /**
     * Heights of the menu header, one row and the footer, read from sheet 19. render stacks six
     * rows between header and footer with them.
     */
    private int lineHeight;
    private int rowHeight;
    private int footerHeight;
    public static Font defaultFont = Font.getDefaultFont();
    /**
     * Help topic 0..2, wrapping around in both directions.
     */
    private int helpCursor;
    /**
     * 0 shows the help topic list, 1 shows the scrolling text of the chosen topic.
     */
    private int helpMode;
    /**
     * Cycles 0,1,2 each tick; the selected help entry is shifted by (blinkTick-1)*3 pixels, so it
     * shakes -3, 0 and +3.
     */
    private int blinkTick;
    private Menu helpMenu;
    private int helpTopOffset;
    private int helpItemStep;
    /**
     * 1 when sound is on, 0 when off; it picks the frame of the sound-setting sprite.
     */
    private int toggleIndex;
    /**
     * Slide-in offset of the sound-setting sprite, moving 40 pixels per tick up to 0.
     */
    private int slideX;
    private int selectedIndex;
    /**
     * Records screen mode: 0 shows the score list, 1 shows the five bonus boxes.
     */
    private int dragState;
    /**
     * Bonus mark (save field 2) of each of the five stages, copied when the records screen opens.
     */
    private byte[] optionValues;
    /**
     * Slide offset and direction on the bonus view. One slide takes three ticks of 45 pixels
     * before the selection moves.
     */
    private int dragOffset;
    private int dragDir;
    public int currentStage;
    /**
     * Stage map neighbours from table 22. Row k holds the target stage for each of the four
     * direction keys, or -1 when there is none.
     */
    private short[][] stageLinks;
    private int stageAnim;
    /**
     * 0 when the setup cursor is on start, 1 when it is on the stage's intro text; the two up/down
     * keys flip it.
     */
    private int confirmFlag;
    /**
     * Chosen difficulty on the setup screen, kept within 0..maxStars.
     */
    private int starSelect;
    /**
     * Highest selectable difficulty: the stage's unlocked level, capped at 6.
     */
    private int maxStars;
    /**
     * Clock reading taken when a stage starts. Each section of the stage-4 run reseeds the
     * generator with it, so each section starts from the same random sequence.
     */
    private int seedTime;
    /**
     * Sheet of the current stage: 66 plus the stage number.
     */
    private int stageImageId;
    private Menu stageMenu0;
    private Menu stageMenu1;
    private Menu stageMenu2;
    private Menu stageMenu3;
    private Menu stageMenu4;
    /**
     * Outcome of the last play, set outside this class. 0 is treated as a failed round; other
     * values count as cleared, and 1 allows an unlock.
     */
    public int resultState;
    /**
     * Score of the last normal stage. It is saved as the best score whenever it beats the stored
     * one.
     */
    public int scoreTarget;
    /**
     * Stored best score read when the results screen opens, before anything is saved. The "new
     * best" line compares against this older value.
     */
    private int bestValue;
    private Menu resultMenu;
    private int resultTick;
    /**
     * On the final stage-4 result, 0 still shows the four section rows and 1 shows the total; the
     * first confirm press flips it.
     */
    private int continueFlag;
    /**
     * Bonus mark earned by this result (0, 1 or 2). It is drawn and saved only when above 0.
     */
    private int bonusScore;
    private int stageIndexCopy;
    private int resultImageId;
    /**
     * Two background sparkles, each holding x, y, kind (0 or 1) and current frame of sheet 33.
     */
    private short[][] particles;
    /**
     * Frame, pause and repeat counters shared by tickAnimation and drawStageBackground;
     * resetTimers clears all three.
     */
    private int animFrame;
    private int delayTimer;
    private int repeatCounter;
    /**
     * Generator behind randomInRange. It is created in the loading step for scene 2, so sparkles
     * and random pauses only work after that.
     */
    private Random random;
    /**
     * Play phase shared with the panels. 3 means the pause popup is open, and savedPhase holds the
     * phase to return to.
     */
    public int phase;
    private int savedPhase;
    /**
     * Pause popup cursor and view: subMode 0 is the five-item list, 1 the sound switch, 2 the
     * scrolling stage text.
     */
    private int subCursor;
    private int subMode;
    private Menu popupMenu;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    /**
     * 0 when no question is shown in the pause popup; 1 asks about returning to the stage menu, 2
     * about returning to the main menu.
     */
    private byte confirmKind;
    /**
     * Save data in six rows. Rows 0 to 4 belong to stages 0 to 4: byte 0 is the unlocked level, a
     * value read and written from byte 1 is the best score, and byte 3 is the bonus mark. Row 5
     * holds one intro-seen flag per stage.
     */
    private byte[][] stageProgress;
    /**
     * Last value passed to setSoundOn. Panel teardown and the pause popup read it.
     */
    private boolean soundOn;

    /**
     * Sets up the new sceneState: it resets the counters that state reads and loads or builds what
     * that state draws. Fields it sets here are read later by handleInput, updateState and render.
     */
    protected final void enterState() {
        switch (sceneState) {
            case 1:
                repaintFlag = true;
                introTimer = 0;
                // Logo images in the order the render uses them: slot 2 first, then slot 0, then
                // slot 1.
                images = new Image[3];
                images[0] = GraphicsUtil.loadImage("/logo0.png");
                images[1] = GraphicsUtil.loadImage("/logo1.png");
                images[2] = GraphicsUtil.loadImage("/cmcc.png");
                return;
            case 2:
                // Track 1 serves as menu music; the title (re)starts it here.
                startStage(1);
                repaintFlag = true;
                scrollOffset = 0;
                progress = 0;
                idleTicks = 0;
                return;
            case 3:
                repaintFlag = true;
                menuIndex = 0;
                menuAnimTick = 0;
                resetTimers();
                initParticles();
                // Start the menu off-screen at minus the width of the header sprite so it slides
                // in from the left edge.
                menuOffsetX = -bank.metric(19, 0, 0, 2);
                lineHeight = bank.metric(19, 0, 0, 3);
                rowHeight = bank.metric(19, 2, 0, 3);
                footerHeight = bank.metric(19, 1, 0, 3);
                exitConfirm = 0;
                return;
            case 4:
                repaintFlag = true;
                resetTimers();
                initParticles();
                helpCursor = 0;
                helpMode = 0;
                helpTopOffset = bank.metric(76, 0, 0, 3);
                helpItemStep = bank.metric(76, 1, 0, 3);
                blinkTick = 0;
                // Fixed text panel at x 2, y 10, 236 by 160. handleInput fills it with
                // configureMenu once a topic is chosen.
                helpMenu = Menu.create(2, 10, 236, 160, false);
                measureMaxWidth(0);
                return;
            case 5:
                toggleIndex = 0;
                // Show the current sound state so the toggle starts on the right frame.
                if (isSoundOn()) {
                    toggleIndex = 1;
                }
                resetTimers();
                initParticles();
                // The sound sprite slides in the same way as the main menu does.
                slideX = -bank.metric(23, 0, 0, 2);
                repaintFlag = true;
                return;
            case 6:
                repaintFlag = true;
                dragState = 0;
                selectedIndex = 0;
                initParticles();
                // Copy each stage's bonus mark (field 2) from the save so the bonus view can draw
                // all five boxes.
                optionValues = new byte[5];
                for (int index = 0; index < 5; index++) {
                    optionValues[index] = (byte) getProgress(2, index);
                }
                dragOffset = 0;
                return;
            case 7:
                repaintFlag = true;
                currentStage = 0;
                stageAnim = 0;
                // Refresh bestLevels[4] before the map is shown, because handleInput checks it to
                // decide whether stage 4 can be entered.
                updateMinLevel();
                stageLinks = bank.getTable(22);
                return;
            case 8:
                repaintFlag = true;
                confirmFlag = 0;
                updateMinLevel();
                resetTimers();
                // Offer every level unlocked so far, but never more than the six the star row can
                // mark. The cursor starts on the highest one.
                maxStars = bestLevels[currentStage];
                stageImageId = 66 + currentStage;
                if (maxStars > 6) {
                    maxStars = 6;
                }
                starSelect = maxStars;
                return;
            case 9:
                // States 9 to 13 are the intro text pages of stages 0 to 4.
                setupStageMenu(0);
                return;
            case 10:
                setupStageMenu(1);
                return;
            case 11:
                setupStageMenu(2);
                return;
            case 12:
                setupStageMenu(3);
                return;
            case 13:
                setupStageMenu(4);
                break;
            case 14: {
                resultTick = 0;
                repaintFlag = true;
                resetTimers();
                // Record the result and decide which bonus mark was earned. Stage 4 earns 1 star
                // for difficulty 2 to 5 and 2 for difficulty 6; other stages earn 1 only at
                // exactly 2 and 2 at 6. Example: stage 1 at difficulty 6, cleared, with a saved
                // mark of 1, gives bonusScore 2.
                resultImageId = 66 + currentStage;
                bestValue = getProgress(1, 0 + currentStage);
                stageIndexCopy = currentStage;
                int stageIndex = currentStage;
                byte flag = stageDifficulty[currentStage];
                int stars = 0;
                if (stageIndex == 4) {
                    if (flag >= 2 && flag < 6) {
                        stars = 1;
                    } else if (flag == 6) {
                        stars = 2;
                    }
                } else if (flag == 2) {
                    stars = 1;
                } else if (flag == 6) {
                    stars = 2;
                }
                int saved = getProgress(2, stageIndex + 0);
                // For stage 4, a first two-star result (nothing saved yet) grants no bonus mark.
                if (stageIndex == 4 && stars == 2 && saved == 0) {
                    bonusScore = 0;
                } else {
                    if (resultState == 0) {
                        bonusScore = 0;
                    } else {
                        if (stars > saved) {
                            bonusScore = stars;
                        } else {
                            bonusScore = 0;
                        }
                    }
                }
                // Panel height: three text lines of lineHeight+2, one bonus box height and 40
                // pixels of spacing, plus 16 for the panel itself.
                int lineH = GraphicsUtil.lineHeight() + 2;
                int height = lineH * 3 + bank.metric(15, 10, 0, 3) + 20 + 20;
                resultMenu = Menu.create(2, 10, 236, 16 + height, false);
                continueFlag = 0;
                // Stage 4 saves only after its last section (subState 3). It unlocks level 1 when
                // played at difficulty 6, and it stores the run's total score and any new bonus
                // mark.
                if (currentStage == 4) {
                    if (subState == 3) {
                        if (stageDifficulty[4] == 6) {
                            setProgress(0, 4, 1);
                        }
                        if (score > bestValue) {
                            setProgress(1, 4, score);
                        }
                        if (bonusScore > 0) {
                            setProgress(2, 4, bonusScore);
                        }
                        saveProgress();
                    }
                } else {
                    // A clear at the highest unlocked level raises that level by one, up to 7.
                    // Example: bestLevels 2, difficulty 2, cleared gives level 3 stored in field
                    // 0.
                    if (resultState == 1 && stageDifficulty[currentStage] == bestLevels[currentStage]) {
                        bestLevels[currentStage]++;
                        if (bestLevels[currentStage] > 7) {
                            bestLevels[currentStage] = 7;
                        }
                        setProgress(0, 0 + currentStage, bestLevels[currentStage]);
                    }
                    // The score is stored as the new best whenever it beats the old one, without
                    // checking resultState.
                    if (bestValue < scoreTarget) {
                        setProgress(1, 0 + currentStage, scoreTarget);
                    }
                    if (bonusScore > 0) {
                        setProgress(2, 0 + currentStage, bonusScore);
                    }
                    saveProgress();
                }
                startStage(1);
                return;
            }
            case 16:
                stopMusic();
                // Reset the progress counters so the bar starts empty for this batch of loads.
                loadStep = 0;
                bank.loaded = 0;
                images = new Image[4];
                for (int index = 0; index < 4; index++) {
                    images[index] = GraphicsUtil.loadImage("/load" + index + ".png");
                }
                // Loading bar parts: slot 0 fill, slot 1 track, slot 2 frame, slot 3 the picture
                // above the bar.
                barWidth = 180;
                loadDone = false;
                return;
            case 18:
                repaintFlag = true;
                images = new Image[3];
                try {
                    // Sound prompt images: the centre picture, then the two pictures drawn in the
                    // lower corners.
                    images[0] = Image.createImage("/sound.png");
                    images[1] = Image.createImage("/yes.png");
                    images[2] = Image.createImage("/no.png");
                    break;
                } catch (Exception e) {
                    return;
                }
            case 20:
                // Each play state builds a fresh panel and hands it this scene, so the panel can
                // reach the shared fields and helpers.
                runnerPanel = new LevelMap(this);
                runnerPanel.initLevel();
                repaintFlag = true;
                return;
            case 21:
                flightPanel = new TrackScene(this);
                flightPanel.load();
                repaintFlag = true;
                return;
            case 22:
                timingPanel = new LevelController(this);
                timingPanel.init();
                // The timing panel starts with repaintFlag cleared, unlike the other three panels.
                repaintFlag = false;
                return;
            case 23:
                slopePanel = new LevelScene(this);
                slopePanel.start();
                repaintFlag = true;
                return;
            case 999:
                resetTimers();
                initParticles();
                repaintFlag = true;
                helpTopOffset = bank.metric(76, 0, 0, 3);
                helpItemStep = bank.metric(76, 1, 0, 3);
                blinkTick = 0;
                helpMenu = Menu.create(2, 10, 236, 160, false);
                measureMaxWidth(0);
                // The about page reuses the help layout but always shows text entry 3, the one
                // that carries the version text.
                configureMenu(helpMenu, 2, 3);
                return;
            default:
                break;
        }
    }

    /**
     * Drops what the leaving state built so the next state starts from fresh fields.
     */
    protected final void exitState() {
        switch (sceneState) {
            case 1:
                images = null;
                return;
            case 2:
            case 3:
                return;
            case 4:
                helpMenu = null;
                return;
            case 5:
                return;
            case 6:
                optionValues = null;
                return;
            case 7:
                stageLinks = null;
                return;
            case 8:
                return;
            case 9:
                stageMenu0 = null;
                return;
            case 10:
                stageMenu1 = null;
                return;
            case 11:
                stageMenu2 = null;
                return;
            case 12:
                stageMenu3 = null;
                return;
            case 13:
                stageMenu4 = null;
                break;
            case 14:
                resultMenu = null;
                return;
            case 16:
                images = null;
                return;
            case 18:
                // The sound prompt slots are cleared one by one before the array itself is
                // dropped.
                for (int i = 0; i < images.length; i++) {
                    images[i] = null;
                }
                images = null;
                return;
            case 20: {
                // Sound is switched off while the panel releases its resources, then switched back
                // on only if it was on before, so soundOn ends as it started.
                boolean soundOnSaved = this.soundOn;
                setSoundOn(false);
                runnerPanel.releaseResources();
                runnerPanel = null;
                if (soundOnSaved) {
                    setSoundOn(true);
                }
                return;
            }
            case 21: {
                boolean soundOnSaved = this.soundOn;
                setSoundOn(false);
                flightPanel.dispose();
                flightPanel = null;
                if (soundOnSaved) {
                    setSoundOn(true);
                }
                return;
            }
            case 22: {
                boolean soundOnSaved = this.soundOn;
                setSoundOn(false);
                timingPanel.release();
                timingPanel = null;
                if (soundOnSaved) {
                    setSoundOn(true);
                }
                return;
            }
            case 23: {
                boolean soundOnSaved = this.soundOn;
                setSoundOn(false);
                slopePanel.release();
                slopePanel = null;
                if (soundOnSaved) {
                    setSoundOn(true);
                }
                return;
            }
            case 999:
                helpMenu = null;
                return;
            default:
                break;
        }
    }

    /**
     * Maps keyAction to the current state's controls. Actions 1 and 7 both confirm, 2 backs out, 3
     * and 4 step up or down through a list, and 5 and 6 step left or right. The play states pass
     * the key on to their panel.
     */
    protected final void handleInput() {
        switch (sceneState) {
            case 1:
                return;
            case 2:
                switch (keyAction) {
                    case 1:
                    case 7:
                        gotoState(3);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Keys are ignored while the menu is still sliding in.
                if (menuOffsetX != 0) {
                    return;
                }
                switch (keyAction) {
                    case 1:
                    case 7:
                        if (exitConfirm == 0) {
                            handleMenuAction(menuIndex);
                        } else {
                            // Confirming while the exit question is shown stops the music and
                            // leaves the application.
                            stopMusic();
                            exitMenu();
                        }
                        break;
                    case 2:
                        // The back key opens the exit question and, if it is already open, closes
                        // it again.
                        if (exitConfirm == 1) {
                            exitConfirm = 0;
                        } else {
                            exitConfirm = 1;
                        }
                        break;
                    case 3:
                        if (exitConfirm == 0) {
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = 0;
                            }
                        }
                        break;
                    case 4:
                        if (exitConfirm == 0) {
                            ++menuIndex;
                            if (menuIndex > 5) {
                                menuIndex = 5;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (helpMode) {
                    case 0:
                        // Topic list: confirm opens the text of the current topic, and the cursor
                        // wraps from 0 to 2 and back.
                        switch (keyAction) {
                            case 1:
                            case 7:
                                helpMode = 1;
                                configureMenu(helpMenu, 2, helpCursor);
                                break;
                            case 2:
                                gotoState(3);
                                break;
                            case 3:
                                helpCursor--;
                                if (helpCursor < 0) {
                                    helpCursor = 2;
                                }
                                break;
                            case 4:
                                helpCursor++;
                                if (helpCursor > 2) {
                                    helpCursor = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Topic text: up/down scroll the panel, left/right switch topic and refill
                        // the panel, and back returns to the list.
                        switch (keyAction) {
                            case 2:
                                helpMode = 0;
                                break;
                            case 3:
                                helpMenu.move(-1);
                                break;
                            case 4:
                                helpMenu.move(1);
                                break;
                            case 5:
                            case 6:
                                if (keyAction == 5) {
                                    helpCursor--;
                                    if (helpCursor < 0) {
                                        helpCursor = 2;
                                    }
                                } else {
                                    ++helpCursor;
                                    if (helpCursor > 2) {
                                        helpCursor = 0;
                                    }
                                }
                                configureMenu(helpMenu, 2, helpCursor);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (keyAction) {
                    case 2:
                        gotoState(3);
                        break;
                    case 7:
                    case 15:
                        // Flip sound. Turning it on also restarts the menu track, since setSoundOn
                        // alone does not start music.
                        toggleIndex = 1 - toggleIndex;
                        if (toggleIndex == 0) {
                            setSoundOn(false);
                            stopMusic();
                        } else {
                            setSoundOn(true);
                            startStage(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (dragState) {
                    case 0:
                        // Score list: confirm opens the bonus view with the slide state reset.
                        switch (keyAction) {
                            case 1:
                            case 7:
                                dragState = 1;
                                dragDir = 0;
                                dragOffset = 0;
                                selectedIndex = 0;
                                break;
                            case 2:
                                gotoState(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (keyAction) {
                            case 2:
                                dragState = 0;
                                break;
                            case 5:
                                // A new slide direction is only taken once the current slide has
                                // finished (dragDir is back to 0).
                                if (dragDir == 0) {
                                    dragDir = -1;
                                }
                                break;
                            case 6:
                                if (dragDir == 0) {
                                    dragDir = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7: {
                int direction = -1;
                switch (keyAction) {
                    case 1:
                    case 7:
                        // Before a stage's intro has been seen, its intro page (states 9 to 13)
                        // opens first; after that, the setup screen opens.
                        if (stageProgress[5][currentStage] == 0) {
                            switchScene(9 + currentStage);
                        } else {
                            switchScene(8);
                        }
                        return;
                    case 2:
                        switchScene(3);
                        return;
                    // Keys 3 to 6 pick columns 0 to 3 of the stage link row. -1 means no move.
                    case 3:
                        direction = 0;
                        break;
                    case 4:
                        direction = 1;
                        break;
                    case 5:
                        direction = 2;
                        break;
                    case 6:
                        direction = 3;
                        break;
                    default:
                        break;
                }
                short linked;
                if (direction != -1 && (linked = stageLinks[currentStage][direction]) != -1) {
                    // the last stage only opens once every other stage has progress
                    if (linked != 4) {
                        currentStage = linked;
                        stageAnim = 0;
                    } else if (bestLevels[4] > -1) {
                        currentStage = linked;
                        stageAnim = 0;
                    }
                }
                return;
            }
            case 8:
                switch (keyAction) {
                    case 1:
                    case 7:
                        // On start, the chosen difficulty is stored and the generator is seeded
                        // from the clock. Stages 0 to 3 go to scenes 20 to 23. Stage 4 begins a
                        // run at section 0 with the slope panel (scene 23), and menuResult points
                        // at its target table.
                        if (confirmFlag == 0) {
                            stageDifficulty[currentStage] = (byte) starSelect;
                            seedTime = (int) System.currentTimeMillis();
                            resetRandomSeed(seedTime);
                            if (currentStage == 4) {
                                subState = 0;
                                menuResult = 0;
                                switchScene(23);
                            } else {
                                switchScene(20 + currentStage);
                            }
                        } else {
                            // The intro page uses the same assets as the setup screen, so it is
                            // entered directly and nothing is reloaded.
                            gotoState(9 + currentStage);
                        }
                        break;
                    case 2:
                        switchScene(7);
                        break;
                    case 3:
                    case 4:
                        confirmFlag ^= 1;
                        break;
                    case 5:
                        --starSelect;
                        if (starSelect < 0) {
                            starSelect = 0;
                        }
                        break;
                    case 6:
                        ++starSelect;
                        if (starSelect > maxStars) {
                            starSelect = maxStars;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                handleMenuKey(stageMenu0);
                return;
            case 10:
                handleMenuKey(stageMenu1);
                return;
            case 11:
                handleMenuKey(stageMenu2);
                return;
            case 12:
                handleMenuKey(stageMenu3);
                return;
            case 13:
                handleMenuKey(stageMenu4);
                break;
            case 14:
                // A failed round only offers a way back to setup.
                if (resultState == 0) {
                    if (keyAction == 1 || keyAction == 7) {
                        switchScene(8);
                    }
                } else if (currentStage == 4) {
                    switch (keyAction) {
                        case 1:
                        case 7:
                            // A cleared stage-4 section leads to the next one, each reseeded with
                            // seedTime: after section 0 comes flight (21), then runner (20), then
                            // timing (22). After the last, the first press shows the total
                            // (continueFlag 1) and the second returns to setup.
                            switch (subState) {
                                case 0:
                                    menuResult = 1;
                                    subState = 1;
                                    resetRandomSeed(seedTime);
                                    switchScene(21);
                                    break;
                                case 1:
                                    menuResult = 2;
                                    subState = 2;
                                    resetRandomSeed(seedTime);
                                    switchScene(20);
                                    break;
                                case 2:
                                    menuResult = 3;
                                    subState = 3;
                                    resetRandomSeed(seedTime);
                                    switchScene(22);
                                    break;
                                case 3:
                                    if (continueFlag == 0) {
                                        menuResult = 0;
                                        continueFlag = 1;
                                        break;
                                    }
                                    switchScene(8);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyAction) {
                        case 1:
                        case 7:
                            switchScene(8);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 16:
                return;
            case 18:
                switch (keyAction) {
                    case 1:
                    case 7:
                        // The sound prompt sets sound from the answer, then goes to the title.
                        setSoundOn(true);
                        switchScene(2);
                        break;
                    case 2:
                        setSoundOn(false);
                        switchScene(2);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                runnerPanel.handleInput();
                return;
            case 21:
                flightPanel.handleInput();
                return;
            case 22:
                timingPanel.handleState();
                return;
            case 23:
                slopePanel.handleInput();
                return;
            case 999:
                switch (keyAction) {
                    case 2:
                        gotoState(3);
                        break;
                    case 3:
                        helpMenu.move(-1);
                        break;
                    case 4:
                        helpMenu.move(1);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Advances timers and animations of the current state once per tick after the base update. The
     * loading state also does its asset work here, one stage per tick.
     */
    protected final void updateState() {
        super.updateState();
        drawEnabled = true;
        switch (sceneState) {
            case 0:
                bank = SpriteSheet.instance();
                gotoState(1);
                return;
            case 1:
                ++introTimer;
                // The intro lasts 36 ticks; sound then takes the static default and the title
                // loads through the loading screen.
                if (introTimer > 35) {
                    setSoundOn(soundEnabled);
                    switchScene(2);
                }
                return;
            case 2:
                ++scrollOffset;
                ++progress;
                // The title's second sprite row stops on its last frame instead of looping.
                if (progress > bank.count(9, 1) - 1) {
                    progress = bank.count(9, 1) - 1;
                }
                updateParticles();
                ++idleTicks;
                if (idleTicks > 25) {
                    gotoState(3);
                }
                return;
            case 3:
                if (exitConfirm == 0) {
                    tickAnimation(20);
                    updateParticles();
                    ++menuAnimTick;
                    // The menu slides 40 pixels per tick. Example: a 100-pixel sprite starts at
                    // -100 and reaches 0 after three ticks (-60, -20, then 20 clamped to 0).
                    menuOffsetX += 40;
                    if (menuOffsetX > 0) {
                        menuOffsetX = 0;
                    }
                }
                return;
            case 4:
                tickAnimation(20);
                updateParticles();
                ++blinkTick;
                if (blinkTick >= 3) {
                    blinkTick = 0;
                }
                return;
            case 5:
                updateParticles();
                slideX += 40;
                if (slideX > 0) {
                    slideX = 0;
                }
                tickAnimation(20);
                return;
            case 6:
                updateParticles();
                if (dragState == 1 && dragDir != 0) {
                    // The slide moves 45 pixels per tick; the third step (135) passes 120, so the
                    // selection moves against the slide and wraps within 0..4. Example: dragDir 1
                    // from index 0 gives index 4.
                    dragOffset += 45 * dragDir;
                    if (Math.abs(dragOffset) > 120) {
                        selectedIndex -= dragDir;
                        if (selectedIndex < 0) {
                            selectedIndex = 4;
                        }
                        if (selectedIndex > 4) {
                            selectedIndex = 0;
                        }
                        dragOffset = 0;
                        dragDir = 0;
                    }
                }
                return;
            case 7:
                stageAnim++;
                // The map marker plays its stage animation once and stays on the last frame.
                if (stageAnim > bank.count(16, currentStage) - 1) {
                    stageAnim = bank.count(16, currentStage) - 1;
                }
                return;
            case 8:
                tickAnimation(stageImageId);
                return;
            case 9:
                tickAnimation(66);
                return;
            case 10:
                tickAnimation(67);
                return;
            case 11:
                tickAnimation(68);
                return;
            case 12:
                tickAnimation(69);
                return;
            case 13:
                tickAnimation(70);
                break;
            case 14:
                tickAnimation(resultImageId);
                return;
            case 16:
                if (!loadDone) {
                    // the first tick only shows the loading screen
                    if (loadStep == 0) {
                        loadStep = 1;
                        break;
                    }
                    // Image slots are emptied before the new batch, so only images of the target
                    // scene stay loaded.
                    releaseImages();
                    switch (pendingScene) {
                        case 2:
                            // First load after the intro: this clears the bank, creates and seeds
                            // the generator, sets a 100 ms tick, reads the save and allocates the
                            // level arrays. particles is allocated before initParticles runs, and
                            // the generator just created feeds it.
                            bank.clearAll();
                            random = new Random();
                            random.setSeed(System.currentTimeMillis());
                            tickPeriod = 100L;
                            initStageProgress();
                            bestLevels = new byte[5];
                            stageDifficulty = new byte[5];
                            // Only stages 0 to 3 are read here; slot 4 is filled by
                            // updateMinLevel.
                            for (int index = 0; index < 4; index++) {
                                bestLevels[index] = (byte) getProgress(0, index + 0);
                            }
                            particles = new short[2][4];
                            initParticles();
                            tiles = new Image[20];
                            bank.beginBatch();
                            bank.endBatch();
                            initParticles();
                            loadTitleAssets();
                            break;
                        case 3:
                            bank.beginBatch();
                            bank.endBatch();
                            loadTitleAssets();
                            break;
                        case 7:
                            bank.beginBatch();
                            bank.endBatch();
                            loadMenuAssets();
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            bank.beginBatch();
                            bank.endBatch();
                            loadStageAssets();
                            break;
                        case 14:
                            bank.beginBatch();
                            bank.endBatch();
                            loadResultAssets();
                            break;
                        case 20: {
                            bank.beginBatch();
                            bank.endBatch();
                            loadStageSprites(0);
                            bank.addAsset(4);
                            byte flag;
                            // Even and odd difficulties use different background assets and tiles;
                            // the group added later is difficulty + 7.
                            if ((flag = stageDifficulty[currentStage]) % 2 == 0) {
                                bank.addAsset(24);
                                bank.addTile(10);
                            } else {
                                bank.addAsset(38);
                                bank.addTile(11);
                            }
                            bank.addAsset(25);
                            bank.addAsset(26);
                            bank.addAsset(27);
                            bank.addAsset(28);
                            bank.addAsset(34);
                            bank.addAsset(37);
                            bank.addAsset(64);
                            bank.addTile(16);
                            bank.addTile(17);
                            bank.addTile(18);
                            bank.addGroup(flag + 7);
                            loadHudAssets();
                            break;
                        }
                        case 21: {
                            // Tile 25 gets its own batch and is committed before the rest, ahead
                            // of the read of table 25's first row.
                            bank.beginBatch();
                            bank.addTile(25);
                            bank.commit();
                            bank.endBatch();
                            loadStageSprites(1);
                            bank.addAsset(6);
                            bank.addAsset(7);
                            bank.addAsset(12);
                            bank.addAsset(37);
                            bank.addAsset(64);
                            bank.addAsset(65);
                            bank.addTile(12);
                            bank.addTile(19);
                            // Table 25 row 0 holds how many tiles each difficulty uses. Tiles of
                            // difficulty d start at 33 plus the sum of the counts before d.
                            // Example: counts {2,3,...}, difficulty 1 gives offset 2 and tiles 35,
                            // 36 and 37.
                            byte flag = stageDifficulty[currentStage];
                            bank.addTile(flag + 26);
                            short[] widths = bank.getTable(25)[0];
                            int offset = 0;
                            for (int index = 0; index < flag; index++) {
                                offset += widths[index];
                            }
                            for (int index = 0; index < widths[flag]; index++) {
                                bank.addTile(offset + 33 + index);
                            }
                            loadHudAssets();
                            break;
                        }
                        case 22: {
                            bank.beginBatch();
                            bank.endBatch();
                            loadStageSprites(2);
                            bank.addAsset(31);
                            bank.addAsset(32);
                            bank.addAsset(37);
                            bank.addAsset(35);
                            bank.addAsset(43);
                            bank.addAsset(44);
                            bank.addAsset(45);
                            bank.addAsset(46);
                            bank.addAsset(47);
                            bank.addAsset(48);
                            bank.addAsset(49);
                            bank.addAsset(50);
                            bank.addAsset(51);
                            bank.addAsset(52);
                            bank.addAsset(53);
                            bank.addAsset(54);
                            bank.addAsset(55);
                            bank.addAsset(56);
                            bank.addAsset(64);
                            bank.addAsset(60);
                            bank.addAsset(61);
                            bank.addAsset(62);
                            bank.addAsset(65);
                            bank.addTile(0);
                            bank.addTile(8);
                            bank.addTile(20);
                            byte flag = stageDifficulty[currentStage];
                            // The timing stage loads tile difficulty+1 for the chosen level.
                            bank.addTile(flag + 1);
                            loadStageImage(0);
                            loadHudAssets();
                            break;
                        }
                        case 23: {
                            bank.beginBatch();
                            bank.endBatch();
                            loadStageSprites(3);
                            bank.addAsset(0);
                            bank.addAsset(3);
                            bank.addAsset(2);
                            bank.addAsset(1);
                            bank.addAsset(5);
                            bank.addAsset(37);
                            bank.addAsset(36);
                            bank.addAsset(64);
                            bank.addTile(13);
                            bank.addTile(14);
                            bank.addTile(15);
                            bank.addTile(21);
                            byte flag = stageDifficulty[currentStage];
                            bank.addGroup(flag + 0);
                            loadHudAssets();
                            break;
                        }
                        default:
                            break;
                    }
                    // Commit the whole queued batch; drawLoadingScreen reads bank.loaded against
                    // bank.total to fill the bar and to set loadDone.
                    bank.commit();
                    break;
                }
                // Reached only after loadDone is set. Menu music resumes here when sound is on,
                // but not for the four play scenes.
                gotoState(pendingScene);
                if (isSoundOn() && hasMusic() && pendingScene != 22 && pendingScene != 21 && pendingScene != 23 && pendingScene != 20) {
                    resumeMusic();
                }
                return;
            case 18:
                return;
            case 20:
                runnerPanel.update();
                return;
            case 21:
                flightPanel.update();
                return;
            case 22:
                timingPanel.update();
                return;
            case 23:
                slopePanel.update();
                return;
            case 85:
                // State 85 shows a wait text for one tick, then switchScene loads the result
                // assets and opens the results.
                switchScene(14);
                return;
            case 999:
                updateParticles();
                tickAnimation(20);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the state chosen by renderState after the base class has drawn. Most menu screens draw
     * a backdrop, their content, the sparkles, the animated corner sprite and the soft-key
     * sprites, in that order.
     */
    protected final void render(final Graphics graphics) {
        super.render(graphics);
        switch (renderState) {
            case 1:
                // Ticks 0 to 9 show logo slot 2 on white, ticks 10 to 19 slot 0 on black, and
                // later ticks slot 1 on white, each centred.
                if (introTimer < 10) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    GraphicsUtil.drawImage(graphics, images[2], (240 - images[2].getWidth()) / 2, (320 - images[2].getHeight()) / 2, 0);
                    break;
                }
                if (introTimer < 20) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    GraphicsUtil.drawImage(graphics, images[0], (240 - images[0].getWidth()) / 2, (320 - images[0].getHeight()) / 2, 0);
                    break;
                }
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                GraphicsUtil.drawImage(graphics, images[1], (240 - images[1].getWidth()) / 2, (320 - images[1].getHeight()) / 2, 0);
                return;
            case 2:
                drawImageAligned(graphics, 0, 0, 0, true, true);
                drawImageAligned(graphics, 1, 0, 0, false, false);
                bank.draw(graphics, 9, 0, 0, 120, 160);
                drawParticles(graphics);
                // Title animation: frames of row 2 first, then row 3 counted from where row 2
                // ended.
                if (scrollOffset < bank.count(9, 2)) {
                    bank.draw(graphics, 9, 2, scrollOffset, 136, 250);
                } else {
                    bank.draw(graphics, 9, 3, scrollOffset - bank.count(9, 2), 136, 250);
                }
                bank.draw(graphics, 9, 1, progress, 100, 250);
                bank.draw(graphics, 9, 4, 0, 120, 300);
                bank.draw(graphics, 9, 5, 0, 120, 316);
                return;
            case 3: {
                // Menu top is a quarter of the space left over by header, six rows and footer.
                // Example: 20+6*30+20=220 leaves 100, so top is 25.
                int top = (320 - (lineHeight + rowHeight * 6 + footerHeight)) / 4;
                drawImageAligned(graphics, 0, 0, 0, true, true);
                drawImageAligned(graphics, 1, 0, 0, false, false);
                bank.draw(graphics, 10, 6, 0, 120, 160);
                bank.draw(graphics, 19, 0, 0, menuOffsetX, top);
                bank.draw(graphics, 19, 1, 0, menuOffsetX, top + lineHeight + rowHeight * 6);
                for (int j = 0; j < 6; j++) {
                    // Row 1 is drawn as red text over an empty row sprite. When it is selected it
                    // shifts one pixel left or right as menuAnimTick is even or odd.
                    if (j == 1) {
                        bank.draw(graphics, 19, 2, 0, menuOffsetX, top + lineHeight + rowHeight * j);
                        graphics.setColor(16711680);
                        graphics.drawString("\u66f4\u591a\u6e38\u620f",
                                menuOffsetX + (defaultFont.stringWidth("\u66f4\u591a\u6e38\u620f") >> 1)
                                + (j == menuIndex ? menuAnimTick % 2 == 0 ? -1 : 1 : 0),
                                top + lineHeight + rowHeight * j + (defaultFont.getHeight() >> 1), 0);
                    } else {
                        bank.draw(graphics, 19, 2, 0, menuOffsetX, top + lineHeight + rowHeight * j);
                        if (j == menuIndex) {
                            bank.draw(graphics, 10, j, menuAnimTick, menuOffsetX, top + lineHeight + rowHeight * j);
                        } else {
                            bank.draw(graphics, 10, j, 0, menuOffsetX, top + lineHeight + rowHeight * j);
                        }
                    }
                }
                drawParticles(graphics);
                drawStageBackground(graphics, 20);
                // Soft-key sprites only show once the menu has finished sliding in.
                if (menuOffsetX == 0) {
                    drawFrame(graphics, 0, 0, 0);
                    drawFrame(graphics, 1, 0, 0);
                }
                if (exitConfirm == 1) {
                    // Exit question: text wrapped to 200 pixels, with height lines*lineHeight plus
                    // 3 pixels between lines, in a panel 20 pixels taller centred on screen.
                    // Example: 2 lines of 16 give 35, so a 55-pixel panel at y 132.
                    String[] lines = GraphicsUtil.wrapText(bank.getStrings(18)[0], 200, -1);
                    int textHeight = GraphicsUtil.lineHeight() * lines.length + 3 * (lines.length - 1);
                    drawPanelFrame(graphics, 10, (320 - (textHeight + 20)) / 2, 220, textHeight + 20, 29);
                    graphics.setColor(16777215);
                    for (int k = 0; k < lines.length; k++) {
                        GraphicsUtil.drawString(graphics, lines[k], (240 - GraphicsUtil.stringWidth(lines[k])) / 2, (320 - textHeight) / 2 + (3 + GraphicsUtil.lineHeight()) * k, 0, -1);
                    }
                }
                return;
            }
            case 4:
                drawBackdrop(graphics);
                switch (helpMode) {
                    case 0:
                        bank.draw(graphics, 76, 0, 0, 120, 10);
                        for (int j = 0; j < 3; j++) {
                            bank.draw(graphics, 76, 1, 0, 120, 10 + helpTopOffset + helpItemStep * j);
                            int textX = (240 - GraphicsUtil.stringWidth(bank.getStrings(0)[j])) / 2;
                            // Label offset that centres the text in the row sprite, plus one extra
                            // pixel.
                            int textDy = (helpItemStep - GraphicsUtil.lineHeight()) / 2 - 2 + 3;
                            graphics.setColor(0);
                            if (j == helpCursor) {
                                GraphicsUtil.drawString(graphics, bank.getStrings(0)[j], textX + (blinkTick - 1) * 3, 10 + helpTopOffset + helpItemStep * j + textDy, 0, -1);
                            } else {
                                GraphicsUtil.drawString(graphics, bank.getStrings(0)[j], textX, 10 + helpTopOffset + helpItemStep * j + textDy, 0, -1);
                            }
                        }
                        bank.draw(graphics, 76, 2, 0, 120, 10 + helpTopOffset + helpItemStep * 3);
                        drawParticles(graphics);
                        drawStageBackground(graphics, 20);
                        drawFrame(graphics, 0, 0, 0);
                        drawFrame(graphics, 3, 0, 0);
                        return;
                    case 1: {
                        int titleX = (240 - GraphicsUtil.stringWidth(bank.getStrings(0)[helpCursor])) / 2;
                        drawMenu(graphics, helpMenu, 29);
                        helpMenu.draw(graphics, 0, 5);
                        graphics.setColor(16777215);
                        GraphicsUtil.drawString(graphics, bank.getStrings(0)[helpCursor], titleX, 18, 0, -1);
                        int arrowY = 18 + GraphicsUtil.lineHeight() / 2;
                        bank.draw(graphics, 77, 2, 0, 80, arrowY);
                        bank.draw(graphics, 77, 3, 0, 160, arrowY);
                        drawMenuArrows(graphics, helpMenu);
                        drawParticles(graphics);
                        drawStageBackground(graphics, 20);
                        drawFrame(graphics, 3, 0, 0);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                drawBackdrop(graphics);
                bank.draw(graphics, 23, 0, toggleIndex, slideX, 160);
                drawParticles(graphics);
                drawStageBackground(graphics, 20);
                drawFrame(graphics, 3, 0, 0);
                return;
            case 6: {
                drawBackdrop(graphics);
                int boxSize = bank.metric(15, 10, 0, 3);
                String[] names = bank.getStrings(1);
                switch (dragState) {
                    case 0: {
                        // Score list: five rows of lineHeight+8 with the name at the left and the
                        // stored best score right-aligned at x 233.
                        int listHeight = GraphicsUtil.lineHeight() * 5 + 32;
                        int listTop = (320 - listHeight) / 2;
                        drawPanelFrame(graphics, 2, listTop - 8, 236, listHeight + 16, 29);
                        graphics.setColor(16777215);
                        for (int j = 0; j < 5; j++) {
                            GraphicsUtil.drawString(graphics, names[j], 7, listTop + (GraphicsUtil.lineHeight() + 8) * j, 0, -1);
                            String value = "" + getProgress(1, j);
                            GraphicsUtil.drawString(graphics, value, 233 - GraphicsUtil.stringWidth(value), listTop + (GraphicsUtil.lineHeight() + 8) * j, 0, 22);
                        }
                        break;
                    }
                    case 1:
                        // Bonus boxes in two rows: three across at y 64, spaced one box width plus
                        // 5 apart, and two below centred between them.
                        drawValueBox(graphics, 0, optionValues[0], 120 - boxSize - 5, 64);
                        drawValueBox(graphics, 1, optionValues[1], 120, 64);
                        drawValueBox(graphics, 2, optionValues[2], boxSize + 120 + 5, 64);
                        drawValueBox(graphics, 3, optionValues[3], 120 - (boxSize + 5) / 2, boxSize + 64 + 5);
                        drawValueBox(graphics, 4, optionValues[4], 120 + (boxSize + 5) / 2, boxSize + 64 + 5);
                        break;
                    default:
                        break;
                }
                drawParticles(graphics);
                drawFrame(graphics, 3, 0, 0);
                if (dragState == 0) {
                    drawFrame(graphics, 4, 0, 0);
                }
                return;
            }
            case 7:
                drawImageAligned(graphics, 2, 0, 0, true, true);
                bank.draw(graphics, 13, currentStage + 1, 0, 120, 160);
                // Table 9 row 0 holds an (x, y) pair per stage; entries 2k and 2k+1 place the
                // animated marker of stage k.
                bank.draw(graphics, 16, currentStage, stageAnim, bank.getTable(9)[0][currentStage << 1], bank.getTable(9)[0][(currentStage << 1) + 1]);
                drawFrame(graphics, 0, 0, 0);
                drawFrame(graphics, 3, 0, 0);
                return;
            case 8:
                drawStageScreen(graphics);
                return;
            case 9:
                drawMenuScreen(graphics, 0, stageMenu0);
                return;
            case 10:
                drawMenuScreen(graphics, 1, stageMenu1);
                return;
            case 11:
                drawMenuScreen(graphics, 2, stageMenu2);
                return;
            case 12:
                drawMenuScreen(graphics, 3, stageMenu3);
                return;
            case 13:
                drawMenuScreen(graphics, 4, stageMenu4);
                return;
            case 14:
                drawResultScreen(graphics);
                return;
            case 16:
                drawLoadingScreen(graphics);
                return;
            case 18:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(1854391);
                graphics.fillRect(0, 0, 240, 320);
                GraphicsUtil.drawImage(graphics, images[0], (240 - images[0].getWidth()) / 2, (320 - images[0].getHeight()) / 2, 0);
                GraphicsUtil.drawImage(graphics, images[1], 0, 320 - images[1].getHeight(), 0);
                GraphicsUtil.drawImage(graphics, images[2], 240 - images[2].getWidth(), 320 - images[2].getHeight(), 0);
                return;
            case 20:
                runnerPanel.render(graphics);
                return;
            case 21:
                flightPanel.render(graphics);
                return;
            case 22:
                timingPanel.paint(graphics);
                return;
            case 23:
                slopePanel.render(graphics);
                return;
            case 85:
                graphics.setFont(defaultFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1);
                graphics.drawString("\u8bf7\u7a0d\u7b49...", 120, 160, 17);
                break;
            case 999: {
                drawBackdrop(graphics);
                int titleX = (240 - GraphicsUtil.stringWidth(bank.getStrings(0)[3])) / 2;
                drawMenu(graphics, helpMenu, 29);
                helpMenu.draw(graphics, 0, 5);
                graphics.setColor(16777215);
                GraphicsUtil.drawString(graphics, bank.getStrings(0)[3], titleX, 18, 0, -1);
                drawMenuArrows(graphics, helpMenu);
                drawParticles(graphics);
                drawStageBackground(graphics, 20);
                drawFrame(graphics, 3, 0, 0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the loading bar from image slices. The frame uses 10-pixel ends and 18-pixel middle
     * tiles, the track 5-pixel ends and 8-pixel tiles, and the fill a 3-pixel cap and 9-pixel
     * pieces. Music is stopped on every draw.
     */
    private void drawLoadingScreen(Graphics graphics) {
        stopMusic();
        graphics.setColor(1069);
        graphics.fillRect(0, 0, 240, 320);
        int barLeft = (240 - barWidth) / 2;
        int barRight = (240 + barWidth) / 2;
        drawImageClip(graphics, images[2], barLeft - 10, (320 - images[2].getHeight()) / 2, 0, 0, 10, images[2].getHeight());
        drawImageClip(graphics, images[2], barRight, (320 - images[2].getHeight()) / 2, images[2].getWidth() - 10, 0, 10, images[2].getHeight());
        int count = barWidth / 18;
        for (int cnt = 0; cnt < count; cnt++) {
            drawImageClip(graphics, images[2], barLeft + cnt * 18, (320 - images[2].getHeight()) / 2, (images[2].getWidth() - 18) / 2, 0, 18,
                    images[2].getHeight());
        }
        // One more middle tile is placed flush at the right end, so a width that is not a multiple
        // of 18 is still covered.
        drawImageClip(graphics, images[2], barRight - 18, (320 - images[2].getHeight()) / 2, (images[2].getWidth() - 18) / 2, 0, 18, images[2].getHeight());
        drawImageClip(graphics, images[1], barLeft - 5, (320 - images[1].getHeight()) / 2, 0, 0, 5, images[1].getHeight());
        drawImageClip(graphics, images[1], barRight, (320 - images[1].getHeight()) / 2, images[1].getWidth() - 5, 0, 5, images[1].getHeight());
        count = barWidth / 8;
        for (int cnt = 0; cnt < count; cnt++) {
            drawImageClip(graphics, images[1], barLeft + (cnt << 3), (320 - images[1].getHeight()) / 2, 5, 0, 8, images[1].getHeight());
        }
        drawImageClip(graphics, images[1], barRight - 8, (320 - images[1].getHeight()) / 2, 5, 0, 8, images[1].getHeight());
        drawImageClip(graphics, images[0], barLeft - 3, (320 - images[0].getHeight()) / 2, 0, 0, 3, images[0].getHeight());
        if (bank.total != 0 && loadStep == 1) {
            // Filled width is the share of loaded assets. Example: 180*3/10 gives 54 pixels, drawn
            // as 6 pieces. Below 9 pixels one partial slice of that width is drawn instead.
            int filled = barWidth * bank.loaded / bank.total;
            int pieces = filled / 9;
            if (pieces == 0) {
                drawImageClip(graphics, images[0], barLeft, (320 - images[0].getHeight()) / 2, 3, 0, filled, images[0].getHeight());
            } else {
                for (int cnt = 0; cnt < pieces; cnt++) {
                    drawImageClip(graphics, images[0], barLeft + cnt * 9, (320 - images[0].getHeight()) / 2, 3, 0, 9, images[0].getHeight());
                }
                // A last piece is placed so it ends exactly at the filled width, covering the
                // remainder left by the 9-pixel steps.
                drawImageClip(graphics, images[0], barLeft + filled - 9, (320 - images[0].getHeight()) / 2, 3, 0, 9, images[0].getHeight());
            }
            drawImageClip(graphics, images[0], barLeft + filled, (320 - images[0].getHeight()) / 2, images[0].getWidth() - 3, 0, 3, images[0].getHeight());
            if (bank.loaded == bank.total) {
                loadDone = true;
            }
        }
        drawImageClip(graphics, images[3], (240 - images[3].getWidth()) / 2, (320 - images[2].getHeight()) / 2 - images[3].getHeight(), 0, 0,
                images[3].getWidth(), images[3].getHeight());
        String loadingText = "\u8bfb\u53d6\u4e2d......";
        graphics.setColor(16777215);
        GraphicsUtil.drawString(graphics, loadingText, (240 - GraphicsUtil.stringWidth(loadingText)) / 2, (320 + images[2].getHeight()) / 2 + 5, 0, -1);
    }

    /**
     * Scenes 7, 8 to 13 and 14 have small asset sets: they are loaded and committed at once and
     * entered directly. Every other scene goes through the loading screen with its target stored
     * in pendingScene.
     */
    private void switchScene(final int scene) {
        releaseImages();
        switch (scene) {
            case 7:
                bank.beginBatch();
                loadMenuAssets();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                bank.beginBatch();
                loadStageAssets();
                break;
            case 14:
                bank.beginBatch();
                loadResultAssets();
                break;
            default:
                // everything else goes through the loading screen
                this.pendingScene = scene;
                gotoState(16);
                return;
        }
        bank.commit();
        gotoState(scene);
    }

    /**
     * Queues the title and menu assets, and fills image slots 0 and 1 used as backdrops.
     */
    private void loadTitleAssets() {
        bank.addAsset(8);
        bank.addAsset(9);
        bank.addAsset(33);
        bank.addAsset(20);
        bank.addAsset(10);
        bank.addAsset(19);
        bank.addAsset(11);
        bank.addAsset(22);
        bank.addAsset(29);
        bank.addIcon(18);
        bank.addAsset(17);
        bank.addAsset(78);
        bank.addAsset(76);
        bank.addIcon(0);
        bank.addIcon(2);
        bank.addAsset(23);
        bank.addAsset(18);
        bank.addAsset(15);
        bank.addAsset(79);
        bank.addAsset(77);
        bank.addIcon(1);
        bank.addAsset(63);
        bank.addIcon(4);
        bank.addIcon(7);
        bank.addIcon(14);
        bank.addIcon(15);
        bank.addIcon(16);
        bank.addIcon(17);
        bank.addIcon(8);
        bank.addTile(23);
        loadStageImage(0);
        loadStageImage(1);
    }

    /**
     * Stage map assets plus image slot 2, the map background.
     */
    private void loadMenuAssets() {
        bank.addAsset(13);
        bank.addAsset(16);
        bank.addAsset(11);
        bank.addTile(9);
        bank.addTile(22);
        loadStageImage(2);
    }

    /**
     * Setup and intro assets of currentStage: sheets 66+k and 71+k and image slot 3+k, which
     * drawScrollingBand reads. currentStage must be set before this runs.
     */
    private void loadStageAssets() {
        bank.addAsset(11);
        bank.addAsset(14);
        bank.addAsset(77);
        bank.addAsset(66 + currentStage);
        bank.addAsset(71 + currentStage);
        bank.addAsset(11);
        bank.addAsset(22);
        bank.addAsset(77);
        bank.addIcon(9 + currentStage);
        bank.addTile(24);
        loadStageImage(3 + currentStage);
    }

    private void loadHudAssets() {
        bank.addIcon(3);
        bank.addTile(18);
        bank.addTile(19);
        bank.addTile(20);
        bank.addTile(21);
    }

    /**
     * Shows the current target. Stages 0 to 3 read table 18+stage at their difficulty. For stage
     * 4, menuResult picks the table of the section being played, matching that section's own stage
     * number (slope 21, flight 19, runner 18, timing 20).
     */
    public final void drawStatsBox(Graphics graphics) {
        String title = bank.getStrings(3)[4];
        byte flag = stageDifficulty[currentStage];
        short value;
        if (currentStage != 4) {
            value = bank.getTable(18 + currentStage)[0][flag];
        } else if (menuResult == 0) {
            value = bank.getTable(21)[0][flag];
        } else if (menuResult == 1) {
            value = bank.getTable(19)[0][flag];
        } else if (menuResult == 2) {
            value = bank.getTable(18)[0][flag];
        } else {
            value = bank.getTable(20)[0][flag];
        }
        String valueText = Integer.toString(value);
        graphics.setColor(0, 128, 255);
        graphics.fillRect(5, 130, 230, 60);
        graphics.setColor(26, 200, 230);
        graphics.fillRect(7, 132, 226, 56);
        graphics.setColor(0);
        graphics.drawString(title, 120, 152, 33);
        graphics.drawString(valueText, 120, 168, 17);
        drawFrame(graphics, 0, 0, 0);
    }

    private void loadResultAssets() {
        bank.addAsset(11);
        bank.addAsset(22);
        bank.addAsset(15);
        bank.addAsset(78);
        bank.addAsset(77);
        bank.addTile(18);
        bank.addTile(19);
        bank.addTile(20);
        bank.addTile(21);
        bank.addIcon(3);
        bank.addIcon(8);
        bank.addIcon(19);
        bank.addAsset(66 + currentStage);
        bank.addAsset(71 + currentStage);
        loadStageImage(3 + currentStage);
    }

    /**
     * Width of the widest help title plus 30 pixels, capped at the 240-pixel screen.
     */
    private int measureMaxWidth(int count) {
        int maxWidth = 0;
        String[] strings = bank.getStrings(0);
        for (int i = 0; i < strings.length; i++) {
            int width;
            if ((width = GraphicsUtil.stringWidth(bank.getStrings(0)[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        maxWidth += 30;
        if (maxWidth > 240) {
            maxWidth = 240;
        }
        return maxWidth;
    }

    /**
     * Draws a soft-key sprite along the bottom edge: type 0 and 4 at the left corner, 1 to 3 at
     * the right corner.
     */
    public final void drawFrame(Graphics graphics, int type, int x, int y) {
        switch (type) {
            case 0:
                bank.draw(graphics, 11, 0, 0, 0, 320);
                return;
            case 1:
                bank.draw(graphics, 11, 1, 0, 240, 320);
                return;
            case 2:
                bank.draw(graphics, 11, 2, 0, 240, 320);
                return;
            case 3:
                bank.draw(graphics, 11, 3, 0, 240, 320);
                break;
            case 4:
                bank.draw(graphics, 79, 0, 0, 0, 320);
                return;
            default:
                break;
        }
    }

    /**
     * Runs main menu row 0 to 5: stage map, an external web page, sound, help, about and exit
     * question.
     */
    private void handleMenuAction(final int action) {
        switch (action) {
            case 0:
                switchScene(7);
                return;
            case 1:
                // Row 1 asks AppNavigator to open a web page, then exits the application; any
                // exception is swallowed and the menu stays.
                try {
                    String url = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
                    AppNavigator.openUrl(url);
                    AppNavigator.exitApp();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                gotoState(5);
                return;
            case 3:
                gotoState(4);
                return;
            case 4:
                gotoState(999);
                return;
            case 5:
                exitConfirm = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Fills a text panel with help entry index from strings group 2. Entry 3 instead receives a
     * fixed text built around versionName, used by the about page.
     */
    private void configureMenu(Menu menu, int frameType, int index) {
        menu.anchor = menu.defaultAnchor;
        menu.gap = 8;
        menu.itemHeight = GraphicsUtil.lineHeight();
        menu.anchor = Graphics.TOP;
        String infoText = "";
        if (index == 3) {
            infoText = infoText + "\u7248\u672c: " + super.versionName;
        }
        infoText = infoText + bank.getStrings(2)[index];
        if (index == 3) {
            menu.setText("\u7248\u672c\uff1a" + super.versionName + "/\u793a\u4f8b\u7f51\u7edc/\u79d1\u6280\u6709\u9650\u516c\u53f8/\u5ba2\u670d\u90ae\u7bb1:/service@mail.example/\u5ba2\u670d\u7535\u8bdd:/4000000000",
                    3, 22);
            return;
        }
        menu.setText(infoText, 3, 22);
    }

    /**
     * Draws an empty box, then a mark for the stage in slot style: value 1 uses frame style, value
     * 2 uses frame style+5, value 0 leaves the box empty. Example: style 3, value 2 draws frame 8.
     */
    private void drawValueBox(Graphics graphics, int style, int value, int x, int y) {
        bank.draw(graphics, 15, 10, 0, x, y);
        int offset = 0;
        if (value == 0) {
            return;
        }
        if (value == 2) {
            offset = 5;
        }
        bank.draw(graphics, 15, style + offset, 0, x, y);
    }

    private void drawStageScreen(Graphics graphics) {
        drawScrollingBand(graphics, stageImageId);
        // Table 24 row 0 holds the spacing in entry 0 and each stage's first row y in entry
        // stage+1. The cursor sits on row confirmFlag, and the difficulty stars go on row 2.
        short top = bank.getTable(24)[0][currentStage + 1];
        short step = bank.getTable(24)[0][0];
        drawStageBackground(graphics, stageImageId);
        int cursorWidth = bank.metric(stageImageId, 5, 0, 2);
        bank.draw(graphics, stageImageId, 5, 0, 120 - cursorWidth, top + confirmFlag * step);
        bank.draw(graphics, stageImageId, 4, 0, 120, top);
        bank.draw(graphics, stageImageId, 4, 1, 120, top + step);
        bank.draw(graphics, stageImageId, 2, 1, 120, top + (step << 1));
        // Seven star slots, each one star width plus 2 pixels apart and centred as a group: slots
        // up to maxStars are selectable (the chosen one highlighted), later slots show as locked.
        int starsX = (240 - ((bank.metric(14, 0, 0, 2) + 2) * 7 - 2)) / 2;
        int starsY = top + (step << 1) - bank.metric(14, 0, 0, 3) / 2;
        for (int i = 0; i < 7; i++) {
            if (i <= maxStars) {
                if (i == starSelect) {
                    bank.draw(graphics, 14, 0, 0, starsX + (bank.metric(14, 0, 0, 2) + 2) * i, starsY);
                } else {
                    bank.draw(graphics, 14, 1, 0, starsX + (bank.metric(14, 0, 0, 2) + 2) * i, starsY);
                }
            } else {
                bank.draw(graphics, 14, 2, 0, starsX + (bank.metric(14, 0, 0, 2) + 2) * i, starsY);
            }
        }
        int arrowY = top + (step << 1);
        int leftX = 120 + bank.metric(stageImageId, 2, 0, 0) - 4;
        int rightX = 120 - bank.metric(stageImageId, 2, 0, 0) + 4;
        if (currentStage == 3) {
            rightX = 120 - bank.metric(stageImageId, 2, 0, 0) + 6;
        }
        // Each arrow uses a dimmed frame once starSelect reaches that end of 0..maxStars.
        if (starSelect > 0) {
            bank.draw(graphics, 77, 2, 0, leftX, arrowY);
        } else {
            bank.draw(graphics, 77, 6, 0, leftX, arrowY);
        }
        if (starSelect < maxStars) {
            bank.draw(graphics, 77, 3, 0, rightX, arrowY);
        } else {
            bank.draw(graphics, 77, 7, 0, rightX, arrowY);
        }
        drawFrame(graphics, 0, 0, 0);
        drawFrame(graphics, 3, 0, 0);
    }

    /**
     * Opens the intro page of a stage. The intro-seen flag is saved the first time only, so from
     * then on the map opens the setup screen instead.
     */
    private void setupStageMenu(final int levelIndex) {
        repaintFlag = true;
        resetTimers();
        int slot = levelIndex + 0;
        // remember that this stage's intro text has been seen
        if (stageProgress[5][slot] != 1) {
            stageProgress[5][slot] = 1;
            saveProgress();
        }
        Menu menu = null;
        switch (levelIndex) {
            case 0:
                // Each stage's intro panel has its own fixed rectangle; its text is entry 0 of
                // strings group 9+stage.
                stageMenu0 = Menu.create(10, 100, 170, 200, false);
                menu = stageMenu0;
                break;
            case 1:
                stageMenu1 = Menu.create(10, 120, 150, 180, false);
                menu = stageMenu1;
                break;
            case 2:
                stageMenu2 = Menu.create(10, 110, 220, 190, false);
                menu = stageMenu2;
                break;
            case 3:
                stageMenu3 = Menu.create(10, 110, 170, 190, false);
                menu = stageMenu3;
                break;
            case 4:
                stageMenu4 = Menu.create(10, 110, 220, 190, false);
                menu = stageMenu4;
                break;
            default:
                break;
        }
        menu.anchor = Graphics.TOP;
        menu.gap = 8;
        menu.setText(bank.getStrings(levelIndex + 9)[0], 3, -1);
    }

    /**
     * Intro page keys: back goes to setup, up/down scroll the text.
     */
    private void handleMenuKey(final Menu menu) {
        switch (keyAction) {
            case 2:
                gotoState(8);
                break;
            case 3:
                menu.move(-1);
                return;
            case 4:
                menu.move(1);
                return;
            default:
                break;
        }
    }

    /**
     * Intro page of stage k: band and background from sheet 66+k, panel tiles from sheet 71+k.
     */
    private void drawMenuScreen(Graphics graphics, int stage, Menu menu) {
        drawScrollingBand(graphics, stage + 66);
        drawStageBackground(graphics, stage + 66);
        drawMenu(graphics, menu, stage + 71);
        menu.draw(graphics, 0, 5);
        drawMenuArrows(graphics, menu);
        drawFrame(graphics, 3, 0, 0);
    }

    /**
     * Draws the results: the band, the panel, then text that depends on stage and outcome.
     */
    private void drawResultScreen(Graphics graphics) {
        drawScrollingBand(graphics, resultImageId);
        drawStageBackground(graphics, resultImageId);
        drawMenu(graphics, resultMenu, 71 + currentStage);
        resultMenu.draw(graphics, 0, 5);
        int dy;
        // Starting y of the text. Stage 4 uses 20 when a bonus was earned, otherwise 16 before the
        // total is shown and 48 after; other stages use 48 for a clear without a bonus and 16
        // otherwise.
        if (currentStage == 4) {
            dy = 8 * (continueFlag == 0 ? 2 : 6);
            if (bonusScore > 0) {
                dy = 12;
            }
            if (bonusScore > 0) {
                dy = 20;
            }
        } else if (bonusScore <= 0 && resultState != 0) {
            dy = 48;
        } else {
            dy = 16;
        }
        if (resultState == 0) {
            // A failed normal round lists the label, the score, another label, wrapped text and
            // the difficulty's target from table 18+stage. A failed stage-4 round only shows one
            // label at three times the start y.
            if (currentStage != 4) {
                GraphicsUtil.drawString(graphics, bank.getStrings(3)[2], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[2])) / 2, dy, 0, -1);
                dy += GraphicsUtil.lineHeight() + 2;
                drawNumberLine(graphics, scoreTarget, dy);
                dy += GraphicsUtil.lineHeight() + 2;
                graphics.setColor(16777215);
                GraphicsUtil.drawString(graphics, bank.getStrings(3)[3], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[3])) / 2, dy, 0, -1);
                dy += GraphicsUtil.lineHeight() + 2;
                String[] mainTextLines = GraphicsUtil.wrapText(bank.getStrings(3)[4], 200, -1);
                for (int cntMain = 0; cntMain < mainTextLines.length; cntMain++) {
                    GraphicsUtil.drawString(graphics, mainTextLines[cntMain], (240 - GraphicsUtil.stringWidth(mainTextLines[cntMain])) / 2, dy, 0, -1);
                    dy += GraphicsUtil.lineHeight() + 2;
                }
                byte flag = stageDifficulty[currentStage];
                drawNumberLine(graphics, bank.getTable(18 + currentStage)[0][flag], dy);
            } else {
                graphics.setColor(16777215);
                GraphicsUtil.drawString(graphics, bank.getStrings(3)[3], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[3])) / 2, dy * 3, 0, -1);
            }
            drawFrame(graphics, 0, 0, 0);
            return;
        }
        if (currentStage == 4) {
            // Stage 4 reveals one more section row after each section (1 to 4 rows). The total
            // score comes after continueFlag is set.
            switch (subState) {
                case 0:
                    drawBonusRows(graphics, dy, 1);
                    drawFrame(graphics, 0, 0, 0);
                    return;
                case 1:
                    drawBonusRows(graphics, dy, 2);
                    drawFrame(graphics, 0, 0, 0);
                    return;
                case 2:
                    drawBonusRows(graphics, dy, 3);
                    drawFrame(graphics, 0, 0, 0);
                    return;
                case 3:
                    if (continueFlag == 0) {
                        drawBonusRows(graphics, dy, 4);
                        drawFrame(graphics, 0, 0, 0);
                        return;
                    }
                    GraphicsUtil.drawString(graphics, bank.getStrings(3)[2], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[2])) / 2, dy, 0, -1);
                    drawChoiceList(graphics, dy + (GraphicsUtil.lineHeight() + 2), score);
                    break;
                default:
                    break;
            }
            return;
        }
        graphics.setColor(16777215);
        GraphicsUtil.drawString(graphics, bank.getStrings(3)[2], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[2])) / 2, dy, 0, -1);
        drawChoiceList(graphics, dy + GraphicsUtil.lineHeight() + 5, scoreTarget);
    }

    /**
     * Writes value; below it a "new best" label appears only when value beats the best stored
     * before this result. Then come the bonus box and note for a new bonus mark.
     */
    private void drawChoiceList(Graphics graphics, int y, int value) {
        drawNumberLine(graphics, value, y);
        int labelY = y + (GraphicsUtil.lineHeight() + 2);
        graphics.setColor(16777215);
        if (value > bestValue) {
            GraphicsUtil.drawString(graphics, bank.getStrings(3)[0], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[0])) / 2, labelY, 0, -1);
        }
        int boxY = labelY + (GraphicsUtil.lineHeight() + 2) + (bank.metric(15, 10, 0, 3) / 2 + 3);
        if (bonusScore > 0) {
            drawValueBox(graphics, stageIndexCopy, bonusScore, 120, boxY);
        }
        int noteY = boxY + bank.metric(15, 10, 0, 3) / 2;
        if (bonusScore > 0) {
            GraphicsUtil.drawString(graphics, bank.getStrings(3)[1], (240 - GraphicsUtil.stringWidth(bank.getStrings(3)[1])) / 2, noteY, 0, -1);
        }
        drawFrame(graphics, 0, 0, 0);
    }

    /**
     * Repeats the stage's band image across the width: 240/width+1 copies. Example: width 64 gives
     * 4 copies covering 256 pixels. Image slot tile-63 matches slot 3+k for sheet 66+k.
     */
    private void drawScrollingBand(Graphics graphics, int tile) {
        int imageIndex = tile - 66 + 3;
        int imgWidth = tiles[imageIndex].getWidth();
        int count = 240 / imgWidth + 1;
        for (int cnt = 0; cnt < count; cnt++) {
            drawImageAligned(graphics, imageIndex, imgWidth * cnt, 0, false, true);
        }
        // Sheets 68 and 70 add an extra frame near the top.
        if (tile == 68 || tile == 70) {
            bank.draw(graphics, tile, 3, 1, 120, 20);
        }
        // The band sprite is anchored to the bottom edge when this metric of it is negative, and
        // to the top edge otherwise.
        if (bank.metric(tile, 3, 0, 1) < 0) {
            bank.draw(graphics, tile, 3, 0, 120, 320);
            return;
        }
        bank.draw(graphics, tile, 3, 0, 120, 0);
    }

    private void drawNumberLine(Graphics graphics, int value, int y) {
        drawCenteredText(graphics, "" + value, y);
    }

    private static void drawCenteredText(Graphics graphics, String text, int y) {
        GraphicsUtil.drawString(graphics, text, (240 - GraphicsUtil.stringWidth(text)) / 2, y, 0, -1);
    }

    /**
     * Draws rows label/value pairs from strings group 19 and bonusA to bonusD; each pair takes two
     * line heights.
     */
    private void drawBonusRows(Graphics graphics, int y, int rows) {
        for (int j = 0; j < rows; j++) {
            drawCenteredText(graphics, bank.getStrings(19)[j], y);
            int valueY = y + GraphicsUtil.lineHeight();
            switch (j) {
                case 0:
                    drawNumberLine(graphics, bonusA, valueY);
                    break;
                case 1:
                    drawNumberLine(graphics, bonusB, valueY);
                    break;
                case 2:
                    drawNumberLine(graphics, bonusC, valueY);
                    break;
                case 3:
                    drawNumberLine(graphics, bonusD, valueY);
                    break;
                default:
                    break;
            }
            y = valueY + GraphicsUtil.lineHeight();
        }
    }

    private void drawBackdrop(Graphics graphics) {
        drawImageAligned(graphics, 0, 0, 0, true, true);
        bank.draw(graphics, 18, 0, 0, 120, 320);
    }

    /**
     * Gives each sparkle a random position on screen and kind 0 or 1, starting at frame 0. random
     * must already exist.
     */
    private void initParticles() {
        for (int i = 0; i < particles.length; ++i) {
            particles[i][0] = (short) randomInRange(0, 240);
            particles[i][1] = (short) randomInRange(0, 320);
            particles[i][2] = (short) randomInRange(0, 1);
            particles[i][3] = 0;
        }
    }

    /**
     * Advances each sparkle one frame; past the last frame of its kind it respawns at a new random
     * place.
     */
    private void updateParticles() {
        for (int i = 0; i < particles.length; ++i) {
            int count = bank.count(33, particles[i][2]);
            particles[i][3]++;
            if (particles[i][3] >= count) {
                particles[i][0] = (short) randomInRange(0, 240);
                particles[i][1] = (short) randomInRange(0, 320);
                particles[i][2] = (short) randomInRange(0, 1);
                particles[i][3] = 0;
            }
        }
    }

    private void drawParticles(Graphics g) {
        for (int i = 0; i < particles.length; ++i) {
            bank.draw(g, 33, particles[i][2], particles[i][3], particles[i][0], particles[i][1]);
        }
    }

    private void resetTimers() {
        delayTimer = 0;
        animFrame = 0;
        repeatCounter = 0;
    }

    /**
     * Steps animFrame through the frames of row 0 of the sheet. When a pass ends, repeatCounter
     * drops. Once it goes below 0, the animation holds for 15 to 40 ticks and then plays 1 to 3
     * more passes. Example: 4 frames with repeatCounter 0 pause after the fourth tick.
     */
    private void tickAnimation(int index) {
        if (delayTimer > 0) {
            --delayTimer;
            return;
        }
        ++animFrame;
        if (animFrame >= bank.count(index, 0)) {
            animFrame = 0;
            --repeatCounter;
            // after the repeats run out, pause for a random while
            if (repeatCounter < 0) {
                delayTimer = randomInRange(15, 40);
                repeatCounter = randomInRange(0, 2);
            }
        }
    }

    /**
     * Draws frame animFrame of row 0 of the sheet anchored at the bottom-right corner (240, 320).
     */
    private void drawStageBackground(Graphics g, int sheet) {
        bank.draw(g, sheet, 0, animFrame, 240, 320);
    }

    /**
     * Builds a panel from the 16-pixel pieces of sheet type: frames 0 to 3 are corners, 4 to 7
     * top, bottom, left and right edges, and 8 the fill.
     */
    private static void drawPanelFrame(Graphics g, int x, int y, int w, int h, int type) {
        // edges and fill are tiled in 16-pixel steps, corners are drawn last
        int tx = 16;
        // The clip stops the last tile at the edge. Example: w 236 places top tiles from 16 to
        // 208, and the clip ends the run at x+220, where the right corner begins.
        g.setClip(x + 16, y, w - 32, 16);
        for (; tx < w - 16; tx += 16) {
            SpriteSheet.instance().draw(g, type, 4, 0, x + tx, y);
        }
        tx = 16;
        g.setClip(x + 16, y + h - 16, w - 32, 16);
        for (; tx < w - 16; tx += 16) {
            SpriteSheet.instance().draw(g, type, 5, 0, x + tx, y + h - 16);
        }
        int ty = 16;
        g.setClip(x, y + 16, 16, h - 32);
        for (; ty < h - 16; ty += 16) {
            SpriteSheet.instance().draw(g, type, 6, 0, x, y + ty);
        }
        ty = 16;
        g.setClip(x + w - 16, y + 16, 16, h - 32);
        for (; ty < h - 16; ty += 16) {
            SpriteSheet.instance().draw(g, type, 7, 0, x + w - 16, y + ty);
        }
        tx = 16;
        g.setClip(x + 16, y + 16, w - 32, h - 32);
        for (; tx < w - 16; tx += 16) {
            for (ty = 16; ty < h - 16; ty += 16) {
                SpriteSheet.instance().draw(g, type, 8, 0, x + tx, y + ty);
            }
        }
        // Clip is reset to the full screen so the corners and later drawing are not cut.
        g.setClip(0, 0, 240, 320);
        SpriteSheet.instance().draw(g, type, 0, 0, x, y);
        SpriteSheet.instance().draw(g, type, 1, 0, x + w - 16, y);
        SpriteSheet.instance().draw(g, type, 2, 0, x, y + h - 16);
        SpriteSheet.instance().draw(g, type, 3, 0, x + w - 16, y + h - 16);
    }

    private void drawMenu(Graphics g, Menu m, int type) {
        drawPanelFrame(g, m.x, m.y, m.width, m.height, type);
    }

    /**
     * Loads "/u<index>.png" into image slot index. Example: index 5 loads "/u5.png".
     */
    private void loadStageImage(int index) {
        String prefix = "/u";
        String suffix = ".png";
        String rsName = prefix + index;
        String rs = rsName + suffix;
        tiles[index] = GraphicsUtil.loadImage(rs);
    }

    private void releaseImages() {
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = null;
            }
        }
    }

    /**
     * Draws an image slot at x or centred horizontally; vertically it is centred or placed at y 0.
     */
    private void drawImageAligned(Graphics g, int imgIndex, int x, int y, boolean centerH, boolean centerV) {
        int drawX = x;
        int drawY = 0;
        if (centerH) {
            drawX = (240 - tiles[imgIndex].getWidth()) / 2;
        }
        if (centerV) {
            drawY = (320 - tiles[imgIndex].getHeight()) / 2;
        }
        GraphicsUtil.drawImage(g, tiles[imgIndex], drawX, drawY, 0);
    }

    /**
     * Shows a w-by-h window of img from source column cx at (x, y) by shifting the image left and
     * clipping, then restores the full-screen clip.
     */
    private static void drawImageClip(Graphics g, Image img, int x, int y, int cx, int cy, int w, int h) {
        g.setClip(x, y, w, h);
        GraphicsUtil.drawImage(g, img, x - cx, y, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Sets bestLevels[4] to the lowest level of stages 0 to 3 minus one. Example: {3,1,2,4} gives
     * 0, and {3,0,2,4} gives -1.
     */
    private void updateMinLevel() {
        bestLevels[4] = bestLevels[0];
        for (int i = 0; i < 4; i++) {
            if (bestLevels[4] > bestLevels[i]) {
                bestLevels[4] = bestLevels[i];
            }
        }
        bestLevels[4]--;
    }

    private void resetRandomSeed(int seed) {
        random.setSeed(seed);
    }

    /**
     * Returns a whole number between the two bounds inclusive, in either order. Example: (15, 40)
     * gives 26 possible values, 15 to 40.
     */
    public final int randomInRange(final int inlow, final int inhigh) {
        if (inlow == inhigh) {
            return inlow;
        }
        int high;
        int low;
        if (inlow > inhigh) {
            high = inlow;
            low = inhigh;
        } else {
            high = inhigh;
            low = inlow;
        }
        return Math.abs(random.nextInt()) % (high - low + 1) - (0 - low);
    }

    /**
     * True when box (x1,y1)-(x2,y2) and box (x3,y3)-(x4,y4) overlap by at least one pixel. Boxes
     * that only touch do not count: x2 equal to x3 gives false.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        if (x2 > x3 && x1 < x4 && y2 > y3 && y1 < y4) {
            return true;
        }
        return false;
    }

    public static int square(final int x) {
        // Multiplies x by itself with FixedMath.mulFixed.
        return FixedMath.mulFixed(x, x);
    }

    /**
     * Queues the sprites every play scene of stage index needs: its panel sheet 71+index and icon
     * 9+index, plus shared HUD pieces.
     */
    private void loadStageSprites(int index) {
        bank.addAsset(index + 71);
        bank.addAsset(22);
        bank.addAsset(78);
        bank.addAsset(11);
        bank.addAsset(77);
        bank.addIcon(5);
        bank.addIcon(index + 9);
    }

    public final void clearPopup() {
        popupMenu = null;
    }

    /**
     * Builds the full-screen text page the pause popup shows in view 2, using the stage's intro
     * text. It must run before view 2 is scrolled or drawn.
     */
    public final void openPopup(int stageIndex) {
        subCursor = 0;
        subMode = 0;
        popupMenu = Menu.create(0, 0, 240, 320, false);
        popupMenu.gap = 8;
        popupMenu.anchor = Graphics.TOP;
        popupMenu.setText(bank.getStrings(stageIndex + 9)[0], 3, 22);
    }

    /**
     * Opens the pause popup: stops the music, remembers the running phase, switches to phase 3,
     * and lays out the five-item list.
     */
    public final void pausePopupPlay() {
        stopMusic();
        savedPhase = phase;
        phase = 3;
        subCursor = 0;
        subMode = 0;
        confirmKind = 0;
        layoutPopup(subMode);
    }

    /**
     * Pause popup keys. The list offers resume, sound, stage text, back to the stage menu and back
     * to the main menu. The last two first ask a yes/no question, and confirming it leaves with
     * the menu music.
     */
    public final void handlePopupKey(final int stageIndex) {
        repaintFlag = true;
        switch (keyAction) {
            case 1:
            case 7:
                if (confirmKind == 0) {
                    switch (subMode) {
                        case 0:
                            switch (subCursor) {
                                case 0:
                                    // Resume restores the saved phase and restarts the stage's
                                    // music, which uses track stageIndex+2.
                                    phase = savedPhase;
                                    startStage(stageIndex + 2);
                                    break;
                                case 1:
                                    subMode = 1;
                                    layoutPopup(subMode);
                                    // The sound view's cursor shows the current state: 1 for on, 0
                                    // for off.
                                    if (soundOn) {
                                        subCursor = 1;
                                    } else {
                                        subCursor = 0;
                                    }
                                    break;
                                case 2:
                                    subMode = 2;
                                    subCursor = 0;
                                    break;
                                case 3:
                                    confirmKind = 1;
                                    break;
                                case 4:
                                    confirmKind = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            if (subCursor == 0) {
                                // Confirming in the sound view flips sound; turning it on also
                                // sets the base-class soundRequested flag.
                                soundRequested = true;
                                setSoundOn(true);
                                subCursor = 1;
                            } else {
                                subCursor = 0;
                                setSoundOn(false);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (confirmKind == 1) {
                    switchScene(8);
                    startStage(1);
                } else {
                    switchScene(3);
                    startStage(1);
                }
                break;
            case 2:
                // Back first cancels a question, then leaves a sub-view, and resumes play from the
                // list.
                if (confirmKind == 0) {
                    if (subMode == 0) {
                        phase = savedPhase;
                        startStage(stageIndex + 2);
                        return;
                    }
                    subMode = 0;
                    layoutPopup(subMode);
                    subCursor = 0;
                    return;
                }
                confirmKind = 0;
                break;
            case 3:
                switch (subMode) {
                    case 0:
                        --subCursor;
                        // The list cursor wraps within 0..4.
                        if (subCursor < 0) {
                            subCursor = 4;
                        }
                        break;
                    case 2:
                        popupMenu.move(-1);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (subMode) {
                    case 0:
                        ++subCursor;
                        if (subCursor > 4) {
                            subCursor = 0;
                        }
                        break;
                    case 2:
                        popupMenu.move(1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the pause popup in panel sheet 71+index with a highlight colour for panels 0 to 3. It
     * shows the list or sound view, the full-screen stage text, or a banner with the pending
     * question.
     */
    public final void drawPopup(Graphics graphics, int index) {
        int highlightColor = 0;
        switch (index) {
            case 0:
                highlightColor = 2561279;
                break;
            case 1:
                highlightColor = 3158196;
                break;
            case 2:
                highlightColor = 7351208;
                break;
            case 3:
                highlightColor = 1268803;
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 240, 320);
        int titleY = popupY + 15;
        String[] strings = bank.getStrings(5);
        int titleWidth = GraphicsUtil.stringWidth(strings[0]);
        if (confirmKind == 0) {
            if (subMode != 0 && subMode != 1) {
                drawPanelFrame(graphics, 0, 0, 240, 320, index + 71);
                popupMenu.draw(graphics, 0, 5);
                drawMenuArrows(graphics, popupMenu);
                drawFrame(graphics, 3, 0, 0);
                return;
            }
            drawPanelFrame(graphics, popupX, popupY, popupWidth, popupHeight, index + 71);
            graphics.setColor(16711680);
            if (subMode == 0) {
                GraphicsUtil.drawString(graphics, strings[0], (240 - titleWidth) / 2, titleY, 0, -1);
            } else {
                GraphicsUtil.drawString(graphics, "\u58f0\u97f3", (240 - titleWidth) / 2, titleY, 0, -1);
            }
            int itemsY = titleY + (GraphicsUtil.lineHeight() + 10);
            graphics.setColor(highlightColor);
            // The highlight bar covers the cursor row of the list, or row 1, where the sound view
            // draws its single entry.
            graphics.fillRect(popupX + 5, itemsY + (GraphicsUtil.lineHeight() + 8) * (subMode == 0 ? subCursor : 1) - 2, popupWidth - 10, GraphicsUtil.lineHeight() + 4);
            graphics.setColor(16777215);
            if (subMode == 0) {
                for (int i = 0; i < 5; ++i) {
                    int itemWidth = GraphicsUtil.stringWidth(strings[i + 3]);
                    GraphicsUtil.drawString(graphics, strings[i + 3], (240 - itemWidth) / 2, itemsY + (GraphicsUtil.lineHeight() + 8) * i, 0, -1);
                }
            } else {
                // The sound view shows entry 1 when sound is on and entry 2 when it is off.
                int itemWidth = GraphicsUtil.stringWidth(strings[subCursor == 1 ? 1 : 2]);
                GraphicsUtil.drawString(graphics, strings[subCursor == 1 ? 1 : 2], (240 - itemWidth) / 2, itemsY + (GraphicsUtil.lineHeight() + 8), 0, -1);
            }
            drawFrame(graphics, 0, 0, 0);
            drawFrame(graphics, 3, 0, 0);
            return;
        }
        graphics.setColor(0, 128, 255);
        graphics.fillRect(0, 156, 240, 24);
        graphics.setColor(26, 200, 230);
        graphics.fillRect(2, 158, 236, 20);
        graphics.setColor(16777215);
        graphics.drawString(confirmKind == 1 ? "\u662f\u5426\u8fd4\u56de\u5230\u6e38\u620f\u83dc\u5355?"
                : "\u662f\u5426\u8fd4\u56de\u5230\u4e3b\u83dc\u5355?", 120, 160, 17);
        drawFrame(graphics, 0, 0, 0);
        drawFrame(graphics, 3, 0, 0);
    }

    /**
     * Sizes and centres the popup box: width is entry 6 plus 16 pixels. Height is a 40-pixel base
     * plus a line, plus five lines and 24 for the list or two lines and 8 for the sound view.
     * Example: lineHeight 16 gives a 160-pixel list box at y 80.
     */
    private void layoutPopup(int mode) {
        popupWidth = 0;
        popupHeight = 30 + GraphicsUtil.lineHeight() + 10;
        String[] strings = bank.getStrings(5);
        switch (mode) {
            case 0:
                popupWidth = GraphicsUtil.stringWidth(strings[6]) + 16;
                popupHeight += 24 + GraphicsUtil.lineHeight() * 5;
                break;
            case 1:
                popupWidth = GraphicsUtil.stringWidth(strings[6]) + 16;
                popupHeight += 8 + (GraphicsUtil.lineHeight() << 1);
                break;
            default:
                break;
        }
        popupX = (240 - popupWidth) / 2;
        popupY = (320 - popupHeight) / 2;
    }

    public final void drawHeaderSprite(Graphics graphics, int index) {
        bank.draw(graphics, 64, 0, index, 120, 160);
    }

    /**
     * Scroll arrows at the right middle of a menu. Up is dimmed at the top (scrollPos not above 0)
     * and down is dimmed once the visible span reaches scrollLimit.
     */
    private void drawMenuArrows(Graphics g, Menu m) {
        int x = m.x + m.width - 10;
        int y = m.y + m.height / 2;
        if (m.scrollPos <= 0) {
            bank.draw(g, 77, 4, 0, x, y - 3);
        } else {
            bank.draw(g, 77, 0, 0, x, y - 3);
        }
        if (m.scrollPos + m.visibleSpan >= m.scrollLimit) {
            bank.draw(g, 77, 5, 0, x, y + 3);
            return;
        }
        bank.draw(g, 77, 1, 0, x, y + 3);
    }

    /**
     * Draws a prefix sprite and the digits of value from sheet 65, centred on x 190 at y 160, with
     * digit style capped at 2. The total width is the prefix plus each digit's own width.
     */
    public final void drawBarChart(Graphics graphics, int x, int y, int value, int style) {
        if (style > 2) {
            style = 2;
        }
        int totalWidth = bank.metric(65, 3, style, 2);
        int count = countDigits(value);
        for (int i = 0; i < count; i++) {
            int digit = digitAt(value, i);
            totalWidth += bank.metric(65, style, digit, 2);
        }
        int startX = 190 - totalWidth / 2;
        bank.draw(graphics, 65, 3, style, startX, 160);
        int posX = startX + bank.metric(65, 3, style, 2);
        for (int j = 0; j < count; j++) {
            bank.draw(graphics, 65, style, digitAt(value, j), posX, 160);
            posX += bank.metric(65, style, digitAt(value, j), 2);
        }
    }

    /**
     * Counts decimal digits; any value below 10, including 0 and negatives, counts as 1. Example:
     * 305 gives 3.
     */
    private static int countDigits(int value) {
        int digitCount = 1;
        int rest = value / 10;
        while (rest > 0) {
            rest /= 10;
            digitCount++;
        }
        return digitCount;
    }

    /**
     * Returns the digit at position, counting from the left. Example: 305 at position 0 uses
     * divisor 100 and gives 3; at position 2 divisor 1 gives 5.
     */
    private int digitAt(int value, int position) {
        int digitCount = countDigits(value);
        // power of ten for the requested digit, counted from the left
        int divisor = 1;
        for (int i = position + 1; i < digitCount; i++) {
            divisor *= 10;
        }
        int digit = value / divisor % 10;
        return digit;
    }

    /**
     * Allocates the six save rows (five of 4 bytes, one of 5), prepares the save with initSave,
     * then reads slot 0 into them.
     */
    private void initStageProgress() {
        stageProgress = new byte[6][];
        for (int i = 0; i < 5; i++) {
            stageProgress[i] = new byte[4];
        }
        stageProgress[5] = new byte[5];
        initSave(stageProgress);
        loadSave(stageProgress, 0);
    }

    /**
     * dataType 0 reads the unlocked level, 1 the best score read from byte 1, anything else the
     * bonus byte.
     */
    private int getProgress(int dataType, int stageIndex) {
        if (dataType == 0) {
            return stageProgress[stageIndex][0];
        }
        if (dataType == 1) {
            return readSlot(stageProgress[stageIndex], 1);
        }
        return stageProgress[stageIndex][3];
    }

    /**
     * Writes one field of a stage row and stores the whole save at once.
     */
    private void setProgress(int dataType, int stageIndex, int value) {
        byte[] data = stageProgress[stageIndex];
        if (dataType == 0) {
            data[0] = (byte) value;
        } else if (dataType == 1) {
            writeSlot(value, data, 1);
        } else {
            data[3] = (byte) value;
        }
        storeSave(stageProgress, 0);
    }

    private void saveProgress() {
        storeSave(stageProgress, 0);
    }

    /**
     * Restarts music with track stage. For track 4, an odd difficulty of the current stage
     * switches to track 6. Example: difficulty 3 turns track 4 into 6. stageDifficulty must
     * already be allocated.
     */
    public final void startStage(int stage) {
        byte stars = stageDifficulty[currentStage];
        if (stage == 4 && stars % 2 == 1) {
            stage = 6;
        }
        stopMusic();
        loadMusic(stage);
        playMusic(stage);
    }

    /**
     * Keeps soundOn in step with what was passed to the base class, for the teardown and popup
     * code that read it.
     */
    private void setSoundOn(boolean on) {
        this.soundOn = on;
        applySound(on);
    }

    /**
     * Pausing is refused on the menu, map, setup, intro, result and sound prompt screens; other
     * states allow it.
     */
    public final boolean allowsPause() {
        boolean allowed = true;
        switch (sceneState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
                allowed = false;
                break;
            default:
                break;
        }
        return allowed;
    }

    /**
     * On a state change during one of the four play scenes, the pause popup opens unless it is
     * already open (phase 3).
     */
    public final void onStateChanged() {
        super.onStateChanged();
        switch (sceneState) {
            case 20:
            case 21:
            case 22:
            case 23:
                if (phase != 3) {
                    pausePopupPlay();
                }
                break;
            default:
                break;
        }
    }
}
