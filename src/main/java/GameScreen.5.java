/*
 * Runs tile-based movement, collision and map scrolling for a game canvas. moveActor and canMoveTo
 * probe one 16-pixel step ahead of an actor, reject non-walkable or off-map tiles, react to
 * special tile codes in mapData, and scan activeObjects for another actor on the target tile,
 * dispatching on that actor's typeIndex. stepActor, moveActorScrolling, shouldScroll and scrollMap
 * then move an actor either on screen or by shifting mapOffsetX/Y. Both checks share facingTile,
 * currentStage, canMove and damageDealt and read the static flags blocked, flagDown, battleActive,
 * flagRight and dialogOpen; the remaining methods switch screen states or release resources.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * BaseCanvas supplies screenWidth and screenHeight, which bound every visibility test, scroll
 * limit and on-screen move below.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
   int scrollX;
   int scrollY;
   int cameraX;
   int cameraY;
   byte[][] tileMap;
   byte[][] collisionLayer;
   /**
    * Passed to setMoving when moveActor or a pushing actor starts another actor moving.
    */
   public int speed = 2;
   public int level = 1;
   public Image[] tileImages;
   public Image backgroundImage;
   /**
    * canMoveUp, active, blinking and canMoveRight are set to true in moveActor when the player
    * reaches the actor of typeIndex 23, 24, 25 or 26 respectively.
    */
   public boolean canMoveUp = true;
   public boolean active = true;
   public boolean blinking = true;
   public boolean canMoveRight = true;
   public int hitPoints = 15;
   public int coinCount = 0;
   /**
    * Reset to 0 whenever the player is stopped by an actor of typeIndex 20.
    */
   public int coins = 0;
   int viewLeft;
   int viewTop;
   int viewRight;
   int viewBottom;
   public int curtainBottom = 0;
   public int curtainTop = 0;
   static Image[] cachedImages;
   Effect primaryEffect;
   Effect secondaryEffect;
   public boolean menuVisible;
   public int selectedOption = 1;
   public int tick;
   public static int menuOffset = 0;
   public static byte lineHeight = 36;
   /**
    * optionLabels[0] is overwritten by updateSoundLabel, which also reads switchLabels[0] and
    * switchLabels[1] as the two sound settings.
    */
   static final String[] optionLabels;
   static final String[] switchLabels;
   /**
    * 12 while a cutscene is shown and 14 while a message is shown; when it is 9,
    * moveActorScrolling leaves animCounter unchanged.
    */
   static byte screenState;
   public static int lastKey;
   public static MidiPlayer currentScene;
   Image background;
   Image bannerFrame;
   Image footerImage;
   Image effectImage;
   Image[] attackFrames;
   Image[] buttonImages = new Image[2];
   Image[][] buttonImages2 = new Image[2][2];
   Image[] characterIcons = new Image[35];
   byte previousState;
   Image cursorImage;
   /**
    * Indexed by activeActor; moveActor treats actors[activeActor] as the player when deciding
    * whether to run interactions.
    */
   static CharacterSprite[] actors;
   /**
    * Only the values 0 and 1 unlock behaviour here: pushing needs 0, and the tutorial actors check
    * for 0 or 1.
    */
   public static int activeActor;
   /**
    * Every collision scan walks this list, and findActorAt and indexOfActor resolve actors by kind
    * or typeIndex through it.
    */
   static ObjectList activeObjects;
   /**
    * Number of consecutive mapData bytes per tile that isWalkableTile checks for a negative value.
    */
   byte collisionDepth = 2;
   /**
    * mapOffsetX and mapOffsetY are the map's scroll offsets in pixels; scrollMap only moves them
    * within 0 and the negative limit set by map size minus screen size, which is why isOnScreen
    * uses their absolute values.
    */
   public static int mapOffsetX;
   public static int mapOffsetY;
   String[] itemNames2;
   /**
    * Read as a 4-byte prefix followed by two bytes per tile, so a tile's first byte lies at tile *
    * 2 + 4; that byte is compared with the special tile codes.
    */
   byte[] mapData;
   /**
    * mapCols also serves as the row stride in tileIndexAt, while the pixel-bound checks assume
    * 16-pixel tiles through the shift by 4.
    */
   int mapCols;
   int mapRows;
   int tileWidth;
   int tileHeight;
   static boolean flagDown;
   static boolean battleActive;
   static boolean flagRight;
   static boolean dialogOpen;
   static boolean messageLoading;
   static boolean blocked;
   int currentStage;
   /**
    * Tile index in front of an actor of kind 0 or 1, or -1 when none has been recorded.
    */
   int facingTile = -1;
   boolean canMove = true;
   int frameCounter;
   byte pushDirection;
   boolean holdingItem = false;
   /**
    * Holds the kind of the actor the player last pushed, so later moves can find it through
    * findActorAt.
    */
   int damageDealt;
   String blankText = new String(" ");
   boolean battleLocked;
   /**
    * Its items[0] entry holds the sound label written by updateSoundLabel.
    */
   GridMenu battleMenu;
   GridMenu infoBox;
   static String[] cutsceneLines;
   String currentStage2;
   int scrollStart = 0;
   int shakeY = 0;
   int messageLine = 0;
   int animSlot;
   int animTimer;
   int animLimit;
   int animIndex;
   /**
    * Wrapped text of the message shown while screenState is 14.
    */
   static String[] creditLines;
   String hintText;
   private static int lastCount;
   private static ObjectList backupList;
   /**
    * Only the value 5 lets moveActor dispatch object interactions for the player.
    */
   public static int gameState;
   /**
    * mapCols2 and mapRowsCount are the column and row that loadLevel walks the actor to.
    */
   public int mapCols2;
   public int mapRowsCount;
   public int moveDirection;
   /**
    * Byte 0 holds the sound setting: 0 selects switchLabels[1], anything else switchLabels[0].
    */
   public static byte[] saveBuffer;
   public boolean gameOver;
   public static Sprite playerSprite;
   public static int elapsedTicks;

   /**
    * Returns true when the actor may step one tile in its direction or when an interaction takes
    * over the step, and false when it is blocked. Kinds 0 and 1 are reset first so that stale
    * facing, hurt and pause states never carry over from an earlier step.
    */
   public final boolean moveActor(CharacterSprite actor) {
      if (actor.kind == 0 || actor.kind == 1) {
         actor.hurt = false;
         facingTile = -1;
         actor.paused = false;
         currentStage = -1;
      }

      canMove = true;
      int tile = 0;
      // The probe point is the actor's footprint origin, later offset by half of power and damage
      // and moved 16 pixels; for example drawX 32, range 0, power 16 moving right probes x = 32 +
      // 16 + 8 = 56, column 3 for 16-pixel tiles.
      int x = actor.drawX + actor.range;
      int y = actor.drawY + actor.homeY;
      int checkX = actor.drawX;
      int checkY = actor.drawY + actor.homeY;
      // Direction 1 moves down (+y), 2 left (-x), 3 up (-y) and 4 right (+x); any other value
      // probes the actor's current tile.
      switch(actor.direction) {
      case 1: {
         int nextY = y + 16;
         checkY += 16;
         tile = this.tileIndexAt(x + actor.power / 2, nextY + actor.damage / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.kind == 0 || actor.kind == 1) {
               // Only player kinds record the blocking tile, so other code can react to what the
               // player faces.
               facingTile = tile;
            }

            canMove = true;
            return false;
         }
         break;
      }
      case 2: {
         int nextX = x - 16;
         checkX -= 16;
         tile = this.tileIndexAt(nextX + actor.power / 2, y + actor.damage / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.kind == 0 || actor.kind == 1) {
               facingTile = tile;
            }

            canMove = true;
            return false;
         }
         break;
      }
      case 3: {
         int nextY = y - 16;
         checkY -= 16;
         tile = this.tileIndexAt(x + actor.power / 2, nextY + actor.damage / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.kind == 0 || actor.kind == 1) {
               facingTile = tile;
            }

            canMove = true;
            return false;
         }
         break;
      }
      case 4: {
         int nextX = x + 16;
         checkX += 16;
         tile = this.tileIndexAt(nextX + actor.power / 2, y + actor.damage / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.kind == 0 || actor.kind == 1) {
               facingTile = tile;
            }

            canMove = true;
            return false;
         }
         break;
      }
      default:
         break;
      }

      // checkX and checkY hold the step's destination; when it lies outside the map's pixel size
      // of mapCols * 16 by mapRows * 16, the move fails without looking at tiles or objects.
      if (checkX >= 0 && checkY >= 0 && checkX < this.mapCols << 4 && checkY < this.mapRows << 4) {
         // Tile codes 61 to 63, 77 to 79 and 93 to 95 count only while the actor is not attacking:
         // a kind 0 or 1 actor with blocked clear is marked dead, set moving and allowed through,
         // and every other actor is refused.
         if (!actor.attacking && (this.mapData[(tile << 1) + 4] == 61 || this.mapData[(tile << 1) + 4] == 62 || this.mapData[(tile << 1) + 4] == 63
               || this.mapData[(tile << 1) + 4] == 77 || this.mapData[(tile << 1) + 4] == 78 || this.mapData[(tile << 1) + 4] == 79
               || this.mapData[(tile << 1) + 4] == 93 || this.mapData[(tile << 1) + 4] == 94 || this.mapData[(tile << 1) + 4] == 95)) {
            if (!blocked && actor.kind <= 1) {
               if (actor.kind == 0 || actor.kind == 1) {
                  actor.dead = true;
                  actor.setMoving(true, this.speed);
               }

               return true;
            }

            return false;
         }

         // Codes 73, 74, 89, 90 and 91 are passable only for kinds 0 and 1 when blocked is clear;
         // they mark the actor hurt for four animation counts, and the code then continues to the
         // object scan below.
         if (this.mapData[(tile << 1) + 4] == 91 || this.mapData[(tile << 1) + 4] == 90 || this.mapData[(tile << 1) + 4] == 89
               || this.mapData[(tile << 1) + 4] == 74 || this.mapData[(tile << 1) + 4] == 73) {
            if (actor.kind != 0 && actor.kind != 1) {
               return false;
            }

            if (blocked) {
               return false;
            }

            actor.hurt = true;
            actor.animCounter = 4;
            // The pose starts as the current direction, which code 91 keeps; code 90 forces pose
            // 3, 89 pose 1, 74 pose 2 and 73 pose 4.
            actor.pose = actor.direction;
            if (this.mapData[(tile << 1) + 4] == 90) {
               actor.pose = 3;
            } else if (this.mapData[(tile << 1) + 4] == 89) {
               actor.pose = 1;
            } else if (this.mapData[(tile << 1) + 4] == 74) {
               actor.pose = 2;
            } else if (this.mapData[(tile << 1) + 4] == 73) {
               actor.pose = 4;
            }
         }

         int free = 1;

         // Scans from the end of the list, so when two actors share the tile the later one decides
         // the outcome.
         for(int index = activeObjects.size - 1; index >= 0; --index) {
            CharacterSprite other;
            // An entry is considered if it is not persistent or sits at index 0 or 1, and either
            // it is another visible actor or the moving actor has typeIndex 15, 16, 17 or 22, in
            // which case even itself and off-screen actors count.
            if ((!(other = (CharacterSprite)activeObjects.get(index)).persistent || index <= 1)
                  && (!other.equals(actor) && this.isOnScreen((CharacterSprite)activeObjects.get(index)) || actor.typeIndex == 15 || actor.typeIndex == 16 || actor.typeIndex == 17 || actor.typeIndex == 22)) {
               // The other actor's own centre tile is used, without a step, to decide whether it
               // occupies the target tile.
               if (tile == this.tileIndexAt(other.range + other.drawX + (other.power >> 1), other.homeY + other.drawY + (other.damage >> 1))) {
                  free = 0;
                  canMove = false;
               }

               // Once a blocker is found every path returns, so the loop never goes on to a second
               // match.
               if (free == 0) {
                  if (actor.equals(actors[activeActor])) {
                     this.currentStage = other.kind;
                     CharacterSprite target;
                     // The blocker is looked up again by its kind; unless gameState is 5 the
                     // player is simply refused at the end of this block.
                     if ((target = this.findActorAt(this.currentStage, 0)) != null && gameState == 5) {
                        if ((target.typeIndex == 28 || target.typeIndex == 29 || target.typeIndex == 30 || target.typeIndex == 31 || target.typeIndex == 32
                              || target.typeIndex == 33) && !blocked) {
                           // typeIndex 28 to 33 maps to group 0 to 5, which is passed on to
                           // animateDoorGroup along with the target's lastState.
                           int group = 0;
                           if (target.typeIndex == 28) {
                              group = 0;
                           } else if (target.typeIndex == 29) {
                              group = 1;
                           } else if (target.typeIndex == 30) {
                              group = 2;
                           } else if (target.typeIndex == 31) {
                              group = 3;
                           } else if (target.typeIndex == 32) {
                              group = 4;
                           } else if (target.typeIndex == 33) {
                              group = 5;
                           }

                           target.mirrorFacing(target.direction);
                           animateDoorGroup(target.lastState, group);
                           return true;
                        }

                        // Tutorial actors 23 to 26 only respond to the matching activeActor while
                        // their altPath is set; each sets one ability flag, restarts the stage and
                        // shows a fixed hint for 1500.
                        if (target.typeIndex == 26 && activeActor == 1 && target.altPath != null) {
                           this.canMoveRight = true;
                           restartStage();
                           showMessage("按数字键3可以使用火咒，看见前边挡路的蜘蛛网了没？试试吧", 1500);
                           return true;
                        }

                        if (target.typeIndex == 25 && activeActor == 1 && target.altPath != null) {
                           this.blinking = true;
                           restartStage();
                           showMessage("按数字键1可以使用变形术，不能把自己变形- -！", 1500);
                           return true;
                        }

                        if (target.typeIndex == 24 && activeActor == 0 && target.altPath != null) {
                           this.active = true;
                           restartStage();
                           showMessage("按数字键3可以使用技能光牙，虽然不具备攻击力但运用得好可以打开远程的机关", 1500);
                           return true;
                        }

                        if (target.typeIndex == 23 && activeActor == 0 && target.altPath != null) {
                           this.canMoveUp = true;
                           restartStage();
                           showMessage("按数字键1可以使用技能土爪，可以破坏掉水晶", 1500);
                           return true;
                        }

                        if (target.typeIndex == 20) {
                           this.coins = 0;
                           actor.paused = true;
                           return true;
                        }

                        // When blocked is set these types fall through to the later checks instead
                        // of letting the player pass.
                        if ((target.typeIndex == 18 || target.typeIndex == 19) && !blocked) {
                           return true;
                        }

                        // Types 15 to 17 start the player moving but still refuse this step; they
                        // have no effect while the player is already moving.
                        if ((target.typeIndex == 15 || target.typeIndex == 16 || target.typeIndex == 17) && !actor.moving) {
                           actor.setMoving(true, this.speed);
                           return false;
                        }

                        // Types 10 to 13 are passable only while the target faces direction 1.
                        if (target.typeIndex == 12 || target.typeIndex == 13) {
                           if (target.direction == 1) {
                              return true;
                           }

                           return false;
                        }

                        if (target.typeIndex == 10 || target.typeIndex == 11) {
                           if (target.direction == 1) {
                              return true;
                           }

                           return false;
                        }

                        if ((target.typeIndex == 7 || target.typeIndex == 8 || target.typeIndex == 14) && !blocked) {
                           if (target.direction == 1) {
                              return true;
                           }

                           if (!actor.moving) {
                              actor.setMoving(true, this.speed);
                           }

                           return false;
                        }

                        // A type 6 target toggles whether the player is hidden; on entering, the
                        // target's kind is stored in actor.level so later moves can find this
                        // actor again.
                        if (target.typeIndex == 6 && !blocked) {
                           target.mirrorFacing(target.direction);
                           if (actor.hidden) {
                              actor.hidden = false;
                              cycleDoorState(target.lastState);
                              return true;
                           }

                           actor.hidden = true;
                           actor.level = target.kind;
                           cycleDoorState(target.lastState);
                           return true;
                        }

                        if (target.typeIndex == 4) {
                           actor.hurt = true;
                           actor.animCounter = 4;
                           actor.pose = target.direction;
                           return true;
                        }

                        // Pushing needs player 0 idle in animState 0 and not attacking. While
                        // blocked it only records pushDirection and damageDealt and returns true;
                        // otherwise the target is turned to the player's direction and, if
                        // canMoveTo accepts its step, damageDealt keeps its kind and the player
                        // enters animState 2.
                        if (target.active && activeActor == 0 && actors[activeActor].animState == 0 && !actors[activeActor].attacking) {
                           if (blocked) {
                              if (target.hidden) {
                                 target.hidden = false;
                                 cycleDoorState(this.findActorAt(target.level, 0).lastState);
                              }

                              actors[activeActor].mirrorFacing(actors[activeActor].direction);
                              this.pushDirection = actors[activeActor].direction;
                              this.damageDealt = this.currentStage;
                              actors[activeActor].mirrorFacing(actors[activeActor].direction);
                              return true;
                           }

                           target.setFacing(actors[activeActor].direction);
                           if (this.canMoveTo(this.findActorAt(this.currentStage, 0))) {
                              this.damageDealt = this.currentStage;
                              actors[activeActor].setAnimState(2);
                           }
                        }
                     }
                  } else if (!actor.equals(actors[activeActor]) && (actor.typeIndex == 15 || actor.typeIndex == 16 || actor.typeIndex == 17 || actor.typeIndex == 22)) {
                     if (other.kind != 0 && other.kind != 1 || other.moving) {
                        if (other.typeIndex == 6 && other.altPath != null) {
                           actor.hidden = true;
                           actor.level = other.kind;
                           cycleDoorState(other.lastState);
                           return true;
                        }
                     } else {
                        other.setMoving(true, this.speed);
                     }
                  }

                  // Any occupant that was not handled above blocks the step.
                  return false;
               }
            }
         }

         // With the tile free, an actor whose typeIndex is not 0 or 1 that was hidden comes out
         // and the actor stored in its level has cycleDoorState called.
         if (actor.typeIndex != 0 && actor.typeIndex != 1) {
            if (actor.hidden) {
               actor.hidden = false;
               cycleDoorState(this.findActorAt(actor.level, 0).lastState);
               return true;
            }
         } else {
            // For typeIndex 0 and 1, a hidden actor comes out when any of the four flags is set;
            // while blocked and holding an item the hidden state passes to the pushed actor; and
            // in animState 3 the pushed actor stored in damageDealt is revealed.
            if (actor.hidden && (flagDown || battleActive || flagRight || dialogOpen)) {
               actor.hidden = false;
               this.findActorAt(actor.level, 0).mirrorFacing(this.findActorAt(actor.level, 0).direction);
               cycleDoorState(this.findActorAt(actor.level, 0).lastState);
            } else if (actor.hidden && blocked && this.holdingItem) {
               actor.hidden = false;
               this.findActorAt(this.damageDealt, 0).hidden = true;
               this.findActorAt(this.damageDealt, 0).level = actor.level;
            } else if (actor.animState == 3 && this.damageDealt > 0 && this.findActorAt(this.damageDealt, 0).hidden && this.findActorAt(this.damageDealt, 0).level > 0) {
               this.findActorAt(this.damageDealt, 0).hidden = false;
               this.findActorAt(actor.level, 0).mirrorFacing(this.findActorAt(actor.level, 0).direction);
               cycleDoorState(this.findActorAt(actor.level, 0).lastState);
            }

            if (actor.dead) {
               actor.dead = false;
            }
         }

         return true;
      } else {
         // Off-map destinations clear currentStage for player kinds and are refused.
         if (actor.kind == 0 || actor.kind == 1) {
            currentStage = -1;
         }

         canMove = true;
         return false;
      }
   }

   /**
    * Same one-step probe as moveActor, used to test whether a pushed actor can move. canMove
    * starts false, facingTile is recorded before the walkability test, all 14 special tile codes
    * block, and only visible actors other than this one count as occupants.
    */
   public final boolean canMoveTo(CharacterSprite actor) {
      if (actor.kind == 0 || actor.kind == 1) {
         facingTile = -1;
      }

      canMove = false;
      int tile = 0;
      int x = actor.drawX + actor.range;
      int y = actor.drawY + actor.homeY;
      int checkX = actor.drawX + actor.range;
      int checkY = actor.drawY + actor.homeY;
      switch(actor.direction) {
      case 1: {
         int nextY = y + 16;
         checkY += 16;
         tile = this.tileIndexAt(x + actor.power / 2, nextY + actor.damage / 2);
         if (actor.kind == 0 || actor.kind == 1) {
            facingTile = tile;
         }

         if (!this.isWalkableTile(tile)) {
            canMove = true;
            return false;
         }
         break;
      }
      case 2: {
         int nextX = x - 16;
         checkX -= 16;
         tile = this.tileIndexAt(nextX + actor.power / 2, y + actor.damage / 2);
         if (actor.kind == 0 || actor.kind == 1) {
            facingTile = tile;
         }

         if (!this.isWalkableTile(tile)) {
            canMove = true;
            return false;
         }
         break;
      }
      case 3: {
         int nextY = y - 16;
         checkY -= 16;
         tile = this.tileIndexAt(x + actor.power / 2, nextY + actor.damage / 2);
         if (actor.kind == 0 || actor.kind == 1) {
            facingTile = tile;
         }

         if (!this.isWalkableTile(tile)) {
            canMove = true;
            return false;
         }
         break;
      }
      case 4: {
         int nextX = x + 16;
         checkX += 16;
         tile = this.tileIndexAt(nextX + actor.power / 2, y + actor.damage / 2);
         if (actor.kind == 0 || actor.kind == 1) {
            facingTile = tile;
         }

         if (!this.isWalkableTile(tile)) {
            canMove = true;
            return false;
         }
         break;
      }
      default:
         break;
      }

      if (checkX >= 0 && checkY >= 0 && checkX < this.mapCols << 4 && checkY < this.mapRows << 4) {
         if (this.mapData[(tile << 1) + 4] != 61 && this.mapData[(tile << 1) + 4] != 62 && this.mapData[(tile << 1) + 4] != 63 && this.mapData[(tile << 1) + 4] != 77 && this.mapData[(tile << 1) + 4] != 78 && this.mapData[(tile << 1) + 4] != 79 && this.mapData[(tile << 1) + 4] != 93 && this.mapData[(tile << 1) + 4] != 94 && this.mapData[(tile << 1) + 4] != 95 && this.mapData[(tile << 1) + 4] != 91 && this.mapData[(tile << 1) + 4] != 90 && this.mapData[(tile << 1) + 4] != 89 && this.mapData[(tile << 1) + 4] != 74 && this.mapData[(tile << 1) + 4] != 73) {
            int free = 1;

            for(int index = activeObjects.size - 1; index >= 0; --index) {
               CharacterSprite other;
               if (!(other = (CharacterSprite)activeObjects.get(index)).equals(actor) && this.isOnScreen((CharacterSprite)activeObjects.get(index))) {
                  if (tile == this.tileIndexAt(other.range + other.drawX + (other.power >> 1), other.homeY + other.drawY + (other.damage >> 1))) {
                     free = 0;
                  }

                  // An occupant of type 28 to 33 starts animateDoorGroup with group typeIndex
                  // minus 28, a type 6 occupant hides the moving actor in it, and any other
                  // occupant blocks.
                  if (free == 0) {
                     CharacterSprite target;
                     if ((target = this.findActorAt(other.kind, 0)) != null) {
                        if ((target.typeIndex == 28 || target.typeIndex == 29 || target.typeIndex == 30 || target.typeIndex == 31 || target.typeIndex == 32
                              || target.typeIndex == 33) && !blocked) {
                           int group = 0;
                           if (target.typeIndex == 28) {
                              group = 0;
                           } else if (target.typeIndex == 29) {
                              group = 1;
                           } else if (target.typeIndex == 30) {
                              group = 2;
                           } else if (target.typeIndex == 31) {
                              group = 3;
                           } else if (target.typeIndex == 32) {
                              group = 4;
                           } else if (target.typeIndex == 33) {
                              group = 5;
                           }

                           target.mirrorFacing(target.direction);
                           animateDoorGroup(target.lastState, group);
                           return true;
                        }

                        if (target.typeIndex == 6) {
                           actor.hidden = true;
                           actor.level = target.kind;
                           cycleDoorState(target.lastState);
                           return true;
                        }
                     }

                     return false;
                  }
               }
            }

            // When a flag is set, a hidden pushed actor comes out and passes its hidden state and
            // level to the player, setting its own level to -1; otherwise a hidden player comes
            // out and the stored actor is cycled.
            if (actor.hidden && (flagDown || battleActive || flagRight || dialogOpen)) {
               actor.hidden = false;
               actors[activeActor].hidden = true;
               actors[activeActor].level = actor.level;
               actor.level = -1;
            } else if (actors[activeActor].hidden && (flagDown || battleActive || flagRight || dialogOpen)) {
               actors[activeActor].hidden = false;
               this.findActorAt(actors[activeActor].level, 0).mirrorFacing(this.findActorAt(actors[activeActor].level, 0).direction);
               cycleDoorState(this.findActorAt(actors[activeActor].level, 0).lastState);
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Needs battleMenu and saveBuffer to be set; the entry is rebuilt on each call, so calling it
    * after the setting changes is enough to refresh the menu.
    */
   public final void updateSoundLabel() {
      String value = switchLabels[0];
      if (saveBuffer[0] == 0) {
         value = switchLabels[1];
      }

      optionLabels[0] = "音效：";
      this.battleMenu.items[0] = new StringBuffer().append(optionLabels[0]).append(value).toString();
   }

   /**
    * Moves only while walking, by moveSpeed pixels in the direction codes used by moveActor, and
    * advances animCounter once per step.
    */
   public final void stepActor(CharacterSprite actor, byte direction) {
      if (actor.walking) {
         switch(direction) {
         case 1:
            actor.drawY += actor.moveSpeed;
            break;
         case 2:
            actor.drawX -= actor.moveSpeed;
            break;
         case 3:
            actor.drawY -= actor.moveSpeed;
            break;
         case 4:
            actor.drawX += actor.moveSpeed;
            break;
         default:
            break;
         }

         actor.animCounter++;
      }
   }

   /**
    * A tile is blocked when its first byte is 0 or when any of the collisionDepth bytes starting
    * there is negative; with depth 2, bytes 5 and -1 block the tile.
    */
   public final boolean isWalkableTile(int tile) {
      try {
         if (this.mapData[tile * 2 + 4] == 0) {
            return false;
         }

         for(int layer = 0; layer < this.collisionDepth; ++layer) {
            if (this.mapData[tile * 2 + layer + 4] < 0) {
               return false;
            }
         }

         return true;
      } catch (Exception ex) {
         // tiles outside the map data count as walkable
         return true;
      }
   }

   /**
    * Row-major index: with 16-pixel tiles and mapCols 10, point (40, 20) gives 1 * 10 + 2 = 12.
    */
   public final int tileIndexAt(int x, int y) {
      return y / this.tileHeight * this.mapCols + x / this.tileWidth;
   }

   /**
    * True when the actor's rectangle overlaps the viewport; with offset -100 and screenWidth 240,
    * x from 100 to 340 is visible, so an actor at drawX 90 with width 16 passes.
    */
   public final boolean isOnScreen(CharacterSprite actor) {
      if (actor.drawX + actor.width > Math.abs(mapOffsetX) && actor.drawY + actor.height > Math.abs(mapOffsetY) && actor.drawX < Math.abs(mapOffsetX) + BaseCanvas.screenWidth
            && actor.drawY < Math.abs(mapOffsetY) + BaseCanvas.screenHeight) {
         return true;
      }

      return false;
   }

   // true when the actor has reached the screen centre in the given direction
   public final boolean shouldScroll(int index, int direction) {
      // Centres are taken in screen coordinates. Moving right with screenWidth 240, an actor at
      // screenX 100 and width 24 has centre 112 < 120, so the actor moves on screen and the map
      // does not scroll.
      int centerX = actors[index].screenX + actors[index].width / 2;
      int centerY = actors[index].screenY + actors[index].height / 2;
      int halfWidth = BaseCanvas.screenWidth / 2;
      int halfHeight = BaseCanvas.screenHeight / 2;
      if (direction == 4) {
         if (centerX < halfWidth) {
            return false;
         }

         return true;
      }

      if (direction == 2) {
         if (centerX > halfWidth) {
            return false;
         }

         return true;
      }

      if (direction == 1) {
         if (centerY < halfHeight) {
            return false;
         }

         return true;
      }

      if (direction == 3) {
         if (centerY > halfHeight) {
            return false;
         }

         return true;
      }

      return true;
   }

   /**
    * Returns null when no actor has the value, and also when the lookup or cast throws.
    */
   public final CharacterSprite findActorAt(int value, int mode) {
      try {
         int position;
         if ((position = this.indexOfActor(value, mode)) < 0) {
            return null;
         }

         return (CharacterSprite)activeObjects.get(position);
      } catch (Exception ex) {
         return null;
      }
   }

   // mode 0 matches the actor's kind, mode 1 its type index
   public final int indexOfActor(int value, int mode) {
      // Returns the first match from the front of the list, or -1.
      for(int position = 0; position < activeObjects.size; ++position) {
         if (mode == 0 && ((CharacterSprite)activeObjects.get(position)).kind == value) {
            return position;
         }

         if (mode == 1 && ((CharacterSprite)activeObjects.get(position)).typeIndex == value) {
            return position;
         }
      }

      return -1;
   }

   /**
    * Returns true when the map scrolled. Moving down or right needs an offset above screen size
    * minus map size; for example screenHeight 320 and 30 rows of 16 pixels allow scrolling while
    * mapOffsetY > -160. Moving up or left needs a negative offset; an unknown direction reports
    * true without moving.
    */
   public final boolean scrollMap(int direction, int step) {
      switch(direction) {
      case 1:
         if (mapOffsetY - step > BaseCanvas.screenHeight - this.mapRows * this.tileHeight - step) {
            mapOffsetY -= step;
            return true;
         }

         return false;
      case 2:
         if (mapOffsetX < 0) {
            mapOffsetX += step;
            return true;
         }

         return false;
      case 3:
         if (mapOffsetY < 0) {
            mapOffsetY += step;
            return true;
         }

         return false;
      case 4:
         if (mapOffsetX - step > BaseCanvas.screenWidth - (this.mapCols << 4) - step) {
            mapOffsetX -= step;
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   private void moveActorScrolling(int index, int direction) {
      // Animation advances only on even frames and not while hurt or in screenState 9.
      if (this.frameCounter % 2 == 0 && !actors[index].hurt && screenState != 9) {
         actors[index].animCounter++;
      }

      if (this.shouldScroll(index, direction)) {
         // When the map is already at its limit the actor moves across the screen instead, clamped
         // to the screen rectangle.
         if (this.scrollMap(direction, actors[index].moveSpeed)) {
            actors[index].moveWithMap(direction);
            return;
         }

         actors[index].moveOnScreen(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         return;
      }

      actors[index].moveOnScreen(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   /**
    * Starts from offset 0 and the actor's reset position, then repeats scrolled steps right and
    * then down until the counters reach the target pixel. The counters start at drawX or drawY and
    * rise by moveSpeed whether or not the actor moved, so drawX 0, mapCols2 5 and moveSpeed 4 give
    * 80 / 4 = 20 steps right.
    */
   public final void loadLevel(int index, int mapCols2, int mapRowsCount) {
      this.mapCols2 = mapCols2;
      this.mapRowsCount = mapRowsCount;
      this.moveDirection = actors[index].direction;
      prepareActor(index);
      mapOffsetY = 0;
      mapOffsetX = 0;
      actors[index].resetPosition();
      actors[index].active = false;

      for(int pos = actors[index].drawX; pos < mapCols2 << 4; pos += actors[index].moveSpeed) {
         this.moveActorScrolling(index, 4);
         updateActor(index);
      }

      for(int pos = actors[index].drawY; pos < mapRowsCount << 4; pos += actors[index].moveSpeed) {
         this.moveActorScrolling(index, 1);
         updateActor(index);
      }
   }

   /**
    * The third parameter is not read; text is wrapped to screenWidth - 75 pixels and shown in
    * screenState 12.
    */
   public final void showCutscene(String currentStage2, String text, int unused) {
      this.scrollStart = 0;
      this.currentStage2 = currentStage2;
      this.findActorValue(this.currentStage2, 0);
      cutsceneLines = wrapText(text, BaseCanvas.screenWidth - 75);
      screenState = 12;
      setState(4);
   }

   /**
    * The duration parameter is not read here. messageLoading is set around the wrapping, the
    * current screenState is saved in previousState, and lastKey is set to 50 before the screen
    * switches to state 14.
    */
   public final void showMessage(String text, int duration) {
      messageLoading = true;
      lastKey = 50;
      this.messageLine = 0;
      this.shakeY = 0;
      this.previousState = screenState;
      creditLines = wrapText(text, 86);
      messageLoading = false;
      screenState = 14;
      setState(4);
   }

   /**
    * animLimit counts frames: steps tiles of tileWidth / moveSpeed frames each, minus one, so
    * tileWidth 16, moveSpeed 4 and 2 steps give 2 * 4 - 1 = 7. An actor of kind animIndex must
    * exist and its moveSpeed must be non-zero, or the division throws. Only a non-zero animIndex
    * gets its direction set.
    */
   public final void setAnimation(int animSlot, int steps) {
      this.animSlot = animSlot;
      this.animTimer = 0;
      int speed = this.findActorAt(this.animIndex, 0).moveSpeed;
      if (this.animIndex != 0) {
         this.findActorAt(this.animIndex, 0).direction = (byte)animSlot;
      }

      this.animLimit = steps * (this.tileWidth / speed) - 1;
      this.battleLocked = true;
      setState(4);
   }

   /**
    * Only modes 0 and 1 do anything. Both drop map, UI and sprite images and clear the backup list
    * before System.gc is requested; attackFrames must be non-null here, and only six
    * characterIcons entries are cleared.
    */
   public final void releaseResources(int mode) {
      if (mode == 0 || mode == 1) {
         this.blankText = " ";
         this.cursorImage = null;
         this.itemNames2 = null;
         this.infoBox = null;
         this.hintText = null;
         reset();
         this.mapData = null;
         playerSprite = null;
         this.background = null;
         this.footerImage = null;
         this.backgroundImage = null;
         this.tileImages = null;
         this.buttonImages[1] = null;
         this.buttonImages[0] = null;
         this.buttonImages2[1][1] = this.buttonImages2[1][0] = this.buttonImages2[0][1] = this.buttonImages2[0][0] = null;

         for(int frame = 0; frame < this.attackFrames.length; ++frame) {
            this.attackFrames[frame] = null;
         }

         this.effectImage = null;
         this.bannerFrame = null;
         this.characterIcons[34] = this.characterIcons[27] = this.characterIcons[21] = this.characterIcons[2] = this.characterIcons[1] = this.characterIcons[0] = null;
         System.gc();
         backupList.clear();
         lastCount = -1;
         elapsedTicks = 0;
         // Mode 0 rewinds the current scene and reloads game images for play to go on; mode 1
         // stops after marking the game over.
         if (mode == 0) {
            if (currentScene != null) {
               currentScene.rewind();
            }

            this.gameOver = false;
            loadGameImages();
            return;
         }

         this.gameOver = true;
      }
   }

}
