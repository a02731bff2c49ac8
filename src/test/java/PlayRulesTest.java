import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of play on level 1, in order on one running game. Slot 0 is the player, slot 1 the
 * walker (type 2, 50 health), slot 2 the hopper (type 9); the map objects are in slots 30 (power
 * item), 31 (gem) and 32 (health item). Tests place actors by writing their x or y; the game's
 * loop does the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    static GameCanvas canvas;
    static int[][] actors;
    static byte[][] types;

    @BeforeClass
    public static void startLevel() {
        Harness.start(false);
        canvas = Harness.newGame();
        types = canvas.actorTypes;
    }

    /**
     * Every level load makes a new actor table.
     */
    @Before
    public void readActors() {
        actors = canvas.actors;
    }

    /**
     * One attack with the fire key, from start to end.
     */
    static void attack() {
        int attack = types[17][0];
        Harness.waitFor("no attack", () -> actors[5][0] < attack);
        Harness.tap(Harness.FIRE);
        Harness.waitFor("the attack's end", () -> actors[5][0] < attack);
    }

    static int playerShots() {
        int count = 0;
        for (int i = 0; i < canvas.maxShots; i++) {
            if (canvas.shots[0][i] > 0 && canvas.shots[10][i] == 1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void test1WalkingMovesByTheSpeedAndTheLeftEdgeBlocks() {
        GameCanvas.invincible = true;
        int x = actors[1][0];
        Harness.tap(Harness.RIGHT);
        assertEquals(x + 4, actors[1][0]);
        assertEquals(0, actors[4][0]);
        Harness.tap(Harness.LEFT);
        assertEquals(x, actors[1][0]);
        assertEquals(1, actors[4][0]);
        canvas.keyPressed(Harness.LEFT);
        Harness.waitFor("the left edge", () -> actors[1][0] < 10);
        Harness.sleep(400);
        canvas.keyReleased(Harness.LEFT);
        Harness.sleep(150);
        int edge = actors[1][0];
        assertTrue("stopped at " + edge, edge >= 0);
        Harness.tap(Harness.LEFT);
        Harness.sleep(150);
        assertEquals(edge, actors[1][0]);
    }

    @Test
    public void test2AJumpRisesUpTo45AndActorsInTheAirFallToTheSurface() {
        GameCanvas.invincible = true;
        assertEquals(200, Harness.settle());
        Harness.tap(Harness.UP);
        int top = 200;
        long end = System.currentTimeMillis() + 5000;
        while (!(top < 200 && actors[2][0] == 200 && actors[19][0] == 1) && System.currentTimeMillis() < end) {
            top = Math.min(top, actors[2][0]);
            Harness.sleep(5);
        }
        // the rising steps add up to 45; the fall starts in the tick of the last one, so the top
        // seen between ticks may be up to 3 lower
        assertTrue("rose to " + top, top >= 155 && top <= 160);
        assertEquals(200, Harness.settle());
        // dropped over the brick platform (with no sideways speed), the player lands on it, then
        // walks off its edge
        actors[1][0] = 50;
        actors[2][0] = 100;
        actors[6][0] = 0;
        assertEquals(160, Harness.settle());
        canvas.keyPressed(Harness.LEFT);
        Harness.waitFor("the platform's edge", () -> actors[1][0] < 40);
        canvas.keyReleased(Harness.LEFT);
        assertEquals(200, Harness.settle());
    }

    @Test
    public void test3AShotHitsAnEnemyInFrontFor25AndEnds() {
        GameCanvas.invincible = true;
        // the hopper out of reach; the walker behind the player, facing it
        actors[1][2] = 300;
        actors[4][1] = 1;
        actors[1][1] = actors[1][0] + 40;
        Harness.tap(Harness.LEFT);
        attack();
        Harness.waitFor("the shot to leave", () -> playerShots() == 0);
        assertEquals(50, actors[12][1]);
        actors[1][1] = actors[1][0] + 40;
        Harness.tap(Harness.RIGHT);
        attack();
        Harness.waitFor("the hit", () -> actors[12][1] < 50);
        assertEquals(25, actors[12][1]);
        // the shot ends where it hit and flies no further
        int walkerRight = actors[1][1] + 10;
        long end = System.currentTimeMillis() + 3000;
        while (playerShots() > 0 && System.currentTimeMillis() < end) {
            for (int i = 0; i < canvas.maxShots; i++) {
                if (canvas.shots[0][i] > 0 && canvas.shots[10][i] == 1) {
                    assertTrue("shot at " + canvas.shots[1][i], canvas.shots[1][i] <= walkerRight);
                }
            }
            Harness.sleep(5);
        }
        assertEquals(0, playerShots());
        Harness.sleep(300);
        assertEquals(25, actors[12][1]);
    }

    @Test
    public void test4AHitTakes17AndProtectsAtHealth0ThePlayerDiesAndTheLevelIsLost() {
        GameCanvas.invincible = false;
        assertEquals(2, actors[0][1]);
        int health = actors[12][0];
        actors[4][1] = 1;
        actors[1][1] = actors[1][0] + 14;
        Harness.waitFor("a hit and protection", () -> actors[12][0] < health && canvas.hurtProtected);
        long hit = System.currentTimeMillis();
        assertEquals(health - 17, actors[12][0]);
        // protected, health takes no hits, so it can be set here; the next hit ends it
        actors[12][0] = 17;
        Harness.waitFor("the next hit", () -> actors[12][0] < 17);
        long protection = System.currentTimeMillis() - hit;
        assertTrue("protected for " + protection + " ms", protection >= 2000);
        Harness.waitFor("the dying frames", () -> actors[5][0] >= types[21][0]);
        // the hit that left health 0 was the last
        assertEquals(0, actors[12][0]);
        Harness.waitFor("the dead player", () -> actors[0][0] < 0);
        Harness.waitFor("the level's end", () -> canvas.levelEnded);
        assertFalse(canvas.levelWon);
        Harness.waitFor("the end shown", () -> canvas.endShown);
        Harness.press(Harness.FIRE);
        Harness.play(1);
        actors = canvas.actors;
        assertEquals(20, actors[1][0]);
        assertEquals(100, actors[12][0]);
    }

    @Test
    public void test5HealthGives34AndPowerGives7Shots() {
        GameCanvas.invincible = true;
        // under the power item on the brick platform, the player jumps into it
        actors[1][0] = 80;
        assertEquals(0, canvas.powerItems[0][1]);
        Harness.tap(Harness.UP);
        Harness.waitFor("the power item taken", () -> actors[0][30] == 0);
        assertEquals(7, canvas.powerItems[0][1]);
        assertEquals(160, Harness.settle());
        // walking into the health item
        int health = actors[12][0];
        actors[2][0] = 200;
        actors[1][0] = 240;
        canvas.keyPressed(Harness.RIGHT);
        Harness.waitFor("the health item taken", () -> actors[0][32] == 0 || actors[1][0] > 300);
        canvas.keyReleased(Harness.RIGHT);
        assertEquals(0, actors[0][32]);
        assertEquals(health + 34, actors[12][0]);
    }

    @Test
    public void test6TheLevelIsWonWithEnemiesDeadAndTheGemTakenAndReplays() {
        GameCanvas.invincible = true;
        assertEquals(0, GameData.maxLevel);
        actors[1][0] = 120;
        actors[2][0] = 200;
        Harness.settle();
        // shoot the enemies down, each from in front of the player
        for (int slot = 1; slot <= 2; slot++) {
            for (int i = 0; i < 6 && actors[0][slot] > 0 && actors[5][slot] < types[21][actors[0][slot] - 1]; i++) {
                actors[1][slot] = actors[1][0] + 30;
                actors[4][slot] = 1;
                Harness.tap(Harness.RIGHT);
                attack();
                Harness.sleep(200);
            }
        }
        Harness.waitFor("the enemies' end", () -> actors[0][1] == 0 && actors[0][2] == 0);
        // the next end check (every 1.8 s, stamped in endCheckTime) finds the gem left: no end
        long check = canvas.endCheckTime;
        Harness.waitFor("an end check", () -> canvas.endCheckTime != check);
        Harness.sleep(200);
        assertFalse(canvas.levelEnded);
        assertEquals(1, canvas.collectiblesLeft);
        // onto the high platform beside the gem, and into it
        actors[1][0] = 186;
        actors[2][0] = 130;
        canvas.keyPressed(Harness.RIGHT);
        Harness.waitFor("the gem taken", () -> actors[0][31] == 0 || actors[1][0] > 220);
        canvas.keyReleased(Harness.RIGHT);
        assertEquals(0, actors[0][31]);
        assertEquals(0, canvas.collectiblesLeft);
        // the HUD icon is the gem's part 118, stored one above
        assertEquals(1, canvas.collectedCount);
        assertEquals(119, canvas.collectedIcons[0]);
        Harness.waitFor("the level's end", () -> canvas.levelEnded);
        Harness.waitFor("the curtain", () -> canvas.curtainClosed);
        Harness.waitFor("the end shown", () -> canvas.endShown);
        assertTrue(canvas.levelWon);
        assertEquals(1, GameData.maxLevel);
        // holdLevel: fire replays level 1
        Harness.press(Harness.FIRE);
        Harness.play(1);
        actors = canvas.actors;
        assertEquals(20, actors[1][0]);
        assertEquals(2, actors[0][1]);
        assertEquals(1, canvas.collectiblesLeft);
    }

    @Test
    public void test7WithType2sArtMissingTooTheWalkerIsDroppedAndTheLevelStillLoads() {
        // the parts of type 2's first frame lose their width
        byte[] frame = canvas.frames[types[0][1] & 0xFF];
        for (int k = 2; k < frame.length; k += 3) {
            if (frame[k] != 0) {
                canvas.parts[(frame[k] & 0xFF) - 1][2] = 0;
            }
        }
        // Restart in the pause menu reloads level 1
        Harness.press(Harness.MENU);
        while (canvas.menuSelection != 4) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        Harness.play(1);
        for (int i = 0; i < canvas.actors[0].length; i++) {
            assertFalse(canvas.actors[0][i] == 2);
        }
    }
}
