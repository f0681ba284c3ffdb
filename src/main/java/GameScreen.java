/*
 * Declares the shared state of one game canvas, with no methods of its own. The state covers the
 * tile map and camera position, per-hero stats and equipment, the inventory, boss and effect
 * timers, image caches, menu and dialog text, and the softkey commands. Most fields have no
 * explicit initializer, so they start at the Java defaults of null, zero and false until other
 * code assigns them. Many fields are static, so every GameScreen instance shares them rather than
 * owning a copy.
 */

/*
 * A full-screen game canvas whose single background thread runs the game. The constructor centres
 * a 128-pixel play area, reads a two-byte settings record, starts the thread and loads the text
 * tables. run then ticks about once every frameMillis milliseconds and dispatches on the static
 * screenState: values from -1 to 99 are play phases, and 100 to 103 are the loading and title
 * screens. startGame and enterStage rebuild the actors, hero stats and inventory. They then either
 * run a start script or restore progress from the "S1" record store before running the stage
 * script. Most game state is static, so the thread, the lifecycle callbacks and the loaders all
 * read and write the same fields.
 */
import java.io.ByteArrayInputStream;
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
/*
 * Draws and drives the main game canvas, choosing what to render from the shared static
 * screenState. Map states draw the tile map, then the depth-sorted actors, the overlay effects,
 * the queued particle emitters and the status bar. After that come menu overlays for particular
 * states, and then full-screen story, title and menu screens. Particle bursts are created inside
 * paint itself and queued in emitterQueue, so effects advance with frame rendering rather than
 * with a separate update step. stepActiveActor moves the active actor and, when it steps onto a new
 * tile that has a script, loads that script and switches gameState from 5 to 3.
 */
/*
 * Drives a tile-based game screen from a line-oriented script. loadScriptFile splits a script into
 * scriptLines, and each line is passed to executeCommand, which dispatches on the first character
 * to sprite, door, map, item, dialog and variable operations. Script variables are the parallel
 * arrays varNames and varValues, searched over the first varCount entries. gameState carries
 * control: 4 while a script loads, 3 while it runs, 5 once it ends. Sprite list changes are
 * wrapped in setState(4) and setState(3), and doors are tracked by the sprite ids kept in doorIds.
 */
/*
 * Runs a tile-map RPG canvas. It loads map files from the current resource loader into a tile
 * layer, a collision layer and a list of scripts tied to map positions. It caches sliced sprite
 * images by name, saves progress to the "S1" record store, and turns key presses into actions
 * chosen by the current screen state. switchResourcePack replaces the resource loader and has to run
 * before enterScene, which reads the map through readMapByte and the shared read position.
 * keyPressed dispatches on screenState and moves between states as menus open and close;
 * keyReleased clears the direction flags it sets.
 */
/*
 * Runs the main game canvas: menus, dialogs, item screens, two player actors and their camera.
 * runScriptStep replays queued command strings one per call while gameState is 3, then sets
 * gameState to 5. Static helpers cut delimited fields, parse integers, decode UTF-8 bytes and read
 * big-endian 16-bit cells from the static record and temp buffers. Menu and dialog builders create
 * GridMenu objects and record the current overlay in screenState. The two entries of the static
 * actors array share a 16-step position trail, the camera hand-off and trigger checks, and slide
 * events queued in slideEvents move only while the active actor has projectileTicks left.
 */
/*
 * Runs tile-based movement, collision and map scrolling for a game canvas. moveActor and canMoveTo
 * probe one 16-pixel step ahead of an actor, reject non-walkable or off-map tiles, react to
 * special tile codes in mapData, and scan activeObjects for another actor on the target tile,
 * dispatching on that actor's typeIndex. stepActor, moveActorScrolling, shouldScroll and scrollMap
 * then move an actor either on screen or by shifting mapOffsetX/Y. Both checks share facingTile,
 * blockerId, canMove and pushedId and read the static flags blocked, flagDown, leftHeld,
 * rightHeld and inputLocked; the remaining methods switch screen states or release resources.
 */
import javax.microedition.lcdui.CommandListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

   /**
    * Scroll and camera coordinates start at zero, so the view begins at the map origin.
    */
   /**
    * First visible tile column and row, worked out again by each paintMap call from the camera
    * offsets.
    */
   /**
    * Map scroll and camera offsets; the map-drawing path in paint reads the static
    * cameraLimitX/cameraLimitY, not these.
    */
   int scrollX;
   int scrollY;
   /**
    * paintMap reuses this field to hold the tile value of the cell it is drawing, not a camera
    * position.
    */
   int cellTile;
   int cameraY;


   /**
    * Both layers are rectangular byte grids, so each tile or collision cell fits in one signed
    * byte.
    */
   /** Tile layer of the current map */
   /**
    * Indexed [column][row]; 0 marks an empty cell and any other value is a 1-based index into the
    * tile sheet.
    */
   byte[][] tileMap;
   /** Second layer of the current map */
   byte[][] collisionLayer;
   /**
    * Movement speed starts at 2 and the level at 1; these are only the starting values until other
    * code changes them.
    */
   /**
    * Passed to setRecovering when an onHazard actor's blink countdown ends.
    */
   /**
    * Fields from here to stageClearTicks are public, so code outside this class can read and set them
    * directly.
    */
   /**
    * Passed to setRecovering when moveActor or a pushing actor starts another actor recovering.
    */
   public int speed=2;
   /** Number of life potions */
   public int level=1;
   public Image[] digitImages;
   public Image potionIcon;
   /**
    * earthClawLearned and lightFangLearned choose which button icons appear for actor 0 in the status bar;
    * transformLearned and fireSpellLearned do the same for actor 1.
    */
   /**
    * earthClawLearned, lightFangLearned, transformLearned and fireSpellLearned are set to true in moveActor when the player
    * reaches the actor of typeIndex 23, 24, 25 or 26 respectively.
    */
   public boolean earthClawLearned=true;
   public boolean lightFangLearned=true;
   public boolean transformLearned=true;
   public boolean fireSpellLearned=true;
   /**
    * lastStage starts at 15, and bestStage and stageClearTicks start at zero.
    */
   /**
    * Used as the last stage number: the stage advances only while stage is below this value, and
    * reaching it loads the completion script.
    */
   public int lastStage=15;
   /** Highest stage reached, kept in the save record */
   /**
    * Highest stage the final menu lets the player pick.
    */
   public int bestStage=0;
   /**
    * Counts ticks of the stage-clear sequence; it also sets the strength of the line-shift effect
    * in paintShake.
    */
   /**
    * Reset to 0 whenever the player is stopped by an actor of typeIndex 20.
    */
   public int stageClearTicks=0;
   public int stage=0;
   String[] dialogLines;

   /** Selected entry of the title menu */
   int titleSelection;
   /** Previously selected entry of the title menu */
   int prevTitleSelection;
   int titleArrowFrame;
   int titleSlideY;
   int titleUpSlideY;
   int cursorIndex;
   /**
    * run lowers this by 2 each frame while skipCountdownDone is false; reaching zero or below sets skipCountdownDone and
    * calls setState(3).
    */
   int skipCountdown;
   /**
    * Lowered by 2 in step with skipCountdown in run.
    */
   int lastTick;
   /**
    * Once true, the skipCountdown countdown in run stops running.
    */
   boolean skipCountdownDone;
   public int coinCount = 0;
   public  int curtainBottom=0;


   /**
    * The list is built when each instance is created, so it is never null, unlike the static lists
    * declared below that start as null.
    */
   /**
    * Built with capacity 1; the capacity argument is the only thing that sets it apart from
    * emitterQueue.
    */
   /**
    * Pre-sized for a single element.
    */
   /**
    * Starts with a capacity argument of 1; the script-driven sprites are kept in activeObjects
    * and actorListAlt instead.
    */
   /**
    * Holds int[7] slide events built by addEvent, then advanced by updateEvents and drawn by
    * drawEventSprite.
    */
   ObjectList slideEvents = new ObjectList(1);

   static Image[] flakeImages ;

   public static Image sparkImage;

    ParticleEmitter flakeEmitter,
            sparkEmitter;

   public boolean weatherEnabled;

   public int weatherStyle=1;
   public int tick=0;
   boolean loading;

   /**
    * The four components, each kept within 0..255 by run while tintAdjusting is set. Because the
    * first is multiplied by 2^24, any value above 127 pushes the packed int negative: 133 gives
    * 0x85000000, which reads as a negative number but still holds 133 in its top byte.
    */
   public static int tintAlpha=133;
   public static int tintRed=0;
   public static int tintGreen=0;
   public static int tintBlue=0;
   // tint packed into one int: one byte per part, alpha in the high byte
   /** Tint colour packed into one int */
   /**
    * Tint colour packed one byte per part, alpha in the highest byte.
    */
   public static int initialTintColor=tintAlpha * 0x1000000
           + tintRed * 0x10000
           + tintGreen * 0x100
           + tintBlue;

   /**
    * Each table holds four raw key codes; nothing in this class reads them.
    */
   /**
    * The constructor adds offsetX to every entry of keyCodesLeft and offsetY to every entry of
    * keyCodesRight. On a 176x208 screen the offsets are 24 and 40, so {82, 61, 103, 83} becomes
    * {106, 85, 127, 107}.
    */
   static int[] keyCodesLeft    =  {82, 61, 103, 83};
   static int[] keyCodesRight   =  {37, 60, 59, 82};

   public static byte spriteRecordSize = 36;
   /**
    * These three buffers hold raw tables whose first two bytes are a big-endian entry count;
    * loadResources reads the counts from them.
    */
   static byte[] spriteTable;
   static byte[] itemTable;
   static byte[] skillTable;

   /**
    * These byte constants are mutable statics, so any code can change them for every instance at
    * once.
    */
   /**
    * Row strides of the two tile tables: readHeroCell steps spriteFieldCount cells per column in
    * spriteTable, and readItemCell steps itemFieldCount cells per column in itemTable, each cell
    * bytesPerField bytes wide.
    */
   static byte spriteFieldCount = 18;
   static byte bytesPerField = 2;
   static byte itemFieldCount  = 10;

   /**
    * Entry 0 is the key guide shown as help and entry 1 is the about text; both are multi-line
    * strings split with newline characters.
    */
   static final String[] helpTexts = {
          "\n       - 按键说明 -\n 2、4、6、8或方向键： \n  控制人物四方向移动\n5号键或中间键：\n 与面前NPC对话或拉箱子\n *键：\n 两个主角互相切换\n 数字键1：\n 1号主角的技能“土爪”可以破坏掉面前的岩石 或2号主角的技能“变化术”可以把另一个人变成乌鸦，从而飞过布满毒液的地面（有时间限制）\n数字键3：\n 1号主角的技能“光牙”可以打中墙上的机关 或2号主角的技能“火术”可以烧毁蜘蛛网\n 数字键7 \n 使用药瓶可以恢复生命值\n 左软键和中间键：\n 确定\n右软键:\n 系统菜单\n",
          "\n版本号：1.0.0\n示例工作室\n示例公司版权所有\nwww.game.example\n客服电话：000-00000000\nEMAIL：support@game.example\n\n"
      };

      /**
       * The five main-menu labels are new game, continue, help, about and exit, in that display
       * order.
       */
      static final String[] mainMenuItems =
    {"新的历程","旧的回忆","游戏帮助","关于游戏","退出游戏"};

    /**
     * These two option sets differ only in their middle entry: "use" for a single item and
     * "combine" for merging items.
     */
    static final String[] itemMenuOptions=
    {"查看","使用","返回"};

      static final String[] combineMenuOptions =
    {"查看","组合","返回"};

    static String[] optionLabels;

    static String[] passNames;

    static String[] settingsLabels;
    static String[] buttonLabels;

 /**
  * Selects the branch run takes each frame: -1..99 are play phases, 100 is the loading splash,
  * 101 the title animation, 102 the scrolling option menu and 103 a plain redraw.
  */
 /** Current screen */
 /**
  * Chooses the current screen; the menu handlers set values such as 11, 22, 23 and 24.
  */
 /**
  * Selects every branch of paint; it is static, so it is shared by all instances.
  */
 /**
  * 12 while a cutscene is shown and 14 while a message is shown; when it is 9,
  * moveActorScrolling leaves animCounter unchanged.
  */
 static byte screenState;

  private Thread thread2;
  /**
   * The frame period in milliseconds; the constructor sets it to 60, and run waits until that
   * long has passed since the start of each frame.
   */
  public static int frameMillis;

   public static MidiPlayer musicPlayer;
 static Image[] iconImages;
 static Image panelImage;
 static Image cardFrame;
 Image darkCornerImage;
 Image backdrop;
 Image bgImage2;
 Image barImage;
 Image background;
 Image bannerFrame;
 Image footerImage;
 Image hpIcon;
 Image[] itemImages;
 Image[] attackFrames;
 Image[] arrowImages;
 /**
  * These arrays are allocated with fixed sizes, so their slots exist from the start but hold null
  * until images are loaded into them.
  */
 Image[] buttonImages=new Image[2];
 Image[][] skillIcons=new Image[2][2];
 Image[] characterIcons=new Image[35];
 Image[][] layerImagesA=new Image[3][1];
 Image[][] layerImagesB=new Image[3][1];
 Image[][] bossImages=new Image[3][1];
 int animFrame;

   /** Resource file of the current map */
   static ResourceLoader dictionaryMain,
                        dictionaryFallback;

   /**
    * Holds the latest option labels, replaced each time the in-game menu is built.
    */
   static String[] dialogOptions;
   static byte cachedCount;
   static byte cacheCapacity;
   static String[] cachedKeys;
   static Image[][] cachedTiles;

   static int colorText,
             colorBack,
             colorFill,
        colorAccent;

   static int lastItemColor;

   /**
    * hideNotify stores screenState here when the canvas is hidden during state 11.
    */
   /**
    * Screen to return to when a text page, help menu or info screen closes; keyPressed also uses
    * it to restore screenState after running a tile script.
    */
   /**
    * When it equals 11, the map is still drawn under the state 22 and 23 overlays.
    */
   byte savedState;

   /**
    * Cleared by hideNotify and set again by showNotify, so it is false while the canvas is off
    * screen.
    */
   boolean onScreen = true;
   /** Tileset image of the current map */
   Image tilesetImage;

   /**
    * The actor array and the active index are static, so all instances share which character is
    * currently selected.
    */
   /**
    * Shared by every GameScreen instance; updateActor always reads index 0 and 1, so both slots
    * must be filled before a tick runs.
    */
   /**
    * Indexed by activeActor (0 or 1); the status bar and stepActiveActor always read the active
    * entry.
    */
   /**
    * Indexed by activeActor; moveActor treats actors[activeActor] as the player when deciding
    * whether to run interactions.
    */
   /**
    * Indexed by activeActor; finishLoading touches entries 0 and 1, so at least two actors must
    * exist before it runs.
    */
   static CharacterSprite[] actors;
   /**
    * Only the values 0 and 1 unlock behaviour here: pushing needs 0, and the tutorial actors check
    * for 0 or 1.
    */
   public  static int activeActor;

   /**
    * Actors drawn on the map and searched by name in findActorValue; actorListAlt is the other
    * list that indexOfActorId can scan.
    */
   /**
    * Every collision scan walks this list, and findActorAt and indexOfActor resolve actors by spriteId
    * or typeIndex through it.
    */
   /**
    * Every sprite made by createSprite goes here; removeSprite deletes from this list by index.
    */
   static ObjectList activeObjects;
   /**
    * Holds only registered sprites; several commands treat its size as the base for relative
    * sprite indexes.
    */
   static ObjectList actorListAlt;

   /**
    * Number of consecutive mapData bytes per tile that isWalkableTile checks for a negative value.
    */
   byte collisionDepth=2;
   /**
    * The camera scroll in pixels. Case 15 of run keeps both values at or below zero and no further
    * left or up than the map size minus the screen size.
    */
   /**
    * Pixel offset of the map origin on screen: paintMap draws the tile at column col at (col <<
    * 4) + cameraLimitX, so the value is zero or negative once the map scrolls right.
    */
   /**
    * Camera offset passed to every actor draw call.
    */
   public static int cameraLimitX;
   public static int cameraLimitY;
   public int cameraOffsetX,
               cameraOffsetY;

   /** Script file names of the current map */
   String[] tileScriptNames;
   /** Tile positions the scripts belong to */
   int[] tileScriptTiles;

   /**
    * Read as a 4-byte prefix followed by two bytes per tile, so a tile's first byte lies at tile *
    * 2 + 4; that byte is compared with the special tile codes.
    */
   byte[] mapData;

   /**
    * The map size in 16-pixel tiles; run shifts these left by 4 to get pixel extents.
    */
   /**
    * Both must be non-zero before paint draws the map and actors.
    */
   /**
    * mapCols also serves as the row stride in tileIndexAt, while the pixel-bound checks assume
    * 16-pixel tiles through the shift by 4.
    */
   int mapCols,
       mapRows,

       tileWidth,
       tileHeight;

   /**
    * Set by UP/KEY_NUM2 in screen 11 and cleared by keyReleased.
    */
   /**
    * Direction flags read by updateActor: left maps to facing 3, up to 1, leftHeld to 2 and
    * right to 4, checked in that order.
    */
   static boolean upHeld;
   static boolean downHeld;
   /**
    * Set by LEFT/KEY_NUM4 in screen 11 and cleared by keyReleased.
    */
   static boolean leftHeld;
   /**
    * Set by RIGHT/KEY_NUM6 in screen 11 and cleared by keyReleased.
    */
   static boolean rightHeld;
   /**
    * While true, both keyPressed and keyReleased ignore every key.
    */
   static boolean  inputLocked;
   static boolean actionHeld;

   boolean dialogOpen2;
   /**
    * Set to -1 by removeSprite whenever the active actor's state is not 2.
    */
   int blockerId;

   /**
    * It starts at -1, which lies outside every valid array index.
    */
   /**
    * Map position the action key checks for a tile script; keyPressed only uses values from 0 up
    * to mapCols * mapRows - 1.
    */
   int hoverTile=-1;

   boolean canMove=true;

   /** Read position in mapData */
   int mapReadPos;

   int frameCounter;

   String currentMapName = null;
   byte pendingDir;
   boolean attackMode = false;
   /**
    * Holds the spriteId of the actor the player last pushed, so later moves can find it through
    * findActorAt.
    */
   int pushedId;
   /**
    * Holds the tile index the active actor occupied on the previous stepActiveActor call, so a
    * tile's script fires once per entry, not on every step.
    */
   int lastScriptTile;
   /**
    * The constructor call makes this a separate String object holding a single space, not the
    * shared literal.
    */
   /** Name of the resource file that is loaded */
   String loadedPackName = new String(" ") ;
   /**
    * Sprite id counter: createSprite increments it and passes the new value to the sprite, so
    * registerDoor can read the id of the sprite created last.
    */
   int lastSpriteId;
   int cameraA;

   /**
    * The queue has 20 fixed int slots, all starting at zero.
    */
   private int[] eventQueue=new int[20];
    /** True if a save record exists */
    boolean hasSave;

   public static Random random;

  public static String[] itemNames;
  public static String[] equipLabels;
  public static String[] skillLabels;
  public static String[] shopLabels;
  public static String[] systemLabels;
  public static String[] saveLabels;

  boolean darknessOn;
  boolean scriptMoveActive;

  static int animTick;

  static byte[][] heroStats;

  /**
   * There are 16 inventory slots, each holding three ints.
   */
  /**
   * Holds 16 rows by 3 heroes; enterStage fills column hero from a save record with one short per
   * row.
   */
  /**
   * 16 slots for each of the 3 heroes, indexed [slot][hero]; saveGame writes them one hero
   * column at a time.
   */
  /**
   * Position trail of 16 entries of {x, y, direction}; index 0 is the newest and index 15 the
   * oldest.
   */
  int[][] positionTrail=new int[16][3];
  /**
   * enterStage resets every entry to -1, and resets itemCounts to 0 at the same time.
   */
  /**
   * Maps an inventory menu row to an item number that readItemCell looks up.
   */
  /**
   * Filled by collectVisibleImages with a packed list of shown item indices, then -1 in every
   * slot after them; the inventory menu's selected index is looked up here.
   */
  static byte[] itemIndexMap;
  /**
   * One count per item, indexed like itemNames; addItem checks bounds and removeItem stops at
   * zero.
   */
  static int[] itemCounts;
  byte filterLevel = 1;


   /**
    * Each per-hero array has three entries, one for each hero slot, matching the first dimension
    * of heroEquip and heroClass.
    */
   /**
    * Per-hero values for the three heroes, indexed 0..2 throughout enterStage.
    */
   int[] heroHp=new int[3];

   int[] heroMp=new int[3];

   int[] heroExp=new int[3];

   int[] heroLevel=new int[3];

   static int[] frameDelays;
   static int[] frameOffsets;
   static int[] frameWidths;
   static int[] frameHeights;
   static int[] frameIds;
   static int[] frameFlags;

   int[] equipSlots=new int[3];

   int[] equipLevels=new int[3];

   private int dialogIndex;

   /**
    * Its items[0] entry holds the sound label written by updateSoundLabel.
    */
   GridMenu settingsMenu,
            itemMenu,
            mainMenu,
            systemMenu,
            inventoryMenu,
            helpTextMenu,
            confirmMenu,
            dialogTextBox,
            floorMenu,
            gameMenu;

 static String[] cutsceneLines;
   String cutsceneSpeaker;


   int arrowBobOffset;
    int scrollStart = 0 ;
   int messageFirstLine = 0;
   int messageRevealWidth = 0;

   int scriptMoveDirection ;
   int scriptMoveFrame ,
       scriptMoveLastFrame ,
       scriptMoveActorId ;

  /**
   * Wrapped text of the message shown while screenState is 14.
   */
  static String[] messageLines;
   int panRemainingX,
       panRemainingY,
       cursorCol2;
    String hintText;

  /**
   * Index of the current line in scriptLines; label jumps and the skip in command '9' move it.
   */
  /**
   * scriptLineIndex is the read cursor into scriptLines, and runScriptStep advances it by one command per
   * call.
   */
  private static int scriptLineIndex;

   /**
    * Script lines of the loaded file, one String per non-empty line, created by loadVariables.
    */
   private static ObjectList scriptLines;

   /**
    * Number of valid entries in varNames and varValues; the variable lookups search only this
    * many.
    */
   public static int varCount;
   public static String[] varNames;
   public static int[] varValues;
   /**
    * Script state: stepActiveActor loads tile scripts only while it is 5 and sets it to 3 afterwards.
    */
   /**
    * Only the value 5 lets moveActor dispatch object interactions for the player.
    */
   /**
    * Values used in this class: 3 means commands are still being replayed, showDialog sets 4, and
    * 5 is set once the replay list is drained.
    */
   public static int gameState;
   public static String currentScriptName;

    /**
     * spawnCol and spawnRow are the column and row that placeActorAtTile walks the actor to.
     */
    public int spawnCol;
    public int spawnRow;
    public int screenW;
    public int screenH;


    /**
     * Holds ParticleEmitter objects. run advances each one every frame and removes it once its
     * finished flag is set.
     */
    /** Queue of text messages to draw */
    /**
     * ParticleEmitters rendered over the map on every frame in the map states.
     */
    public ObjectList emitterQueue   = new ObjectList(20);
    /**
     * Each of the three heroes gets five equipment bytes, all starting at zero.
     */
    /**
     * Five equipment bytes per hero; enterStage sets all of them, and heroClass, to -1 before a
     * save may overwrite them.
     */
    public byte[][] heroEquip     = new byte[3][5];
    public byte[] heroClass      = new byte[3];
    public boolean pendingFlag  = false;
    /**
     * Used as the alpha byte of the final fade in states 10 and 26.
     */
    public byte fadeAlpha;
    public boolean hasPendingImage = false;
    /**
     * Parallel arrays of image names and trigger frames. storyPage is the index of the next entry
     * run will load in states 10 and 26.
     */
    public String[] storyImageNames;
    public int[] storyTriggerFrames;
    public int storyPage;

    public static Image markerImage;
    /**
     * Counts the first painted frames after a menu opens; at most 1 it is still warming up, and it
     * stops growing at 2.
     */
    public int menuOpenFrames;
    public String[] storyPages;
    /**
     * Characters already typed on each story page; indexed by storyPage - 1, so storyPage is the
     * 1-based current page.
     */
    public int[] charCounts;
    public Image bufferImage;

  /**
   * Both choice counters start at zero, so no dialog choice is selected at the start.
   */
  /**
   * Line and column of the typing cursor, each derived from charCounts on the current page.
   */
  public int typingLine      = 0;
  public int typingColumn = 0;

    /**
     * Frames counted after a page is fully typed; the fade starts after 20 * storyPage frames.
     */
    public int endTimer;
    /**
     * First line of the page still shown; it rises by one each time the text scrolls.
     */
    public int linePage;
    /**
     * Number of frames the background shake lasts; shakeFrame counts up to it.
     */
    public int shakeDuration;
    public int shakeFrame;



    boolean shakeActive;
    /**
     * Divisor of the progress bar in state 9; paint returns early when it is zero or negative, so
     * that division never runs with zero.
     */
    /**
     * Also reused by loadScriptFile to hold a line index within the loaded script.
     */
    public int loadProgressTotal;
    /**
     * Selects one of four particle patterns (1 to 4); zero or any other value spawns none.
     */
    public int particlePattern;
    /**
     * Number of particles in each burst.
     */
    public int burstSize;
    public Image[] particleFrames;
    public boolean tintAdjusting;
    public int tintStep;

    /**
     * Two settings bytes stored as record 1 of "ST"; byte 0 is the sound flag that setSoundEnabled
     * writes as 1 or 0.
     */
    /**
     * Byte 0 holds the sound setting: 0 selects switchLabels[1], anything else switchLabels[0].
     */
    public static byte[] settingsBytes;
    public int tickTotal;
    /**
     * Frames already waited before the story text scrolls up one line.
     */
    public int blinkCounter;
    public boolean savedPendingFlag;

    public boolean gameOver;
    public static boolean debugMode;
    public byte hiddenState;
    public static Sprite playerSprite;
    public static int elapsedTicks;
    /**
     * Sized to screen width times a quarter of screen height, which gives 176 * 52 = 9152 entries
     * on a 176x208 screen.
     */
    public static int[] shakeOffsets;

              static String serverUrl;
 static String[] inputLabels;

static String[] dialogTexts;

