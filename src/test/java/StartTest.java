/*
 * Starts a fresh game and answers the opening sound question with its second item. It then
 * dismisses the intro and checks cursor movement in the seven-item main menu, ending with the last
 * item, which stops the game thread and sets exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheSoundQuestionThenTheMainMenuAndExits() {
        GameCanvas canvas = Harness.start(true);
        Menu menu = Harness.menu(3);
        // The sound question has two answers; down then fire picks the second, which turns sound
        // off.
        assertEquals(2, menu.menuItems.length);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // sound off was chosen; the intro shows over the main menu until fire
        Harness.waitFor("the intro", () -> menu.helpActive && menu.menuState == 2);
        assertFalse(GameData.soundEnabled);
        Harness.press(Harness.FIRE);
        Harness.menu(0);
        assertEquals(7, menu.menuItems.length);
        assertEquals(0, menu.selectedIndex);
        // without progress, item 1 is stepped over both ways, and the ends wrap
        Harness.press(Harness.DOWN);
        assertEquals(2, menu.selectedIndex);
        Harness.press(Harness.UP);
        assertEquals(0, menu.selectedIndex);
        Harness.press(Harness.UP);
        assertEquals(6, menu.selectedIndex);
        // Down from 6 wraps to 0, and up then goes back to 6, the last item, which fire chooses.
        Harness.press(Harness.DOWN);
        assertEquals(0, menu.selectedIndex);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the game thread to end", () -> !canvas.thread.isAlive());
        assertTrue(canvas.exiting);
    }
}
