import javax.microedition.lcdui.Graphics;

// Any moving sprite in the level: enemies, the player, platforms and special tiles.
// One big class with a state machine whose behaviour depends on the sprite type.
//
// Positions are stored twice:
//   fixedX / fixedY - fixed-point position with 8 fraction bits (used for physics)
//   posX / posY     - integer position (= fixedX >> 8)
public final class Actor implements TileLookup, DisplayConstants {
   public int fixedX;          // world X in fixed point (8 fraction bits)
   public int fixedY;          // world Y in fixed point (8 fraction bits)
   public int flags;
   public int waypoint = -1;
   public int variant;
   private int[] bounds;       // collision box: left, top, right, bottom
   private int[] altBounds;    // secondary box: left, top, right, bottom
   private boolean enabled;
   public TileRenderer sprite;
   public Actor parent;
   public Actor target;        // actor looked up through attributes[7]; next node when following a path
   public int velX;            // horizontal velocity in fixed point per frame
   public int velY;            // vertical velocity in fixed point per frame
   public int accelX;          // horizontal acceleration
   public int accelY;          // vertical acceleration
   public int posX;            // integer world X (fixedX >> 8)
   public int posY;            // integer world Y (fixedY >> 8)
   public short[] attributes = null;
   private Actor[] children = null;
   private int[] timers2 = null;
   private long[] timers = null;
   private static boolean grabDisabled;
   public static Graphics graphics;
   private static int lastY;   // player Y when leaving the lift
   private static int[] bufferIds;
   private static int[] colorTable;
   static int[] cameraOut;
   int action = -1;            // current action id
   private int pendingAction = -1;
   int actionParam = -1;       // previous action id
   private int startTick;      // GameCanvas.frameCount when the current action started
   private short[][] frameTable;
   private int animIndex = -1; // index in frameTable matching action; -1 = none
   private static int[] limits;
   private static Actor focusSprite;
   private static int reserve;
   private static short[] baseParams;
   static int level;
   static int subLevel;
   private static Actor leader;
   private static int lastPick;
   static boolean canMove;
   private static int damageDealt;
   private static int pressedKeys;
   private static int attackTimer;
   private Actor interactor = null;
   static int levelCount;
   public int state = -1;      // sprite type
   private int subState = 0;
   public int health;
   private int elapsed;
   private int cooldownTick;   // GameCanvas.frameCount when waiting at a path node started; 0 = not waiting
   public int liftSpeed;
   Effect path = null;
   private int heading = 0;    // 0 or 180 degrees
   private int aimAngle = 0;
   Actor partner = null;
   private static Actor soundOwner;
   private static boolean alive;

