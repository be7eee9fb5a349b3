import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: loop thread, keys, checkpoint record, texts, sound cues, math helpers and
 * sprite-slot loading. The world (levels, actors, tiles, camera, HUD, sequences) is drawn and
 * stepped by loadLevel/updateWorld/drawWorld.
 *
 * SOUND IS A STAND-IN: the device plays nothing. Every sound request (setSound, updateSound,
 * playSound, playEffect, playSound) only records the requested id in soundId / effectId.
 */
public class GameCanvas extends Canvas implements Runnable {

    // ---- screen, loop and state ----
    static final int FRAME_MS = 83;                 // 12 frames per second
    /**
     * A fixed 128 x 160 layout. Clipping, camera clamping, message wrapping and the visible tile
     * range all use these values, not the canvas's real size.
     */
    static final int screenWidth = 128;
    static final int screenHeight = 160;

    // gameState values; 12 and 15 are handled by the loop at the start of the next frame
    static final int STATE_NONE = 0;
    static final int STATE_PLAY = 1;
    static final int STATE_PAUSED = 3;
    static final int STATE_LOAD = 11;               // start currentLevel (from the checkpoint if set)
    static final int STATE_RESTART = 12;            // the hero died: back to the last checkpoint
    static final int STATE_EXIT = 15;               // level exit
    static final int STATE_END = 20;                // the last level is done

    // screenId values; GloftTITA saves on exit only past 1
    static final int SCREEN_LOADING = 1;
    static final int SCREEN_PLAY = 2;
    static final int SCREEN_END = 3;
    static final int SCREEN_RESUME = 27;            // a level is rebuilt from the checkpoint record

    static GameCanvas instance;
    static GloftTITA midlet;
    static Display display;
    private static final Object LOCK = new Object();
    static boolean running;

    static int screenId;
    static int gameState;
    private static int prevState;
    static int frameCount;                          // play frames
    static int levelTicks;
    static int effectParam = FRAME_MS;              // milliseconds per tick
    static int counter;                             // health picked up
    static int coinCount;                           // frames since slow motion began (Actor resets it)
    static int actionCode;                          // pickups created
    static boolean freezeAnimations;                     // freezes actor animations
    static boolean holdCamera;                       // skips the camera update
    static boolean allInView;                        // everything counts as in view, camera 0, 0
    static boolean endingGame;
    static boolean inDemo;

    static int currentLevel;
    static int[] levelFlags = new int[8];
    static int difficulty;
    static int bonus;                               // 0..2, index into the speed/bonus tables
    static boolean bonusEnabled;
    static int hintLevel;                           // 0 = hints shown
    static int lives = 3;
    static Actor activeHandler;                     // actor whose HUD bar is shown (segment boss)

    // ---- keys: bit n = digit n, 10 '*', 11 '#', 12 left, 13 right, 14 up, 15 down, 16 fire, 17/18 soft keys
    private static final Object KEY_LOCK = new Object();
    /**
     * heldKeys follows the physical keys. pressedKeys gathers presses since the last readKeys.
     * Both are written from the event thread, always under KEY_LOCK.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int lastPressed;
    private static int keysDown;
    /**
     * The per-frame snapshot the game reads. Only readKeys and clearKeys write it.
     */
    private static int keysJust;
    static int lastKey;                             // mask of the key pressed last this frame

    // ---- checkpoint record (Actor.checkpointRecord holds the checkpoint bytes) ----
    static final String STORE = "GloftTITA";
    static final int RECORD_VERSION = 1;
    static int[] stats = new int[4];                // 0 defeated, 1 deaths, 2 play time ms, 3 bonus
    static int bestLevel;                           // highest level reached
    static int bestTime;                            // shortest level time in seconds, 0 = none
    static boolean gameFinished;                // unlocked by finishing the game
    static short[] removedActors = new short[120];      // -99 = level actor gone for good
    /**
     * 19 shorts per level actor slot, 120 slots. restoreEntityRecords treats marker [18] 1 as
     * stored and -99 as removed; 0 leaves the actor as loaded.
     */
    static short[] entityData = new short[120 * 19];
    static boolean checkpointSet;

    // ---- texts and message box ----
    private static Hashtable texts;
    private static Hashtable textsById;
    static String message;
    static int messageTicks;

    // ---- sound (stand-in) ----
    static int soundId = -1;
    static int pendingSound = -1;
    static int effectId = -1;
    static boolean soundLoop;

    // ---- screen effects ----
    static int meterX;
    static int meterY;
    static int meterFill;                         // mash meter fill 0..60, -1 complete
    static int meterTicks;
    static int shakeTicks;
    private static final Vector effects = new Vector();
    private static final Vector effectPos = new Vector();

