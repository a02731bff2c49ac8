import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas under the game screen: the game draws its own soft-key labels.
 */
public abstract class BaseCanvas extends Canvas {
    boolean inputActive;
    static boolean fullscreenMode;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
