import javax.microedition.lcdui.Graphics;

/**
 * Game entity: player, enemies, NPCs, projectiles, pickups and scenery objects. Any moving sprite
 * in the level is one of these, with a state machine whose behaviour depends on the sprite type.
 * Each actor carries a position, health and a pair of states, state and state2. The static attackingFoe
 * field holds at most one selected actor, and the hero (GameCanvas.hero) drives damage and collision.
 *
 * Positions are stored twice:
 *   fixedX / fixedY - fixed-point position with 8 fraction bits (pixels << 8, used for physics);
 *                     velocities use the same fixed point
 *   posX / posY     - integer position (= fixedX >> 8)
 * posX, posY and the bounds arrays are whole pixels, with bounds as left, top, right, bottom and
 * y growing downward. Tiles are 14 pixels square.
 */
public final class Actor implements TileLookup, DisplayConstants {
    public int fixedX;
    public int fixedY;
    private int pendingFrame;
    public int flags;
    public int state2 = -1;
    public int frame;
    private int frameTicks;
    private int animTicks;
    private int[] bounds;
    private int[] prevBounds;
    private int[] altBounds;
    private boolean animLooped;
    public TileRenderer controller;
    public Actor marker;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int layer;
    public int recordSlot;
    public short[] attributes = null;
    private Actor[] children = null;
    private int[] aiCounters = null;
    private long[] timers = null;
    private boolean[] boolFlags = null;
    private static boolean verticalTileHit;
    public static Graphics graphics;
    static boolean actedThisTurn;
    public static int checkpointWord31;
    public static int checkpointWord33;
    private static int fallStartY;
    private static boolean heroLinkedOnce;
    static boolean grounded;
    public static boolean heroClampEnabled;
    private static int[] heroClampRect;
    private static int heroClampEdges;
    private static boolean cameraYFrozen;
    private boolean targetAhead;
    private int targetGap;
    private boolean targetInRange;
    private static int[] colorTable;
    public static short[][] heroActionTable;
    public static int gameTick;
    public static int frameTime;
    public static int cameraShake;
    private boolean hasRider = false;
    public static byte[] checkpointRecord;
    private static int[] defaultBounds;
    static int[] sharedBox;
    static int cellWidth;
    static int cellHeight;
    public int health = 10;
    private int viewRange = 1;
    int action = -1;
    private int pendingAction = -1;
    int previousAction = -1;
    private int startTick;
    private short[][] actionTable;
    private int actionRow = -1;
    private static int actionElapsedMs;
    private static Actor hangPlatform;
    private static int[] moveLimits;
    public static int mashCounter;
    public static int comboSequence;
    public static int comboStep;
    private static int[][] comboSteps;
    private static Actor comboTarget;
    private static int[][] comboSteps6;
    private static int[][] comboSteps7;
    public static int activeCount;
    public static int actorCount;
    private static long comboStepTime;
    public static int lastDropKind;
    private static boolean hint38Shown;
    private static boolean hint39Shown;
    private static boolean skipFirstRideTick;
    private static boolean bossLeftSide;
    private static int bossPhaseTicks;
    private static int leapOffsetX;
    private static int leapOffsetY;
    private static int patrolRestarts;
    private static int holdDamage;
    private static int patrolTicks;
    private static int fireTimer;
    private static short[] defaultDrops;
    static int specialEnergy;
    static int specialEnergyMax;
    private static Actor foeInSight;
    private static int strikeVariant;
    private static int frameCounter3;
    static boolean canMove;
    private static boolean gameOver;
    private static int landCount;
    private static int lastZoneKind;
    private static int resetTimer;
    private static int reserve;
    private static int ammoCount;
    private static int heroCommands;
    private static int blockedCommands;
    private Actor interactor = null;
    private static long lastBonusSoundMs;
    static int specialKind;
    public boolean facingLeft = false;
    public int kind = -1;
    public int state = -1;
    public int drawDepth;
    private int attackPhase = 0;
    private int healthBeforeHit;
    public int currentHealth;
    private int damageTaken;
    public int maxHealth = 100;
    private int stateTimer;
    public boolean dead = false;
    private int rangeMin;
    private int rangeMax;
    private int actionTimer;
    private int waitStartFrame;
    public int facing;
    private int targetEntityId;
    public int hpMax = 100;
    public int hpCap = 100;
    public int lives;
    public int ammo;
    private Actor attachedTo;
    public static Actor lastSpawned;
    Effect animator = null;
    private int heading = 0;
    private int moveSpeed = 0;
    private static int[] ledgeCell;
    static Effect[] spriteTable;
    Actor hangPartner = null;
    private static Actor heroPlatform;
    private static Actor blockingActor;
    private static boolean slowMotion;
    private static int moveDivisor;
    static boolean inputLocked;
    static boolean cheatEnabled;
    private static int stepX;
    private static int stepY;
    private static int[] scratchInts;
    private int collisionFlags;
    private static int[] heroDamagePercent;
    public static Actor attackingFoe;
    private static int[] scratchRect;
    private static int[] textAlignFlags;

    static {
        actedThisTurn = false;
        checkpointWord31 = -1;
        checkpointWord33 = -1;
        heroClampRect = new int[4];
        cameraYFrozen = false;
        colorTable = new int[]{1000, 1000, 1000};
        checkpointRecord = new byte[43];
        defaultBounds = new int[4];
        sharedBox = new int[4];
        cellWidth = GameCanvas.screenWidth;
        cellHeight = GameCanvas.screenHeight;
        hangPlatform = null;
        moveLimits = new int[4];
        comboSequence = -1;
        comboStep = -1;
        comboSteps = null;
        comboTarget = null;
        comboSteps6 = new int[][]{{65568, -1, 51, 0, 0, 0, 0}, {0, -1, 51, 0, 0, 0, 0}};
        comboSteps7 = new int[][]{{0, -1, -1, 0, 0, 0, 8}};
        comboStepTime = -1L;
        lastDropKind = -1;
        hint38Shown = false;
        hint39Shown = false;
        skipFirstRideTick = true;
        bossPhaseTicks = 0;
        patrolRestarts = 0;
        holdDamage = 0;
        patrolTicks = 0;
        fireTimer = 0;
        defaultDrops = new short[]{3, 60, 1, 20, 1, 20};
        specialEnergyMax = 150;
        lastBonusSoundMs = 0L;
        specialKind = 1;
        ledgeCell = new int[2];
        slowMotion = false;
        moveDivisor = 1;
        scratchInts = new int[4];
        heroDamagePercent = new int[]{100, 150, 300};
        attackingFoe = null;
        scratchRect = new int[4];
        textAlignFlags = new int[]{Graphics.TOP | Graphics.LEFT, Graphics.VCENTER | Graphics.LEFT,
                Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.HCENTER | Graphics.VCENTER,
                Graphics.HCENTER | Graphics.VCENTER, Graphics.TOP | Graphics.RIGHT, Graphics.VCENTER | Graphics.RIGHT,
                Graphics.BOTTOM | Graphics.RIGHT};
    }

    final void clearBuffers() {
        // These arrays are only allocated in the constructor or by computeBounds, so they must be
        // set again before the bounds are read.
        this.bounds = null;
        this.prevBounds = null;
        this.altBounds = null;
        this.marker = null;
    }

    public final String toString() {
        return "ID = " + this.kind;
    }

    final void setLinkedObject(Actor linked) {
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

    private void setAnimation(int animation) {
        if (this.state == 0) {
            playAnimation(animation, -1, true);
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
                    GameCanvas.playSound(-1);
                } else if (animation == 5) {
                    GameCanvas.playSound(25);
                } else if (animation == 13) {
                    GameCanvas.playSound(-1);
                } else if (animation == 6) {
                    GameCanvas.playSound(-1);
                } else if (animation == 151) {
                    GameCanvas.playSound(-1);
                } else if (animation != 281 && animation != 279 && animation != 266 && animation != 279) {
                    if (isHeroGrounded()) {
                        GameCanvas.playSound(25);
                    }
                } else {
                    GameCanvas.playSound(-1);
                }
            } else {
                GameCanvas.playSound(-1);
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
            this.frameTicks = 0;
            this.animTicks = 0;
            this.flags &= -65;
            this.computeBounds();
            this.animLooped = false;
            if (this.state == 0 && (animation == 23 || animation == 24 || animation == 15 || animation == 7 || animation == 22 || animation == 108)) {
                // Records the height at which one of these animations began, for the player actor
                // only.
                fallStartY = this.posY;
            }
        }
    }

    private boolean finishFrame() {
        if (this.animLooped) {
            // After a loop completes, this pins the frame to the last index, one less than the
            // count frameCount returns.
            this.frame = this.controller.frameCount(this.state2) - 1;
        }

        return this.animLooped;
    }

