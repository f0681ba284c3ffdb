/*
 * A full-screen game canvas whose single background thread runs the game. The constructor centres
 * a 128-pixel play area, reads a two-byte settings record, starts the thread and loads the text
 * tables. run then ticks about once every lastKey milliseconds and dispatches on the static
 * screenState: values from -1 to 99 are play phases, and 100 to 103 are the loading and title
 * screens. startGame and enterStage rebuild the actors, hero stats and inventory. They then either
 * run a start script or restore progress from the "S1" record store before running the stage
 * script. Most game state is static, so the thread, the lifecycle callbacks and the loaders all
 * read and write the same fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
   int selectIndex;
   int selectRow;
   int selectCol;
   byte[][] tileMap;
   byte[][] collisionLayer;
   public int speed = 2;
   public int level = 1;
   public Image[] tileImages;
   public Image backgroundImage;
   public boolean canMoveUp = true;
   public boolean active = true;
   public boolean blinking = true;
   public boolean canMoveRight = true;
   public int itemLimit = 15;
   public int score = 0;
   public int coins = 0;
   public int stage = 0;
   String[] dialogLines;
   int frameCounter2;
   int cameraX3;
   int cameraY2;
   int cursorX2;
   int itemColor;
   /**
    * run lowers this by 2 each frame while paused is false; reaching zero or below sets paused and
    * calls setState(3).
    */
   int cameraOffset;
   /**
    * Lowered by 2 in step with cameraOffset in run.
    */
   int lastTick;
   /**
    * Once true, the cameraOffset countdown in run stops running.
    */
   boolean paused;
   public int hitPoints = 0;
   ParticleEmitter npcList;
   ParticleEmitter effectBuffer;
   public boolean bgmEnabled;
   public int difficulty = 1;
   public int tick;
   boolean loading;
   /**
    * The four components, each kept within 0..255 by run while attackHeld is set. Because the
    * first is multiplied by 2^24, any value above 127 pushes the packed int negative: 133 gives
    * 0x85000000, which reads as a negative number but still holds 133 in its top byte.
    */
   public static int versionMajor = 133;
   public static int versionMinor = 0;
   public static int versionPatch = 0;
   public static int versionBuild = 0;
   // ARGB colour packed from the four adjustable components
   public static int packedColor = versionMajor * 16777216 + versionMinor * 65536 + versionPatch * 256 + versionBuild;
   /**
    * The constructor adds offsetX to every entry of keyCodesLeft and offsetY to every entry of
    * keyCodesRight. On a 176x208 screen the offsets are 24 and 40, so {82, 61, 103, 83} becomes
    * {106, 85, 127, 107}.
    */
   static int[] keyCodesLeft = {82, 61, 103, 83};
   static int[] keyCodesRight = {37, 60, 59, 82};
   /**
    * These three buffers hold raw tables whose first two bytes are a big-endian entry count;
    * loadResources reads the counts from them.
    */
   static byte[] recordBuffer;
   static byte[] tempBuffer;
   static byte[] keyBuffer;
   static final String[] optionLabels;
   static final String[] passNames;
   static final String[] helpLabels;
   static final String[] buttonLabels;
   /**
    * Selects the branch run takes each frame: -1..99 are play phases, 100 is the loading splash,
    * 101 the title animation, 102 the scrolling option menu and 103 a plain redraw.
    */
   static byte screenState;
   private Thread gameThread;
   /**
    * The frame period in milliseconds; the constructor sets it to 60, and run waits until that
    * long has passed since the start of each frame.
    */
   public static int lastKey;
   public static MidiPlayer currentScene;
   static Image[] iconImages;
   static Image cardFrame;
   Image backdrop;
   Image bgImage2;
   Image barImage;
   Image bannerFrame;
   Image footerImage;
   Image effectImage;
   Image[] attackFrames;
   Image[] arrowImages;
   Image[] buttonImages = new Image[2];
   Image[][] buttonImages2 = new Image[2][2];
   Image[] characterIcons = new Image[35];
   int animFrame;
   static ResourceLoader dictionaryMain;
   static ResourceLoader dictionaryFallback;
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
   /**
    * hideNotify stores screenState here when the canvas is hidden during state 11.
    */
   byte savedState;
   /**
    * Cleared by hideNotify and set again by showNotify, so it is false while the canvas is off
    * screen.
    */
   boolean needsRedraw = true;
   static CharacterSprite[] actors;
   public static int activeActor;
   static ObjectList effectList;
   static ObjectList popupList;
   /**
    * The camera scroll in pixels. Case 15 of run keeps both values at or below zero and no further
    * left or up than the map size minus the screen size.
    */
   public static int cameraLimitX;
   public static int cameraLimitY;
   /**
    * The map size in 16-pixel tiles; run shifts these left by 4 to get pixel extents.
    */
   int mapCols;
   int mapRows;
   static boolean dialogOpen;
   boolean dialogOpen2;
   int frameCounter;
   String blankText = new String(" ");
   boolean hasSave;
   public static Random random;
   public static String[] itemNames;
   public static String[] itemInfos;
   public static String[] spriteNames;
   public static String[] spriteInfos;
   public static String[] skillNames;
   public static String[] skillInfos;
   boolean battleLocked;
   /**
    * Despite its starting value of 40, loadResources overwrites this with the entry count read
    * from the "/g.arm" header. That count sizes itemNames, itemInfos, itemCounts and itemIndexMap.
    */
   static int actualWidth;
   static byte[][] heroStats;
   /**
    * Holds 16 rows by 3 heroes; enterStage fills column hero from a save record with one short per
    * row.
    */
   int[][] itemSlots = new int[16][3];
   /**
    * enterStage resets every entry to -1, and resets itemCounts to 0 at the same time.
    */
   static byte[] itemIndexMap;
   static int[] itemCounts;
   /**
    * Per-hero values for the three heroes, indexed 0..2 throughout enterStage.
    */
   int[] heroHp = new int[3];
   int[] heroMp = new int[3];
   int[] heroExp = new int[3];
   int[] heroLevel = new int[3];
   static int[] maxHp;
   static int[] maxHpBase;
   static int[] maxMp;
   static int[] maxMpBase;
   static int[] attack;
   static int[] defense;
   int[] equipSlots = new int[3];
   int[] equipLevels = new int[3];
   MenuList battleMenu;
   MenuList optionMenu;
   int playerLevel;
   int shakeTimer = 0;
   int animSlot;
   int animTimer;
   int animLimit;
   int animIndex;
   int cursorX;
   int cursorY;
   int cursorCol;
   private static int lastCount;
   private static ObjectList backupList;
   public static int soundCount;
   public static String[] soundNames;
   public static int[] soundStates;
   public static int gameState;
   /**
    * Holds ParticleEmitter objects. run advances each one every frame and removes it once its
    * finished flag is set.
    */
   public ObjectList messageQueue = new ObjectList(20);
   /**
    * Five equipment bytes per hero; enterStage sets all of them, and heroClass, to -1 before a
    * save may overwrite them.
    */
   public byte[][] heroEquip = new byte[3][5];
   public byte[] heroClass = new byte[3];
   public boolean hasPendingImage = false;
   /**
    * Parallel arrays of image names and trigger frames. npcCount is the index of the next entry
    * run will load in states 10 and 26.
    */
   public String[] eventNames;
   public int[] eventValues;
   public int npcCount;
   public Image bufferImage;
   public int endTimer;
   public int linePage;
   public int bossHp;
   public boolean attackHeld;
   public int bossPhase;
   /**
    * Two settings bytes stored as record 1 of "ST"; byte 0 is the sound flag that setSoundEnabled
    * writes as 1 or 0.
    */
   public static byte[] saveBuffer;
   public boolean gameOver;
   public byte weatherType;
   public static int requestState;
   /**
    * Sized to screen width times a quarter of screen height, which gives 176 * 52 = 9152 entries
    * on a 176x208 screen.
    */
   public static int[] shakeOffsets;
   static String serverUrl;
   static final String[] postLabels;
   static final String[] forumLabels;
   static CommandHandler commandHandler;
   byte[] packetBuffer = new byte[24];

   static {
      String[] viewLabels = {"\u67e5\u770b", "\u6d4f\u89c8", "\u8fd4\u56de"};
      optionLabels = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u6e38\u620f\u8bba\u575b",
            "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
      passNames = new String[]{"\u7b2c\u4e00\u5c42", "\u7b2c\u4e8c\u5c42", "\u7b2c\u4e09\u5c42", "\u7b2c\u56db\u5c42",
            "\u7b2c\u4e94\u5c42", "\u7b2c\u516d\u5c42", "\u7b2c\u4e03\u5c42", "\u7b2c\u516b\u5c42",
            "\u7b2c\u4e5d\u5c42", "\u7b2c\u5341\u4e00\u5c42", "\u7b2c\u5341\u4e8c\u5c42",
            "\u7b2c\u5341\u4e09\u5c42", "\u7b2c\u5341\u56db\u5c42", "\u7b2c\u5341\u4e94\u5c42"};
      helpLabels = new String[]{"\u97f3\u6548", "\u4f7f\u7528CNWAP\u8fde\u63a5", "\u4f7f\u7528CNNET\u8fde\u63a5"};
      buttonLabels = new String[]{"\u5f00", "\u5173"};
      confirmLabels = new String[]{"\u8fdb\u5165", "\u8fd4\u56de"};
      // Must be assigned before the two arrays below, since both take their length from it.
      slotCount = 30;
      slotNames = new String[slotCount];
      slotImages = new Image[slotCount][1];
      colorRed = 16711680;
      colorWhite = 16777215;
      colorBlack = 0;
      colorYellow = 16776960;
      colorGreen = 65280;
      actors = new CharacterSprite[2];
      activeActor = 0;
      effectList = new ObjectList(35);
      popupList = new ObjectList(3);
      random = new Random();
      actualWidth = 40;
      heroStats = new byte[3][5];
      maxHp = new int[3];
      maxHpBase = new int[3];
      maxMp = new int[3];
      maxMpBase = new int[3];
      attack = new int[3];
      defense = new int[3];
      // soundNames and soundStates are parallel arrays with soundCount (60) entries each, and
      // every state starts at 0.
      soundCount = 60;
      soundNames = new String[]{"s", "gs", "gs1", "gs2", "gs3", "gs4", "gs5", "gs6", "gs7", "gs8", "gs9", "gs10", "r11",
            "r12", "r13", "r14", "r15", "r16", "r17", "r18", "r0", "jiugui", "pass1", "pass2", "pass3", "pass4",
            "ingle", "door2", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "blue", "germ1",
            "germ2", "ss", "bao", "step1", "step2", "r19", "r20", "r21", "r22", "r23", "r24", "r25", "r26", "r27",
            "pass", "r28", "r29", "r30", "mt", "R1", "R2"};
      soundStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // Replaced by the stored record, or set to {1, 1}, when the constructor reads the settings.
      saveBuffer = new byte[2];
      requestState = 0;
      serverUrl = "http://203.0.113.172:80/game/RC?";
      postLabels = new String[]{"\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"};
      forumLabels = new String[]{"\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba",
            "\u8bba\u575b\u7cbe\u534e"};
      // Created once for the class and bound to the current screen on every call to enterStage.
      commandHandler = new CommandHandler();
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
            saveBuffer = recordStore.getRecord(1);
         } else {
            saveBuffer[1] = saveBuffer[0] = 1;
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

      for(int index = 0; index < keyCodesLeft.length; ++index) {
         keyCodesLeft[index] += BaseCanvas.offsetX;
         keyCodesRight[index] += BaseCanvas.offsetY;
      }

      lastKey = 60;
      // The thread starts before loadResources; loadResources then sets screenState to 100, which
      // moves run into the loading branch.
      this.gameThread = new Thread(this);
      this.gameThread.start();
      this.loadResources();
   }

   protected final void hideNotify() {
      this.needsRedraw = false;
      // Only a hide during state 11 is recorded. The music is then rewound, and weatherType
      // remembers that state so showNotify can resume playback.
      if (screenState == 11) {
         this.weatherType = this.savedState = screenState;
         this.initMenuList();
         currentScene.rewind();
      }

   }

   protected final void showNotify() {
      // For play states 11..99, showNotify restarts the music only if the canvas was hidden during
      // state 11, and repaints in every case.
      if (screenState > 10 && screenState < 100) {
         if (this.weatherType == 11) {
            currentScene.play();
         }

         this.repaint();
      }

      this.needsRedraw = true;
      dialogOpen = true;
      dialogOpen = false;
   }

   /**
    * Expects currentScene to exist, which enterStage creates. The new flag is written to disk
    * immediately through saveSettings.
    */
   public final void setSoundEnabled(boolean enabled) {
      if (enabled) {
         saveBuffer[0] = 1;
         currentScene.play();
      } else {
         saveBuffer[0] = 0;
         currentScene.rewind();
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
         (recordStore = RecordStore.openRecordStore("ST", true)).setRecord(1, saveBuffer, 0, saveBuffer.length);
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   public final void loadResources() {
      dictionaryMain = new ResourceLoader("/ma.pak");
      this.bgImage2 = dictionaryMain.getImage("/mo.i");
      tempBuffer = dictionaryMain.getBytes("/g.arm");
      // Reads a big-endian 16-bit count. The & 255 stops the low byte from sign-extending: for
      // bytes 0x01 and 0xC8 the count is 256 + 200 = 456, whereas an unmasked -56 would OR in
      // 0xFFFFFFC8.
      actualWidth = tempBuffer[0] << 8 | tempBuffer[1] & 255;
      itemNames = new String[actualWidth];
      itemInfos = new String[actualWidth];
      // loadPairs fills the name array and the info array from the matching text resource; the
      // sprite and skill tables below follow the same pattern.
      loadPairs("/g.ars", actualWidth, itemNames, itemInfos);
      itemCounts = new int[actualWidth];
      itemIndexMap = new byte[actualWidth];
      recordBuffer = dictionaryMain.getBytes("/g.spr");
      int spriteCount;
      spriteNames = new String[spriteCount = recordBuffer[0] << 8 | recordBuffer[1] & 255];
      spriteInfos = new String[spriteCount];
      loadPairs("/g.sps", spriteCount, spriteNames, spriteInfos);
      keyBuffer = dictionaryMain.getBytes("/g.ski");
      int skillCount;
      skillNames = new String[skillCount = keyBuffer[0] << 8 | keyBuffer[1] & 255];
      skillInfos = new String[skillCount];
      loadPairs("/g.sks", skillCount, skillNames, skillInfos);
      this.repaint();
      // Hands control to case 100 of run, which loads the splash image at frame 12 and calls
      // loadGameImages at frame 25.
      screenState = 100;
   }

   public final void loadGameImages() {
      this.bgImage2 = null;
      dictionaryFallback = new ResourceLoader("/co.pak");
      dictionaryMain = new ResourceLoader("/ma.pak");
      cardFrame = dictionaryFallback.getImage("/ad.i");
      this.footerImage = dictionaryFallback.getImage("/menuBarImg.i");
      this.buttonImages[0] = dictionaryFallback.getImage("/menuBarR0.i");
      this.buttonImages[1] = dictionaryFallback.getImage("/menuBarR1.i");
      this.backgroundImage = dictionaryFallback.getImage("/remedy.i");
      this.tileImages = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/num.i"), 9, 13, -1);
      this.effectImage = dictionaryFallback.getImage("/hp.i");
      this.buttonImages2[0][0] = dictionaryFallback.getImage("/skillDustImg.i");
      this.buttonImages2[0][1] = dictionaryFallback.getImage("/skillLightImg.i");
      this.buttonImages2[1][0] = dictionaryFallback.getImage("/skillChanggeImg.i");
      this.buttonImages2[1][1] = dictionaryFallback.getImage("/skillFireImg.i");
      this.attackFrames = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/r0magic_2.i"), 16, 16, -1);
      this.characterIcons[0] = dictionaryFallback.getImage("/tx0.i");
      this.characterIcons[1] = dictionaryFallback.getImage("/tx1.i");
      this.backdrop = dictionaryMain.getImage("/ma.i");
      this.barImage = dictionaryMain.getImage("/me.i");
      cardFrame = dictionaryMain.getImage("/ad.i");
      iconImages = BaseCanvas.sliceFrames(dictionaryFallback.getImage("/r.i"), 13, 13, -1);
      this.hasSave = this.hasSaveRecord();
      this.initSlotNames();
      // Sets the starting values for the title animation in case 101 of run. cameraY2 begins 6
      // pixels above its resting height and rises to bannerFrame height minus 3, so one step
      // finishes it: with a height of 40 it starts at 34, and 34 + 6 = 40 is clamped to 37.
      this.frameCounter2 = 0;
      this.itemColor = 12;
      this.cameraX3 = 1;
      this.cameraY2 = this.bannerFrame.getHeight() - 6;
      this.cursorX2 = 0;
      // Moves run into the title animation state.
      screenState = 101;
      System.gc();
   }

   /**
    * stageId is used only when loadSave is true. A new game runs "/main.s" instead and enters
    * state 10, and state 10 ends by calling enterStage(false, 0).
    */
   public final void startGame(boolean loadSave, int stageId) {
      dialogOpen = true;
      screenState = -1;
      // Drops the title and menu images and requests garbage collection before the stage loads its
      // own resources.
      this.barImage = null;
      this.arrowImages = null;
      this.backdrop = null;
      cardFrame = null;
      this.optionMenu = null;
      System.gc();
      if (loadSave) {
         this.enterStage(loadSave, stageId);
      } else {
         // Only a new game creates backupList, with room for 90 entries; the load path of
         // enterStage clears it.
         backupList = new ObjectList(90);
         this.frameCounter = 0;
         // An off-screen image the size of the whole screen, kept until the scripted sequence in
         // state 10 or 26 finishes.
         this.bufferImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
         this.loadScriptFile(dictionaryFallback, "/main.s");
         this.setState(3);
         screenState = 10;
      }

      dialogOpen = false;
   }

   public final void run() {
      while(true) {
         if (!this.paused && this.cameraOffset > 0) {
            this.cameraOffset -= 2;
            this.lastTick -= 2;
            this.flushScreen();
            if (this.cameraOffset <= 0) {
               this.paused = true;
               this.setState(3);
            }
         }

         // Weather particles update only while bgmEnabled is set. The second emitter is used only
         // when difficulty is 2.
         if (this.bgmEnabled) {
            if (this.npcList != null) {
               this.npcList.updateFlakes();
            }

            if (this.difficulty == 2 && this.effectBuffer != null) {
               this.effectBuffer.updateParticles();
            }
         }

         long frameStart = System.currentTimeMillis();
         // All play phases share the per-frame counters and the messageQueue pass below; loading
         // and title states fall through to the else branch.
         if (screenState >= -1 && screenState < 100) {
            ++this.animFrame;
            this.preloadStep();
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
                  if (this.frameCounter > 0 && this.npcCount < this.eventNames.length) {
                     if (this.frameCounter == this.eventValues[this.npcCount]) {
                        this.loadImage(this.eventNames[this.npcCount], dictionaryFallback);
                        ++this.npcCount;
                        this.endTimer = 0;
                        this.linePage = 0;
                     }
                     break;
                  }

                  // The teardown runs 16 frames after the last trigger: with a final trigger of
                  // 200 it happens at frame 216. eventNames must hold at least one entry here,
                  // since the last trigger is read by index. State 26 then releases resources, and
                  // state 10 starts the stage.
                  if (this.frameCounter > this.eventValues[this.eventNames.length - 1] + 15 && this.npcCount >= this.eventNames.length) {
                     dialogOpen = true;
                     this.npcCount = 0;
                     this.endTimer = 0;
                     this.linePage = 0;
                     this.bgImage2 = null;
                     this.bufferImage = null;
                     this.hasPendingImage = false;
                     System.gc();
                     if (screenState == 26) {
                        this.releaseResources(0);
                        dialogOpen = false;
                     } else if (screenState == 10) {
                        this.enterStage(false, 0);
                     }
                  }
                  break;
               case 11:
                  if (this.battleLocked) {
                     // Because of the post-increment, the actor steps once for each animTimer
                     // value from its current value up to animLimit; the next frame calls
                     // setState(3) and unlocks the battle.
                     if (this.animTimer++ <= this.animLimit) {
                        CharacterSprite actor;
                        (actor = findActorAt(this.animIndex, 0)).setFacing(this.animSlot);
                        stepActor(actor, actor.direction);
                     } else {
                        this.setState(3);
                        this.battleLocked = false;
                     }
                  }

                  this.updateActor(actors[0]);
                  this.updateActor(actors[1]);
                  this.updateBattle();
                  this.updateBattleStatus();
                  break;
               case 12:
                  // Cycles through 0, 1, 2, 3, 4: when the value is 4 the test sees 4 > 3 and
                  // resets it to 0.
                  if (this.playerLevel++ > 3) {
                     this.playerLevel = 0;
                  }
                  break;
               case 14:
                  for(int index = 0; index < this.messageQueue.size; ++index) {
                     if (((ParticleEmitter)this.messageQueue.get(index)).finished) {
                        this.messageQueue.remove(index);
                     } else {
                        ((ParticleEmitter)this.messageQueue.get(index)).advance();
                     }
                  }

                  // Within a single frame, raises shakeTimer by 8 up to 106 and redraws after
                  // every step. Starting from 0 that gives 14 redraws, and the emitters advance on
                  // the steps at 24, 48, 72 and 96. Once shakeTimer is 106, later frames skip this
                  // loop.
                  while(this.shakeTimer < 106) {
                     this.shakeTimer += 8;
                     if (this.shakeTimer > 106) {
                        this.shakeTimer = 106;
                     }

                     if (this.shakeTimer % 3 == 0) {
                        for(int index = 0; index < this.messageQueue.size; ++index) {
                           if (((ParticleEmitter)this.messageQueue.get(index)).finished) {
                              this.messageQueue.remove(index);
                           } else {
                              ((ParticleEmitter)this.messageQueue.get(index)).advance();
                           }
                        }
                     }

                     this.flushScreen();
                  }
                  break;
               case 15: {
                  // scroll the camera toward the target, clamped to the map edges
                  int stepX = this.cursorCol;
                  int stepY = this.cursorCol;
                  if (this.cursorX > 0) {
                     this.cursorX -= stepX;
                     if (this.cursorX < 0) {
                        stepX += this.cursorX;
                        this.cursorX = 0;
                     }

                     cameraLimitX -= stepX;
                     if (Math.abs(cameraLimitX) > (this.mapCols << 4) - BaseCanvas.screenWidth && cameraLimitX < 0) {
                        cameraLimitX = -((this.mapCols << 4) - BaseCanvas.screenWidth);
                     }
                  }

                  if (this.cursorX < 0) {
                     this.cursorX += stepX;
                     if (this.cursorX > 0) {
                        stepX -= this.cursorX;
                        this.cursorX = 0;
                     }

                     cameraLimitX += stepX;
                     if (cameraLimitX > 0) {
                        cameraLimitX = 0;
                     }
                  }

                  if (this.cursorY > 0) {
                     this.cursorY -= stepY;
                     if (this.cursorY < 0) {
                        stepY += this.cursorY;
                        this.cursorY = 0;
                     }

                     cameraLimitY -= stepY;
                     if (Math.abs(cameraLimitY) > (this.mapRows << 4) - BaseCanvas.screenHeight && cameraLimitY < 0) {
                        cameraLimitY = -((this.mapRows << 4) - BaseCanvas.screenHeight);
                     }
                  }

                  if (this.cursorY < 0) {
                     this.cursorY += stepY;
                     if (this.cursorY > 0) {
                        stepY -= this.cursorY;
                        this.cursorY = 0;
                     }

                     cameraLimitY += stepY;
                     if (cameraLimitY > 0) {
                        cameraLimitY = 0;
                     }
                  }

                  // When both distances reach zero the scroll ends and the screen returns to state
                  // 11.
                  if (this.cursorX == 0 && this.cursorY == 0) {
                     dialogOpen = false;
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
               for(int index = 0; index < this.messageQueue.size; ++index) {
                  if (((ParticleEmitter)this.messageQueue.get(index)).finished) {
                     this.messageQueue.remove(index);
                  } else {
                     ((ParticleEmitter)this.messageQueue.get(index)).advance();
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
                  --this.itemColor;
                  // itemColor counts down by one each frame, and cameraX3 drops to 0 on the first
                  // multiple of 6 it reaches.
                  if (this.cameraX3 > 0 && this.itemColor % 6 == 0) {
                     this.cameraX3 = 0;
                  }

                  if (this.cameraY2 < this.bannerFrame.getHeight() - 3) {
                     this.cameraY2 += 6;
                     if (this.cameraY2 > this.bannerFrame.getHeight() - 3) {
                        this.cameraY2 = this.bannerFrame.getHeight() - 3;
                     }
                  }

                  // Slides cursorX2 toward 0 by 6 pixels per frame without passing 0.
                  if (this.cursorX2 > 0) {
                     this.cursorX2 -= 6;
                     if (this.cursorX2 < 0) {
                        this.cursorX2 = 0;
                     }
                  }

                  ++this.frameCounter;
                  this.flushScreen();
                  break;
               case 102:
                  this.optionMenu.updateScroll();
                  this.repaint();
                  break;
               case 103:
                  this.flushScreen();
                  break;
               default:
                  break;
            }
         }

         // While attackHeld is set, the battleMenu cursor selects one of the four components and
         // bossPhase is added to it every frame. The result is clamped to 0..255, so 250 plus 10
         // gives 255. packedColor is then rebuilt.
         if (this.attackHeld) {
            switch(this.battleMenu.cursorIndex) {
               case 0:
                  versionMajor += this.bossPhase;
                  if (versionMajor > 255) {
                     versionMajor = 255;
                  }

                  if (versionMajor < 0) {
                     versionMajor = 0;
                  }
                  break;
               case 1:
                  versionMinor += this.bossPhase;
                  if (versionMinor > 255) {
                     versionMinor = 255;
                  }

                  if (versionMinor < 0) {
                     versionMinor = 0;
                  }
                  break;
               case 2:
                  versionPatch += this.bossPhase;
                  if (versionPatch > 255) {
                     versionPatch = 255;
                  }

                  if (versionPatch < 0) {
                     versionPatch = 0;
                  }
                  break;
               case 3:
                  versionBuild += this.bossPhase;
                  if (versionBuild > 255) {
                     versionBuild = 255;
                  }

                  if (versionBuild < 0) {
                     versionBuild = 0;
                  }
                  break;
               default:
                  break;
            }

            packedColor = versionMajor * 16777216 + versionMinor * 65536 + versionPatch * 256 + versionBuild;
         }

         // Waits, yielding the processor, until lastKey milliseconds have passed since frameStart.
         // At 60 ms this gives at most about 16 frames a second; a slower frame moves on without
         // waiting.
         while(System.currentTimeMillis() - frameStart < (long)lastKey) {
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
      g.drawString(text, x, y, 20);
   }

   // splits text into lines no wider than maxWidth, also breaking at '\n'
   public static final String[] addTimer(String text, int maxWidth) {
      int lineStart = 0;
      int lineEnd = 0;
      int lineWidth = 0;
      int lineIndex = 0;
      ObjectList lines = new ObjectList(90);

      // Measuring starts at position 1. When the running width reaches maxWidth, or a newline is
      // met, the text before pos becomes a line; the next line starts at pos, or just after the
      // newline. For "ab\ncd" the newline at 2 closes "ab", and the tail is "cd".
      for(int pos = 1; pos < text.length(); ++pos) {
         if ((lineWidth += BaseCanvas.textFont.charWidth(text.charAt(pos))) >= maxWidth || text.charAt(pos) == '\n') {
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
      if (currentScene == null) {
         currentScene = new MidiPlayer("/bg.mid");
      }

      if (!this.gameOver) {
         currentScene.play();
      }

      commandHandler.bind(this);
      this.stage = id;
      this.gameOver = false;
      // Actor 0 is made invincible and actor 1 is not; both start with animIndex 3.
      actors[0] = new CharacterSprite(0, 0);
      actors[1] = new CharacterSprite(1, 1);
      actors[0].invincible = true;
      actors[1].invincible = false;
      actors[0].animIndex = 3;
      actors[1].animIndex = 3;
      this.canMoveUp = false;
      this.active = false;
      this.blinking = false;
      this.canMoveRight = false;

      for(int hero = 0; hero < 3; ++hero) {
         this.heroHp[hero] = 0;
         this.heroMp[hero] = 0;
         this.heroLevel[hero] = 1;
         // readShortV(hero, field) supplies each hero's defaults: field 1 for exp, 2 and 3 for max
         // HP and MP, 4 and 5 for attack and defense, and 7 and 8 for the equipment values.
         this.heroExp[hero] = readShortV(hero, 1);
         maxHp[hero] = readShortV(hero, 2);
         maxHpBase[hero] = maxHp[hero];
         maxMp[hero] = readShortV(hero, 3);
         maxMpBase[hero] = maxMp[hero];
         attack[hero] = readShortV(hero, 4);
         defense[hero] = readShortV(hero, 5);
         this.equipSlots[hero] = readShortV(hero, 7);
         this.equipLevels[hero] = readShortV(hero, 8);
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

      this.loadScript();
      // A new game runs "/start.s" on top of the reset state. A load reads "S1" instead, and an
      // empty store sets gameState to 3 and returns with the defaults and no stage script.
      if (!loadSave) {
         this.loadScriptFile(dictionaryFallback, "/start.s");
      } else {
         try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("S1", true)).getNumRecords() <= 0) {
               gameState = 3;
               recordStore.closeRecordStore();
               return;
            }

            // gameState is 5 while the record is being read, and is set back to 3 only after the
            // read succeeds.
            gameState = 5;
            backupList.clear();
            this.bossHp = 0;
            System.gc();
            this.blankText = " ";
            this.flushScreen();
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(byteStream);
            // The record layout must match the writer exactly. It is score, then four flags, then
            // one int per item, then for each hero five stat bytes, five equipment bytes, a class
            // byte, HP, MP and EXP ints, a level byte, eight ints, and 16 shorts. The item count
            // comes from "/g.arm", so changing that table's length moves every later field in
            // existing saves.
            this.score = input.readInt();
            this.canMoveUp = input.readBoolean();
            this.active = input.readBoolean();
            this.blinking = input.readBoolean();
            this.canMoveRight = input.readBoolean();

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
                  this.itemSlots[slot][hero] = input.readShort();
               }
            }

            lastCount = 0;
            input.close();
            recordStore.closeRecordStore();
            System.gc();
            gameState = 3;
            // A successful load runs the stage script, so a stage of 4 loads "/4.s". Any exception
            // while reading leaves the fields partly restored and runs no script.
            this.loadScriptFile(dictionaryFallback, "/" + id + ".s");
            return;
         } catch (Exception e) {
         }
      }

   }
}