    // ---- sprite slots ----
    static TileRenderer[] sprites = new TileRenderer[128];
    static TextRenderer font;
    static TextRenderer effectSprite;
    static int[] colorTable = {0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
    static String loadingPath;

    private static final Random random = new Random();
    /**
     * Sine scaled by 256 and rounded. SIN256 has 256 steps per turn and SIN360 one per degree,
     * e.g. SIN256[64] = 256 and SIN256[32] = 181 (0.7071 x 256).
     */
    private static final int[] SIN256 = new int[256];
    private static final int[] SIN360 = new int[360];

    static {
        for (int i = 0; i < 256; i++) {
            // floor(x + 0.5) rounds halves upward for negative values too.
            SIN256[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        for (int i = 0; i < 360; i++) {
            SIN360[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    GameCanvas(GloftTITA m, Display d) {
        instance = this;
        midlet = m;
        display = d;
        setFullScreenMode(true);
        d.setCurrent(this);
    }

    final void startGame() {
        running = true;
        new Thread(this).start();
    }

    /** Loads what does not depend on the level; the loop thread then starts the level. */
    static void onInit() {
        // The level starts only when gameState becomes STATE_LOAD at the end. Until then tick does
        // nothing for STATE_NONE.
        screenId = SCREEN_LOADING;
        loadTexts();
        font = loadSheet(26);
        effectSprite = loadSheet(12);
        // the HUD and the hint markers draw from these slots directly
        getSpriteSlot(26);
        getSpriteSlot(7);
        // loadRecord may set currentLevel and a checkpoint, which STATE_LOAD then resumes from.
        loadRecord();
        gameState = STATE_LOAD;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                // tick, paint and the pause callbacks share LOCK, so paint never sees a
                // half-stepped world.
                synchronized (LOCK) {
                    tick();
                }
            } catch (Throwable t) {
                // Any Throwable is caught so that one failing frame does not end the loop thread.
                t.printStackTrace();
                // During play or pause the state is kept, and the next frame runs as usual.
                if (gameState != STATE_PLAY && gameState != STATE_PAUSED) {
                    // a level that fails to load is not retried every frame
                    gameState = STATE_NONE;
                }
            }
            repaint();
            serviceRepaints();
            // The sleep fills the rest of the 83 ms frame. A frame that took 80 ms still sleeps
            // the 5 ms floor, not 3.
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
                // Interruption ends the loop thread for good; running stays true.
                return;
            }
        }
    }

    static void tick() {
        // Keys are read in every state, so the end screen sees presses. A tap during loading is
        // dropped after one frame.
        readKeys();
        switch (gameState) {
            case STATE_LOAD:
                restartFromCheckpoint();
                break;
            case STATE_RESTART:
                // Deaths are counted before the reload, which restores only stats 0, 2 and 3 from
                // the record.
                stats[1]++;
                restartFromCheckpoint();
                break;
            case STATE_EXIT:
                nextLevel();
                break;
            case STATE_END:
                // any key after two seconds starts a new game
                if (++levelTicks > 24 && keysJust != 0) {
                    stats = new int[4];
                    currentLevel = 0;
                    gameState = STATE_LOAD;
                }
                break;
            case STATE_PLAY:
                // These counters advance only in STATE_PLAY, so pause and loading never add to the
                // play time in stats[2].
                frameCount++;
                levelTicks++;
                coinCount++;
                stats[2] += FRAME_MS;
                updateWorld();
                updateEffects();
                // A message shown with 0 ticks has no timeout and stays until replaced or reset.
                if (messageTicks > 0 && --messageTicks == 0) {
                    message = null;
                }
                if (meterTicks > 0) {
                    meterTicks--;
                }
                // Sound requests made during this frame's update are handled last.
                updateSound();
                break;
            default:
                break;
        }
    }

    /** Stores the state; 12 (restart) and 15 (level exit) run at the start of the next frame. */
    static void setState(int state) {
        // While paused, the request goes to prevState, so showNotify resumes into it instead of
        // the game unpausing now.
        if (gameState == STATE_PAUSED) {
            prevState = state;
        } else {
            gameState = state;
        }
    }

    /** Starts currentLevel, rebuilt from the checkpoint record when one is held. */
    static void restartFromCheckpoint() {
        byte[] rec = Actor.checkpointRecord;
        if (checkpointSet && rec != null) {
            // Record offsets 12, 14 and 24 hold the defeated count, the bonus and the play
            // seconds. The seconds are read as a signed short and turned into ms.
            stats[0] = readShort(rec, 12);
            stats[3] = readShort(rec, 14);
            stats[2] = readShort(rec, 24) * 1000;
        }
        // Actors removed since the checkpoint come back; loadLevel marks the record's removed ones again.
        for (int i = 0; i < removedActors.length; i++) {
            removedActors[i] = 0;
        }
        // Without a checkpoint, the level restarts from its file and levelTicks starts at 0.
        startLevel(checkpointSet);
    }

    private static void startLevel(boolean resume) {
        // If loadLevel throws, screenId stays off SCREEN_PLAY and run drops the state to
        // STATE_NONE, so paint shows only the text screen.
        screenId = resume ? SCREEN_RESUME : SCREEN_LOADING;
        resetDisplay();
        // Keys held across the load are forgotten so nothing carries into the level.
        clearKeys();
        pendingSound = -1;
        soundId = -1;
        endingGame = false;
        loadLevel(currentLevel);
        // A resume keeps levelTicks, so the level time keeps running from before the death.
        if (!resume) {
            levelTicks = 0;
        }
        screenId = SCREEN_PLAY;
        gameState = STATE_PLAY;
    }

    private static void nextLevel() {
        // Whole seconds: 1000 ticks x 83 ms gives 83.
        int seconds = levelTicks * FRAME_MS / 1000;
        // 0 means no best time yet. The clamp to 1..127 keeps it within the signed byte saveRecord
        // writes.
        if (bestTime == 0 || seconds < bestTime) {
            bestTime = Math.min(127, Math.max(1, seconds));
        }
        // The checkpoint belongs to the finished level and must not carry into the next.
        clearCheckpoint();
        currentLevel++;
        // Capped at 127 for the same one-byte field.
        bestLevel = Math.max(bestLevel, Math.min(127, currentLevel));
        // The game ends after the last level file (loadLevel's rule: no file, no level).
        if (GameCanvas.class.getResourceAsStream("/level" + currentLevel + ".txt") == null) {
            gameFinished = true;
            currentLevel = 0;
            // Saved with currentLevel 0 and no checkpoint, so loading the record starts a new
            // game.
            saveRecord(false);
            resetDisplay();
            levelTicks = 0;
            screenId = SCREEN_END;
            gameState = STATE_END;
            return;
        }
        // startLevel runs first so the saved level is the new one. The checkpoint was cleared
        // above, so none is written.
        startLevel(false);
        saveRecord(true);
    }

    /** Clears the transient screen effects (also after a boss is beaten). */
    static void resetDisplay() {
        message = null;
        messageTicks = 0;
        meterTicks = 0;
        shakeTicks = 0;
        freezeAnimations = false;
        holdCamera = false;
        effects.removeAllElements();
        effectPos.removeAllElements();
    }

    // ---- pause ----

    public void hideNotify() {
        synchronized (LOCK) {
            // Only the first hideNotify saves the state. A second one must not overwrite prevState
            // with STATE_PAUSED.
            if (gameState != STATE_PAUSED) {
                prevState = gameState;
                gameState = STATE_PAUSED;
            }
            soundId = -1;
        }
        // A key held when the canvas was hidden may never report its release, so all keys are
        // forgotten.
        clearKeys();
    }

    public void showNotify() {
        synchronized (LOCK) {
            // Only a paused game resumes, into the state saved by hideNotify or redirected by
            // setState.
            if (gameState == STATE_PAUSED) {
                gameState = prevState;
            }
        }
        clearKeys();
    }

    // ---- drawing ----

    protected void paint(Graphics g) {
        synchronized (LOCK) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Every screen other than SCREEN_PLAY shows black with one centred text from bank 0:
            // id 3 on the end screen, id 0 otherwise.
            if (screenId != SCREEN_PLAY) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawCentered(g, screenId == SCREEN_END ? getText(0, 3) : getText(0, 0), 0xffffff);
                return;
            }
            Actor.graphics = g;
            drawWorld(g);
            drawEffects(g);
            // Drops any translation the world drawing left, so the meter, message and pause text
            // use screen coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, screenWidth, screenHeight);
            drawMeter(g);
            if (message != null) {
                drawMessage(g, message);
            }
            if (gameState == STATE_PAUSED) {
                drawCentered(g, getText(0, 1), 0xffff00);
            }
        }
    }

    private static void drawCentered(Graphics g, String s, int colour) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(colour);
        g.drawString(s, screenWidth / 2, (screenHeight - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Message box at the bottom, wrapped on spaces.
    private static void drawMessage(Graphics g, String s) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Vector lines = new Vector();
        int start = 0;
        // At most four lines; text after the fourth is not drawn.
        while (start < s.length() && lines.size() < 4) {
            int end = start;
            int fit = start;
            while (end < s.length()) {
                int next = s.indexOf(' ', end + 1);
                if (next < 0) {
                    next = s.length();
                }
                // A word is added while the line fits in screenWidth - 8. The first word of a line
                // is always taken, even if wider, so the loop always advances.
                if (f.substringWidth(s, start, next - start) > screenWidth - 8 && fit > start) {
                    break;
                }
                fit = end = next;
            }
            lines.addElement(s.substring(start, fit).trim());
            // Skips the space that ended the line; trim above removes any other edge blanks.
            start = fit + 1;
        }
        // The box grows up from the bottom edge. Two lines of a 13 px font give h = 30.
        int h = lines.size() * f.getHeight() + 4;
        g.setColor(0x000040);
        g.fillRect(0, screenHeight - h - 2, screenWidth, h + 2);
        g.setColor(0xffffff);
        g.drawRect(0, screenHeight - h - 2, screenWidth - 1, h + 1);
        g.setFont(f);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), screenWidth / 2, screenHeight - h + i * f.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The button-mash meter: a 60 px bar at the showMeter position.
    private static void drawMeter(Graphics g) {
        if (meterTicks <= 0) {
            return;
        }
        // -1 draws the bar full, and fills above 60 are capped to the bar.
        int fill = meterFill < 0 ? 60 : Math.min(60, meterFill);
        g.setColor(0);
        g.fillRect(meterX, meterY, 60, 5);
        // A complete meter flashes white on even frames.
        g.setColor(meterFill < 0 && (frameCount & 1) == 0 ? 0xffffff : 0xffc000);
        g.fillRect(meterX, meterY, fill, 5);
        g.setColor(0xffffff);
        // drawRect covers width + 1 by height + 1 pixels, so 59 x 4 outlines the 60 x 5 bar.
        g.drawRect(meterX, meterY, 59, 4);
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (KEY_LOCK) {
            heldKeys |= bit;
            pressedKeys |= bit;
            // Only the latest press is kept. readKeys hands it out as lastKey for one frame.
            lastPressed = bit;
        }
        // Any key unpauses a paused game the same way showNotify does.
        if (gameState == STATE_PAUSED) {
            showNotify();
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (KEY_LOCK) {
            // A release clears only heldKeys. A press and release between two frames still reaches
            // readKeys through pressedKeys.
            heldKeys &= ~bit;
        }
    }

    private int keyBit(int keyCode) {
        // Digits are checked before game actions, so the digit keys always give digit bits, never
        // direction bits.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            // These two codes map to bits 17 and 18, the soft-key bits.
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            default:
                break;
        }
        int action = 0;
        // getGameAction throws for codes that are not valid key codes. Such keys give no bit.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case UP:
                return 1 << 14;
            case DOWN:
                return 1 << 15;
            case FIRE:
                return 1 << 16;
            default:
                return 0;
        }
    }

    // Takes this frame's key state; a tap between two frames still counts as held for one frame.
    private static void readKeys() {
        synchronized (KEY_LOCK) {
            keysJust = pressedKeys;
            keysDown = heldKeys | pressedKeys;
            // lastKey is 0 on frames without a new press, even while keys are held.
            lastKey = pressedKeys != 0 ? lastPressed : 0;
            pressedKeys = 0;
        }
    }

    /** Any key of mask held this frame. */
    static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    static boolean isKeyJustPressed(int mask) {
        return (keysJust & mask) != 0;
    }

    static boolean anyKeyJustPressed() {
        return keysJust != 0;
    }

    /** Forgets every key; a key still down must be pressed again. */
    static void clearKeys() {
        synchronized (KEY_LOCK) {
            heldKeys = 0;
            pressedKeys = 0;
            keysDown = 0;
            keysJust = 0;
            lastKey = 0;
        }
    }

    // ---- checkpoint record ----

    /** Big-endian short at off. */
    static void writeShort(byte[] buf, int off, int v) {
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
        // Writing the id at offset 0 through this method is what marks a checkpoint as held. Other
        // buffers and offsets leave checkpointSet alone.
        if (buf == Actor.checkpointRecord && off == 0) {
            // the checkpoint record starts with the checkpoint id
            checkpointSet = true;
        }
    }

    static void writeByte(byte[] buf, int off, int v) {
        buf[off] = (byte) v;
    }

    static int readShort(byte[] buf, int off) {
        // Sign-extended: bytes 0xFF 0x9D read as -99, and 0x01 0x00 as 256.
        return (short) ((buf[off] << 8) | (buf[off + 1] & 0xff));
    }

    /** Stores a level actor's state in its entityData slot (slot = depth2, 0..119). */
    static void writeEntityRecord(Actor a, int slot) {
        if (a == null || slot < 0 || slot >= 120) {
            return;
        }
        short[] d = entityData;
        int i = slot * 19;
        // Each value keeps only its low 16 bits, except flags, which is split over [6] and [7].
        d[i] = (short) a.state;
        d[i + 1] = (short) a.kind;
        d[i + 2] = (short) a.posX;
        d[i + 3] = (short) a.posY;
        d[i + 4] = (short) a.layer;
        d[i + 5] = (short) a.state2;
        d[i + 6] = (short) a.flags;
        // restoreEntityRecords joins the halves back as (low & 0xffff) | (high << 16).
        d[i + 7] = (short) (a.flags >>> 16);
        d[i + 8] = (short) a.currentHealth;
        d[i + 9] = (short) a.maxHealth;
        d[i + 10] = (short) (a.facingLeft ? 1 : 0);
        d[i + 11] = (short) (a.dead ? 1 : 0);
        // Entries 12..17 are always written as 0.
        for (int k = 12; k < 18; k++) {
            d[i + k] = 0;
        }
        // Marker 1 tells restoreEntityRecords to apply this slot.
        d[i + 18] = 1;
    }

    static void clearCheckpoint() {
        // Zeroed markers mean the next load neither restores nor removes any level actor.
        checkpointSet = false;
        for (int i = 0; i < entityData.length; i++) {
            entityData[i] = 0;
        }
        for (int i = 0; i < removedActors.length; i++) {
            removedActors[i] = 0;
        }
    }

    /** Saves level, options and (when asked and held) the checkpoint into RMS. */
    static void saveRecord(boolean withCheckpoint) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The flag byte written below tells loadRecord whether checkpoint bytes follow. It is
            // true only when a checkpoint was asked for and is held.
            boolean cp = withCheckpoint && checkpointSet && Actor.checkpointRecord != null;
            // The layout is: version, level, checkpoint flag, best level, best time, finished
            // flag, four stat ints, then (when flagged) the checkpoint bytes and 120 x 19 shorts.
            // loadRecord reads the same order and rejects only on version, so any layout change
            // needs a new RECORD_VERSION.
            out.writeByte(RECORD_VERSION);
            // A level above 127 reads back negative through readByte, and loadRecord then starts
            // at level 0.
            out.writeByte(currentLevel);
            out.writeBoolean(cp);
            out.writeByte(bestLevel);
            out.writeByte(bestTime);
            out.writeBoolean(gameFinished);
            for (int i = 0; i < 4; i++) {
                out.writeInt(stats[i]);
            }
            if (cp) {
                out.write(Actor.checkpointRecord);
                for (int i = 0; i < entityData.length; i++) {
                    out.writeShort(entityData[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // The store keeps one record. The first add gets id 1, and later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed save is only logged, and the previous record stays.
            e.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    /** Reads the RMS record back; true when it held a checkpoint (now in Actor.checkpointRecord). */
    static boolean loadRecord() {
        RecordStore rs = null;
        try {
            // Opened without creating. A missing store throws, which reads as no record.
            rs = RecordStore.openRecordStore(STORE, false);
            if (rs.getNumRecords() == 0) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            // A record of another version is ignored whole, and every field keeps its current
            // value.
            if (in.readByte() != RECORD_VERSION) {
                return false;
            }
            currentLevel = in.readByte();
            boolean cp = in.readBoolean();
            bestLevel = in.readByte();
            bestTime = in.readByte();
            gameFinished = in.readBoolean();
            for (int i = 0; i < 4; i++) {
                stats[i] = in.readInt();
            }
            // Any checkpoint held now is dropped first, so a record without one leaves no old
            // checkpoint data.
            clearCheckpoint();
            // Without a checkpointRecord buffer, the checkpoint part is neither read nor held.
            if (cp && Actor.checkpointRecord != null) {
                // readFully takes exactly the buffer's length. It must equal the length saveRecord
                // wrote, or the entity shorts are read from the wrong place.
                in.readFully(Actor.checkpointRecord);
                for (int i = 0; i < entityData.length; i++) {
                    entityData[i] = in.readShort();
                }
                checkpointSet = true;
            }
            // A negative level starts from level 0 without a checkpoint.
            if (currentLevel < 0) {
                currentLevel = 0;
                clearCheckpoint();
            }
            return checkpointSet;
        } catch (Exception e) {
            // no record yet
            return false;
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    // ---- stats and small game values ----

    static void addBonus(int amount) {
        stats[3] += amount;
    }

    static void setActiveHandler(Actor a) {
        activeHandler = a;
    }

    /** A grab succeeded: the key that made it must not count again. */
    static void grabStarted() {
        clearKeys();
    }

    // ---- data files ----

    /**
     * The lines of a text resource with '#' comments and blanks removed, or null when the file is
     * missing or cannot be read.
     */
    static Vector dataLines(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The whole file is decoded at once, so multi-byte UTF-8 characters split across reads
            // stay intact.
            String text = new String(out.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int pos = 0;
            while (pos < text.length()) {
                // Lines end at '\n'. A '\r' before it is removed by the trim below.
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(pos, end);
                pos = end + 1;
                // '#' starts a comment anywhere on a line, so a line's content cannot contain '#'.
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    /** Splits a line on blanks (CLDC has no split). */
    static String[] tokens(String line) {
        // Every char at or below ' ' separates tokens, tabs and control chars included. A blank
        // line gives an empty array.
        Vector v = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            while (i < n && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < n && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                v.addElement(line.substring(start, i));
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // ---- texts ----

    // /texts.txt: "bank id text" per line, # comments.
    private static void loadTexts() {
        texts = new Hashtable();
        textsById = new Hashtable();
        Vector lines = dataLines("/texts.txt");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            addText((String) lines.elementAt(i));
        }
    }

    private static void addText(String s) {
        // A line needs two spaces. Bank and id must parse as ints; the rest is the text, inner
        // spaces kept. Other lines are skipped.
        int a = s.indexOf(' ');
        int b = a < 0 ? -1 : s.indexOf(' ', a + 1);
        if (b < 0) {
            return;
        }
        try {
            int bank = Integer.parseInt(s.substring(0, a));
            Integer id = new Integer(Integer.parseInt(s.substring(a + 1, b)));
            String text = s.substring(b + 1);
            // The key is "bank:id", e.g. "0:3". A later line with the same key replaces the
            // earlier one.
            texts.put(bank + ":" + id, text);
            // The fallback by id keeps the first text seen for that id.
            if (!textsById.containsKey(id)) {
                textsById.put(id, text);
            }
        } catch (NumberFormatException e) {
            // not a text line
        }
    }

    /** Text id of a bank; falls back to the id in any bank, then to a placeholder. */
    static String getText(int bank, int id) {
        // Loads on first use, so texts are available even before onInit.
        if (texts == null) {
            loadTexts();
        }
        String s = (String) texts.get(bank + ":" + id);
        if (s == null) {
            s = (String) textsById.get(new Integer(id));
        }
        // Never null: a missing text gives e.g. "Text 0.3".
        return s != null ? s : "Text " + bank + "." + id;
    }

    static String getString(int id) {
        // Bank -1 is tried first, then the first text with this id in any bank. Negative ids give
        // null.
        return id < 0 ? null : getText(-1, id);
    }

    static void showMessage(String text, int ticks) {
        message = text;
        messageTicks = ticks;
    }

    // ---- sound (stand-in: records ids, plays nothing) ----

    /** Replaces the pending request; -1 = none. */
    static void setSound(int id) {
        // Only the last request of a frame is played.
        pendingSound = id;
    }

    /** Plays the pending request now (the loop also calls it at the end of each frame). */
    static void updateSound() {
        if (pendingSound >= 0) {
            playSound(pendingSound);
        }
        // Cleared even when nothing was pending, so each request is used once.
        pendingSound = -1;
    }

    /** Sound cue id; -1 stops the current one. */
    static void playSound(int id) {
        soundId = id;
        soundLoop = false;
    }

    static void playSound(int volume, boolean loop, int id) {
        playSound(id);
        // Set after playSound, which resets the loop flag.
        soundLoop = loop;
    }

    /** Vibration/effect cue (10, 13). */
    static void playEffect(int id) {
        effectId = id;
    }

    // ---- screen effects ----

    /** Shows the 60 px mash meter at screen x, y. */
    static void showMeter(int x, int y) {
        // Shown for 24 frames, about two seconds at 83 ms.
        meterX = x;
        meterY = y;
        meterFill = 0;
        meterTicks = 24;
    }

    /** Meter fill 0..60, -1 = complete (flashes full). */
    static void setMeterFill(int value) {
        meterFill = value;
        // Keeps the meter up at least 6 more frames without shortening a longer remaining time.
        meterTicks = Math.max(meterTicks, 6);
    }

    /** Plays animation anim of sheet once at world x, y. */
    static void spawnEffect(int x, int y, int anim, int dir, TextRenderer sheet) {
        if (sheet == null) {
            return;
        }
        Effect e = new Effect(sheet);
        e.play(anim, dir, false);
        // An unknown animation is dropped at once instead of taking a list entry.
        if (e.animId < 0) {
            return;
        }
        // effects and effectPos are parallel lists. Every add and remove must touch both at the
        // same index.
        effects.addElement(e);
        effectPos.addElement(new int[] {x, y});
    }

    private static void updateEffects() {
        // Walks backwards so a removal does not skip the next element.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Effect e = (Effect) effects.elementAt(i);
            e.update(1);
            if (e.isStopped()) {
                effects.removeElementAt(i);
                effectPos.removeElementAt(i);
            }
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            Effect e = (Effect) effects.elementAt(i);
            int[] p = (int[]) effectPos.elementAt(i);
            // Positions are kept in world pixels and turned into screen pixels when drawn, so
            // effects stay put while the camera moves.
            e.x = p[0] - cameraX;
            e.y = p[1] - cameraY;
            e.draw();
        }
    }

    // ---- sprite slots ----

    /** The slot's sheet in a shared TileRenderer; null without data. */
    static TileRenderer getSpriteSlot(int slot) {
        if (slot < 0 || slot >= sprites.length) {
            return null;
        }
        // Each slot's sheet loads once and is shared. A failed load is not cached, so the next
        // call tries again.
        if (sprites[slot] == null) {
            TextRenderer map = TextRenderer.load(slot);
            if (map == null) {
                return null;
            }
            TileRenderer r = new TileRenderer();
            r.sheet = map;
            sprites[slot] = r;
        }
        return sprites[slot];
    }

    /** A fresh sheet of the slot (fonts, effect sheets). */
    static TextRenderer loadSheet(int slot) {
        // Unlike getSpriteSlot, every call loads a new sheet and keeps no reference to it.
        return slot < 0 ? null : TextRenderer.load(slot);
    }

    // Sheets are single files here; the pack path is only remembered.
    static void loadResource(String path) {
        loadingPath = path;
    }

    static void clearLoadingPath() {
        loadingPath = null;
    }

    // ---- math (angles in degrees unless said, 8.8 fixed point) ----

    static int normalizeAngle(int deg) {
        // % keeps the sign of the dividend: -30 % 360 is -30, returned as 330.
        deg %= 360;
        return deg < 0 ? deg + 360 : deg;
    }

    /** sin * 256 with 256 units per turn (64 - a gives cos). */
    static int sinTable(int a) {
        // & 255 wraps any int, negatives too: -1 gives index 255.
        return SIN256[a & 255];
    }

    static int mulSin(int v, int a) {
        // >> 8 rounds toward negative infinity. mulSin(100, 64) = 100 * 256 >> 8 = 100.
        return v * SIN256[a & 255] >> 8;
    }

    static int mulCos(int v, int a) {
        // cos a = sin(64 - a) in 256-unit turns, so mulCos(100, 0) = 100.
        return v * SIN256[(64 - a) & 255] >> 8;
    }

    /** Angle (256 units) whose sin follows dx and cos follows dy. */
    static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Products are done in long because a large int times 256 can exceed int.
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);
        int lo = 0;
        int hi = 64;
        // Binary search over 0..64 for the smallest angle whose sin/cos reaches ax/ay. dx = dy
        // gives 32, dy = 0 gives 64, and dx = 0 gives 0.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (ay * SIN256[mid] >= ax * SIN256[64 - mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // The other quadrants mirror lo: (1, -1) gives 96, (-1, 1) gives 224, and (-1, 0) gives
        // 192.
        if (dx >= 0) {
            return dy >= 0 ? lo : 128 - lo;
        }
        return dy < 0 ? 128 + lo : (256 - lo) & 255;
    }

    /** base + mag * cos(deg). */
    static int projectX(int base, int deg, int mag) {
        // cos comes from sin(90 - deg). deg 0 gives base + mag, and deg 90 gives base.
        return base + (mag * SIN360[normalizeAngle(90 - deg)] >> 8);
    }

    /** mag * sin(deg), screen y grows down. */
    static int projectY(int deg, int mag) {
        // Positive sin moves down on screen: projectY(90, 10) = 10.
        return mag * SIN360[normalizeAngle(deg)] >> 8;
    }

    /** Length of (dx, dy) in the units given. */
    static int distance(int dx, int dy) {
        // Squared in long so large offsets do not overflow int. The root is the floor: distance(3,
        // 4) = 5, distance(1, 1) = 1.
        return (int) isqrt((long) dx * dx + (long) dy * dy);
    }

    /** 8.8 square root. */
    static int fixedSqrt(int v) {
        // The shift by 8 keeps the 8.8 scale: fixedSqrt(1024), i.e. 4.0, is isqrt(262144) = 512,
        // i.e. 2.0.
        return v <= 0 ? 0 : (int) isqrt((long) v << 8);
    }

    private static long isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // Math.sqrt gives a start that double rounding may leave one off. The two loops correct it
        // to the exact floor root.
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /** 8.8 multiply. */
    static int fixedMul(int a, int b) {
        // The product is taken in long before the shift: fixedMul(384, 512) = 768, i.e. 1.5 x 2.0
        // = 3.0.
        return (int) ((long) a * b >> 8);
    }

    /** 8.8 divide; a zero divisor gives the largest value of a's sign. */
    static int fixedDiv(int a, int b) {
        if (b == 0) {
            // -MAX_VALUE rather than MIN_VALUE keeps the two results symmetric.
            return a >= 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
        }
        // fixedDiv(256, 512) = 65536 / 512 = 128, i.e. 1 / 2 = 0.5. The division truncates toward
        // zero.
        return (int) (((long) a << 8) / b);
    }

    static int clampValue(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** lo inclusive, hi exclusive. */
    static int randomRange(int lo, int hi) {
        // An empty or reversed range returns lo instead of throwing.
        return hi <= lo ? lo : lo + random.nextInt(hi - lo);
    }

    static int log2Floor(int v) {
        // 0, 1 and negative values give 0. 8 and 9 both give 3.
        int n = 0;
        while (v > 1) {
            v >>>= 1;
            n++;
        }
        return n;
    }

    /** Boxes l, t, r, b with inclusive edges. */
    static boolean intersects(int[] a, int[] b) {
        // Touching edges count as overlap: a box ending at 10 meets one starting at 10.
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    static boolean pointInRect(int x, int y, int[] r) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    // ---- graphics helpers ----

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    // ------------------------------------------------------------------------------------------
    // World: level data, tiles, actors, camera, sequences, drawing, level flow.
    // Level files are /level<N>.txt in the resources (N from 0); the format is described at the
    // top of /level0.txt. A level index without a file means the game is over.
    // ------------------------------------------------------------------------------------------

    /** Set once the last level was left; the loop shows the end of the game. */
    static boolean gameCompleted;
    private static int deathTicks;

    // Tile map: one byte id per 14 px cell. Meaning of ids (Actor.tileFlags and the >= 8 tests):
    // 0 empty, 2 spikes, 8 ground, 9 water, 10..17 ledges/solid, 20+ wall.
    static byte[] tiles = new byte[0];
    static int mapColumns;
    static int mapRows;
    /** Map width and height in pixels (Actor clamps its area boxes to them). */
    static int mapWidth;
    static int mapHeight;
    /**
     * Indexed by tile id & 31. Tile 0 is never drawn, so its -1 entry is never used as a colour.
     */
    static int[] tileColors = new int[32];

    /** Background layer: top colour, bottom colour, hill colour, hill height. */
    static int[] backgroundLayer = {0x6090d0, 0xa0c0e0, 0x405838, 30};
    private static int layerScroll;

    // Actors. Slots emptied by removeActor stay null until the end of the frame.
    static Actor[] actors = new Actor[32];
    /**
     * Slots at and past actorCount are null. A null below it is an actor removed this frame,
     * closed up by compactActors.
     */
    static int actorCount;
    /**
     * Holds drawCount actors back to front and is rebuilt each frame.
     */
    static Actor[] drawOrder = new Actor[32];
    static int drawCount;
    /** The hero (type 0). */
    static Actor hero;
    /** The segment boss 103 whose bar the HUD shows (Actor sets it). */
    static Actor hudBoss;
    /** Camera focus actor of a running sequence, null when the camera follows the hero. */
    static Actor focusActor;
    private static boolean compactPending;

    // Camera: top-left corner in world pixels, and the box it shows.
    static int cameraX;
    static int cameraY;
    static int[] cameraRect = new int[4];
    static boolean boundsEnabled;
    private static int[] cameraBounds = new int[4];
    private static int cameraBoundsMask;
    private static int targetX;
    private static int targetY;
    /**
     * Per-frame camera speed limit in pixels. It is 10 until addTarget or a focus changes it.
     */
    private static int stepX = 10;
    private static int stepY = 10;
    /** Last frame's fixedX / fixedY of the followed actor (read by Actor.updateCamera). */
    static int lastFollowFixedX;
    static int lastFollowFixedY;
    /** Growing camera steps while the followed actor moves. */
    static int followStepX;
    static int followStepY;
    /** Focus offsets (x, y) and frames left to reach the focus of a sequence. */
    static int focusOffsetX;
    static int focusOffsetY;
    static int focusTicks;
    /** Camera lock point from a type 32 area: x at [0], y at [LOCK_Y]; Integer.MIN_VALUE when unset. */
    static int[] cameraLock = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    static final int LOCK_Y = 1;

    private static int shakeX;
    private static int shakeY;

    // Sequences: steps of {tick, command, a0..a4}, run from the level data.
    private static final String[] COMMANDS = {"anim", "effect", "show", "param", "pos", "move", "link",
            "spawn", "despawn", "focus", "event", "say", "shake", "start", "end", "exit"};
    /**
     * The seq arrays are parallel, one entry per sequence in file order. loadLevel replaces them
     * all together.
     */
    private static int[] seqIds = new int[0];
    private static boolean[] seqFreeze = new boolean[0];
    private static int[][][] seqSteps = new int[0][][];
    private static boolean[] seqActive = new boolean[0];
    private static boolean[] seqFrozen = new boolean[0];
    private static int[] seqClock = new int[0];
    private static int[] seqPos = new int[0];

    // ---------------------------------------------------------------- level loading

    /** Builds map, actors and sequences of level n. A missing file ends the game. */
    static void loadLevel(int n) {
        Vector lines = dataLines("/level" + n + ".txt");
        // Only gameCompleted changes; the previous level's map and actors stay as they are.
        if (lines == null) {
            gameCompleted = true;
            return;
        }
        currentLevel = n;
        // levelFlags grows so that index n exists; values already set are kept.
        if (n >= levelFlags.length) {
            int[] grown = new int[n + 1];
            System.arraycopy(levelFlags, 0, grown, 0, levelFlags.length);
            levelFlags = grown;
        }
        Actor.resetGame();
        Actor.resetState2();
        Actor.loadOverlay();
        // A fresh array, so no actor of the previous level carries over.
        actors = new Actor[32];
        actorCount = 0;
        drawCount = 0;
        hero = null;
        // This first reset runs with hero null. The one after the actors are built centres on the
        // hero.
        resetCamera();
        for (int i = 0; i < tileColors.length; i++) {
            // Default placeholder colours: ledges brown, ground and walls darker, water blue.
            tileColors[i] = i == 0 ? -1 : i == 9 ? 0x3050c0 : i >= 20 ? 0x505058 : i == 2 ? 0x906030 : 0x705030;
        }
        Vector seqs = new Vector();
        Vector steps = null;
        int row = -1;
        int titleBank = -1;
        int titleId = -1;
        int records = 0;
        // row >= 0 reads map rows, steps != null reads sequence steps, and any other line is a
        // keyword line.
        for (int li = 0; li < lines.size(); li++) {
            String line = (String) lines.elementAt(li);
            if (row >= 0) {
                // Map rows: one character per cell, '.' empty, 0-9 and a-v the ids 0 to 31.
                if (line.equals("end")) {
                    row = -1;
                    continue;
                }
                // Extra characters and rows past mapRows are ignored. Cells a short line leaves
                // out stay 0.
                for (int c = 0; c < mapColumns && c < line.length() && row < mapRows; c++) {
                    char ch = line.charAt(c);
                    // Characters outside 0-9 and a-v give 0. 'k' is 10 + 10 = 20, a wall.
                    tiles[row * mapColumns + c] = (byte) (ch >= '0' && ch <= '9' ? ch - '0' : ch >= 'a' && ch <= 'v' ? ch - 'a' + 10 : 0);
                }
                row++;
                continue;
            }
            // dataLines drops blank lines, so tok has at least one token.
            String[] tok = tokens(line);
            String key = tok[0];
            if (steps != null) {
                // Only a bare "end" closes a sequence. "end" with arguments stays a step, command
                // 14.
                if (key.equals("end") && tok.length == 1) {
                    int[][] list = new int[steps.size()][];
                    steps.copyInto(list);
                    seqs.addElement(list);
                    steps = null;
                    continue;
                }
                // <tick> <command> args...
                int[] step = new int[7];
                step[0] = parseNumber(tok, 0);
                // An unknown command name leaves -1, which runStep ignores.
                step[1] = -1;
                for (int c = 0; c < COMMANDS.length; c++) {
                    if (COMMANDS[c].equals(tok[1])) {
                        step[1] = c;
                    }
                }
                // At most five arguments are kept, a0..a4 in step[2..6]; missing ones stay 0.
                for (int a = 2; a < tok.length && a < 7; a++) {
                    step[a] = parseNumber(tok, a);
                }
                steps.addElement(step);
            } else if (key.equals("size")) {
                mapColumns = parseNumber(tok, 1);
                mapRows = parseNumber(tok, 2);
                // A size line replaces the map with an empty one, so map rows must come after it.
                tiles = new byte[mapColumns * mapRows];
                // Cells are 14 px, so 20 columns make a 280 px wide map.
                mapWidth = mapColumns * 14;
                mapHeight = mapRows * 14;
            } else if (key.equals("map")) {
                row = 0;
            } else if (key.equals("flags")) {
                levelFlags[n] = parseNumber(tok, 1);
            } else if (key.equals("title")) {
                titleBank = parseNumber(tok, 1);
                titleId = parseNumber(tok, 2);
            } else if (key.equals("background")) {
                for (int i = 0; i < 4 && i + 1 < tok.length; i++) {
                    backgroundLayer[i] = parseNumber(tok, i + 1);
                }
            } else if (key.equals("tilecolor")) {
                // The tile id wraps with & 31 into the 32 colour entries.
                tileColors[parseNumber(tok, 1) & 31] = parseNumber(tok, 2);
            } else if (key.equals("actor")) {
                // actor <size> <type> <id> <x> <y> <?> <animation> <flags> <per-type values...>;
                // values not written are 0, and data is padded so constructors may read past size.
                int size = parseNumber(tok, 1);
                // data[0] holds <type>, the first token after size.
                short[] data = new short[Math.max(Math.max(size, tok.length), 48)];
                for (int i = 2; i < tok.length; i++) {
                    data[i - 2] = (short) parseNumber(tok, i);
                }
                Actor actor = new Actor(size, data);
                // An actor with state 0 becomes the hero; with several, the last one wins.
                if (actor.state == 0) {
                    hero = actor;
                }
                addActor(actor);
                // Level actors are numbered in file order, replacing the -98 addActor set. This
                // index is their slot in entityData and removedActors.
                actor.recordSlot = records++;
            } else if (key.equals("seq")) {
                // seq <id> [freeze]: steps follow until `end`.
                seqs.addElement(new int[][]{{parseNumber(tok, 1), tok.length > 2 ? parseNumber(tok, 2) : 0}});
                // A seq line stores its {id, freeze} header as a one-row int[][] and opens a step
                // list. The header and its list are appended to seqs as a pair.
                steps = new Vector();
            }
        }
        if (steps != null) {
            // A last sequence without `end` closes at the end of the file.
            int[][] list = new int[steps.size()][];
            steps.copyInto(list);
            seqs.addElement(list);
        }
        // Sequence headers and step lists were stored in pairs.
        int count = seqs.size() / 2;
        seqIds = new int[count];
        seqFreeze = new boolean[count];
        seqSteps = new int[count][][];
        seqActive = new boolean[count];
        seqFrozen = new boolean[count];
        seqClock = new int[count];
        seqPos = new int[count];
        for (int i = 0; i < count; i++) {
            int[] head = ((int[][]) seqs.elementAt(i * 2))[0];
            seqIds[i] = head[0];
            seqFreeze[i] = head[1] != 0;
            seqSteps[i] = (int[][]) seqs.elementAt(i * 2 + 1);
        }
        // The hero updates first, so the camera it sets is the one type 32 areas then adjust.
        for (int i = 1; i < actorCount; i++) {
            if (actors[i] == hero) {
                // Swaps the hero to index 0; the actor that was there takes the hero's old place.
                actors[i] = actors[0];
                actors[0] = hero;
            }
        }
        // Runs once every actor is added and the hero is at index 0.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].state == 82) {
                actors[i].initLinks();
            }
        }
        // The checkpoint is applied before the camera reset, so the camera starts on the restored
        // hero.
        if (checkpointSet) {
            applyCheckpoint();
        }
        resetCamera();
        updateDrawOrder();
        // A title shows its text for 36 frames, about 3 s.
        if (titleBank >= 0) {
            String title = getText(titleBank, titleId);
            if (title != null) {
                showMessage(title, 36);
            }
        }
    }

    /** Puts the hero at the checkpoint record (written by Actor.saveCheckpoint into Actor.checkpointRecord). */
    private static void applyCheckpoint() {
        byte[] record = Actor.checkpointRecord;
        // Offset 0 holds the kind of the actor that wrote the record. Only a state 1 actor with
        // that kind is removed.
        Actor passed = findActor(readShort(record, 0));
        // The checkpoint that wrote the record is spent.
        if (passed != null && passed.state == 1) {
            removeActor(passed);
        }
        Actor h = hero;
        if (h != null) {
            // Offsets 2 and 4 hold the pixel position and 6 the layer. Offset 10 picks the
            // animation: 180 plays 1, anything else plays 0.
            h.layer = readShort(record, 6);
            // Stored in pixels, shifted to 8.8 for setPosition.
            h.setPosition(readShort(record, 2) << 8, readShort(record, 4) << 8);
            Actor.playAnimationOn(h, readShort(record, 10) == 180 ? 1 : 0);
        }
        // Removed actors are compacted out at once instead of at the end of a frame.
        restoreEntityRecords();
        compactActors();
    }

    /** Puts the level's actors back as the checkpoint record holds them (slot = depth2). */
    private static void restoreEntityRecords() {
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // The hero and actors without a level slot are skipped; spawned actors keep -98.
            if (a == null || a == hero || a.recordSlot < 0 || a.recordSlot >= 120) {
                continue;
            }
            int k = a.recordSlot * 19;
            short[] d = entityData;
            // -99 removes the actor again and 1 restores it. Any other marker leaves it as loaded.
            if (d[k + 18] == -99) {
                removeActor(a);
            } else if (d[k + 18] == 1) {
                a.setPosition(d[k + 2] << 8, d[k + 3] << 8);
                a.layer = d[k + 4];
                // & 0xffff stops the low half's sign from filling the high bits: low -1 with high
                // 2 gives 0x0002ffff.
                a.flags = (d[k + 6] & 0xffff) | (d[k + 7] << 16);
                a.currentHealth = d[k + 8];
                a.maxHealth = d[k + 9];
                a.facingLeft = d[k + 10] != 0;
                a.dead = d[k + 11] != 0;
            }
        }
    }

    /** Token i as a number: decimal, or hex with 0x; a missing token is 0. */
    private static int parseNumber(String[] tok, int i) {
        if (i >= tok.length) {
            return 0;
        }
        String s = tok[i];
        // The sign is handled here, so "-0x10" gives -16. A malformed token throws out of
        // loadLevel, and run then sets STATE_NONE.
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        int v = s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        return negative ? -v : v;
    }

    // ---------------------------------------------------------------- tiles and background

    /** Tile id at a 14 px cell. Outside the sides and bottom is wall (20), above the top empty. */
    static int getTile(int column, int row) {
        if (row < 0) {
            return 0;
        }
        if (column < 0 || column >= mapColumns || row >= mapRows) {
            return 20;
        }
        return tiles[row * mapColumns + column];
    }

    /** Fixes the layer's scroll for this frame. */
    static void prepareLayer(int[] layer) {
        layerScroll = cameraX;
    }

    /**
     * Draws the layer into the screen band y..y+h on Actor.graphics: a two-colour sky and a row of
     * flat hills scrolling at speed percent of the camera (placeholder art).
     */
    static void drawLayer(int[] layer, int y, int h, int speed) {
        Graphics g = Actor.graphics;
        // The lower band gets h - half rows, so an odd h is covered: h 161 gives 80 and 81.
        int half = h / 2;
        g.setColor(layer[0]);
        g.fillRect(0, y, screenWidth, half);
        g.setColor(layer[1]);
        g.fillRect(0, y + half, screenWidth, h - half);
        g.setColor(layer[2]);
        // Hills repeat every 64 px. Camera 300 at speed 30 gives 90 % 64 = 26.
        int shift = (layerScroll * speed / 100) % 64;
        // Starting one period to the left covers the gap a positive shift opens at the left edge.
        for (int x = -shift - 64; x < screenWidth; x += 64) {
            g.fillRect(x + 8, y + h - layer[3], 40, layer[3]);
            g.fillRect(x + 16, y + h - layer[3] - 8, 24, 8);
        }
    }

    // ---------------------------------------------------------------- actors

    static void addActor(Actor actor) {
        // Doubles the array when full: 32, 64, 128.
        if (actorCount == actors.length) {
            Actor[] grown = new Actor[actorCount * 2];
            System.arraycopy(actors, 0, grown, 0, actorCount);
            actors = grown;
        }
        actors[actorCount++] = actor;
        // Only the level's own actors have a checkpoint slot; loadLevel sets it after adding.
        actor.recordSlot = -98;
    }

    /** Removes an actor from the level (event 8). A passed checkpoint marks the record valid. */
    static void removeActor(Actor actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Only the slot is nulled, so indexes stay valid for loops running this frame.
                // compactActors closes the gap later.
                actors[i] = null;
                compactPending = true;
            }
        }
        // Level actors are marked in removedActors by their slot; spawned ones (-98) are not.
        if (actor != null && actor.recordSlot >= 0) {
            removedActors[actor.recordSlot] = -99;
        }
        // So moveCamera never aims at an actor that has left.
        if (focusActor == actor) {
            focusActor = null;
        }
    }

    /** The actor with entity id `id`; null for negative ids. */
    static Actor findActor(int id) {
        if (id < 0) {
            return null;
        }
        // The first match by kind in array order; slots nulled this frame are skipped.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].kind == id) {
                return actors[i];
            }
        }
        return null;
    }

    /** True once the actor has left the level (detached or never added). */
    static boolean isRemoved(Actor actor) {
        // An actor nulled this frame already counts as removed.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                return false;
            }
        }
        return true;
    }

    private static void compactActors() {
        int n = 0;
        // Keeps the order, so the hero stays at index 0.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[n++] = actors[i];
            }
        }
        for (int i = n; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = n;
        compactPending = false;
    }

