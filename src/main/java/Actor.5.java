public final class Actor implements TileLookup, DisplayConstants {
    public int state2 = -1;
    public int frame;
    public short[] attributes = null;
    private int collisionCount;
    public Actor target;
    public static int scrollX;
    public static int scrollY;
    private static boolean animTick;
    public static boolean debugMode;
    private static boolean cameraX;
    private boolean cameraY;
    private static int[] colorTable;
    public static byte[] angleTable;
    private short[][] frameTable;
    private Actor[] children = null;
    private int[] timers2 = null;
    private long[] timers = null;
    private boolean[] enabledFlags = null;

    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * fixedX/fixedY are in 1/256 pixel and posX/posY in whole pixels; velocities and accelerations
     * use the same 1/256 unit, so velX >> 8 is pixels per tick.
     */
    public int fixedX;
    public int fixedY;
    public int posX;
    public int posY;
    public int layer;
    public int depth2;

    private static int[] defaultBounds;
    static int[] cameraOut;
    static int cellWidth;
    static int cellHeight;

    private int jumpPower = 1;
    int action = -1;
    int actionParam = -1;
    private int startTick;
    private int animIndex = -1;

    private static int[] bounds2;

    public int flags;

    // STATIC VARIABLES
    public static int spawnCount;
    public static int score;
    public static int depth;
    private static int[][] collisionMap;

    public static int activeCount;
    public static int actorCount;
    private static long cooldownBits;
    public static int frameRate;
    private static boolean enraged;
    private static Actor focusSprite2;

    private static boolean gameOver;
    private static long hitMask;
    private int[] bounds;
    public boolean facingLeft = false;
    public TileRenderer sprite;
    public int kind = -1;
    public int state = -1;
    public int activeTicks;
    private int cooldown2;
    Effect path = null;
    private int heading = 0;
    static Effect[] animations;
    Actor lastPartner = null;
    private int[] prevBounds;
    private int[] altBounds;
    private static Actor activeSprite;
    private static boolean alive;
    static boolean cheatEnabled;
    public static Actor player;
    /**
     * Used as the view distance in cells by updateDistance and isInView.
     */
    public int health = 10;

    private void renderHud() {
        Actor battle = Game.battleHandler;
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
        if (battle.activeTicks <= 0 ||
                battle.action == 10 ||
                battle.action == 17) {
            return;
        }
        // Fixed byte layout; shorts take two bytes, byte and short casts keep only the low 8 or 16
        // bits, and stats[2] is stored in thousands, truncated.
        Game.writeShort(angleTable, 0, (short) kind);
        Game.writeShort(angleTable, 2, (short) this.posX);
        Game.writeShort(angleTable, 4, (short) this.posY);
        Game.writeShort(angleTable, 6, (short) this.layer);
        Game.writeShort(angleTable, 8, this.attributes[7]);
        Game.writeShort(angleTable, 10, (short) Game.battleHandler.heading);
        Game.writeShort(angleTable, 12, (short) Game.stats[0]);
        Game.writeShort(angleTable, 14, (short) Game.stats[3]);
        Game.writeShort(angleTable, 24, (short) (Game.stats[2] / 1000));
        Game.writeByte(angleTable, 26, (byte) Game.bestScore);
        Game.writeByte(angleTable, 27, (byte) Game.bestTime);
        Game.writeValue(angleTable, 29, Game.bloodModeAllowed ? 1 : 0);
        Game.writeShort(angleTable, 31, (short) Actor.scrollX);
        Game.writeShort(angleTable, 33, (short) Actor.scrollY);

        this.sendEvent(8);
        for (int index = 0; index < Game.actorCount; index++) {
            // Actors with depth2 -98 are not written.
            if (Game.actors[index] != null && Game.actors[index].depth2 != -98) {
                Game.writeEntityRecord(Game.actors[index], Game.actors[index].depth2);
            }
        }
        for (int index = 0; index < 120; index++) {
            // entityData holds 120 records of 19 values; value 18 is the marker.
            if (Game.bonusData[index] == -99) { Game.entityData[index * 19 + 18] = -99; }
        }
    }

    private void stepPhysics() {
        if (state == 21 && getParam(3) == 1) { return; }
        Actor battle;
        (battle = Game.battleHandler).computeBounds();
        boolean bLink = battle.isLeftOfCenter();
        // Half the sum of both edges is the box centre, so this is the centre-to-centre gap,
        // signed by battle.isLeftOfCenter() so only one side gives a positive value.
        int distance = bLink
                ? (battle.bounds[0] + battle.bounds[2] - bounds[0] - bounds[2]) / 2
                : (bounds[0] + bounds[2] - battle.bounds[0] - battle.bounds[2]) / 2;
        // Link reach is 45 plus half this actor's width, e.g. 55 px for a 20-px-wide box, and
        // battle must stand still vertically within 10 px of this actor's height.
        boolean bLinkable = (activeSprite != this
                && overlapsVertically(battle.bounds, bounds)
                && distance < 45 + (bounds[2] - bounds[0]) / 2
                && distance > 0
                && battle.velY == 0
                && Math.abs(posY - battle.posY) < 10
        );
        if (bLinkable && isAlive()) {
            Actor[] drawOrder = Game.drawOrder;
            int count = Game.drawCount;
            for (int index = 0; index < count; index++) {
                Actor sprite;
                // Another unfrozen, active actor of a different kind that overlaps this one toward
                // battle cancels the link.
                if (((sprite = drawOrder[index]).flags & 0x20) == 0
                        && sprite.kind != kind
                        && !sprite.isFrozen()
                        && sprite.isActive()
                        && overlaps(sprite) &&
                        ((fixedX < battle.fixedX
                                && sprite.bounds[2] > bounds[2]
                                && sprite.bounds[0] < battle.bounds[2])
                                ||
                                (fixedX > battle.fixedX &&
                                        sprite.bounds[0] > bounds[0] &&
                                        sprite.bounds[0] < battle.bounds[2])
                        )
                ) {
                    bLinkable = false;
                    break;
                }
            }
        }
        if (bLinkable) {
            battle.setLinkedObject(this);
            // animTick is raised only on the first link, while lastPartner is still null.
            if (lastPartner == null) { animTick = true; }
        }
        if (state == 150) { updateCollision(true, true); } else { updateCollision(false, true); }
        if (activeSprite == this && battle.tryShoot()) { return; }
        TextRenderer controller = battle.sprite.map;
        int[] bounds;
        (bounds = new int[4])[0] = battle.bounds[0];
        bounds[2] = bounds[0] + 12;
        bounds[3] = battle.bounds[3] + controller.getOffsetY(battle.path.animId, battle.path.frameIndex);
        bounds[1] = bounds[3] - 40;
        // activeSprite stays while the probe overlaps this actor, or overlaps it horizontally and
        // rests exactly one pixel above its top edge.
        if (activeSprite == this && (!overlaps(bounds, this.bounds) && (!overlapsHorizontally(bounds, this.bounds) || bounds[3] != this.bounds[1] - 1))) {
            activeSprite = null;
        }

        if ((battle.action == 1017 || battle.action == 1018 || battle.action == 1019)
                && battle.target != null && battle.target.kind == kind) {
            velX = battle.velX;
            if (tryStepUp(this)) { accelX = 0; }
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
            if (tryStepUp(this)) { accelX = 0; }
        }
        int tile;
        // Tile values of 0 or less are empty; with no floor under the bottom centre, a resting
        // actor starts falling at 256, one pixel per tick.
        if ((tile = Game.getTile((this.bounds[0] + this.bounds[2] >> 1) / 14, (this.bounds[3] + 1) / 14)) <= 0 && velY == 0) { velY = 256; }
        if (velY != 0) {
            if (Game.getTile((this.bounds[0] + this.bounds[2] >> 1) / 14, (this.bounds[3] + 1) / 14) >= 8) {
                int x = (this.bounds[0] + this.bounds[2] >> 1) / 14;
                int y;
                // climb out of the solid tiles the actor sank into
                for (y = (this.bounds[3] + 1) / 14; Game.getTile(x, y - 1) >= 8 && y >= 0; y--) { }
                setKindAndFrame(this.action, this.state2);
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
        if (animTick && battle.target == this) {
            // Locals shadow the fields and hold battle's position, not this actor's.
            int posX = battle.posX;
            int posY = battle.posY;
            if ((battle.action == 0 || battle.action == 1) &&
                    battle.canReach(this)) {
                battle.attachTo(5, posX, posY);
            } else if (battle.action == 1017) {
                if (state == 21 && getParam(5) == 1)
                { battle.attachTo(5, posX, posY); } else
                { battle.attachTo(33, posX, posY); }
            }
        }
    }

    /**
     * Needs altBounds already built by computeBounds. Returns true and zeroes velX on a wall 7 px
     * above the feet, or, when param 4 is set, on an empty tile 7 px below the destination edge.
     */
    private static boolean tryStepUp(Actor actor) {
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
        if (Game.getTile(x / 14, y / 14) >= 8) {
            actor.velX = 0;
            return true;
        }
        if (actor.getParam(4) != 0 && Game.getTile(x2 / 14, (bounds[3] + 7) / 14) <= 0) {
            actor.velX = 0;
            return true;
        }
        return false;
    }

    private void runBehavior() {
        if ((this.flags & 0x20) != 0) { return; }
        Actor battle;
        if ((battle = Game.battleHandler).isFrozen()) { return; }
        boolean contains = !Game.debugMode && Game.pointInRect(battle.posX, battle.posY, this.bounds);
        // attributes[11] picks the trigger; in debug mode the point-in-box triggers never fire.
        switch (this.attributes[11]) {
            case 0:
                if (contains) { this.playEffect(); }
                break;
            case 1:
                short target;
                // attributes[15] of -1 makes the camera lock unconditional; otherwise that entity
                // must exist.
                if (overlaps(battle.bounds, this.bounds) && ((target = this.attributes[15]) == -1 || Game.findEntity(target) != null)
                ) {
                    // lock the camera relative to the player
                    Game.slotTimers[0] = battle.posX + this.attributes[13];
                    Game.slotTimers[Game.colCount] = battle.posY + this.attributes[14];
                }
                break;
            case 3:
                if (contains) {
                    this.playEffect();
                    this.playSecondaryEffect();
                }
                break;
            case 6:
                if (contains) { this.playSecondaryEffect(); }
                break;
        }
    }

    private void playEffect() { Game.setBounds(true, this.bounds, this.attributes[12]); }

    private void playSecondaryEffect() { applyArea(true, this.bounds, this.attributes[12]); }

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
                    this.offsetBounds(this.altBounds);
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
            this.offsetBounds(this.altBounds);
            // bounds now aliases altBounds, so any later write to one changes the other.
            this.bounds = this.altBounds;
            return this.bounds;
        }
        // Layer argument 0 fills bounds, 1 prevBounds and -1 altBounds; collisionCount >= 0
        // selects the layered lookup.
        if (this.sprite != null) {
            if (this.collisionCount >= 0) {
                this.sprite.getLayerBounds(this.bounds, this.state2, this.frame, 0, this.flags);
            } else if (this.state2 >= 0) {
                this.sprite.map.getBounds(this.bounds, this.state2, this.flags);
            } else if (this.frame >= 0) {
                this.sprite.getBounds(this.bounds, this.frame, 0, this.flags);
            }
            if (this.collisionCount >= 0) {
                this.sprite.getLayerBounds(this.prevBounds, this.state2, this.frame, 1, this.flags);
            } else {
                this.sprite.getBounds(this.prevBounds, this.state2, 1, this.flags);
            }
            if (this.collisionCount >= 0) {
                this.sprite.getLayerBounds(this.altBounds, this.state2, this.frame, -1, this.flags);
            } else {
                this.sprite.getBounds(this.altBounds, this.state2, -1, this.flags);
            }
        }
        switch (this.state) {
            case 81:
                // Relies on children already allocated; altBounds is shifted by the target offset,
                // then grown to include children[0]'s position.
                if (this.action == 0 && this.attributes[8] != 0) {
                    if (this.target == null) { this.target = Game.findEntity(this.attributes[7]); }
                    if (this.target != null) {
                        this.altBounds[0] += this.target.posX - this.posX;
                        this.altBounds[1] += this.target.posY - this.posY;
                        this.altBounds[2] += this.target.posX - this.posX;
                        this.altBounds[3] += this.target.posY - this.posY;
                    }
                }
                if (this.children[0] == null) { this.children[0] = Game.findEntity(this.attributes[9]); }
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
        if (this.isActive() && this.activeTicks > 0 && !this.isInTransition())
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
        for (int t = -1; t <= 1; t++) { Game.getTile(this.posX / 14, this.posY / 14 + t); }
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
     * cameraOut, so callers must not keep either across calls.
     */
    private int[] offsetBounds(int[] a) {
        if (this.path == null) {
            return defaultBounds;
        }
        if (a == null) {
            a = cameraOut;
        }
        // animId -1 returns the array untouched, without the position added.
        if (this.path.animId == -1) {
            return a;
        }
        this.path.controller.getFrameBounds(a, this.path.animId, this.path.frameIndex, this.path.flags);
        a[0] += this.posX;
        a[1] += this.posY;
        a[2] += this.posX;
        a[3] += this.posY;
        return a;
    }

    private void toScreenBounds(int[] bounds) {
        if (!this.isGrounded()) { return; }
        Effect effect = this.path;
        int flipX = 1;
        switch (action) {
            default:
                break;
            case 1078:
                effect = animations[2];
                flipX = 0;
                break;
        }
        if (effect.animId >= 0 && effect.frameIndex >= 0) {
            effect.controller.getFrameRect(effect.animId, effect.frameIndex, flipX, bounds, effect.flags, true);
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
        int dx = Math.abs(posX - (Game.cameraX + DisplayConstants.slotC)) / cellWidth;
        int dy = Math.abs(posY - (Game.cameraY + DisplayConstants.slotD)) / cellHeight;
        this.health = dx + dy;
    }

    public final boolean isInView() {
        if (Game.inRender) { return true; }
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
        // Actors more than jumpPower cells away are out of view unless their state is listed
        // above.
        if (this.health > jumpPower && !nonsensitive) { return false; }

        if (this.state == 7) {
            if (this.bounds == null) { return true; }
            return overlaps((this.target != null) ? this.target.bounds : Game.battleHandler.bounds, this.bounds);
        }
        boolean intersects;
        // A listed state found on screen resets its distance so the next check passes at once.
        if ((intersects = overlaps(Game.cameraRect, this.altBounds)) && nonsensitive) { this.health = 0; }
        return intersects;
    }

    private void updateAnimation() {
        boolean child = false;
        short target;
        if ((target = this.attributes[7]) != -1) {
            if (this.children[0] == null) { this.children[0] = Game.findEntity(target); }
            if (this.children[0] != null) { child = this.children[0].state2 == this.attributes[8]; }
        }
        if (this.isInView()) {
            // goToScreen(-1) fires only the first time the actor comes into view.
            if (!this.enabledFlags[0]) { Game.goToScreen(-1); }
            this.enabledFlags[0] = true;
        }
        // state2 0-3 and 4-7 are parallel sets; (state2 / 4 << 2) + n keeps the set and picks
        // phase n, e.g. 5 -> 4 + 3 = 7. The cycle runs 0 -> 1 -> 3 -> 2 -> 0; 8 ends in 10, which
        // has no exit.
        switch (this.state2) {
            case 0:
            case 4:
                if (!child && this.children[0] != null) {
                    this.setState((this.state2 / 4 << 2) + 1);
                    return;
                }
                // Collision only acts with no linked child and no timer (attributes[9] == -1); set
                // 0 goes to 8, set 4 to 5.
                if (this.checkCollisions() && this.children[0] == null && this.attributes[9] == -1) {
                    if (this.state2 == 0) {
                        Game.goToScreen(-1);
                        this.setState(8);
                    } else { this.setState(5); }
                    return;
                }
                if (this.attributes[9] != -1) {
                    // cooldown2 grows by effectParam each call and restarts at 0 once it exceeds
                    // the limit.
                    if (this.cooldown2 > this.attributes[9]) {
                        this.cooldown2 = 0;
                        this.setState((this.state2 / 4 << 2) + 1);
                    }
                    this.cooldown2 += Game.effectParam;
                    return;
                }
                break;
            case 1:
            case 5:
                this.checkCollisions();
                if (this.finishFrame()) {
                    this.setState((this.state2 / 4 << 2) + 3);
                    return;
                }
                break;
            case 2:
            case 6:
                if (this.finishFrame()) { this.setState(this.state2 / 4 << 2); }
                break;
            case 3:
            case 7:
                if (child && this.children[0] != null) {
                    this.setState((this.state2 / 4 << 2) + 2);
                    return;
                }
                if (this.attributes[10] != -1) {
                    if (this.cooldown2 > this.attributes[10]) {
                        this.cooldown2 = 0;
                        this.setState((this.state2 / 4 << 2) + 2);
                    }
                    this.cooldown2 += Game.effectParam;
                    return;
                }
                break;
            case 8:
                if (this.finishFrame()) { this.setState(10); }
                break;
            case 10:
                break;
        }
    }

    private boolean checkCollisions() {
        // Bounds are recomputed first so prevBounds, layer 1, matches the current frame.
        this.computeBounds();
        boolean collides = false;
        Actor battle = Game.battleHandler;
        if (overlaps(this.prevBounds, battle.bounds)) {
            battle.onEvent(4, 0, 0, this);
            collides = true;
        }
        Actor[] drawOrder = Game.drawOrder;
        int count = Game.drawCount;
        for (int index = 0; index < count; index++) {
            if (drawOrder[index] == null) { continue; }
            Actor other = drawOrder[index];
            int[] ownBounds = this.prevBounds;
            int[] otherBounds = other.bounds;
        }
        return collides;
    }

    private void setKind(int actionIndex) {
        this.startTick = Game.frameCount;
        this.action = actionIndex;
    }

    /**
     * A changeState of -1 keeps the current state.
     */
    private void setKindAndFrame(int actionIndex, int changeState) {
        this.action = actionIndex;
        if (changeState != -1) { this.setState(changeState); }
    }

    private boolean isClear() {
        return (this.animIndex == -1 || this.getFrameValue(4) == -1);
    }

    private int getFrameValue(int frameIndex) {
        int profile = this.animIndex;
        int index = frameIndex;
        // A negative animIndex yields -1, which isClear treats as clear.
        if (profile < 0) { return -1; }
        return this.frameTable[profile][index];
    }
}
