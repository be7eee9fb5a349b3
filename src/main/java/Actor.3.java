import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// One movable / interactable sprite
// ---------------------------------------------------------------------------
public final class Actor implements TileLookup, DisplayConstants {

    public int fixedX;                   // fixed-point X (2^-8 px units)
    public int fixedY;                   // fixed-point Y (2^-8 px units)
    public int flags;                    // bitmask: 0x01 = facing left, 0x20 = frozen
    public int state2 = -1;
    public int frame;
    private int collisionCount;
    private int[] bounds;                // AABB in world pixels
    private int[] altBounds;             // secondary AABB
    public TileRenderer controller;
    public Actor target;                 // primary linked entity
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;                     // world X (pixels)
    public int posY;                     // world Y (pixels)
    public int layer;
    public short[] attributes = null;    // raw data stats
    private Actor[] children = null;
    private int[] timers2 = null;
    private static boolean hitWall;
    public static Graphics graphics;
    static boolean sharedFlag;
    public static int sharedCount;
    public static int sharedLimit;
    /**
     * Holds the player's world Y, not a tick count.
     */
    private static int lastMoveTick;
    private static boolean latched;
    private static int[] scratchTable;
    private static boolean cameraLocked;
    private boolean dirty;
    private boolean touched;
    private static int[] lookupTable;
    public static short[][] sharedFrames;
    public static int sharedIndex;
    public static int sharedOffset;
    public static int sharedMode;
    private boolean finished = false;
    static int[] cameraOut;
    int action = -1;
    int actionParam = -1;
    private short[][] frameTable;
    public static int sharedLevel;
    public static int sharedStep;
    private static int[][] rectTable;
    private static int[][] pairTable;
    private static long lastTime;
    public static int sharedTick;
    static int sharedRange;
    static int sharedTotal;
    public boolean facingLeft = false;   // mirrored into (flags & 1)
    public int state = -1;
    private int fallTimer;
    public int health;
    private int deathTimer;
    public int maxHealth = 100;
    private int cooldown2;
    public boolean dead = false;
    /**
     * State 81 counts frames in it; state 82 stores a frameCount stamp in it.
     */
    private int actionTimer;             // generic per-state counter
    public int facing;                   // -1 / 0 / +1
    private int lastState;
    public int hpMax = 100;
    public int lives;
    Effect path = null;                  // current frame-effect playback
    private int heading = 0;
    private int aimAngle = 0;
    static Effect[] effects;
    Actor lastPartner = null;
    private static Actor lastTarget;

