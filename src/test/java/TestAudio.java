/*
 * A Java Sound MixerProvider with one mixer that offers only Clip lines. Each clip it hands out
 * plays nothing and keeps a one-element running flag: start or loop sets it, and stop or close
 * clears it. The mixer and its clips are dynamic proxies that answer the methods they name and
 * return defaultValue for any other call. Each getLine call adds the new clip's flag to the static
 * clips list, so tests can count the clips made and read the newest one's state.
 */
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for an audio device in the tests, which run where the machine may have none: a Java
 * Sound mixer whose clips play nothing but remember whether they run.
 */
public final class TestAudio extends MixerProvider {
    /**
     * A Vector, since clips are made on game threads while tests read it; each entry is one clip's
     * running flag.
     */
    static final Vector<boolean[]> clips = new Vector<boolean[]>();
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "silent clips", "1") {};
    private static final Line.Info CLIP = new Line.Info(Clip.class);

    /**
     * Whether the newest clip runs.
     */
    static boolean lastClipRunning() {
        return !clips.isEmpty() && clips.lastElement()[0];
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getMixerInfo")) {
                return INFO;
            }
            if (name.equals("isLineSupported")) {
                return ((Line.Info) args[0]).getLineClass() == Clip.class;
            }
            if (name.equals("getSourceLineInfo")) {
                // With no argument every source line is listed, which is the single clip info;
                // with one, it is listed only when a Clip is asked for.
                return args == null || ((Line.Info) args[0]).getLineClass() == Clip.class ? new Line.Info[] {CLIP} : new Line.Info[0];
            }
            if (name.equals("getTargetLineInfo") || name.equals("getSourceLines") || name.equals("getTargetLines")) {
                // The mixer has no target lines and reports no lines in use, answering each with
                // an empty array of the right type.
                return name.endsWith("Info") ? new Line.Info[0] : new Line[0];
            }
            if (name.equals("getLine")) {
                // Every getLine call builds a new clip, so the clip count rises with each sound
                // the game sets up.
                return clip((DataLine.Info) args[0]);
            }
            return defaultValue(method.getReturnType());
        });
    }

    private static Clip clip(DataLine.Info info) {
        // A one-element array, because the lambda below cannot assign a captured local.
        boolean[] running = new boolean[1];
        clips.add(running);
        return (Clip) Proxy.newProxyInstance(TestAudio.class.getClassLoader(), new Class<?>[] {Clip.class}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("start") || name.equals("loop")) {
                running[0] = true;
            } else if (name.equals("stop") || name.equals("close")) {
                running[0] = false;
            } else if (name.equals("isRunning") || name.equals("isActive") || name.equals("isOpen")) {
                // isOpen answers with the running flag too, so a stopped clip also reads as
                // closed.
                return running[0];
            } else if (name.equals("getLineInfo")) {
                return info;
            } else if (name.equals("getFormat")) {
                // The clip reports the first format of the info it was requested with.
                return info.getFormats()[0];
            }
            return defaultValue(method.getReturnType());
        });
    }

    /**
     * Primitive return types need a non-null value, because a proxy handler that returns null for
     * one throws NullPointerException; void and object results get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
