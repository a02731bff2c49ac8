import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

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
        // the music started with the menu; switching sound off stops it, and on starts it again
        assertTrue(GameData.soundEnabled);
        assertEquals(Player.STARTED, Sound.player.getState());
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        assertFalse(GameData.soundEnabled);
        assertEquals(Player.PREFETCHED, Sound.player.getState());
        Harness.press(Harness.FIRE);
        assertTrue(GameData.soundEnabled);
        assertEquals(Player.STARTED, Sound.player.getState());
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // Back reopens the main menu on Settings
        assertEquals(3, Harness.menu(0).selectedIndex);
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
}
