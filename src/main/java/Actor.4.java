import javax.microedition.lcdui.Graphics;

/**
 * Positions posX/posY and bounds are in pixels. fixedX/fixedY and velocities are fixed point with
 * 8 fraction bits (x << 8). Tiles are 14 pixels square.
 */
public final class Actor implements TileLookup, DisplayConstants {

    public int fixedX, fixedY;
    public int flags;
    public int state2 = -1;
    public int frame;
    private int[] bounds;
    private int[] altBounds;
    public TileRenderer sprite;
    public Actor parent;
    public Actor target;
    public int velX, velY;
    public int accelX, accelY;
    public int posX, posY;
    public short[] attributes = null;
    private Actor[] children = null;
    private int[] timers2 = null;
    private long[] timers = null;
    public static Graphics graphics;
    static boolean actedThisTurn;
    private static int lastY;
    private static boolean aggressive;
    static boolean grounded;
    private static int[] clampBounds;
    private static boolean sharedFlag;
    private boolean blocked;
    private static int[] colorTable;
    public static int cameraShake;
    public static byte[] angleTable;
    static int[] scratchPoint;
    static int cellWidth;
    static int cellHeight;
    public int baseValue = 10;
    int action = -1;
    int pendingState = -1;
    private static Actor spareActor;
    public static int reserve;
    public static int statusValue;
    private static int[][] lookupTable;
    public static int anchorX;
    public static int anchorY;
    private static long timestamp;
    private static boolean holdFlag;
    private static boolean skipFlag;
    private static boolean waitFlag;
    static boolean eventFlag;
    private static int markerTimer;
    private static int actionParam;
    private static int ammoCount;
    public boolean flipped = false;
    public int kind = -1;
    public int state = -1;
    private int attackPhase = 0;
    private int fallTimer;
    public int holdTick;
    private int deathTimer;
    private int cooldown2;
    public boolean dead = false;
    public int facing;
    private int lastState;
    public static Actor lastSpawned;
    Effect path = null;
    Actor lastPartner = null;
    private static Actor lastTarget;
    static boolean inputLocked;
    private static int[] speedTable;

