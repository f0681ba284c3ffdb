/*
 * Runs a tile-map RPG canvas. It loads map files from the current resource loader into a tile
 * layer, a collision layer and a list of scripts tied to map positions. It caches sliced sprite
 * images by name, saves progress to the "S1" record store, and turns key presses into actions
 * chosen by the current screen state. switchScene replaces the resource loader and has to run
 * before enterScene, which reads the map through readScriptByte and the shared read position.
 * keyPressed dispatches on screenState and moves between states as menus open and close;
 * keyReleased clears the direction flags it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements Runnable,
		CommandListener {
	int mapViewX;

	int mapViewY;

	int mapViewSize;

	/** Number of tiles in one row of the tileset image */
	int tilesPerRow;

	/** Tile layer of the current map */
	byte[][] tileMap;

	/** Second layer of the current map */
	byte[][] collisionLayer;

	/** Number of life potions */
	public int level = 1;

	public Image[] tileImages;

	public boolean canMoveUp = true;

	public boolean active = true;

	public boolean blinking = true;

	public boolean canMoveRight = true;

	public int hitPoints = 15;

	/** Best score, kept in the save record */
	public int score = 0;

	public int stage = 0;

	/** Selected entry of the title menu */
	int frameCounter2;

	/** Previously selected entry of the title menu */
	int cameraX2;

	int cameraY2;

	int cursorY2;

	int cursorX2;

	int slideStep;

	int menuTick;

	boolean menuReady;

	public int menuCounter = 0;

	/**
	 * Built with capacity 1; the capacity argument is the only thing that sets it apart from
	 * messageQueue.
	 */
	ObjectList actorList = new ObjectList(1);

	static Image cachedImages[];

	ParticleEmitter npcList;

	ParticleEmitter effectBuffer;

	public boolean bgmEnabled;

	public int difficulty = 1;

	/** Game version packed into one int */
	public static int versionCode = versionMajor * 16777216 + versionMinor
			* 65536 + versionPatch * 256 + versionBuild;

	public static byte GAME_VERSION_CHN = 36;

	/** Current screen */
	static byte screenState;

	public static int lastKey;

	Image bgImage;

	Image background;

	Image bannerFrame;

	/** Resource file of the current map */
	static ResourceLoader dictionaryMain;

	/**
	 * Holds the latest option labels, replaced each time the in-game menu is built.
	 */
	static String dialogOptions[];

	static String cachedKeys[];

	static Image cachedTiles[][];

	static byte cacheSlotsUsed;

	static byte cacheTotal;

	/**
	 * Screen to return to when a text page, help menu or info screen closes; keyPressed also uses
	 * it to restore screenState after running a tile script.
	 */
	byte savedState;

	/** Tileset image of the current map */
	Image cursorImage;

	static CharacterSprite actors[];

	public static int activeActor;

	static ObjectList activeObjects;

	static ObjectList actorListAlt;

	public static int cameraX;

	public static int cameraY;

	/** Script file names of the current map */
	String[] itemNames2;

	/** Tile positions the scripts belong to */
	int[] itemCounts2;

	public byte mapData[];

	int mapCols;

	int mapRows;

	int tileWidth;

	int tileHeight;

	/**
	 * Set by UP/KEY_NUM2 in screen 11 and cleared by keyReleased.
	 */
	static boolean flagLeft;

	static boolean flagUp;

	/**
	 * Set by LEFT/KEY_NUM4 in screen 11 and cleared by keyReleased.
	 */
	static boolean battleActive;

	/**
	 * Set by RIGHT/KEY_NUM6 in screen 11 and cleared by keyReleased.
	 */
	static boolean flagRight;

	/**
	 * While true, both keyPressed and keyReleased ignore every key.
	 */
	static boolean dialogOpen;

	static boolean actionHeld;

	boolean sceneBusy;

	int currentStage;

	/**
	 * Map position the action key checks for a tile script; keyPressed only uses values from 0 up
	 * to mapCols * mapRows - 1.
	 */
	int hoverTile = -1;

	boolean canMove = true;

	/** Read position in mapData */
	int hitCount;

	int cameraOffset;

	String currentMapName = null;

	boolean attackMode = false;

	/** Name of the resource file that is loaded */
	String blankText = new String(" ");

	int frameA;

	int doorCounter;

	/** True if a save record exists */
	boolean hasSave;

	boolean alternateLayout;

	boolean battleLocked;

	static byte heroStats[][];

	/**
	 * 16 slots for each of the 3 heroes, indexed [slot][hero]; saveGame writes them one hero
	 * column at a time.
	 */
	int itemSlots[][] = new int[16][3];

	static int itemCounts[];

	int heroHp[] = new int[3];

	int heroMp[] = new int[3];

	int heroExp[] = new int[3];

	int heroLevel[] = new int[3];

	static int frameDelays[];

	static int frameOffsets[];

	static int frameWidths[];

	static int frameHeights[];

	static int frameIds[];

	static int frameFlags[];

	int equipSlots[] = new int[3];

	int equipLevels[] = new int[3];

	GridMenu battleMenu;

	GridMenu itemMenu;

	GridMenu mainMenu;

	GridMenu infoBox;

	GridMenu inventoryMenu;

	GridMenu optionMenu;

	GridMenu choiceMenu;

	GridMenu menuFinal;

	GridMenu menuHelp;

	static String cutsceneLines[];

	int scrollStart = 0;

	int shakeY = 0;

	int shakeTimer = 0;

	static String creditLines[];

	public static int[] flagTable;

	public static int gameState;

	/** Queue of text messages to draw */
	public ObjectList messageQueue = new ObjectList(20);

	public byte heroEquip[][] = new byte[3][5];

	public byte heroClass[] = new byte[3];

	public boolean pendingFlag = false;

	public String eventNames[];

	public int[] eventOffsets;

	public int cursorIndex;

	public static Image overlayImage;

	public int cursorSpeed;

	boolean effectActive;

	public int sceneCounter;

	public Image bossFrames[];

	public boolean attackHeld;

	static Sprite playerSprite;

	GridMenu activeMenu;

	/**
	 * Index 0 mirrors the potion count, index stage + 2 marks a bought strategy guide for that
	 * stage, and indexes 19 to 23 gate the floors lou4, lou7, lou10, lou13 and lou16 in
	 * enterScene.
	 */
	byte[] flagBytes = new byte[24];

	/**
	 * Rewrites the single save record in a fixed order: score int, four ability booleans,
	 * itemCounts ints, then for each of 3 heroes 5 stat bytes, 5 equip bytes, class byte,
	 * hp/mp/exp ints, level byte, six frame ints, equip slot and level ints, and 16 item shorts.
	 * The title menu reads the record back as record 1, and its first int as the score.
	 */
	public void saveGame() {

		try
		// 游戏存档
		{
			// drop the old record before writing the new one
			RecordStore record = RecordStore.openRecordStore("S1", true);
			// Opening with create=true first makes sure the store exists, so deleteRecordStore has
			// something to delete and does not throw.
			record.closeRecordStore();
			RecordStore.deleteRecordStore("S1");
			// The record is built in memory and added in one call only after every field is
			// written.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream writeStream = new DataOutputStream(outputStream);

			{
				// Keeps the higher of the stage reached and the stored best; for example, stage 4
				// against score 3 stores 4 and updates score.
				if (stage > score)// 最高分
				{
					score = stage;
					writeStream.writeInt(stage);
				} else {
					writeStream.writeInt(score);

				}
			}
			writeStream.writeBoolean(canMoveUp);
			writeStream.writeBoolean(active);
			writeStream.writeBoolean(blinking);
			writeStream.writeBoolean(canMoveRight);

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

				writeStream.writeInt(frameDelays[i]);
				writeStream.writeInt(frameOffsets[i]);
				writeStream.writeInt(frameWidths[i]);
				writeStream.writeInt(frameHeights[i]);
				writeStream.writeInt(frameIds[i]);
				writeStream.writeInt(frameFlags[i]);

				writeStream.writeInt(equipSlots[i]);
				writeStream.writeInt(equipLevels[i]);

				for (int j = 0; j < 16; j++)
					writeStream.writeShort(itemSlots[j][i]);
			}

			// The store was just deleted, so addRecord creates the first record again, which is
			// the id 1 that the continue option reads.
			RecordStore record2 = RecordStore.openRecordStore("S1", true);
			byte byteArray[] = outputStream.toByteArray();
			record2.addRecord(byteArray, 0, byteArray.length);
			record2.closeRecordStore();
			outputStream.close();
			writeStream.close();
		} catch (Exception se) {
			se.printStackTrace();
		}

		// These two lines follow the try block, so they run whether or not writing succeeded.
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
			cachedTiles[cacheSlotsUsed] = BaseCanvas.splitFrames(rLoader
					.loadImage(fn), w, h, -1);
			cacheSlotsUsed++;
			return cachedTiles[cacheSlotsUsed - 1];
		}
		// A slot can hold a name whose frames are null, so they are loaded again on demand.
		if (cachedTiles[slotIndex] == null)
			cachedTiles[slotIndex] = BaseCanvas.splitFrames(rLoader.loadImage(fn), w,
					h, -1);
		return cachedTiles[slotIndex];
	}

	/**
	 * 切换资源文件, 已经载入时不做任何事
	 * 
	 * @return true
	 */
	public final boolean switchScene(String s) {

		// Comparing with blankText, the name of the loaded loader, makes a repeated call with the
		// same name return without touching any resources.
		currentMapName = s;

		if (blankText.compareTo(currentMapName) == 0)
			return true;
		int i = 0;

		// Dropping the tileset image here makes enterScene load the tileset from the new loader,
		// because it only loads one when cursorImage is null.
		unloadMapImage();
		clearImageCache();

		dictionaryMain = null; // 加载新的数据
		System.gc();
		blankText = currentMapName;
		dictionaryMain = new ResourceLoader(currentMapName);
		setState(3);
		return true;

	}

	/*******
	 * 读取一个字节的数据
	 */
	public final byte readScriptByte() {
		// Reads one signed byte from mapData and moves the shared hitCount position forward;
		// enterScene resets hitCount to 0 before it uses this.
		byte byteA = mapData[hitCount];
		hitCount++;
		return byteA;
	}

	/******
	 *
	 * @param wj
	 *           地图文件(.m)
	 * @param tu
	 *           图块图片
	 * @return 是否成功进入
	 */
	public final boolean enterScene(String wj, String tu) {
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
		for (int o = 0; o < flagTable.length; o++)
			flagTable[o] = 0;

		{
			// Both particle emitters are always discarded, then created again (20 and 10 entries)
			// only when bgmEnabled is set.
			background = null;
			if (npcList != null)
				npcList = null;
			if (effectBuffer != null)
				effectBuffer = null;

			if (bgmEnabled) {
				if (npcList == null)
					npcList = new ParticleEmitter(20);
				if (effectBuffer == null)
					effectBuffer = new ParticleEmitter(10);
			}
		}
		System.gc();

		clearImageCache();

		playerSprite = null;

		messageQueue.clear();

		actionHeld = flagRight = battleActive = flagUp = flagLeft = battleLocked = effectActive = alternateLayout = pendingFlag = false;

		cameraY = cameraX = sceneCounter = 0;

		bgImage = overlayImage = null;
		bossFrames = null;
		mapData = null;
		System.gc();
		itemNames2 = null;
		frameA = doorCounter = 0;

		{
			// Resets both heroes with hero 0 controlled; both go into activeObjects and only hero
			// 0 into actorListAlt.
			activeActor = 0;

			actors[0].reset();
			actors[1].reset();

			frameA++;
			frameA++;
			activeObjects.add(actors[0]);
			activeObjects.add(actors[1]);
			actorListAlt.add(actors[0]);
			hitCount = 0;
		}

		// Map header: four single bytes for columns, rows, tile width and tile height, followed by
		// a pair of bytes for each cell.
		mapData = dictionaryMain.readBytes(wj);

		mapCols = readScriptByte();
		mapRows = readScriptByte();

		tileWidth = readScriptByte();
		tileHeight = readScriptByte();

		tileMap = new byte[mapCols][mapRows];
		collisionLayer = new byte[mapCols][mapRows];

		// Rows form the outer loop, so cells are stored row by row with the tile byte and
		// collision byte interleaved; both arrays are indexed [column][row], and negative values
		// are made positive.
		for (int i = 0; i < mapRows; i++) {
			for (int b = 0; b < mapCols; b++) {
				tileMap[b][i] = (byte) Math.abs(mapData[hitCount]);
				hitCount++;
				collisionLayer[b][i] = (byte) Math.abs(mapData[hitCount]);
				hitCount++;
			}
		}

		// 脚本列表: 位置(2字节), 名称长度, 名称
		byte k = readScriptByte();

		itemNames2 = new String[k];
		itemCounts2 = new int[k];

		int blankCount = 0;
		{
			for (int j = 0; j < k; j++) {
				// Two-byte big-endian position: the high byte is shifted and the low byte masked,
				// so bytes 0x01 and 0x2C give 256 + 44 = 300.
				int it2 = (readScriptByte() << 8 | (readScriptByte() & 0xff));
				byte it = readScriptByte();
				itemCounts2[blankCount] = it2;
				// The name is built from the next `it` bytes in place in mapData, and the read
				// position skips past them.
				String s2 = new String(mapData, hitCount, it);
				hitCount += it;

				itemNames2[blankCount] = s2;
				blankCount++;
			}
		}

		// A tileset already loaded is kept and the tu argument is ignored until switchScene or
		// unloadMapImage clears cursorImage.
		if (cursorImage == null)
			loadMapImage(tu);

		// For example, a 160-pixel-wide tileset with 16-pixel tiles gives 10 tiles per row.
		tilesPerRow = cursorImage.getWidth() / tileWidth; // 每行图片的个数

		setState(3);

		return true;
	}

	/**
	 * 释放图片资源
	 */
	public final void unloadMapImage() {
		cursorImage = null;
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
			cursorImage = dictionaryMain.loadImage(ts);
		}
		System.gc();
	}

	/******
	 * 查找位置所属的脚本
	 *
	 * @param x
	 *           地图中的位置
	 * @return 脚本编号, 没有时为-1
	 */
	public final int findScriptIndex(int x) {
		// Returns the first script whose stored position equals x and whose name is set, so with
		// duplicate positions the earliest entry wins.
		for (int w = 0; w < itemCounts2.length; w++)
			if (x == itemCounts2[w])
				if (itemNames2[w] != null)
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
		if (dialogOpen)
			return;
		// * cycles the difficulty 1..3
		if (ks == Canvas.KEY_STAR && (difficulty++ > 2 || difficulty == 0))
			difficulty = 1;
		// In screens 10 and 26 any key jumps the scroll past the last event, 16 pixels beyond its
		// offset, and selects the index after the last one.
		if (screenState == 10 || screenState == 26) {
			cameraOffset = eventOffsets[eventNames.length - 1] + 16;// 滚动距离
			cursorIndex = eventNames.length;

			return;
		}

		switch (screenState) {
		case 11:
			// 锁定状态下不要操控
			if (battleLocked)
				return;

			// Each direction sets its flag and a facing code (up 3, left 2, right 4, down 1); the
			// hero only turns and tries to move when idle (animState 0), and starts the walk
			// animation only if moveActor succeeds.
			switch (ks) {
			case Canvas.UP:
			case Canvas.KEY_NUM2: {
				flagLeft = true;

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
				battleActive = true;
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

				flagRight = true;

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

				flagUp = true;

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
				// checks below depend on the canMove and currentStage values it leaves behind.
				if (gameState == 5 && actors[activeActor].animState == 0) {
					attackMode = false;
					moveActor(actors[activeActor]);
					if (!canMove && !actors[activeActor].attacking) {
						// 角色前面是否有NPC
						if (findActorAt(currentStage, 0) != null
								&& findActorAt(currentStage, 0).health > 0) {

							// A living, active NPC in front of hero 0 is attacked. attackMode is
							// set around a second moveActor call, the facing is mirrored before
							// and after, and the attack animation 3 starts only if that call
							// succeeds.
							if (findActorAt(currentStage, 0).active && activeActor == 0) {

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
							else if (findActorAt(currentStage, 0) != null
									&& findActorAt(currentStage, 0).typeIndex != 7
									&& findActorAt(currentStage, 0).typeIndex != 8
									&& findActorAt(currentStage, 0).typeIndex != 14
									&& findActorAt(currentStage, 0).typeIndex != 6
									&& findActorAt(currentStage, 0).typeIndex != 10
									&& findActorAt(currentStage, 0).typeIndex != 11
									&& findActorAt(currentStage, 0).altPath != null) {
								findActorAt(currentStage, 0).mirrorFacing(actors[activeActor].direction);

								loadScriptFile(dictionaryMain, findActorAt(currentStage, 0).altPath);
							}

							// Blocked by an NPC, the key ends here, so tile scripts are only
							// checked when the way is not blocked.
							setState(3);
						}
						break;
					}

					if (hoverTile >= 0 && hoverTile < (mapCols * mapRows)) {
						// 脚本取出
						int gai = findScriptIndex(hoverTile);
						if (gai > -1) {
							// screenState is set to -1 while the script loads so no screen case
							// matches during the load, then restored.
							savedState = screenState;
							screenState = -1;
							loadScriptFile(dictionaryMain, ("/" + itemNames2[gai]));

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
				menuHelp = new GridMenu(null, dialogOptions, (BaseCanvas.screenWidth - 115) / 2,
						BaseCanvas.screenHeight / 2 - 40, 5, 1, 20);

				menuHelp.cellWidth = 88;
				menuHelp.cellHeight = 22;
				menuHelp.activate();
				menuHelp.centerY();
				menuHelp.centerX();
				screenState = 77;

				break;
			case Canvas.KEY_POUND:
				showShop();
				break;
			case Canvas.KEY_STAR:
				if (actors[activeActor].animState == 0) {
					updateCamera();
				}
				break;
			case Canvas.KEY_NUM1:

				// Skill animation 5 needs hero 0 with canMoveUp or hero 1 with blinking; these
				// booleans are among the values saveGame stores.
				if (actors[activeActor].animState == 0 && !actors[activeActor].attacking
						&& (activeActor == 0 && canMoveUp || activeActor == 1 && blinking)) {
					actors[activeActor].setAnimState(5);
				}
				break;

			case Canvas.KEY_NUM3:

				if (actors[activeActor].animState == 0 && !actors[activeActor].attacking
						&& (activeActor == 0 && active || activeActor == 1 && canMoveRight)) {
					if (activeActor == 1) {// 主角和另一个角色的不同
						actors[activeActor].setAnimState(6);
						break;
					}
					// Hero 0 also needs stun at zero or below; hero 1 skips that check.
					if (activeActor == 0 && actors[activeActor].stun <= 0)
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
				// A first press while shakeTimer is below 86 only sets it to 86; a later press
				// starts the next page 5 lines further on.
				if (shakeTimer < 86)
					shakeTimer = 86;
				else // 下一页
				if (shakeY < creditLines.length) {
					shakeTimer = 0;
					shakeY += 5;
				}

				if (shakeY >= creditLines.length) {
					shakeTimer = 86;
					lastKey = 60;
					screenState = savedState;

					// With no info box or inventory menu to return to, the text closes into the
					// map screen 11.
					if (infoBox == null && inventoryMenu == null)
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
				activeMenu.handleKey(ks);
				if (ks == 21) {
					activeMenu = null;
					cursorSpeed = 0;
					System.gc();
					infoBox.activate();
					screenState = 18;
					return;
				}
			}
			break;
		case 18: {

			// Keys are ignored until the menu's opening animation is past step 3; the same check
			// guards screens 22, 23, 75 and 77.
			if (infoBox.openAnim <= 3)
				return;
			infoBox.handleKey(ks);
			if (ks == 21) {
				infoBox = null;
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

			if (battleMenu.openAnim <= 3)
				return;
			battleMenu.handleKey(ks);
			if (ks == 21) {
				battleMenu = null;
				cursorSpeed = 0;
				System.gc();
				infoBox.activate();
				screenState = 18;

				return;
			}
			break;
		case 76:// 显示多选项

			choiceMenu.handleKey(ks);
			if (ks == 21) {
				releaseResources(0);

				return;
			}
			break;
		case 77:// 游戏菜单

			if (menuHelp.openAnim <= 3)
				return;
			menuHelp.handleKey(ks);
			if (ks == 21) {
				menuHelp = null;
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
				// The selection wraps over the five entries 0 to 4; cameraX2 keeps the old index,
				// and slideStep 12 with cameraY2 1 starts the slide. For example, UP from 0 stores
				// 0 and selects 4.
				cursorX2 = bannerFrame.getHeight() - 3;
				slideStep = 12;
				cameraY2 = 1;
				cameraX2 = frameCounter2--;
				if (frameCounter2 < 0)
					frameCounter2 = 4;
				break;
			case Canvas.DOWN:
				cursorY2 = 0;
				slideStep = 12;
				cameraY2 = 1;

				cameraX2 = frameCounter2++;
				if (frameCounter2 > 4)
					frameCounter2 = 0;
				break;

			case 20:
			case Canvas.KEY_NUM5: {

				switch (frameCounter2) {
				case 0: {

					loadRecord();// 读取游戏存档
					startGame(false, -1);
					break;
				}

				case 1: {

					loadRecord();// 读取游戏存档
					// With a save present, only the leading int of the record (the score) is read,
					// and the end screen 103 is shown; without one this entry starts a new game
					// like entry 0.
					if (hasSave) {
						savedState = screenState;
						{
							try {
								RecordStore stTruck;
								stTruck = RecordStore.openRecordStore("S1", true);
								byte[] st = stTruck.getRecord(1);

								ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(st);
								DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

								score = dataInputStream.readInt();
								dataInputStream.close();
								stTruck.closeRecordStore();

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
					String str[] = addTimer(helpTexts[frameCounter2 - 2], BaseCanvas.screenWidth - 30);

					optionMenu = new GridMenu(null, str, 12, 24, 8, 1, BaseCanvas.screenWidth);
					optionMenu.enabled = false;
					optionMenu.showFrame = false;
					optionMenu.autoScroll = true;
					optionMenu.cellHeight = 25;
					screenState = 102;
					break;
				}
				case 4: {

					AppMain.quit();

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

			optionMenu.handleKey(ks);
			if (ks == 21) {
				// Going back to the title restarts its slide animation.
				slideStep = 12;
				cameraY2 = 1;
				screenState = 101;
			}
			repaint();

			return;
		case 103:
			menuFinal.handleKey(ks);
			if (ks == 21) {
				screenState = savedState;

				// Only a return to the title screen (101) restarts the slide.
				if (savedState == 101) {
					slideStep = 12;
					cameraY2 = 1;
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
		if (dialogOpen)
			return;
		// Any key release clears every direction and action flag at once, not just the one for
		// that key.
		actionHeld = flagRight = battleActive = flagUp = flagLeft = false;
		// attackHeld is only cleared while screen 75 is showing.
		if (screenState == 75)
			attackHeld = false;
	}

}
