import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 5: 退出游戏 destroys the MIDlet; the emulator then shows its own launcher. */
public class ExitTest {
    @Test
    public void exitEntryDestroysTheMidlet() {
        Emulator.start();
        Thread keys = new Thread(() -> {
            Emulator.press(Emulator.UP);
            Emulator.press(Emulator.FIRE);
        });
        keys.setDaemon(true);
        keys.start();
        Emulator.waitFor("the MIDlet's end", () -> MainMidlet.instance == null);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    }
}
