/*
 * Exercises level 98's scripted sequences, text box, background band and camera through
 * GameHarness. walkIntoTrigger holds right until a sequence starts, put moves an actor and centres
 * the camera on it, and screen paints the canvas into a 128 by 160 image to count text pixels and
 * sample the band colour. While a sequence runs, the hero's dead flag is set, which the tests read
 * as frozen. The tests then check how sequences move the camera focus, finish and stop, and how
 * the exit leads on to level 99 and the end state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Jobs 12-14 on level 98: trigger zone, sequence 50, text box, background band, camera, exit to 99. */
public class SequenceCameraTest {

    /** Walks right into trigger zone 4 until sequence 50 runs. */
    private static void walkIntoTrigger() {
        int right = GameHarness.code(GameHarness.RIGHT);
        GameHarness.press(right);
        // The loop stops on the first frame a sequence is active, so the key is released at once;
        // if 30 frames pass without one, the assertion after the loop fails.
        for (int n = 0; n < 30 && !GameCanvas.anySequenceActive(); n++) {
            GameHarness.step(1);
        }
        GameHarness.release(right);
        assertTrue(GameCanvas.anySequenceActive());
    }

    private static void put(Actor a, int x) {
        // setPosition takes coordinates shifted left by 8 (x 520 becomes 133120), with y fixed at
        // 125; cameraX = x - 64 puts the actor in the middle of the 128 px wide view.
        a.setPosition(x << 8, 125 << 8);
        GameCanvas.cameraX = x - 64;
    }

