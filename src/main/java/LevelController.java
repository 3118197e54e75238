/*
 * Runs one timed key-press stage in which items rise from the bottom of the screen toward target
 * slots, and the player presses the digit key shown on an item's target while the item is within
 * range of it. init builds the start columns and the slot grid from renderer table 0 and loads the
 * stage's spawn rows. Each update tick moves items, tests the pending key against them, keeps a
 * hit streak and score, spawns rows whose tick equals the counter, and ends the stage once
 * everything has spawned and gone. handleState turns key actions into phase changes or a pending
 * key, and paint draws the current phase. game.phase is shared with GameScene (0 intro, 1 play, 2
 * result, 3 popup), init must run before update or paint, and release drops the lists afterward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelController {
    private GameScene game;

    /**
     * Start x for each spawn column, in screen pixels; a spawn row's column 1 indexes it.
     */
    private short[] xPositions;
    /**
     * Target centers as interleaved pairs: slot s has its x at 2*s and its y at 2*s+1.
     */
    private short[] slotPositions;
    /**
     * Ticks counted in the intro after the stats box closes; also used as the header animation
     * frame.
     */
    private int          idleTicks;
    private int tolerance;
    private short[][]     levelData;
    /**
     * Live MotionState items, in spawn order.
     */
    private Vector        items;
    /**
     * Projectile effects started by hits.
     */
    private Vector        sprites;
    /**
     * Next spawn row to read; rows before it have already been turned into items.
     */
    private short         spawnIndex;
    /**
     * Scratch flags for keys 0..9, rebuilt each time a random key is picked.
     */
    private boolean[]     takenKeys;
    /**
     * Scratch flags for the six lanes, rebuilt each time a random lane is picked.
     */
    private boolean[]     takenLanes;
    private SpriteSheet renderer;
    /**
     * Key 0..9 pressed since the last update, or -1; update clears it every tick, so a press is
     * tested only once.
     */
    private int          pendingKey;
    private int          score;
    /**
     * Play tick counter, compared with each row's spawn tick and used as the item animation frame.
     */
    private int          timer;
    private int          targetScore;
    /**
     * Number of consecutive scoring ticks; a miss or an item leaving the screen resets it.
     */
    private int          streak;
    /**
     * Is -1 while no combo flash shows; otherwise it counts 0 to 4 and then switches off, so a
     * flash lasts five ticks.
     */
    private int          flashTimer;
    private int          flashLevel;


    /**
     * Takes the sprite bank from the scene; no stage state exists until init runs.
     */
    public LevelController(GameScene g) {
        game         = g;
        renderer     = game.bank;
    }

    /**
     * Resets all per-stage state for game.currentStage and starts in the intro phase with the
     * stats box open.
     */
    public final void init() {
        game.openPopup(2);

        // The stage's difficulty byte selects the column of tables 8 and 20 and which spawn table
        // is loaded.
        byte stage = game.stageDifficulty[game.currentStage];

        takenKeys  = new boolean[10];
        for(int i=0; i<takenKeys.length; i++) {
            takenKeys[i]  = false;
        }

        takenLanes = new boolean[6];
        for(int i=0; i<takenLanes.length; i++) {
            takenLanes[i] = false;
        }

        pendingKey = -1;

        // Columns are spread evenly from x=0 to the screen width; with 5 columns and W=240 the
        // step is 60, giving 0, 60, 120, 180, 240.
        xPositions = new short[renderer.getTable(0)[0][0]];
        for(int i=0; i<renderer.getTable(0)[0][0]; i++) {
            xPositions[i] = (short)(i*(game.W/(xPositions.length-1)));
        }

        short cols = renderer.getTable(0)[0][2];
        short rows = renderer.getTable(0)[0][3];
        slotPositions = new short[rows*2*cols];
        // Rows are centered across the width: with W=240, a spacing of 40 and 5 rows, (240-200)/2
        // + 20 = 40, so slot x values are 40, 80, ..., 200.
        int y0 = (game.W-renderer.getTable(0)[0][1]*rows)/2 + renderer.getTable(0)[0][1]/2;
        for(int c=0; c<cols; c++) {
            for(int r=0; r<rows; r++) {
                slotPositions[((c*rows+r)<<1)+0] = (short)(y0+r*renderer.getTable(0)[0][1]);
                // Each column c sits a fixed offset up from the bottom edge, one spacing lower for
                // each further column.
                slotPositions[((c*rows+r)<<1)+1] = (short)(game.H-renderer.getTable(0)[0][4]+c*renderer.getTable(0)[0][1]);
            }
        }

        tolerance = renderer.getTable(8)[0][stage];  // hit tolerance around the target, in pixels

        // Spawn rows are read as spawn tick, start column, arrival tick, slot, key rule, lane rule
        // and effect type.
        levelData = renderer.getTable(stage+1);

        items    = new Vector();
        sprites = new Vector();
        spawnIndex   = 0;

        timer     = 0;
        idleTicks        = 0;
        score       = 0;

        // ObjetiveScore threshold for success
        targetScore = renderer.getTable(20)[0][stage];

        //Inicia Idle
        game.phase       = 0;

        streak      = 0;
        flashTimer  = -1;
        flashLevel  = 0;

        game.startStage(4);
        game.statsBoxOpen = true;
    }

    /**
     * Clears the popup opened by init and drops the per-stage arrays and lists; phase 1 update or
     * paint needs init again after this.
     */
    public final void release() {
        game.clearPopup();

        xPositions = null;
        slotPositions  = null;
        levelData         = null;

        if (items != null) {
            items.removeAllElements();
            items = null;
        }

        if (sprites != null) {
            sprites.removeAllElements();
            sprites = null;
        }

        takenKeys  = null;
        takenLanes = null;
    }

    /**
     * Reads game.keyAction for this tick, after clearing repaintFlag.
     */
    public final void handleState() {
        game.repaintFlag       = false;
        switch (game.phase) {
            // Intro
            case 0:
                // While the stats box is open, actions 7, 1 and 15 close it, which starts the
                // intro countdown in update; action 2 pauses only once the box is closed.
                if(game.statsBoxOpen) {
                    switch (game.keyAction) {
                        case 7:
                        case 1:
                        case 15:
                            game.statsBoxOpen = false;
                            break;
                    }
                } else {
                    switch (game.keyAction) {
                        case 2:
                            game.pausePopupPlay();
                            break;
                    }
                }
                break;
            //Tipos de Lane
            case 1:
                switch (game.keyAction) {
                    case 2:
                        game.pausePopupPlay();
                        break;

                    // Actions 10..19 map to keys 0..9; only the last one before the next update
                    // counts.
                    case 10: case 11: case 12: case 13: case 14:
                    case 15: case 16: case 17: case 18: case 19:
                        pendingKey = game.keyAction-10;
                        break;
                }
                break;
            //Interface Final
            case 3:
                game.handlePopupKey(2);
                break;
        }
    }

    /**
     * Advances one tick of the current phase; phase 1 runs effects, hit tests, scoring, spawning
     * and the end check, in that order.
     */
    public final void update() {
        switch (game.phase) {
            // ImagenPresentation
            case 0:
                if (!game.statsBoxOpen) {
                    idleTicks++;
                    // The intro lasts as many ticks as animation 64 frame 0 has frames, then play
                    // starts.
                    if (idleTicks >= renderer.count(64, 0)) {
                        game.phase = 1;
                    }
                }
                break;

            // GameLoop
            case 1:
                if(flashTimer >= 0) {
                    flashTimer++;
                    if (flashTimer > 4) {
                        flashTimer = -1;
                    }
                }

                // Removing at i and stepping i back keeps the element that slides into slot i from
                // being skipped.
                for(int i=0; i<sprites.size(); i++) {
                    Projectile effect = getSprite(i);

                    switch (effect.mode) {
                        // Efecto Sprites routine
                        case 0:
                            effect.timer++;
                            // Mode 0 effects play their animation once and are removed after its
                            // last frame.
                            if (effect.timer > renderer.count(effect.sprite, effect.frame)-1) {
                                removeSprite(i); i--;
                            }
                            break;

                        // Timing cycle
                        case 1:
                            effect.timer++;
                            // Mode 1 effects wait while their timer is negative, then move with
                            // velocity and acceleration until their animation ends.
                            if (effect.timer >= 0) {
                                effect.x  += effect.dx;
                                effect.y  += effect.dy;
                                effect.dx += effect.ddx;
                                effect.dy += effect.ddy;
                                if (effect.timer > renderer.count(effect.sprite, effect.frame)-1) {
                                    removeSprite(i); i--;
                                }
                            }
                            break;
                    }
                }

                //Restrectores y forma del objeto
                int result = 0;
                // Records this tick's key outcome: 0 means nothing tested, 1 only hits, and 2 at
                // least one miss, which outranks any hit.
                for(int i=0; i<items.size(); i++) {
                    // Only items not yet missed that carry the pressed key are tested, so one
                    // press can hit several items sharing a key.
                    if (pendingKey > -1 && pendingKey == getItem(i).key && !getItem(i).active) {
                        // The hit test compares a 5x5 box around the item with a square reaching
                        // tolerance pixels each way from its target center, all in whole pixels.
                        int objectX = (FixedMath.toInt(getItem(i).x));
                        int objectY = (FixedMath.toInt(getItem(i).y));

                        // TargetCenterDefaultPOSX
                        int cx = getSlotCoord(getItem(i).slot, 0);
                        // TargetCenterDefaultPOSY
                        int cy = getSlotCoord(getItem(i).slot, 1);

                        //Hurtbox objects Intersection TRamp
                        if (GameScene.rectsOverlap(
                                objectX-2, objectY-2, objectX+2, objectY+2,
                                cx-tolerance, cy-tolerance, cx+tolerance, cy+tolerance)) {
                            //Expanding Effects on result
                            int levelIndex = getItem(i).row;
                            // Effects start at the item's fixed-point position.
                            int x = getItem(i).x;
                            int y = getItem(i).y;
                            // Effect type -1 picks one of types 0..4 at random; values outside
                            // -1..4 spawn nothing.
                            switch(levelData[levelIndex][6]) {
                                // Rand board Effect Selector
                                case -1:
                                    //VisualRandom
                                    spawnByType(game.randomInRange(0,4), x, y);
                                    break;

                                //Tipos de Efectos Local Intersection
                                case 0: case 1: case 2: case 3: case 4:
                                    spawnByType(levelData[levelIndex][6], x, y);
                                    break;
                            }

                            //Actualiza Score and borrar resultado
                            removeItem(i); i--;
                            // A hit item is already removed, so the move below is skipped; a miss
                            // recorded earlier this tick keeps result at 2.
                            if (result != 2) result = 1;
                            continue;
                        } else {
                            // A miss sets active, which hides the item's target and keeps later
                            // presses from testing it, and breaks the streak.
                            result = 2;
                            //Not given Concluded Early
                            getItem(i).active = true;
                            streak = 0;
                        }
                    }

                    // Items keep moving past their target until they leave the screen.
                    getItem(i).x += getItem(i).dx;
                    getItem(i).y += getItem(i).dy;
                    // An item that leaves the left, right or top edge without being hit breaks the
                    // streak.
                    if ((FixedMath.toInt(getItem(i).x) < 0 || FixedMath.toInt(getItem(i).x) > game.W || (FixedMath.toInt(getItem(i).y) < 0))) {
                        removeItem(i); i--;
                        streak = 0;
                    }
                }
                //Actualiza Score
                if (result == 1) {
                    // The award grows with the streak: the first scoring tick gives 20, the second
                    // 40 and the third 60, so three in a row total 120.
                    streak++;
                    score += 20 * streak;
                    // The combo flash starts from the second consecutive scoring tick.
                    if (streak > 1) {
                        flashTimer = 0;
                        flashLevel = streak;
                    }
                }

                //Time between one diferent waves
                for(int i=spawnIndex; i<levelData.length; i++) {
                    // Rows must be sorted by spawn tick: the loop stops at the first row whose
                    // tick is not the current one, so a row whose tick has already passed blocks
                    // every later row.
                    if(levelData[i][0] != timer) {
                        break;
                    }

                    short slot = levelData[i][3];
                    // Items start at their column on the bottom edge, in fixed point.
                    int baseX = getStartCoord(levelData[i][1], 0);
                    int baseY = getStartCoord(levelData[i][1], 1);
                    int targetX = getSlotCoordScaled(slot, 0);
                    int targetY = getSlotCoordScaled(slot, 1);

                    short startTiming = levelData[i][0];
                    short endTiming = levelData[i][2];


                    // Velocity is the distance to the target divided by the travel ticks, so the
                    // item reaches the slot center at its arrival tick; for example, 120 px over
                    // 60 ticks gives 2 px per tick.
                    int dx_fixed_increment = FixedMath.divFixed(targetX - baseX, FixedMath.toFixed(endTiming - startTiming));
                    int dy_fixed_increment = FixedMath.divFixed(targetY - baseY, FixedMath.toFixed(endTiming - startTiming));


                    // Effects on Item position
                    int lane;
                    // Lane rule 0 picks a lane no live item uses; any other value n selects lane
                    // n-1.
                    if(levelData[i][5] == 0) {
                        //InputMovement
                        for(int j=0; j<takenLanes.length; j++) {
                            takenLanes[j] = false;
                        }
                        for(int j=0; j<items.size(); j++) {
                            takenLanes[getItem(j).lane] = true;
                        }
                        lane = game.randomInRange(0, takenLanes.length-1);
                        // The scan steps up from a random lane and stops at lane 5 even if it is
                        // taken, which also ends the scan when all six lanes are busy.
                        while((lane < 5) && (takenLanes[lane])) {
                            lane++;
                            if (lane > takenLanes.length-1) {
                                lane = 0;
                            }
                        }
                    } else {
                        lane = levelData[i][5]-1;
                    }

                    // Random Slot
                    int key;
                    // Key rules of 10 and above are random: 10 means any key 0..9, and other
                    // values give a range by digits, so 37 gives 3..7. Values below 10 are the key
                    // itself.
                    if(levelData[i][4] >= 10) {
                        //No_Pos
                        for(int j=0; j<takenKeys.length; j++) {
                            takenKeys[j] = false;
                        }
                        int lower = 0;
                        int upper = 0;
                        if (levelData[i][4] == 10) {
                            //AnyPos
                            lower = 0;
                            upper = 9;
                        } else {
                            //Range Slot
                            lower = levelData[i][4]/10;
                            upper = levelData[i][4]%10;
                        }
                        key = 0;
                        boolean matched = false;
                        // Keys of live items are marked taken only up to the first item with the
                        // same arrival tick; that item's key is reused, so a single press can hit
                        // both.
                        for(int j=0; j<items.size(); j++) {
                            //CompareSlot: an item arriving at the same time shares its slot
                            if (levelData[getItem(j).row][2] == levelData[i][2]) {
                                key = getItem(j).key;
                                matched = true;
                                break;
                            }
                            takenKeys[getItem(j).key] = true;
                        }
                        if (!matched) {
                            key = game.randomInRange(lower, upper);
                            //Every key of the range taken: after a round it shares one
                            int tries = 0;
                            // The search steps up from a random key, wrapping from upper back to
                            // lower, and stops after ten steps on whatever key it holds.
                            while((key < 10) && (takenKeys[key]) && (tries++ < takenKeys.length)) {
                                key++;
                                if (key > upper) {
                                    key = lower;
                                }
                            }
                        }
                    } else {
                        //ActualSlot
                        key = levelData[i][4];
                    }

                    // The row index is stored so the item can later look up its arrival tick and
                    // effect type.
                    items.addElement(new MotionState(baseX, baseY, dx_fixed_increment, dy_fixed_increment, slot, lane, levelData[i][6], key, i));

                    spawnIndex++;
                }

                // Cleared after the hit test, so a press affects only this tick.
                pendingKey = -1;

                // Finish condition
                if (spawnIndex >= levelData.length && items.size() == 0 && sprites.size() == 0) {
                    // The stage ends once every row has spawned and no items or effects remain.
                    game.phase = 2;
                }
                // Incremented after spawning, so rows with tick 0 spawn on the first play tick.
                timer++;
                break;

            case 2:
                // The result phase runs once: it passes the score to the scene and switches state.
                game.scoreTarget = score;

                // Stage index 4 also adds this stage's score to the running total.
                if(game.currentStage == 4) {
                    game.score += score;
                    game.bonusD = score;
                }

                // Success means reaching the target score from table 20.
                if(score >= targetScore) {
                    game.resultState = 1;
                } else {
                    game.resultState = 0;
                }
                game.gotoState(85);
                break;

        }
    }

    /**
     * Draws the background, then the phase content, then the overlay and score, so the score stays
     * above items.
     */
    public final void paint(Graphics g) {
        //BackGroundColor
        g.setColor(3);
        g.fillRect(0, 0, game.W, game.H); // Clean Screen
        renderer.draw(g, 31, 0, 0, game.W/2, game.H);
        switch (game.phase) {
            case 0:
                if (game.statsBoxOpen) {
                    game.drawStatsBox(g);
                } else {
                    game.drawHeaderSprite(g, idleTicks);
                }
                break;

            // GameLoop
            case 1:
                //Lane Movement
                for(int i=0; i<items.size(); i++) {
                    MotionState item = getItem(i);

                    // Item sprite ids group six lanes per sign value, starting at 43.
                    int spriteID = 43+item.lane+item.sign*6;
                    renderer.draw(g, spriteID, item.category, timer, FixedMath.toInt(item.x), FixedMath.toInt(item.y));

                    // Restrectores circulo
                    if (!item.active) {
                        // Items not yet missed show their target ring, frame 10+lane, with the key
                        // digit frame drawn over it.
                        renderer.draw(g, 32, 10+item.lane, 0, getSlotCoord(item.slot, 0), getSlotCoord(item.slot, 1));
                        renderer.draw(g, 32, item.key, 0, getSlotCoord(item.slot, 0), getSlotCoord(item.slot, 1));
                    }
                }

                //AnimationEffect
                for(int i=0; i<sprites.size(); i++) {
                    Projectile effect = getSprite(i);

                    switch (effect.mode) {
                        case 0:
                        case 1:
                            // Effects whose timer is negative are still waiting and are not drawn.
                            if (effect.timer >= 0) {
                                renderer.draw(g, effect.sprite, effect.frame, effect.timer, FixedMath.toInt(effect.x), FixedMath.toInt(effect.y));
                            }
                            break;
                    }
                }

                //GraphicAddRESULT
                if(flashTimer >= 0) {
                    game.drawBarChart(g, 190, 160, flashLevel, flashTimer);
                }
                break;
        }

        //PieceMove
        renderer.draw(g, 35, 0, 0, 0, 0);
        String scoreStr = ""+score;
        // The score is right-aligned 10 px from the right edge.
        int sPosX = game.W-GraphicsUtil.stringWidth(scoreStr)-10;
        g.setColor(0xFFFFFF);
        GraphicsUtil.drawString(g, scoreStr, sPosX, 1, 0, -1);

        //MainMenu
        if (game.phase == 3) {
            game.drawPopup(g, 2);
        }

        // The frame is drawn during the intro once the stats box is closed, and throughout play.
        if ((!game.statsBoxOpen && game.phase == 0) || game.phase == 1) {
            game.drawFrame(g, 2, 0, 0);
        }
    }

    //Game Objects
    private void removeItem(int i) {
        items.removeElementAt(i);
    }
    private MotionState getItem(int i) {
        return (MotionState)items.elementAt(i);
    }
    /**
     * Queues an effect at (x, y) that plays the given animation and frame; update removes it once
     * that animation ends.
     */
    private void addSprite(int x, int y, int dx, int dy, int ddx, int ddy, int mode, int timer, int high, int sprite, int frame) {
        sprites.addElement(new Projectile(x, y, 0, 0, 0, 0, 0, 0, 0, sprite, frame));
    }
    private void removeSprite(int i) {
        sprites.removeElementAt(i);
    }
    private Projectile getSprite(int i) {
        return (Projectile)sprites.elementAt(i);
    }

    /**
     * Types 0..2 play animation 55 with the type as its frame, types 3 and 4 layer four animations
     * at the same point with frame 0 or 1, and other types add nothing.
     */
    private void spawnByType(int type, int x, int y) {
        switch (type) {
            case 0: case 1: case 2:
                addSprite(x, y, 0,0,0,0, 0, 0,0, 55, type);
                break;
            case 3:
                addSprite(x, y, 0,0,0,0, 0, 0,0, 56, 0);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 60, 0);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 61, 0);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 62, 0);
                break;
            case 4:
                addSprite(x, y, 0,0,0,0, 0, 0,0, 56, 1);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 60, 1);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 61, 1);
                addSprite(x, y, 0,0,0,0, 0, 0,0, 62, 1);
                break;
        }
    }

    /**
     * Axis 0 gives the column's x, and any other axis gives the bottom edge, both in fixed point.
     */
    private int getStartCoord(int index, int axis) {
        switch (axis) {
            case 0: return FixedMath.toFixed(xPositions[index]);
            default: return FixedMath.toFixed(game.H);
        }
    }

    /**
     * Any nonzero axis reads the y value; results are whole pixels, for drawing and hit tests.
     */
    private int getSlotCoord(int index, int axis) {
        if(axis == 0) {
            axis = 0;
        } else {
            axis = 1;
        }
        return slotPositions[(index<<1)+axis];
    }

    /**
     * Same lookup as getSlotCoord but in fixed point, for the velocity math.
     */
    private int getSlotCoordScaled(int index, int axis) {
        if(axis == 0) {
            axis = 0;
        } else {
            axis = 1;
        }
        return (FixedMath.toFixed(slotPositions [(index<<1)+axis]));
    }
}
