import javax.microedition.lcdui.Graphics;

public final class Actor implements TileLookup, DisplayConstants {
    public int fixedX;
    public int fixedY;
    private int pendingFrame;
    public int flags;
    public int state2 = -1;
    public int frame;
    private int collisionCount;
    private int frameCounter;
    private int[] bounds;
    private int[] prevBounds;
    private int[] altBounds;
    private boolean actionPressed;
    public TileRenderer controller;
    public Actor parent;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int layer;
    public int depth2;
    public short[] attributes = null;
    private Actor[] children = null;
    private int[] aiCounters = null;
    private long[] timers = null;
    private boolean[] boolFlags = null;
    private static boolean hitWall;
    public static Graphics graphics;
    static boolean actedThisTurn;
    public static int frameCounter4;
    public static int frameCounter5;
    private static int lastY;
    private static boolean resurrectTheChicken;
    static boolean grounded;
    public static boolean debugMode;
    private static int[] bufferIds;
    private static int frameCounter2;
    private static boolean cameraX;
    private boolean cameraY;
    private int distance;
    private boolean grounded2;
    private static int[] colorTable;
    public static short[][] animTables;
    public static int gameTick;
    public static int frameTime;
    public static int cameraShake;
    private boolean dirty = false;
    public static byte[] angleTable;
    private static int[] defaultBounds;
    static int[] cameraOut;
    static int cellWidth;
    static int cellHeight;
    public int health = 10;
    private int jumpPower = 1;
    int action = -1;
    private int pendingAction = -1;
    int actionParam = -1;
    private int startTick;
    private short[][] frameTable;
    private int animIndex = -1;
    private static int idleTicks;
    private static Actor focusSprite;
    private static int[] bounds2;
    public static int spawnCount;
    public static int score;
    public static int depth;
    private static int[][] animTable;
    private static Actor leader;
    private static int[][] collisionMap;
    private static int[][] bodyGrid;
    public static int activeCount;
    public static int actorCount;
    private static long cooldownBits;
    public static int frameRate;
    private static boolean locked;
    private static boolean lockedA;
    private static boolean lockedB;
    private static boolean enraged;
    private static int cooldown3;
    private static int attackTimer;
    private static int shieldTimer;
    private static int dashTimer;
    private static int damageDealt;
    private static int deathCount;
    private static int fireTimer;
    private static short[] baseParams;
    static int killCount;
    static int globalTick;
    private static Actor focusSprite2;
    private static int randomSeed;
    private static int frameCounter3;
    static boolean canMove;
    private static boolean gameOver;
    private static int landCount;
    private static int landTimer;
    private static int resetTimer;
    private static int reserve;
    private static int ammoCount;
    private static int cooldown4;
    private static int attackTimer2;
    private Actor interactor = null;
    private static long hitMask;
    static int level;
    public boolean facingLeft = false;
    public int kind = -1;
    public int state = -1;
    public int cooldown;
    private int attackPhase = 0;
    private int fallTimer;
    public int currentHealth;
    private int deathTimer;
    public int maxHealth = 100;
    private int cooldown2;
    public boolean dead = false;
    private int spawnX;
    private int moveTicks;
    private int actionTimer;
    private int cooldownTick;
    public int facing;
    private int lastState;
    public int hpMax = 100;
    public int hpCap = 100;
    public int lives;
    public int ammo;
    private Actor attachedTo;
    public static Actor lastSpawned;
    Effect animator = null;
    private int heading = 0;
    private int aimAngle = 0;
    private static int[] tmpCell;
    static Effect[] spriteTable;
    Actor lastPartner = null;
    private static Actor activeSprite;
    private static Actor blockingActor;
    private static boolean alive;
    private static int moveDivisor;
    static boolean inputLocked;
    static boolean cheatEnabled;
    private static int stepX;
    private static int stepY;
    private static int[] scratchInts;
    private int collisionFlags;
    private static int[] speedTable;
    public static Actor player;
    private static int[] scratchRect;
    private static int[] textAlignFlags;

