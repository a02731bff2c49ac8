import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet tr in MicroEmulator's headless mode, in this JVM's class loader, and plays
 * keys into its canvas.
 */
final class Harness {
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int MENU = 35;
    static final int LOOK = 42;

    /**
     * Starts the game; without the intro, it opens straight on the main menu.
     */
    static GameCanvas start(boolean intro) {
        Menu.introPending = intro;
        Headless.main(new String[] {"--appclassloader", "system", "tr"});
        waitFor("the canvas", () -> tr.canvas != null);
        return tr.canvas;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A short press: down, a pause for the game loop, and up.
     */
    static void press(int code) {
        tr.canvas.keyPressed(code);
        sleep(150);
        tr.canvas.keyReleased(code);
        sleep(150);
    }

    /**
     * A tap: down and up at once. The game thread handles a key released before it was handled
     * exactly once, so a movement key moves one step. Returns once the key is handled.
     */
    static void tap(int code) {
        GameCanvas canvas = tr.canvas;
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        waitFor("key " + code + " handled", () -> canvas.keyHandled && canvas.keyCode == 0);
        sleep(30);
    }

    /**
     * Waits until the player stands still on a surface and returns its y.
     */
    static int settle() {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            int[][] actors = tr.canvas.actors;
            int x = actors[1][0];
            int y = actors[2][0];
            sleep(150);
            if (x == actors[1][0] && y == actors[2][0] && actors[19][0] == 1 && actors[3][0] == 0) {
                return y;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the player never settles");
            }
        }
    }

    static void hold(int code, long millis) {
        tr.canvas.keyPressed(code);
        sleep(millis);
        tr.canvas.keyReleased(code);
        sleep(150);
    }

    /**
     * Moves the main menu's selection to an item and selects it.
     */
    static void select(int item) {
        Menu menu = menu(0);
        while (menu.selectedIndex != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * New game from the main menu, through its confirmation and the key prompt, to level 1 in play.
     */
    static GameCanvas newGame() {
        select(0);
        menu(-1);
        press(FIRE);
        return play(1);
    }

    /**
     * Waits for a level's key prompt, presses a key and waits until the level plays.
     */
    static GameCanvas play(int level) {
        GameCanvas canvas = tr.canvas;
        waitFor("the key prompt", () -> canvas.waitForKey && !GameCanvas.menuActive);
        assertEquals(level, GameData.level);
        press(FIRE);
        waitFor("play", () -> !canvas.waitForKey && canvas.playing && canvas.actors[0][0] == 1);
        return canvas;
    }

    /**
     * Waits until the main menu (or another menu list of the given type) is up and taking keys.
     */
    static Menu menu(int type) {
        waitFor("menu " + type, () -> GameCanvas.menuActive && tr.canvas.menu != null && tr.canvas.menu.running
                && tr.canvas.menu.menuType == type && !tr.canvas.menu.helpActive);
        return tr.canvas.menu;
    }
}
