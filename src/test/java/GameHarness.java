import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts GloftTITA in MicroEmulator's headless host inside the test JVM, then stops the loop
 * thread so that a test advances the game frame by frame with GameCanvas.tick() and draws each
 * frame into an off-screen image.
 */
final class GameHarness {

    private static boolean started;
    private static Image screen;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // The emulator starts the MIDlet and its game loop on a thread of its own.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "GloftTITA"});
        // Waits up to 20 seconds for the play screen.
        long until = System.currentTimeMillis() + 20000;
        while (GameCanvas.screenId != GameCanvas.SCREEN_PLAY && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        // Stops the loop thread; the sleep lets it finish its current frame before tests tick by
        // hand.
        GameCanvas.running = false;
        Thread.sleep(300);
        // Every step paints into this 128x160 image.
        screen = Image.createImage(128, 160);
    }

    /** Loads a level (test levels live in src/test/resources as /level<N>.txt) with no checkpoint. */
    static void load(int level) throws Exception {
        start();
        // Without a checkpoint, the hero starts where the level begins.
        GameCanvas.clearCheckpoint();
        GameCanvas.clearKeys();
        GameCanvas.currentLevel = level;
        GameCanvas.loadLevel(level);
        GameCanvas.screenId = GameCanvas.SCREEN_PLAY;
        GameCanvas.gameState = GameCanvas.STATE_PLAY;
    }

    /** Runs n frames, drawing each one as the canvas does. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            // Ticks first, then paints, in the same order as the canvas loop.
            GameCanvas.tick();
            GameCanvas.instance.paint(screen.getGraphics());
        }
    }

    /** Holds the key with this MIDP key code (Canvas.KEY_NUM5, or a negative game-action code). */
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Presses a key for n frames and lets it go. */
    static void hold(int keyCode, int n) {
        press(keyCode);
        step(n);
        release(keyCode);
    }

    static int code(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    static Actor hero() {
        return GameCanvas.hero;
    }

    static Actor find(int kind) {
        return GameCanvas.findActor(kind);
    }

    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int FIRE = Canvas.FIRE;
}
