import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator, headless, once per test JVM, and drives it by keys.
 */
final class Emulator {
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 20, SOFT_LEFT = 22, SOFT_RIGHT = 21;
    private static boolean started;

    static GameScreen start() {
        if (!started) {
            started = true;
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader",
                    "system", "--device", "org/microemu/device/default/game.xml", "MainMidlet"})).start();
        }
        waitFor("the title", () -> GameScreen.screenState == 101 && !GameScreen.inputLocked);
        return MainMidlet.screen;
    }

    /** Starts a new game from the title and waits for play on the first floor. */
    static GameScreen newGame() {
        start();
        press(FIRE);
        waitFor("the first floor", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        return MainMidlet.screen;
    }

    static CharacterSprite hero() {
        return GameScreen.actors[GameScreen.activeActor];
    }

    /** The map tile under a sprite's footprint, as {column, row}. */
    static int[] tile(CharacterSprite sprite) {
        return new int[] {(sprite.drawX + sprite.footprintX + sprite.footprintWidth / 2) / 16,
                (sprite.drawY + sprite.footprintY + sprite.footprintHeight / 2) / 16};
    }

    /** Presses a key on the map and waits until the active hero stands still again. */
    static void step(int key) {
        waitFor("the hero to stand", () -> hero().animState == 0);
        press(key);
        sleep(100);
        waitFor("the hero to stop", () -> hero().animState == 0 || GameScreen.screenState != 11);
    }

    /** Presses the action key until the text shown now (state 12 or 14) is closed. */
    static void closeText() {
        int shown = GameScreen.screenState;
        Object text = shown == 12 ? (Object) GameScreen.cutsceneLines : GameScreen.messageLines;
        for (int i = 0; i < 20 && GameScreen.screenState == shown
                && text == (shown == 12 ? (Object) GameScreen.cutsceneLines : GameScreen.messageLines); i++) {
            press(FIRE);
            sleep(100);
        }
    }

    static String message() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.messageLines.length; i++) {
            text.append(GameScreen.messageLines[i]);
        }
        return text.toString();
    }

    static void press(int key) {
        MainMidlet.screen.keyPressed(key);
        MainMidlet.screen.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.screenState + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
