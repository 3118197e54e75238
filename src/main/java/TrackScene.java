/*
 * Runs one stage of a 3D flight along a bending path. load() reads the stage's segment and chunk
 * tables from the sprite bank and builds a wrapping background tile grid; update() advances the
 * run on each call, handleInput() reacts to the host's key, and render(Graphics) draws a 240x320
 * frame. The host's phase field sequences everything: 0 is the intro (stats box, then a
 * countdown), 1 the live run, 2 hands the score to the host, and 3 shows a popup. The path is a
 * ten-slot ring of points that update() extends as timeAccum grows. Camera, obstacles, shots and
 * particles share one world space, and that space is re-centred on the origin whenever a boost
 * starts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrackScene {

    /**
     * Owning scene. It supplies phase, key input, random numbers, stage data and the popup and HUD
     * helpers, and it receives the result in phase 2.
     */
    private GameScene host;

    /**
     * Sprite bank taken from host.bank. It also serves the numeric tables that load() reads and
     * then releases.
     */
    private SpriteSheet sprites;

    // Player sprite offset, eased towards the current steering direction
    private int[] springOffset;
    /**
     * Vertical pixel shift for the player sprite, computed once in load().
     */
    private int heightOffset;

    /**
     * Trail steps counted on a type-1 segment while no boost runs; reaching 13 starts a boost and
     * resets this to 0.
     */
    private int charge;
    /**
     * Camera orientation: velocity plus the next trail point's angles scaled by s/10. drawTrail
     * rotates by its negation, and only [0] and [1] are written apart from resets.
     */
    private int[] targetPos;

    /**
     * Running sum of the per-frame changes of targetPos; render turns it into the background tile
     * scroll through angleToPixels.
     */
    private int[] scroll;
    /**
     * Orientation summed from the angles of each trail point the camera has reached; this is the
     * base of targetPos.
     */
    private int[] velocity;
    /**
     * Total bend of the path. Each new trail step adds the current segment's two angles, and new
     * points are laid out along it.
     */
    private int[] drift;
    private int projectionDistance;
    /**
     * Half the tile grid's width in pixels, in fixed point.
     */
    private int mapRadius;

    private int zoomScale;

    /**
     * Background grid indexed [row][col]. Each cell holds x jitter, y jitter and a tile kind in
     * 0..4, 5..8 or 9..10, and each range is drawn from a different sprite group.
     */
    private byte[][][] tiles;
    /**
     * Pixel shifts that centre the tile grid on the screen.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Player banking pose 0..4, where 2 is level. It eases one step per frame toward the steering
     * change.
     */
    private int tilt;

    /**
     * Camera position, linearly interpolated between trail[trailHead] and the point after it.
     */
    private int[] cameraPos;
    /**
     * Distance travelled, in fixed point; every 10 whole units of it adds one trail step.
     */
    private int timeAccum;
    /**
     * Rows of the stage's segment table. [0] and [1] are angles added per trail step and [2] is
     * how many steps the segment lasts. [3] is a type: 1 builds charge toward a boost, 0 ends a
     * boost, 2 ends the run.
     */
    private int[][] segments;
    /**
     * Ring of 10 path points {x, y, z, angle0, angle1}. trailHead is the point the camera stands
     * on and trailHead - 1 is the farthest ahead.
     */
    private int[][] trail;
    /**
     * One side point per trail slot, 20 units off the path at a random angle, drawn as a 2x2 dot.
     * [3] and [4] keep the angles used.
     */
    private int[][] trailScreen;
    private int trailHead;
    /**
     * Count of trail points created so far, starting at 10. drawTrail uses its parity so the
     * alternating sprite pattern stays attached to the same points as they scroll.
     */
    private int trailTotal;
    /**
     * Steps taken in the current segment; when this reaches the segment's length, segmentIndex
     * moves on.
     */
    private int segmentStep;
    private int segmentIndex;
    /**
     * Forward speed added to timeAccum each frame. It rises by 1024 per frame up to toFixed(6) and
     * falls by 1024 per frame on a type-2 segment.
     */
    private int speed;
    /**
     * 1 while a boost runs, 0 otherwise. During a boost, obstacles spawn from chunks and the fire
     * key launches shots.
     */
    private int boostActive;
    /**
     * Live obstacles {x, y, z, dx, dy, dz}. Each frame they move by their deltas, and they are
     * dropped once the camera reaches their depth.
     */
    private Vector obstacles;
    /**
     * One int[lines][5] per chunk of the stage; each line is {spawn time, item index, x step, y
     * step, depth}.
     */
    private Vector chunks;
    /**
     * Live shots {x, y, z}, fired from the camera and pushed 20 units deeper each frame.
     */
    private Vector shots;
    /**
     * Hit effects {x, y, z, frame, dx, dy, originX, originY, originZ}; the origin copy stays where
     * the obstacle was hit.
     */
    private Vector particles;
    /**
     * Frames since the current chunk started. -1 parks spawning until the next boost sets it back
     * to 0.
     */
    private int spawnTimer;
    /**
     * Next line to spawn within chunk spawnRow. Both indices only move forward and neither is
     * reset when a boost starts.
     */
    private int spawnCol;
    private int spawnRow;
    /**
     * Table 12 row 0; the entry a chunk line names gives that line's angle around the path axis.
     */
    private short[] itemTable;
    /**
     * Banked shots, 0..6; each shot fired uses one.
     */
    private int charges;
    /**
     * Refill progress 0..75 toward the next charge: 5 per frame, so 15 frames to fill and one more
     * frame to bank it.
     */
    private int gaugeFill;

    /**
     * Intro frames counted after the stats box closes; at sprites.count(0x40, 0) the run starts.
     */
    private int idleFrames;
    private int animFrame;

    private int score;
    /**
     * Score needed for resultState 1, read from table 19 by stage.
     */
    private int targetScore;

    private int topBarHeight;

    /**
     * Y where the black bottom band starts: 240 plus half a sprite metric.
     */
    private int bottomBarTop;
    /**
     * Hits since the last obstacle slipped past the camera; each hit scores 20 times this count.
     */
    private int comboCount;
    /**
     * Frames the combo display has shown, 0..4, or -1 when it is hidden.
     */
    private int comboTimer;
    /**
     * Combo count the display shows, captured on each hit from the second one on.
     */
    private int comboPeak;

    /**
     * Only stores references; all run state is built by load(), which has to run before update()
     * or render().
     */
    public TrackScene(GameScene host) {
        this.host = host;
        sprites = this.host.bank;
    }

    public final void load() {
        // Popup 1 is opened here and cleared again in dispose().
        host.openPopup(1);
        int stage = host.stageDifficulty[host.currentStage];
        itemTable = sprites.getTable(12)[0];
        spawnTimer = 0;
        spawnCol = 0;
        spawnRow = 0;
        chunks = new Vector();
        // Table 25 row 0 gives how many chunk tables each stage owns. A stage's chunk tables start
        // at 0x21 after those of all earlier stages, so counts {2, 3, ...} put stage 1's first
        // chunk at 0x23.
        short[] chunkCounts = sprites.getTable(25)[0];
        int firstChunkTable = 0x21;
        for (int idx = 0; idx < stage; ++idx) {
            firstChunkTable += chunkCounts[idx];
        }
        // The first pass sizes each chunk to its table's line count so that setChunkValue has rows
        // to fill.
        for (int j = 0; j < chunkCounts[stage]; ++j) {
            int linesPerChunk = sprites.getTable(firstChunkTable + j).length;
            chunks.addElement(new int[linesPerChunk][5]);
        }
        // Each source line {time, radius, item} becomes {time - 35, item, -r cos a, -r sin a, 6 *
        // time + 50}, where a is the item's table angle. The 35-frame lead matches the 35
        // per-frame steps an obstacle takes to glide from its spawn point onto the path axis.
        for (int row = 0; row < chunkCounts[stage]; ++row) {
            for (int lineInChunk = 0; lineInChunk < chunkLength(row); ++lineInChunk) {
                short itemIndex = sprites.getTable(firstChunkTable + row)[lineInChunk][2];
                setChunkValue(row, lineInChunk, 1, itemIndex);
                int angle = FixedMath.scaleSmall(FixedMath.toFixed(itemTable[itemIndex]));
                int radius = FixedMath.toFixed(sprites.getTable(firstChunkTable + row)[lineInChunk][1]);
                setChunkValue(row, lineInChunk, 2, -FixedMath.mulFixed(radius, FixedMath.cosFixed(angle)));
                setChunkValue(row, lineInChunk, 3, -FixedMath.mulFixed(radius, FixedMath.sinFixed(angle)));
                setChunkValue(row, lineInChunk, 0, sprites.getTable(firstChunkTable + row)[lineInChunk][0] - 35);
                setChunkValue(row, lineInChunk, 4,
                        FixedMath.toFixed(6 * sprites.getTable(firstChunkTable + row)[lineInChunk][0] + 50));
            }
        }
        // Chunk tables are released once copied; later code reads only chunks.
        for (int row = 0; row < chunkCounts[stage]; ++row) {
            sprites.releaseTable(firstChunkTable + row);
        }
        springOffset = new int[6];
        // Segment table 0x1a + stage. Columns 0 and 1 become angles through the same
        // toFixed/scaleSmall conversion used for degree values elsewhere; columns 2 and 3 stay
        // raw.
        int segmentTable = stage + 0x1a;
        segments = new int[sprites.getTable(segmentTable).length][4];
        for (int i = 0; i < segments.length; ++i) {
            for (int k = 0; k < 4; ++k) {
                if (k < 2) {
                    segments[i][k] = FixedMath.scaleSmall(FixedMath.toFixed(sprites.getTable(segmentTable)[i][k]));
                } else {
                    segments[i][k] = sprites.getTable(segmentTable)[i][k];
                }
            }
        }
        sprites.releaseTable(segmentTable);
        charge = 0;
        scroll = new int[2];
        targetPos = new int[3];
        velocity = new int[3];
        drift = new int[3];
        // squared half-diagonal of the 240x320 screen
        int diagSquared = 14400 + 25600;
        // Full diagonal: twice the 200-pixel half-diagonal, plus 1, which gives 401 pixels.
        int tileSpan = FixedMath.toInt(FixedMath.sqrt(FixedMath.toFixed(diagSquared)) << 1) + 1;
        int tanSquared = GameScene.square(FixedMath.tanFixed(FixedMath.scaleSmall(FixedMath.toFixed(45))));
        // projection distance so that the half-diagonal spans 45 degrees
        projectionDistance = FixedMath.sqrt(FixedMath.divFixed(FixedMath.toFixed(diagSquared), tanSquared));
        // 401 / 64 + 3 = 9 tiles a side, covering the diagonal with spare tiles to scroll into.
        int gridSize = tileSpan / 64 + 3;
        tiles = new byte[gridSize][gridSize][3];
        // (9 << 6) / 2 = 288 pixels, converted to fixed point.
        mapRadius = FixedMath.toFixed(tiles.length << 6) / 2;
        // Each cell gets jitter from -0x20..0x1f and a kind. One random branch picks 0..4; the
        // other picks 9..10, which keepTilesApart may replace with 5..8.
        for (int row = 0; row < tiles.length; ++row) {
            for (int col = 0; col < tiles[row].length; ++col) {
                tiles[row][col][0] = (byte) host.randomInRange(-0x20, 0x1f);
                tiles[row][col][1] = (byte) host.randomInRange(-0x20, 0x1f);
                if (host.randomInRange(0, 2) < 2) {
                    tiles[row][col][2] = (byte) host.randomInRange(0, 4);
                } else {
                    tiles[row][col][2] = (byte) host.randomInRange(9, 10);
                    if (tiles[row][col][2] == 9 || tiles[row][col][2] == 10) {
                        keepTilesApart(row, col);
                    }
                }
            }
        }
        // Factor angleToPixels multiplies by: mapRadius / 90, so 3.2 in fixed point for a
        // 288-pixel radius.
        zoomScale = mapRadius / 0x5a;
        // Centres the 576-pixel grid: offsetX = 120 - 288 = -168 and offsetY = 160 - 288 = -128.
        offsetX = 120 - FixedMath.toInt(mapRadius);
        offsetY = 160 - FixedMath.toInt(mapRadius);
        cameraPos = new int[3];
        timeAccum = 0;
        // The initial path runs straight ahead, with points at z = 0, 10, ..., 90 and no bend,
        // matching the 10-unit step that update() uses.
        trail = new int[10][5];
        for (int iteration = 0; iteration < 10; ++iteration) {
            trail[iteration][0] = 0;
            trail[iteration][1] = 0;
            trail[iteration][2] = FixedMath.toFixed(iteration * 10);
            trail[iteration][3] = 0;
            trail[iteration][4] = 0;
        }
        trailScreen = new int[10][5];
        for (int row = 0; row < 10; ++row) {
            trailScreen[row][2] = -1;
        }
        // trailHead 0 puts the camera on the z = 0 point; trailTotal below starts at 10 because
        // ten points already exist.
        trailHead = segmentStep = segmentIndex = speed = boostActive = charges = gaugeFill = 0;
        tilt = 2;
        animFrame = 0;
        trailTotal = 0xa;
        score = 0;

        // heightOffset is the screen y, relative to the centre row 160, of a point 10 up and 50
        // ahead after the 20-degree pitch that all world objects get.
        int[] point = new int[] {0, FixedMath.toFixed(10), FixedMath.toFixed(50)};
        int[] angles = new int[3];
        angles[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
        rotateVector(point, angles);
        int projectedY = projectToScreen(point, projectionDistance)[1];
        heightOffset = FixedMath.toInt(projectedY - FixedMath.toFixed(160));
        obstacles = new Vector();
        shots = new Vector();
        particles = new Vector();
        idleFrames = 0;

        // Starts in the intro phase with the stats box open.
        host.phase = 0;

        topBarHeight = sprites.metric(6, 12, 0, 3);

        bottomBarTop = 240 + sprites.metric(7, 2, 0, 3) / 2;

        targetScore = sprites.getTable(19)[0][stage];
        comboCount = 0;
        // -1 keeps the combo display hidden until a second consecutive hit.
        comboTimer = -1;
        comboPeak = 0;
        host.startStage(3);
        host.statsBoxOpen = true;
    }

    // Picks another tile variant (5..8) when a tile of type 9 or 10 lies in the surrounding area.
    private void keepTilesApart(int row, int col) {
        // Scans rows row-3..row+2 and columns col-3..col+2. Cells after this one in fill order
        // still hold kind 0, so only cells filled earlier can trigger the change.
        for (int r = row - 3; r < row + 3; ++r) {
            for (int c = col - 3; c < col + 3; ++c) {
                if (r == row && c == col) continue;

                int rr = r;
                int cc = c;
                // One wrap in each direction is enough because offsets reach at most 3 on a 9-wide
                // grid, so edge cells also see neighbours across the seam.
                if (rr < 0) rr += tiles.length;
                if (rr > tiles.length - 1) rr -= tiles.length;
                if (cc < 0) cc += tiles[0].length;
                if (cc > tiles[0].length - 1) cc -= tiles[0].length;

                if (tiles[rr][cc][2] == 9 || tiles[rr][cc][2] == 10) {
                    // The first match decides: one replacement, then return.
                    tiles[row][col][2] = (byte) host.randomInRange(5, 8);
                    return;
                }
            }
        }
    }

    /**
     * Drops every buffer and collection; load() has to run again before the scene is updated or
     * drawn.
     */
    public final void dispose() {
        host.clearPopup();

        itemTable = null;
        cameraPos = null;
        segments = null;
        scroll = null;
        targetPos = null;
        velocity = null;
        drift = null;
        tiles = null;
        trail = null;
        trailScreen = null;
        springOffset = null;

        if (chunks != null) {
            chunks.removeAllElements();
            chunks = null;
        }
        if (obstacles != null) {
            obstacles.removeAllElements();
            obstacles = null;
        }
        if (shots != null) {
            shots.removeAllElements();
            shots = null;
        }
        if (particles != null) {
            particles.removeAllElements();
            particles = null;
        }
    }

    public final void handleInput() {
        // Reads host.keyAction as already mapped by the host; phase 2 takes no input.
        switch (host.phase) {
        case 0:
            if (host.statsBoxOpen) {
                int key = host.keyAction;
                // Keys 7, 1 and 15 close the stats box; key 2 pauses only after the box is closed.
                if (key == 7 || key == 1 || key == 15) {
                    host.statsBoxOpen = false;
                }
            } else if (host.keyAction == 2) {
                host.pausePopupPlay();
            }
            return;
        case 1:
            switch (host.keyAction) {
            case 2:
                host.pausePopupPlay();
                break;
            case 7:
                // Firing needs a running boost and a banked charge; the shot starts 6 units ahead
                // of the camera.
                if (boostActive == 1 && charges > 0) {
                    int[] shot = new int[] {cameraPos[0], cameraPos[1], cameraPos[2] + FixedMath.toFixed(0x6)};
                    shots.addElement(shot);
                    --charges;
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            return;
        case 3:
            // In the popup phase, keys go to the host's handler for popup 1.
            host.handlePopupKey(1);
            break;
        default:
            break;
        }
    }

    public final void update() {
        switch (host.phase) {
        case 0:
            // The intro counts frames only once the stats box is closed, then switches to the live
            // phase.
            if (!host.statsBoxOpen) {
                ++idleFrames;
                if (idleFrames >= sprites.count(0x40, 0))
                    host.phase = 1;
            }
            return;
        case 1: {
            // The combo display runs for timer values 0..4, which is five frames, then hides.
            if (comboTimer >= 0) {
                ++comboTimer;
                if (comboTimer > 4)
                    comboTimer = -1;
            }
            // Whole trail steps crossed this frame. For example, toInt(timeAccum) going from 27 to
            // 33 gives 3 - 2 = 1 step, leaving s = 3.
            int stepsBefore = FixedMath.toInt(timeAccum) / 10;
            timeAccum += speed;
            int stepsAdvanced = FixedMath.toInt(timeAccum) / 10 - stepsBefore;
            // speed never exceeds toFixed(6), so at most one step is crossed per frame. That keeps
            // loop, which is used as an index without wrapping, within 0..9.
            if (stepsAdvanced > 0) {
                for (int loop = trailHead; loop < trailHead + stepsAdvanced; ++loop) {
                    int newTrailHead = loop + 1;
                    if (newTrailHead >= 10)
                        newTrailHead -= 10;
                    // The point the camera moves onto adds its stored angles to velocity, so
                    // orientation follows the bend.
                    velocity[0] += trail[newTrailHead][4];
                    velocity[1] += trail[newTrailHead][3];

                    // The new point is laid out from the farthest-ahead point, trailHead - 1, and
                    // overwrites the slot the camera has just left.
                    int lastTrailHead = loop - 1;
                    if (lastTrailHead < 0)
                        lastTrailHead += 10;

                    // Angles are read before segmentStep advances, so the step that ends a segment
                    // still uses that segment's angles.
                    int[] segmentAngles = new int[] {segments[segmentIndex][0], segments[segmentIndex][1]};
                    ++segmentStep;
                    if (segmentStep >= segments[segmentIndex][2]) {
                        segmentStep = 0;
                        ++segmentIndex;
                    }

                    // The new point lies 10 units from the farthest point along the updated bend;
                    // drift is then advanced by the same angles.
                    int[] point = offsetVector(trail[lastTrailHead], drift[1] + segmentAngles[0],
                            drift[0] + segmentAngles[1], 10);
                    drift[1] += segmentAngles[0];
                    drift[0] += segmentAngles[1];

                    // The slot gets the position plus the segment's two angles, which velocity
                    // picks up when the camera reaches this slot.
                    for (int i = 0; i < 5; ++i) {
                        if (i < 3)
                            trail[loop][i] = point[i];
                        else
                            trail[loop][i] = segmentAngles[i - 3];
                    }

                    // Side point: a random pitch within 90 degrees either way of the bend and a
                    // yaw of 90 degrees to one side or the other, placed 20 units from the new
                    // point.
                    int pitch = FixedMath.scaleSmall(FixedMath.toFixed(host.randomInRange(-90, 90))) + drift[0];
                    trailScreen[loop][3] = pitch;
                    int yaw = FixedMath.scaleSmall(FixedMath.toFixed(-90)) + drift[1];
                    if (host.randomInRange(0, 1) == 1)
                        yaw = FixedMath.scaleSmall(FixedMath.toFixed(90)) + drift[1];
                    trailScreen[loop][4] = yaw;

                    int[] side = offsetVector(point, yaw, pitch, 20);
                    for (int i = 0; i < 3; ++i)
                        trailScreen[loop][i] = side[i];
                }
                // Advances and wraps the head; trailTotal keeps counting without wrapping.
                trailHead += stepsAdvanced;
                trailTotal += stepsAdvanced;
                if (trailHead >= 10)
                    trailHead -= 10;
            }
            // s is how many tenths of the way the camera is from trailHead to next, 0..9.
            int s = FixedMath.toInt(timeAccum) % 10;

            int next = trailHead + 1;
            if (next >= 10)
                next -= 10;
            // camera interpolates between the current and the next trail point
            for (int j = 0; j < 3; ++j) {
                // With s = 3 the camera sits 3/10 of the way along; the multiply comes before the
                // divide so the fixed-point difference keeps its precision.
                cameraPos[j] = trail[trailHead][j] + (trail[next][j] - trail[trailHead][j]) * s / 10;
            }

            int oldTargetX = targetPos[0];
            int oldTargetY = targetPos[1];
            // Orientation is interpolated the same way. Its change this frame then drives banking,
            // the sprite spring and the background scroll.
            targetPos[0] = velocity[0] + trail[next][4] * s / 10;
            targetPos[1] = velocity[1] + trail[next][3] * s / 10;
            int deltaX = targetPos[0] - oldTargetX;
            int deltaY = targetPos[1] - oldTargetY;

            // With no change, tilt eases one step back toward 2. A change up to 0x11c in size
            // allows 1..3 and a larger one allows 0..4, moving one step per frame either way.
            if (deltaY == 0) {
                if (tilt != 2) {
                    if (tilt > 2)
                        --tilt;
                    else
                        ++tilt;
                }
            } else if (deltaY > 0) {
                ++tilt;
                if (deltaY <= 0x11c) {
                    if (tilt > 3)
                        tilt = 3;
                } else if (tilt > 4) {
                    tilt = 4;
                }
            } else {
                --tilt;
                if (deltaY >= -0x11c) {
                    if (tilt < 1)
                        tilt = 1;
                } else if (tilt < 0) {
                    tilt = 0;
                }
            }

            // Spring targets are the orientation change times 200, with the axes swapped and the y
            // change negated. Each axis moves toward its target by scaleDown and is clamped so it
            // never overshoots.
            int springTargetX = -deltaY * 0xc8;
            int springTargetY = deltaX * 0xc8;
            if (springOffset[0] != springTargetX) {
                if (springOffset[0] > springTargetX) {
                    springOffset[0] -= scaleDown(springOffset[0] - springTargetX);
                    if (springOffset[0] < springTargetX)
                        springOffset[0] = springTargetX;
                } else {
                    springOffset[0] += scaleDown(springTargetX - springOffset[0]);
                    if (springOffset[0] > springTargetX)
                        springOffset[0] = springTargetX;
                }
            }
            if (springOffset[1] != springTargetY) {
                if (springOffset[1] > springTargetY) {
                    springOffset[1] -= scaleDown(springOffset[1] - springTargetY);
                    if (springOffset[1] < springTargetY)
                        springOffset[1] = springTargetY;
                } else {
                    springOffset[1] += scaleDown(springTargetY - springOffset[1]);
                    if (springOffset[1] > springTargetY)
                        springOffset[1] = springTargetY;
                }
            }

            // Accelerates on every segment except type 2.
            if (segments[segmentIndex][3] != 2 && speed < FixedMath.toFixed(6)) {
                speed += 1024;
                if (speed > FixedMath.toFixed(6))
                    speed = FixedMath.toFixed(6);
            }
            // scroll accumulates the orientation changes; render turns it into tile offsets.
            scroll[0] += deltaX;
            scroll[1] += deltaY;
            if (stepsAdvanced > 0) {
                // Charge grows only on frames that add a trail step, so 13 steps on type-1
                // segments start a boost.
                if (segments[segmentIndex][3] == 1 && boostActive == 0 && charge < 0xd) {
                    charge += stepsAdvanced;
                    if (charge >= 0xd) {
                        boostActive = 1;
                        // Re-centres the world. The ten trail points become a straight line at z =
                        // -s, 10 - s, and so on, so the interpolated camera lands at the origin:
                        // for s = 4 the first points are -4 and 6, and the camera is at -4 + 10 *
                        // 4 / 10 = 0.
                        for (int i = 0; i < 10; ++i) {
                            int trailIndex = trailHead + i;
                            if (trailIndex >= 10)
                                trailIndex -= 10;
                            for (int j = 0; j < 5; ++j) {
                                if (j != 2)
                                    trail[trailIndex][j] = 0;
                                else
                                    trail[trailIndex][j] = FixedMath.toFixed(-s + i * 10);
                            }
                            // Side points are moved into the current camera frame, shifted by
                            // -cameraPos and rotated by -targetPos, so they keep their place on
                            // screen once camera and angles are zeroed below.
                            int[] shift = new int[3];
                            int[] rotation = new int[3];
                            shift[0] = -cameraPos[0];
                            shift[1] = -cameraPos[1];
                            shift[2] = -cameraPos[2];
                            for (int j = 0; j < 3; ++j) {
                                rotation[j] = FixedMath.mulFixed(targetPos[j], FixedMath.toFixed(-1));
                            }
                            addVector(trailScreen[trailIndex], shift);
                            rotateVector(trailScreen[trailIndex], rotation);
                        }
                        // Zeroes camera, orientation, bend and charge, and restarts the chunk
                        // spawn timer at 0.
                        for (int i = 0; i < 3; ++i) {
                            cameraPos[i] = 0;
                            targetPos[i] = 0;
                            velocity[i] = 0;
                            drift[i] = 0;
                            spawnTimer = 0;
                            charge = 0;
                        }
                    }
                }
            }

            // Particles step one animation frame and drift by their deltas. They are dropped after
            // the last frame of sprite group 9, and the index steps back so the next element is
            // not skipped.
            int pIndex = 0;
            while (pIndex < particles.size()) {
                int[] particle = getParticle(pIndex);
                ++particle[3];
                particle[0] += particle[4];
                particle[1] += particle[5];
                if (particle[3] > sprites.count(6, 9) - 1) {
                    particles.removeElementAt(pIndex);
                    --pIndex;
                }
                ++pIndex;
            }

            // A shot at most 70 units ahead of the camera is tested against obstacles; any other
            // shot is removed.
            int currentShotIndex = 0;
            while (currentShotIndex < shots.size()) {
                boolean collided = false;
                int[] shot = getShot(currentShotIndex);
                if (shot[2] - cameraPos[2] <= FixedMath.toFixed(70)) {
                    int currentObstacleIndex = 0;
                    while (currentObstacleIndex < obstacles.size()) {
                        int[] obstacle = getObstacle(currentObstacleIndex);
                        // A hit needs the obstacle inside this frame's sweep, from shot z up to
                        // but not including shot z + 20, and within 3 units of x = y = 0. The shot
                        // moves its 20 units only if nothing was hit.
                        if (shot[2] - obstacle[2] > 0
                                || shot[2] + FixedMath.toFixed(20) - obstacle[2] <= 0
                                || FixedMath.sqrt(GameScene.square(obstacle[0]) + GameScene.square(obstacle[1]))
                                        >= FixedMath.toFixed(3)) {
                            ++currentObstacleIndex;
                            continue;
                        }
                        // The particle starts at the obstacle with the obstacle's x and y steps,
                        // and keeps a copy of the hit point.
                        int[] particle = new int[] {obstacle[0], obstacle[1], obstacle[2], 0, obstacle[3],
                                obstacle[4], obstacle[0], obstacle[1], obstacle[2]};
                        particles.addElement(particle);
                        removeObstacle(currentObstacleIndex);
                        collided = true;
                        // Score grows with the combo: the first, second and third hits give 20, 40
                        // and 60. The display starts only from the second hit.
                        ++comboCount;
                        score += 0x14 * comboCount;
                        if (comboCount > 1) {
                            comboTimer = 0;
                            comboPeak = comboCount;
                        }
                        break;
                    }
                    // A shot is used up by at most one obstacle.
                    if (collided) {
                        removeShot(currentShotIndex);
                        --currentShotIndex;
                    } else {
                        shot[2] += FixedMath.toFixed(20);
                    }
                } else {
                    removeShot(currentShotIndex);
                    --currentShotIndex;
                }
                ++currentShotIndex;
            }

            int currentObstacleIndex = 0;
            while (currentObstacleIndex < obstacles.size()) {
                int[] obstacle = getObstacle(currentObstacleIndex);
                // An obstacle that reaches the camera's depth is lost and breaks the combo.
                // Obstacles spawn with a z step of 0, so only the camera's advance brings them
                // closer.
                if (obstacle[2] <= cameraPos[2]) {
                    removeObstacle(currentObstacleIndex);
                    --currentObstacleIndex;
                    comboCount = 0;
                } else {
                    obstacle[0] += obstacle[3];
                    obstacle[1] += obstacle[4];
                    obstacle[2] += obstacle[5];
                }
                ++currentObstacleIndex;
            }

            // Below 6 charges the gauge fills by 5 per frame up to 75. On the frame after it is
            // full, it banks one charge and restarts.
            if (charges < 6) {
                if (gaugeFill >= 0x4b) {
                    ++charges;
                    gaugeFill = 0;
                } else {
                    gaugeFill += 5;
                    if (gaugeFill > 0x4b)
                        gaugeFill = 0x4b;
                }
            }

            if (boostActive == 1) {
                // Spawns the current chunk line once spawnTimer reaches its time. The obstacle
                // starts 35 steps out along its x and y steps, so it reaches the axis 35 frames
                // later, at the line's own time.
                if (spawnTimer >= 0 && spawnTimer >= getChunkValue(spawnRow, spawnCol, 0)) {
                    int depth = getChunkValue(spawnRow, spawnCol, 4);
                    int xOffset = getChunkValue(spawnRow, spawnCol, 2);
                    int yOffset = getChunkValue(spawnRow, spawnCol, 3);
                    int xDist = -xOffset * 35;
                    int yDist = -yOffset * 35;
                    int[] obstacle = new int[] {xDist, yDist, depth, xOffset, yOffset, 0};
                    obstacles.addElement(obstacle);
                    // Finishing a chunk's lines moves on to the next chunk and parks spawnTimer at
                    // -1, so a boost spawns no further than the end of the current chunk.
                    ++spawnCol;
                    if (spawnCol > chunkLength(spawnRow) - 1) {
                        spawnCol = 0;
                        ++spawnRow;
                        spawnTimer = -1;
                    }
                }
                if (spawnTimer >= 0)
                    ++spawnTimer;
                // A type-0 segment ends the boost; a type-2 segment also ends it, below.
                if (segments[segmentIndex][3] == 0)
                    boostActive = 0;
            }
            // On the final segment type, speed drops by 1024 per frame, and phase 2 begins once
            // speed reaches 0.
            if (segments[segmentIndex][3] == 2) {
                boostActive = 0;
                if (speed > 0) {
                    speed -= 1024;
                    if (speed <= 0)
                        host.phase = 2;
                } else {
                    host.phase = 2;
                }
            }
            ++animFrame;
            return;
        }
        case 2:
            // Phase 2 acts in a single call. The score goes to the host and is also added to
            // bonusA on stage 4, and resultState is 1 when targetScore is met, before the switch
            // to state 0x55.
            host.score = score;
            host.scoreTarget = score;
            if (host.currentStage == 4) {
                host.bonusA += score;
                host.bonusB = score;
            }
            if (score >= targetScore)
                host.resultState = 1;
            else
                host.resultState = 0;
            host.gotoState(0x55);
            return;
        default:
            return;
        }
    }

    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        int scrollX = scroll[0];
        int scrollY = scroll[1];

        // Scroll maps to tile pixels with the axes swapped: x comes from scroll[1] and y from
        // -scroll[0].
        int pixelX = angleToPixels(scrollY);
        int pixelY = angleToPixels(-scrollX);
        // firstCol and firstRow pick the tile at the screen origin, brought into 0..8 because %
        // keeps the sign of negative values. tileScreenX/Y is the sub-tile shift: pixelX 70 gives
        // column 1 and shift -6, and pixelX -70 gives column 8 and shift 6.
        int firstCol = pixelX / 64 % tiles.length;
        if (firstCol < 0)
            firstCol += tiles.length;
        int firstRow = pixelY / 64 % tiles.length;
        if (firstRow < 0)
            firstRow += tiles.length;
        int tileScreenX = -pixelX % 64;
        int tileScreenY = -pixelY % 64;

        // the tile map wraps around, so it is drawn in four parts
        for (int tileRow = firstRow; tileRow < tiles.length; ++tileRow) {
            for (int tileCol = firstCol; tileCol < tiles[tileRow].length; ++tileCol) {
                // Each tile is placed 64 pixels per index from firstCol/firstRow, then centred
                // (+32), jittered and shifted by offsetX/Y. projectCoord with yaw 0 returns x or y
                // unchanged.
                int x = tileScreenX + (tileCol - firstCol << 6) + 32 + tiles[tileRow][tileCol][0] + offsetX;
                int y = tileScreenY + (tileRow - firstRow << 6) + 32 + tiles[tileRow][tileCol][1] + offsetY;
                int screenX = projectCoord(0, x, y, true);
                int screenY = projectCoord(0, x, y, false);
                // Kinds 0..4, 5..8 and 9..10 use three sprite groups, with frames numbered from
                // the start of each range.
                if (tiles[tileRow][tileCol][2] < 5) {
                    sprites.draw(g, 6, 10, tiles[tileRow][tileCol][2], screenX, screenY);
                } else if (tiles[tileRow][tileCol][2] < 9) {
                    sprites.draw(g, 6, 11, tiles[tileRow][tileCol][2] - 5, screenX, screenY);
                } else {
                    sprites.draw(g, 6, 14, tiles[tileRow][tileCol][2] - 9, screenX, screenY);
                }
            }
        }
        // Rows before firstRow wrap round to below the others, tiles.length rows further down.
        for (int tileRow = 0; tileRow < firstRow; ++tileRow) {
            for (int tileCol = firstCol; tileCol < tiles[tileRow].length; ++tileCol) {
                int x = tileScreenX + (tileCol - firstCol << 6) + 32 + tiles[tileRow][tileCol][0] + offsetX;
                int y = tileScreenY + (tileRow + tiles.length - firstRow << 6) + 32 + tiles[tileRow][tileCol][1] + offsetY;
                int screenX = projectCoord(0, x, y, true);
                int screenY = projectCoord(0, x, y, false);
                if (tiles[tileRow][tileCol][2] < 5) {
                    sprites.draw(g, 6, 10, tiles[tileRow][tileCol][2], screenX, screenY);
                } else if (tiles[tileRow][tileCol][2] < 9) {
                    sprites.draw(g, 6, 11, tiles[tileRow][tileCol][2] - 5, screenX, screenY);
                } else {
                    sprites.draw(g, 6, 14, tiles[tileRow][tileCol][2] - 9, screenX, screenY);
                }
            }
        }
        // Columns before firstCol wrap round to the right in the same way.
        for (int tileRow = firstRow; tileRow < tiles.length; ++tileRow) {
            for (int tileCol = 0; tileCol < firstCol; ++tileCol) {
                int x = tileScreenX + (tileCol + tiles.length - firstCol << 6) + 32 + tiles[tileRow][tileCol][0] + offsetX;
                int y = tileScreenY + (tileRow - firstRow << 6) + 32 + tiles[tileRow][tileCol][1] + offsetY;
                int screenX = projectCoord(0, x, y, true);
                int screenY = projectCoord(0, x, y, false);
                if (tiles[tileRow][tileCol][2] < 5) {
                    sprites.draw(g, 6, 10, tiles[tileRow][tileCol][2], screenX, screenY);
                } else if (tiles[tileRow][tileCol][2] < 9) {
                    sprites.draw(g, 6, 11, tiles[tileRow][tileCol][2] - 5, screenX, screenY);
                } else {
                    sprites.draw(g, 6, 14, tiles[tileRow][tileCol][2] - 9, screenX, screenY);
                }
            }
        }
        // Cells before both firstRow and firstCol wrap on both axes.
        for (int tileRow = 0; tileRow < firstRow; ++tileRow) {
            for (int tileCol = 0; tileCol < firstCol; ++tileCol) {
                int x = tileScreenX + (tileCol + tiles.length - firstCol << 6) + 32 + tiles[tileRow][tileCol][0] + offsetX;
                int y = tileScreenY + (tileRow + tiles.length - firstRow << 6) + 32 + tiles[tileRow][tileCol][1] + offsetY;
                int screenX = projectCoord(0, x, y, true);
                int screenY = projectCoord(0, x, y, false);
                if (tiles[tileRow][tileCol][2] < 5) {
                    sprites.draw(g, 6, 10, tiles[tileRow][tileCol][2], screenX, screenY);
                } else if (tiles[tileRow][tileCol][2] < 9) {
                    sprites.draw(g, 6, 11, tiles[tileRow][tileCol][2] - 5, screenX, screenY);
                } else {
                    sprites.draw(g, 6, 14, tiles[tileRow][tileCol][2] - 9, screenX, screenY);
                }
            }
        }

        // The trail is drawn far to near around the other objects: its four farthest points, then
        // obstacles, then the next four, so nearer sprites overlap farther ones.
        drawTrail(g, trail, 0, 0, 4);

        // Shots more than 50 units ahead are drawn now. The index of the first nearer shot is
        // kept, and those shots are drawn after the particles.
        int firstNearShot = drawShotsFrom(g, 0, true);

        // Obstacles get the shared camera offset, the 10-unit lift and the 20-degree pitch, but
        // not the targetPos rotation the trail gets.
        for (int index = 0; index < obstacles.size(); ++index) {
            int[] obstacle = getObstacle(index);
            int[] rel = new int[3];
            int[] rotation = new int[3];
            rel[0] = obstacle[0] - cameraPos[0];
            rel[1] = obstacle[1] - cameraPos[1] + FixedMath.toFixed(10);
            rel[2] = obstacle[2] - cameraPos[2];
            rotation[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
            rotation[1] = 0;
            rotation[2] = 0;
            rotateVector(rel, rotation);
            int[] screenPt = projectToScreen(rel, projectionDistance);
            // Sprite size is 3 units times projectionDistance over depth, clamped to 2..18 and
            // mapped to frames 0..8; size 7 gives frame 2.
            int size = FixedMath.toInt(FixedMath.divFixed(FixedMath.mulFixed(FixedMath.toFixed(3), projectionDistance), rel[2]));
            if (size < 2)
                size = 2;
            else if (size > 18)
                size = 18;
            sprites.draw(g, 6, 8, size / 2 - 1, FixedMath.toInt(screenPt[0]), FixedMath.toInt(screenPt[1]));
        }

        drawTrail(g, trail, 0, 4, 8);

        // Side points are drawn as white 2x2 dots.
        drawTrail(g, trailScreen, 1, 0, 8);

        // Each particle draws its moving sprite (group 9) and the sprite left at the hit point
        // (group 13) with the same frame, each only when it is in front of the camera.
        for (int index = 0; index < particles.size(); ++index) {
            int[] particle = getParticle(index);
            int[] rel = new int[3];
            rel[0] = particle[0] - cameraPos[0];
            rel[1] = particle[1] - cameraPos[1] + FixedMath.toFixed(10);
            rel[2] = particle[2] - cameraPos[2];
            int[] rotation = new int[3];
            rotation[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
            rotation[1] = 0;
            rotation[2] = 0;
            rotateVector(rel, rotation);
            int[] screenPt = projectToScreen(rel, projectionDistance);
            if (rel[2] > 0)
                sprites.draw(g, 6, 9, particle[3], FixedMath.toInt(screenPt[0]), FixedMath.toInt(screenPt[1]));

            rel[0] = particle[6] - cameraPos[0];
            rel[1] = particle[7] - cameraPos[1] + FixedMath.toFixed(10);
            rel[2] = particle[8] - cameraPos[2];
            rotation[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
            rotation[1] = 0;
            rotation[2] = 0;
            rotateVector(rel, rotation);
            int[] originPt = projectToScreen(rel, projectionDistance);
            if (rel[2] > 0)
                sprites.draw(g, 6, 13, particle[3], FixedMath.toInt(originPt[0]), FixedMath.toInt(originPt[1]));
        }

        if (firstNearShot > -1) {
            drawShotsFrom(g, firstNearShot, false);
        }

        // Tilt 0..2 use group 7 directly; 3 and 4 use group 0xc with 4 - tilt, that is 1 and 0.
        if (tilt <= 2) {
            sprites.draw(g, 7, tilt, 0, 120, 240);
        } else {
            sprites.draw(g, 0xc, 4 - tilt, 0, 120, 240);
        }

        // The player sprite sits at the screen centre plus the spring offset, moved by
        // heightOffset.
        int springX = FixedMath.toInt(springOffset[0]);
        int springY = FixedMath.toInt(springOffset[1]);
        sprites.draw(g, 6, 5, animFrame, springX + 120, springY + 160 + heightOffset);

        // Black bands mask the top and bottom HUD areas before the HUD is drawn over them.
        g.setColor(0);
        g.fillRect(0, 0, 240, topBarHeight);
        g.fillRect(0, bottomBarTop, 240, 320 - bottomBarTop);

        int iconSpacing = sprites.metric(6, 3, 0, 2) + 3;
        int gaugeHeight = sprites.metric(6, 0, 0, 3) + 2;

        int centralY = (320 + bottomBarTop) / 2;

        // While fewer than 6 charges are banked, the gauge shows the fill over 72 pixels. The
        // unfilled part is painted black and a marker is drawn at the edge; fill 40 gives 40 * 72
        // / 75 = 38 pixels.
        if (charges < 6) {
            sprites.draw(g, 6, 0, 0, 30, centralY);
            sprites.draw(g, 6, 1, 0, 32, centralY);

            g.setColor(0);

            int slowBoostedGauge = gaugeFill * 72 / 75;
            g.fillRect(slowBoostedGauge + 32, centralY - gaugeHeight / 2, 72 - slowBoostedGauge, gaugeHeight);

            sprites.draw(g, 6, 2, 0, slowBoostedGauge + 32, centralY);
        }

        // Six charge icons, one filled for each banked charge, laid out so the row ends 20 pixels
        // from the right edge.
        for (int health = 0; health < 6; ++health) {
            if (charges > health)
                sprites.draw(g, 6, 3, 0, 240 - iconSpacing * 6 - 20 + health * iconSpacing, centralY);
            else
                sprites.draw(g, 6, 4, 0, 240 - iconSpacing * 6 - 20 + health * iconSpacing, centralY);
        }
        sprites.draw(g, 6, 12, 0, 0, 0);

        // The score is right-aligned 10 pixels from the right edge, in white.
        String myStringId = score + "";
        int textX = 240 - GraphicsUtil.stringWidth(myStringId) - 10;

        g.setColor(16777215);

        GraphicsUtil.drawString(g, myStringId, textX, 1, 0, -1);

        // Phase overlays: the stats box or countdown header in the intro, the combo chart while
        // the combo display runs, and the popup in phase 3.
        switch (host.phase) {
        case 0:
            if (host.statsBoxOpen)
                host.drawStatsBox(g);
            else
                host.drawHeaderSprite(g, idleFrames);
            break;

        case 1:
            if (comboTimer >= 0) {
                host.drawBarChart(g, 190, 160, comboPeak, comboTimer);
            }
            break;

        case 3:
            host.drawPopup(g, 1);
            break;

        default:
            break;
        }

        // && binds before ||, so the frame is drawn in the intro once the stats box is closed and
        // throughout the live phase.
        if (!host.statsBoxOpen && host.phase == 0 || host.phase == 1) {
            host.drawFrame(g, 2, 0, 0);
        }
    }

    /**
     * Spring step: a quarter of the remaining distance, at least one fixed-point unit.
     *
     * @param value remaining distance
     *
     * @return the step to apply
     */
    private static int scaleDown(int value) {
        // 8 units left gives a step of 2; 2 units left gives 0.5, which is raised to 1, and the
        // caller clamps the result to avoid overshoot.
        return (value /= 4) < FixedMath.toFixed(1) ? FixedMath.toFixed(1) : value;
    }

    /**
     * Computes a position offset by polar coordinates from a base point.
     *
     * @param base   base 3D position
     * @param yaw    azimuth angle parameter
     * @param pitch  inclination angle parameter
     * @param radius radial distance parameter
     *
     * @return the resulting offset 3D position
     */
    private static int[] offsetVector(int[] base, int yaw, int pitch, int radius) {
        // Spherical offset. Pitch moves y by -radius * sin, and the horizontal part radius * cos
        // is split between x (sin yaw) and z (cos yaw); radius arrives in whole units and is
        // converted here.
        int[] result = new int[3];
        radius = FixedMath.toFixed(radius);
        int sinPitch = FixedMath.sinFixed(pitch);
        result[1] = base[1] - FixedMath.mulFixed(radius, sinPitch);
        int horizontalDist = FixedMath.mulFixed(radius, FixedMath.cosFixed(pitch));
        int sinYaw = FixedMath.sinFixed(yaw);
        int cosYaw = FixedMath.cosFixed(yaw);
        result[0] = base[0] + FixedMath.mulFixed(horizontalDist, sinYaw);
        result[2] = base[2] + FixedMath.mulFixed(horizontalDist, cosYaw);
        return result;
    }

    /**
     * Projects a single coordinate onto screen space.
     *
     * @param yaw        rotation around the screen centre
     * @param x          x coordinate
     * @param y          y coordinate
     * @param horizontal true for horizontal axis, false for vertical
     *
     * @return the projected screen coordinate
     */
    private int projectCoord(int yaw, int x, int y, boolean horizontal) {
        // With yaw 0, which render always passes, the coordinate comes back unchanged; any other
        // yaw rotates it about the screen centre (120, 160).
        if (yaw == 0)
            return horizontal ? x : y;

        if (horizontal) {
            int cos = FixedMath.cosFixed(yaw);
            int sin = FixedMath.sinFixed(yaw);
            return 120 + FixedMath.toInt(cos * (x - 120) + sin * (y - 160));
        }

        int cos = FixedMath.cosFixed(yaw);
        int sin = FixedMath.sinFixed(yaw);
        return 160 + FixedMath.toInt(cos * (y - 160) - sin * (x - 120));
    }

    /**
     * The accumulated angle goes back through scaleLarge and is truncated to whole units before
     * zoomScale is applied, so the background moves in whole-unit steps.
     */
    private int angleToPixels(int angle) {
        int degrees = FixedMath.toInt(FixedMath.scaleLarge(angle));
        return FixedMath.toInt(zoomScale * degrees);
    }

    private static void addVector(int[] target, int[] delta) {
        for (int i = 0; i < 3; i++)
            target[i] = target[i] + delta[i];
    }

    // Rotates the vector in place by the given angles, about the z, y and x axes in that order.
    private static void rotateVector(int[] vector, int[] angles) {
        int[][] axes;
        (axes = new int[3][2])[0][0] = 2;
        axes[0][1] = 1;
        axes[1][0] = 0;
        axes[1][1] = 2;
        axes[2][0] = 1;
        axes[2][1] = 0;

        for (int axis = 2; axis >= 0; --axis)
            if (angles[axis] != 0) {
                // Both results come from the old components before either is stored.
                int first = FixedMath.mulFixed(vector[axes[axis][0]],
                        FixedMath.cosFixed(angles[axis])) +
                        FixedMath.mulFixed(vector[axes[axis][1]],
                                FixedMath.sinFixed(angles[axis]));
                int second = FixedMath.mulFixed(vector[axes[axis][1]],
                        FixedMath.cosFixed(angles[axis])) -
                        FixedMath.mulFixed(vector[axes[axis][0]],
                                FixedMath.sinFixed(angles[axis]));
                vector[axes[axis][0]] = first;
                vector[axes[axis][1]] = second;
            }
    }

    // Perspective projection of a camera-space point to fixed-point screen coordinates.
    private int[] projectToScreen(int[] point, int distance) {
        // x and y are scaled by distance over depth, then moved to the screen centre (120, 160),
        // all in fixed point; callers convert with toInt.
        int[] result = new int[2];
        int screenX = FixedMath.divFixed(FixedMath.mulFixed(point[0], distance),
                point[2]);
        result[0] = screenX + FixedMath.toFixed(120);
        int screenY = FixedMath.divFixed(FixedMath.mulFixed(point[1], distance),
                point[2]);
        result[1] = screenY + FixedMath.toFixed(160);
        return result;
    }

    private int[] getObstacle(int index) {
        return (int[]) obstacles.elementAt(index);
    }

    private void removeObstacle(int index) {
        obstacles.removeElementAt(index);
    }

    private int[] getShot(int index) {
        return (int[]) shots.elementAt(index);
    }

    private void removeShot(int index) {
        shots.removeElementAt(index);
    }

    private int[] getParticle(int index) {
        return (int[]) particles.elementAt(index);
    }

    private void drawTrail(Graphics g, int[][] points, int mode, int from, int to) {
        for (int i = from; i < to; i++) {
            // Walks back from trailHead - 1, the farthest point, so lower i means farther. Each
            // point is moved into camera space by -cameraPos and -targetPos before the shared lift
            // and pitch.
            int pos = trailHead - 1 - i;
            if (pos < 0)
                pos += 10;

            int[] point = new int[3];
            int[] shift = new int[3];
            int[] rotation = new int[3];
            shift[0] = -cameraPos[0];
            shift[1] = -cameraPos[1];
            shift[2] = -cameraPos[2];

            for (int j = 0; j < 3; j++) {
                point[j] = points[pos][j];
                rotation[j] = FixedMath.mulFixed(targetPos[j], FixedMath.toFixed(-1));
            }

            addVector(point, shift);
            rotateVector(point, rotation);

            // Depth frame: z / 10 - 2, clamped to 0..5; z 45 gives 2.
            int depth = FixedMath.toInt(point[2]) / 10 - 2;
            if (depth < 0)
                depth = 0;
            if (depth > 5)
                depth = 5;

            shift[0] = 0;
            shift[1] = FixedMath.toFixed(10);
            shift[2] = 0;
            rotation[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
            rotation[1] = 0;
            rotation[2] = 0;

            addVector(point, shift);
            rotateVector(point, rotation);

            // Only points in front of the camera are projected and drawn.
            if (point[2] > 0) {
                int[] screenPt = projectToScreen(point, projectionDistance);

                if (mode == 0) {
                    // Mode 0 draws sprite frames from one of two sets of six, chosen by trailTotal
                    // parity; mode 1 draws a white dot.
                    int frameSet = (trailTotal - i) % 2;
                    sprites.draw(g, 6, 7, frameSet * 6 + depth, FixedMath.toInt(screenPt[0]), FixedMath.toInt(screenPt[1]));
                } else {
                    g.setColor(16777215);
                    g.fillRect(FixedMath.toInt(screenPt[0]), FixedMath.toInt(screenPt[1]), 2, 2);
                }
            }
        }
    }

    private int drawShotsFrom(Graphics g, int start, boolean check) {
        // With check set, stops at the first shot within 50 units of the camera and returns its
        // index without drawing it or any later shot. Otherwise every shot from start on is drawn
        // and -1 is returned.
        for (int i = start; i < shots.size(); i++) {
            int shot[] = getShot(i);
            if (check && shot[2] - cameraPos[2] <= FixedMath.toFixed(50))
                return i;

            drawSprite(g, shot, cameraPos);
        }

        return -1;
    }

    private void drawSprite(Graphics g, int[] pos, int[] base) {
        int n[] = new int[3];
        int ptZ;

        n[0] = pos[0] - base[0];
        n[1] = pos[1] - base[1] + FixedMath.toFixed(10);
        n[2] = pos[2] - base[2];

        // Depth frame: (z - 20) / 14, clamped to 0..4 and taken before the pitch rotation; z 50
        // gives 2.
        ptZ = (FixedMath.toInt(n[2]) - 20) / 14;

        int[] rotation = new int[3];
        rotation[0] = FixedMath.scaleSmall(FixedMath.toFixed(20));
        rotation[1] = 0;
        rotation[2] = 0;

        rotateVector(n, rotation);

        int[] screenPt = projectToScreen(n, projectionDistance);

        if (ptZ < 0) ptZ = 0;
        if (ptZ > 4) ptZ = 4;

        sprites.draw(g, 6, 6, ptZ, FixedMath.toInt(screenPt[0]), FixedMath.toInt(screenPt[1]));
    }

    /**
     * chunk is the Vector index; line and field index into that chunk's int[lines][5] array.
     */
    private int chunkLength(int chunk) {
        return ((int[][]) chunks.elementAt(chunk)).length;
    }

    private int getChunkValue(int chunk,
        int line,
        int field) {
        return ((int[][]) chunks.elementAt(chunk))[line][field];
    }

    private void setChunkValue(int chunk,
        int line,
        int field,
        int value) {
        ((int[][]) chunks.elementAt(chunk))[line][field] = value;
    }
}
