/*
 * Runs the main game canvas: menus, dialogs, item screens, two player actors and their camera.
 * preloadStep replays queued command strings one per call while gameState is 3, then sets
 * gameState to 5. Static helpers cut delimited fields, parse integers, decode UTF-8 bytes and read
 * big-endian 16-bit cells from the static record and temp buffers. Menu and dialog builders create
 * GridMenu objects and record the current overlay in screenState. The two entries of the static
 * actors array share a 16-step position trail, the camera hand-off and trigger checks, and slide
 * events queued in actorList move only while the active actor has slideTicks left.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    int areaX;
    int areaY;
    int areaWidth;
    int areaHeight;
    byte[][] mapLayer;
    byte[][] mapFlags;
    public int speed = 2;
    public int stepSize = 1;
    public Image[] iconImages;
    public boolean soundOn = true;
    public boolean musicOn = true;
    public boolean vibrateOn = true;
    public boolean hintsOn = true;
    public int tickDelay = 15;
    public int scrollX = 0;
    public int scrollY = 0;
    String[] menuLabels;
    int cursorIndex;
    public int coinCount = 0;
    public int curtainBottom = 0;
    /**
     * Holds int[7] slide events built by addEvent, then advanced by updateEvents and drawn by
     * drawEventSprite.
     */
    ObjectList actorList = new ObjectList(1);
    public static int versionMajor = 133;
    public static int versionMinor = 0;
    /**
     * Packs four byte-sized parts into one int, with versionMajor in the top byte; drawFrame later
     * overwrites this static with its own fill colour.
     */
    public static int colorValue = GameScreen.versionMajor * 16777216 + GameScreen.versionMinor * 65536
            + GameScreen.versionPatch * 256 + GameScreen.versionBuild;
    static byte[] recordBuffer;
    static byte[] tempBuffer;
    /**
     * Row strides of the two tile tables: readShortV steps tileRowsA cells per column in
     * recordBuffer, and readShortW steps tileColsB cells per column in tempBuffer, each cell
     * bytesPerTile bytes wide.
     */
    static byte tileRowsA = 18;
    static byte bytesPerTile = 2;
    static byte tileColsB = 10;
    static final String[] mainMenuItems = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] optionLabels;
    static final String[] helpLabels;
    static byte screenState;
    static Image[] frameImages;
    Image bgImage2;
    Image bannerFrame;
    Image[] itemImages;
    Image[] attackFrames;
    Image[] arrowImages;
    Image[][] layerImagesA = new Image[3][1];
    static ResourceLoader dictionaryMain;
    static ResourceLoader dictionaryFallback;
    static String[] dialogOptions;
    static int colorFill;
    static CharacterSprite[] actors;
    public static int activeActor;
    static ObjectList activeObjects;
    static ObjectList actorListAlt;
    public static int cameraLimitX;
    public static int cameraLimitY;
    public int cameraOffsetX;
    public int cameraOffsetY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    boolean loading;
    int frameCounter;
    boolean hasSave;
    public static Random random;
    public static String[] equipLabels;
    /**
     * Position trail of 16 entries of {x, y, direction}; index 0 is the newest and index 15 the
     * oldest.
     */
    int[][] itemSlots = new int[16][3];
    /**
     * Filled by collectVisibleImages with a packed list of shown item indices, then -1 in every
     * slot after them; the inventory menu's selected index is looked up here.
     */
    static byte[] itemIndexMap;
    static int[] itemCounts;
    byte filterLevel = 1;
    private int dialogIndex;
    GridMenu battleMenu;
    GridMenu infoBox;
    GridMenu inventoryMenu;
    GridMenu confirmMenu;
    GridMenu dialogB;
    int shakeY = 0;
    int shakeTimer = 0;
    static String[] dialogLines;
    /**
     * lastCount is the read cursor into backupList, and preloadStep advances it by one command per
     * call.
     */
    private static int lastCount;
    private static ObjectList backupList;
    /**
     * Values used in this class: 3 means commands are still being replayed, showDialog sets 4, and
     * 5 is set once the replay list is drained.
     */
    public static int gameState;
    public int mapCols2;
    public int mapRowsCount;
    public int screenW;
    public ObjectList messageQueue = new ObjectList(20);
    public byte activeSkill;
    public boolean hasPendingImage = false;
    public static Image cursorImage2;
    public int bossHp;

    /**
     * Runs only one queued command per call, so a long replay is spread over many frames instead
     * of stalling a single one.
     */
    public final void preloadStep() {
        if (GameScreen.gameState == 3) {
            if (GameScreen.lastCount < GameScreen.backupList.size) {
                executeCommand((String) GameScreen.backupList.get(GameScreen.lastCount));
                lastCount++;
            } else {
                // Once every command has run, the state leaves 3, so later calls do nothing; the
                // list is cleared and a collection is requested to free the replayed strings.
                GameScreen.gameState = 5;
                backupList.clear();
                this.bossHp = 0;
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
     * fields, indexOfNth returns -1 and substring throws, so callers must ask only for fields that
     * exist.
     */
    public static final String substringBetween(String str, int skipCount, String delim) {
        String result = new String(str.substring(indexOfNth(str, skipCount, delim), indexOfNthEnd(str, skipCount, delim)));
        return result;
    }

    /**
     * Returns the index just after the (n-1)-th delimiter, which is where field n starts; n = 1
     * always gives 0, and -1 means there are too few delimiters.
     */
    public static final int indexOfNth(String str, int n, String delim) {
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
    public static final int indexOfNthEnd(String str, int n, String delim) {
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
                    int b1 = ((bytes[pos + offset] & 0x1F) << 6) + (bytes[pos + 1 + offset] & 0x3F);
                    ch = (char) b1;
                    pos += 2;
                } else {
                    int b1 = ((bytes[pos + offset] & 0xF) << 12) + ((bytes[pos + 1 + offset] & 0x3F) << 6) + (bytes[pos + 2 + offset] & 0x3F);
                    ch = (char) b1;
                    pos += 3;
                }
                result[charCount++] = ch;
            } catch (Exception ex) {
            }
        }
        return new String(result, 1, charCount);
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
            colorValue = (versionMajor * 0x1000000) + 0x4B0000 + 0x7F00 + 186;
            fillPanel(g, colorValue, x, y, w - 3, h, false);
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
     * gives dict1 = {a, c} and dict2 = {b, d}. Text after the last '|' is dropped, and a key found
     * in neither dictionary leaves value null, so length() throws.
     */
    private void loadPairs(String propName, int total, String[] dict1, String[] dict2) {
        int start1 = 0;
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
                    dict1[count / 2] = new String(value.substring(start1, idx));
                } else {
                    dict2[count / 2] = new String(value.substring(start1, idx));
                }
                count++;
                start1 = idx + 1;
            }
            idx++;
        } while (true);
    }

    /**
     * The trailing + bytesPerTile skips the first 2-byte cell. For example, col 1 and row 3 read
     * bytes 1*10*2 + 3*2 + 2 = 28 and 29. The high byte is sign-extended, so 0xFF 0xFE reads as
     * -2; collectVisibleImages uses a negative value to hide an item.
     */
    public static final int readShortW(int col, int row) {
        int idx = (col * GameScreen.tileColsB * GameScreen.bytesPerTile) + (row * GameScreen.bytesPerTile) + 1 * GameScreen.bytesPerTile;
        return (GameScreen.tempBuffer[idx] << 8) | (GameScreen.tempBuffer[idx + 1] & 0xFF);
    }

    /**
     * Same layout as readShortW, but on recordBuffer with a column stride of tileRowsA *
     * bytesPerTile = 36 bytes.
     */
    public static final int readShortV(int col, int row) {
        int idx = (col * GameScreen.tileRowsA * GameScreen.bytesPerTile) + (row * GameScreen.bytesPerTile) + GameScreen.bytesPerTile;
        return (GameScreen.recordBuffer[idx] << 8) | (GameScreen.recordBuffer[idx + 1] & 0xFF);
    }

    /**
     * Converts the spawn tile to pixels and fills all 16 trail entries with it, so anything
     * following the trail starts stacked on the actor instead of replaying old positions; the
     * direction is taken from screenW.
     */
    public final void resetTrail(int trailType) {
        int spawnX = mapCols2 * tileWidth;
        int spawnY = mapRowsCount * tileHeight;
        int trailDirection = screenW;
        for (int j = 0; j < 16; j++) {
            itemSlots[j][0] = spawnX;
            itemSlots[j][1] = spawnY;
            itemSlots[j][2] = trailDirection;
        }
        actors[trailType].drawX = spawnX;
        actors[trailType].drawY = spawnY;
        repaint();
    }

    /**
     * Builds the 3-row menu from helpLabels and centres it on both axes; updateSoundLabel runs
     * before centring and the fixed cell width is set after it.
     */
    public final void initMenu() {
        battleMenu = new GridMenu(null, helpLabels, 0, 0, 3, 1, 76);
        updateSoundLabel();
        battleMenu.centerY();
        battleMenu.centerX();
        battleMenu.cellWidth = 135;
        battleMenu.activate();
        screenState = 75;
    }

    public final void showDialog(String dialogText, int dialogIndex) {
        this.dialogIndex = dialogIndex;
        setState(4);
        // The text is wrapped 20 px narrower than the screen; the text grid is then placed so its
        // bottom edge sits 40 px above the screen centre, just over the option grid.
        dialogLines = wrapLines(dialogText, screenWidth - 20);
        dialogB = new GridMenu(null, dialogLines, 0, 0, 1, 1, 20);
        dialogB.originY = screenHeight / 2 - dialogB.getGridHeight() - 40;
        dialogB.cellWidth = 115;
        dialogB.activate();
        // The text grid only shows the message; turning it off leaves confirmMenu as the menu that
        // takes the choice.
        dialogB.enabled = false;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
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
        confirmMenu = new GridMenu(null, dialogOptions, (screenWidth - dialogB.getGridWidth()) / 2, screenHeight / 2 - 40, 5, 1, 20);
        confirmMenu.cellWidth = 115;
        confirmMenu.cellHeight = 22;
        confirmMenu.activate();
        coinCount = 0;
        curtainBottom = screenHeight;
        screenState = 76;
    }

    /**
     * Builds one ParticleEmitter and queues it on messageQueue. colorScheme 0 uses a single image
     * picked at random with gravity (0, 4); any other value passes every image with gravity (2,
     * 2).
     */
    public final void spawnParticles(int spawnX, int spawnY, int particleCount, int maxSpeed, int colorScheme, int particleSize, boolean useCustomImages) {
        int idx;
        ParticleEmitter particleEmitter;
        int velX;
        int velY;
        String[] spriteKeys = useCustomImages ? new String[]{"/h1.i", "/h2.i"} : new String[]{"/b1.i", "/b2.i", "/b3.i"};
        if (colorScheme == 0) {
            // Math.abs of nextInt() % length always lies in 0..length-1, because the remainder
            // keeps the sign of the random value.
            idx = Math.abs(random.nextInt() % spriteKeys.length);
            particleEmitter = new ParticleEmitter(GameScreen.dictionaryFallback.getImage(spriteKeys[idx]), particleCount, particleSize);
            particleEmitter.setGravity(0, 4);
        } else {
            Image[] sprites = new Image[spriteKeys.length];
            for (idx = 0; idx < sprites.length; idx++) {
                sprites[idx] = GameScreen.dictionaryFallback.getImage(spriteKeys[idx]);
            }
            particleEmitter = new ParticleEmitter(sprites, particleCount, particleSize);
            particleEmitter.setGravity(2, 2);
        }
        for (int p = 0; p < particleCount; p++) {
            // Velocities lie in -19..19. Without custom images, velY is forced to zero or below,
            // so the burst goes upward; with custom images it can go in any direction. maxSpeed
            // must not be zero, or the remainder throws ArithmeticException.
            if (!useCustomImages) {
                velX = random.nextInt() % 20;
                velY = -1 * Math.abs(random.nextInt() % 20);
                idx = Math.abs(random.nextInt() % maxSpeed);
            } else {
                velX = random.nextInt() % 20;
                velY = random.nextInt() % 20;
                idx = Math.abs(random.nextInt() % maxSpeed);
            }
            particleEmitter.emit(p, spawnX, spawnY, velX, velY, idx);
        }
        messageQueue.add(particleEmitter);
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
        int unused1 = 0;
        int unused2 = 0;
        // The panel is 128 by 150 px starting 10 px above panelY, and the black fill is inset by 2
        // px on each side (124 by 146).
        drawFrame(g, panelX, panelY - 10, 128, 150, true);
        g.setColor(0);
        g.fillRect(panelX + 2, 2 + (panelY - 10), 124, 146);
        byte itemId = itemIndexMap[inventoryMenu.getSelectedIndex()];
        String[] desc = wrapLines(equipLabels[itemId], 100);
        for (int line = 0; line < desc.length; line++) {
            drawOutlinedText(g, desc[line], panelX + 15, panelY + 80 + (line * 20), 0xFFFFFF, 0);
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
        g.drawImage(itemImages[itemId], panelX + ((128 - itemImages[itemId].getWidth()) >> 1), panelY + 10, 0);
    }

    /**
     * Equipping finds the actor in activeObjects (list 1), marks it invincible and copies it into
     * actorListAlt (list 0). Unequipping removes it from actorListAlt and clears invincible and
     * active on the activeObjects entry. Ids 1 and 2 also set R1 or R2 to 2 when equipped and to 0
     * when removed. An actor that cannot be found returns before anything changes.
     */
    public final void setItemEquipped(int itemId, boolean equipped) {
        if (equipped) {
            int srcIdx;
            if ((srcIdx = indexOfActorId(itemId, 1)) < 0) {
                return;
            }
            CharacterSprite etc;
            (etc = (CharacterSprite) activeObjects.get(srcIdx)).invincible = true;
            int count;
            if ((count = actorListAlt.size) > 1) {
                // When the current last entry has a higher typeIndex, the new actor goes in just
                // before it, so that entry stays last. Only the last entry is compared, so the
                // list is not fully sorted.
                if (((CharacterSprite) actorListAlt.get(count - 1)).typeIndex > etc.typeIndex) {
                    CharacterSprite temp = (CharacterSprite) actorListAlt.get(count - 1);
                    actorListAlt.remove(count - 1);
                    actorListAlt.add(etc);
                    actorListAlt.add(temp);
                } else {
                    actorListAlt.add((CharacterSprite) activeObjects.get(srcIdx));
                }
            } else {
                actorListAlt.add((CharacterSprite) activeObjects.get(srcIdx));
            }
            if (itemId == 1) {
                setVariable("R1", 2);
            } else if (itemId == 2) {
                setVariable("R2", 2);
            }
        } else {
            int idx;
            if ((idx = indexOfActorId(itemId, 0)) < 0) {
                return;
            }
            actorListAlt.remove(idx);
            idx = indexOfActorId(itemId, 1);
            ((CharacterSprite) activeObjects.get(idx)).invincible = false;
            ((CharacterSprite) activeObjects.get(idx)).active = false;
            if (itemId == 1) {
                setVariable("R1", 0);
            } else if (itemId == 2) {
                setVariable("R2", 0);
            }
        }
    }

    /**
     * Sets hasPendingImage together with the image and resets activeSkill to 0.
     */
    public final void loadImage(String imgPath, ResourceLoader dict) {
        bgImage2 = dict.getImage(imgPath);
        hasPendingImage = true;
        activeSkill = 0;
    }

    /**
     * Looks in dictionaryFallback before dictionaryMain, the reverse of loadPairs. Only the first
     * slice becomes cursorImage2, and behavior is cut to a byte for effectTimer.
     */
    public final void setSprite(int actorId, String imgPath, int tileW, int tileH, int frameCount, int behavior, int spriteSet) {
        Image img;
        if ((img = GameScreen.dictionaryFallback.getImage(imgPath)) == null) {
            img = GameScreen.dictionaryMain.getImage(imgPath);
        }
        GameScreen.cursorImage2 = sliceImage(img, tileW, tileH, frameCount - 1)[0];
        ((CharacterSprite) activeObjects.get(indexOfActorId(actorId, spriteSet))).effectTimer = (byte) behavior;
    }

    public final void setFlag(int actorId, boolean hide) {
        int idx;
        if ((idx = indexOfActorId(actorId, 0)) < 0) {
            return;
        }
        if (hide) {
            // The image path comes from the actor id plus one; for example, actorId 2 loads
            // "/3.i".
            GameScreen.cursorImage2 = GameScreen.dictionaryFallback.getImage("/" + (actorId + 1) + ".i");
            ((CharacterSprite) actorListAlt.get(idx)).effectTimer = (byte) -1;
            ((CharacterSprite) actorListAlt.get(idx)).hideSprite = true;
        } else {
            ((CharacterSprite) actorListAlt.get(idx)).effectTimer = (byte) 0;
            ((CharacterSprite) actorListAlt.get(idx)).hideSprite = false;
        }
    }

    /**
     * Copies mainMenuItems into a fresh array so that replacing entry 1 never changes the shared
     * static array. With no save, entry 1 shows a fixed notice instead, and when a save exists the
     * original label is put back.
     */
    public final void initSlotNames() {
        int idx = 0;
        menuLabels = new String[mainMenuItems.length];
        while (idx < mainMenuItems.length) {
            menuLabels[idx] = mainMenuItems[idx];
            idx++;
        }
        String memoryLabel = mainMenuItems[1];
        arrowImages = sliceImage(GameScreen.dictionaryMain.getImage("/arrow.i"), 27, 27, -1);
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
        String[] mapping = new String[optionLabels.length];
        for (int l = optionLabels.length - 1; l >= 0; l--) {
            mapping[l] = optionLabels[l];
        }
        String ch2 = mapping[1];
        infoBox = new GridMenu(null, mapping, 0, 0, 5, 1, 88);
        infoBox.centerY();
        infoBox.centerX();
        infoBox.cellLabels[1] = ch2;
        GameScreen.screenState = 18;
    }

    /**
     * The first pass packs the indices of items that pass the filterLevel column test and have a
     * positive count into the front of itemIndexMap. Each slot is set to -1 before any later
     * write, and the write position cnt never passes idx, so packed entries are not lost. For
     * example, counts {0, 3, 0, 1} with all items passing give {1, 3, -1, -1}. The second pass
     * starts at the first packed index and checks only counts; null is returned when nothing is
     * shown.
     */
    public final Image[] collectVisibleImages() {
        int cnt = 0;
        int idx = 0;
        while (idx < itemCounts.length) {
            itemIndexMap[idx] = -1;
            if (readShortW(idx, filterLevel) >= 0 && itemCounts[idx] > 0) {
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
                if (itemCounts[idx] > 0) {
                    items[imgIdx] = layerImagesA[1][idx];
                    imgIdx++;
                }
                idx++;
            }
        }
        return items;
    }

    public final void shiftTrail(int actorWhich) {
        // Copies entries from the back to the front, so each entry is moved before it is
        // overwritten. The oldest position falls off and index 0 gets the actor's current
        // position.
        int trailIdx = itemSlots.length - 1;
        while (true) {
            int i;
            if (trailIdx <= 0) {
                itemSlots[0][0] = actors[actorWhich].drawX;
                itemSlots[0][1] = actors[actorWhich].drawY;
                itemSlots[0][2] = actors[actorWhich].direction;
                return;
            }
            for (i = 0; i < 3; i++) {
                itemSlots[trailIdx][i] = itemSlots[trailIdx - 1][i];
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

    public final void drawTitle(javax.microedition.lcdui.Graphics g) {
        // Sizes the panel from the line count and the first line's length, at 5 px per character
        // each side of centre. For example, on a 240 by 320 screen with 3 lines and an 8-character
        // first line: y = 145, height = 48, x = 70 and width = 160. The height is capped at 70.
        int panelY = (screenHeight >> 1) - (dialogLines.length * 5);
        int panelH = dialogLines.length << 4;
        int panelX = (screenWidth >> 1) - ((dialogLines[0].length() * 20) >> 2) - 10;
        int panelW = (screenWidth >> 1) + ((dialogLines[0].length() * 20) >> 2);
        if (panelH > 70) {
            panelH = 70;
        }
        drawFrame(g, panelX - 10, panelY, panelW + 15, panelH + 15 + 17, true);
        int count = 0;
        // The clip width comes from shakeTimer, so a growing value uncovers the text from left to
        // right. At most five lines are drawn, 15 px apart, starting at line shakeY.
        g.setClip(panelX, panelY + 15, shakeTimer, 90);
        g.clipRect(panelX, panelY + 15, shakeTimer, 90);
        int i = shakeY;
        while (i < dialogLines.length) {
            drawOutlinedText(g, dialogLines[i], panelX, panelY + 15 + ((i - shakeY) * 15), colorFill, 0xFFFFFF);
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
                setSpawnPoint(hx2 - hx1, hy2 - hy1, 15);
            } else {
                setSpawnPoint(hx2 - hx1, hy2 - hy1, 15);
            }
            activeActor = 1;
        } else {
            if (activeActor == 1 && (actors[1].animState == 0 || actors[1].animState == 5)) {
                cameraOffsetX = cameraLimitX;
                cameraOffsetY = cameraLimitY;
                setSpawnPoint(hx1 - hx2, hy1 - hy2, 15);
                activeActor = 0;
            }
        }
    }

    /**
     * Box overlap test against the actor's hitbox, whose left edge is drawX + range with width
     * power and whose top edge is drawY + homeY with height damage. The tests are strict, so boxes
     * that only touch do not count, and unusedFlag takes no part in the test.
     */
    public static final boolean isOverlapping(int hitX, int hitY, int hitW, int hitH, int unusedFlag, int index) {
        return hitX < actors[index].drawX + actors[index].range + actors[index].power && hitY < actors[index].drawY + actors[index].homeY + actors[index].damage && hitX + hitW > actors[index].drawX + actors[index].range && hitY + hitH > actors[index].drawY + actors[index].homeY;
    }

    public final void checkTrigger(CharacterSprite cs) {
        // Types 15 to 17 trigger in any direction. Types 7, 8, 14 and 18 trigger only when facing
        // direction 3, and type 19 does too but with a 32 px wide area. A player standing on the
        // area is started moving at speed, unless it is already moving.
        if (cs.typeIndex == 15 || cs.typeIndex == 16 || cs.typeIndex == 17) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.range, cs.drawY + cs.homeY, 16, 16, 1, i) && !actors[i].moving) {
                    actors[i].setMoving(true, speed);
                }
            }
            return;
        } else if ((cs.typeIndex == 7 || cs.typeIndex == 8 || cs.typeIndex == 14 || cs.typeIndex == 18) && cs.direction == 3) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.range, cs.drawY + cs.homeY, 16, 16, 1, i) && !actors[i].moving) {
                    actors[i].setMoving(true, speed);
                }
            }
            return;
        } else if (cs.typeIndex == 19 && cs.direction == 3) {
            for (int i = 0; i < 2; i++) {
                if (isOverlapping(cs.drawX + cs.range, cs.drawY + cs.homeY, 32, 16, 1, i) && !actors[i].moving) {
                    actors[i].setMoving(true, speed);
                }
            }
            return;
        } else {
            // Type 20 counts frames in animCounter while either player overlaps it, and resets the
            // count to 0 once neither does.
            if (cs.typeIndex == 20) {
                if (isOverlapping(cs.drawX + cs.range, cs.drawY + cs.homeY, 16, 16, 1, 0)) {
                    cs.animCounter++;
                    return;
                } else if (isOverlapping(cs.drawX + cs.range, cs.drawY + cs.homeY, 16, 16, 1, 1)) {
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
        actorList.add(event);
    }

    public final void updateEvents() {
        for (int i = 0; i < actorList.size; i++) {
            int[] node = (int[]) actorList.get(i);
            // Events move only while the active actor has slideTicks left. Types 1 and 3 move both
            // corners down or up by the step, and types 2 and 4 move them left or right.
            if (actors[activeActor].slideTicks > 0) {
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
                    actorList.remove(i);
                    actors[activeActor].slideTicks = 0;
                    break;
                }
                CharacterSprite cs = actors[activeActor];
                // Every event that moves takes one tick from the same actor counter, so the event
                // that brings it to zero is removed.
                cs.slideTicks--;
                if (actors[activeActor].slideTicks <= 0) {
                    actorList.remove(i);
                }
            }
        }
    }

    /**
     * Needs at least one queued event. The sprite switches between two attack frames on each
     * frameCounter step, and anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void drawEventSprite(javax.microedition.lcdui.Graphics g) {
        int[] node = (int[]) actorList.get(0);
        g.drawImage(attackFrames[frameCounter % 2], node[1], node[2], 20);
    }
}
