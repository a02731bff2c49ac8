import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone or MicroEmulator starts. It creates the one game canvas, whose thread
 * opens the main menu first, and ends the MIDlet when that thread finishes.
 */
public final class tr extends MIDlet {
    static tr instance;
    static GameCanvas canvas;

    protected void startApp() {
        instance = this;
        // startApp runs again after a pause, but the canvas thread can start only once.
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.menuActive = true;
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        instance.notifyDestroyed();
    }
}
