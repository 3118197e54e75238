/*
 * Runs one timed stage of play. start() loads the map layers and tables from the asset bank,
 * builds the tile buffer, viewport and collision grid, and places the player near the bottom of
 * the map. start() must run before handleInput, update and render, because they read the player,
 * viewport and layers it creates. Those three methods switch on engine.phase: 0 waits for the
 * start box and a delay, 1 runs play, 2 passes the score to the result screen, and 3 shows a
 * popup. The player's pose sets a steering angle that update turns into movement against the
 * collision grid. release() drops the per-stage data.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene {
    /**
     * Shared game state that this scene reads and writes: phase, key action, stage index, stats
     * box flag and score fields.
     */
    private GameScene engine;

    /**
     * Asset bank that supplies the data tables and map layers and draws the tiles and sprites.
     */
    private SpriteSheet assets;

    /**
     * The player: fixed-point position and velocity, pose 0..10, per-pose hitboxes and the bounce
     * and blink timers.
     */
    private LayerGeometry player;

    /**
     * Holds three entries in order: the bounds descriptor, the tile buffer image and that image's
     * Graphics. GraphicsUtil.drawLayer receives it as a unit.
     */
    private Object[] viewBuffer;

    /**
     * Viewport array from GraphicsUtil. This class uses entries 4 and 5 as the map's width and
     * height in pixels, and entries 0, 1, 6 and 7 to derive the camera position.
     */
    private int[] viewport;

    /**
     * Indexed [layer][column][row], with each cell a TileInfo or null. Layer 0 is the backdrop and
     * a source of solid cells. Layer 1 holds push, pickup and solid-shape tiles. Layer 1 is
     * indexed using layer 0's dimensions, so the two layers must be the same size.
     */
    private Object[][][] mapLayers;

    /**
     * Indexed [column][row]. A cell is solid when it holds 1. Cells are only ever set to 1, never
     * cleared.
     */
    private byte[][] collisionGrid;

    /**
     * Vertical camera offset from the player. At -240 the camera top is requested 240 pixels above
     * the player, which places the player near the bottom of the 320-pixel screen.
     */
    private int offsetY;

    /**
     * Phase-1 ticks used against totalTime. Each pickup collected in the sweep also adds 50, so
     * pickups shorten the remaining time.
     */
    private int elapsed;

    /**
     * Counts phase-0 frames after the start box closes, until play begins.
     */
    private int idleTicks;

    /**
     * Time limit in ticks, taken from row 0 of table 13 at the stage's column.
     */
    private int totalTime;

    /**
     * Final stage score. It is set to 0 on timeout, or to the time-based value when the player
     * reaches the top.
     */
    private int bonus;

    /**
     * Minimum score needed for resultState 1, taken from table 21.
     */
    private int goal;

    /**
     * Flat bonus from row 1 of table 13, added when the stage is finished in time.
     */
    private int timeBonus;

    /**
     * Active effects. Each one is an int[4] holding {x, y, frame, type}, with x and y in map
     * pixels.
     */
    private Vector projectiles;

    /**
     * animTick counts frames, and animFrame advances once every two frames; animFrame is never
     * wrapped.
     */
    private int animTick;

    private int animFrame;

    /**
     * Holds the whole-pixel x that checkCollision computes for a left or right hit. The caller
     * converts it to fixed point and writes it to the player's x.
     */
    private int jumpSpeed;

    /**
     * Holds the whole-pixel y that checkCollision computes for a top hit. The caller snaps the
     * player's y to this value.
     */
    private int wallHitX;

    /**
     * Tile edge length in pixels, from entry [0][0] of table 14. When it is not 24, movement is
     * scaled by 2/3.
     */
    private int tileSize;

    /**
     * Replaced by the Graphics passed to render() every frame.
     */
    private Graphics canvas;

    private Image levelImage = null;

    /**
     * Attaches this scene to the GameScene engine and caches the asset bank
     * reference from it.
     */
    public LevelScene(GameScene engine) {
        this.engine = engine;
        this.assets = engine.bank;
    }

    /**
     * Loads the selected stage's map layers and the tile size table, builds the
     * tile buffer and the viewport for the current level, places the player,
     * initializes the level data (time limit, time bonus, goal, collision grid
     * and projectile list) and starts the stage via {@code startStage}.
     */
    public final void start() {
        // The scene treats the screen as 240 by 320 pixels everywhere below.
        this.levelImage = Image.createImage(240, 320);
        this.canvas = this.levelImage.getGraphics();

        this.engine.openPopup(3);

        // The stage's difficulty byte, not the stage index, selects the map and the table columns
        // for the limit, bonus and goal.
        int stageIdx = this.engine.currentStage;
        byte stage = this.engine.stageDifficulty[stageIdx];

        // Only entry [0][0] of table 14 is kept, so the table is released straight away.
        short[][] tileSizeTable = this.assets.getTable(14);
        this.tileSize = tileSizeTable[0][0];
        this.assets.releaseTable(14);

        this.mapLayers = this.assets.getMapLayers(0 + stage);

        int ts = this.tileSize;

        // Tile buffer descriptor: tile size, two unset markers and the screen size in whole tiles.
        int[] bounds = new int[] { ts, Integer.MAX_VALUE, Integer.MAX_VALUE, 240 / ts, 320 / ts };

        // The buffer holds the whole tiles that fit on screen. For example, with ts 24 this is
        // 240/24 = 10 by 320/24 = 13 tiles, giving a 240 by 312 image.
        Image tileBuffer = Image.createImage(ts * bounds[3], ts * bounds[4]);
        Graphics bufferGraphics = tileBuffer.getGraphics();

        Object[] bufferWrapper = new Object[3];
        bufferWrapper[0] = bounds;
        bufferWrapper[1] = tileBuffer;
        bufferWrapper[2] = bufferGraphics;

        this.viewBuffer = bufferWrapper;

        // The map's pixel size is its column count times ts by its row count times ts. For
        // example, 10 columns at 24 give 240 pixels wide.
        this.viewport = GraphicsUtil.createViewport(0, 0, 240, 320, this.mapLayers[0].length * ts, this.mapLayers[0][0].length * ts);

        // Passes the map's centre x and a point 30 pixels above the map's bottom as the spawn
        // position.
        this.player = new LayerGeometry(this.viewport[4] / 2, this.viewport[5] - 30, this.engine);

        this.offsetY = -240;

        // Subtracting 120 centres the player horizontally on the 240-pixel screen. offsetY sets
        // the requested camera top 240 pixels above the player.
        GraphicsUtil.moveViewport(this.viewport, FixedMath.toInt(this.player.posX) - 120, FixedMath.toInt(this.player.posY) + this.offsetY);

        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MAX_VALUE;

        this.elapsed = 0;
        this.idleTicks = 0;
        this.bonus = 0;

        // Column stage of table 13 gives the time limit in row 0 and the time bonus in row 1.
        this.totalTime = this.assets.getTable(13)[0][stage];
        this.timeBonus = this.assets.getTable(13)[1][stage];

        // Phase 0 waits for the stats box to close and then for the start delay.
        this.engine.phase = 0;

        this.projectiles = new Vector();

        this.animTick = 0;
        this.animFrame = 0;

        // Must run after mapLayers is loaded, because the grid is sized and filled from it.
        buildCollisionGrid();

        this.goal = this.assets.getTable(21)[0][stage];

        // With statsBoxOpen true, phase 0 waits in handleInput for a closing key before the start
        // countdown begins.
        this.engine.startStage(5);
        this.engine.statsBoxOpen = true;
    }

    /**
     * Builds the collision grid from the map layers: type 0 tiles in layer 0
     * become solid, and type 4 tiles in layer 1 mark a 2x2 block, a two-cell
     * column, a two-cell row or a single cell as solid depending on their
     * variant.
     */
    private void buildCollisionGrid() {
        this.collisionGrid = new byte[this.mapLayers[0].length][this.mapLayers[0][0].length];

        for (int col = 0; col < this.collisionGrid.length; col++) {
            for (int row = 0; row < this.collisionGrid[col].length; row++) {
                // The neighbour indices are clamped to the last column or row. A shape on the map
                // edge therefore marks its own cell again instead of indexing past the grid.
                int nextCol = col + 1;
                int nextRow = row + 1;

                if (nextCol > this.collisionGrid.length - 1) {
                    nextCol = this.collisionGrid.length - 1;
                }

                if (nextRow > this.collisionGrid[col].length - 1) {
                    nextRow = this.collisionGrid[col].length - 1;
                }

                // Any layer-0 tile of type 0 is solid.
                if (this.mapLayers[0][col][row] != null && ((TileInfo) this.mapLayers[0][col][row]).type == 0) {
                    this.collisionGrid[col][row] = 1;
                }

                // For type 4 tiles in layer 1, the variant selects the shape. Variants not listed,
                // such as 4 or anything above 11, add no solid cells.
                if (this.mapLayers[1][col][row] != null && ((TileInfo) this.mapLayers[1][col][row]).type == 4) {
                    switch (((TileInfo) this.mapLayers[1][col][row]).variant) {
                    case 0:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                        this.collisionGrid[col][row] = 1;
                        this.collisionGrid[nextCol][row] = 1;
                        this.collisionGrid[col][nextRow] = 1;
                        this.collisionGrid[nextCol][nextRow] = 1;
                        break;
                    case 1:
                        this.collisionGrid[col][row] = 1;
                        this.collisionGrid[nextCol][row] = 1;
                        break;
                    case 2:
                        this.collisionGrid[col][row] = 1;
                        this.collisionGrid[col][nextRow] = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                        this.collisionGrid[col][row] = 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Releases the player, buffers, map layers, projectile list and collision
     * grid so the previous stage's data can be garbage collected.
     */
    public final void release() {
        this.engine.clearPopup();

        this.player = null;
        this.viewBuffer = null;
        this.viewport = null;
        this.mapLayers = null;

        // The null check lets release() run even when start() never ran, or when release() already
        // ran.
        if (this.projectiles != null) {
            this.projectiles.removeAllElements();
            this.projectiles = null;
        }

        this.collisionGrid = null;
    }

    /**
     * Input handling for the stage phases. Phase 0 closes the start popup or
     * pauses, phase 1 pauses or turns the player's pose left/right, and phase
     * 3 passes the key to the popup.
     */
    public final void handleInput() {
        switch (this.engine.phase) {
        case 0: {
            // While the start box is open, key actions 7, 1 and 15 close it. Any other key is
            // ignored, including pause.
            if (this.engine.statsBoxOpen) {
                if ((this.engine.keyAction == 7)
                        || (this.engine.keyAction == 1)
                        || (this.engine.keyAction == 15)) {
                    this.engine.statsBoxOpen = false;
                }
            } else if (this.engine.keyAction == 2) {
                this.engine.pausePopupPlay();
            }

            return;
        }
        case 1: {
            // After pausing, control falls into case 2, which just returns.
            if (this.engine.keyAction == 2) {
                this.engine.pausePopupPlay();
            } else {
                switch (this.engine.keyAction) {
                // Key 5 turns the pose one step toward 0 and key 6 one step toward 10. Either key
                // sets stopped to 0, and update sets it back to 1 after two frames. At a limit the
                // pose is clamped and stopped becomes 1 at once.
                case 5:
                    this.player.pose--;
                    this.player.stopped = 0;

                    if (this.player.pose < 0) {
                        this.player.pose = 0;
                        this.player.stopped = 1;
                        return;
                    }

                    break;
                case 6:
                    this.player.pose++;
                    this.player.stopped = 0;

                    if (this.player.pose > 10) {
                        this.player.pose = 10;
                        this.player.stopped = 1;
                    }

                    break;
                }

                return;
            }
        }
        case 2:
            return;
        // While the popup is showing, every key goes to the engine's popup handler.
        case 3: {
            this.engine.handlePopupKey(3);
        }
        }
    }

    /**
     * Per-frame stage logic. Phase 0 counts down the start delay, phase 1
     * advances projectiles, applies push and pickup tiles, steers and moves
     * the player with collision against the grid and checks the time limit and
     * the goal line, and phase 2 hands the result over to the result screen.
     * Afterwards the viewport follows the player and the animation advances.
     */
    public final void update() {
        // Phases 0 and 1 fall through to the camera and animation steps at the end of the method.
        // Phase 2 returns before them.
        switch (this.engine.phase) {
        case 0: {
            if (!this.engine.statsBoxOpen) {
                this.idleTicks++;

                // The start delay is count(64, 0) frames. For example, if that count is 30, play
                // begins on the 30th frame after the box closes.
                if (this.idleTicks >= this.assets.count(64, 0)) {
                    this.engine.phase = 1;
                }
            }

            break;
        }
        case 1: {
            int i = 0;

            // Each effect advances one frame per update and is removed once it passes the last
            // frame of its animation, count(3, type) - 1. The i-- keeps the next element from
            // being skipped after the removal shifts the list.
            while (i < this.projectiles.size()) {
                int[] projectile = this.getProjectile(i);

                projectile[2]++;

                if (projectile[2] > this.assets.count(3, projectile[3]) - 1) {
                    this.projectiles.removeElementAt(i);
                    i--;
                }

                i++;
            }

            // The push values are reset every frame, so only tiles touched in this frame push the
            // player.
            this.player.accelX = 0;
            this.player.accelY = 0;

            int box = 0;

            // Scans both hitboxes of the current pose. Hitbox entries 0..3 are the left, top,
            // right and bottom offsets from the player's position, in pixels.
            while (box < 2) {
                int left = (FixedMath.toInt(this.player.posX) + this.player.hitboxes[this.player.pose][box][0]) / this.tileSize;
                int right = (FixedMath.toInt(this.player.posX) + this.player.hitboxes[this.player.pose][box][2]) / this.tileSize;
                int top = (FixedMath.toInt(this.player.posY) + this.player.hitboxes[this.player.pose][box][1]) / this.tileSize;
                int bottom = (FixedMath.toInt(this.player.posY) + this.player.hitboxes[this.player.pose][box][3]) / this.tileSize;

                for (int row = top; row <= bottom; row++) {
                    for (int col = left; col <= right; col++) {
                        // Hitbox cells can fall outside the map, so every cell is bounds-checked
                        // first.
                        if (col >= 0 && col < this.mapLayers[1].length && row >= 0 && row < this.mapLayers[1][0].length && this.mapLayers[1][col][row] != null) {
                            switch (((TileInfo) this.mapLayers[1][col][row]).type) {
                            // A type 2 tile pushes 4 pixels per frame in a direction chosen by its
                            // variant. When several push tiles are touched, the last one scanned
                            // on each axis wins.
                            case 2:
                                switch (((TileInfo) this.mapLayers[1][col][row]).variant) {
                                case 0:
                                    this.player.accelY = -4;
                                    break;
                                case 2:
                                case 5:
                                    this.player.accelX = -4;
                                    break;
                                case 3:
                                case 6:
                                    this.player.accelX = 4;
                                    break;
                                case 1:
                                case 4:
                                    this.player.accelY = 4;
                                    break;
                                }

                                break;
                            // A type 3 pickup touched by a hitbox is removed from the map and
                            // replaced by a type-1 effect at the tile's centre.
                            case 3:
                                this.mapLayers[1][col][row] = null;
                                this.addProjectile(col * this.tileSize + this.tileSize / 2, row * this.tileSize + this.tileSize / 2, 1);
                            }
                        }
                    }
                }

                box++;
            }

            int sin;
            int cos;

            // Pose 5 is the centre. Poses 6..10 use angleTable[pose - 5] with a positive sine, and
            // poses 0..4 mirror this with angleTable[5 - pose] and a negated sine. For example,
            // pose 3 uses index 2 and steers left. angleTable therefore needs indices 0..5.
            if (this.player.pose >= 5) {
                sin = FixedMath.sinFixed(this.player.angleTable[this.player.pose - 5]);
                cos = FixedMath.cosFixed(this.player.angleTable[this.player.pose - 5]);
            } else {
                sin = -FixedMath.sinFixed(this.player.angleTable[-(this.player.pose - 5)]);
                cos = FixedMath.cosFixed(this.player.angleTable[-(this.player.pose - 5)]);
            }

            // The base speed is 5 pixels per frame along the angle. A positive cosine gives a
            // negative y velocity, which moves the player up the map.
            this.player.targetVelX = FixedMath.mulFixed(FixedMath.toFixed(5), sin);
            this.player.targetVelY = -FixedMath.mulFixed(FixedMath.toFixed(5), cos);
            this.player.targetVelX += FixedMath.toFixed(this.player.accelX);
            this.player.targetVelY += FixedMath.toFixed(this.player.accelY);

            // Velocity eases toward the target by 1 pixel per frame on each axis, without
            // overshooting. For example, going from 2 to 4.5 takes the steps 3, 4, 4.5.
            if (this.player.velX != this.player.targetVelX) {
                if (this.player.targetVelX > this.player.velX) {
                    this.player.velX += FixedMath.toFixed(1);

                    if (this.player.targetVelX < this.player.velX) {
                        this.player.velX = this.player.targetVelX;
                    }
                } else {
                    this.player.velX -= FixedMath.toFixed(1);

                    if (this.player.targetVelX > this.player.velX) {
                        this.player.velX = this.player.targetVelX;
                    }
                }
            }

            if (this.player.velY != this.player.targetVelY) {
                if (this.player.targetVelY > this.player.velY) {
                    this.player.velY += FixedMath.toFixed(1);

                    if (this.player.targetVelY < this.player.velY) {
                        this.player.velY = this.player.targetVelY;
                    }
                } else {
                    this.player.velY -= FixedMath.toFixed(1);

                    if (this.player.targetVelY > this.player.velY) {
                        this.player.velY = this.player.targetVelY;
                    }
                }
            }

            // A pose change reshapes the hitboxes, so they are tested without moving. A pose
            // closer to 5 is checked against the top edge and y is snapped. A more tilted pose is
            // checked against both side edges and x is snapped.
            if (Math.abs(this.player.prevPose - 5) != Math.abs(this.player.pose - 5)) {
                if (Math.abs(this.player.prevPose - 5) > Math.abs(this.player.pose - 5)) {
                    if (this.checkCollision(1, 0, 0)) {
                        this.player.posY = FixedMath.toFixed(this.wallHitX);
                    }
                } else if (this.checkCollision(0, 0, 0) || this.checkCollision(2, 0, 0)) {
                    this.player.posX = FixedMath.toFixed(this.jumpSpeed);
                }
            }

            this.player.prevPose = this.player.pose;

            // On a right-edge hit, x is snapped and the player bounces back at -5 with no vertical
            // speed. jumpState 2 then stops vertical movement for a few frames. While jumpState is
            // 1, horizontal movement is skipped.
            if (this.player.velX != 0) {
                if (this.player.velX > 0) {
                    if (this.checkCollision(2, this.player.velX, this.player.velY)) {
                        this.player.posX = FixedMath.toFixed(this.jumpSpeed);
                        this.player.velX = FixedMath.toFixed(-5);
                        this.player.velY = 0;
                        this.player.jumpState = 2;
                    } else if (this.player.jumpState != 1) {
                        // At tile size 24 the full velocity applies. Otherwise the step is doubled
                        // and divided by 3, so a velocity of 6 moves 4.
                        if (this.tileSize == 24) {
                            this.player.posX += this.player.velX;
                        } else {
                            this.player.posX += (this.player.velX << 1) / 3;
                        }
                    }
                } else if (this.checkCollision(0, this.player.velX, this.player.velY)) {
                    this.player.posX = FixedMath.toFixed(this.jumpSpeed);
                    this.player.velX = FixedMath.toFixed(5);
                    this.player.velY = 0;
                    this.player.jumpState = 2;
                } else if (this.player.jumpState != 1) {
                    if (this.tileSize == 24) {
                        this.player.posX += this.player.velX;
                    } else {
                        this.player.posX += (this.player.velX << 1) / 3;
                    }
                }
            }

            // Only upward motion is tested against the grid. A top hit snaps y, bounces the player
            // down at +5 with no horizontal speed, and sets jumpState 1. Downward motion applies
            // directly unless jumpState is 2.
            if (this.player.velY != 0) {
                if (this.player.velY < 0) {
                    if (this.checkCollision(1, this.player.velX, this.player.velY)) {
                        this.player.posY = FixedMath.toFixed(this.wallHitX);
                        this.player.velY = FixedMath.toFixed(5);
                        this.player.velX = 0;
                        this.player.jumpState = 1;
                    } else if (this.player.jumpState != 2) {
                        if (this.tileSize == 24) {
                            this.player.posY += this.player.velY;
                        } else {
                            this.player.posY += (this.player.velY << 1) / 3;
                        }
                    }
                } else if (this.player.jumpState != 2) {
                    if (this.tileSize == 24) {
                        this.player.posY += this.player.velY;
                    } else {
                        this.player.posY += (this.player.velY << 1) / 3;
                    }
                }
            }

            // Keeps the player within the map's pixel bounds, as given by viewport entries 4 and
            // 5.
            if (this.player.posX < 0) {
                this.player.posX = 0;
            }

            if (this.player.posY < 0) {
                this.player.posY = 0;
            }

            if (this.player.posX > FixedMath.toFixed(this.viewport[4])) {
                this.player.posX = FixedMath.toFixed(this.viewport[4]);
            }

            if (this.player.posY > FixedMath.toFixed(this.viewport[5])) {
                this.player.posY = FixedMath.toFixed(this.viewport[5]);
            }

            // Collect every type 3 tile in the row just below the player.
            int sweepRow = (FixedMath.toInt(this.player.posY) + 40) / this.tileSize;

            // The sweep row is (y + 40) / tileSize. For example, y 1000 at ts 24 gives row 43.
            // Only the lower map edge needs checking, because y was already clamped to zero or
            // more.
            if (sweepRow <= this.mapLayers[0][0].length - 1) {
                int col = 0;

                while (col < this.mapLayers[0].length) {
                    if (this.mapLayers[1][col][sweepRow] != null && ((TileInfo) this.mapLayers[1][col][sweepRow]).type == 3) {
                        this.mapLayers[1][col][sweepRow] = null;
                        // Type-2 effects are drawn with an extra type-3 frame one tile above them.
                        this.addProjectile(col * this.tileSize + this.tileSize / 2, sweepRow * this.tileSize + this.tileSize / 2, 2);
                        // Each swept pickup costs 50 ticks of the remaining time.
                        this.elapsed += 50;
                    }

                    col++;
                }
            }

            // A bounce state lasts four frames: the timer counts 1..4 and clears the state when it
            // exceeds 3.
            if (this.player.jumpState != 0) {
                this.player.stateTimer++;

                if (this.player.stateTimer > 3) {
                    this.player.stateTimer = 0;
                    this.player.jumpState = 0;
                }
            }

            this.elapsed++;

            // On timeout the score is 0. The break skips the finish check, so the same frame
            // cannot also score.
            if (this.elapsed >= this.totalTime) {
                this.bonus = 0;
                this.engine.phase = 2;
                break;
            }

            // A stopped value of 0 after a turn key returns to 1 on the second following frame.
            if (this.player.stopped == 0) {
                this.player.blinkTimer++;

                if (this.player.blinkTimer > 1) {
                    this.player.blinkTimer = 0;
                    this.player.stopped = 1;
                }
            }

            // The stage is finished once the player's top edge reaches y 1 or less. The score is
            // remaining ticks times 5 plus timeBonus. For example, a limit of 600 with 400 elapsed
            // and a bonus of 100 gives 1100.
            if (FixedMath.toInt(this.player.posY) - this.player.width / 2 <= 1) {
                this.bonus = (this.totalTime - this.elapsed) * 5 + this.timeBonus;
                this.engine.phase = 2;
            }

            break;
        }
        case 2: {
            this.engine.scoreTarget = this.bonus;

            // On stage index 4, the engine's score is replaced by this stage's bonus rather than
            // added to it.
            if (this.engine.currentStage == 4) {
                this.engine.score = 0;
                this.engine.bonusA = this.bonus;
                this.engine.score += this.bonus;
            }

            // A timeout scores 0, so it reaches resultState 1 only when the goal is 0 or less.
            if (this.bonus >= this.goal) {
                this.engine.resultState = 1;
            } else {
                this.engine.resultState = 0;
            }

            // Returns so the camera and animation are not updated after the hand-off.
            this.engine.gotoState(85);
            return;
        }
        }

        // The camera follows the player with the same offsets used in start().
        GraphicsUtil.moveViewport(this.viewport, FixedMath.toInt(this.player.posX) - 120, FixedMath.toInt(this.player.posY) + this.offsetY);

        this.animTick++;

        if (this.animTick > 1) {
            this.animTick = 0;
            this.animFrame++;
        }
    }

    /**
     * Paints the stage: the backdrop layer, then every on-screen tile in
     * layer 1, then the player, the active phase's overlay (start box or
     * header while waiting, projectiles while running), the remaining time
     * readout, and the popup and frames.
     */
    public final void render(Graphics g) {
        // The cached canvas becomes the Graphics supplied for this frame.
        this.canvas = g;

        Graphics graphics = this.canvas;

        // Layer 0 is drawn through the tile buffer. Layer 1 and the sprites are drawn on top of
        // it.
        GraphicsUtil.drawLayer(graphics, this.viewport, this.viewBuffer, 1, this.mapLayers[0]);

        // The visible tile range has a one-tile margin on each side. For example, camera x 100 at
        // ts 24 gives firstCol 100/24 - 1 = 3 and lastCol 3 + 10 + 2 = 15.
        int firstCol = this.getCameraX() / this.tileSize - 1;
        int firstRow = this.getCameraY() / this.tileSize - 1;

        int lastCol = firstCol + 240 / this.tileSize + 2;
        int lastRow = firstRow + 320 / this.tileSize + 2;

        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        // Clamped to the last column and row of the map, so the array access below stays in range.
        if (lastCol > this.viewport[4] / this.tileSize - 1) {
            lastCol = this.viewport[4] / this.tileSize - 1;
        }

        if (lastRow > this.viewport[5] / this.tileSize - 1) {
            lastRow = this.viewport[5] / this.tileSize - 1;
        }

        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (this.mapLayers[1][col][row] != null) {
                    // Tiles are drawn at their centre in screen coordinates, which is their map
                    // position minus the camera.
                    int tileX = col * this.tileSize + (this.tileSize >> 1) - this.getCameraX();
                    int tileY = row * this.tileSize + (this.tileSize >> 1) - this.getCameraY();

                    this.assets.drawTile(graphics, 1, this.mapLayers[1][col][row], this.animFrame, tileX, tileY);
                }
            }
        }


        int playerX = FixedMath.toInt(this.player.posX) - this.getCameraX();
        int playerY = FixedMath.toInt(this.player.posY) - this.getCameraY();

        this.assets.drawTile(graphics, 0, this.player, this.animFrame, playerX, playerY);

        switch (this.engine.phase) {
        case 0: {
            if (this.engine.statsBoxOpen) {
                this.engine.drawStatsBox(graphics);
            } else {
                this.engine.drawHeaderSprite(graphics, this.idleTicks);
            }
            break;
        }
        case 1: {
            int i = 0;

            while (i < this.projectiles.size()) {
                int[] projectile = this.getProjectile(i);

                // Effects store map pixels, so the camera is subtracted here. The effect's frame
                // counter selects its animation frame.
                this.assets.draw(graphics, 3, projectile[3], projectile[2], projectile[0] - this.getCameraX(), projectile[1] - this.getCameraY());

                if (projectile[3] == 2) {
                    this.assets.draw(graphics, 3, 3, projectile[2], projectile[0] - this.getCameraX(), projectile[1] - this.getCameraY() - this.tileSize);
                }

                i++;
            }

            break;
        }
        }


        this.assets.draw(graphics, 36, 0, 0, 0, 320);

        int tens;
        int units;

        // Phase 0 shows the full limit, and later phases show the remaining ticks split by 10. For
        // example, 137 ticks remaining prints "13:7".
        if (this.engine.phase == 0) {
            tens = this.totalTime / 10;
            units = this.totalTime % 10;
        } else {
            tens = (this.totalTime - this.elapsed) / 10;
            units = (this.totalTime - this.elapsed) % 10;
        }

        String time = tens + ":" + units;

        // Right-aligns the readout: 240 minus a metric from asset 11, minus the text width, minus
        // a 10-pixel margin.
        int textX = 240 - this.assets.metric(11, 2, 0, 2) - GraphicsUtil.stringWidth(time) - 10;
        // 16777215 is 0xFFFFFF, which is white.
        int color = 16777215;

        graphics.setColor(color);

        // Places the text baseline area one pixel above a full line height from the bottom: 320 -
        // lineHeight - 4 + 5.
        int textY = 320 - GraphicsUtil.lineHeight() - 4 + 5;

        GraphicsUtil.drawString(graphics, time, textX, textY, 0, -1);

        if (this.engine.phase == 3) {
            this.engine.drawPopup(graphics, 3);
        }

        // Because && binds tighter than ||, this draws frame 2 when the box is closed in phase 0,
        // or in any frame of phase 1.
        if (!this.engine.statsBoxOpen && this.engine.phase == 0 || this.engine.phase == 1) {
            this.engine.drawFrame(graphics, 2, 0, 0);
        }

        if (this.engine.statsBoxOpen) {
            this.engine.drawFrame(graphics, 0, 0, 0);
        }
    }

    /**
     * Camera X in map pixels: the viewport origin minus its offset entry.
     */
    private int getCameraX() {
        return this.viewport[0] - this.viewport[6];
    }

    /**
     * Camera Y in map pixels, the vertical counterpart of getCameraX.
     */
    private int getCameraY() {
        return this.viewport[1] - this.viewport[7];
    }

    /**
     * Tests the player's hitboxes, shifted by {@code moveX/moveY}, against the
     * collision grid (direction 0 = left edge, 1 = top edge, 2 = right edge).
     * On a hit it returns true and stores the position to snap to: the x
     * coordinate in {@code jumpSpeed} for left/right, the y coordinate in
     * {@code wallHitX} for the top.
     */
    private boolean checkCollision(int direction, int moveX, int moveY) {
        int box = 0;

        // Both hitboxes are tested in turn, and the first solid cell found ends the search.
        while (box < 2) {
            switch (direction) {
            case 0:
            case 2: {
                int col;

                // For a side test, only the leading edge column is taken at the moved x. The rows
                // span the hitbox at the current y.
                if (direction == 0) {
                    col = (FixedMath.toInt(this.player.posX + moveX) + this.player.hitboxes[this.player.pose][box][0]) / this.tileSize;
                } else {
                    col = (FixedMath.toInt(this.player.posX + moveX) + this.player.hitboxes[this.player.pose][box][2]) / this.tileSize;
                }

                int top = (FixedMath.toInt(this.player.posY) + this.player.hitboxes[this.player.pose][box][1]) / this.tileSize;
                int bottom = (FixedMath.toInt(this.player.posY) + this.player.hitboxes[this.player.pose][box][3]) / this.tileSize;

                for (int row = top; row <= bottom; row++) {
                    // Cells outside the grid count as free.
                    if (col >= 0 && col < this.collisionGrid.length && row >= 0 && row < this.collisionGrid[0].length && this.collisionGrid[col][row] == 1) {
                        if (direction == 0) {
                            // Snaps so the hitbox's left edge lands on the first pixel to the
                            // right of the solid cell. For example, col 3, ts 24 and left offset
                            // -10 give 4*24 + 10 = 106.
                            this.jumpSpeed = (col + 1) * this.tileSize - this.player.hitboxes[this.player.pose][box][0];
                        } else {
                            // Snaps so the hitbox's right edge lands on the last pixel before the
                            // solid cell: col*ts - 1 - right offset.
                            this.jumpSpeed = col * this.tileSize - 1 - this.player.hitboxes[this.player.pose][box][2];
                        }

                        return true;
                    }
                }

                break;
            }
            case 1: {
                // For the top test, the row is the hitbox's top edge at the moved y. The columns
                // span the hitbox at the current x.
                int row = (FixedMath.toInt(this.player.posY + moveY) + this.player.hitboxes[this.player.pose][box][1]) / this.tileSize;

                int left = (FixedMath.toInt(this.player.posX) + this.player.hitboxes[this.player.pose][box][0]) / this.tileSize;
                int right = (FixedMath.toInt(this.player.posX) + this.player.hitboxes[this.player.pose][box][2]) / this.tileSize;

                for (int col = left; col <= right; col++) {
                    if (row >= 0 && row < this.collisionGrid[0].length && col >= 0 && col < this.collisionGrid.length && this.collisionGrid[col][row] == 1) {
                        // Snaps so the hitbox's top edge lands on the first pixel below the solid
                        // cell.
                        this.wallHitX = (row + 1) * this.tileSize - this.player.hitboxes[this.player.pose][box][1];

                        return true;
                    }
                }
            }
            }

            box++;
        }

        return false;
    }

    /**
     * Registers an animated effect of the given type at the given map pixel
     * position with a fresh animation timer so update() can advance and
     * retire it each frame.
     */
    private void addProjectile(int x, int y, int type) {
        int[] projectile;

        (projectile = new int[4])[0] = x;
        projectile[1] = y;
        projectile[2] = 0;
        projectile[3] = type;

        this.projectiles.addElement(projectile);
    }

    /** Typed accessor for the projectile list; returns
        {@code [x, y, timer, type]} for the entry at the given index. */
    private int[] getProjectile(int index) {
        // The cast relies on addProjectile being the only code that fills the list, and it only
        // adds int arrays.
        return (int[]) this.projectiles.elementAt(index);
    }
}
