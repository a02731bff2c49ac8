import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds through MMAPI, one playing at a time. Ids 0 to 11 are effects, WAV clips in the
 * resources "s0" to "s11"; GameCanvas.musicSoundId is the music, a MIDI tune in "s12" that loops.
 * Where the phone or the machine has no audio, the calls fail quietly and the game goes on.
 */
final class Sound {
    static Player player;

    /**
     * Makes the player, for the music, on the first sound.
     */
    static void init(GameCanvas canvas) {
        try {
            player = create(GameCanvas.musicSoundId);
        } catch (Exception e) {}
    }

    private static Player create(int id) throws Exception {
        String type = id == GameCanvas.musicSoundId ? "audio/midi" : "audio/x-wav";
        byte[] data = GameData.resources.readBytes(new StringBuffer().append("s").append(id).toString(), -1);
        Player created = Manager.createPlayer(new ByteArrayInputStream(data), type);
        created.realize();
        return created;
    }

    /**
     * Stops what plays and starts the sound of an id in a new player.
     */
    static void play(int id) {
        stop();
        try {
            Player next = create(id);
            release();
            player = next;
            if (id == GameCanvas.musicSoundId) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {}
    }

    static void stop() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    static void release() {
        try {
            player.close();
        } catch (Exception e) {}
        player = null;
    }

    static void playDeathEffect() {
        Display.getDisplay(tr.instance).vibrate(500);
    }
}
