import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that need level 2 (a slope, a ladder, the explosive walker and a pit), in order on
 * one running game. Slot 1 is the walker of type 4 (50 health), slot 2 the explosive type 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesLevel2Test {
    static GameCanvas canvas;
    static int[][] actors;
    static byte[][] types;

    @BeforeClass
    public static void startLevel() {
        Harness.start(false);
        // level-select mode lists every level
        Menu.levelSelectMode = true;
        Harness.select(2);
        Menu menu = Harness.menu(5);
        while (menu.selectedIndex != 1) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        canvas = Harness.play(2);
        types = canvas.actorTypes;
    }

    @Before
    public void readActors() {
        actors = canvas.actors;
    }

    static boolean explosionLive() {
        int[][] explosions = canvas.explosions;
        for (int i = 0; explosions != null && i < explosions[0].length; i++) {
            if (explosions[0][i] > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void test1APowerShotExplodesAndAnExplosiveWalkersBlastHurts() {
        GameCanvas.invincible = true;
        // jump into the power item on the brick platform, then walk off it
        actors[1][0] = 90;
        Harness.tap(Harness.UP);
        Harness.waitFor("the power item", () -> canvas.powerItems[0][1] != 0);
        Harness.settle();
        canvas.keyPressed(Harness.LEFT);
        Harness.waitFor("the platform's edge", () -> actors[1][0] < 60);
        canvas.keyReleased(Harness.LEFT);
        assertEquals(200, Harness.settle());
        // a power shot at the walker in front: one shot takes 100 and leaves an explosion of parts
        // 203 to 206
        assertEquals(4, actors[0][1]);
        actors[4][1] = 0;
        actors[1][1] = actors[1][0] - 30;
        int power = canvas.powerItems[0][1];
        TreeSet<Integer> parts = new TreeSet<Integer>();
        Harness.tap(Harness.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while ((parts.isEmpty() || explosionLive()) && System.currentTimeMillis() < end) {
            int[][] explosions = canvas.explosions;
            for (int i = 0; explosions != null && i < explosions[0].length; i++) {
                if (explosions[0][i] > 0) {
                    parts.add(explosions[0][i] + explosions[5][i]);
                }
            }
            Harness.sleep(5);
        }
        assertEquals(Arrays.asList(203, 204, 205, 206), Arrays.asList(parts.toArray()));
        assertEquals(50 - 100, actors[12][1]);
        assertEquals(power - 1, canvas.powerItems[0][1]);
        Harness.waitFor("the walker's end", () -> actors[0][1] == 0);
        // the explosive walker close in front, facing the player: its blast hurts
        GameCanvas.invincible = false;
        assertEquals(3, actors[0][2]);
        int health = actors[12][0];
        actors[4][2] = 0;
        actors[1][2] = actors[1][0] - 6;
        Harness.waitFor("the blast", () -> actors[12][0] < health);
        assertTrue(explosionLive());
    }

    @Test
    public void test2FeetFollowTheSlopeAndTheLadderClimbsBothWays() {
        GameCanvas.invincible = true;
        actors[1][0] = 136;
        assertEquals(200, Harness.settle());
        // step by step over the slope: column 15 rises from the ground (feet at 210) to the grass
        // top (200) one pixel per pixel, column 19 falls back
        int rising = 0;
        int falling = 0;
        while (actors[1][0] < 200) {
            Harness.tap(Harness.RIGHT);
            int feet = Harness.settle() + 10;
            int x = actors[1][0] + 5;
            int surface = x < 150 ? 210 : x < 160 ? 210 - (x - 150) : x < 190 ? 200 : x < 200 ? 200 + (x - 190) : 210;
            assertEquals("feet at " + x, surface, feet);
            rising += x >= 150 && x < 160 && feet > 200 && feet < 210 ? 1 : 0;
            falling += x >= 190 && x < 200 && feet > 200 && feet < 210 ? 1 : 0;
        }
        assertTrue(rising >= 2 && falling >= 2);
        // the ladder in column 21: up climbs 3 a step and snaps to the column, up to the platform
        // on row 14
        Harness.tap(Harness.RIGHT);
        Harness.tap(Harness.RIGHT);
        assertEquals(200, Harness.settle());
        assertEquals(208, actors[1][0]);
        Harness.tap(Harness.UP);
        assertEquals(197, Harness.settle());
        assertEquals(210, actors[1][0]);
        canvas.keyPressed(Harness.UP);
        Harness.waitFor("the platform", () -> actors[2][0] == 130 && actors[19][0] == 1);
        canvas.keyReleased(Harness.UP);
        assertEquals(130, Harness.settle());
        // down climbs back 3 a step, to the ground
        Harness.tap(Harness.DOWN);
        assertEquals(133, Harness.settle());
        canvas.keyPressed(Harness.DOWN);
        Harness.waitFor("the ground", () -> actors[2][0] == 200);
        canvas.keyReleased(Harness.DOWN);
        assertEquals(200, Harness.settle());
        assertEquals(210, actors[1][0]);
    }

    @Test
    public void test3FallingIntoThePitLosesTheLevelAndFireReloadsIt() {
        // enemies cannot end the level; the fall still does
        GameCanvas.invincible = true;
        canvas.keyPressed(Harness.RIGHT);
        Harness.waitFor("the fall", () -> actors[2][0] > 200);
        canvas.keyReleased(Harness.RIGHT);
        Harness.waitFor("the dying frames", () -> actors[5][0] >= types[21][0]);
        assertEquals(canvas.mapHeight - 8, actors[2][0]);
        assertEquals(0, actors[12][0]);
        Harness.waitFor("the level's end", () -> canvas.levelEnded);
        assertFalse(canvas.levelWon);
        Harness.waitFor("the end shown", () -> canvas.endShown);
        Harness.press(Harness.FIRE);
        Harness.play(2);
        actors = canvas.actors;
        assertEquals(20, actors[1][0]);
        assertEquals(100, actors[12][0]);
        assertEquals(4, actors[0][1]);
        assertEquals(3, actors[0][2]);
    }
}
