import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startShowsTheTitleWhoseEntriesCycle() {
        GameScreen screen = Emulator.start();
        assertArrayEquals(new String[] {"新的历程", "没有记录", "游戏帮助", "关于游戏", "退出游戏"}, screen.menuLabels);
        assertEquals(0, screen.titleSelection);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.titleSelection);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(4, screen.titleSelection);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, screen.titleSelection);
    }
}
