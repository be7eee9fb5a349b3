/*
 * Drives the game through GameHarness on level 91 to check pausing, resuming, checkpoint saving
 * and restart after death. Each test reads and writes GameCanvas statics directly: state, frame
 * count, stats, current level and key masks. dropRecord deletes the record store after every test
 * so that a saved run never carries into the next one. walkPastFirstCheckpoint is the shared setup
 * that sets the checkpoint, and die kills the hero and gives the restart time to run.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Jobs 2 and 3: pause and resume; checkpoint, save on exit, resume on the next start, restart after death. */
public class SaveAndPauseTest {

    /**
     * Runs after every test; deleteRecordStore throws when no store exists, and the empty catch
     * absorbs that.
     */
    @After
    public void dropRecord() throws Exception {
        try {
            RecordStore.deleteRecordStore(GameCanvas.STORE);
        } catch (Exception e) {
            // none stored
        }
    }

    private static void walkPastFirstCheckpoint() throws Exception {
        GameHarness.load(91);
        GameHarness.step(12);                                   // the pickup flies in and is gone
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 20);
        assertTrue(GameCanvas.checkpointSet);
        // After 20 frames of holding right the hero has passed actor 3, so the checkpoint is set
        // and 3 has been removed, while actor 5 further on is still there.
        assertNull(GameHarness.find(3));
        assertNotNull(GameHarness.find(5));
    }

    /**
     * startDying begins the death; the 40 frames let it run out and the restart from the
     * checkpoint happen before the caller checks anything.
     */
    private static void die() {
        GameHarness.hero().startDying();
        GameHarness.step(40);
    }

    @Test
    public void pauseAppStopsPlayAndStartAppResumesIt() throws Exception {
        GameHarness.load(91);
        GameHarness.step(2);
        // The frame count is sampled before pausing: five steps while paused must leave it
        // unchanged, and five steps after startApp must add exactly five.
        int frames = GameCanvas.frameCount;
        GloftTITA.instance.pauseApp();
        GameHarness.step(5);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.gameState);
        assertEquals(frames, GameCanvas.frameCount);
        GloftTITA.instance.startApp();
        GameHarness.step(5);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        assertEquals(frames + 5, GameCanvas.frameCount);
        // a key press also ends a pause
        GameCanvas.instance.hideNotify();
        // hideNotify pauses the game again, and a single frame holding key 0 is enough to return
        // to play.
        GameHarness.hold(Canvas.KEY_NUM0, 1);
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
    }

    @Test
    public void checkpointIsSavedOnExitAndResumedOnTheNextStart() throws Exception {
        GameHarness.load(91);
        // Stats are set to 7 before the checkpoint and 9 after it, so a resumed 7 shows that stats
        // come from the checkpoint snapshot and not from the state at exit.
        GameCanvas.stats[0] = 7;
        walkPastFirstCheckpoint();
        GameCanvas.stats[0] = 9;
        // destroyApp writes the record; the lines that follow wipe the in-memory checkpoint, the
        // actor snapshot and the level, so onInit can only get them back from the store.
        GloftTITA.instance.destroyApp(true);
        // a new start: the statics hold nothing of the old run
        GameCanvas.clearCheckpoint();
        java.util.Arrays.fill(Actor.checkpointRecord, (byte) 0);
        GameCanvas.currentLevel = 0;
        GameCanvas.onInit();
        GameHarness.step(1);
        assertEquals(91, GameCanvas.currentLevel);
        assertEquals(GameCanvas.SCREEN_PLAY, GameCanvas.screenId);
        // x 120 is where the checkpoint puts the hero, and actors 2 and 3, gone before the save,
        // must stay gone.
        assertEquals(120, GameHarness.hero().posX);
        assertEquals("stats come from the checkpoint", 7, GameCanvas.stats[0]);
        assertNull("removed before the checkpoint", GameHarness.find(2));
        assertNull("spent checkpoint", GameHarness.find(3));
        assertNotNull(GameHarness.find(5));
    }

    @Test
    public void deathRestartsFromTheLastCheckpoint() throws Exception {
        walkPastFirstCheckpoint();
        int deaths = GameCanvas.stats[1];
        // Actor 4 is removed after the checkpoint, so the restart must bring it back; the second
        // death, at x 220, shows that the later checkpoint (actor 5) replaces the first.
        GameCanvas.removeActor(GameHarness.find(4));
        die();
        assertEquals(120, GameHarness.hero().posX);
        assertEquals(deaths + 1, GameCanvas.stats[1]);
        assertNotNull("removed after the checkpoint: back", GameHarness.find(4));
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 20);
        assertNull(GameHarness.find(5));
        die();
        assertEquals(220, GameHarness.hero().posX);
        assertNotNull("present when checkpoint 5 was passed", GameHarness.find(4));
    }

    @Test
    public void recordWithoutCheckpointAndKeyMasks() throws Exception {
        // Checked before any save in this test, which relies on dropRecord having cleared the
        // store.
        assertFalse("no store yet", GameCanvas.loadRecord());
        walkPastFirstCheckpoint();
        // saveRecord(false) stores no checkpoint, so loadRecord returns false and leaves
        // checkpointSet clear, yet it still restores level 91 over the 0 set just before.
        GameCanvas.saveRecord(false);
        GameCanvas.currentLevel = 0;
        assertFalse(GameCanvas.loadRecord());
        assertFalse(GameCanvas.checkpointSet);
        assertEquals(91, GameCanvas.currentLevel);

        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.step(1);
        // Key 5 maps to bit 5: on the first frame it is both down and just pressed, on the second
        // it is down but no longer just pressed.
        assertTrue(GameCanvas.isKeyDown(1 << 5) && GameCanvas.isKeyJustPressed(1 << 5));
        GameHarness.step(1);
        assertTrue(GameCanvas.isKeyDown(1 << 5) && !GameCanvas.isKeyJustPressed(1 << 5));
        GameHarness.release(Canvas.KEY_NUM5);
        GameHarness.step(1);
        assertFalse(GameCanvas.isKeyDown(1 << 5));
        // a tap between two frames counts for one frame
        GameHarness.press(GameHarness.code(GameHarness.LEFT));
        GameHarness.release(GameHarness.code(GameHarness.LEFT));
        GameHarness.step(1);
        // LEFT maps to bit 12 and not to bit 13; a press and a release before a single step still
        // read as down for that frame, and the bit clears on the next.
        assertTrue(GameCanvas.isKeyDown(1 << 12) && !GameCanvas.isKeyDown(1 << 13));
        GameHarness.step(1);
        assertFalse(GameCanvas.isKeyDown(1 << 12));
        // lastKey holds the mask of the latest key: pound gives bit 11 and key code -6 gives bit
        // 17.
        GameHarness.hold(Canvas.KEY_POUND, 1);
        assertEquals(1 << 11, GameCanvas.lastKey);
        GameHarness.hold(-6, 1);
        assertEquals(1 << 17, GameCanvas.lastKey);
    }
}
