/*
 * Takes the hero through level 97's world objects by moving it with at, then holding keys or
 * stepping frames. Actors are looked up by id with GameHarness.find; the tests check their state2,
 * position and flags, and compare the message shown with GameCanvas.getText entries. Several tests
 * reload the level between cases so that each case starts from the level's initial state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** world objects of test level 97 (platform, crusher, lift, rope, block, gate, lever, zone, marker, trap). */
public class WorldObjectTest {

    /** Puts the hero at (x, y) with the camera on it, so the objects near it run. */
    private static Actor at(int x, int y) {
        Actor h = GameHarness.hero();
        h.setPosition(x << 8, y << 8);
        GameCanvas.cameraX = x - 64;
        // cameraY = y - 120 puts the hero 120 px down the view.
        GameCanvas.cameraY = y - 120;
        GameHarness.step(2);
        return h;
    }

    @Test
    public void heroUsesTheObjectsOfALevel() throws Exception {
        GameHarness.load(97);
        at(100, 111);
        assertEquals("marker hint", GameCanvas.getText(1, 10), GameCanvas.message);
        at(340, 111);
        GameHarness.step(10);
        // Standing at 340 for 12 frames moves lever 12 to state2 2; a later test shows that this
        // also opens crusher 13.
        assertEquals("touching the lever pulls it", 2, GameHarness.find(12).state2);
        Actor h = at(790, 100);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 12);
        GameHarness.step(22);
        // Running right from 790 grabs the rope, which holds the hero at x 850 while y slides
        // between 120 and 160, then lets him drop onto the ground at 167.
        assertEquals("grabs the rope at a run and slides down it", 850, h.posX);
        assertTrue(h.posY > 120 && h.posY < 160);
        GameHarness.step(20);
        assertEquals("dropped on the ground below", 167, h.posY);
        at(950, 167);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 20);
        // The lift holds the hero at 995 and lets go at y 223 here; in the next test, where the
        // gate node is closed, the hero walks past 1010 instead.
        assertEquals("the lift holds the hero", 995, h.posX);
        GameHarness.step(20);
        assertEquals("let go at the open gate node, on the lower ground", 223, h.posY);
        assertEquals(995, h.posX);
        at(200, 111);
        // Key code 35 (Canvas.KEY_POUND) is held while pushing right for 36 frames, which moves
        // block 11 past 270; walking left afterwards shows the hero let go.
        GameHarness.press(35);
        GameHarness.step(4);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 36);
        GameHarness.release(35);
        assertTrue("block pushed", GameHarness.find(11).posX > 270);
        int x = h.posX;
        GameHarness.hold(GameHarness.code(GameHarness.LEFT), 20);
        assertTrue("the hero lets go of the block and walks away", h.posX < x - 40);
        at(170, 111);
        // Code 53 is Canvas.KEY_NUM5; held for two frames inside the zone, it starts the zone's
        // sequence, whose text becomes the message.
        GameHarness.hold(53, 2);
        assertEquals("key 5 in the zone starts its sequence", GameCanvas.getText(2, 22), GameCanvas.message);
    }

    @Test
    public void platformCarriesTheHeroBetweenItsNodesAndTurnsBack() throws Exception {
        GameHarness.load(97);
        Actor h = at(630, 111);
        Actor p = GameHarness.find(15);
        // Over 240 frames the rider's x must equal the platform's on every frame. turns counts
        // changes in the sign of the platform's step, including its first movement, so three turns
        // mean out, back and out again.
        int min = 9999, max = 0, turns = 0, last = p.posX, dir = 0;
        for (int i = 0; i < 240; i++) {
            GameHarness.step(1);
            assertEquals("rider moves with the platform", p.posX, h.posX);
            int d = Integer.signum(p.posX - last);
            if (d != 0 && d != dir) {
                turns++;
                dir = d;
            }
            last = p.posX;
            min = Math.min(min, p.posX);
            max = Math.max(max, p.posX);
        }
        // The platform ranges from 630 to 690, and the rider stays at y 116.
        assertEquals(630, min);
        assertEquals(690, max);
        assertTrue("went, came back and went again", turns >= 3);
        assertEquals(116, h.posY);
    }

    @Test
    public void crusherAndGateNodeWaitForTheLever() throws Exception {
        GameHarness.load(97);
        Actor h = at(950, 167);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 20);
        // Without the lever, the lift does not hold the hero, the closed crusher stops him short
        // of 386, and standing at 400 under it kills him.
        assertTrue("gate node closed: the lift does not hold the hero", h.posX > 1010);
        GameHarness.load(97);
        h = at(370, 111);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 10);
        assertTrue("closed crusher blocks the way", h.posX < 386);
        GameHarness.load(97);
        h = at(400, 111);
        assertEquals("crushed under it", 0, h.currentHealth);

        GameHarness.load(97);
        // Visiting the lever at 340 first opens crusher 13 (state2 16), so the hero keeps full
        // health at 400.
        h = at(340, 111);
        at(400, 111);
        GameHarness.step(12);
        assertEquals("crusher open", 16, GameHarness.find(13).state2);
        assertEquals(h.maxHealth, h.currentHealth);
    }

    /** Records that name an actor or a sprite the level does not have leave that part out. */
    @Test
    public void recordsNamingMissingActorsOrSpritesLeaveThemOut() throws Exception {
        GameHarness.load(97);
        GameHarness.find(22).attributes[7] = 99;                // rope without anchor or chain top
        GameHarness.find(22).attributes[9] = 99;
        GameHarness.find(15).attributes[7] = 99;                // platform snapped to a missing node
        GameHarness.find(15).attributes[8] = 1;
        GameHarness.find(13).attributes[7] = 99;                // crusher likewise
        GameHarness.find(13).attributes[8] = 1;
        GameHarness.find(19).attributes[15] = 11;               // node watching the block, which has no counters
        // Visiting the crusher and platform areas runs those objects with the edited records; the
        // platform stays at y 120, and the rope at 790 no longer holds the hero.
        at(370, 111);
        at(630, 111);
        assertEquals("the platform keeps its place", 120, GameHarness.find(15).posY);
        Actor h = at(790, 100);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 12);
        GameHarness.step(22);
        assertTrue("a rope without anchor holds no one", h.posX > 850);
        // The test builds actor 10 from a 48-entry record while screenId is set to resume, expects
        // flag 0x20 for the missing sprite, and then sets the screen back to play.
        GameCanvas.screenId = GameCanvas.SCREEN_RESUME;
        short[] data = new short[48];
        data[0] = 151;
        data[5] = 5;                                            // no sprites/5.txt
        assertEquals(0x20, new Actor(10, data).flags & 0x20);
        GameCanvas.screenId = GameCanvas.SCREEN_PLAY;
    }

    @Test
    public void trapHurtsOnlyWhenItRises() throws Exception {
        GameHarness.load(97);
        // At 480 the trap starts at rest, so 16 frames leave health full; six more frames raise
        // it, and the hero dies.
        Actor h = at(480, 111);
        GameHarness.step(16);
        assertEquals("resting trap (1500 ms) is safe", h.maxHealth, h.currentHealth);
        GameHarness.step(6);
        assertEquals("rising trap kills", 0, h.currentHealth);
    }
}
