/*
 * Runs one scrolling stage. initLevel loads the tile map, the background layers and the scenery
 * slots from the shared asset bank. update moves the floating score sprites, then acts on the
 * game's phase: a wait before play, the player's movement and pickups, or handing the result back.
 * render draws background strips, scenery, tiles, the player and the HUD, and handleInput turns
 * key actions into phase changes or player modes. All of them share the viewport array and the
 * game's phase field, and they read arrays that only initLevel creates, so it must run first;
 * releaseResources sets those arrays to null again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
   private GameScene    game;
   private SpriteSheet    assets;
   /**
    * One row per background layer; each entry is a scenery frame id, and the row length also
    * stands for an empty gap slot.
    */
   private short[][]      spawnTables;
   /**
    * Y position for each scenery frame id, read at index id - 2, so every id in spawnTables must
    * be at least 2.
    */
   private int[]          laneY;
   /**
    * Same shape as map layer 0, indexed [x][y]; each cell holds a type-2 tile's variant + 1 and 0
    * means no push.
    */
   private byte[][]       collisionGrid;
   /**
    * Map layers from the asset bank; only layer 0 is used, indexed [x][y], with TileInfo or null
    * in each cell.
    */
   private Object[][][]   cells;
   private SegmentData         player;
   /**
    * Built by GraphicsUtil.createViewport; elements 4 and 5 are read as map pixel width and
    * height, and 0 - 6 and 1 - 7 give the camera position.
    */
   private int[]          viewport;
   private int            tileSize;
   private int            groundLimit;
   /**
    * Fixed-point size of the push that a collision cell applies to the player's direction.
    */
   private int            scrollSpeed;
   private int[]          speeds;
   /**
    * Fixed-point distance each background layer has scrolled; the integer part shifts that layer's
    * scenery and strips to the left.
    */
   private int[]          offsets;
   /**
    * [layer][slot] = {x in layer space, y, frame id or -1 for an empty gap}.
    */
   private int[][][]      obstacles;
   /**
    * Each element is an int[5] of {kind, frame, x, y, y step}.
    */
   private Vector         sprites;
   private int            pendingAction;
   /**
    * Low bit of the stage difficulty; 0 selects four layers and sheet 24, 1 selects three layers
    * and sheet 38.
    */
   private int            variant;
   /**
    * Camera X captured before this tick's viewport move, so the difference after the move is this
    * tick's scroll.
    */
   private int            scrollBase;
   private int            score;
   private int            targetScore;
   private int            tileOffsetX;
   private int            tileOffsetY;
   private int            tickCount;
   private int            screenHeight;
   /**
    * Set only when tileSize is 16; otherwise it keeps its earlier value, which is 0 on a new
    * object.
    */
   private int            floorLimit;
   private int            roundCount;
   /**
    * Ticks counted in phase 0 after the stats box closes; it also drives the header sprite.
    */
   private int            idleTicks;

   public LevelMap(GameScene scene) {
      this.game   = scene;
      this.assets = this.game.bank;
   }

   /**
    * Resets the stage and must run before update, render or handleInput, because they read the
    * arrays built here.
    */
   public final void initLevel() {
      this.tileOffsetX = 0;
      this.tileOffsetY = 0;
      this.game.openPopup(0);
      this.scrollSpeed   = 4096;
      this.pendingAction = -1;

      // The difficulty picks the map (layer set 7 + difficulty), the score target column and,
      // through its low bit, the variant.
      byte difficulty = this.game.stageDifficulty[this.game.currentStage];
      // The first entry of table 17 gives the tile size. A size of 16 uses the 320-high limits;
      // any other size uses 187 and 240 and leaves floorLimit as it was.
      this.tileSize = this.assets.getTable(17)[0][0];
      if (this.tileSize == 16) {
         this.groundLimit = 250;
         this.screenHeight = 320;
         this.floorLimit = 40;
      } else {
         this.groundLimit = 187;
         this.screenHeight = 240;
      }
      this.assets.releaseTable(17);
      this.variant = difficulty & 1;

      this.cells = this.assets.getMapLayers(7 + difficulty);
      // Type-3 pickups get an animation phase of 0 or 3 in a checkerboard; x + y & 1 parses as (x
      // + y) & 1, so x=2, y=3 gives 5 & 1 = 1 and sizeY 3.
      for (int x = 0; x < this.cells[0].length; ++x) {
         for (int y = 0; y < this.cells[0][x].length; ++y) {
            if (this.cells[0][x][y] != null && (((TileInfo)this.cells[0][x][y]).type == 3)) {
               ((TileInfo)this.cells[0][x][y]).sizeY = (x + y & 1) * 3;
            }
         }
      }

      // 240x320 screen over a world the size of layer 0 times tileSize in each direction.
      this.viewport = GraphicsUtil.createViewport(0, 0, 240, 320, this.cells[0].length * this.tileSize, this.cells[0][0].length * this.tileSize);

      this.player = new SegmentData(10, this.viewport[5] / 2, this.game);
      // Subtracting 120 and 160, half the screen size, centres the camera on the player's starting
      // position.
      GraphicsUtil.moveViewport(this.viewport, FixedMath.toInt((this.player).posX) - 120, FixedMath.toInt((this.player).posY) - 160);

      if (this.variant == 0) {
         this.offsets = new int[4];
         this.spawnTables = this.assets.getTable(10);

         // Variant 0: 4 parallax layers
         this.laneY = new int[10];
         // Lane Y values scale with tileSize / 16; with a 12-pixel tile, 270 * 12 / 16 = 202.
         // Entry 7 is a fixed 224.
         this.laneY[0] = this.screenHeight;
         this.laneY[1] = this.screenHeight;
         this.laneY[2] = 270 * this.tileSize / 16;
         this.laneY[3] = 270 * this.tileSize / 16;
         this.laneY[4] = 250 * this.tileSize / 16;
         this.laneY[5] = 240 * this.tileSize / 16;
         this.laneY[6] = 240 * this.tileSize / 16;
         this.laneY[7] = 224;
         this.laneY[8] = 205 * this.tileSize / 16;
         this.laneY[9] = 212 * this.tileSize / 16;

         this.speeds = new int[4];
         // Scroll factors relative to the camera: 1/2, 7/10, 4/5 and 5/4, so the last layer moves
         // faster than the camera.
         this.speeds[0] = FixedMath.toFixed(1) / 2;
         this.speeds[1] = FixedMath.toFixed(7) / 10;
         this.speeds[2] = FixedMath.toFixed(4) / 5;
         this.speeds[3] = FixedMath.toFixed(5) / 4;

         // Four layers of three slots, each holding {x, y, id}.
         this.obstacles = new int[4][3][3];
         for (int row = 0; row < this.obstacles.length; ++row) {
            for (int col = 0; col < (this.obstacles[row]).length; ++col) {
               // The result is compared with the row length, which is taken to mean a gap slot.
               // Slot 0 starts at x 0..240, and each later slot sits 120..240 past the one before
               // it. A gap leaves its y at 0.
               int random = this.game.randomInRange(0, this.spawnTables[row].length);
               if (random == this.spawnTables[row].length) {
                  if (col == 0) {
                     this.obstacles[row][col][0] = this.game.randomInRange(0, 240);
                     this.obstacles[row][col][2] = -1;
                  } else {
                     this.obstacles[row][col][0] = this.obstacles[row][col - 1][0] + this.game.randomInRange(120, 240);
                     this.obstacles[row][col][2] = -1;
                  }
               } else {
                  if (col == 0) {
                     this.obstacles[row][col][0] = this.game.randomInRange(0, 240);
                     // The lane index is the frame id minus 2; an id of 0 or 1 would read outside
                     // laneY.
                     this.obstacles[row][col][1] = this.laneY[this.spawnTables[row][random] - 2];
                     this.obstacles[row][col][2] = this.spawnTables[row][random];
                  } else {
                     this.obstacles[row][col][0] = this.obstacles[row][col - 1][0] + this.game.randomInRange(120, 240);
                     this.obstacles[row][col][1] = this.laneY[this.spawnTables[row][random] - 2];
                     this.obstacles[row][col][2] = this.spawnTables[row][random];
                  }
               }
            }
         }
      } else {
         // Same layout as variant 0, with three layers, table 11 and eight lanes.
         this.offsets = new int[3];
         this.spawnTables = this.assets.getTable(11);

         // Variant 1: 3 parallax layers
         this.laneY = new int[8];
         this.laneY[0] = this.screenHeight;
         this.laneY[1] = this.screenHeight;
         this.laneY[2] = 270 * this.tileSize / 16;
         this.laneY[3] = 208 * this.tileSize / 16;
         this.laneY[4] = 187 * this.tileSize / 16;
         this.laneY[5] = 167 * this.tileSize / 16;
         this.laneY[6] = 212 * this.tileSize / 16;
         this.laneY[7] = 200 * this.tileSize / 16;

         this.speeds = new int[3];
         // Factors 2/3, 4/5 and 5/4 of the camera scroll.
         this.speeds[0] = FixedMath.toFixed(2) / 3;
         this.speeds[1] = FixedMath.toFixed(4) / 5;
         this.speeds[2] = FixedMath.toFixed(5) / 4;

         this.obstacles = new int[3][3][3];
         for (int row = 0; row < this.obstacles.length; ++row) {
            for (int col = 0; col < (this.obstacles[row]).length; ++col) {
               int random = this.game.randomInRange(0, this.spawnTables[row].length);
               if (random == this.spawnTables[row].length) {
                  if (col == 0) {
                     this.obstacles[row][col][0] = this.game.randomInRange(0, 240);
                     this.obstacles[row][col][2] = -1;
                  } else {
                     this.obstacles[row][col][0] = this.obstacles[row][col - 1][0] + this.game.randomInRange(120, 240);
                     this.obstacles[row][col][2] = -1;
                  }
               } else {
                  if (col == 0) {
                     this.obstacles[row][col][0] = this.game.randomInRange(0, 240);
                     this.obstacles[row][col][1] = this.laneY[this.spawnTables[row][random] - 2];
                     this.obstacles[row][col][2] = this.spawnTables[row][random];
                  } else {
                     this.obstacles[row][col][0] = this.obstacles[row][col - 1][0] + this.game.randomInRange(120, 240);
                     this.obstacles[row][col][1] = this.laneY[this.spawnTables[row][random] - 2];
                     this.obstacles[row][col][2] = this.spawnTables[row][random];
                  }
               }
            }
         }
      }

      // Each type-2 tile stamps variant + 1 onto its own cell and the cells after it in x, in y
      // and in both. At the last row or column the neighbour index is clamped, so the tile stamps
      // its own cell again. A tile at (3,4) with variant 2 puts 3 into (3,4), (4,4), (3,5) and
      // (4,5); later tiles overwrite earlier stamps.
      this.collisionGrid = new byte[this.cells[0].length][this.cells[0][0].length];
      for (int row = 0; row < this.collisionGrid.length; ++row) {
         for (int col = 0; col < this.collisionGrid[row].length; ++col) {
            if (this.cells[0][row][col] != null && ((TileInfo)this.cells[0][row][col]).type == 2) {
               int nextRow = row + 1;
               int nextCol = col + 1;
               if (nextRow > this.collisionGrid.length - 1) {
                  nextRow = this.collisionGrid.length - 1;
               }

               if (nextCol > this.collisionGrid[row].length - 1) {
                  nextCol = this.collisionGrid[row].length - 1;
               }

               this.collisionGrid[row][col] = (byte)(((TileInfo)this.cells[0][row][col]).variant + 1);
               this.collisionGrid[nextRow][col] = (byte)(((TileInfo)this.cells[0][row][col]).variant + 1);
               this.collisionGrid[row][nextCol] = (byte)(((TileInfo)this.cells[0][row][col]).variant + 1);
               this.collisionGrid[nextRow][nextCol] = (byte)(((TileInfo)this.cells[0][row][col]).variant + 1);
            }
         }
      }

      this.sprites = new Vector();
      this.scrollBase = 0;
      this.score = 0;
      this.tickCount = 0;
      this.game.score = 0;
      // The pass mark comes from row 0 of table 18, at the column for the difficulty.
      this.targetScore = this.assets.getTable(18)[0][difficulty];
      this.idleTicks = 0;
      // Play starts in phase 0 with the stats box shown; handleInput closes it.
      this.game.phase = 0;
      this.game.startStage(2);
      this.game.statsBoxOpen = true;
   }

   /**
    * Drops the references to this stage's data. update and render would fail on these nulls until
    * initLevel runs again. The null check on sprites lets a second call pass.
    */
   public final void releaseResources() {
      if (this.sprites != null) {
         this.sprites.removeAllElements();
         this.sprites = null;
      }

      this.game.clearPopup();
      this.player = null;
      this.viewport = null;
      this.cells = null;
      this.spawnTables = null;
      this.laneY = null;
      this.obstacles = null;
      this.collisionGrid = null;
      this.speeds = null;
      this.offsets = null;
   }

   /**
    * Phase 0: keys 7, 1 or 15 close the stats box, and once it is closed, key 2 pauses. Phase 1:
    * key 2 pauses and keys 5 and 6 set the player mode. Phase 2 ignores keys, and phase 3 passes
    * them to popup 0.
    */
   public final void handleInput() {
      switch (this.game.phase) {
         case 0:
            if (this.game.statsBoxOpen) {
               if (this.game.keyAction == 7 || this.game.keyAction == 1 || this.game.keyAction == 15) {
                  this.game.statsBoxOpen = false;
               }
            } else if (this.game.keyAction == 2) {
               this.game.pausePopupPlay();
            }
            break;
         case 1:
            if (this.game.keyAction == 2) {
               this.game.pausePopupPlay();
            } else {
               switch (this.game.keyAction) {
                  // update sets mode back to 0 after every movement tick, so slow (1) or fast (2)
                  // lasts only for the tick that follows the key.
                  case 5:
                     this.player.mode = 1;
                     this.pendingAction = 5;
                     break;
                  case 6:
                     this.player.mode = 2;
                     this.pendingAction = 6;
               }
            }
            break;
         case 2:
            break;
         case 3:
            this.game.handlePopupKey(0);
            break;
      }
   }

   public final void update() {
      // Kinds other than 4 and 7 fly in an arc. y moves by the step, which starts at -5 and grows
      // by 1, so y changes by -5, -9, -12, -14, -15, -15 and then falls; the sprite is removed
      // once it is 320 below the camera top. Kinds 4 and 7 stay in place and are removed after the
      // last frame of their animation in sheet 26. Using index-- after a removal keeps the next
      // element from being skipped.
      for (int index = 0; index < this.sprites.size(); ++index) {
         int[] sprite = this.spriteAt(index);
         if (sprite[0] != 7 && sprite[0] != 4) {
            ++sprite[1];
            sprite[3] += sprite[4];
            ++sprite[4];
            if (sprite[3] - this.cameraY() > 320) {
               this.removeSprite(index--);
            }
         } else {
            ++sprite[1];
            if (sprite[1] > this.assets.count(26, sprite[0]) - 1) {
               this.removeSprite(index--);
            }
         }
      }

      switch (this.game.phase) {
         case 0:
            if (!this.game.statsBoxOpen) {
               ++this.idleTicks;
               // Play starts once the wait reaches the frame count of sheet 64, entry 0.
               if (this.idleTicks >= this.assets.count(64, 0)) {
                  this.game.phase = 1;
               }
            }
            break;
         case 1: {
            // Directions are cleared each tick, so a push applies only while the player overlaps a
            // stamped cell.
            this.player.dirX = 0;
            this.player.dirY = 0;
            // Tile range covered by the player's bounding box. Integer division truncates toward
            // zero, so -5 / 16 is 0, and the range check below skips any index off the map.
            int firstCol = (FixedMath.toInt(this.player.posX) + this.player.boundLeft) / this.tileSize;
            int lastCol = (FixedMath.toInt(this.player.posX) + this.player.boundRight) / this.tileSize;
            int firstRow = (FixedMath.toInt(this.player.posY) + this.player.boundTop) / this.tileSize;
            int lastRow = (FixedMath.toInt(this.player.posY) + this.player.boundBottom) / this.tileSize;

            for (int y = firstRow; y <= lastRow; ++y) {
               for (int x = firstCol; x <= lastCol; ++x) {
                  if (x >= 0 && x < this.cells[0].length && y >= 0 && y < this.cells[0][0].length) {
                     // Pick up items touched by the player
                     if (this.cells[0][x][y] != null) {
                        // Only type-3 tiles are pickups. The variant sets the points and the popup
                        // kind (4 to 7), and the cell is cleared so each pickup scores once.
                        switch (((TileInfo)this.cells[0][x][y]).type) {
                           case 3:
                              switch (((TileInfo)this.cells[0][x][y]).variant) {
                                 case 0: // -150 pts
                                    this.score -= 150;
                                    this.spawnSprite(x * this.tileSize, y * this.tileSize, 4);
                                    break;
                                 case 1: // +10 pts
                                    this.score += 10;
                                    this.spawnSprite(x * this.tileSize, y * this.tileSize, 5);
                                    break;
                                 case 2: // +30 pts
                                    this.score += 30;
                                    this.spawnSprite(x * this.tileSize, y * this.tileSize, 6);
                                    break;
                                 case 3: // +100 pts
                                    this.score += 100;
                                    this.spawnSprite(x * this.tileSize, y * this.tileSize, 7);
                              }

                              this.cells[0][x][y] = null;
                              break;
                        }

                        // The score never goes below zero: 100 - 150 gives 0.
                        if (this.score < 0) {
                           this.score = 0;
                        }
                     }

                     // Push direction from the collision grid
                     switch (this.collisionGrid[x][y]) {
                        // Grid value v = variant + 1: values 1, 4 and 7 push toward smaller y, 2,
                        // 5 and 8 push toward smaller x, and 3, 6 and 9 push toward larger x. When
                        // several covered cells push on one axis, the last one visited sets the
                        // direction.
                        case 1:
                        case 4:
                        case 7:
                           this.player.dirY = -this.scrollSpeed;
                           break;
                        case 2:
                        case 5:
                        case 8:
                           this.player.dirX = -this.scrollSpeed;
                           break;
                        case 3:
                        case 6:
                        case 9:
                           this.player.dirX = this.scrollSpeed;
                     }
                  }
               }
            }

            // A horizontal push adds twice its size to velX. Without a push, a positive velX loses
            // one unit per tick, and a negative one gains two.
            if (this.player.dirX != 0) {
               this.player.velX += this.player.dirX << 1;
            } else if (this.player.velX != 0) {
               if (this.player.velX > 0) {
                  this.player.velX -= FixedMath.toFixed(1);
                  if (this.player.velX < 0) {
                     this.player.velX = 0;
                  }
               } else {
                  this.player.velX += FixedMath.toFixed(1) << 1;
                  if (this.player.velX > 0) {
                     this.player.velX = 0;
                  }
               }
            }

            if (this.player.dirY != 0) {
               // At or below groundLimit, an upward push first sets velY to -2 units, so the push
               // starts from a small lift instead of from the current velocity.
               if (this.player.posY >= FixedMath.toFixed(this.groundLimit) && this.player.dirY < 0) {
                  this.player.velY = FixedMath.toFixed(-2);
               }

               this.player.velY += this.player.dirY;
            } else if (this.player.velY != 0) {
               if (this.player.velY > 0) {
                  this.player.velY -= FixedMath.toFixed(1);
                  if (this.player.velY < 0) {
                     this.player.velY = 0;
                  }
               } else {
                  this.player.velY += FixedMath.toFixed(1);
                  if (this.player.velY > 0) {
                     this.player.velY = 0;
                  }
               }
            }

            // velX is kept between 0 and 10 units and velY between -10 and 10.
            if (this.player.velX > FixedMath.toFixed(10)) {
               this.player.velX = FixedMath.toFixed(10);
            }

            if (this.player.velX < 0) {
               this.player.velX = 0;
            }

            if (this.player.velY > FixedMath.toFixed(10)) {
               this.player.velY = FixedMath.toFixed(10);
            }

            if (this.player.velY < -FixedMath.toFixed(10)) {
               this.player.velY = -FixedMath.toFixed(10);
            }

            // speedX adds the same forward drift per mode as the posX update below (2, 0 or 5). It
            // selects the pose: exactly 2 gives pose 2, more gives 0, less gives 1. For example,
            // mode 1 with velX 0 gives 0 and pose 1.
            int speedX = 0;
            switch (this.player.mode) {
               case 0:
                  speedX = FixedMath.toInt(this.player.velX) + 2;
                  break;
               case 1:
                  speedX = FixedMath.toInt(this.player.velX);
                  break;
               case 2:
                  speedX = FixedMath.toInt(this.player.velX) + 5;
            }

            // speedY adds the constant 2-unit downward drift. Exactly 2 means level, above 2 means
            // moving toward larger y and below 2 means toward smaller y. Each branch steps facing
            // through its 0..6 states one move per tick; a level player at facing 1 moving toward
            // larger y goes to 5, then 2.
            int speedY = FixedMath.toInt(this.player.velY) + 2;
            if (speedX == 2) {
               this.player.pose = 2;
            } else if (speedX > 2) {
               this.player.pose = 0;
            } else {
               this.player.pose = 1;
            }

            if (speedY == 2) {
               switch (this.player.facing) {
                  case 0:
                     this.player.facing = 3;
                     break;
                  case 1:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     this.player.facing = 1;
                     break;
                  case 2:
                     this.player.facing = 6;
               }
            } else if (speedY > 2) {
               switch (this.player.facing) {
                  case 0:
                     this.player.facing = 3;
                     break;
                  case 1:
                     this.player.facing = 5;
                     break;
                  case 3:
                  case 4:
                     this.player.facing = 1;
                     break;
                  case 5:
                  case 6:
                     this.player.facing = 2;
               }
            } else {
               switch (this.player.facing) {
                  case 1:
                     this.player.facing = 4;
                     break;
                  case 2:
                     this.player.facing = 6;
                     break;
                  case 3:
                  case 4:
                     this.player.facing = 0;
                     break;
                  case 5:
                  case 6:
                     this.player.facing = 1;
               }
            }

            // When tileSize is not 16, the step is scaled to 3/4, so velX 4 units in mode 0 moves
            // (4 + 2) * 3 / 4 = 4.5 units.
            switch (this.player.mode) {
               case 0:
                  if (this.tileSize == 16) {
                     this.player.posX += this.player.velX + FixedMath.toFixed(2);
                  } else {
                     this.player.posX += (this.player.velX + FixedMath.toFixed(2)) * 3 / 4;
                  }
                  break;
               case 1:
                  if (this.tileSize == 16) {
                     this.player.posX += this.player.velX + FixedMath.toFixed(0);
                  } else {
                     this.player.posX += (this.player.velX + FixedMath.toFixed(0)) * 3 / 4;
                  }
                  break;
               case 2:
                  if (this.tileSize == 16) {
                     this.player.posX += this.player.velX + FixedMath.toFixed(5);
                  } else {
                     this.player.posX += (this.player.velX + FixedMath.toFixed(5)) * 3 / 4;
                  }
            }

            if (this.tileSize == 16) {
               this.player.posY += this.player.velY + FixedMath.toFixed(2);
            } else {
               this.player.posY += (this.player.velY + FixedMath.toFixed(2)) * 3 / 4;
            }

            // x is kept between 0 and the map width and y between floorLimit and groundLimit.
            // Hitting floorLimit also stops vertical motion.
            if (this.player.posX < 0) {
               this.player.posX = 0;
            }

            if (this.player.posY < FixedMath.toFixed(this.floorLimit)) {
               this.player.posY = FixedMath.toFixed(this.floorLimit);
               this.player.velY = 0;
            }

            if (this.player.posX > FixedMath.toFixed(this.viewport[4])) {
               this.player.posX = FixedMath.toFixed(this.viewport[4]);
            }

            if (this.player.posY > FixedMath.toFixed(this.groundLimit)) {
               this.player.posY = FixedMath.toFixed(this.groundLimit);
            }

            ++this.player.frame;
            // Clearing the mode here is why the slow and fast keys last a single tick.
            this.player.mode = 0;
            this.scrollBase = this.cameraX();
            int viewX = FixedMath.toInt(this.player.posX) - 120;
            // The camera keeps the player 120 pixels from the left and top, and viewY is capped at
            // screenHeight - 320: 0 for a 320 screen and -80 for a 240 screen.
            int viewY = FixedMath.toInt(this.player.posY) - 120;
            if (viewY > this.screenHeight - 320) {
               viewY = this.screenHeight - 320;
            }

            GraphicsUtil.moveViewport(this.viewport, viewX, viewY);
            if (this.variant == 0) {
               // Each layer advances by the camera scroll times its factor: a 4-pixel scroll at
               // 1/2 adds 2 pixels to layer 0.
               int scrolled = FixedMath.toFixed(this.cameraX() - this.scrollBase);

               for (int layer = 0; layer < 4; ++layer) {
                  if (layer == 0) {
                     this.offsets[0] += FixedMath.mulFixed(scrolled, this.speeds[0]);
                  } else {
                     this.offsets[layer] += FixedMath.mulFixed(scrolled, this.speeds[layer]);
                  }
               }

               for (int layer = 0; layer < this.obstacles.length; ++layer) {
                  for (int slot = 0; slot < this.obstacles[layer].length; ++slot) {
                     // The slot's right edge on screen is its x plus the frame width (metric 2 of
                     // sheet 24), minus the layer offset; a gap counts as zero width.
                     int rightEdge;
                     if (this.obstacles[layer][slot][2] == -1) {
                        rightEdge = this.obstacles[layer][slot][0] - FixedMath.toInt(this.offsets[layer]);
                     } else {
                        rightEdge = this.obstacles[layer][slot][0] + this.assets.metric(24, this.obstacles[layer][slot][2], 0, 2) - FixedMath.toInt(this.offsets[layer]);
                     }

                     // Recycle obstacles that scrolled off the left edge
                     if (rightEdge < 0) {
                        // A slot that has left the screen is placed again after the previous slot,
                        // where slot 0 follows the last slot. It goes 120..240 beyond that slot
                        // plus its width, or becomes a gap. New scenery starts no nearer than the
                        // right screen edge (240 + offset), so it never appears inside the view.
                        int pick = this.game.randomInRange(0, this.spawnTables[layer].length);
                        int prev;
                        if ((prev = slot - 1) < 0) {
                           prev = this.obstacles[layer].length - 1;
                        }

                        if (pick == this.spawnTables[layer].length) {
                           this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.game.randomInRange(120, 240);
                           this.obstacles[layer][slot][2] = -1;
                        } else {
                           if (this.obstacles[layer][prev][2] == -1) {
                              this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.game.randomInRange(120, 240);
                           } else {
                              this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.assets.metric(24, this.obstacles[layer][prev][2], 0, 2) + this.game.randomInRange(120, 240);
                           }

                           if (this.obstacles[layer][slot][0] < 240 + FixedMath.toInt(this.offsets[layer])) {
                              this.obstacles[layer][slot][0] = 240 + FixedMath.toInt(this.offsets[layer]);
                           }

                           this.obstacles[layer][slot][1] = this.laneY[this.spawnTables[layer][pick] - 2];
                           this.obstacles[layer][slot][2] = this.spawnTables[layer][pick];
                        }
                     }
                  }
               }
            } else {
               // Same scroll and recycling as variant 0, with three layers and sheet 38 for frame
               // widths.
               int scrolled = FixedMath.toFixed(this.cameraX() - this.scrollBase);

               for (int layer = 0; layer < 3; ++layer) {
                  this.offsets[layer] += FixedMath.mulFixed(scrolled, this.speeds[layer]);
               }

               for (int layer = 0; layer < this.obstacles.length; ++layer) {
                  for (int slot = 0; slot < this.obstacles[layer].length; ++slot) {
                     int rightEdge;
                     if (this.obstacles[layer][slot][2] == -1) {
                        rightEdge = this.obstacles[layer][slot][0] - FixedMath.toInt(this.offsets[layer]);
                     } else {
                        rightEdge = this.obstacles[layer][slot][0] + this.assets.metric(38, this.obstacles[layer][slot][2], 0, 2) - FixedMath.toInt(this.offsets[layer]);
                     }

                     // Recycle obstacles that scrolled off the left edge
                     if (rightEdge < 0) {
                        int pick = this.game.randomInRange(0, this.spawnTables[layer].length);
                        int prev;
                        if ((prev = slot - 1) < 0) {
                           prev = this.obstacles[layer].length - 1;
                        }

                        if (pick == this.spawnTables[layer].length) {
                           this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.game.randomInRange(120, 240);
                           this.obstacles[layer][slot][2] = -1;
                        } else {
                           if (this.obstacles[layer][prev][2] == -1) {
                              this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.game.randomInRange(120, 240);
                           } else {
                              this.obstacles[layer][slot][0] = this.obstacles[layer][prev][0] + this.assets.metric(38, this.obstacles[layer][prev][2], 0, 2) + this.game.randomInRange(120, 240);
                           }

                           if (this.obstacles[layer][slot][0] < 240 + FixedMath.toInt(this.offsets[layer])) {
                              this.obstacles[layer][slot][0] = 240 + FixedMath.toInt(this.offsets[layer]);
                           }

                           this.obstacles[layer][slot][1] = this.laneY[this.spawnTables[layer][pick] - 2];
                           this.obstacles[layer][slot][2] = this.spawnTables[layer][pick];
                        }
                     }
                  }
               }
            }

            // Reaching the last tile column of the map ends the run.
            if (FixedMath.toInt(this.player.posX) >= this.tileSize * (this.collisionGrid.length - 1)) {
               this.game.phase = 2;
            }

            // The pending action is cleared each tick, and roundCount counts movement ticks.
            this.pendingAction = -1;
            ++this.roundCount;
            break;
         }
         case 2:
            // Publishes the score; stage 4 also adds it to bonusA. resultState is 1 when the score
            // reaches the pass mark. The return skips the tick counter because the state is
            // changing.
            this.game.score = this.score;
            this.game.scoreTarget = this.score;
            if (this.game.currentStage == 4) {
               this.game.bonusA += this.score;
               this.game.bonusC = this.score;
            }

            if (this.score >= this.targetScore) {
               this.game.resultState = 1;
            } else {
               this.game.resultState = 0;
            }

            this.game.gotoState(85);
            return;
      }

      ++this.tickCount;
   }

   public final void render(Graphics g) {
      // Variant 0 scrolls the top strip with layer 0 and the bottom strip with layer 2, while
      // variant 1 uses layers 0 and 1. Taking the offset mod 24 and drawing 11 pieces 24 pixels
      // wide (264 pixels) covers the 240-pixel width after any shift. An offset of 50 gives a
      // shift of 2, so pieces are drawn at -2, 22, ... 238.
      if (this.variant == 0) {
         this.tileOffsetX = FixedMath.toInt(this.offsets[0]);
         this.tileOffsetY = FixedMath.toInt(this.offsets[2]);
         this.tileOffsetX %= 24;
         this.tileOffsetY %= 24;

         for (int index = 0; index < 11; ++index) {
            this.assets.draw(g, 24, 0, 0, -this.tileOffsetX + index * 24, -this.cameraY());
            this.assets.draw(g, 24, 1, 0, -this.tileOffsetY + index * 24, this.screenHeight - this.cameraY());
         }
      } else {
         this.tileOffsetX = FixedMath.toInt(this.offsets[0]);
         this.tileOffsetY = FixedMath.toInt(this.offsets[1]);
         this.tileOffsetX %= 24;
         this.tileOffsetY %= 24;

         for (int index = 0; index < 11; ++index) {
            this.assets.draw(g, 38, 0, 0, -this.tileOffsetX + index * 24, -this.cameraY());
            this.assets.draw(g, 38, 1, 0, -this.tileOffsetY + index * 24, this.screenHeight - this.cameraY());
         }
      }

      // Scenery is drawn in its layer's scrolled space horizontally and in camera space
      // vertically; gap slots are skipped.
      for (int layer = 0; layer < this.obstacles.length; ++layer) {
         for (int slot = 0; slot < this.obstacles[layer].length; ++slot) {
            if (this.obstacles[layer][slot][2] != -1) {
               int drawX = this.obstacles[layer][slot][0] - FixedMath.toInt(this.offsets[layer]);
               int drawY = this.obstacles[layer][slot][1] - this.cameraY();
               if (this.variant == 0) {
                  this.assets.draw(g, 24, this.obstacles[layer][slot][2], 0, drawX, drawY);
               } else {
                  this.assets.draw(g, 38, this.obstacles[layer][slot][2], 0, drawX, drawY);
               }
            }
         }
      }

      // Visible tiles plus a one-tile margin, clamped to the map. With 16-pixel tiles and camera x
      // 100, the columns run from 5 to 5 + 15 + 2 = 22.
      int firstCol = this.cameraX() / this.tileSize - 1;
      int firstRow = this.cameraY() / this.tileSize - 1;
      int lastCol = firstCol + 240 / this.tileSize + 2;
      int lastRow = firstRow + 320 / this.tileSize + 2;
      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      if (lastCol > this.viewport[4] / this.tileSize - 1) {
         lastCol = this.viewport[4] / this.tileSize - 1;
      }

      if (lastRow > this.viewport[5] / this.tileSize - 1) {
         lastRow = this.viewport[5] / this.tileSize - 1;
      }

      for (int y = firstRow; y <= lastRow; ++y) {
         for (int x = firstCol; x <= lastCol; ++x) {
            if (this.cells[0][x][y] != null) {
               // + binds tighter than >>, so (tileSize + tileSize) >> 1 is just tileSize; for
               // example x 3 with 16-pixel tiles gives 48.
               int drawX = x * (this.tileSize + this.tileSize >> 1) - this.cameraX();
               int drawY = y * (this.tileSize + this.tileSize >> 1) - this.cameraY();
               // The frame is tickCount plus the pickup's checkerboard phase, so neighbouring
               // pickups animate out of step.
               this.assets.drawTile(g, 1, this.cells[0][x][y], this.tickCount + ((TileInfo)this.cells[0][x][y]).sizeY, drawX, drawY);
            }
         }
      }

      int playerX = FixedMath.toInt(this.player.posX) - this.cameraX();
      int playerY = FixedMath.toInt(this.player.posY) - this.cameraY();
      // Facings 0, 3 and 4 draw the sheet-28 part behind the body (sheet 4), and facings 1, 2, 5
      // and 6 draw it in front; the pose from sheet 27 goes on top.
      switch (this.player.facing) {
         case 0:
         case 3:
         case 4:
            this.assets.draw(g, 28, this.player.spriteIds[this.player.facing], this.player.frame, playerX, playerY);
            break;
      }

      this.assets.draw(g, 4, 0, this.player.frame, playerX, playerY);
      switch (this.player.facing) {
         case 1:
         case 2:
         case 5:
         case 6:
            this.assets.draw(g, 28, this.player.spriteIds[this.player.facing], this.player.frame, playerX, playerY);
            break;
      }

      this.assets.draw(g, 27, this.player.pose, this.player.frame, playerX, playerY);
      // The score is drawn white (0xFFFFFF), right-aligned 10 pixels from the right screen edge,
      // over the sheet-34 overlay.
      this.assets.draw(g, 34, 0, 0, 0, 0);
      String scoreText = new StringBuffer().append("").append(this.score).toString();
      int textX = 240 - GraphicsUtil.stringWidth(scoreText) - 10;
      g.setColor(16777215);
      GraphicsUtil.drawString(g, scoreText, textX, 1, 0, -1);
      this.renderSprites(g);
      switch (this.game.phase) {
         case 0:
            if (this.game.statsBoxOpen) {
               this.game.drawStatsBox(g);
            } else {
               this.game.drawHeaderSprite(g, this.idleTicks);
            }
            break;
         case 3:
            this.game.drawPopup(g, 0);
            break;
      }

      // && binds tighter than ||, so the frame is drawn in phase 1, or in phase 0 once the stats
      // box is closed.
      if (!this.game.statsBoxOpen && this.game.phase == 0 || this.game.phase == 1) {
         this.game.drawFrame(g, 2, 0, 0);
      }
   }

   /**
    * Camera position is the viewport origin minus element 6; cameraY does the same with elements 1
    * and 7.
    */
   private int cameraX() {
      return this.viewport[0] - this.viewport[6];
   }

   private int cameraY() {
      return this.viewport[1] - this.viewport[7];
   }

   /**
    * Kind 7 starts with a zero step and other kinds with -5, which gives the arc in update; kinds
    * 4 and 7 never apply their step.
    */
   private void spawnSprite(int x, int y, int kind) {
      int[] sprite;
      (sprite = new int[5])[0] = kind;
      sprite[1] = 0;
      sprite[2] = x;
      sprite[3] = y;
      if (kind == 7) {
         sprite[4] = 0;
         this.sprites.addElement(sprite);
      } else {
         sprite[4] = -5;
         this.sprites.addElement(sprite);
      }
   }

   private void removeSprite(int index) {
      this.sprites.removeElementAt(index);
   }

   private int[] spriteAt(int index) {
      return (int[])this.sprites.elementAt(index);
   }

   /**
    * Sprites are stored at a tile's top-left corner and drawn shifted by half a tile, at the
    * tile's centre.
    */
   private void renderSprites(Graphics g) {
      for (int index = 0; index < this.sprites.size(); ++index) {
         int[] sprite = this.spriteAt(index);
         int drawX = sprite[2] - this.cameraX() + (this.tileSize >> 1);
         int drawY = sprite[3] - this.cameraY() + (this.tileSize >> 1);
         this.assets.draw(g, 26, sprite[0], sprite[1], drawX, drawY);
      }
   }
}
