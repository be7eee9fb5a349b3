/**
 * Each actor carries a position, health and a pair of states, state and state2. The static player
 * field holds at most one selected actor, and battleHandler drives damage and collision.
 */
public final class Actor implements TileLookup, DisplayConstants {
    public int flags;
    public int health;
    public short[] attributes = null;
    public static Actor player;
    public Actor target;
    Actor lastPartner = null;
    public TileRenderer sprite;
    int action = -1;
    Effect path = null;
    public boolean facingLeft = false;
    public int kind = -1;
    public int state = -1;
    public int state2 = -1;
    private int[] timers2 = null;
    private int attackPhase = 0;
    private int attackTimer;
    public int cooldown;
    private int jumpPower = 1;
    public int velX;
    public int fixedY;
    public int accelX;
    private boolean actionBlocked;
    private int hitstop;
    private int deathDelay;
    private int idleFrames;
    public int posX;
    public int posY;

    private int[] bounds;
    private int[] prevBounds;
    private int[] altBounds;
    private short[][] frameTable;
    private long[] timers = null;
    private int actionTimer;
    private int heading = 0;
    private int aimAngle = 0;

    private static int[] sharedValues;
    private static int[] bonusTable;
    private static int[] scratchRect;
    public static int activeIndex;
    static Effect[] effectPool;
    static boolean paused;
    private static boolean locked;

    private void applyStats() {
        sprite = GameCanvas.getSpriteSlot(attributes[5]);
        if (sprite == null) {
            // Flag 0x20 marks an actor without a sprite. clearStaleSelection drops such an actor
            // from the selection.
            flags |= 0x20;
        } else {
            path = new Effect(sprite.map);
            applyMove(attributes[6], -1, true);

            short flags2 = attributes[4];
            // This assignment replaces all earlier flag bits. The low two bits of attributes[4]
            // become both flags and path.flipFlags, and bit 0 sets facingLeft.
            flags = path.flipFlags = flags2 & 0x3;
            facingLeft = (flags & 1) != 0;
            if ((flags2 & 0x20) != 0) flags |= 0x3400;
            if ((flags2 & 0x40) != 0) flags |= 0x8000;
            if ((flags2 & 0x80) != 0) flags |= 0x20;
            computeBounds();
            resetAttack();
        }
        jumpPower = 2;
        if (getParam(5) != -1) {
            if (GameCanvas.screenId == 27) {
                sprite.map.reset();
                sprite.setFrame(getParam(5));
            }
        }
        cooldown = attributes[8];
        short[] pos = attributes;
    }

    public static void clearStaleSelection() {
        if (player != null) {
            // The selection is dropped when health is zero, flag 0x20 is set, or the bounds leave
            // the camera rectangle. Null bounds keep it.
            if (player.health == 0 || (player.flags & 32) == 32) {
                player = null;
                return;
            }
            if (player.bounds != null && !GameCanvas.rectsOverlap(player.bounds, GameCanvas.cameraRect)) {
                player = null;
            }
        }
    }

