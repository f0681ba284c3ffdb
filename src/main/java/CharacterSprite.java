/*
 * Builds one game character from a fixed-size record in GameScreen.spriteTable, loads its images,
 * and keeps its position, facing, animation set and status flags for the game to update and draw.
 * The constructor reads the record through readShort, picks the image dictionary, loads the images
 * and then calls reset, so every field that draw needs is set before first use. move and step
 * change the logical position and the draw offset. setFacing and mirrorFacing choose the
 * direction, and setAnimState swaps which image array draw indexes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite whose stats come from spriteTable. Sprite ids 0 and 1 (the heroes) load several animation
 * sets; other sprites use a single strip loaded from spritePath.
 */
public final class CharacterSprite {
    String spritePath;
    String typeName;    //角色类型名称
    String scriptPath;
    /**
     * Index into GameScreen.spriteNames, GameScreen.spriteInfos and the table records; the
     * constructor's int index is narrowed to a byte here.
     */
    byte typeIndex;   //人物精灵种类
    Image[] frames;
    /**
     * Logical position that move changes and tests against its limits; drawX and drawY hold the
     * separate pixel offset that draw uses.
     */
    int screenX;
    int screenY;
    int moveSpeed; //移动速度 像素/次
    /**
     * 1 to 4 are the four basic directions that move, step and draw's frame choice use; 5 to 8 are
     * diagonals that setFacing also splits into directionParts.
     */
    byte direction;  //面朝方向
    int flightTime;
    boolean active;		    //是否启用
    int footprintY; //初始位置Y
    public int hiddenInId;
    int health;
    /**
     * Byte position in GameScreen.spriteTable of the next readShort; each read advances it by 2.
     */
    int readOffset;

    public byte[] directionParts = new byte[2]; //斜向朝向拆成的两个基本方向
    public boolean atExit;

    boolean flying = false;
    boolean sliding = false;
    boolean recovering = false;
    boolean onHazard = false;
    int spriteId;
    public byte slideDirection = -1;

    public boolean hidden;
    /**
     * Set by setAnimState: 0 for idle states, baseCooldown for walking and pushing, four times
     * baseCooldown for magic.
     */
    public int cooldown = 0;

    public int baseCooldown = 4;
    public boolean isRegistered = false;
    public byte effectTimer;
    public boolean hideSprite;
    public int projectileTicks;
    public int animState = 0;
    /**
     * Pixel offset added to the caller's x and y in draw; step moves it by moveSpeed with no
     * limits.
     */
    int drawX;
    int drawY;
    /**
     * Frame counter read by draw modulo framesPerDirection; setAnimState presets it for some
     * states and draw wraps it to 0 above 9999.
     */
    int animCounter;
    boolean visible;
    int footprintWidth;
    int footprintHeight;
    int footprintX;
    int frameWidth;
    int frameHeight;
    /**
     * Number of direction blocks in the image strip; draw uses it to place each direction's
     * frames, and animation state 7 forces it to 1.
     */
    int blockCount;
    int framesPerDirection;
    int doorIndex;
    /**
     * Offsets that draw received on its previous call.
     */
    int lastOffsetX;
    int lastOffsetY;
    int animIndex;

    Image[] idleFrames;
    Image[] pushFrames;
    Image[] magicFrames;
    Image[] flyFrames;
    Image[] transformFrames;
    public int blinkTicks = 0;
    int depth;          //绘制排序偏移
    byte nextDirection; //机关下次转向


