import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 18: the rules of the script engine that every floor script rests on. */
public class ScriptTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() {
        screen = Emulator.start();
    }

    @Test
    public void argumentsFollowTheCommandCharacterSeparatedByCommas() {
        assertEquals("3", screen.getArg("<3,u", 1));
        assertEquals("u", screen.getArg("<3,u", 2));
        screen.executeCommand("8gs=4");
        assertEquals("a variable's name stands for its value", 4, screen.getIntArg("B7,gs", 2));
        assertEquals(0, screen.getIntArg("B7,x", 2));
        assertTrue(screen.getBoolArg("C1,TRUE", 2));
        assertFalse(screen.getBoolArg("C1,yes", 2));
        assertEquals(3, screen.parseDirection("u"));
        assertEquals(1, screen.parseDirection("d"));
        assertEquals(2, screen.parseDirection("l"));
        assertEquals(4, screen.parseDirection("r"));
    }

    @Test
    public void scriptTextIsReadWithoutItsByteOrderMark() {
        assertEquals("6/0.s\r\n", GameScreen.dictionaryFallback.getString("/start.s"));
        assertEquals("", GameScreen.decodeUtf8(new byte[0], 0, 0));
    }

    @Test
    public void assignmentsComputeFromVariablesAndNumbers() {
        screen.executeCommand("8s=7");
        screen.executeCommand("8gs=s*3");
        assertEquals(21, screen.getVariableValue("gs"));
        screen.executeCommand("8gs=gs-1");
        assertEquals(20, screen.getVariableValue("gs"));
        screen.executeCommand("8gs=s%4");
        assertEquals(3, screen.getVariableValue("gs"));
        screen.executeCommand("8gs=s/0");
        assertEquals("division by zero gives 0", 0, screen.getVariableValue("gs"));
        screen.executeCommand("8gs=s");
        assertEquals(7, screen.getVariableValue("GS"));
    }

    @Test
    public void conditionsCompareAndJoinWithAndOrOr() {
        screen.executeCommand("8s=7");
        screen.executeCommand("8gs=3");
        assertTrue(screen.evaluateCondition("s>gs"));
        assertTrue(screen.evaluateCondition("s]7"));
        assertFalse(screen.evaluateCondition("s[6"));
        assertFalse(screen.evaluateCondition("s!7"));
        assertTrue(screen.evaluateCondition("s=7 && gs=3"));
        assertFalse(screen.evaluateCondition("s=7 && gs=4"));
        assertTrue(screen.evaluateCondition("s=1 || gs=3"));
        assertFalse(screen.evaluateCondition("s=1 || gs=4"));
    }
}
