/*
 * Draws and drives the main game canvas, choosing what to render from the shared static
 * screenState. Map states draw the tile map, then the depth-sorted actors, the overlay effects,
 * the queued particle emitters and the status bar. After that come menu overlays for particular
 * states, and then full-screen story, title and menu screens. Particle bursts are created inside
 * paint itself and queued in messageQueue, so effects advance with frame rendering rather than
 * with a separate update step. updateHover moves the active actor and, when it steps onto a new
 * tile that has a script, loads that script and switches gameState from 5 to 3.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Map scroll and camera offsets; the map-drawing path in paint reads the static
     * cameraLimitX/cameraLimitY, not these.
     */
    int scrollX;
    int scrollY;
    int cameraX;
    int cameraY;
    byte[][] tileMap;
    byte[][] collisionLayer;

    /**
     * Fields from here to coins are public, so code outside this class can read and set them
     * directly.
     */
    public int speed = 2;
    public int level = 1;
    public Image[] tileImages;
    public Image backgroundImage;
    /**
     * canMoveUp and active choose which button icons appear for actor 0 in the status bar;
     * blinking and canMoveRight do the same for actor 1.
     */
    public boolean canMoveUp = true;
    public boolean active = true;
    public boolean blinking = true;
    public boolean canMoveRight = true;
    public int score = 0;
    public int coins = 0;

    String[] dialogLines;
    int frameCounter2;
    int cameraX2;
    int cameraX3;
    int cameraY2;
    int cursorX2;
    int lastTick;

    boolean paused;
    /**
     * Edges of the closing curtain in state 76; top moves down and bottom moves up by 5 px per
     * painted frame until both reach their targets.
     */
    public int curtainTop = 0;
    public int curtainBottom = 0;
    /**
     * Pre-sized for a single element.
     */
    ObjectList actorList = new ObjectList(1);
    static Image bannerImage;
    ParticleEmitter npcList;
    ParticleEmitter effectBuffer;
    public boolean bgmEnabled;
    public int difficulty = 1;

    /**
     * Build version packed one byte per part, major in the highest byte.
     */
    public static int versionCode;

    static {
        versionCode = ((GameScreen) (null)).versionMajor * 16777216 + ((GameScreen) (null)).versionMinor * 65536 + ((GameScreen) (null)).versionPatch * 256 + ((GameScreen) (null)).versionBuild;
    }

    /**
     * Selects every branch of paint; it is static, so it is shared by all instances.
     */
    static byte screenState;
    static Image scrollArrow;
    Image spotlightCorner;
    Image menuBackground;
    Image storyImage;
    Image titleBackground;
    Image titleFrame;
    Image statusBar;
    Image lifeIcon;
    Image[] titleArrows;

    Image[] buttonImages = new Image[2];
    Image[][] buttonImages2 = new Image[2][2];
    Image[] characterIcons = new Image[35];
    int animFrame;
    static ResourceLoader dictionaryMain;
    static int colorText;
    static int colorBack;
    static int colorFill;
    static int colorAccent;
    /**
     * When it equals 11, the map is still drawn under the state 22 and 23 overlays.
     */
    byte savedState;
    /**
     * Indexed by activeActor (0 or 1); the status bar and updateHover always read the active
     * entry.
     */
    static CharacterSprite[] actors;
    public static int activeActor;
    /**
     * Actors drawn on the map and searched by name in findActorValue; actorListAlt is the other
     * list that indexOfActorId can scan.
     */
    static ObjectList activeObjects;
    static ObjectList actorListAlt;
    /**
     * Camera offset passed to every actor draw call.
     */
    public static int cameraLimitX;
    public static int cameraLimitY;
    String[] itemNames2;

    /**
     * Both must be non-zero before paint draws the map and actors.
     */
    int tileWidth;
    int tileHeight;
    int frameCounter;
    /**
     * Holds the tile index the active actor occupied on the previous updateHover call, so a tile's
     * script fires once per entry, not on every step.
     */
    int damageTaken;

    public static Random random;
    boolean alternateLayout;
    GridMenu battleMenu;
    GridMenu itemMenu;
    GridMenu infoBox;
    GridMenu inventoryMenu;
    GridMenu optionMenu;
    GridMenu confirmMenu;
    GridMenu dialogB;
    GridMenu menuFinal;
    GridMenu menuHelp;
    static String[] cutsceneLines;
    String currentStage2;
    int playerLevel;
    int scrollStart;
    String hintText;
    private static int lastCount;
    private static ObjectList backupList;
    /**
     * Script state: updateHover loads tile scripts only while it is 5 and sets it to 3 afterwards.
     */
    public static int gameState;

    /**
     * ParticleEmitters rendered over the map on every frame in the map states.
     */
    public ObjectList messageQueue;
    /**
     * Used as the alpha byte of the final fade in states 10 and 26.
     */
    public byte activeSkill;
    public boolean hasPendingImage;
    public int npcCount;
    /**
     * Counts the first painted frames after a menu opens; at most 1 it is still warming up, and it
     * stops growing at 2.
     */
    public int cursorSpeed;
    public String[] choiceTexts;
    /**
     * Characters already typed on each story page; indexed by npcCount - 1, so npcCount is the
     * 1-based current page.
     */
    public int[] charCounts;
    public Image bufferImage;
    /**
     * Line and column of the typing cursor, each derived from charCounts on the current page.
     */
    public int choiceIndex;
    public int choiceCount;
    /**
     * Frames counted after a page is fully typed; the fade starts after 20 * npcCount frames.
     */
    public int endTimer;
    /**
     * First line of the page still shown; it rises by one each time the text scrolls.
     */
    public int linePage;
    /**
     * Divisor of the progress bar in state 9; paint returns early when it is zero or negative, so
     * that division never runs with zero.
     */
    public int bossHp;
    /**
     * Selects one of four particle patterns (1 to 4); zero or any other value spawns none.
     */
    public int bossMaxHp;
    /**
     * Number of particles in each burst.
     */
    public int bossAtkTimer;
    public Image[] bossFrames;
    public int tickTotal;
    /**
     * Frames already waited before the story text scrolls up one line.
     */
    public int blinkCounter;


    {
        // Instance initializers run before any constructor body, so the queue exists before the
        // first paint.
        this.scrollStart = 0;
        this.messageQueue = new ObjectList(20);
        this.hasPendingImage = false;
        this.choiceIndex = 0;
        this.choiceCount = 0;
    }
    GridMenu activeMenu;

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
                // On every eighth frame the pattern picked by bossMaxHp builds one emitter of
                // bossAtkTimer particles and queues it. Patterns 3 and 4 queue it only when
                // frameCounter is also a multiple of 5.
                if (bossMaxHp > 0 && animFrame % 8 == 0) {
                    int tmpA = 0;
                    int tmpB = 0;
                    int tmpC = 0;
                    if (bossMaxHp == 1) {
                        ParticleEmitter emitter = new ParticleEmitter(bossFrames, bossAtkTimer, 0);
                        for (int n4 = 0; n4 < bossAtkTimer; n4++) {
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
                        messageQueue.add(emitter);
                    } else if (bossMaxHp == 2) {
                        ParticleEmitter emitter = new ParticleEmitter(bossFrames, bossAtkTimer, 0);
                        for (int n4 = 0; n4 < bossAtkTimer; n4++) {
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
                        messageQueue.add(emitter);
                    } else if (bossMaxHp == 3) {
                        ParticleEmitter emitter = new ParticleEmitter(bossFrames, bossAtkTimer, 0);
                        // Java's % keeps the sign of the dividend, so this value is 0, 1 or 2, and
                        // every particle of this burst shares it.
                        int n4 = random.nextInt() % 2 + 1;
                        int n5 = 0;
                        for (int n6 = 0; n6 < bossAtkTimer; n6++) {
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
                            messageQueue.add(emitter);
                        }
                    } else if (bossMaxHp == 4) {
                        ParticleEmitter emitter = new ParticleEmitter(bossFrames, bossAtkTimer, 0);
                        int n4 = random.nextInt() % 2 + 1;
                        int n5 = 0;
                        for (int n6 = 0; n6 < bossAtkTimer; n6++) {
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
                            messageQueue.add(emitter);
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
                                keys[k1] = ((CharacterSprite) activeObjects.get(k1)).mapY
                                        + ((CharacterSprite) activeObjects.get(k1)).height
                                        + ((CharacterSprite) activeObjects.get(k1)).depthOffset;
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
                            if (bgmEnabled) {
                                if (npcList != null) {
                                    // Overlay effects draw only while bgmEnabled is true;
                                    // difficulty 2 also spawns and draws bannerImage particles.
                                    npcList.drawFlakes(graphics, difficulty);
                                }
                                if (difficulty == 2 && effectBuffer != null) {
                                    effectBuffer.spawn(0, 0);
                                    if (bannerImage != null) {
                                        effectBuffer.drawParticles(graphics, bannerImage);
                                    }
                                }
                            }
                            if (alternateLayout) {
                                // black out everything except a 64x64 window around the active actor
                                int ox = actors[activeActor].screenX + actors[activeActor].width / 2 - 32;
                                int oy = actors[activeActor].screenY + actors[activeActor].height / 2 - 32;
                                graphics.setColor(0);
                                // Four black rectangles cover the areas above, below, left and
                                // right of the window. The corner image is then drawn four times,
                                // mirrored, to round off the window.
                                graphics.fillRect(0, 0, BaseCanvas.screenWidth, oy);
                                graphics.fillRect(0, oy + 64, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                                graphics.fillRect(0, oy, ox, 64);
                                graphics.fillRect(ox + 64, oy, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                                BaseCanvas.drawImageAt(graphics, spotlightCorner, ox, oy);
                                BaseCanvas.drawImageTransformed(graphics, spotlightCorner, ox + (64 - spotlightCorner.getWidth()), oy, BaseCanvas.flipX);
                                BaseCanvas.drawImageTransformed(graphics, spotlightCorner, ox + (64 - spotlightCorner.getWidth()), oy + (64 - spotlightCorner.getHeight()), BaseCanvas.flipXY);
                                BaseCanvas.drawImageTransformed(graphics, spotlightCorner, ox, oy + (64 - spotlightCorner.getHeight()), BaseCanvas.flipY);
                            }
                        }
                        // Queued emitters are drawn even when the map is not, for example while
                        // tileWidth is still 0.
                        for (int k1 = 0; k1 < messageQueue.size; k1++) {
                            ((ParticleEmitter) messageQueue.get(k1)).render(graphics);
                        }
                        if (inventoryMenu != null) {
                            // During the first two frames only a 20x20 frame is drawn, centred.
                            // The break leaves the switch and skips the hint text and the status
                            // bar.
                            if (cursorSpeed <= 1) {
                                drawFrame(graphics, (BaseCanvas.screenWidth - 20) / 2, (BaseCanvas.screenHeight - 20) / 2, 20, 20, false);
                                cursorSpeed++;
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
                    graphics.drawImage(statusBar, 0, BaseCanvas.screenHeight - statusBar.getHeight(), 20);
                    graphics.drawImage(buttonImages[activeActor], 3, BaseCanvas.screenHeight - statusBar.getHeight() + 3, 20);
                    graphics.drawImage(backgroundImage, 145, BaseCanvas.screenHeight - statusBar.getHeight() + 4, 20);
                    graphics.drawImage(tileImages[level], 162, BaseCanvas.screenHeight - statusBar.getHeight() + 10, 20);
                    // One life icon per life, 10 px apart, starting at x = 33.
                    for (int k1 = 0; k1 < actors[activeActor].lives; k1++) {
                        graphics.drawImage(lifeIcon, 33 + 10 * k1, BaseCanvas.screenHeight - 25, 20);
                    }
                    if ((activeActor == 0 && canMoveUp) || (activeActor == 1 && blinking)) {
                        graphics.drawImage(buttonImages2[activeActor][0], 90, BaseCanvas.screenHeight - statusBar.getHeight() + 6, 20);
                    }
                    if ((activeActor == 0 && active) || (activeActor == 1 && canMoveRight)) {
                        graphics.drawImage(buttonImages2[activeActor][1], 116, BaseCanvas.screenHeight - statusBar.getHeight() + 6, 20);
                    }
                    // The health bar is half the hp in pixels wide; for example, hp 100 gives a 50
                    // px bar. It always shows actors[0], whichever actor is active.
                    graphics.fillRect(33, BaseCanvas.screenHeight - 7, actors[0].hp >> 1, 5);
                }
                break;
            default:
                break;
        }
        switch (screenState) {
            case 22:
                itemMenu.draw(graphics);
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
                if (bossHp <= 0) {
                    return;
                }
                graphics.setColor(16768000);
                int barW;
                // Progress is lastCount out of bossHp, scaled to 115 px and capped there. For
                // example, 30 of 60 gives 57 px.
                if ((barW = lastCount * 115 / bossHp) > 115) {
                    barW = 115;
                }
                if (backupList != null) {
                    graphics.fillRect(BaseCanvas.offsetX + 6, BaseCanvas.offsetY + BaseCanvas.screenHeight / 2, barW, 5);
                }
                drawOutlinedText(graphics, "\u52A0\u8F7D\u4E2D...", BaseCanvas.offsetX + 4, BaseCanvas.offsetY + BaseCanvas.screenHeight / 2 + 20, colorFill, 16777215);
                // Once both actors report loaded, the whole screen is filled with colorFill,
                // covering the progress bar.
                if (actors[1] != null && actors[0] != null && actors[1].loaded && actors[0].loaded) {
                    graphics.setColor(colorFill);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                }
                break;
            case 12:
                // The portrait index is the id of the actor whose name matches currentStage2. A
                // missing name gives -1, which would index characterIcons out of range.
                int avIdx = findActorValue(currentStage2, 1);
                int i1 = 0;
                Object actor = null;
                drawFrame(graphics, 1, BaseCanvas.screenHeight - 51 - BaseCanvas.screenHeight / 3, BaseCanvas.screenWidth - 1, 51, true);
                // The portrait is clipped to 60x60; the full-screen clip is restored right after,
                // so later drawing is not cut.
                graphics.setClip(2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3, 60, 60);
                graphics.clipRect(2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3, 60, 60);
                BaseCanvas.drawImageAt(graphics, characterIcons[avIdx], 2, BaseCanvas.screenHeight - 63 - BaseCanvas.screenHeight / 3);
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
                // playerLevel shifts the scroll arrow vertically.
                BaseCanvas.drawImageAt(graphics, scrollArrow, BaseCanvas.screenWidth - 14, BaseCanvas.screenHeight - 22 + playerLevel - BaseCanvas.screenHeight / 3);
                break;
            case 14:
                drawTitle(graphics);
                break;
            case 17:
                if (activeMenu != null) {
                    activeMenu.draw(graphics);
                }
                break;
            case 18:
                if (infoBox != null) {
                    infoBox.draw(graphics);
                }
                break;
            case 75:
                battleMenu.draw(graphics);
                // Counts only up to 2, marking that the menu has been shown for more than its
                // first frames.
                if (cursorSpeed <= 1) {
                    cursorSpeed++;
                }
                break;
            case 76:
                if (curtainTop < dialogB.originY) {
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
                if (curtainTop >= dialogB.originY && curtainBottom <= (BaseCanvas.screenHeight >> 1) + confirmMenu.getGridHeight()) {
                    confirmMenu.draw(graphics);
                    dialogB.draw(graphics);
                }
                break;
            case 77:
                if (menuHelp != null) {
                    menuHelp.draw(graphics);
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
                Graphics graphics1 = bufferImage.getGraphics();
                if (hasPendingImage) {
                    // type out the current page eight characters per line, one character per frame
                    if (choiceTexts != null && npcCount <= choiceTexts.length && choiceTexts[npcCount - 1] != null && charCounts[npcCount - 1] < choiceTexts[npcCount - 1].length()) {
                        choiceIndex = charCounts[npcCount - 1] / 8;
                        choiceCount = charCounts[npcCount - 1] % 8;
                        if (choiceIndex > 4 && choiceCount == 0) {
                            if (blinkCounter < 7) {
                                blinkCounter++;
                                frameCounter = 0;
                                graphics.drawImage(bufferImage, 0, 0, 20);
                                return;
                            }
                            blinkCounter = 0;
                            this.linePage++;
                        }
                        graphics1.setColor(0);
                        graphics1.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        if (storyImage != null) {
                            graphics1.drawImage(storyImage, (BaseCanvas.screenWidth - storyImage.getWidth()) / 2, 0, 20);
                        }
                        graphics1.setColor(colorText);
                        // Text is clipped to the area below y = 90, under the story image.
                        graphics1.setClip(0, 90, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 90);
                        graphics1.clipRect(0, 90, BaseCanvas.screenWidth, BaseCanvas.screenHeight - 90);
                        choiceIndex = charCounts[npcCount - 1] / 8;
                        choiceCount = charCounts[npcCount - 1] % 8;
                        if (choiceIndex >= 0 && choiceCount >= 0) {
                            // Full lines from linePage up to the line before the cursor are drawn
                            // as 8-character slices. The cursor line is then drawn through column
                            // choiceCount inclusive, which is why substring ends at + 1.
                            for (int line = linePage; line <= choiceIndex - 1; line++) {
                                drawOutlinedText(graphics1, choiceTexts[npcCount - 1].substring(line * 8, line * 8 + 8), 20, 90 + (line - linePage) * 18, colorFill, colorBack);
                            }
                            drawOutlinedText(graphics1, choiceTexts[npcCount - 1].substring(choiceIndex * 8, choiceIndex * 8 + choiceCount + 1), 20, 90 + (choiceIndex - linePage) * 18, colorFill, colorBack);
                        }
                        frameCounter = 0;
                        // One more character is revealed on each painted frame.
                        charCounts[npcCount - 1]++;
                    }
                    if (bufferImage != null) {
                        graphics.drawImage(bufferImage, 0, 0, 20);
                        // While text remains, the cursor line is also drawn into the buffer after
                        // it has been copied, so the change shows on the next frame.
                        if (npcCount <= choiceTexts.length && charCounts[npcCount - 1] < choiceTexts[npcCount - 1].length() - 1) {
                            for (int i1 = 0; i1 < 2; i1++) {
                                if (i1 == 1) {
                                    int start = 0;
                                    if (choiceIndex > 0) {
                                        start = choiceIndex * 8;
                                    }
                                    drawOutlinedText(graphics1, choiceTexts[npcCount - 1].substring(start, choiceIndex * 8 + choiceCount + 1), 20, 90 + (choiceIndex - linePage) * 18, colorFill, colorBack);
                                }
                            }
                        }
                    }
                    if (charCounts[npcCount - 1] >= choiceTexts[npcCount - 1].length()) {
                        endTimer++;
                        if (endTimer >= 20 * npcCount) {
                            // fade the screen to white
                            if (activeSkill > -10 && activeSkill < 0) {
                                activeSkill = -1;
                            } else {
                                activeSkill += 8;
                            }
                            BaseCanvas.fillArgbRect(graphics, activeSkill << 24 | 16777215, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight, false);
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
                if (storyImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                    graphics.drawImage(storyImage, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 3);
                    return;
                }
                break;
            case 101:
                // Every line is centred using the width of one character of the current line, as
                // if all characters were that wide.
                int charWidth = BaseCanvas.font.charWidth(dialogLines[frameCounter2].charAt(0));
                int i1 = frameCounter % 3;
                graphics.drawImage(titleBackground, 0, 0, 20);
                graphics.drawImage(titleFrame, BaseCanvas.screenWidth - titleFrame.getWidth() >> 1, BaseCanvas.screenHeight - titleFrame.getHeight() - 9, 20);
                graphics.drawImage(titleArrows[cameraX3], (BaseCanvas.screenWidth - titleFrame.getWidth() >> 1) - titleArrows[frameCounter % 2].getWidth(), BaseCanvas.screenHeight - titleFrame.getHeight() - 10, 20);
                graphics.drawImage(titleArrows[cameraX3], BaseCanvas.screenWidth - titleFrame.getWidth() + titleArrows[frameCounter % 2].getWidth() + 5, BaseCanvas.screenHeight - titleFrame.getHeight() - 10, 20);
                // Text is clipped to the inside of the title frame; cameraY2 and cursorX2 shift
                // all three lines vertically.
                graphics.setClip(BaseCanvas.screenWidth - dialogLines[frameCounter2].length() * charWidth >> 1, BaseCanvas.screenHeight - titleFrame.getHeight() - 10 + 3, titleFrame.getWidth(), titleFrame.getHeight() - 6);
                graphics.clipRect(BaseCanvas.screenWidth - dialogLines[frameCounter2].length() * charWidth >> 1, BaseCanvas.screenHeight - titleFrame.getHeight() - 10 + 3, titleFrame.getWidth(), titleFrame.getHeight() - 6);
                drawOutlinedText(graphics, dialogLines[frameCounter2], BaseCanvas.screenWidth - dialogLines[frameCounter2].length() * charWidth >> 1, BaseCanvas.screenHeight - 10 - cameraY2 - cursorX2, 0, 16704405);
                drawOutlinedText(graphics, dialogLines[cameraX2], BaseCanvas.screenWidth - dialogLines[cameraX2].length() * charWidth >> 1, BaseCanvas.screenHeight - titleFrame.getHeight() - 10 + 3 - cameraY2 - cursorX2, 0, 16704405);
                drawOutlinedText(graphics, dialogLines[cameraX2], BaseCanvas.screenWidth - dialogLines[cameraX2].length() * charWidth >> 1, BaseCanvas.screenHeight + titleFrame.getHeight() - 10 - 3 - cameraY2 - cursorX2, 0, 16704405);
                // frameCounter % 3 is always below 3, so this branch always restores the full clip
                // and returns.
                if (i1 < 3) {
                    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    graphics.clipRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    return;
                }
                break;
            case 102:
                graphics.drawImage(menuBackground, 0, 0, 20);
                optionMenu.draw(graphics);
                return;
            case 103:
                graphics.setColor(colorFill);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.setColor(colorAccent);
                if (menuFinal != null) {
                    menuFinal.draw(graphics);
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
        int found = 0;
        ObjectList scan = activeObjects;
        if (list == 0) {
            scan = actorListAlt;
        }

        for (int k = 0; k < scan.size; ++k) {
            if (id == ((CharacterSprite) scan.get(k)).id) {
                return k;
            }
        }
        return -1;
    }

    /**
     * For the first actor in activeObjects whose name equals name, returns its kind when index is
     * 0 or its id when index is 1. Any other index never returns a match and ends in -1.
     */
    public final int findActorValue(String name, int index) {
        int found = 0;

        for (int k = 0; k < activeObjects.size; ++k) {
            if (name.compareTo(((CharacterSprite) activeObjects.get(k)).name) == 0) {
                if (index == 0) {
                    return ((CharacterSprite) activeObjects.get(k)).kind;
                }

                if (index == 1) {
                    return ((CharacterSprite) activeObjects.get(k)).id;
                }
            }
        }

        return -1;
    }

    public final void updateHover(int key) {
        int pad = 0;
        // Keys 2 and 3 move the probe point 4 px left and up from the centre of the hitbox.
        if (key == 3 || key == 2) {
            pad = 4;
        }

        // The tile is looked up at the centre of the active actor's hitbox, in map coordinates.
        int tileIdx = tileIndexAt(
                actors[activeActor].mapX + actors[activeActor].hitOffsetX + (actors[activeActor].hitWidth >> 1) - pad,
                actors[activeActor].mapY + actors[activeActor].hitOffsetY + (actors[activeActor].hitHeight >> 1) - pad
        );
        int scriptIdx;
        // entering a new tile that has a script attached loads that script
        if ((scriptIdx = findScriptIndex(tileIdx)) != -1 && damageTaken != tileIdx && gameState == 5) {
            loadScriptFile(dictionaryMain, "/" + itemNames2[scriptIdx]);
            gameState = 3;
        }

        // Recorded after the check, so the next call compares against this tile.
        damageTaken = tileIdx;
        // The move happens after the tile test, so a script is chosen by where the actor stood
        // before this step.
        advanceActor(activeActor, actors[activeActor].direction);
        tickTotal++;
    }

}
