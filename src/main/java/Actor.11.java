public final class Actor implements TileLookup, DisplayConstants {
    public int fixedX;
    public int fixedY;
    public int flags;
    public int state = -1;
    public int frame;
    private int[] bounds;
    private int[] altBounds;
    private int[] prevBounds;
    private boolean actionPressed;
    public AnimationController animController;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int layer;
    public short[] attributes = null;
    private Actor[] children = null;
    private int[] timers2 = null;
    private long[] timers = null;
    private boolean[] enabledFlags = null;
    private static boolean hitWall;
    private static int lastY;
    public static boolean debugMode;
    private static int[] bufferIds;
    private int moveTicks;
    private boolean grounded2;
    private static int[] colorTable;
    public static short[][] animTables;
    public static byte[] angleTable;
    static int[] frameBox;
    private short[][] tables;
    private static Actor focusSprite;
    public static int actorCount;
    private static Actor leader;
    public static int score;
    private static boolean enraged;
    private static Actor nearestEnemy;
    private static int frameCounter3;
    static boolean canMove;
    private static long hitMask;
    public boolean facingLeft = false;
    public int actorType = -1;
    private int fallTimer;
    public int reserve;
    private int deathTimer;
    public int maxHealth = 100;
    private int cooldown2;
    public boolean dead = false;
    private int idleTimer;
    private int actionTimer;
    private int distance;
    Effect path = null;
    private int heading = 0;
    private int aimAngle = 0;
    static Effect[] animations;
    private static Actor activeSprite;
    private static Actor blockingActor;
    private static boolean alive;
    private static int moveDivisor;
    private static int stepX;
    private static int stepY;
    private static int[] scratchBox;
    private int collisionFlags;

    final void setCrouched(boolean crouch) {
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
            switch (actorType) {
                default:
                    return;
                case 7:
                    actionTimer = 1;
                    break;
            }
            flags &= ~0x80;
            flags &= ~0x10;
        } else {
            switch (actorType) {
                case 32:
                    registerBounds(false, bounds, 0);
                    GameCanvas.setBounds(false, bounds, 0);
                    break;

                default:
                    break;
            }
        }
        // This is reached only when not crouching, because crouching types other than 7 return
        // above.
        if (actorType == 103 && !crouch) {
            GameCanvas.detachUnit(this);
        }
    }

    private void faceToward(Actor actor) {
        switch (actorType) {
            default:
                facingLeft = posX > actor.posX;
                break;

            case 0:
                reactTo(actor);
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
        GameCanvas.setShake(10, false, i);
    }

    private static int toSpriteFrame(int i) {
        // With j = log2Floor(i), j 0 gives frame 0, j 1 gives 24 and j 3 gives 26.
        int j = GameCanvas.log2Floor(i);
        if (j == 0) {
            return 0;
        }
        return 24 + (j - 1);
    }

    static void handleEvent(Actor actor, int i) {
        if (actor == null) {
            return;
        }
        switch (actor.actorType) {
            default:
                actor.setState(i);
                return;
            case 151:
                actor.processEvent(i, -1, true);
                break;
            case 0:
                // For type 0, events 0 and 1 set heading (1 means 180) and reset the motion state.
                // Other events go to processEvent.
                if (i == 0 || i == 1) {
                    actor.heading = i == 1 ? 180 : 0;
                    lastY = actor.posY;
                    actor.collisionFlags = 0;
                    actor.resetMotion();
                    return;
                } else {
                    actor.processEvent(i, -1, true);
                    return;
                }
        }
    }

    private int distanceTo(Actor actor) {
        return GameCanvas.approxDistance(actor.posX - posX, actor.posY - posY);
    }

    /**
     * Returns the first match in draw order, not the closest one. Returns null when none is in
     * range. Actors with flag 0x20 are skipped.
     */
    private Actor findNearestActor(int range, boolean skipWalking) {
        Actor[] actors = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        Actor actor = null;
        for (int n = 0; n < count; n++) {
            Actor candidate;
            if (((candidate = actors[n]).flags & 0x20) != 0) {
                continue;
            }
            boolean eligible = (candidate.isActive() || candidate.isWalkingMode());
            if (eligible && !candidate.isFrozen() && (!skipWalking || !candidate.isWalkingMode()) && distanceTo(candidate) <= range) {
                actor = candidate;
                break;
            }
        }

        return actor;
    }

    static void setSpeedScale(boolean enable, int divisor) {
        if (enable) {
            // A divisor below 1 is raised to 1. alive is true only while movement is actually
            // slowed, and coinCount is reset otherwise.
            alive = (moveDivisor = Math.max(1, divisor)) > 1;
            if (!alive) {
                GameCanvas.coinCount = 0;
            }
        } else {
            alive = false;
            moveDivisor = 1;
            GameCanvas.coinCount = 0;
        }
    }

    final boolean blocksMovement() {
        switch (actorType) {
            default:
                return true;

            case 0:
            case 151:
            case 152:
            case 158:
                return false;
        }
    }

    final boolean isHostile() {
        switch (actorType) {
            case 32:
            case 82:
                return true;

            default:
                return false;
        }
    }

    final void setPosition(int x, int y) {
        // An unchanged position returns early and skips updateBounds.
        if (x == fixedX && y == fixedY) {
            return;
        }
        fixedX = x;
        fixedY = y;
        // Positions are 8.8 fixed point, and posX/posY are whole pixels. For example, fixedX
        // 0x1280 gives posX 18.
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        updateBounds();
    }

    private void updateMotion() {
        Actor actor = this;
        if (activeSprite == null) {
            actor.velY += actor.accelY;
            // Gravity is applied only when activeSprite is null, and fall speed is capped at
            // 0x1700.
            if (actor.velY > 0x1700) {
                actor.velY = 0x1700;
            }
        }
        actor.velX += actor.accelX;
        // Horizontal speed is clamped to |aimAngle| only while accelerating, so a speed set
        // directly is not limited.
        if (actor.accelX != 0) {
            int moveSpeedX = Math.abs(actor.aimAngle);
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
        // hitWall comes from bit 2, the vertical tile stop.
        hitWall = (collisionFlags & 2) != 0;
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
        if ((actor.collisionFlags & 0xa) == 0 && blockingActor != null && blockingActor.actorType == 158) {
            int footY = actor.posY + 14;
            int footX = actor.posX;
            Effect effect;
            int parts = (effect = blockingActor.path).controller.frameCountOf(effect.getFrameIndex());
            for (int part = 0; part < parts; part++) {
                Actor platform = blockingActor;
                int[] box = frameBox;
                if (box == null) {
                    box = new int[4];
                }
                platform.path.getFrameIndex();
                int offsetX = platform.path.offsetX;
                int offsetY = platform.path.offsetY;
                platform.path.controller.fillBox(offsetX, offsetY, part, box, platform.path.extent);
                box[0] += platform.posX;
                box[2] += box[0];
                box[1] += platform.posY;
                box[3] += box[1];
                if (GameCanvas.pointInRect(footX, footY, frameBox)) {
                    actor.setPosition(footX << 8, frameBox[1] - 1 << 8);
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
        System.arraycopy(lh.bounds, 0, scratchBox, 0, 4);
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
        scratchBox[0] += moveX;
        scratchBox[2] += moveX;
        scratchBox[1] += moveY;
        scratchBox[3] += moveY;
        int tileLeft = scratchBox[0] / 14;
        int tileTop = scratchBox[1] / 14;
        int tileRight = scratchBox[2] / 14;
        int tileBottom = scratchBox[3] / 14;
        if (left != 0 || right != 0) {
            int column = (left != 0) ? tileLeft : tileRight;
            // The horizontal scan tests rows tileTop to tileBottom-1, so the bottom row never
            // stops a horizontal move.
            for (int row = tileTop; row <= tileBottom - 1; row++) {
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
                    scratchBox[0] += shift;
                    scratchBox[1] = scratchBox[1];
                    scratchBox[2] += shift;
                    scratchBox[3] = scratchBox[3];
                    // The column range is recomputed after the horizontal snap, so the vertical
                    // scan uses the corrected position.
                    tileLeft = scratchBox[0] / 14;
                    tileRight = scratchBox[2] / 14;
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
        System.arraycopy(actor.bounds, 0, scratchBox, 0, 4);
        int shiftX = stepX >> 8;
        int shiftY = stepY >> 8;
        scratchBox[0] += shiftX;
        scratchBox[2] += shiftX;
        scratchBox[1] += shiftY;
        scratchBox[3] += shiftY;
        Actor[] actors = GameCanvas.drawOrder;
        int count = GameCanvas.drawCount;
        for (int n = 0; n < count; n++) {
            Actor other;
            if ((other = actors[n]) == null || other == actor || (other.flags & 0x20) != 0) {
                continue;
            }
            // While sweeping, actor type 0 records the first actor in its facing direction within
            // 150 px that has getIsNegative() non-zero. It only does this while nearestEnemy is
            // still null.
            if (actor.actorType == 0) {
                if (nearestEnemy == null) {
                    boolean inSight = false;
                    if (other.getIsNegative() != 0) {
                        inSight = ((other.posX >= actor.posX && actor.heading == 0 || other.posX < actor.posX && actor.heading == 180)
                                && actor.distanceTo(other) <= 150);
                    }
                    if (inSight) {
                        nearestEnemy = other;
                    }
                }
                if (!canMove && other.isWalkingMode()) {
                    canMove = true;
                }
            }
            // Only actors with flag 0x400 and non-null bounds act as solid. Those with 0x100000
            // are skipped when isBlockedBy says so.
            if ((other.flags & 0x400) == 0 || other.bounds == null) {
                continue;
            }
            if ((other.flags & 0x100000) != 0 && actor.isBlockedBy(other)) {
                continue;
            }
            int[] box = other.bounds;
            int otherFlags = other.flags;
            int pushFlags = 0;
            int newStepX = stepX;
            int newStepY = stepY;
            if (GameCanvas.intersects(scratchBox, box)) {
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
                    if (movingLeft != 0 && isBetween(scratchBox[0], box[0], box[2])) {
                        newStepX = box[2] + 1 - actor.bounds[0] << 8;
                        pushFlags = 4;
                    } else if (movingRight != 0 && isBetween(scratchBox[2], box[0], box[2])) {
                        newStepX = box[0] - 1 - actor.bounds[2] << 8;
                        pushFlags = 4;
                    }
                }
                if (blockY) {
                    if (movingUp != 0 && isBetween(scratchBox[1], box[1], box[3])) {
                        newStepY = box[3] + 1 - actor.bounds[1] << 8;
                        pushFlags |= 8;
                    } else if (movingDown != 0) {
                        // Flag 0x4000 on the other actor catches a falling actor whose foot has
                        // already passed the box top, not only one whose foot ends inside the box.
                        if (isBetween(scratchBox[3], box[1], box[3]) || (otherFlags & 0x4000) != 0 && scratchBox[3] >= box[1]) {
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

    private void updateAi3() {
        // A dead actor has its motion zeroed but still runs the rest of the update.
        if (!isAlive()) {
            accelX = 0;
            velX = 0;
            accelY = 0;
            velY = 0;
        }
        flags &= ~0x10000;
        if (target == null) {
            // timers2[4] records whether the target lookup by attributes[13] succeeded. When it
            // failed, battleHandler is the actor followed.
            target = GameCanvas.findEntity(attributes[13]);
            if (target != null) {
                timers2[4] = 1;
            } else {
                timers2[4] = 0;
            }
        }
        Actor actor;
        if (timers2[4] == 0) {
            actor = GameCanvas.battleHandler;
        } else {
            actor = target;
        }
        // In state 11, or while held by GameCanvas as a unit, no proximity, collision or state
        // logic runs.
        if (state == 11 || GameCanvas.containsUnit(this)) {
            return;
        }
        updateProximity(actor, 48);
        updateCollision();
        updateMode();
        switch (state) {
            default:
                break;

            case 12:
                if (!isOutsideRange(actor.posX)) {
                    if (isSameRow(actor)) {
                        setState(15);
                        faceTarget(actor);
                    }
                }
                break;

            case 13:
                faceTarget(actor);
                if (actionPressed) {
                    setState(14);
                }
                break;

            case 14:
                if (moveTicks < 40) {
                    int k = GameCanvas.randomRange(0, 2);
                    if (matchesSelection() && isSameRow(actor)) {
                        setState(k == 0 ? 44 : 14);
                    } else {
                        setState(13);
                    }
                } else if (!isOutsideRange(actor.posX)) {
                    setState(15);
                }
                break;

            case 15:
                int i1 = actor.posX;
                if (isOutsideRange(i1)) {
                    setState(12);
                    break;
                }
                // attributes[25] is a speed in whole pixels, shifted into 8.8 fixed point. Its
                // sign is set toward the followed actor.
                velX = attributes[25] << 8;
                if (i1 < posX) {
                    velX = -velX;
                }
                checkSurroundings();

                if (grounded2) {
                    if (isSameRow(actor)) {
                        GameCanvas.randomRange(0, 2);
                        setState(44);
                    } else {
                        setState(12);
                        velY = 0;
                        velX = 0;
                    }
                }
                if (!isSameRow(actor)) {
                    setState(12);
                    velY = 0;
                    velX = 0;
                }
                break;

            case 16:
                if (actionPressed) {
                    setState(12);
                }
                break;

            case 17:
                if (actionPressed) {
                    setState(13);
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
                        jump(2304);
                    }
                }
                break;

            case 21:
                // The wait is a random span between attributes[26] and attributes[27] ms, measured
                // from timers[3], which state 50 sets.
                if (System.currentTimeMillis() - timers[3] < GameCanvas.randomRange(attributes[26], attributes[27])) {
                    setState(21);
                } else {
                    setState(51);
                }
                break;

            case 22:
            case 55:
                updateAttack();
                break;

            case 33:
            case 35:
                if (actionPressed) {
                    if (attributes[24] != 1) {
                        setState(40);
                    } else {
                        setState(36);
                    }
                }
                break;

            case 36:
            case 40:
                if (attributes[24] == 1) {
                    flags |= 0x10000;
                    stepPhysics();
                }
                // timers[6] drops by 125 each update. Once negative, attributes[24] selects state
                // 37 (value 1) or 53.
                timers[6] -= 125L;
                if (timers[6] < 0L) {
                    if (attributes[24] != 1) {
                        setState(53);
                    } else {
                        setState(37);
                    }
                }
                break;

            case 37:
            case 53:
                if (actionPressed) {
                    GameCanvas.goToScreen(30);
                    setState(12);
                }
                break;

            case 38:
                if (actionPressed) {
                    // Sequence 7 is started only once, guarded by enabledFlags[0].
                    if (attributes[8] == 12 && !enabledFlags[0]) {
                        startSequence(7, this);
                        enabledFlags[0] = true;
                        GameCanvas.goToScreen(30);
                    } else {
                        updateAttack();
                    }
                }
                break;

            case 39:
                if (actionPressed) {
                    setState(12);
                }
                break;

            case 41:
                if (actionPressed) {
                    setState(42);
                }
                break;

            case 42:
            case 45:
                if (actionPressed) {
                    if (state == 45) {
                        setState(46);
                    } else if (state == 42) {
                        setState(43);
                    }
                }
                break;

            case 43:
            case 46:
                // An attack box with equal left and right edges counts as no box. A hit lands only
                // while the followed actor's reserve is above 0.
                boolean struck = altBounds[0] != altBounds[2] && boxesOverlap(actor.bounds, altBounds);
                if (altBounds[0] != altBounds[2]) {
                    int[] playerBounds = GameCanvas.battleHandler.bounds;
                    int[] attackBounds = altBounds;
                }
                if (struck && actor.reserve > 0) {
                    actor.takeHit(4, 0, 0, this);
                }
                if (actionPressed) {
                    setState(13);
                }
                break;

            case 44:
                if (actionPressed) {
                    setState(45);
                }
                break;

            case 50:
                if (actionPressed) {
                    setState(21);
                    timers[3] = System.currentTimeMillis();
                }
                break;

            case 51:
                if (actionPressed) {
                    setState(13);
                }
                break;
        }

        if (hasClearPath()) {
            chooseAction();
        }
        // This runs after the switch, so reserve 0 overrides any state chosen above with 55.
        if (isAlive() && reserve == 0) {
            setState(55);
        }
    }

    private void updateAttack() {
        // reserve is cleared first. Only the attributes[24] == 1 branch refills it to maxHealth.
        reserve = 0;
        Actor actor = this;
        if (actor.actionPressed && actor.isFree()) {
            if (actor.attributes[8] != -1 && isSeqAllowed(actor.attributes[8], actor)) {
                startSequence(actor.attributes[8], actor);
            }

            actor.setState(11);
            actor.sendEvent(8);
        } else if (actionPressed && attributes[24] == 1) {
            reserve = maxHealth;
            setState(39);
            GameCanvas.goToScreen(30);
        }
    }

    private boolean isBusyState() {
        return 41 == state || 44 == state || 42 == state || 45 == state || 43 == state || 46 == state || 40 == state || 53 == state || 50 == state || 51 == state || 21 == state;
    }

    private boolean isInTransition() {
        if (actorType == 150) {
            if (attributes[24] == 1 && (state == 35 || state == 36)) {
                return true;
            }
        }
        return false;
    }
}
