/*
 * Plays one game across tests that JUnit runs in name order on the emulator's single GameScreen,
 * each starting where the last stopped. Floor 0 is cleared by walking each hero onto an exit, and
 * floor 1 the same way. Then the game is saved and the stage jumped to the last one, so clearing
 * it shows the closing story. Finally the title's continue entry lists the floors reached and
 * refuses one above the best, and clearing floor 2 asks for a purchase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 13's save and 3: clearing floors, the last floor, saving, continuing, the paid floor. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FloorTest {
    /**
     * MIDP key code of the star key, which hands control to the other hero.
     */
    static final int STAR = 42;

    @Test
    public void a_bothHeroesOnTheExitsLoadTheNextFloor() {
        Emulator.newGame();
        MapTest.walk(Emulator.RIGHT, 1);
        MapTest.walk(Emulator.DOWN, 10);
        MapTest.walk(Emulator.RIGHT, 14);
        assertTrue("on the exit", GameScreen.actors[0].atExit);
        // The star press switches heroes and starts a pan; waiting for game state 5 lets the pan
        // end before hero 1 is walked to its exit.
        Emulator.press(STAR);
        Emulator.waitFor("the pan", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        MapTest.walk(Emulator.RIGHT, 1);
        MapTest.walk(Emulator.DOWN, 11);
        MapTest.walk(Emulator.RIGHT, 13);
        MapTest.walk(Emulator.UP, 1);
        // Floor 1 is loaded only once both heroes stand on exits; its map is 12 columns wide.
        waitForFloor(1);
        assertEquals(12, MapTest.screen().mapCols);
    }

    @Test
    public void b_theNextFloorToo() {
        clearSmallFloor();
        waitForFloor(2);
    }

    @Test
    public void c_savedGameAndTheLastFloorEndsTheGame() throws Exception {
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(18, GameScreen.screenState);
        Emulator.waitFor("the system menu", () -> MapTest.screen().systemMenu.openAnim > 3);
        Emulator.press(Emulator.FIRE);
        assertEquals("游戏已保存", Emulator.message());
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("S1", false);
        // Record 1 of store S1 starts with the saved floor, 2, since floors 0 and 1 have been
        // cleared.
        assertEquals(2, new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        Emulator.closeText();
        // Jumping the stage to the last one makes clearing this floor's exits end the game.
        MapTest.screen().stage = MapTest.screen().lastStage;
        clearSmallFloor();
        Emulator.waitFor("the closing story", () -> GameScreen.screenState == 26);
        assertEquals("/gameComplete.s", GameScreen.currentScriptName);
        // Waits for the title again so the next test starts there.
        Emulator.start();
    }

    @Test
    public void d_continueListsTheFloorsReachedAndThePaidFloorAsksToBeBought() {
        GameScreen screen = MapTest.screen();
        assertEquals("旧的回忆", screen.menuLabels[1]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, GameScreen.screenState);
        // Cells 0 to 2 name the floors reached so far; cell 3, not reached, is shown as empty.
        assertEquals("第三层", screen.floorMenu.cellLabels[2]);
        assertEquals("空", screen.floorMenu.cellLabels[3]);
        Emulator.waitFor("the list", () -> screen.floorMenu.openAnim > 3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // DOWN then RIGHT lands on a cell past floor 2, which is refused and leaves the list open;
        // LEFT goes back to a reachable cell, and choosing it loads floor 2.
        assertEquals("a floor above the best one is refused", 103, GameScreen.screenState);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        waitForFloor(2);
        clearSmallFloor();
        Emulator.waitFor("the purchase form", () -> MainMidlet.display.getCurrent() instanceof Form);
        Form form = (Form) MainMidlet.display.getCurrent();
        assertEquals("关卡购买", form.getTitle());
        screen.commandAction(screen.closeCommand, form);
        Emulator.waitFor("the title", () -> GameScreen.screenState == 101);
    }

    /** Floors 1 to 3 put the exits right below the heroes. */
    static void clearSmallFloor() {
        Emulator.step(Emulator.DOWN);
        Emulator.press(STAR);
        Emulator.waitFor("the pan", () -> GameScreen.screenState == 11 && GameScreen.gameState == 5);
        Emulator.step(Emulator.DOWN);
    }

    static void waitForFloor(int stage) {
        // Floor N runs the script /N.s, e.g. /2.s for waitForFloor(2); the wait also needs the map
        // state and play resumed.
        Emulator.waitFor("floor " + stage, () -> MapTest.screen().stage == stage && GameScreen.screenState == 11
                && ("/" + stage + ".s").equals(GameScreen.currentScriptName) && GameScreen.gameState == 5);
    }
}
