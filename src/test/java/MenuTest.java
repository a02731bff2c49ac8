import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main-menu jobs that keep to the menu. Each test starts and ends on the main menu.
 */
public class MenuTest {
    static Menu menu;

    @BeforeClass
    public static void startGame() {
        Harness.start(false);
        menu = Harness.menu(0);
    }

    @Test
    public void settingsSwitchSoundAndVibrationAndGoBack() {
        Harness.select(3);
        Harness.menu(2);
        assertEquals(3, menu.menuItems.length);
        boolean vibration = GameData.vibrationEnabled;
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(!vibration, GameData.vibrationEnabled);
        GameData.vibrationEnabled = vibration;
        // the switch was stored
        GameData.load();
        assertEquals(!vibration, GameData.vibrationEnabled);
        boolean sound = GameData.soundEnabled;
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        assertEquals(!sound, GameData.soundEnabled);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.menu(0);
    }

    @Test
    public void helpAndCreditsShowTheirTextScrollAndClose() {
        Harness.select(4);
        Harness.waitFor("help", () -> menu.helpActive);
        assertEquals("Help", menu.helpLines[0]);
        assertEquals(1, menu.scrollOffset);
        Harness.press(Harness.DOWN);
        assertEquals(2, menu.scrollOffset);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        assertEquals(1, menu.scrollOffset);
        Harness.press(Harness.FIRE);
        assertFalse(menu.helpActive);
        Harness.select(5);
        Harness.waitFor("credits", () -> menu.helpActive);
        assertEquals("Credits", menu.helpLines[0]);
        // '#' alone does not close the credits; the right soft key does
        Harness.press(Harness.MENU);
        assertTrue(menu.helpActive);
        Harness.press(-7);
        assertFalse(menu.helpActive);
        Harness.menu(0);
    }

    @Test
    public void selectLevelListsTheUnlockedLevels() {
        GameData.level = 0;
        Harness.select(2);
        Harness.menu(5);
        assertEquals(GameData.unlockedLevels, menu.menuItems.length);
        assertEquals("Level 1", menu.menuItems[0]);
        Harness.press(Harness.MENU);
        Harness.menu(0);
    }
}