    private void updateMode() {
        switch (state) {
            case 100: {
                // State 100 selects this actor only in state2 3. Otherwise the selection is
                // cleared only if the selected actor shares this kind.
                if (state2 == 3) {
                    player = this;
                    return;
                }
                if (player != null && player.kind == kind) {
                    player = null;
                    return;
                }
                return;
            }
            case 130: {
                break;
            }
            case 150: {
                if (state2 == 41 || state2 == 44 || state2 == 42 || state2 == 45 || state2 == 43 || state2 == 46) {
                    player = this;
                    return;
                }
                if (player != null && player.kind == kind) {
                    player = null;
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
        if (actionBlocked && player == this) {
            player = null;
            return;
        }
        if (state2 == 6 || state2 == 7) {
            player = this;
            return;
        }
        if (player == this) {
            player = null;
            return;
        }
    }

    private boolean matchesSelection() {
        return player == this || player == null || (player != null && player.facingLeft == facingLeft) || (player != null && player.kind == kind);
    }

    private boolean hasClearPath() {
        Actor handler;
        // A check runs only while the handler is blocked, has a previous rectangle with different
        // x edges, and this actor has health left.
        if ((handler = GameCanvas.battleHandler) != null && handler.isBlockedByFoe() && handler.prevBounds != null && handler.prevBounds[0] != handler.prevBounds[2] && health > 0) {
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

    private void executeAction(Actor actor, int event, int damage) {
        if (actor == GameCanvas.battleHandler) {
            if (state == 150) {
                if (health <= 0) {
                    GameCanvas.goToScreen(19);
                } else if (GameCanvas.battleHandler.partnerType() == 12) {
                    GameCanvas.goToScreen(19);
                } else if (isBusyState() || state2 == 35 || state2 == 36) {
                    GameCanvas.goToScreen(19);
                } else {
                    GameCanvas.goToScreen(29);
                }
            } else {
                GameCanvas.goToScreen(19);
            }
        } else {
            GameCanvas.goToScreen(19);
        }
        switch (event) {
            case 11: {
                if (health == 0) {
                    // With health already zero, the break leaves the event switch, so event 11
                    // reaches the damage handling below instead of returning. The health > 0 guard
                    // then skips the subtraction.
                    break;
                }
                switch (state) {
                    case 130: {
                        if (state2 != 34 && state2 != 32 && state2 != 9 && state2 != 10 && state2 != 24 && state2 != 25 && state2 != 26 && state2 != 27 && state2 != 29 && state2 != 30 && state2 != 31) {
                            setState(32);
                        }
                        // attributes[30] is scaled by 1000 into timers[6], so 3 becomes 3000.
                        timers[6] = attributes[30] * 1000;
                        return;
                    }
                    case 150: {
                        if (attributes[24] == 1) {
                            if (state2 != 36 && state2 != 35) {
                                setState(35);
                            }
                            timers[6] = attributes[30] * 1000;
                            return;
                        }
                        if (state2 != 33 && state2 != 40) {
                            setState(33);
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
        int[] gameBonus = bonusTable;
        int difficulty = GameCanvas.bonus;
        int previousHealth = victim.health;
        if (victim.health > 0) {
            switch (victim.state) {
                case 100: {
                    // Full damage applies when the handler is right of the victim and facingLeft
                    // is false, or left of it and facingLeft is true. Otherwise the damage is cut
                    // to a third with truncation, so 10 becomes 3.
                    if ((GameCanvas.battleHandler.posX > victim.posX && !victim.facingLeft) || (GameCanvas.battleHandler.posX < victim.posX && victim.facingLeft)) {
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
                    // bonusTable entry for the current bonus.
                    if (amount != bonusTable[GameCanvas.bonus] && amount != 0) {
                        GameCanvas.battleHandler.onEvent(13, 0, 0, victim);
                    }
                    break;
                }
            }
            victim.health -= amount;
        }
        switch (victim.state) {
            case 100: {
                victim.timers[0] = System.currentTimeMillis();
                victim.playActionSound();
                if (victim.health > 0) {
                    if (!victim.isAlive() && state2 != 3) {
                        victim.updateFacing();
                        victim.setState(4);
                        break;
                    }
                } else if (victim.health <= 0) {
                    Actor dying = victim;
                    victim.setState(6);
                    dying.handleDeath();
                    break;
                }
                break;
            }
            case 130: {
                boolean inFlightInTransition = false;
                if (victim.health > 0) {
                    // A new reaction needs state2 other than 34 and more than attributes[28]
                    // milliseconds since the last hit stamp in timers[0].
                    if (victim.state2 == 34 || System.currentTimeMillis() - victim.timers[0] <= victim.attributes[28]) {
                    } else {
                        Actor current = victim;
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
                                setState(31);
                            }
                        } else if (GameCanvas.battleHandler.partnerType() == 2) {
                            victim.faceTarget(GameCanvas.battleHandler);
                            victim.setState(58);
                            // timers2[8] is set by reaction: 5120 for partner type 2, 6400 for a
                            // move command, and 4096 or 2304 for partner types 1 and 0.
                            victim.timers2[8] = 5120;
                        } else if (GameCanvas.battleHandler.isMoveCommand()) {
                            if (state2 != 56) {
                                victim.setState(56);
                            }
                            victim.timers2[8] = 6400;
                        } else if (state2 != 47) {
                            victim.setState(47);
                            if (GameCanvas.battleHandler.partnerType() == 1) {
                                victim.timers2[8] = 4096;
                            }
                            if (GameCanvas.battleHandler.partnerType() == 0) {
                                victim.timers2[8] = 2304;
                            }
                        }
                    }
                } else if (GameCanvas.battleHandler.partnerType() == 2) {
                    victim.faceTarget(GameCanvas.battleHandler);
                    victim.setState(57);
                    victim.timers2[8] = 3840;
                } else if (!victim.canJump(0)) {
                    if (!victim.isAlive()) {
                        victim.setState(9);
                    } else {
                        victim.setState(54);
                    }
                } else {
                    victim.setState(27);
                }
                victim.updateTimers();
                victim.playActionSound();
                break;
            }
            case 150: {
                if (victim.health > 0) {
                    if (victim.isBusyState() || victim.state2 == 35 || victim.state2 == 36) {
                        if (victim.state2 != 50 || victim.state2 != 51 || victim.state2 != 21) {
                            victim.setState(50);
                        }
                    } else {
                        victim.setState(17);
                        GameCanvas.battleHandler.setAction(1027);
                        GameCanvas.goToScreen(29);
                    }
                }
                if (victim.health <= 0) {
                    if (!victim.isAlive()) {
                        if (victim.attributes[24] != 1) {
                            victim.setState(22);
                        } else {
                            victim.setState(38);
                        }
                    } else {
                        victim.setState(55);
                    }
                }
                victim.updateTimers();
                victim.playActionSound();
                break;
            }
            default: {
                victim.playActionSound();
                break;
            }
        }
        if (victim.health <= 0) {
            victim.handleDeath();
        }
    }

    private void chooseAction() {
        Actor target1;
        int event = (target1 = GameCanvas.battleHandler).getBehaviorId();
        Actor handler = target1;
        int low, high;
        int[] table = Tuning.table;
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
        // low and high are read in pairs from Tuning.table: 0–1 by default, 2–3 for 1063, 4–5 for
        // 1065 and 6–7 for 1081/1082. Action 1084 fixes the damage at 10000.
        executeAction(target1, event, GameCanvas.randomRange(low, high + 1));
    }

    private void updateTimers() {
        // Hits more than 1500 ms apart reset the counter in timers2[1], and closer hits add one.
        // timers[0] always takes the time of this hit.
        if (System.currentTimeMillis() - timers[0] >= 1500 * 1L) {
            timers2[1] = 0;
        } else {
            timers2[1]++;
        }
        timers[0] = System.currentTimeMillis();
        // timers[1] records the first hit only. It is set while still zero and is not touched
        // afterwards.
        if (timers[1] == 0) {
            timers[1] = System.currentTimeMillis();
        }
    }

    private void updateCollision() {
        Actor target1 = GameCanvas.battleHandler;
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
        } else if (target1.isObscuredBy(this)) {
            return;
        } else if (isInTransition()) {
            // While the handler's action 1019 targets this actor, its bounds are left as they are
            // and no flags change.
            if (target1.action == 1019 && target1.target == this) {
                return;
            }
            TextRenderer renderer;
            int frame = (renderer = (subject = target1).sprite.map).frameIndex(subject.path.animId, subject.path.frameId);
            renderer.getFrameBounds(frame, 0, subject.bounds, subject.facesLeft() ? 1 : 0);
            subject.bounds[0] += subject.posX;
            subject.bounds[1] += subject.posY;
            subject.bounds[2] = subject.bounds[0] + subject.bounds[2];
            // getFrameBounds gives x, y, width and height relative to the actor. These become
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
    private void resolveCollision() {
        Actor target1 = GameCanvas.battleHandler;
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
            updateBounds(bounds[2], -1, -1);
        }
        if (target1.bounds[0] + target1.bounds[2] >> 1 < oldCenter) {
            updateBounds(-1, bounds[0], -1);
        }
    }

    private void updateFacing() {
        // facingLeft becomes true when the handler is at or right of this actor.
        facingLeft = GameCanvas.battleHandler.posX >= posX;
    }

    // Checks whether the actor overlaps a strip of the given width in front of this actor.
    private boolean canShiftSideways(Actor actor, int speed) {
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

    private static Actor nearestEnemy;

    private Actor pickTarget() {
        boolean flag = attributes[24] == 6 || target == null || target.state != 161;
        if (!flag) {
            if (!target.isLeftOf(GameCanvas.battleHandler)) {
                if (isLeftOf(GameCanvas.battleHandler)) return GameCanvas.battleHandler;
                else return target;
            } else if (!isLeftOf(GameCanvas.battleHandler)) {
                return GameCanvas.battleHandler;

            }
        } else {
            if (target.isLeftOf(GameCanvas.battleHandler)) {
                if (!isLeftOf(target)) return GameCanvas.battleHandler;
            } else if (isLeftOf(GameCanvas.battleHandler)) return GameCanvas.battleHandler;
        }
        return target;
    }

    private int getBehaviorId() {
        switch (state) {
            case 0: {
                // State 0 reports the partner type directly. Other states map to fixed ids, with
                // 14 as the fallback.
                return partnerType();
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

    private boolean isWalkingMode() {
        return state == 100 || state == 103;
    }

    static boolean canMove;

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
    private static int speedBucket(int val) {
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

}
