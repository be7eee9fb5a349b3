public final class Actor implements TileLookup, DisplayConstants {

    public int index;
    public int fixedY;
    public int flags;
    public int visibility;
    private int[] boundingBox;
    private int[] lastBox;
    private int[] altBounds;
    public TileRenderer controller;
    public Actor target;
    public int velocityX;
    public int velocityY;
    public int pendingTurn;
    public int stuckTicks;
    public int x;
    public int y;
    public int layer;

    public short[] attributes = null;
    private Actor[] children = null;
    private int[] timers2 = null;

    private long[] timers = null;

    private static int lastY;
    private static boolean aggressive;
    public static boolean debugMode;
    private static int[] bufferIds;
    private static int frameCounter2;
    private boolean blocked;
    private boolean pathBlocked;

    private static int[] colorTable;
    private boolean idle = false;

    static int[] cameraOut;

    private int direction2 = 1;

    int action = -1;
    int backupState = -1;
    private int action2;
    private int backupDirection = -1;

    private static int idleTicks;

    public static int actorCount;

    private static long cooldownBits;
    private static int cooldown3;
    private static int attackTimer;
    private static int shieldTimer;
    private static int dashTimer;
    private static int damageDealt;
    private static int deathCount;
    private static int fireTimer;

    private static short[] attributeTable;
    static int level;
    private static Actor nearestEnemy;
    private static int randomSeed;
    private static int frameCounter3;
    static boolean canMove;

    private static int landCount;
    private static int landTimer;
    private static int resetTimer;
    private static int reserve;
    private static int ammoCount;

    // direction/command bits of the current input
    private static int flags2;
    private static int attackTimer2;
    static int specialMode;

    public int state = -1;
    private int attackPhase = 0;
    private int fallTimer;
    public int pauseCounter;
    public int maxHealth = 100;
    private int cooldown2;
    public int team;
    public static Actor primaryActor;

    Effect path = null;

    private int heading = 0;
    private int aimAngle = 0;

    private static int[] attackPath;
    static Effect[] animations;

    Actor lastPartner = null;
    private static Actor lastTarget;
    private static Actor blockingActor;
    private static boolean alive;
    static boolean inputLocked;

    private int collisionFlags;

    public static Actor secondaryActor;

    /**
     * Scans only when velocityY is at least 0x1700. It overwrites target with the first live
     * candidate in state 130 or 150 whose attributes[24] is 4 and whose box intersects ours.
     */
    private boolean isBlockedAhead() {
        if (velocityY < 0x1700) {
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
                if (match && GameCanvas.intersects(candidate.boundingBox, boundingBox)) {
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
            if (!isBusy()) {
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
        if (isSafe()) {
            if (idleTicks > idleLimit) {
                attackPhase = 1;
            }
        }
    }

     /**
      * lastY is recorded by runMoveSteps. Example: lastY=100 and y=250 is a drop of 150 > 140, so
      * this returns maxHealth; otherwise it returns 0.
      */
     private int speedWhenStale() {
         int speed = 0;
         if (y - lastY > 140) {
             speed = maxHealth;
         }
         return speed;
     }

     private boolean canAttackFromHere() {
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
        if (isBusy() && !avoidHazard()) {
            if (isCharging()) {
                setIdleCommand();
                return;
            }
            if (shouldStop()) {
                setFacingCommand();
                return;
            }
            boolean hasEntry = (flags2 & 0x40) != 0;
            if (hasEntry) {
                setAction(1010);
                return;
            }
            if (isShielded()) {
                if (onSurface()) {
                    setAction(3);
                    return;
                }
                setAction(1);
                return;
            }
            boolean special = false;
            if ((flags2 & 0x2000) != 0) {
                // The special costs 150 of level and needs at least that much, so this path never
                // drives level negative. The cost is paid even when specialMode sets no action.
                special = (Actor.level >= 150);
            }
            if (special) {
                Actor self = this;
                switch (specialMode) {
                    case 1:
                        self.setAction(1078);
                        break;
                    default:
                        break;
                }
                // Deducted whatever specialMode is.
                Actor.level -= 150;
                return;
            }
            if (isSafe()) {
                setAction(1062);
                return;
            }
            if (aggressive) {
                if ((flags2 & 0x11000) != 0 && canReach(target)) {
                    setAction(1017);
                    return;
                }
            }
            if (isDashing()) {
                Actor self = this;
                Actor near = findNearestActor(150, false);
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
        if (isBusy() && !avoidHazard()) {
            if (onSurface()) {
                setAction(2);
                return;
            }
            if (shouldStop()) {
                setFacingCommand();
                return;
            }
            Actor self = this;
            boolean blockedPath;
            // The press-against-target counter runs only when there is no target, the target has
            // no box, or the target is not in state 130 and canMoveTo accepts its index and top
            // edge.
            if (target == null || self.target.boundingBox == null
                    || self.target.state != 130 && self.canMoveTo(self.target.index, self.target.boundingBox[1] << 8)) {
                // count frames spent pressed against a resting target
                if (aggressive && self.target != null && self.target.velocityY == 0
                        && (GameCanvas.battleHandler.facesLeft() ? self.boundingBox[0] - self.target.boundingBox[2] : self.target.boundingBox[0] - self.boundingBox[2]) < 20) {
                    self.cooldown2 += 1;
                    self.pendingTurn = 0;
                    self.velocityX = 0;
                } else {
                    self.cooldown2 = 0;
                }
                // The count must pass 4, so the fifth consecutive frame triggers 1020, and the
                // counter restarts from 0.
                if (self.cooldown2 > 4) {
                    self.cooldown2 = 0;
                    blockedPath = true;
                } else {
                    blockedPath = false;
                }
            } else {
                blockedPath = false;
            }
            if (blockedPath) {
                Actor self2 = this;
                if (target != null && moveNear(self2.target, 34, self2.facesLeft() ? 24 : 18)) {
                    self2.velocityY = 0;
                    self2.velocityX = 0;
                    self2.setAction(1020);
                    lastTarget = self2.target;
                }
                return;
            }
            if (isSafe()) {
                setAction(1062);
                return;
            }
            if (isShielded()) {
                Actor self2 = this;
                // Engaging is off when the last grabbed target is in state 47, or no 0x300000
                // input bit is set, or neither collision bit 1 nor the bit-4-plus-blocker-0x8000
                // case holds.
                boolean engage = !(lastTarget != null && lastTarget.state == 47
                        || (flags2 & 0x300000) == 0
                        || (self2.collisionFlags & 1) == 0
                                && ((self2.collisionFlags & 4) == 0 || (blockingActor.flags & 0x8000) == 0));
                if (engage) {
                    if (!canAttackFromHere()) {
                        setAction(1037);
                        return;
                    }
                    if (hasAttackCell()) {
                        moveToCell(attackPath);
                        return;
                    }
                }
                return;
            }
            if (idleTicks > 450) {
                setAction(2);
                return;
            }
            setAction(0);
            return;
        }
        setAction(1007);
    }

    private void updateAiStep() {
        setMovementMode(false);
        if (isCharging()) {
            setIdleCommand();
            return;
        }
        Actor self = this;
        // A box with equal left and right edges has zero width and produces no sound.
        if (lastBox[0] == self.lastBox[2]) {
            return;
        }
        // Seed 0 always plays sound 1. Seed 1 plays sound 0 only if some live, unfrozen actor
        // overlaps lastBox.
        switch (randomSeed) {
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
                    if (GameCanvas.intersects(other.boundingBox, self.lastBox)) {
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

    private void setMovementMode(boolean flag) {
        // Action 2 moves with 768, everything else with 576.
        applyMotion(action == 2 ? 768 : 576, flag);
    }

    private void updateIdleMove() {
        if (isSafe()) {
            setAction(1082);
            return;
        }
        if (checkLanding()) {
            issueMoveCommand();
            return;
        }
        if (!isBusy() && !canJump(0)) {
            setAction(1007);
        }
    }

    private void updateChase() {
        // Velocity is recomputed from heading and aim before any command is chosen.
        computeVelocity();
        if (!isBusy() && !canJump(0)) {
            setAction(1007);
            return;
        }
        if (checkLanding()) {
            if (!isBusy()) {
                issueMoveCommand();
                return;
            }
            if ((flags2 & 0x40) != 0) {
                if ((collisionFlags & 8) == 0) {
                    fallbackCommand();
                    return;
                }
            } else {
                issueMoveCommand();
                return;
            }
        }
        setAction(1048);
    }

    private void updateDefend() {
        if (!isBusy()) {
            // Horizontal speed is halved when leaving this state.
            velocityX >>= 1;
            setAction(1007);
            return;
        }
        // Bit 0x800 latches phase 1, which picks 1066 over the fallback when the animation ends.
        if ((flags2 & 0x800) != 0) {
            attackPhase = 1;
        }
        if (isAnimationDone()) {
            if (!isClearAbove()) {
                setAction(1011);
                return;
            }
            Actor near = null;
            near = findNearestActor(150, false);
            if (near != null && !near.isFrozen()) {
                faceToward(near);
            }
            if (attackPhase == 1) {
                setAction(1066);
            } else {
                fallbackCommand();
            }
        }
    }

    private void checkSafety() {
        boolean clearAbove = (flags2 & 0x20000) != 0 && isClearAbove();
        if (clearAbove) {
            setAction(1012);
            return;
        }
        if (shouldStop()) {
            setFacingCommand();
            return;
        }
        if (isCharging()) {
            setIdleCommand();
            return;
        }
        if (!isBusy()) {
            velocityX >>= 1;
            setAction(1007);
            return;
        }
    }

    private boolean isBlockedByFoe() {
        return isBetween(action, 1061, 1109);
    }

    private void clearMotion() {
        pendingTurn = 0;
        velocityY = 0;
        velocityX = 0;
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
        int row = (y + 1) / 14;
        int column;
        GameCanvas.getTile(column = x / 14, row);
        // Java uses only the low five bits of a shift distance, so tile ids of 32 or more test the
        // same mask bit as id minus 32. The first getTile call's result is discarded.
        boolean blocked = (1 << GameCanvas.getTile(column, row) & 0x17fd04) == 0;
        if (!blocked) {
            return blocked;
        }
        // re-centre on the column when the tile below is outside the allowed set
        setPosition(column * 14 + 6 << 8, y << 8);
        return blocked;
    }

    /**
     * cells holds a tile column and row. Example: cell (3,5) facing right targets (3*14+6, 5*14) =
     * (48,70); facing left the x offset is 0.
     */
    private void moveToCell(int[] cells) {
        int offset = facesLeft() ? 0 : 6;
        int targetX = cells[0] * 14 + offset;
        int targetY = cells[1] * 14;
        int cellX = targetX;
        Actor self = this;
        int savedX = this.index;
        int savedY = self.fixedY;
        self.setPosition(cellX << 8, targetY << 8);
        self.clampToCamera();
        // If the camera clamp moved the actor, the cell lies outside the camera limits. The
        // position is put back from index and fixedY as captured before the move.
        if (self.x != cellX || self.y != targetY) {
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
            if (other != null && other != selfRef && (other.flags & 0x20) == 0 && (other.flags & 0x400) != 0 && other.boundingBox != null) {
                int otherState = other.state;
                if (GameCanvas.intersects(selfRef.boundingBox, other.boundingBox)) {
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

    private void setFacingCommand() {
        int facing = computeFacing();
        int command;
        if ((flags2 & 0x24) != 0) {
            command = 1004;
        } else {
            command = 1002;
        }
        heading = computeFacing();
        setAction(command);
    }

    private void setIdleCommand() {
        heading = (flags2 & 8) != 0 ? 180 : 0;
        attackPhase = 0;
        setAction(1030);
    }

    private void issueMoveCommand() {
        boolean moveFlag;
        Actor self = this;
        if ((flags2 & 0x24) == 0) {
            moveFlag = false;
        } else {
            moveFlag = true;
        }
        if (moveFlag) {
            // The direction probed is -1 for bit 0x20 and +1 otherwise.
            moveFlag = !self.canJump((flags2 & 0x20) != 0 ? -1 : 1);
            moveFlag = moveFlag & true;
        }
        if (moveFlag) {
            Actor self2 = this;
            int newHeading;
            heading = newHeading = (flags2 & 0x20) != 0 ? 180 : 0;
            self2.setAction(1051);
            return;
        }
        Actor self2 = this;
        boolean underwater;
        if ((flags2 & 0x40) == 0) {
            underwater = false;
        } else {
            // Tested only when bit 0x40 is set, against the tile the actor stands in.
            underwater = (1 << GameCanvas.getTile(self2.x / 14, self2.y / 14) & 0x140d00) != 0;
        }
        if (underwater) {
            setAction(0);
            return;
        }
        // direction bits to heading in degrees
        int angle = 0;
        if ((flags2 & 0x20) != 0) {
            angle = 225;
        } else if ((flags2 & 4) != 0) {
            angle = 315;
        } else if ((flags2 & 8) != 0) {
            angle = 135;
        } else if ((flags2 & 1) != 0) {
            angle = 45;
        } else if ((flags2 & 2) != 0) {
            angle = 0;
        } else if ((flags2 & 0x10) != 0) {
            angle = 180;
        } else if ((flags2 & 0x80) != 0) {
            angle = 270;
        } else if ((flags2 & 0x40) != 0) {
            angle = 90;
        }
        int newAngle = angle;
        // A running 1049 is not restarted unless the heading changes.
        if (action != 1049 || newAngle != heading) {
            int unused = newAngle;
            heading = newAngle;
            setAction(1049);
        }
    }

    private boolean tryShootOrRange() {
        int speed = speedWhenStale();
        if (speed > 0) {
            applyEffect(21, speed, 0, this);
            return true;
        }
        return false;
    }

    /**
     * A stale drop is handled first. Then 1007 becomes 1009, a saved 1011 is reissued, and
     * anything else resets to 0.
     */
    private void fallbackCommand() {
        if (tryShootOrRange()) {
            return;
        }
        if (action == 1007) {
            setAction(1009);
            return;
        }
        if (backupState == 1011) {
            setAction(1011);
            return;
        }
        setAction(0);
    }

    private void setLookCommand() {
        // Moves the actor up 23 pixels before the look command.
        setPosition(x << 8, (y - 23) << 8);
        heading = computeFacing();
        setAction(1044);
    }

    private int computeFacing() {
        int facing = heading;
        // Bit 4 is checked last, so with both 0x20 and 4 set the facing is 0.
        if ((flags2 & 0x20) != 0) {
            facing = 180;
        }
        if ((flags2 & 0x4) != 0) {
            facing = 0;
        }
        return facing;
    }

    private void updateMelee() {
        if (isInMelee()) {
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
        int unused = action;
        return true;
    }

    /**
     * True for the listed animation ids, or else while the last grabbed target is in state 103.
     */
    private boolean isInMelee() {
        if (path != null) {
            switch (path.animationId) {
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
                    if (lastTarget == null) return false;
                    if (lastTarget.state == 103) return true;
                    return false;
            }
        }
        return false;
    }

    /**
     * Horizontal bounds are clamped to 0..goldCount, vertical ones to 0..energy. bufferIds and
     * cameraOut must already be allocated.
     */
    private static void setCameraBounds(boolean enabled, int[] bounds, int mask) {
        debugMode = enabled;
        if (debugMode) {
            frameCounter2 = mask;
            bufferIds[0] = GameCanvas.clampValue(bounds[0], 0, GameCanvas.goldCount);
            bufferIds[1] = GameCanvas.clampValue(bounds[1], 0, GameCanvas.energy);
            bufferIds[2] = GameCanvas.clampValue(bounds[2], 0, GameCanvas.goldCount);
            bufferIds[3] = GameCanvas.clampValue(bounds[3], 0, GameCanvas.energy);
        }
    }

    private void clampToCamera() {
        if (debugMode) {
            int curX = this.x;
            int curY = this.y;
            if (debugMode) {
                int[] out = cameraOut;
                int ny = curY;
                int nx = curX;
                out[0] = nx;
                out[1] = ny;
                // Mask bits: 1 left edge with a 12-pixel margin, 4 right edge with 12, 2 top with
                // 40, 8 bottom with none. Example: left bound 100, x=105, bit 1 set gives x=112.
                if ((frameCounter2 & 1) != 0 && nx < bufferIds[0] + 12) {
                    out[0] = bufferIds[0] + 12;
                }
                if ((frameCounter2 & 4) != 0 && nx > bufferIds[2] - 12) {
                    out[0] = bufferIds[2] - 12;
                }
                if ((frameCounter2 & 2) != 0 && ny < bufferIds[1] + 40) {
                    out[1] = bufferIds[1] + 40;
                }
                if ((frameCounter2 & 8) != 0 && ny > bufferIds[3]) {
                    out[1] = bufferIds[3];
                }
                curX = cameraOut[0];
                curY = cameraOut[1];
            }
            // setPosition is called only when the clamp changed something.
            if (curX != this.x || curY != this.y) {
                setPosition(curX << 8, curY << 8);
            }
        }
    }

    private void computeVelocity() {
        velocityX = GameCanvas.addRotated(0, heading, aimAngle);
        velocityY = GameCanvas.offsetXByAngle(heading,aimAngle);

        // For action 1, horizontal motion becomes a pendingTurn of ±768 with the sign of
        // velocityX, and velocityX is zeroed.
        if(action == 1) {
            pendingTurn = 768;
            if(velocityX < 0) {
                pendingTurn = -pendingTurn;
            }
            velocityX =0;
        }
    }

    /**
     * A null actor counts as idle.
     */
    private boolean isIdleCommand(Actor other) {
        if (other == null) {
            return true;
        }
        int otherState = other.state;
        if (action == 1005 || action == 1047 || action == 1037 || action == 1038 || action == 1007 || action == 1030) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for unmapped actions, including 1065 with a randomSeed outside 0..3.
     */
    private int commandToIndex() {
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
                switch (randomSeed) {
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

    private boolean isMoveCommand() {
        if (action == 1065) {
            return true;
        }
        return false;
    }

    private void setFacingTo(Actor other) {
        int facing;
        if (x > other.x) {
            facing = 180;
        } else {
            facing = 0;
        }
        heading = facing;
    }

    static void setGlobalTick(int tick) {
        frameCounter3 = tick;
    }

    private void updateOverlay() {
        if ((collisionFlags & 16) != 0) {
            stopAttack();
        }
    }

    /**
     * At most six motion steps, stopping early with 1048 once canJump(0) holds. lastY is stored
     * afterwards for speedWhenStale.
     */
    private void runMoveSteps() {
        setAction(0);
        for (int i = 0; i < 6; i++) {
            if (canJump(0)) {
                setAction(1048);
                break;
            }
            updateMotion2();
        }
        lastY = this.y;
    }

    private static void addFlags(int bits) {
        attackTimer2 |= bits;
    }

    private static void removeFlags(int bits) {
        attackTimer2 &= ~bits;
    }

    private static void addCommandFlags(int bits) {
        flags2 |= bits;
    }

    private void playAnimationForCommand() {
        // Action 1064 selects the first animation of each pair, anything else the second.
        int right = action == 1064 ? 1 : 0;
        int anim;
        switch (randomSeed) {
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
        aimAngle = 2560;
        velocityX = GameCanvas.addRotated(0, heading, aimAngle);
        addFlags(2048);
        setAction(1007);
    }

    private void playDirectedAnimation(int anim) {
        playAnimation(anim, isMirrored() ? -1 : 1, false);
    }

    private void playAnimation(int anim, int dir, boolean loop) {
        if (path == null) {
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
        path.flip = flags & 3;
        int step = angle;
        int start = localHeading;
        Actor self = this;
        // pick the directional variant of the animation from the heading
        int mid = start + (step >> 1);
        int unusedState = self.state;
        playAnimationFrame(anim + GameCanvas.mulSin(mid) / step, dir, loop);
    }

    /**
     * A missing or stopped path counts as done. Otherwise it must be on the last frame and in the
     * last tick of that frame's duration.
     */
    private boolean isAnimationDone() {
        if (path == null) {
            return true;
        }
        if (path.isStopped()) {
            return true;
        }
        Actor self = this;
        TextRenderer sheet = path.sheet;
        int animation = self.path.animationId;
        if (self.path.frameIndex == sheet.frameCount(animation) - 1) {
            if (self.path.frameTick + 1 >= self.path.frameDuration()) {
                return true;
            }
        }
        return false;
    }

    final void playAnimationFrame(int frame, int dir, boolean loop) {
        if (path == null) {
            return;
        }
        path.flip = flags & 3;
        // Frame numbers outside the sheet's animation range become -1.
        if (frame < -1 || frame >= path.sheet.animationCount()) {
            frame = -1;
        }
        applyAnimation(path, frame, dir, loop);
        computeBounds();
        updateCoverage();
        // In state 0 the overlay in slot 2 follows the main animation. For 1078, animations 38 and
        // 39 map to overlay frames 0 and 1; anything else passes -1. loadAnimations must have run
        // first.
        if (state == 0) {
            Actor self = this;
            int animation = self.path.animationId;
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
            applyAnimation(animations[0x2], sub, 1, true);
        }
    }

    private static void applyAnimation(Effect effect, int frame, int dir, boolean loop) {
        if (effect == null) {
            return;
        }
        effect.play(frame, dir, loop);
    }

    private void updateCoverage() {
        // Counts slots spanned by altBounds in each direction, plus one.
        int w = altBounds[2] - altBounds[0];
        int h = altBounds[3] - altBounds[1];
        direction2 = w / slotC + h / slotD + 1;
    }

    private void setAnimationFields(Effect effect, int posX, int posY) {
        if (effect == null) {
            return;
        }
        Effect eff = effect;
        effect.x = posX;
        eff.y = posY;
        // The effect advances one tick when its animation has ended, or during rendering for team
        // 0. It is refreshed every time.
        if (!isAnimationStillRunning() || GameCanvas.inRender && team == 0) {
            effect.update(1);
        }
        effect.refresh();
    }

    private boolean matchesCells(int[] cells) {
        // cells is overwritten with the actor position first, so on a false return it still holds
        // x and y. Any exception from the sheet also yields false.
        cells[0] = x;
        cells[1] = y;
        TextRenderer sheet = path.sheet;
        int animation = path.animationId;
        int frame = path.frameIndex;
        try {
            int frameId = path.currentFrame();
            int[] cellsOut = cells;
            int[] offsets;
            if ((offsets = sheet.frameOffset(frameId, cells)) == null) {
                return false;
            }
            // bit 1 mirrors horizontally, bit 2 vertically
            int flags1;
            if (((flags1 = sheet.frameFlags(animation, frame)) & 1) != 0) {
                offsets[0] = -offsets[0];
            }
            if ((flags1 & 2) != 0) {
                offsets[1] = -offsets[1];
            }
            offsets[0] += sheet.offsetX(animation, frame);
            offsets[1] += sheet.offsetY(animation, frame);
            cells[0] = x + offsets[0];
            cells[1] = y + offsets[1];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void setFacing(int heading) {
        this.heading = heading;
    }

    static void loadAnimations() {
        GameCanvas.loadResource("/4");
        // Only slot 2 is filled. The other six stay null, which applyAnimation tolerates.
        animations = new Effect[7];
        TextRenderer sheet = GameCanvas.createFont(12);
        animations[0x2] = new Effect(sheet);
        int[] palette = GameCanvas.colorTable;
        int level2 = GameCanvas.currentLevel2;
        GameCanvas.clearLoadingPath();
    }

    /**
     * Tests only vertical overlap, with 15 pixels of slack above and 25 below.
     */
    private boolean overlaps(Actor other) {
        if (other.boundingBox[3] < boundingBox[ 1] - 15) {
            return false;
        }
        if (other.boundingBox[1] > boundingBox[ 3] - 25) {
            return false;
        }
        return true;
    }

    final void stopAttack() {
        // Already in 10 or 17 leaves pauseCounter untouched.
        if (action != 10 && action != 17) {
            pauseCounter = 0;
            this.setAction(10);
        }
    }
}