    static {
        int[] stateMasks = {1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024, 512};
        actedThisTurn = false;
        frameCounter4 = -1;
        frameCounter5 = -1;
        bufferIds = new int[4];
        cameraX = false;
        colorTable = new int[]{1000, 1000, 1000};
        int[] durations = {1500, 1500, 1500};
        int[] levelScores = {1800, 3000, 4000};
        int[] frameDelays = {120, 120, 120};
        int[] baseValues = {1000, 1000, 1000};
        int[] timeLimits = {60, 60, 60};
        int[] bonusSteps = {10, 20, 30};
        int[][] enemyStats = {{85, 1, 30, 6, 30}, {85, 1, 30, 6, 30}, {130, 1, 30, 5, 30}, {130, 1, 30, 5, 30},
                {100, 1, 30, 4, 30}, {85, 1, 30, 3, 30}, {85, 1, 30, 2, 30}, {85, 1, 30, 1, 30}, {85, 1, 30, 1, 30}};
        angleTable = new byte[43];
        defaultBounds = new int[4];
        cameraOut = new int[4];
        cellWidth = 128;
        cellHeight = 160;
        focusSprite = null;
        bounds2 = new int[4];
        short[] rangeLimits = {2, 9999};
        score = -1;
        depth = -1;
        animTable = null;
        leader = null;
        collisionMap = new int[][]{{65568, -1, 51, 0, 0, 0, 0}, {0, -1, 51, 0, 0, 0, 0}};
        bodyGrid = new int[][]{{0, -1, -1, 0, 0, 0, 8}};
        (new int[1][])[0] = new int[]{33024, -1, -1, 0, 0, 0, 0};
        (new int[1][])[0] = new int[]{0, -1, -1, 0, 0, 0, 8};
        cooldownBits = -1L;
        frameRate = -1;
        int[] spriteIds = {121, 85, 100, 130};
        locked = false;
        lockedA = false;
        lockedB = true;
        cooldown3 = 0;
        dashTimer = 0;
        damageDealt = 0;
        deathCount = 0;
        fireTimer = 0;
        baseParams = new short[]{3, 60, 1, 20, 1, 20};
        short[] hardParams = {8, 60, 3, 20, 2, 20};
        globalTick = 100;
        hitMask = 0L;
        level = 1;
        tmpCell = new int[2];
        alive = false;
        moveDivisor = 1;
        short[] defaultToggles = {1, 1, 0, 0};
        scratchInts = new int[4];
        speedTable = new int[]{100, 150, 300};
        player = null;
        scratchRect = new int[4];
        textAlignFlags = new int[]{20, 6, 36, 17, 3, 3, 24, 10, 40};
    }

    final void clearBuffers() {
        // These arrays are only allocated in the constructor or by computeBounds, so they must be
        // set again before the bounds are read.
        this.bounds = null;
        this.prevBounds = null;
        this.altBounds = null;
        this.parent = null;
    }

    public final String toString() {
        return "ID = " + this.kind;
    }

    private void setLinkedObject(Actor linked) {
        if (this.target != null) {
            // Bit 256 marks an actor as linked. It is cleared on the old target before the new one
            // is set, and passing null just detaches.
            this.target.flags &= -257;
            this.target = null;
        }

        if (linked != null) {
            this.target = linked;
            linked.flags |= 256;
        }

    }

    private void setState(int animation) {
        if (this.state == 0) {
            onAnimationChanged(animation, -1, true);
            if (this.animator != null) {
                int range = 360;
                // Inside this branch state is always 0, so range is 180. A direction of 1
                // therefore gives a heading of 180 before normalizing.
                switch (this.state) {
                    case 0:
                        range = 180;
                        break;
                    default:
                        break;
                }
                this.heading = GameCanvas.normalizeAngle(this.animator.direction * range);
            }

            if (animation == 26) {
                this.currentHealth = 0;
            } else if (animation != 54 && animation != 141 && animation != 9) {
                if (animation == 50) {
                    GameCanvas.goToScreen(-1);
                } else if (animation == 5) {
                    GameCanvas.goToScreen(25);
                } else if (animation == 13) {
                    GameCanvas.goToScreen(-1);
                } else if (animation == 6) {
                    GameCanvas.goToScreen(-1);
                } else if (animation == 151) {
                    GameCanvas.goToScreen(-1);
                } else if (animation != 281 && animation != 279 && animation != 266 && animation != 279) {
                    if (isPlayerReady()) {
                        GameCanvas.goToScreen(25);
                    }
                } else {
                    GameCanvas.goToScreen(-1);
                }
            } else {
                GameCanvas.goToScreen(-1);
            }

            if (animation == 23 && this.state2 == 28) {
                // Runs before computeBounds below, so bounds still describe the previous
                // animation. posY moves down by that box's height.
                this.posY += this.bounds[3] - this.bounds[1];
            }
        }

        // An index beyond the sheet's animation count is ignored and state2 stays unchanged. The
        // state 0 side effects above have already run by then.
        if (this.animator != null && animation >= this.animator.sheet.animationCount()) {
            return;
        }

        // Frame, counters and the freeze bit 64 are reset only on a real change, so asking for the
        // current animation again keeps it playing from where it is.
        if (animation != this.state2) {
            this.state2 = animation;
            this.frame = 0;
            this.collisionCount = 0;
            this.frameCounter = 0;
            this.flags &= -65;
            this.computeBounds();
            this.actionPressed = false;
            if (this.state == 0 && (animation == 23 || animation == 24 || animation == 15 || animation == 7 || animation == 22 || animation == 108)) {
                // Records the height at which one of these animations began, for the player actor
                // only.
                lastY = this.posY;
            }
        }
    }

