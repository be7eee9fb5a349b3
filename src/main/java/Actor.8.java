import javax.microedition.lcdui.Graphics;

public final class Actor implements TileLookup, DisplayConstants {
    public int xFixed;
    public int yFixed;
    public int flags;
    public int state2 = -1;
    public int frame;
    private int topOffset;
    private int[] boundsBuf;
    private int[] tileHitBuf;
    private int[] auxBounds;
    private boolean animDone;
    public TileRenderer sprite;
    public Actor parent;
    public Actor enemy;
    public int vx;
    public int vy;
    public int ax;
    public int ay;
    public int x;
    public int y;
    public int layer;
    public short[] data = null;
    private Actor[] spawnRef = null;
    private int[] stateTicks = null;
    private long[] timers = null;
    private boolean[] hitFlags = null;
    public static Graphics graphics;
    public static int viewX;
    public static int viewY;
    private static boolean levelEdge;
    public static boolean debugMode;
    private static int[] wallFlags;
    private static boolean gameOver;
    private boolean blockingActor;
    private int horizontalGap;
    private boolean canMove;
    private static int[] movY;
    public static short[][] tableData;
    public static int sharedY;
    public static byte[] byteTable;
    int action = -1;
    private short[][] subTables;
    public static int sharedCounter;
    private static int[][] intGrid;
    private static boolean hintRightShown;
    private static boolean hintLeftShown;
    private static boolean altVariant;
    private static int stepCounter;
    private static int landCounter;
    static int sharedTicks;
    public boolean facingRight = false;
    public int state = -1;
    public int facing;
    public int hpCurrent;
    public int maxHp = 100;
    private int actionTimer;
    private int actionTimer2;
    public int hpLast;
    private int attackTimer;
    public int maxHealth = 100;
    private Actor lastAttacker;
    private int trapCycle = 0;
    private static Actor activeTarget;
    public static Actor currentPlayer;