    public CharacterSprite(int index, int spriteId) {
        this.spriteId = spriteId;
        typeIndex = (byte) index;
        typeName = (GameScreen.spriteNames[this.typeIndex]);
        // Each type owns spriteRecordSize bytes, starting 2 bytes in. Fields are read in fixed order as
        // unsigned 16-bit values, and the bare readShort calls skip unused fields. Reordering any
        // read shifts every later field.
        readOffset = GameScreen.spriteRecordSize * typeIndex + 2;
        readShort();
        readShort();
        // With a spriteRecordSize of 40 and typeIndex 3, reading starts at 122, skips bytes 122 to
        // 125 and takes health from bytes 126 and 127.
        health = readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        blockCount = readShort();
        framesPerDirection = readShort();
        moveSpeed = readShort();
        footprintX = readShort();
        footprintY = readShort();
        footprintWidth = readShort();
        footprintHeight = readShort();
        // Images come from dictionaryMain unless dictionaryFallback's indexOf finds spritePath, in
        // which case the fallback dictionary is used.
        ResourceLoader imageSource = GameScreen.dictionaryMain;
        spritePath = ("/" + GameScreen.spriteInfos[typeIndex]);
        if (GameScreen.dictionaryFallback.indexOf(spritePath) >= 0) {
            imageSource = GameScreen.dictionaryFallback;
        }
        loadFrames(imageSource);
        if (this.spriteId <= 1) {
            // State 0 points frames at idleFrames, which only the heroes load.
            setAnimState(0);
        }
        reset();
    }

    public final void reset() {
        // Puts both positions and the draw offset at 0; for the heroes setAnimState(0) then
        // restores the idle set, except while flying, which reset does not clear.
        drawY = drawX = screenY = screenX = 0;
        if (spriteId == 0 || spriteId == 1) {
            setAnimState(0);
        }
        // Starts at footprintY, facing 7, with all status flags cleared.
        screenY = footprintY;
        direction = 7;
        visible = true;
        active = true;
        atExit = false;
        sliding = recovering = onHazard = hidden = false;
        doorIndex = -1;
    }