    private void drawSprite(int offsetX, int offsetY) {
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
            if (this.frameTicks >= 0) {
                if (this.controller.enabled) {
                    this.controller.sheet.drawFrame(g, this.state2, this.frame, x - offsetX, y - offsetY, this.flags);
                    return;
                }

                this.controller.drawAnimFrame(g, this.state2, this.frame, x, y, this.flags, offsetX, offsetY);
                return;
            }

            if (this.state2 >= 0) {
                if (this.controller.enabled) {
                    this.controller.sheet.drawAnimation(g, this.state2, x, y, this.flags);
                }
                return;
            }

            if (this.frame >= 0) {
                this.controller.drawSheetFrame(g, this.frame, x, y, this.flags, offsetX, offsetY);
            }
        }

    }

    private void tick() {
        // Animation stays frozen while GameCanvas.freezeAnimations is set.
        if (!GameCanvas.freezeAnimations) {
            this.advanceAnimation();
        }

    }

    private void advanceAnimation() {
        this.animLooped = false;
        // Bit 64 freezes the animation, and setAnimation clears it on each change.
        if ((this.flags & 64) == 0 && this.controller != null && this.frameTicks >= 0) {
            TileRenderer renderer = this.controller;
            int animation = this.state2;
            int currentFrame = this.frame;
            int duration;
            // A duration of 0, or an index the renderer rejects, holds the current frame without
            // touching the counters.
            if ((duration = !renderer.isValidAnimation(animation) ? 0 : renderer.sheet.frameDuration(animation, currentFrame)) == 0) {
                return;
            }
            ++this.frameTicks;
            ++this.animTicks;
            // The frame advances only when the tick count reaches the duration. With duration 3,
            // ticks 1 and 2 return here and tick 3 resets the count and moves on.
            if (duration > this.frameTicks) {
                return;
            }
            this.frameTicks = 0;
            ++this.frame;
            // Wrapping back to frame 0 raises animLooped. It is cleared at the start of every
            // call, so it stays true only until the next advance.
            if (this.frame >= this.controller.frameCount(this.state2)) {
                this.frame = 0;
                this.animLooped = true;
            }
        }
    }

    public Actor() {
    }

    static boolean hasPendingFrames() {
        // With moveDivisor at 1 every frame count divides evenly, so this is false. With 3 it is
        // true on two frames out of three.
        return slowMotion && GameCanvas.frameCount % moveDivisor != 0;
    }

    private boolean slowsTimeNearby() {
        return (this.attributes[4] & 16) != 0;
    }

    final boolean isInRunRange() {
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

    private void brakeAgainstFacing(int speed, boolean reverse) {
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
        (actor = GameCanvas.hero).velY = actor.velX = actor.accelY = actor.accelX = 0;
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
        GameCanvas.focusActor = null;
        lastSpawned = null;
        GameCanvas.hero = null;
        GameCanvas.hudBoss = null;
        mashCounter = 0;
        actedThisTurn = false;
        hangPlatform = null;
        cameraYFrozen = false;
        // Restores the -1 starting values the static block gives comboStep and comboSequence.
        comboStep = comboSequence = -1;
        bossLeftSide = false;
        bossPhaseTicks = 0;
        patrolRestarts = 0;
        holdDamage = 0;
        patrolTicks = 0;
        fireTimer = 0;
    }

    /**
     * These states keep their sprite index in a data slot of their own. 200 and 201 have none,
     * which leaves controller null.
     */
    public static int spriteSlotOf(short[] data) {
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
                return spriteSlotByType[data[0]];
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
        if (spriteSlotOf(data) == -1) {
            this.controller = null;
        } else {
            this.controller = GameCanvas.getSpriteSlot(spriteSlotOf(data));
            if (this.controller == null) {
                this.controller = null;
            } else {
                this.animator = new Effect(this.controller.sheet);
            }
        }

        this.attributes = new short[size];

        // Copies the first size entries, so data must hold at least size values.
        for (int i = 0; i < size; ++i) {
            this.attributes[i] = data[i];
        }

        this.drawDepth = 100;
        int index;
        Actor child;
        switch (this.state) {
            case 0:
                this.initHero();
                break;
            case 1:
                this.drawDepth = 300;
                this.flags |= 128;
                break;
            case 2:
                this.drawDepth = 300;
                this.actionTimer = data[7];
                this.waitStartFrame = data[8];
                this.facing = data[9];
                this.rangeMin = data[10];
                this.rangeMax = data[11];
                this.targetEntityId = data[14];
                if (this.targetEntityId > 0) {
                    this.target = GameCanvas.findActor(this.targetEntityId);
                }

                this.flags |= 128;
                break;
            case 7:
                this.drawDepth = 100000;
                this.rangeMin = data[7];
                this.targetEntityId = data[11];
                this.facing = data[12];
                break;
            case 47: {
                this.drawDepth = 98;
                int speed = data[11] << 8;
                this.actionTimer = data[12];
                this.waitStartFrame = 0;
                this.facing = data[4];
                // Facing 0 or 2 moves along x, any other value along y. The speed uses the same
                // 8-bit fixed scale as the position.
                if (this.facing == 0 || this.facing == 2) {
                    this.rangeMin = this.posX + data[7];
                    this.rangeMax = this.posX + data[7] + data[9];
                    this.velX = speed;
                    this.velY = 0;
                } else {
                    this.rangeMin = this.posY + data[8];
                    this.rangeMax = this.posY + data[8] + data[10];
                    this.velX = 0;
                    this.velY = speed;
                }

                // The ends are swapped when needed so rangeMin is the lower bound even when the
                // offsets are negative.
                if (this.rangeMin > this.rangeMax) {
                    int swap = this.rangeMin;
                    this.rangeMin = this.rangeMax;
                    this.rangeMax = swap;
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
                this.drawDepth = this.attributes[9];
                this.flags |= 16;
                if (spriteSlotOf(this.attributes) != 12) {
                    this.flags = this.flags | 4096 | 1024;
                }
                break;
            case 84:
                this.drawDepth = 0;
                // Writes data[7] into data[5] after attributes were copied, so the
                // setAnimation(data[5]) call below starts this actor on data[7]'s animation while
                // attributes[5] keeps its original value.
                data[5] = data[7];
                if (this.attributes[8] >= 0) {
                    this.flags |= 16;
                }
                break;
            case 100:
                if (GameCanvas.levelFlags[GameCanvas.currentLevel] != 0) {
                    this.maxHealth = 500;
                    this.currentHealth = 500;
                } else {
                    this.maxHealth = 370;
                    this.currentHealth = 370;
                }

                hint39Shown = hint38Shown = false;
                this.boolFlags = new boolean[4];
                this.timers = new long[9];
                this.aiCounters = new int[1];
                this.children = new Actor[1];
                if (GameCanvas.currentLevel == 3) {
                    // Level 3 raises health by 30 percent, so 370 becomes 481 and 500 becomes 650.
                    this.maxHealth += this.maxHealth * 3 / 10;
                    this.currentHealth = this.maxHealth;
                }

                this.setAnimation(1);
                break;
            case 103:
                if (this.attributes[17] == 1) {
                    GameCanvas.hudBoss = this;
                }

                this.flags |= 32;
                this.children = new Actor[9];
                this.aiCounters = new int[4];
                this.aiCounters[2] = this.attributes[13] + this.posX;
                this.aiCounters[3] = this.attributes[13] + this.attributes[14] + this.posX;
                this.drawDepth = 99;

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
                this.setPickupAction(16);
                ++GameCanvas.actionCode;
                this.drawDepth = this.getParam(3);
                // A parameter of 0 falls back to a drawDepth of 100.
                if (this.drawDepth == 0) {
                    this.drawDepth = 100;
                }
                break;
            case 109:
                this.action = 0;
                this.aiCounters = new int[1];
                break;
            case 112:
                this.drawDepth = 0;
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
                if (GameCanvas.currentLevel == 3) {
                    // Same 30 percent level 3 boost: 150 becomes 195 and 180 becomes 234.
                    this.maxHealth += this.maxHealth * 3 / 10;
                    this.currentHealth = this.maxHealth;
                }

                this.drawDepth = 150;
                break;
            case 151:
                this.initFromSpriteData();
                break;
            case 200:
                this.facing = -1;
                this.flags = 0;
                if ((this.getParam(8) & 2) != 0) {
                    this.flags |= 32;
                }

                this.drawDepth = this.getParam(9);
                break;
            case 201:
                this.flags = 0;
                this.drawDepth = this.getParam(6);
                break;
            default:
                break;
        }

        this.setAnimation(data[5]);
        if (this.state == 0) {
            this.dropUntilHitWall();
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

    private void dropUntilHitWall() {
        if (this.state == 0) {
            return;
        }
        while (true) {
            this.velY = 0;
            if (verticalTileHit) {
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
                // Type 0 adds value to drawDepth; type 1 maps 1, 0 and 2 to clearing bit 32,
                // setting bit 32 or setting bit 16, and ignores any other value.
                if (value != 0) {
                    this.drawDepth += value;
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
        // Compares drawDepth first; when equal, smaller posY returns true, and with posY also
        // equal, a larger posX returns true. Fully equal actors give false both ways.
        return this.drawDepth < other.drawDepth || this.drawDepth == other.drawDepth && (this.posY == other.posY ? other.posX < this.posX : other.posY > this.posY);
    }

	private static int shieldTimer;

	/** Per-frame rendering of this actor, dispatched on its type. */
	public final void drawActor() {
		int camX = GameCanvas.cameraX;
		int camY = GameCanvas.cameraY;
		// The zeroed offsets only affect the effect and scroll paths; the other cases still pass
		// the real camera position.
		if (GameCanvas.allInView) {
			camY = 0;
			camX = 0;
		}

		// Culled actors: skip drawing when the visibility area is outside the camera
		if ((this.flags & 0x10) != 0 && (altBounds == null || !overlaps(GameCanvas.cameraRect, altBounds))) {
			tick();
			return;
		}
		// Flag 0x20 without 0x20000 returns before tick.
		if ((this.flags & 0x20) != 0 && (this.flags & 0x20000) == 0) {
			return;
		}
		// Only types 1, 2 and 4 keep flag 0x80, which suppresses drawing.
		if (state != 2 && state != 4 && state != 1) {
			this.flags &= ~0x80;
		}

		// Types 1 to 80 are handled here and always end with tick.
		if (state < 81 && state >= 0 && state != 0) {
			if ((this.flags & 0x80) == 0) {
				switch (state) {
				case 7:
					// Skips drawing while a different type-7 actor is the hero's marker, unless
					// this one uses sprite slot 4.
					if (this.controller != GameCanvas.getSpriteSlot(4) && GameCanvas.hero.marker != null
							&& GameCanvas.hero.marker.state == 7 && GameCanvas.hero.marker != this) {
						break;
					}
					drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
					if (this.attributes != null && getParam(10) >= 0 && GameCanvas.gameState != GameCanvas.STATE_PAUSED) {
						String text = GameCanvas.getText(textBank(getParam(10)), getParam(10));
						int duration = getParam(11);
						GameCanvas.showMessage(text, duration > 0 ? duration : 75);
					}
					break;
				case 21:
					drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				case 65:
					break;
				default:
					drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				}
			}
			tick();
			return;
		}

		if ((this.flags & 0x80) == 0) {
			switch (this.state) {
			case 0:
			case 151:
				drawEffectAt(this.animator, this.posX - camX, this.posY - camY);
				if (this.state == 0) {
					int auraX = this.posX - camX;
					int auraY = this.posY - camY;
					if (hasAura()) {
						drawEffectAt(spriteTable[2], auraX, auraY);
					}
				}
				break;

			case 81: {
				// Chain hanging down from an anchor actor
				drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
				Actor anchor;
				if ((anchor = this.children[0]) == null) {
					// The anchor is looked up by parameter 9 once and cached in children[0],
					// which must already be allocated.
					anchor = this.children[0] = GameCanvas.findActor(this.attributes[9]);
				}
				if (anchor == null) { break; }
				// Keeps the chain end from rising above its anchor.
				if (this.posY < anchor.posY) {
					this.posY = anchor.posY;
				}
				int distance = this.posY - anchor.posY;
				int[] rect = new int[4];
				this.controller.fetchFrameBounds(rect, 0, 0, 0);
				int segmentHeight = rect[3] - rect[1];
				// Only whole segments are drawn; the rest of the distance is left empty. Example:
				// distance 40 with 16-pixel segments gives 2. Segment height must be non-zero.
				int segments = distance / segmentHeight;
				for (int n = 1; n <= segments; n++) {
					int x = this.posX;
					int y;
					// Skips segments lying entirely above the top of the view.
					if ((y = this.posY - n * segmentHeight) - GameCanvas.cameraY > -segmentHeight) {
						this.controller.drawAnimFrame(graphics, 2, 0, x, y, this.facingLeft ? 1 : 0, GameCanvas.cameraX,
								GameCanvas.cameraY);
					}
				}
				if (anchor.isInView()) {
					this.controller.drawAnimFrame(graphics, 4, 0, anchor.posX, anchor.posY, this.facingLeft ? 1 : 0,
							GameCanvas.cameraX, GameCanvas.cameraY);
				}
				break;
			}

			case 83:
				if (overlaps(this.altBounds, GameCanvas.cameraRect)) {
					this.controller.drawAnimFrame(graphics, this.state2, this.frame, this.posX, this.posY, this.flags,
							GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				}
				// Off camera, this type returns without tick.
				return;

			case 87:
				return;

			case 100:
				// Enemy with a health bar above it
				drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
				if (!GameCanvas.isRemoved(this) && 7 != this.state2 && this.currentHealth > 0) {
					graphics.setColor(-65502);
					GameCanvas.sprites[26].drawAnimFrame(graphics, 33, 0, this.posX - GameCanvas.cameraX,
							this.posY - GameCanvas.cameraY - 75, 0, 0, 0);
					// At or below a third of maxHealth the bar switches between red and white
					// every 6 frames.
					if (this.currentHealth <= this.maxHealth / 3) {
						if (GameCanvas.frameCount % 12 < 6) {
							graphics.setColor(16711680);
						} else {
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(2872623);
					}
					// Bar width scales health into 29 pixels, so maxHealth must be non-zero.
					// Example: 50 of 100 gives 14 pixels.
					GameCanvas.fillRect(graphics, this.posX - GameCanvas.cameraX - 14 + 1,
							this.posY - GameCanvas.cameraY + 1 - 100 + 50, this.currentHealth * 29 / this.maxHealth, 2);
				}
				break;

			case 103:
				drawSegmentBoss();
				tick();
				return;

			case 106: {
				int palette = 0;
				switch (this.attackPhase) {
				case 0:
					palette = 0;
					break;
				case 1:
					palette = 1;
					break;
				case 2:
					palette = 2;
					break;
				default:
					break;
				}
				TextRenderer frames = this.controller.sheet;
				frames.setPalette(palette);
				frames.drawFrame(graphics, this.state2, this.frame, this.posX - camX, this.posY - camY, this.flags);
				break;
			}

			case 109:
				break;

			case 130:
			case 150:
				if (!isFree()) {
					this.controller.sheet.setPalette(isStunned() ? 2 : 1);
					drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
					TextRenderer.resetPalette();
					break;
				}
				this.controller.sheet.setPalette(isStunned() ? 2 : 0);
				drawSprite(GameCanvas.cameraX, GameCanvas.cameraY);
				break;

			case 200: {
				// Text box, optionally blinking
				if (getParam(8) == 1 && (System.currentTimeMillis() & 0x200L) == 0L) {
					break;
				}
				TextRenderer font = GameCanvas.font;
				if (getParam(5) > 0) {
					font.setLineHeight(getParam(5));
				} else {
					font.resetLineHeight();
				}
				if (getParam(6) > 0) {
					font.spacing = getParam(6);
				} else {
					font.resetSpacing();
				}
				font.setPalette(getParam(1));
				String text;
				// Text from parameter 7 is used only when no facing (text id) is set.
				if (getParam(7) >= 0 && this.facing < 0) {
					text = GameCanvas.getText(textBank(getParam(7)), getParam(7));
				} else {
					text = GameCanvas.getString(this.facing);
				}
				if (text != null) {
					// Parameter 4 must be a valid index into textAlignFlags.
					int anchor = textAlignFlags[getParam(4)];
					int x = this.posX;
					int y = this.posY;
					// Bits follow the Graphics anchor constants: HCENTER moves x to mid-box,
					// VCENTER moves y to mid-box, RIGHT moves x to the right edge, BOTTOM moves y
					// to the bottom edge.
					if ((anchor & Graphics.HCENTER) != 0) {
						x = this.posX + getParam(2) / 2;
					}
					if ((anchor & Graphics.VCENTER) != 0) {
						y = this.posY + getParam(3) / 2;
					}
					if ((anchor & Graphics.RIGHT) != 0) {
						x = this.posX + getParam(2);
					}
					if ((anchor & Graphics.BOTTOM) != 0) {
						y = this.posY + getParam(3);
					}
					int clipX = GameCanvas.getClipX(graphics);
					int clipY = GameCanvas.getClipY(graphics);
					int clipRight = clipX + GameCanvas.getClipWidth(graphics);
					int clipBottom = clipY + GameCanvas.getClipHeight(graphics);
					int boxLeft = this.posX;
					int boxTop = this.posY;
					int boxRight = this.posX + getParam(2);
					int boxBottom = this.posY + getParam(3);
					// Narrows the clip to the part of the box inside the current clip. Both paths
					// restore the saved clip afterwards.
					int left = Math.max(boxLeft, clipX);
					int top = Math.max(boxTop, clipY);
					int right = Math.min(boxRight, clipRight);
					int bottom = Math.min(boxBottom, clipBottom);
					GameCanvas.setClip(graphics, left, top, right - left, bottom - top);
					font.setText(text);
					// When two lines cannot fit in the box height, the text is drawn once without
					// wrapping.
					if (font.getLineHeight() << 1 > getParam(3)) {
						// Single line
						font.drawString(graphics, text, x, y, anchor);
						GameCanvas.setClip(graphics, clipX, clipY, clipRight - clipX, clipBottom - clipY);
						break;
					}
					y -= 2;
					int width = getParam(2);
					getParam(3);
					short[] lines = font.wrap(text, width);
					font.setPalette(getParam(1));
					font.drawWrapped(graphics, text, lines, x, y, 0, 100, anchor, -1);
					font.resetLineHeight();
					font.resetSpacing();
					GameCanvas.setClip(graphics, clipX, clipY, clipRight - clipX, clipBottom - clipY);
				}
				break;
			}

			case 201: {
				if (getParam(0) == 0) {
					GameCanvas.prepareLayer(GameCanvas.backgroundLayer);
				}
				int clipX = GameCanvas.getClipX(graphics);
				int clipY = GameCanvas.getClipY(graphics);
				int clipWidth = GameCanvas.getClipWidth(graphics);
				int clipHeight = GameCanvas.getClipHeight(graphics);
				GameCanvas.setClip(graphics, this.posX, this.posY, getParam(1), getParam(2));
				GameCanvas.drawLayer(GameCanvas.backgroundLayer, this.posY, getParam(2), getParam(7));
				GameCanvas.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
				break;
			}

			default:
				if (this.controller != null) {
					this.controller.drawAnimFrame(graphics, this.state2, this.frame, this.posX, this.posY, this.flags,
							GameCanvas.cameraX, GameCanvas.cameraY);
				}
				break;
			}
		}
		tick();
	}

	public final void sendEvent(int eventId) {
		onEvent(eventId, 0, 0, null);
	}

	public final void onEvent(int eventId, int p1, int p2, Actor sender) {
		switch (eventId) {
		case 0:
			this.dead = true;
			this.flags |= 0x200000;
			switch (this.state) {
			case 0:
				GameCanvas.clearKeys();
				lockCommands(Integer.MAX_VALUE);
				removeMarker();
				resetAttack();
				switch (this.action) {
				case 1:
				case 8:
				case 1005:
				case 1006:
				case 1007:
				case 1030:
				case 1081:
					dropToGround();
					return;
				case 1004:
					setAction(1007);
					return;
				case 1049:
				case 1050:
				case 1051:
					setAction(1048);
					return;
				default:
					if (actionTableValue(4) != 0 && this.action != 1064) {
						return;
					}
					setAction(0);
					return;
				}
			default:
				break;
			}
			return;

		case 1:
			this.dead = false;
			this.flags &= ~0x200000;
			if (this.state == 0) {
				this.facingLeft = false;
				fallStartY = this.posY;
				if (!inputLocked) {
					switch (this.action) {
					case 1004:
					case 1005:
					case 1006:
						setAction(1007);
						break;
					case 1007:
						setAction(this.action);
						break;
					case 1048:
						break;
					case 1049:
					case 1050:
					case 1051:
					case 1052:
						setAction(1048);
						break;
					default:
						setAction(0);
						break;
					}
				}
				// Standing on a solid platform keeps the limit in place
				boolean onPlatform = false;
				Actor[] actors = GameCanvas.actors;
				int count = GameCanvas.actorCount;
				for (int n = 0; n < count; n++) {
					Actor other;
					if ((other = actors[n]) != null && other.state == 113 && other.isInRunRange() && other.locksHero()
							&& GameCanvas.intersects(other.bounds, this.bounds)) {
						onPlatform = true;
						break;
					}
				}
				if (onPlatform) {
					lockCommands(Integer.MAX_VALUE);
					return;
				}
				unlockCommands(Integer.MAX_VALUE);
				if (this.action != 1007 && this.action != 1005 && this.action != 1006) {
					return;
				}
				// The 2048 limit applies only when resuming into action 1005, 1006 or 1007.
				lockCommands(2048);
				return;
			}
			return;

		case 2: {
			// Pickup collected
			Actor pickup = sender;
			// Event 2 requires a non-null sender that is the pickup.
			switch (pickup.attackPhase) {
			case 0:
				GameCanvas.addBonus(pickup.aiCounters[3]);
				// Sound 22 for bonuses plays at most once per 300 ms.
				if (System.currentTimeMillis() - lastBonusSoundMs > 300L) {
					lastBonusSoundMs = System.currentTimeMillis();
					GameCanvas.playSound(22);
				}
				break;
			case 1: {
				// Caps healing at maxHealth. Example: 80 of 100 gives 130 > 100, so the gain is
				// 20; at 40 the gain is the full 50.
				int gain = 50 + this.currentHealth > this.maxHealth ? this.maxHealth - this.currentHealth : 50;
				this.currentHealth += gain;
				GameCanvas.counter += gain;
				GameCanvas.playSound(22);
				return;
			}
			case 2: {
				// Same cap as healing, applied to the shared energy pool against specialEnergyMax.
				int gain = 50 + specialEnergy > specialEnergyMax ? specialEnergyMax - specialEnergy : 50;
				specialEnergy += gain;
				GameCanvas.playSound(22);
				return;
			}
			default:
				break;
			}
			return;
		}

		case 3:
			setAction(1027);
			return;

		case 4:
			switch (this.state) {
			case 0: {
				// Player hit by another actor
				Actor attacker = sender;
				if (!isFrozen() && isValidTarget(attacker)) {
					int behavior = attacker.getBehaviorId();
					boolean blocked;
					switch (behavior) {
					case 16:
						blocked = false;
						break;
					case 21:
						blocked = false;
						break;
					default:
						switch (attacker.state) {
						case -9:
						case 103:
							blocked = false;
							break;
						default:
							// Actions 1025 and 1026 block hits, except from behaviors 16 and 21
							// and from attacker types -9 and 103.
							blocked = this.action == 1025 || this.action == 1026;
							break;
						}
						break;
					}
					if (blocked) {
						this.attackPhase = 0;
						setAction(1026);
						return;
					}

					int damage;
					if (!isValidTarget(attacker)) {
						damage = 0;
					} else {
						int amount;
						switch (behavior) {
						case 21:
							// Behavior 21 deals damage equal to all current health.
							amount = this.currentHealth;
							break;
						default:
							amount = 0;
							switch (attacker.state) {
							case 100:
								amount = GameCanvas.randomRange(50, 100) / 3;
								break;
							case 103:
								if (attacker.attributes == null) {
									amount = 20;
									break;
								}
								if (attacker.state2 != 17 && attacker.state2 != 18) {
									amount = 40;
									break;
								}
								amount = 50;
								break;
							case 112:
								amount = 800;
								break;
							case 130:
							case 150:
								amount = GameCanvas.randomRange(attacker.aiCounters[6], attacker.aiCounters[7]);
								break;
							default:
								break;
							}
							break;
						}
						damage = amount;
					}
					if (damage > 0) {
						takeDamage(damage);
					}
					// Checked after damage, so a hit that leaves 50 or less stops the player
					// instead of choosing a reaction.
					if (this.currentHealth <= 50) {
						startDying();
						return;
					}

					boolean grabbed;
					switch (this.action) {
					case 1048:
					case 1049:
					case 1082:
						grabbed = true;
						break;
					default:
						grabbed = false;
						break;
					}
					// In actions 1048, 1049 and 1082 any hit leads to 1050.
					if (grabbed) {
						setAction(1050);
						return;
					}

					int nextAction = 8;
					boolean knockback = false;
					int knockbackAngle = 2560;
					switch (behavior) {
					case 16:
						faceToward(attacker);
						nextAction = 1034;
						break;
					case 17:
						nextAction = 1034;
						break;
					case 18:
						nextAction = 1034;
						knockback = true;
						knockbackAngle = 0;
						break;
					default: {
						boolean shielded;
						switch (this.action) {
						case 1003:
						case 1005:
						case 1037:
						case 1038:
							shielded = true;
							break;
						default:
							shielded = shieldTimer > 0;
							break;
						}
						// Shielded actions keep the current action. The shield sound plays only
						// while shieldTimer runs.
						if (shielded) {
							nextAction = -1;
							if (shieldTimer > 0) {
								GameCanvas.playSound(24);
							}
						}
						break;
					}
					}
					if (nextAction != -1) {
						setAction(nextAction);
					}
					if (knockback) {
						if (attacker.state != 103) {
							faceToward(attacker);
						}
						// Behavior 18 sets the angle to 0, so the aim is reset to 0. Other
						// knockbacks would aim at -2560.
						this.moveSpeed = -knockbackAngle;
						computeVelocity();
					}
					return;
				}
				return;
			}
			default:
				takeHit(sender, p1, p2);
				return;
			}

		case 8:
			GameCanvas.removeActor(this);
			return;

		case 11:
			switch (this.state) {
			case 0:
				startDying();
				break;
			default:
				break;
			}
			return;

		case 13:
			this.interactor = sender;
			gameOver = true;
			return;

		case 18:
			// Event 18 requires a non-null sender. Only types 112 and 65 use p1 as the amount;
			// every other sender costs 40.
			if (sender.state != 112 && sender.state != 65) {
				takeDamage(40);
			} else {
				takeDamage(p1);
			}
			if (!checkDead()) {
				checkLowHealth();
				return;
			}
			break;

		case 21:
			GameCanvas.shake(10);
			takeDamage(p1);
			if (!checkDead()) {
				GameCanvas.playSound(24);
			}
			return;

		case 34:
			GameCanvas.playSound(-1);
			return;

		case 42:
			removeMarker();
			takeDamage(p1);
			if (!checkDead()) {
				checkLowHealth();
			}
			break;

		case 44:
			takeDamage(80);
			if (checkDead()) {
				GameCanvas.playSound(23);
				return;
			}
			GameCanvas.playSound(24);
			return;

		case 51:
			sendEvent(8);
			return;

		case 52:
			GameCanvas.setState(GameCanvas.STATE_RESTART);
			return;

		case 54:
			// p1 and p2 are whole pixels per step, turned into 8.8 velocity.
			this.velX = p1 << 8;
			this.velY = p2 << 8;
			return;

		case 63:
			cameraYFrozen = p1 != 0;
			return;

		default:
			break;
		}
	}

	private static Actor createActor(int type, int spriteSlot, int state, int drawDepth) {
		Actor actor = new Actor();
		actor.kind = -1;
		// Created actors start with health 0 instead of the default 10.
		actor.health = 0;
		actor.state = type;
		actor.controller = GameCanvas.getSpriteSlot(spriteSlot);
		actor.setAnimation(state);
		actor.drawDepth = drawDepth;
		actor.computeBounds();
		return actor;
	}

	/**
	 * Spawns a new actor at this actor's position, facing the same way.
	 *
	 * @return the new actor, also kept in {@link #lastSpawned}
	 */
	final Actor spawnChild(int type, int spriteSlot, int state, int drawDepth) {
		Actor child = createActor(type, spriteSlot, state, drawDepth);
		lastSpawned = child;
		int fx = this.posX << 8;
		int fy = this.posY << 8;
		int fz = this.layer << 8;
		// Passes the layer through the 8.8 field, so the child ends up on this actor's layer.
		child.pendingFrame = fz;
		child.layer = child.pendingFrame >> 8;
		// setPosition takes 8.8 coordinates, matching the shifts above.
		child.setPosition(fx, fy);
		lastSpawned.facingLeft = this.facingLeft;
		return lastSpawned;
	}

	/** Applies velocity and acceleration to the fixed-point position for one substep. */
	private void moveByVelocity() {
		if (isStunned()) {
			return;
		}
		// Rebuilds the 8.8 position from posX/posY while keeping the fractional byte of
		// fixedX/fixedY, so a pixel position set directly still counts. Example: fixedX 0x0A80
		// (10.5) with posX 12 gives 0x0C80 (12.5).
		int x = this.fixedX + ((this.posX - (this.fixedX >> 8)) << 8);
		int y = this.fixedY + ((this.posY - (this.fixedY >> 8)) << 8);
		// Both divisions need moveDivisor to be non-zero. The position moves by the old velocity; the
		// new acceleration only affects the next substep.
		int nextX = x + this.velX / moveDivisor;
		int nextY = y + this.velY / moveDivisor;
		this.velX += this.accelX / moveDivisor;
		this.velY += this.accelY / moveDivisor;
		// Acceleration is used up each substep, so callers must set it again before every step.
		this.accelX = 0;
		this.accelY = 0;
		setPosition(nextX, nextY);
	}

    // Steps down in 14 px increments, then snaps the bottom edge onto the 14 px grid.
    private void alignPosition() {
        // Stops at world Y 6400 or once the static verticalTileHit is set, whichever comes first.
        while (posY < 6400 && !verticalTileHit) {
            posY += 14;
        }
        // Moves posY by the gap between the bottom edge and the largest multiple of 14 not above
        // bounds[3] + 1. For example, bounds[3] = 100 gives 101 / 14 * 14 = 98, so posY drops by
        // 2; bounds[3] = 111 gives 112, so posY rises by 1.
        posY = posY - bounds[3] + (bounds[3] + 1) / 14 * 14;
        velY = 0;
        // Re-derives the fixed-point copy so fixedY stays posY * 256; for example, posY 98 gives
        // 25088.
        fixedY = posY << 8;
    }

    /** Per-frame state machine: dispatches to the handler for the current state. */
    public final void updateByType() {
        // State 113 clears dead first so its revival handler still runs. Every other state does
        // nothing while dead, including the flag sync at the end.
        if (state == 113) {
            dead = false;
        }
        if (dead) {
            return;
        }
        // These states are not moved by velocity before their handler runs.
        switch (state) {
            case 0:
            case 2:
            case 21:
            case 32:
            case 47:
            case 82:
                break;
            default:
                moveByVelocity();
                break;
        }
        // Labelled so the inner action switch in state 81 can leave directly and skip the idle
        // grab test below.
        stateSwitch: switch (state) {
            case 0:
                updateHero();
                if (!GameCanvas.holdCamera) {
                    updateCamera();
                }
                GameCanvas.boundsEnabled = false;
                setHeroClamp(false, null, 0);
                if (comboSequence != -1 && comboSteps != null) { updateCombo(); }
                break;
            case 1:
                saveCheckpoint();
                break;
            case 2:
                updateTriggerZone();
                break;
            case 7:
                updateMarker();
                break;
            case 21:
                updatePushable();
                break;
            case 32:
                updateAreaTrigger();
                break;
            case 47:
                updatePlatform();
                break;
            case 81:
                {
                    Actor self = this;
                    Actor player = GameCanvas.hero;
                    switch (self.action) {
                        case 0:
                            {
                                Actor anchor;
                                if ((anchor = GameCanvas.findActor(self.attributes[7])) != null && self.attributes[8] != 0) {
                                    self.setPositionRaw(anchor.fixedX, anchor.fixedY);
                                }
                                self.target = anchor;
                                Actor child = GameCanvas.findActor(self.attributes[9]);
                                // children and aiCounters start as null and are not allocated here.
                                // They must be set up, with at least three child slots, before
                                // states 81 or 82 run.
                                self.children[0] = child;
                                // Only the child's X is aligned to this actor; it keeps its own Y.
                                if (child != null) { child.setPositionRaw(self.fixedX, child.fixedY); }
                                self.startAction(1);
                                self.facing = 0;
                                break;
                            }
                        case 1:
                            break;
                        case 2:
                            {
                                // Any vertical change followPath makes to this actor is applied
                                // to a riding player (action 1007) as the same delta.
                                int startY = self.fixedY;
                                if (self.followPath(false, true)) {
                                    if (player.action == 1007) {
                                        self.startAction(3);
                                        clearInput();
                                        player.setPositionRaw(player.fixedX, player.fixedY + (self.fixedY - startY));
                                    }
                                    // fallStartY is reused here to hold the player's world Y.
                                    fallStartY = player.posY;
                                    break stateSwitch;
                                }
                                player.velY = self.velY;
                                fallStartY = player.posY;
                                self.actionTimer = 0;
                                break stateSwitch;
                            }
                        case 3:
                            {
                                short delay = self.target.attributes[14];
                                self.actionTimer++;
                                // A target whose attributes[4] is neither -1 nor 1 drops the
                                // player after attributes[14] frames. -1 launches the player at
                                // heading 180 and 1 launches at heading 0.
                                if (self.target.attributes[4] != -1 && self.target.attributes[4] != 1) {
                                    if (self.actionTimer >= delay) {
                                        player.playAnimation(10, -1, true);
                                        // 1152 is 4.5 px per frame squared in 2^-8 px units.
                                        player.accelY = 1152;
                                        self.startAction(-1);
                                        player.velY = self.velY;
                                        player.hangPartner = null;
                                        GameCanvas.playSound(12);
                                    }
                                    break stateSwitch;
                                }
                                if (self.target.attributes[4] == -1) {
                                    player.heading = 180;
                                } else {
                                    player.heading = 0;
                                }
                                player.setAction(1005);
                                // The parameter is scaled to fixed point and applied as negative
                                // velY, so it launches upward. For example, 6 gives velY -1536.
                                player.moveSpeed = self.getParam(8) << 8;
                                player.velY = -player.moveSpeed;
                                player.hangPartner = null;
                                self.startAction(-1);
                                GameCanvas.playSound(12);
                                break stateSwitch;
                            }
                        case 4:
                            // Alternates -1 and 1 with the parity of frameCount, so velY is never 0
                            // here.
                            player.velY = GameCanvas.frameCount % 2 == 0 ? -1 : 1;
                            if (self.finishFrame()) {
                                // Sound -1 and action 2 apply only when the target has its own
                                // target. The state change and animation 105 always happen.
                                if (self.target != null && self.target.target != null) {
                                    GameCanvas.playSound(-1);
                                    self.startAction(2);
                                }
                                self.setAnimation(6);
                                player.playDirectedAnimation(105);
                            }
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    // Idle: attach the player when its grab box touches this actor.
                    Actor hero;
                    TextRenderer anims;
                    // A negative animation index is clamped to 0. The frame rect is mirrored when
                    // the hero faces left.
                    int frameIndex = (anims = (hero = GameCanvas.hero).controller.sheet).frameIdAt(Math.max(0, hero.animator.animId), hero.animator.frame);
                    int[] rect = new int[4];
                    anims.getFrameRect(frameIndex, 0, rect, hero.facesLeft() ? 1 : 0);
                    rect[0] += hero.posX;
                    rect[1] += hero.posY;
                    // Rects are {left, top, right, bottom}. The grab box is a fixed 30 x 40 px
                    // from the frame's top-left, whatever size the frame reports.
                    rect[2] = rect[0] + 30;
                    rect[3] = rect[1] + 40;
                    if (overlaps(self.bounds, rect) && self.isNextNodeActive()) {
                        player.setAction(1007);
                        player.playDirectedAnimation(103);
                        int[] anchorPoint = new int[2];
                        player.getGrabPoint(anchorPoint);
                        // The shift binds looser than the additions, so the whole sum is turned
                        // into fixed point. The player's Y moves by bounds[3] - anchorPoint[1].
                        player.setPosition(self.fixedX, self.bounds[3] - anchorPoint[1] + player.posY << 8);
                        // The rope moves the hero from here on; a run-up speed would carry it off.
                        player.velX = 0;
                        clearInput();
                        player.velY = GameCanvas.frameCount % 2 == 0 ? -1 : 1;
                        self.setAnimation(1);
                        if (player.facesLeft()) {
                            self.facingLeft = true;
                        }
                        self.startAction(4);
                        self.facing = 0;
                        // Facing becomes 1 when the target has a smaller Y than its own target, -1
                        // when larger, and 0 when level.
                        if (self.target.target != null) {
                            if (self.target.fixedY < self.target.target.fixedY) {
                                self.facing = 1;
                            } else if (self.target.fixedY > self.target.target.fixedY) {
                                self.facing = -1;
                            } else {
                                self.facing = 0;
                            }
                        }
                        player.hangPartner = self;
                        GameCanvas.playSound(12);
                    }
                    break;
                }
            case 82:
                {
                    Actor self = this;
                    short firstId = attributes[7];
                    short secondId = self.attributes[15];
                    if (firstId > 0 && self.children[1] == null) {
                        self.children[1] = GameCanvas.findActor(firstId);
                    }
                    if (secondId > 0 && self.children[2] == null) {
                        self.children[2] = GameCanvas.findActor(secondId);
                    }
                    // When both watched actors report 1, children[1] takes priority.
                    if (self.children[1] != null && self.children[1].aiCounters != null && self.children[1].aiCounters[0] == 1) {
                        self.target = self.children[1];
                    } else if (self.children[2] != null && self.children[2].aiCounters != null && self.children[2].aiCounters[0] == 1) {
                        self.target = self.children[2];
                    }
                    short linkedId = self.attributes[11];
                    int active = 1;
                    if (linkedId > 0) {
                        if (self.children[0] == null) {
                            self.children[0] = GameCanvas.findActor(linkedId);
                        }
                        if (self.children[0] != null) {
                            // A value of 24 in attributes[12] accepts any state of the linked
                            // actor. Otherwise its state2 must equal attributes[12]. If the linked
                            // id finds no actor, active stays 1.
                            active = self.attributes[12] == 24 ? 1 : self.children[0].state2 == self.attributes[12] ? 1 : 0;
                        }
                    }
                    // attributes[14] is a delay in milliseconds, turned into frames at 12 per
                    // second; for example, 2500 gives 30 frames. actionTimer holds the frameCount
                    // at which the wait began, and 0 means no wait is running. Delays under 84 ms
                    // round to 0 frames.
                    if (self.attributes[14] > 0 && self.aiCounters[0] == 0 && active == 1) {
                        if (self.actionTimer == 0) {
                            self.actionTimer = GameCanvas.frameCount;
                            self.aiCounters[0] = 0;
                            break;
                        }
                        if (GameCanvas.frameCount - self.actionTimer >= self.attributes[14] * 12 / 1000) {
                            self.actionTimer = 0;
                            // Reports 1 for one frame. On the next frame aiCounters[0] is no longer
                            // 0, so the output falls through to plain `active`.
                            self.aiCounters[0] = 1;
                            break;
                        }
                        self.aiCounters[0] = 0;
                        break;
                    }
                    self.aiCounters[0] = active;
                    break;
                }
            case 83:
                updateCrusher();
                break;
            case 84:
                {
                    Actor self = this;
                    if (target == null) {
                        // targetEntityId is reused as an entity id here; only positive ids are looked
                        // up.
                        self.targetEntityId = self.attributes[9];
                        if (self.targetEntityId > 0) {
                            self.target = GameCanvas.findActor(self.targetEntityId);
                        }
                    }
                    // The cycle is 0 → 3 → 2 → 1 → 0. States 1 and 3 hold until their frame
                    // finishes; states 0 and 2 wait.
                    switch (self.state2) {
                        case 0:
                        case 2:
                            // A resting state other than attributes[7] flips back after
                            // attributes[8] * 12 frames (3 gives 36), or at once when
                            // attributes[8] is negative. A grab also flips it. The attributes[7]
                            // state flips only on a grab. The target is tried only if the player
                            // grab fails.
                            if (self.state2 != self.attributes[7]) {
                                if (!self.isPulledBy(GameCanvas.hero) && !self.isPulledBy(self.target)) {
                                    if (self.attributes[8] >= 0) {
                                        self.stateTimer++;
                                        if (self.stateTimer >= self.attributes[8] * 12) {
                                            self.stateTimer = 0;
                                            if (self.state2 == 2) {
                                                self.setLeverAnimation(1);
                                            } else {
                                                self.setLeverAnimation(3);
                                            }
                                        }
                                    } else if (self.state2 == 2) {
                                        self.setLeverAnimation(1);
                                    } else {
                                        self.setLeverAnimation(3);
                                    }
                                }
                                break;
                            }
                            if (!self.isPulledBy(GameCanvas.hero) && !self.isPulledBy(self.target)) {
                                break;
                            }
                            if (self.state2 == 2) {
                                self.setLeverAnimation(1);
                                break;
                            }
                            self.setLeverAnimation(3);
                            break;
                        case 1:
                            if (self.finishFrame()) {
                                self.setLeverAnimation(0);
                            }
                            break;
                        case 3:
                            if (self.finishFrame()) {
                                self.setLeverAnimation(2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 100:
                updateBoss();
                break;
            case 103:
                updateSegmentBoss();
                break;
            case 106:
                updatePickup();
                break;
            case 109:
                updateLift();
                break;
            case 112:
                updateTrap();
                break;
            case 113:
                updateInteractionZone();
                break;
            case 130:
                updateSoldier();
                break;
            case 150:
                updateGuardSoldier();
                break;
            default:
                break;
        }
        // Copies facingLeft into bit 0 of flags on every frame the actor is not dead.
        if (facingLeft) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }

    /** Clear the death flag. */
    final void clearDead(boolean ignored) {
        dead = false;
    }

    private static boolean isHeroGrounded() {
        Actor player;
        return (player = GameCanvas.hero) != null && player.isGrounded();
    }

    // "is this an in-air / combat-stance action" predicate.
    private static boolean isInJump(Actor actor) {
        // Same action set as isJumpAction; the two lists must change together.
        switch (actor.action) {
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
                return true;
            default:
                return false;
        }
    }

    // "is this an in-air / combat-stance action" predicate.
    private static boolean isJumpAction(int actionId) {
        switch (actionId) {
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
                return true;
            default:
                return false;
        }
    }

    private boolean checkDead() {
        if (currentHealth <= 0) {
            damageTaken = 0;

            currentHealth = 0;

            // Health is clamped to 0. startDying is skipped for actions 10 and 17.
            if ((action != 10) && (action != 17)) {
                startDying();
            }

            return true;
        }
        return false;
    }

    private void checkLowHealth() {
        // The threshold is 60% of maxHealth in integer math; 100 gives 60.
        if (healthBeforeHit >= ((maxHealth * 60) / 100) && currentHealth < ((maxHealth * 60) / 100) && currentHealth > 0) {
            int currentState2 = this.state2;
        }
    }

    public static void resetState2() {

    }

    /** Clamp the camera to follow this Actor, then set the scroll targets. */
    public final void updateCamera() {
        Actor self = this;
        if (!isFrozen()) {
            Actor actor = self;
            boolean left = self.facesLeft();
            int targetY = GameCanvas.cameraY;
            if (!cameraYFrozen) {
                targetY = actor.posY - DisplayConstants.cameraOffsetY;
                // Keeps the camera top at least 28 px above altBounds[1].
                if (actor.altBounds[1] < targetY + 28) {
                    targetY = actor.altBounds[1] - 28;
                }
                if (actor.state == 0) {
                    if (!actor.isHeldByLiftOrRope() && self.action != 1046 && self.action != 1047 && self.action != 1045) {
                        int airborne;
                        switch (actor.action) {
                            case 1003:
                            case 1005:
                            case 1006:
                            case 1007:
                            case 1037:
                            case 1038:
                            case 1039:
                            case 1040:
                            case 1041:
                                airborne = 1;
                                break;
                            default:
                                airborne = 0;
                                break;
                        }
                        if (airborne == 0) {
                            targetY = actor.posY - DisplayConstants.cameraOffsetY;
                        } else {
                            targetY = GameCanvas.cameraY;
                        }
                    } else if (actor.hangPartner != null) {
                        if (self.hangPartner.facing >= 0) {
                            targetY = actor.posY - halfScreenHeight;
                        } else {
                            targetY = actor.posY - 120;
                        }
                    } else {
                        targetY = actor.bounds[3] - halfScreenHeight;
                    }
                    // Once the lower of altBounds[3] and posY is more than 132 px below the camera
                    // top, the camera drops until altBounds[3] sits 28 px above the 160 px bottom.
                    // For example, altBounds[3] = 500 gives targetY 368.
                    if ((actor.hangPartner == null || actor.hangPartner.velY >= 0) && Math.min(actor.altBounds[3], actor.posY) > targetY + GameCanvas.screenHeight - 28) {
                        targetY = actor.altBounds[3] + 28 - GameCanvas.screenHeight;
                    }
                }
            }
            int offsetX;
            if (actor.state == 0) {
                offsetX = actor.controller.sheet.getOffsetX(self.animator.animId, self.animator.frame);
                switch (actor.action) {
                    case 1065:
                    case 1066:
                        offsetX = 0;
                        break;
                    default:
                        break;
                }
            } else {
                offsetX = actor.controller.sheet.getOffsetX(self.state2, self.frame);
            }
            // Facing left puts the actor 89 px in from the left edge and ignores offsetX.
            // Otherwise it sits 38 px in, shifted by the frame's X offset.
            int targetX = left ? actor.posX - 89 : actor.posX - 38 + (left ? -offsetX : offsetX);
            if (actor.state == 0) {
                switch (actor.action) {
                    case 0:
                        if (heroPlatform == null) {
                            targetX = GameCanvas.cameraX;
                        }
                        break;
                    case 3:
                    case 8:
                    case 1048:
                        targetX = GameCanvas.cameraX;
                        targetY = GameCanvas.cameraY;
                        if (actor.action == 1048 && actor.previousAction == 1007) {
                            targetX = actor.posX - halfScreenWidth;
                        }
                        break;
                    case 1007:
                        if (actor.isHeldByLiftOrRope()) {
                            targetX = actor.posX - halfScreenWidth;
                        }
                        if (actor.previousAction == 1049) {
                            targetX = GameCanvas.cameraX;
                        }
                        break;
                    case 1049:
                        if (actor.velX == 0) {
                            targetX = GameCanvas.cameraX;
                        }
                        if (actor.velY == 0) {
                            targetY = GameCanvas.cameraY;
                            break;
                        }
                        if (actor.velY > 0) {
                            targetY = actor.posY - 120;
                            targetX = actor.posX - halfScreenWidth;
                            break;
                        }
                        targetY = actor.posY - GameCanvas.screenHeight + 50;
                        targetX = actor.posX - halfScreenWidth;
                        break;
                    default:
                        break;
                }
            }
            int stepX;
            // lastFollowFixedX and lastFollowFixedY hold last frame's fixedX and fixedY. While the actor is
            // still and on a whole pixel, the step resets to 10. Otherwise followStepX grows by one
            // each frame, so a moving camera speeds up.
            if (GameCanvas.lastFollowFixedX == actor.fixedX && GameCanvas.lastFollowFixedX == actor.posX << 8) {
                stepX = 10;
            } else {
                // Action 1030 starts its step at 13 or more: the value is raised to 12, then
                // pre-incremented.
                if (actor.state == 0 && actor.action == 1030 && GameCanvas.followStepX < 12) {
                    GameCanvas.followStepX = 12;
                }
                stepX = ++GameCanvas.followStepX;
            }
            int stepY;
            if (GameCanvas.lastFollowFixedY == actor.fixedY && GameCanvas.lastFollowFixedY == actor.posY << 8) {
                stepY = 10;
            } else {
                stepY = ++GameCanvas.followStepY;
            }
            GameCanvas.lastFollowFixedX = actor.fixedX;
            GameCanvas.lastFollowFixedY = actor.fixedY;
            if (GameCanvas.boundsEnabled) {
                GameCanvas.clampToBounds(targetX, targetY, sharedBox);
                targetX = sharedBox[0];
                targetY = sharedBox[1];
            }
            if (GameCanvas.focusActor != null) {
                targetX = GameCanvas.focusActor.posX - halfScreenWidth + GameCanvas.focusOffsetX;
                targetY = GameCanvas.focusActor.posY - halfScreenHeight + GameCanvas.focusOffsetY;
                if (GameCanvas.focusTicks > 0) {
                    // Ceiling of distance / focusTicks, so the camera arrives within
                    // focusTicks frames. For example, 100 px over 3 ticks gives (100 + 2) / 3 =
                    // 34 px per frame.
                    stepX = (Math.abs(targetX - GameCanvas.cameraX) + GameCanvas.focusTicks - 1) / GameCanvas.focusTicks;
                    stepY = (Math.abs(targetY - GameCanvas.cameraY) + GameCanvas.focusTicks - 1) / GameCanvas.focusTicks;
                } else {
                    // With no ticks left, the step is the whole distance, so the camera covers it
                    // in one move.
                    stepX = Math.abs(targetX - GameCanvas.cameraX);
                    stepY = Math.abs(targetY - GameCanvas.cameraY);
                }
                // Once no frame sequence is running, the focus actor is released and the camera
                // snaps onto the target.
                if (!GameCanvas.anySequenceActive()) {
                    GameCanvas.focusActor = null;
                    GameCanvas.cameraX = targetX;
                    GameCanvas.cameraY = targetY;
                }
            }
            GameCanvas.addTarget(targetX, targetY, stepX, stepY, 0, 0);
        }
    }

    /** Fires the linked target when the watched actor touches this one. */
    private void updateTriggerZone() {
        // Only attributes[19] == -1 enables the touch trigger for states 0, 8 and 18.
        short trigger = this.attributes[19];
        int autoTrigger = 0;
        if (trigger == -1) {
            autoTrigger = 1;
        }
        switch (state2) {
            case 0:
            case 8:
            case 18:
                if (target == null) {
                    target = GameCanvas.hero;
                }
                if (!target.isFrozen() && overlaps(target.bounds, bounds) && autoTrigger != 0) {
                    int targetId = facing;
                    short overrideId;
                    // attributes[20] replaces facing as the target id unless it is -1.
                    if ((overrideId = this.attributes[20]) != -1) {
                        targetId = overrideId;
                    }
                    int currentTimer = this.actionTimer;
                    activateTarget(targetId, currentTimer);
                    sendEvent(8);
                    return;
                }
                break;
            case 4:
                if (GameCanvas.hero.state2 != 186 && overlaps(GameCanvas.hero.bounds, bounds)) {
                    if (GameCanvas.difficulty == 2) {
                        GameCanvas.bonusEnabled = true;
                    }
                    GameCanvas.setState(GameCanvas.STATE_EXIT);
                }
                break;
            case 20:
                if (target == null && targetEntityId != -1) {
                    target = GameCanvas.findActor(targetEntityId);
                }
                // After falling back to the player, the overlap is not tested until the next
                // frame.
                if (target == null) {
                    target = GameCanvas.hero;
                    return;
                }
                if (overlaps(target.bounds, bounds)) {
                    activateTarget(facing, this.actionTimer);
                    // The event is sent only when attributes[17] is 0; otherwise the trigger can
                    // fire again.
                    if (this.attributes[17] == 0) {
                        sendEvent(8);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The id is first tried as a frame-sequence unit, then as an entity. Timers 99 and 100 set the
     * start flag, and 99, 100 and 999 end the game. The step-all check reads this actor's own
     * actionTimer, not the parameter.
     */
    private void activateTarget(int targetId, int timer) {
        boolean flag = false;
        if (timer == 100 || timer == 99) {
            flag = true;
        }
        if (GameCanvas.findSequence(targetId) >= 0) {
            if (timer == 99 || timer == 999 || timer == 100) {
                GameCanvas.endingGame = true;
            }
            if (actionTimer == 10) {
                GameCanvas.finishAllSequences();
            }
            GameCanvas.startSequence(GameCanvas.findSequence(targetId), flag);
            return;
        }
        Actor other;
        if ((other = GameCanvas.findActor(targetId)) == null) {
            return;
        }
        switch (other.state) {
            case 84:
                // Keeps the group of four and swaps the low pair position: 0 and 2 trade places,
                // as do 1 and 3. For example, state2 5 gives 4 + (5 % 4 + 2) % 4 = 4 + 3 = 7.
                other.setAnimation((other.state2 / 4 << 2) + (other.state2 % 4 + 2) % 4);
                break;
            default:
                break;
        }
        // Toggles action between 0 and 1; any other value becomes 0.
        if (other.action == 0) {
            other.action = 1;
            return;
        }
        other.action = 0;
    }

    private boolean isFrozen() {
        // Bit 0x20 always freezes. States 85, 130 and 100 defer to isGuardState. State 0 is
        // frozen only during action 17.
        if ((flags & 0x20) != 0) {
            return true;
        }
        if (state != 85 && state != 130) {
            if (state == 0) {
                if (action == 17) {
                    return true;
                }
                return false;
            }
            if (state == 100) {
                return isGuardState();
            }
            if ((flags & 0x20) != 0) {
                return true;
            }
            return false;
        }
        return isGuardState();
    }

    // Tests bit 1 of attributes[22].
    private boolean locksHero() {
        return (attributes[22] & 2) != 0;
    }

    private void updateInteractionZone() {
        if (target == null && this.attributes[9] != -1) {
            target = GameCanvas.findActor(this.attributes[9]);
        }
        if (target != null) {
            // Lines up the attribute offsets [2]/[3] of both actors. With target.posX = 100,
            // target offset 10 and own offset 4, posX becomes 106.
            posX = target.posX + target.attributes[2] - this.attributes[2];
            this.posY = target.posY + target.attributes[3] - this.attributes[3];
        }
        if (action == -1) {
            setZoneAction(0);
        }
        computeBounds();
        Actor battleActor;
        // While the hero is frozen only the bounds are refreshed.
        if ((battleActor = GameCanvas.hero).isFrozen()) {
            return;
        }
        boolean isJustPressed = overlaps(battleActor.bounds, bounds);
        boolean isKeyJustPressed = GameCanvas.anySequenceActive();
        boolean isAlive = locksHero();
        if (action != 1 && isJustPressed && isAlive) {
            lockCommands(Integer.MAX_VALUE);
        }
        // lastZoneKind holds the kind of the actor the hero last stood on; stepping off it drops
        // the marker sprite.
        if (lastZoneKind == kind && !isJustPressed) {
            removeMarker();
        }
        switch (action) {
            case 0:
                if (isJustPressed) {
                    lastZoneKind = kind;
                    if (!isAlive) {
                        unlockCommands(131108);
                    }
                    Actor hero = battleActor;
                    Actor self = this;
                    if ((this.attributes[22] & 1024) == 0 || !GameCanvas.anySequenceActive()) {
                        Actor heroRef = hero;
                        Actor selfRef = self;
                        selfRef.stateTimer++;
                        boolean flag = false;
                        short nextAction = -1;

                        int ownFlags = selfRef.attributes[15];
                        // The marker frame is taken from the raw key bits, before they are widened
                        // below.
                        selfRef.showMarker(keyPromptAnimation(ownFlags), heroRef.posX, heroRef.posY);
                        if ((selfRef.attributes[22] & 512) != 0) {
                            selfRef.showMarker(keyPromptAnimation(ownFlags), heroRef.posX, heroRef.posY - 20);
                            // Left edge of a 60-pixel effect centred on the hero in screen space.
                            // Hero bounds 100..140 give (240 - 60) / 2 = 90, minus cameraX.
                            GameCanvas.showMeter((heroRef.bounds[0] + heroRef.bounds[2] - 60) / 2 - GameCanvas.cameraX, heroRef.bounds[1] - GameCanvas.cameraY - 20);
                            ammoCount = 2;
                        }
                        // widen each key bit to its alternate key bits
                        if ((ownFlags & 4) != 0) {
                            ownFlags |= KEY_UP;
                        }
                        if ((ownFlags & 16) != 0) {
                            ownFlags |= KEY_LEFT;
                        }
                        if ((ownFlags & 64) != 0) {
                            ownFlags |= KEY_RIGHT;
                        }
                        if ((ownFlags & 256) != 0) {
                            ownFlags |= KEY_DOWN;
                        }
                        if ((ownFlags & 32) != 0) {
                            ownFlags |= KEY_FIRE;
                        }
                        // These run after the bit-4 check, so the bit 4 they set is not widened
                        // again. The pair it adds is already included here.
                        if ((ownFlags & 2) != 0) {
                            ownFlags |= KEY_UP;
                        }
                        if ((ownFlags & 8) != 0) {
                            ownFlags |= KEY_UP;
                        }
                        short attrFlags = selfRef.attributes[22];
                        short fxCode;
                        if ((fxCode = selfRef.attributes[25]) != 0) {
                            heroRef.onEvent(12, fxCode, 0, null);
                        }
                        if ((ownFlags & 1) != 0) {
                            unlockCommands(8192);
                        }
                        // Hold mode: currentHealth 0 means not started. Each matching press restarts
                        // the wait, and more than 12 ticks without one selects attributes[17].
                        if ((attrFlags & 16) != 0) {
                            if (selfRef.currentHealth == 0) {
                                selfRef.currentHealth = GameCanvas.frameCount;
                            }
                            if (GameCanvas.isKeyJustPressed(ownFlags)) {
                                selfRef.currentHealth = GameCanvas.frameCount;
                                GameCanvas.clearKeys();
                            } else if (GameCanvas.frameCount - selfRef.currentHealth > 12) {
                                nextAction = selfRef.attributes[17];
                                flag = true;
                                GameCanvas.clearKeys();
                            }
                        } else if ((attrFlags & 256) != 0) {
                            boolean combo;
                            // Combo mode: an attributes[10] of 0 means a count of 5.
                            if (selfRef.attributes[10] == 0) {
                                combo = mashButton(ownFlags, 5);
                            } else {
                                combo = mashButton(ownFlags, selfRef.attributes[10]);
                            }
                            if (combo) {
                                mashCounter = 0;
                                nextAction = selfRef.attributes[17];
                                flag = true;
                            }
                            // A non-matching key press resets the combo, but only while
                            // GameCanvas.lastKey is at most 512.
                            if (GameCanvas.anyKeyJustPressed() && GameCanvas.lastKey <= 512 && !GameCanvas.isKeyJustPressed(ownFlags)) {
                                mashCounter = 0;
                            }
                            // Timer shown is mashCounter * 60 / 40, e.g. mashCounter 20 shows 30. -1 is
                            // passed once the combo completes.
                            GameCanvas.setMeterFill(mashCounter * 60 / 40);
                            if (flag) {
                                GameCanvas.setMeterFill(-1);
                            }
                        } else {
                            short cooldownLimit = selfRef.attributes[11];
                            int reserveLimit = 0;
                            boolean wantPrimary = false;
                            boolean unlimited = selfRef.attributes[23] <= 0;
                            // stateTimer counts the updates while the hero overlaps. Past a
                            // positive attributes[11], or on a wrong key, the alternate action
                            // attributes[23] is taken.
                            if (cooldownLimit <= 0 || selfRef.stateTimer <= cooldownLimit) {
                                if (GameCanvas.anyKeyJustPressed()) {
                                    if (GameCanvas.isKeyJustPressed(ownFlags)) {
                                        wantPrimary = true;
                                    } else {
                                        reserveLimit = 1;
                                    }
                                }
                            } else {
                                reserveLimit = 1;
                            }
                            // An alternate action of 0 or less disables the alternate path.
                            if (unlimited) {
                                reserveLimit = 0;
                            }
                            if ((flag = wantPrimary || reserveLimit != 0)) {
                                // An action of -1 revives the hero instead of starting a sequence.
                                if ((nextAction = selfRef.attributes[reserveLimit != 0 ? 23 : 17]) == -1) {
                                    heroRef.dead = false;
                                    unlockCommands(Integer.MAX_VALUE);
                                    heroRef.updateByType();
                                }
                                GameCanvas.clearKeys();
                            }
                        }
                        // Checked last, so a weapon trigger overrides any action chosen above. A
                        // weapon mask of 0 fires without a key press.
                        if (selfRef.attributes[18] > 0) {
                            int weaponMask;
                            if (((weaponMask = selfRef.attributes[16]) & 4) != 0) {
                                weaponMask |= KEY_UP;
                            }
                            if ((weaponMask & 16) != 0) {
                                weaponMask |= KEY_LEFT;
                            }
                            if ((weaponMask & 64) != 0) {
                                weaponMask |= KEY_RIGHT;
                            }
                            if ((weaponMask & 256) != 0) {
                                weaponMask |= KEY_DOWN;
                            }
                            if ((weaponMask & 32) != 0) {
                                weaponMask |= KEY_FIRE;
                            }
                            if (weaponMask == 0 || GameCanvas.isKeyJustPressed(weaponMask)) {
                                nextAction = selfRef.attributes[18];
                                flag = true;
                                GameCanvas.clearKeys();
                            }
                        }
                        if (flag) {
                            // attackPhase is what startZoneSequence later uses to pick the frame
                            // sequence.
                            selfRef.attackPhase = nextAction;
                        }
                        if (flag) {
                            self.removeMarker();
                            Actor owner = self;
                            actedThisTurn = true;
                            if (owner.target != null) {
                                activeCount = owner.target.posX - owner.attributes[19];
                                actorCount = owner.target.posY - owner.attributes[20];
                            } else {
                                activeCount = owner.posX - owner.attributes[19];
                                actorCount = owner.posY - owner.attributes[20];
                            }
                            // Bit 4 defers: state 2 waits for running frames to end and then calls
                            // startZoneSequence.
                            if ((owner.attributes[22] & 4) != 0 && GameCanvas.anySequenceActive()) {
                                owner.setZoneAction(2);
                                return;
                            } else if ((owner.attributes[22] & 8) != 0) {
                                GameCanvas.finishAllSequences();
                                GameCanvas.endingGame = false;
                                for (int index = 0; index < GameCanvas.actorCount; index++) {
                                    Actor sibling;
                                    if ((sibling = GameCanvas.actors[index]) != null) {
                                        sibling.dead = false;
                                    }
                                }
                            }
                            owner.startZoneSequence();
                        }
                    }
                    return;
                }
                // Bit 1024 actors drop their marker as soon as the hero leaves.
                if ((this.attributes[22] & 1024) != 0) {
                    removeMarker();
                    return;
                }
                break;

            case 1:
                // State 1 waits until no frame sequence is active, then returns to idle.
                if (!isKeyJustPressed) {
                    setZoneAction(0);
                    GameCanvas.stopSequences();
                    return;
                }
                break;
            case 2:
                if (!isKeyJustPressed) {
                    startZoneSequence();
                }
                break;
            default:
                break;
        }
    }

    private void setZoneAction(int action) {
        switch (action) {
            case 1:
                inputLocked = false;
                setSpeedScale(false, 1);
                break;
            default:
                break;
        }
        this.action = action;
    }

    private void startZoneSequence() {
        if (attributes[7] == 99 || attributes[7] == 999) {
            GameCanvas.endingGame = true;
        }
        // Event 8 is only sent when attributes[24] is 0, the flag holds and bit 1024 is clear.
        if (attributes[24] == 0 && locksHero() && (attributes[22] & 1024) == 0) {
            sendEvent(8);
        }
        GameCanvas.startSequence(GameCanvas.findSequence(attackPhase), false, false);
        // With bit 1024 set the action is left unchanged.
        if ((attributes[22] & 1024) == 0) {
            setZoneAction(1);
        }
    }

    final void takeDamage(int amount) {
        // healthBeforeHit keeps the value from before this deduction.
        healthBeforeHit = currentHealth;
        if (GameCanvas.difficulty == 0) {
            int scale = 100;
            int bonusY = GameCanvas.bonus;
            if (state == 0) {
                // On difficulty 0 in state 0, heroDamagePercent holds a percentage. Amount 20 at 50
                // becomes 10, and integer division truncates.
                scale = heroDamagePercent[bonusY];
            }
            amount = amount * scale / 100;
        }
        damageTaken += amount;
        currentHealth -= amount;
    }

    private void showMarker(int animation, int x, int y) {
        // A state-7 marker is reused; attribute 10 is reset to -1 only when its animation actually
        // changes.
        if (marker != null && marker.state == 7) {
            if (marker.state2 != animation) {
                marker.setAnimation(animation);
                if (marker.attributes != null) {
                    marker.setParam(10, (short) -1);
                }
            }
            // Pixel coordinates are shifted into fixed point.
            marker.setPosition(x << 8, y << 8);
        } else {
            int spawnAnimation = animation;
            Actor owner = this;
            if (marker != null) {
                // Any marker not in state 7 is dropped without event 8 before a new one is
                // spawned.
                owner.marker = null;
            }
            owner.spawnChild(7, 7, spawnAnimation, 10000);
            owner.marker = lastSpawned;
            // Cleared so no later caller picks up this child by mistake.
            lastSpawned = null;
            marker.setPosition(x << 8, y << 8);
            GameCanvas.addActor(marker);
        }
        if (marker != null && state == 0) {
            landCount = 3;
        }
    }

    private void removeMarker() {
        if (marker != null) {
            marker.sendEvent(8);
            marker = null;
        }
    }

    private void removeMarkerIf(int animation) {
        if (marker != null && marker.state2 == animation) {
            removeMarker();
            return;
        }
    }

    private boolean heroFacesThis() {
        // Parsed as (hero.posX <= ((bounds[0] + bounds[2]) >> 1) && !facingLeft) || (...), because +
        // binds tighter than >> and >> tighter than <=. True when the hero is left of this actor's
        // centre and not facingLeft, or right of it and facingLeft.
        if (GameCanvas.hero.posX <= bounds[0] + bounds[2] >> 1 && !GameCanvas.hero.facingLeft
                || GameCanvas.hero.posX >= bounds[0] + bounds[2] >> 1 && GameCanvas.hero.facingLeft) {
            return true;
        }
        return false;
    }

    private void updateSlideVelocity(int speed) {
        if (bounds == null) {
            return;
        }
        int offset = 0;
        switch (state) {
            case 100:
                // These states slow down by frame. In state 130 at frame 2, offset is 896, so
                // speed 1024 gives velX 128, or -128 when facingLeft.
                offset = 768 * frame;
                break;
            case 130:
                offset = 448 * frame;
                break;
            case 150:
                offset = 768 * frame;
                break;
            default:
                break;
        }
        if (facingLeft) {
            velX = -speed + offset;
        } else {
            velX = speed - offset;
        }
        checkSurroundings();
        // Probes 21 pixels (one and a half tiles) past each side at mid-height, and one row below
        // the bottom for floor.
        int tileLeft = GameCanvas.getTile((bounds[0] - 21) / 14, (bounds[3] + bounds[1] >> 1) / 14);
        int tileRight = GameCanvas.getTile((bounds[2] + 21) / 14, (bounds[3] + bounds[1] >> 1) / 14);
        int floorLeft = GameCanvas.getTile((bounds[0] - 21) / 14, bounds[3] / 14 + 1);
        int floorRight = GameCanvas.getTile((bounds[2] + 21) / 14, bounds[3] / 14 + 1);
        if (state == 130 && this.children[1] != null) {
            if (posX < this.children[1].posX) {
                // State 130 keeps a 21-pixel gap to children[1], testing the next frame's edge in
                // pixels (velX >> 8).
                if (bounds[2] + (velX >> 8) >= this.children[1].bounds[0] - 21) {
                    velX = 0;
                }
            } else if (bounds[0] + (velX >> 8) <= this.children[1].bounds[2] + 21) {
                velX = 0;
            }
        }
        // Equal left and right clamp values mean no clamp; otherwise stops within one tile (14
        // pixels) of either edge.
        if (heroClampRect != null && heroClampRect[0] != heroClampRect[2]
                && (bounds[0] < heroClampRect[0] + 14 || bounds[2] > heroClampRect[2] - 14)) {
            velX = 0;
        }
        // stop at walls and at ledges without floor
        if (isSolidTile(tileLeft) || isSolidTile(tileRight) || floorLeft == 0 || floorRight == 0) {
            velX = 0;
        }
    }

    private static boolean isSolidTile(int tile) {
        // Tile values 20 and up are solid.
        if (tile >= 20) {
            return true;
        }
        return false;
    }

    private boolean isSurroundedByWater() {
        int below = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 14, (bounds[3] + 1) / 14);
        int left = GameCanvas.getTile((bounds[0] - 1) / 14, (bounds[1] + bounds[3] >> 1) / 14);
        int right = GameCanvas.getTile((bounds[2] + 1) / 14, (bounds[1] + bounds[3] >> 1) / 14);
        int upper = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 14, (bounds[1] - 1) / 14);
        // Only when all four neighbours are tile 9. Otherwise velocity is zeroed as a side effect.
        if (left == 9 && below == 9 && right == 9 && upper == 9) {
            return true;
        }
        velY = 0;
        velX = 0;
        return false;
    }

    private int contactEventCode() {
        int code = 0;
        switch (state) {
            case 130:
            case 150:
                // Only states 130 and 150 with attributes[24] equal to 1 produce a code; 0 means
                // no event is sent.
                if (attributes[24] == 1) {
                    code = 1;
                }
                break;
            default:
                break;
        }
        return code;
    }

    private void sendContactEvent() {
        int code;
        if ((code = contactEventCode()) != 0) {
            GameCanvas.hero.onEvent(12, code, 0, this);
        }
    }

    private void handleHeroContact(boolean checkLanding, boolean checkBlocking) {
        // No contact handling while the hero is in action 1020 or 10.
        if (GameCanvas.hero.action != 1020 && GameCanvas.hero.action != 10) {
            boolean landed = false;
            boolean blocking = false;
            Actor hero;
            TextRenderer animations = (hero = GameCanvas.hero).controller.sheet;
            int[] heroBox = new int[4];
            heroBox[0] = GameCanvas.hero.bounds[0];
            // Hero box is 12 wide and 40 tall. Its bottom follows the animation frame offset
            // unless the hero is hanging.
            heroBox[2] = heroBox[0] + 12;
            if (hero.isHanging()) {
                heroBox[3] = GameCanvas.hero.bounds[3];
            } else {
                heroBox[3] = GameCanvas.hero.bounds[3] + animations.getOffsetY(hero.animator.animId, hero.animator.frame);
            }
            heroBox[1] = heroBox[3] - 40;
            computeBounds();
            if (checkLanding && heroPlatform != this) {
                if (overlapsHorizontally(heroBox, bounds)) {
                    int savedBottom = bounds[3];
                    if (isOneWay()) {
                        // One-way platforms only count their top 15 pixels for landing. The full
                        // bottom is restored at the end of this block.
                        bounds[3] = bounds[1] + 15;
                    }
                    sharedBox[0] = heroBox[0] - 1;
                    sharedBox[1] = heroBox[1];
                    sharedBox[2] = heroBox[2] + 1;
                    sharedBox[3] = heroBox[3];
                    // Lands when the hero's feet are above this bottom, the hero is moving down,
                    // and next frame's feet (velY + accelY in pixels via >> 8) reach the top.
                    // Alternatively it lands when the hero is in action 1 with its feet inside the
                    // platform.
                    if (overlapsHorizontally(heroBox, bounds) && (heroBox[3] < bounds[3] && hero.velY + hero.accelY >= 0
                            && heroBox[3] + (hero.velY + hero.accelY >> 8) >= bounds[1]
                            || hero.action == 1 && heroBox[3] >= bounds[1] && heroBox[3] <= bounds[3])) {
                        // During action 1059 the hero only lands on the last frame of that
                        // animation.
                        if (hero.action != 1059 || hero.animator.frame >= hero.animator.frameCount() - 1) {
                            landed = true;
                        }
                    } else if (hero.action != 1059 && hero.action != 1020 && state != 21 && !isOneWay()
                            && overlapsHorizontally(sharedBox, bounds)
                            && Math.abs(heroBox[1] - (bounds[1] + bounds[3]) / 2) <= 11
                            && (hero.facesLeft() && heroBox[2] > bounds[2] || !hero.facesLeft() && heroBox[0] < bounds[0])) {
                        // hero grabs the edge
                        hero.setAction(1059);
                        // Clears flags 0x1400 and stops the hero, then links it to this edge with
                        // offset 40 or 34 by facing.
                        flags &= ~0x1400;
                        hero.accelX = 0;
                        hero.velX = 0;
                        hero.accelY = 0;
                        hero.velY = 0;
                        grabEdge(this, 50, hero.facesLeft() ? 40 : 34);
                        hangPartner = hero;
                    }
                    bounds[3] = savedBottom;
                }
            } else if (heroPlatform == this && !overlaps(heroBox, bounds)
                    && (!overlapsHorizontally(heroBox, bounds) || heroBox[3] != bounds[1] - 1)) {
                heroPlatform = null;
            }
            if (checkBlocking && !landed && heroPlatform != this && overlaps(heroBox, bounds)
                    && ((bounds[0] + bounds[2]) / 2 - hero.posX) * hero.velX > 0
                    && this != hero.target) {
                blocking = true;
            }
            if (blocking) {
                hero.accelX = 0;
                hero.velX = 0;
            }
            if (landed) {
                if (hero.isHanging() || hero.action == 1034 || hero.action == 1035 || hero.action == 1036) {
                    resetLinks();
                }
                heroPlatform = this;
                if (hero.action == 1005 || hero.action == 1006 || hero.action == 1007 || hero.action == 1041 || hero.action == 8
                        || hero.action == 1030 && hero.animator.isDone() || hero.isHanging() && hero.animator.isDone() || hero.action == 1047) {
                    hero.setAction(0);
                }
                if (hero.isHanging() || hero.action == 0) {
                    if (isOneWay()) {
                        // Parsed as (bounds[1] - 1) << 8, so a one-way platform puts the hero's
                        // feet one pixel above its top, in fixed point.
                        hero.setPosition(hero.fixedX, bounds[1] - 1 << 8);
                    } else {
                        hero.setPosition(hero.fixedX, (bounds[1] + bounds[3]) / 2 << 8);
                    }
                    heroBox[0] = GameCanvas.hero.bounds[0];
                    heroBox[2] = heroBox[0] + 12;
                    heroBox[3] = GameCanvas.hero.bounds[3] + animations.getOffsetY(hero.animator.animId, hero.animator.frame);
                    heroBox[1] = heroBox[3] - 40;
                    if (heroBox[0] >= bounds[2]) {
                        // Pulls the hero back so its box overlaps by one pixel. With bounds[2] =
                        // 100 and heroBox[0] = 103 the hero moves left by 4 pixels, giving
                        // heroBox[0] = 99.
                        hero.setPosition(hero.fixedX - (heroBox[0] - bounds[2] + 1 << 8), hero.fixedY);
                    }
                    if (heroBox[2] <= bounds[0]) {
                        hero.setPosition(hero.fixedX + (bounds[0] - heroBox[2] + 1 << 8), hero.fixedY);
                    }
                }
            }
            return;
        }
    }

    private void updatePlatform() {
        // Flag 0x20 is cleared every update.
        flags &= ~0x20;
        if (children[0] == null) {
            children[0] = GameCanvas.findActor(attributes[10]);
        }
        if (target == null && attributes[7] != 0) {
            Actor linked = GameCanvas.findActor(attributes[7]);
            target = linked;
            if (attributes[8] != 0 && linked != null) {
                // attributes[8] nonzero snaps the platform to the linked entity's height once,
                // when the target is first found.
                setPosition(fixedX, linked.fixedY);
            }
        }
        if (children[1] == null) {
            children[1] = GameCanvas.findActor(attributes[7]);
        }
        // Platforms stop during an ending while frames run.
        if (GameCanvas.anySequenceActive() && GameCanvas.endingGame) {
            this.velY = 0;
            this.velX = 0;
            return;
        }
        if (target != null && isPlatformActive()) {
            followPath(true, false);
        } else if (!isPlatformActive() && children[1] != null && target.target.attributes[12] == 5) {
            int acceleration;
            int speed;
            if ((acceleration = children[1].attributes[13] << 8) != 0) {
                int vx = this.velX;
                int vxSquared = GameCanvas.fixedMul(vx, vx);
                int vy = this.velY;
                // Accelerating mode: new speed is the current speed magnitude plus attributes[13]
                // << 8, capped at attributes[9] << 8.
                if ((speed = GameCanvas.fixedSqrt(vxSquared + GameCanvas.fixedMul(vy, vy)) + acceleration) > children[1].attributes[9] << 8) {
                    speed = children[1].attributes[9] << 8;
                }
            } else if (children[1].attributes[9] < 256) {
                speed = children[1].attributes[9] << 8;
            } else {
                // Large values are read as thousandths of a pixel. For example, 2000 gives (2000
                // << 8) / 1000 = 512, i.e. 2 pixels per frame in fixed point.
                speed = (target.attributes[9] << 8) / 1000;
            }
            // The platform halts when moveToward returns true.
            if (moveToward(children[1].fixedX, children[1].fixedY, speed, speed >> 1, true, true)) {
                this.velY = 0;
                this.velX = 0;
            }
        } else {
            this.velY = 0;
            this.velX = 0;
        }
        computeBounds();
        // While the hero rides this platform, the blocking test is skipped so the platform does
        // not stop its own rider.
        if (heroPlatform == this) {
            handleHeroContact(true, false);
        } else {
            handleHeroContact(true, true);
        }
        Actor hero = GameCanvas.hero;
        if (heroPlatform != this && hangPartner != hero) {
            // Flags 0x2400 are set only while the platform carries no hero.
            flags |= 0x2400;
        } else {
            flags &= ~0x2400;
            // A rider still climbing the edge freezes the platform for this frame, before setPosition runs.
            if (hero.isHanging()) {
                return;
            }
        }
        setPosition(fixedX + this.velX, fixedY + this.velY);
        if (heroPlatform == this || hangPartner == hero) {
            // carry the hero along with the platform's velocity
            Actor rider = hero;
            Actor platform = this;
            // The rider takes the platform's velocity for one motion and collision step, then gets
            // its own velocity back. Only a rider in state 0 is moved.
            int savedVelX = rider.velX;
            int savedVelY = rider.velY;
            rider.velX = platform.velX;
            rider.velY = platform.velY;
            switch (rider.state) {
                case 0:
                    rider.updateMotion();
                    fallStartY = rider.posY;
                    rider.checkSpikesAndClamp();
                    break;
                default:
                    break;
            }
            rider.velX = savedVelX;
            rider.velY = savedVelY;
        }
        // Once the hero has landed, the hang link is no longer needed.
        if (heroPlatform == this) {
            hangPartner = null;
        }
        if (children[0] != null && !GameCanvas.isRemoved(children[0]) && (children[0].flags & 0x20) == 0) {
            // children[0] rides 10 pixels above the platform unless it is hidden or flagged 0x20.
            children[0].posY = posY - 10;
        }
    }

    private boolean isPlatformActive() {
        // Only a state-82 grand-target can stop the platform; then it runs if its attributes[12]
        // is 1 or the hero stands on this platform.
        if (target != null && target.target != null && target.target.state == 82) {
            if (target.target.attributes[12] == 1) {
                return true;
            }
            if (heroPlatform == this) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void updateMarker() {
        computeBounds();
        if (bounds == null) {
            return;
        }
        // targetEntityId is used here as an entity id for the leader.
        if (target == null && targetEntityId != -1) {
            target = GameCanvas.findActor(targetEntityId);
        }
        Actor leader;
        // With no target, the hero is the leader.
        boolean touching = overlaps((leader = target == null ? GameCanvas.hero : target).bounds, bounds);
        if (action == -1) {
            action = 1;
        }
        switch (action) {
            case 0: {
                boolean inContact = touching;
                Actor followed = leader;
                Actor follower = this;
                if (inContact) {
                    if (follower.followsTarget()) {
                        follower.posX = followed.posX;
                        follower.posY = followed.posY;
                        follower.computeBounds();
                    }
                } else {
                    follower.setFollowState(1);
                }
                if (follower.attributes[13] == 1) {
                    switch (follower.state2) {
                        case 0:
                            if (GameCanvas.isKeyJustPressed(1)) {
                                // Facing 0 makes setFollowState(1) also clear the target and send
                                // event 8.
                                follower.facing = 0;
                                follower.setFollowState(1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // attackPhase moves from 0 to 1 so this fires once.
                if (follower.attackPhase == 0 && follower.slowsTimeNearby() && (!inContact || GameCanvas.anyKeyJustPressed())) {
                    follower.attackPhase = 1;
                    setSpeedScale(false, 2);
                }
                break;
            }
            case 1: {
                boolean inContact = touching;
                Actor follower = this;
                if (inContact) {
                    follower.setFollowState(0);
                }
                break;
            }
            default:
                break;
        }
        if (touching) {
            unlockCommands(131108);
            if (followsTarget()) {
                posX = leader.posX;
                posY = leader.posY;
            }
        }
    }

    private boolean followsTarget() {
        // Only facings 1 and 3 copy the leader's position.
        if (facing != 1 && facing != 3) {
            return false;
        }
        return true;
    }

    private void setFollowState(int followState) {
        switch (followState) {
            case 0:
                flags &= ~0x80;
                if (attackPhase == 0 && slowsTimeNearby()) {
                    setSpeedScale(true, 2);
                }
                break;
            case 1:
                flags |= 0x80;
                // Facings 3 and 0 release the target when contact ends.
                if (facing == 3 || facing == 0) {
                    setLinkedObject(null);
                    sendEvent(8);
                }
                break;
            default:
                break;
        }
        action = followState;
    }


    private void saveCheckpoint() {
        Actor battle = GameCanvas.hero;
        int[] hcBounds = new int[4];
        hcBounds[0] = this.bounds[0] >> 8;
        hcBounds[1] = this.bounds[1] >> 8;
        hcBounds[2] = this.bounds[2] >> 8;
        hcBounds[3] = this.bounds[3] >> 8;
        // only actors close to the player are recorded
        if (this.posX <= battle.bounds[0] - 15 ||
                this.posX >= battle.bounds[2] + 15 ||
                this.posY <= battle.bounds[1] - 100 ||
                this.posY >= battle.bounds[3] + 100) {
            return;
        }
        if (battle.currentHealth <= 0 ||
                battle.action == 10 ||
                battle.action == 17) {
            return;
        }
        // Fixed byte layout; a short takes two bytes, writeShort and writeByte keep only the low 16
        // or 8 bits, and stats[2] is stored in thousands, truncated.
        GameCanvas.writeShort(checkpointRecord, 0, kind);
        GameCanvas.writeShort(checkpointRecord, 2, this.posX);
        GameCanvas.writeShort(checkpointRecord, 4, this.posY);
        GameCanvas.writeShort(checkpointRecord, 6, this.layer);
        GameCanvas.writeShort(checkpointRecord, 8, this.attributes[7]);
        GameCanvas.writeShort(checkpointRecord, 10, GameCanvas.hero.heading);
        GameCanvas.writeShort(checkpointRecord, 12, GameCanvas.stats[0]);
        GameCanvas.writeShort(checkpointRecord, 14, GameCanvas.stats[3]);
        GameCanvas.writeShort(checkpointRecord, 24, GameCanvas.stats[2] / 1000);
        GameCanvas.writeByte(checkpointRecord, 26, GameCanvas.bestLevel);
        GameCanvas.writeByte(checkpointRecord, 27, GameCanvas.bestTime);
        GameCanvas.writeShort(checkpointRecord, 29, GameCanvas.gameFinished ? 1 : 0);
        GameCanvas.writeShort(checkpointRecord, 31, checkpointWord31);
        GameCanvas.writeShort(checkpointRecord, 33, checkpointWord33);

        this.sendEvent(8);
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            // Actors with recordSlot -98 are not written.
            if (GameCanvas.actors[index] != null && GameCanvas.actors[index].recordSlot != -98) {
                GameCanvas.writeEntityRecord(GameCanvas.actors[index], GameCanvas.actors[index].recordSlot);
            }
        }
        for (int index = 0; index < 120; index++) {
            // entityData holds 120 records of 19 values; value 18 is the marker.
            if (GameCanvas.removedActors[index] == -99) { GameCanvas.entityData[index * 19 + 18] = -99; }
        }
    }

    private void updatePushable() {
        if (state == 21 && getParam(3) == 1) { return; }
        Actor battle;
        (battle = GameCanvas.hero).computeBounds();
        boolean bLink = battle.facesLeft();
        // Half the sum of both edges is the box centre, so this is the centre-to-centre gap,
        // signed by battle.facesLeft() so only one side gives a positive value.
        int distance = bLink
                ? (battle.bounds[0] + battle.bounds[2] - bounds[0] - bounds[2]) / 2
                : (bounds[0] + bounds[2] - battle.bounds[0] - battle.bounds[2]) / 2;
        // Link reach is 45 plus half this actor's width, e.g. 55 px for a 20-px-wide box, and
        // battle must stand still vertically within 10 px of this actor's height.
        boolean bLinkable = (heroPlatform != this
                && overlapsVertically(battle.bounds, bounds)
                && distance < 45 + (bounds[2] - bounds[0]) / 2
                && distance > 0
                && battle.velY == 0
                && Math.abs(posY - battle.posY) < 10
        );
        if (bLinkable && isStunned()) {
            Actor[] drawOrder = GameCanvas.drawOrder;
            int count = GameCanvas.drawCount;
            for (int index = 0; index < count; index++) {
                Actor sprite;
                // Another unfrozen, active actor of a different kind that overlaps this one toward
                // battle cancels the link.
                if (((sprite = drawOrder[index]).flags & 0x20) == 0
                        && sprite.kind != kind
                        && !sprite.isFrozen()
                        && sprite.isActive()
                        && isVerticallyNear(sprite) &&
                        ((fixedX < battle.fixedX
                                && sprite.bounds[2] > bounds[2]
                                && sprite.bounds[0] < battle.bounds[2])
                                ||
                                (fixedX > battle.fixedX &&
                                        sprite.bounds[0] < bounds[0] &&
                                        sprite.bounds[2] > battle.bounds[0])
                        )
                ) {
                    bLinkable = false;
                    break;
                }
            }
        }
        if (bLinkable) {
            battle.setLinkedObject(this);
            // heroLinkedOnce is raised only on the first link, while hangPartner is still null.
            if (hangPartner == null) { heroLinkedOnce = true; }
        } else if (isHeldByHero()) { // out of reach: the hero lets go of the block and its prompt
            release();
            battle.removeMarkerIf(5);
            battle.removeMarkerIf(33);
        }
        if (state == 150) { handleHeroContact(true, true); } else { handleHeroContact(false, true); }
        if (heroPlatform == this && battle.applyFallDamage()) { return; }
        TextRenderer controller = battle.controller.sheet;
        int[] bounds;
        (bounds = new int[4])[0] = battle.bounds[0];
        bounds[2] = bounds[0] + 12;
        bounds[3] = battle.bounds[3] + controller.getOffsetY(battle.animator.animId, battle.animator.frame);
        bounds[1] = bounds[3] - 40;
        // heroPlatform stays while the probe overlaps this actor, or overlaps it horizontally and
        // rests exactly one pixel above its top edge.
        if (heroPlatform == this && (!overlaps(bounds, this.bounds) && (!overlapsHorizontally(bounds, this.bounds) || bounds[3] != this.bounds[1] - 1))) {
            heroPlatform = null;
        }

        if ((battle.action == 1017 || battle.action == 1018 || battle.action == 1019)
                && battle.target != null && battle.target.kind == kind) {
            velX = battle.velX;
            if (stopAtWallOrLedge(this)) { accelX = 0; }
        } else {
            // Friction: speeds under 320 (1.25 px per tick) stop at once, faster ones lose 320 per
            // tick, e.g. 640 -> 320 -> 0.
            if (Math.abs(velX) < 320) {
                accelX = velX = 0;
            } else if (velX > 0) {
                accelX = -320;
            } else if (velX < 0) {
                accelX = 320;
            }
            if (stopAtWallOrLedge(this)) { accelX = 0; }
        }
        // Tile values of 0 or less are empty; with no floor under the bottom centre, a resting
        // actor starts falling at 256, one pixel per tick.
        if (GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 14, (this.bounds[3] + 1) / 14) <= 0 && velY == 0) { velY = 256; }
        if (velY != 0) {
            if (GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 14, (this.bounds[3] + 1) / 14) >= 8) {
                int x = (this.bounds[0] + this.bounds[2] >> 1) / 14;
                int y;
                // climb out of the solid tiles the actor sank into
                for (y = (this.bounds[3] + 1) / 14; GameCanvas.getTile(x, y - 1) >= 8 && y >= 0; y--) { }
                setActionAndAnimation(this.action, this.state2);
                computeBounds();
                // The << 8 binds looser than + and -, so the whole pixel sum is shifted into fixed
                // point; the bottom edge lands on y*14 - 1, e.g. row 5 gives pixel 69, just above
                // the solid tile.
                setPosition(fixedX, posY - this.bounds[3] + (y * 14 - 1) << 8);
                accelY = velY = 0;
            }
        }
        velX += accelX;
        velY += accelY;
        // 3584 is 14 << 8, one 14-pixel tile per tick, so a fall can never skip a whole tile row
        // between two ground checks.
        if (velY > 3584) { velY = 3584; }
        this.setPosition(this.fixedX + velX, this.fixedY + velY);
        if (heroLinkedOnce && battle.target == this) {
            // Locals shadow the fields and hold battle's position, not this actor's.
            int posX = battle.posX;
            int posY = battle.posY;
            if ((battle.action == 0 || battle.action == 1) &&
                    battle.canReach(this)) {
                battle.showMarker(5, posX, posY);
            } else if (battle.action == 1017) {
                if (state == 21 && getParam(5) == 1)
                { battle.showMarker(5, posX, posY); } else
                { battle.showMarker(33, posX, posY); }
            }
        }
    }

    /**
     * Needs altBounds already built by computeBounds. Returns true and zeroes velX on a wall 7 px
     * above the feet, or, when param 4 is set, on an empty tile 7 px below the destination edge.
     */
    private static boolean stopAtWallOrLedge(Actor actor) {
        if (actor.velX == 0) { return false; }
        int x = 0;
        int[] bounds = actor.altBounds;
        int x2 = 0;
        if (actor.velX < 0) {
            x = bounds[0] - 1;
            // >> 8 rounds toward negative infinity, so small leftward speeds still probe at least
            // one pixel ahead.
            x2 = bounds[0] + (actor.velX >> 8);
        } else if (actor.velX > 0) {
            x = bounds[2] + 1;
            x2 = bounds[2] + (actor.velX >> 8);
        }
        int y = bounds[3] - 7;
        if (GameCanvas.getTile(x / 14, y / 14) >= 8) {
            actor.velX = 0;
            return true;
        }
        if (actor.getParam(4) != 0 && GameCanvas.getTile(x2 / 14, (bounds[3] + 7) / 14) <= 0) {
            actor.velX = 0;
            return true;
        }
        return false;
    }

    private void updateAreaTrigger() {
        if ((this.flags & 0x20) != 0) { return; }
        Actor battle;
        if ((battle = GameCanvas.hero).isFrozen()) { return; }
        boolean contains = !heroClampEnabled && GameCanvas.pointInRect(battle.posX, battle.posY, this.bounds);
        // attributes[11] picks the trigger; in debug mode the point-in-box triggers never fire.
        switch (this.attributes[11]) {
            case 0:
                if (contains) { this.applyCameraClamp(); }
                break;
            case 1:
                short target;
                // attributes[15] of -1 makes the camera lock unconditional; otherwise that entity
                // must exist.
                if (overlaps(battle.bounds, this.bounds) && ((target = this.attributes[15]) == -1 || GameCanvas.findActor(target) != null)
                ) {
                    // lock the camera relative to the player
                    GameCanvas.cameraLock[0] = battle.posX + this.attributes[13];
                    GameCanvas.cameraLock[GameCanvas.LOCK_Y] = battle.posY + this.attributes[14];
                }
                break;
            case 3:
                if (contains) {
                    this.applyCameraClamp();
                    this.applyHeroClamp();
                }
                break;
            case 6:
                if (contains) { this.applyHeroClamp(); }
                break;
        }
    }

    private void applyCameraClamp() { GameCanvas.setBounds(true, this.bounds, this.attributes[12]); }

    private void applyHeroClamp() { setHeroClamp(true, this.bounds, this.attributes[12]); }

    public final int[] computeBounds() {
        if (this.state == 0) {
            if (this.bounds == null) {
                this.bounds = new int[4];
                this.altBounds = new int[4];
                this.prevBounds = new int[4];
            }
            switch (this.state) {
                case 0: {
                    this.bounds[0] = this.bounds[2] = this.posX;
                    this.bounds[1] = this.bounds[3] = this.posY;
                    int delta_y = 40;
                    if (this.action == 1011 || this.action == 1030) {
                        delta_y = 20;
                    }
                    this.bounds[0] -= 6;
                    this.bounds[2] += 6;
                    this.bounds[1] -= delta_y;
                    this.animatorBounds(this.altBounds);
                    break;
                }
                default:
                    break;
            }
            return this.bounds;
        }
        // These states keep their stored bounds unchanged, which is null if none were ever built.
        if ((this.state == 4 && this.state2 != 20 && this.state2 != 21)
                || this.state == 2
                || this.state == 32
                || this.state == 109
                || (this.state == 103 && this.attributes == null)) {
            return this.bounds;
        }
        if (this.state == 7) { return this.bounds; }
        if (this.bounds == null) {
            this.bounds = new int[4];
            this.prevBounds = new int[4];
            this.altBounds = new int[4];
        }
        if (this.state == 151) {
            this.animatorBounds(this.altBounds);
            // bounds now aliases altBounds, so any later write to one changes the other.
            this.bounds = this.altBounds;
            return this.bounds;
        }
        // Layer argument 0 fills bounds, 1 prevBounds and -1 altBounds; frameTicks >= 0
        // selects the layered lookup.
        if (this.controller != null) {
            if (this.frameTicks >= 0) {
                this.controller.getCollisionBox(this.bounds, this.state2, this.frame, 0, this.flags);
            } else if (this.state2 >= 0) {
                this.controller.sheet.getBounds(this.bounds, this.state2, this.flags);
            } else if (this.frame >= 0) {
                this.controller.fetchFrameBounds(this.bounds, this.frame, 0, this.flags);
            }
            if (this.frameTicks >= 0) {
                this.controller.getCollisionBox(this.prevBounds, this.state2, this.frame, 1, this.flags);
            } else {
                this.controller.fetchFrameBounds(this.prevBounds, this.state2, 1, this.flags);
            }
            if (this.frameTicks >= 0) {
                this.controller.getCollisionBox(this.altBounds, this.state2, this.frame, -1, this.flags);
            } else {
                this.controller.fetchFrameBounds(this.altBounds, this.state2, -1, this.flags);
            }
        }
        switch (this.state) {
            case 81:
                // Relies on children already allocated; altBounds is shifted by the target offset,
                // then grown to include children[0]'s position.
                if (this.action == 0 && this.attributes[8] != 0) {
                    if (this.target == null) { this.target = GameCanvas.findActor(this.attributes[7]); }
                    if (this.target != null) {
                        this.altBounds[0] += this.target.posX - this.posX;
                        this.altBounds[1] += this.target.posY - this.posY;
                        this.altBounds[2] += this.target.posX - this.posX;
                        this.altBounds[3] += this.target.posY - this.posY;
                    }
                }
                if (this.children[0] == null) { this.children[0] = GameCanvas.findActor(this.attributes[9]); }
                if (this.children[0] != null) {
                    this.altBounds[0] = Math.min(this.children[0].posX - this.posX, this.altBounds[0]);
                    this.altBounds[1] = Math.min(this.children[0].posY - this.posY, this.altBounds[1]);
                    this.altBounds[2] = Math.max(this.children[0].posX - this.posX, this.altBounds[2]);
                    this.altBounds[3] = Math.max(this.children[0].posY - this.posY, this.altBounds[3]);
                }
                break;
            case 103:
                if (this.action != 0) {
                    // 268435455 is 2^28 - 1, so the box covers any position and adding posX later
                    // stays far from int overflow; isInView then always finds it on screen.
                    this.altBounds[3] = 268435455;
                    this.altBounds[2] = 268435455;
                    this.altBounds[1] = -268435455;
                    this.altBounds[0] = -268435455;
                }
                break;
            case 113:
                this.altBounds[0] = this.bounds[0] = this.posX;
                this.altBounds[1] = this.bounds[1] = this.posY;
                this.altBounds[2] = this.bounds[2] = this.posX + this.attributes[12];
                this.altBounds[3] = this.bounds[3] = this.posY + this.attributes[13];
                return this.bounds;
            default:
                break;
        }
        // Sprite bounds are relative to the actor until here; states 0 and 113 return earlier
        // because their boxes are already absolute.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        // While active, the sprite box is replaced by a fixed one: 50 by 50 for state 100,
        // otherwise 18 by 35; flag 2 places it below posY instead of above.
        if (this.isActive() && this.currentHealth > 0 && !this.isInTransition())
        {
            if (this.state == 100) {
                this.bounds[0] = this.posX - 25;
                this.bounds[2] = this.posX + 25;
                if ((flags & 2) != 0) {
                    this.bounds[1] = this.posY;
                    this.bounds[3] = this.posY + 50;
                } else {
                    this.bounds[1] = this.posY - 50;
                    this.bounds[3] = this.posY;
                }
            } else {
                this.bounds[0] = this.posX - 9;
                this.bounds[2] = this.posX + 9;
                if ((flags & 2) != 0) {
                    this.bounds[1] = this.posY;
                    this.bounds[3] = this.posY + 35;
                } else {
                    this.bounds[1] = this.posY - 35;
                    this.bounds[3] = this.posY;
                }
            }
        } else if (this.isInTransition()) {
            // In transition, a 9 x 40 box sits 2 px ahead of the side the actor faces.
            if (!this.facingLeft) {
                this.bounds[0] = this.posX + 2;
                this.bounds[2] = this.bounds[0] + 9;
            } else {
                this.bounds[2] = this.posX - 2;
                this.bounds[0] = this.bounds[2] - 9;
            }
            if ((flags & 2) != 0) {
                this.bounds[3] = this.posY - -40;
                this.bounds[1] = this.bounds[3] - 40;
            } else {
                this.bounds[1] = this.posY - 40;
                this.bounds[3] = this.bounds[1] + 40;
            }
        }
        this.prevBounds[0] += this.posX;
        this.prevBounds[1] += this.posY;
        this.prevBounds[2] += this.posX;
        this.prevBounds[3] += this.posY;
        this.altBounds[0] += this.posX;
        this.altBounds[1] += this.posY;
        this.altBounds[2] += this.posX;
        this.altBounds[3] += this.posY;
        return this.bounds;
    }

    private boolean checkSurroundings() {
        boolean bSur = false;
        for (int t = -1; t <= 1; t++) { GameCanvas.getTile(this.posX / 14, this.posY / 14 + t); }
        return bSur;
    }

    /**
     * Edges are inclusive, so touching boxes overlap; a null or short array makes the result
     * false.
     */
    private static boolean overlaps(int[] a, int[] b) {
        try {
            if (a[0] > b[2]) { return false; }
            if (a[2] < b[0]) { return false; }
            if (a[1] > b[3]) { return false; }
            if (a[3] < b[1]) { return false; }
            // a zero-size rectangle never overlaps
            if (a[0] == a[2] && a[1] == a[3])
            { return false; }
            if (b[0] == b[2] && b[1] == b[3]) { return false; }
        } catch (Exception aex) { return false; }

        return true;
    }

    private static boolean overlapsHorizontally(int[] a, int[] b) {
        if (a == null || b == null) { return false; }
        try {
            if (a[0] > b[2]) { return false; }
            if (a[2] < b[0]) { return false; }
            return true;
        } catch (Exception aex) { return false; }
    }

    private static boolean overlapsVertically(int[] a, int[] b) {
        if (a == null || b == null) { return false; }
        try {
            if (a[1] > b[3]) { return false; }
            if (a[3] < b[1]) { return false; }
            return true;
        } catch (Exception aex) { return false; }
    }

    /**
     * With no path the shared defaultBounds is returned; a null argument writes into the shared
     * sharedBox, so callers must not keep either across calls.
     */
    private int[] animatorBounds(int[] a) {
        if (this.animator == null) {
            return defaultBounds;
        }
        if (a == null) {
            a = sharedBox;
        }
        // animId -1 returns the array untouched, without the position added.
        if (this.animator.animId == -1) {
            return a;
        }
        this.animator.sheet.getBounds(a, this.animator.animId, this.animator.frame, this.animator.flags);
        a[0] += this.posX;
        a[1] += this.posY;
        a[2] += this.posX;
        a[3] += this.posY;
        return a;
    }

    private void getAttackBox(int[] bounds) {
        if (!this.isGrounded()) { return; }
        Effect effect = this.animator;
        int flipX = 1;
        switch (action) {
            default:
                break;
            case 1078:
                effect = spriteTable[2];
                flipX = 0;
                break;
        }
        if (effect.animId >= 0 && effect.frame >= 0) {
            effect.sheet.getRect(effect.animId, effect.frame, flipX, bounds, effect.flags, true);
        }
        // Entries 2 and 3 are treated as width and height and turned into right and bottom, e.g. x
        // 10, width 20 at posX 100 gives 110..130.
        bounds[0] += this.posX;
        bounds[1] += this.posY;
        bounds[2] += bounds[0];
        bounds[3] += bounds[1];
    }

    /**
     * Manhattan distance in cells from the camera slot point, stored in health; integer division
     * truncates, e.g. 48 px with 16-px cells is 3, and zero cell sizes throw ArithmeticException.
     */
    final void updateDistance() {
        int dx = Math.abs(posX - (GameCanvas.cameraX + DisplayConstants.halfScreenWidth)) / cellWidth;
        int dy = Math.abs(posY - (GameCanvas.cameraY + DisplayConstants.halfScreenHeight)) / cellHeight;
        this.health = dx + dy;
    }

    public final boolean isInView() {
        if (GameCanvas.allInView) { return true; }
        boolean nonsensitive = false;
        switch (state) {
            default:
                break;
            case 2:
                if (state2 == 15) { nonsensitive = true; }
                break;
            case 4:
                if (state2 == 33 || state2 == 34) { nonsensitive = true; }
                break;
            case 81:
            case 103:
            case 113:
                nonsensitive = true;
                break;
        }
        // Actors more than viewRange cells away are out of view unless their state is listed
        // above.
        if (this.health > viewRange && !nonsensitive) { return false; }

        if (this.state == 7) {
            if (this.bounds == null) { return true; }
            return overlaps((this.target != null) ? this.target.bounds : GameCanvas.hero.bounds, this.bounds);
        }
        boolean intersects;
        // A listed state found on screen resets its distance so the next check passes at once.
        if ((intersects = overlaps(GameCanvas.cameraRect, this.altBounds)) && nonsensitive) { this.health = 0; }
        return intersects;
    }

    private void updateTrap() {
        boolean child = false;
        short target;
        if ((target = this.attributes[7]) != -1) {
            if (this.children[0] == null) { this.children[0] = GameCanvas.findActor(target); }
            if (this.children[0] != null) { child = this.children[0].state2 == this.attributes[8]; }
        }
        if (this.isInView()) {
            // playSound(-1) fires only the first time the actor comes into view.
            if (!this.boolFlags[0]) { GameCanvas.playSound(-1); }
            this.boolFlags[0] = true;
        }
        // state2 0-3 and 4-7 are parallel sets; (state2 / 4 << 2) + n keeps the set and picks
        // phase n, e.g. 5 -> 4 + 3 = 7. The cycle runs 0 -> 1 -> 3 -> 2 -> 0; 8 ends in 10, which
        // has no exit.
        switch (this.state2) {
            case 0:
            case 4:
                if (!child && this.children[0] != null) {
                    this.setAnimation((this.state2 / 4 << 2) + 1);
                    return;
                }
                // Collision only acts with no linked child and no timer (attributes[9] == -1); set
                // 0 goes to 8, set 4 to 5.
                if (this.strikeHeroOnContact() && this.children[0] == null && this.attributes[9] == -1) {
                    if (this.state2 == 0) {
                        GameCanvas.playSound(-1);
                        this.setAnimation(8);
                    } else { this.setAnimation(5); }
                    return;
                }
                if (this.attributes[9] != -1) {
                    // stateTimer grows by effectParam each call and restarts at 0 once it exceeds
                    // the limit.
                    if (this.stateTimer > this.attributes[9]) {
                        this.stateTimer = 0;
                        this.setAnimation((this.state2 / 4 << 2) + 1);
                    }
                    this.stateTimer += GameCanvas.effectParam;
                    return;
                }
                break;
            case 1:
            case 5:
                this.strikeHeroOnContact();
                if (this.finishFrame()) {
                    this.setAnimation((this.state2 / 4 << 2) + 3);
                    return;
                }
                break;
            case 2:
            case 6:
                if (this.finishFrame()) { this.setAnimation(this.state2 / 4 << 2); }
                break;
            case 3:
            case 7:
                if (child && this.children[0] != null) {
                    this.setAnimation((this.state2 / 4 << 2) + 2);
                    return;
                }
                if (this.attributes[10] != -1) {
                    if (this.stateTimer > this.attributes[10]) {
                        this.stateTimer = 0;
                        this.setAnimation((this.state2 / 4 << 2) + 2);
                    }
                    this.stateTimer += GameCanvas.effectParam;
                    return;
                }
                break;
            case 8:
                if (this.finishFrame()) { this.setAnimation(10); }
                break;
            case 10:
                break;
        }
    }

    private boolean strikeHeroOnContact() {
        // Bounds are recomputed first so prevBounds, layer 1, matches the current frame.
        this.computeBounds();
        boolean collides = false;
        Actor battle = GameCanvas.hero;
        if (overlaps(this.prevBounds, battle.bounds)) {
            battle.onEvent(4, 0, 0, this);
            collides = true;
        }
        Actor[] drawOrder = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        for (int index = 0; index < count; index++) {
            if (drawOrder[index] == null) { continue; }
            Actor other = drawOrder[index];
            int[] ownBounds = this.prevBounds;
            int[] otherBounds = other.bounds;
        }
        return collides;
    }

    private void startAction(int actionIndex) {
        this.startTick = GameCanvas.frameCount;
        this.action = actionIndex;
    }

    /**
     * An animation of -1 keeps the current one.
     */
    private void setActionAndAnimation(int actionIndex, int animation) {
        this.action = actionIndex;
        if (animation != -1) { this.setAnimation(animation); }
    }

    private boolean isClear() {
        return (this.actionRow == -1 || this.actionTableValue(4) == -1);
    }

    private int actionTableValue(int frameIndex) {
        int profile = this.actionRow;
        int index = frameIndex;
        // A negative actionRow yields -1, which isClear treats as clear.
        if (profile < 0) { return -1; }
        return this.actionTable[profile][index];
    }

   final void setAction(int actionId) {
      pendingAction = -1;
      int next = actionId;
      Actor self = this;
      // previousAction records the previous action only on a real change. Setting the same action
      // again still restarts it: startTick is reset and the hooks rerun.
      if (this.action != next) {
         self.runHook(4);
         self.previousAction = self.action;  // previousAction = previous action
      }

      if (self.pendingAction != -1) {
         next = self.pendingAction;
      }

      self.action = next;
      self.runHook(0);
      int act = self.action;
      Actor self1 = self;

      int i;
      label132: {
         // Linear search: find index i in actionTable where [i][0] == act; default -1
         if (self.actionTable != null) {
            for (i = 0; i < self1.actionTable.length; i++) {
               if (self1.actionTable[i][0] == act) {
                  break label132;
               }
            }
         }

         i = -1;
      }

      self.actionRow = i;  // -1 if action not found in actionTable
      if (self.actionRow != -1) {
         int v;
         // -32768 marks "no value". In that case moveSpeed keeps whatever it held before.
         if ((v = self.actionTableValue(3)) != -32768) {
            self.moveSpeed = v << 8;
         }
      } else {
         self.moveSpeed = 0;
      }

      // Set between hooks 0 and 1, so the start hook already sees the new start tick.
      self.startTick = GameCanvas.frameCount;
      self.runHook(1);
      if (actionRow != -1) {
         int direction = isClear() ? -1 : 1;
         int delta = actionTableValue(1);
         // 16384 marks "no move" for the frame entry.
         if (delta != 16384) {
            playAnimation(delta, direction, true);
         }
      }

      // Action -2 sends event 8 instead of recomputing the collision box.
      if (action == -2) {
         sendEvent(8);
      } else {
         computeBounds();
      }

      runHook(5);
   }

   // 0: action set, 1: action started, 4: action left, 5: action set up
   private void runHook(int hookState) {
      switch (hookState) {
      case 0:
         return;
      case 1:
         if (state == 0) {
            int moveKind;
            switch (action) {
            case 1049:
               moveKind = 4;
               break;
            default:
               moveKind = 2;
               break;
            }
            // Every action except 1049 resyncs heading with the facing direction.
            if (moveKind == 2) {
               heading = facesLeft() ? 180 : 0;
            }
            // Gravity and zero horizontal acceleration are the defaults. The cases below only
            // override them.
            accelY = 1152;
            accelX = 0;
            stateTimer = 0;
            switch (action) {
            case 1004:
            case 1020:
            case 1044:
            case 1048:
            case 1050:
            case 1051:
            case 1082:
               // Falls through on purpose: these actions also stop moving.
               accelY = 0;
            case 0:
            case 1011:
            case 1027:
            case 1036:
            case 1078:
               clearMotion();
               break;
            case 1049:
               // Falls through to computeVelocity with gravity off.
               accelY = 0;
            case 1:
            case 2:
            case 1026:
            case 1030:
            case 1034:
            case 1035:
               computeVelocity();
               break;
            case 3:
               clearMotion();
               heading = GameCanvas.normalizeAngle(heading + 180);
               break;
            case 8:
               clearMotion();
               break;
            case 10:
               marker = null;
               accelY = 0;
               clearMotion();
               GameCanvas.setSound(23);
               GameCanvas.updateSound();
               break;
            case 1003:
            case 1005:
            case 1052:
               velX = GameCanvas.projectX(0, heading, moveSpeed) * 38 / 100;
               if (action == 1003) {
                  velX = 0;
               }
               velY = -moveSpeed;
               break;
            case 1009:
               clearMotion();
               break;
            case 1038:
            case 1042:
               accelY = 0;
               velX = 0;
               velY = -moveSpeed;
               break;
            case 1039:
            case 1040:
               clearMotion();
               accelY = 0;
               break;
            case 1041:
               velY = moveSpeed;
               accelY = 0;
               velX = 0;
               break;
            case 1045:
               velX = 0;
               accelY = 0;
               // Only a negative vertical velocity is cleared. A positive one is kept.
               if (velY < 0) {
                  velY = 0;
               }
               break;
            case 1046:
            case 1047:
               clearMotion();
               accelY = 0;
               break;
            case 1059:
            case 1094:
            case 1096:
               clearMotion();
               break;
            case 1060:
               velX = 0;
               break;
            case 1062:
            case 1063:
            case 1066:
               // Falls through so these actions also start walking, like 1065.
               attackPhase = 0;
            case 1065:
               computeVelocity();
               break;
            case 1095:
               // 5632 is 22 pixels per frame.
               velX = facesLeft() ? -5632 : 5632;
               break;
            case 1110:
               if (facesLeft()) {
                  // Moves opposite to facing at 10 pixels per frame (2560).
                  velX = 2560;
               } else {
                  velX = -2560;
               }
               velY = 0;
               break;
            case 1112:
               clearMotion();
               if (hangPartner != null) {
                  faceToward(hangPartner);
                  // Places this actor 32 pixels (8192) from the partner, on the side it was
                  // already on.
                  if (hangPartner.fixedX > fixedX) {
                     setPosition(hangPartner.fixedX - 8192, fixedY);
                     break;
                  }
                  setPosition(hangPartner.fixedX + 8192, fixedY);
               }
               break;
            default:
               break;
            }

            // Sound for the new action
            short sound = -1;
            if (!isSlowMotion()) {
               short[][] table = ActionSounds.table;
               short[] entry = null;
               // The first entry for the action wins. Without an entry the sound is -1.
               for (int idx = 0; idx < table.length; idx++) {
                  if (table[idx][0] == action) {
                     entry = table[idx];
                     break;
                  }
               }
               sound = entry == null ? -1 : entry[1];
               if (action == 1034 && previousAction == 1025) {
                  sound = 29;
               }
            } else if (!GameCanvas.inDemo && (action == 1062 || action == 1063 || action == 1065 || action == 1082)) {
               sound = 25;
            } else if (action == 1078) {
               sound = 20;
            } else if (action == 1005) {
               sound = 15;
            }
            // Called even with -1, so the previous sound request is always replaced.
            GameCanvas.setSound(sound);
            switch (action) {
            case 0:
            case 1048:
               unlockCommands(210980);
               return;
            default:
               return;
            }
         }
         return;
      case 4:
         if (state == 0) {
            switch (action) {
            case 1094:
               if (target != null && target.isHeldByHero() && !target.isComboVictim()) {
                  target.release();
               }
               return;
            case 1110:
               velY = 0;
               velX = 0;
               return;
            default:
               return;
            }
         }
         return;
      case 5:
         if (state == 0) {
            switch (action) {
            case 1005:
               if (previousAction == 1044) {
                  setGlobalTick(145);
               }
               return;
            case 1026:
               return;
            case 1064: {
               // Pick a new random choice that differs from the previous one
               int previous = strikeVariant;
               // Loops until the pick differs from the previous one. Pick 1 is refused by
               // resetting it to the previous value when the interactor's attributes[24] is 1 or
               // 2. strikeVariant is shared by all actors.
               do {
                  if ((strikeVariant = GameCanvas.randomRange(0, 4)) == 1 && interactor != null
                        && (interactor.attributes[24] == 1 || interactor.attributes[24] == 2)) {
                     strikeVariant = previous;
                  }
               } while (previous == strikeVariant);
               playStrikeAnimation();
               return;
            }
            case 1065:
               playStrikeAnimation();
               return;
            default:
               return;
            }
         }
         return;
      default:
         break;
      }
   }

   private void setPositionRaw(int newFixedX, int newFixedY) {
      // Write both fixed-point fixedX/Y and the derived integer posX/posY
      this.fixedX = newFixedX;
      this.fixedY = newFixedY;
      // Arithmetic shift rounds down, so fixedX = -1 gives posX = -1, not 0.
      this.posX = this.fixedX >> 8;
      this.posY = this.fixedY >> 8;
   }

   private void snapHeroToEdge(int tx, int kBox) {
      // Snaps the player against this actor's box.
      // Bits of tx choose the edge of this box:
      //   0x02 = left edge, 0x08 = right edge, 0x04 = horizontal center
      //   0x10 = top edge, 0x40 = bottom edge, 0x20 = vertical center
      // Bits of kBox choose which edge of the player's box is aligned (0x02/0x08, 0x10/0x40).
      Actor aggro = GameCanvas.hero;
      int kCenter = (bounds[0] + bounds[2]) / 2;
      int vCenter = (bounds[1] + bounds[3]) / 2;
      boolean usedMinX = false;
      boolean usedMaxZ = false;
      if ((tx & 2) != 0) {
         kCenter = bounds[0];
         usedMinX = true;
      } else if ((tx & 8) != 0) {
         kCenter = bounds[2];
         usedMinX = true;
      } else if ((tx & 4) != 0) {
         kCenter = (bounds[0] + bounds[2]) / 2;
         usedMinX = true;
      }

      if ((tx & 0x10) != 0) {
         vCenter = bounds[1];
         usedMaxZ = true;
      } else if ((tx & 0x40) != 0) {
         vCenter = bounds[3];
         usedMaxZ = true;
      } else if ((tx & 0x20) != 0) {
         vCenter = (bounds[1] + bounds[3]) / 2;
         usedMaxZ = true;
      }

      int A = 0;
      int suppressZ = 0;
      // The player's box is refreshed first, so the offsets reflect its current frame and not the
      // last computed one.
      aggro.computeBounds();
      if ((kBox & 2) != 0) {
         // A is the distance from the player's origin to its chosen edge. With its left edge at
         // posX - 10, A = 10, and a target edge at 100 puts posX at 110.
         A = aggro.posX - aggro.bounds[0];
      } else if ((kBox & 8) != 0) {
         A = aggro.posX - aggro.bounds[2];
      }

      if ((kBox & 0x10) != 0) {
         suppressZ = aggro.posY - aggro.bounds[1];
      } else if ((kBox & 0x40) != 0) {
         suppressZ = aggro.posY - aggro.bounds[3];
      }

      if (usedMinX) {
         // The shift binds after the addition, so this is (kCenter + A) << 8. The player's chosen
         // edge lands on the chosen edge of this box.
         aggro.setPosition(kCenter + A << 8, aggro.posY << 8);
         aggro.velX = 0;
         aggro.accelX = 0;
      }

      if (usedMaxZ) {
         // Vertical counterpart of the snap above. It keeps the X just written and stops vertical
         // motion so gravity does not pull the player off the edge.
         aggro.setPosition(aggro.posX << 8, vCenter + suppressZ << 8);
         aggro.velY = 0;
         aggro.accelY = 0;
      }
   }

   private boolean isNextNodeActive() {
      // True when the target's own target exists and is active (aiCounters[0] == 1)
      Actor lh;
      // The node after target must have aiCounters allocated.
      if (this.target != null && (lh = this.target.target) != null && lh.aiCounters[0] == 1) {
         return true;
      }

      return false;
   }

   // Moves along the chain of path nodes starting at target; returns true when a node is reached
   private boolean followPath(boolean moveX, boolean skipChain) {
      int speed;
      int stepBonus;
      // With a step bonus the actor accelerates. Its current speed grows by the bonus each call,
      // capped at attributes[9] pixels per frame.
      if ((stepBonus = target.attributes[13] << 8) != 0) {
         int currentSpeed = GameCanvas.fixedSqrt(GameCanvas.fixedMul(velX, velX) + GameCanvas.fixedMul(velY, velY));
         if ((speed = currentSpeed + stepBonus) > target.attributes[9] << 8) {
            speed = target.attributes[9] << 8;
         }
      } else if (target.attributes[9] < 256) {
         speed = target.attributes[9] << 8;
      } else {
         speed = (target.attributes[9] << 8) / 1000;
      }

      Actor next;
      // Only a next node marked active (aiCounters[0] == 1, set by initLinks) is travelled to.
      // Otherwise the actor heads for the current target.
      if ((next = target.target) != null && next.aiCounters[0] == 1) {
         // The tolerance is half the speed, so one frame's step cannot jump past the node without
         // it counting as reached.
         if (moveToward(next.fixedX, next.fixedY, speed, speed >> 1, moveX, true)) {
            if (next.attributes[8] > 0) {
               // Wait at the node before moving on
               if (next.waitStartFrame == 0) {
                  next.waitStartFrame = GameCanvas.frameCount;
                  if (attributes[9] == 1 && heroPlatform == this) {
                     GameCanvas.playSound(5);
                  }
               } else if (GameCanvas.frameCount - next.waitStartFrame >= next.attributes[8] * 12 / 1000) {
                  next.waitStartFrame = 0;
                  target = next;
               }
            } else if (next.attributes[12] == 24) {
               Actor linked;
               if ((linked = GameCanvas.findActor(next.attributes[11])) == null) {
                  target = next;
               }
               if (linked != null && linked.currentHealth <= 0) {
                  target = next;
               }
            } else {
               target = next;
            }
            // The caller is told a node was reached only when the chain ends here, the next node
            // is inactive, or skipChain asks to stop at every node.
            if (skipChain || target.target == null || target.target.aiCounters[0] != 1) {
               return true;
            }
         }
         return false;
      }

      if (velY == 0 && velX == 0) {
         boolean atNext = next != null && (posX == next.posX || !moveX) && posY == next.posY;
         boolean waited = atNext && next != null && next.waitStartFrame != 0
               && GameCanvas.frameCount - next.waitStartFrame >= next.attributes[8] * 12 / 1000;
         if (next != null && waited && next.attributes[8] > 0 && atNext) {
            if (next.waitStartFrame == 0) {
               next.waitStartFrame = GameCanvas.frameCount;
            } else if (waited) {
               next.waitStartFrame = 0;
               if (velY == 0 && velX == 0 && moveToward(target.fixedX, target.fixedY, speed, speed >> 1, moveX, true)) {
                  target = next;
               }
            }
         }
         return false;
      }

      return moveToward(target.fixedX, target.fixedY, speed, speed >> 1, moveX, true);
   }

   // Sets the velocity towards (targetX, targetY); returns true once within tolerance
   private boolean moveToward(int targetX, int targetY, int speed, int tolerance, boolean moveX, boolean exact) {
      int dx = targetX - this.fixedX;
      int dy = targetY - fixedY;
      int dist;
      // With moveX false only the vertical gap counts, so horizontal drift never blocks arrival.
      if ((dist = GameCanvas.distance(moveX ? dx : 0, dy)) <= tolerance) {
         switch (state) {
         // These types keep moving. Their velocity becomes the remaining offset, so the next
         // integration step lands on the target. All other types are snapped there and stopped.
         case 47:
         case 83:
         case 117:
            if (moveX) {
               velX = targetX - this.fixedX;
            }
            velY = targetY - fixedY;
            break;
         default:
            velY = 0;
            velX = 0;
            if (moveX) {
               this.fixedX = targetX;
            }
            fixedY = targetY;
            posX = this.fixedX >> 8;
            posY = fixedY >> 8;
            break;
         }
         return true;
      }

      if (dx != 0 && moveX) {
         // Velocity is speed scaled by dx / dist (and dy / dist), so the actor moves straight at
         // the target. A zero component keeps its previous velocity.
         velX = GameCanvas.fixedDiv(GameCanvas.fixedMul(speed, dx), dist);
      }
      if (dy != 0) {
         velY = GameCanvas.fixedDiv(GameCanvas.fixedMul(speed, dy), dist);
      }
      return false;
   }

   final void initLinks() {
      // children and aiCounters must be allocated before this call. The attributes[15] link is used
      // only when attributes[7] finds nothing.
      target = children[1] = GameCanvas.findActor(attributes[7]);
      if (target == null) {
         target = children[2] = GameCanvas.findActor(attributes[15]);
      }
      children[0] = GameCanvas.findActor(attributes[11]);
      // Marks this node active. The path and lift code only follow nodes whose aiCounters[0] is 1.
      aiCounters[0] = 1;
   }

   // Lift that the player grabs and rides
   private void updateLift() {
      int[] grab = new int[2];
      Actor player = GameCanvas.hero;
      // aiCounters[0] counts frames within the current phase. Each startAction call below resets it to
      // 0.
      aiCounters[0]++;
      switch (action) {
      case 0:
         target = GameCanvas.findActor(attributes[7]);
         break;
      case 1: {
         TextRenderer sheet;
         int frame = (sheet = player.controller.sheet).frameIdAt(Math.max(0, player.animator.animId), player.animator.frame);
         int[] rect = new int[4];
         sheet.getFrameRect(frame, 0, rect, player.facesLeft() ? 1 : 0);
         rect[0] += player.posX;
         rect[1] += player.posY;
         rect[2] = rect[0] + 30;
         rect[3] = rect[1] + 40;
         // Animations 46 to 49 are the grab and ride animations started here, so a player already
         // holding on cannot grab again.
         if (!verticalTileHit && overlaps(bounds, rect) && isNextNodeActive() && player.animator.animId != 46
               && player.animator.animId != 47 && player.animator.animId != 48 && player.animator.animId != 49) {
            lockCommands(133156);
            player.setAction(1007);
            player.playAnimation(46, 1, true);
            player.getGrabPoint(grab);
            // The player's grab point is lined up with the target's X. The shift applies to the
            // whole sum, and posY is kept.
            player.setPosition(target.posX - grab[0] + player.posX << 8, player.posY << 8);
            // The lift moves the hero from here on; a run-up speed would carry it off the lift.
            player.velX = 0;
            clearInput();
         }
         if (overlaps(bounds, GameCanvas.hero.altBounds) && (player.animator.animId == 46 || player.animator.animId == 47)
               && player.animator.isDone()) {
            player.playAnimation(48, -1, true);
            startAction(2);
            aiCounters[0] = 0;
            // Ride speed comes from the target's attributes[9] in fixed point. It is stored in
            // facing so phase 2 can keep driving the player with it.
            facing = this.velY = target.attributes[9] << 8;
            bounds[0] = bounds[2];
            return;
         }
         return;
      }
      case 2: {
         int playerY = player.posY;
         if (player.getGrabPoint(grab)) {
            playerY = grab[1];
         }
         // On the phase's first frame the ride heads on to the next node.
         if (aiCounters[0] == 1 && target.target != null) {
            target = target.target;
         }
         int stopY = target.posY;
         if ((heroCommands & 0x20) != 0) {
            player.heading = 180;
            player.setAction(1005);
            break;
         }
         if ((heroCommands & 4) != 0) {
            player.heading = 0;
            player.setAction(1005);
            break;
         }
         // The ride ends once the grab point, or posY if there is none, reaches the target's Y.
         if (playerY >= stopY) {
            startAction(target.target != null ? 4 : 3);
            aiCounters[0] = 0;
            clearInput();
            return;
         }
         player.velY = facing;
         return;
      }
      case 3: {
         if (player.animator.animId != 48 && player.animator.animId != 49) {
            break;
         }
         short waitTicks = target.attributes[14];
         if ((heroCommands & 0x20) != 0) {
            player.heading = 180;
            player.setAction(1005);
            break;
         }
         if ((heroCommands & 4) != 0) {
            player.heading = 0;
            player.setAction(1005);
            break;
         }
         // The player hangs for attributes[14] frames, then is released with gravity restored.
         // fallStartY records where this happened.
         if (aiCounters[0] > waitTicks) {
            startAction(5);
            aiCounters[0] = 0;
            if (player.action == 1007) {
               player.playAnimation(10, -1, true);
               player.accelY = 1152;
            }
            fallStartY = player.posY;
            break;
         }
         return;
      }
      case 4:
         // Riding resumes after 3 frames only while a further node exists.
         if (aiCounters[0] > 3 && target != null && target.target != null) {
            startAction(2);
            aiCounters[0] = 0;
            return;
         }
         return;
      default:
         return;
      }
      // Every break out of the switch lands here, so dropping off or finishing a ride returns the
      // lift to phase 1.
      startAction(1);
   }

   private void updateCrusher() {
      if (target == null && attributes[7] != 0) {
         target = GameCanvas.findActor(attributes[7]);
         if (attributes[8] != 0 && target != null) {
            // When attributes[8] is set, the platform starts at the target's Y while keeping its
            // own X.
            setPosition(posX << 8, target.posY << 8);
         }
      }
      // Kind 12 follows its path every frame. Other kinds cycle 0 → 3 → 2 → 1 → 0, moving whenever
      // the target's state2 matches or stops matching its attributes[7].
      if (spriteSlotOf(attributes) == 12) {
         flags |= 0x2400;
         if (target != null) {
            followPath(false, false);
         } else {
            velY = 0;
            velX = 0;
         }
      } else {
         // The first state depends on the starting state2: 8 for kind 0, 0 for kind 18.
         if (action == -1) {
            if (spriteSlotOf(attributes) == 0) {
               action = state2 == 8 ? 0 : 2;
            } else if (spriteSlotOf(attributes) == 18) {
               action = state2 == 0 ? 0 : 2;
            }
         }
         switch (action) {
         case 0:
            // While in state 0, touching the player crushes it, and the state check is skipped for
            // that frame.
            if (overlaps(bounds, GameCanvas.hero.bounds)) {
               GameCanvas.hero.startDying();
               break;
            }
            if (target != null && target.state2 != target.attributes[7]) {
               if (spriteSlotOf(attributes) == 0) {
                  setActionAndAnimation(3, 15);
                  break;
               }
               if (spriteSlotOf(attributes) == 18) {
                  setActionAndAnimation(3, 1);
               }
            }
            break;
         case 1:
            if (finishFrame()) {
               if (spriteSlotOf(attributes) == 0) {
                  setActionAndAnimation(0, 8);
                  break;
               }
               if (spriteSlotOf(attributes) == 18) {
                  setActionAndAnimation(0, 0);
               }
            }
            break;
         case 2:
            if (target != null && target.state2 == target.attributes[7]) {
               if (spriteSlotOf(attributes) == 0) {
                  setActionAndAnimation(1, 16);
                  break;
               }
               if (spriteSlotOf(attributes) == 18) {
                  setActionAndAnimation(1, 2);
               }
            }
            break;
         case 3:
            if (finishFrame()) {
               if (spriteSlotOf(attributes) == 0) {
                  setActionAndAnimation(2, 16);
                  break;
               }
               if (spriteSlotOf(attributes) == 18) {
                  setActionAndAnimation(2, 2);
               }
            }
            break;
         default:
            break;
         }
      }
      computeBounds();
   }

   private void updateFullMovement() {
      handlePlatform(true, true);
   }

   // Narrows the shared limits: [0] only grows, [2] and [3] only shrink; non-positive values are ignored
   private static void shrinkLimits(int minX, int maxX, int maxY) {
      if (minX > 0 && minX > moveLimits[0]) {
         moveLimits[0] = minX;
      }
      if (maxX > 0 && maxX < moveLimits[2]) {
         moveLimits[2] = maxX;
      }
      if (maxY > 0 && maxY < moveLimits[3]) {
         moveLimits[3] = maxY;
      }
   }

    private static int comboState;

    // Lets the player stand on, climb onto, hang from or be pushed by this actor.
    private void handlePlatform(boolean allowClimb, boolean allowPush) {
        boolean canPush = allowPush;
        boolean canStep = true;
        boolean canClimb = allowClimb;
        boolean canStand = true;
        Actor self = this;
        Actor player = GameCanvas.hero;
        // While the player still overlaps another platform it rides, this actor cannot become its
        // stand, climb or step target; only pushing stays possible.
        if (player.attachedTo != null && player.attachedTo != self && overlaps(player.bounds, player.attachedTo.bounds)) {
            canStep = false;
            canClimb = false;
            canStand = false;
        }
        // Actions 1023 and 1024 skip detection; then only the final branch carries the player
        // along.
        if (player.action != 1023 && player.action != 1024) {
            self.computeBounds();
            player.computeBounds();
            // The static hangPlatform means only one actor can be hung from at a time, and all
            // other actors skip new contact while it is set.
            if (!self.hasRider && hangPlatform == null) {
                int standing = 0;
                int climbing = 0;
                boolean pushing = false;
                int stepping = 0;
                // The stand zone is the bottom 40 px of the player box, e.g. bottom 200 gives
                // 160..200; this actor's top edge must fall inside it.
                int[] topZone = new int[4];
                topZone[0] = player.bounds[0];
                topZone[1] = player.bounds[3] - 40;
                topZone[2] = player.bounds[2];
                topZone[3] = player.bounds[3];
                if (canStand && overlaps(topZone, self.bounds) && self.bounds[1] >= topZone[1] && self.bounds[1] <= topZone[3]) {
                    standing = 1;
                }
                if (standing == 0) {
                    // The climb zone is the player box widened 7 px each side and raised 20 px;
                    // the player must be moving or running toward this actor's near edge.
                    int[] zone = new int[4];
                    zone[0] = player.bounds[0] - 7;
                    zone[1] = player.bounds[1] - 20;
                    zone[2] = player.bounds[2] + 7;
                    zone[3] = player.bounds[3] - 20;
                    if (canClimb && (player.velX != 0 || isInJump(player)) && overlaps(zone, self.bounds) && self.bounds[1] >= zone[1] && self.bounds[1] <= zone[3]
                            && (!player.facesLeft() && player.posX < self.bounds[0] || player.facesLeft() && player.posX > self.bounds[2])) {
                        climbing = 1;
                    }
                }
                if (standing == 0 && climbing == 0) {
                    int[] zone = new int[4];
                    zone[0] = player.bounds[0] - 7;
                    zone[1] = player.bounds[1];
                    zone[2] = player.bounds[2] + 7;
                    zone[3] = player.bounds[3] - 20;
                    // Stepping needs this actor's top at or above the player's top, with the
                    // player walking (action 1) or running toward it.
                    if (overlaps(zone, self.bounds) && self.bounds[1] <= zone[1] && canStep && player.velX != 0 && (player.action == 1 || isInJump(player))
                            && (!player.facesLeft() && player.posX < self.bounds[0] || player.facesLeft() && player.posX > self.bounds[2])) {
                        stepping = 1;
                    }
                    // Pushing is the fallback only when no stand, climb or step matched.
                    if (stepping == 0) {
                        pushing = canPush;
                    }
                }
                if (standing != 0) {
                    self.hasRider = true;
                    player.attachedTo = self;
                    if (player.velY != 0 && !isScripted()) {
                        player.setAction(1009);
                    }
                    // Feet go one pixel below the platform top so the boxes still overlap next
                    // call, which the occupied branch needs to keep holding the player.
                    player.posY = self.bounds[1] + 1;
                    // Horizontal platform speed is added to the player's own, vertical speed
                    // replaces it.
                    player.velX += self.velX;
                    player.velY = self.velY;
                } else if (climbing != 0) {
                    self.hasRider = true;
                    player.attachedTo = self;
                    if (player.bounds[1] >= self.bounds[1]) {
                        player.computeBounds();
                        // + binds tighter than >>, so this is the midpoint: bounds 100 and 140
                        // give 120.
                        player.posX = player.bounds[0] + player.bounds[2] >> 1;
                        player.posY = player.bounds[3];
                        player.setAction(1023);
                    } else if (player.bounds[1] < self.bounds[1]) {
                        // On failure this returns after occupied and player.platform are set but
                        // before the half widths and input are touched.
                        if (!tryPlaceHeroOn(self, 34, player.facesLeft() ? 24 : 18)) {
                            heroPlatform = GameCanvas.hero.attachedTo;
                            return;
                        }
                        player.velY = 0;
                        player.velX = 0;
                        player.setAction(1024);
                    }
                    if (player.facesLeft()) {
                        self.snapHeroToEdge(24, 18);
                    } else {
                        self.snapHeroToEdge(18, 24);
                    }
                    clearInput();
                } else if (stepping != 0) {
                    // (edge ± 7) << 8 and (top + 1) << 8 convert to fixed point; the 7 px inset
                    // matches the widening of the step zone.
                    player.setPosition((player.facesLeft() ? self.bounds[2] - 7 : self.bounds[0] + 7) << 8, self.bounds[1] + 1 << 8);
                    player.velY = 0;
                    player.velX = 0;
                    player.setAction(1024);
                    heroPlatform = self;
                    hangPlatform = self;
                    player.attachedTo = self;
                    self.hasRider = true;
                } else if (pushing) {
                    // The centre before pushHeroOut shows which way the player was moved, so
                    // the camera is clamped at the matching edge.
                    int centerBefore = player.bounds[0] + player.bounds[2] >> 1;
                    if (!isScripted() && player.state2 == 11 && self.velY == 0 && (player.posX > self.bounds[0] || player.facesLeft()) && player.posX >= self.bounds[2]) {
                        player.facesLeft();
                    }
                    self.pushHeroOut();
                    if (player == GameCanvas.hero) {
                        if (player.bounds[0] + player.bounds[2] >> 1 > centerBefore) {
                            shrinkLimits(self.bounds[2], -1, -1);
                        }
                        if (player.bounds[0] + player.bounds[2] >> 1 < centerBefore) {
                            shrinkLimits(-1, self.bounds[0], -1);
                        }
                    }
                }
            } else if (hangPlatform == self) {
                // Holding action releases the hang; moving sideways at that moment also resolves
                // the overlap.
                if (verticalTileHit) {
                    hangPlatform = null;
                    if (player.velX != 0) {
                        self.pushHeroOut();
                    }
                } else {
                    int[] zone = new int[4];
                    zone[0] = player.bounds[0] - 7;
                    zone[1] = player.bounds[1];
                    zone[2] = player.bounds[2] + 7;
                    zone[3] = player.bounds[3] - 20;
                    if (overlaps(zone, self.bounds) && self.bounds[1] <= zone[1]) {
                        if (player.bounds[1] < self.bounds[1] && canClimb) {
                            hangPlatform = null;
                            player.setAction(1023);
                            if (player.facesLeft()) {
                                self.snapHeroToEdge(24, 18);
                            } else {
                                self.snapHeroToEdge(18, 24);
                            }
                            clearInput();
                            self.hasRider = true;
                            player.attachedTo = self;
                        }
                        // While hanging the player's horizontal speed is copied, not added.
                        player.velX = self.velX;
                        if (player == GameCanvas.hero) {
                            // Comparing left + right sums compares centres without halving.
                            if (player.bounds[0] + player.bounds[2] < self.bounds[0] + self.bounds[2]) {
                                shrinkLimits(-1, self.bounds[0], -1);
                            } else {
                                shrinkLimits(self.bounds[2], -1, -1);
                            }
                        }
                    } else {
                        hangPlatform = null;
                    }
                }
            } else if (self.hasRider && hangPlatform == null) {
                if (canStand && overlaps(player.bounds, self.bounds)) {
                    if (player.attachedTo == null) {
                        player.attachedTo = self;
                        if (player.velY > 0) {
                            player.setAction(1009);
                        }
                    }
                    if (player.action == 1008) {
                        player.setAction(1009);
                    }
                    // Only y is snapped, to one pixel below the top; x keeps its fixed-point
                    // value.
                    player.setPosition(player.fixedX, self.bounds[1] + 1 << 8);
                    player.velX += self.velX;
                    // A negative velY (moving up) is kept, so a jump can leave the platform.
                    if (player.velY >= 0) {
                        player.velY = self.velY;
                    }
                    if (player == GameCanvas.hero) {
                        shrinkLimits(-1, -1, player.posY);
                    }
                } else {
                    self.hasRider = false;
                    // The player is detached only if this actor is the one it rides.
                    if (player.attachedTo == self) {
                        if (isScripted() && player == GameCanvas.hero) {
                            Actor current = GameCanvas.hero;
                            GameCanvas.hero.accelY = 0;
                            current.velY = 0;
                        }
                        if (player == GameCanvas.hero) {
                            Actor previous = player.attachedTo;
                        }
                        player.attachedTo = null;
                    }
                }
            }
        } else if (self.hasRider && (!player.facesLeft() && player.posX < self.posX || player.facesLeft() && player.posX > self.posX)) {
            player.velX += self.velX;
            player.velY = self.velY;
            player.posY = self.bounds[1] + 1;
        }
        // heroPlatform mirrors the player's platform after every call.
        heroPlatform = GameCanvas.hero.attachedTo;
    }

    // Updates every kind 82 actor linked to this one with whether its state matches.
    final void syncSwitches() {
        // Only states 0 and 2 propagate; kind 82 actors whose attributes[11] equals this id get
        // aiCounters[0] = 1 when this state equals their attributes[12], else 0.
        switch (this.state2) {
            case 0:
            case 2:
                {
                    Actor[] actors = GameCanvas.actors;
                    int count = GameCanvas.actorCount;
                    for (int index = 0; index < count; index++) {
                        Actor other;
                        if ((other = actors[index]) != null && other.state == 82 && other.attributes[11] == kind) {
                            other.aiCounters[0] = this.state2 == other.attributes[12] ? 1 : 0;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void setLeverAnimation(int newState) {
        // The sound plays only when entering state 1; syncing runs after setAnimation so it reads the
        // new state.
        if (newState == 1) {
            GameCanvas.playSound(26);
        }
        setAnimation(newState);
        syncSwitches();
    }

    private boolean isPulledBy(Actor grabber) {
        if (grabber == null) {
            return false;
        }
        Actor other = grabber;
        Actor self = this;
        boolean hit;
        // The test box depends on the grabber's kind: kind 21 rewrites its prevBounds to ±22 px
        // around its fixed-point x before testing.
        switch (other.state) {
            case 0:
                if (other.passesThroughActors(self)) {
                    hit = false;
                    break;
                }
                hit = GameCanvas.intersects(other.bounds, self.bounds);
                break;
            case 21:
                other.prevBounds[0] = (other.fixedX >> 8) - 22;
                other.prevBounds[2] = (other.fixedX >> 8) + 22;
                hit = GameCanvas.intersects(other.prevBounds, self.bounds);
                break;
            default:
                if (other.hasAttackBox() && other.altBounds != null) {
                    hit = GameCanvas.intersects(other.altBounds, self.bounds);
                    break;
                }
                hit = GameCanvas.intersects(other.bounds, self.bounds);
                break;
        }
        if (hit) {
            // States 0, 2, 8 and 10 count as grabbed on contact with no input.
            switch (state2) {
                case 0:
                case 2:
                case 8:
                case 10:
                    return true;
                default:
                    // In states 4 and 6 a kind 0 grabber on the wrong side or facing the wrong way
                    // stops this actor's motion and fails.
                    if (state2 == 6 && grabber.state == 0 && (grabber.bounds[0] - 5 > posX || grabber.facingLeft)) {
                        clearMotion();
                        return false;
                    }
                    if (state2 == 4 && grabber.state == 0 && (grabber.bounds[2] + 5 < posX || !grabber.facingLeft)) {
                        clearMotion();
                        return false;
                    }
                    if (!verticalTileHit) {
                        clearMotion();
                        return false;
                    }
                    if (GameCanvas.isKeyDown(KEY_FIRE)) {
                        boolean grabbed = false;
                        // Only states 4 and 6 can succeed here; the grabber is moved to this x and
                        // turned to face it.
                        if (state2 == 4 && verticalTileHit) {
                            grabber.facingLeft = true;
                            grabber.posX = posX;
                            grabbed = true;
                            clearInput();
                        } else if (state2 == 6 && verticalTileHit) {
                            grabber.facingLeft = false;
                            grabber.posX = posX;
                            grabbed = true;
                            clearInput();
                        }
                        if (grabbed) {
                            clearMotion();
                            grabber.target = this;
                            GameCanvas.grabStarted();
                        }
                        return grabbed;
                    }
                    break;
            }
        }
        return false;
    }

    // Counts up while the key is held and down otherwise; true once the counter is full.
    private static boolean mashButton(int key, int amount) {
        // The counter is clamped to 0..40: with amount 3 held for 14 calls it reaches 42, is
        // clamped to 40 and returns true; each call without the key takes 1 off.
        if (GameCanvas.isKeyDown(key)) {
            mashCounter += amount;
        } else {
            mashCounter--;
        }
        if (mashCounter < 0) {
            mashCounter = 0;
        }
        if (mashCounter > 40) {
            mashCounter = 40;
        }
        if (mashCounter >= 40) {
            return true;
        }
        return false;
    }

    private static boolean canStartCombo(int sequence, Actor victim) {
        switch (sequence) {
            case 7:
                // Sequence 7 is refused while any grabbable actor in the list sharing
                // attributes[9] still has health above zero.
                for (int index = 0; index < GameCanvas.actorCount; index++) {
                    if (GameCanvas.actors[index] != null && isGrabbable(GameCanvas.actors[index]) && GameCanvas.actors[index].attributes[9] == victim.attributes[9] && GameCanvas.actors[index].currentHealth > 0) {
                        return false;
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private static void startCombo(int sequence, Actor victim) {
        // A new combo is ignored once the running one has advanced past its first step.
        if (comboSequence != -1 && comboStep > 0) {
            return;
        }
        comboSequence = sequence;
        comboStep = 0;
        comboStepTime = GameCanvas.frameCount;
        int current = comboSequence;
        int selected = current;
        comboSteps = null;
        switch (selected) {
            case 6:
                comboSteps = comboSteps6;
                break;
            case 7:
                comboSteps = comboSteps7;
                break;
            default:
                break;
        }
        if (comboSequence == 7) {
            // Sequence 7 unlinks defeated actors of the victim's group by clearing attributes[9]
            // and setting attributes[8] to -1.
            for (int index = 0; index < GameCanvas.actorCount; index++) {
                if (GameCanvas.actors[index] != null && GameCanvas.actors[index] != victim && isGrabbable(GameCanvas.actors[index]) && GameCanvas.actors[index].attributes[9] == victim.attributes[9]
                        && GameCanvas.actors[index].currentHealth <= 0) {
                    GameCanvas.actors[index].attributes[9] = 0;
                    GameCanvas.actors[index].attributes[8] = -1;
                }
            }
        }
        comboTarget = victim;
    }

    private static boolean isGrabbable(Actor other) {
        // Only kinds 100, 130 and 150 are grabbable.
        if (other.state != 130 && other.state != 150 && other.state != 100) {
            return false;
        }
        return true;
    }

    // Runs the current step of the combo sequence against the combo target.
    private void updateCombo() {
        // Step layout: [0] key, [1] next state or action, [2] timeout, [3] x speed in pixels, [4]
        // velY, [5] damage, [6] flags, optional [7] next target state, [8] and [9] states on
        // timeout.
        if (comboStep == comboSteps.length) {
            endCombo();
            return;
        }
        int[] step;
        int key = (step = comboSteps[comboStep])[0];
        int stepFlags = step[6];
        int active = 1;
        long timeout;
        // A timeout of zero or less never expires; elapsed time is measured in GameCanvas.frameCount since the
        // last successful step.
        if ((timeout = step[2]) > 0L && GameCanvas.frameCount - comboStepTime > timeout) {
            active = 0;
        }
        if (active == 0) {
            if ((stepFlags & 0x80) != 0) {
                comboTarget.attributes[8] = -1;
            }
            // Timeout states are read only when the step has more than 8 entries, and then both
            // [8] and [9] must exist.
            if (step.length > 8) {
                setAnimation(step[8]);
                comboTarget.setAnimation(step[9]);
            }
            endCombo();
            return;
        }
        // Flag 0x2000 picks the key from which side the target is on and later also requires state
        // 15 and facing the target.
        if ((stepFlags & 0x2000) != 0) {
            if (posX < comboTarget.posX) {
                key = 8;
            } else {
                key = 2;
            }
        }
        int effect = -1;
        if (key == KEY_FIRE) {
            effect = 28;
        } else if (key == 8) {
            effect = 3;
        } else if (key == KEY_DOWN) {
            effect = 8;
        } else if (key == 2) {
            effect = 1;
        } else if (key == KEY_UP) {
            effect = 2;
        } else if (key == KEY_LEFT) {
            effect = 4;
        } else if (key == KEY_RIGHT) {
            effect = 6;
        }
        if (effect != -1) {
            if (effect == 8) {
                showMarker(effect, posX, posY + 10);
            } else {
                showMarker(effect, posX, posY);
            }
        }
        if ((stepFlags & 0x80000) != 0) {
            setSpeedScale(true, 2);
        }
        if (comboTarget.animLooped && (stepFlags & 0x40) == 0) {
            comboTarget.frame = comboTarget.controller.frameCount(comboTarget.state2) - 1;
        }
        int success = 1;
        if ((stepFlags & 0x200) != 0 && !isGrounded()) {
            success = 0;
        }
        // Key 0 needs no input.
        if (key != 0 && !GameCanvas.isKeyDown(key)) {
            success = 0;
        }
        if ((stepFlags & 0x20) != 0 && !comboTarget.animLooped) {
            success = 0;
        }
        if ((stepFlags & 0x100) != 0 && !verticalTileHit) {
            success = 0;
        }
        // Flag 2 forces success but is checked before 0x2000, which can still overrule it.
        if ((stepFlags & 2) != 0) {
            success = 1;
        }
        if ((stepFlags & 0x2000) != 0) {
            if (posX < comboTarget.posX) {
                success = !facingLeft && this.state2 == 15 ? 1 : 0;
            } else {
                success = facingLeft && this.state2 == 15 ? 1 : 0;
            }
        }
        if ((stepFlags & 0x40000) != 0) {
            lockCommands(Integer.MAX_VALUE);
        }
        if (success != 0) {
            comboTarget.clearMotion();
            if (step[1] != -1) {
                // Flag 0x8000 changes this actor's action instead of the target's state.
                if ((stepFlags & 0x8000) != 0) {
                    setAction(step[1]);
                } else {
                    if ((stepFlags & 0x1000) != 0) {
                        Actor victim = comboTarget;
                        int nextState = step[1];
                        Actor held = victim;
                        if (victim.animLooped) {
                            held.frame = held.controller.frameCount(held.state2) - 1;
                        }
                        held.computeBounds();
                        held.posX = held.bounds[0] + held.bounds[2] >> 1;
                        held.setAnimation(nextState);
                    } else {
                        comboTarget.setAnimation(step[1]);
                    }
                    // This stamp uses wall-clock milliseconds, not GameCanvas.frameCount.
                    comboTarget.timers[0] = System.currentTimeMillis();
                    // Kind 164 keeps its position; others are placed 20 px ahead of themselves by
                    // their own facing and 20 px up.
                    if (comboTarget.state != 164) {
                        if (comboTarget.facingLeft) {
                            comboTarget.posX = posX - 20;
                        } else {
                            comboTarget.posX = posX + 20;
                        }
                        comboTarget.posY = posY - 20;
                    }
                }
            }
            if (step[3] != -1) {
                // Pixels become signed fixed point: 3 facing left gives -768.
                velX = (facingLeft ? -step[3] : step[3]) << 8;
            }
            if (step[4] != -1) {
                velY = step[4];
            }
            comboTarget.currentHealth -= step[5];
            controller.setSkin(0);
            // Flag 0x8 stores the target's offset from attributes[15] and [16] and activates the
            // trigger named by attributes[9].
            if ((stepFlags & 8) != 0) {
                activeCount = comboTarget.posX - comboTarget.attributes[15];
                actorCount = comboTarget.posY - comboTarget.attributes[16];
                GameCanvas.startSequence(GameCanvas.findSequence(comboTarget.attributes[9]), false, false);
            }
            if ((stepFlags & 0x10) != 0) {
                comboTarget.dropItems();
            }
            int nextTargetState = -1;
            if (step.length > 7) {
                nextTargetState = step[7];
            }
            if (nextTargetState == -1) {
                int victimKind = comboTarget.state;
                int sequence = comboSequence;
                int position = comboStep;
                nextTargetState = -1;
            }
            if (nextTargetState != -1) {
                comboTarget.setAnimation(nextTargetState);
            }
            if ((stepFlags & 0x800) != 0) {
                posX = comboTarget.posX;
                posY = comboTarget.posY;
            }
            // The step and its timer advance only on success; a failed step is retried on the next
            // call until it times out.
            comboStep++;
            comboStepTime = GameCanvas.frameCount;
        }
    }

    private static void endCombo() {
        Actor player = GameCanvas.hero;
        comboSequence = -1;
        comboStep = -1;
        player.controller.setSkin(0);
        if (comboTarget != null && comboTarget.controller != null) {
            comboTarget.controller.setSkin(0);
        }
        setSpeedScale(false, 1);
        if (comboTarget != null) {
            comboTarget.clearMotion();
        }
        comboState = 0;
        comboTarget = null;
        actorCount = 0;
        activeCount = 0;
        // -1 marks no mashing in progress; mashButton clamps it back into 0..40 on its next call.
        mashCounter = -1;
        player.unlockAllCommands();
    }

    private void playHitSound() {
        switch (state) {
            case 85:
            case 100:
            case 130:
            case 150:
                // For grabbable kinds only player action 1062 plays sound 19; kind 103 always
                // plays it.
                switch (GameCanvas.hero.action) {
                    case 1062:
                        GameCanvas.playSound(19);
                        return;
                    case 1063:
                        return;
                    case 1065:
                        return;
                    default:
                        return;
                }
            case 103:
                GameCanvas.playSound(19);
                return;
            default:
                break;
        }
    }

    private boolean isOutsideRange(int value) {
        int low;
        // The range is attributes[2] + attributes[10] up to that plus attributes[11], inclusive:
        // 100, 20 and 50 give 120..170.
        int high = (low = (attributes[2] << 8) + (attributes[10] << 8)) + (attributes[11] << 8);
        if (value << 8 >= low && value << 8 <= high) {
            return false;
        }
        return true;
    }

    // Spawns the item pickups this actor leaves behind when defeated.
    private void dropItems() {
        // Health is zeroed before the guard, so repeat calls still defeat the actor.
        currentHealth = 0;
        // The same id drops only once in a row unless its sprite is GameCanvas.getSpriteSlot(39).
        if (lastDropKind != kind || controller == GameCanvas.getSpriteSlot(39)) {
            lastDropKind = kind;
            GameCanvas.stats[0]++;
            Actor self = this;
            // Six shorts hold three (rolls, percent chance) pairs; attributes 17..22 replace the
            // defaults for every kind.
            short[] drops = new short[6];
            System.arraycopy(defaultDrops, 0, drops, 0, 6);
            switch (self.state) {
                case 100:
                    System.arraycopy(self.attributes, 17, drops, 0, 6);
                    break;
                default:
                    System.arraycopy(self.attributes, 17, drops, 0, 6);
                    break;
            }
            Actor player = GameCanvas.hero;
            for (int type = 0; type < 3; type++) {
                int rolls = drops[type << 1];
                if (type == 0) {
                    // Type 0 rolls are divided by 5 with truncation: 12 gives 2.
                    rolls /= 5;
                }
                for (int roll = 0; roll < rolls; roll++) {
                    short chance = drops[(type << 1) + 1];
                    if (GameCanvas.randomRange(0, 100) < chance) {
                        int dropKind = type;
                        // A health drop at full health or an ammo drop at full ammo becomes type
                        // 0.
                        if (type == 1 && player.currentHealth == player.maxHealth || type == 2 && specialEnergy == specialEnergyMax) {
                            dropKind = 0;
                        }
                        int x = self.posX;
                        int y = self.posY - 20;
                        int spawnX = x;
                        int itemType = dropKind;
                        lastSpawned = createActor(106, 30, 1, 200);
                        int itemX = spawnX + GameCanvas.randomRange(-11, 11);
                        int itemY = y + GameCanvas.randomRange(-11, 11);
                        lastSpawned.setPosition(itemX << 8, itemY << 8);
                        lastSpawned.flags |= 0x10;
                        lastSpawned.attackPhase = itemType;
                        int angle = GameCanvas.randomRange(225, 315);
                        // 2560..5120 is 10.0 to 20.0 in the 8.8 scale of velX; angles 225..315
                        // launch the item in a 90 degree spread.
                        int speed = GameCanvas.randomRange(2560, 5120);
                        lastSpawned.velX = GameCanvas.projectX(0, angle, speed);
                        lastSpawned.velY = GameCanvas.projectY(angle, speed);
                        lastSpawned.aiCounters = new int[4];
                        lastSpawned.aiCounters[0] = 20;
                        lastSpawned.aiCounters[1] = 44800;
                        lastSpawned.aiCounters[2] = 100;
                        lastSpawned.aiCounters[3] = 5;
                        lastSpawned.setPickupAction(1001);
                        GameCanvas.addActor(lastSpawned);
                        // The static spawned slot is cleared once the item is added.
                        lastSpawned = null;
                    }
                }
            }
        }
    }

    private boolean isGuardState() {
        // Only kind 100 in state 0 or 6 counts.
        switch (state) {
            case 100:
                if (state2 != 6 && state2 != 0) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    private static int stepCounter;
    private static int landCounter;

    private void updateSoldier() {
        // Bit 0x10000 is cleared at the start of every AI tick.
        flags &= ~0x10000;
        // Outside the states listed in isStunned, all motion is zeroed before the state logic
        // runs.
        if (!isStunned()) {
            accelX = 0;
            velX = 0;
            accelY = 0;
            velY = 0;
        }
        if (this.target == null) {
            // The lookup is retried every tick while enemy is null. aiCounters[4] records whether
            // it succeeded, and later decides whether a strike is suppressed.
            this.target = GameCanvas.findActor(attributes[13]);
            if (this.target != null) {
                aiCounters[4] = 1;
            } else {
                aiCounters[4] = 0;
            }
        }
        if (attributes[36] != 0 && children[1] == null) {
            children[1] = GameCanvas.findActor(attributes[36]);
        }
        Actor target;
        if (this.target != null) {
            target = pickTarget();
        } else {
            target = GameCanvas.hero;
        }
        // The AI body runs only when state2 is not 11 and is either one of the recovery or combo
        // states (9, 54, 57, 47, 48, 49) or this actor is not in the canvas unit list. In every
        // other case the method ends after the target lookup, and nothing moves.
        if (state2 != 11 && (9 == state2 || 54 == state2 || 57 == state2 || 47 == state2 || 48 == state2 || 49 == state2 || !GameCanvas.isInRunningSequence(this))) {
            measureTargetReach(target, 28);
            updateSolidFlags();
            updateSelection();
            switch (state2) {
                case 0:
                    if (!isOutsideRange(target.posX)) {
                        setAnimation(2);
                        faceTarget(target);
                    }
                    break;
                case 1:
                    tick();
                    faceTarget(target);
                    if (animLooped) {
                        setAnimation(2);
                    }
                    break;
                case 2:
                    faceTarget(target);
                    if (animLooped) {
                        faceTarget(target);
                        switch (aiCounters[3]) {
                            case 0:
                                if (isVerticallyAligned(target)) {
                                    setAnimation(3);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 3:
                    // Inside a 40 px gap the actor stays put. A roll of 0 picks a state from
                    // randomRange(6, 8), and any other roll keeps state 3.
                    if (targetGap < 40) {
                        int roll = GameCanvas.randomRange(0, 2);
                        if (!matchesSelection()) {
                            setAnimation(2);
                            break;
                        }
                        setAnimation(roll == 0 ? GameCanvas.randomRange(6, 8) : 3);
                        break;
                    }
                    if (isOutsideRange(target.posX)) {
                        setAnimation(2);
                        break;
                    }
                    setAnimation(4);
                    break;
                case 4:
                    {
                        int targetX = target.posX;
                        faceTarget(target);
                        if (isOutsideRange(targetX)) {
                            setAnimation(0);
                            break;
                        }
                        // With attributes[25] = 2, as spawn sets it, the chase speed is 512.
                        velX = attributes[25] << 8;
                        if (targetX < this.posX) {
                            velX = -velX;
                        }
                        checkSurroundings();
                        if (targetInRange) {
                            if (isVerticallyAligned(target)) {
                                setAnimation(GameCanvas.randomRange(6, 8));
                            } else {
                                setAnimation(0);
                                velY = 0;
                                velX = 0;
                            }
                        }
                        if (!isVerticallyAligned(target)) {
                            setAnimation(0);
                            velY = 0;
                            velX = 0;
                        }
                        break;
                    }
                case 5:
                    if (animLooped) {
                        setAnimation(0);
                    }
                    break;
                case 6:
                case 7:
                case 26:
                    {
                        // A hit box whose left and right edges are equal counts as empty and never
                        // collides.
                        int hitsTarget = prevBounds[0] != prevBounds[2] && overlaps(target.bounds, prevBounds) ? 1 : 0;
                        int hitsPlayer;
                        // strikeTarget starts out equal to hitsPlayer. It is the target, not the
                        // player, that receives event 4 below.
                        int strikeTarget = hitsPlayer = prevBounds[0] != prevBounds[2] && overlaps(GameCanvas.hero.bounds, prevBounds) ? 1 : 0;
                        // A strike that lands while the battle handler is in state 60 and there is
                        // no enemy is remembered in aiCounters[0]. If an enemy was found
                        // (aiCounters[4] != 0), the direct hit on the target is suppressed. The
                        // remembered hit is reported to the battle handler as event 34 only when
                        // the animation ends.
                        if ((hitsTarget != 0 && aiCounters[4] == 0 || hitsPlayer != 0) && GameCanvas.hero.state2 == 60 && heroFacesThis()) {
                            aiCounters[0] = 1;
                            if (aiCounters[4] != 0) {
                                strikeTarget = 0;
                            }
                        }
                        if (strikeTarget != 0) {
                            target.onEvent(4, 0, 0, this);
                        }
                        if (animLooped) {
                            if (26 != state2) {
                                setAnimation(2);
                            } else {
                                setAnimation(29);
                            }
                            if (aiCounters[0] == 1) {
                                GameCanvas.hero.onEvent(34, 0, 0, this);
                            }
                            aiCounters[0] = 0;
                        }
                        break;
                    }
                case 8:
                    // The wait lasts a random time between attributes[26] and attributes[27] milliseconds,
                    // counted from timers[3], which state 47 sets. Re-entering state 8 keeps the
                    // actor waiting until that time has passed.
                    if (System.currentTimeMillis() - timers[3] < GameCanvas.randomRange(attributes[26], attributes[27])) {
                        setAnimation(8);
                        break;
                    }
                    setAnimation(49);
                    break;
                case 9:
                    updateDefeat();
                    break;
                case 10:
                    if (animLooped) {
                        setAnimation(28);
                    }
                    break;
                case 24:
                case 25:
                    {
                        int angle = calculateAngleTo(this.posX, this.posY, target.posX, target.posY);
                        int speed = attributes[25] << 8;
                        velX = speed * GameCanvas.sinTable(angle) >> 8;
                        // velY is negated because screen y grows downward, which matches the negated
                        // dy in calculateAngleTo.
                        velY = -(speed * GameCanvas.sinTable(64 - angle) >> 8);
                        int oldX = this.posX;
                        int oldY = this.posY;
                        // probe the next step, then restore the position
                        this.posX += velX >> 8;
                        this.posY += velY >> 8;
                        computeBounds();
                        if (!isSurroundedByWater()) {
                            setAnimation(30);
                            velY = 0;
                            velX = 0;
                        } else if (targetInRange) {
                            setAnimation(26);
                            velY = 0;
                            velX = 0;
                        }
                        this.posX = oldX;
                        this.posY = oldY;
                        break;
                    }
                case 27:
                    if (animLooped && isFree()) {
                        if (attributes[8] != -1 && canStartCombo(attributes[8], this)) {
                            startCombo(attributes[8], this);
                        }
                        setAnimation(11);
                        sendEvent(8);
                    }
                    break;
                case 28:
                    if (animLooped) {
                        setAnimation(0);
                    }
                    break;
                case 29:
                    if (animLooped && !isOutsideRange(target.posX)) {
                        setAnimation(GameCanvas.randomRange(0, 2) == 0 ? 29 : 30);
                        faceTarget(target);
                    }
                    break;
                case 30:
                    if (animLooped) {
                        int angle = calculateAngleTo(this.posX, this.posY, target.posX, target.posY);
                        int speed = attributes[25] << 8;
                        velX = speed * GameCanvas.sinTable(angle) >> 8;
                        velY = -(speed * GameCanvas.sinTable(64 - angle) >> 8);
                        int oldX = this.posX;
                        int oldY = this.posY;
                        this.posX += velX >> 8;
                        this.posY += velY >> 8;
                        if (Math.abs(velX) > Math.abs(velY)) {
                            setAnimation(GameCanvas.randomRange(0, 5) == 0 ? 25 : 30);
                        } else {
                            setAnimation(GameCanvas.randomRange(0, 5) == 0 ? 24 : 30);
                        }
                        if (!isSurroundedByWater()) {
                            setAnimation(30);
                        }
                        this.posX = oldX;
                        this.posY = oldY;
                        velY = 0;
                        velX = 0;
                    }
                    // This check runs even while the animation is still playing. When targetInRange is
                    // set it overrides any state chosen above and forces state 26.
                    if (targetInRange) {
                        setAnimation(26);
                        velY = 0;
                        velX = 0;
                    }
                    break;
                case 31:
                    if (animLooped) {
                        setAnimation(30);
                    }
                    break;
                case 32:
                    if (animLooped) {
                        setAnimation(34);
                    }
                    break;
                case 34:
                    if (attributes[24] == 1) {
                        updatePushable();
                    }
                    // The counter drops by 125 each tick, and state 52 follows once it goes
                    // negative. For example, 1000 would last 9 ticks.
                    timers[6] -= 125L;
                    if (timers[6] < 0L) {
                        setAnimation(52);
                    }
                    break;
                case 47:
                    updateSlideVelocity(aiCounters[8]);
                    if (animLooped) {
                        if (attributes[26] > 0) {
                            setAnimation(8);
                            // The wait in state 8 is measured from this stamp, so it must be set
                            // when state 8 is entered.
                            timers[3] = System.currentTimeMillis();
                            break;
                        }
                        setAnimation(48);
                    }
                    break;
                case 48:
                    updateSlideVelocity(aiCounters[8]);
                    if (animLooped) {
                        setAnimation(49);
                    }
                    break;
                case 49:
                    if (animLooped) {
                        setAnimation(2);
                    }
                    break;
                case 52:
                    if (animLooped) {
                        GameCanvas.playSound(30);
                        setAnimation(0);
                    }
                    break;
                case 54:
                    updateDefeat();
                    break;
                case 56:
                    if (animLooped) {
                        setAnimation(2);
                        break;
                    }
                    if (target.isFinalStrike() && frame < 2) {
                        updateSlideVelocity(aiCounters[8]);
                    }
                    break;
                case 57:
                    updateDefeat();
                    if (!animLooped && frame < 5) {
                        updateSlideVelocity(aiCounters[8]);
                    }
                    break;
                case 58:
                    if (animLooped) {
                        setAnimation(2);
                        break;
                    }
                    if (frame < 5) {
                        updateSlideVelocity(aiCounters[8]);
                    }
                    break;
                default:
                    break;
            }
            if (isHitByHeroAttack()) {
                target.onEvent(13, 0, 0, this);
                takeHeroStrike();
            }
            // An actor in one of the alive states that has reached 0 hit points switches to the
            // combo state 54.
            if (isStunned() && currentHealth == 0) {
                setAnimation(54);
            }
            return;
        }
    }

    /**
     * This returns true only for state 130 in state2 32 or 34, and for state 150 in state2 33, 35,
     * 36 or 40.
     */
    final boolean isStunned() {
        switch (state) {
            case 130:
                if (state2 != 32 && 34 != state2) {
                    return false;
                }
                return true;
            case 150:
                if (state2 != 33 && state2 != 40 && state2 != 35 && state2 != 36) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    private boolean isFree() {
        // attributes[24] values 1 and 2 are the only ones that are not free. spawn sets 8.
        if (attributes[24] != 1 && attributes[24] != 2) {
            return true;
        }
        return false;
    }

    private boolean isPatrolling() {
        // Only type 130 with attributes[24] == 3 patrols. spawn sets attributes[24] to 8, so spawned actors do
        // not patrol.
        if (state == 130 && attributes[24] == 3) {
            return true;
        }
        return false;
    }

    private void measureTargetReach(Actor target, int range) {
        int maxVerticalGap = 14;
        // The tile value fetched here is discarded.
        GameCanvas.getTile(posX / 14, (bounds[3] + 1) / 14);
        computeBounds();
        if (isPatrolling()) {
            // While patrolling, the vertical window is 27 px when the target is lower on screen
            // and 40 px when it is higher.
            if (target.posY > posY) {
                maxVerticalGap = 27;
            } else {
                maxVerticalGap = 40;
            }
        }
        // The gaps are measured between facing edges of the bounds, so they are negative when the
        // boxes overlap.
        int horizontalDist = posX - target.posX;
        int verticalOffset = posY - target.posY;
        int verticalDist;
        if (verticalOffset > 0) {
            verticalDist = bounds[3] - target.bounds[3];
        } else if (verticalOffset < 0) {
            int bottom = bounds[3];
            verticalDist = target.bounds[3] - bottom;
        } else {
            verticalDist = 0;
        }
        if (horizontalDist > 0) {
            targetGap = bounds[0] - target.bounds[2];
        } else if (horizontalDist < 0) {
            int right = bounds[2];
            targetGap = target.bounds[0] - right;
        } else {
            targetGap = 0;
        }
        targetAhead = overlapsStripAhead(target, 180);
        // A dead actor drops its marker here without notifying it.
        if (currentHealth <= 0) {
            marker = null;
        }
        if (isPatrolling()) {
            targetInRange = targetGap <= range && verticalDist <= maxVerticalGap && verticalDist >= -maxVerticalGap;
        } else {
            targetInRange = targetGap <= range;
        }
        Actor hero = GameCanvas.hero;
        // The probe column is 10 px beyond the edge that faces the battle handler.
        int probeX = hero.posX > posX ? bounds[0] - 10 : bounds[2] + 10;
        int upperTile = GameCanvas.getTile(probeX / 14, bounds[1] / 14);
        int middleTile = GameCanvas.getTile(probeX / 14, (bounds[1] + bounds[3] >> 1) / 14);
        int groundTile = GameCanvas.getTile(probeX / 14, bounds[3] / 14 + 1);
        if (((middleTile < 8 && upperTile < 8 || middleTile == 9 ? 0 : 1)
                | (heroClampEnabled && (probeX <= 6 && hero.posX > posX || probeX >= -6 && hero.posX <= posX) ? 1 : 0)) == 0 && (groundTile < 20 ? 1 : 0) != 0) {
        }
    }

    private void faceTarget(Actor target) {
        // A target at exactly the same x counts as to the right.
        facingLeft = target.posX >= posX;
    }

    private void updateDefeat() {
        // A combo that is on frame 0 with frameTicks 1 kills this actor at once. It is then handed
        // to attributes[8] when that link is complete.
        if (!animLooped && isFree() && frame == 0 && frameTicks == 1) {
            currentHealth = 0;
            if (attributes[8] != -1 && canStartCombo(attributes[8], this)) {
                startCombo(attributes[8], this);
                return;
            }
        } else {
            if (animLooped && isFree()) {
                currentHealth = 0;
                setAnimation(11);
                sendEvent(8);
                return;
            }
            if (animLooped && attributes[24] == 1 && state == 130) {
                // State 130 with attributes[24] == 1 revives at 150 hit points. It then goes through
                // state 10, then 28, and back to 0.
                currentHealth = 150;
                setAnimation(10);
            }
        }
    }

    private boolean isVerticallyAligned(Actor target) {
        // Both bounds are strict, so the band is 79 px tall around the target's y.
        if (posY > target.posY - 40 && posY < target.posY + 40) {
            return true;
        }
        return false;
    }

    public static void spawnSoldier(int tileX, int tileY, boolean facingRight, short data10, short data11) {
        Actor actor = createActor(130, 39, 0, 1);
        actor.attributes = new short[37];
        actor.setPosition(tileX << 8, tileY << 8);
        actor.aiCounters = new int[9];
        actor.boolFlags = new boolean[2];
        actor.children = new Actor[2];
        actor.attributes[8] = -1;
        actor.attributes[25] = 2;
        actor.attributes[28] = 0;
        actor.aiCounters[6] = 40;
        actor.aiCounters[7] = 50;
        actor.maxHealth = 150;
        actor.currentHealth = 150;
        // A new short array is always zero-filled, so attributes[30] always becomes 5 here.
        if (actor.attributes[30] == 0) {
            actor.attributes[30] = 5;
        }
        actor.attributes[26] = 0;
        actor.attributes[27] = 0;
        actor.aiCounters[4] = 0;
        actor.timers = new long[9];
        actor.facingLeft = facingRight;
        actor.drawDepth = 100;
        actor.flags |= 0x10;
        // Flag 0x40000 is what despawnSoldier looks for to find this spawned actor.
        actor.flags |= 0x40000;
        GameCanvas.addActor(actor);
        actor.fixedX = actor.posX << 8;
        actor.fixedY = actor.posY << 8;
        actor.attributes[2] = (short) tileX;
        actor.attributes[10] = data10;
        actor.attributes[11] = data11;
        actor.attributes[24] = 8;
        actor.attributes[7] = 2;
        actor.attributes[17] = 2;
        actor.attributes[18] = 100;
    }

    public static void despawnSoldier() {
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            // Only the first matching actor is detached on each call.
            if (GameCanvas.actors[index] != null && GameCanvas.actors[index].state == 130 && (GameCanvas.actors[index].flags & 0x40000) != 0) {
                GameCanvas.removeActor(GameCanvas.actors[index]);
                return;
            }
        }
    }

    private static int calculateAngleTo(int fromX, int fromY, int toX, int toY) {
        // dy is negated so that the angle is measured with y pointing up.
        return GameCanvas.angleOf(toX - fromX, -(toY - fromY));
    }

    public final void drawHealthBar() {
        int maxValue = 0;
        switch (state) {
            case 103:
                // Only state 103 gives the bar a scale. Its full bar stands for 250 hit points.
                maxValue = 250;
                break;
            default:
                break;
        }
        int max = maxValue;
        // The bar width is two less than the tile type of tile 15 on sprite 26, which leaves room
        // for the frame drawn next.
        int barWidth = GameCanvas.sprites[26].frameWidth(GameCanvas.sprites[26].firstFrameId(15)) - 2;
        GameCanvas.sprites[26].drawAnimFrame(graphics, 15, 0, 63, 155, 0, 0, 0);
        Graphics target;
        int color;
        // The bar is green above half of max, for example 126 of 250.
        if (currentHealth > max >> 1) {
            target = graphics;
            color = 65280;
        } else {
            // blink when health is low
            target = graphics;
            // frameCount % 15 above 7 shows red for 7 frames (8 to 14), then white for 8 frames.
            color = GameCanvas.frameCount % 15 > 7 ? 16711680 : 16777215;
        }
        target.setColor(color);
        int fillWidth;
        // A living actor always shows at least 1 px. For example, hp 1 of 250 on a 40 px bar
        // rounds to 0 and becomes 1.
        if ((fillWidth = currentHealth * barWidth / max) == 0 && currentHealth > 0) {
            fillWidth = 1;
        }
        // The fill is centred on x 63, under the frame drawn at 63, 155.
        GameCanvas.fillRect(graphics, 63 - barWidth / 2, 152, fillWidth, 2);
    }

    private void updateBoss() {
        // State 0 freezes physics completely, so the velocity is not even cleared.
        if (this.state2 == 0) {
            return;
        }
        Actor hero = GameCanvas.hero;
        // Velocity and acceleration are cleared every tick, so only state 5 below moves this
        // actor.
        accelX = 0;
        velX = 0;
        accelY = 0;
        velY = 0;
        if (bounds != null) {
            GameCanvas.getTile(posX / 14, (bounds[3] + 1) / 14);
            computeBounds();
            Actor player = GameCanvas.hero;
            int dxToPlayer = posX - player.posX;
            if (dxToPlayer > 0) {
                targetGap = bounds[0] - player.bounds[2];
            } else if (dxToPlayer < 0) {
                int right = bounds[2];
                targetGap = player.bounds[0] - right;
            } else {
                targetGap = 0;
            }
            Actor watched = GameCanvas.hero;
            targetAhead = overlapsStripAhead(watched, 135);
            // The marker is told once and then dropped, so the message is not repeated on later
            // ticks.
            if (currentHealth <= 0 && marker != null) {
                marker.sendEvent(8);
                marker = null;
            }
            // targetInRange here means within 30 px of the battle handler, edge to edge.
            targetInRange = targetGap <= 30;
            int probeX = watched.posX > posX ? bounds[0] - 1 : bounds[2] + 1;
            GameCanvas.getTile(probeX / 14, bounds[1] / 14);
            GameCanvas.getTile(probeX / 14, (bounds[1] + bounds[3] >> 1) / 14);
            GameCanvas.getTile(probeX / 14, (bounds[3] + 1) / 14);
            if (heroClampEnabled && (probeX > 6 || watched.posX <= posX) && probeX >= -6) {
                int watchedX = watched.posX;
                int selfX = posX;
            }
        }
        updateSolidFlags();
        int heroX = hero.posX;
        int heroY = hero.posY;
        // The vertical band is a third of the screen height above and below the hero.
        int band = GameCanvas.screenHeight / 3;
        switch (this.state2) {
            case 1:
                if (targetAhead) {
                    pushHeroOut();
                }
                if (!isOutsideRange(heroX) && this.posY > heroY - band && this.posY < heroY + band) {
                    setAnimation(5);
                }
                break;
            case 2:
                if (animLooped) {
                    setAnimation(3);
                }
                break;
            case 3:
                // boolFlags[1] marks a swing that already hit, so each swing hits once.
                if (!boolFlags[1] && (prevBounds[0] != prevBounds[2] && overlaps(GameCanvas.hero.bounds, prevBounds) ? 1 : 0) != 0) {
                    // The hero loses 100 hit points directly, in addition to receiving the combat
                    // event.
                    hero.currentHealth -= 100;
                    hero.onEvent(4, 0, 0, this);
                    boolFlags[1] = true;
                }
                if (animLooped) {
                    if (boolFlags[1]) {
                        boolFlags[1] = false;
                    }
                    setAnimation(1);
                    if (GameCanvas.hintLevel == 0) {
                        hero.removeMarkerIf(37);
                    }
                    break;
                }
                if (GameCanvas.hintLevel <= 0) {
                    // show a hint marker while the player stands close in front
                    if (frame == 1 && heroX > this.posX - 60 && heroX < this.posX + 60) {
                        if (this.posX < hero.posX && facingLeft) {
                            hint38Shown = true;
                            hero.showMarker(38, GameCanvas.hero.posX, GameCanvas.hero.posY - 30);
                            break;
                        }
                        if (this.posX > hero.posX && !facingLeft) {
                            hero.showMarker(39, GameCanvas.hero.posX, GameCanvas.hero.posY - 30);
                            hint39Shown = true;
                        }
                        break;
                    }
                    if (hint38Shown) {
                        hero.removeMarkerIf(38);
                        hint38Shown = false;
                    }
                    if (hint39Shown) {
                        hero.removeMarkerIf(39);
                        hint39Shown = false;
                    }
                }
                break;
            case 4:
                if (animLooped) {
                    pushHeroOut();
                    setAnimation(3);
                }
                break;
            case 5:
                {
                    int targetX = hero.posX;
                    faceTarget(hero);
                    if (isOutsideRange(targetX)) {
                        setAnimation(1);
                        break;
                    }
                    // 1024 in this scale moves 4 px per tick.
                    velX = 1024;
                    if (targetX < this.posX) {
                        velX = -velX;
                    }
                    if (targetInRange) {
                        faceTarget(hero);
                        setAnimation(2);
                    }
                    break;
                }
            case 6:
                if (animLooped) {
                    if (attributes[8] != -1 && canStartCombo(attributes[8], this)) {
                        startCombo(attributes[8], this);
                    }
                    setAnimation(0);
                    GameCanvas.removeActor(this);
                    GameCanvas.resetDisplay();
                }
                break;
            default:
                if (animLooped) {
                    setAnimation(1);
                }
                break;
        }
        if (isHitByHeroAttack()) {
            takeHeroStrike();
            // A hit taken while idle or chasing switches this actor to the counter-attack state 4.
            if (this.state2 == 1 || this.state2 == 5) {
                setAnimation(4);
            }
        }
    }

    private int updateBossProjectile(Actor target) {
        moveByVelocity();
        if (this.bounds == null) {
            // The bounds array is allocated on first use and reused on every later frame.
            this.bounds = new int[4];
        }
        // With no positive state2 the bounds collapse to an empty box at the origin, so every
        // collision test against it uses that empty box.
        if (this.state2 > 0) {
            controller.getCollisionBox(this.bounds, this.state2, frame, 0, flags);
            this.bounds[0] += posX;
            this.bounds[2] += posX;
            this.bounds[1] += posY;
            this.bounds[3] += posY;
        } else {
            this.bounds[3] = 0;
            this.bounds[2] = 0;
            this.bounds[1] = 0;
            this.bounds[0] = 0;
        }
        Actor hero = GameCanvas.hero;
        switch (action) {
            case 0:
                break;
            case 10:
                {
                    accelY = 512;
                    int nextState = this.state2;
                    int landed;
                    // A tile value of 8 or more under the bottom centre counts as ground. Tiles
                    // below 8 are passable here.
                    if (GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 14, (bounds[3] + 1) / 14 + 1) >= 8) {
                        int column = (bounds[0] + bounds[2] >> 1) / 14;
                        int row;
                        // walk up to the first free tile above the ground
                        for (row = (bounds[3] + 1) / 14 + 1; GameCanvas.getTile(column, row - 1) >= 8 && row >= 0; row--) {}
                        if (nextState != -1) {
                            setAnimation(nextState);
                        }
                        computeBounds();
                        // Tiles are 14 px, so the actor is placed at row * 14. For example, row 5
                        // gives groundY 84 and y 70.
                        int groundY = (row + 1) * 14;
                        if (!isStunned() && (state == 150 || state == 130 || state == 100)) {
                            posY = groundY - 14;
                        }
                        accelY = 0;
                        velY = 0;
                        landed = 1;
                    } else {
                        landed = 0;
                    }
                    if (landed != 0) {
                        setAction(25);
                        landCounter = 0;
                    }
                    if (overlaps(this.bounds, hero.bounds)) {
                        hero.onEvent(4, 0, 0, this);
                    }
                    break;
                }
            case 20:
                if (animLooped) {
                    setAction(-10);
                }
                break;
            case 25:
                landCounter++;
                landCounter = 0;
                setActionAndAnimation(20, 14);
                if (heroPlatform == this) {
                    heroPlatform = null;
                }
                break;
            case 27:
                // stepCounter is static, so every actor in action 27 advances the same count.
                // Nothing here resets it after it reaches 8.
                if (++stepCounter == 8) {
                    velY = 0;
                    setAction(28);
                    GameCanvas.playSound(-1);
                }
                break;
            case 28:
                if (hero.action != 1070) {
                    setAction(30);
                    int centerX = target.children[6].bounds[0] + target.children[6].bounds[2] >> 1;
                    int centerY = target.children[6].bounds[1] + target.children[6].bounds[3] >> 1;
                    int offsetX = centerX - posX;
                    int offsetY = centerY - posY;
                    int distance = GameCanvas.distance(offsetX, offsetY);
                    // The offset to the centre of children[6] is divided by its length, which
                    // gives a velocity of magnitude 3840 pointing at that centre.
                    velX = GameCanvas.fixedDiv(GameCanvas.fixedMul(3840, offsetX), distance);
                    velY = GameCanvas.fixedDiv(GameCanvas.fixedMul(3840, offsetY), distance);
                }
                break;
            case 30:
                GameCanvas.spawnEffect(target.posX - 120, target.posY - 270, 10, 0, GameCanvas.effectSprite);
                if (overlaps(this.bounds, target.children[6].bounds)) {
                    velY = 0;
                    velX = 0;
                    setActionAndAnimation(20, 14);
                    // A collision costs the target 15 hit points and plays sound 10.
                    target.currentHealth -= 15;
                    target.setActionAndAnimation(33, bossLeftSide ? 10 : 11);
                    GameCanvas.playSound(10);
                }
                break;
            default:
                // Unknown actions fall back to 0. The value -10, which action 20 sets, is left in
                // place.
                if (action != -10) {
                    action = 0;
                }
                break;
        }
        return action;
    }


   private void restartPatrol() {
      ++patrolRestarts;
      this.startAction(20);
   }

   private static void restartSequence(final int id) {
      final int unit = GameCanvas.findSequence(id);
      // Running frames are reset before the unit's frames start, so effects do not stack.
      GameCanvas.stopSequences();
      GameCanvas.startSequence(unit);
   }

   private boolean isCharged() {
      if (this.attributes[17] == 1) {
         return true;
      }
      return false;
   }

   private boolean canFire() {
      // patrolRestarts grows by one per patrol restart and is cleared on a fire or a reset, so firing
      // needs at least two restarts in a row.
      if (this.isCharged() && patrolRestarts >= 2) {
         return true;
      }
      return false;
   }

   private void updateSegmentBoss() {
      this.finishFrame();
      // Horizontal speed is cleared every frame. The patrol step in case 20 must set it again on
      // each tick it wants movement.
      this.velX = 0;

      for (int i = 0; i < 7; ++i) {
         if (this.children[i].bounds == null) {
            this.children[i].bounds = new int[4];
         }

         // The old corner is captured before the box is recomputed, because the velocity below is
         // measured against it.
         final int ox = this.children[i].bounds[0];
         final int oy = this.children[i].bounds[1];
         boolean mirrored = false;
         if ((this.controller.sheet.getFlags(this.state2, this.frame) & 1) != 0) {
            mirrored = true;
         }

         // a mirrored frame swaps the left and right boxes of each pair
         int box = 0;
         if (mirrored) {
            box = i / 2 << 1;
            final int odd = i % 2;
            box += 1 - odd;
         } else {
            box = i;
         }

         if (i == 6) {
            this.controller.getCollisionBox(this.children[i].bounds, this.state2, this.frame, i, 0);
         } else {
            this.controller.getCollisionBox(this.children[i].bounds, this.state2, this.frame, box, 0);
         }

         this.controller.getCollisionBox(this.children[i].bounds, this.state2, this.frame, i, this.controller.sheet.getFlags(this.state2, this.frame));
         // Collision boxes come back relative to the sprite origin. Adding the actor position
         // turns them into world coordinates, which the overlap tests with the player need.
         this.children[i].bounds[0] += this.posX;
         this.children[i].bounds[1] += this.posY;
         this.children[i].bounds[2] += this.posX;
         this.children[i].bounds[3] += this.posY;
         this.children[i].velY = 0;
         this.children[i].velX = 0;
         // A zero-width box has no shape this frame. It gets no velocity, so a box that reappears
         // does not fling whatever stands on it.
         if (this.children[i].bounds[0] == this.children[i].bounds[2]) {
            this.children[i].velY = 0;
            this.children[i].velX = 0;
         } else {
            // Velocity is how far the box's top-left corner moved since the last frame, in 8.8
            // fixed point, so a 3 px shift gives 768. Platforms use it to carry the player.
            this.children[i].velX = this.children[i].bounds[0] - ox << 8;
            this.children[i].velY = this.children[i].bounds[1] - oy << 8;
         }
      }

      for (int i = 7; i < 8; ++i) {
         this.children[7].updateBossProjectile(this);
      }

      final Actor player = GameCanvas.hero;
      switch (this.action) {
         case 0:
            // This clears flag bit 32 and sets bit 16 on entry.
            this.flags &= -33;
            this.flags |= 16;
            this.setActionAndAnimation(10, 0);
            this.changeSide(false);
            patrolTicks = 0;
            patrolRestarts = 0;
            break;

         case 10:
            if (this.finishFrame()) {
               this.startAction(20);
            }
            break;

         case 20:
            this.setAnimation(20);
            ++bossPhaseTicks;
            final int mask = this.stepRoomMask(player);
            final boolean canLeft = (mask & 1) != 0;
            final boolean canRight = (mask & 2) != 0;
            boolean giveUp = false;
            // After 48 movement ticks without an opening, the actor gives up and attacks anyway.
            if (patrolTicks >= 48) {
               giveUp = true;
            }

            final int[] leftBounds = this.children[0].bounds;
            final int[] rightBounds = this.children[1].bounds;
            if (!canLeft && !canRight) {
               giveUp = true;
            }

            // A give-up always takes this first branch, so it attacks from the left side no matter
            // where the player is.
            if (giveUp || isBetween(player.posX, leftBounds[0], leftBounds[2])) {
               this.changeSide(true);
               patrolTicks = 0;
               this.aiCounters[0] = bossLeftSide ? 0 : 1;
               this.setActionAndAnimation(30, this.canFire() ? 19 : 9);
            } else if (giveUp || isBetween(player.posX, rightBounds[0], rightBounds[2])) {
               this.changeSide(false);
               patrolTicks = 0;
               this.aiCounters[0] = bossLeftSide ? 0 : 1;
               this.setActionAndAnimation(30, this.canFire() ? 19 : 9);
            } else if (this.isCharged() && patrolTicks >= 36 && patrolRestarts <= 0 && player.posX > this.children[0].bounds[2] && player.posX < this.children[1].bounds[0]) {
               patrolTicks = 0;
               this.changeSide(Math.abs(player.posX - this.children[0].bounds[2]) < Math.abs(player.posX - this.children[1].bounds[0]));
               this.aiCounters[0] = bossLeftSide ? 0 : 1;
               this.setActionAndAnimation(30, bossLeftSide ? 17 : 18);
            } else if (bossPhaseTicks % 16 < 6) {
               break;
            } else {
               ++patrolTicks;
               if (player.velX == 0) {
                  if (canLeft) {
                     // 2048 is 8 px per tick in 8.8 fixed point. The right-hand step is assigned
                     // afterwards, so it wins when both sides are open.
                     this.velX = -2048;
                  }

                  if (canRight && (player.posX > this.children[0].bounds[2] && player.posX < this.posX || player.posX > this.children[1].bounds[2] || !canLeft)) {
                     this.velX = 2048;
                  }
               } else {
                  if (this.posX > player.posX && canLeft) {
                     // 1280 is 5 px per tick, a slower approach used while the player is moving.
                     this.velX = -1280;
                  }

                  if (this.posX < player.posX && canRight) {
                     this.velX = 1280;
                  }
               }
            }
            break;

         case 30:
            if (this.state2 == 17 || this.state2 == 18) {
               this.showMarker(31, player.posX, player.posY - 100);
            }

            if (overlaps(player.bounds, this.children[2].bounds) || overlaps(player.bounds, this.children[3].bounds)) {
               if (this.state2 == 17) {
                  player.setHeading(180);
               } else if (this.state2 == 18) {
                  player.setHeading(0);
               } else if (this.state2 == 19) {
                  if (overlaps(player.bounds, this.children[2].bounds)) {
                     if (this.children[2].bounds[0] + Math.abs(this.children[2].bounds[2]) / 2 < player.posX) {
                        player.setHeading(180);
                     } else {
                        player.setHeading(0);
                     }
                  } else if (this.children[3].bounds[0] + Math.abs(this.children[3].bounds[2]) / 2 < player.posX) {
                     player.setHeading(180);
                  } else {
                     player.setHeading(0);
                  }
               }

               player.onEvent(4, 0, 0, this);
            }

            if (this.finishFrame()) {
               if (this.canFire()) {
                  GameCanvas.playSound(15);
                  GameCanvas.playEffect(13);
                  this.setActionAndAnimation(31, 0);
                  patrolRestarts = 0;
               } else {
                  this.restartPatrol();
               }

               if (this.state2 == 9) {
                  GameCanvas.playEffect(13);
               }

               this.removeMarker();
            }
            break;

         case 31:
            for (int i = 7; i < 8; ++i) {
               // Only child 7 is spawned, 300 px above the actor and at the player's x. It
               // restarts only once it has gone inactive.
               if (this.children[7].action <= 0) {
                  this.children[7].setActionAndAnimation(10, 13);
                  this.children[7].posY = this.posY - 300;
                  this.children[7].posX = player.posX;
               }
            }

            // Action 25 of child 7 marks its arrival. It then switches to the landing state.
            final boolean reached = this.children[7].action == 25;
            if (reached) {
               for (int i = 7; i < 8; ++i) {
                  this.children[7].setActionAndAnimation(20, 14);
               }

               this.setActionAndAnimation(34, bossLeftSide ? 1 : 5);
               GameCanvas.playEffect(13);
            }
            break;

         case 32:
         case 33:
            break;

         case 34:
            if (this.animLooped) {
               bossPhaseTicks = 0;
               this.clearMotion();
               this.setActionAndAnimation(35, bossLeftSide ? 2 : 6);
               skipFirstRideTick = true;
            }
            break;

         case 35:
            ++bossPhaseTicks;
            // The platform phase lasts at most 96 ticks before patrol resumes.
            if (bossPhaseTicks >= 96) {
               this.restartPatrol();
            } else {
               final Actor platform = this.children[bossLeftSide ? 0 : 1];
               platform.handlePlatform(false, false);
               if (player.attachedTo != platform) {
                  this.releaseAttachment();
               }

               // The player must stay above the platform top for more than five consecutive ticks
               // before the ride starts. skipFirstRideTick skips the first tick after entering case 35.
               if (player.bounds[1] < platform.bounds[1] && platform.hasRider && !skipFirstRideTick) {
                  if (this.aiCounters[1] > 5 && player.action != 1023 && player.action != 1024) {
                     bossPhaseTicks = 0;
                     this.aiCounters[0] = this.children[0].hasRider ? 1 : 0;
                     this.setActionAndAnimation(36, bossLeftSide ? 3 : 7);
                  } else {
                     ++this.aiCounters[1];
                  }
               } else {
                  this.aiCounters[1] = 0;
                  skipFirstRideTick = false;
               }
            }
            break;

         case 36:
            ++bossPhaseTicks;
            // Riding ends after 36 ticks, on either listed key, or on a pending refire. Any
            // attachment is then released.
            if (!verticalTileHit && bossPhaseTicks < 36 && !GameCanvas.isKeyDown(KEY_UP) && !GameCanvas.isKeyDown(KEY_FIRE)) {
               final Actor platform = this.children[bossLeftSide ? 0 : 1];
               // The player is moved by the platform's own displacement. The velocity is then
               // zeroed, so the same step is not applied twice.
               if (platform.hasRider) {
                  player.setPosition(player.fixedX + platform.velX, player.fixedY + platform.velY);
                  platform.velY = 0;
                  platform.velX = 0;
               }

               platform.updateFullMovement();
               if (this.state2 != 0 && this.animLooped) {
                  this.setAnimation(0);
               }

               final boolean leaping = player.attachedTo == platform && (bossLeftSide ? !player.facesLeft() : player.facesLeft())
                     && (player.action == 1004 || player.action == 1002);
               if (leaping) {
                  // The landing point is 20 px inside the near edge of box 6 and 25 px above its
                  // top. The offsets are kept for the launch that follows.
                  final int jumpX = bossLeftSide ? this.children[6].bounds[0] + 20 : this.children[6].bounds[2] - 20;
                  final int jumpY = this.children[6].bounds[1] - 25;
                  leapOffsetX = jumpX - player.posX;
                  leapOffsetY = jumpY - player.posY;
                  bossPhaseTicks = 0;
               }

               if (player.action != 1071 && player.action != 1072 && player.action != 1073 && player.action != 1074) {
                  this.children[6].letHeroClimbOn();
               }

               if (player.attachedTo == this.children[6]) {
                  this.startAction(55);
                  bossPhaseTicks = 0;
                  holdDamage = 0;
               } else if (player.attachedTo == null && isJumpAction(player.action)) {
                  if (bossLeftSide && !player.facesLeft() || !bossLeftSide && player.facesLeft()) {
                     player.velX = launchVelX(leapOffsetX);
                     player.velY = launchVelY(leapOffsetY);
                     // Each counted tick adds 768 of downward speed, so a launch that starts later
                     // arcs flatter.
                     player.velY += 768 * bossPhaseTicks;
                     player.accelY = 0;
                     player.accelX = 0;
                  }

                  ++bossPhaseTicks;
               }
            } else {
               bossPhaseTicks = 0;
               // The attached actor's flag is cleared together with the link, so no stale platform
               // keeps reporting contact.
               if (GameCanvas.hero.attachedTo != null) {
                  GameCanvas.hero.attachedTo.hasRider = false;
                  GameCanvas.hero.attachedTo = null;
                  heroPlatform = null;
               }

               this.setActionAndAnimation(10, 0);
            }
            break;

         case 55:
         case 56:
            ++bossPhaseTicks;
            if (GameCanvas.isKeyDown(KEY_DOWN)) {
               GameCanvas.addTarget(GameCanvas.cameraX, GameCanvas.cameraY, 10, 0, GameCanvas.lives, 0);
            }

            if (player.action != 1071 && player.action != 1072 && player.action != 1073 && player.action != 1074) {
               this.children[6].letHeroClimbOn();
            }

            this.showMarker(28, player.posX, player.posY + 70);
            if (GameCanvas.isKeyDown(KEY_FIRE)) {
               if (player.action == 1023 && player.attachedTo == this.children[6]) {
                  player.setAction(1071);
               } else if (player.action == 1071 && actionElapsedMs > 70) {
                  player.pendingAction = 1072;
               } else if (player.action == 1072 && actionElapsedMs > 90) {
                  player.pendingAction = 1073;
               }
            }

            final int id = bossLeftSide ? 4 : 5;
            final boolean attacking = player.isAttacking();
            if (attacking) {
               player.getAttackBox(player.prevBounds);
            }

            // A zero-width attack box means the player has no active hit this frame.
            if (attacking && player.prevBounds[0] != player.prevBounds[2] && overlaps(this.children[id].bounds, player.prevBounds)) {
               int damage = 0;
               if (player.action == 1071) {
                  damage = 10;
               } else if (player.action == 1072) {
                  damage = 15;
               } else if (player.action == 1073) {
                  damage = 8;
               } else {
                  damage = 25;
               }

               // Segment health never goes below zero. The body's health is the sum of segments 4
               // and 5, so it reaches zero only when both are empty.
               this.children[id].currentHealth -= damage;
               if (this.children[id].currentHealth <= 0) {
                  this.children[id].currentHealth = 0;
               }

               holdDamage += damage;
               GameCanvas.playEffect(10);
               this.children[id].playHitSound();
               this.currentHealth = this.children[4].currentHealth + this.children[5].currentHealth;
               if (this.currentHealth <= 0) {
                  this.setActionAndAnimation(100, 12);
                  break;
               }

               GameCanvas.playEffect(10);
               this.setActionAndAnimation(56, id == 4 ? 10 : 11);
            }

            // The hold ends on any listed key, on 62 total damage, or after 36 ticks.
            if (GameCanvas.isKeyDown(KEY_LEFT) || GameCanvas.isKeyDown(KEY_RIGHT) || GameCanvas.isKeyDown(KEY_UP) || GameCanvas.isKeyDown(KEY_DOWN) || GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(8)
                  || GameCanvas.isKeyDown(128) || GameCanvas.isKeyDown(512) || holdDamage >= 62 || bossPhaseTicks >= 36) {
               this.aiCounters[0] = bossLeftSide ? 0 : 1;
               this.setActionAndAnimation(57, -1);
               this.clearMotion();
               bossPhaseTicks = 0;
               holdDamage = 0;
            } else if (this.finishFrame() && this.action == 56) {
               this.setActionAndAnimation(55, 0);
            }
            break;

         case 57:
            // aiCounters[0] records the side chosen before the strike. It selects which attribute
            // holds the effect id.
            final boolean rightSide = this.aiCounters[0] == 1;
            player.setAction(1023);
            this.setActionAndAnimation(59, -1);
            actedThisTurn = true;
            activeCount = this.posX;
            actorCount = this.posY;
            this.clearMotion();
            restartSequence(this.attributes[rightSide ? 8 : 7]);
            player.attachedTo = null;
            heroPlatform = null;
            break;

         case 59:
            if (!GameCanvas.anySequenceActive() && this.finishFrame()) {
               actedThisTurn = false;
               actorCount = 0;
               activeCount = 0;
               this.setActionAndAnimation(10, 0);
            }
            break;

         case 100:
            clearInput();
            this.clearMotion();
            actedThisTurn = true;
            activeCount = this.posX;
            actorCount = this.posY;
            restartSequence(this.attributes[bossLeftSide ? 9 : 18]);
            // The end sequence starts once: the hero lets go of the centre platform and the
            // beaten boss rests in action 33.
            player.attachedTo = null;
            heroPlatform = null;
            this.startAction(33);
            break;

         default:
            this.action = 0;
            break;
      }

   }

   // bit 1: room to step left, bit 2: room to step right
   private int stepRoomMask(final Actor target) {
      int mask = 0;
      // This is the player position shifted by the spacing between segments 1 and 0. It tests
      // whether the opposite segment would cross the arena edge.
      final int leftReach = target.posX - (this.children[1].bounds[0] - this.children[0].bounds[0]);
      final int rightReach = target.posX + (this.children[1].bounds[2] - this.children[0].bounds[2]);
      boolean canLeft = true;
      boolean canRight = true;
      if (leftReach < this.aiCounters[2] && this.children[0].bounds[0] < target.posX) {
         canLeft = false;
      }

      if (rightReach > this.aiCounters[3] && this.children[1].bounds[2] > target.posX) {
         canRight = false;
      }

      if (this.posX - 100 <= this.aiCounters[2]) {
         canLeft = false;
      }

      if (this.posX + 100 >= this.aiCounters[3]) {
         canRight = false;
      }

      if (canLeft) {
         mask = 1;
      }

      if (canRight) {
         mask |= 2;
      }

      return mask;
   }

   private void letHeroClimbOn() {
      final Actor player = GameCanvas.hero;
      // The reach box is 7 px wider than the player on each side. It spans from 30 px above the
      // top to 10 px above the bottom.
      final int[] reach = new int[4];
      reach[0] = player.bounds[0] - 7;
      reach[1] = player.bounds[1] - 20 - 10;
      reach[2] = player.bounds[2] + 7;
      reach[3] = player.bounds[3] - 20 + 10;

      if ((player.velX != 0 || isInJump(player))
            && overlaps(reach, this.bounds)
            && this.bounds[1] >= reach[1]
            && this.bounds[1] <= reach[3]) {
         // A previous platform loses its contact flag before the new one is taken, so only one
         // child is ever flagged through this path.
         if (player.attachedTo != null) {
            player.attachedTo.hasRider = false;
         }

         player.attachedTo = null;
         this.hasRider = true;
         player.attachedTo = this;
         player.setAction(1023);
         player.computeBounds();
         // The player is pinned to the horizontal centre of its box and its bottom edge, in 8.8
         // fixed point.
         player.setPosition(player.bounds[0] + player.bounds[2] >> 1 << 8, player.bounds[3] << 8);
         if (player.facesLeft()) {
            this.snapHeroToEdge(24, 18);
         } else {
            this.snapHeroToEdge(18, 24);
         }

         clearInput();
      }

      if ((player.attachedTo == this || overlaps(reach, this.bounds))
            && (player.action == 1024 || player.action == 1007 || player.action == 1006)) {
         if (this.bounds[0] != this.bounds[2]) {
            if (player.facesLeft()) {
               this.snapHeroToEdge(24, 18);
            } else {
               this.snapHeroToEdge(18, 24);
            }
         }

         clearInput();
         player.setAction(1023);
         player.attachedTo = this;
      }

      // This mirrors whatever the player is attached to after both checks, including null.
      heroPlatform = player.attachedTo;
   }

   private void drawSegmentBoss() {
      // Only a live, active, charged actor registers itself as the active handler.
      if (this.action > 0 && this.currentHealth > 0 && this.isCharged()) {
         GameCanvas.setActiveHandler(this);
      }

      this.controller.drawAnimFrame(graphics, this.state2, this.frame, this.posX, this.posY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);

      final Actor player = GameCanvas.hero;
      switch (this.action) {
         case 35:
            boolean near = false;
            if (bossLeftSide) {
               if (player.posX > this.posX - 150) {
                  near = true;
               }
            } else if (player.posX < this.posX + 150) {
               near = true;
            }

            // frameCount % 4 cycles a four-frame indicator. The sprite switches when the player is
            // within 150 px on the active side.
            GameCanvas.sprites[7].drawAnimFrame(graphics, near ? 35 : 34, GameCanvas.frameCount % 4, bossLeftSide ? this.posX - 42 : this.posX + 45, this.posY - 28, 0, GameCanvas.cameraX, GameCanvas.cameraY);
            break;

         case 36:
            if (this.state2 == 0) {
               GameCanvas.sprites[7].drawAnimFrame(graphics, bossLeftSide ? 26 : 24, GameCanvas.frameCount % 4, GameCanvas.hero.posX, GameCanvas.hero.posY, 0, GameCanvas.cameraX, GameCanvas.cameraY);
            }
            break;

         default:
            break;
      }

      for (int i = 7; i < 8; ++i) {
         if (this.children[7].action > 0) {
            this.children[7].controller
                  .drawAnimFrame(graphics, this.children[7].state2, this.children[7].frame, this.children[7].posX, this.children[7].posY, this.children[7].flags, GameCanvas.cameraX, GameCanvas.cameraY);
            final Actor shadowed = this.children[7];
            final int centerX = shadowed.bounds[0] + shadowed.bounds[2] >> 1;
            int row = (shadowed.bounds[3] + 1) / 14;
            final int column = centerX / 14;

            // search downwards for the first solid tile to drop the shadow on
            boolean grounded = false;
            // Tiles are 14 px. The search stops one tile past the bottom of the 160 px view, and a
            // tile value of 8 or more counts as ground.
            for (; row * 14 < GameCanvas.cameraY + GameCanvas.screenHeight + 14; ++row) {
               if (GameCanvas.getTile(column, row) >= 8) {
                  grounded = true;
                  break;
               }
            }

            GameCanvas.getTile(column, row);
            final int groundY = row * 14 + 1;
            // The shadow is an ellipse 10 px tall, 96 px wide for size class 2 and 50 px
            // otherwise, centred under the box on the ground row.
            if (shadowed.state == 103 && grounded && shadowed.action == 10) {
               if (shadowed.attackPhase == 2) {
                  graphics.fillArc(centerX - GameCanvas.cameraX - 48, groundY - GameCanvas.cameraY - 5, 96, 10, 0, 360);
               } else {
                  graphics.fillArc(centerX - GameCanvas.cameraX - 25, groundY - GameCanvas.cameraY - 5, 50, 10, 0, 360);
               }
            }

            this.children[7].tick();
         }
      }
   }

   /**
    * The chosen side is flipped when its segment (4 for left, 5 for right) is out of health. If
    * both are dead, it still flips.
    */
   private void changeSide(final boolean leftSide) {
      bossLeftSide = leftSide;
      boolean swap = false;
      if (leftSide && (this.children[4].currentHealth <= 0 ? true : false)) {
         swap = true;
      } else if (!leftSide && (this.children[5].currentHealth <= 0 ? true : false)) {
         swap = true;
      }

      if (swap) {
         bossLeftSide = !bossLeftSide;
      }

   }

   /**
    * This gives one eighth of the distance per tick in 8.8 fixed point. For example, 80 px becomes
    * 2560, which is 10 px per tick.
    */
   private static int launchVelX(final int value) {
      return (value << 8) / 8;
   }

   /**
    * This adds a constant upward bias of 2688 to the same scaling. For example, -40 px becomes
    * -1280 - 2688 = -3968.
    */
   private static int launchVelY(final int value) {
      return (value << 8) / 8 - 3072 + 384;
   }

   private void updatePickup() {
      final Actor player = GameCanvas.hero;
      if (player.isFrozen()) {
         return;
      }

      final int aimX = player.posX + (player.facesLeft() ? -10 : 10);
      int aimY = player.posY - 30;
      if (player.action == 1011) {
         aimY += 15;
      }

      final int dx = aimX - this.posX;
      final int dy = aimY - this.posY;
      final int distance = GameCanvas.distance(dx, dy);

      switch (this.action) {
         case 16:
            if (distance <= this.aiCounters[1] >> 8) {
               this.velY = -3072;
               this.velX = 0;
               this.setPickupAction(1002);
            }
            break;

         case 1001:
         case 1002:
         case 1003:
         case 1004:
            // Health doubles as speed here. It grows by 520 per tick and is held between 520 and
            // 6400, which is 2 to 25 px per tick.
            this.currentHealth = GameCanvas.clampValue(this.currentHealth + 520, 520, 6400);
            final int speed = this.currentHealth;
            // When within one step, the actor snaps onto the aim point instead of overshooting it.
            if (distance <= speed >> 8) {
               this.posX = aimX;
               this.posY = aimY;
            } else {
               final int angle = GameCanvas.angleOf(dx, dy);
               // A random jitter of up to 4 px is added to the horizontal speed.
               this.velX = GameCanvas.mulSin(speed, angle) + (GameCanvas.randomRange(-4, 4) << 8);
               this.velY = GameCanvas.mulCos(speed, angle);
            }

            this.velX = GameCanvas.clampValue(this.velX, -6400, 6400);
            this.velY = GameCanvas.clampValue(this.velY, -6400, 6400);
            // For example, a shifted distance of 37 gives 100. Anything larger is held at 100.
            final int percent = (distance >> 8) * 100 / 37;
            this.aiCounters[2] = percent > 100 ? 100 : percent;
            // On the first call the box is only allocated. It is filled from the position on the
            // next tick.
            if (this.bounds == null) {
               this.bounds = new int[4];
            } else {
               this.bounds[0] = this.posX - 4;
               this.bounds[1] = this.posY - 4;
               this.bounds[2] = this.posX + 4;
               this.bounds[3] = this.posY;
            }

            final Actor target = GameCanvas.hero;
            if (GameCanvas.intersects(target.bounds, this.bounds)) {
               target.onEvent(2, 0, 0, this);
               this.setPickupAction(1005);
            }
            break;

         case 1005:
            if (this.finishFrame()) {
               this.sendEvent(8);
            }
            break;

         default:
            break;
      }
   }

   private void setPickupAction(final int newAction) {
      this.accelY = 0;
      int anim;
      switch (newAction) {
         case 16:
            anim = 0;
            break;

         case 1005:
            this.velY = 0;
            this.velX = 0;
            anim = 6;
            break;

         // Any action other than 16 or 1005 zeroes health and plays animation 7.
         default:
            this.currentHealth = 0;
            anim = 7;
            break;
      }

      this.action = newAction;
      this.stateTimer = 0;
      this.setAnimation(anim);
   }

   /**
    * The score grows 50 per full three, so a value of 7 gives 500 and a value of 0 gives 400.
    */
   private static int scoreFor(final int value) {
      return 400 + 50 * (value / 3);
   }


    /**
     * Scans only when velY is at least 0x1700. It overwrites target with the first live
     * candidate in state 130 or 150 whose attributes[24] is 4 and whose box intersects ours.
     */
    private boolean isFallingOntoFoe() {
        if (velY < 0x1700) {
            return false;
        }
        Actor[] drawOrder = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        for (int i = 0; i < count; i++) {
            Actor candidate = drawOrder[i];
            if ((candidate.flags & 0x20) == 0
                    && !candidate.isFrozen()
                    && candidate.isActive()) {
                boolean match;
                switch (candidate.state) {
                    case 130:
                    case 150:
                        match = (4 == candidate.attributes[24]);
                        break;
                    default:
                        match = false;
                        break;
                }
                if (match && GameCanvas.intersects(candidate.bounds, bounds)) {
                    target = candidate;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * At the end of the animation, phase 1 or 2 moves on to nextAction and any other phase waits.
     * While it runs, enough idle frames in a safe spot latch phase 1.
     */
    private void handleAttack(int idleLimit, int nextAction) {
        if (isAnimationDone()) {
            if (!isGrounded()) {
                setAction(1007);
                return;
            }
            switch (attackPhase) {
                case 1:
                case 2:
                    setAction(nextAction);
                    break;
                default:
                    break;
            }
            return;
        }
        if (isAttackPressed()) {
            if (actionElapsedMs > idleLimit) {
                attackPhase = 1;
            }
        }
    }

     /**
      * fallStartY is recorded by dropToGround. Example: fallStartY=100 and posY=250 is a drop of 150 > 140, so
      * this returns maxHealth; otherwise it returns 0.
      */
     private int fallDamage() {
         int speed = 0;
         if (posY - fallStartY > 140) {
             speed = maxHealth;
         }
         return speed;
     }

     private boolean isTallWallAhead() {
         // When collisionFlags bit 4 is set, blockingActor must be non-null here.
         if ((collisionFlags & 4) != 0 && (blockingActor.flags & 0x8000) != 0) {
             return false;
         }
         // Probes the terrain on the side the actor faces: -1 to the left, +1 to the right.
         return hitsTerrain(facesLeft() ? -1 : 1, -20, 2, 0);
     }

    private void chooseAction() {
        // Each check below returns, so its order is the priority of the commands. A hazard snap or
        // not being busy ends in 1007.
        if (isGrounded() && !avoidHazard()) {
            if (isRollHeld()) {
                startRoll();
                return;
            }
            if (isJumpHeld()) {
                startJump();
                return;
            }
            boolean hasEntry = (heroCommands & 0x40) != 0;
            if (hasEntry) {
                setAction(1010);
                return;
            }
            if (isSideHeld()) {
                if (isBackHeld()) {
                    setAction(3);
                    return;
                }
                setAction(1);
                return;
            }
            boolean special = false;
            if ((heroCommands & 0x2000) != 0) {
                // The special costs 150 of specialEnergy and needs at least that much, so this path never
                // drives specialEnergy negative. The cost is paid even when level sets no action.
                special = (specialEnergy >= 150);
            }
            if (special) {
                Actor self = this;
                switch (specialKind) {
                    case 1:
                        self.setAction(1078);
                        break;
                    default:
                        break;
                }
                // Deducted whatever level is.
                specialEnergy -= 150;
                return;
            }
            if (isAttackPressed()) {
                setAction(1062);
                return;
            }
            if (heroLinkedOnce) {
                if ((heroCommands & 0x11000) != 0 && canReach(target)) {
                    setAction(1017);
                    return;
                }
            }
            if (isGuardHeld()) {
                Actor self = this;
                Actor near = findFoeInRange(150, false);
                if (near != null && !near.isFrozen()) {
                    self.faceToward(near);
                }
                self.setAction(1025);
                return;
            }
            return;
        }
        setAction(1007);
    }

    private void chooseMoveAction() {
        if (isGrounded() && !avoidHazard()) {
            if (isBackHeld()) {
                setAction(2);
                return;
            }
            if (isJumpHeld()) {
                startJump();
                return;
            }
            Actor self = this;
            boolean blockedPath;
            // The press-against-target counter runs only when there is no target, the target has
            // no box, or the target is not in state 130 and canMoveTo accepts its fixedX and top
            // edge.
            if (target == null || self.target.bounds == null
                    || self.target.state != 130 && self.canMoveTo(self.target.fixedX, self.target.bounds[1] << 8)) {
                // count frames spent pressed against a resting target
                if (heroLinkedOnce && self.target != null && self.target.velY == 0
                        && (GameCanvas.hero.facesLeft() ? self.bounds[0] - self.target.bounds[2] : self.target.bounds[0] - self.bounds[2]) < 20) {
                    self.stateTimer += 1;
                    self.accelX = 0;
                    self.velX = 0;
                } else {
                    self.stateTimer = 0;
                }
                // The count must pass 4, so the fifth consecutive frame triggers 1020, and the
                // counter restarts from 0.
                if (self.stateTimer > 4) {
                    self.stateTimer = 0;
                    blockedPath = true;
                } else {
                    blockedPath = false;
                }
            } else {
                blockedPath = false;
            }
            if (blockedPath) {
                Actor self2 = this;
                if (target != null && tryPlaceHeroOn(self2.target, 34, self2.facesLeft() ? 24 : 18)) {
                    self2.velY = 0;
                    self2.velX = 0;
                    self2.setAction(1020);
                    heroPlatform = self2.target;
                }
                return;
            }
            if (isAttackPressed()) {
                setAction(1062);
                return;
            }
            if (isSideHeld()) {
                Actor self2 = this;
                // Engaging is off when the last grabbed target is in state 47, or no 0x300000
                // input bit is set, or neither collision bit 1 nor the bit-4-plus-blocker-0x8000
                // case holds.
                boolean engage = !(heroPlatform != null && heroPlatform.state == 47
                        || (heroCommands & 0x300000) == 0
                        || (self2.collisionFlags & 1) == 0
                                && ((self2.collisionFlags & 4) == 0 || (blockingActor.flags & 0x8000) == 0));
                if (engage) {
                    if (!isTallWallAhead()) {
                        setAction(1037);
                        return;
                    }
                    if (findLedge()) {
                        climbToCell(ledgeCell);
                        return;
                    }
                }
                return;
            }
            if (actionElapsedMs > 450) {
                setAction(2);
                return;
            }
            setAction(0);
            return;
        }
        setAction(1007);
    }

    private void updateStrike() {
        brake(false);
        if (isRollHeld()) {
            startRoll();
            return;
        }
        Actor self = this;
        // A box with equal left and right edges has zero width and produces no sound.
        if (prevBounds[0] == self.prevBounds[2]) {
            return;
        }
        // Seed 0 always plays sound 1. Seed 1 plays sound 0 only if some live, unfrozen actor
        // overlaps prevBounds.
        switch (strikeVariant) {
            case 0:
                playSfx(1);
                break;
            case 1:
                boolean found = false;
                Actor[] drawOrder = GameCanvas.drawOrder;
                int count = GameCanvas.drawCount;
                int i = 0;
                while (i < count) {
                    Actor other = drawOrder[i];
                    if ((other.flags & 0x20) != 0) {
                        i++;
                        continue;
                    }
                    if (other.isFrozen()) {
                        i++;
                        continue;
                    }
                    if (!other.isActive()) {
                        i++;
                        continue;
                    }
                    if (GameCanvas.intersects(other.bounds, self.prevBounds)) {
                        found = true;
                        break;
                    }
                    i++;
                }
                if (found) {
                    playSfx(0);
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void brake(boolean flag) {
        // Action 2 moves with 768, everything else with 576.
        brakeAgainstFacing(action == 2 ? 768 : 576, flag);
    }

    private void updateSwimIdle() {
        if (isAttackPressed()) {
            setAction(1082);
            return;
        }
        if (isDirectionHeld()) {
            startSwimMove();
            return;
        }
        if (!isGrounded() && !isWaterAt(0)) {
            setAction(1007);
        }
    }

    private void updateSwim() {
        // Velocity is recomputed from heading and aim before any command is chosen.
        computeVelocity();
        if (!isGrounded() && !isWaterAt(0)) {
            setAction(1007);
            return;
        }
        if (isDirectionHeld()) {
            if (!isGrounded()) {
                startSwimMove();
                return;
            }
            if ((heroCommands & 0x40) != 0) {
                if ((collisionFlags & 8) == 0) {
                    landFromFall();
                    return;
                }
            } else {
                startSwimMove();
                return;
            }
        }
        setAction(1048);
    }

    private void updateDuck() {
        if (!isGrounded()) {
            // Horizontal speed is halved when leaving this state.
            velX >>= 1;
            setAction(1007);
            return;
        }
        // Bit 0x800 latches phase 1, which picks 1066 over the fallback when the animation ends.
        if ((heroCommands & 0x800) != 0) {
            attackPhase = 1;
        }
        if (isAnimationDone()) {
            if (!canStandUp()) {
                setAction(1011);
                return;
            }
            Actor near = null;
            near = findFoeInRange(150, false);
            if (near != null && !near.isFrozen()) {
                faceToward(near);
            }
            if (attackPhase == 1) {
                setAction(1066);
            } else {
                landFromFall();
            }
        }
    }

    private void updateCrouch() {
        boolean clearAbove = (heroCommands & 0x20000) != 0 && canStandUp();
        if (clearAbove) {
            setAction(1012);
            return;
        }
        if (isJumpHeld()) {
            startJump();
            return;
        }
        if (isRollHeld()) {
            startRoll();
            return;
        }
        if (!isGrounded()) {
            velX >>= 1;
            setAction(1007);
            return;
        }
    }

    private boolean isAttacking() {
        return isBetween(action, 1061, 1109);
    }

    private void clearMotion() {
        accelX = 0;
        velY = 0;
        velX = 0;
    }

    /**
     * Acts only when collisionFlags has bit 2 and at least one bit of 0x6000. Returns true only
     * after recentring the actor.
     */
    private boolean avoidHazard() {
        if ((collisionFlags & 2) == 0) {
            return false;
        }
        if ((collisionFlags & 0x6000) == 0) {
            return false;
        }
        // The tile sampled is one pixel below the feet, on a 14-pixel grid. Example: x=30, y=27
        // gives column 2, row 2, and a recentred x of 2*14+6 = 34.
        int row = (posY + 1) / 14;
        int column;
        GameCanvas.getTile(column = posX / 14, row);
        // Java uses only the low five bits of a shift distance, so tile ids of 32 or more test the
        // same mask bit as id minus 32. The first getTile call's result is discarded.
        boolean blocked = (1 << GameCanvas.getTile(column, row) & 0x17fd04) == 0;
        if (!blocked) {
            return blocked;
        }
        // re-centre on the column when the tile below is outside the allowed set
        setPosition(column * 14 + 6 << 8, posY << 8);
        return blocked;
    }

    /**
     * cells holds a tile column and row. Example: cell (3,5) facing right targets (3*14+6, 5*14) =
     * (48,70); facing left the x offset is 0.
     */
    private void climbToCell(int[] cells) {
        int offset = facesLeft() ? 0 : 6;
        int targetX = cells[0] * 14 + offset;
        int targetY = cells[1] * 14;
        int cellX = targetX;
        Actor self = this;
        int savedX = this.fixedX;
        int savedY = self.fixedY;
        self.setPosition(cellX << 8, targetY << 8);
        self.clampToHeroBox();
        // If the camera clamp moved the actor, the cell lies outside the camera limits. The
        // position is put back from fixedX and fixedY as captured before the move.
        if (self.posX != cellX || self.posY != targetY) {
            self.setPosition(savedX, savedY);
            return;
        }
        Actor selfRef = self;
        Actor[] drawOrder = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        boolean clear = true;
        for (int i = 0; i < count; i++) {
            Actor other = drawOrder[i];
            // Only actors with flag 0x400 and without 0x20 can block the cell. Any overlap cancels
            // the move.
            if (other != null && other != selfRef && (other.flags & 0x20) == 0 && (other.flags & 0x400) != 0 && other.bounds != null) {
                if (GameCanvas.intersects(selfRef.bounds, other.bounds)) {
                    clear = false;
                    break;
                }
            }
        }
        if (clear) {
            self.setAction(1059);
        } else {
            self.setPosition(savedX, savedY);
        }
    }

    private void startJump() {
        int command;
        if ((heroCommands & 0x24) != 0) {
            command = 1004;
        } else {
            command = 1002;
        }
        heading = jumpHeading();
        setAction(command);
    }

    private void startRoll() {
        heading = (heroCommands & 8) != 0 ? 180 : 0;
        attackPhase = 0;
        setAction(1030);
    }

    private void startSwimMove() {
        boolean moveFlag;
        Actor self = this;
        if ((heroCommands & 0x24) == 0) {
            moveFlag = false;
        } else {
            moveFlag = true;
        }
        if (moveFlag) {
            // The direction probed is -1 for bit 0x20 and +1 otherwise.
            moveFlag = !self.isWaterAt((heroCommands & 0x20) != 0 ? -1 : 1);
        }
        if (moveFlag) {
            Actor self2 = this;
            heading = (heroCommands & 0x20) != 0 ? 180 : 0;
            self2.setAction(1051);
            return;
        }
        Actor self2 = this;
        boolean underwater;
        if ((heroCommands & 0x40) == 0) {
            underwater = false;
        } else {
            // Tested only when bit 0x40 is set, against the tile the actor stands in.
            underwater = (1 << GameCanvas.getTile(self2.posX / 14, self2.posY / 14) & 0x140d00) != 0;
        }
        if (underwater) {
            setAction(0);
            return;
        }
        // direction bits to heading in degrees
        int angle = 0;
        if ((heroCommands & 0x20) != 0) {
            angle = 225;
        } else if ((heroCommands & 4) != 0) {
            angle = 315;
        } else if ((heroCommands & 8) != 0) {
            angle = 135;
        } else if ((heroCommands & 1) != 0) {
            angle = 45;
        } else if ((heroCommands & 2) != 0) {
            angle = 0;
        } else if ((heroCommands & 0x10) != 0) {
            angle = 180;
        } else if ((heroCommands & 0x80) != 0) {
            angle = 270;
        } else if ((heroCommands & 0x40) != 0) {
            angle = 90;
        }
        int newAngle = angle;
        // A running 1049 is not restarted unless the heading changes.
        if (action != 1049 || newAngle != heading) {
            heading = newAngle;
            setAction(1049);
        }
    }

    private boolean applyFallDamage() {
        int speed = fallDamage();
        if (speed > 0) {
            onEvent(21, speed, 0, this);
            return true;
        }
        return false;
    }

    /**
     * A stale drop is handled first. Then 1007 becomes 1009, a saved 1011 is reissued, and
     * anything else resets to 0.
     */
    private void landFromFall() {
        if (applyFallDamage()) {
            return;
        }
        if (action == 1007) {
            setAction(1009);
            return;
        }
        if (previousAction == 1011) {
            setAction(1011);
            return;
        }
        setAction(0);
    }

    private void hangOnLedge() {
        // Moves the actor up 23 pixels before the look command.
        setPosition(posX << 8, (posY - 23) << 8);
        heading = jumpHeading();
        setAction(1044);
    }

    private int jumpHeading() {
        int facing = heading;
        // Bit 4 is checked last, so with both 0x20 and 4 set the facing is 0.
        if ((heroCommands & 0x20) != 0) {
            facing = 180;
        }
        if ((heroCommands & 0x4) != 0) {
            facing = 0;
        }
        return facing;
    }

    private void updateFall() {
        if (isHeldByLiftOrRope()) {
            return;
        }
        setAction(1081);
    }

    /**
     * False for null or while this actor has flag 0x200000; every other target is accepted.
     */
    private boolean isValidTarget(Actor other) {
        if (other == null) {
            return false;
        }
        if ((flags & 0x200000) != 0) {
            return false;
        }
        if (other.state == 112) {
            return true;
        }
        return true;
    }

    /**
     * True for the listed animation ids, or else while the last grabbed target is in state 103.
     */
    private boolean isHeldByLiftOrRope() {
        if (animator != null) {
            switch (animator.animId) {
                case 46:
                case 47:
                case 48:
                case 49:
                case 103:
                case 104:
                case 105:
                case 106:
                    return true;
                default:
                    if (heroPlatform == null) return false;
                    if (heroPlatform.state == 103) return true;
                    return false;
            }
        }
        return false;
    }

    /**
     * Horizontal bounds are clamped to 0..mapWidth, vertical ones to 0..mapHeight. heroClampRect and
     * sharedBox must already be allocated.
     */
    private static void setHeroClamp(boolean enabled, int[] bounds, int mask) {
        heroClampEnabled = enabled;
        if (heroClampEnabled) {
            heroClampEdges = mask;
            heroClampRect[0] = GameCanvas.clampValue(bounds[0], 0, GameCanvas.mapWidth);
            heroClampRect[1] = GameCanvas.clampValue(bounds[1], 0, GameCanvas.mapHeight);
            heroClampRect[2] = GameCanvas.clampValue(bounds[2], 0, GameCanvas.mapWidth);
            heroClampRect[3] = GameCanvas.clampValue(bounds[3], 0, GameCanvas.mapHeight);
        }
    }

    private void clampToHeroBox() {
        if (heroClampEnabled) {
            int curX = this.posX;
            int curY = this.posY;
            if (heroClampEnabled) {
                int[] out = sharedBox;
                int ny = curY;
                int nx = curX;
                out[0] = nx;
                out[1] = ny;
                // Mask bits: 1 left edge with a 12-pixel margin, 4 right edge with 12, 2 top with
                // 40, 8 bottom with none. Example: left bound 100, x=105, bit 1 set gives x=112.
                if ((heroClampEdges & 1) != 0 && nx < heroClampRect[0] + 12) {
                    out[0] = heroClampRect[0] + 12;
                }
                if ((heroClampEdges & 4) != 0 && nx > heroClampRect[2] - 12) {
                    out[0] = heroClampRect[2] - 12;
                }
                if ((heroClampEdges & 2) != 0 && ny < heroClampRect[1] + 40) {
                    out[1] = heroClampRect[1] + 40;
                }
                if ((heroClampEdges & 8) != 0 && ny > heroClampRect[3]) {
                    out[1] = heroClampRect[3];
                }
                curX = sharedBox[0];
                curY = sharedBox[1];
            }
            // setPosition is called only when the clamp changed something.
            if (curX != this.posX || curY != this.posY) {
                setPosition(curX << 8, curY << 8);
            }
        }
    }

    private void computeVelocity() {
        velX = GameCanvas.projectX(0, heading, moveSpeed);
        velY = GameCanvas.projectY(heading,moveSpeed);

        // For action 1, horizontal motion becomes an accelX of ±768 with the sign of
        // velX, and velX is zeroed.
        if(action == 1) {
            accelX = 768;
            if(velX < 0) {
                accelX = -accelX;
            }
            velX =0;
        }
    }

    /**
     * A null actor counts as idle.
     */
    private boolean passesThroughActors(Actor other) {
        if (other == null) {
            return true;
        }
        if (action == 1005 || action == 1047 || action == 1037 || action == 1038 || action == 1007 || action == 1030) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for unmapped actions, including 1065 with a strikeVariant outside 0..3.
     */
    private int attackIndex() {
        int index = -1;
        switch (action) {
            case 1062:
            case 1066:
                index = 0;
                break;
            case 1063:
                index = 1;
                break;
            case 1065:
                switch (strikeVariant) {
                    case 0: index = 3; break;
                    case 1: index = 2; break;
                    case 2: index = 4; break;
                    case 3: index = 5; break;
                    default: break;
                }
                break;
            case 1078:
                index = 11;
                break;
            case 1081:
                index = 7;
                break;
            case 1082:
                index = 8;
                break;
            default:
                break;
        }
        return index;
    }

    private boolean isFinalStrike() {
        if (action == 1065) {
            return true;
        }
        return false;
    }

    private void setHeadingToward(Actor other) {
        int facing;
        if (posX > other.posX) {
            facing = 180;
        } else {
            facing = 0;
        }
        heading = facing;
    }

    static void setGlobalTick(int tick) {
        frameCounter3 = tick;
    }

    private void dieOnSpikes() {
        if ((collisionFlags & 16) != 0) {
            startDying();
        }
    }

    /**
     * At most six motion steps, stopping early with 1048 once isWaterAt(0) holds. fallStartY is stored
     * afterwards for fallDamage.
     */
    private void dropToGround() {
        setAction(0);
        for (int i = 0; i < 6; i++) {
            if (isWaterAt(0)) {
                setAction(1048);
                break;
            }
            updateMotion();
        }
        fallStartY = this.posY;
    }

    private static void lockCommands(int bits) {
        blockedCommands |= bits;
    }

    private static void unlockCommands(int bits) {
        blockedCommands &= ~bits;
    }

    private static void addCommands(int bits) {
        heroCommands |= bits;
    }

    private void playStrikeAnimation() {
        // Action 1064 selects the first animation of each pair, anything else the second.
        int right = action == 1064 ? 1 : 0;
        int anim;
        switch (strikeVariant) {
            case 1: anim = right != 0 ? 91 : 93; break;
            case 2: anim = right != 0 ? 95 : 97; break;
            case 3: anim = right != 0 ? 99 : 101; break;
            default: anim = right != 0 ? 18 : 20; break;
        }
        if (anim != -1) {
            playDirectedAnimation(anim);
        }
    }

    final void aimForward() {
        moveSpeed = 2560;
        velX = GameCanvas.projectX(0, heading, moveSpeed);
        lockCommands(2048);
        setAction(1007);
    }

    private void playDirectedAnimation(int anim) {
        playAnimation(anim, isClear() ? -1 : 1, false);
    }

    private void playAnimation(int anim, int dir, boolean loop) {
        if (animator == null) {
            return;
        }
        int angle = 360;
        int localHeading = heading;
        // Only state 0 changes the sector width: 180 by default, 360 for 1048, 90 for 1049, 1051
        // and 1052. Other states keep 360. In state 0 nothing plays while input is locked.
        switch (state) {
            case 0:
                if (inputLocked) {
                    return;
                }
                angle = 180;
                if (action == 1048) {
                    angle = 360;
                }
                if (action == 1049 || action == 1052 || action == 1051) {
                    angle = 90;
                }
                break;
            default:
                break;
        }
        animator.flags = flags & 3;
        int step = angle;
        int start = localHeading;
        Actor self = this;
        // pick the directional variant of the animation from the heading
        int mid = start + (step >> 1);
        playResolvedAnimation(anim + GameCanvas.normalizeAngle(mid) / step, dir, loop);
    }

    /**
     * A missing or stopped animator counts as done. Otherwise it must be on the last frame and in the
     * last tick of that frame's duration.
     */
    private boolean isAnimationDone() {
        if (animator == null) {
            return true;
        }
        if (animator.isStopped()) {
            return true;
        }
        Actor self = this;
        TextRenderer sheet = animator.sheet;
        int animation = self.animator.animId;
        if (self.animator.frame == sheet.frameCount(animation) - 1) {
            if (self.animator.frameTick + 1 >= self.animator.frameDuration()) {
                return true;
            }
        }
        return false;
    }

    final void playResolvedAnimation(int frame, int dir, boolean loop) {
        if (animator == null) {
            return;
        }
        animator.flags = flags & 3;
        // Frame numbers outside the sheet's animation range become -1.
        if (frame < -1 || frame >= animator.sheet.animationCount()) {
            frame = -1;
        }
        applyAnimation(animator, frame, dir, loop);
        computeBounds();
        updateCellSpan();
        // In state 0 the overlay in slot 2 follows the main animation. For 1078, animations 38 and
        // 39 map to overlay frames 0 and 1; anything else passes -1. loadOverlay must have run
        // first.
        if (state == 0) {
            Actor self = this;
            int animation = self.animator.animId;
            int sub = -1;
            switch (self.action) {
                case 1078:
                    int code = animation;
                    int value = -1;
                    if (code >= 38 && code <= 39) {
                        value = 0 + (code - 38);
                    }
                    sub = value;
                    break;
                default:
                    break;
            }
            applyAnimation(spriteTable[0x2], sub, 1, true);
        }
    }

    private static void applyAnimation(Effect effect, int frame, int dir, boolean loop) {
        if (effect == null) {
            return;
        }
        effect.play(frame, dir, loop);
    }

    private void updateCellSpan() {
        // Counts slots spanned by altBounds in each direction, plus one.
        int w = altBounds[2] - altBounds[0];
        int h = altBounds[3] - altBounds[1];
        viewRange = w / halfScreenWidth + h / halfScreenHeight + 1;
    }

    private void drawEffectAt(Effect effect, int posX, int posY) {
        if (effect == null) {
            return;
        }
        Effect eff = effect;
        effect.x = posX;
        eff.y = posY;
        // The effect advances one tick when its animation has ended, or during rendering for facing
        // 0. It is refreshed every time.
        if (!hasPendingFrames() || GameCanvas.allInView && facing == 0) {
            effect.update(1);
        }
        effect.draw();
    }

    private boolean getGrabPoint(int[] cells) {
        // cells is overwritten with the actor position first, so on a false return it still holds
        // x and y. Any exception from the sheet also yields false.
        cells[0] = posX;
        cells[1] = posY;
        TextRenderer sheet = animator.sheet;
        int animation = animator.animId;
        int frame = animator.frame;
        try {
            int frameId = animator.currentFrame();
            int[] offsets;
            if ((offsets = sheet.grabAnchor(frameId, cells)) == null) {
                return false;
            }
            // bit 1 mirrors horizontally, bit 2 vertically
            int flags1;
            if (((flags1 = sheet.getFlags(animation, frame)) & 1) != 0) {
                offsets[0] = -offsets[0];
            }
            if ((flags1 & 2) != 0) {
                offsets[1] = -offsets[1];
            }
            offsets[0] += sheet.getOffsetX(animation, frame);
            offsets[1] += sheet.getOffsetY(animation, frame);
            cells[0] = posX + offsets[0];
            cells[1] = posY + offsets[1];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void setHeading(int heading) {
        this.heading = heading;
    }

    static void loadOverlay() {
        GameCanvas.loadResource("/4");
        // Only slot 2 is filled. The other six stay null, which applyAnimation tolerates.
        spriteTable = new Effect[7];
        TextRenderer sheet = GameCanvas.loadSheet(12);
        spriteTable[0x2] = new Effect(sheet);
        GameCanvas.clearLoadingPath();
    }

    /**
     * Tests only vertical overlap, with 15 pixels of slack above and 25 below.
     */
    private boolean isVerticallyNear(Actor other) {
        if (other.bounds[3] < bounds[ 1] - 15) {
            return false;
        }
        if (other.bounds[1] > bounds[ 3] + 25) {
            return false;
        }
        return true;
    }

    final void startDying() {
        // Already in 10 or 17 leaves currentHealth untouched.
        if (action != 10 && action != 17) {
            currentHealth = 0;
            this.setAction(10);
        }
    }


    final void setShown(boolean crouch) {
        if (crouch) {
            flags &= ~0x20;
            flags |= 0x10;
        } else {
            flags &= ~0x10;
            flags |= 0x20;
        }
        // Crouching sets 0x10 and clears 0x20. Only type 7 goes on to clear 0x80 and 0x10 again;
        // other types return with 0x10 kept.
        if (crouch) {
            switch (state) {
                default:
                    return;
                case 7:
                    actionTimer = 1;
                    break;
            }
            flags &= ~0x80;
            flags &= ~0x10;
        } else {
            switch (state) {
                case 32:
                    setHeroClamp(false, bounds, 0);
                    GameCanvas.setBounds(false, bounds, 0);
                    break;

                default:
                    break;
            }
        }
        // This is reached only when not crouching, because crouching types other than 7 return
        // above.
        if (state == 103 && !crouch) {
            GameCanvas.removeActor(this);
        }
    }

    private void faceToward(Actor actor) {
        switch (state) {
            default:
                facingLeft = posX > actor.posX;
                break;

            case 0:
                setHeadingToward(actor);
                break;
        }
    }

    final void setParam(int i, short value) {
        // Parameter indices start at attributes[4], so setParam(0, v) writes attributes[4].
        attributes[i + 4] = value;
    }

    final int getParam(int i) {
        return attributes[i + 4];
    }

    private static boolean isBetween(int i, int min, int max) {
        return i >= min && i <= max;
    }

    private static void playSfx(int i) {
        GameCanvas.playSound(10, false, i);
    }

    private static int keyPromptAnimation(int i) {
        // With j = log2Floor(i), j 0 gives frame 0, j 1 gives 24 and j 3 gives 26.
        int j = GameCanvas.log2Floor(i);
        if (j == 0) {
            return 0;
        }
        return 24 + (j - 1);
    }

    static void playAnimationOn(Actor actor, int i) {
        if (actor == null) {
            return;
        }
        switch (actor.state) {
            default:
                actor.setAnimation(i);
                return;
            case 151:
                actor.playAnimation(i, -1, true);
                break;
            case 0:
                // For type 0, events 0 and 1 set heading (1 means 180) and reset the motion state.
                // Other events go to playAnimation.
                if (i == 0 || i == 1) {
                    actor.heading = i == 1 ? 180 : 0;
                    fallStartY = actor.posY;
                    actor.collisionFlags = 0;
                    actor.clearMotion();
                    return;
                } else {
                    actor.playAnimation(i, -1, true);
                    return;
                }
        }
    }

    private int distanceTo(Actor actor) {
        return GameCanvas.distance(actor.posX - posX, actor.posY - posY);
    }

    /**
     * Returns the first match in draw order, not the closest one. Returns null when none is in
     * range. Actors with flag 0x20 are skipped.
     */
    private Actor findFoeInRange(int range, boolean skipWalking) {
        Actor[] actors = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        Actor actor = null;
        for (int n = 0; n < count; n++) {
            Actor candidate;
            if (((candidate = actors[n]).flags & 0x20) != 0) {
                continue;
            }
            boolean eligible = (candidate.isActive() || candidate.isBoss());
            if (eligible && !candidate.isFrozen() && (!skipWalking || !candidate.isBoss()) && distanceTo(candidate) <= range) {
                actor = candidate;
                break;
            }
        }

        return actor;
    }

    static void setSpeedScale(boolean enable, int divisor) {
        if (enable) {
            // A divisor below 1 is raised to 1. slowMotion is true only while movement is actually
            // slowed, and coinCount is reset otherwise.
            slowMotion = (moveDivisor = Math.max(1, divisor)) > 1;
            if (!slowMotion) {
                GameCanvas.coinCount = 0;
            }
        } else {
            slowMotion = false;
            moveDivisor = 1;
            GameCanvas.coinCount = 0;
        }
    }

    final boolean blocksMovement() {
        switch (state) {
            default:
                return true;

            case 0:
            case 151:
            case 152:
            case 158:
                return false;
        }
    }

    final boolean runsWhenFar() {
        switch (state) {
            case 32:
            case 82:
                return true;

            default:
                return false;
        }
    }

    final void setPosition(int x, int y) {
        // An unchanged position returns early and skips computeBounds.
        if (x == fixedX && y == fixedY) {
            return;
        }
        fixedX = x;
        fixedY = y;
        // Positions are 8.8 fixed point, and posX/posY are whole pixels. For example, fixedX
        // 0x1280 gives posX 18.
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        computeBounds();
    }

    private void updateMotion() {
        Actor actor = this;
        if (heroPlatform == null) {
            actor.velY += actor.accelY;
            // Gravity is applied only when heroPlatform is null, and fall speed is capped at
            // 0x1700.
            if (actor.velY > 0x1700) {
                actor.velY = 0x1700;
            }
        }
        actor.velX += actor.accelX;
        // Horizontal speed is clamped to |moveSpeed| only while accelerating, so a speed set
        // directly is not limited.
        if (actor.accelX != 0) {
            int moveSpeedX = Math.abs(actor.moveSpeed);
            if (actor.velX > moveSpeedX) {
                actor.velX = moveSpeedX;
            }
            if (actor.velX < -moveSpeedX) {
                actor.velX = -moveSpeedX;
            }
        }
        collisionFlags = 0;
        blockingActor = null;
        // Speeds above 0xe00 (14 px in 8.8 fixed point, one tile) are moved in two halves. For
        // example, velX 0x1000 becomes two moves of 0x800. A stop reported by the first half (bits
        // 1|4 horizontal, 2|8 vertical) zeroes that axis for the second half.
        if (Math.abs(velX) > 0xe00 || Math.abs(velY) > 0xe00) {
            // large steps are split in two halves to avoid tunnelling through tiles
            int i = velX >> 1;
            int j = velY >> 1;
            collisionFlags |= moveWithCollision(i, j);
            if ((collisionFlags & 5) != 0) {
                i = 0;
            }
            if ((collisionFlags & 0xa) != 0) {
                j = 0;
            }
            collisionFlags |= moveWithCollision(i, j);
        } else {
            collisionFlags |= moveWithCollision(velX, velY);
        }
        // verticalTileHit comes from bit 2, the vertical tile stop.
        verticalTileHit = (collisionFlags & 2) != 0;
        if ((collisionFlags & 5) != 0) {
            velX = 0;
        }
        if ((collisionFlags & 0xa) != 0) {
            velY = 0;
        }
    }

    private int moveWithCollision(int dx, int dy) {
        stepY = 0;
        stepX = 0;
        int hit = sweepTiles(dx, dy);
        setPosition(fixedX + stepX, fixedY + stepY);
        Actor lh = this;
        if ((hit & 0xfc0) != 0) {
            int column = lh.posX / 14;
            int row = (lh.posY + 1) / 14;
            // When the sweep reports any of bits 0xfc0, the actor drops one tile (14 px) if the
            // tile just below it lacks the vertical-block bit. The loop runs at most once.
            int drop = 0;
            int tile = GameCanvas.getTile(column, row);
            for (int n = 0; n <= 0 && (tileFlags(tile) & 2) == 0; n++) {
                row++;
                drop += 14;
                GameCanvas.getTile(column, row);
            }
            // Here + binds tighter than <<, so y is (posY + drop) << 8. Both coordinates lose
            // their fractional part.
            lh.setPosition(lh.posX << 8, lh.posY + drop << 8);
        }
        Actor actor = lh;
        // standing on a moving platform: snap onto the top of its frame box
        if ((actor.collisionFlags & 0xa) == 0 && blockingActor != null && blockingActor.state == 158) {
            int footY = actor.posY + 14;
            int footX = actor.posX;
            Effect effect;
            int parts = (effect = blockingActor.animator).sheet.partCount(effect.currentFrame());
            for (int part = 0; part < parts; part++) {
                Actor platform = blockingActor;
                int[] box = sharedBox;
                if (box == null) {
                    box = new int[4];
                }
                platform.animator.currentFrame();
                platform.animator.sheet.getRect(platform.animator.animId, platform.animator.frame, part, box, platform.animator.flags);
                box[0] += platform.posX;
                box[2] += box[0];
                box[1] += platform.posY;
                box[3] += box[1];
                if (GameCanvas.pointInRect(footX, footY, sharedBox)) {
                    actor.setPosition(footX << 8, sharedBox[1] - 1 << 8);
                    actor.collisionFlags |= 8;
                    return hit;
                }
            }
            return hit;
        }
        return hit;
    }

    private int sweepTiles(int dx, int dy) {
        Actor lh = this;
        int hit = 0;
        int right = (dx > 0) ? 1 : 0;
        int left = (dx < 0) ? 1 : 0;
        int up = (dy < 0) ? 1 : 0;
        int down = (dy > 0) ? 1 : 0;
        System.arraycopy(lh.bounds, 0, scratchInts, 0, 4);
        // dx and dy are slowed by moveDivisor, which setSpeedScale keeps at 1 or more, so this
        // never divides by zero.
        int scaledX = dx / moveDivisor;
        int scaledY = dy / moveDivisor;
        int moveX = scaledX >> 8;
        int moveY = scaledY >> 8;
        if (moveX == 0) {
            if (dx < 0) {
                moveX = -1;
            } else if (dx > 0) {
                moveX = 1;
            }
        }
        if (moveY == 0) {
            if (dy < 0) {
                moveY = -1;
            } else if (dy > 0) {
                moveY = 1;
            }
        }
        stepX = scaledX;
        stepY = scaledY;
        scratchInts[0] += moveX;
        scratchInts[2] += moveX;
        scratchInts[1] += moveY;
        scratchInts[3] += moveY;
        int tileLeft = scratchInts[0] / 14;
        int tileTop = scratchInts[1] / 14;
        int tileRight = scratchInts[2] / 14;
        int tileBottom = scratchInts[3] / 14;
        if (left != 0 || right != 0) {
            int column = (left != 0) ? tileLeft : tileRight;
            // The horizontal scan tests rows tileTop to tileBottom-1, so the bottom row (the floor
            // that gravity pushes into) never stops a horizontal move. The swimming hero (1048,
            // 1049) has no gravity: its bottom row is skipped only while it moves down.
            for (int row = tileTop; row <= tileBottom - (state == 0 && (action == 1048 || action == 1049) ? down : 1); row++) {
                int tile = tileFlags(GameCanvas.getTile(column, row));
                // Bits 0x6fd0 are tile properties collected from every scanned tile, whether or
                // not the move is stopped.
                hit |= tile & 0x6fd0;
                if ((tile & 1) != 0) {
                    int oldMoveX = moveX;
                    if (left != 0) {
                        // Moving left, this puts the left edge on the first pixel past the solid
                        // column. With column 2 and bounds[0] 45, moveX becomes 3*14-45 = -3, so
                        // the edge ends at 42.
                        moveX = (column + 1) * 14 - lh.bounds[0];
                    } else {
                        // Moving right, this puts the right edge on the last pixel before the
                        // solid column.
                        moveX = column * 14 - 1 - lh.bounds[2];
                    }
                    int shift = moveX - oldMoveX;
                    scratchInts[0] += shift;
                    scratchInts[2] += shift;
                    // The column range is recomputed after the horizontal snap, so the vertical
                    // scan uses the corrected position.
                    tileLeft = scratchInts[0] / 14;
                    tileRight = scratchInts[2] / 14;
                    hit |= 1;
                    break;
                }
            }

        }
        if (up != 0 || down != 0) {
            int row = (up != 0) ? tileTop : tileBottom;
            for (int column = tileLeft; column <= tileRight; column++) {
                int tile = tileFlags(GameCanvas.getTile(column, row));
                hit |= tile & 0x6fd0;
                if ((tile & 2) != 0) {
                    if (up == 0) {
                        // Landing on a solid tile climbs up through any solid tiles stacked above
                        // it in that column, stopping at row 0. The actor then rests on top of the
                        // highest one.
                        for (; row > 0; row--) {
                            int above = tileFlags(GameCanvas.getTile(column, (row * 14 - 1) / 14));
                            hit |= above & 0x6fd0;
                            if ((above & 2) == 0) {
                                break;
                            }
                        }

                        moveY = row * 14 - 1 - lh.bounds[3];
                    } else {
                        moveY = (row + 1) * 14 - lh.bounds[1];
                    }
                    hit |= 2;
                    break;
                }
            }

        }
        if ((hit & 1) != 0) {
            stepX = moveX << 8;
        }
        if ((hit & 2) != 0) {
            stepY = moveY << 8;
        }
        int tileHit = hit;
        Actor actor = this;
        int actorHit = 0;
        int movingRight = stepX > 0 ? 1 : 0;
        int movingLeft = stepX < 0 ? 1 : 0;
        int movingUp = stepY < 0 ? 1 : 0;
        int movingDown = stepY > 0 ? 1 : 0;
        // The actor pass starts again from the real bounds, moved by the step the tile pass
        // settled on.
        System.arraycopy(actor.bounds, 0, scratchInts, 0, 4);
        int shiftX = stepX >> 8;
        int shiftY = stepY >> 8;
        scratchInts[0] += shiftX;
        scratchInts[2] += shiftX;
        scratchInts[1] += shiftY;
        scratchInts[3] += shiftY;
        Actor[] actors = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        for (int n = 0; n < count; n++) {
            Actor other;
            if ((other = actors[n]) == null || other == actor || (other.flags & 0x20) != 0) {
                continue;
            }
            // While sweeping, actor type 0 records the first actor in its facing direction within
            // 150 px that has liveFoeFlag() non-zero. It only does this while foeInSight is
            // still null.
            if (actor.state == 0) {
                if (foeInSight == null) {
                    boolean inSight = false;
                    if (other.liveFoeFlag() != 0) {
                        inSight = ((other.posX >= actor.posX && actor.heading == 0 || other.posX < actor.posX && actor.heading == 180)
                                && actor.distanceTo(other) <= 150);
                    }
                    if (inSight) {
                        foeInSight = other;
                    }
                }
                if (!canMove && other.isBoss()) {
                    canMove = true;
                }
            }
            // Only actors with flag 0x400 and non-null bounds act as solid. Those with 0x100000
            // are skipped when passesThroughActors says so.
            if ((other.flags & 0x400) == 0 || other.bounds == null) {
                continue;
            }
            if ((other.flags & 0x100000) != 0 && actor.passesThroughActors(other)) {
                continue;
            }
            int[] box = other.bounds;
            int otherFlags = other.flags;
            int pushFlags = 0;
            int newStepX = stepX;
            int newStepY = stepY;
            if (GameCanvas.intersects(scratchInts, box)) {
                boolean blockX = (otherFlags & 0x1000) != 0;
                boolean blockY = (otherFlags & 0x2000) != 0;
                // Horizontal blocking needs the current boxes to overlap vertically, and vertical
                // blocking needs them to overlap horizontally. This stops a corner touch from
                // pushing on both axes.
                if (actor.bounds[1] > box[3] || actor.bounds[3] < box[1]) {
                    blockX = false;
                }
                if (actor.bounds[0] > box[2] || actor.bounds[2] < box[0]) {
                    blockY = false;
                }
                if (blockX) {
                    if (movingLeft != 0 && isBetween(scratchInts[0], box[0], box[2])) {
                        newStepX = box[2] + 1 - actor.bounds[0] << 8;
                        pushFlags = 4;
                    } else if (movingRight != 0 && isBetween(scratchInts[2], box[0], box[2])) {
                        newStepX = box[0] - 1 - actor.bounds[2] << 8;
                        pushFlags = 4;
                    }
                }
                if (blockY) {
                    if (movingUp != 0 && isBetween(scratchInts[1], box[1], box[3])) {
                        newStepY = box[3] + 1 - actor.bounds[1] << 8;
                        pushFlags |= 8;
                    } else if (movingDown != 0) {
                        // Flag 0x4000 on the other actor catches a falling actor whose foot has
                        // already passed the box top, not only one whose foot ends inside the box.
                        if (isBetween(scratchInts[3], box[1], box[3]) || (otherFlags & 0x4000) != 0 && scratchInts[3] >= box[1]) {
                            newStepY = box[1] - 1 - actor.bounds[3] << 8;
                            pushFlags |= 8;
                        }
                    }
                }
                if (newStepX != stepX || newStepY != stepY) {
                    // The push is applied only if the pushed position has no solid tile under the
                    // bounds. pushFlags is still reported when the push is refused.
                    if (actor.canMoveTo(actor.fixedX + newStepX, actor.fixedY + newStepY)) {
                        stepX = newStepX;
                        stepY = newStepY;
                    }
                }
            }
            // actorHit is replaced on every pass, and the loop ends at the first actor that
            // pushes. The result therefore holds that actor's bits 4 and 8, or none.
            actorHit = pushFlags;
            if (pushFlags != 0) {
                blockingActor = null;
                blockingActor = other;
                break;
            }
        }

        return tileHit | actorHit;
    }

    private boolean canMoveTo(int x, int y) {
        int oldX = fixedX;
        int oldY = fixedY;
        // This moves the actor temporarily to test the tiles under its bounds. The old position
        // must be restored before returning, because setPosition also rebuilds the bounds.
        setPosition(x, y);
        int[] box;
        int column = (box = bounds)[0] / 14;
        int top = box[1] / 14;
        int right = box[2] / 14;
        int bottom = box[3] / 14;
        boolean free = true;
        for (; column <= right; column++) {
            for (int row = top; row <= bottom; row++) {
                if ((tileFlags(GameCanvas.getTile(column, row)) & 3) != 0) {
                    free = false;
                    break;
                }
            }

            if (!free) {
                break;
            }
        }

        boolean result = free;
        setPosition(oldX, oldY);
        return result;
    }

    // Collision bits of a tile id: 1 blocks horizontal moves, 2 blocks vertical moves.
    private static int tileFlags(int i) {
        // The shift count is taken mod 32, so ids 32 and up repeat the flags of id minus 32. Bit
        // 0x10 is set only for tile id 2.
        i = 1 << i;
        int j = 0;
        if ((i & 0x140d00) != 0) {
            j = 1;
        }
        if ((i & 0x17fd04) != 0) {
            j |= 2;
        }
        if ((i & 4) != 0) {
            j |= 0x10;
        }
        return j;
    }

    private void updateGuardSoldier() {
        // A dead actor has its motion zeroed but still runs the rest of the update.
        if (!isStunned()) {
            accelX = 0;
            velX = 0;
            accelY = 0;
            velY = 0;
        }
        flags &= ~0x10000;
        if (target == null) {
            // aiCounters[4] records whether the target lookup by attributes[13] succeeded. When it
            // failed, the hero is the actor followed.
            target = GameCanvas.findActor(attributes[13]);
            if (target != null) {
                aiCounters[4] = 1;
            } else {
                aiCounters[4] = 0;
            }
        }
        Actor actor;
        if (aiCounters[4] == 0) {
            actor = GameCanvas.hero;
        } else {
            actor = target;
        }
        // In state 11, or while held by GameCanvas as a unit, no proximity, collision or state
        // logic runs.
        if (state2 == 11 || GameCanvas.isInRunningSequence(this)) {
            return;
        }
        measureTargetReach(actor, 48);
        updateSolidFlags();
        updateSelection();
        switch (state2) {
            default:
                break;

            case 12:
                if (!isOutsideRange(actor.posX)) {
                    if (isVerticallyAligned(actor)) {
                        setAnimation(15);
                        faceTarget(actor);
                    }
                }
                break;

            case 13:
                faceTarget(actor);
                if (animLooped) {
                    setAnimation(14);
                }
                break;

            case 14:
                if (targetGap < 40) {
                    int k = GameCanvas.randomRange(0, 2);
                    if (matchesSelection() && isVerticallyAligned(actor)) {
                        setAnimation(k == 0 ? 44 : 14);
                    } else {
                        setAnimation(13);
                    }
                } else if (!isOutsideRange(actor.posX)) {
                    setAnimation(15);
                }
                break;

            case 15:
                int i1 = actor.posX;
                if (isOutsideRange(i1)) {
                    setAnimation(12);
                    break;
                }
                // attributes[25] is a speed in whole pixels, shifted into 8.8 fixed point. Its
                // sign is set toward the followed actor.
                velX = attributes[25] << 8;
                if (i1 < posX) {
                    velX = -velX;
                }
                checkSurroundings();

                if (targetInRange) {
                    if (isVerticallyAligned(actor)) {
                        GameCanvas.randomRange(0, 2);
                        setAnimation(44);
                    } else {
                        setAnimation(12);
                        velY = 0;
                        velX = 0;
                    }
                }
                if (!isVerticallyAligned(actor)) {
                    setAnimation(12);
                    velY = 0;
                    velX = 0;
                }
                break;

            case 16:
                if (animLooped) {
                    setAnimation(12);
                }
                break;

            case 17:
                if (animLooped) {
                    setAnimation(13);
                    break;
                }
                int l = 0;
                if (facingLeft) {
                    // This reads the tile one column ahead of the facing edge, at mid-height. Ids
                    // below 20 there trigger a jump while frame is below 8.
                    l = GameCanvas.getTile(bounds[0] / 14 - 1, (bounds[3] + bounds[1] >> 1) / 14);
                } else {
                    l = GameCanvas.getTile(bounds[2] / 14 + 1, (bounds[3] + bounds[1] >> 1) / 14);
                }
                if (l < 20) {
                    if (frame < 8) {
                        updateSlideVelocity(2304);
                    }
                }
                break;

            case 21:
                // The wait is a random span between attributes[26] and attributes[27] ms, measured
                // from timers[3], which state 50 sets.
                if (System.currentTimeMillis() - timers[3] < GameCanvas.randomRange(attributes[26], attributes[27])) {
                    setAnimation(21);
                } else {
                    setAnimation(51);
                }
                break;

            case 22:
            case 55:
                updateGuardDefeat();
                break;

            case 33:
            case 35:
                if (animLooped) {
                    if (attributes[24] != 1) {
                        setAnimation(40);
                    } else {
                        setAnimation(36);
                    }
                }
                break;

            case 36:
            case 40:
                if (attributes[24] == 1) {
                    flags |= 0x10000;
                    updatePushable();
                }
                // timers[6] drops by 125 each update. Once negative, attributes[24] selects state
                // 37 (value 1) or 53.
                timers[6] -= 125L;
                if (timers[6] < 0L) {
                    if (attributes[24] != 1) {
                        setAnimation(53);
                    } else {
                        setAnimation(37);
                    }
                }
                break;

            case 37:
            case 53:
                if (animLooped) {
                    GameCanvas.playSound(30);
                    setAnimation(12);
                }
                break;

            case 38:
                if (animLooped) {
                    // Sequence 7 is started only once, guarded by boolFlags[0].
                    if (attributes[8] == 12 && !boolFlags[0]) {
                        startCombo(7, this);
                        boolFlags[0] = true;
                        GameCanvas.playSound(30);
                    } else {
                        updateGuardDefeat();
                    }
                }
                break;

            case 39:
                if (animLooped) {
                    setAnimation(12);
                }
                break;

            case 41:
                if (animLooped) {
                    setAnimation(42);
                }
                break;

            case 42:
            case 45:
                if (animLooped) {
                    if (state2 == 45) {
                        setAnimation(46);
                    } else if (state2 == 42) {
                        setAnimation(43);
                    }
                }
                break;

            case 43:
            case 46:
                // An attack box with equal left and right edges counts as no box. A hit lands only
                // while the followed actor's currentHealth is above 0.
                boolean struck = prevBounds[0] != prevBounds[2] && overlaps(actor.bounds, prevBounds);
                if (prevBounds[0] != prevBounds[2]) {
                    int[] playerBounds = GameCanvas.hero.bounds;
                    int[] attackBounds = prevBounds;
                }
                if (struck && actor.currentHealth > 0) {
                    actor.onEvent(4, 0, 0, this);
                }
                if (animLooped) {
                    setAnimation(13);
                }
                break;

            case 44:
                if (animLooped) {
                    setAnimation(45);
                }
                break;

            case 50:
                if (animLooped) {
                    setAnimation(21);
                    timers[3] = System.currentTimeMillis();
                }
                break;

            case 51:
                if (animLooped) {
                    setAnimation(13);
                }
                break;
        }

        if (isHitByHeroAttack()) {
            takeHeroStrike();
        }
        // This runs after the switch, so currentHealth 0 overrides any state chosen above with 55.
        if (isStunned() && currentHealth == 0) {
            setAnimation(55);
        }
    }

    private void updateGuardDefeat() {
        // currentHealth is cleared first. Only the attributes[24] == 1 branch refills it to maxHealth.
        currentHealth = 0;
        Actor actor = this;
        if (actor.animLooped && actor.isFree()) {
            if (actor.attributes[8] != -1 && canStartCombo(actor.attributes[8], actor)) {
                startCombo(actor.attributes[8], actor);
            }

            actor.setAnimation(11);
            actor.sendEvent(8);
        } else if (animLooped && attributes[24] == 1) {
            currentHealth = maxHealth;
            setAnimation(39);
            GameCanvas.playSound(30);
        }
    }

    private boolean isBusyState() {
        return 41 == state2 || 44 == state2 || 42 == state2 || 45 == state2 || 43 == state2 || 46 == state2 || 40 == state2 || 53 == state2 || 50 == state2 || 51 == state2 || 21 == state2;
    }

    private boolean isInTransition() {
        if (state == 150) {
            if (attributes[24] == 1 && (state2 == 35 || state2 == 36)) {
                return true;
            }
        }
        return false;
    }

    private void initFromSpriteData() {
        controller = GameCanvas.getSpriteSlot(attributes[5]);
        if (controller == null) {
            // Flag 0x20 marks an actor without a sprite. clearStaleSelection drops such an actor
            // from the selection.
            flags |= 0x20;
        } else {
            animator = new Effect(controller.sheet);
            playAnimation(attributes[6], -1, true);

            short flags2 = attributes[4];
            // This assignment replaces all earlier flag bits. The low two bits of attributes[4]
            // become both flags and animator.flags, and bit 0 sets facingLeft.
            flags = animator.flags = flags2 & 0x3;
            facingLeft = (flags & 1) != 0;
            if ((flags2 & 0x20) != 0) flags |= 0x3400;
            if ((flags2 & 0x40) != 0) flags |= 0x8000;
            if ((flags2 & 0x80) != 0) flags |= 0x20;
            computeBounds();
            resetAttack();
        }
        viewRange = 2;
        if (getParam(5) != -1 && controller != null) {
            if (GameCanvas.screenId == GameCanvas.SCREEN_RESUME) {
                controller.sheet.reset();
                controller.setSkin(getParam(5));
            }
        }
        drawDepth = attributes[8];
    }

    public static void clearStaleSelection() {
        if (attackingFoe != null) {
            // The selection is dropped when health is zero, flag 0x20 is set, or the bounds leave
            // the camera rectangle. Null bounds keep it.
            if (attackingFoe.currentHealth == 0 || (attackingFoe.flags & 32) == 32) {
                attackingFoe = null;
                return;
            }
            if (attackingFoe.bounds != null && !GameCanvas.intersects(attackingFoe.bounds, GameCanvas.cameraRect)) {
                attackingFoe = null;
            }
        }
    }

    private void updateSelection() {
        switch (state) {
            case 100: {
                // State 100 selects this actor only in state2 3. Otherwise the selection is
                // cleared only if the selected actor shares this kind.
                if (state2 == 3) {
                    attackingFoe = this;
                    return;
                }
                if (attackingFoe != null && attackingFoe.kind == kind) {
                    attackingFoe = null;
                    return;
                }
                return;
            }
            case 130: {
                break;
            }
            case 150: {
                if (state2 == 41 || state2 == 44 || state2 == 42 || state2 == 45 || state2 == 43 || state2 == 46) {
                    attackingFoe = this;
                    return;
                }
                if (attackingFoe != null && attackingFoe.kind == kind) {
                    attackingFoe = null;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // State 130 continues here. A blocked action deselects this actor, and state2 6 or 7
        // selects it.
        if (targetAhead && attackingFoe == this) {
            attackingFoe = null;
            return;
        }
        if (state2 == 6 || state2 == 7) {
            attackingFoe = this;
            return;
        }
        if (attackingFoe == this) {
            attackingFoe = null;
            return;
        }
    }

    private boolean matchesSelection() {
        return attackingFoe == this || attackingFoe == null || (attackingFoe != null && attackingFoe.facingLeft == facingLeft) || (attackingFoe != null && attackingFoe.kind == kind);
    }

    private boolean isHitByHeroAttack() {
        Actor handler;
        // A check runs only while the handler is blocked, has a previous rectangle with different
        // x edges, and this actor has health left.
        if ((handler = GameCanvas.hero) != null && handler.isAttacking() && handler.prevBounds != null && handler.prevBounds[0] != handler.prevBounds[2] && currentHealth > 0) {
            boolean flag = false;
            // In state 130 with state2 34, an actor that is not free never reports a clear path.
            if (state == 130 && !isFree() && state2 == 34) {
                flag = true;
            }
            if (!flag && GameCanvas.intersects(bounds, handler.prevBounds)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void takeHit(Actor actor, int event, int damage) {
        if (actor == GameCanvas.hero) {
            if (state == 150) {
                if (currentHealth <= 0) {
                    GameCanvas.playSound(19);
                } else if (GameCanvas.hero.attackIndex() == 12) {
                    GameCanvas.playSound(19);
                } else if (isBusyState() || state2 == 35 || state2 == 36) {
                    GameCanvas.playSound(19);
                } else {
                    GameCanvas.playSound(29);
                }
            } else {
                GameCanvas.playSound(19);
            }
        } else {
            GameCanvas.playSound(19);
        }
        switch (event) {
            case 11: {
                if (currentHealth == 0) {
                    // With health already zero, the break leaves the event switch, so event 11
                    // reaches the damage handling below instead of returning. The health > 0 guard
                    // then skips the subtraction.
                    break;
                }
                switch (state) {
                    case 130: {
                        if (state2 != 34 && state2 != 32 && state2 != 9 && state2 != 10 && state2 != 24 && state2 != 25 && state2 != 26 && state2 != 27 && state2 != 29 && state2 != 30 && state2 != 31) {
                            setAnimation(32);
                        }
                        // attributes[30] is scaled by 1000 into timers[6], so 3 becomes 3000.
                        timers[6] = attributes[30] * 1000;
                        return;
                    }
                    case 150: {
                        if (attributes[24] == 1) {
                            if (state2 != 36 && state2 != 35) {
                                setAnimation(35);
                            }
                            timers[6] = attributes[30] * 1000;
                            return;
                        }
                        if (state2 != 33 && state2 != 40) {
                            setAnimation(33);
                        }
                        timers[6] = attributes[30] * 1000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
        int amount = damage;
        Actor trueAttacker = this;
        Actor victim = trueAttacker;
        if (victim.currentHealth > 0) {
            switch (victim.state) {
                case 100: {
                    // Full damage applies when the handler is right of the victim and facingLeft
                    // is false, or left of it and facingLeft is true. Otherwise the damage is cut
                    // to a third with truncation, so 10 becomes 3.
                    if ((GameCanvas.hero.posX > victim.posX && !victim.facingLeft) || (GameCanvas.hero.posX < victim.posX && victim.facingLeft)) {
                    } else {
                        amount /= 3;
                    }
                    break;
                }
                case 150: {
                    if (!victim.isBusyState()) {
                        // In state 150 a victim that is not busy takes no damage.
                        amount = 0;
                    }
                    // Event 13 goes to the handler only for nonzero damage that differs from the
                    // colorTable entry for the current bonus.
                    if (amount != colorTable[GameCanvas.bonus] && amount != 0) {
                        GameCanvas.hero.onEvent(13, 0, 0, victim);
                    }
                    break;
                }
            }
            victim.currentHealth -= amount;
        }
        switch (victim.state) {
            case 100: {
                victim.timers[0] = System.currentTimeMillis();
                victim.playHitSound();
                if (victim.currentHealth > 0) {
                    if (!victim.isStunned() && state2 != 3) {
                        victim.faceHero();
                        victim.setAnimation(4);
                        break;
                    }
                } else if (victim.currentHealth <= 0) {
                    Actor dying = victim;
                    victim.setAnimation(6);
                    dying.dropItems();
                    break;
                }
                break;
            }
            case 130: {
                boolean inFlightInTransition = false;
                if (victim.currentHealth > 0) {
                    // A new reaction needs state2 other than 34 and more than attributes[28]
                    // milliseconds since the last hit stamp in timers[0].
                    if (victim.state2 == 34 || System.currentTimeMillis() - victim.timers[0] <= victim.attributes[28]) {
                    } else {
                        // Here victim.state is always 130, so only attributes[24] == 3 selects the
                        // transition reaction.
                        switch (victim.state) {
                            case 130:
                            case 150: {
                                if (victim.attributes[24] == 3) {
                                    inFlightInTransition = true;
                                    break;
                                } else {
                                    inFlightInTransition = false;
                                    break;
                                }
                            }
                            default: {
                                inFlightInTransition = false;
                                break;
                            }
                        }
                        if (inFlightInTransition) {
                            if (state2 != 31) {
                                setAnimation(31);
                            }
                        } else if (GameCanvas.hero.attackIndex() == 2) {
                            victim.faceTarget(GameCanvas.hero);
                            victim.setAnimation(58);
                            // aiCounters[8] is set by reaction: 5120 for partner type 2, 6400 for a
                            // move command, and 4096 or 2304 for partner types 1 and 0.
                            victim.aiCounters[8] = 5120;
                        } else if (GameCanvas.hero.isFinalStrike()) {
                            if (state2 != 56) {
                                victim.setAnimation(56);
                            }
                            victim.aiCounters[8] = 6400;
                        } else if (state2 != 47) {
                            victim.setAnimation(47);
                            if (GameCanvas.hero.attackIndex() == 1) {
                                victim.aiCounters[8] = 4096;
                            }
                            if (GameCanvas.hero.attackIndex() == 0) {
                                victim.aiCounters[8] = 2304;
                            }
                        }
                    }
                } else if (GameCanvas.hero.attackIndex() == 2) {
                    victim.faceTarget(GameCanvas.hero);
                    victim.setAnimation(57);
                    victim.aiCounters[8] = 3840;
                } else if (!victim.isWaterAt(0)) {
                    if (!victim.isStunned()) {
                        victim.setAnimation(9);
                    } else {
                        victim.setAnimation(54);
                    }
                } else {
                    victim.setAnimation(27);
                }
                victim.recordHitTime();
                victim.playHitSound();
                break;
            }
            case 150: {
                if (victim.currentHealth > 0) {
                    if (victim.isBusyState() || victim.state2 == 35 || victim.state2 == 36) {
                        if (victim.state2 != 50 && victim.state2 != 51 && victim.state2 != 21) {
                            victim.setAnimation(50);
                        }
                    } else {
                        victim.setAnimation(17);
                        GameCanvas.hero.setAction(1027);
                        GameCanvas.playSound(29);
                    }
                }
                if (victim.currentHealth <= 0) {
                    if (!victim.isStunned()) {
                        if (victim.attributes[24] != 1) {
                            victim.setAnimation(22);
                        } else {
                            victim.setAnimation(38);
                        }
                    } else {
                        victim.setAnimation(55);
                    }
                }
                victim.recordHitTime();
                victim.playHitSound();
                break;
            }
            default: {
                victim.playHitSound();
                break;
            }
        }
        if (victim.currentHealth <= 0) {
            victim.dropItems();
        }
    }

    private void takeHeroStrike() {
        Actor target1;
        int event = (target1 = GameCanvas.hero).getBehaviorId();
        Actor handler = target1;
        int low, high;
        int[] table = Tuning.hitDamage;
        switch (handler.action) {
            case 1063: {
                low = table[2];
                high = table[3];
                break;
            }
            case 1065: {
                low = table[4];
                high = table[5];
                break;
            }
            case 1081:
            case 1082: {
                low = table[6];
                high = table[7];
                break;
            }
            case 1084: {
                high = 10000;
                low = 10000;
                break;
            }
            default:
                low = table[0];
                high = table[1];
        }
        // low and high are read in pairs from Tuning.hitDamage: 0–1 by default, 2–3 for 1063, 4–5 for
        // 1065 and 6–7 for 1081/1082. Action 1084 fixes the damage at 10000.
        takeHit(target1, event, GameCanvas.randomRange(low, high + 1));
    }

    private void recordHitTime() {
        // Hits more than 1500 ms apart reset the counter in aiCounters[1], and closer hits add one.
        // timers[0] always takes the time of this hit.
        if (System.currentTimeMillis() - timers[0] >= 1500L) {
            aiCounters[1] = 0;
        } else {
            aiCounters[1]++;
        }
        timers[0] = System.currentTimeMillis();
        // timers[1] records the first hit only. It is set while still zero and is not touched
        // afterwards.
        if (timers[1] == 0) {
            timers[1] = System.currentTimeMillis();
        }
    }

    private void updateSolidFlags() {
        Actor target1 = GameCanvas.hero;
        boolean flag = false;
        Actor subject = this;
        switch (subject.state) {
            case 100: {
                if (subject.state2 == 7) {
                    flag = true;
                }
                break;
            }
            case 110:
            case 130:
            case 150:
            case 168: {
                if (subject.state2 == 9 || subject.state2 == 10 || subject.state2 == 38 || subject.state2 == 57 || subject.state2 == 54 || subject.state2 == 55 || subject.state2 == 16 || subject.state2 == 9 || subject.state2 == 10 || subject.state2 == 5) {
                    flag = true;
                }
            }
        }
        if (flag) {
            // These states drop all four collision bits, 0x1000, 0x400, 0x2000 and 0x100000.
            flags &= ~0x1000;
            flags &= ~0x400;
            flags &= ~0x2000;
            flags &= ~0x100000;
            return;
        } else if (target1.passesThroughActors(this)) {
            return;
        } else if (isInTransition()) {
            // While the handler's action 1019 targets this actor, its bounds are left as they are
            // and no flags change.
            if (target1.action == 1019 && target1.target == this) {
                return;
            }
            TextRenderer renderer;
            int frame = (renderer = (subject = target1).controller.sheet).frameIdAt(subject.animator.animId, subject.animator.frame);
            renderer.getFrameRect(frame, 0, subject.bounds, subject.facesLeft() ? 1 : 0);
            subject.bounds[0] += subject.posX;
            subject.bounds[1] += subject.posY;
            subject.bounds[2] = subject.bounds[0] + subject.bounds[2];
            // getFrameRect gives x, y, width and height relative to the actor. These become
            // absolute edges, but only the upper half of the frame height is kept. For example, y
            // 100 with height 40 gives a bottom of 120.
            subject.bounds[3] = subject.bounds[1] + subject.bounds[3] / 2;
            flags |= 0x2000;
            return;
        }
        flags |= 0x100000;
        flags |= 0x1000;
        flags |= 0x400;
        if (isPatrolling()) {
            flags |= 0x2000;
            return;
        } else {
            flags &= ~0x2000;
            return;
        }
    }

    // Pushes the battle handler out of this actor's bounds along the x axis.
    private void pushHeroOut() {
        Actor target1 = GameCanvas.hero;
        // The shift binds after the addition, so this is the midpoint of bounds[0] and bounds[2].
        // For example, edges 10 and 30 give a center of 20. Every center test below uses the same
        // form.
        int oldCenter = target1.bounds[0] + target1.bounds[2] >> 1;
        int newX = target1.posX;
        if (overlaps(bounds, target1.bounds)) {
            int centerX = bounds[0] + bounds[2] >> 1;
            if (target1.bounds[0] + target1.bounds[2] >> 1 <= centerX) {
                // Moves the handler left so its right edge ends one unit before this actor's left
                // edge. With a handler right edge of 50 and a left edge here of 45, newX drops by
                // 6.
                newX -= ((target1.bounds[2] - bounds[0]) + 1);
                target1.accelX = 0;
                target1.velX = 0;
            } else if (target1.bounds[0] + target1.bounds[2] >> 1 >= centerX) {
                // Moves the handler right so its left edge ends one unit past this actor's right
                // edge. With a right edge here of 60 and a handler left edge of 55, newX rises by
                // 6.
                newX += (bounds[2] - target1.bounds[0]) + 1;
                target1.accelX = 0;
                target1.velX = 0;
            }
            // setPosition takes the x coordinate multiplied by 256, so a newX of 40 is passed as
            // 10240. The y value passes through unchanged as fixedY.
            target1.setPosition(newX << 8, target1.fixedY);
        }
        // Bounds are rebuilt after the move so the center comparisons below see the pushed
        // position.
        target1.computeBounds();
        if (target1.bounds[0] + target1.bounds[2] >> 1 > oldCenter) {
            shrinkLimits(bounds[2], -1, -1);
        }
        if (target1.bounds[0] + target1.bounds[2] >> 1 < oldCenter) {
            shrinkLimits(-1, bounds[0], -1);
        }
    }

    private void faceHero() {
        // facingLeft becomes true when the handler is at or right of this actor.
        facingLeft = GameCanvas.hero.posX >= posX;
    }

    // Checks whether the actor overlaps a strip of the given width in front of this actor.
    private boolean overlapsStripAhead(Actor actor, int speed) {
        // The strip starts at bounds[0] and is speed wide. It extends toward larger x when
        // facingLeft is true, otherwise toward smaller x. The swap keeps index 0 at the smaller
        // edge. For example, bounds[0] 100 with speed 8 gives 100..108 or 92..100.
        scratchRect[0] = bounds[0];
        scratchRect[1] = bounds[1];
        scratchRect[2] = bounds[0] + (facingLeft ? speed : -speed);
        scratchRect[3] = bounds[3];
        if (!facingLeft) {
            int tmp = scratchRect[0];
            scratchRect[0] = scratchRect[2];
            scratchRect[2] = tmp;
        }
        return overlaps(actor.bounds, scratchRect);
    }

    private boolean isLeftOf(Actor other) {
        if (posX < other.posX) return true;
        else return false;
    }

    private Actor pickTarget() {
        boolean flag = attributes[24] == 6 || target == null || target.state != 161;
        if (!flag) {
            if (!target.isLeftOf(GameCanvas.hero)) {
                if (isLeftOf(GameCanvas.hero)) return GameCanvas.hero;
                else return target;
            } else if (!isLeftOf(GameCanvas.hero)) {
                return GameCanvas.hero;

            }
        } else {
            if (target.isLeftOf(GameCanvas.hero)) {
                if (!isLeftOf(target)) return GameCanvas.hero;
            } else if (isLeftOf(GameCanvas.hero)) return GameCanvas.hero;
        }
        return target;
    }

    private int getBehaviorId() {
        switch (state) {
            case 0: {
                // State 0 reports the partner type directly. Other states map to fixed ids, with
                // 14 as the fallback.
                return attackIndex();
            }
            case 100: {
                return 16;
            }
            case 103: {
                switch (state2) {
                    case 13:
                    case 17:
                    case 18:
                    case 19:
                        return 17;
                }
                return 14;
            }
            case 112: {
                return 21;
            }
        }
        return 14;
    }

    private boolean isBoss() {
        return state == 100 || state == 103;
    }

    final boolean isActive() {
        switch (state) {
            case 100:
            case 110:
            case 130:
            case 150:
            case 168:
                // Only these five states can be active, and only while flag 0x80 is clear.
                return (flags & 0x80) == 0;
            default:
                return false;
        }
    }

    // Maps a value onto a bucket index from 0 to 9.
    private static int textBank(int val) {
        // Only exactly 1024 maps to 1. Bucket 2 spans 1025 to 3071, and each later bucket spans
        // 1024. For example, 5000 gives 4.
        if (val < 1024) return 0;
        if (val == 1024) return 1;
        if (val < 3072) return 2;
        if (val < 4096) return 3;
        if (val < 5120) return 4;
        if (val < 6144) return 5;
        if (val < 7168) return 6;
        if (val < 8192) return 7;
        if (val < 9216) return 8;
        return 9;
    }

    // ---------------------------------------------------------------------------
    // Small helpers used by the state handlers above.
    // ---------------------------------------------------------------------------

    /**
     * Picks the fixed sounds over the ActionSounds table in setAction's start hook. While the world
     * is slowed (setSpeedScale), only the hero's strikes, its special attack and its jump sound.
     */
    private boolean isSlowMotion() {
        return slowMotion;
    }

    /** The hero holds this object: setLinkedObject marks a linked actor with bit 256. */
    private boolean isHeldByHero() {
        return (flags & 256) != 0;
    }

    /** The running combo's victim stays held until the combo ends. */
    private boolean isComboVictim() {
        return comboTarget == this;
    }

    /** Lets go of this object: the hero drops the link, and the object stops being dragged. */
    private void release() {
        Actor hero = GameCanvas.hero;
        if (hero != null && hero.target == this) {
            hero.setLinkedObject(null);
        } else {
            flags &= ~256;
        }
        accelX = velX = 0;
    }

    /**
     * A platform does not start the hero's landing action, and drops the hero without speed, while
     * a sequence has control.
     */
    private static boolean isScripted() {
        return GameCanvas.anySequenceActive();
    }

    /**
     * Only a grabber whose current frame has an attack box (a non-empty prevBounds) reaches with
     * its extent box; otherwise its body box counts.
     */
    private boolean hasAttackBox() {
        return prevBounds != null && prevBounds[2] > prevBounds[0];
    }

    /**
     * Edge grab (action 1059): places the hero on the near end of other's top, the edge it grabbed.
     * edge and heroEdge are snapHeroToEdge's bits. edge names the left edge; a hero facing left
     * came from the right, so the right edge is used instead. The return value is always true.
     */
    private static boolean grabEdge(Actor other, int edge, int heroEdge) {
        Actor hero = GameCanvas.hero;
        if (other == null || other.bounds == null || hero == null) {
            return false;
        }
        if (hero.facesLeft() && (edge & 2) != 0) {
            edge = edge & ~2 | 8;
        }
        other.snapHeroToEdge(edge, heroEdge);
        return true;
    }

    /**
     * Landing ends every hang: no platform keeps the hero as its edge-hang partner, and the
     * hang-from actor of handlePlatform is cleared.
     */
    private void resetLinks() {
        Actor hero = GameCanvas.hero;
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            Actor actor = GameCanvas.actors[index];
            if (actor != null && actor != hero && actor.hangPartner == hero) {
                actor.hangPartner = null;
            }
        }
        hangPlatform = null;
    }

    /**
     * Segment boss, action 35: the hero is not on the active platform, so that platform may no
     * longer report a rider. Otherwise handlePlatform would pull the hero back onto it, and the ride
     * could start.
     */
    private void releaseAttachment() {
        Actor platform = children[bossLeftSide ? 0 : 1];
        if (platform != null && GameCanvas.hero.attachedTo != platform) {
            platform.hasRider = false;
        }
    }

    // ---------------------------------------------------------------------------
    // Hero (type 0): input, action dispatch, terrain checks and the action table
    // ---------------------------------------------------------------------------

    // Key masks of GameCanvas (digit key n is bit n; 12..16 left, right, up, down, fire).
    private static final int KEY_LEFT = 0x1010;
    private static final int KEY_RIGHT = 0x2040;
    private static final int KEY_UP = 0x4004;
    private static final int KEY_DOWN = 0x8100;
    private static final int KEY_FIRE = 0x10020;

    /** Constructor case 0: the hero's own setup. */
    private void initHero() {
        if (heroActionTable == null) {
            heroActionTable = loadHeroTable();
        }
        this.actionTable = heroActionTable;
        // The hero's scale: a boss blow takes 100 on top of its damage, any hit that leaves 50 or
        // less ends the hero, and difficulty multiplies soldier hits of 40-50 up to three times.
        this.currentHealth = this.maxHealth = 1000;
        this.heading = this.facingLeft ? 180 : 0;
        heroCommands = 0;
        blockedCommands = 0;
        heroPlatform = null;
        this.setAction(0);
    }

    /**
     * Reads /hero_actions.txt: per line action, animation, unused, aim, lock (see the file).
     * Returns an empty table when the file is missing.
     */
    private static short[][] loadHeroTable() {
        java.util.Vector lines = GameCanvas.dataLines("/hero_actions.txt");
        int count = lines == null ? 0 : lines.size();
        short[][] table = new short[count][5];
        for (int i = 0; i < count; i++) {
            String[] tok = GameCanvas.tokens((String) lines.elementAt(i));
            for (int k = 0; k < 5 && k < tok.length; k++) {
                table[i][k] = (short) Integer.parseInt(tok[k]);
            }
        }
        return table;
    }

    /** One frame of the hero: input, the action's handler, motion, hazards, camera clamp. */
    private void updateHero() {
        readHeroInput();
        updateActionTime();
        foeInSight = null;
        canMove = false;
        runHeroAction();
        // the attack box (sprite layer 1) that the foes' isHitByHeroAttack tests
        getAttackBox(prevBounds);
        if (action == 10 || action == 17 || action == 1020 || action == 1023 || action == 1024 || action == 1059) {
            // dying, or placed by a platform or ledge climb: no own motion
            clampToHeroBox();
            return;
        }
        int fallSpeed = velY;
        updateMotion();
        dieOnSpikes();
        clampToHeroBox();
        if (isHeroAirborne()) {
            if (isWaterAt(0)) {
                setAction(1048);
            } else if (fallSpeed >= 0 && (collisionFlags & 0xa) != 0 && isGrounded()) {
                landFromFall();
            }
        } else if (!isHeroInWater() && isWaterAt(0) && (action == 0 || action == 1 || action == 2)) {
            setAction(1048);
        }
        if (isGrounded() || isWaterAt(0)) {
            // fallStartY is the height the next fall is measured from (fallDamage), set after the
            // landing above has measured the fall
            fallStartY = posY;
        }
    }

    /** Held keys become the command bits in heroCommands; bits in blockedCommands are locked. */
    private static void readHeroInput() {
        int bits = 0;
        if (!inputLocked) {
            boolean left = GameCanvas.isKeyDown(KEY_LEFT);
            boolean right = GameCanvas.isKeyDown(KEY_RIGHT);
            boolean up = GameCanvas.isKeyDown(KEY_UP);
            boolean down = GameCanvas.isKeyDown(KEY_DOWN);
            if (right) {
                bits |= 0x02;
            }
            if (left) {
                bits |= 0x10;
            }
            if (up) {
                bits |= 0x80;
            }
            if (down) {
                bits |= 0x40;
            }
            // diagonals: keys 1 3 7 9, or two arrows together
            if (GameCanvas.isKeyDown(1 << 1) || up && left) {
                bits |= 0x20;
            }
            if (GameCanvas.isKeyDown(1 << 3) || up && right) {
                bits |= 0x04;
            }
            if (GameCanvas.isKeyDown(1 << 7) || down && left) {
                bits |= 0x08;
            }
            if (GameCanvas.isKeyDown(1 << 9) || down && right) {
                bits |= 0x01;
            }
            if (!down) {
                bits |= 0x20000;
            }
            // attack (fire/5), guard (0), special (*), push (#)
            if (GameCanvas.isKeyJustPressed(KEY_FIRE)) {
                bits |= 0x800;
            }
            if (GameCanvas.isKeyDown(1)) {
                bits |= 0x400;
            }
            if (GameCanvas.isKeyJustPressed(1 << 10)) {
                bits |= 0x2000;
            }
            if (GameCanvas.isKeyDown(1 << 11)) {
                bits |= 0x1000;
            }
            Actor hero = GameCanvas.hero;
            if (hero != null) {
                // walking on toward the facing side (ledge climb in chooseMoveAction)
                if (right && !hero.facesLeft()) {
                    bits |= 0x100000;
                }
                if (left && hero.facesLeft()) {
                    bits |= 0x200000;
                }
            }
        }
        heroCommands = bits & ~blockedCommands;
    }

    /** Runs the current action's handler. */
    private void runHeroAction() {
        switch (action) {
            case 0:
                chooseAction();
                break;
            case 1:
                chooseMoveAction();
                break;
            case 2:
                // skid: brake, then stand
                brake(false);
                if (!isGrounded()) {
                    setAction(1007);
                } else if (velX == 0) {
                    setAction(0);
                }
                break;
            case 1002:
                endHeroStep(1003);
                break;
            case 1004:
                endHeroStep(1005);
                break;
            case 1003:
            case 1005:
            case 1006:
            case 1052:
            case 1081:
                if (isFallingOntoFoe()) {
                    setAction(1094);
                } else {
                    catchLedge();
                }
                break;
            case 1007:
                if (isHeldByLiftOrRope()) {
                    // held by a lift or rope: it moves the hero
                    accelY = 0;
                }
                updateFall();
                break;
            case 1010:
                updateDuck();
                break;
            case 1011:
                updateCrouch();
                break;
            case 1017:
            case 1018:
            case 1019:
                if ((heroCommands & 0x11000) == 0 || !canReach(target)) {
                    setAction(0);
                } else {
                    velX = (heroCommands & 0x12) == 0 ? 0 : (heroCommands & 0x10) != 0 ? -512 : 512;
                }
                break;
            case 1025:
                if (!isGrounded()) {
                    setAction(1007);
                } else if (!isGuardHeld()) {
                    setAction(0);
                }
                break;
            case 1026:
                endHeroStep(isGuardHeld() ? 1025 : 0);
                break;
            case 1030:
                if (isAnimationDone()) {
                    if (!canStandUp() && isGrounded()) {
                        setAction(1011);
                    } else {
                        landFromFall();
                    }
                }
                break;
            case 1037:
                endHeroStep(1038);
                break;
            case 1038:
                if (findLedge()) {
                    climbToCell(ledgeCell);
                } else if (isAnimationDone()) {
                    aimForward();
                }
                break;
            case 1044:
                if ((heroCommands & 0x80) != 0 && findLedge()) {
                    climbToCell(ledgeCell);
                } else if (isJumpHeld()) {
                    startJump();
                } else if ((heroCommands & 0x40) != 0) {
                    setAction(1007);
                }
                break;
            case 1048:
                updateSwimIdle();
                break;
            case 1049:
                updateSwim();
                break;
            case 1051:
                endHeroStep(1052);
                break;
            case 1050:
            case 1082:
                endHeroStep(1048);
                break;
            case 1062:
                handleAttack(150, 1063);
                endHeroStep(0);
                break;
            case 1063:
                handleAttack(150, 1064);
                endHeroStep(0);
                break;
            case 1064:
                updateStrike();
                endHeroStep(1065);
                break;
            case 1065:
                updateStrike();
                endHeroStep(0);
                break;
            case 10:
            case 17:
                break;
            default:
                // one-shot actions (turn, hits, landings, climbs, attacks): stand when done
                endHeroStep(0);
                break;
        }
    }

    /** At the end of the animation: the queued action, else next (0 falls when unsupported). */
    private void endHeroStep(int next) {
        if (!isAnimationDone()) {
            return;
        }
        int queued = pendingAction;
        if (queued != -1) {
            setAction(queued);
        } else if (next == 0 && isHeroInWater()) {
            setAction(1048);
        } else if (next == 0 && !isGrounded()) {
            setAction(1007);
        } else {
            setAction(next);
        }
    }

    /** Falling against a wall with a ledge at head height: hang on it (1044). */
    private void catchLedge() {
        if (velY > 0 && (heroCommands & 0x300000) != 0 && findLedge() && ledgeCell[1] * 14 <= bounds[1] + 14) {
            clearMotion();
            hangOnLedge();
        }
    }

    private boolean isHeroAirborne() {
        switch (action) {
            case 1003:
            case 1005:
            case 1006:
            case 1007:
            case 1052:
            case 1081:
                return !isHeldByLiftOrRope();
            default:
                return false;
        }
    }

    private boolean isHeroInWater() {
        return action >= 1048 && action <= 1052 || action == 1082;
    }

    /** actionElapsedMs: milliseconds spent in the current action. */
    private void updateActionTime() {
        actionElapsedMs = (GameCanvas.frameCount - startTick) * GameCanvas.effectParam;
    }

    /** Standing on something: a carrier actor, a solid actor below, or a tile under the feet. */
    private boolean isGrounded() {
        if (heroPlatform != null || attachedTo != null) {
            return true;
        }
        if (velY < 0 || bounds == null) {
            return false;
        }
        if ((collisionFlags & 8) != 0 && blockingActor != null && blockingActor.bounds != null && blockingActor.bounds[1] > posY - 2) {
            return true;
        }
        int row = (posY + 1) / 14;
        for (int column = bounds[0] / 14; column <= bounds[2] / 14; column++) {
            if ((tileFlags(GameCanvas.getTile(column, row)) & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Attack key pressed. */
    private boolean isAttackPressed() {
        return (heroCommands & 0x800) != 0;
    }

    /** A horizontal direction is held. */
    private boolean isSideHeld() {
        return (heroCommands & 0x12) != 0;
    }

    /** The held horizontal direction is opposite to the facing. */
    private boolean isBackHeld() {
        return facesLeft() ? (heroCommands & 0x02) != 0 : (heroCommands & 0x10) != 0;
    }

    /** Jump: up, or up with a side (keys 2, 1, 3). */
    private boolean isJumpHeld() {
        return (heroCommands & 0xa4) != 0;
    }

    /** Roll: down with a side (keys 7, 9). */
    private boolean isRollHeld() {
        return (heroCommands & 0x09) != 0;
    }

    /** Guard key (0) held. */
    private boolean isGuardHeld() {
        return (heroCommands & 0x400) != 0;
    }

    /** Any direction held. */
    private boolean isDirectionHeld() {
        return (heroCommands & 0xff) != 0;
    }

    /** Room to stand up (no solid tile over the crouch box) and down is not held. */
    private boolean canStandUp() {
        if ((heroCommands & 0x40) != 0) {
            return false;
        }
        for (int column = (posX - 6) / 14; column <= (posX + 6) / 14; column++) {
            for (int row = (posY - 40) / 14; row <= (posY - 21) / 14; row++) {
                if ((tileFlags(GameCanvas.getTile(column, row)) & 3) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Water (tile 9) at the lower body, dx columns to the side. */
    private boolean isWaterAt(int dx) {
        return GameCanvas.getTile(posX / 14 + dx, (posY - 10) / 14) == 9;
    }

    /**
     * A tile that blocks sideways moves on side dir (-1 left, +1 right), dist px past the box, at
     * dy px from the feet and up to rows more rows above.
     */
    private boolean hitsTerrain(int dir, int dy, int dist, int rows) {
        int column = (dir < 0 ? bounds[0] - dist : bounds[2] + dist) / 14;
        int row = (posY + dy) / 14;
        for (int n = 0; n <= rows; n++) {
            if ((tileFlags(GameCanvas.getTile(column, row - n)) & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a ledge in the facing column within reach (top above the feet, at most one row over
     * the head, three free cells over it) and writes column, row of its top tile into ledgeCell.
     */
    private boolean findLedge() {
        int column = (facesLeft() ? bounds[0] - 2 : bounds[2] + 2) / 14;
        int top = (posY - 54) / 14;
        for (int row = top; row * 14 < posY; row++) {
            if ((tileFlags(GameCanvas.getTile(column, row)) & 2) == 0) {
                continue;
            }
            for (int n = 1; n <= 3; n++) {
                if ((tileFlags(GameCanvas.getTile(column, row - n)) & 3) != 0) {
                    return false;
                }
            }
            ledgeCell[0] = column;
            ledgeCell[1] = row;
            return true;
        }
        return false;
    }

    /**
     * Puts the hero on top of other when its top is at most height px above the feet and the
     * spot is free of tiles: inset px in from the near edge.
     */
    private static boolean tryPlaceHeroOn(Actor other, int height, int inset) {
        Actor hero = GameCanvas.hero;
        if (other == null || other.bounds == null || hero == null) {
            return false;
        }
        if (other.bounds[1] < hero.posY - height) {
            return false;
        }
        int x = hero.facesLeft() ? other.bounds[2] - inset : other.bounds[0] + inset;
        int y = other.bounds[1] - 1;
        if (!hero.canMoveTo(x << 8, y << 8)) {
            return false;
        }
        hero.setPosition(x << 8, y << 8);
        return true;
    }

    /** The hero faces other, overlaps it vertically and is within 20 px of it. */
    private boolean canReach(Actor other) {
        if (other == null || other.bounds == null || bounds == null) {
            return false;
        }
        if (other.bounds[3] < bounds[1] || other.bounds[1] > bounds[3]) {
            return false;
        }
        int gap = facesLeft() ? bounds[0] - other.bounds[2] : other.bounds[0] - bounds[2];
        return gap >= -6 && gap < 20;
    }

    /** Hanging from a ledge or a platform edge. */
    private boolean isHanging() {
        switch (action) {
            case 1044:
            case 1045:
            case 1046:
            case 1047:
            case 1059:
                return true;
            default:
                return false;
        }
    }

    /** A platform that carries from above only (flag 0x4000, from the level data). */
    private boolean isOneWay() {
        return (flags & 0x4000) != 0;
    }

    /** No attack running: phase 0 and an empty attack box. */
    private void resetAttack() {
        attackPhase = 0;
        if (prevBounds != null) {
            prevBounds[2] = prevBounds[0];
        }
    }

    /** The special's overlay (spriteTable[2]) is drawn during action 1078. */
    private boolean hasAura() {
        return action == 1078 && spriteTable != null && spriteTable[2] != null && spriteTable[2].animId >= 0;
    }

    /** Unlocks all command bits. */
    private void unlockAllCommands() {
        unlockCommands(Integer.MAX_VALUE);
    }

    /** Drops latched input: held keys must be pressed again. */
    private static void clearInput() {
        heroCommands = 0;
        GameCanvas.clearKeys();
    }

    /** Non-zero for a live foe (the hero's sweep records the first one in sight). */
    private int liveFoeFlag() {
        switch (state) {
            case 100:
            case 103:
            case 130:
            case 150:
                return currentHealth > 0 && (flags & 0x20) == 0 ? 1 : 0;
            default:
                return 0;
        }
    }

    /** After being carried by a platform: hazard tiles and the camera clamp. */
    private void checkSpikesAndClamp() {
        dieOnSpikes();
        clampToHeroBox();
    }
}
