import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game state shared by the game screen and the menus, its storage, and the game's resources.
 * The saved state is one record in the record store named by GameCanvas.gameCode, held in memory
 * as saveData: bytes 0 to 3 the sound, vibration, talk and extras switches, 4 maxLevel, 5
 * progress, 6 and 7 score, 8 the resume flag, 9 the level, 10 and 11 bonus, then two bytes for
 * each of the values.
 */
final class GameData {
    static final int valueCount = 16;
    static Resources resources = new Resources();
    static byte[] saveData = new byte[12 + 2 * valueCount];
    static int[] values = new int[valueCount];
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean talkEnabled;
    static boolean extrasEnabled;
    static boolean changed;
    static int level;
    static int maxLevel;
    static int unlockedLevels;
    static int score;
    static int bonus;
    static int progress;
    static int resumeGame;

    /**
     * Reads every stored field, the level included.
     */
    static void load() {
        loadSettings();
        level = saveData[9];
    }

    /**
     * Writes every field, the level included.
     */
    static void save() {
        saveData[9] = (byte) level;
        saveSettings();
    }

    /**
     * Reads every stored field but the level. With nothing stored, the switches are on and the
     * numbers 0.
     */
    static void loadSettings() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(GameCanvas.gameCode, true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        if (data == null || data.length < saveData.length) {
            data = new byte[saveData.length];
            data[0] = data[1] = data[2] = data[3] = 1;
        }
        saveData = data;
        soundEnabled = data[0] != 0;
        vibrationEnabled = data[1] != 0;
        talkEnabled = data[2] != 0;
        extrasEnabled = data[3] != 0;
        maxLevel = data[4];
        progress = data[5];
        score = GameCanvas.toSignedShort(data[6], data[7]);
        resumeGame = data[8];
        bonus = GameCanvas.toSignedShort(data[10], data[11]);
        for (int i = 0; i < valueCount; i++) {
            values[i] = GameCanvas.toSignedShort(data[12 + 2 * i], data[13 + 2 * i]);
        }
        unlockedLevels = maxLevel + 1;
        if (unlockedLevels > GameCanvas.lastLevel) {
            unlockedLevels = GameCanvas.lastLevel;
        }
    }

    /**
     * Writes every field but the level, so byte 9 keeps what was stored last.
     */
    static void saveSettings() {
        byte[] data = saveData;
        data[0] = (byte) (soundEnabled ? 1 : 0);
        data[1] = (byte) (vibrationEnabled ? 1 : 0);
        data[2] = (byte) (talkEnabled ? 1 : 0);
        data[3] = (byte) (extrasEnabled ? 1 : 0);
        data[4] = (byte) maxLevel;
        data[5] = (byte) progress;
        System.arraycopy(GameCanvas.toBytes(score), 0, data, 6, 2);
        data[8] = (byte) resumeGame;
        System.arraycopy(GameCanvas.toBytes(bonus), 0, data, 10, 2);
        for (int i = 0; i < valueCount; i++) {
            System.arraycopy(GameCanvas.toBytes(values[i]), 0, data, 12 + 2 * i, 2);
        }
        try {
            RecordStore store = RecordStore.openRecordStore(GameCanvas.gameCode, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Loads "/name.png" from the resource "name".
     */
    static Image loadImage(String path) {
        String name = path.substring(1);
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        byte[] data = resources.readBytes(name, -1);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Splits text into lines at its line breaks and, with wrap, also between words where a line
     * would be wider than width. Null text gives no lines.
     */
    static String[] wrapText(String text, BitmapFont font, int width, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        while (text != null && start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (wrap && font.stringWidth(line) > width) {
                int cut = line.length();
                while (cut > 0 && (line.charAt(cut - 1) != ' ' || font.stringWidth(line.substring(0, cut - 1)) > width)) {
                    cut--;
                }
                if (cut <= 1) {
                    break;
                }
                lines.addElement(line.substring(0, cut - 1));
                line = line.substring(cut);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
