/**
 * Positions given to setPosition and held in fixedX are 8.8 fixed point (pixels << 8); posX, posY
 * and the bounds arrays are whole pixels, with bounds as left, top, right, bottom and y growing
 * downward.
 */
public final class Actor implements TileLookup, DisplayConstants {
    public int fixedX;
    public int fixedY;
    public int flags;
    public int state = -1;
    public int frame;
    private int[] bounds;
    private int[] wideBounds;
    private int[] hitBounds;
    private boolean animDone;
    public TileRenderer sprite;
    public Actor target;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int layer;
    public short[] attributes = null;
    private int[] motionParams = null;
    private long[] timestamps = null;
    private static boolean actionHeld;
    static boolean frozen;
    public static boolean hudFlag;
    private static int[] lookupTable;
    public static short[][] animTables;
    private boolean occupied = false;
    static int globalCounter;
    int action = -1;
    private static Actor hangPlatform;
    public static int mashCount;
    public static int comboId;
    public static int comboStep;
    private static int[][] comboSteps;
    private static Actor comboTarget;
    private static int[][] grabSteps;
    private static int[][] throwSteps;
    public static int grabOffsetX;
    public static int grabOffsetY;
    private static long comboStepTime;
    public static int lastDropperId;
    private static short[] defaultDrops;
    static int ammo;
    static int maxAmmo;
    private static int comboState;
    public boolean facingLeft = false;
    public int id = -1;
    public int kind = -1;
    public int group;
    private int dropType = 0;
    public int health;
    public int maxHealth = 100;
    public boolean removed = false;
    private int carryTimer;
    private Actor platform;
    public static Actor spawned;
    private static Actor currentPlatform;
    public static Actor cameraTarget;