    private void updateLinked() {
        if (target == null && this.attributes[9] != -1) {
            target = GameCanvas.findEntity(this.attributes[9]);
        }
        if (target != null) {
            // Lines up the attribute offsets [2]/[3] of both actors. With target.posX = 100,
            // target offset 10 and own offset 4, posX becomes 106.
            posX = target.posX + target.attributes[2] - this.attributes[2];
            this.posY = target.posY + target.attributes[3] - this.attributes[3];
        }
        if (action == -1) {
            setState2(0);
        }
        computeBounds();
        Actor battleActor;
        // While the hero is frozen only the bounds are refreshed.
        if ((battleActor = GameCanvas.battleHandler).isFrozen()) {
            return;
        }
        boolean isJustPressed = overlaps(battleActor.bounds, bounds);
        boolean isKeyJustPressed = GameCanvas.anyFrameActive();
        boolean isAlive = hasFlag();
        if (action != 1 && isJustPressed && isAlive) {
            pushEvent(Integer.MAX_VALUE);
        }
        // actionParam holds the kind of the actor the hero last stood on; stepping off it drops
        // the marker sprite.
        if (actionParam == kind && !isJustPressed) {
            detach();
        }
        switch (action) {
            case 0:
                short[] attrs = this.attributes;
                if (isJustPressed) {
                    actionParam = kind;
                    if (!isAlive) {
                        queueEvent(131108);
                    }
                    Actor hero = battleActor;
                    Actor self = this;
                    if ((this.attributes[22] & 1024) == 0 || !GameCanvas.anyFrameActive()) {
                        Actor heroRef = hero;
                        Actor selfRef = self;
                        selfRef.cooldown2++;
                        boolean flag = false;
                        short nextAction = -1;

                        int ownFlags = selfRef.attributes[15];
                        // The marker frame is taken from the raw key bits, before they are widened
                        // below.
                        selfRef.attachTo(toSpriteFrame(ownFlags), heroRef.posX, heroRef.posY);
                        if ((selfRef.attributes[22] & 512) != 0) {
                            selfRef.attachTo(toSpriteFrame(ownFlags), heroRef.posX, heroRef.posY - 20);
                            // Left edge of a 60-pixel effect centred on the hero in screen space.
                            // Hero bounds 100..140 give (240 - 60) / 2 = 90, minus cameraX.
                            GameCanvas.startEffect((heroRef.bounds[0] + heroRef.bounds[2] - 60) / 2 - GameCanvas.cameraX, heroRef.bounds[1] - GameCanvas.cameraY - 20);
                            ammoCount = 2;
                        }
                        // widen each key bit to its alternate key bits
                        if ((ownFlags & 4) != 0) {
                            ownFlags |= (1 << 2) | (1 << 14);
                        }
                        if ((ownFlags & 16) != 0) {
                            ownFlags |= (1 << 4) | (1 << 12);
                        }
                        if ((ownFlags & 64) != 0) {
                            ownFlags |= (1 << 6) | (1 << 13);
                        }
                        if ((ownFlags & 256) != 0) {
                            ownFlags |= (1 << 8) | (1 << 15);
                        }
                        if ((ownFlags & 32) != 0) {
                            ownFlags |= (1 << 5) | (1 << 16);
                        }
                        // These run after the bit-4 check, so the bit 4 they set is not widened
                        // again. The pair it adds is already included here.
                        if ((ownFlags & 2) != 0) {
                            ownFlags |= (1 << 2) | (1 << 14);
                        }
                        if ((ownFlags & 8) != 0) {
                            ownFlags |= (1 << 2) | (1 << 14);
                        }
                        short attrFlags = selfRef.attributes[22];
                        short fxCode;
                        if ((fxCode = selfRef.attributes[25]) != 0) {
                            heroRef.onEvent(12, fxCode, 0, null);
                        }
                        if ((ownFlags & 1) != 0) {
                            queueEvent(8192);
                        }
                        // Hold mode: holdTick 0 means not started. Each matching press restarts
                        // the wait, and more than 12 ticks without one selects attributes[17].
                        if ((attrFlags & 16) != 0) {
                            if (selfRef.holdTick == 0) {
                                selfRef.holdTick = GameCanvas.tickCount;
                            }
                            if (GameCanvas.isKeyJustPressed(ownFlags)) {
                                selfRef.holdTick = GameCanvas.tickCount;
                                GameCanvas.clearKeys();
                            } else if (GameCanvas.tickCount - selfRef.holdTick > 12) {
                                nextAction = selfRef.attributes[17];
                                flag = true;
                                GameCanvas.clearKeys();
                            }
                        } else if ((attrFlags & 256) != 0) {
                            boolean combo;
                            // Combo mode: an attributes[10] of 0 means a count of 5.
                            if (selfRef.attributes[10] == 0) {
                                combo = adjustCombo(ownFlags, 5);
                            } else {
                                combo = adjustCombo(ownFlags, selfRef.attributes[10]);
                            }
                            if (combo) {
                                reserve = 0;
                                nextAction = selfRef.attributes[17];
                                flag = true;
                            }
                            // A non-matching key press resets the combo, but only while
                            // GameCanvas.frame is at most 512.
                            if (GameCanvas.anyKeyJustPressed() && GameCanvas.frame <= 512 && !GameCanvas.isKeyJustPressed(ownFlags)) {
                                reserve = 0;
                            }
                            // Timer shown is reserve * 60 / 40, e.g. reserve 20 shows 30. -1 is
                            // passed once the combo completes.
                            GameCanvas.setEffectTimer(reserve * 60 / 40);
                            if (flag) {
                                GameCanvas.setEffectTimer(-1);
                            }
                        } else {
                            short cooldownLimit = selfRef.attributes[11];
                            int reserveLimit = 0;
                            boolean wantPrimary = false;
                            boolean unlimited = selfRef.attributes[23] <= 0;
                            // cooldown2 counts the updates while the hero overlaps. Past a
                            // positive attributes[11], or on a wrong key, the alternate action
                            // attributes[23] is taken.
                            if (cooldownLimit <= 0 || selfRef.cooldown2 <= cooldownLimit) {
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
                                    queueEvent(Integer.MAX_VALUE);
                                    heroRef.updateState2();
                                }
                                GameCanvas.clearKeys();
                            }
                        }
                        // Checked last, so a weapon trigger overrides any action chosen above. A
                        // weapon mask of 0 fires without a key press.
                        if (selfRef.attributes[18] > 0) {
                            int weaponMask;
                            if (((weaponMask = selfRef.attributes[16]) & 4) != 0) {
                                weaponMask |= (1 << 2) | (1 << 14);
                            }
                            if ((weaponMask & 16) != 0) {
                                weaponMask |= (1 << 4) | (1 << 12);
                            }
                            if ((weaponMask & 64) != 0) {
                                weaponMask |= (1 << 6) | (1 << 13);
                            }
                            if ((weaponMask & 256) != 0) {
                                weaponMask |= (1 << 8) | (1 << 15);
                            }
                            if ((weaponMask & 32) != 0) {
                                weaponMask |= (1 << 5) | (1 << 16);
                            }
                            if (weaponMask == 0 || GameCanvas.isKeyJustPressed(weaponMask)) {
                                nextAction = selfRef.attributes[18];
                                flag = true;
                                GameCanvas.clearKeys();
                            }
                        }
                        if (flag) {
                            // attackPhase is what enterDeath later uses to pick the frame
                            // sequence.
                            selfRef.attackPhase = nextAction;
                        }
                        if (flag) {
                            self.detach();
                            Actor owner = self;
                            actedThisTurn = true;
                            if (owner.target != null) {
                                anchorX = owner.target.posX - owner.attributes[19];
                                anchorY = owner.target.posY - owner.attributes[20];
                            } else {
                                anchorX = owner.posX - owner.attributes[19];
                                anchorY = owner.posY - owner.attributes[20];
                            }
                            // Bit 4 defers: state 2 waits for running frames to end and then calls
                            // enterDeath.
                            if ((owner.attributes[22] & 4) != 0 && GameCanvas.anyFrameActive()) {
                                owner.setState2(2);
                                return;
                            } else if ((owner.attributes[22] & 8) != 0) {
                                GameCanvas.stepAllFrames();
                                GameCanvas.endingGame = false;
                                for (int index = 0; index < GameCanvas.activeCount; index++) {
                                    Actor sibling;
                                    if ((sibling = GameCanvas.actors[index]) != null) {
                                        sibling.dead = false;
                                    }
                                }
                            }
                            owner.enterDeath();
                        }
                    }
                    return;
                }
                // Bit 1024 actors drop their marker as soon as the hero leaves.
                if ((this.attributes[22] & 1024) != 0) {
                    detach();
                    return;
                }
                break;

            case 1:
                // State 1 waits until no frame sequence is active, then returns to idle.
                if (!isKeyJustPressed) {
                    setState2(0);
                    GameCanvas.resetFrames();
                    return;
                }
                break;
            case 2:
                if (!isKeyJustPressed) {
                    enterDeath();
                }
                break;
            default:
                break;
        }
    }

    private void setState2(int action) {
        switch (action) {
            case 1:
                inputLocked = false;
                setSpeed(false, 1);
                break;
            default:
                break;
        }
        this.action = action;
    }

    private void enterDeath() {
        if (attributes[7] == 99 || attributes[7] == 999) {
            GameCanvas.endingGame = true;
        }
        // Event 8 is only sent when attributes[24] is 0, the flag holds and bit 1024 is clear.
        if (attributes[24] == 0 && hasFlag() && (attributes[22] & 1024) == 0) {
            sendEvent(8);
        }
        GameCanvas.startFramesOpt(GameCanvas.findUnitIndex(attackPhase), false, false);
        // With bit 1024 set the action is left unchanged.
        if ((attributes[22] & 1024) == 0) {
            setState2(1);
        }
    }

    final void consumeEnergy(int amount) {
        // fallTimer keeps the value from before this deduction.
        fallTimer = holdTick;
        if (GameCanvas.difficulty == 0) {
            int scale = 100;
            int bonusY = GameCanvas.bonus;
            if (state == 0) {
                // On difficulty 0 in state 0, speedTable holds a percentage. Amount 20 at 50
                // becomes 10, and integer division truncates.
                scale = speedTable[bonusY];
            }
            amount = amount * scale / 100;
        }
        deathTimer += amount;
        holdTick -= amount;
    }

    private void attachTo(int animation, int x, int y) {
        // A state-7 parent is reused; attribute 10 is reset to -1 only when its animation actually
        // changes.
        if (parent != null && parent.state == 7) {
            if (parent.state2 != animation) {
                parent.setAnimation(animation);
                if (parent.attributes != null) {
                    parent.setAttribute(10, (short) -1);
                }
            }
            // Pixel coordinates are shifted into fixed point.
            parent.setPosition(x << 8, y << 8);
        } else {
            int spawnAnimation = animation;
            Actor owner = this;
            if (parent != null) {
                // Any parent not in state 7 is dropped without event 8 before a new one is
                // spawned.
                owner.parent = null;
            }
            owner.spawnChild(7, 7, spawnAnimation, 10000);
            owner.parent = lastSpawned;
            // Cleared so no later caller picks up this child by mistake.
            lastSpawned = null;
            parent.setPosition(x << 8, y << 8);
            GameCanvas.addEntity(parent);
        }
        if (parent != null && state == 0) {
            markerTimer = 3;
        }
    }

    private void detach() {
        if (parent != null) {
            parent.sendEvent(8);
            parent = null;
        }
    }

    private void detachMatching(int animation) {
        if (parent != null && parent.state2 == animation) {
            detach();
            return;
        }
    }

    private boolean heroFacesThis() {
        // Parsed as (hero.posX <= ((bounds[0] + bounds[2]) >> 1) && !flipped) || (...), because +
        // binds tighter than >> and >> tighter than <=. True when the hero is left of this actor's
        // centre and unflipped, or right of it and flipped.
        if (GameCanvas.battleHandler.posX <= bounds[0] + bounds[2] >> 1 && !GameCanvas.battleHandler.flipped
                || GameCanvas.battleHandler.posX >= bounds[0] + bounds[2] >> 1 && GameCanvas.battleHandler.flipped) {
            return true;
        }
        return false;
    }

    private void updateWalkVelocity(int speed) {
        if (bounds == null) {
            return;
        }
        int offset = 0;
        switch (state) {
            case 100:
                // These states slow down by frame. In state 130 at frame 2, offset is 896, so
                // speed 1024 gives velX 128, or -128 when flipped.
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
        if (flipped) {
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
        if (clampBounds != null && clampBounds[0] != clampBounds[2]
                && (bounds[0] < clampBounds[0] + 14 || bounds[2] > clampBounds[2] - 14)) {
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

    private boolean isSurrounded() {
        int below = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 14, (bounds[3] + 1) / 14);
        int left = GameCanvas.getTile((bounds[0] - 1) / 14, (bounds[1] + bounds[3] >> 1) / 14);
        int right = GameCanvas.getTile((bounds[2] + 1) / 14, (bounds[1] + bounds[3] >> 1) / 14);
        int upper = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 14, (bounds[1] - 1) / 14 + 1);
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
            GameCanvas.battleHandler.onEvent(12, code, 0, this);
        }
    }

    private void handleHeroContact(boolean checkLanding, boolean checkBlocking) {
        // No contact handling while the hero is in action 1020 or 10.
        if (GameCanvas.battleHandler.action != 1020 && GameCanvas.battleHandler.action != 10) {
            boolean landed = false;
            boolean blocking = false;
            Actor hero;
            AnimationSet animations = (hero = GameCanvas.battleHandler).sprite.animations;
            int[] heroBox = new int[4];
            heroBox[0] = GameCanvas.battleHandler.bounds[0];
            // Hero box is 12 wide and 40 tall. Its bottom follows the animation frame offset
            // unless the hero is hanging.
            heroBox[2] = heroBox[0] + 12;
            if (hero.isHanging()) {
                heroBox[3] = GameCanvas.battleHandler.bounds[3];
            } else {
                heroBox[3] = GameCanvas.battleHandler.bounds[3] + animations.frameOffset(hero.path.animation, hero.path.frame);
            }
            heroBox[1] = heroBox[3] - 40;
            computeBounds();
            if (checkLanding && lastTarget != this) {
                if (overlapsHorizontally(heroBox, bounds)) {
                    int savedBottom = bounds[3];
                    if (isOneWay()) {
                        // One-way platforms only count their top 15 pixels for landing. The full
                        // bottom is restored at the end of this block.
                        bounds[3] = bounds[1] + 15;
                    }
                    scratchPoint[0] = heroBox[0] - 1;
                    scratchPoint[1] = heroBox[1];
                    scratchPoint[2] = heroBox[2] + 1;
                    scratchPoint[3] = heroBox[3];
                    // Lands when the hero's feet are above this bottom, the hero is moving down,
                    // and next frame's feet (velY + accelY in pixels via >> 8) reach the top.
                    // Alternatively it lands when the hero is in action 1 with its feet inside the
                    // platform.
                    if (overlapsHorizontally(heroBox, bounds) && (heroBox[3] < bounds[3] && hero.velY + hero.accelY >= 0
                            && heroBox[3] + (hero.velY + hero.accelY >> 8) >= bounds[1]
                            || hero.action == 1 && heroBox[3] >= bounds[1] && heroBox[3] <= bounds[3])) {
                        // During action 1059 the hero only lands on the last frame of that
                        // animation.
                        if (hero.action != 1059 || hero.path.frame >= hero.path.frameCount() - 1) {
                            landed = true;
                        }
                    } else if (hero.action != 1059 && hero.action != 1020 && state != 21 && !isOneWay()
                            && overlapsHorizontally(scratchPoint, bounds)
                            && Math.abs(heroBox[1] - (bounds[1] + bounds[3]) / 2) <= 11
                            && (hero.isFacingRight() && heroBox[2] > bounds[2] || !hero.isFacingRight() && heroBox[0] < bounds[0])) {
                        // hero grabs the edge
                        hero.setAction(1059);
                        // Clears flags 0x1400 and stops the hero, then links it to this edge with
                        // offset 40 or 34 by facing.
                        flags &= ~0x1400;
                        hero.accelX = 0;
                        hero.velX = 0;
                        hero.accelY = 0;
                        hero.velY = 0;
                        linkTo(this, 50, hero.isFacingRight() ? 40 : 34);
                        lastPartner = hero;
                    }
                    bounds[3] = savedBottom;
                }
            } else if (lastTarget == this && !overlaps(heroBox, bounds)
                    && (!overlapsHorizontally(heroBox, bounds) || heroBox[3] != bounds[1] - 1)) {
                lastTarget = null;
            }
            if (checkBlocking && !landed && lastTarget != this && overlaps(heroBox, bounds)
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
                lastTarget = this;
                if (hero.action == 1005 || hero.action == 1006 || hero.action == 1007 || hero.action == 1041 || hero.action == 8
                        || hero.action == 1030 && hero.path.isDone() || hero.isHanging() && hero.path.isDone() || hero.action == 1047) {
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
                    heroBox[0] = GameCanvas.battleHandler.bounds[0];
                    heroBox[2] = heroBox[0] + 12;
                    heroBox[3] = GameCanvas.battleHandler.bounds[3] + animations.frameOffset(hero.path.animation, hero.path.frame);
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
            children[0] = GameCanvas.findEntity(attributes[10]);
        }
        if (target == null && attributes[7] != 0) {
            Actor linked = GameCanvas.findEntity(attributes[7]);
            target = linked;
            if (attributes[8] != 0) {
                // attributes[8] nonzero snaps the platform to the linked entity's height once,
                // when the target is first found.
                setPosition(fixedX, linked.fixedY);
            }
        }
        if (children[1] == null) {
            children[1] = GameCanvas.findEntity(attributes[7]);
        }
        // Platforms stop during an ending while frames run.
        if (GameCanvas.anyFrameActive() && GameCanvas.endingGame) {
            this.velY = 0;
            this.velX = 0;
            return;
        }
        if (target != null && isPlatformActive()) {
            chooseTarget(true, false);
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
        if (lastTarget == this) {
            handleHeroContact(true, false);
        } else {
            handleHeroContact(true, true);
        }
        Actor hero = GameCanvas.battleHandler;
        if (lastTarget != this && lastPartner != hero) {
            // Flags 0x2400 are set only while the platform carries no hero.
            flags |= 0x2400;
        } else {
            flags &= ~0x2400;
            // A busy rider freezes the platform for this frame, before setPosition runs.
            if (hero.isBusy()) {
                return;
            }
        }
        setPosition(fixedX + this.velX, fixedY + this.velY);
        if (lastTarget == this || lastPartner == hero) {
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
                    lastY = rider.posY;
                    rider.updateCollision();
                    break;
                default:
                    break;
            }
            rider.velX = savedVelX;
            rider.velY = savedVelY;
        }
        // Once the hero has landed, the hang link is no longer needed.
        if (lastTarget == this) {
            lastPartner = null;
        }
        if (children[0] != null && !GameCanvas.isHidden(children[0]) && (children[0].flags & 0x20) == 0) {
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
            if (lastTarget == this) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void updateFollower() {
        computeBounds();
        if (bounds == null) {
            return;
        }
        // lastState is used here as an entity id for the leader.
        if (target == null && lastState != -1) {
            target = GameCanvas.findEntity(lastState);
        }
        Actor leader;
        // With no target, the hero is the leader.
        boolean touching = overlaps((leader = target == null ? GameCanvas.battleHandler : target).bounds, bounds);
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
                if (follower.attackPhase == 0 && follower.canTrigger() && (!inContact || GameCanvas.anyKeyJustPressed())) {
                    follower.attackPhase = 1;
                    setSpeed(false, 2);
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
            queueEvent(131108);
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
                if (attackPhase == 0 && canTrigger()) {
                    setSpeed(true, 2);
                }
                break;
            case 1:
                flags |= 0x80;
                // Facings 3 and 0 release the target when contact ends.
                if (facing == 3 || facing == 0) {
                    assignTarget(null);
                    sendEvent(8);
                }
                break;
            default:
                break;
        }
        action = followState;
    }
}