static byte netRequestKind;
int forumPage = 0;
static NetClient netClient;
/** Ad service hook released on exit; nothing here creates one. */
static AdManager adManager;
/** Strategy guide of each shipped floor, indexed by stage. */
static final String[] stageGuides = {
      "第一层：先找老人说话，再向两位导师学会技能。用土爪打碎水晶，推开箱子，两人都站上出口即可过关。",
      "第二层：两位主角分别走到右边的两个出口上。",
      "第三层：沿着走廊向下，两人站上出口。",
      "第四层：两人同时站上出口即可通关。"};

    /**
     * The labels on these commands read back, send, next page and previous page.
     */
    Command   backCommand    =
                      new Command( "返回",   Command.BACK, 0 );
    Command   sendCommand   = new Command("发送", Command.OK,0);
    Command   nextPageCommand   = new Command("下一页", Command.OK,0);
    Command   prevPageCommand   = new Command("上一页", Command.OK,0);

    TextField nameField;
    TextField messageField;

 GridMenu forumMenu;

    /**
     * The six confirm commands share one label and type but are separate objects. Command does not
     * override equals, so a listener that compares references can tell which one fired.
     */
    Command   confirmCommand1   = new Command("确定", Command.OK,0);
    Command   confirmCommand2   = new Command("确定", Command.OK,0);
    Command   confirmCommand3   = new Command("确定", Command.OK,0);
    Command   confirmCommand4   = new Command("确定", Command.OK,0);
    Command   confirmCommand5   = new Command("确定", Command.OK,0);
    Command   confirmCommand6   = new Command("确定", Command.OK,0);
    /**
     * The exit and close commands use the EXIT type while the return command uses BACK, so the
     * device may place them differently on its softkeys.
     */
    Command   exitCommand   = new Command("退出", Command.EXIT,0);
    Command   returnCommand   = new Command("返回", Command.BACK,0);
    Command   closeCommand   = new Command("关闭", Command.EXIT,0);

   int selectIndex;
   int selectRow;
   int selectCol;
   public int itemLimit = 15;
   int titleArrowTimer;
   // ARGB colour packed from the four adjustable components
   public static int tintColor = tintAlpha * 16777216 + tintRed * 65536 + tintGreen * 256 + tintBlue;
   private Thread gameThread;
   static String[] confirmLabels;
   /**
    * Sizes slotNames and slotImages, so the static block assigns it before creating those arrays.
    */
   static byte slotCount;
   static String[] slotNames;
   static Image[][] slotImages;
   /**
    * These are 0xRRGGBB values; for example 16711680 is 0xFF0000 and 65280 is 0x00FF00.
    */
   static int colorRed;
   static int colorWhite;
   static int colorBlack;
   static int colorYellow;
   static int colorGreen;
   static ObjectList effectList;
   static ObjectList popupList;
   public static String[] itemInfos;
   public static String[] spriteNames;
   public static String[] spriteInfos;
   public static String[] skillNames;
   public static String[] skillInfos;
   /**
    * Despite its starting value of 40, loadResources overwrites this with the entry count read
    * from the "/g.arm" header. That count sizes itemNames, itemInfos, itemCounts and itemIndexMap.
    */
   static int itemTypeCount;
   static int[] maxHp;
   static int[] maxHpBase;
   static int[] maxMp;
   static int[] maxMpBase;
   static int[] attack;
   static int[] defense;
   int panStep;
   public static int soundCount;
   public static String[] soundNames;
   public static int[] soundStates;
   public static int requestState;
   static final String[] postLabels;
   static final String[] forumLabels;
   byte[] packetBuffer = new byte[24];

   static {
      optionLabels = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u6e38\u620f\u8bba\u575b",
            "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
      passNames = new String[]{"\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42",
            "\u7b2c\u4e94\u5c42", "\u7b2c\u516d\u5c42", "\u7b2c\u4e03\u5c42", "\u7b2c\u516b\u5c42",
            "\u7b2c\u4e5d\u5c42", "\u7b2c\u5341\u4e00\u5c42", "\u7b2c\u5341\u4e8c\u5c42",
            "\u7b2c\u5341\u4e09\u5c42", "\u7b2c\u5341\u56db\u5c42", "\u7b2c\u5341\u4e94\u5c42"};
      settingsLabels = new String[]{"\u97f3\u6548", "\u4f7f\u7528CNWAP\u8fde\u63a5", "\u4f7f\u7528CNNET\u8fde\u63a5"};
      switchLabels = new String[]{"\u5f00", "\u5173"};
      confirmLabels = new String[]{"\u8fdb\u5165", "\u8fd4\u56de"};
      // Must be assigned before the two arrays below, since both take their length from it.
      cacheTotal = 30;
      cachedKeys = new String[GameScreen.cacheTotal];
      cachedTiles = new Image[GameScreen.cacheTotal][1];
      colorText = 16711680;
      colorBack = 16777215;
      colorFill = 0;
      colorAccent = 16776960;
      lastItemColor = 65280;
      actors = new CharacterSprite[2];
      activeActor = 0;
      activeObjects = new ObjectList(35);
      actorListAlt = new ObjectList(3);
      random = new Random();
      itemTypeCount = 40;
      heroStats = new byte[3][5];
      maxHp = new int[3];
      maxHpBase = new int[3];
      maxMp = new int[3];
      maxMpBase = new int[3];
      attack = new int[3];
      defense = new int[3];
      // varNames and varValues are parallel arrays with varCount (60) entries each, and
      // every state starts at 0.
      varCount = 60;
      varNames = new String[]{"s", "gs", "gs1", "gs2", "gs3", "gs4", "gs5", "gs6", "gs7", "gs8", "gs9", "gs10", "r11",
            "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r0", "jiugui", "pass1", "pass2", "pass3", "pass4",
            "ingle", "door2", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue", "germ1",
            "germ2", "ss", "bao", "step1", "step2", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27",
            "pass", "r28", "r29", "r30", "mt", "R1", "R2"};
      varValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // Replaced by the stored record, or set to {1, 1}, when the constructor reads the settings.
      settingsBytes = new byte[2];
      requestState = 0;
      serverUrl = "http://203.0.113.172:80/game/RC?";
      postLabels = new String[]{"\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"};
      forumLabels = new String[]{"\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba",
            "\u8bba\u575b\u7cbe\u534e"};
      // Created once for the class and bound to the current screen on every call to enterStage.
      netClient = new NetClient();
   }

   public GameScreen() {
      this.setFullScreenMode(true);
      // Falls back to a 176x208 screen when no size has been recorded yet, so the offsets below
      // are never computed from zero.
      if (BaseCanvas.screenWidth == 0 && BaseCanvas.screenHeight == 0) {
         this.setFullScreenMode(true);
         BaseCanvas.screenWidth = 176;
         BaseCanvas.screenHeight = 208;
      }

      // Centres a 128x128 area: (176 - 128) / 2 = 24 and (208 - 128) / 2 = 40.
      BaseCanvas.offsetX = (BaseCanvas.screenWidth - 128) / 2;
      BaseCanvas.offsetY = (BaseCanvas.screenHeight - 128) / 2;
      shakeOffsets = new int[BaseCanvas.screenWidth * (BaseCanvas.screenHeight >> 2)];

      try {
         RecordStore recordStore;
         // Opens or creates the "ST" store. An existing store supplies record 1 as the settings; a
         // new one gets {1, 1} written as its first record. The first record added to a store
         // receives ID 1, which both this read and saveSettings depend on. Any exception leaves
         // the in-memory defaults in place.
         if ((recordStore = RecordStore.openRecordStore("ST", true)).getNumRecords() > 0) {
            settingsBytes = recordStore.getRecord(1);
         } else {
            settingsBytes[1] = settingsBytes[0] = 1;
            recordStore.addRecord(settingsBytes, 0, settingsBytes.length);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

      for(int index = 0; index < keyCodesLeft.length; ++index) {
         keyCodesLeft[index] += BaseCanvas.offsetX;
         keyCodesRight[index] += BaseCanvas.offsetY;
      }

      frameMillis = 60;
      // The thread starts before loadResources; loadResources then sets screenState to 100, which
      // moves run into the loading branch.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.loadResources();
   }

   protected final void hideNotify() {
      this.onScreen = false;
      // Only a hide during state 11 is recorded. The music is then rewound, and hiddenState
      // remembers that state so showNotify can resume playback.
      if (screenState == 11) {
         this.hiddenState = this.savedState = screenState;
         this.initMenuList();
         musicPlayer.rewind();
      }

   }

   protected final void showNotify() {
      // For play states 11..99, showNotify restarts the music only if the canvas was hidden during
      // state 11, and repaints in every case.
      if (screenState > 10 && screenState < 100) {
         if (this.hiddenState == 11) {
            musicPlayer.play();
         }

         this.repaint();
      }

      this.onScreen = true;
      inputLocked = true;
      inputLocked = false;
   }

   /**
    * Expects musicPlayer to exist, which enterStage creates. The new flag is written to disk
    * immediately through saveSettings.
    */
   public final void setSoundEnabled(boolean enabled) {
      if (enabled) {
         settingsBytes[0] = 1;
         musicPlayer.play();
      } else {
         settingsBytes[0] = 0;
         musicPlayer.rewind();
      }

      this.saveSettings();
   }

   /**
    * Overwrites record 1 of "ST", which the constructor creates on first run; failures are ignored
    * silently.
    */
   private void saveSettings() {
      try {
         RecordStore recordStore;
         (recordStore = RecordStore.openRecordStore("ST", true)).setRecord(1, settingsBytes, 0, settingsBytes.length);
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public final void loadResources() {
      dictionaryMain = new ResourceLoader("/ma.pak");
      this.bgImage2 = dictionaryMain.getImage("/mo.i");
      itemTable = dictionaryMain.getBytes("/g.arm");
      // Reads a big-endian 16-bit count. The & 255 stops the low byte from sign-extending: for
      // bytes 0x01 and 0xC8 the count is 256 + 200 = 456, whereas an unmasked -56 would OR in
      // 0xFFFFFFC8.
      itemTypeCount = itemTable[0] << 8 | itemTable[1] & 255;
      itemNames = new String[itemTypeCount];
      itemInfos = new String[itemTypeCount];
      // loadPairs fills the name array and the info array from the matching text resource; the
      // sprite and skill tables below follow the same pattern.
      loadPairs("/g.ars", itemTypeCount, itemNames, itemInfos);
      itemCounts = new int[itemTypeCount];
      itemIndexMap = new byte[itemTypeCount];
      spriteTable = dictionaryMain.getBytes("/g.spr");
      int spriteCount;
      spriteNames = new String[spriteCount = spriteTable[0] << 8 | spriteTable[1] & 255];
      spriteInfos = new String[spriteCount];
      loadPairs("/g.sps", spriteCount, spriteNames, spriteInfos);
      skillTable = dictionaryMain.getBytes("/g.ski");
      int skillCount;
      skillNames = new String[skillCount = skillTable[0] << 8 | skillTable[1] & 255];
      skillInfos = new String[skillCount];
      loadPairs("/g.sks", skillCount, skillNames, skillInfos);
      this.repaint();
      // Hands control to case 100 of run, which loads the splash image at frame 12 and calls
      // loadGameImages at frame 25, counted from here.
      this.frameCounter = 0;
      screenState = 100;
   }

   public final void loadGameImages() {
      this.bgImage2 = null;
      dictionaryFallback = new ResourceLoader("/co.pak");
      dictionaryMain = new ResourceLoader("/ma.pak");
      scrollArrow = dictionaryFallback.getImage("/ad.i");
      this.footerImage = dictionaryFallback.getImage("/menuBarImg.i");
      this.buttonImages[0] = dictionaryFallback.getImage("/menuBarR0.i");
      this.buttonImages[1] = dictionaryFallback.getImage("/menuBarR1.i");
      this.potionIcon = dictionaryFallback.getImage("/remedy.i");
      this.digitImages = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/num.i"), 9, 13, -1);
      this.hpIcon = dictionaryFallback.getImage("/hp.i");
      this.skillIcons[0][0] = dictionaryFallback.getImage("/skillDustImg.i");
      this.skillIcons[0][1] = dictionaryFallback.getImage("/skillLightImg.i");
      this.skillIcons[1][0] = dictionaryFallback.getImage("/skillChanggeImg.i");
      this.skillIcons[1][1] = dictionaryFallback.getImage("/skillFireImg.i");
      this.attackFrames = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/r0magic_2.i"), 16, 16, -1);
      this.characterIcons[0] = dictionaryFallback.getImage("/tx0.i");
      this.characterIcons[1] = dictionaryFallback.getImage("/tx1.i");
      this.backdrop = dictionaryMain.getImage("/ma.i");
      this.barImage = dictionaryMain.getImage("/me.i");
      cardFrame = dictionaryMain.getImage("/ad.i");
      frameImages = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/r.i"), 13, 13, -1);
      this.hasSave = this.hasSaveRecord();
      this.initTitleMenu();
      // Sets the starting values for the title animation in case 101 of run. titleSlideY begins 6
      // pixels above its resting height and rises to bannerFrame height minus 3, so one step
      // finishes it: with a height of 40 it starts at 34, and 34 + 6 = 40 is clamped to 37.
      this.titleSelection = 0;
      this.titleArrowTimer = 12;
      this.titleArrowFrame = 1;
      this.titleSlideY = this.bannerFrame.getHeight() - 6;
      this.titleUpSlideY = 0;
      // Moves run into the title animation state.
      screenState = 101;
      System.gc();
   }

   /**
    * stageId is used only when loadSave is true. A new game runs "/main.s" instead and enters
    * state 10, and state 10 ends by calling enterStage(false, 0).
    */
   public final void startGame(boolean loadSave, int stageId) {
      inputLocked = true;
      screenState = -1;
      // Drops the title and menu images and requests garbage collection before the stage loads its
      // own resources.
      this.barImage = null;
      this.arrowImages = null;
      this.backdrop = null;
      cardFrame = null;
      this.helpTextMenu = null;
      System.gc();
      if (loadSave) {
         this.enterStage(loadSave, stageId);
      } else {
         // Only a new game creates scriptLines, with room for 90 entries; the load path of
         // enterStage clears it.
         scriptLines = new ObjectList(90);
         this.frameCounter = 0;
         // An off-screen image the size of the whole screen, kept until the scripted sequence in
         // state 10 or 26 finishes.
         this.bufferImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         this.loadScriptFile(dictionaryFallback, "/main.s");
         this.setState(3);
         screenState = 10;
      }

      inputLocked = false;
   }

   public final void run() {
      while(true) {
         if (!this.skipCountdownDone && this.skipCountdown > 0) {
            this.skipCountdown -= 2;
            this.lastTick -= 2;
            this.flushScreen();
            if (this.skipCountdown <= 0) {
               this.skipCountdownDone = true;
               this.setState(3);
            }
         }

         // Weather particles update only while weatherEnabled is set. The second emitter is used only
         // when weatherStyle is 2.
         if (this.weatherEnabled) {
            if (this.flakeEmitter != null) {
               this.flakeEmitter.updateFlakes();
            }

            if (this.weatherStyle == 2 && this.sparkEmitter != null) {
               this.sparkEmitter.updateParticles();
            }
         }

         long frameStart = System.currentTimeMillis();
         // All play phases share the per-frame counters and the emitterQueue pass below; loading
         // and title states fall through to the else branch.
         if (screenState >= -1 && screenState < 100) {
            ++this.animFrame;
            this.runScriptStep();
            ++this.frameCounter;
            if (this.loading) {
               ++this.tick;
            }

            switch(screenState) {
               case 10:
               case 26:
                  // Each entry fires on the frame whose count equals its trigger, so trigger
                  // values must be strictly ascending for every entry to be reached, because
                  // frameCounter rises by exactly one per frame.
                  if (this.frameCounter > 0 && this.storyPage < this.storyImageNames.length) {
                     if (this.frameCounter == this.storyTriggerFrames[this.storyPage]) {
                        this.loadImage(this.storyImageNames[this.storyPage], dictionaryFallback);
                        ++this.storyPage;
                        this.endTimer = 0;
                        this.linePage = 0;
                     }
                     break;
                  }

                  // The teardown runs 16 frames after the last trigger: with a final trigger of
                  // 200 it happens at frame 216. storyImageNames must hold at least one entry here,
                  // since the last trigger is read by index. State 26 then releases resources, and
                  // state 10 starts the stage.
                  if (this.frameCounter > this.storyTriggerFrames[this.storyImageNames.length - 1] + 15 && this.storyPage >= this.storyImageNames.length) {
                     inputLocked = true;
                     this.storyPage = 0;
                     this.endTimer = 0;
                     this.linePage = 0;
                     this.bgImage2 = null;
                     this.bufferImage = null;
                     this.hasPendingImage = false;
                     System.gc();
                     if (screenState == 26) {
                        this.releaseResources(0);
                        inputLocked = false;
                     } else if (screenState == 10) {
                        this.enterStage(false, 0);
                     }
                  }
                  break;
               case 11:
                  if (this.scriptMoveActive) {
                     // Because of the post-increment, the actor steps once for each scriptMoveFrame
                     // value from its current value up to scriptMoveLastFrame; the next frame calls
                     // setState(3) and unlocks the battle.
                     if (this.scriptMoveFrame++ <= this.scriptMoveLastFrame) {
                        CharacterSprite actor;
                        (actor = findActorAt(this.scriptMoveActorId, 0)).setFacing(this.scriptMoveDirection);
                        stepActor(actor, actor.direction);
                     } else {
                        this.setState(3);
                        this.scriptMoveActive = false;
                     }
                  }

                  this.updateActor(actors[0]);
                  this.updateActor(actors[1]);
                  this.updateActors();
                  this.updateEvents();
                  break;
               case 12:
                  // Cycles through 0, 1, 2, 3, 4: when the value is 4 the test sees 4 > 3 and
                  // resets it to 0.
                  if (this.arrowBobOffset++ > 3) {
                     this.arrowBobOffset = 0;
                  }
                  break;
               case 14:
                  for(int index = 0; index < this.emitterQueue.size; ++index) {
                     if (((ParticleEmitter)this.emitterQueue.get(index)).finished) {
                        this.emitterQueue.remove(index);
                     } else {
                        ((ParticleEmitter)this.emitterQueue.get(index)).advance();
                     }
                  }

                  // Within a single frame, raises messageRevealWidth by 8 up to 106 and redraws after
                  // every step. Starting from 0 that gives 14 redraws, and the emitters advance on
                  // the steps at 24, 48, 72 and 96. Once messageRevealWidth is 106, later frames skip this
                  // loop.
                  while(this.messageRevealWidth < 106) {
                     this.messageRevealWidth += 8;
                     if (this.messageRevealWidth > 106) {
                        this.messageRevealWidth = 106;
                     }

                     if (this.messageRevealWidth % 3 == 0) {
                        for(int index = 0; index < this.emitterQueue.size; ++index) {
                           if (((ParticleEmitter)this.emitterQueue.get(index)).finished) {
                              this.emitterQueue.remove(index);
                           } else {
                              ((ParticleEmitter)this.emitterQueue.get(index)).advance();
                           }
                        }
                     }

                     this.flushScreen();
                  }
                  break;
               case 15: {
                  // scroll the camera toward the target, clamped to the map edges
                  int stepX = this.panStep;
                  int stepY = this.panStep;
                  if (this.panRemainingX > 0) {
                     this.panRemainingX -= stepX;
                     if (this.panRemainingX < 0) {
                        stepX += this.panRemainingX;
                        this.panRemainingX = 0;
                     }

                     cameraLimitX -= stepX;
                     if (Math.abs(cameraLimitX) > (this.mapCols << 4) - BaseCanvas.screenWidth && cameraLimitX < 0) {
                        cameraLimitX = -((this.mapCols << 4) - BaseCanvas.screenWidth);
                     }
                  }

                  if (this.panRemainingX < 0) {
                     this.panRemainingX += stepX;
                     if (this.panRemainingX > 0) {
                        stepX -= this.panRemainingX;
                        this.panRemainingX = 0;
                     }

                     cameraLimitX += stepX;
                     if (cameraLimitX > 0) {
                        cameraLimitX = 0;
                     }
                  }

                  if (this.panRemainingY > 0) {
                     this.panRemainingY -= stepY;
                     if (this.panRemainingY < 0) {
                        stepY += this.panRemainingY;
                        this.panRemainingY = 0;
                     }

                     cameraLimitY -= stepY;
                     if (Math.abs(cameraLimitY) > (this.mapRows << 4) - BaseCanvas.screenHeight && cameraLimitY < 0) {
                        cameraLimitY = -((this.mapRows << 4) - BaseCanvas.screenHeight);
                     }
                  }

                  if (this.panRemainingY < 0) {
                     this.panRemainingY += stepY;
                     if (this.panRemainingY > 0) {
                        stepY -= this.panRemainingY;
                        this.panRemainingY = 0;
                     }

                     cameraLimitY += stepY;
                     if (cameraLimitY > 0) {
                        cameraLimitY = 0;
                     }
                  }

                  // When both distances reach zero the scroll ends and the screen returns to state
                  // 11.
                  if (this.panRemainingX == 0 && this.panRemainingY == 0) {
                     inputLocked = false;
                     this.setState(3);
                     screenState = 11;
                  }
                  break;
               }
               default:
                  break;
            }

            // State 14 has already advanced the queue above, so this skip keeps its emitters from
            // advancing twice in one frame.
            if (screenState != 14) {
               for(int index = 0; index < this.emitterQueue.size; ++index) {
                  if (((ParticleEmitter)this.emitterQueue.get(index)).finished) {
                     this.emitterQueue.remove(index);
                  } else {
                     ((ParticleEmitter)this.emitterQueue.get(index)).advance();
                  }
               }
            }

            // When dialogOpen2 is set, run skips its own redraw for the frame.
            if (!this.dialogOpen2) {
               this.flushScreen();
            }
         } else {
            switch(screenState) {
               case 100:
                  ++this.frameCounter;
                  if (this.frameCounter == 12) {
                     this.bgImage2 = dictionaryMain.getImage("/sp.i");
                  } else if (this.frameCounter == 25) {
                     this.loadGameImages();
                  }

                  this.repaint();
                  break;
               case 101:
                  --this.titleArrowTimer;
                  // titleArrowTimer counts down by one each frame, and titleArrowFrame drops to 0 on the first
                  // multiple of 6 it reaches.
                  if (this.titleArrowFrame > 0 && this.titleArrowTimer % 6 == 0) {
                     this.titleArrowFrame = 0;
                  }

                  if (this.titleSlideY < this.bannerFrame.getHeight() - 3) {
                     this.titleSlideY += 6;
                     if (this.titleSlideY > this.bannerFrame.getHeight() - 3) {
                        this.titleSlideY = this.bannerFrame.getHeight() - 3;
                     }
                  }

                  // Slides titleUpSlideY toward 0 by 6 pixels per frame without passing 0.
                  if (this.titleUpSlideY > 0) {
                     this.titleUpSlideY -= 6;
                     if (this.titleUpSlideY < 0) {
                        this.titleUpSlideY = 0;
                     }
                  }

                  ++this.frameCounter;
                  this.flushScreen();
                  break;
               case 102:
                  this.helpTextMenu.updateScroll();
                  this.repaint();
                  break;
               case 103:
                  this.flushScreen();
                  break;
               default:
                  break;
            }
         }

         // While tintAdjusting is set, the settingsMenu cursor selects one of the four components and
         // tintStep is added to it every frame. The result is clamped to 0..255, so 250 plus 10
         // gives 255. tintColor is then rebuilt.
         if (this.tintAdjusting) {
            switch(this.settingsMenu.cursorIndex) {
               case 0:
                  tintAlpha += this.tintStep;
                  if (tintAlpha > 255) {
                     tintAlpha = 255;
                  }

                  if (tintAlpha < 0) {
                     tintAlpha = 0;
                  }
                  break;
               case 1:
                  tintRed += this.tintStep;
                  if (tintRed > 255) {
                     tintRed = 255;
                  }

                  if (tintRed < 0) {
                     tintRed = 0;
                  }
                  break;
               case 2:
                  tintGreen += this.tintStep;
                  if (tintGreen > 255) {
                     tintGreen = 255;
                  }

                  if (tintGreen < 0) {
                     tintGreen = 0;
                  }
                  break;
               case 3:
                  tintBlue += this.tintStep;
                  if (tintBlue > 255) {
                     tintBlue = 255;
                  }

                  if (tintBlue < 0) {
                     tintBlue = 0;
                  }
                  break;
               default:
                  break;
            }

            tintColor = tintAlpha * 16777216 + tintRed * 65536 + tintGreen * 256 + tintBlue;
         }

         // Waits, yielding the processor, until frameMillis milliseconds have passed since frameStart.
         // At 60 ms this gives at most about 16 frames a second; a slower frame moves on without
         // waiting.
         while(System.currentTimeMillis() - frameStart < frameMillis) {
            Thread.yield();
         }
      }
   }

   /**
    * Adds up the width of each character; an empty string gives 0.
    */
   public static final int measureText(String text, Font font) {
      int width = 0;

      for(int index = 0; index < text.length(); ++index) {
         width += font.charWidth(text.charAt(index));
      }

      return width;
   }

   public static final void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
      // Draws the text at its eight neighbouring offsets in the outline colour, then once in the
      // text colour on top. MIDP treats anchor 0 as TOP|LEFT, so the outline copies line up with
      // the final draw, which uses anchor 20 (TOP|LEFT).
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y - 1, 0);
      g.drawString(text, x, y - 1, 0);
      g.drawString(text, x + 1, y - 1, 0);
      g.drawString(text, x - 1, y, 0);
      g.drawString(text, x + 1, y, 0);
      g.drawString(text, x - 1, y + 1, 0);
      g.drawString(text, x, y + 1, 0);
      g.drawString(text, x + 1, y + 1, 0);
      g.setColor(textColor);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // splits text into lines no wider than maxWidth, also breaking at '\n'
   public static final String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      int lineEnd = 0;
      int lineWidth = 0;
      ObjectList lines = new ObjectList(90);

      // Measuring starts at position 1. When the running width reaches maxWidth, or a newline is
      // met, the text before pos becomes a line; the next line starts at pos, or just after the
      // newline. For "ab\ncd" the newline at 2 closes "ab", and the tail is "cd".
      for(int pos = 1; pos < text.length(); ++pos) {
         if ((lineWidth += BaseCanvas.font.charWidth(text.charAt(pos))) >= maxWidth || text.charAt(pos) == '\n') {
            lineEnd = pos;
            lines.add(new String(text.substring(lineStart, lineEnd)));
            lineStart = pos;
            if (text.charAt(pos) == '\n') {
               ++lineStart;
            }

            lineWidth = 0;
         }
      }

      // The tail starts at the last cut, skipping the newline that caused it. If no cut ever
      // happened, lineEnd is 0 and the whole text becomes one line. An empty string gives an empty
      // array.
      if (lineEnd < text.length()) {
         if (text.charAt(lineEnd) == '\n') {
            ++lineEnd;
         }

         lines.add(new String(text.substring(lineEnd, text.length())));
      }

      String[] result = new String[lines.size];

      for(int index = 0; index < lines.size; ++index) {
         result[index] = (String)lines.get(index);
      }

      return result;
   }

   public final void enterStage(boolean loadSave, int id) {
      // The music player is created only once and reused across stages; it is not started if the
      // previous stage ended with gameOver set.
      if (musicPlayer == null) {
         musicPlayer = new MidiPlayer("/bg.mid");
      }

      if (!this.gameOver) {
         musicPlayer.play();
      }

      netClient.bind(this);
      this.stage = id;
      this.gameOver = false;
      // Actor 0 is registered in actorListAlt and actor 1 is not; both start with animIndex 3.
      actors[0] = new CharacterSprite(0, 0);
      actors[1] = new CharacterSprite(1, 1);
      actors[0].isRegistered = true;
      actors[1].isRegistered = false;
      actors[0].animIndex = 3;
      actors[1].animIndex = 3;
      this.earthClawLearned = false;
      this.lightFangLearned = false;
      this.transformLearned = false;
      this.fireSpellLearned = false;

      for(int hero = 0; hero < 3; ++hero) {
         this.heroHp[hero] = 0;
         this.heroMp[hero] = 0;
         this.heroLevel[hero] = 1;
         // readHeroCell(hero, field) supplies each hero's defaults: field 1 for exp, 2 and 3 for max
         // HP and MP, 4 and 5 for attack and defense, and 7 and 8 for the equipment values.
         this.heroExp[hero] = readHeroCell(hero, 1);
         maxHp[hero] = readHeroCell(hero, 2);
         maxHpBase[hero] = maxHp[hero];
         maxMp[hero] = readHeroCell(hero, 3);
         maxMpBase[hero] = maxMp[hero];
         attack[hero] = readHeroCell(hero, 4);
         defense[hero] = readHeroCell(hero, 5);
         this.equipSlots[hero] = readHeroCell(hero, 7);
         this.equipLevels[hero] = readHeroCell(hero, 8);
      }

      // Fixed starting overrides applied after the table defaults: hero 0 starts at level 2 with
      // 700 HP and 1333 MP, and hero 2 has max MP of 2000.
      this.heroLevel[0] = 2;
      this.heroHp[0] = 700;
      this.heroMp[0] = 1333;
      maxMp[2] = 2000;
      maxMpBase[2] = 2000;

      for(int hero = 0; hero < 3; ++hero) {
         for(int slot = 0; slot < 5; ++slot) {
            this.heroEquip[hero][slot] = -1;
         }

         this.heroClass[hero] = -1;
      }

      cameraLimitY = 0;
      cameraLimitX = 0;

      for(int hero = 0; hero < 3; ++hero) {
         for(int slot = 0; slot < 5; ++slot) {
            heroStats[hero][slot] = -1;
         }
      }

      for(int item = 0; item < itemCounts.length; ++item) {
         itemCounts[item] = 0;
         itemIndexMap[item] = -1;
      }

      this.loadVariables();
      // A new game runs "/start.s" on top of the reset state. A load reads "S1" instead, and an
      // empty store sets gameState to 3 and returns with the defaults and no stage script.
      if (!loadSave) {
         this.loadScriptFile(dictionaryFallback, "/start.s");
      } else {
         RecordStore recordStore = null;
         try {
            if ((recordStore = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
               gameState = 3;
               recordStore.closeRecordStore();
               return;
            }

            // gameState is 5 while the record is being read, and is set back to 3 only after the
            // read succeeds.
            gameState = 5;
            scriptLines.clear();
            this.loadProgressTotal = 0;
            System.gc();
            this.loadedPackName = " ";
            this.flushScreen();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            // The record layout must match the writer exactly. It is bestStage, then four flags,
            // then one int per item, then for each hero five stat bytes, five equipment bytes, a
            // class byte, HP, MP and EXP ints, a level byte, eight ints, and 16 shorts. The item
            // count comes from "/g.arm", so changing that table's length moves every later field in
            // existing saves.
            this.bestStage = input.readInt();
            this.earthClawLearned = input.readBoolean();
            this.lightFangLearned = input.readBoolean();
            this.transformLearned = input.readBoolean();
            this.fireSpellLearned = input.readBoolean();

            for(int item = 0; item < itemCounts.length; ++item) {
               itemCounts[item] = input.readInt();
            }

            for(int hero = 0; hero < 3; ++hero) {
               for(int slot = 0; slot < 5; ++slot) {
                  heroStats[hero][slot] = input.readByte();
               }

               for(int slot = 0; slot < 5; ++slot) {
                  this.heroEquip[hero][slot] = input.readByte();
               }

               this.heroClass[hero] = input.readByte();
               this.heroHp[hero] = input.readInt();
               this.heroMp[hero] = input.readInt();
               this.heroExp[hero] = input.readInt();
               this.heroLevel[hero] = input.readByte();
               maxHp[hero] = input.readInt();
               maxHpBase[hero] = input.readInt();
               maxMp[hero] = input.readInt();
               maxMpBase[hero] = input.readInt();
               attack[hero] = input.readInt();
               defense[hero] = input.readInt();
               this.equipSlots[hero] = input.readInt();
               this.equipLevels[hero] = input.readInt();

               for(int slot = 0; slot < 16; ++slot) {
                  this.positionTrail[slot][hero] = input.readShort();
               }
            }

            scriptLineIndex = 0;
            input.close();
            recordStore.closeRecordStore();
            System.gc();
            gameState = 3;
            // A successful load runs the stage script, so a stage of 4 loads "/4.s". Any exception
            // while reading closes the store and goes back to the title.
            this.loadScriptFile(dictionaryFallback, "/" + id + ".s");
            return;
         } catch (Exception e) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
            this.releaseResources(0);
         }
      }

   }

    /*
     * Runs a tile-map RPG canvas. It loads map files from the current resource loader into a tile
     * layer, a collision layer and a list of scripts tied to map positions. It caches sliced sprite
     * images by name, saves progress to the "S1" record store, and turns key presses into actions
     * chosen by the current screen state. switchResourcePack replaces the resource loader and has
     * to run before enterScene, which reads the map through readMapByte and the shared read
     * position. keyPressed dispatches on screenState and moves between states as menus open and
     * close; keyReleased clears the direction flags it sets.
     */
	int mapViewX;

	int mapViewY;

	int mapViewSize;

	/** Number of tiles in one row of the tileset image */
	int tilesPerRow;

	int cursorY2;

	int slideStep;

	int menuTick;

	boolean menuReady;

	public int menuCounter = 0;

	public static byte GAME_VERSION_CHN = 36;

	static byte cacheSlotsUsed;

	static byte cacheTotal;

	boolean sceneBusy;

	/**
	 * Numbers door-type sprites in creation order; createSprite stores the current value in each
	 * door's doorIndex.
	 */
	int doorCounter;

	GridMenu choiceMenu;

	public int[] eventOffsets;

	public static Image overlayImage;

	public int sceneCounter;

	/**
	 * Index 0 mirrors the potion count, index stage + 2 marks a bought strategy guide for that
	 * stage, and indexes 19 to 23 gate the floors lou4, lou7, lou10, lou13 and lou16 in
	 * enterScene.
	 */
	/**
	 * Persistent flags: slot 0 holds the level, and slot stage + 2 is 1 once the strategy for that
	 * stage is unlocked, so stage must stay below 22.
	 */
	// Saved progress, stored as the first record of the "YL" record store
	byte[] flagBytes = new byte[24];

	/**
	 * Rewrites the single save record in a fixed order: bestStage int, four ability booleans,
	 * itemCounts ints, then for each of 3 heroes 5 stat bytes, 5 equip bytes, class byte,
	 * hp/mp/exp ints, level byte, six frame ints, equip slot and level ints, and 16 item shorts.
	 * The title menu reads the record back as record 1, and its first int as the bestStage.
	 */
	public void saveGame() {

		try
		// 游戏存档
		{
			// The record is built in memory and stored in one call only after every field is
			// written, so the old save stays until the new one replaces it.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream writeStream = new DataOutputStream(outputStream);

			{
				// Keeps the higher of the stage reached and the stored best; for example, stage 4
				// against bestStage 3 stores 4 and updates bestStage.
				if (stage > bestStage)// 最高分
				{
					bestStage = stage;
					writeStream.writeInt(stage);
				} else {
					writeStream.writeInt(bestStage);

				}
			}
			writeStream.writeBoolean(earthClawLearned);
			writeStream.writeBoolean(lightFangLearned);
			writeStream.writeBoolean(transformLearned);
			writeStream.writeBoolean(fireSpellLearned);

			// 物品的个数
			for (int i = 0; i < itemCounts.length; i++)
				writeStream.writeInt(itemCounts[i]);

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++)
					writeStream.writeByte(heroStats[i][j]);
				// 装备
				for (int j = 0; j < 5; j++)
					writeStream.writeByte(heroEquip[i][j]);

				writeStream.writeByte(heroClass[i]);
				writeStream.writeInt(heroHp[i]);
				writeStream.writeInt(heroMp[i]);
				writeStream.writeInt(heroExp[i]);
				// writeByte keeps only the low 8 bits of the int level.
				writeStream.writeByte(heroLevel[i]);

				writeStream.writeInt(maxHp[i]);
				writeStream.writeInt(maxHpBase[i]);
				writeStream.writeInt(maxMp[i]);
				writeStream.writeInt(maxMpBase[i]);
				writeStream.writeInt(attack[i]);
				writeStream.writeInt(defense[i]);

				writeStream.writeInt(equipSlots[i]);
				writeStream.writeInt(equipLevels[i]);

				for (int j = 0; j < 16; j++)
					writeStream.writeShort(positionTrail[j][i]);
			}

			// Record 1 is overwritten in place; an empty store gets it as its first record, the id
			// 1 that the continue option reads.
			RecordStore saveStore = RecordStore.openRecordStore("S1", true);
			byte byteArray[] = outputStream.toByteArray();
			if (saveStore.getNumRecords() > 0) {
				saveStore.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				saveStore.addRecord(byteArray, 0, byteArray.length);
			}
			saveStore.closeRecordStore();
			outputStream.close();
			writeStream.close();
		} catch (Exception se) {
			se.printStackTrace();
			showMessage("游戏保存失败", 2000);
			return;
		}

		showMessage("游戏已保存", 2000);
		hasSave = true;

	}

	/******
	 * 清除当前所有缓存的图片
	 */
	public static final void clearImageCache() {
		// Clearing both actor lists here lets enterScene add the two heroes to empty lists
		// afterwards.
		activeObjects.clear();
		actorListAlt.clear();
		cachedKeys = null;
		cachedTiles = null;
		System.gc();
		// The cache capacity is cacheTotal, which has to be set before the first call; the old
		// arrays are dropped first so the images can be collected.
		cachedKeys = new String[cacheTotal];
		cachedTiles = new Image[cacheTotal][1];
		cacheSlotsUsed = 0;
	}

	/******
	 * Load image from cache if exists otherwise load new image
	 * 
	 * @param rLoader
	 *           资源文件
	 * @param fn
	 *           图片名称
	 * @param w
	 *           图片1个宽度
	 * @param h
	 *           图片1个高
	 * @return 当前图片数组
	 */
	public static final Image[] loadCachedImages(ResourceLoader rLoader, String fn,
			int w, int h) {
		// Linear search over the filled slots by exact name. On a miss, the sliced frames go into
		// the next free slot; for example, the first call for a name fills slot 0, raises
		// cacheSlotsUsed to 1 and returns cachedTiles[0].
		int slotIndex = -1;
		for (int slot = 0; slot < cacheSlotsUsed; slot++)
			if (fn.compareTo(cachedKeys[slot]) == 0) {
				slotIndex = slot;
				break;
			}
		if (slotIndex == -1) {
			cachedKeys[cacheSlotsUsed] = fn;
			cachedTiles[cacheSlotsUsed] = BaseCanvas.sliceFrames(rLoader
					.getImage(fn), w, h, -1);
			cacheSlotsUsed++;
			return cachedTiles[cacheSlotsUsed - 1];
		}
		// A slot can hold a name whose frames are null, so they are loaded again on demand.
		if (cachedTiles[slotIndex] == null)
			cachedTiles[slotIndex] = BaseCanvas.sliceFrames(rLoader.getImage(fn), w,
					h, -1);
		return cachedTiles[slotIndex];
	}

	/**
	 * 切换资源文件, 已经载入时不做任何事
	 * 
	 * @return true
	 */
	public final boolean switchResourcePack(String packName) {

		// Comparing with loadedPackName, the name of the loaded loader, makes a repeated call with the
		// same name return without touching any resources.
		currentMapName = packName;

		if (loadedPackName.compareTo(currentMapName) == 0)
			return true;

		// Dropping the tileset image here makes enterScene load the tileset from the new loader,
		// because it only loads one when tilesetImage is null.
		unloadMapImage();
		clearImageCache();

		dictionaryMain = null; // 加载新的数据
		System.gc();
		loadedPackName = currentMapName;
		dictionaryMain = new ResourceLoader(currentMapName);
		setState(3);
		return true;

	}

	/*******
	 * 读取一个字节的数据
	 */
	public final byte readMapByte() {
		// Reads one signed byte from mapData and moves the shared mapReadPos position forward;
		// enterScene resets mapReadPos to 0 before it uses this.
		byte mapByte = mapData[mapReadPos];
		mapReadPos++;
		return mapByte;
	}

	/******
	 *
	 * @param wj
	 *           地图文件(.m)
	 * @param tilesetFile
	 *           图块图片
	 * @return 是否成功进入
	 */
	public final boolean enterScene(String wj, String tilesetFile) {
		// Reloads flagBytes so the floor checks below use the stored unlock state; the method goes
		// on loading the map after any purchase prompt.
		loadRecord();
		if (wj.compareTo("/lou4.m") == 0 && flagBytes[19] == 0) {
			showLevelPurchase();
		}

		if (wj.compareTo("/lou7.m") == 0 && flagBytes[20] == 0) {
			showLevelPurchase();
		}

		if (wj.compareTo("/lou10.m") == 0 && flagBytes[21] == 0) {
			showLevelPurchase();
		}

		if (wj.compareTo("/lou13.m") == 0 && flagBytes[22] == 0) {
			showLevelPurchase();
		}

		if (wj.compareTo("/lou16.m") == 0 && flagBytes[23] == 0) {
			showLevelPurchase();
		}

		setState(4);

		// 清空控制状态
		for (int o = 0; o < varValues.length; o++)
			varValues[o] = 0;

		{
			// Both particle emitters are always discarded, then created again (20 and 10 entries)
			// only when weatherEnabled is set.
			background = null;
			if (flakeEmitter != null)
				flakeEmitter = null;
			if (sparkEmitter != null)
				sparkEmitter = null;

			if (weatherEnabled) {
				if (flakeEmitter == null)
					flakeEmitter = new ParticleEmitter(20);
				if (sparkEmitter == null)
					sparkEmitter = new ParticleEmitter(10);
			}
		}
		System.gc();

		clearImageCache();

		playerSprite = null;

		emitterQueue.clear();

		actionHeld = rightHeld = leftHeld = downHeld = upHeld = scriptMoveActive = shakeActive = darknessOn = pendingFlag = false;

		cameraY = cellTile = sceneCounter = 0;

		darkCornerImage = overlayImage = null;
		particleFrames = null;
		mapData = null;
		System.gc();
		tileScriptNames = null;
		lastSpriteId = doorCounter = 0;

		{
			// Resets both heroes with hero 0 controlled; both go into activeObjects and only hero
			// 0 into actorListAlt.
			activeActor = 0;

			actors[0].reset();
			actors[1].reset();

			lastSpriteId++;
			lastSpriteId++;
			activeObjects.add(actors[0]);
			activeObjects.add(actors[1]);
			actorListAlt.add(actors[0]);
			mapReadPos = 0;
		}

		// Map header: four single bytes for columns, rows, tile width and tile height, followed by
		// a pair of bytes for each cell.
		mapData = dictionaryMain.getBytes(wj);

		mapCols = readMapByte();
		mapRows = readMapByte();

		tileWidth = readMapByte();
		tileHeight = readMapByte();

		tileMap = new byte[mapCols][mapRows];
		collisionLayer = new byte[mapCols][mapRows];

		// Rows form the outer loop, so cells are stored row by row with the tile byte and
		// collision byte interleaved; both arrays are indexed [column][row], and negative values
		// are made positive.
		for (int i = 0; i < mapRows; i++) {
			for (int b = 0; b < mapCols; b++) {
				tileMap[b][i] = (byte) Math.abs(mapData[mapReadPos]);
				mapReadPos++;
				collisionLayer[b][i] = (byte) Math.abs(mapData[mapReadPos]);
				mapReadPos++;
			}
		}

		// 脚本列表: 位置(2字节), 名称长度, 名称
		byte scriptCount = readMapByte();

		tileScriptNames = new String[scriptCount];
		tileScriptTiles = new int[scriptCount];

		int scriptSlot = 0;
		{
			for (int j = 0; j < scriptCount; j++) {
				// Two-byte big-endian position: the high byte is shifted and the low byte masked,
				// so bytes 0x01 and 0x2C give 256 + 44 = 300.
				int scriptCell = (readMapByte() << 8 | (readMapByte() & 0xff));
				byte nameLength = readMapByte();
				tileScriptTiles[scriptSlot] = scriptCell;
				// The name is built from the next `nameLength` bytes in place in mapData, and the
				// read position skips past them.
				String scriptFileName = new String(mapData, mapReadPos, nameLength);
				mapReadPos += nameLength;

				tileScriptNames[scriptSlot] = scriptFileName;
				scriptSlot++;
			}
		}

		// A tileset already loaded is kept and the tilesetFile argument is ignored until switchResourcePack or
		// unloadMapImage clears tilesetImage.
		if (tilesetImage == null)
			loadMapImage(tilesetFile);

		// For example, a 160-pixel-wide tileset with 16-pixel tiles gives 10 tiles per row.
		tilesPerRow = tilesetImage.getWidth() / tileWidth; // 每行图片的个数

		setState(3);

		return true;
	}

	/**
	 * 释放图片资源
	 */
	public final void unloadMapImage() {
		tilesetImage = null;
		System.gc();

	}

	/*****
	 * 载入图片
	 * 
	 * @param ts
	 *           文件名称
	 */
	public final void loadMapImage(String ts) {
		{
			unloadMapImage();
			tilesetImage = dictionaryMain.getImage(ts);
		}
		System.gc();
	}

	/******
	 * 查找位置所属的脚本
	 *
	 * @param cellIndex
	 *           地图中的位置
	 * @return 脚本编号, 没有时为-1
	 */
	public final int findScriptIndex(int cellIndex) {
		// Returns the first script whose stored position equals cellIndex and whose name is set, so
		// with duplicate positions the earliest entry wins.
		for (int w = 0; w < tileScriptTiles.length; w++)
			if (cellIndex == tileScriptTiles[w])
				if (tileScriptNames[w] != null)
					return w;
		return -1;
	}

	/**** 是否是确认键 ***/
	public static final boolean isActionKey(int kc) {
		// Key codes 22 and 20 count as confirm keys along with KEY_NUM5.
		if (kc == 22 || kc == Canvas.KEY_NUM5 || kc == 20)
			return true;
		return false;
	}

	/*************** Key event processing ***************
	 * 按键
	 */
	public final void keyPressed(int ks) {
		if (inputLocked)
			return;
		// * cycles the weatherStyle 1..3
		if (ks == Canvas.KEY_STAR && (weatherStyle++ > 2 || weatherStyle == 0))
			weatherStyle = 1;
		// In screens 10 and 26 any key jumps the scroll past the last event, 16 pixels beyond its
		// offset, and selects the index after the last one.
		if (screenState == 10 || screenState == 26) {
			skipCountdown = storyTriggerFrames[storyImageNames.length - 1] + 16;// 滚动距离
			cursorIndex = storyImageNames.length;

			return;
		}

		switch (screenState) {
		case 11:
			// 锁定状态下不要操控
			if (scriptMoveActive)
				return;

			// Each direction sets its flag and a facing code (up 3, left 2, right 4, down 1); the
			// hero only turns and tries to move when idle (animState 0), and starts the walk
			// animation only if moveActor succeeds.
			switch (ks) {
			case Canvas.UP:
			case Canvas.KEY_NUM2: {
				upHeld = true;

				if (actors[activeActor].animState == 0) {
					actors[activeActor].setFacing(3);
					if (moveActor(actors[activeActor])) {
						actors[activeActor].setAnimState(1);
					}
				}
				break;
			}
			case Canvas.LEFT:
			case Canvas.KEY_NUM4: {
				leftHeld = true;
				if (actors[activeActor].animState == 0) {
					actors[activeActor].setFacing(2);
					if (moveActor(actors[activeActor])) {
						actors[activeActor].setAnimState(1);
					}
				}
				break;

			}
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6: {

				rightHeld = true;

				if (actors[activeActor].animState == 0) {
					actors[activeActor].setFacing(4);
					if (moveActor(actors[activeActor])) {
						actors[activeActor].setAnimState(1);
					}
				}

				break;
			}
			case Canvas.DOWN:
			case Canvas.KEY_NUM8: {

				downHeld = true;

				if (actors[activeActor].animState == 0) {
					actors[activeActor].setFacing(1);
					if (moveActor(actors[activeActor])) {
						actors[activeActor].setAnimState(1);
					}
				}

				break;
			}
			case 20:
			case Canvas.KEY_NUM5:

				actionHeld = true;
				// Only acts in gameState 5 with an idle hero. moveActor is called first, and the
				// checks below depend on the canMove and blockerId values it leaves behind.
				if (gameState == 5 && actors[activeActor].animState == 0) {
					attackMode = false;
					moveActor(actors[activeActor]);
					if (!canMove && !actors[activeActor].flying) {
						// 角色前面是否有NPC
						if (findActorAt(blockerId, 0) != null
								&& findActorAt(blockerId, 0).health > 0) {

							// A living, active NPC in front of hero 0 is attacked. attackMode is
							// set around a second moveActor call, the facing is mirrored before
							// and after, and the attack animation 3 starts only if that call
							// succeeds.
							if (findActorAt(blockerId, 0).active && activeActor == 0) {

								actors[activeActor].mirrorFacing(actors[activeActor].direction);
								attackMode = true;
								if (moveActor(actors[activeActor])) {
									attackMode = false;

									actors[activeActor].mirrorFacing(actors[activeActor].direction);
									actors[activeActor].setAnimState(3);
								} else {
									attackMode = false;
									actors[activeActor].mirrorFacing(actors[activeActor].direction);
								}

							}
							// 否则可以对话的NPC
							else if (findActorAt(blockerId, 0) != null
									&& findActorAt(blockerId, 0).typeIndex != 7
									&& findActorAt(blockerId, 0).typeIndex != 8
									&& findActorAt(blockerId, 0).typeIndex != 14
									&& findActorAt(blockerId, 0).typeIndex != 6
									&& findActorAt(blockerId, 0).typeIndex != 10
									&& findActorAt(blockerId, 0).typeIndex != 11
									&& findActorAt(blockerId, 0).scriptPath != null) {
								findActorAt(blockerId, 0).mirrorFacing(actors[activeActor].direction);

								loadScriptFile(dictionaryMain, findActorAt(blockerId, 0).scriptPath);
							}

							// Blocked by an NPC, the key ends here, so tile scripts are only
							// checked when the way is not blocked.
							setState(3);
						}
						break;
					}

					if (facingTile >= 0 && facingTile < (mapCols * mapRows)) {
						// 脚本取出
						int facingScript = findScriptIndex(facingTile);
						if (facingScript > -1) {
							// screenState is set to -1 while the script loads so no screen case
							// matches during the load, then restored.
							savedState = screenState;
							screenState = -1;
							loadScriptFile(dictionaryMain, ("/" + tileScriptNames[facingScript]));

							screenState = savedState;
							setState(3);
							break;
						}
						System.out.println("没脚本");
					}
				}
				break;

			case 21:
				// The menu opened here returns to screen 11.
				savedState = 11;// 游戏状态
				initMenuList();
				break;
			// 游戏菜单
			case 22:

				dialogOptions = new String[] { "回到游戏", "查看功略", "购买药剂", "降低难度" };

				// Builds the four-option in-game menu and switches to screen 77, where keyPressed
				// forwards keys to it.
				gameMenu = new GridMenu(null, dialogOptions, (BaseCanvas.screenWidth - 115) / 2,
						BaseCanvas.screenHeight / 2 - 40, 5, 1, 20);

				gameMenu.cellWidth = 88;
				gameMenu.cellHeight = 22;
				gameMenu.activate();
				gameMenu.centerY();
				gameMenu.centerX();
				screenState = 77;

				break;
			case Canvas.KEY_POUND:
				showHealPurchase();
				break;
			case Canvas.KEY_STAR:
				if (actors[activeActor].animState == 0) {
					updateCamera();
				}
				break;
			case Canvas.KEY_NUM1:

				// Skill animation 5 needs hero 0 with earthClawLearned or hero 1 with transformLearned; these
				// booleans are among the values saveGame stores.
				if (actors[activeActor].animState == 0 && !actors[activeActor].flying
						&& (activeActor == 0 && earthClawLearned || activeActor == 1 && transformLearned)) {
					actors[activeActor].setAnimState(5);
				}
				break;

			case Canvas.KEY_NUM3:

				if (actors[activeActor].animState == 0 && !actors[activeActor].flying
						&& (activeActor == 0 && lightFangLearned || activeActor == 1 && fireSpellLearned)) {
					if (activeActor == 1) {// 主角和另一个角色的不同
						actors[activeActor].setAnimState(6);
						break;
					}
					// Hero 0 also needs projectileTicks at zero or below; hero 1 skips that check.
					if (activeActor == 0 && actors[activeActor].projectileTicks <= 0)
						actors[activeActor].setAnimState(6);
				}
				break;

			case Canvas.KEY_NUM7:
				// 使用生命药剂
				if (level > 0 && actors[activeActor].health < 5) {
					// For example, 2 potions and health 3 become 1 potion and health 5; the count
					// is copied into flagBytes[0] and saved at once.
					level--;
					flagBytes[0] = (byte) level;
					saveProgress();// 保存
					actors[activeActor].health = 5;
					showMessage("您使用了生命药剂恢复了当前主角的生命。按#键可购买更多！", 1500);
					break;
				}
				if (level <= 0) {
					showMessage("您没有生命药剂了，请按#键购买！", 1500);
					break;
				}
				showMessage("当前主角的血是满的，不需要使用生命药剂！", 1500);
				break;

			case Canvas.KEY_NUM9:
				// 功略
				if (flagBytes[stage + 2] == 1) {
					showStrategy();
					break;
				}
				showStrategyPurchase();
				break;

			default:
				break;
			}
			return;
		case 12: // 剧情文件显示
			if (isActionKey(ks) || ks == Canvas.DOWN || ks == Canvas.KEY_NUM8) {
				// Two lines advance per press; with 5 lines, scrollStart goes 0, 2, 4, 6 and the
				// third press returns to screen 11.
				scrollStart += 2;

				if (scrollStart >= cutsceneLines.length) {
					savedState = 12;
					setState(3);
					screenState = 11;
					return;
				}
			}
			break;
		case 14: // 文字显示

			if (savedState == 23 && inventoryMenu != null)
				inventoryMenu.activate();

			if (isActionKey(ks) || ks == Canvas.DOWN || ks == Canvas.KEY_NUM8) {
				// A first press while messageRevealWidth is below 86 only sets it to 86; a later press
				// starts the next page 5 lines further on.
				if (messageRevealWidth < 86)
					messageRevealWidth = 86;
				else // 下一页
				if (messageFirstLine < messageLines.length) {
					messageRevealWidth = 0;
					messageFirstLine += 5;
				}

				if (messageFirstLine >= messageLines.length) {
					messageRevealWidth = 86;
					frameMillis = 60;
					screenState = savedState;

					// With no info box or inventory menu to return to, the text closes into the
					// map screen 11.
					if (systemMenu == null && inventoryMenu == null)
						screenState = 11;

					setState(3);
					return;
				}
			}
			break;
		case 16:
			return;
		case 17:
			{
				// Left keys act as UP and right keys as DOWN, so the single-column menu moves with
				// either axis.
				if (ks == Canvas.KEY_NUM2 || ks == Canvas.LEFT || ks == Canvas.KEY_NUM4)
					ks = Canvas.UP;
				if (ks == Canvas.RIGHT || ks == Canvas.KEY_NUM8 || ks == Canvas.KEY_NUM6)
					ks = Canvas.DOWN;
				forumMenu.handleKey(ks);
				if (ks == 21) {
					forumMenu = null;
					menuOpenFrames = 0;
					System.gc();
					systemMenu.activate();
					screenState = 18;
					return;
				}
			}
			break;
		case 18: {

			// Keys are ignored until the menu's opening animation is past step 3; the same check
			// guards screens 22, 23, 75 and 77.
			if (systemMenu.openAnim <= 3)
				return;
			systemMenu.handleKey(ks);
			if (ks == 21) {
				systemMenu = null;
				System.gc();

				if (mainMenu != null)
					mainMenu.activate();

				screenState = 11;
				return;
			}
			break;
		}
		case 22: // 物品使用界面

			if (itemMenu.openAnim <= 3)
				return;

			itemMenu.handleKey(ks);
			if (ks == 21) {
				inventoryMenu.activate();

				if (itemMenu != null)
					itemMenu = null;

				screenState = 23;
			}
			repaint();
			return;
		case 23: // 物品选择界面
			{

				if (inventoryMenu.openAnim <= 3)
					return;

				// 转交给菜单处理
				inventoryMenu.handleKey(ks);
				if (ks == 21) {
					if (inventoryMenu != null)
						inventoryMenu = null;
					System.gc();
					screenState = 11;
					return;
				}
				if (ks == Canvas.KEY_POUND) {
					// KEY_POUND in the item screen refreshes the menu icons from
					// collectVisibleImages.
					inventoryMenu.cellIcons = collectVisibleImages();
					return;
				}
				break;
			}
		case 24:

			if (ks == 21)
				screenState = 23;

			repaint();

			return;
		case 75:

			if (settingsMenu.openAnim <= 3)
				return;
			settingsMenu.handleKey(ks);
			if (ks == 21) {
				settingsMenu = null;
				menuOpenFrames = 0;
				System.gc();
				systemMenu.activate();
				screenState = 18;

				return;
			}
			break;
		case 76:// 显示多选项

			confirmMenu.handleKey(ks);
			if (ks == 21) {
				releaseResources(0);

				return;
			}
			break;
		case 77:// 游戏菜单

			if (gameMenu.openAnim <= 3)
				return;
			gameMenu.handleKey(ks);
			if (ks == 21) {
				gameMenu = null;
				System.gc();
				screenState = 11;

				return;
			}
			break;
		case 101:// 显示主菜单

			if (ks == Canvas.KEY_NUM2 || ks == Canvas.LEFT || ks == Canvas.KEY_NUM4)
				ks = Canvas.UP;
			if (ks == Canvas.RIGHT || ks == Canvas.KEY_NUM8 || ks == Canvas.KEY_NUM6)
				ks = Canvas.DOWN;

			switch (ks) {
			case Canvas.UP:
				// The selection wraps over the five entries 0 to 4; prevTitleSelection keeps the old index,
				// and slideStep 12 with titleSlideY 1 starts the slide. For example, UP from 0 stores
				// 0 and selects 4.
				titleUpSlideY = bannerFrame.getHeight() - 3;
				slideStep = 12;
				titleSlideY = 1;
				prevTitleSelection = titleSelection--;
				if (titleSelection < 0)
					titleSelection = 4;
				break;
			case Canvas.DOWN:
				cursorY2 = 0;
				slideStep = 12;
				titleSlideY = 1;

				prevTitleSelection = titleSelection++;
				if (titleSelection > 4)
					titleSelection = 0;
				break;

			case 20:
			case Canvas.KEY_NUM5: {

				switch (titleSelection) {
				case 0: {

					loadRecord();// 读取游戏存档
					startGame(false, -1);
					break;
				}

				case 1: {

					loadRecord();// 读取游戏存档
					// With a save present, only the leading int of the record (the bestStage) is read,
					// and the end screen 103 is shown; without one this entry starts a new game
					// like entry 0.
					if (hasSave) {
						savedState = screenState;
						{
							try {
								RecordStore saveStore;
								saveStore = RecordStore.openRecordStore("S1", true);
								DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(1)));

								bestStage = dataInputStream.readInt();
								dataInputStream.close();
								saveStore.closeRecordStore();

								System.gc();
							} catch (Exception d) {
							}

						}
						showPassEnd();
						screenState = 103;
						break;
					}

					startGame(false, -1);
					break;
				}
				// 帮助文字
				case 2:
				case 3: {
					// Entries 2 and 3 show helpTexts[0] and helpTexts[1], wrapped to the screen
					// width less 30 pixels.
					helpTextMenu = new GridMenu(null, wrapText(helpTexts[titleSelection - 2], BaseCanvas.screenWidth - 30), 12, 24, 8, 1, BaseCanvas.screenWidth);
					helpTextMenu.enabled = false;
					helpTextMenu.showFrame = false;
					helpTextMenu.autoScroll = true;
					helpTextMenu.cellHeight = 25;
					screenState = 102;
					break;
				}
				case 4: {

					MainMidlet.exit();

					break;
				}
				default:
					break;
				}

				break;
			}
			default:
				break;
			}
			repaint();
			serviceRepaints();
			return;
		case 102:// 显示帮助

			helpTextMenu.handleKey(ks);
			if (ks == 21) {
				// Going back to the title restarts its slide animation.
				slideStep = 12;
				titleSlideY = 1;
				screenState = 101;
			}
			repaint();

			return;
		case 103:
			floorMenu.handleKey(ks);
			if (ks == 21) {
				screenState = savedState;

				// Only a return to the title screen (101) restarts the slide.
				if (savedState == 101) {
					slideStep = 12;
					titleSlideY = 1;
				}
			}
			break;
		default:
			break;
		}

	}

	/********
	 * 无按键时
	 */
	public final void keyReleased(int ks) {
		if (inputLocked)
			return;
		// Any key release clears every direction and action flag at once, not just the one for
		// that key.
		actionHeld = rightHeld = leftHeld = downHeld = upHeld = false;
		// tintAdjusting is only cleared while screen 75 is showing.
		if (screenState == 75)
			tintAdjusting = false;
	}

    public int currentStripIndex = 0;
    int lastClock;
    boolean cursorActive;
    int cursorX3;

    /**
     * Works out which menu fired by comparing the source with each menu field, then acts on the
     * chosen option; the forumMenu branch reads the selection from the menu itself rather than
     * from option.
     */
    public final void handleMenuAction(Object source, int index, int option) {
        GridMenu menu = (GridMenu)source;
        if (menu == this.systemMenu) {
            switch (option) {
                case 0:

                    this.saveGame();

                    // Drops the menu references and calls System.gc so the menu objects can be
                    // reclaimed right after saving.
                    this.systemMenu = null;
                    if (this.mainMenu != null) {
                        this.mainMenu = null;
                    }
                    System.gc();
                    break;
                case 1:

                    this.loadScriptFile(GameScreen.dictionaryFallback, "/" + this.stage + ".s");

                    break;
                case 2:
                    this.openForumMenu();
                    break;
                case 3:
                    this.openSettingsMenu();
                    break;
                case 4:
                    this.screenState = -1;
                    this.mainMenu = null;
                    System.gc();
                    this.releaseResources(0);
                    break;
            }
            return;
        } else if (menu == this.forumMenu) {
            // Each case sends a request through netClient and switches to screen 11;
            // netRequestKind records which kind of reply to expect (1 for the first request, 3 for
            // the two message pages).
            switch (this.forumMenu.getSelectedIndex()) {
                case 0:

                    GameScreen.netRequestKind = 1;
                    GameScreen.netClient.request((GameScreen.serverUrl +
                                                       "c=getNotify&j=" +
                                                       "24").trim());
                    this.screenState = 11;
                    break;
                case 1:

                    GameScreen.netRequestKind = 3;
                    GameScreen.netClient.request((GameScreen.serverUrl +
                                                       "c=getMSG&j=" +
                                                       "24" +
                                                       "&type=0&rc=5&page=1").trim());

                    this.screenState = 11;
                    break;
                case 2:
                    this.showInputForm();
                    break;
                case 3:
                    GameScreen.netRequestKind = 3;
                    GameScreen.netClient.request((GameScreen.serverUrl +
                                                       "c=getMSG&j=" +
                                                       "24" +
                                                       "&type=1&rc=5&page=1").trim());

                    this.screenState = 11;
                    break;
            }


        } else {
            // Option 0 toggles sound, where settingsBytes[0] equal to 1 means it is on; options 1 and
            // 2 change the server address and the connection mode together, so the two always
            // match.
            if (menu == this.settingsMenu) {
                switch (option) {
                    case 0:
                        // toggle sound
                        if (GameScreen.settingsBytes[0] == 1) {
                            this.setSoundEnabled(false);
                        } else {
                            this.setSoundEnabled(true);
                        }

                        this.updateSoundLabel();

                        break;
                    case 1:
                        GameScreen.serverUrl =
                                "http://10.0.0.172:80/app/RC?";
                        GameScreen.netClient.setConnectionMode(0);

                        this.showMessage("已经使用CNWAP连接",
                                         2000);
                        break;
                    case 2:
                        GameScreen.serverUrl =
                                "http://www.game-server.example:8080/app/RC?";
                        GameScreen.netClient.setConnectionMode(1);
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
                            // Saves the current count of scriptLines in the static scriptLineIndex at the
                            // moment of revival.
                            scriptLineIndex = GameScreen.scriptLines.size;
                            this.dialogTextBox = null;
                            this.confirmMenu = null;
                            for (int i = 0; i < 2; ++i) {
                                GameScreen.actors[i].health = 5;
                                GameScreen.actors[i].blinkTicks = 40;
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
                        this.dialogTextBox = null;
                        this.confirmMenu = null;
                        this.releaseResources(0);
                        break;
                }

            } else if (menu == this.gameMenu) {
                switch (option) {
                    case 0:
                        this.gameMenu = null;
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
                if (readItemCell(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) != 4 &&
                    readItemCell(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
                    9 &&
                    readItemCell(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
                    12 &&
                    readItemCell(GameScreen.itemIndexMap[this.inventoryMenu.getSelectedIndex()], 1) !=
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

                        // readItemCell(item, 1) picks what using the item does: 1 removes item 1 and
                        // runs a script, 2 and 3 each run their own script, and any other value
                        // only shows a message.
                        if (readItemCell(item, 1) == 1) {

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


                        } else if (readItemCell(item, 1) == 2) {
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
                        } else if (readItemCell(item, 1) == 3) {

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

                            this.showCutscene("劳伦斯", "似乎没什么作用", 2000);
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

                // Picking a stage above bestStage is ignored, so only stages that have been reached
                // can be entered.
                if (menu == this.floorMenu &&
                    option <= this.bestStage) {
                    this.stage = option;
                    this.startGame(true, option);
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
    
    public final void removeFacedSprite() {
    	removeSprite(blockerId, 0);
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

        // While recovering, the actor blinks by toggling visibility each tick; after revival
        // blinkTicks is 40, so it blinks for 40 ticks before setRecovering is called.
        if (actor.recovering) {
            actor.visible = !actor.visible;
            --actor.blinkTicks;
            if (actor.blinkTicks == 0 && actor.onHazard) {
                actor.setRecovering(true, this.speed);
            } else if (actor.blinkTicks == 0 && !actor.onHazard) {
                actor.setRecovering(false, 0);
            }
        }

        // flightTime is the flight time: case 7 sets it to 100 and state 0 ends the flight when it
        // reaches zero.
        if (actor.flying) {
            --actor.flightTime;
        }

        switch (actor.animState) {
            case 0:
                // both actors at the exit: stage cleared, advance after a short delay
                if (GameScreen.actors[1].atExit &&
                    GameScreen.actors[0].atExit) {
                    GameScreen.inputLocked = true;
                    GameScreen.actionHeld = false;
                    GameScreen.rightHeld = false;
                    GameScreen.leftHeld = false;
                    GameScreen.downHeld = false;
                    GameScreen.upHeld = false;
                    // Stage advances only on the tick where stageClearTicks reaches exactly 100, because
                    // stageClearTicks is incremented below on every tick of this branch.
                    if (this.stageClearTicks == 100 && this.stage < this.lastStage) {
                        ++this.stage;
                        this.screenState = 9;
                        this.loadScriptFile(GameScreen.dictionaryFallback,
                                            "/" + this.stage + ".s");
                    } else if (this.stageClearTicks == 100 && this.stage == this.lastStage) {

                        this.loadScriptFile(GameScreen.dictionaryFallback,
                                            "/gameComplete.s");
                    }

                    ++this.stageClearTicks;
                }

                // Flight animation advances once every 3 frames; when the flight time runs out the
                // actor returns to its 16x32 ground form and drawY is moved up 16, undoing the +16
                // applied on take-off in case 7.
                if (actor.flying) {
                    if (this.frameCounter % 3 == 0) {
                        ++actor.animCounter;
                    }

                    if (actor.flightTime <= 0) {
                        actor.flying = false;
                        actor.framesPerDirection = 3;
                        actor.cooldown = actor.baseCooldown << 16;
                        actor.frameWidth = 16;
                        actor.frameHeight = 32;
                        actor.footprintX = 0;
                        actor.footprintY = 16;
                        actor.drawY -= 16;
                        actor.frames = actor.idleFrames;
                        actor.setAnimState(0);
                    }
                }

                // Spins an actor at the exit: animCounter rises by 3 each tick, so its value mod 4
                // runs 0, 3, 2, 1 and the facing goes 3, 1, 4, 2 in turn.
                if (actor.atExit) {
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
                    this.stepActiveActor(actor.direction);
                    --actor.cooldown;
                    if (actor.cooldown == 0 && actor.flying &&
                        !actor.sliding && actor.flightTime <= 0) {
                        actor.setAnimState(7);
                    }

                    if (actor.cooldown == 0 &&
                        (GameScreen.upHeld || GameScreen.downHeld ||
                         GameScreen.leftHeld ||
                         GameScreen.rightHeld) && !actor.sliding) {
                        if (GameScreen.upHeld) {
                            actor.setFacing(3);
                        } else if (GameScreen.downHeld) {
                            actor.setFacing(1);
                        } else if (GameScreen.leftHeld) {
                            actor.setFacing(2);
                        } else if (GameScreen.rightHeld) {
                            actor.setFacing(4);
                        }

                        if (this.moveActor(actor)) {
                            actor.cooldown = actor.baseCooldown;
                        }
                    } else if (actor.cooldown == 0 && actor.sliding) {
                        actor.direction = actor.slideDirection;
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
                    // Pushing: the object at pushedId moves along with the actor, and the push
                    // goes on only while the key for the actor's own direction is still held and
                    // canMoveTo allows the object's next cell.
                    this.stepActor(findActorAt(this.pushedId, 0),
                                   findActorAt(this.pushedId, 0).direction);
                    this.moveActorScrolling(actor.spriteId, actor.direction);
                    --actor.cooldown;
                    if (actor.cooldown == 0 &&
                        (GameScreen.upHeld && actor.direction == 3 ||
                         GameScreen.downHeld && actor.direction == 1 ||
                         GameScreen.leftHeld && actor.direction == 2 ||
                         GameScreen.rightHeld && actor.direction == 4) &&
                        this.canMoveTo(this.findActorAt(this.pushedId,
                            0))) {
                        actor.cooldown = actor.baseCooldown;
                    }
                } else {
                    actor.setAnimState(0);
                }
                break;
            case 3:
                if (actor.cooldown > 0) {
                    // Like case 2 but the direction comes from pushDirection; attackMode is true
                    // only for the length of the moveActor call inside, and mirrorFacing is called
                    // again in both branches after it.
                    this.stepActor(findActorAt(this.pushedId, 0),
                                   this.pushDirection);
                    this.moveActorScrolling(actor.spriteId, this.pushDirection);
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
                        if (this.findActorAt(this.blockerId, 0) != null &&
                            this.findActorAt(this.blockerId, 0).typeIndex ==
                            10) {
                            this.findActorAt(this.blockerId, 0).setFacing(1);
                        }
                    } else if (GameScreen.activeActor == 1 &&
                               this.blockerId == 0) {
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
                    if (this.findActorAt(this.blockerId, 0) != null &&
                        this.findActorAt(this.blockerId, 0).typeIndex ==
                        11) {
                        this.findActorAt(this.blockerId, 0).setFacing(1);
                    }

                    actor.setAnimState(0);
                } else if (GameScreen.activeActor == 0) {
                    // projectileTicks limits how often events are added; while it is above zero the
                    // actor stays in state 6 and tries again next tick.
                    if (GameScreen.actors[GameScreen.activeActor].projectileTicks <=
                        0) {
                        GameScreen.actors[GameScreen.activeActor].projectileTicks = 8;
                        // Base point is the draw position plus footprintX and footprintY; each direction
                        // adds an offset, for example facing 2 moves it 16 left and 8 up, and
                        // facing 4 moves it 16 right and 8 up.
                        int x = GameScreen.actors[0].drawX +
                                GameScreen.actors[0].footprintX;
                        int y = GameScreen.actors[0].drawY +
                                GameScreen.actors[0].footprintY;
                        // spawn the event on the tile the actor is facing
                        switch (actor.direction) {
                            case 1:
                                this.addEvent(GameScreen.activeActor, x +
                                              GameScreen.cameraLimitX,
                                              y + GameScreen.cameraLimitY,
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
                if (!actor.flying) {
                    // Charge: cooldown counts up from its current value to 8, advancing the
                    // animation every third tick, then the actor switches to its 16x16 flying form
                    // for 100 ticks of flightTime.
                    if (actor.cooldown < 8) {
                        if (actor.cooldown % 3 == 0) {
                            ++actor.animCounter;
                        }

                        ++actor.cooldown;
                        if (actor.cooldown == 8) {
                            actor.flying = true;
                            actor.blockCount = 4;
                            actor.framesPerDirection = 2;
                            actor.cooldown = actor.baseCooldown << 16;
                            actor.frameWidth = 16;
                            actor.frameHeight = 16;
                            actor.footprintX = 0;
                            actor.footprintY = 0;
                            actor.drawY += 16;
                            actor.frames = actor.flyFrames;
                            actor.flightTime = 100;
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
     * for shakeDuration frames, and during stage clear redraws it as 208 one-pixel rows, each moved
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
        if (!this.shakeActive || this.shakeFrame >= this.shakeDuration) {
            shakeX = 0;
            shakeY = 0;
        } else {
            // Java's remainder keeps the sign of nextInt, so each shake value is -1, 0 or 1.
            shakeX = GameScreen.random.nextInt() % 2;
            shakeY = GameScreen.random.nextInt() % 2;
            ++this.shakeFrame;
        }

        BaseCanvas.drawImage(graphics, this.background, baseX + shakeX, baseY + shakeY);
        // stage cleared: redraw the background line by line with a random horizontal offset
        if (GameScreen.actors[1] != null && GameScreen.actors[0] != null &&
            GameScreen.actors[1].atExit && GameScreen.actors[0].atExit &&
            GameScreen.inputLocked) {
            int offset = 0;

            for (int row = 0; row < 208; ++row) {

                // The shift ranges from -(stageClearTicks - 1) to stageClearTicks - 1, so it grows as stageClearTicks counts up
                // during stage clear.
                int amount = Math.abs(GameScreen.random.nextInt() % this.stageClearTicks);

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
                    this.cellTile = this.tileMap[col][row];
                    // tile 0 is empty; other tiles index the tileset image row by row
                    if (this.cellTile != 0) {


                        // Source cell in the sheet: with tilesPerRow 8 and tile 10, (10 - 1) % 8 = 1
                        // and (10 - 1) / 8 = 1, giving source (16, 16); anchor 20 is TOP | LEFT.
                        graphics.drawRegion(this.tilesetImage,
                                                  (this.cellTile - 1) % this.tilesPerRow <<
                                                  4,
                                                  (this.cellTile - 1) /
                                                  this.tilesPerRow << 4,
                                                  this.tileWidth,
                                                  this.tileHeight, Sprite.TRANS_NONE,
                                                  (col << 4) +
                                                  GameScreen.cameraLimitX,
                                                  (row << 4) +
                                                  GameScreen.cameraLimitY,
                                                  Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

    }

    /*
     * Draws and drives the main game canvas, choosing what to render from the shared static
     * screenState. Map states draw the tile map, then the depth-sorted actors, the overlay effects,
     * the queued particle emitters and the status bar. After that come menu overlays for particular
     * states, and then full-screen story, title and menu screens. Particle bursts are created inside
     * paint itself and queued in emitterQueue, so effects advance with frame rendering rather than
     * with a separate update step. stepActiveActor moves the active actor and, when it steps onto a
     * new tile that has a script, loads that script and switches gameState from 5 to 3.
     */
    /**
     * Edges of the closing curtain in state 76; top moves down and bottom moves up by 5 px per
     * painted frame until both reach their targets.
     */
    public int curtainTop = 0;

    static {
        initialTintColor = tintAlpha * 16777216 + tintRed * 65536 + tintGreen * 256 + tintBlue;
    }
    static Image scrollArrow;
    Image spotlightCorner;
    Image menuBackground;
    Image storyImage;
    Image titleBackground;
    Image titleFrame;
    Image statusBar;
    Image lifeIcon;
    Image[] titleArrows;


    {
        // Instance initializers run before any constructor body, so the queue exists before the
        // first paint.
        this.scrollStart = 0;
        this.emitterQueue = new ObjectList(20);
        this.hasPendingImage = false;
        this.typingLine = 0;
        this.typingColumn = 0;
    }

    /**
     * Three switches on screenState run one after another, so a state can get both the map layer
     * and an overlay; for example 22 gets the map (when savedState is 11) and then itemMenu.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(BaseCanvas.font);
        switch (screenState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 75:
            case 76:
            case 77:
                // On every eighth frame the pattern picked by particlePattern builds one emitter of
                // burstSize particles and queues it. Patterns 3 and 4 queue it only when
                // frameCounter is also a multiple of 5.
                if (particlePattern > 0 && animFrame % 8 == 0) {
                    if (particlePattern == 1) {
                        ParticleEmitter emitter = new ParticleEmitter(particleFrames, burstSize, 0);
                        for (int n4 = 0; n4 < burstSize; n4++) {
                            // Each particle starts at a random x on screen. A roll of 0 moves it
                            // up to 63 px past the left edge, and a roll of 3 moves it up to 63 px
                            // past the right edge.
                            int xOffset = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
                            int roll;
                            if ((roll = Math.abs(random.nextInt() % 4)) == 0) {
                                xOffset = -1 * Math.abs(random.nextInt() % 64);
                            } else if (roll == 3) {
                                xOffset = Math.abs(random.nextInt() % 64) + BaseCanvas.screenWidth;
                            }
                            // The y start is random()%30 - 30, so it lies between -59 and -1,
                            // above the top edge; the fourth argument is -1 to -3.
                            emitter.emit(n4, xOffset, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, BaseCanvas.screenHeight / 2);
                        }
                        emitterQueue.add(emitter);
                    } else if (particlePattern == 2) {
                        ParticleEmitter emitter = new ParticleEmitter(particleFrames, burstSize, 0);
                        for (int n4 = 0; n4 < burstSize; n4++) {
                            int xOffset = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
                            int roll;
                            if ((roll = Math.abs(random.nextInt() % 4)) == 0) {
                                xOffset = -1 * Math.abs(random.nextInt() % 64);
                            } else if (roll == 3) {
                                xOffset = Math.abs(random.nextInt() % 64) + BaseCanvas.screenWidth;
                            }
                            // The y start lies between -29 and 0, and the fourth argument between
                            // -2 and 2; the fifth alternates 4 and 3 by particle index.
                            emitter.emit(n4, xOffset, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - n4 % 2, BaseCanvas.screenHeight / 2);
                        }
                        emitterQueue.add(emitter);
                    } else if (particlePattern == 3) {
                        ParticleEmitter emitter = new ParticleEmitter(particleFrames, burstSize, 0);
                        // Java's % keeps the sign of the dividend, so this value is 0, 1 or 2, and
                        // every particle of this burst shares it.
                        int n4 = random.nextInt() % 2 + 1;
                        for (int n6 = 0; n6 < burstSize; n6++) {
                            int xOffset = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
                            int roll = Math.abs(random.nextInt() % 4);
                            int yVal = BaseCanvas.screenHeight;
                            // A roll of 0 starts the particle at x = -30 with a random y on
                            // screen; the other rolls start it at the bottom edge.
                            if (roll == 0) {
                                xOffset = -30;
                                yVal = Math.abs(random.nextInt() % BaseCanvas.screenHeight);
                            } else if (roll == 3) {
                                xOffset = Math.abs(random.nextInt() % 64) + BaseCanvas.screenWidth;
                            }
                            emitter.emit(n6, xOffset, yVal, n4, -1, BaseCanvas.screenHeight);
                        }
                        if (frameCounter % 5 == 0) {
                            emitterQueue.add(emitter);
                        }
                    } else if (particlePattern == 4) {
                        ParticleEmitter emitter = new ParticleEmitter(particleFrames, burstSize, 0);
                        int n4 = random.nextInt() % 2 + 1;
                        for (int n6 = 0; n6 < burstSize; n6++) {
                            int xOffset = Math.abs(random.nextInt() % BaseCanvas.screenWidth);
                            int roll = Math.abs(random.nextInt() % 4);
                            int yVal = BaseCanvas.screenHeight;
                            // Here both a roll of 0 and a roll of 3 start the particle at x = -60
                            // with a random y on screen.
                            if (roll == 0) {
                                xOffset = -60;
                                yVal = Math.abs(random.nextInt() % BaseCanvas.screenHeight);
                            } else if (roll == 3) {
                                xOffset = -60;
                                yVal = Math.abs(random.nextInt() % BaseCanvas.screenHeight);
                            }
                            emitter.emit(n6, xOffset, yVal, n4, 0, BaseCanvas.screenHeight);
                        }
                        if (frameCounter % 5 == 0) {
                            emitterQueue.add(emitter);
                        }
                    }
                }
                // && binds tighter than ||, so this reads (state is neither 23 nor 22) or
                // savedState is 11.
                if (screenState != 23 && screenState != 22 || savedState == 11) {
                    try {
                        if (tileWidth != 0 && tileHeight != 0 && screenState != 9) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            paintMap(graphics);
                            // sort objects by their base line so nearer ones are drawn last
                            int[] keys = new int[activeObjects.size];
                            int[] order = new int[activeObjects.size];
                            for (int k1 = 0; k1 < keys.length; k1++) {
                                keys[k1] = ((CharacterSprite) activeObjects.get(k1)).drawY
                                        + ((CharacterSprite) activeObjects.get(k1)).frameHeight
                                        + ((CharacterSprite) activeObjects.get(k1)).depth;
                                order[k1] = k1;
                            }
                            for (int k1 = 0; k1 < activeObjects.size - 1; k1++) {
                                int minKey = keys[k1];
                                int minVal = order[k1];
                                int minIdx = k1;
                                for (int k2 = k1 + 1; k2 < activeObjects.size; k2++) {
                                    if (keys[k2] < minKey) {
                                        minKey = keys[k2];
                                        minVal = order[k2];
                                        minIdx = k2;
                                    }
                                }
                                // Swap the minimum found into position k1; the pair key and index
                                // moves together, so order stays matched to keys.
                                keys[minIdx] = keys[k1];
                                keys[k1] = minKey;
                                order[minIdx] = order[k1];
                                order[k1] = minVal;
                            }
                            for (int k1 = 0; k1 < order.length; k1++) {
                                CharacterSprite actor;
                                if ((actor = (CharacterSprite) activeObjects.get(order[k1])).visible
                                        && actor != null
                                        && isOnScreen(actor)) {
                                    // checkTrigger runs only for actors that are drawn this frame,
                                    // so actors off screen are never passed to it.
                                    actor.draw(graphics, cameraLimitX, cameraLimitY);
                                    checkTrigger(actor);
                                }
                            }
                            if (actors[activeActor].effectTimer > 0) {
                                drawEventSprite(graphics);
                            }
                            if (weatherEnabled) {
                                if (flakeEmitter != null) {
                                    // Overlay effects draw only while weatherEnabled is true;
                                    // weatherStyle 2 also spawns and draws sparkImage particles.
                                    flakeEmitter.drawFlakes(graphics, weatherStyle);
                                }
                                if (weatherStyle == 2 && sparkEmitter != null) {
                                    sparkEmitter.spawn(0, 0);
                                    if (sparkImage != null) {
                                        sparkEmitter.drawParticles(graphics, sparkImage);
                                    }
                                }
                            }
                            if (darknessOn) {
                                // black out everything except a 64x64 window around the active actor
                                int ox = actors[activeActor].screenX + actors[activeActor].frameWidth / 2 - 32;
                                int oy = actors[activeActor].screenY + actors[activeActor].frameHeight / 2 - 32;
                                graphics.setColor(0);
                                // Four black rectangles cover the areas above, below, left and
                                // right of the window. The corner image is then drawn four times,
                                // mirrored, to round off the window.
                                graphics.fillRect(0, 0, BaseCanvas.screenWidth, oy);
                                graphics.fillRect(0, oy + 64, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                                graphics.fillRect(0, oy, ox, 64);
                                graphics.fillRect(ox + 64, oy, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                                BaseCanvas.drawImage(graphics, darkCornerImage, ox, oy);
                                BaseCanvas.drawImageTransformed(graphics, darkCornerImage, ox + (64 - darkCornerImage.getWidth()), oy, BaseCanvas.flipX);
                                BaseCanvas.drawImageTransformed(graphics, darkCornerImage, ox + (64 - darkCornerImage.getWidth()), oy + (64 - darkCornerImage.getHeight()), BaseCanvas.flipXY);
                                BaseCanvas.drawImageTransformed(graphics, darkCornerImage, ox, oy + (64 - darkCornerImage.getHeight()), BaseCanvas.flipY);
                            }
                        }
                        // Queued emitters are drawn even when the map is not, for example while
                        // tileWidth is still 0.
                        for (int emitterIndex = 0; emitterIndex < emitterQueue.size; emitterIndex++) {
                            ((ParticleEmitter) emitterQueue.get(emitterIndex)).render(graphics);
                        }
                        if (inventoryMenu != null) {
                            // During the first two frames only a 20x20 frame is drawn, centred.
                            // The break leaves the switch and skips the hint text and the status
                            // bar.
                            if (menuOpenFrames <= 1) {
                                drawFrame(graphics, (BaseCanvas.screenWidth - 20) / 2, (BaseCanvas.screenHeight - 20) / 2, 20, 20, false);
                                menuOpenFrames++;
                                break;
                            }
                            drawItemBar(graphics);
                        }
                    } catch (Exception e1) {
                    }
                    if (hintText != null) {
                        drawOutlinedText(graphics, hintText, 2, 2, 0, 16776960);
                    }
                    // Anchor 20 is TOP|LEFT, so each status-bar image is placed by its top-left
                    // corner, measured up from the bottom edge.
                    graphics.drawImage(footerImage, 0, BaseCanvas.screenHeight - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(buttonImages[activeActor], 3, BaseCanvas.screenHeight - footerImage.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(potionIcon, 145, BaseCanvas.screenHeight - footerImage.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(digitImages[level], 162, BaseCanvas.screenHeight - footerImage.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                    // One life icon per life, 10 px apart, starting at x = 33.
                    for (int iconIndex = 0; iconIndex < actors[activeActor].health; iconIndex++) {
                        graphics.drawImage(hpIcon, 33 + 10 * iconIndex, BaseCanvas.screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((activeActor == 0 && earthClawLearned) || (activeActor == 1 && transformLearned)) {
                        graphics.drawImage(skillIcons[activeActor][0], 90, BaseCanvas.screenHeight - footerImage.getHeight() + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    if ((activeActor == 0 && lightFangLearned) || (activeActor == 1 && fireSpellLearned)) {
                        graphics.drawImage(skillIcons[activeActor][1], 116, BaseCanvas.screenHeight - footerImage.getHeight() + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    // The health bar is half the hp in pixels wide; for example, hp 100 gives a 50
                    // px bar, for the active actor.
                    graphics.fillRect(33, BaseCanvas.screenHeight - 7, actors[activeActor].health >> 1, 5);
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 22:
                itemMenu.paint(graphics);
                break;
            case 24:
                drawItemInfo(graphics);
                break;
            default:
                break;
        }
        switch (screenState) {
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                if (loadProgressTotal <= 0) {
                    return;
                }
                graphics.setColor(16768000);
                int barW;
                // Progress is scriptLineIndex out of loadProgressTotal, scaled to 115 px and capped there. For
                // example, 30 of 60 gives 57 px.
                if ((barW = scriptLineIndex * 115 / loadProgressTotal) > 115) {
                    barW = 115;
                }
                if (scriptLines != null) {
                    graphics.fillRect(BaseCanvas.offsetX + 6, BaseCanvas.offsetY + BaseCanvas.screenHeight / 2, barW, 5);
                }
                drawOutlinedText(graphics, "\u52A0\u8F7D\u4E2D...", BaseCanvas.offsetX + 4, BaseCanvas.offsetY + BaseCanvas.screenHeight / 2 + 20, colorFill, 16777215);
                // Once both actors report loaded, the whole screen is filled with colorFill,
                // covering the progress bar.
                if (actors[1] != null && actors[0] != null && actors[1].active && actors[0].active) {
                    graphics.setColor(colorFill);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                }
                break;
            case 12:
                // The portrait index is the id of the actor whose name matches cutsceneSpeaker. A
                // missing name gives -1, which would index characterIcons out of range.
                int avIdx = findActorValue(cutsceneSpeaker, 1);
                drawFrame(graphics, 1, BaseCanvas.screenHeight - 51 - BaseCanvas.screenHeight / 3, BaseCanvas.screenWidth - 1, 51, true);
                // The portrait is clipped to 60x60; the full-screen clip is restored right after,
                // so later drawing is not cut.
                graphics.setClip(2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3, 60, 60);
                graphics.clipRect(2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3, 60, 60);
                BaseCanvas.drawImage(graphics, characterIcons[avIdx], 2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.clipRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                int shown = 0;
                // At most two cutscene lines are shown, 18 px apart, starting at scrollStart.
                for (int row = scrollStart; row < cutsceneLines.length; row++) {
                    drawOutlinedText(graphics, cutsceneLines[row], 58, BaseCanvas.screenHeight - 67 + 25 + (row - scrollStart) * 18 - BaseCanvas.screenHeight / 3, colorFill, 16777215);
                    if (++shown >= 2) {
                        break;
                    }
                }
                // arrowBobOffset shifts the scroll arrow vertically.
                BaseCanvas.drawImage(graphics, scrollArrow, BaseCanvas.screenWidth - 14, BaseCanvas.screenHeight - 22 + arrowBobOffset - BaseCanvas.screenHeight / 3);
                break;
            case 14:
                drawMessageBox(graphics);
                break;
            case 17:
                if (forumMenu != null) {
                    forumMenu.paint(graphics);
                }
                break;
            case 18:
                if (systemMenu != null) {
                    systemMenu.paint(graphics);
                }
                break;
            case 75:
                settingsMenu.paint(graphics);
                // Counts only up to 2, marking that the menu has been shown for more than its
                // first frames.
                if (menuOpenFrames <= 1) {
                    menuOpenFrames++;
                }
                break;
            case 76:
                if (curtainTop < dialogTextBox.originY) {
                    curtainTop += 5;
                }
                if (curtainBottom > (BaseCanvas.screenHeight >> 1) + confirmMenu.getGridHeight()) {
                    curtainBottom -= 5;
                }
                graphics.setColor(colorFill);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, curtainTop);
                graphics.fillRect(0, curtainBottom, BaseCanvas.screenWidth, BaseCanvas.screenHeight / 3);
                // The menus appear only after both curtains have reached their targets; until then
                // just the closing bars are drawn.
                if (curtainTop >= dialogTextBox.originY && curtainBottom <= (BaseCanvas.screenHeight >> 1) + confirmMenu.getGridHeight()) {
                    confirmMenu.paint(graphics);
                    dialogTextBox.paint(graphics);
                }
                break;
            case 77:
                if (gameMenu != null) {
                    gameMenu.paint(graphics);
                }
                break;
        }
        switch (screenState) {
            case 10:
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                // Story text is composed in bufferImage and then copied to the screen, so nothing
                // more is shown without it.
                if (bufferImage == null) {
                    return;
                }
                Graphics bufferGraphics = bufferImage.getGraphics();
                if (hasPendingImage) {
                    // type out the current page eight characters per line, one character per frame
                    if (storyPages != null && storyPage <= storyPages.length && storyPages[storyPage - 1] != null && charCounts[storyPage - 1] < storyPages[storyPage - 1].length()) {
                        typingLine = charCounts[storyPage - 1] / 8;
                        typingColumn = charCounts[storyPage - 1] % 8;
                        if (typingLine > 4 && typingColumn == 0) {
                            if (blinkCounter < 7) {
                                blinkCounter++;
                                frameCounter = 0;
                                graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                                return;
                            }
                            blinkCounter = 0;
                            this.linePage++;
                        }
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        if (bgImage2 != null) {
                            bufferGraphics.drawImage(bgImage2, (BaseCanvas.screenWidth - bgImage2.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        bufferGraphics.setColor(colorText);
                        // Text is clipped to the area below y = 90, under the story image.
                        bufferGraphics.setClip(0, 90, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 90);
                        bufferGraphics.clipRect(0, 90, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 90);
                        typingLine = charCounts[storyPage - 1] / 8;
                        typingColumn = charCounts[storyPage - 1] % 8;
                        if (typingLine >= 0 && typingColumn >= 0) {
                            // Full lines from linePage up to the line before the cursor are drawn
                            // as 8-character slices. The cursor line is then drawn through column
                            // typingColumn inclusive, which is why substring ends at + 1.
                            for (int line = linePage; line <= typingLine - 1; line++) {
                                drawOutlinedText(bufferGraphics, storyPages[storyPage - 1].substring(line * 8, line * 8 + 8), 20, 90 + (line - linePage) * 18, colorFill, colorBack);
                            }
                            drawOutlinedText(bufferGraphics, storyPages[storyPage - 1].substring(typingLine * 8, typingLine * 8 + typingColumn + 1), 20, 90 + (typingLine - linePage) * 18, colorFill, colorBack);
                        }
                        frameCounter = 0;
                        // One more character is revealed on each painted frame.
                        charCounts[storyPage - 1]++;
                    }
                    if (bufferImage != null) {
                        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // While text remains, the cursor line is also drawn into the buffer after
                        // it has been copied, so the change shows on the next frame.
                        if (storyPage <= storyPages.length && charCounts[storyPage - 1] < storyPages[storyPage - 1].length() - 1) {
                            for (int i1 = 0; i1 < 2; i1++) {
                                if (i1 == 1) {
                                    int start = 0;
                                    if (typingLine > 0) {
                                        start = typingLine * 8;
                                    }
                                    drawOutlinedText(bufferGraphics, storyPages[storyPage - 1].substring(start, typingLine * 8 + typingColumn + 1), 20, 90 + (typingLine - linePage) * 18, colorFill, colorBack);
                                }
                            }
                        }
                    }
                    if (charCounts[storyPage - 1] >= storyPages[storyPage - 1].length()) {
                        endTimer++;
                        if (endTimer >= 20 * storyPage) {
                            // fade the screen to white
                            if (fadeAlpha > -10 && fadeAlpha < 0) {
                                fadeAlpha = -1;
                            } else {
                                fadeAlpha += 8;
                            }
                            BaseCanvas.fillArgbRect(graphics, fadeAlpha << 24 | 16777215, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
                            return;
                        }
                        // Until the fade starts, returning here keeps frameCounter at 0.
                        frameCounter = 0;
                        return;
                    }
                }
                break;
            case 100:
                graphics.setColor(colorBack);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                if (bgImage2 != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                    graphics.drawImage(bgImage2, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 101:
                // Every line is centred using the width of one character of the current line, as
                // if all characters were that wide.
                int charWidth = BaseCanvas.font.charWidth(menuLabels[titleSelection].charAt(0));
                int i1 = frameCounter % 3;
                graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(bannerFrame, BaseCanvas.screenWidth - bannerFrame.getWidth() >> 1, BaseCanvas.screenHeight - bannerFrame.getHeight() - 9, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(arrowImages[titleArrowFrame], (BaseCanvas.screenWidth - bannerFrame.getWidth() >> 1) - arrowImages[frameCounter % 2].getWidth(), BaseCanvas.screenHeight - bannerFrame.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(arrowImages[titleArrowFrame], BaseCanvas.screenWidth - bannerFrame.getWidth() + arrowImages[frameCounter % 2].getWidth() + 5, BaseCanvas.screenHeight - bannerFrame.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
                // Text is clipped to the inside of the title frame; titleSlideY and titleUpSlideY shift
                // all three lines vertically.
                graphics.setClip(BaseCanvas.screenWidth - menuLabels[titleSelection].length() * charWidth >> 1, BaseCanvas.screenHeight - bannerFrame.getHeight() - 10 + 3, bannerFrame.getWidth(), bannerFrame.getHeight() - 6);
                graphics.clipRect(BaseCanvas.screenWidth - menuLabels[titleSelection].length() * charWidth >> 1, BaseCanvas.screenHeight - bannerFrame.getHeight() - 10 + 3, bannerFrame.getWidth(), bannerFrame.getHeight() - 6);
                drawOutlinedText(graphics, menuLabels[titleSelection], BaseCanvas.screenWidth - menuLabels[titleSelection].length() * charWidth >> 1, BaseCanvas.screenHeight - 10 - titleSlideY - titleUpSlideY, 0, 16704405);
                drawOutlinedText(graphics, menuLabels[prevTitleSelection], BaseCanvas.screenWidth - menuLabels[prevTitleSelection].length() * charWidth >> 1, BaseCanvas.screenHeight - bannerFrame.getHeight() - 10 + 3 - titleSlideY - titleUpSlideY, 0, 16704405);
                drawOutlinedText(graphics, menuLabels[prevTitleSelection], BaseCanvas.screenWidth - menuLabels[prevTitleSelection].length() * charWidth >> 1, BaseCanvas.screenHeight + bannerFrame.getHeight() - 10 - 3 - titleSlideY - titleUpSlideY, 0, 16704405);
                // frameCounter % 3 is always below 3, so this branch always restores the full clip
                // and returns.
                if (i1 < 3) {
                    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    graphics.clipRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    return;
                }
                break;
            case 102:
                graphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                helpTextMenu.paint(graphics);
                return;
            case 103:
                graphics.setColor(colorFill);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(colorAccent);
                if (floorMenu != null) {
                    floorMenu.paint(graphics);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the position of the first actor with the given id, scanning actorListAlt when list
     * is 0 and activeObjects otherwise, or -1 if there is none.
     */
    public final int indexOfActorId(int id, int list) {
        ObjectList scan = activeObjects;
        if (list == 0) {
            scan = actorListAlt;
        }

        for (int k = 0; k < scan.size; ++k) {
            if (id == ((CharacterSprite) scan.get(k)).spriteId) {
                return k;
            }
        }
        return -1;
    }

    /**
     * For the first actor in activeObjects whose name equals name, returns its spriteId when mode
     * is 0 and also when mode is 1. Any other mode never returns a match and ends in -1.
     */
    public final int findActorValue(String name, int mode) {

        for (int k = 0; k < activeObjects.size; ++k) {
            if (name.compareTo(((CharacterSprite) activeObjects.get(k)).typeName) == 0) {
                if (mode == 0) {
                    return ((CharacterSprite) activeObjects.get(k)).spriteId;
                }

                if (mode == 1) {
                    return ((CharacterSprite) activeObjects.get(k)).spriteId;
                }
            }
        }

        return -1;
    }

    public final void stepActiveActor(int stepDirection) {
        int pad = 0;
        // Directions 2 (left) and 3 (up) move the probe point 4 px left and up from the centre of the hitbox.
        if (stepDirection == 3 || stepDirection == 2) {
            pad = 4;
        }

        // The tile is looked up at the centre of the active actor's hitbox, in map coordinates.
        int tileIdx = tileIndexAt(
                actors[activeActor].drawX + actors[activeActor].footprintX + (actors[activeActor].footprintWidth >> 1) - pad,
                actors[activeActor].drawY + actors[activeActor].footprintY + (actors[activeActor].footprintHeight >> 1) - pad
        );
        int scriptIdx;
        // entering a new tile that has a script attached loads that script
        if ((scriptIdx = findScriptIndex(tileIdx)) != -1 && lastScriptTile != tileIdx && gameState == 5) {
            loadScriptFile(dictionaryMain, "/" + tileScriptNames[scriptIdx]);
            gameState = 3;
        }

        // Recorded after the check, so the next call compares against this tile.
        lastScriptTile = tileIdx;
        // The move happens after the tile test, so a script is chosen by where the actor stood
        // before this step.
        moveActorScrolling(activeActor, actors[activeActor].direction);
        tickTotal++;
    }

    /**
     * BaseCanvas supplies screenWidth and screenHeight, which bound every visibility test, scroll
     * limit and on-screen move below.
     */
   int viewLeft;
   int viewTop;
   int viewRight;
   int viewBottom;
   ParticleEmitter primaryEffect;
   ParticleEmitter secondaryEffect;
   public boolean menuVisible;
   public int selectedOption = 1;
   public static int menuOffset = 0;
   public static byte lineHeight = 36;
   static final String[] switchLabels;
   byte previousState;
   /**
    * mapOffsetX and mapOffsetY are the map's scroll offsets in pixels; scrollMap only moves them
    * within 0 and the negative limit set by map size minus screen size, which is why isOnScreen
    * uses their absolute values.
    */
   public static int mapOffsetX;
   public static int mapOffsetY;
   static boolean flagDown;
   static boolean messageLoading;
   static boolean blocked;
   /**
    * Tile index in front of the actor with spriteId 0 or 1, or -1 when none has been recorded.
    */
   int facingTile = -1;
   byte pushDirection;
   boolean holdingItem = false;
   int messageLine = 0;
   public int spawnDirection;

   /**
    * Returns true when the actor may step one tile in its direction or when an interaction takes
    * over the step, and false when it is blocked. Heroes (spriteId 0 and 1) are reset first so that
    * stale facing, sliding and exit states never carry over from an earlier step.
    */
   public final boolean moveActor(CharacterSprite actor) {
      if (actor.spriteId == 0 || actor.spriteId == 1) {
         actor.sliding = false;
         facingTile = -1;
         actor.atExit = false;
         blockerId = -1;
      }

      canMove = true;
      int tile = 0;
      // The probe point is the actor's footprint origin, later offset by half of footprintWidth and
      // footprintHeight and moved 16 pixels; for example drawX 32, footprintX 0, footprintWidth 16
      // moving right probes x = 32 + 16 + 8 = 56, column 3 for 16-pixel tiles.
      int x = actor.drawX + actor.footprintX;
      int y = actor.drawY + actor.footprintY;
      int checkX = actor.drawX + actor.footprintX;
      int checkY = actor.drawY + actor.footprintY;
      // Direction 1 moves down (+y), 2 left (-x), 3 up (-y) and 4 right (+x); any other value
      // probes the actor's current tile.
      switch(actor.direction) {
      case 1: {
         int nextY = y + 16;
         checkY += 16;
         tile = this.tileIndexAt(x + actor.footprintWidth / 2, nextY + actor.footprintHeight / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.spriteId == 0 || actor.spriteId == 1) {
               // Only the heroes record the blocking tile, so other code can react to what the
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
         tile = this.tileIndexAt(nextX + actor.footprintWidth / 2, y + actor.footprintHeight / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         tile = this.tileIndexAt(x + actor.footprintWidth / 2, nextY + actor.footprintHeight / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         tile = this.tileIndexAt(nextX + actor.footprintWidth / 2, y + actor.footprintHeight / 2);
         if (!this.isWalkableTile(tile)) {
            if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         // Tile codes 61 to 63, 77 to 79 and 93 to 95 count only while the actor is not flying:
         // a hero with actionHeld clear is marked onHazard, set recovering and allowed through,
         // and every other actor is refused.
         if (!actor.flying && (this.mapData[(tile << 1) + 4] == 61 || this.mapData[(tile << 1) + 4] == 62 || this.mapData[(tile << 1) + 4] == 63
               || this.mapData[(tile << 1) + 4] == 77 || this.mapData[(tile << 1) + 4] == 78 || this.mapData[(tile << 1) + 4] == 79
               || this.mapData[(tile << 1) + 4] == 93 || this.mapData[(tile << 1) + 4] == 94 || this.mapData[(tile << 1) + 4] == 95)) {
            if (!actionHeld && actor.spriteId <= 1) {
               if (actor.spriteId == 0 || actor.spriteId == 1) {
                  actor.onHazard = true;
                  actor.setRecovering(true, this.speed);
               }

               return true;
            }

            return false;
         }

         // Codes 73, 74, 89, 90 and 91 are passable only for the heroes when actionHeld is clear;
         // they mark the actor sliding for four animation counts, and the code then continues to
         // the object scan below.
         if (this.mapData[(tile << 1) + 4] == 91 || this.mapData[(tile << 1) + 4] == 90 || this.mapData[(tile << 1) + 4] == 89
               || this.mapData[(tile << 1) + 4] == 74 || this.mapData[(tile << 1) + 4] == 73) {
            if (actor.spriteId != 0 && actor.spriteId != 1) {
               return false;
            }

            if (actionHeld) {
               return false;
            }

            actor.sliding = true;
            actor.animCounter = 4;
            // slideDirection starts as the current direction, which code 91 keeps; code 90 forces
            // 3, 89 direction 1, 74 direction 2 and 73 direction 4.
            actor.slideDirection = actor.direction;
            if (this.mapData[(tile << 1) + 4] == 90) {
               actor.slideDirection = 3;
            } else if (this.mapData[(tile << 1) + 4] == 89) {
               actor.slideDirection = 1;
            } else if (this.mapData[(tile << 1) + 4] == 74) {
               actor.slideDirection = 2;
            } else if (this.mapData[(tile << 1) + 4] == 73) {
               actor.slideDirection = 4;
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
            if ((!(other = (CharacterSprite)activeObjects.get(index)).isRegistered || index <= 1)
                  && (!other.equals(actor) && this.isOnScreen((CharacterSprite)activeObjects.get(index)) || actor.typeIndex == 15 || actor.typeIndex == 16 || actor.typeIndex == 17 || actor.typeIndex == 22)) {
               // The other actor's own centre tile is used, without a step, to decide whether it
               // occupies the target tile.
               if (tile == this.tileIndexAt(other.footprintX + other.drawX + (other.footprintWidth >> 1), other.footprintY + other.drawY + (other.footprintHeight >> 1))) {
                  free = 0;
                  canMove = false;
               }

               // Once a blocker is found every path returns, so the loop never goes on to a second
               // match.
               if (free == 0) {
                  if (actor.equals(actors[activeActor])) {
                     this.blockerId = other.spriteId;
                     CharacterSprite target;
                     // The blocker is looked up again by its spriteId; unless gameState is 5 the
                     // player is simply refused at the end of this block.
                     if ((target = this.findActorAt(this.blockerId, 0)) != null && gameState == 5) {
                        if ((target.typeIndex == 28 || target.typeIndex == 29 || target.typeIndex == 30 || target.typeIndex == 31 || target.typeIndex == 32
                              || target.typeIndex == 33) && !actionHeld) {
                           // typeIndex 28 to 33 maps to group 0 to 5, which is passed on to
                           // toggleDoorPair along with the target's doorIndex.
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
                           toggleDoorPair(target.doorIndex, group);
                           return true;
                        }

                        // Tutorial actors 23 to 26 only respond to the matching activeActor while
                        // their scriptPath is set; each sets one ability flag, removes that actor
                        // and shows a fixed hint for 1500.
                        if (target.typeIndex == 26 && activeActor == 1 && target.scriptPath != null) {
                           this.fireSpellLearned = true;
                           removeFacedSprite();
                           showMessage("按数字键3可以使用火咒，看见前边挡路的蜘蛛网了没？试试吧", 1500);
                           return true;
                        }

                        if (target.typeIndex == 25 && activeActor == 1 && target.scriptPath != null) {
                           this.transformLearned = true;
                           removeFacedSprite();
                           showMessage("按数字键1可以使用变形术，不能把自己变形- -！", 1500);
                           return true;
                        }

                        if (target.typeIndex == 24 && activeActor == 0 && target.scriptPath != null) {
                           this.lightFangLearned = true;
                           removeFacedSprite();
                           showMessage("按数字键3可以使用技能光牙，虽然不具备攻击力但运用得好可以打开远程的机关", 1500);
                           return true;
                        }

                        if (target.typeIndex == 23 && activeActor == 0 && target.scriptPath != null) {
                           this.earthClawLearned = true;
                           removeFacedSprite();
                           showMessage("按数字键1可以使用技能土爪，可以破坏掉水晶", 1500);
                           return true;
                        }

                        if (target.typeIndex == 20) {
                           this.stageClearTicks = 0;
                           actor.atExit = true;
                           return true;
                        }

                        // When actionHeld is set these types fall through to the later checks instead
                        // of letting the player pass.
                        if ((target.typeIndex == 18 || target.typeIndex == 19) && !actionHeld) {
                           return true;
                        }

                        // Types 15 to 17 start the player recovering but still refuse this step; they
                        // have no effect while the player is already recovering.
                        if ((target.typeIndex == 15 || target.typeIndex == 16 || target.typeIndex == 17) && !actor.recovering) {
                           actor.setRecovering(true, this.speed);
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

                        if ((target.typeIndex == 7 || target.typeIndex == 8 || target.typeIndex == 14) && !actionHeld) {
                           if (target.direction == 1) {
                              return true;
                           }

                           if (!actor.recovering) {
                              actor.setRecovering(true, this.speed);
                           }

                           return false;
                        }

                        // A type 6 target toggles whether the player is hidden; on entering, the
                        // target's spriteId is stored in actor.hiddenInId so later moves can find this
                        // actor again.
                        if (target.typeIndex == 6 && !actionHeld) {
                           target.mirrorFacing(target.direction);
                           if (actor.hidden) {
                              actor.hidden = false;
                              toggleDoor(target.doorIndex);
                              return true;
                           }

                           actor.hidden = true;
                           actor.hiddenInId = target.spriteId;
                           toggleDoor(target.doorIndex);
                           return true;
                        }

                        if (target.typeIndex == 4) {
                           actor.sliding = true;
                           actor.animCounter = 4;
                           actor.slideDirection = target.direction;
                           return true;
                        }

                        // Pushing needs player 0 idle in animState 0 and not flying. While
                        // actionHeld it only records pushDirection and pushedId and returns true;
                        // otherwise the target is turned to the player's direction and, if
                        // canMoveTo accepts its step, pushedId keeps its spriteId and the player
                        // enters animState 2.
                        if (target.active && activeActor == 0 && actors[activeActor].animState == 0 && !actors[activeActor].flying) {
                           if (actionHeld) {
                              if (target.hidden) {
                                 target.hidden = false;
                                 toggleDoor(this.findActorAt(target.hiddenInId, 0).doorIndex);
                              }

                              actors[activeActor].mirrorFacing(actors[activeActor].direction);
                              this.pushDirection = actors[activeActor].direction;
                              this.pushedId = this.blockerId;
                              actors[activeActor].mirrorFacing(actors[activeActor].direction);
                              return true;
                           }

                           target.setFacing(actors[activeActor].direction);
                           if (this.canMoveTo(this.findActorAt(this.blockerId, 0))) {
                              this.pushedId = this.blockerId;
                              actors[activeActor].setAnimState(2);
                           }
                        }
                     }
                  } else if (!actor.equals(actors[activeActor]) && (actor.typeIndex == 15 || actor.typeIndex == 16 || actor.typeIndex == 17 || actor.typeIndex == 22)) {
                     if (other.spriteId != 0 && other.spriteId != 1 || other.recovering) {
                        if (other.typeIndex == 6 && other.scriptPath != null) {
                           actor.hidden = true;
                           actor.hiddenInId = other.spriteId;
                           toggleDoor(other.doorIndex);
                           return true;
                        }
                     } else {
                        other.setRecovering(true, this.speed);
                     }
                  }

                  // Any occupant that was not handled above blocks the step.
                  return false;
               }
            }
         }

         // With the tile free, an actor whose typeIndex is not 0 or 1 that was hidden comes out
         // and the actor stored in its hiddenInId has toggleDoor called.
         if (actor.typeIndex != 0 && actor.typeIndex != 1) {
            if (actor.hidden) {
               actor.hidden = false;
               toggleDoor(this.findActorAt(actor.hiddenInId, 0).doorIndex);
               return true;
            }
         } else {
            // For typeIndex 0 and 1, a hidden actor comes out when any of the four flags is set;
            // while actionHeld and holding an item the hidden state passes to the pushed actor; and
            // in animState 3 the pushed actor stored in pushedId is revealed.
            if (actor.hidden && (downHeld || leftHeld || rightHeld || inputLocked)) {
               actor.hidden = false;
               this.findActorAt(actor.hiddenInId, 0).mirrorFacing(this.findActorAt(actor.hiddenInId, 0).direction);
               toggleDoor(this.findActorAt(actor.hiddenInId, 0).doorIndex);
            } else if (actor.hidden && actionHeld && this.holdingItem) {
               actor.hidden = false;
               this.findActorAt(this.pushedId, 0).hidden = true;
               this.findActorAt(this.pushedId, 0).hiddenInId = actor.hiddenInId;
            } else if (actor.animState == 3 && this.pushedId > 0 && this.findActorAt(this.pushedId, 0).hidden && this.findActorAt(this.pushedId, 0).hiddenInId > 0) {
               this.findActorAt(this.pushedId, 0).hidden = false;
               this.findActorAt(actor.hiddenInId, 0).mirrorFacing(this.findActorAt(actor.hiddenInId, 0).direction);
               toggleDoor(this.findActorAt(actor.hiddenInId, 0).doorIndex);
            }

            if (actor.onHazard) {
               actor.onHazard = false;
            }
         }

         return true;
      } else {
         // Off-map destinations clear blockerId for the heroes and are refused.
         if (actor.spriteId == 0 || actor.spriteId == 1) {
            blockerId = -1;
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
      if (actor.spriteId == 0 || actor.spriteId == 1) {
         facingTile = -1;
      }

      canMove = false;
      int tile = 0;
      int x = actor.drawX + actor.footprintX;
      int y = actor.drawY + actor.footprintY;
      int checkX = actor.drawX + actor.footprintX;
      int checkY = actor.drawY + actor.footprintY;
      switch(actor.direction) {
      case 1: {
         int nextY = y + 16;
         checkY += 16;
         tile = this.tileIndexAt(x + actor.footprintWidth / 2, nextY + actor.footprintHeight / 2);
         if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         tile = this.tileIndexAt(nextX + actor.footprintWidth / 2, y + actor.footprintHeight / 2);
         if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         tile = this.tileIndexAt(x + actor.footprintWidth / 2, nextY + actor.footprintHeight / 2);
         if (actor.spriteId == 0 || actor.spriteId == 1) {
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
         tile = this.tileIndexAt(nextX + actor.footprintWidth / 2, y + actor.footprintHeight / 2);
         if (actor.spriteId == 0 || actor.spriteId == 1) {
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
                  if (tile == this.tileIndexAt(other.footprintX + other.drawX + (other.footprintWidth >> 1), other.footprintY + other.drawY + (other.footprintHeight >> 1))) {
                     free = 0;
                  }

                  // An occupant of type 28 to 33 starts toggleDoorPair with group typeIndex
                  // minus 28, a type 6 occupant hides the moving actor in it, and any other
                  // occupant blocks.
                  if (free == 0) {
                     CharacterSprite target;
                     if ((target = this.findActorAt(other.spriteId, 0)) != null) {
                        if ((target.typeIndex == 28 || target.typeIndex == 29 || target.typeIndex == 30 || target.typeIndex == 31 || target.typeIndex == 32
                              || target.typeIndex == 33) && !actionHeld) {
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
                           toggleDoorPair(target.doorIndex, group);
                           return true;
                        }

                        if (target.typeIndex == 6) {
                           actor.hidden = true;
                           actor.hiddenInId = target.spriteId;
                           toggleDoor(target.doorIndex);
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
            if (actor.hidden && (downHeld || leftHeld || rightHeld || inputLocked)) {
               actor.hidden = false;
               actors[activeActor].hidden = true;
               actors[activeActor].hiddenInId = actor.hiddenInId;
               actor.hiddenInId = -1;
            } else if (actors[activeActor].hidden && (downHeld || leftHeld || rightHeld || inputLocked)) {
               actors[activeActor].hidden = false;
               this.findActorAt(actors[activeActor].hiddenInId, 0).mirrorFacing(this.findActorAt(actors[activeActor].hiddenInId, 0).direction);
               toggleDoor(this.findActorAt(actors[activeActor].hiddenInId, 0).doorIndex);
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
    * Needs settingsMenu and settingsBytes to be set; the entry is rebuilt on each call, so calling it
    * after the setting changes is enough to refresh the menu.
    */
   public final void updateSoundLabel() {
      String value = switchLabels[0];
      if (settingsBytes[0] == 0) {
         value = switchLabels[1];
      }

      settingsLabels[0] = "音效：";
      this.settingsMenu.cellLabels[0] = new StringBuffer().append(settingsLabels[0]).append(value).toString();
   }

   /**
    * Moves only while walking, by moveSpeed pixels in the direction codes used by moveActor, and
    * advances animCounter once per step.
    */
   public final void stepActor(CharacterSprite actor, byte direction) {
      if (actor.active) {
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
      if (actor.drawX + actor.frameWidth > Math.abs(cameraLimitX) && actor.drawY + actor.frameHeight > Math.abs(cameraLimitY) && actor.drawX < Math.abs(cameraLimitX) + BaseCanvas.screenWidth
            && actor.drawY < Math.abs(cameraLimitY) + BaseCanvas.screenHeight) {
         return true;
      }

      return false;
   }

   // true when the actor has reached the screen centre in the given direction
   public final boolean shouldScroll(int index, int direction) {
      // Centres are taken in screen coordinates. Moving right with screenWidth 240, an actor at
      // screenX 100 and width 24 has centre 112 < 120, so the actor moves on screen and the map
      // does not scroll.
      int centerX = actors[index].screenX + actors[index].frameWidth / 2;
      int centerY = actors[index].screenY + actors[index].frameHeight / 2;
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

   // mode 0 matches the actor's spriteId, mode 1 its type index
   public final int indexOfActor(int value, int mode) {
      // Returns the first match from the front of the list, or -1.
      for(int position = 0; position < activeObjects.size; ++position) {
         if (mode == 0 && ((CharacterSprite)activeObjects.get(position)).spriteId == value) {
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
    * cameraLimitY > -160. Moving up or left needs a negative offset; an unknown direction reports
    * true without moving.
    */
   public final boolean scrollMap(int direction, int step) {
      switch(direction) {
      case 1:
         if (cameraLimitY - step > BaseCanvas.screenHeight - this.mapRows * this.tileHeight - step) {
            cameraLimitY -= step;
            return true;
         }

         return false;
      case 2:
         if (cameraLimitX < 0) {
            cameraLimitX += step;
            return true;
         }

         return false;
      case 3:
         if (cameraLimitY < 0) {
            cameraLimitY += step;
            return true;
         }

         return false;
      case 4:
         if (cameraLimitX - step > BaseCanvas.screenWidth - (this.mapCols << 4) - step) {
            cameraLimitX -= step;
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   private void moveActorScrolling(int index, int direction) {
      // Animation advances only on even frames and not while sliding or in screenState 9.
      if (this.frameCounter % 2 == 0 && !actors[index].sliding && screenState != 9) {
         actors[index].animCounter++;
      }

      if (this.shouldScroll(index, direction)) {
         // When the map is already at its limit the actor moves across the screen instead, clamped
         // to the screen rectangle.
         if (this.scrollMap(direction, actors[index].moveSpeed)) {
            actors[index].step(direction);
            return;
         }

         actors[index].move(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         return;
      }

      actors[index].move(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
   }

   /**
    * Starts from offset 0 and the actor's reset position, then repeats scrolled steps right and
    * then down until the counters reach the target pixel. The counters start at drawX or drawY and
    * rise by moveSpeed whether or not the actor moved, so drawX 0, spawnCol 5 and moveSpeed 4 give
    * 80 / 4 = 20 steps right.
    */
   public final void placeActorAtTile(int index, int spawnCol, int spawnRow) {
      this.spawnCol = spawnCol;
      this.spawnRow = spawnRow;
      this.spawnDirection = actors[index].direction;
      resetTrail(index);
      cameraLimitY = 0;
      cameraLimitX = 0;
      actors[index].reset();
      actors[index].active = false;

      for(int pos = actors[index].drawX; pos < spawnCol << 4; pos += actors[index].moveSpeed) {
         this.moveActorScrolling(index, 4);
         updateActor(actors[index]);
      }

      for(int pos = actors[index].drawY; pos < spawnRow << 4; pos += actors[index].moveSpeed) {
         this.moveActorScrolling(index, 1);
         updateActor(actors[index]);
      }
   }

   /**
    * The third parameter is not read; text is wrapped to screenWidth - 75 pixels and shown in
    * screenState 12.
    */
   public final void showCutscene(String cutsceneSpeaker, String text, int unused) {
      this.scrollStart = 0;
      this.cutsceneSpeaker = cutsceneSpeaker;
      this.findActorValue(this.cutsceneSpeaker, 0);
      cutsceneLines = wrapText(text, BaseCanvas.screenWidth - 75);
      screenState = 12;
      setState(4);
   }

   /**
    * The duration parameter is not read here. messageLoading is set around the wrapping, the
    * current screenState is saved in previousState, and frameMillis is set to 50 before the screen
    * switches to state 14.
    */
   public final void showMessage(String text, int duration) {
      messageLoading = true;
      frameMillis = 50;
      this.messageLine = 0;
      this.messageFirstLine = 0;
      this.previousState = screenState;
      messageLines = wrapText(text, 86);
      messageLoading = false;
      screenState = 14;
      setState(4);
   }

   /**
    * scriptMoveLastFrame counts frames: steps tiles of tileWidth / moveSpeed frames each, minus
    * one, so tileWidth 16, moveSpeed 4 and 2 steps give 2 * 4 - 1 = 7. An actor with spriteId
    * scriptMoveActorId must exist and its moveSpeed must be non-zero, or the division throws. Only
    * a non-zero scriptMoveActorId gets its direction set.
    */
   public final void startScriptedMove(int scriptMoveDirection, int steps) {
      this.scriptMoveDirection = scriptMoveDirection;
      this.scriptMoveFrame = 0;
      int speed = this.findActorAt(this.scriptMoveActorId, 0).moveSpeed;
      if (this.scriptMoveActorId != 0) {
         this.findActorAt(this.scriptMoveActorId, 0).direction = (byte)scriptMoveDirection;
      }

      this.scriptMoveLastFrame = steps * (this.tileWidth / speed) - 1;
      this.scriptMoveActive = true;
      setState(4);
   }

   /**
    * Only modes 0 and 1 do anything. Both drop map, UI and sprite images and clear the backup list
    * before System.gc is requested; attackFrames must be non-null here, and only six
    * characterIcons entries are cleared.
    */
   public final void releaseResources(int mode) {
      if (mode == 0 || mode == 1) {
         this.loadedPackName = " ";
         this.tilesetImage = null;
         this.tileScriptNames = null;
         this.systemMenu = null;
         this.hintText = null;
         clearImageCache();
         this.mapData = null;
         playerSprite = null;
         this.background = null;
         this.footerImage = null;
         this.potionIcon = null;
         this.digitImages = null;
         this.buttonImages[1] = null;
         this.buttonImages[0] = null;
         this.skillIcons[1][1] = this.skillIcons[1][0] = this.skillIcons[0][1] = this.skillIcons[0][0] = null;

         for(int frame = 0; frame < this.attackFrames.length; ++frame) {
            this.attackFrames[frame] = null;
         }

         this.hpIcon = null;
         this.bannerFrame = null;
         this.characterIcons[34] = this.characterIcons[27] = this.characterIcons[21] = this.characterIcons[2] = this.characterIcons[1] = this.characterIcons[0] = null;
         System.gc();
         scriptLines.clear();
         scriptLineIndex = -1;
         elapsedTicks = 0;
         // Mode 0 rewinds the current scene and reloads game images for play to go on; mode 1
         // stops after marking the game over.
         if (mode == 0) {
            if (musicPlayer != null) {
               musicPlayer.rewind();
            }

            this.gameOver = false;
            loadGameImages();
            return;
         }

         this.gameOver = true;
      }
   }

    /*
     * Drives a tile-based game screen from a line-oriented script. loadScriptFile splits a script into
     * scriptLines, and each line is passed to executeCommand, which dispatches on the first
     * character to sprite, door, map, item, dialog and variable operations. Script variables are
     * the parallel arrays varNames and varValues, searched over the first varCount entries.
     * gameState carries control: 4 while a script loads, 3 while it runs, 5 once it ends. Sprite
     * list changes are wrapped in setState(4) and setState(3), and doors are tracked by the sprite
     * ids kept in doorIds.
     */
	int viewWidth;
	int viewHeight;
	byte[][] groundLayer;
	byte[][] overlayLayer;
	public Image[] tiles;
	public Image imageBg;
	int oldTileRegionY;
	/**
	 * Holds sprite ids (values of lastSpriteId), not list positions, so door commands look sprites
	 * up with findActorAt.
	 */
	private int[] doorIds = new int[20];

	/**
	 * Builds a sprite at tile coordinates, for example tileX 3 with tileWidth 16 gives x = 48.
	 * Types 7 and 10, and the door group (3, 6, 9, 28 to 33), get depth -2, and the door group
	 * also takes the next door number. Type 20 gets depth -40. Types 11 and 14 are shifted back by
	 * their sprite offsets. The sprite always goes into activeObjects and, if registered, also
	 * into actorListAlt.
	 */
	public final CharacterSprite createSprite(int type, int direction, int tileX, int tileY, boolean registered,
			boolean visible, String label, String extra) {
		// Incremented before construction, so the new sprite's id is the new lastSpriteId value and a
		// later registerDoor records exactly this sprite.
		lastSpriteId++;
		setState(4);
		CharacterSprite sprite;
		(sprite = new CharacterSprite(type, lastSpriteId)).setFacing(direction);
		sprite.active = true;
		sprite.isRegistered = registered;
		sprite.visible = visible;
		sprite.typeName = label;
		sprite.scriptPath = extra;
		sprite.drawX = tileX * tileWidth;
		sprite.drawY = tileY * tileHeight;
		// These types also load their icon into characterIcons under the type number, which must
		// stay below 35.
		if (type == 2 || type == 21 || type == 27 || type == 34) {
			characterIcons[type] = dictionaryFallback.getImage("/tx" + type + ".i");
		}
		if (type != 7 && type != 10) {
			if (type == 20) {
				sprite.depth = -40;
			} else if (type != 6 && type != 3 && type != 9 && type != 28 && type != 29 && type != 30 && type != 31
					&& type != 32 && type != 33) {
				if (type == 11 || type == 14) {
					sprite.drawX -= sprite.footprintX;
					sprite.drawY -= sprite.footprintY;
				}
			} else {
				// door types get the next door number
				sprite.depth = -2;
				sprite.doorIndex = doorCounter;
				doorCounter++;
			}
		} else {
			sprite.depth = -2;
		}
		// Registered types 1 and 2 move flag R1 or R2 from 0 to 1; finishLoading later moves 1 to
		// 2, so 1 means created during the current load.
		if (registered) {
			if (type == 1) {
				if (getVariableValue("R1") == 0) {
					setVariable("R1", 1);
				}
			} else if (type == 2 && getVariableValue("R2") == 0) {
				setVariable("R2", 1);
			}
		}
		sprite.setFacing(direction);
		activeObjects.add(sprite);
		if (sprite.isRegistered) {
			actorListAlt.add(sprite);
		}
		setState(3);
		return sprite;
	}

	/**
	 * Sprites with spriteId other than 4 turn to their stored nextDirection. Id 4 steps through
	 * directions 3, 2, 1, 4 and back to 3, which with parseDirection's codes is up, left, down,
	 * right. Any other stored value leaves it unchanged.
	 */
	public final void toggleDoor(int index) {
		if (findActorAt(doorIds[index], 0).spriteId != 4) {
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			return;
		}
		byte dir;
		if ((dir = findActorAt(doorIds[index], 0).nextDirection) == 3) {
			findActorAt(doorIds[index], 0).setFacing(2);
			return;
		}
		if (dir == 2) {
			findActorAt(doorIds[index], 0).setFacing(1);
			return;
		}
		if (dir == 1) {
			findActorAt(doorIds[index], 0).setFacing(4);
			return;
		}
		if (dir == 4) {
			findActorAt(doorIds[index], 0).setFacing(3);
		}
	}

	/**
	 * Turns door index together with a neighbour: modes 0 to 2 pair it with index+1 to index+3,
	 * and modes 3 to 5 with index-1 to index-3. For example, index 5 in mode 4 also turns door 3.
	 * Other modes do nothing.
	 */
	public final void toggleDoorPair(int index, int mode) {
		switch (mode) {
		case 0:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index + 1], 0).setFacing(findActorAt(doorIds[index + 1], 0).nextDirection);
			return;
		case 1:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index + 2], 0).setFacing(findActorAt(doorIds[index + 2], 0).nextDirection);
			return;
		case 2:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index + 3], 0).setFacing(findActorAt(doorIds[index + 3], 0).nextDirection);
			return;
		case 3:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index - 1], 0).setFacing(findActorAt(doorIds[index - 1], 0).nextDirection);
			return;
		case 4:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index - 2], 0).setFacing(findActorAt(doorIds[index - 2], 0).nextDirection);
			return;
		case 5:
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			findActorAt(doorIds[index - 3], 0).setFacing(findActorAt(doorIds[index - 3], 0).nextDirection);
			break;
		default:
			break;
		}
	}

	/**
	 * Must run right after the createSprite call for the door, because it stores whatever id
	 * lastSpriteId holds at that moment.
	 */
	final void registerDoor(int index) {
		doorIds[index] = lastSpriteId;
		System.out.println("adddoor[i]= " + doorIds[index]);
	}

	final void removeDoor(int index) {
		setState(4);
		// A zero slot means no door was registered there, so nothing is removed.
		if (doorIds[index] != 0 && findActorAt(doorIds[index], 0) != null) {
			System.out.println("deldoor[i] == " + doorIds[index]);
			removeSprite(doorIds[index], 0);
		}
		setState(3);
	}

	public final void startCameraPan(int panX, int panY, int step) {
		panRemainingX = panX;
		panRemainingY = panY;
		panStep = step;
		screenState = 15;
		setState(4);
	}

	/**
	 * Each cell takes two bytes after the first four bytes of mapData, and layer picks the byte.
	 * Example: mapCols 20, x 3, y 2, layer 1 gives cell 43 and byte 91.
	 */
	public final void setMapByte(int layer, int x, int y, int value) {
		int index = y * mapCols + x;
		mapData[index * 2 + layer + 4] = (byte) value;
	}

	public final void clearTileScript(int x, int y) {
		int index;
		// The cell number y * mapCols + x is the key for findScriptIndex; a negative result means
		// the cell has no text to clear.
		if ((index = findScriptIndex(y * mapCols + x)) >= 0) {
			tileScriptNames[index] = null;
		}
	}

	/**
	 * Mode 0 or 1 chooses how id is matched in indexOfActor; a negative index means no match,
	 * and nothing is removed.
	 */
	public final void removeSprite(int id, int mode) {
		if (actors[activeActor].animState != 2) {
			blockerId = -1;
		}
		int index = 0;
		if (mode == 0) {
			index = indexOfActor(id, 0);
		}
		if (mode == 1) {
			index = indexOfActor(id, 1);
		}
		if (index < 0) {
			return;
		}
		activeObjects.remove(index);
		System.gc();
	}

	public final void addItem(int index, boolean show) {
		if (index >= 0 && index < itemCounts.length) {
			itemCounts[index]++;
			if (show) {
				// The message is a fixed prefix followed by the item name, shown for 1000.
				showMessage("\u5f97\u5230\uff1a" + itemNames[index], 1000);
			}
		}
	}

	public final void removeItem(int index) {
		if (itemCounts[index] > 0) {
			itemCounts[index]--;
		}
	}

	public final void startLoading(String message) {
		// Locks input, switches to screen state 9 and restarts frameCounter so the hint
		// animation begins from frame zero.
		inputLocked = true;
		screenState = 9;
		hintText = message;
		frameCounter = 0;
	}

	/**
	 * Ends a load: both actors get a cooldown of 5, R1 and R2 go from 1 to 2, and the screen moves
	 * to state 11 with the dialog closed.
	 */
	public final void finishLoading() {
		actors[0].cooldown = 5;
		actors[1].cooldown = 5;

		if (getVariableValue("R1") == 1) {
			setVariable("R1", 2);
		}
		if (getVariableValue("R2") == 1) {
			setVariable("R2", 2);
		}

		screenState = 11;
		inputLocked = false;
		System.out.println("loadFinish");
	}

	/**
	 * Clears every flag, then runs "/var.s" to the end at once by stepping lines until gameState
	 * reaches 5, which the ';' or '6' command sets.
	 */
	public final void loadVariables() {
		scriptLines = new ObjectList(90);
		for (int i = 0; i < varValues.length; i++) {
			varValues[i] = 0;
		}
		loadScriptFile(dictionaryFallback, "/var.s");
		gameState = 3;
		// run script lines until the script ends
		while (gameState != 5) {
			runScriptStep();
		}
	}

	/**
	 * Reads a script into scriptLines, one entry per non-empty line.
	 */
	private boolean loadScriptFile(ResourceLoader loader, String scriptName) {
		loadProgressTotal = 0;
		// A name the given loader lacks is looked up in dictionaryFallback instead.
		if (loader.indexOf(scriptName) < 0) {
			loader = dictionaryFallback;
		}
		gameState = 4;
		if (scriptName == null) {
			return false;
		}
		if (scriptName.trim().length() <= 0) {
			return false;
		}
		currentScriptName = scriptName;
		// The appended '\r' ends the last line so it is also collected. Each later slice starts at
		// the previous '\r', which trim() removes together with any '\n'; "a\r\nb" yields "a" and
		// "b".
		String text = loader.getString(scriptName) + '\r';
		int lineStart = 0;
		scriptLineIndex = 0;
		scriptLines.clear();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(lineStart, i).trim());
				lineStart = i;
				if (line.trim().length() > 0) {
					// Records the index of the first line beginning with '4' or 'I'. A match at
					// index 0 leaves loadProgressTotal at 0, so searching goes on; with no match the line
					// count is used.
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && loadProgressTotal == 0) {
						loadProgressTotal = scriptLines.size;
					}
					scriptLines.add(line);
				}
			}
		}
		if (loadProgressTotal == 0) {
			loadProgressTotal = scriptLines.size;
		}
		gameState = 3;
		return true;
	}

	private void setVariable(String name, int value) {
		varValues[findVariableIndex(name)] = value;
	}

	/**
	 * Runs one script line; its first character selects the command.
	 */
	public final void executeCommand(String s) {
		// Lines ending in ':' are labels, which only jumpToLabel uses.
		if (s.charAt(s.length() - 1) == ':') {
			return;
		}
		System.out.println("CID:" + (int) s.charAt(0) + "[" + s + "]");
		switch (s.charAt(0)) {
		case '0':
			placeActorAtTile(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
			return;
		case '1':
			showCutscene(getArg(s, 1), getArg(s, 2), getIntArg(s, 3));
			return;
		case '2':
			toggleDoor(getIntArg(s, 1));
			return;
		case '3':
			// Difficulty outside 1 to 2, including 0 for a missing argument, is reset to 1.
			weatherEnabled = getBoolArg(s, 3);
			weatherStyle = getIntArg(s, 4);
			if (weatherStyle <= 0 || weatherStyle > 2) {
				weatherStyle = 1;
			}
			enterScene(getArg(s, 1), getArg(s, 2));
			return;
		case '4': {
			showMessage(getArg(s, 1), getIntArg(s, 2));
			getBoolArg(s, 3);
			return;
		}
		case '5':
			return;
		case '6':
			gameState = 5;
			// A successful load resets gameState to 3 and scriptLineIndex to 0; the -1 set afterwards
			// overrides that position.
			loadScriptFile(dictionaryMain, getArg(s, 1));
			scriptLineIndex = -1;
			return;
		case '7':
			return;
		case '8': {
			// assignment: name = value, or name = a op b
			String[] operators = {"+", "-", "*", "/", "%"};
			// For "8x=y+1", expr is "x=y+1": the target is "x", the operator '+' is at 3, the left
			// operand is "y" and the right is "1".
			String expr = s.substring(1, s.length());
			int target = findVariableIndex(substringBetween(expr, 1, "=").trim());
			int equalsPos = expr.indexOf('=');
			int opPos = 0;
			int op = -1;
			// Operators are tried in the order + - * / %, and the first one present anywhere in
			// expr is used, not the leftmost one.
			for (int i = 0; i < operators.length; i++) {
				if ((opPos = expr.indexOf(operators[i])) >= 0) {
					op = i;
					break;
				}
			}
			if (op >= 0) {
				String left = expr.substring(equalsPos + 1, opPos).trim();
				String right = expr.substring(opPos + 1, expr.length()).trim();
				int leftValue;
				// An operand whose variable value is 0, whether unknown or truly zero, is read as
				// a number instead.
				if ((leftValue = getVariableValue(left)) == 0) {
					leftValue = parseIntOrZero(left);
				}
				int rightValue;
				if ((rightValue = getVariableValue(right)) == 0) {
					rightValue = parseIntOrZero(right);
				}
				int result = 0;
				switch (op) {
				case 0:
					result = leftValue + rightValue;
					break;
				case 1:
					result = leftValue - rightValue;
					break;
				case 2:
					result = leftValue * rightValue;
					break;
				case 3:
					// A zero divisor leaves result at 0 and only prints an error.
					if (rightValue != 0) {
						result = leftValue / rightValue;
						break;
					}
					System.out.println("cmd error!");
					break;
				case 4:
					if (rightValue != 0) {
						result = leftValue % rightValue;
					}
					break;
				default:
					break;
				}
				setVariable(varNames[target], result);
				return;
			}
			String operand = expr.substring(equalsPos + 1, expr.length()).trim();
			if (findVariableIndex(operand) >= 0) {
				setVariable(varNames[target], getVariableValue(operand));
			} else {
				setVariable(varNames[target], parseIntOrZero(operand));
			}
			return;
		}
		case '9': {
			// With a true condition the script jumps to the label; with a false one and a label
			// given it just continues to the next line.
			if (evaluateCondition(getArg(s, 1))) {
				jumpToLabel(getArg(s, 2));
				return;
			}
			if (getArg(s, 2).length() > 0) {
				return;
			}
			// skip lines up to the next "a" line
			for (int i = scriptLineIndex; i < scriptLines.size && ((String) scriptLines.get(i)).compareTo("a") != 0; i++) {
				scriptLineIndex++;
			}
			return;
		}
		case ':':
			jumpToLabel(getArg(s, 1));
			return;
		case ';':
			gameState = 5;
			scriptLineIndex = scriptLines.size;
			return;
		case '<':
			createSprite(getIntArg(s, 1), parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3),
					getIntArg(s, 4), getBoolArg(s, 5), getBoolArg(s, 6), getArg(s, 7), getArg(s, 8));
			return;
		case '=':
			inputLocked = true;
			startCameraPan(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
			return;
		case '>':
			actors[getIntArg(s, 1)].setFacing(parseDirection(getArg(s, 2).toLowerCase()));
			return;
		case '?':
			setMapByte(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4));
			return;
		case '@': {
			int index = getIntArg(s, 1);
			if (!getBoolArg(s, 2)) {
				// A false second argument makes the index relative to the last registered sprite:
				// with 3 registered, 0 gives 2 and -1 gives 1.
				index = actorListAlt.size - 1 + index;
			}
			removeSprite(index, 0);
			return;
		}
		case 'A': {
			int index = getIntArg(s, 1);
			if (getBoolArg(s, 3)) {
				// With the third argument true, the first argument is a doorIds slot rather than a
				// sprite id.
				findActorAt(doorIds[index], 0).nextDirection = (byte) parseDirection(getArg(s, 2).toLowerCase());
				return;
			}
			findActorAt(index, 0).nextDirection = (byte) parseDirection(getArg(s, 2).toLowerCase());
			return;
		}
		case 'B':
			scriptMoveActorId = getIntArg(s, 1);
			if (!getBoolArg(s, 4)) {
				scriptMoveActorId = actorListAlt.size - 1 + scriptMoveActorId;
			}
			startScriptedMove(parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3));
			return;
		case 'C': {
			int index = getIntArg(s, 1);
			if (!getBoolArg(s, 3)) {
				index = actorListAlt.size - 1 + index;
			}
			findActorAt(index, 0).visible = getBoolArg(s, 2);
			return;
		}
		case 'D':
			return;
		case 'E':
			flushScreen();
			return;
		case 'F':
			// A pending flag is saved and cleared before the animation starts.
			savedPendingFlag = pendingFlag;
			if (savedPendingFlag) {
				pendingFlag = false;
			}
			scriptMoveActorId = 0;
			startScriptedMove(parseDirection(getArg(s, 1).toLowerCase()), getIntArg(s, 2));
			return;
		case 'H':
			startLoading(getArg(s, 1));
			return;
		case 'I':
			finishLoading();
			return;
		case 'K':
			getIntArg(s, 1);
			getBoolArg(s, 3);
			getArg(s, 2);
			return;
		case 'L': {
			int index = getIntArg(s, 1);
			if (!getBoolArg(s, 3)) {
				index = actorListAlt.size - 1 + index;
			}
			findActorAt(index, 0).typeName = getArg(s, 2).trim();
			return;
		}
		case 'M':
			switchResourcePack(getArg(s, 1));
			return;
		case 'N':
			return;
		case 'O':
			addItem((byte) getIntArg(s, 1), getBoolArg(s, 2));
			return;
		case 'P':
			darknessOn = getBoolArg(s, 1);
			darkCornerImage = dictionaryFallback.getImage("/mk.i");
			return;
		case 'S':
			clearTileScript(getIntArg(s, 1), getIntArg(s, 2));
			return;
		case 'T':
			return;
		case 'U':
			removeFacedSprite();
			return;
		case 'V':
			return;
		case 'W': {
			int time;
			if ((time = getIntArg(s, 1)) <= 0) {
				time = 1000;
			}
			showMessage("", time);
			return;
		}
		case 'X':
			removeSprite(findActorValue(getArg(s, 1), getIntArg(s, 2)), getIntArg(s, 2));
			return;
		case 'Y':
			scriptMoveActorId = findActorValue(getArg(s, 1), 0);
			System.out.println("sprMoveID = " + scriptMoveActorId);
			startScriptedMove(parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3));
			return;
		case '[': {
			String name = getArg(s, 1);
			if (findVariableIndex(name) == -1) {
				return;
			}
			// Gives a value from 0 to n-1, for example 0 to 5 for n = 6; an unknown variable name
			// leaves the flags unchanged.
			varValues[findVariableIndex(name)] = Math.abs(random.nextInt() % getIntArg(s, 2));
			return;
		}
		case '\\':
			return;
		case '^':
			setActorMarker(getIntArg(s, 1), getArg(s, 2), getIntArg(s, 3), getIntArg(s, 4), getIntArg(s, 5),
					getIntArg(s, 6), getIntArg(s, 7));
			return;
		case '_':
			musicPlayer.rewind();
			return;
		case '`': {
			// Stores choice texts from argument 2 onward without changing the screen state; 'a'
			// does the same and also switches to state 26.
			int count = getIntArg(s, 1);
			storyPages = new String[count];
			charCounts = new int[count];
			for (int i = 0; i < count; i++) {
				storyPages[i] = getArg(s, i + 2);
			}
			return;
		}
		case 'a': {
			int count = getIntArg(s, 1);
			storyPages = new String[count];
			charCounts = new int[count];
			for (int i = 0; i < count; i++) {
				storyPages[i] = getArg(s, i + 2);
			}
			screenState = 26;
			return;
		}
		case 'b': {
			frameCounter = 0;
			bufferImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			int count;
			// Arguments come in pairs after the count: with a count of 2, names are at 2 and 4 and
			// values at 3 and 5.
			if ((count = getIntArg(s, 1)) > 0) {
				storyImageNames = new String[count];
				storyTriggerFrames = new int[count];
				int step = 0;
				for (int i = 0; i < storyImageNames.length; i++) {
					storyImageNames[i] = getArg(s, step + 2);
					storyTriggerFrames[i] = getIntArg(s, step + 3);
					step += 2;
				}
				return;
			}
			break;
		}
		case 'c': {
			int index = getIntArg(s, 1);
			if (!getBoolArg(s, 3)) {
				index = actorListAlt.size - 1 + index;
			}
			findActorAt(index, 0).cooldown = getIntArg(s, 2);
			return;
		}
		case 'd':
			setItemEquipped(getIntArg(s, 1), getBoolArg(s, 2));
			return;
		case 'e':
			return;
		case 'f': {
			boolean flag = getBoolArg(s, 1);
			getIntArg(s, 2);
			getIntArg(s, 3);
			if (flag) {
				pendingFlag = true;
				return;
			}
			pendingFlag = false;
			return;
		}
		case 'g':
			return;
		case 'h':
			setActorHidden(getIntArg(s, 1), getBoolArg(s, 2));
			return;
		case 'i':
			return;
		case 'j':
			spawnParticles(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4), 0, 0, false);
			return;
		case 'k':
			return;
		case 'l':
			return;
		case 'm':
			return;
		case 'n':
			shakeDuration = getIntArg(s, 1);
			shakeFrame = 0;
			shakeActive = true;
			return;
		case 'o':
			removeItem(getIntArg(s, 1));
			return;
		case 'p':
			getIntArg(s, 1);
			getIntArg(s, 2);
			return;
		case 'q':
			particlePattern = getIntArg(s, 1);
			// Values 1 to 4 each load a two-frame image pair and set burstSize; any other value
			// leaves particleFrames unchanged.
			if (particlePattern > 0) {
				if (particlePattern == 1) {
					particleFrames = new Image[2];
					particleFrames[0] = dictionaryFallback.getImage("/mg81.i");
					particleFrames[1] = dictionaryFallback.getImage("/mg82.i");
					burstSize = 2;
					return;
				}
				if (particlePattern == 2) {
					particleFrames = new Image[2];
					particleFrames[0] = dictionaryFallback.getImage("/snow1.i");
					particleFrames[1] = dictionaryFallback.getImage("/snow2.i");
					burstSize = 30;
					return;
				}
				if (particlePattern == 3) {
					particleFrames = new Image[2];
					particleFrames[0] = dictionaryFallback.getImage("/cloud1.i");
					particleFrames[1] = dictionaryFallback.getImage("/cloud2.i");
					burstSize = 2;
					return;
				}
				if (particlePattern == 4) {
					particleFrames = new Image[2];
					particleFrames[0] = dictionaryFallback.getImage("/mist1.i");
					particleFrames[1] = dictionaryFallback.getImage("/mist2.i");
					burstSize = 3;
					return;
				}
			}
			break;
		case 'r':
			getArg(s, 1);
			return;
		case 's': {
			int index = getIntArg(s, 1);
			findActorAt(doorIds[index], 0).setFacing(findActorAt(doorIds[index], 0).nextDirection);
			return;
		}
		case 't': {
			// The relative index is used directly as a position in activeObjects instead of going
			// through findActorAt.
			int index = actorListAlt.size - 1 + getIntArg(s, 1);
			((CharacterSprite) activeObjects.get(index)).nextDirection = (byte) parseDirection(getArg(s, 2).toLowerCase());
			getIntArg(s, 3);
			return;
		}
		case 'u':
			return;
		case 'v':
			return;
		case 'w':
			return;
		case 'x':
			return;
		case 'y':
			// Releases the first entry of each layer image array and asks for garbage collection.
			layerImagesA[0] = null;
			layerImagesB[0] = null;
			bossImages[0] = null;
			System.gc();
			System.out.println("loadProcessFinish");
			return;
		case 'z':
			stage = getIntArg(s, 1);
			return;
		case '{':
			registerDoor(getIntArg(s, 1));
			return;
		case '|':
			showDialog(getArg(s, 1), getIntArg(s, 2));
			return;
		case '}':
			removeDoor(getIntArg(s, 1));
			return;
		default:
			System.out.println("CER");
			break;
		}
	}

	/**
	 * Maps "u" to 3, "d" to 1, "l" to 2 and "r" to 4, so callers should lower-case the text first;
	 * anything else gives 1.
	 */
	public final int parseDirection(String dirName) {
		int dir = 1;
		if (dirName.compareTo("u") == 0) {
			dir = 3;
		} else if (dirName.compareTo("d") == 0) {
			dir = 1;
		} else if (dirName.compareTo("l") == 0) {
			dir = 2;
		} else if (dirName.compareTo("r") == 0) {
			dir = 4;
		}
		return dir;
	}

	/**
	 * Compares a variable with a variable or number; operators are &lt; = &gt; ! ] [.
	 */
	public final boolean evaluateComparison(String s) {
		// Operators are tried in list order, and ']' means greater or equal while '[' means less
		// or equal; "hp]3" with hp at 5 is true.
		String[] operators = {"<", "=", ">", "!", "]", "["};
		int op = 0;
		int pos = 0;
		for (int i = 0; i < operators.length; i++) {
			if ((pos = s.indexOf(operators[i])) >= 0) {
				op = i;
				break;
			}
		}
		// When no operator is found, pos holds -1 from the last search, so the result is false.
		if (pos < 0) {
			return false;
		}
		// The left side is read only as a variable, so an unknown name counts as 0.
		int left = getVariableValue(s.substring(0, pos));
		String rightText = s.substring(pos + 1, s.length());
		int right = getVariableValue(rightText);
		if (getVariableValue(rightText) == 0) {
			right = parseIntOrZero(s.substring(pos + 1, s.length()));
		}
		switch (op) {
		case 0:
			if (left < right) {
				return true;
			}
			return false;
		case 1:
			if (left == right) {
				return true;
			}
			return false;
		case 2:
			if (left > right) {
				return true;
			}
			return false;
		case 3:
			if (left != right) {
				return true;
			}
			return false;
		case 4:
			if (left >= right) {
				return true;
			}
			return false;
		case 5:
			if (left <= right) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	/**
	 * Evaluates one comparison, or two joined by "&&" or "||".
	 */
	public final boolean evaluateCondition(String s) {
		int andPos = s.indexOf("&&");
		int orPos = s.indexOf("||");
		String left = "";
		String right = "";
		if (andPos > 0 || orPos > 0) {
			// "&&" wins if both appear, and an operator at position 0 is ignored. Only one split
			// is made, so each side is a single comparison.
			int splitPos = andPos > 0 ? andPos : orPos;
			// The left side stops one character before the operator, which assumes a separator
			// there; "a=1 && b=2" gives "a=1".
			left = s.substring(0, splitPos - 1).trim();
			right = s.substring(splitPos + 2, s.length()).trim();
		}
		if (andPos > 0) {
			if (evaluateComparison(left) && evaluateComparison(right)) {
				return true;
			}
			return false;
		}
		if (orPos > 0) {
			if (!evaluateComparison(left) && !evaluateComparison(right)) {
				return false;
			}
			return true;
		}
		return evaluateComparison(s);
	}

	/**
	 * Moves the script position to the line "label:".
	 */
	public final void jumpToLabel(String s) {
		// Matching ignores case and takes the first label found; with no match scriptLineIndex stays
		// where it was.
		for (int i = 0; i < scriptLines.size; i++) {
			String line = ((String) scriptLines.get(i)).toLowerCase();
			s = s.toLowerCase();
			if (line.compareTo(s + ":") == 0) {
				scriptLineIndex = i;
				return;
			}
		}
	}

	/**
	 * Case-insensitive linear search; -1 means the name is not among the first varCount
	 * variables.
	 */
	public final int findVariableIndex(String s) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 0 for unknown names, so callers cannot tell a missing variable from one that holds
	 * zero.
	 */
	public final int getVariableValue(String s) {
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
				return varValues[i];
			}
		}
		return 0;
	}

	/**
	 * Returns the comma-separated argument at the given position after the command character.
	 */
	public final String getArg(String s, int index) {
		try {
			String args;
			// Drops the command character and trims; empty argument text gives null.
			if ((args = new String(s.substring(1, s.length()).trim())).length() <= 0) {
				return null;
			}
			// The added comma ends the last field so it is found like the others; "<3,u" gives "3"
			// at index 1 and "u" at index 2.
			return substringBetween(args + ",", index, ",");
		} catch (Exception e) {
			return null;
		}
	}

	public final boolean getBoolArg(String s, int index) {
		try {
			// Only "true", in any case, is true; a null argument throws, which is caught and gives
			// false.
			if (getArg(s, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final int getIntArg(String s, int index) {
		try {
			String arg = getArg(s, index).trim();
			// A variable name takes priority over a number, and any failure, such as a missing
			// argument, gives 0.
			if (findVariableIndex(arg) >= 0) {
				return getVariableValue(arg);
			}
			return parseIntOrZero(getArg(s, index));
		} catch (Exception e) {
			return 0;
		}
	}

    int areaX;
    int areaY;
    int areaWidth;
    int areaHeight;
    byte[][] mapLayer;
    byte[][] mapFlags;
    public int stepSize = 1;
    public boolean soundOn = true;
    public boolean musicOn = true;
    public boolean vibrateOn = true;
    public boolean hintsOn = true;
    public int tickDelay = 15;
    String[] menuLabels;
    /**
     * Packs four byte-sized parts into one int, with tintAlpha in the top byte; drawFrame later
     * overwrites this static with its own fill colour.
     */
    public static int colorValue = GameScreen.tintAlpha * 16777216 + GameScreen.tintRed * 65536
            + GameScreen.tintGreen * 256 + GameScreen.tintBlue;
    static Image[] frameImages;

    /**
     * Runs only one queued command per call, so a long replay is spread over many frames instead
     * of stalling a single one.
     */
    public final void runScriptStep() {
        if (GameScreen.gameState == 3) {
            if (GameScreen.scriptLineIndex < GameScreen.scriptLines.size) {
                executeCommand((String) GameScreen.scriptLines.get(GameScreen.scriptLineIndex));
                scriptLineIndex++;
            } else {
                // Once every command has run, the state leaves 3, so later calls do nothing; the
                // list is cleared and a collection is requested to free the replayed strings.
                GameScreen.gameState = 5;
                scriptLines.clear();
                this.loadProgressTotal = 0;
                System.gc();
            }
        }
    }

    public final void setState(int state) {
        GameScreen.gameState = state;
    }

    /**
     * Returns the n-th field of str, counting from 1, split on delim. For example, "a|bb|c" with n
     * = 2 and "|" gives start 2 and end 4, so the result is "bb". When there are fewer than n
     * fields, fieldStart returns -1 and substring throws, so callers must ask only for fields that
     * exist.
     */
    public static final String substringBetween(String str, int fieldNumber, String delim) {
        return new String(str.substring(fieldStart(str, fieldNumber, delim), fieldEnd(str, fieldNumber, delim)));
    }

    /**
     * Returns the index just after the (n-1)-th delimiter, which is where field n starts; n = 1
     * always gives 0, and -1 means there are too few delimiters.
     */
    public static final int fieldStart(String str, int n, String delim) {
        if (n == 1) {
            return 0;
        }
        int idx = 0;
        int count = 1;
        do {
            idx = str.indexOf(delim, idx);
            count++;
            if (idx == -1) {
                return -1;
            }
            idx += delim.length();
        } while (count != n);
        return idx;
    }

    /**
     * Returns the index of the n-th delimiter, which is where field n ends; the last field has no
     * closing delimiter, so running out of matches returns str.length().
     */
    public static final int fieldEnd(String str, int n, String delim) {
        int idx;
        int count = 0;
        int start = 0;
        do {
            idx = str.indexOf(delim, start);
            count++;
            if (idx == -1) {
                return str.length();
            }
            if (count == n) {
                return idx;
            }
            start = idx + delim.length();
        } while (true);
    }

    /**
     * Any text Integer.valueOf rejects gives 0, so an unparsable field cannot be told apart from a
     * real "0".
     */
    public static final int parseIntOrZero(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception ex) {
            return 0;
        }
    }

    // Decodes UTF-8 encoded bytes (1 to 3 bytes per character)
    public static final String decodeUtf8(byte[] bytes, int offset, int length) {
        int charCount = 0;
        char[] result = new char[length * 2];
        int pos = 0;
        while (pos < length) {
            try {
                char ch;
                // The lead byte picks the length: bit 7 clear means one byte; otherwise bit 5
                // clear means two bytes (0xC3 0xA9 gives 0x03<<6 + 0x29 = 0xE9), and anything else
                // is read as three bytes (0xE4 0xB8 0xAD gives 0x4000 + 0xE00 + 0x2D = 0x4E2D).
                // Four-byte forms are not handled.
                if ((bytes[pos + offset] & 0x80) == 0) {
                    ch = (char) bytes[pos + offset];
                    pos++;
                } else if ((bytes[pos + offset] & 0x20) == 0) {
                    ch = (char) (((bytes[pos + offset] & 0x1F) << 6) + (bytes[pos + 1 + offset] & 0x3F));
                    pos += 2;
                } else {
                    ch = (char) (((bytes[pos + offset] & 0xF) << 12) + ((bytes[pos + 1 + offset] & 0x3F) << 6) + (bytes[pos + 2 + offset] & 0x3F));
                    pos += 3;
                }
                result[charCount++] = ch;
            } catch (Exception ex) {
            }
        }
        return charCount == 0 ? "" : new String(result, 1, charCount - 1);
    }

    /**
     * Big-endian read of the first four bytes; for example {0, 0, 1, 2} gives 258.
     */
    public static final int readInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    /**
     * Draws a nine-piece border from frameImages, laid out as 0/1/2 across the top, 3/5 on the
     * sides and 6/7/8 across the bottom. When fill is set, the size is first raised to at least 8
     * by 16 and the interior is filled in a fixed colour.
     */
    public static final void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, boolean fill) {
        int i;
        if (fill) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            colorValue = (tintAlpha * 0x1000000) + 0x4B0000 + 0x7F00 + 186;
            fillArgbRect(g, colorValue, x, y, w - 3, h, false);
        }
        g.setClip(x - 3, y, w - 4, h);
        g.clipRect(x - 3, y, w - 4, h);
        // The count w / tileWidth + 1 adds one tile so a partial last tile still reaches the right
        // end; the clip set above trims that overrun.
        for (i = 0; i < w / frameImages[1].getWidth() + 1; i++) {
            drawImage(g, frameImages[1], x + (frameImages[1].getWidth() * i) + 4, y);
            drawImage(g, frameImages[7], x + (frameImages[1].getWidth() * i) + 4, (y + h) - frameImages[7].getHeight());
        }
        if (w <= 8 || h <= 8) {
        } else {
            g.setClip(x, y + 3, w, h - 6);
            g.clipRect(x, y + 3, w, h - 6);
            for (i = 0; i < h / frameImages[3].getHeight() + 1; i++) {
                drawImage(g, frameImages[3], x, y + (frameImages[3].getHeight() * i));
                drawImage(g, frameImages[5], (x + w) - frameImages[5].getWidth(), y + (frameImages[5].getHeight() * i));
            }
            // The clip is reset to the full screen before the corners are drawn, so the corners
            // can cover the ends of the edge strips.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 0, screenWidth, screenHeight);
            drawImage(g, frameImages[0], x, y);
            drawImage(g, frameImages[2], (x + w) - frameImages[2].getWidth(), y);
            drawImage(g, frameImages[6], x, (y + h) - frameImages[6].getHeight());
            drawImage(g, frameImages[8], (x + w) - frameImages[8].getWidth(), (y + h) - frameImages[8].getHeight());
        }
    }

    /**
     * Reads a '|'-separated property, looking first in dictionaryMain and then in
     * dictionaryFallback, and deals the pieces in turn into two arrays. For example, "a|b|c|d|"
     * gives pairNames = {a, c} and pairInfos = {b, d}. Text after the last '|' is dropped, and a key found
     * in neither dictionary leaves value null, so length() throws.
     */
    private void loadPairs(String propName, int total, String[] pairNames, String[] pairInfos) {
        int pieceStart = 0;
        int count = 0;
        String value;
        value = null;
        if (GameScreen.dictionaryMain != null) {
            value = GameScreen.dictionaryMain.getString(propName);
        }
        if (value == null) {
            value = GameScreen.dictionaryFallback.getString(propName);
        }
        int idx = 0;
        do {
            if (idx >= value.length()) {
                return;
            }
            if (value.charAt(idx) == '|') {
                if (count % 2 == 0) {
                    pairNames[count / 2] = new String(value.substring(pieceStart, idx));
                } else {
                    pairInfos[count / 2] = new String(value.substring(pieceStart, idx));
                }
                count++;
                pieceStart = idx + 1;
            }
            idx++;
        } while (true);
    }

    /**
     * The trailing + bytesPerField skips the first 2-byte cell. For example, col 1 and row 3 read
     * bytes 1*10*2 + 3*2 + 2 = 28 and 29. The high byte is sign-extended, so 0xFF 0xFE reads as
     * -2; collectVisibleImages uses a negative value to hide an item.
     */
    public static final int readItemCell(int col, int row) {
        int idx = (col * GameScreen.itemFieldCount * GameScreen.bytesPerField) + (row * GameScreen.bytesPerField) + 1 * GameScreen.bytesPerField;
        return (GameScreen.itemTable[idx] << 8) | (GameScreen.itemTable[idx + 1] & 0xFF);
    }

    /**
     * Same layout as readItemCell, but on spriteTable with a column stride of spriteFieldCount *
     * bytesPerField = 36 bytes.
     */
    public static final int readHeroCell(int col, int row) {
        int idx = (col * GameScreen.spriteFieldCount * GameScreen.bytesPerField) + (row * GameScreen.bytesPerField) + GameScreen.bytesPerField;
        return (GameScreen.spriteTable[idx] << 8) | (GameScreen.spriteTable[idx + 1] & 0xFF);
    }

    /**
     * Converts the spawn tile to pixels and fills all 16 trail entries with it, so anything
     * following the trail starts stacked on the actor instead of replaying old positions; the
     * direction is taken from spawnDirection.
     */
    public final void resetTrail(int actorIndex) {
        int spawnX = spawnCol * tileWidth;
        int spawnY = spawnRow * tileHeight;
        int trailDirection = spawnDirection;
        for (int j = 0; j < 16; j++) {
            positionTrail[j][0] = spawnX;
            positionTrail[j][1] = spawnY;
            positionTrail[j][2] = trailDirection;
        }
        actors[actorIndex].drawX = spawnX;
        actors[actorIndex].drawY = spawnY;
        repaint();
    }

    /**
     * Builds the 3-row menu from settingsLabels and centres it on both axes; updateSoundLabel runs
     * before centring and the fixed cell width is set after it.
     */
    public final void openSettingsMenu() {
        settingsMenu = new GridMenu(null, settingsLabels, 0, 0, 3, 1, 76);
        updateSoundLabel();
        settingsMenu.centerY();
        settingsMenu.centerX();
        settingsMenu.cellWidth = 135;
        settingsMenu.activate();
        screenState = 75;
    }

    public final void showDialog(String dialogText, int dialogIndex) {
        this.dialogIndex = dialogIndex;
        setState(4);
        // The text is wrapped 20 px narrower than the screen; the text grid is then placed so its
        // bottom edge sits 40 px above the screen centre, just over the option grid.
        dialogLines = wrapText(dialogText, screenWidth - 20);
        dialogTextBox = new GridMenu(null, dialogLines, 0, 0, 1, 1, 20);
        dialogTextBox.originY = screenHeight / 2 - dialogTextBox.getGridHeight() - 40;
        dialogTextBox.cellWidth = 115;
        dialogTextBox.activate();
        // The text grid only shows the message; turning it off leaves confirmMenu as the menu that
        // takes the choice.
        dialogTextBox.enabled = false;
        // The option set depends on the dialog kind: 0 gives five options and 1 to 3 give two. Any
        // other value keeps the static dialogOptions from the previous dialog.
        switch (this.dialogIndex) {
            case 0:
                dialogOptions = new String[5];
                dialogOptions[0] = "\u91CD\u65B0\u672C\u5173";
                dialogOptions[1] = "\u4EBA\u7269\u590D\u6D3B";
                dialogOptions[2] = "\u964D\u4F4E\u96BE\u5EA6";
                dialogOptions[3] = "\u67E5\u770B\u529F\u7565";
                dialogOptions[4] = "\u9000\u51FA\u6E38\u620F";
                break;
            case 1:
                dialogOptions = new String[2];
                dialogOptions[0] = "\u662F";
                dialogOptions[1] = "\u5426";
                break;
            case 2:
                dialogOptions = new String[2];
                dialogOptions[0] = "\u5F00";
                dialogOptions[1] = "\u5173";
                break;
            case 3:
                dialogOptions = new String[2];
                dialogOptions[0] = "\u8E29\u4E0B";
                dialogOptions[1] = "\u4E0D\u8E29";
                break;
            default:
                break;
        }
        // The option grid is centred using the text grid's width, so both grids line up with each
        // other.
        confirmMenu = new GridMenu(null, dialogOptions, (screenWidth - dialogTextBox.getGridWidth()) / 2, screenHeight / 2 - 40, 5, 1, 20);
        confirmMenu.cellWidth = 115;
        confirmMenu.cellHeight = 22;
        confirmMenu.activate();
        coinCount = 0;
        curtainBottom = screenHeight;
        screenState = 76;
    }

    /**
     * Builds one ParticleEmitter and queues it on emitterQueue. imageMode 0 uses a single image
     * picked at random with gravity (0, 4); any other value passes every image with gravity (2,
     * 2).
     */
    public final void spawnParticles(int spawnX, int spawnY, int particleCount, int maxLife, int imageMode, int bursts, boolean useCustomImages) {
        int idx;
        ParticleEmitter particleEmitter;
        int velX;
        int velY;
        String[] spriteKeys = useCustomImages ? new String[]{"/h1.i", "/h2.i"} : new String[]{"/b1.i", "/b2.i", "/b3.i"};
        if (imageMode == 0) {
            // Math.abs of nextInt() % length always lies in 0..length-1, because the remainder
            // keeps the sign of the random value.
            idx = Math.abs(random.nextInt() % spriteKeys.length);
            particleEmitter = new ParticleEmitter(GameScreen.dictionaryFallback.getImage(spriteKeys[idx]), particleCount, bursts);
            particleEmitter.setGravity(0, 4);
        } else {
            Image[] sprites = new Image[spriteKeys.length];
            for (idx = 0; idx < sprites.length; idx++) {
                sprites[idx] = GameScreen.dictionaryFallback.getImage(spriteKeys[idx]);
            }
            particleEmitter = new ParticleEmitter(sprites, particleCount, bursts);
            particleEmitter.setGravity(2, 2);
        }
        for (int p = 0; p < particleCount; p++) {
            // Velocities lie in -19..19. Without custom images, velY is forced to zero or below,
            // so the burst goes upward; with custom images it can go in any direction. maxLife
            // must not be zero, or the remainder throws ArithmeticException.
            if (!useCustomImages) {
                velX = random.nextInt() % 20;
                velY = -1 * Math.abs(random.nextInt() % 20);
                idx = Math.abs(random.nextInt() % maxLife);
            } else {
                velX = random.nextInt() % 20;
                velY = random.nextInt() % 20;
                idx = Math.abs(random.nextInt() % maxLife);
            }
            particleEmitter.emit(p, spawnX, spawnY, velX, velY, idx);
        }
        emitterQueue.add(particleEmitter);
    }

    public final void drawItemBar(javax.microedition.lcdui.Graphics g) {
        inventoryMenu.paint(g);
        int height = inventoryMenu.getGridHeight();
        // The title appears only after the menu's opening animation reaches step 3, and only when
        // the selected slot maps to a real item rather than -1.
        if (inventoryMenu.openAnim >= 3 && itemIndexMap[inventoryMenu.getSelectedIndex()] >= 0) {
            String barText = "\u7269\u54C1\u680F";
            // Centres the title assuming 16 px per character.
            drawOutlinedText(g, barText, (screenWidth - (barText.length() * 16)) / 2, (screenHeight - height + 5) / 2, 0, 0xFFFFFF);
        }
    }

    public final void drawItemInfo(javax.microedition.lcdui.Graphics g) {
        // The panel is 128 by 150 px starting 10 px above offsetY, and the black fill is inset by 2
        // px on each side (124 by 146).
        drawFrame(g, BaseCanvas.offsetX, BaseCanvas.offsetY - 10, 128, 150, true);
        g.setColor(0);
        g.fillRect(BaseCanvas.offsetX + 2, 2 + (BaseCanvas.offsetY - 10), 124, 146);
        byte itemId = itemIndexMap[inventoryMenu.getSelectedIndex()];
        String[] desc = wrapText(equipLabels[itemId], 100);
        for (int line = 0; line < desc.length; line++) {
            drawOutlinedText(g, desc[line], BaseCanvas.offsetX + 15, BaseCanvas.offsetY + 80 + (line * 20), 0xFFFFFF, 0);
        }
        // Some items share their picture with another item
        if (itemId == 26) {
            itemId = 4;
        } else if (itemId == 27) {
            itemId = 21;
        } else if (itemId == 28) {
            itemId = 12;
        } else if (itemId == 29) {
            itemId = 10;
        } else if (itemId == 30) {
            itemId = 9;
        }
        // (128 - width) >> 1 centres the picture inside the 128 px panel.
        g.drawImage(itemImages[itemId], BaseCanvas.offsetX + ((128 - itemImages[itemId].getWidth()) >> 1), BaseCanvas.offsetY + 10, 0);
    }

    /**
     * Equipping finds the actor in activeObjects (list 1), marks it isRegistered and copies it into
     * actorListAlt (list 0). Unequipping removes it from actorListAlt and clears isRegistered and
     * active on the activeObjects entry. Ids 1 and 2 also set R1 or R2 to 2 when equipped and to 0
     * when removed. An actor that cannot be found returns before anything changes.
     */
    public final void setItemEquipped(int actorId, boolean equipped) {
        if (equipped) {
            int srcIdx;
            if ((srcIdx = indexOfActorId(actorId, 1)) < 0) {
                return;
            }
            CharacterSprite addedActor;
            (addedActor = (CharacterSprite) activeObjects.get(srcIdx)).isRegistered = true;
            int count;
            if ((count = actorListAlt.size) > 1) {
                // When the current last entry has a higher typeIndex, the new actor goes in just
                // before it, so that entry stays last. Only the last entry is compared, so the
                // list is not fully sorted.
                if (((CharacterSprite) actorListAlt.get(count - 1)).typeIndex > addedActor.typeIndex) {
                    CharacterSprite lastActor = (CharacterSprite) actorListAlt.get(count - 1);
                    actorListAlt.remove(count - 1);
                    actorListAlt.add(addedActor);
                    actorListAlt.add(lastActor);
                } else {
                    actorListAlt.add(activeObjects.get(srcIdx));
                }
            } else {
                actorListAlt.add(activeObjects.get(srcIdx));
            }
            if (actorId == 1) {
                setVariable("R1", 2);
            } else if (actorId == 2) {
                setVariable("R2", 2);
            }
        } else {
            int idx;
            if ((idx = indexOfActorId(actorId, 0)) < 0) {
                return;
            }
            actorListAlt.remove(idx);
            idx = indexOfActorId(actorId, 1);
            ((CharacterSprite) activeObjects.get(idx)).isRegistered = false;
            ((CharacterSprite) activeObjects.get(idx)).active = false;
            if (actorId == 1) {
                setVariable("R1", 0);
            } else if (actorId == 2) {
                setVariable("R2", 0);
            }
        }
    }

    /**
     * Sets hasPendingImage together with the image and resets fadeAlpha to 0.
     */
    public final void loadImage(String imgPath, ResourceLoader dict) {
        bgImage2 = dict.getImage(imgPath);
        hasPendingImage = true;
        fadeAlpha = 0;
    }

    /**
     * Looks in dictionaryFallback before dictionaryMain, the reverse of loadPairs. Only the first
     * slice becomes markerImage, and markerTicks is cut to a byte for effectTimer.
     */
    public final void setActorMarker(int actorId, String imgPath, int tileW, int tileH, int frameCount, int markerTicks, int spriteSet) {
        Image img;
        if ((img = GameScreen.dictionaryFallback.getImage(imgPath)) == null) {
            img = GameScreen.dictionaryMain.getImage(imgPath);
        }
        GameScreen.markerImage = sliceFrames(img, tileW, tileH, frameCount - 1)[0];
        ((CharacterSprite) activeObjects.get(indexOfActorId(actorId, spriteSet))).effectTimer = (byte) markerTicks;
    }

    public final void setActorHidden(int actorId, boolean hide) {
        int idx;
        if ((idx = indexOfActorId(actorId, 0)) < 0) {
            return;
        }
        if (hide) {
            // The image path comes from the actor id plus one; for example, actorId 2 loads
            // "/3.i".
            GameScreen.markerImage = GameScreen.dictionaryFallback.getImage("/" + (actorId + 1) + ".i");
            ((CharacterSprite) actorListAlt.get(idx)).effectTimer = -1;
            ((CharacterSprite) actorListAlt.get(idx)).hideSprite = true;
        } else {
            ((CharacterSprite) actorListAlt.get(idx)).effectTimer = 0;
            ((CharacterSprite) actorListAlt.get(idx)).hideSprite = false;
        }
    }

    /**
     * Copies mainMenuItems into a fresh array so that replacing entry 1 never changes the shared
     * static array. With no save, entry 1 shows a fixed notice instead, and when a save exists the
     * original label is put back.
     */
    public final void initTitleMenu() {
        int idx = 0;
        menuLabels = new String[mainMenuItems.length];
        while (idx < mainMenuItems.length) {
            menuLabels[idx] = mainMenuItems[idx];
            idx++;
        }
        String memoryLabel = mainMenuItems[1];
        arrowImages = sliceFrames(GameScreen.dictionaryMain.getImage("/arrow.i"), 27, 27, -1);
        bannerFrame = GameScreen.dictionaryMain.getImage("/rect.i");
        if (!hasSave) {
            menuLabels[1] = "\u6CA1\u6709\u8BB0\u5F55";
        } else {
            menuLabels[1] = memoryLabel;
        }
        cursorIndex = 12;
        GameScreen.screenState = 101;
    }

    /**
     * Copies optionLabels back to front into a private array for the 5-row info menu, then sets
     * screenState to 18.
     */
    public final void initMenuList() {
        String[] labelCopy = new String[optionLabels.length];
        for (int l = optionLabels.length - 1; l >= 0; l--) {
            labelCopy[l] = optionLabels[l];
        }
        String secondLabel = labelCopy[1];
        systemMenu = new GridMenu(null, labelCopy, 0, 0, 5, 1, 88);
        systemMenu.centerY();
        systemMenu.centerX();
        systemMenu.cellLabels[1] = secondLabel;
        GameScreen.screenState = 18;
    }

    /**
     * The first pass packs the indices of items that pass the filterLevel column test and have a
     * positive count into the front of itemIndexMap. Each slot is set to -1 before any later
     * write, and the write position cnt never passes idx, so packed entries are not lost. For
     * example, counts {0, 3, 0, 1} with all items passing give {1, 3, -1, -1}. The second pass
     * starts at the first packed index and makes the same test; null is returned when nothing is
     * shown.
     */
    public final Image[] collectVisibleImages() {
        int cnt = 0;
        int idx = 0;
        while (idx < itemCounts.length) {
            itemIndexMap[idx] = -1;
            if (readItemCell(idx, filterLevel) >= 0 && itemCounts[idx] > 0) {
                itemIndexMap[cnt] = (byte) idx;
                cnt++;
            }
            idx++;
        }
        Image[] items = null;
        if (cnt > 0) {
            items = new Image[cnt];
            idx = itemIndexMap[0];
            int imgIdx = 0;
            while (idx < itemCounts.length) {
                if (readItemCell(idx, filterLevel) >= 0 && itemCounts[idx] > 0) {
                    items[imgIdx] = layerImagesA[1][idx];
                    imgIdx++;
                }
                idx++;
            }
        }
        return items;
    }

    public final void shiftTrail(int actorIndex) {
        // Copies entries from the back to the front, so each entry is moved before it is
        // overwritten. The oldest position falls off and index 0 gets the actor's current
        // position.
        int trailIdx = positionTrail.length - 1;
        while (true) {
            int i;
            if (trailIdx <= 0) {
                positionTrail[0][0] = actors[actorIndex].drawX;
                positionTrail[0][1] = actors[actorIndex].drawY;
                positionTrail[0][2] = actors[actorIndex].direction;
                return;
            }
            for (i = 0; i < 3; i++) {
                positionTrail[trailIdx][i] = positionTrail[trailIdx - 1][i];
            }
            trailIdx--;
        }
    }

    public final boolean hasSaveRecord() {
        boolean result = false;
        try {
            // Passing true creates an empty store on the first call, and any RMS error is reported
            // as having no save.
            RecordStore rs = RecordStore.openRecordStore("S1", true);
            result = rs.getNumRecords() > 0;
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return result;
    }

    public final void drawMessageBox(javax.microedition.lcdui.Graphics g) {
        // Sizes the panel from the line count and the first line's length, at 5 px per character
        // each side of centre. For example, on a 240 by 320 screen with 3 lines and an 8-character
        // first line: y = 145, height = 48, x = 70 and width = 160. The height is capped at 70.
        int panelY = (screenHeight >> 1) - (messageLines.length * 5);
        int panelH = messageLines.length << 4;
        int panelX = (screenWidth >> 1) - ((messageLines[0].length() * 20) >> 2) - 10;
        int panelW = (screenWidth >> 1) + ((messageLines[0].length() * 20) >> 2);
        if (panelH > 70) {
            panelH = 70;
        }
        drawFrame(g, panelX - 10, panelY, panelW + 15, panelH + 15 + 17, true);
        int count = 0;
        // The clip width comes from messageRevealWidth, so a growing value uncovers the text from left to
        // right. At most five lines are drawn, 15 px apart, starting at line messageFirstLine.
        g.setClip(panelX, panelY + 15, messageRevealWidth, 90);
        g.clipRect(panelX, panelY + 15, messageRevealWidth, 90);
        int i = messageFirstLine;
        while (i < messageLines.length) {
            drawOutlinedText(g, messageLines[i], panelX, panelY + 15 + ((i - messageFirstLine) * 15), colorFill, 0xFFFFFF);
            if (++count >= 5) {
                break;
            }
            i++;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(0, 0, screenWidth, screenHeight);
    }

    public final void updateCamera() {
        int hx1;
        int hy1;
        int hx2;
        int hy2;
        // Takes both actors' centres, then clamps each to stay half a screen inside the map, which
        // is 16 px per tile. For example, 40 columns make 640 px, so on a 240 px screen x is kept
        // between 120 and 520. The clamp test uses drawX rather than the centre.
        hx1 = actors[0].drawX + (actors[0].frameWidth >> 1);
        hy1 = actors[0].drawY + (actors[0].frameHeight >> 1);
        hx2 = actors[1].drawX + (actors[1].frameWidth >> 1);
        hy2 = actors[1].drawY + (actors[1].frameHeight >> 1);
        if (actors[0].drawX > (mapCols << 4) - (screenWidth >> 1)) {
            hx1 = (mapCols << 4) - (screenWidth >> 1);
        } else if (actors[0].drawX < 0 + (screenWidth >> 1)) {
            hx1 = 0 + (screenWidth >> 1);
        }
        if (actors[0].drawY > (mapRows << 4) - (screenHeight >> 1)) {
            hy1 = (mapRows << 4) - (screenHeight >> 1);
        } else if (actors[0].drawY < 0 + (screenHeight >> 1)) {
            hy1 = 0 + (screenHeight >> 1);
        }
        if (actors[1].drawX > (mapCols << 4) - (screenWidth >> 1)) {
            hx2 = (mapCols << 4) - (screenWidth >> 1);
        } else if (actors[1].drawX < 0 + (screenWidth >> 1)) {
            hx2 = 0 + (screenWidth >> 1);
        }
        if (actors[1].drawY > (mapRows << 4) - (screenHeight >> 1)) {
            hy2 = (mapRows << 4) - (screenHeight >> 1);
        } else if (actors[1].drawY < 0 + (screenHeight >> 1)) {
            hy2 = 0 + (screenHeight >> 1);
        }
        // Control passes back and forth: when actor 0 is active and animState is 0, the camera
        // moves by the gap between the two centres over 15 steps and actor 1 becomes active. The
        // return to actor 0 happens when actor 1's animState is 0 or 5, after the saved limits are
        // restored to the camera offsets.
        if (activeActor == 0 && actors[0].animState == 0) {
            if (cameraOffsetX == 0 && cameraOffsetY == 0) {
                startCameraPan(hx2 - hx1, hy2 - hy1, 15);
            } else {
                startCameraPan(hx2 - hx1, hy2 - hy1, 15);
            }
            activeActor = 1;
        } else {
            if (activeActor == 1 && (actors[1].animState == 0 || actors[1].animState == 5)) {
                cameraOffsetX = cameraLimitX;
                cameraOffsetY = cameraLimitY;
                startCameraPan(hx1 - hx2, hy1 - hy2, 15);
                activeActor = 0;
            }
        }
    }

    /**
     * Box overlap test against the actor's hitbox, whose left edge is drawX + footprintX with width
     * footprintWidth and whose top edge is drawY + footprintY with height footprintHeight. The tests are strict, so boxes
     * that only touch do not count, and unusedFlag takes no part in the test.
     */
    public static final boolean isOverlapping(int hitX, int hitY, int hitW, int hitH, int unusedFlag, int index) {
        return hitX < actors[index].drawX + actors[index].footprintX + actors[index].footprintWidth && hitY < actors[index].drawY + actors[index].footprintY + actors[index].footprintHeight && hitX + hitW > actors[index].drawX + actors[index].footprintX && hitY + hitH > actors[index].drawY + actors[index].footprintY;
    }

    public final void checkTrigger(CharacterSprite cs) {
        // Types 15 to 17 trigger in any direction. Types 7, 8, 14 and 18 trigger only when facing
        // direction 3, and type 19 does too but with a 32 px wide area. A player standing on the
        // area is started recovering at speed, unless it is already recovering.
        if (cs.typeIndex == 15 || cs.typeIndex == 16 || cs.typeIndex == 17) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.footprintX, cs.drawY + cs.footprintY, 16, 16, 1, i) && !actors[i].recovering) {
                    actors[i].setRecovering(true, speed);
                }
            }
            return;
        } else if ((cs.typeIndex == 7 || cs.typeIndex == 8 || cs.typeIndex == 14 || cs.typeIndex == 18) && cs.direction == 3) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.footprintX, cs.drawY + cs.footprintY, 16, 16, 1, i) && !actors[i].recovering) {
                    actors[i].setRecovering(true, speed);
                }
            }
            return;
        } else if (cs.typeIndex == 19 && cs.direction == 3) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.footprintX, cs.drawY + cs.footprintY, 32, 16, 1, i) && !actors[i].recovering) {
                    actors[i].setRecovering(true, speed);
                }
            }
            return;
        } else {
            // Type 20 counts frames in animCounter while either player overlaps it, and resets the
            // count to 0 once neither does.
            if (cs.typeIndex == 20) {
                if (isOverlapping(cs.drawX + cs.footprintX, cs.drawY + cs.footprintY, 16, 16, 1, 0)) {
                    cs.animCounter++;
                    return;
                } else if (isOverlapping(cs.drawX + cs.footprintX, cs.drawY + cs.footprintY, 16, 16, 1, 1)) {
                    cs.animCounter++;
                    return;
                } else {
                    cs.animCounter = 0;
                }
            }
            return;
        }
    }

    /**
     * Event layout: [0] direction, [1..2] first corner, [3..4] second corner, [5] step per tick,
     * [6] move type from 1 to 4.
     */
    public final void addEvent(int direction, int x1, int y1, int x2, int y2, int speed, int moveType) {
        int[] event = new int[7];
        event[0] = direction;
        event[1] = x1;
        event[2] = y1;
        event[3] = x2;
        event[4] = y2;
        event[5] = speed;
        event[6] = moveType;
        slideEvents.add(event);
    }

    public final void updateEvents() {
        for (int i = 0; i < slideEvents.size; i++) {
            int[] node = (int[]) slideEvents.get(i);
            // Events move only while the active actor has projectileTicks left. Types 1 and 3 move
            // both corners down or up by the step, and types 2 and 4 move them left or right.
            if (actors[activeActor].projectileTicks > 0) {
                switch (node[6]) {
                    case 1: {
                        node[2] += node[5];
                        node[4] += node[5];
                        break;
                    }
                    case 2: {
                        node[1] -= node[5];
                        node[3] -= node[5];
                        break;
                    }
                    case 3: {
                        node[2] -= node[5];
                        node[4] -= node[5];
                        break;
                    }
                    case 4: {
                        node[1] += node[5];
                        node[3] += node[5];
                        break;
                    }
                }
                // A blocked path at the second corner drops the event and ends the actor's slide
                // at once.
                if (!isPathClear(node[3], node[4], node[6])) {
                    slideEvents.remove(i);
                    actors[activeActor].projectileTicks = 0;
                    break;
                }
                // Every event that moves takes one tick from the same actor counter, so the event
                // that brings it to zero is removed.
                actors[activeActor].projectileTicks--;
                if (actors[activeActor].projectileTicks <= 0) {
                    slideEvents.remove(i);
                }
            }
        }
    }

    /**
     * Needs at least one queued event. The sprite switches between two attack frames on each
     * frameCounter step, and anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void drawEventSprite(javax.microedition.lcdui.Graphics g) {
        int[] node = (int[]) slideEvents.get(0);
        g.drawImage(attackFrames[frameCounter % 2], node[1], node[2], Graphics.TOP | Graphics.LEFT);
    }

    Command healConfirmCommand = new Command("确定", 4, 0);
    Command acceptCommand = new Command("确定", 4, 0);
    Command strategyConfirmCommand = new Command("确定", 4, 0);
    Command confirmCommand = new Command("确定", 4, 0);
    Command applyCommand = new Command("确定", 4, 0);
    Command buyConfirmCommand = new Command("确定", 4, 0);

    public final boolean isPathClear(int x, int y, int extra) {
        int px = x;
        int py;
        if ((py = y + 16) < 0 || py > (this.mapRows << 4) || x < 0 || px > (this.mapCols << 4)) {
            return false;
        }
        for (int idx = 0; idx < activeObjects.size; idx++) {
            CharacterSprite actor = (CharacterSprite) activeObjects.get(idx);
            if (!isOnScreen((CharacterSprite) activeObjects.get(idx)))
                continue;
            if (actor.typeIndex == 3) {
                if ((px >= actor.drawX + 16) || (py >= actor.drawY + 16) || (px + 16 <= actor.drawX)
                        || (py + 16 <= actor.drawY)) {
                    continue;
                }
                actor.mirrorFacing(actor.direction);
                toggleDoor(findActorAt(actor.spriteId, 0).doorIndex);
                return false;
            }
            if (actor.typeIndex == 9 && actor.direction == 1) {
                if ((px >= actor.drawX + 16) || (py >= actor.drawY + 16) || (px + 16 <= actor.drawX)
                        || (py + 16 <= actor.drawY)) {
                    continue;
                }
                actor.mirrorFacing(actor.direction);
                toggleDoor(findActorAt(actor.spriteId, 0).doorIndex);
                return false;
            }
        }
        return true;
    }

    public final void updateActors() {
        for (int idx = activeObjects.size - 1; idx >= 0; idx--) {
            CharacterSprite actor;
            switch ((actor = (CharacterSprite) activeObjects.get(idx)).typeIndex) {
                case 18:
                case 19:
                    actor.animCounter++;
                    if (actor.animCounter % 30 == 0) {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 14:
                case 8:
                    if (frameCounter % 25 == 0) {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 9:
                    if (actor.direction == 3) {
                        actor.cooldown++;
                        if (actor.cooldown > 150) {
                            actor.cooldown = 0;
                            actor.mirrorFacing(actor.direction);
                            toggleDoor(findActorAt(actor.spriteId, 0).doorIndex);
                        }
                    }
                    break;
                case 15:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 3) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 2;
                                }
                            }
                            if (actor.direction == 2) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 1;
                                }
                            }
                            if (actor.direction == 1) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 4;
                                }
                            }
                            if (actor.direction == 4) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 3;
                                }
                            }
                        }
                    } else {
                        if (actor.direction == 3) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 2;
                            }
                        }
                        if (actor.direction == 2) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 1;
                            }
                        }
                        if (actor.direction == 1) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 4;
                            }
                        }
                        if (actor.direction == 4) {
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            } else {
                                actor.direction = 3;
                            }
                        }
                    }
                    break;
                case 16:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 3) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 1;
                                }
                            }
                            if (actor.direction == 1) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 3;
                                }
                            }
                        }
                    } else if (moveActor(actor)) {
                        actor.cooldown = 4;
                    } else {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 17:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            if (actor.direction == 2) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.direction = 4;
                                }
                            }
                            if (actor.direction == 4) {
                                if (moveActor(actor)) {
                                    actor.cooldown = 4;
                                } else {
                                    actor.mirrorFacing(actor.direction);
                                }
                            }
                        }
                    } else if (moveActor(actor)) {
                        actor.cooldown = 4;
                    } else {
                        actor.mirrorFacing(actor.direction);
                    }
                    break;
                case 22:
                    if (actor.cooldown > 0) {
                        stepActor(actor, actor.direction);
                        actor.cooldown--;
                        if (actor.cooldown == 0) {
                            steerTowardHero(actor);
                            if (moveActor(actor)) {
                                actor.cooldown = 4;
                            }
                        }
                    } else {
                        steerTowardHero(actor);
                        if (moveActor(actor)) {
                            actor.cooldown = 4;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Turns the actor toward the active hero, trying other directions when the first one is blocked
    public final void steerTowardHero(CharacterSprite target) {
        if (target.drawX > actors[activeActor].drawX) {
            target.setFacing(2);
            if (!moveActor(target)) {
                if (target.drawY < actors[activeActor].drawY) {
                    target.setFacing(1);
                    return;
                }
                if (target.drawY > actors[activeActor].drawY) {
                    target.setFacing(3);
                    return;
                }
            }
        } else if (target.drawX < actors[activeActor].drawX) {
            target.setFacing(4);
            if (!moveActor(target)) {
                if (target.drawY < actors[activeActor].drawY) {
                    target.setFacing(1);
                    return;
                }
                if (target.drawY > actors[activeActor].drawY) {
                    target.setFacing(3);
                    return;
                }
            }
        } else if (target.drawX == actors[activeActor].drawX) {
            if (target.drawY < actors[activeActor].drawY) {
                target.setFacing(1);
                if (!moveActor(target)) {
                    target.setFacing(2);
                    if (!moveActor(target)) {
                        target.setFacing(4);
                        return;
                    }
                }
            } else if (target.drawY > actors[activeActor].drawY) {
                target.setFacing(3);
                if (!moveActor(target)) {
                    target.setFacing(2);
                    if (!moveActor(target)) {
                        target.setFacing(4);
                        return;
                    }
                }
            }
        } else if (target.drawY == actors[activeActor].drawY) {
            if (target.drawX < actors[activeActor].drawX) {
                target.setFacing(4);
                if (!moveActor(target)) {
                    target.setFacing(1);
                    if (!moveActor(target)) {
                        target.setFacing(3);
                        return;
                    }
                }
            } else if (target.drawX > actors[activeActor].drawX) {
                target.setFacing(2);
                if (!moveActor(target)) {
                    target.setFacing(3);
                    if (!moveActor(target)) {
                        target.setFacing(1);
                    }
                }
            }
        }
    }

    public final void showPassEnd() {
        System.out.println(new StringBuffer().append("passEnd").append(bestStage).toString());
        String[] labels = new String[passNames.length];
        for (int i = 0; i < passNames.length; i++) {
            if (i <= bestStage) {
                labels[i] = passNames[i];
            } else {
                labels[i] = "空";
            }
        }
        floorMenu = new GridMenu(null, labels, 0, 0, 5, 2, 66);
        floorMenu.centerY();
        floorMenu.centerX();
    }

    public final void openForumMenu() {
        String[] labels = new String[forumLabels.length];
        for (int i = 0; i < forumLabels.length; i++) {
            labels[i] = forumLabels[i];
        }
        this.forumMenu = new GridMenu(null, labels, 36, 54, 4, 1, 88);
        screenState = 17;
    }

    public final void showInputForm() {
        Form form = new Form(forumLabels[2]);
        nameField = new TextField(postLabels[0], "", 10, TextField.URL);
        messageField = new TextField(postLabels[1], "", 128, TextField.ANY);
        form.append(nameField);
        form.append(messageField);
        form.addCommand(backCommand);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == healConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_20")) {
                this.level = this.level + 1;
                if (this.level > 9) {
                    this.level = 9;
                }
                flagBytes[0] = (byte) this.level;
                saveProgress();
            }
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == acceptCommand) {
            if (sendSms("00000000", "ORDER_CODE_50")) {
                this.speed = 1;
                flagBytes[1] = (byte) this.speed;
                saveProgress();

                screenState = 11;
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            } else {
                gameState = 5;
                scriptLineIndex = scriptLines.size;
                dialogTextBox = null;
                confirmMenu = null;
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            }
        } else if (command == confirmCommand) {
            gameState = 5;
            scriptLineIndex = scriptLines.size;
            dialogTextBox = null;
            confirmMenu = null;
            if (sendSms("00000000", "ORDER_CODE_30")) {
                int i = 0;
                while (i < 2) {
                    actors[i].health = 5;
                    actors[i].blinkTicks = 40;
                    i++;
                }
                screenState = 11;
            } else
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == strategyConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_40")) {
                flagBytes[this.stage + 2] = 1;
                saveProgress();
                showStrategy();
                return;
            } else {
                gameState = 5;
                scriptLineIndex = scriptLines.size;
                dialogTextBox = null;
                confirmMenu = null;
                loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            }
        } else if (command == buyConfirmCommand) {
            if (sendSms("00000000", "ORDER_CODE_10")) {
                if (this.flagBytes[19] == 0) {
                    this.flagBytes[19] = 1;
                } else if (this.flagBytes[20] == 0) {
                    this.flagBytes[20] = 1;
                } else if (this.flagBytes[21] == 0) {
                    this.flagBytes[21] = 1;
                } else if (this.flagBytes[22] == 0) {
                    this.flagBytes[22] = 1;
                } else if (this.flagBytes[23] == 0) {
                    this.flagBytes[23] = 1;
                }
                saveProgress();
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            } else {
                releaseResources(0);
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            }
        } else if (command == applyCommand) {
            screenState = 11;
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == exitCommand) {
            loadScriptFile(dictionaryFallback, new StringBuffer().append("/").append(this.stage).append(".s").toString());
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == returnCommand) {
            screenState = 11;
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == closeCommand) {
            releaseResources(0);
            MainMidlet.display.setCurrent(MainMidlet.screen);
            return;
        } else if (command == backCommand) {
            MainMidlet.display.setCurrent(MainMidlet.screen);
            screenState = 11;
            return;
        } else if (command == sendCommand) {
            if (nameField.getString() != null && messageField.getString() != null
                    && nameField.getString().trim().length() > 0 && messageField.getString().trim().length() > 0) {
                sendMessage(nameField.getString(), messageField.getString());
                MainMidlet.display.setCurrent(MainMidlet.screen);
                return;
            } else {
                MainMidlet.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
                return;
            }
        } else if (command == nextPageCommand) {
            this.forumPage = this.forumPage + 1;
            netRequestKind = 3;
            netClient.request(new StringBuffer().append(serverUrl).append("c=getMSG").append("&j=").append("24").append("&type=0")
                    .append("&rc=5").append("&page=").append(this.forumPage + 1).toString().trim());
            screenState = 11;
            return;
        } else if (command == prevPageCommand) {
            this.forumPage = Math.max(this.forumPage - 1, 0);
            netRequestKind = 3;
            netClient.request(new StringBuffer().append(serverUrl).append("c=getMSG").append("&j=").append("24").append("&type=0")
                    .append("&rc=5").append("&page=").append(this.forumPage + 1).toString().trim());
            screenState = 11;
            return;
        } else {
            return;
        }
    }

    public final void sendMessage(String name, String message) {
        netRequestKind = 2;
        String user = name.trim();
        String body = message.trim().replace('|', '\n');
        netClient.request(new StringBuffer().append(serverUrl).append("c=sendMSG").append("&j=").append("24").append("&uname=")
                .append(encodeParam(user)).append("&msg=").append(encodeParam(body)).toString().trim());
    }

    private static String encodeParam(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x80 && !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.*".indexOf(c) >= 0)) {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public final void onNetworkEvent(int event, int arg) {
        screenState = 11;
        switch (event) {
            case 0:
                String hint = null;
                switch (netRequestKind) {
                    case 0:
                        hint = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
                        break;
                    case 1:
                        hint = new StringBuffer().append("读取").append(forumLabels[0]).append("...").toString();
                        break;
                    case 2:
                        hint = "正在发送消息...";
                        break;
                    case 3:
                        hint = "正在接收数据...";
                        break;
                    default:
                        break;
                }
                showMessage(hint, 60000);
                flushScreen();
                return;
            case 1:
                switch (netRequestKind) {
                    case 0:
                        flushScreen();
                        showMessage("下载完成，保存数据！", 1000);
                        break;
                    case 2:
                        showMessage("消息发送成功！", 500);
                        this.forumMenu.activate();
                        break;
                    case 3:
                        showMessage("正在断开网络.", 500);
                        showMessageList(netClient.getResponse());
                        this.forumMenu.activate();
                        break;
                    case 1:
                        System.out.println("script_showMessage");
                        showMessage(netClient.getResponse(), 10000);
                        break;
                    default:
                        break;
                }
                flushScreen();
                return;
            case 2:
                if (netRequestKind == 0) {
                    showMessage(new StringBuffer().append("下载进度：").append(netClient.getProgress()).append("%").toString(), 5000);
                }
                return;
            case 3:
            case 101:
                showMessage("连接失败，请重试或改变游戏设置的连接方式！", 0);
                return;
            default:
                return;
        }
    }

    public final void showMessageList(String data) {
        Form form = new Form(forumLabels[1]);
        String[] lines = wrapText(data.replace('|', '\n'), 999999);
        for (int i = 0; i < lines.length; i++) {
            form.append(new StringBuffer().append(lines[i]).append('\n').toString());
            if (i % 2 == 1) {
                form.append("------------------------\n");
            }
        }
        form.addCommand(backCommand);
        form.addCommand(nextPageCommand);
        form.addCommand(prevPageCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showLevelPurchase() {
        Form form = new Form("关卡购买");
        form.append("本关是收费关，需要短信购买！点击确定发送短信（小提示：每隔两个免费关会有一个收费关）！信息成功发送每次收取一元人民币！");
        form.addCommand(buyConfirmCommand);
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showRevivePurchase() {
        Form form = new Form("人物复活");
        form.append("没有生命药剂了吗？发送短信让你的人物复活吧！点击确定发送短信（小提示：本功能可以将两个主角的血都加满）！信息成功发送每次收取一元人民币！");
        form.addCommand(confirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showHealPurchase() {
        Form form = new Form("增加药品");
        form.append("生命药剂可以让您的角色复活或者增加当前角色的生命，点击确定发送短信增加一瓶生命药剂（小提示：游戏中按7号键使用生命药剂恢复当前角色的生命）！信息成功发送每次收取一元人民币！");
        form.addCommand(healConfirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showDifficultyPurchase() {
        Form form = new Form("降低难度");
        form.append("游戏的难度太高了吗？点击确定发送短信降低游戏难度，只能降低一次哦（小提示：游戏的难度只能降低一个级别，不要太贪心哦）！信息成功发送每次收取一元人民币！");
        form.addCommand(acceptCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showStrategyPurchase() {
        Form form = new Form("查看功略");
        form.append("想查看本关的功略吗？点击确定发送短信查看本关的功略，每关只用发送一次哦（小提示：以后任何时候只要想查看本关功略，只要按9号键即可）！信息成功发送每次收取一元人民币！");
        form.addCommand(strategyConfirmCommand);
        form.addCommand(returnCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void showStrategy() {
        if (stage >= 0 && stage < stageGuides.length) {
            Form form = new Form("功略");
            form.append(stageGuides[stage]);
            form.addCommand(applyCommand);
            form.addCommand(returnCommand);
            form.setCommandListener(this);
            MainMidlet.display.setCurrent(form);
        }
    }

	 
  
  private boolean saveProgress() {
		byte[] buff;
		  RecordStore store;
		   try {
			 buff = flagBytes;
		       store = RecordStore.openRecordStore("YL", true);
		       // Record IDs start at 1, so with exactly one record that record is overwritten; an
		       // empty store gets a new record appended.
		       if (store.getNumRecords() == 1)
		       {
		         store.setRecord(1, buff, 0, buff.length);
		       }
		       else
		       {
		         store.addRecord(buff, 0, buff.length);
		       }
		       store.closeRecordStore();
		     }
		     catch (Exception e) {
		     	System.err.println("Exception caught while saving record");
		       e.printStackTrace();
		     }
		     System.gc();
		     // Returns true even when an exception was caught during the save.
		     return true;
		   }
		 
		 private boolean loadRecord() {
		     byte[] buff;
		     RecordStore store;
		     boolean b = false;
		     buff = new byte[24];
		     try {
		     	// flagBytes is zeroed first, so a missing store, which makes the open call throw,
		     	// leaves progress cleared and returns false.
		     	flagBytes=new byte[24];
		       store = RecordStore.openRecordStore("YL", false);
		       if (store.getNumRecords() > 0) {
		         // A record longer than 24 bytes makes this call throw, so flagBytes stays zeroed
		         // and the method returns false.
		         store.getRecord(1, buff, 0);
		         flagBytes=buff;
		         level = buff[0];
		         b = true;
		       }
		       store.closeRecordStore();
		     }
		   catch (Exception e) {
		     return false;
		     }
		   System.gc();
		     return b;
		   }
		 public final boolean sendSms (String phoneNumber,String messageText) {
			    MessageConnection mc = null;
			    boolean x = true;
			    try {
			      String url = new StringBuffer().append("sms://").append(phoneNumber).toString();
			      mc = (MessageConnection) Connector.open(url);
			      TextMessage txtmessage = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
			      txtmessage.setAddress(url);
			      txtmessage.setPayloadText(messageText);
			      mc.send(txtmessage);
			    } catch (Throwable t) {
			      x = false;
			    }
			    // The result is false if sending threw, if no connection was opened, or if closing
			    // it failed.
			    try {
			      if (mc != null) {
			        mc.close();
			      } else {
			        x = false;
			      }
			    } catch (Exception e) {
			      x = false;
			    }
			    return x;
			  }
}
