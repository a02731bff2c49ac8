/*
 * Checks, on one running level-1 game, that sound effects follow the sound setting and that the
 * player's death vibrates only with vibration on. Clips land on TestAudio's silent mixer, whose
 * list and running flags the tests read. Vibration is caught by swapping the emulator's device for
 * a dynamic proxy that records each vibrate argument and then passes every call on to the real
 * device. The tests run in name order, so test2 starts with sound still off from test1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound through MMAPI, on the stand-in audio device of TestAudio, and vibration through the
 * emulated phone, on level 1 of one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static GameCanvas canvas;
    /**
     * A Vector, because the game thread appends to it while the test thread reads its size.
     */
    static final Vector<Object> vibrations = new Vector<Object>();

    @BeforeClass
    public static void startLevel() {
        Harness.start(false);
        canvas = Harness.newGame();
        // enemies' hits must not end the level under the tests
        GameCanvas.invincible = true;
        Device device = DeviceFactory.getDevice();
        // The proxy forwards each call to the saved device by reflection, so emulation is
        // unchanged and only vibrate is recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add(args[0]);
            }
            return method.invoke(device, args);
        }));
    }

    @Test
    public void test1AnEffectPlaysWithSoundOnAndStopsWhenSoundIsSwitchedOff() {
        assertTrue(GameData.soundEnabled);
        // Counting first lets the wait tell a newly made clip from ones left by earlier play.
        int clips = TestAudio.clips.size();
        Harness.press(Harness.FIRE);
        Harness.waitFor("the attack's clip", () -> TestAudio.clips.size() > clips && TestAudio.lastClipRunning());
        // Menu, down to item 1 and fire switch sound off; the attack's clip must stop at once, not
        // just play no new clips.
        Harness.press(Harness.MENU);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertFalse(GameData.soundEnabled);
        assertFalse(TestAudio.lastClipRunning());
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitFor("play", () -> canvas.playing);
        // The previous attack has to end before fire is held, so the held key starts a fresh
        // attack; an unchanged clip count then shows that no clip was made.
        int silent = TestAudio.clips.size();
        Harness.waitFor("the attack's end", () -> canvas.actors[5][0] < canvas.actorTypes[17][0]);
        canvas.keyPressed(Harness.FIRE);
        Harness.waitFor("another attack", () -> canvas.actors[5][0] >= canvas.actorTypes[17][0]);
        canvas.keyReleased(Harness.FIRE);
        assertEquals(silent, TestAudio.clips.size());
    }

    private static void fallOffTheMap() {
        // Setting the player's y 5 above the map's bottom makes it fall out, which starts its
        // dying frames, type 0's value in row 21.
        canvas.actors[2][0] = canvas.mapHeight - 5;
        Harness.waitFor("the player's death", () -> canvas.actors[5][0] >= canvas.actorTypes[21][0]);
    }

    @Test
    public void test2ThePlayersDeathVibratesOnlyWithVibrationOn() {
        GameData.vibrationEnabled = false;
        vibrations.clear();
        fallOffTheMap();
        // 300 ms gives the game time to vibrate if it were going to.
        Harness.sleep(300);
        assertEquals(0, vibrations.size());
        // the lost level loads again on fire
        Harness.waitFor("the level's end", () -> canvas.endShown);
        Harness.press(Harness.FIRE);
        Harness.play(1);
        GameData.vibrationEnabled = true;
        fallOffTheMap();
        Harness.waitFor("the vibration", () -> vibrations.size() == 1);
    }
}
