import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 11, 12, 13 and 15: the title's texts, the game and system menus, purchases, settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int KEY_9 = 57, POUND = 35;

    @Test
    public void a_helpAndAboutScrollInTheirMenuAndGoBack() {
        GameScreen screen = Emulator.start();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(102, GameScreen.screenState);
        assertTrue(String.join("", screen.helpTextMenu.cellLabels).contains("按键说明"));
        Emulator.waitFor("the text to scroll", () -> screen.helpTextMenu.firstRow > 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(101, GameScreen.screenState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(String.join("", screen.helpTextMenu.cellLabels).contains("版本号"));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(101, GameScreen.screenState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
    }

    @Test
    public void b_gameMenuReturnsOrOpensItsPurchaseFormsWhichGrantNothing() {
        GameScreen screen = Emulator.newGame();
        openGameMenu();
        assertEquals("回到游戏,查看功略,购买药剂,降低难度", String.join(",", screen.gameMenu.cellLabels));
        Emulator.press(Emulator.FIRE);
        assertEquals(11, GameScreen.screenState);
        openGameMenu();
        choose(screen.gameMenu, 1);
        Form form = form("查看功略");
        screen.commandAction(screen.strategyConfirmCommand, form);
        assertEquals("the SMS is not sent, so no guide is bought", 0, screen.flagBytes[2]);
        backOnTheMap();
        openGameMenu();
        choose(screen.gameMenu, 2);
        form = form("增加药品");
        screen.commandAction(screen.healConfirmCommand, form);
        assertEquals(1, screen.level);
        Emulator.waitFor("the game menu again", () -> MainMidlet.display.getCurrent() == screen);
        assertEquals(77, GameScreen.screenState);
        Emulator.press(Emulator.SOFT_RIGHT);
        backOnTheMap();
        openGameMenu();
        choose(screen.gameMenu, 3);
        form = form("降低难度");
        screen.commandAction(screen.returnCommand, form);
        backOnTheMap();
    }

    @Test
    public void c_nineAndPoundOpenTheGuideOrItsPurchase() {
        GameScreen screen = MainMidlet.screen;
        Emulator.press(KEY_9);
        screen.commandAction(screen.returnCommand, form("查看功略"));
        backOnTheMap();
        Emulator.press(POUND);
        screen.commandAction(screen.returnCommand, form("增加药品"));
        backOnTheMap();
        screen.flagBytes[2] = 1;
        Emulator.press(KEY_9);
        Form guide = form("功略");
        assertEquals(GameScreen.stageGuides[0], ((StringItem) guide.get(0)).getText());
        screen.commandAction(screen.applyCommand, guide);
        backOnTheMap();
    }

    @Test
    public void d_settingsSwitchTheMusicAndTheConnection() throws Exception {
        GameScreen screen = MainMidlet.screen;
        openSystemMenu();
        choose(screen.systemMenu, 3);
        assertEquals(75, GameScreen.screenState);
        assertEquals("音效：开", screen.settingsMenu.cellLabels[0]);
        Emulator.waitFor("the settings", () -> screen.settingsMenu.openAnim > 3);
        Emulator.press(Emulator.FIRE);
        assertEquals("音效：关", screen.settingsMenu.cellLabels[0]);
        assertTrue(GameScreen.musicPlayer.player.getState() != javax.microedition.media.Player.STARTED);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ST", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Emulator.press(Emulator.FIRE);
        assertEquals("音效：开", screen.settingsMenu.cellLabels[0]);
        assertEquals(javax.microedition.media.Player.STARTED, GameScreen.musicPlayer.player.getState());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("已经使用CNWAP连接", Emulator.message());
        assertEquals("http://10.0.0.172:80/app/RC?", GameScreen.serverUrl);
        Emulator.closeText();
        openSystemMenu();
        choose(screen.systemMenu, 3);
        Emulator.waitFor("the settings", () -> screen.settingsMenu.openAnim > 3);
        choose(screen.settingsMenu, 2);
        assertEquals("已经使用CNNET连接", Emulator.message());
        assertEquals("http://www.game-server.example:8080/app/RC?", GameScreen.serverUrl);
        Emulator.closeText();
    }

    @Test
    public void e_systemMenuRestartsTheFloorAndGoesBackToTheTitle() {
        GameScreen screen = MainMidlet.screen;
        Emulator.step(Emulator.DOWN);
        openSystemMenu();
        choose(screen.systemMenu, 1);
        Emulator.waitFor("the floor again", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        assertEquals(3, Emulator.tile(GameScreen.actors[0])[1]);
        openSystemMenu();
        choose(screen.systemMenu, 4);
        Emulator.waitFor("the title", () -> GameScreen.screenState == 101);
        Emulator.newGame();
        assertEquals(14, GameScreen.activeObjects.size);
        assertEquals(0, GameScreen.activeActor);
    }

    static void openGameMenu() {
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(77, GameScreen.screenState);
        Emulator.waitFor("the game menu", () -> MainMidlet.screen.gameMenu.openAnim > 3);
    }

    static void openSystemMenu() {
        Emulator.waitFor("play", () -> GameScreen.screenState == 11);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(18, GameScreen.screenState);
        Emulator.waitFor("the system menu", () -> MainMidlet.screen.systemMenu.openAnim > 3);
    }

    static void choose(GridMenu menu, int entry) {
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    static Form form(String title) {
        Emulator.waitFor(title, () -> MainMidlet.display.getCurrent() instanceof Form);
        // the canvas is told it is hidden after the form becomes current; a user is slower than that
        Emulator.waitFor("the map to be hidden", () -> !MainMidlet.screen.onScreen);
        Emulator.sleep(200);
        Form form = (Form) MainMidlet.display.getCurrent();
        assertEquals(title, form.getTitle());
        return form;
    }

    static void backOnTheMap() {
        Emulator.waitFor("the map", () -> MainMidlet.display.getCurrent() == MainMidlet.screen
                && GameScreen.screenState == 11 && GameScreen.gameState == 5);
    }
}