    // Lets the player stand on, climb onto, hang from or be pushed by this actor.
    private void handlePlatform(boolean allowClimb, boolean allowPush) {
        int count = 0;
        boolean canPush = allowPush;
        boolean canStep = true;
        boolean canClimb = allowClimb;
        boolean canStand = true;
        Actor self = this;
        Actor player = Game.player;
        // While the player still overlaps another platform it rides, this actor cannot become its
        // stand, climb or step target; only pushing stays possible.
        if (player.platform != null && player.platform != self && overlaps(player.bounds, player.platform.bounds)) {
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
            if (!self.occupied && hangPlatform == null) {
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
                    if (canClimb && (player.velX != 0 || isRunning(player)) && overlaps(zone, self.bounds) && self.bounds[1] >= zone[1] && self.bounds[1] <= zone[3]
                            && (!player.isMirrored() && player.posX < self.bounds[0] || player.isMirrored() && player.posX > self.bounds[2])) {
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
                    if (overlaps(zone, self.bounds) && self.bounds[1] <= zone[1] && canStep && player.velX != 0 && (player.action == 1 || isRunning(player))
                            && (!player.isMirrored() && player.posX < self.bounds[0] || player.isMirrored() && player.posX > self.bounds[2])) {
                        stepping = 1;
                    }
                    // Pushing is the fallback only when no stand, climb or step matched.
                    if (stepping == 0) {
                        pushing = canPush;
                    }
                }
                if (standing != 0) {
                    self.occupied = true;
                    player.platform = self;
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
                    self.occupied = true;
                    player.platform = self;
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
                        if (!fitsOn(self, 34, player.isMirrored() ? 24 : 18)) {
                            currentPlatform = Game.player.platform;
                            return;
                        }
                        player.velY = 0;
                        player.velX = 0;
                        player.setAction(1024);
                    }
                    if (player.isMirrored()) {
                        self.setHalfWidths(24, 18);
                    } else {
                        self.setHalfWidths(18, 24);
                    }
                    clearInput();
                } else if (stepping != 0) {
                    // (edge ± 7) << 8 and (top + 1) << 8 convert to fixed point; the 7 px inset
                    // matches the widening of the step zone.
                    player.setPosition((player.isMirrored() ? self.bounds[2] - 7 : self.bounds[0] + 7) << 8, self.bounds[1] + 1 << 8);
                    player.velY = 0;
                    player.velX = 0;
                    player.setAction(1024);
                    currentPlatform = self;
                    hangPlatform = self;
                    player.platform = self;
                    self.occupied = true;
                } else if (pushing) {
                    // The centre before resolveOverlap shows which way the player was moved, so
                    // the camera is clamped at the matching edge.
                    int centerBefore = player.bounds[0] + player.bounds[2] >> 1;
                    if (!isScripted() && player.state == 11 && self.velY == 0 && (player.posX > self.bounds[0] || player.isMirrored()) && player.posX >= self.bounds[2]) {
                        player.isMirrored();
                    }
                    self.resolveOverlap();
                    if (player == Game.player) {
                        if (player.bounds[0] + player.bounds[2] >> 1 > centerBefore) {
                            clampCamera(self.bounds[2], -1, -1);
                        }
                        if (player.bounds[0] + player.bounds[2] >> 1 < centerBefore) {
                            clampCamera(-1, self.bounds[0], -1);
                        }
                    }
                }
            } else if (hangPlatform == self) {
                // Holding action releases the hang; moving sideways at that moment also resolves
                // the overlap.
                if (actionHeld) {
                    hangPlatform = null;
                    if (player.velX != 0) {
                        int index = 0;
                        Object none = null;
                        self.resolveOverlap();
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
                            if (player.isMirrored()) {
                                self.setHalfWidths(24, 18);
                            } else {
                                self.setHalfWidths(18, 24);
                            }
                            clearInput();
                            self.occupied = true;
                            player.platform = self;
                        }
                        // While hanging the player's horizontal speed is copied, not added.
                        player.velX = self.velX;
                        if (player == Game.player) {
                            // Comparing left + right sums compares centres without halving.
                            if (player.bounds[0] + player.bounds[2] < self.bounds[0] + self.bounds[2]) {
                                clampCamera(-1, self.bounds[0], -1);
                            } else {
                                clampCamera(self.bounds[2], -1, -1);
                            }
                        }
                    } else {
                        hangPlatform = null;
                    }
                }
            } else if (self.occupied && hangPlatform == null) {
                if (canStand && overlaps(player.bounds, self.bounds)) {
                    if (player.platform == null) {
                        player.platform = self;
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
                    if (player == Game.player) {
                        clampCamera(-1, -1, player.posY);
                    }
                } else {
                    self.occupied = false;
                    // The player is detached only if this actor is the one it rides.
                    if (player.platform == self) {
                        if (isScripted() && player == Game.player) {
                            Actor current = Game.player;
                            Game.player.accelY = 0;
                            current.velY = 0;
                        }
                        if (player == Game.player) {
                            Actor previous = player.platform;
                        }
                        player.platform = null;
                    }
                }
            }
        } else if (self.occupied && (!player.isMirrored() && player.posX < self.posX || player.isMirrored() && player.posX > self.posX)) {
            player.velX += self.velX;
            player.velY = self.velY;
            player.posY = self.bounds[1] + 1;
        }
        // currentPlatform mirrors the player's platform after every call.
        currentPlatform = Game.player.platform;
    }

    // Updates every kind 82 actor linked to this one with whether its state matches.
    final void syncSwitches() {
        // Only states 0 and 2 propagate; kind 82 actors whose attributes[11] equals this id get
        // motionParams[0] = 1 when this state equals their attributes[12], else 0.
        switch (this.state) {
            case 0:
            case 2:
                {
                    int current = this.state;
                    Actor[] actors = Game.actors;
                    int count = Game.actorCount;
                    for (int index = 0; index < count; index++) {
                        Actor other;
                        if ((other = actors[index]) != null && other.kind == 82 && other.attributes[11] == id) {
                            other.motionParams[0] = this.state == other.attributes[12] ? 1 : 0;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void setStateSynced(int newState) {
        // The sound plays only when entering state 1; syncing runs after setState so it reads the
        // new state.
        if (newState == 1) {
            Game.playSound(26);
        }
        setState(newState);
        syncSwitches();
    }

    private boolean checkGrabbedBy(Actor grabber) {
        if (grabber == null) {
            return false;
        }
        Actor other = grabber;
        Actor self = this;
        boolean hit;
        // The test box depends on the grabber's kind: kind 21 rewrites its wideBounds to ±22 px
        // around its fixed-point x before testing.
        switch (other.kind) {
            case 0:
                if (other.ignoresGrab(self)) {
                    hit = false;
                    break;
                }
                hit = Game.intersects(other.bounds, self.bounds);
                break;
            case 21:
                other.wideBounds[0] = (other.fixedX >> 8) - 22;
                other.wideBounds[2] = (other.fixedX >> 8) + 22;
                hit = Game.intersects(other.wideBounds, self.bounds);
                break;
            default:
                if (other.hasAttackBox() && other.hitBounds != null) {
                    hit = Game.intersects(other.hitBounds, self.bounds);
                    break;
                }
                hit = Game.intersects(other.bounds, self.bounds);
                break;
        }
        if (hit) {
            // States 0, 2, 8 and 10 count as grabbed on contact with no input.
            switch (state) {
                case 0:
                case 2:
                case 8:
                case 10:
                    return true;
                default:
                    // In states 4 and 6 a kind 0 grabber on the wrong side or facing the wrong way
                    // stops this actor's motion and fails.
                    if (state == 6 && grabber.kind == 0 && (grabber.bounds[0] - 5 > posX || grabber.facingLeft)) {
                        stopMotion();
                        return false;
                    }
                    if (state == 4 && grabber.kind == 0 && (grabber.bounds[2] + 5 < posX || !grabber.facingLeft)) {
                        stopMotion();
                        return false;
                    }
                    if (!actionHeld) {
                        stopMotion();
                        return false;
                    }
                    if (Game.isKeyDown(65568)) {
                        boolean grabbed = false;
                        // Only states 4 and 6 can succeed here; the grabber is moved to this x and
                        // turned to face it.
                        if (state == 4 && actionHeld) {
                            grabber.facingLeft = true;
                            grabber.posX = posX;
                            grabbed = true;
                            clearInput();
                        } else if (state == 6 && actionHeld) {
                            grabber.facingLeft = false;
                            grabber.posX = posX;
                            grabbed = true;
                            clearInput();
                        }
                        if (grabbed) {
                            stopMotion();
                            grabber.target = this;
                            Game.grabStarted();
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
        if (Game.isKeyDown(key)) {
            mashCount += amount;
        } else {
            mashCount--;
        }
        if (mashCount < 0) {
            mashCount = 0;
        }
        if (mashCount > 40) {
            mashCount = 40;
        }
        if (mashCount >= 40) {
            return true;
        }
        return false;
    }

    private static boolean canStartCombo(int sequence, Actor victim) {
        Actor player = Game.player;
        switch (sequence) {
            case 7:
                // Sequence 7 is refused while any grabbable actor in the list sharing
                // attributes[9] still has health above zero.
                for (int index = 0; index < Game.actorCount; index++) {
                    if (Game.actors[index] != null && isGrabbable(Game.actors[index]) && Game.actors[index].attributes[9] == victim.attributes[9] && Game.actors[index].health > 0) {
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
        if (comboId != -1 && comboStep > 0) {
            return;
        }
        comboId = sequence;
        comboStep = 0;
        comboStepTime = Game.time;
        int current = comboId;
        int victimKind = victim.kind;
        int selected = current;
        comboSteps = null;
        switch (selected) {
            case 6:
                comboSteps = grabSteps;
                break;
            case 7:
                comboSteps = throwSteps;
                break;
            default:
                break;
        }
        if (comboId == 7) {
            // Sequence 7 unlinks defeated actors of the victim's group by clearing attributes[9]
            // and setting attributes[8] to -1.
            for (int index = 0; index < Game.actorCount; index++) {
                if (Game.actors[index] != null && Game.actors[index] != victim && isGrabbable(Game.actors[index]) && Game.actors[index].attributes[9] == victim.attributes[9]
                        && Game.actors[index].health <= 0) {
                    Game.actors[index].attributes[9] = 0;
                    Game.actors[index].attributes[8] = -1;
                }
            }
        }
        comboTarget = victim;
    }

    private static boolean isGrabbable(Actor other) {
        // Only kinds 100, 130 and 150 are grabbable.
        if (other.kind != 130 && other.kind != 150 && other.kind != 100) {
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
        // A timeout of zero or less never expires; elapsed time is measured in Game.time since the
        // last successful step.
        if ((timeout = step[2]) > 0L && Game.time - comboStepTime > timeout) {
            active = 0;
        }
        if (active == 0) {
            if ((stepFlags & 0x80) != 0) {
                comboTarget.attributes[8] = -1;
            }
            // Timeout states are read only when the step has more than 8 entries, and then both
            // [8] and [9] must exist.
            if (step.length > 8) {
                setState(step[8]);
                comboTarget.setState(step[9]);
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
        if (key == 65568) {
            effect = 28;
        } else if (key == 8) {
            effect = 3;
        } else if (key == 33024) {
            effect = 8;
        } else if (key == 2) {
            effect = 1;
        } else if (key == 16388) {
            effect = 2;
        } else if (key == 4112) {
            effect = 4;
        } else if (key == 8256) {
            effect = 6;
        }
        if (effect != -1) {
            if (effect == 8) {
                spawnEffect(effect, posX, posY + 10);
            } else {
                spawnEffect(effect, posX, posY);
            }
        }
        if ((stepFlags & 0x80000) != 0) {
            setControlLock(true, 2);
        }
        if (comboTarget.animDone && (stepFlags & 0x40) == 0) {
            comboTarget.frame = comboTarget.sprite.frameCount(comboTarget.state) - 1;
        }
        int success = 1;
        if ((stepFlags & 0x200) != 0 && !isGrounded()) {
            success = 0;
        }
        // Key 0 needs no input.
        if (key != 0 && !Game.isKeyDown(key)) {
            success = 0;
        }
        if ((stepFlags & 0x20) != 0 && !comboTarget.animDone) {
            success = 0;
        }
        if ((stepFlags & 0x100) != 0 && !actionHeld) {
            success = 0;
        }
        // Flag 2 forces success but is checked before 0x2000, which can still overrule it.
        if ((stepFlags & 2) != 0) {
            success = 1;
        }
        if ((stepFlags & 0x2000) != 0) {
            if (posX < comboTarget.posX) {
                success = !facingLeft && this.state == 15 ? 1 : 0;
            } else {
                success = facingLeft && this.state == 15 ? 1 : 0;
            }
        }
        if ((stepFlags & 0x40000) != 0) {
            holdInput(Integer.MAX_VALUE);
        }
        if (success != 0) {
            comboTarget.stopMotion();
            if (step[1] != -1) {
                // Flag 0x8000 changes this actor's action instead of the target's state.
                if ((stepFlags & 0x8000) != 0) {
                    setAction(step[1]);
                } else {
                    if ((stepFlags & 0x1000) != 0) {
                        Actor victim = comboTarget;
                        int nextState = step[1];
                        Actor held = victim;
                        if (victim.animDone) {
                            held.frame = held.sprite.frameCount(held.state) - 1;
                        }
                        held.computeBounds();
                        held.posX = held.bounds[0] + held.bounds[2] >> 1;
                        held.setState(nextState);
                    } else {
                        comboTarget.setState(step[1]);
                    }
                    // This stamp uses wall-clock milliseconds, not Game.time.
                    comboTarget.timestamps[0] = System.currentTimeMillis();
                    // Kind 164 keeps its position; others are placed 20 px ahead of themselves by
                    // their own facing and 20 px up.
                    if (comboTarget.kind != 164) {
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
            comboTarget.health -= step[5];
            sprite.setFrame(0);
            // Flag 0x8 stores the target's offset from attributes[15] and [16] and activates the
            // trigger named by attributes[9].
            if ((stepFlags & 8) != 0) {
                grabOffsetX = comboTarget.posX - comboTarget.attributes[15];
                grabOffsetY = comboTarget.posY - comboTarget.attributes[16];
                Game.activate(Game.findTrigger(comboTarget.attributes[9]), false, false);
            }
            if ((stepFlags & 0x10) != 0) {
                comboTarget.dropItems();
            }
            int nextTargetState = -1;
            if (step.length > 7) {
                nextTargetState = step[7];
            }
            if (nextTargetState == -1) {
                int victimKind = comboTarget.kind;
                int sequence = comboId;
                int position = comboStep;
                nextTargetState = -1;
            }
            if (nextTargetState != -1) {
                comboTarget.setState(nextTargetState);
            }
            if ((stepFlags & 0x800) != 0) {
                posX = comboTarget.posX;
                posY = comboTarget.posY;
            }
            // The step and its timer advance only on success; a failed step is retried on the next
            // call until it times out.
            comboStep++;
            comboStepTime = Game.time;
        }
    }

    private static void endCombo() {
        Actor player = Game.player;
        comboId = -1;
        comboStep = -1;
        player.sprite.setFrame(0);
        if (comboTarget != null && comboTarget.sprite != null) {
            comboTarget.sprite.setFrame(0);
        }
        setControlLock(false, 1);
        if (comboTarget != null) {
            comboTarget.stopMotion();
        }
        comboState = 0;
        comboTarget = null;
        grabOffsetY = 0;
        grabOffsetX = 0;
        // -1 marks no mashing in progress; mashButton clamps it back into 0..40 on its next call.
        mashCount = -1;
        player.restoreControl();
    }

    private void playHitSound() {
        switch (kind) {
            case 85:
            case 100:
            case 130:
            case 150:
                // For grabbable kinds only player action 1062 plays sound 19; kind 103 always
                // plays it.
                switch (Game.player.action) {
                    case 1062:
                        Game.playSound(19);
                        return;
                    case 1063:
                        return;
                    case 1065:
                        return;
                    default:
                        return;
                }
            case 103:
                Game.playSound(19);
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
        health = 0;
        // The same id drops only once in a row unless its sprite is Game.getSprite(39).
        if (lastDropperId != id || sprite == Game.getSprite(39)) {
            lastDropperId = id;
            Game.counters[0]++;
            Actor self = this;
            // Six shorts hold three (rolls, percent chance) pairs; attributes 17..22 replace the
            // defaults for every kind.
            short[] drops = new short[6];
            System.arraycopy(defaultDrops, 0, drops, 0, 6);
            switch (self.kind) {
                case 100:
                    System.arraycopy(self.attributes, 17, drops, 0, 6);
                    break;
                default:
                    System.arraycopy(self.attributes, 17, drops, 0, 6);
                    break;
            }
            Actor player = Game.player;
            for (int type = 0; type < 3; type++) {
                int rolls = drops[type << 1];
                if (type == 0) {
                    // Type 0 rolls are divided by 5 with truncation: 12 gives 2.
                    rolls /= 5;
                }
                for (int roll = 0; roll < rolls; roll++) {
                    short chance = drops[(type << 1) + 1];
                    if (Game.random(0, 100) < chance) {
                        int dropKind = type;
                        // A health drop at full health or an ammo drop at full ammo becomes type
                        // 0.
                        if (type == 1 && player.health == player.maxHealth || type == 2 && ammo == maxAmmo) {
                            dropKind = 0;
                        }
                        int x = self.posX;
                        int y = self.posY - 20;
                        int spawnX = x;
                        int itemType = dropKind;
                        spawned = spawn(106, 30, 1, 200);
                        int itemX = spawnX + Game.random(-11, 11);
                        int itemY = y + Game.random(-11, 11);
                        spawned.setPosition(itemX << 8, itemY << 8);
                        spawned.flags |= 0x10;
                        spawned.dropType = itemType;
                        int angle = Game.random(225, 315);
                        // 2560..5120 is 10.0 to 20.0 in the 8.8 scale of velX; angles 225..315
                        // launch the item in a 90 degree spread.
                        int speed = Game.random(2560, 5120);
                        spawned.velX = Game.projectX(0, angle, speed);
                        spawned.velY = Game.projectY(angle, speed);
                        spawned.motionParams = new int[4];
                        spawned.motionParams[0] = 20;
                        spawned.motionParams[1] = 44800;
                        spawned.motionParams[2] = 100;
                        spawned.motionParams[3] = 5;
                        spawned.startAction(1001);
                        Game.addActor(spawned);
                        // The static spawned slot is cleared once the item is added.
                        spawned = null;
                    }
                }
            }
        }
    }

    private boolean isGuardState() {
        // Only kind 100 in state 0 or 6 counts.
        switch (kind) {
            case 100:
                if (state != 6 && state != 0) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }
}