    private boolean finishFrame() {
        if (this.actionPressed) {
            // After a loop completes, this pins the frame to the last index, one less than the
            // count getTile returns.
            this.frame = this.controller.getTile(this.state2) - 1;
        }

        return this.actionPressed;
    }

    private void draw(int offsetX, int offsetY) {
        Graphics g = graphics;
        if (this.controller != null && this.state2 != -1) {
            int x = this.posX;
            int y = this.posY;
            if (this.ammo != 0 && this.ammo != this.hpCap) {
                // Eases hpCap toward ammo by halving the gap on each draw. With ammo 40 and hpCap
                // 100 it goes 70, 55, 47, 43, 41, then snaps to 40. An ammo of 0 leaves hpCap
                // where it is.
                this.hpCap = (this.ammo + this.hpCap) / 2;
                // Integer division truncates, so approaching from below would stall. With ammo 100
                // and hpCap 99, (100 + 99) / 2 stays 99 forever, so a gap of 1 or less is closed
                // directly.
                if (Math.abs(this.ammo - this.hpCap) <= 1) {
                    this.hpCap = this.ammo;
                }
            }

            // A negative tick count takes the branches below: a whole animation when state2 is at
            // least 0, otherwise the single tile named by frame.
            if (this.collisionCount >= 0) {
                if (this.controller.enabled) {
                    this.controller.map.drawFrame(g, this.state2, this.frame, x - offsetX, y - offsetY, this.flags);
                    return;
                }

                this.controller.drawTileOffset(g, this.state2, this.frame, x, y, this.flags, offsetX, offsetY);
                return;
            }

            if (this.state2 >= 0) {
                if (this.controller.enabled) {
                    this.controller.map.drawAnimation(g, this.state2, x, y, this.flags);
                }
                return;
            }

            if (this.frame >= 0) {
                this.controller.drawTileAt(g, this.frame, x, y, this.flags, offsetX, offsetY);
            }
        }

    }

    private void tick() {
        // Animation stays frozen while GameCanvas.pendingDone is set.
        if (!GameCanvas.pendingDone) {
            this.advanceAnimation();
        }

    }

    private void advanceAnimation() {
        this.actionPressed = false;
        // Bit 64 freezes the animation, and setState clears it on each change.
        if ((this.flags & 64) == 0 && this.controller != null && this.collisionCount >= 0) {
            TileRenderer renderer = this.controller;
            int animation = this.state2;
            int currentFrame = this.frame;
            int duration;
            // A duration of 0, or an index the renderer rejects, holds the current frame without
            // touching the counters.
            if ((duration = !renderer.isValidIndex(animation) ? 0 : renderer.map.frameDuration(animation, currentFrame)) == 0) {
                return;
            }
            ++this.collisionCount;
            ++this.frameCounter;
            // The frame advances only when the tick count reaches the duration. With duration 3,
            // ticks 1 and 2 return here and tick 3 resets the count and moves on.
            if (duration > this.collisionCount) {
                return;
            }
            this.collisionCount = 0;
            ++this.frame;
            // Wrapping back to frame 0 raises actionPressed. It is cleared at the start of every
            // call, so it stays true only until the next advance.
            if (this.frame >= this.controller.getTile(this.state2)) {
                this.frame = 0;
                this.actionPressed = true;
            }
        }
    }

    public Actor() {
    }

    static boolean hasPendingFrames() {
        // With moveDivisor at 1 every frame count divides evenly, so this is false. With 3 it is
        // true on two frames out of three.
        return alive && GameCanvas.frameCount % moveDivisor != 0;
    }

