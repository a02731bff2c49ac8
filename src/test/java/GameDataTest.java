/*
 * Checks how GameData stores its fields in record 1 of the store named GameCanvas.gameCode and
 * reads them back, against the game running under the harness. Each test starts with the store
 * deleted, and set puts known values into every checked field so that a load or save can be told
 * apart from values left in memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage rules of GameData, in the record store that MicroEmulator serves to the running
 * game.
 */
public class GameDataTest {

    @BeforeClass
    public static void startGame() {
        Harness.start(false);
        Harness.menu(0);
    }

    @Before
    public void clearStore() throws Exception {
        // Deleting the store before each test keeps one test's saves from reaching the next.
        RecordStore.deleteRecordStore(GameCanvas.gameCode);
    }

    private static byte[] stored() throws Exception {
        // false keeps this from creating the store, so it reads only what a save wrote.
        RecordStore store = RecordStore.openRecordStore(GameCanvas.gameCode, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static void set(boolean sound, boolean vibration, boolean talk, int maxLevel, int level) {
        GameData.soundEnabled = sound;
        GameData.vibrationEnabled = vibration;
        GameData.talkEnabled = talk;
        GameData.extrasEnabled = sound;
        GameData.maxLevel = maxLevel;
        GameData.score = 1234;
        GameData.bonus = -7;
        GameData.progress = 3;
        GameData.resumeGame = 1;
        GameData.values[15] = 300;
        GameData.level = level;
    }

    @Test
    public void nothingStoredGivesSwitchesOnAndNumbersZero() {
        set(false, false, false, 3, 2);
        // With nothing stored, load gives every switch on, every number zero, level 0 and
        // unlockedLevels 1.
        GameData.load();
        assertTrue(GameData.soundEnabled && GameData.vibrationEnabled && GameData.talkEnabled && GameData.extrasEnabled);
        assertEquals(0, GameData.maxLevel + GameData.score + GameData.bonus + GameData.progress + GameData.resumeGame + GameData.values[15]);
        assertEquals(0, GameData.level);
        assertEquals(1, GameData.unlockedLevels);
    }

    @Test
    public void saveAndLoadKeepEveryFieldWithTheLevel() throws Exception {
        set(false, true, false, 2, 3);
        GameData.save();
        // Byte 9 of the record holds the level.
        assertEquals(3, stored()[9]);
        set(true, false, true, 0, 0);
        GameData.load();
        assertFalse(GameData.soundEnabled);
        assertTrue(GameData.vibrationEnabled);
        assertFalse(GameData.talkEnabled);
        assertEquals(2, GameData.maxLevel);
        assertEquals(1234, GameData.score);
        assertEquals(-7, GameData.bonus);
        assertEquals(3, GameData.progress);
        assertEquals(1, GameData.resumeGame);
        assertEquals(300, GameData.values[15]);
        assertEquals(3, GameData.level);
        assertEquals(3, GameData.unlockedLevels);
    }

    @Test
    public void settingsLeaveTheLevelAlone() throws Exception {
        set(true, true, true, 1, 2);
        GameData.save();
        // the menu's level 0 in memory is not stored, and not read back
        set(false, true, false, 4, 0);
        // saveSettings writes the switches and maxLevel, here 0 at byte 0 for sound off and 4 at
        // byte 4, but keeps the level 2 saved earlier in byte 9.
        GameData.saveSettings();
        byte[] data = stored();
        assertEquals(2, data[9]);
        assertEquals(0, data[0]);
        assertEquals(4, data[4]);
        set(true, false, true, 0, 0);
        // loadSettings leaves level 0 alone and keeps the record's bytes in saveData.
        GameData.loadSettings();
        assertEquals(0, GameData.level);
        assertFalse(GameData.soundEnabled);
        assertEquals(4, GameData.maxLevel);
        assertEquals(GameCanvas.lastLevel, GameData.unlockedLevels);
        assertArrayEquals(data, GameData.saveData);
    }
}