    // Steps down in 14 px increments, then snaps the bottom edge onto the 14 px grid.
    private void alignPosition() {
        // Stops at world Y 6400 or once the static hitWall is set, whichever comes first.
        while (posY < 6400 && !hitWall) {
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
    public final void updateState2() {
        int previousState = state;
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
                resetMoveTick();
                if (!GameCanvas.animating) {
                    updateCamera();
                }
                GameCanvas.boundsEnabled = false;
                startAction(false, null, 0);
                break;
            case 1:
                renderHud();
                break;
            case 2:
                updateInteraction();
                break;
            case 7:
                updateIdle();
                break;
            case 32:
                runBehavior();
                break;
            case 47:
                updateAI();
                break;
            case 81:
                {
                    Actor self = this;
                    Actor player = GameCanvas.battleHandler;
                    switch (self.action) {
                        case 0:
                            {
                                Actor anchor;
                                if ((anchor = GameCanvas.findEntity(self.attributes[7])) != null && self.attributes[8] != 0) {
                                    self.setPosition2(anchor.fixedX, anchor.fixedY);
                                }
                                self.target = anchor;
                                Actor child = GameCanvas.findEntity(self.attributes[9]);
                                // children and timers2 start as null and are not allocated here.
                                // They must be set up, with at least three child slots, before
                                // states 81 or 82 run.
                                self.children[0] = child;
                                // Only the child's X is aligned to this actor; it keeps its own Y.
                                child.setPosition2(self.fixedX, child.fixedY);
                                self.setKind(1);
                                self.facing = 0;
                                break;
                            }
                        case 1:
                            break;
                        case 2:
                            {
                                // Any vertical change chooseTarget makes to this actor is applied
                                // to a riding player (action 1007) as the same delta.
                                int startY = self.fixedY;
                                if (self.chooseTarget(false, true)) {
                                    if (player.action == 1007) {
                                        self.setKind(3);
                                        clearLinks();
                                        player.setPosition2(player.fixedX, player.fixedY + (self.fixedY - startY));
                                    }
                                    // lastMoveTick is reused here to hold the player's world Y.
                                    lastMoveTick = player.posY;
                                    break stateSwitch;
                                }
                                player.velY = self.velY;
                                lastMoveTick = player.posY;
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
                                        player.enterAction(10, -1, true);
                                        // 1152 is 4.5 px per frame squared in 2^-8 px units.
                                        player.accelY = 1152;
                                        self.setKind(-1);
                                        player.velY = self.velY;
                                        player.accelY = 1152;
                                        player.lastPartner = null;
                                        GameCanvas.goToScreen(12);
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
                                player.aimAngle = self.getParam(8) << 8;
                                player.velY = -player.aimAngle;
                                player.lastPartner = null;
                                self.setKind(-1);
                                GameCanvas.goToScreen(12);
                                break stateSwitch;
                            }
                        case 4:
                            // Alternates -1 and 1 with the parity of menuIndex, so velY is never 0
                            // here.
                            player.velY = GameCanvas.menuIndex % 2 == 0 ? -1 : 1;
                            if (self.finishFrame()) {
                                // Screen -1 and kind 2 apply only when the target has its own
                                // target. The state change and animation 105 always happen.
                                if (self.target != null && self.target.target != null) {
                                    GameCanvas.goToScreen(-1);
                                    self.setKind(2);
                                }
                                self.setState(6);
                                player.playAnim(105);
                            }
                            break stateSwitch;
                        default:
                            break stateSwitch;
                    }
                    // Idle: attach the player when its grab box touches this actor.
                    Actor hero;
                    AnimationSet anims;
                    // A negative animation index is clamped to 0. The frame rect is mirrored when
                    // the hero faces left.
                    int frameIndex = (anims = (hero = GameCanvas.battleHandler).controller.map).findFrame(Math.max(0, hero.path.animation), hero.path.frame);
                    int[] rect = new int[4];
                    anims.getFrameRect(frameIndex, 0, rect, hero.facesLeft() ? 1 : 0);
                    rect[0] += hero.posX;
                    rect[1] += hero.posY;
                    // Rects are {left, top, right, bottom}. The grab box is a fixed 30 x 40 px
                    // from the frame's top-left, whatever size the frame reports.
                    rect[2] = rect[0] + 30;
                    rect[3] = rect[1] + 40;
                    if (overlaps(self.bounds, rect) && self.canAttach()) {
                        player.setAction(1007);
                        player.playAnim(103);
                        int[] anchorPoint = new int[2];
                        player.readAnchor(anchorPoint);
                        // The shift binds looser than the additions, so the whole sum is turned
                        // into fixed point. The player's Y moves by bounds[3] - anchorPoint[1].
                        player.setPosition(self.fixedX, self.bounds[3] - anchorPoint[1] + player.posY << 8);
                        clearLinks();
                        player.velY = GameCanvas.menuIndex % 2 == 0 ? -1 : 1;
                        self.setState(1);
                        if (player.facesLeft()) {
                            self.facingLeft = true;
                        }
                        self.setKind(4);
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
                        player.lastPartner = self;
                        GameCanvas.goToScreen(12);
                    }
                    break;
                }
            case 82:
                {
                    Actor self = this;
                    short firstId = attributes[7];
                    short secondId = self.attributes[15];
                    if (firstId > 0 && self.children[1] == null) {
                        self.children[1] = GameCanvas.findEntity(firstId);
                    }
                    if (secondId > 0 && self.children[2] == null) {
                        self.children[2] = GameCanvas.findEntity(secondId);
                    }
                    // When both watched actors report 1, children[1] takes priority.
                    if (self.children[1] != null && self.children[1].timers2 != null && self.children[1].timers2[0] == 1) {
                        self.target = self.children[1];
                    } else if (self.children[2] != null && self.children[2].timers2[0] == 1) {
                        self.target = self.children[2];
                    }
                    short linkedId = self.attributes[11];
                    int active = 1;
                    if (linkedId > 0) {
                        if (self.children[0] == null) {
                            self.children[0] = GameCanvas.findEntity(linkedId);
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
                    if (self.attributes[14] > 0 && self.timers2[0] == 0 && active == 1) {
                        if (self.actionTimer == 0) {
                            self.actionTimer = GameCanvas.frameCount;
                            self.timers2[0] = 0;
                            break;
                        }
                        if (GameCanvas.frameCount - self.actionTimer >= self.attributes[14] * 12 / 1000) {
                            self.actionTimer = 0;
                            // Reports 1 for one frame. On the next frame timers2[0] is no longer
                            // 0, so the output falls through to plain `active`.
                            self.timers2[0] = 1;
                            break;
                        }
                        self.timers2[0] = 0;
                        break;
                    }
                    self.timers2[0] = active;
                    break;
                }
            case 83:
                updateMotionState();
                break;
            case 84:
                {
                    Actor self = this;
                    if (target == null) {
                        // lastState is reused as an entity id here; only positive ids are looked
                        // up.
                        self.lastState = self.attributes[9];
                        if (self.lastState > 0) {
                            self.target = GameCanvas.findEntity(self.lastState);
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
                                if (!self.tryGrab(GameCanvas.battleHandler) && !self.tryGrab(self.target)) {
                                    if (self.attributes[8] >= 0) {
                                        self.cooldown2++;
                                        if (self.cooldown2 >= self.attributes[8] * 12) {
                                            self.cooldown2 = 0;
                                            if (self.state2 == 2) {
                                                self.changeAction(1);
                                            } else {
                                                self.changeAction(3);
                                            }
                                        }
                                    } else if (self.state2 == 2) {
                                        self.changeAction(1);
                                    } else {
                                        self.changeAction(3);
                                    }
                                }
                                break;
                            }
                            if (!self.tryGrab(GameCanvas.battleHandler) && !self.tryGrab(self.target)) {
                                break;
                            }
                            if (self.state2 == 2) {
                                self.changeAction(1);
                                break;
                            }
                            self.changeAction(3);
                            break;
                        case 1:
                            if (self.finishFrame()) {
                                self.changeAction(0);
                            }
                            break;
                        case 3:
                            if (self.finishFrame()) {
                                self.changeAction(2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 100:
                updateAi2();
                break;
            case 103:
                updateSegments();
                break;
            case 106:
                updateAim();
                break;
            case 109:
                updateAi();
                break;
            case 112:
                updateAnimation();
                break;
            case 113:
                updateRevival();
                break;
            case 130:
                updateState();
                break;
            case 150:
                updateAi3();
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
    final void clearActionDone(boolean ignored) {
        dead = false;
    }

    private static boolean isPlayerReady() {
        Actor player;
        return (player = GameCanvas.battleHandler) != null && player.isGrounded();
    }

    // "is this an in-air / combat-stance action" predicate.
    private static boolean isCombatActor(Actor actor) {
        // Same action set as isCombatType; the two lists must change together.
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
    private static boolean isCombatType(int actionId) {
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
        if (health <= 0) {
            deathTimer = 0;

            health = 0;

            // Health is clamped to 0. onDeath is skipped for actions 10 and 17.
            if ((action != 10) && (action != 17)) {
                onDeath();
            }

            return true;
        }
        return false;
    }

    private void checkLowHealth() {
        // The threshold is 60% of maxHealth in integer math; 100 gives 60.
        if (fallTimer >= ((maxHealth * 60) / 100) && health < ((maxHealth * 60) / 100) && health > 0) {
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
            int startX = GameCanvas.cameraX;
            int targetY = GameCanvas.cameraY;
            if (!cameraLocked) {
                int currentState2 = self.state2;
                targetY = actor.posY - DisplayConstants.cameraOffsetY;
                // Keeps the camera top at least 28 px above altBounds[1].
                if (actor.altBounds[1] < targetY + 28) {
                    targetY = actor.altBounds[1] - 28;
                }
                if (actor.state == 0) {
                    if (!actor.isInMelee() && self.action != 1046 && self.action != 1047 && self.action != 1045) {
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
                    } else if (actor.lastPartner != null) {
                        if (self.lastPartner.facing >= 0) {
                            targetY = actor.posY - 80;
                        } else {
                            targetY = actor.posY - 120;
                        }
                    } else {
                        targetY = actor.bounds[3] - 80;
                    }
                    // Once the lower of altBounds[3] and posY is more than 132 px below the camera
                    // top, the camera drops until altBounds[3] sits 28 px above the 160 px bottom.
                    // For example, altBounds[3] = 500 gives targetY 368.
                    if ((actor.lastPartner == null || actor.lastPartner.velY >= 0) && Math.min(actor.altBounds[3], actor.posY) > targetY + 160 - 28) {
                        targetY = actor.altBounds[3] + 28 - 160;
                    }
                }
            }
            int currentX = GameCanvas.cameraX;
            int offsetX;
            if (actor.state == 0) {
                offsetX = actor.controller.map.getOffsetX(self.path.animation, self.path.frame);
                switch (actor.action) {
                    case 1065:
                    case 1066:
                        offsetX = 0;
                        break;
                    default:
                        break;
                }
            } else {
                offsetX = actor.controller.map.getOffsetX(self.state2, self.frame);
            }
            // Facing left puts the actor 89 px in from the left edge and ignores offsetX.
            // Otherwise it sits 38 px in, shifted by the frame's X offset.
            int targetX = left ? actor.posX - 89 : actor.posX - 38 + (left ? -offsetX : offsetX);
            if (actor.state == 0) {
                switch (actor.action) {
                    case 0:
                        if (lastTarget == null) {
                            targetX = GameCanvas.cameraX;
                        }
                        break;
                    case 3:
                    case 8:
                    case 1048:
                        targetX = GameCanvas.cameraX;
                        targetY = GameCanvas.cameraY;
                        if (actor.action == 1048 && actor.actionParam == 1007) {
                            targetX = actor.posX - 64;
                        }
                        break;
                    case 1007:
                        if (actor.isInMelee()) {
                            targetX = actor.posX - 64;
                        }
                        if (actor.actionParam == 1049) {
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
                            targetX = actor.posX - 64;
                            break;
                        }
                        targetY = actor.posY - 160 + 50;
                        targetX = actor.posX - 64;
                        break;
                    default:
                        break;
                }
            }
            int stepX;
            // bulletCount and cameraX2 hold last frame's fixedX and fixedY. While the actor is
            // still and on a whole pixel, the step resets to 10. Otherwise offsetX grows by one
            // each frame, so a moving camera speeds up.
            if (GameCanvas.bulletCount == actor.fixedX && GameCanvas.bulletCount == actor.posX << 8) {
                stepX = 10;
            } else {
                // Action 1030 starts its step at 13 or more: the value is raised to 12, then
                // pre-incremented.
                if (actor.state == 0 && actor.action == 1030 && GameCanvas.offsetX < 12) {
                    GameCanvas.offsetX = 12;
                }
                stepX = ++GameCanvas.offsetX;
            }
            int stepY;
            if (GameCanvas.cameraX2 == actor.fixedY && GameCanvas.cameraX2 == actor.posY << 8) {
                stepY = 10;
            } else {
                stepY = ++GameCanvas.offsetY;
            }
            GameCanvas.bulletCount = actor.fixedX;
            GameCanvas.cameraX2 = actor.fixedY;
            if (GameCanvas.boundsEnabled) {
                GameCanvas.clampToBounds(targetX, targetY, cameraOut);
                targetX = cameraOut[0];
                targetY = cameraOut[1];
            }
            if (GameCanvas.player != null) {
                targetX = GameCanvas.player.posX - 64 + GameCanvas.frameCounter;
                targetY = GameCanvas.player.posY - 80 + GameCanvas.fadeLevel;
                if (GameCanvas.elapsedTicks > 0) {
                    // Ceiling of distance / elapsedTicks, so the camera arrives within
                    // elapsedTicks frames. For example, 100 px over 3 ticks gives (100 + 2) / 3 =
                    // 34 px per frame.
                    stepX = (targetX - GameCanvas.cameraX + GameCanvas.elapsedTicks - 1) / GameCanvas.elapsedTicks;
                    stepY = (targetY - GameCanvas.cameraY + GameCanvas.elapsedTicks - 1) / GameCanvas.elapsedTicks;
                    if (stepX < 0) {
                        stepX = -stepX;
                    }
                    if (stepY < 0) {
                        stepY = -stepY;
                    }
                } else {
                    // With no ticks left, the step is the whole distance, so the camera covers it
                    // in one move.
                    stepX = Math.abs(targetX - GameCanvas.cameraX);
                    stepY = Math.abs(targetY - GameCanvas.cameraY);
                }
                // Once no frame sequence is running, the focus actor is released and the camera
                // snaps onto the target.
                if (!GameCanvas.anyFrameActive()) {
                    GameCanvas.player = null;
                    GameCanvas.cameraX = targetX;
                    GameCanvas.cameraY = targetY;
                }
            }
            GameCanvas.addTarget(targetX, targetY, stepX, stepY, 0, 0);
        }
    }

    /** Fires the linked target when the watched actor touches this one. */
    private void updateInteraction() {
        int timer = this.actionTimer;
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
                    target = GameCanvas.battleHandler;
                }
                if (!target.isFrozen() && overlaps(target.bounds, bounds) && autoTrigger != 0) {
                    int targetId = facing;
                    short overrideId;
                    // attributes[20] replaces facing as the target id unless it is -1.
                    if ((overrideId = this.attributes[20]) != -1) {
                        targetId = overrideId;
                    }
                    int currentTimer = this.actionTimer;
                    short[] data = this.attributes;
                    short[] data1 = this.attributes;
                    short[] data2 = this.attributes;
                    activateTarget(targetId, currentTimer);
                    sendEvent(8);
                    return;
                }
                break;
            case 4:
                if (GameCanvas.battleHandler.state2 != 186 && overlaps(GameCanvas.battleHandler.bounds, bounds)) {
                    if (GameCanvas.difficulty == 2) {
                        GameCanvas.bonusEnabled = true;
                    }
                    GameCanvas.setState(15);
                }
                break;
            case 20:
                if (target == null && lastState != -1) {
                    target = GameCanvas.findEntity(lastState);
                }
                // After falling back to the player, the overlap is not tested until the next
                // frame.
                if (target == null) {
                    target = GameCanvas.battleHandler;
                    return;
                }
                if (overlaps(target.bounds, bounds)) {
                    int currentTimer;
                    activateTarget(facing, currentTimer = this.actionTimer);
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
        if (GameCanvas.findUnitIndex(targetId) >= 0) {
            if (timer == 99 || timer == 999 || timer == 100) {
                GameCanvas.endingGame = true;
            }
            if (actionTimer == 10) {
                GameCanvas.stepAllFrames();
            }
            GameCanvas.startFrames(GameCanvas.findUnitIndex(targetId), flag);
            return;
        }
        Actor other;
        if ((other = GameCanvas.findEntity(targetId)) == null) {
            return;
        }
        switch (other.state) {
            case 84:
                // Keeps the group of four and swaps the low pair position: 0 and 2 trade places,
                // as do 1 and 3. For example, state2 5 gives 4 + (5 % 4 + 2) % 4 = 4 + 3 = 7.
                other.setState((other.state2 / 4 << 2) + (other.state2 % 4 + 2) % 4);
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
        // Bit 0x20 always freezes. States 85, 130 and 100 defer to isGroundedState. State 0 is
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
                return isGroundedState();
            }
            if ((flags & 0x20) != 0) {
                return true;
            }
            return false;
        }
        return isGroundedState();
    }

    // Tests bit 1 of attributes[22].
    private boolean hasFlag() {
        return (attributes[22] & 2) != 0;
    }
}
