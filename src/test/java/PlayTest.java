import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays level 1 through tr with keys only: walk, jump, and fight the walker in slot 1.
 */
public class PlayTest {

    @Test
    public void walksJumpsAndBeatsTheWalker() {
        Harness.start(false);
        GameCanvas canvas = Harness.newGame();
        // enemies' hits must not end the level under the test
        GameCanvas.invincible = true;
        int[][] actors = canvas.actors;
        assertEquals(20, actors[1][0]);
        assertEquals(0, canvas.viewX);

        // walk right, past the brick platform: the player moves and the view follows, the player a
        // quarter screen in
        canvas.keyPressed(Harness.RIGHT);
        Harness.waitFor("the walk", () -> actors[1][0] >= 120);
        canvas.keyReleased(Harness.RIGHT);
        Harness.sleep(300);
        assertTrue(canvas.viewX > 0);
        int screenX = actors[1][0] - canvas.viewX;
        assertTrue("player at " + screenX + " on screen", screenX >= 40 && screenX <= 48);

        // jump: rises, then lands on the ground again
        Harness.tap(Harness.UP);
        Harness.waitFor("the rise", () -> actors[2][0] < 170);
        Harness.waitFor("the landing", () -> actors[2][0] == 200 && actors[19][0] == 1 && actors[3][0] == 0);

        // attack the walker, facing it from a step away, until it dies
        byte[][] types = canvas.actorTypes;
        int attack = types[17][0];
        for (int i = 0; i < 12 && actors[0][1] == 2 && actors[5][1] < types[21][1]; i++) {
            int away = actors[1][1] > actors[1][0] ? Harness.LEFT : Harness.RIGHT;
            canvas.keyPressed(away);
            Harness.waitFor("room to shoot", () -> Math.abs(actors[1][1] - actors[1][0]) >= 16 || actors[1][0] < 10
                    || actors[1][0] > canvas.mapWidth - 20);
            canvas.keyReleased(away);
            Harness.sleep(150);
            Harness.tap(actors[1][1] > actors[1][0] ? Harness.RIGHT : Harness.LEFT);
            Harness.waitFor("the attack's end", () -> actors[5][0] < attack);
            Harness.tap(Harness.FIRE);
            Harness.waitFor("the attack's end", () -> actors[5][0] < attack);
            Harness.sleep(200);
        }
        // its slot empties once its dying frames are over
        Harness.waitFor("the walker's end", () -> actors[0][1] == 0);

        // shown again, after a call say, the canvas runs no tick of 88 ms on the caller's thread
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            canvas.showNotify();
        }
        assertTrue(System.currentTimeMillis() - start < 300);
    }
}
