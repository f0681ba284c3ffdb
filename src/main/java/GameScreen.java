/*
 * Declares the shared state of one game canvas, with no methods of its own. The state covers the
 * tile map and camera position, per-hero stats and equipment, the inventory, boss and effect
 * timers, image caches, menu and dialog text, and the softkey commands. Most fields have no
 * explicit initializer, so they start at the Java defaults of null, zero and false until other
 * code assigns them. Many fields are static, so every GameScreen instance shares them rather than
 * owning a copy.
 */
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

   /**
    * Scroll and camera coordinates start at zero, so the view begins at the map origin.
    */
   int scrollX;
   int scrollY;
   int cameraX;
   int cameraY;


   /**
    * Both layers are rectangular byte grids, so each tile or collision cell fits in one signed
    * byte.
    */
   byte[][] tileMap;
   byte[][] collisionLayer;
   /**
    * Movement speed starts at 2 and the level at 1; these are only the starting values until other
    * code changes them.
    */
   public int speed=2;
   public int level=1;
   public Image[] tileImages;
   public Image backgroundImage;
   public boolean canMoveUp=true;
   public boolean active=true;
   public boolean blinking=true;
   public boolean canMoveRight=true;
   /**
    * The player starts with 15 hit points, and score and coins start at zero.
    */
   public int hitPoints=15;
   public int score=0;
   public int coins=0;
   public int stage=0;
   String[] dialogLines;

   int frameCounter2;
   int cameraX2;
   int cameraX3;
   int cameraY2;
   int cursorX2;
   int cursorIndex;
   int cameraOffset;
   int lastTick;
   boolean paused;
   public int coinCount = 0;
   public  int curtainBottom=0;


   /**
    * The list is built when each instance is created, so it is never null, unlike the static lists
    * declared below that start as null.
    */
   ObjectList actorList = new ObjectList(1);

   static Image[] cachedImages ;

   public static Image bannerImage;

    ParticleEmitter npcList,
            effectBuffer;

   public boolean bgmEnabled;

   public int difficulty=1;
   public int tick=0;
   boolean loading;

   public static int versionMajor=133;
   public static int versionMinor=0;
   public static int versionPatch=0;
   public static int versionBuild=0;
   // version packed into one int: one byte per part, major in the high byte
   public static int versionCode=versionMajor * 0x1000000
           + versionMinor * 0x10000
           + versionPatch * 0x100
           + versionBuild;

   /**
    * Each table holds four raw key codes; nothing in this class reads them.
    */
   static int[] keyCodesLeft    =  {82, 61, 103, 83};
   static int[] keyCodesRight   =  {37, 60, 59, 82};

   public static byte magicByte = 36;
   static byte[] recordBuffer;
   static byte[] tempBuffer;
   static byte[] keyBuffer;

   /**
    * These byte constants are mutable statics, so any code can change them for every instance at
    * once.
    */
   static byte tileRowsA = 18;
   static byte bytesPerTile = 2;
   static byte tileColsB  = 10;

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

    static String[] helpLabels;
    static String[] buttonLabels;

 static byte screenState;

  private Thread thread2;
  public static int lastKey;

   public static MidiPlayer currentScene;
 static Image[] iconImages;
 static Image panelImage;
 static Image cardFrame;
 Image bgImage;
 Image backdrop;
 Image bgImage2;
 Image barImage;
 Image background;
 Image bannerFrame;
 Image footerImage;
 Image effectImage;
 Image[] itemImages;
 Image[] attackFrames;
 Image[] arrowImages;
 /**
  * These arrays are allocated with fixed sizes, so their slots exist from the start but hold null
  * until images are loaded into them.
  */
 Image[] buttonImages=new Image[2];
 Image[][] buttonImages2=new Image[2][2];
 Image[] characterIcons=new Image[35];
 Image[][] layerImagesA=new Image[3][1];
 Image[][] layerImagesB=new Image[3][1];
 Image[][] bossImages=new Image[3][1];
 int animFrame;

   static ResourceLoader dictionaryMain,
                        dictionaryFallback;

   static String[] dialogOptions;
   static byte cachedCount;
   static byte cacheCapacity;
   static String[] cachedKeys;
   static Image[][] cachedTiles;

   static int colorText,
             colorBack,
             colorFill,
        colorAccent;

   static int expValue;

   byte savedState;

   boolean needsRedraw = true;
   Image cursorImage;

   /**
    * The actor array and the active index are static, so all instances share which character is
    * currently selected.
    */
   static CharacterSprite[] actors;
   public  static int activeActor;

   static ObjectList activeObjects;
   static ObjectList actorListAlt;

   byte collisionDepth=2;
   public static int cameraLimitX;
   public static int cameraLimitY;
   public int cameraOffsetX,
               cameraOffsetY;

   String[] itemNames2;
   int[] itemCounts2;

   byte[] mapData;

   int mapCols,
       mapRows,

       tileWidth,
       tileHeight;

   static boolean flagLeft;
   static boolean flagUp;
   static boolean battleActive;
   static boolean flagRight;
   static boolean  dialogOpen;
   static boolean actionHeld;

   boolean dialogOpen2;
   int currentStage;

   /**
    * It starts at -1, which lies outside every valid array index.
    */
   int hoverTile=-1;

   boolean canMove=true;

   int hitCount;

   int frameCounter;

   String currentMapName = null;
   byte pendingDir;
   boolean attackMode = false;
   int damageDealt;
   int damageTaken;
   /**
    * The constructor call makes this a separate String object holding a single space, not the
    * shared literal.
    */
   String blankText = new String(" ") ;
   int frameA;
   int cameraA;

   /**
    * The queue has 20 fixed int slots, all starting at zero.
    */
   private int[] eventQueue=new int[20];
    boolean hasSave;

   public static Random random;

  public static String[] itemNames;
  public static String[] equipLabels;
  public static String[] skillLabels;
  public static String[] shopLabels;
  public static String[] systemLabels;
  public static String[] saveLabels;

  boolean alternateLayout;
  boolean battleLocked;

  static int animTick;

  static byte[][] heroStats;

  /**
   * There are 16 inventory slots, each holding three ints.
   */
  int[][] itemSlots=new int[16][3];
  static byte[] itemIndexMap;
  static int[] itemCounts;
  byte filterLevel = 1;


   /**
    * Each per-hero array has three entries, one for each hero slot, matching the first dimension
    * of heroEquip and heroClass.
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

   GridMenu battleMenu,
            itemMenu,
            mainMenu,
            infoBox,
            inventoryMenu,
            optionMenu,
            confirmMenu,
            dialogB,
            menuFinal,
            menuHelp;

 static String[] cutsceneLines;
   String currentStage2;


   int playerLevel;
    int scrollStart = 0 ;
   int shakeY = 0;
   int shakeTimer = 0;

   int animSlot ;
   int animTimer ,
       animLimit ,
       animIndex ;

  static String[] creditLines;
   int cursorX,
       cursorY,
       cursorCol2;
    String hintText;

  private static int lastCount;

   private static ObjectList backupList;

   public static int currentMap;
   public static String[] mapNames;
   public static int[] flagTable;
   public static int gameState;
   public static String currentScriptName;

    public int mapCols2;
    public int mapRowsCount;
    public int screenW;
    public int screenH;


    public ObjectList messageQueue   = new ObjectList(20);
    /**
     * Each of the three heroes gets five equipment bytes, all starting at zero.
     */
    public byte[][] heroEquip     = new byte[3][5];
    public byte[] heroClass      = new byte[3];
    public boolean pendingFlag  = false;
    public byte activeSkill;
    public boolean hasPendingImage = false;
    public String[] eventNames;
    public int[] eventValues;
    public int npcCount;

    public static Image cursorImage2;
    public int cursorSpeed;
    public String[] choiceTexts;
    public int[] charCounts;
    public Image bufferImage;

  /**
   * Both choice counters start at zero, so no dialog choice is selected at the start.
   */
  public int choiceIndex      = 0;
  public int choiceCount = 0;

    public int endTimer;
    public int linePage;
    public int effectId;
    public int effectFrame;



    boolean effectActive;
    public int bossHp;
    public int bossMaxHp;
    public int bossAtkTimer;
    public Image[] bossFrames;
    public boolean attackHeld;
    public int bossPhase;

    public static byte[] saveBuffer;
    public int tickTotal;
    public int blinkCounter;
    public boolean savedPendingFlag;

    public boolean gameOver;
    public static boolean debugMode;
    public byte weatherType;
    public static Sprite playerSprite;
    public static int elapsedTicks;
    public static int[] shakeOffsets;

              static String serverUrl;
 static String[] inputLabels;

static String[] dialogTexts;

static byte hintIndex;
int menuDepth = 0;
static NetClient commandHandler;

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

 GridMenu activeMenu;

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
}
