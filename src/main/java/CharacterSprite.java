import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose stats come from recordBuffer. Kinds 0 and 1 load several animation sets; other
 * kinds use a single strip loaded from spritePath.
 */
public final class CharacterSprite {
    String spritePath;
    String typeName;    //角色类型名称
    String extraText;
    byte typeIndex;   //人物精灵种类
    Image[] frames;
    int moveX;
    int moveY;
    int moveSpeed; //移动速度 像素/次
    byte direction;  //面朝方向
    int extra;
    boolean active;		    //是否启用
    int homeY; //初始位置Y
    public int level;
    int health;
    int readOffset;

    public byte[] directionParts = new byte[2]; //斜向朝向拆成的两个基本方向
    public boolean paused;

    boolean attacking = false;
    boolean hurt = false;
    boolean moving = false;
    boolean dead = false;
    int kind;
    public byte pose = -1;

    public boolean hidden;
    public int cooldown = 0;

    public int baseCooldown = 4;
    public boolean invincible = false;
    public byte effectTimer;
    public boolean hideSprite;
    public int spawnTimer;
    public int animState = 0;
    int drawX;
    int drawY;
    int animCounter;
    boolean visible;
    int power;
    int damage;
    int range;
    int frameWidth;
    int frameHeight;
    int frameCount;
    int ticksPerFrame;
    int lastState;
    int lastDrawX;
    int lastDrawY;
    int animIndex;

    Image[] idleFrames;
    Image[] pushFrames;
    Image[] magicFrames;
    Image[] flyFrames;
    Image[] transformFrames;
    public int jumpOffset = 0;
    int depth;          //绘制排序偏移
    byte nextDirection; //机关下次转向


    public CharacterSprite(int index, int kind) {
        this.kind = kind;
        typeIndex = (byte) index;
        typeName = (GameScreen.spriteNames[this.typeIndex]);
        // Each type owns magicByte bytes, starting 2 bytes in. Fields are read in fixed order as
        // unsigned 16-bit values, and the bare readShort calls skip unused fields. Reordering any
        // read shifts every later field.
        readOffset = GameScreen.magicByte * typeIndex + 2;
        readShort();
        readShort();
        health = readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        frameCount = readShort();
        ticksPerFrame = readShort();
        moveSpeed = readShort();
        range = readShort();
        homeY = readShort();
        power = readShort();
        damage = readShort();
        // Images come from dictionaryFallback when it lists spritePath, otherwise from
        // dictionaryMain.
        ResourceLoader dictionaryDown = GameScreen.dictionaryMain;
        spritePath = ("/" + GameScreen.spriteInfos[typeIndex]);
        if (GameScreen.dictionaryFallback.indexOf(spritePath) >= 0) {
            dictionaryDown = GameScreen.dictionaryFallback;
        }
        loadFrames(dictionaryDown);
        if (this.kind <= 1) {
            // State 0 points frames at idleFrames, which only kinds 0 and 1 load.
            setAnimState(0);
        }
        reset();
    }

    public final void reset() {
        drawY = drawX = moveY = moveX = 0;
        if (kind == 0 || kind == 1) {
            setAnimState(0);
        }
        // Starts at homeY, facing 7, with all status flags cleared.
        moveY = homeY;
        direction = 7;
        visible = true;
        active = true;
        paused = false;
        hurt = moving = dead = hidden = false;
        lastState = -1;
    }