    private boolean isFlagged() {
        return (this.attributes[4] & 16) != 0;
    }

    final boolean isSolid() {
        // Runs for every state, including the two that return false.
        this.updateDistance();
        switch (this.state) {
            case 82:
            case 151:
                return false;
            default:
                // Bit 16 forces true and bit 32 forces false; bit 16 wins when both are set.
                // Otherwise health at or below 2 counts, or at or below 3 when bit 524288 is set.
                if ((this.flags & 16) != 0) {
                    return true;
                } else if ((this.flags & 32) == 0) {
                    int limit = 2;
                    if ((this.flags & 524288) != 0) {
                        ++limit;
                    }

                    return this.health <= limit;
                } else {
                    return false;
                }
        }
    }

    private void setSpeed(int speed, boolean reverse) {
        this.accelX = this.facesLeft() ? speed : -speed;
        if (reverse) {
            this.accelX = -this.accelX;
        }

        // A product of zero or more means velX is zero or already moving the way accel points.
        // Both are then zeroed, so this only brakes against an opposite velocity.
        if (this.velX * this.accelX >= 0) {
            this.accelX = this.velX = 0;
        }

    }

    private static void resetPlayerMotion() {
        Actor actor;
        (actor = GameCanvas.battleHandler).velY = actor.velX = actor.accelY = actor.accelX = 0;
    }

    final boolean facesLeft() {
        switch (this.state) {
            case 0:
                // Both bounds are exclusive, so headings of exactly 90 and 270 count as facing
                // right.
                return this.heading > 90 && this.heading < 270;
            default:
                return this.facingLeft;
        }
    }

    public static void resetGame() {
        setSpeedScale(false, 1);
        GameCanvas.player = null;
        lastSpawned = null;
        GameCanvas.battleHandler = null;
        GameCanvas.hero = null;
        spawnCount = 0;
        actedThisTurn = false;
        focusSprite = null;
        cameraX = false;
        // Restores the -1 starting values the static block gives depth and score.
        depth = score = -1;
        enraged = false;
        cooldown3 = 0;
        dashTimer = 0;
        damageDealt = 0;
        deathCount = 0;
        fireTimer = 0;
    }

    /**
     * These states keep their sprite index in a data slot of their own. 200 and 201 have none,
     * which leaves controller null.
     */
    public static int typeIndex(short[] data) {
        switch (data[0]) {
            case 83:
                return data[10];
            case 151:
                return data[5];
            case 166:
                return data[7];
            case 200:
            case 201:
                return -1;
            default:
                return indexTable[data[0]];
        }
    }

