/*
 * Plays one game on floor 0 through tests that JUnit runs in name order, each starting from the
 * heroes, camera, items and screen state the previous one left. Moves are made with Emulator.step,
 * one tile per key, and checked by the tile under each hero's footprint. The expected positions
 * therefore follow from the floor's layout of walls, the map edge, a crystal, the old man, a sign,
 * a loose tile, a box, a tutor and spikes. The later tests reach into GameScreen fields directly
 * to grant a skill, set the potion count or read the slide events, and the last one leaves the
 * game for the title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 and 6 to 8 on the first floor, one game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * MIDP key codes of the digit keys 1, 3, 5 and 7: skills on 1 and 3, the action key on 5, the
     * potion on 7.
     */
    static final int KEY_1 = 49, KEY_3 = 51, KEY_5 = 53, KEY_7 = 55;

    @Test
    public void a_newGameTypesTheStoryThenPlaysTheFirstFloor() {
        GameScreen screen = Emulator.start();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story", () -> GameScreen.screenState == 10 && screen.storyPages != null);
        assertEquals("两位少年来到了高塔脚下。", screen.storyPages[0]);
        Emulator.waitFor("the first floor", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        assertEquals("/0.s", GameScreen.currentScriptName);
        // Tiles are 16 pixels: Emulator.tile takes the footprint centre, so column 2 means that
        // centre's x is 32 to 47.
        assertArrayEquals(new int[] {2, 3}, Emulator.tile(GameScreen.actors[0]));
        assertArrayEquals(new int[] {4, 3}, Emulator.tile(GameScreen.actors[1]));
        assertEquals(14, GameScreen.activeObjects.size);
        assertEquals(javax.microedition.media.Player.STARTED, GameScreen.musicPlayer.player.getState());
    }

    @Test
    public void b_walkingStopsAtWallsSpritesAndTheEdgeAndScrolls() {
        Emulator.step(Emulator.UP);
        assertArrayEquals(new int[] {2, 2}, Emulator.tile(Emulator.hero()));
        Emulator.step(Emulator.UP);
        // Going up from (2,2) is blocked, so the hero stays put.
        assertArrayEquals("the wall above", new int[] {2, 2}, Emulator.tile(Emulator.hero()));
        Emulator.step(Emulator.DOWN);
        Emulator.step(Emulator.LEFT);
        assertArrayEquals(new int[] {1, 3}, Emulator.tile(Emulator.hero()));
        walk(Emulator.DOWN, 4);
        Emulator.step(Emulator.LEFT);
        // From (1,3), four steps down reach (1,7) and one left reaches (0,7), the left edge.
        assertArrayEquals(new int[] {0, 7}, Emulator.tile(Emulator.hero()));
        Emulator.step(Emulator.LEFT);
        assertArrayEquals("the map's edge", new int[] {0, 7}, Emulator.tile(Emulator.hero()));
        walk(Emulator.RIGHT, 9);
        assertArrayEquals(new int[] {9, 7}, Emulator.tile(Emulator.hero()));
        // A negative camera limit means the view has scrolled right to follow the hero at column
        // 9.
        assertTrue("the view follows", GameScreen.cameraLimitX < 0);
        Emulator.step(Emulator.RIGHT);
        Emulator.step(Emulator.DOWN);
        // Right reaches (10,7); down is then blocked by the crystal at (10,8).
        assertArrayEquals("the crystal below", new int[] {10, 7}, Emulator.tile(Emulator.hero()));
    }

    @Test
    public void c_starPansToTheOtherHeroWhoThenMoves() {
        Emulator.press(42);
        // The active hero switches on the key press itself; the pan only moves the view.
        assertEquals(1, GameScreen.activeActor);
        Emulator.waitFor("the pan", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        // Hero 1 at column 4 is near the left edge, so the view returns to limit 0.
        assertEquals("the view is back at the map's left edge", 0, GameScreen.cameraLimitX);
        Emulator.step(Emulator.DOWN);
        assertArrayEquals(new int[] {4, 4}, Emulator.tile(GameScreen.actors[1]));
        // Stepping back up returns hero 1 to its start, (4,3).
        Emulator.step(Emulator.UP);
        Emulator.press(42);
        assertEquals(0, GameScreen.activeActor);
        Emulator.waitFor("the pan", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
    }

    @Test
    public void d_actionKeyTalksReadsTheSignRunsTheTileAndMovesTheBox() {
        walk(Emulator.LEFT, 3);
        walk(Emulator.UP, 3);
        // From (10,7), three steps left and three up reach (7,4); the action key is pressed after
        // one more step up.
        assertArrayEquals(new int[] {7, 4}, Emulator.tile(Emulator.hero()));
        Emulator.step(Emulator.UP);
        Emulator.press(KEY_5);
        Emulator.waitFor("the old man's words", () -> GameScreen.screenState == 14);
        assertEquals("年轻人，两人都站上出口才能上楼。", Emulator.message());
        Emulator.closeText();
        // His first talk runs a script; waiting for game state 5 lets it end, so the second press
        // starts his second talk.
        Emulator.waitFor("his script's end", () -> GameScreen.gameState == 5);
        Emulator.press(KEY_5);
        Emulator.waitFor("his second words", () -> GameScreen.screenState == 14);
        assertEquals("去吧，别忘了向导师们学习技能。", Emulator.message());
        Emulator.closeText();
        // The second talk ends in a cutscene (state 12) with the heroes' reply.
        Emulator.waitFor("the reply", () -> GameScreen.screenState == 12);
        assertEquals("我们一定会到达塔顶！", GameScreen.cutsceneLines[0]);
        Emulator.closeText();
        assertEquals(11, GameScreen.screenState);

        walk(Emulator.LEFT, 4);
        walk(Emulator.UP, 2);
        Emulator.step(Emulator.LEFT);
        Emulator.step(Emulator.UP);
        // Left 4, up 2 and left 1 lead to (2,2), where up is blocked as in test b; the action key
        // then reads the sign.
        assertArrayEquals(new int[] {2, 2}, Emulator.tile(Emulator.hero()));
        Emulator.press(KEY_5);
        Emulator.waitFor("the sign", () -> GameScreen.screenState == 14);
        assertEquals("石碑：两人都站上出口才能上楼。", Emulator.message());
        Emulator.closeText();

        walk(Emulator.DOWN, 4);
        // Walking down 4 from (2,2) crosses the loose tile, whose message and then the find show
        // while the walk goes on; the hero ends at (2,6) with one item in slot 0.
        Emulator.waitFor("the loose tile", () -> GameScreen.screenState == 14);
        Emulator.closeText();
        Emulator.waitFor("the find", () -> GameScreen.screenState == 14);
        assertEquals("得到：钥匙", Emulator.message());
        assertEquals(1, GameScreen.itemCounts[0]);
        Emulator.closeText();
        Emulator.waitFor("the hero to stop", () -> Emulator.hero().animState == 0);
        assertArrayEquals(new int[] {2, 6}, Emulator.tile(Emulator.hero()));

        CharacterSprite box = screen().findActorAt(4, 0);
        walk(Emulator.RIGHT, 4);
        // Walking right 4 from (2,6) pushes the box ahead to (7,6), one column beyond the hero at
        // (6,6).
        assertArrayEquals("pushed", new int[] {7, 6}, Emulator.tile(box));
        assertArrayEquals(new int[] {6, 6}, Emulator.tile(Emulator.hero()));
        // Holding the action key without releasing it starts a pull (anim state 3); after the
        // release the box is at (6,6) and the hero at (5,6).
        screen().keyPressed(KEY_5);
        Emulator.waitFor("the pull", () -> Emulator.hero().animState == 3);
        screen().keyReleased(KEY_5);
        Emulator.waitFor("the hero to stop", () -> Emulator.hero().animState == 0);
        assertArrayEquals("pulled", new int[] {6, 6}, Emulator.tile(box));
        assertArrayEquals(new int[] {5, 6}, Emulator.tile(Emulator.hero()));
    }

    @Test
    public void e_skillKeyWorksOnlyOnceATutorTaughtIt() {
        Emulator.press(KEY_1);
        // Before the lesson the skill key does nothing, and the animation stays 0.
        assertEquals("not learned yet", 0, Emulator.hero().animState);
        walk(Emulator.UP, 2);
        walk(Emulator.RIGHT, 5);
        Emulator.step(Emulator.UP);
        // Up 2 and right 5 from (5,6) reach (10,4); the step up reaches the tutor, whose lesson
        // sets earthClawLearned.
        Emulator.waitFor("the lesson", () -> GameScreen.screenState == 14);
        assertTrue(screen().earthClawLearned);
        Emulator.closeText();
        walk(Emulator.DOWN, 4);
        CharacterSprite crystal = screen().findActorAt(9, 0);
        assertEquals(3, crystal.direction);
        // Walking down 4 from (10,4) stops at (10,7) because the unbroken crystal (direction 3)
        // blocks (10,8).
        assertArrayEquals(new int[] {10, 7}, Emulator.tile(Emulator.hero()));
        Emulator.press(KEY_1);
        assertEquals(5, Emulator.hero().animState);
        Emulator.waitFor("the skill", () -> Emulator.hero().animState == 0);
        // The skill turns the crystal's direction from 3 to 1, after which (10,8) can be entered.
        assertEquals("the crystal is broken", 1, crystal.direction);
        Emulator.step(Emulator.DOWN);
        assertArrayEquals(new int[] {10, 8}, Emulator.tile(Emulator.hero()));

        // The second skill is set directly instead of through a tutor.
        screen().lightFangLearned = true;
        int[][] fang = new int[1][];
        Emulator.press(KEY_3);
        // The one-slot array carries the event out of the lambda; get(0) gives null until the
        // first slide event is added, so the wait ends on it.
        Emulator.waitFor("the light fang", () -> (fang[0] = (int[]) screen().slideEvents.get(0)) != null);
        assertEquals("it starts at the hero's footprint on the view",
                Emulator.hero().footprintY + GameScreen.cameraLimitY, fang[0][2] - fang[0][4]);
        Emulator.waitFor("the skill", () -> Emulator.hero().animState == 0);
    }

    @Test
    public void f_hidingStopsTheMusicAndOpensTheSystemMenuShowingPlaysIt() {
        javax.microedition.media.Player player = GameScreen.musicPlayer.player;
        // Hiding the canvas stops the music and opens the system menu (state 18); showing it
        // starts the same Player again.
        screen().hideNotify();
        assertEquals(18, GameScreen.screenState);
        assertTrue(player.getState() != javax.microedition.media.Player.STARTED);
        screen().showNotify();
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
        Emulator.waitFor("the menu to open", () -> screen().systemMenu.openAnim > 3);
        // The right soft key closes the open menu back to the map.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(11, GameScreen.screenState);
    }

    @Test
    public void g_potionRestoresHealthOnlyWhenThereIsOneAndHealthIsLow() throws Exception {
        // level holds the potion count here, one at the start.
        assertEquals(1, screen().level);
        Emulator.press(KEY_7);
        assertEquals("当前主角的血是满的，不需要使用生命药剂！", Emulator.message());
        Emulator.closeText();
        walk(Emulator.DOWN, 3);
        walk(Emulator.RIGHT, 2);
        // Three down and two right from (10,8) cross the spikes and health drops to 3; the potion
        // later brings it back to 5.
        assertEquals("the spikes hurt", 3, Emulator.hero().health);
        Emulator.step(Emulator.LEFT);
        Emulator.press(KEY_7);
        assertEquals("您使用了生命药剂恢复了当前主角的生命。按#键可购买更多！", Emulator.message());
        assertEquals(5, Emulator.hero().health);
        assertEquals(0, screen().level);
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("YL", false);
        // The count is saved at once: byte 0 of record 1 in store YL is 0.
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Emulator.closeText();
        Emulator.press(KEY_7);
        assertEquals("您没有生命药剂了，请按#键购买！", Emulator.message());
        Emulator.closeText();
    }

    @Test
    public void h_healthAtZeroOpensTheFailureDialogWhoseEntriesWork() {
        // Walking right over the spikes again brings health to 0 and the failure dialog, state 76.
        walk(Emulator.RIGHT, 3);
        Emulator.waitFor("the failure dialog", () -> GameScreen.screenState == 76);
        assertArrayEquals(new String[] {"重新本关", "人物复活", "降低难度", "查看功略", "退出游戏"}, GameScreen.dialogOptions);
        choose(1);
        Emulator.waitFor("a form", () -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) MainMidlet.display.getCurrent();
        // With no potion left, the revive entry opens its purchase form; returnCommand goes back
        // to the dialog.
        assertEquals("no potion: the revive is offered for sale", "人物复活", form.getTitle());
        screen().commandAction(screen().returnCommand, form);
        Emulator.waitFor("the dialog again", () -> GameScreen.screenState == 76);
        // Setting level to 3 before the restart shows that the restart reads the count back from
        // YL, where it is 0.
        screen().level = 3;
        choose(0);
        assertEquals("/0.s", GameScreen.currentScriptName);
        Emulator.waitFor("the floor's map and the potions read back from YL", () -> screen().level == 0);
        Emulator.waitFor("the dialog again", () -> GameScreen.screenState == 76);
        choose(4);
        // Entry 4 leaves for the title, state 101.
        assertEquals(101, GameScreen.screenState);
    }

    /** Picks an entry of the dialog's option menu. */
    static void choose(int entry) {
        // Entry 0 is FIRE alone; e.g. entry 4 presses DOWN four times before FIRE.
        Emulator.waitFor("the options", () -> screen().confirmMenu != null && screen().confirmMenu.openAnim > 3);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    static GameScreen screen() {
        return MainMidlet.screen;
    }

    static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            Emulator.step(key);
        }
    }
}
