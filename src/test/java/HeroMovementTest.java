import static org.junit.Assert.*;

import org.junit.Test;

/** hero movement by keys and tile collision, in level 92. */
public class HeroMovementTest {

    /**
     * Shared by every test here and reassigned by each load(), so a test that calls load() again
     * gets a fresh hero.
     */
    private static Actor hero;

    private static void load() throws Exception {
        GameHarness.load(92);
        hero = GameHarness.hero();
        // Three frames let the freshly loaded level settle before any key is held.
        GameHarness.step(3);
    }

    /** Puts the hero and the camera at x, y (animations run only on screen), lets it settle. */
    private static void placeAt(int x, int y) {
        // setPosition takes pixels shifted left by 8, while posX and posY read back in pixels; x =
        // 300 is passed as 76800.
        hero.setPosition(x << 8, y << 8);
        // Keeps the hero 64 px from the camera's left edge, so it and its surroundings are on
        // screen and animate.
        GameCanvas.cameraX = x - 64;
        GameCanvas.cameraY = 64;
        GameHarness.step(12);
    }

    private static void hold(int gameAction, int frames) {
        GameHarness.hold(GameHarness.code(gameAction), frames);
    }

    @Test
    public void heroWalksClimbsJumpsHangsAndCrouches() throws Exception {
        load();
        // walks right, climbs the step and the low wall, drops down and stops at the tall wall
        hold(GameHarness.RIGHT, 70);
        assertEquals(273, hero.posX);
        assertEquals(167, hero.posY);
        // jumps, holds toward the wall while falling: hangs on its ledge, then climbs up
        GameHarness.step(2);
        hold(GameHarness.UP, 1);
        hold(GameHarness.RIGHT, 16);
        assertEquals(1044, hero.action);
        hold(GameHarness.UP, 6);
        assertEquals(97, hero.posY);
        assertEquals(0, hero.action);
        // crouches while down is held, stands up after
        GameHarness.press(GameHarness.code(GameHarness.DOWN));
        GameHarness.step(10);
        assertEquals(1011, hero.action);
        GameHarness.release(GameHarness.code(GameHarness.DOWN));
        GameHarness.step(10);
        assertEquals(0, hero.action);
    }

    @Test
    public void landingSurvivesShortDropsOnlyAndHazardTileKills() throws Exception {
        load();
        placeAt(300, 97);
        hold(GameHarness.RIGHT, 6);
        GameHarness.step(12);
        assertEquals("a 70 px drop lands unharmed", 167, hero.posY);
        assertEquals(hero.maxHealth, hero.currentHealth);

        // Each case reloads, because the previous one leaves the hero dead.
        load();
        placeAt(28, 13);
        hold(GameHarness.RIGHT, 8);
        GameHarness.step(12);
        assertEquals("a 154 px drop kills", 10, hero.action);
        assertEquals(0, hero.currentHealth);

        load();
        placeAt(524, 90);
        assertEquals("tile 2 kills on landing", 10, hero.action);
    }

    @Test
    public void waterHasNoGravityAndTakesEightDirections() throws Exception {
        load();
        placeAt(400, 150);
        assertEquals(1048, hero.action);
        int y = hero.posY;
        GameHarness.step(10);
        assertEquals("floats", y, hero.posY);
        hold(GameHarness.DOWN, 4);
        assertTrue(hero.posY > y);
        int x = hero.posX;
        y = hero.posY;
        // Number keys give the diagonals: 9 moves right and down, as the assertion checks; 3 below
        // goes up and right.
        GameHarness.hold(javax.microedition.lcdui.Canvas.KEY_NUM9, 4);
        assertTrue(hero.posX > x && hero.posY > y);
        // at the edge of the pool, up-right jumps out onto the ground
        placeAt(466, 155);
        GameHarness.hold(javax.microedition.lcdui.Canvas.KEY_NUM3, 10);
        GameHarness.step(10);
        assertEquals(167, hero.posY);
        assertTrue(hero.posX > 476);
        assertEquals(0, hero.action);
        // on the pool floor, swimming into a one-tile bump stops at it (no gravity to climb it)
        placeAt(420, 150);
        hold(GameHarness.DOWN, 8);
        hold(GameHarness.RIGHT, 10);
        // 427 is where the bump stops the hero when it swims right along the floor.
        assertEquals(427, hero.posX);
    }
}