    public Actor(int size, short[] data) {
        this.state = data[0];
        this.kind = data[1];
        this.posX = data[2];
        this.posY = data[3];
        // Fixed point with 8 fractional bits: posX 10 becomes 2560.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        // Bit 0 of data[6] sets the facing, and the whole value also becomes the initial flags.
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        if (typeIndex(data) == -1) {
            this.controller = null;
        } else {
            this.controller = GameCanvas.getSpriteSlot(typeIndex(data));
            if (this.controller == null) {
                this.controller = null;
            } else {
                this.animator = new Effect(this.controller.map);
            }
        }

        this.attributes = new short[size];

        // Copies the first size entries, so data must hold at least size values.
        for (int i = 0; i < size; ++i) {
            this.attributes[i] = data[i];
        }

        this.cooldown = 100;
        int index;
        Actor child;
        switch (this.state) {
            case 0:
                this.resetState();
                break;
            case 1:
                this.cooldown = 300;
                this.flags |= 128;
                break;
            case 2:
                this.cooldown = 300;
                this.actionTimer = data[7];
                this.cooldownTick = data[8];
                this.facing = data[9];
                this.spawnX = data[10];
                this.moveTicks = data[11];
                this.lastState = data[14];
                if (this.lastState > 0) {
                    this.target = GameCanvas.findEntity(this.lastState);
                }

                this.flags |= 128;
                break;
            case 7:
                this.cooldown = 100000;
                this.spawnX = data[7];
                this.lastState = data[11];
                this.facing = data[12];
                break;
            case 47: {
                this.cooldown = 98;
                int speed = data[11] << 8;
                this.actionTimer = data[12];
                this.cooldownTick = 0;
                this.facing = data[4];
                // Facing 0 or 2 moves along x, any other value along y. The speed uses the same
                // 8-bit fixed scale as the position.
                if (this.facing == 0 || this.facing == 2) {
                    this.spawnX = this.posX + data[7];
                    this.moveTicks = this.posX + data[7] + data[9];
                    this.velX = speed;
                    this.velY = 0;
                } else {
                    this.spawnX = this.posY + data[8];
                    this.moveTicks = this.posY + data[8] + data[10];
                    this.velX = 0;
                    this.velY = speed;
                }

                // The ends are swapped when needed so spawnX is the lower bound even when the
                // offsets are negative.
                if (this.spawnX > this.moveTicks) {
                    int swap = this.spawnX;
                    this.spawnX = this.moveTicks;
                    this.moveTicks = swap;
                }

                this.action = 1;
                this.children = new Actor[2];
                break;
            }
            case 81:
                this.action = 0;
                this.children = new Actor[1];
                break;
            case 82:
                this.children = new Actor[3];
                this.aiCounters = new int[1];
                break;
            case 83:
                this.cooldown = this.attributes[9];
                this.flags |= 16;
                if (typeIndex(this.attributes) != 12) {
                    this.flags = this.flags | 4096 | 1024;
                }
                break;
            case 84:
                this.cooldown = 0;
                // Writes data[7] into data[5] after attributes were copied, so the
                // setState(data[5]) call below starts this actor on data[7]'s animation while
                // attributes[5] keeps its original value.
                data[5] = data[7];
                if (this.attributes[8] >= 0) {
                    this.flags |= 16;
                }
                break;
            case 100:
                if (GameCanvas.levelFlags[GameCanvas.currentLevel2] != 0) {
                    this.maxHealth = 500;
                    this.currentHealth = 500;
                } else {
                    this.maxHealth = 370;
                    this.currentHealth = 370;
                }

                lockedA = locked = false;
                this.boolFlags = new boolean[4];
                this.timers = new long[9];
                this.aiCounters = new int[1];
                this.children = new Actor[1];
                if (GameCanvas.currentLevel2 == 3) {
                    // Level 3 raises health by 30 percent, so 370 becomes 481 and 500 becomes 650.
                    this.maxHealth += this.maxHealth * 3 / 10;
                    this.currentHealth = this.maxHealth;
                }

                this.setState(1);
                break;
            case 103:
                if (this.attributes[17] == 1) {
                    GameCanvas.hero = this;
                }

                this.flags |= 32;
                this.children = new Actor[9];
                this.aiCounters = new int[4];
                this.aiCounters[2] = this.attributes[13] + this.posX;
                this.aiCounters[3] = this.attributes[13] + this.attributes[14] + this.posX;
                this.cooldown = 99;

                // Fills slots 0 to 6. lastSpawned is cleared after each spawn so no child stays
                // published there.
                for (index = 0; index < 7; ++index) {
                    this.children[index] = spawnChild(103, 110, 0, 100);
                    lastSpawned = null;
                }

                // Slot 7 gets state2 -1, and draw skips actors in that state. Slot 8 of the nine
                // stays null.
                for (index = 7; index < 8; ++index) {
                    child = this.children[7] = spawnChild(103, 110, 0, 100);
                    child.state2 = -1;
                    lastSpawned = null;
                }

                lastSpawned = null;
                child = this.children[4];
                // Children 4 and 5 start at 125 health and the parent at 250.
                this.children[5].currentHealth = 125;
                child.currentHealth = 125;
                this.currentHealth = 250;
                break;
            case 106:
                this.aiCounters = new int[4];
                this.aiCounters[0] = 5;
                this.aiCounters[1] = 11008;
                this.aiCounters[2] = 100;
                this.aiCounters[3] = 1;
                this.changeState(16);
                ++GameCanvas.actionCode;
                this.cooldown = this.getParam(3);
                // A parameter of 0 falls back to a cooldown of 100.
                if (this.cooldown == 0) {
                    this.cooldown = 100;
                }
                break;
            case 109:
                this.action = 0;
                this.aiCounters = new int[1];
                break;
            case 112:
                this.cooldown = 0;
                this.children = new Actor[1];
                this.boolFlags = new boolean[1];
                this.boolFlags[0] = false;
                this.flags |= 16;
                break;
            case 130:
            case 150:
                this.aiCounters = new int[9];
                this.boolFlags = new boolean[2];
                this.children = new Actor[2];
                if (this.state == 130) {
                    this.attributes[25] = 2;
                    this.attributes[28] = 0;
                    this.aiCounters[6] = 40;
                    this.aiCounters[7] = 50;
                    this.maxHealth = 150;
                    this.currentHealth = 150;
                    if (this.attributes[30] == 0) {
                        this.attributes[30] = 5;
                    }

                    this.attributes[26] = 0;
                    this.attributes[27] = 0;
                } else if (150 == this.state) {
                    this.maxHealth = 180;
                    this.currentHealth = 180;
                    this.attributes[25] = 2;
                    this.aiCounters[6] = 30;
                    this.aiCounters[7] = 40;
                    this.attributes[28] = 0;
                    if (this.attributes[30] == 0) {
                        this.attributes[30] = 5;
                    }
                }

                this.aiCounters[4] = 0;
                this.timers = new long[9];
                if (GameCanvas.currentLevel2 == 3) {
                    // Same 30 percent level 3 boost: 150 becomes 195 and 180 becomes 234.
                    this.maxHealth += this.maxHealth * 3 / 10;
                    this.currentHealth = this.maxHealth;
                }

                this.cooldown = 150;
                break;
            case 151:
                this.loadProperties();
                break;
            case 200:
                this.facing = -1;
                this.flags = 0;
                if ((this.getParam(8) & 2) != 0) {
                    this.flags |= 32;
                }

                this.cooldown = this.getParam(9);
                break;
            case 201:
                this.flags = 0;
                this.cooldown = this.getParam(6);
                break;
            default:
                break;
        }

        this.setState(data[5]);
        if (this.state == 0) {
            this.idleLoop();
        } else {
            // States 7 and 32 place their box at offset data[7], data[8] from the position. States
            // 2 and 109 take the box at the position itself with size from data. All other states
            // derive it from the animation.
            if (this.state != 7 && this.state != 32) {
                if (this.state == 2) {
                    this.bounds = new int[4];
                    this.prevBounds = new int[4];
                    this.altBounds = new int[4];
                    this.altBounds[0] = this.bounds[0] = this.posX;
                    this.altBounds[1] = this.bounds[1] = this.posY;
                    this.altBounds[2] = this.bounds[2] = this.bounds[0] + data[12];
                    this.altBounds[3] = this.bounds[3] = this.bounds[1] + data[13];
                    // State 2 returns here, so the remaining setup below is skipped for it.
                    return;
                }

                if (this.state == 109) {
                    this.bounds = new int[4];
                    this.prevBounds = new int[4];
                    this.altBounds = new int[4];
                    this.altBounds[0] = this.bounds[0] = this.posX;
                    this.altBounds[1] = this.bounds[1] = this.posY;
                    this.altBounds[2] = this.bounds[2] = this.bounds[0] + data[8];
                    this.altBounds[3] = this.bounds[3] = this.bounds[1] + data[9];
                } else {
                    this.computeBounds();
                }

            } else {
                this.bounds = new int[4];
                this.prevBounds = new int[4];
                this.altBounds = new int[4];
                this.bounds[0] = data[7] + this.posX;
                this.bounds[1] = data[8] + this.posY;
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
            }
        }
    }

    private void idleLoop() {
        if (this.state == 0) {
            return;
        }
        while (true) {
            this.velY = 0;
            this.velY = 0;
            if (hitWall) {
                return;
            }

            this.posY += 14;
        }
    }

    public static void reset() {
    }

    final void applyEffect(int type, int value) {
        switch (type) {
            case 0:
                // Type 0 adds value to cooldown; type 1 maps 1, 0 and 2 to clearing bit 32,
                // setting bit 32 or setting bit 16, and ignores any other value.
                if (value != 0) {
                    this.cooldown += value;
                }
                break;
            case 1:
                if (value == 1) {
                    this.flags &= -33;
                } else if (value == 0) {
                    this.flags |= 32;
                } else if (value == 2) {
                    this.flags |= 16;
                }
                break;
            case 2:
                this.sendEvent(8);
                break;
            default:
                break;
        }

    }

    final boolean isBehind(Actor other) {
        // Compares cooldown first; when equal, smaller posY returns true, and with posY also
        // equal, a larger posX returns true. Fully equal actors give false both ways.
        return this.cooldown < other.cooldown || this.cooldown == other.cooldown && (this.posY == other.posY ? other.posX < this.posX : other.posY > this.posY);
    }
}