    public final void loadFrames(ResourceLoader dictionary) {
        if (kind == 0 || kind == 1) {
            if (kind == 0) {
                idleFrames = GameScreen.loadCachedImages(dictionary, "/r0.i", frameWidth, frameHeight);
                pushFrames = GameScreen.loadCachedImages(dictionary, "/r0_push.i", frameWidth, frameHeight);
                magicFrames = GameScreen.loadCachedImages(dictionary, "/r0magic_1.i", 20, frameHeight);
                // Flying frames are half the normal height.
                flyFrames = GameScreen.loadCachedImages(dictionary, "/role_fly.i", frameWidth, frameHeight >> 1);
                transformFrames = GameScreen.loadCachedImages(dictionary, "/bianshen.i", 20, 30);
            } else if (kind == 1) {
                idleFrames = GameScreen.loadCachedImages(dictionary, "/r1.i", frameWidth, frameHeight);
                magicFrames = GameScreen.loadCachedImages(dictionary, "/r1magic_1.i", frameWidth, frameHeight);
            }
        } else {
            frames = GameScreen.loadCachedImages(dictionary, spritePath, frameWidth, frameHeight);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // animCounter is kept below 10000.
        if (animCounter > 9999) {
            animCounter = 0;
        }
        int yOff = 0;
        if (active && frameCount == 4 && ticksPerFrame == 1) {
            if (GameScreen.screenState == 11) {
                yOff = animCounter % ticksPerFrame;
            }

        }
        int k = 0;
        // The step offset k is non-zero only when drawX or drawY differs from the x or y passed on
        // the previous call.
        if (lastDrawX != drawX || lastDrawY != drawY) {
            k = animCounter % ticksPerFrame;
        }

        int idx = 0;
        if (frameCount > 1) {
            // Strip layout: direction 1 at block 0, 2 at block 1, 3 at block frameCount / 2, 4 at
            // block 3. Diagonals 5..8 use index 0. Example: frameCount 4, ticksPerFrame 3,
            // direction 3 gives 6 + k.
            switch (direction) {
                case 3:
                    idx = (frameCount >> 1) * ticksPerFrame + k;
                    break;
                case 1:
                    idx = 0 + k;
                    break;
                case 4:
                    idx = 3 * ticksPerFrame + k;
                    break;
                case 2:
                    idx = 1 * ticksPerFrame + k;
                    break;
            }
        } else {
            idx = k;
        }

        // Clamped so short strips reuse their last frame.
        if (idx >= frames.length) {
            idx = frames.length - 1;
        }
        if (!hideSprite) {
            BaseCanvas.drawImageTransformed(g, frames[idx], drawX + x, drawY + y - yOff, 0);
        }

        // An effectTimer of -1 shows the marker indefinitely. Positive values count down once per
        // draw.
        if (effectTimer > 0 || effectTimer == -1) {
            int ew = GameScreen.cursorImage2.getWidth();
            int eh = GameScreen.cursorImage2.getHeight();
            int ex = drawX + x + frameWidth / 2 - ew / 2;
            int ey = drawY + y - yOff - 2 - eh;
            if (hideSprite) {
                ex = drawX + x - ew / 2;
                ey = drawY + y - yOff + eh / 2;
            }
            BaseCanvas.drawImageTransformed(g, GameScreen.cursorImage2, ex, ey, 0);
            if (effectTimer > 0) {
                effectTimer -= 1;
                if (effectTimer < 0) {
                    effectTimer = 0;
                }
            }
        }
        lastDrawX = x;
        lastDrawY = y;
    }

    /**
     * Moves moveX or moveY toward the given limit for direction 1..4. step then shifts the draw
     * offset even when the limit is already reached.
     */
    public final void move(int player, int kt, int worldY, int ctrl, int frame) {
        switch (player) {
            case 1:
                if (moveY < frame) {
                    moveY += moveSpeed;
                }
                break;
            case 2:
                if (moveX > kt) {
                    moveX -= moveSpeed;
                }
                break;
            case 3:
                if (moveY > worldY) {
                    moveY -= moveSpeed;
                }
                break;
            case 4:
                if (moveX < ctrl) {
                    moveX += moveSpeed;
                }
                break;
        }
        step(player);
    }

    public final void step(int dir) {
        // 1 is +y, 2 is -x, 3 is -y, 4 is +x.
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


    public final void setFacing(int direction) {
        // Diagonals store their two component directions. For example, 5 is 1 plus 4.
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

    public final void mirrorFacing(int direction) {
        // Sets the opposite facing. For diagonals, directionParts end up holding the components of
        // the input direction, replacing those setFacing stored.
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
        animState = state;
        // While attacking, states 0, 1 and 7 keep the current frames. States 2 and 3 use
        // pushFrames, which only kind 0 loads.
        switch (animState) {
            case 0:
                if (!attacking) {
                    cooldown = 0;
                    frames = idleFrames;
                    ticksPerFrame = 3;
                    animCounter = 4;
                }
                break;
            case 1:
                cooldown = baseCooldown;
                if (!attacking) {
                    frames = idleFrames;
                    ticksPerFrame = 3;
                }
                break;
            case 2:
                cooldown = baseCooldown;
                frames = pushFrames;
                ticksPerFrame = 2;
                break;
            case 3:
                cooldown = baseCooldown;
                frames = pushFrames;
                ticksPerFrame = 2;
                break;
            case 5:
                frames = magicFrames;
                ticksPerFrame = 2;
                animCounter = 16 - 7;
                // Four times the base. Example: 4 << 2 = 16.
                cooldown = baseCooldown << 2;
                break;
            case 6:
                frames = magicFrames;
                ticksPerFrame = 2;
                animCounter = 16 - 7;
                cooldown = baseCooldown << 2;
                break;
            case 7:
                if (!attacking) {
                    frames = transformFrames;
                    cooldown = 0;
                    animCounter = 0;
                    frameCount = 1;
                    ticksPerFrame = 3;
                }
                break;
        }
    }

    public final void setMoving(boolean moving, int moveSpeed2) {
        // Ignored in state 2.
        if (animState == 2) {
            return;
        }
        this.moving = moving;
        if (this.moving) {
            // Each start of movement deducts moveSpeed2 from health.
            this.health -= moveSpeed2;
        } else {
            visible = true;
        }

        if (moving) {
            jumpOffset = 20;
        } else {
            jumpOffset = 0;
        }
    }

    public final int readShort() {
        byte high = GameScreen.recordBuffer[readOffset];
        readOffset++;
        byte low = GameScreen.recordBuffer[readOffset];
        readOffset++;
        // Big-endian unsigned. Example: bytes 0x01, 0x2C give 300.
        return (high & 0xff) << 8 | (low & 0xff);
    }
}