   final void setAction(int actionId) {
      pendingAction = -1;
      int next = actionId;
      Actor self = this;
      // actionParam records the previous action only on a real change. Setting the same action
      // again still restarts it: startTick is reset and the hooks rerun.
      if (this.action != next) {
         self.runHook(4);
         self.actionParam = self.action;  // actionParam = previous action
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
         // Linear search: find index i in frameTable where [i][0] == act; default -1
         if (self.frameTable != null) {
            for (i = 0; i < self1.frameTable.length; i++) {
               if (self1.frameTable[i][0] == act) {
                  break label132;
               }
            }
         }

         i = -1;
      }

      self.animIndex = i;  // -1 if action not found in frameTable
      if (self.animIndex != -1) {
         int v;
         // -32768 marks "no value". In that case aimAngle keeps whatever it held before.
         if ((v = self.getFrameValue(3)) != -32768) {
            self.aimAngle = v << 8;
         }
      } else {
         self.aimAngle = 0;
      }

      // Set between hooks 0 and 1, so the start hook already sees the new start tick.
      self.startTick = GameCanvas.frameCount;
      self.runHook(1);
      if (animIndex != -1) {
         int direction = isReversed() ? -1 : 1;
         int delta = getFrameValue(1);
         // 16384 marks "no move" for the frame entry.
         if (delta != 16384) {
            applyMove(delta, direction, true);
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
               heading = isFacingLeft() ? 180 : 0;
            }
            // Gravity and zero horizontal acceleration are the defaults. The cases below only
            // override them.
            accelY = 1152;
            accelX = 0;
            elapsed = 0;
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
               stopMoving();
               break;
            case 1049:
               // Falls through to startWalk with gravity off.
               accelY = 0;
            case 1:
            case 2:
            case 1026:
            case 1030:
            case 1034:
            case 1035:
               startWalk();
               break;
            case 3:
               stopMoving();
               heading = GameCanvas.normalizeAngle(heading + 180);
               break;
            case 8:
               stopMoving();
               break;
            case 10:
               parent = null;
               accelY = 0;
               stopMoving();
               GameCanvas.setSound(23);
               GameCanvas.updateSound();
               break;
            case 1003:
            case 1005:
            case 1052:
               velX = GameCanvas.rotateX(0, heading, aimAngle) * 38 / 100;
               if (action == 1003) {
                  velX = 0;
               }
               velY = -aimAngle;
               break;
            case 1009:
               stopMoving();
               break;
            case 1038:
            case 1042:
               accelY = 0;
               velX = 0;
               velY = -aimAngle;
               break;
            case 1039:
            case 1040:
               stopMoving();
               accelY = 0;
               break;
            case 1041:
               velY = aimAngle;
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
               stopMoving();
               accelY = 0;
               break;
            case 1059:
            case 1094:
            case 1096:
               stopMoving();
               break;
            case 1060:
               velX = 0;
               break;
            case 1062:
            case 1063:
            case 1066:
               // Falls through so these actions also start walking, like 1065.
               subState = 0;
            case 1065:
               startWalk();
               break;
            case 1095:
               // 5632 is 22 pixels per frame.
               velX = isFacingLeft() ? -5632 : 5632;
               break;
            case 1110:
               if (isFacingLeft()) {
                  // Moves opposite to facing at 10 pixels per frame (2560).
                  velX = 2560;
               } else {
                  velX = -2560;
               }
               velY = 0;
               break;
            case 1112:
               stopMoving();
               if (partner != null) {
                  faceTowards(partner);
                  // Places this actor 32 pixels (8192) from the partner, on the side it was
                  // already on.
                  if (partner.fixedX > fixedX) {
                     setPosition(partner.fixedX - 8192, fixedY);
                     break;
                  }
                  setPosition(partner.fixedX + 8192, fixedY);
               }
               break;
            default:
               break;
            }

            // Sound for the new action
            short sound = -1;
            if (!hasSpecialSound()) {
               short[][] table = ActionSounds.table;
               short[] entry = null;
               // The first entry for the action wins. Without an entry the sound is -1.
               for (int idx = 0; idx < table.length; idx++) {
                  if (table[idx][0] == action) {
                     entry = table[idx];
                     break;
                  }
               }
               sound = entry == null ? (short) -1 : entry[1];
               if (action == 1034 && actionParam == 1025) {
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
               postEvent(210980);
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
               if (target != null && target.isTriggered() && !target.isLocked()) {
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
               if (actionParam == 1044) {
                  setTimer(145);
               }
               return;
            case 1026:
               return;
            case 1064: {
               // Pick a new random choice that differs from the previous one
               int previous = lastPick;
               // Loops until the pick differs from the previous one. Pick 1 is refused by
               // resetting it to the previous value when the interactor's attributes[24] is 1 or
               // 2. lastPick is shared by all actors.
               do {
                  if ((lastPick = GameCanvas.randomInt(0, 4)) == 1 && interactor != null
                        && (interactor.attributes[24] == 1 || interactor.attributes[24] == 2)) {
                     lastPick = previous;
                  }
               } while (previous == lastPick);
               applyChoice();
               return;
            }
            case 1065:
               applyChoice();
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

   private void setPosition2(int newFixedX, int newFixedY) {
      // Write both fixed-point fixedX/Y and the derived integer posX/posY
      this.fixedX = newFixedX;
      this.fixedY = newFixedY;
      // Arithmetic shift rounds down, so fixedX = -1 gives posX = -1, not 0.
      this.posX = this.fixedX >> 8;
      this.posY = this.fixedY >> 8;
   }

   private void applyAutoTarget(int tx, int kBox) {
      // Snaps the player against this actor's box.
      // Bits of tx choose the edge of this box:
      //   0x02 = left edge, 0x08 = right edge, 0x04 = horizontal center
      //   0x10 = top edge, 0x40 = bottom edge, 0x20 = vertical center
      // Bits of kBox choose which edge of the player's box is aligned (0x02/0x08, 0x10/0x40).
      Actor aggro = GameCanvas.battleHandler;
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

   private boolean hasLinkedTarget() {
      // True when the target's own target exists and is active (timers2[0] == 1)
      Actor lh;
      // target must be non-null, and the node after it must have timers2 allocated.
      if ((lh = this.target.target) != null && lh.timers2[0] == 1) {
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
         int currentSpeed = GameCanvas.sqrt(GameCanvas.mul(velX, velX) + GameCanvas.mul(velY, velY));
         if ((speed = currentSpeed + stepBonus) > target.attributes[9] << 8) {
            speed = target.attributes[9] << 8;
         }
      } else if (target.attributes[9] < 256) {
         speed = target.attributes[9] << 8;
      } else {
         speed = (target.attributes[9] << 8) / 1000;
      }

      Actor next;
      // Only a next node marked active (timers2[0] == 1, set by initLinks) is travelled to.
      // Otherwise the actor heads for the current target.
      if ((next = target.target) != null && next.timers2[0] == 1) {
         // The tolerance is half the speed, so one frame's step cannot jump past the node without
         // it counting as reached.
         if (moveToward(next.fixedX, next.fixedY, speed, speed >> 1, moveX, true)) {
            if (next.attributes[8] > 0) {
               // Wait at the node before moving on
               if (next.cooldownTick == 0) {
                  next.cooldownTick = GameCanvas.frameCount;
                  if (attributes[9] == 1 && soundOwner == this) {
                     GameCanvas.playSound(5);
                  }
               } else if (GameCanvas.frameCount - next.cooldownTick >= next.attributes[8] * 12 / 1000) {
                  next.cooldownTick = 0;
                  target = next;
               }
            } else if (next.attributes[12] == 24) {
               Actor linked;
               if ((linked = GameCanvas.findActor(next.attributes[11])) == null) {
                  target = next;
               }
               if (linked != null && linked.health <= 0) {
                  target = next;
               }
            } else {
               target = next;
            }
            // The caller is told a node was reached only when the chain ends here, the next node
            // is inactive, or skipChain asks to stop at every node.
            if (skipChain || target.target == null || target.target.timers2[0] != 1) {
               return true;
            }
         }
         return false;
      }

      if (velY == 0 && velX == 0) {
         boolean atNext = next != null && (posX == next.posX || !moveX) && posY == next.posY;
         boolean waited = atNext && next != null && next.cooldownTick != 0
               && GameCanvas.frameCount - next.cooldownTick >= next.attributes[8] * 12 / 1000;
         if (next != null && waited && next.attributes[8] > 0 && atNext) {
            if (next.cooldownTick == 0) {
               next.cooldownTick = GameCanvas.frameCount;
            } else if (waited) {
               next.cooldownTick = 0;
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
         velX = GameCanvas.div(GameCanvas.mul(speed, dx), dist);
      }
      if (dy != 0) {
         velY = GameCanvas.div(GameCanvas.mul(speed, dy), dist);
      }
      return false;
   }

   final void initLinks() {
      // children and timers2 must be allocated before this call. The attributes[15] link is used
      // only when attributes[7] finds nothing.
      target = children[1] = GameCanvas.findActor(attributes[7]);
      if (target == null) {
         target = children[2] = GameCanvas.findActor(attributes[15]);
      }
      children[0] = GameCanvas.findActor(attributes[11]);
      // Marks this node active. The path and lift code only follow nodes whose timers2[0] is 1.
      timers2[0] = 1;
   }

   // Lift that the player grabs and rides
   private void updateLift() {
      int[] grab = new int[2];
      Actor player = GameCanvas.battleHandler;
      // timers2[0] counts frames within the current phase. Each setPhase call below resets it to
      // 0.
      timers2[0]++;
      switch (action) {
      case 0:
         target = GameCanvas.findActor(attributes[7]);
         break;
      case 1: {
         SpriteSheet sheet;
         int frame = (sheet = player.sprite.sheet).frameIndex(Math.max(0, player.path.animId), player.path.frame);
         int[] rect = new int[4];
         sheet.getRect(frame, 0, rect, player.isFacingLeft() ? 1 : 0);
         rect[0] += player.posX;
         rect[1] += player.posY;
         rect[2] = rect[0] + 30;
         rect[3] = rect[1] + 40;
         // Animations 46 to 49 are the grab and ride animations started here, so a player already
         // holding on cannot grab again.
         if (!grabDisabled && overlaps(bounds, rect) && hasLinkedTarget() && player.path.animId != 46
               && player.path.animId != 47 && player.path.animId != 48 && player.path.animId != 49) {
            triggerEvent(133156);
            player.setAction(1007);
            player.applyMove(46, 1, true);
            player.getGrabPoint(grab);
            // The player's grab point is lined up with the target's X. The shift applies to the
            // whole sum, and posY is kept.
            player.setPosition(target.posX - grab[0] + player.posX << 8, player.posY << 8);
            clearKeys();
         }
         if (overlaps(bounds, GameCanvas.battleHandler.altBounds) && (player.path.animId == 46 || player.path.animId == 47)
               && player.path.isFinished()) {
            player.applyMove(48, -1, true);
            setPhase(2);
            timers2[0] = 0;
            // Ride speed comes from the target's attributes[9] in fixed point. It is stored in
            // liftSpeed so phase 2 can keep driving the player with it.
            liftSpeed = this.velY = target.attributes[9] << 8;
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
         if (target.target != null) {
            target = target.target;
         }
         int stopY = target.posY;
         if ((pressedKeys & 0x20) != 0) {
            player.heading = 180;
            player.setAction(1005);
            break;
         }
         if ((pressedKeys & 4) != 0) {
            player.heading = 0;
            player.setAction(1005);
            break;
         }
         // The ride ends once the grab point, or posY if there is none, reaches the target's Y.
         if (playerY >= stopY) {
            setPhase(3);
            timers2[0] = 0;
            clearKeys();
            return;
         }
         player.velY = liftSpeed;
         return;
      }
      case 3: {
         if (player.path.animId != 48 && player.path.animId != 49) {
            break;
         }
         short waitTicks = target.attributes[14];
         if ((pressedKeys & 0x20) != 0) {
            player.heading = 180;
            player.setAction(1005);
            break;
         }
         if ((pressedKeys & 4) != 0) {
            player.heading = 0;
            player.setAction(1005);
            break;
         }
         // The player hangs for attributes[14] frames, then is released with gravity restored.
         // lastY records where this happened.
         if (timers2[0] > waitTicks) {
            setPhase(5);
            timers2[0] = 0;
            if (player.action == 1007) {
               player.applyMove(10, -1, true);
               player.accelY = 1152;
            }
            lastY = player.posY;
            break;
         }
         return;
      }
      case 4:
         // Riding resumes after 3 frames only while a further node exists.
         if (timers2[0] > 3 && target != null && target.target != null) {
            setPhase(2);
            timers2[0] = 0;
            return;
         }
         return;
      default:
         return;
      }
      // Every break out of the switch lands here, so dropping off or finishing a ride returns the
      // lift to phase 1.
      setPhase(1);
   }

   private void updatePlatform() {
      if (target == null && attributes[7] != 0) {
         target = GameCanvas.findActor(attributes[7]);
         if (attributes[8] != 0) {
            // When attributes[8] is set, the platform starts at the target's Y while keeping its
            // own X.
            setPosition(posX << 8, target.posY << 8);
         }
      }
      // Kind 12 follows its path every frame. Other kinds cycle 0 → 3 → 2 → 1 → 0, moving whenever
      // the target's waypoint matches or stops matching its attributes[7].
      if (typeOf(attributes) == 12) {
         flags |= 0x2400;
         if (target != null) {
            followPath(false, false);
         } else {
            velY = 0;
            velX = 0;
         }
      } else {
         // The first state depends on the starting waypoint: 8 for kind 0, 0 for kind 18.
         if (action == -1) {
            if (typeOf(attributes) == 0) {
               action = waypoint == 8 ? 0 : 2;
            } else if (typeOf(attributes) == 18) {
               action = waypoint == 0 ? 0 : 2;
            }
         }
         switch (action) {
         case 0:
            // While in state 0, touching the player crushes it, and the state check is skipped for
            // that frame.
            if (overlaps(bounds, GameCanvas.battleHandler.bounds)) {
               GameCanvas.battleHandler.onCrushed();
               break;
            }
            if (target != null && target.waypoint != target.attributes[7]) {
               if (typeOf(attributes) == 0) {
                  changeState(3, 15);
                  break;
               }
               if (typeOf(attributes) == 18) {
                  changeState(3, 1);
               }
            }
            break;
         case 1:
            if (hasArrived()) {
               if (typeOf(attributes) == 0) {
                  changeState(0, 8);
                  break;
               }
               if (typeOf(attributes) == 18) {
                  changeState(0, 0);
               }
            }
            break;
         case 2:
            if (target != null && target.waypoint == target.attributes[7]) {
               if (typeOf(attributes) == 0) {
                  changeState(1, 16);
                  break;
               }
               if (typeOf(attributes) == 18) {
                  changeState(1, 2);
               }
            }
            break;
         case 3:
            if (hasArrived()) {
               if (typeOf(attributes) == 0) {
                  changeState(2, 16);
                  break;
               }
               if (typeOf(attributes) == 18) {
                  changeState(2, 2);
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
      updateMovement(true, true);
   }

   // Narrows the shared limits: [0] only grows, [2] and [3] only shrink; non-positive values are ignored
   private static void shrinkLimits(int minX, int maxX, int maxY) {
      if (minX > 0 && minX > limits[0]) {
         limits[0] = minX;
      }
      if (maxX > 0 && maxX < limits[2]) {
         limits[2] = maxX;
      }
      if (maxY > 0 && maxY < limits[3]) {
         limits[3] = maxY;
      }
   }
}
