/*
 * Drives a tile-based game screen from a line-oriented script. loadScriptFile splits a script into
 * backupList, and each line is passed to executeCommand, which dispatches on the first character
 * to sprite, door, map, item, dialog and variable operations. Script variables are the parallel
 * arrays mapNames and flagTable, searched over the first currentMap entries. gameState carries
 * control: 4 while a script loads, 3 while it runs, 5 once it ends. Sprite list changes are
 * wrapped in setState(4) and setState(3), and doors are tracked by the sprite ids kept in doorIds.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
	int scrollX;
	int scrollY;
	int viewWidth;
	int viewHeight;
	byte[][] groundLayer;
	byte[][] overlayLayer;
	public int speed = 2;
	public int level = 1;
	public Image[] tiles;
	public Image imageBg;
	public boolean canMoveUp = true;
	public boolean active = true;
	public int stage = 0;
	int oldTileRegionY;
	int cameraOffsetY;
	public int coinCount = 0;
	public int curtainBottom = 0;
	/**
	 * Starts with a capacity argument of 1; the script-driven sprites are kept in activeObjects
	 * and actorListAlt instead.
	 */
	ObjectList actorList = new ObjectList(1);
	static Image[] cachedImages;
	ParticleEmitter npcList;
	ParticleEmitter effectBuffer;
	public boolean bgmEnabled;
	public int difficulty = 1;
	public static int versionMinor = 0;
	static byte screenState;
	public static MidiPlayer currentScene;
	Image bgImage;
	Image[] characterIcons = new Image[35];
	Image[][] layerImagesA = new Image[3][1];
	Image[][] layerImagesB = new Image[3][1];
	Image[][] bossImages = new Image[3][1];
	static ResourceLoader dictionaryMain;
	static ResourceLoader dictionaryFallback;
	/**
	 * Indexed by activeActor; finishLoading touches entries 0 and 1, so at least two actors must
	 * exist before it runs.
	 */
	static CharacterSprite[] actors;
	public static int activeActor;
	/**
	 * Every sprite made by createSprite goes here; removeSprite deletes from this list by index.
	 */
	static ObjectList activeObjects;
	/**
	 * Holds only registered sprites; several commands treat its size as the base for relative
	 * sprite indexes.
	 */
	static ObjectList actorListAlt;
	String[] itemNames2;
	byte[] mapData;
	int mapCols;
	int tileWidth;
	int tileHeight;
	static boolean dialogOpen;
	/**
	 * Set to -1 by removeSprite whenever the active actor's state is not 2.
	 */
	int currentStage;
	int frameCounter;
	/**
	 * Sprite id counter: createSprite increments it and passes the new value to the sprite, so
	 * registerDoor can read the id of the sprite created last.
	 */
	int frameA;
	/**
	 * Numbers door-type sprites in creation order; createSprite stores the current value in each
	 * door's doorIndex.
	 */
	int doorCounter;
	/**
	 * Holds sprite ids (values of frameA), not list positions, so door commands look sprites up
	 * with findSprite.
	 */
	private int[] doorIds = new int[20];
	public static Random random;
	public static String[] itemNames;
	boolean alternateLayout;
	/**
	 * One count per item, indexed like itemNames; addItem checks bounds and removeItem stops at
	 * zero.
	 */
	static int[] itemCounts;
	int animIndex;
	int cursorX;
	int cursorY;
	int cursorCol;
	String hintText;
	/**
	 * Index of the current line in backupList; label jumps and the skip in command '9' move it.
	 */
	private static int lastCount;
	/**
	 * Script lines of the loaded file, one String per non-empty line, created by loadVariables.
	 */
	private static ObjectList backupList;
	/**
	 * Number of valid entries in mapNames and flagTable; the variable lookups search only this
	 * many.
	 */
	public static int currentMap;
	public static String[] mapNames;
	public static int[] flagTable;
	public static int gameState;
	public static String currentScriptName;
	public boolean pendingFlag = false;
	public String[] eventNames;
	public int[] eventValues;
	public String[] choiceTexts;
	public int[] charCounts;
	public Image bufferImage;
	public int effectId;
	public int effectFrame;
	boolean effectActive;
	/**
	 * Also reused by loadScriptFile to hold a line index within the loaded script.
	 */
	public int bossHp;
	public int bossMaxHp;
	public int bossAtkTimer;
	public Image[] bossFrames;
	public boolean savedPendingFlag;

	/**
	 * Builds a sprite at tile coordinates, for example tileX 3 with tileWidth 16 gives x = 48.
	 * Types 7 and 10, and the door group (3, 6, 9, 28 to 33), get depth -2, and the door group
	 * also takes the next door number. Type 20 gets depth -40. Types 11 and 14 are shifted back by
	 * their sprite offsets. The sprite always goes into activeObjects and, if registered, also
	 * into actorListAlt.
	 */
	public final CharacterSprite createSprite(int type, int direction, int tileX, int tileY, boolean registered,
			boolean visible, String label, String extra) {
		// Incremented before construction, so the new sprite's id is the new frameA value and a
		// later registerDoor records exactly this sprite.
		frameA++;
		setState(4);
		CharacterSprite sprite;
		(sprite = new CharacterSprite(type, frameA)).setDirection(direction);
		sprite.active = true;
		sprite.registered = registered;
		sprite.visible = visible;
		sprite.label = label;
		sprite.x = tileX * tileWidth;
		sprite.y = tileY * tileHeight;
		// These types also load their icon into characterIcons under the type number, which must
		// stay below 35.
		if (type == 2 || type == 21 || type == 27 || type == 34) {
			characterIcons[type] = dictionaryFallback.loadImage("/tx" + type + ".i");
		}
		if (type != 7 && type != 10) {
			if (type == 20) {
				sprite.depth = -40;
			} else if (type != 6 && type != 3 && type != 9 && type != 28 && type != 29 && type != 30 && type != 31
					&& type != 32 && type != 33) {
				if (type == 11 || type == 14) {
					sprite.x -= sprite.offsetX;
					sprite.y -= sprite.offsetY;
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
		sprite.setDirection(direction);
		activeObjects.add(sprite);
		if (sprite.registered) {
			actorListAlt.add(sprite);
		}
		setState(3);
		return sprite;
	}

	/**
	 * Sprites of kind other than 4 turn to their stored nextDirection. Kind 4 steps through
	 * directions 3, 2, 1, 4 and back to 3, which with parseDirection's codes is up, left, down,
	 * right. Any other stored value leaves it unchanged.
	 */
	public final void toggleDoor(int index) {
		if (findSprite(doorIds[index], 0).kind != 4) {
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			return;
		}
		byte dir;
		if ((dir = findSprite(doorIds[index], 0).nextDirection) == 3) {
			findSprite(doorIds[index], 0).setDirection(2);
			return;
		}
		if (dir == 2) {
			findSprite(doorIds[index], 0).setDirection(1);
			return;
		}
		if (dir == 1) {
			findSprite(doorIds[index], 0).setDirection(4);
			return;
		}
		if (dir == 4) {
			findSprite(doorIds[index], 0).setDirection(3);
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
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index + 1], 0).turnTo(findSprite(doorIds[index + 1], 0).nextDirection);
			return;
		case 1:
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index + 2], 0).turnTo(findSprite(doorIds[index + 2], 0).nextDirection);
			return;
		case 2:
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index + 3], 0).turnTo(findSprite(doorIds[index + 3], 0).nextDirection);
			return;
		case 3:
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index - 1], 0).turnTo(findSprite(doorIds[index - 1], 0).nextDirection);
			return;
		case 4:
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index - 2], 0).turnTo(findSprite(doorIds[index - 2], 0).nextDirection);
			return;
		case 5:
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			findSprite(doorIds[index - 3], 0).turnTo(findSprite(doorIds[index - 3], 0).nextDirection);
			break;
		default:
			break;
		}
	}

	/**
	 * Must run right after the createSprite call for the door, because it stores whatever id
	 * frameA holds at that moment.
	 */
	final void registerDoor(int index) {
		doorIds[index] = frameA;
		System.out.println("adddoor[i]= " + doorIds[index]);
	}

	final void removeDoor(int index) {
		setState(4);
		// A zero slot means no door was registered there, so nothing is removed.
		if (doorIds[index] != 0 && findSprite(doorIds[index], 0) != null) {
			System.out.println("deldoor[i] == " + doorIds[index]);
			removeSprite(doorIds[index], 0);
		}
		setState(3);
	}

	public final void setSpawnPoint(int x, int y, int effect) {
		cursorX = x;
		cursorY = y;
		cursorCol = effect;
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

	public final void clearMapText(int x, int y) {
		int index;
		// The cell number y * mapCols + x is the key for findScriptIndex; a negative result means
		// the cell has no text to clear.
		if ((index = findScriptIndex(y * mapCols + x)) >= 0) {
			itemNames2[index] = null;
		}
	}

	/**
	 * Mode 0 or 1 chooses how id is matched in findSpriteIndex; a negative index means no match,
	 * and nothing is removed.
	 */
	public final void removeSprite(int id, int mode) {
		if (actors[activeActor].state != 2) {
			currentStage = -1;
		}
		int index = 0;
		if (mode == 0) {
			index = findSpriteIndex(id, 0);
		}
		if (mode == 1) {
			index = findSpriteIndex(id, 1);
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
				showTimedMessage("\u5f97\u5230\uff1a" + itemNames[index], 1000);
			}
		}
	}

	public final void removeItem(int index) {
		if (itemCounts[index] > 0) {
			itemCounts[index]--;
		}
	}

	public final void showMessage(String message) {
		// Marks a dialog as open, switches to screen state 9 and restarts frameCounter so the hint
		// animation begins from frame zero.
		dialogOpen = true;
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
		dialogOpen = false;
		System.out.println("loadFinish");
	}

	/**
	 * Clears every flag, then runs "/var.s" to the end at once by stepping lines until gameState
	 * reaches 5, which the ';' or '6' command sets.
	 */
	public final void loadVariables() {
		backupList = new ObjectList(90);
		for (int i = 0; i < flagTable.length; i++) {
			flagTable[i] = 0;
		}
		loadScriptFile(dictionaryFallback, "/var.s");
		gameState = 3;
		// run script lines until the script ends
		while (gameState != 5) {
			stepScript();
		}
	}

	/**
	 * Reads a script into backupList, one entry per non-empty line.
	 */
	private boolean loadScriptFile(ResourceLoader loader, String scriptName) {
		bossHp = 0;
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
		String text = loader.readText(scriptName) + '\r';
		int lineStart = 0;
		lastCount = 0;
		backupList.clear();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(lineStart, i).trim());
				lineStart = i;
				if (line.trim().length() > 0) {
					// Records the index of the first line beginning with '4' or 'I'. A match at
					// index 0 leaves bossHp at 0, so searching goes on; with no match the line
					// count is used.
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && bossHp == 0) {
						bossHp = backupList.size;
					}
					backupList.add(line);
				}
			}
		}
		if (bossHp == 0) {
			bossHp = backupList.size;
		}
		gameState = 3;
		return true;
	}

	private void setVariable(String name, int value) {
		flagTable[findVariableIndex(name)] = value;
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
			changeMap(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
			return;
		case '1':
			loadScene(getArg(s, 1), getArg(s, 2), getIntArg(s, 3));
			return;
		case '2':
			triggerEvent(getIntArg(s, 1));
			return;
		case '3':
			// Difficulty outside 1 to 2, including 0 for a missing argument, is reset to 1.
			bgmEnabled = getBoolArg(s, 3);
			difficulty = getIntArg(s, 4);
			if (difficulty <= 0 || difficulty > 2) {
				difficulty = 1;
			}
			enterScene(getArg(s, 1), getArg(s, 2));
			return;
		case '4': {
			int time = getIntArg(s, 2);
			showTimedMessage(getArg(s, 1), time);
			getBoolArg(s, 3);
			return;
		}
		case '5':
			return;
		case '6':
			gameState = 5;
			// A successful load resets gameState to 3 and lastCount to 0; the -1 set afterwards
			// overrides that position.
			loadScriptFile(dictionaryMain, getArg(s, 1));
			lastCount = -1;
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
					leftValue = parseNumber(left);
				}
				int rightValue;
				if ((rightValue = getVariableValue(right)) == 0) {
					rightValue = parseNumber(right);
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
					result = leftValue % rightValue;
					break;
				default:
					break;
				}
				setVariable(mapNames[target], result);
				return;
			}
			String operand = expr.substring(equalsPos + 1, expr.length()).trim();
			if (findVariableIndex(operand) >= 0) {
				setVariable(mapNames[target], getVariableValue(operand));
			} else {
				setVariable(mapNames[target], parseNumber(operand));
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
			for (int i = lastCount; i < backupList.size && ((String) backupList.get(i)).compareTo("a") != 0; i++) {
				lastCount++;
			}
			return;
		}
		case ':':
			jumpToLabel(getArg(s, 1));
			return;
		case ';':
			gameState = 5;
			lastCount = backupList.size;
			return;
		case '<':
			createSprite(getIntArg(s, 1), parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3),
					getIntArg(s, 4), getBoolArg(s, 5), getBoolArg(s, 6), getArg(s, 7), getArg(s, 8));
			return;
		case '=':
			dialogOpen = true;
			setSpawnPoint(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
			return;
		case '>':
			actors[getIntArg(s, 1)].setDirection(parseDirection(getArg(s, 2).toLowerCase()));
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
				findSprite(doorIds[index], 0).nextDirection = (byte) parseDirection(getArg(s, 2).toLowerCase());
				return;
			}
			findSprite(index, 0).nextDirection = (byte) parseDirection(getArg(s, 2).toLowerCase());
			return;
		}
		case 'B':
			animIndex = getIntArg(s, 1);
			if (!getBoolArg(s, 4)) {
				animIndex = actorListAlt.size - 1 + animIndex;
			}
			setAnimation(parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3));
			return;
		case 'C': {
			int index = getIntArg(s, 1);
			if (!getBoolArg(s, 3)) {
				index = actorListAlt.size - 1 + index;
			}
			findSprite(index, 0).visible = getBoolArg(s, 2);
			return;
		}
		case 'D':
			return;
		case 'E':
			refreshScene();
			return;
		case 'F':
			// A pending flag is saved and cleared before the animation starts.
			savedPendingFlag = pendingFlag;
			if (savedPendingFlag) {
				pendingFlag = false;
			}
			animIndex = 0;
			setAnimation(parseDirection(getArg(s, 1).toLowerCase()), getIntArg(s, 2));
			return;
		case 'H':
			showMessage(getArg(s, 1));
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
			findSprite(index, 0).label = getArg(s, 2).trim();
			return;
		}
		case 'M':
			switchScene(getArg(s, 1));
			return;
		case 'N':
			return;
		case 'O':
			setMode((byte) getIntArg(s, 1), getBoolArg(s, 2));
			return;
		case 'P':
			alternateLayout = getBoolArg(s, 1);
			bgImage = dictionaryFallback.loadImage("/mk.i");
			return;
		case 'S':
			clearMapText(getIntArg(s, 1), getIntArg(s, 2));
			return;
		case 'T':
			return;
		case 'U':
			resetScene();
			return;
		case 'V':
			return;
		case 'W': {
			int time;
			if ((time = getIntArg(s, 1)) <= 0) {
				time = 1000;
			}
			showTimedMessage("", time);
			return;
		}
		case 'X':
			removeSprite(findActorValue(getArg(s, 1), getIntArg(s, 2)), getIntArg(s, 2));
			return;
		case 'Y':
			animIndex = findActorValue(getArg(s, 1), 0);
			System.out.println("sprMoveID = " + animIndex);
			setAnimation(parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3));
			return;
		case '[': {
			String name = getArg(s, 1);
			if (findVariableIndex(name) == -1) {
				return;
			}
			// Gives a value from 0 to n-1, for example 0 to 5 for n = 6; an unknown variable name
			// leaves the flags unchanged.
			flagTable[findVariableIndex(name)] = Math.abs(random.nextInt() % getIntArg(s, 2));
			return;
		}
		case '\\':
			return;
		case '^':
			placeImage(getIntArg(s, 1), getArg(s, 2), getIntArg(s, 3), getIntArg(s, 4), getIntArg(s, 5),
					getIntArg(s, 6), getIntArg(s, 7));
			return;
		case '_':
			currentScene.stop();
			return;
		case '`': {
			// Stores choice texts from argument 2 onward without changing the screen state; 'a'
			// does the same and also switches to state 26.
			int count = getIntArg(s, 1);
			choiceTexts = new String[count];
			charCounts = new int[count];
			for (int i = 0; i < count; i++) {
				choiceTexts[i] = getArg(s, i + 2);
			}
			return;
		}
		case 'a': {
			int count = getIntArg(s, 1);
			choiceTexts = new String[count];
			charCounts = new int[count];
			for (int i = 0; i < count; i++) {
				choiceTexts[i] = getArg(s, i + 2);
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
				eventNames = new String[count];
				eventValues = new int[count];
				int step = 0;
				for (int i = 0; i < eventNames.length; i++) {
					eventNames[i] = getArg(s, step + 2);
					eventValues[i] = getIntArg(s, step + 3);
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
			findSprite(index, 0).timer = getIntArg(s, 2);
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
			setFlag(getIntArg(s, 1), getBoolArg(s, 2));
			return;
		case 'i':
			return;
		case 'j':
			spawnParticles(getIntArg(s, 1), getIntArg(s, 1), getIntArg(s, 1), getIntArg(s, 1), 0, 0, false);
			return;
		case 'k':
			return;
		case 'l':
			return;
		case 'm':
			return;
		case 'n':
			effectId = getIntArg(s, 1);
			effectFrame = 0;
			effectActive = true;
			return;
		case 'o':
			removeItem(getIntArg(s, 1));
			return;
		case 'p':
			getIntArg(s, 1);
			getIntArg(s, 2);
			return;
		case 'q':
			bossMaxHp = getIntArg(s, 1);
			// Values 1 to 4 each load a two-frame image pair and set bossAtkTimer; any other value
			// leaves bossFrames unchanged.
			if (bossMaxHp > 0) {
				if (bossMaxHp == 1) {
					bossFrames = new Image[2];
					bossFrames[0] = dictionaryFallback.loadImage("/mg81.i");
					bossFrames[1] = dictionaryFallback.loadImage("/mg82.i");
					bossAtkTimer = 2;
					return;
				}
				if (bossMaxHp == 2) {
					bossFrames = new Image[2];
					bossFrames[0] = dictionaryFallback.loadImage("/snow1.i");
					bossFrames[1] = dictionaryFallback.loadImage("/snow2.i");
					bossAtkTimer = 30;
					return;
				}
				if (bossMaxHp == 3) {
					bossFrames = new Image[2];
					bossFrames[0] = dictionaryFallback.loadImage("/cloud1.i");
					bossFrames[1] = dictionaryFallback.loadImage("/cloud2.i");
					bossAtkTimer = 2;
					return;
				}
				if (bossMaxHp == 4) {
					bossFrames = new Image[2];
					bossFrames[0] = dictionaryFallback.loadImage("/mist1.i");
					bossFrames[1] = dictionaryFallback.loadImage("/mist2.i");
					bossAtkTimer = 3;
					return;
				}
			}
			break;
		case 'r':
			getArg(s, 1);
			return;
		case 's': {
			int index = getIntArg(s, 1);
			findSprite(doorIds[index], 0).turnTo(findSprite(doorIds[index], 0).nextDirection);
			return;
		}
		case 't': {
			// The relative index is used directly as a position in activeObjects instead of going
			// through findSprite.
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
			right = parseNumber(s.substring(pos + 1, s.length()));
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
		// Matching ignores case and takes the first label found; with no match lastCount stays
		// where it was.
		for (int i = 0; i < backupList.size; i++) {
			String line = ((String) backupList.get(i)).toLowerCase();
			s = s.toLowerCase();
			if (line.compareTo(s + ":") == 0) {
				lastCount = i;
				return;
			}
		}
	}

	/**
	 * Case-insensitive linear search; -1 means the name is not among the first currentMap
	 * variables.
	 */
	public final int findVariableIndex(String s) {
		for (int i = 0; i < currentMap; i++) {
			if (mapNames[i].toLowerCase().toString().compareTo(s.toLowerCase()) == 0) {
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
		for (int i = 0; i < currentMap; i++) {
			if (mapNames[i].toLowerCase().compareTo(s.toLowerCase()) == 0) {
				return flagTable[i];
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
			return parseNumber(getArg(s, index));
		} catch (Exception e) {
			return 0;
		}
	}
}
