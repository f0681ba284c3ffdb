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
        waitFor("the title", () -> GameScreen.screenState == 101);
        return MainMidlet.screen;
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