    /**
     * Heroes fill the separate arrays and leave frames to setAnimState; spriteId 1 loads only idle
     * and magic images, so pushFrames, flyFrames and transformFrames stay null for it.
     */
    public final void loadFrames(ResourceLoader dictionary) {
        if (spriteId == 0 || spriteId == 1) {
            if (spriteId == 0) {
                idleFrames = GameScreen.loadCachedImages(dictionary, "/r0.i", frameWidth, frameHeight);
                pushFrames = GameScreen.loadCachedImages(dictionary, "/r0_push.i", frameWidth, frameHeight);
                // Hero 0's magic images are requested 20 pixels wide, its fly images at half
                // height (frameHeight >> 1, so 32 becomes 16) and the transform images at a fixed
                // 20 by 30.
                magicFrames = GameScreen.loadCachedImages(dictionary, "/r0magic_1.i", 20, frameHeight);
                flyFrames = GameScreen.loadCachedImages(dictionary, "/role_fly.i", frameWidth, frameHeight >> 1);
                transformFrames = GameScreen.loadCachedImages(dictionary, "/bianshen.i", 20, 30);
            } else if (spriteId == 1) {
                idleFrames = GameScreen.loadCachedImages(dictionary, "/r1.i", frameWidth, frameHeight);
                magicFrames = GameScreen.loadCachedImages(dictionary, "/r1magic_1.i", frameWidth, frameHeight);
            }
        } else {
            frames = GameScreen.loadCachedImages(dictionary, spritePath, frameWidth, frameHeight);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Wrapping keeps the counter small so it can never overflow.
        if (animCounter > 9999) {
            animCounter = 0;
        }
        int yOff = 0;
        if (active && blockCount == 4 && framesPerDirection == 1) {
            if (GameScreen.screenState == 11) {
                yOff = animCounter % framesPerDirection;
            }

        }
        // k is the frame within the current direction: 0 unless the offsets stored by the previous
        // draw differ from drawX and drawY, then animCounter modulo framesPerDirection.
        int k = 0;
        if (lastOffsetX != drawX || lastOffsetY != drawY) {
            k = animCounter % framesPerDirection;
        }

        int idx = 0;
        if (blockCount > 1) {
            // Strip layout: direction 1 at block 0, 2 at block 1, 3 at block blockCount / 2, 4 at
            // block 3. Diagonals 5..8 use index 0. Example: blockCount 4, framesPerDirection 3,
            // direction 3 gives 6 + k.
            switch (direction) {
                case 3:
                    idx = (blockCount >> 1) * framesPerDirection + k;
                    break;
                case 1:
                    idx = 0 + k;
                    break;
                case 4:
                    idx = 3 * framesPerDirection + k;
                    break;
                case 2:
                    idx = 1 * framesPerDirection + k;
                    break;
            }
        } else {
            idx = k;
        }

        // Clamps to the last image when the strip is shorter than the computed index, e.g. 4
        // images and index 6 draw image 3.
        if (idx >= frames.length) {
            idx = frames.length - 1;
        }
        // hideSprite only suppresses the sprite image; the marker below still draws, moved to the
        // hidden position.
        if (!hideSprite) {
            BaseCanvas.drawImageTransformed(g, frames[idx], drawX + x, drawY + y - yOff, Sprite.TRANS_NONE);
        }

        // effectTimer -1 keeps the marker shown on every draw; a positive value shows it for that
        // many draws, counting down once per call, so 3 gives three draws.
        if (effectTimer > 0 || effectTimer == -1) {
            int ew = GameScreen.markerImage.getWidth();
            int eh = GameScreen.markerImage.getHeight();
            // Centred over the frame and 2 pixels above its top: frameWidth 16 and a marker 8 wide
            // give ex = drawX + x + 4.
            int ex = drawX + x + frameWidth / 2 - ew / 2;
            int ey = drawY + y - yOff - 2 - eh;
            if (hideSprite) {
                // For a hidden sprite the marker is centred on the draw position, its top half its
                // height below it.
                ex = drawX + x - ew / 2;
                ey = drawY + y - yOff + eh / 2;
            }
            BaseCanvas.drawImageTransformed(g, GameScreen.markerImage, ex, ey, Sprite.TRANS_NONE);
            if (effectTimer > 0) {
                effectTimer -= 1;
                if (effectTimer < 0) {
                    effectTimer = 0;
                }
            }
        }
        // Saved for the comparison that picks k on the next call.
        lastOffsetX = x;
        lastOffsetY = y;
    }

    /**
     * Moves screenX or screenY toward the given limit for direction 1..4. step then shifts the draw
     * offset even when the limit is already reached.
     */
    public final void move(int moveDir, int minX, int minY, int maxX, int maxY) {
        // Direction 1 raises screenY, 2 lowers screenX, 3 lowers screenY and 4 raises screenX.
        // Each limit is tested before stepping, so the value can pass it by less than moveSpeed:
        // screenY 98, maxY 100 and moveSpeed 4 give 102.
        switch (moveDir) {
            case 1:
                if (screenY < maxY) {
                    screenY += moveSpeed;
                }
                break;
            case 2:
                if (screenX > minX) {
                    screenX -= moveSpeed;
                }
                break;
            case 3:
                if (screenY > minY) {
                    screenY -= moveSpeed;
                }
                break;
            case 4:
                if (screenX < maxX) {
                    screenX += moveSpeed;
                }
                break;
        }
        step(moveDir);
    }

    /**
     * Same mapping as move, applied to drawX and drawY without limits; any other direction leaves
     * the offset unchanged.
     */
    public final void step(int dir) {
        switch (dir) {
            case 2:
                drawX -= moveSpeed;
                break;
            case 4:
                drawX += moveSpeed;
                break;
            case 1:
                drawY += moveSpeed;
                break;
            case 3:
                drawY -= moveSpeed;
                break;
        }
    }


    /**
     * Only 1 to 8 are accepted; other values change nothing, and the basic directions leave
     * directionParts as they were. By move's mapping the diagonals pair 1 (down) or 3 (up) with 4
     * (right) or 2 (left): 5 is down-right, 6 down-left, 7 up-right, 8 up-left.
     */
    public final void setFacing(int direction) {
        switch (direction) {
            case 1:
                this.direction = 1;
                break;
            case 2:
                this.direction = 2;
                break;
            case 3:
                this.direction = 3;
                break;
            case 4:
                this.direction = 4;
                break;
            case 5:
                this.direction = 5;
                this.directionParts[0] = 1;
                this.directionParts[1] = 4;
                break;
            case 6:
                this.direction = 6;
                this.directionParts[0] = 1;
                this.directionParts[1] = 2;
                break;
            case 7:
                this.direction = 7;
                this.directionParts[0] = 3;
                this.directionParts[1] = 4;
                break;
            case 8:
                this.direction = 8;
                this.directionParts[0] = 3;
                this.directionParts[1] = 2;
                break;
        }
    }

    /**
     * Turns to the opposite direction: 1 and 3 swap, 2 and 4 swap, 5 and 8 swap, 6 and 7 swap. For
     * diagonals the parts are written after setFacing, so they keep the incoming direction's
     * components: mirrorFacing(5) leaves direction 8 with directionParts 1 and 4.
     */
    public final void mirrorFacing(int direction) {
        switch (direction) {
            case 1:
                setFacing(3);
                break;
            case 2:
                setFacing(4);
                break;
            case 3:
                setFacing(1);
                break;
            case 4:
                setFacing(2);
                break;
            case 5:
                setFacing(8);
                this.directionParts[0] = 1;
                this.directionParts[1] = 4;
                break;
            case 6:
                setFacing(7);
                this.directionParts[0] = 1;
                this.directionParts[1] = 2;
                break;
            case 7:
                setFacing(6);
                this.directionParts[0] = 3;
                this.directionParts[1] = 4;
                break;
            case 8:
                setFacing(5);
                this.directionParts[0] = 3;
                this.directionParts[1] = 2;
                break;
        }
    }

    public final void setAnimState(int state) {
        // animState is recorded for every value, including 4 and any others the switch ignores.
        animState = state;
        // While flying, states 0, 1 and 7 keep the current frames. States 2 and 3 use
        // pushFrames, which only spriteId 0 loads.
        switch (animState) {
            // The idle state resets cooldown to 0 and animCounter to 4, but only when not flying.
            case 0:
                if (!flying) {
                    cooldown = 0;
                    frames = idleFrames;
                    framesPerDirection = 3;
                    animCounter = 4;
                }
                break;
            case 1:
                // Walking sets cooldown even while flying; only the image swap is skipped.
                cooldown = baseCooldown;
                if (!flying) {
                    frames = idleFrames;
                    framesPerDirection = 3;
                }
                break;
            case 2:
                cooldown = baseCooldown;
                frames = pushFrames;
                framesPerDirection = 2;
                break;
            case 3:
                cooldown = baseCooldown;
                frames = pushFrames;
                framesPerDirection = 2;
                break;
            case 5:
                frames = magicFrames;
                framesPerDirection = 2;
                // The magic states start the counter at 9 and set cooldown to baseCooldown << 2,
                // which is 16 with the default baseCooldown of 4.
                animCounter = 16 - 7;
                cooldown = baseCooldown << 2;
                break;
            case 6:
                frames = magicFrames;
                framesPerDirection = 2;
                animCounter = 16 - 7;
                cooldown = baseCooldown << 2;
                break;
            case 7:
                if (!flying) {
                    frames = transformFrames;
                    cooldown = 0;
                    animCounter = 0;
                    // blockCount 1 makes draw index the transform images by k alone; no other
                    // method in this class sets blockCount back.
                    blockCount = 1;
                    framesPerDirection = 3;
                }
                break;
        }
    }

    /**
     * Does nothing in push state 2. Starting recovery sets blinkTicks to 20; ending it zeroes
     * blinkTicks and makes the sprite visible. Health is not clamped, so repeated starts can drive
     * it below zero: health 5 with healthLoss 2 gives 3, then 1, then -1.
     */
    public final void setRecovering(boolean recovering, int healthLoss) {
        if (animState == 2) {
            return;
        }
        this.recovering = recovering;
        if (this.recovering) {
            // Each start of recovery deducts healthLoss from health.
            this.health -= healthLoss;
        } else {
            visible = true;
        }

        if (recovering) {
            blinkTicks = 20;
        } else {
            blinkTicks = 0;
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value; masking with 0xff stops the signed bytes from
     * sign-extending, so bytes 0x01 and 0xF4 give 500 and results range from 0 to 65535.
     */
    public final int readShort() {
        byte high = GameScreen.spriteTable[readOffset];
        readOffset++;
        byte low = GameScreen.spriteTable[readOffset];
        readOffset++;
        return (high & 0xff) << 8 | (low & 0xff);
    }
}
