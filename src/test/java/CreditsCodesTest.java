/*
 * Plays key sequences on the credits screen of the running game and checks that level-select mode
 * takes effect at once, while free movement and invincibility apply only once the game thread
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreditsCodesTest {

    @Test
    public void codesInTheCreditsSetLevelSelectFreeMoveAndInvincibility() {
        GameCanvas canvas = Harness.start(false);
        Menu menu = Harness.menu(0);
        // Item 5 opens the credits; 55, 49 and 56 are the MIDP keypad codes for 7, 1 and 8, and
        // Harness.MENU is '#'.
        Harness.select(5);
        Harness.waitFor("credits", () -> menu.helpActive);
        // a digit without '#' first, or '#' then another digit, does nothing
        Harness.press(55);
        Harness.press(Harness.MENU);
        Harness.press(49);
        Harness.press(56);
        assertFalse(menu.freeMoveChosen || menu.invincibleChosen || Menu.levelSelectMode);
        Harness.press(Harness.MENU);
        // '#' then 2, the code Harness.UP uses, turns level-select mode on.
        Harness.press(Harness.UP);
        assertTrue(Menu.levelSelectMode);
        Harness.press(Harness.MENU);
        Harness.press(55);
        Harness.press(Harness.MENU);
        Harness.press(Harness.DOWN);
        // free movement and invincibility wait for the menu to close
        assertFalse(GameCanvas.freeMove || GameCanvas.invincible);
        Harness.press(Harness.FIRE);
        // level-select mode lists every level, and New game opens the level chooser
        Harness.select(2);
        Harness.menu(5);
        assertEquals(GameCanvas.lastLevel, menu.menuItems.length);
        Harness.press(Harness.MENU);
        Harness.select(0);
        // The level chooser starts at level 1; DOWN raises it by one, UP lowers it.
        Harness.menu(4);
        assertEquals(1, GameData.level);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        assertEquals(3, GameData.level);
        Harness.press(Harness.UP);
        assertEquals(2, GameData.level);
        Harness.press(Harness.MENU);
        Harness.menu(0);
        // -7 is the right soft key, which here ends the game thread.
        Harness.press(-7);
        Harness.waitFor("the game thread to end", () -> !canvas.thread.isAlive());
        assertTrue(GameCanvas.freeMove);
        assertTrue(GameCanvas.invincible);
    }
}
