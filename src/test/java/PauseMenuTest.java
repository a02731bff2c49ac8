/*
 * Drives the pause menu of one running level-1 game with key presses through Harness. JUnit runs
 * the tests in name order, so each test starts from the state the one before it left. test1 checks
 * how the cursor moves, toggles talk and sound, and continues. test2 restarts the level, test3
 * leaves for the main menu and continues from there, and test4 quits and reads back what was
 * saved. The canvas is set once in startLevel and shared by every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu on level 1, in order on one running game: each test starts in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /**
     * Set once by startLevel; test3 reloads level 1 without replacing it, so later tests keep
     * reading this same canvas.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startLevel() {
        Harness.start(false);
        canvas = Harness.newGame();
    }

    /**
     * Opens the menu, then presses down until the wanted item is selected, wrapping past the end
     * as test1 shows, and confirms it with fire; callers pass 4, 5 or 6.
     */
    private static void choose(int item) {
        Harness.press(Harness.MENU);
        assertTrue(canvas.menuOpen);
        while (canvas.menuSelection != item) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    @Test
    public void test1StepsOverGraphicsSwitchesSoundAndTalkAndContinues() {
        // Opening the menu must also stop play, which is checked before any item is chosen.
        Harness.press(Harness.MENU);
        assertTrue(canvas.menuOpen);
        assertFalse(canvas.playing);
        // Continue, Sound, Talk, Restart, Main menu, Quit
        int[] order = {1, 2, 4, 5, 6, 0};
        for (int i = 0; i < order.length; i++) {
            Harness.press(Harness.DOWN);
            assertEquals(order[i], canvas.menuSelection);
        }
        // Up from item 0 wraps to 6, then 6 to 5 to 4 to 2, so item 3 is stepped over going up as
        // well as down.
        Harness.press(Harness.UP);
        assertEquals(6, canvas.menuSelection);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        assertEquals(2, canvas.menuSelection);
        // The old value is read first, so the check holds whatever talk setting earlier runs left.
        boolean talk = GameData.talkEnabled;
        Harness.press(Harness.FIRE);
        assertEquals(!talk, GameData.talkEnabled);
        Harness.press(Harness.UP);
        boolean sound = GameData.soundEnabled;
        Harness.press(Harness.FIRE);
        assertEquals(!sound, GameData.soundEnabled);
        // Up from Sound reaches item 0, and fire there resumes; play picks up on the game thread,
        // hence the wait.
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor("play", () -> canvas.playing && !canvas.menuOpen);
    }

    @Test
    public void test2RestartPutsThePlayerBackAtTheStart() {
        int startX = canvas.actors[1][0];
        // Holding right for 800 ms moves the player away from its start, so the position check
        // after Restart means something.
        Harness.hold(Harness.RIGHT, 800);
        assertTrue(canvas.actors[1][0] > startX);
        choose(4);
        // the reloaded level waits for a key
        Harness.play(1);
        assertEquals(startX, canvas.actors[1][0]);
    }

    @Test
    public void test3MainMenuKeepsTheLevelForContinue() throws Exception {
        // The main menu opens with item 1 already selected, because a level is in progress, while
        // GameData.level reads 0.
        choose(5);
        Menu menu = Harness.menu(0);
        assertEquals(1, menu.selectedIndex);
        assertEquals(0, GameData.level);
        RecordStore store = RecordStore.openRecordStore(GameCanvas.gameCode, false);
        // The record store already holds 1 at byte 9 of record 1 before anything is continued.
        assertEquals(1, store.getRecord(1)[9]);
        store.closeRecordStore();
        Harness.press(Harness.FIRE);
        // Fire on item 1 loads level 1 again; the test waits until the menu is gone and the load
        // counter has reached its total.
        Harness.waitFor("level 1 again", () -> !GameCanvas.menuActive && canvas.playing && GameData.level == 1 && canvas.loadProgress >= canvas.loadTotal);
    }

    @Test
    public void test4QuitSavesAndEnds() throws Exception {
        // The store is deleted first, so the values read back can only come from the save that
        // Quit makes.
        RecordStore.deleteRecordStore(GameCanvas.gameCode);
        choose(6);
        Harness.waitFor("the game thread to end", () -> !canvas.thread.isAlive());
        // GameData.level is cleared, so the assertion proves that load restored it.
        GameData.level = 0;
        GameData.load();
        assertEquals(1, GameData.level);
        assertEquals(1, GameData.resumeGame);
        // the sound player is released
        assertNull(Sound.player);
    }
}