    /** White (text) pixels in the text box, and the colour at (60, 58) inside the 201 band. */
    private static int[] screen() {
        Image img = Image.createImage(128, 160);
        GameCanvas.instance.paint(img.getGraphics());
        int[] px = new int[128 * 160];
        img.getRGB(px, 0, 128, 0, 0, 128, 160);
        int white = 0;
        // Rows 20 to 49 span indices 2560 to 6399; a pixel counts as white when its RGB bits, with
        // alpha masked off, are all set.
        for (int i = 20 * 128; i < 50 * 128; i++) {
            white += (px[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        // Index 58 * 128 + 60 = 7484 is the pixel at x 60, y 58.
        return new int[]{white, px[58 * 128 + 60] & 0xffffff};
    }

    @Test
    public void triggerZoneStartsAFrozenSequenceThatMovesTheCamera() throws Exception {
        GameHarness.load(98);
        Actor hero = GameHarness.hero();
        Actor node = GameHarness.find(5);
        walkIntoTrigger();
        // Zone 4 is removed once it fires; five frames later the camera has reached the node's
        // focus position, node.posX - 64.
        assertNull("zone spent", GameHarness.find(4));
        assertTrue("frozen", hero.dead);
        GameHarness.step(5);
        assertEquals("focus in 6 ticks", node.posX - 64, GameCanvas.cameraX);
        GameHarness.step(30);
        assertFalse(GameCanvas.anySequenceActive());
        assertFalse(hero.dead);
        assertEquals(440, node.posX);
        assertNull(GameCanvas.focusActor);
        // The delta of 40 tolerates the camera still being up to 40 px away from centring on the
        // hero after focus is cleared.
        assertEquals("focus -1: back on the hero", 64, hero.posX - GameCanvas.cameraX, 40);
    }

    @Test
    public void textBoxShownBySequenceOverTheBackgroundBand() throws Exception {
        GameHarness.load(98);
        GameHarness.step(1);
        int[] s = screen();
        assertEquals("hidden box", 0, s[0]);
        // Before the trigger the box area holds no white pixels, and the sampled pixel matches
        // entry 1 of backgroundLayer.
        assertEquals("201 band", GameCanvas.backgroundLayer[1], s[1]);
        walkIntoTrigger();
        assertTrue(screen()[0] > 0);
        assertEquals(GameCanvas.getText(2, 20), GameCanvas.message);
    }

    @Test
    public void cameraLooksAheadClampsToTheMapAndShakes() throws Exception {
        GameHarness.load(98);
        Actor hero = GameHarness.hero();
        GameHarness.hold(GameHarness.code(GameHarness.LEFT), 20);
        // While walking left the hero sits more than 64 px from cameraX, right of centre; 30 more
        // frames bring the camera to the map's left edge, 0, with cameraY at 8.
        assertTrue("look-ahead", hero.posX - GameCanvas.cameraX > 64);
        GameHarness.hold(GameHarness.code(GameHarness.LEFT), 30);
        assertEquals(0, GameCanvas.cameraX);
        assertEquals(8, GameCanvas.cameraY);
        GameCanvas.shake(4);
        GameHarness.step(1);
        // shake(4) offsets the camera by 3 px on the next frame, and four frames later the offset
        // is 0 again.
        assertEquals(3, Math.abs(GameCanvas.cameraX));
        GameHarness.step(4);
        assertEquals(0, GameCanvas.cameraX);
    }

    @Test
    public void sequenceStepsRunOnTheirTickAndCanBeFinishedOrStopped() throws Exception {
        GameHarness.load(98);
        Actor hero = GameHarness.hero();
        Actor node = GameHarness.find(5);
        // findSequence returns an index, or -1 for an id the level does not have.
        int u = GameCanvas.findSequence(50);
        assertEquals(-1, GameCanvas.findSequence(51));
        GameCanvas.startSequence(u, false);
        GameHarness.step(6);
        // Six ticks in, the node is at 420; the hero is frozen, but the node the sequence drives
        // is not.
        assertEquals("pos at tick 6", 420, node.posX);
        assertTrue(hero.dead);
        assertFalse("unit", node.dead);
        assertTrue(GameCanvas.isInRunningSequence(node));
        // Starting the running sequence again does not restart it: one more tick takes the node on
        // to 440.
        GameCanvas.startSequence(u, false);
        GameHarness.step(1);
        assertEquals("not restarted", 440, node.posX);
        // finishAllSequences completes the run at once, leaving the box with flag 32 set and the
        // hero free; stopSequences, two ticks into a fresh run, also frees the hero and clears
        // focusActor.
        GameCanvas.finishAllSequences();
        assertFalse(GameCanvas.anySequenceActive());
        assertFalse(hero.dead);
        assertTrue("box hidden", (GameHarness.find(3).flags & 32) != 0);
        GameCanvas.startSequence(u, false);
        GameHarness.step(2);
        GameCanvas.stopSequences();
        assertFalse(GameCanvas.anySequenceActive());
        assertFalse(hero.dead);
        assertNull(GameCanvas.focusActor);
    }

    @Test
    public void areaTriggersLockAndClampTheCamera() throws Exception {
        GameHarness.load(98);
        Actor hero = GameHarness.hero();
        put(hero, 520);
        GameHarness.step(12);
        // An area trigger locks the camera 40 px ahead of centring: 520 + 40 - 64 = 496. At 610
        // another trigger clamps it at 600, and walking right stops it at 760 - 128 = 632.
        assertEquals("lock", 520 + 40 - 64, GameCanvas.cameraX);
        put(hero, 610);
        GameHarness.step(12);
        assertEquals(600, GameCanvas.cameraX);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 24);
        assertEquals(760 - 128, GameCanvas.cameraX);
    }

    @Test
    public void exitLoadsTheNextLevelAndTheGameEndsAfterTheLast() throws Exception {
        GameHarness.load(98);
        put(GameHarness.hero(), 805);
        // Two frames at x 805 reach the exit and load level 99; the end state waits until sequence
        // 60 has shown text (2, 24) and run its course.
        GameHarness.step(2);
        assertEquals(99, GameCanvas.currentLevel);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        GameHarness.step(6);
        assertEquals("waits for sequence 60", GameCanvas.STATE_PLAY, GameCanvas.gameState);
        assertEquals(GameCanvas.getText(2, 24), GameCanvas.message);
        GameHarness.step(12);
        assertEquals(GameCanvas.STATE_END, GameCanvas.gameState);
    }
}
