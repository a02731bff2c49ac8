/*
 * Stores level 1 as won, then opens Select level and checks that it lists two entries, ending at
 * Level 2. It then checks that the menu key returns to the main menu with item 2 selected, and
 * that choosing the second entry loads level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SelectLevelTest {

    @Test
    public void selectLevelListsTheLevelAfterTheHighestWonAndStartsTheOneChosen() {
        Harness.start(false);
        Menu menu = Harness.menu(0);
        // level 1 won, as checkLevelEnd stores it
        GameData.loadSettings();
        GameData.maxLevel = 1;
        GameData.saveSettings();
        Harness.select(2);
        Harness.menu(5);
        assertEquals(2, menu.menuItems.length);
        assertEquals("Level 2", menu.menuItems[1]);
        // '#' goes back to the main menu on Select level
        Harness.press(Harness.MENU);
        assertEquals(2, Harness.menu(0).selectedIndex);
        Harness.press(Harness.FIRE);
        Harness.menu(5);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        GameCanvas canvas = Harness.play(2);
        assertEquals(2, canvas.loadedLevel);
    }
}