    private void updateEnemyAi() {
        // Bit 0x10000 is cleared at the start of every AI tick.
        flags &= ~0x10000;
        // Outside the states listed in isEnemyAlive, all motion is zeroed before the state logic
        // runs.
        if (!isEnemyAlive()) {
            ax = 0;
            vx = 0;
            ay = 0;
            vy = 0;
        }
        if (enemy == null) {
            // The lookup is retried every tick while enemy is null. stateTicks[4] records whether
            // it succeeded, and later decides whether a strike is suppressed.
            enemy = GameCanvas.findEntity(data[13]);
            if (enemy != null) {
                stateTicks[4] = 1;
            } else {
                stateTicks[4] = 0;
            }
        }
        if (data[36] != 0 && spawnRef[1] == null) {
            spawnRef[1] = GameCanvas.findEntity(data[36]);
        }
        Actor target;
        if (enemy != null) {
            target = getTarget();
        } else {
            target = GameCanvas.battleHandler;
        }
        // The AI body runs only when state2 is not 11 and is either one of the recovery or combo
        // states (9, 54, 57, 47, 48, 49) or this actor is not in the canvas unit list. In every
        // other case the method ends after the target lookup, and nothing moves.
        if (state2 != 11 && (9 == state2 || 54 == state2 || 57 == state2 || 47 == state2 || 48 == state2 || 49 == state2 || !GameCanvas.containsUnit(this))) {
            setFixedYWithOffset(target, 28);
            checkLedge();
            updateVisExp();
            switch (state2) {
                case 0:
                    if (!isCollidingWithActor(target.x)) {
                        setState(2);
                        faceToward(target);
                    }
                    break;
                case 1:
                    advanceFrame();
                    faceToward(target);
                    if (animDone) {
                        setState(2);
                    }
                    break;
                case 2:
                    faceToward(target);
                    if (animDone) {
                        faceToward(target);
                        switch (stateTicks[3]) {
                            case 0:
                                if (isVerticallyAligned(target)) {
                                    setState(3);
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
                    if (horizontalGap < 40) {
                        int roll = GameCanvas.randomRange(0, 2);
                        if (!isInRange()) {
                            setState(2);
                            break;
                        }
                        setState(roll == 0 ? GameCanvas.randomRange(6, 8) : 3);
                        break;
                    }
                    if (isCollidingWithActor(target.x)) {
                        setState(2);
                        break;
                    }
                    setState(4);
                    break;
                case 4:
                    {
                        int targetX = target.x;
                        faceToward(target);
                        if (isCollidingWithActor(targetX)) {
                            setState(0);
                            break;
                        }
                        // With data[25] = 2, as spawn sets it, the chase speed is 512.
                        vx = data[25] << 8;
                        if (targetX < this.x) {
                            vx = -vx;
                        }
                        checkSurroundings();
                        if (canMove) {
                            if (isVerticallyAligned(target)) {
                                setState(GameCanvas.randomRange(6, 8));
                            } else {
                                setState(0);
                                vy = 0;
                                vx = 0;
                            }
                        }
                        if (!isVerticallyAligned(target)) {
                            setState(0);
                            vy = 0;
                            vx = 0;
                        }
                        break;
                    }
                case 5:
                    if (animDone) {
                        setState(0);
                    }
                    break;
                case 6:
                case 7:
                case 26:
                    {
                        // A hit box whose left and right edges are equal counts as empty and never
                        // collides.
                        int hitsTarget = tileHitBuf[0] != tileHitBuf[2] && collidesWithBounds(target.boundsBuf, tileHitBuf) ? 1 : 0;
                        int hitsPlayer;
                        // strikeTarget starts out equal to hitsPlayer. It is the target, not the
                        // player, that receives event 4 below.
                        int strikeTarget = hitsPlayer = tileHitBuf[0] != tileHitBuf[2] && collidesWithBounds(GameCanvas.battleHandler.boundsBuf, tileHitBuf) ? 1 : 0;
                        // A strike that lands while the battle handler is in state 60 and there is
                        // no enemy is remembered in stateTicks[0]. If an enemy was found
                        // (stateTicks[4] != 0), the direct hit on the target is suppressed. The
                        // remembered hit is reported to the battle handler as event 34 only when
                        // the animation ends.
                        if ((hitsTarget != 0 && stateTicks[4] == 0 || hitsPlayer != 0) && GameCanvas.battleHandler.state2 == 60 && noEnemy()) {
                            stateTicks[0] = 1;
                            if (stateTicks[4] != 0) {
                                strikeTarget = 0;
                            }
                        }
                        if (strikeTarget != 0) {
                            target.handleCombatEvent(4, 0, 0, this);
                        }
                        if (animDone) {
                            if (26 != state2) {
                                setState(2);
                            } else {
                                setState(29);
                            }
                            if (stateTicks[0] == 1) {
                                GameCanvas.battleHandler.handleCombatEvent(34, 0, 0, this);
                            }
                            stateTicks[0] = 0;
                        }
                        break;
                    }
                case 8:
                    // The wait lasts a random time between data[26] and data[27] milliseconds,
                    // counted from timers[3], which state 47 sets. Re-entering state 8 keeps the
                    // actor waiting until that time has passed.
                    if (System.currentTimeMillis() - timers[3] < GameCanvas.randomRange(data[26], data[27])) {
                        setState(8);
                        break;
                    }
                    setState(49);
                    break;
                case 9:
                    updateCombo();
                    break;
                case 10:
                    if (animDone) {
                        setState(28);
                    }
                    break;
                case 24:
                case 25:
                    {
                        int angle = calculateAngleTo(this.x, this.y, target.x, target.y);
                        int speed = data[25] << 8;
                        vx = speed * GameCanvas.sinTable(angle) >> 8;
                        // vy is negated because screen y grows downward, which matches the negated
                        // dy in calculateAngleTo.
                        vy = -(speed * GameCanvas.sinTable(64 - angle) >> 8);
                        int oldX = this.x;
                        int oldY = this.y;
                        // probe the next step, then restore the position
                        this.x += vx >> 8;
                        this.y += vy >> 8;
                        computeBounds();
                        if (!isInPit()) {
                            setState(30);
                            vy = 0;
                            vx = 0;
                        } else if (canMove) {
                            setState(26);
                            vy = 0;
                            vx = 0;
                        }
                        this.x = oldX;
                        this.y = oldY;
                        break;
                    }
                case 27:
                    if (animDone && isFree()) {
                        if (data[8] != -1 && isComplete(data[8], this)) {
                            setExpectedOffset(data[8], this);
                        }
                        setState(11);
                        sendToParent(8);
                    }
                    break;
                case 28:
                    if (animDone) {
                        setState(0);
                    }
                    break;
                case 29:
                    if (animDone && !isCollidingWithActor(target.x)) {
                        setState(GameCanvas.randomRange(0, 2) == 0 ? 29 : 30);
                        faceToward(target);
                    }
                    break;
                case 30:
                    if (animDone) {
                        int angle = calculateAngleTo(this.x, this.y, target.x, target.y);
                        int speed = data[25] << 8;
                        vx = speed * GameCanvas.sinTable(angle) >> 8;
                        vy = -(speed * GameCanvas.sinTable(64 - angle) >> 8);
                        int oldX = this.x;
                        int oldY = this.y;
                        this.x += vx >> 8;
                        this.y += vy >> 8;
                        if (Math.abs(vx) > Math.abs(vy)) {
                            setState(GameCanvas.randomRange(0, 5) == 0 ? 25 : 30);
                        } else {
                            setState(GameCanvas.randomRange(0, 5) == 0 ? 24 : 30);
                        }
                        if (!isInPit()) {
                            setState(30);
                        }
                        this.x = oldX;
                        this.y = oldY;
                        vy = 0;
                        vx = 0;
                    }
                    // This check runs even while the animation is still playing. When canMove is
                    // set it overrides any state chosen above and forces state 26.
                    if (canMove) {
                        setState(26);
                        vy = 0;
                        vx = 0;
                    }
                    break;
                case 31:
                    if (animDone) {
                        setState(30);
                    }
                    break;
                case 32:
                    if (animDone) {
                        setState(34);
                    }
                    break;
                case 34:
                    if (data[24] == 1) {
                        setLifeWithOffset();
                    }
                    // The counter drops by 125 each tick, and state 52 follows once it goes
                    // negative. For example, 1000 would last 9 ticks.
                    timers[6] -= 125L;
                    if (timers[6] < 0L) {
                        setState(52);
                    }
                    break;
                case 47:
                    moveBy(stateTicks[8]);
                    if (animDone) {
                        if (data[26] > 0) {
                            setState(8);
                            // The wait in state 8 is measured from this stamp, so it must be set
                            // when state 8 is entered.
                            timers[3] = System.currentTimeMillis();
                            break;
                        }
                        setState(48);
                    }
                    break;
                case 48:
                    moveBy(stateTicks[8]);
                    if (animDone) {
                        setState(49);
                    }
                    break;
                case 49:
                    if (animDone) {
                        setState(2);
                    }
                    break;
                case 52:
                    if (animDone) {
                        GameCanvas.goToScreen(30);
                        setState(0);
                    }
                    break;
                case 54:
                    updateCombo();
                    break;
                case 56:
                    if (animDone) {
                        setState(2);
                        break;
                    }
                    if (target.isFriend() && frame < 2) {
                        moveBy(stateTicks[8]);
                    }
                    break;
                case 57:
                    updateCombo();
                    if (!animDone && frame < 5) {
                        moveBy(stateTicks[8]);
                    }
                    break;
                case 58:
                    if (animDone) {
                        setState(2);
                        break;
                    }
                    if (frame < 5) {
                        moveBy(stateTicks[8]);
                    }
                    break;
                default:
                    break;
            }
            if (isHit()) {
                target.handleCombatEvent(13, 0, 0, this);
                clearHit();
            }
            // An actor in one of the alive states that has reached 0 hit points switches to the
            // combo state 54.
            if (isEnemyAlive() && hpCurrent == 0) {
                setState(54);
            }
            return;
        }
    }

    /**
     * This returns true only for state 130 in state2 32 or 34, and for state 150 in state2 33, 35,
     * 36 or 40.
     */
    final boolean isEnemyAlive() {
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
        // data[24] values 1 and 2 are the only ones that are not free. spawn sets 8.
        if (data[24] != 1 && data[24] != 2) {
            return true;
        }
        return false;
    }

    private boolean isPatrolling() {
        // Only type 130 with data[24] == 3 patrols. spawn sets data[24] to 8, so spawned actors do
        // not patrol.
        if (state == 130 && data[24] == 3) {
            return true;
        }
        return false;
    }

    private void setFixedYWithOffset(Actor target, int range) {
        int maxVerticalGap = 14;
        // The tile value fetched here is discarded.
        GameCanvas.getTile(x / 14, (boundsBuf[3] + 1) / 14);
        computeBounds();
        if (isPatrolling()) {
            // While patrolling, the vertical window is 27 px when the target is lower on screen
            // and 40 px when it is higher.
            if (target.y > y) {
                maxVerticalGap = 27;
            } else {
                maxVerticalGap = 40;
            }
        }
        // The gaps are measured between facing edges of the bounds, so they are negative when the
        // boxes overlap.
        int horizontalDist = x - target.x;
        int verticalOffset = y - target.y;
        int verticalDist;
        if (verticalOffset > 0) {
            verticalDist = boundsBuf[3] - target.boundsBuf[3];
        } else if (verticalOffset < 0) {
            int bottom = boundsBuf[3];
            verticalDist = target.boundsBuf[3] - bottom;
        } else {
            verticalDist = 0;
        }
        if (horizontalDist > 0) {
            horizontalGap = boundsBuf[0] - target.boundsBuf[2];
        } else if (horizontalDist < 0) {
            int right = boundsBuf[2];
            horizontalGap = target.boundsBuf[0] - right;
        } else {
            horizontalGap = 0;
        }
        blockingActor = hasBlockingActor(target, 180);
        // A dead actor drops its parent here without notifying it.
        if (hpCurrent <= 0) {
            parent = null;
        }
        if (isPatrolling()) {
            canMove = horizontalGap <= range && verticalDist <= maxVerticalGap && verticalDist >= -maxVerticalGap;
        } else {
            canMove = horizontalGap <= range;
        }
        Actor hero = GameCanvas.battleHandler;
        // The probe column is 10 px beyond the edge that faces the battle handler.
        int probeX = hero.x > x ? boundsBuf[0] - 10 : boundsBuf[2] + 10;
        int upperTile = GameCanvas.getTile(probeX / 14, boundsBuf[1] / 14);
        int middleTile = GameCanvas.getTile(probeX / 14, (boundsBuf[1] + boundsBuf[3] >> 1) / 14);
        int groundTile = GameCanvas.getTile(probeX / 14, boundsBuf[3] / 14 + 1);
        if (((middleTile < 8 && upperTile < 8 || middleTile == 9 ? 0 : 1)
                | (debugMode && (probeX <= 6 && hero.x > x || probeX >= -6 && hero.x <= x) ? 1 : 0)) == 0 && (groundTile < 20 ? 1 : 0) != 0) {
            Actor attacker = this.lastAttacker;
        }
    }

    private void faceToward(Actor target) {
        // A target at exactly the same x counts as to the right.
        facingRight = target.x >= x;
    }

    private void updateCombo() {
        // A combo that is on frame 0 with topOffset 1 kills this actor at once. It is then handed
        // to data[8] when that link is complete.
        if (!animDone && isFree() && frame == 0 && topOffset == 1) {
            hpCurrent = 0;
            if (data[8] != -1 && isComplete(data[8], this)) {
                setExpectedOffset(data[8], this);
                return;
            }
        } else {
            if (animDone && isFree()) {
                hpCurrent = 0;
                setState(11);
                sendToParent(8);
                return;
            }
            if (animDone && data[24] == 1 && state == 130) {
                // State 130 with data[24] == 1 revives at 150 hit points. It then goes through
                // state 10, then 28, and back to 0.
                hpCurrent = 150;
                setState(10);
            }
        }
    }

    private boolean isVerticallyAligned(Actor target) {
        // Both bounds are strict, so the band is 79 px tall around the target's y.
        if (y > target.y - 40 && y < target.y + 40) {
            return true;
        }
        return false;
    }

    public static void spawn(int tileX, int tileY, boolean facingRight, short data10, short data11) {
        Actor actor = createActor(130, 39, 0, 1);
        actor.data = new short[37];
        actor.setPosition(tileX << 8, tileY << 8);
        actor.stateTicks = new int[9];
        actor.hitFlags = new boolean[2];
        actor.spawnRef = new Actor[2];
        actor.data[8] = -1;
        actor.data[25] = 2;
        actor.data[28] = 0;
        actor.stateTicks[6] = 40;
        actor.stateTicks[7] = 50;
        actor.maxHp = 150;
        actor.hpCurrent = 150;
        // A new short array is always zero-filled, so data[30] always becomes 5 here.
        if (actor.data[30] == 0) {
            actor.data[30] = 5;
        }
        actor.data[26] = 0;
        actor.data[27] = 0;
        actor.stateTicks[4] = 0;
        actor.timers = new long[9];
        actor.facingRight = facingRight;
        actor.facing = 100;
        actor.flags |= 0x10;
        // Flag 0x40000 is what findHazard looks for to find this spawned actor.
        actor.flags |= 0x40000;
        GameCanvas.addEntity(actor);
        actor.xFixed = actor.x << 8;
        actor.yFixed = actor.y << 8;
        actor.data[2] = (short) tileX;
        actor.data[10] = data10;
        actor.data[11] = data11;
        actor.data[24] = 8;
        actor.data[7] = 2;
        actor.data[17] = 2;
        actor.data[18] = 100;
    }

    public static void findHazard() {
        for (int index = 0; index < GameCanvas.actorCount; index++) {
            // Only the first matching actor is detached on each call.
            if (GameCanvas.actors[index] != null && GameCanvas.actors[index].state == 130 && (GameCanvas.actors[index].flags & 0x40000) != 0) {
                GameCanvas.detachUnit(GameCanvas.actors[index]);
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
        int barWidth = GameCanvas.sprites[26].getTileType(GameCanvas.sprites[26].getTileAt(15)) - 2;
        GameCanvas.sprites[26].drawTileOffset(graphics, 15, 0, 63, 155, 0, 0, 0);
        Graphics target;
        int color;
        // The bar is green above half of max, for example 126 of 250.
        if (hpCurrent > max >> 1) {
            target = graphics;
            color = 65280;
        } else {
            // blink when health is low
            target = graphics;
            // frameNumber % 15 above 7 shows red for 7 frames (8 to 14), then white for 8 frames.
            color = GameCanvas.frameNumber % 15 > 7 ? 16711680 : 16777215;
        }
        target.setColor(color);
        int fillWidth;
        // A living actor always shows at least 1 px. For example, hp 1 of 250 on a 40 px bar
        // rounds to 0 and becomes 1.
        if ((fillWidth = hpCurrent * barWidth / max) == 0 && hpCurrent > 0) {
            fillWidth = 1;
        }
        // The fill is centred on x 63, under the frame drawn at 63, 155.
        GameCanvas.fillRect(graphics, 63 - barWidth / 2, 152, fillWidth, 2);
    }

    private void updateEnemyPhysics() {
        // State 0 freezes physics completely, so the velocity is not even cleared.
        if (this.state2 == 0) {
            return;
        }
        Actor hero = GameCanvas.battleHandler;
        // Velocity and acceleration are cleared every tick, so only state 5 below moves this
        // actor.
        ax = 0;
        vx = 0;
        ay = 0;
        vy = 0;
        if (boundsBuf != null) {
            GameCanvas.getTile(x / 14, (boundsBuf[3] + 1) / 14);
            computeBounds();
            Actor player = GameCanvas.battleHandler;
            int dxToPlayer = x - player.x;
            if (dxToPlayer > 0) {
                horizontalGap = boundsBuf[0] - player.boundsBuf[2];
            } else if (dxToPlayer < 0) {
                int right = boundsBuf[2];
                horizontalGap = player.boundsBuf[0] - right;
            } else {
                horizontalGap = 0;
            }
            Actor watched = GameCanvas.battleHandler;
            blockingActor = hasBlockingActor(watched, 135);
            // The parent is told once and then dropped, so the message is not repeated on later
            // ticks.
            if (hpCurrent <= 0 && parent != null) {
                parent.sendToParent(8);
                parent = null;
            }
            // canMove here means within 30 px of the battle handler, edge to edge.
            canMove = horizontalGap <= 30;
            int probeX = watched.x > x ? boundsBuf[0] - 1 : boundsBuf[2] + 1;
            GameCanvas.getTile(probeX / 14, boundsBuf[1] / 14);
            GameCanvas.getTile(probeX / 14, (boundsBuf[1] + boundsBuf[3] >> 1) / 14);
            GameCanvas.getTile(probeX / 14, (boundsBuf[3] + 1) / 14);
            if (debugMode && (probeX > 6 || watched.x <= x) && probeX >= -6) {
                int watchedX = watched.x;
                int selfX = x;
            }
        }
        checkLedge();
        int heroX = hero.x;
        int heroY = hero.y;
        // The vertical band is a third of the screen height above and below the hero.
        int band = GameCanvas.screenHeight / 3;
        switch (this.state2) {
            case 1:
                if (blockingActor) {
                    launchAttack();
                }
                if (!isCollidingWithActor(heroX) && this.y > heroY - band && this.y < heroY + band) {
                    setState(5);
                }
                break;
            case 2:
                if (animDone) {
                    setState(3);
                }
                break;
            case 3:
                if ((tileHitBuf[0] != tileHitBuf[2] && collidesWithBounds(GameCanvas.battleHandler.boundsBuf, tileHitBuf) ? 1 : 0) != 0) {
                    // The hero loses 100 hit points directly, in addition to receiving the combat
                    // event.
                    hero.hpCurrent -= 100;
                    hero.handleCombatEvent(4, 0, 0, this);
                    hitFlags[1] = true;
                }
                if (animDone) {
                    if (hitFlags[1]) {
                        hitFlags[1] = false;
                    }
                    setState(1);
                    if (GameCanvas.hintLevel == 0) {
                        hero.hideMarker(37);
                    }
                    break;
                }
                if (GameCanvas.hintLevel <= 0) {
                    // show a hint marker while the player stands close in front
                    if (frame == 1 && heroX > this.x - 60 && heroX < this.x + 60) {
                        if (this.x < hero.x && facingRight) {
                            hintRightShown = true;
                            hero.showMarker(38, GameCanvas.battleHandler.x, GameCanvas.battleHandler.y - 30);
                            break;
                        }
                        if (this.x > hero.x && !facingRight) {
                            hero.showMarker(39, GameCanvas.battleHandler.x, GameCanvas.battleHandler.y - 30);
                            hintLeftShown = true;
                        }
                        break;
                    }
                    if (hintRightShown) {
                        hero.hideMarker(38);
                        hintRightShown = false;
                    }
                    if (hintLeftShown) {
                        hero.hideMarker(39);
                        hintLeftShown = false;
                    }
                }
                break;
            case 4:
                if (animDone) {
                    launchAttack();
                    setState(3);
                }
                break;
            case 5:
                {
                    int targetX = hero.x;
                    faceToward(hero);
                    if (isCollidingWithActor(targetX)) {
                        setState(1);
                        break;
                    }
                    // 1024 in this scale moves 4 px per tick.
                    vx = 1024;
                    if (targetX < this.x) {
                        vx = -vx;
                    }
                    if (canMove) {
                        faceToward(hero);
                        setState(2);
                    }
                    break;
                }
            case 6:
                if (animDone) {
                    if (data[8] != -1 && isComplete(data[8], this)) {
                        setExpectedOffset(data[8], this);
                    }
                    setState(0);
                    GameCanvas.detachUnit(this);
                    GameCanvas.resetDisplay();
                }
                break;
            default:
                if (animDone) {
                    setState(1);
                }
                break;
        }
        if (isHit()) {
            clearHit();
            // A hit taken while idle or chasing switches this actor to the counter-attack state 4.
            if (this.state2 == 1 || this.state2 == 5) {
                setState(4);
            }
        }
    }

    private int runActions(Actor target) {
        prepareFrame();
        if (this.boundsBuf == null) {
            // The bounds array is allocated on first use and reused on every later frame.
            this.boundsBuf = new int[4];
        }
        // With no positive state2 the bounds collapse to an empty box at the origin, so every
        // collision test against it uses that empty box.
        if (this.state2 > 0) {
            sprite.getCollisionBox(this.boundsBuf, this.state2, frame, 0, flags);
            this.boundsBuf[0] += x;
            this.boundsBuf[2] += x;
            this.boundsBuf[1] += y;
            this.boundsBuf[3] += y;
        } else {
            this.boundsBuf[3] = 0;
            this.boundsBuf[2] = 0;
            this.boundsBuf[1] = 0;
            this.boundsBuf[0] = 0;
        }
        Actor hero = GameCanvas.battleHandler;
        switch (action) {
            case 0:
                break;
            case 10:
                {
                    ay = 512;
                    int nextState = this.state2;
                    int landed;
                    // A tile value of 8 or more under the bottom centre counts as ground. Tiles
                    // below 8 are passable here.
                    if (GameCanvas.getTile((boundsBuf[0] + boundsBuf[2] >> 1) / 14, (boundsBuf[3] + 1) / 14 + 1) >= 8) {
                        int column = (boundsBuf[0] + boundsBuf[2] >> 1) / 14;
                        int row;
                        // walk up to the first free tile above the ground
                        for (row = (boundsBuf[3] + 1) / 14 + 1; GameCanvas.getTile(column, row - 1) >= 8 && row >= 0; row--) {}
                        if (nextState != -1) {
                            setState(nextState);
                        }
                        computeBounds();
                        // Tiles are 14 px, so the actor is placed at row * 14. For example, row 5
                        // gives groundY 84 and y 70.
                        int groundY = (row + 1) * 14;
                        if (!isEnemyAlive() && (state == 150 || state == 130 || state == 100)) {
                            y = groundY - 14;
                        }
                        ay = 0;
                        vy = 0;
                        landed = 1;
                    } else {
                        landed = 0;
                    }
                    if (landed != 0) {
                        setAction(25);
                        landCounter = 0;
                    }
                    if (collidesWithBounds(this.boundsBuf, hero.boundsBuf)) {
                        hero.handleCombatEvent(4, 0, 0, this);
                    }
                    break;
                }
            case 20:
                if (animDone) {
                    setAction(-10);
                }
                break;
            case 25:
                landCounter++;
                landCounter = 0;
                playEffect(20, 14);
                if (activeTarget == this) {
                    activeTarget = null;
                }
                break;
            case 27:
                // stepCounter is static, so every actor in action 27 advances the same count.
                // Nothing here resets it after it reaches 8.
                if (++stepCounter == 8) {
                    vy = 0;
                    setAction(28);
                    GameCanvas.goToScreen(-1);
                }
                break;
            case 28:
                if (hero.action != 1070) {
                    setAction(30);
                    int centerX = target.spawnRef[6].boundsBuf[0] + target.spawnRef[6].boundsBuf[2] >> 1;
                    int centerY = target.spawnRef[6].boundsBuf[1] + target.spawnRef[6].boundsBuf[3] >> 1;
                    int offsetX = centerX - x;
                    int offsetY = centerY - y;
                    int distance = GameCanvas.distance(offsetX, offsetY);
                    // The offset to the centre of spawnRef[6] is divided by its length, which
                    // gives a velocity of magnitude 3840 pointing at that centre.
                    vx = GameCanvas.fixedDiv(GameCanvas.fixedMul(3840, offsetX), distance);
                    vy = GameCanvas.fixedDiv(GameCanvas.fixedMul(3840, offsetY), distance);
                }
                break;
            case 30:
                GameCanvas.spawnEffect(target.x - 120, target.y - 270, 10, 0, GameCanvas.effectSprite);
                if (collidesWithBounds(this.boundsBuf, target.spawnRef[6].boundsBuf)) {
                    vy = 0;
                    vx = 0;
                    playEffect(20, 14);
                    // A collision costs the target 15 hit points and moves to screen 10.
                    target.hpCurrent -= 15;
                    target.playEffect(33, altVariant ? 10 : 11);
                    GameCanvas.goToScreen(10);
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
}