    /** Actors on screen sorted by Actor.isBehind; 200 and 201 sit in screen space and always count.
     *  Culled actors (flag 0x10) that run (health <= 2) count too: update2 only ticks them off screen. */
    private static void updateDrawOrder() {
        // Grows to the actor array's length, which may be more than actorCount.
        if (drawOrder.length < actorCount) {
            drawOrder = new Actor[actors.length];
        }
        int n = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            if (a == null) {
                continue;
            }
            a.updateDistance();
            if (a.state == 200 || a.state == 201 || a.isInView() || (a.flags & 0x10) != 0 && a.health <= 2) {
                int j = n++;
                // Insertion sort. An actor moves ahead of earlier ones only while isBehind holds,
                // so ties keep array order.
                while (j > 0 && a.isBehind(drawOrder[j - 1])) {
                    drawOrder[j] = drawOrder[j - 1];
                    j--;
                }
                drawOrder[j] = a;
            }
        }
        // Entries past the new count are nulled so no stale actor is drawn or kept.
        for (int i = n; i < drawCount; i++) {
            drawOrder[i] = null;
        }
        drawCount = n;
    }

    // ---------------------------------------------------------------- frame

    /** One game frame after input was read: actors, sequences, level flow, camera, draw order. */
    static void updateWorld() {
        if (gameCompleted || hero == null) {
            return;
        }
        // Removes last frame's shake before anything reads the camera, so shakes never add up.
        cameraX -= shakeX;
        cameraY -= shakeY;
        shakeX = shakeY = 0;
        // Actors within two screens of the camera run; the count is fixed first so actors
        // spawned this frame start next frame.
        int count = actorCount;
        for (int i = 0; i < count; i++) {
            Actor a = actors[i];
            if (a == null) {
                continue;
            }
            a.updateDistance();
            // The hero always runs; other actors run when health <= 2 or runsWhenFar allows it.
            if (a == hero || a.health <= 2 || a.runsWhenFar()) {
                a.updateByType();
            }
        }
        Actor.clearStaleSelection();
        stepSequences();
        // The exit step only sets a flag. The level leaves once no sequence runs, so the remaining
        // steps still play.
        if (endingGame && !anySequenceActive()) {
            endingGame = false;
            endLevel();
        }
        // The hero's death restarts the level (at the checkpoint, if one was passed) after 3 s.
        if (hero.currentHealth <= 0) {
            // 36 frames of 83 ms is about 3 s.
            if (++deathTicks > 36) {
                deathTicks = 0;
                setState(STATE_RESTART);
            }
        } else {
            deathTicks = 0;
        }
        // The camera moves after actors and sequences, so it follows this frame's positions and
        // focus.
        moveCamera();
        // Compaction waits until all updates are done, so no loop above sees indexes shift.
        if (compactPending) {
            compactActors();
        }
        updateDrawOrder();
    }

    /** Leaves the level (timers 99/100/999, sequence exit) as setState(15) does: the loop loads the next one. */
    static void endLevel() {
        setState(STATE_EXIT);
    }

    /** Background, actors behind the map (depth below 0), tiles, the other actors, HUD bars. */
    static void drawWorld(Graphics g) {
        Actor.graphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
        prepareLayer(backgroundLayer);
        drawLayer(backgroundLayer, 0, screenHeight, 30);
        if (hero == null) {
            return;
        }
        int i = 0;
        // The loop stops at the first actor with drawDepth 0 or more. Only the leading run of
        // negative depths is drawn under the tiles.
        for (; i < drawCount && drawOrder[i].drawDepth < 0; i++) {
            drawOrder[i].drawActor();
        }
        // Only cells that touch the screen are drawn. Camera x 20 gives columns 1 to (20 + 127) /
        // 14 = 10.
        int firstColumn = Math.max(0, cameraX / 14);
        int firstRow = Math.max(0, cameraY / 14);
        for (int row = firstRow; row <= (cameraY + screenHeight - 1) / 14 && row < mapRows; row++) {
            for (int column = firstColumn; column <= (cameraX + screenWidth - 1) / 14 && column < mapColumns; column++) {
                int id = tiles[row * mapColumns + column];
                if (id != 0) {
                    g.setColor(tileColors[id & 31]);
                    // Spikes (tile 2) are drawn as their top 4 px.
                    g.fillRect(column * 14 - cameraX, row * 14 - cameraY, 14, id == 2 ? 4 : 14);
                }
            }
        }
        for (; i < drawCount; i++) {
            drawOrder[i].drawActor();
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hudBoss != null && !isRemoved(hudBoss) && hudBoss.currentHealth > 0) {
            hudBoss.drawHealthBar();
        }
        Actor h = hero;
        drawBar(g, 3, 3, h.currentHealth, h.maxHealth, 0xe02020);
        drawBar(g, 3, 8, Actor.specialEnergy, Actor.specialEnergyMax, 0x2060f0);
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0);
        g.fillRect(x, y, 42, 4);
        g.setColor(color);
        // The fill is value / max of 40 px: 3 of 10 gives 12 px. Values above max fill the bar.
        if (max > 0 && value > 0) {
            g.fillRect(x + 1, y + 1, Math.min(value, max) * 40 / max, 2);
        }
    }

    // ---------------------------------------------------------------- camera

    private static void resetCamera() {
        Actor h = hero;
        cameraX = h == null ? 0 : h.posX - DisplayConstants.halfScreenWidth;
        // At start the hero sits 120 px below the top edge, not at mid-height.
        cameraY = h == null ? 0 : h.posY - 120;
        // Clamped before the target copies it, so the first frame does not pan.
        clampCamera();
        targetX = cameraX;
        targetY = cameraY;
        stepX = stepY = 10;
        followStepX = followStepY = 0;
        lastFollowFixedX = h == null ? 0 : h.fixedX;
        lastFollowFixedY = h == null ? 0 : h.fixedY;
        focusActor = null;
        focusOffsetX = focusOffsetY = focusTicks = 0;
        boundsEnabled = false;
        cameraLock[0] = cameraLock[LOCK_Y] = Integer.MIN_VALUE;
        shakeTicks = shakeX = shakeY = 0;
        endingGame = false;
        deathTicks = 0;
        updateCameraRect();
    }

    /** Camera target (top-left) and the most it may move per frame on each axis. */
    static void addTarget(int x, int y, int stepX, int stepY, int unusedA, int unusedB) {
        targetX = x;
        targetY = y;
        // Steps below 1 become 1, so the camera always reaches its target.
        GameCanvas.stepX = Math.max(1, stepX);
        GameCanvas.stepY = Math.max(1, stepY);
    }

    /** Area clamp box of a type 32 (mask bits: 1 left, 2 top, 4 right, 8 bottom; 0 all). */
    static void setBounds(boolean enabled, int[] rect, int mask) {
        boundsEnabled = enabled;
        // A disabled call keeps the old box and mask for the next enable. Mask 0 means all four
        // sides (15).
        if (enabled && rect != null) {
            System.arraycopy(rect, 0, cameraBounds, 0, 4);
            cameraBoundsMask = mask == 0 ? 15 : mask;
        }
    }

    /** Keeps a camera top-left (x, y) inside the area box; writes out[0], out[1]. */
    static void clampToBounds(int x, int y, int[] out) {
        int mask = cameraBoundsMask;
        // Right and bottom are applied before left and top. A box smaller than the screen
        // therefore ends up aligned to its left or top edge.
        if ((mask & 4) != 0 && x + screenWidth > cameraBounds[2]) {
            x = cameraBounds[2] - screenWidth;
        }
        if ((mask & 1) != 0 && x < cameraBounds[0]) {
            x = cameraBounds[0];
        }
        if ((mask & 8) != 0 && y + screenHeight > cameraBounds[3]) {
            y = cameraBounds[3] - screenHeight;
        }
        if ((mask & 2) != 0 && y < cameraBounds[1]) {
            y = cameraBounds[1];
        }
        out[0] = x;
        out[1] = y;
    }

    static void shake(int ticks) {
        // Keeps the longer of the running and the requested shake.
        shakeTicks = Math.max(shakeTicks, ticks);
    }

    private static void moveCamera() {
        // A type 32 camera lock, set this frame, centres the view on its point.
        if (cameraLock[0] != Integer.MIN_VALUE) {
            targetX = cameraLock[0] - DisplayConstants.halfScreenWidth;
            targetY = cameraLock[LOCK_Y] - DisplayConstants.halfScreenHeight;
            // Cleared after use, so an area must set the lock every frame to hold the view.
            cameraLock[0] = cameraLock[LOCK_Y] = Integer.MIN_VALUE;
        }
        // The focus of a sequence is reached within focusTicks frames, even while the hero is
        // frozen and its updateCamera does not run.
        if (focusActor != null) {
            targetX = focusActor.posX - DisplayConstants.halfScreenWidth + focusOffsetX;
            targetY = focusActor.posY - DisplayConstants.halfScreenHeight + focusOffsetY;
            // Step = ceil(distance / frames left): 50 px in 4 frames moves 13 per frame.
            if (focusTicks > 0) {
                stepX = Math.max(1, (Math.abs(targetX - cameraX) + focusTicks - 1) / focusTicks);
                stepY = Math.max(1, (Math.abs(targetY - cameraY) + focusTicks - 1) / focusTicks);
                focusTicks--;
            } else {
                // With no frames left, a step this large snaps straight to the target.
                stepX = stepY = Integer.MAX_VALUE >> 1;
            }
            // The focus lasts while any sequence runs, not only the one that set it.
            if (!anySequenceActive()) {
                focusActor = null;
            }
        }
        // Moves at most one step toward the target and stops on it.
        cameraX += Math.max(-stepX, Math.min(stepX, targetX - cameraX));
        cameraY += Math.max(-stepY, Math.min(stepY, targetY - cameraY));
        // The growing steps of Actor.updateCamera start again once the camera has caught up.
        if (cameraX == targetX) {
            followStepX = 0;
        }
        if (cameraY == targetY) {
            followStepY = 0;
        }
        // The shake is added after the clamp, so the view may show up to 3 px past the map edge
        // for a frame.
        clampCamera();
        if (shakeTicks > 0) {
            shakeTicks--;
            // ±3 px in x alternates every frame and ±2 px in y every two frames. updateWorld takes
            // the offset back next frame.
            shakeX = (shakeTicks & 1) == 0 ? 3 : -3;
            shakeY = (shakeTicks & 2) == 0 ? 2 : -2;
            cameraX += shakeX;
            cameraY += shakeY;
        }
        updateCameraRect();
    }

    private static void clampCamera() {
        // For a map smaller than the screen, max(0, ...) wins over the negative limit and pins the
        // camera at 0.
        cameraX = Math.max(0, Math.min(cameraX, mapWidth - screenWidth));
        cameraY = Math.max(0, Math.min(cameraY, mapHeight - screenHeight));
    }

    private static void updateCameraRect() {
        cameraRect[0] = cameraX;
        cameraRect[1] = cameraY;
        // Right and bottom are one past the last visible pixel.
        cameraRect[2] = cameraX + screenWidth;
        cameraRect[3] = cameraY + screenHeight;
    }

    // ---------------------------------------------------------------- sequences

    /** Index of the sequence with this id, -1 when the level has none. */
    static int findSequence(int id) {
        for (int i = 0; i < seqIds.length; i++) {
            if (seqIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static void startSequence(int seq, boolean freeze) {
        startSequence(seq, freeze, false);
    }

    static void startSequence(int seq) {
        startSequence(seq, false, false);
    }

    /**
     * Starts a sequence. freeze (or the sequence's own flag) stops every actor that is not one of
     * its actors and not a type 113 prompt until it ends; restart starts a running one over.
     */
    static void startSequence(int seq, boolean freeze, boolean restart) {
        // Invalid indexes, such as -1 from findSequence, are ignored. A running sequence starts
        // over only with restart.
        if (seq < 0 || seq >= seqIds.length || seqActive[seq] && !restart) {
            return;
        }
        seqActive[seq] = true;
        seqClock[seq] = 0;
        seqPos[seq] = 0;
        seqFrozen[seq] = freeze || seqFreeze[seq];
        if (seqFrozen[seq]) {
            for (int i = 0; i < actorCount; i++) {
                Actor a = actors[i];
                if (a != null && a.state != 113 && !isInSequence(seq, a)) {
                    // Freezing sets dead on every actor outside the sequence, the hero included
                    // unless a step names it.
                    a.dead = true;
                }
            }
        }
    }

    /** Runs the due steps of every running sequence; one call per frame. */
    private static void stepSequences() {
        for (int s = 0; s < seqIds.length; s++) {
            if (!seqActive[s]) {
                continue;
            }
            int[][] steps = seqSteps[s];
            // All due steps run in one frame. Steps must come in rising tick order, because a
            // later step with a smaller tick waits for the one before it.
            while (seqActive[s] && seqPos[s] < steps.length && steps[seqPos[s]][0] <= seqClock[s]) {
                runStep(steps[seqPos[s]++]);
            }
            // The clock starts at 0, so tick-0 steps run the first time the sequence is stepped.
            seqClock[s]++;
            // A sequence ends the same frame its last step runs.
            if (seqPos[s] >= steps.length) {
                endSequence(s);
            }
        }
    }

    /** Runs every remaining step of all running sequences at once and ends them. */
    static void finishAllSequences() {
        for (int s = 0; s < seqIds.length; s++) {
            // Steps run in order whatever their ticks. A sequence started here is finished too
            // only if its index comes after the current one.
            while (seqActive[s] && seqPos[s] < seqSteps[s].length) {
                runStep(seqSteps[s][seqPos[s]++]);
            }
            if (seqActive[s]) {
                endSequence(s);
            }
        }
    }

    /** Stops all sequences where they are. */
    static void stopSequences() {
        for (int s = 0; s < seqIds.length; s++) {
            if (seqActive[s]) {
                endSequence(s);
            }
        }
    }

    static boolean anySequenceActive() {
        for (int s = 0; s < seqActive.length; s++) {
            if (seqActive[s]) {
                return true;
            }
        }
        return false;
    }

    /** True while a running sequence commands this actor (its AI stands still). */
    static boolean isInRunningSequence(Actor actor) {
        for (int s = 0; s < seqActive.length; s++) {
            if (seqActive[s] && isInSequence(s, actor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInSequence(int seq, Actor actor) {
        // Negative kinds never match, since steps name actors by kind.
        if (actor == null || actor.kind < 0) {
            return false;
        }
        int[][] steps = seqSteps[seq];
        for (int i = 0; i < steps.length; i++) {
            int cmd = steps[i][1];
            // Commands 0-6, 9 and 10 name an actor in their first argument.
            if ((cmd >= 0 && cmd <= 6 || cmd == 9 || cmd == 10) && steps[i][2] == actor.kind) {
                return true;
            }
        }
        return false;
    }

    private static void endSequence(int seq) {
        seqActive[seq] = false;
        if (seqFrozen[seq]) {
            seqFrozen[seq] = false;
            boolean stillFrozen = false;
            for (int s = 0; s < seqFrozen.length; s++) {
                stillFrozen |= seqFrozen[s];
            }
            // Thaws only when no frozen sequence remains. It then clears the dead flag of every
            // actor, whatever set it.
            for (int i = 0; !stillFrozen && i < actorCount; i++) {
                if (actors[i] != null) {
                    actors[i].dead = false;
                }
            }
        }
        if (!anySequenceActive()) {
            focusActor = null;
        }
    }

    /** One step {tick, command, a0..a4}; see COMMANDS and the level file header. */
    private static void runStep(int[] step) {
        Actor a = findActor(step[2]);
        switch (step[1]) {
            case 0: // anim id animation
                Actor.playAnimationOn(a, step[3]);
                break;
            case 1: // effect id type value (0 depth, 1 visibility, 2 remove)
                if (a != null) {
                    a.applyEffect(step[3], step[4]);
                }
                break;
            case 2: // show id 0|1
                if (a != null) {
                    a.setShown(step[3] != 0);
                }
                break;
            case 3: // param id index value
                if (a != null) {
                    a.setParam(step[3], (short) step[4]);
                }
                break;
            case 4: // pos id x y
                if (a != null) {
                    // Sequence positions are in pixels, shifted to 8.8.
                    a.setPosition(step[3] << 8, step[4] << 8);
                }
                break;
            case 5: // move id vx vy (pixels per frame)
                if (a != null) {
                    a.onEvent(54, step[3], step[4], null);
                }
                break;
            case 6: // link id otherId (-1 unlinks)
                if (a != null) {
                    a.setLinkedObject(findActor(step[3]));
                }
                break;
            case 7: // spawn x y facingRight data10 data11 (a soldier 130)
                Actor.spawnSoldier(step[2], step[3], step[4] != 0, (short) step[5], (short) step[6]);
                break;
            case 8: // despawn: the first spawned soldier leaves
                Actor.despawnSoldier();
                break;
            case 9: // focus id ticks dx dy (id -1 gives the camera back to the hero)
                // -1 focuses the hero. An id with no actor gives null, and the camera keeps its
                // current target.
                focusActor = step[2] == -1 ? hero : a;
                focusTicks = step[3];
                focusOffsetX = step[4];
                focusOffsetY = step[5];
                break;
            case 10: // event id eventId (0 halt, 1 resume, 8 remove, 11 stop ...)
                if (a != null) {
                    a.sendEvent(step[3]);
                }
                break;
            case 11: // say bank textId ticks
                String text = getText(step[2], step[3]);
                if (text != null) {
                    // Ticks of 0 or less show the text for 36 frames.
                    showMessage(text, step[4] > 0 ? step[4] : 36);
                }
                break;
            case 12: // shake ticks
                shake(step[2]);
                break;
            case 13: // start sequenceId
                // An unknown id gives -1, which startSequence ignores.
                startSequence(findSequence(step[2]), false, false);
                break;
            case 15: // exit: the level ends when the sequences are done
                // updateWorld ends the level once no sequence is running.
                endingGame = true;
                break;
            default: // 14 end: only marks the length
                break;
        }
    }
}
