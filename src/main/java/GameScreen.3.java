/*
 * A game canvas that reacts to menu selections, steps each character through a per-tick state
 * machine, and paints a scrolled background and tile map. Menus are told apart by object identity
 * in handleMenuAction, and each branch sets the static screenState to pick what shows next.
 * updateActor reads static direction and action flags plus the shared actors array and
 * activeActor, and changes actor fields that the painters depend on. paintShake and paintMap both
 * place their drawing using the pixel offsets cameraLimitX and cameraLimitY, so those must be set
 * before either runs.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    Image background;
    Image cursorImage;
    public int currentStripIndex = 0;
    ObjectList actorList = new ObjectList(1);
    /**
     * Shared by every GameScreen instance; updateActor always reads index 0 and 1, so both slots
     * must be filled before a tick runs.
     */
    static CharacterSprite[] actors;
    public static int activeActor;
    /**
     * Pixel offset of the map origin on screen: paintMap draws the tile at column col at (col <<
     * 4) + cameraLimitX, so the value is zero or negative once the map scrolls right.
     */
    public static int cameraLimitX;
    public static int cameraLimitY;
    /**
     * Indexed [column][row]; 0 marks an empty cell and any other value is a 1-based index into the
     * tile sheet.
     */
    byte[][] tileMap;
    byte[][] collisionLayer;
    /**
     * paintMap reuses this field to hold the tile value of the cell it is drawing, not a camera
     * position.
     */
    int cameraX;
    /**
     * paintMap uses this as the number of tiles per row in the tile sheet when it turns a tile
     * value into source coordinates.
     */
    int cameraY;
    /**
     * First visible tile column and row, worked out again by each paintMap call from the camera
     * offsets.
     */
    int scrollX;
    int scrollY;
    int mapCols;
    int mapRows;
    /**
     * Passed to setMoving when a dead actor's blink countdown ends.
     */
    public int speed = 2;
    public int level = 1;
    public Image[] tileImages;
    int tileWidth;
    int tileHeight;
    /**
     * Direction flags read by updateActor: left maps to facing 3, up to 1, battleActive to 2 and
     * right to 4, checked in that order.
     */
    static boolean flagLeft;
    static boolean flagUp;
    static boolean battleActive;
    static boolean flagRight;
    static boolean dialogOpen;
    static boolean actionHeld;
    public boolean canMoveUp = true;
    int lastClock;
    boolean cursorActive;
    public boolean blinking = true;
    static final String[] itemMenuOptions = {"\u67e5\u770b", "\u4f7f\u7528", "\u8fd4\u56de"};
    static final String[] combineMenuOptions = {"\u67e5\u770b", "\u7ec4\u5408", "\u8fd4\u56de"};
    /**
     * Chooses the current screen; the menu handlers set values such as 11, 22, 23 and 24.
     */
    static byte screenState;
    static ResourcePack dictionaryFallback;
    /**
     * Used as the last stage number: the stage advances only while stage is below this value, and
     * reaching it loads the completion script.
     */
    public int hitPoints = 15;
    /**
     * Highest stage the final menu lets the player pick.
     */
    public int score = 0;
    /**
     * Counts ticks of the stage-clear sequence; it also sets the strength of the line-shift effect
     * in paintShake.
     */
    public int coins = 0;
    public int stage = 0;
    int currentStage;
    int frameCounter;
    byte pendingDir;
    boolean attackMode = false;
    int cursorX2;
    int cursorY2;
    int cursorX3;
    int cameraY2;
    int cursorIndex;
    int damageDealt;
    public static Random random;
    /**
     * Maps an inventory menu row to an item number that readShortW looks up.
     */
    static byte[] itemIndexMap;
    GridMenu battleMenu;
    GridMenu itemMenu;
    GridMenu mainMenu;
    GridMenu infoBox;
    GridMenu inventoryMenu;
    GridMenu confirmMenu;
    GridMenu dialogB;
    GridMenu menuFinal;
    GridMenu menuHelp;
    private static int lastCount;
    private static ObjectList backupList;
    public static int gameState;
    /**
     * Number of frames the background shake lasts; effectFrame counts up to it.
     */
    public int effectId;
    public int effectFrame;
    public static byte[] saveBuffer;
    static String serverUrl;
    static byte hintIndex;
    static NetClient commandHandler;
    GridMenu activeMenu;
    boolean effectActive;
    /**
     * Persistent flags: slot 0 holds the level, and slot stage + 2 is 1 once the strategy for that
     * stage is unlocked, so stage must stay below 22.
     */
    byte[] flagBytes = new byte[24];

    /**
     * Works out which menu fired by comparing the source with each menu field, then acts on the
     * chosen option; the activeMenu branch reads the selection from the menu itself rather than
     * from option.
     */
    public final void handleMenuAction(Object source, int index, int option) {
        GridMenu menu = (GridMenu)source;
        if (menu == this.infoBox) {
            switch (option) {
                case 0:

                    this.saveGame();

                    // Drops the menu references and calls System.gc so the menu objects can be
                    // reclaimed right after saving.
                    this.infoBox = null;
                    if (this.mainMenu != null) {
                        this.mainMenu = null;
                    }
                    System.gc();
                    break;
                case 1:

                    this.loadScriptFile(GameScreen.dictionaryFallback, "/" + this.stage + ".s");

                    break;
                case 2:
                    this.openStoryDialog();
                    break;
                case 3:
                    this.initMenu();
                    break;
                case 4:
                    // The value is -1 once stored in the byte field.
                    this.screenState = 0xffffffff;
                    this.mainMenu = null;
                    System.gc();
                    this.releaseResources(0);
                    break;
            }
            return;
        } else if (menu == this.activeMenu) {
            // Each case sends a request through commandHandler and switches to screen 11;
            // hintIndex records which kind of reply to expect (1 for the first request, 3 for the
            // two message pages).
            switch ((option = this.activeMenu.getSelectedIndex())) {
                case 0:

                    GameScreen.hintIndex = (byte)1;
                    GameScreen.commandHandler.request((GameScreen.serverUrl +
                                                       "c=getNotify&j=" +
                                                       "24").trim());
                    this.screenState = 11;
                    break;
                case 1:

                    GameScreen.hintIndex = (byte)3;
                    GameScreen.commandHandler.request((GameScreen.serverUrl +
                                                       "c=getMSG&j=" +
                                                       "24" +
                                                       "&type=0&rc=5&page=1").trim());

                    this.screenState = 11;
                    break;
                case 2:
                    this.showInputForm();
                    break;
                case 3:
                    GameScreen.hintIndex = (byte)3;
                    GameScreen.commandHandler.request((GameScreen.serverUrl +
                                                       "c=getMSG&j=" +
                                                       "24" +
                                                       "&type=1&rc=5&page=1").trim());

                    this.screenState = 11;
                    break;
            }


        } else {
            // Option 0 toggles sound, where saveBuffer[0] equal to 1 means it is on; options 1 and
            // 2 change the server address and the connection mode together, so the two always
            // match.
            if (menu == this.battleMenu) {
                switch (option) {
                    case 0:
                        // toggle sound
                        if (GameScreen.saveBuffer[0] == 1) {
                            this.setSoundEnabled(false);
                        } else {
                            this.setSoundEnabled(true);
                        }

                        this.updateSoundLabel();

                        break;
                    case 1:
                        GameScreen.serverUrl =
                                "http://10.0.0.172:80/app/RC?";
                        GameScreen.commandHandler.setConnectionMode(0);

                        this.showMessage("已经使用CNWAP连接",
                                         2000);
                        break;
                    case 2:
                        GameScreen.serverUrl =
                                "http://www.game-server.example:8080/app/RC?";
                        GameScreen.commandHandler.setConnectionMode(1);
                        this.showMessage("已经使用CNNET连接",
                                         2000);
                        break;
                }

            } else if (menu == this.confirmMenu) {
                switch (option) {
                    case 0:
                        this.loadScriptFile(GameScreen.dictionaryFallback,
                                            "/" + this.stage + ".s");
                        break;
                    case 1:
                        // A revive costs one level; with none left the player is offered a
                        // purchase instead.
                        if (this.level <= 0) {
                            this.showRevivePurchase();
                        } else {

                            // Revive: both actors get 5 health and a 40-tick blink, the screen
                            // returns to 11, and the lowered level is written to flagBytes[0]
                            // before saveProgress so the spent revive is stored.
                            GameScreen.gameState = 5;
                            // Saves the current count of backupList in the static lastCount at the
                            // moment of revival.
                            lastCount = GameScreen.backupList.count;
                            this.dialogB = null;
                            this.confirmMenu = null;
                            for (int i = 0; i < 2; ++i) {
                                GameScreen.actors[i].health = 5;
                                GameScreen.actors[i].jumpOffset = 40;
                            }

                            this.screenState = 11;
                            --this.level;

                            this.flagBytes[0] = (byte)this.level;

                            this.saveProgress();
                        }
                        break;
                    case 2:

                        this.showDifficultyPurchase();
                        break;
                    case 3:

                        this.showStrategyPurchase();
                        break;
                    case 4:
                        this.dialogB = null;
                        this.confirmMenu = null;
                        this.releaseResources(0);
                        break;
                }

            } else if (menu == this.menuHelp) {
                switch (option) {
                    case 0:
                        this.menuHelp = null;
                        this.screenState = 11;
                        break;
                    case 1:

                        // The strategy is shown only when this stage's unlock flag is set;
                        // otherwise the purchase screen appears.
                        if (this.flagBytes[this.stage + 2] == 1) {
                            this.showStrategy();
                        } else {


                            this.showStrategyPurchase();
                        }
                        break;
                    case 2:
                        this.showHealPurchase();
                        break;
                    case 3:
                        this.showDifficultyPurchase();
                        break;
                }


            } else if (menu == this.inventoryMenu) {
                // items 4, 9, 12 and 28 can be combined instead of used
                if (readShortW(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) != 4 &&
                    readShortW(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
                    9 &&
                    readShortW(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
                    12 &&
                    readShortW(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
                    28) {

                    // Both variants are three cells wide, so itemMenuOptions.length also fits the
                    // combine menu.
                    this.itemMenu = new GridMenu(null,
                                                 GameScreen.itemMenuOptions,
                                                 0, 0,
                                                 GameScreen.itemMenuOptions.
                                                 length, 1, 58);
                } else {

                    this.itemMenu = new GridMenu(null,
                                                 GameScreen.combineMenuOptions,
                                                 0, 0,
                                                 GameScreen.itemMenuOptions.
                                                 length, 1, 58);
                }

                // Puts the 58x28 option cells at a fixed offset from the canvas origin, then
                // switches to screen 22 where the item menu is active.
                this.itemMenu.cellHeight = 28;
                this.itemMenu.cellWidth = 58;
                this.itemMenu.originX = BaseCanvas.offsetX + 60;
                this.itemMenu.originY = BaseCanvas.offsetY + 22;
                this.itemMenu.reset();
                this.screenState = 22;
            } else if (menu == this.itemMenu) {
                // The item is read before the cases run, because the use branch drops
                // inventoryMenu.
                byte item = GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()];
                switch (option) {
                    case 0:
                        if (this.itemMenu != null) {
                            this.itemMenu = null;
                            System.gc();
                        }


                        // Screen 24 shows the item's description.
                        this.screenState = 24;
                        break;
                    case 1:

                        // readShortW(item, 1) picks what using the item does: 1 removes item 1 and
                        // runs a script, 2 and 3 each run their own script, and any other value
                        // only shows a message.
                        if (readShortW(item, 1) == 1) {

                            if (this.itemMenu != null) {
                                this.itemMenu = null;
                                System.gc();
                            }

                            if (this.inventoryMenu != null) {
                                this.inventoryMenu = null;
                                System.gc();
                            }

                            this.removeItem(1);

                            this.loadScriptFile(GameScreen.dictionaryFallback,
                                                "/arm2.s");

                            this.showMessage("皮包里有本日记和一张奇怪的图纸",
                                             2000);


                        } else if (readShortW(item, 1) == 2) {
                            if (this.itemMenu != null) {
                                this.itemMenu = null;
                                System.gc();
                            }

                            if (this.inventoryMenu != null) {
                                this.inventoryMenu = null;
                                System.gc();
                            }


                            this.loadScriptFile(GameScreen.dictionaryFallback,
                                                "/arm2s.s");

                            this.showMessage("你打开了日记", 1000);
                        } else if (readShortW(item, 1) == 3) {

                            if (this.itemMenu != null) {
                                this.itemMenu = null;
                                System.gc();
                            }

                            if (this.inventoryMenu != null) {
                                this.inventoryMenu = null;
                                System.gc();
                            }


                            this.loadScriptFile(GameScreen.dictionaryFallback,
                                                "/arm3s.s");

                            this.showMessage("你打开图纸", 1000);
                        } else {


                            if (this.itemMenu != null) {
                                this.itemMenu = null;
                                System.gc();
                            }

                            if (this.inventoryMenu != null) {
                                this.inventoryMenu = null;
                                System.gc();
                            }

                            this.showNamedMessage("劳伦斯", "似乎没什么作用", 2000);
                        }

                        break;
                    case 2:
                        if (this.itemMenu != null) {
                            this.itemMenu = null;
                            System.gc();
                        }

                        // Going back reactivates the inventory list on screen 23 and keeps it in
                        // memory, since only itemMenu is dropped here.
                        this.inventoryMenu.activate();
                        this.screenState = 23;
                        break;
                }

                this.repaint();
            } else {

                // Picking a stage above score is ignored, so only stages that have been reached
                // can be entered.
                if (menu == this.menuFinal &&
                    option <= this.score) {
                    this.stage = option;
                    this.enterStage(true, option);
                }

            }
        }


    }
    
    /**
     * serviceRepaints blocks until the pending repaint has been painted, so the screen is up to
     * date when this returns.
     */
    public final void flushScreen() {
        this.repaint();
        this.serviceRepaints();
    }
    
    public final void restartStage() {
    	removeObject(currentStage, 0);
    }

    /**
     * Advances one actor by one tick: first shared timers (blink, flight time), then the animState
     * machine, whose cases count cooldown down or up and return to state 0 when done.
     */
    public final void updateActor(CharacterSprite actor) {
        // This check runs again on every tick while health stays at zero or below.
        if (actor.health <= 0) {
            this.showDialog("游戏失败", 0);
        }

        // While moving, the actor blinks by toggling visibility each tick; after revival
        // jumpOffset is 40, so it blinks for 40 ticks before setMoving is called.
        if (actor.moving) {
            actor.visible = !actor.visible;
            --actor.jumpOffset;
            if (actor.jumpOffset == 0 && actor.dead) {
                actor.setMoving(true, this.speed);
            } else if (actor.jumpOffset == 0 && !actor.dead) {
                actor.setMoving(false, 0);
            }
        }

        // extra is the flight time: case 7 sets it to 100 and state 0 ends the flight when it
        // reaches zero.
        if (actor.attacking) {
            --actor.extra;
        }

        switch (actor.animState) {
            case 0:
                // both actors paused: stage cleared, advance after a short delay
                if (GameScreen.actors[1].paused &&
                    GameScreen.actors[0].paused) {
                    GameScreen.dialogOpen = true;
                    GameScreen.actionHeld = false;
                    GameScreen.flagRight = false;
                    GameScreen.battleActive = false;
                    GameScreen.flagUp = false;
                    GameScreen.flagLeft = false;
                    // Stage advances only on the tick where coins reaches exactly 100, because
                    // coins is incremented below on every tick of this branch.
                    if (this.coins == 100 && this.stage < this.hitPoints) {
                        ++this.stage;
                        this.screenState = 9;
                        this.loadScriptFile(GameScreen.dictionaryFallback,
                                            "/" + this.stage + ".s");
                    } else if (this.coins == 100 && this.stage == this.hitPoints) {

                        this.loadScriptFile(GameScreen.dictionaryFallback,
                                            "/gameComplete.s");
                    }

                    ++this.coins;
                }

                // Flight animation advances once every 3 frames; when the flight time runs out the
                // actor returns to its 16x32 ground form and drawY is moved up 16, undoing the +16
                // applied on take-off in case 7.
                if (actor.attacking) {
                    if (this.frameCounter % 3 == 0) {
                        ++actor.animCounter;
                    }

                    if (actor.extra <= 0) {
                        actor.attacking = false;
                        actor.ticksPerFrame = 3;
                        actor.cooldown = actor.baseCooldown << 16;
                        actor.frameWidth = 16;
                        actor.frameHeight = 32;
                        actor.range = 0;
                        actor.homeY = 16;
                        actor.drawY -= 16;
                        actor.frames = actor.idleFrames;
                        actor.setAnimState(0);
                    }
                }

                // Spins a paused actor: animCounter rises by 3 each tick, so its value mod 4 runs
                // 0, 3, 2, 1 and the facing goes 3, 1, 4, 2 in turn.
                if (actor.paused) {
                    actor.animCounter += 3;
                    if (actor.animCounter % 4 == 0) {
                        actor.setFacing(3);
                    } else if (actor.animCounter % 4 == 1) {
                        actor.setFacing(2);
                    } else if (actor.animCounter % 4 == 2) {
                        actor.setFacing(4);
                    } else if (actor.animCounter % 4 == 3) {
                        actor.setFacing(1);
                    }
                }
                break;
            case 1:
                // Walking: cooldown counts down the ticks of one step, and when it hits zero a
                // held direction key starts the next step at once, so holding a key walks without
                // stopping.
                if (actor.cooldown > 0) {
                    this.updateHover(actor.direction);
                    --actor.cooldown;
                    if (actor.cooldown == 0 && actor.attacking &&
                        !actor.hurt && actor.extra <= 0) {
                        actor.setAnimState(7);
                    }

                    if (actor.cooldown == 0 &&
                        (GameScreen.flagLeft || GameScreen.flagUp ||
                         GameScreen.battleActive ||
                         GameScreen.flagRight) && !actor.hurt) {
                        if (GameScreen.flagLeft) {
                            actor.setFacing(3);
                        } else if (GameScreen.flagUp) {
                            actor.setFacing(1);
                        } else if (GameScreen.battleActive) {
                            actor.setFacing(2);
                        } else if (GameScreen.flagRight) {
                            actor.setFacing(4);
                        }

                        if (this.moveActor(actor)) {
                            actor.cooldown = actor.baseCooldown;
                        }
                    } else if (actor.cooldown == 0 && actor.hurt) {
                        actor.direction = actor.pose;
                        if (this.moveActor(actor)) {
                            actor.cooldown = actor.baseCooldown;
                        }
                    }
                } else {
                    actor.setAnimState(0);
                }
                break;
            case 2:
                if (actor.cooldown > 0) {
                    // Pushing: the object at damageDealt moves along with the actor, and the push
                    // goes on only while the key for the actor's own direction is still held and
                    // canMoveTo allows the object's next cell.
                    this.stepActor(findActorAt(this.damageDealt, 0),
                                   findActorAt(this.damageDealt, 0).direction);
                    this.advanceActor(actor.kind, actor.direction);
                    --actor.cooldown;
                    if (actor.cooldown == 0 &&
                        (GameScreen.flagLeft && actor.direction == 3 ||
                         GameScreen.flagUp && actor.direction == 1 ||
                         GameScreen.battleActive && actor.direction == 2 ||
                         GameScreen.flagRight && actor.direction == 4) &&
                        this.canMoveTo(this.findActorAt(this.damageDealt,
                            0))) {
                        actor.cooldown = actor.baseCooldown;
                    }
                } else {
                    actor.setAnimState(0);
                }
                break;
            case 3:
                if (actor.cooldown > 0) {
                    // Like case 2 but the direction comes from pendingDir; attackMode is true only
                    // for the length of the moveActor call inside, and mirrorFacing is called
                    // again in both branches after it.
                    this.stepActor(findActorAt(this.damageDealt, 0),
                                   this.pendingDir);
                    this.advanceActor(actor.kind, this.pendingDir);
                    --actor.cooldown;
                    if (GameScreen.actionHeld && actor.cooldown == 0) {
                        actor.mirrorFacing(actor.direction);
                        this.attackMode = true;
                        if (this.moveActor(actor)) {
                            this.attackMode = false;
                            actor.mirrorFacing(actor.direction);
                            actor.cooldown = actor.baseCooldown;
                        } else {
                            this.attackMode = false;
                            actor.mirrorFacing(actor.direction);
                        }
                    }
                } else {
                    this.attackMode = false;
                    actor.setAnimState(0);
                }
                break;
            case 5:
                // animCounter goes up once every 4 ticks while the cooldown runs; afterwards the
                // active actor moves and, depending on which actor is active, a matching object
                // turns to facing 1 or actor 0 starts the state 7 charge.
                if (actor.cooldown > 0) {
                    if (actor.cooldown % 4 == 0) {
                        ++actor.animCounter;
                    }

                    --actor.cooldown;
                } else {
                    this.moveActor(GameScreen.actors[GameScreen.activeActor]);
                    if (GameScreen.activeActor == 0) {
                        if (this.findActorAt(this.currentStage, 0) != null &&
                            this.findActorAt(this.currentStage, 0).typeIndex ==
                            10) {
                            this.findActorAt(this.currentStage, 0).setFacing(1);
                        }
                    } else if (GameScreen.activeActor == 1 &&
                               this.currentStage == 0) {
                        GameScreen.actors[0].setAnimState(7);
                        this.updateCamera();
                    }

                    actor.setAnimState(0);
                }
                break;
            case 6:
                // Reverse of case 5: the animation counter steps back once every 4 ticks.
                if (actor.cooldown > 0) {
                    if (actor.cooldown % 4 == 0) {
                        --actor.animCounter;
                    }

                    --actor.cooldown;
                } else if (GameScreen.activeActor == 1) {
                    this.moveActor(GameScreen.actors[GameScreen.activeActor]);
                    if (this.findActorAt(this.currentStage, 0) != null &&
                        this.findActorAt(this.currentStage, 0).typeIndex ==
                        11) {
                        this.findActorAt(this.currentStage, 0).setFacing(1);
                    }

                    actor.setAnimState(0);
                } else if (GameScreen.activeActor == 0) {
                    // hitCooldown limits how often events are added; while it is above zero the
                    // actor stays in state 6 and tries again next tick.
                    if (GameScreen.actors[GameScreen.activeActor].hitCooldown <=
                        0) {
                        GameScreen.actors[GameScreen.activeActor].hitCooldown = 8;
                        // Base point is the draw position plus range and homeY; each direction
                        // adds an offset, for example facing 2 moves it 16 left and 8 up, and
                        // facing 4 moves it 16 right and 8 up.
                        int x = GameScreen.actors[0].drawX +
                                GameScreen.actors[0].range;
                        int y = GameScreen.actors[0].drawY +
                                GameScreen.actors[0].homeY;
                        // spawn the event on the tile the actor is facing
                        switch (actor.direction) {
                            case 1:
                                this.addEvent(GameScreen.activeActor, x +
                                              GameScreen.cameraLimitX,
                                              GameScreen.actors[GameScreen.
                                              activeActor].moveY,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawX,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawY, 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].direction);
                                break;
                            case 2:
                                this.addEvent(GameScreen.activeActor, x +
                                              GameScreen.cameraLimitX - 16,
                                              y + GameScreen.cameraLimitY - 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawX - 16,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawY - 8, 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].direction);
                                break;
                            case 3:
                                this.addEvent(GameScreen.activeActor, x +
                                              GameScreen.cameraLimitX,
                                              y + GameScreen.cameraLimitY - 16,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawX,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawY - 16, 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].direction);
                                break;
                            case 4:
                                this.addEvent(GameScreen.activeActor, x +
                                              GameScreen.cameraLimitX + 16,
                                              y + GameScreen.cameraLimitY - 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawX + 16,
                                              GameScreen.actors[GameScreen.
                                              activeActor].drawY - 8, 8,
                                              GameScreen.actors[GameScreen.
                                              activeActor].direction);
                        }

                        actor.setAnimState(0);
                    }
                }
                break;
            case 7:
                if (!actor.attacking) {
                    // Charge: cooldown counts up from its current value to 8, advancing the
                    // animation every third tick, then the actor switches to its 16x16 flying form
                    // for 100 ticks of extra.
                    if (actor.cooldown < 8) {
                        if (actor.cooldown % 3 == 0) {
                            ++actor.animCounter;
                        }

                        ++actor.cooldown;
                        if (actor.cooldown == 8) {
                            actor.attacking = true;
                            actor.frameCount = 4;
                            actor.ticksPerFrame = 2;
                            actor.cooldown = actor.baseCooldown << 16;
                            actor.frameWidth = 16;
                            actor.frameHeight = 16;
                            actor.range = 0;
                            actor.homeY = 0;
                            actor.drawY += 16;
                            actor.frames = actor.flyFrames;
                            actor.extra = 100;
                            actor.setAnimState(0);
                        }
                    }
                } else {
                    actor.setAnimState(0);
                }
            // Case 7 runs on into this case, which does nothing further.
            case 8:
            default:
                break;
        }

    }

    /**
     * Draws the background at the camera's sub-tile offset, with a random shake of -1 to 1 pixel
     * for effectId frames, and during stage clear redraws it as 208 one-pixel rows, each moved
     * sideways at random.
     */
    public final void paintShake(Graphics graphics) {
        // Division comes before the shift: with tileWidth 16 and cameraLimitX -40, -40 / 16 is -2,
        // shifted gives -32, and its absolute value 32 added to -40 leaves -8, the part of a tile
        // left over.
        int baseX =
                GameScreen.cameraLimitX + Math.abs(GameScreen.cameraLimitX / this.tileWidth << 4);
        int baseY =
                GameScreen.cameraLimitY + Math.abs(GameScreen.cameraLimitY / this.tileHeight << 4);
        int shakeX;
        int shakeY;
        if (!this.effectActive || this.effectFrame >= this.effectId) {
            shakeX = 0;
            shakeY = 0;
        } else {
            // Java's remainder keeps the sign of nextInt, so each shake value is -1, 0 or 1.
            shakeX = GameScreen.random.nextInt() % 2;
            shakeY = GameScreen.random.nextInt() % 2;
            ++this.effectFrame;
        }

        BaseCanvas.drawImage(graphics, this.background, baseX + shakeX, baseY + shakeY);
        // stage cleared: redraw the background line by line with a random horizontal offset
        if (GameScreen.actors[1] != null && GameScreen.actors[0] != null &&
            GameScreen.actors[1].paused && GameScreen.actors[0].paused &&
            GameScreen.dialogOpen) {
            int offset = 0;

            for (int row = 0; row < 208; ++row) {

                // The shift ranges from -(coins - 1) to coins - 1, so it grows as coins counts up
                // during stage clear.
                int amount = Math.abs(GameScreen.random.nextInt() % this.coins);

                offset = amount * (Math.abs(GameScreen.random.nextInt() % 2) == 0 ? 1 : -1);

                // Clipping to one row lets each copy of the background draw only its own line.
                graphics.setClip(0 + offset, row, BaseCanvas.screenWidth, 1);
                graphics.clipRect(0 + offset, row, BaseCanvas.screenWidth, 1);

                BaseCanvas.drawImage(graphics, this.background,
                                  baseX + shakeX + offset,
                                  baseY + shakeY);
            }

            // Puts back the full-screen clip so later drawing is not limited to the last line.
            graphics.setClip(0, 0, BaseCanvas.screenWidth,
                         BaseCanvas.screenHeight);
            graphics.clipRect(0, 0, BaseCanvas.screenWidth,
                          BaseCanvas.screenHeight);
        }
    }

    /**
     * Draws the visible part of the tile map: the first column and row come from the camera offset
     * divided by 16, and a 12x14 block of tiles is drawn from there.
     */
    public final void paintMap(Graphics graphics) {
        // Unary minus comes before the shift: a cameraLimitX of -40 gives 40 >> 4 = 2, and column
        // 2 is drawn at 32 - 40 = -8.
        this.scrollX = -GameScreen.cameraLimitX >> 4;
        this.scrollY = -GameScreen.cameraLimitY >> 4;

        // Cells outside the map are skipped, so drawing past its edge is harmless.
        for (int row = this.scrollY + 13; row >= this.scrollY; --row) {
            for (int col = this.scrollX + 11; col >= this.scrollX; --col) {
                if (row < this.mapRows && col < this.mapCols && row >= 0 &&
                    col >= 0) {
                    this.cameraX = this.tileMap[col][row];
                    // tile 0 is empty; other tiles index the tileset image row by row
                    if (this.cameraX != 0) {


                        // Source cell in the sheet: with cameraY 8 and tile 10, (10 - 1) % 8 = 1
                        // and (10 - 1) / 8 = 1, giving source (16, 16); anchor 20 is TOP | LEFT.
                        graphics.drawRegion(this.cursorImage,
                                                  (this.cameraX - 1) % this.cameraY <<
                                                  4,
                                                  (this.cameraX - 1) /
                                                  this.cameraY << 4,
                                                  this.tileWidth,
                                                  this.tileHeight, 0,
                                                  (col << 4) +
                                                  GameScreen.cameraLimitX,
                                                  (row << 4) +
                                                  GameScreen.cameraLimitY,
                                                  20);
                    }
                }
            }
        }

    }
}
