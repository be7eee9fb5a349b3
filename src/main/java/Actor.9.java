import javax.microedition.lcdui.Graphics;

public final class Actor implements TileLookup, DisplayConstants {
   public int fixedX;
   public int fixedY;
   private int homeX;
   public int flags;
   public int state = -1;
   public int action2;
   private int homeY;
   private int[] bounds;
   private int[] prevBounds;
   private int[] hitBounds;
   private boolean actionPressed;
   public TileRenderer sprite;
   public int velX;
   public int velY;
   public int accelX;
   public int accelY;
   public int posX;
   public int posY;
   public int timer;
   public short[] attributes = null;
   private Actor[] children = null;
   private int[] timers2 = null;
   private long[] timers = null;
   private boolean[] switches = null;
   private static boolean refirePending;
   public static Graphics graphics;
   static boolean focusActive;
   private static boolean pauseAll;
   private static int[] colorTable;
   private static boolean playerFlag;
   private boolean hidden;
   private static int[] bufferIds;
   private boolean collisionFlag = false;
   static int activeCount;
   int action = -1;
   private int pendingAction = -1;
   private static int attrPlayerBulletPower;
   private static int[][] frameTable;
   private static int[][] offsetTable;
   private static int[][] rangeTable;
   public static int focusX;
   public static int focusY;
   private static long startTime;
   private static boolean animTick;
   private static boolean pendingFlip2;
   private static int cooldown3;
   private static int velocityY;
   private static int gravity;
   private static int dashTimer;
   private static int attrLiquidDamage;
   private static int pendingFrame;
   static int globalTick;
   public int kind = -1;
   public int level;
   private int sizeClass = 0;
   public int health;
   private int cooldown2;
   public int maxHealth = 100;
   public int targetX;
   public int targetY;
   private Actor attachedTo;
   private int subState = 0;
   Actor lastPartner = null;
   private static Actor attachedSprite;
   public static Actor current;

   private void restartPatrol() {
      ++dashTimer;
      this.changeAction(20);
   }

   private static void startEffect(final int id) {
      final int unit = GameCanvas.getUnitIndex(id);
      // Running frames are reset before the unit's frames start, so effects do not stack.
      GameCanvas.resetFrames();
      GameCanvas.startUnitFrames(unit);
   }

   private boolean isCharged() {
      if (this.attributes[17] == 1) {
         return true;
      }
      return false;
   }

   private boolean canFire() {
      // dashTimer grows by one per patrol restart and is cleared on a fire or a reset, so firing
      // needs at least two restarts in a row.
      if (this.isCharged() && dashTimer >= 2) {
         return true;
      }
      return false;
   }

   private void updateSegments() {
      this.renderFrame();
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
         if ((this.sprite.map.getValue(this.state, this.action2) & 1) != 0) {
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
            this.sprite.getCollisionBox(this.children[i].bounds, this.state, this.action2, i, 0);
         } else {
            this.sprite.getCollisionBox(this.children[i].bounds, this.state, this.action2, box, 0);
         }

         this.sprite.getCollisionBox(this.children[i].bounds, this.state, this.action2, i, this.sprite.map.getValue(this.state, this.action2));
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
         this.children[7].advanceFrame(this);
      }

      final Actor player = GameCanvas.battleHandler;
      switch (this.action) {
         case 0:
            // This clears flag bit 32 and sets bit 16 on entry.
            this.flags &= -33;
            this.flags |= 16;
            this.setState(10, 0);
            this.changeSide(false);
            pendingFrame = 0;
            dashTimer = 0;
            break;

         case 10:
            if (this.renderFrame()) {
               this.changeAction(20);
            }
            break;

         case 20:
            this.setAnimation(20);
            ++cooldown3;
            final int mask = this.computeMask(player);
            final boolean canLeft = (mask & 1) != 0;
            final boolean canRight = (mask & 2) != 0;
            boolean giveUp = false;
            // After 48 movement ticks without an opening, the actor gives up and attacks anyway.
            if (pendingFrame >= 48) {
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
               pendingFrame = 0;
               this.timers2[0] = pendingFlip2 ? 0 : 1;
               this.setState(30, this.canFire() ? 19 : 9);
            } else if (giveUp || isBetween(player.posX, rightBounds[0], rightBounds[2])) {
               this.changeSide(false);
               pendingFrame = 0;
               this.timers2[0] = pendingFlip2 ? 0 : 1;
               this.setState(30, this.canFire() ? 19 : 9);
            } else if (this.isCharged() && pendingFrame >= 36 && dashTimer <= 0 && player.posX > this.children[0].bounds[2] && player.posX < this.children[1].bounds[0]) {
               pendingFrame = 0;
               this.changeSide(Math.abs(player.posX - this.children[0].bounds[2]) < Math.abs(player.posX - this.children[1].bounds[0]));
               this.timers2[0] = pendingFlip2 ? 0 : 1;
               this.setState(30, pendingFlip2 ? 17 : 18);
            } else if (cooldown3 % 16 < 6) {
               break;
            } else {
               ++pendingFrame;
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
            if (this.state == 17 || this.state == 18) {
               this.attachTo(31, player.posX, player.posY - 100);
            }

            if (this.overlaps(player.bounds, this.children[2].bounds) || this.overlaps(player.bounds, this.children[3].bounds)) {
               if (this.state == 17) {
                  player.setFacing(180);
               } else if (this.state == 18) {
                  player.setFacing(0);
               } else if (this.state == 19) {
                  if (this.overlaps(player.bounds, this.children[2].bounds)) {
                     if (this.children[2].bounds[0] + Math.abs(this.children[2].bounds[2]) / 2 < player.posX) {
                        player.setFacing(180);
                     } else {
                        player.setFacing(0);
                     }
                  } else if (this.children[3].bounds[0] + Math.abs(this.children[3].bounds[2]) / 2 < player.posX) {
                     player.setFacing(180);
                  } else {
                     player.setFacing(0);
                  }
               }

               player.onEvent(4, 0, 0, this);
            }

            if (this.renderFrame()) {
               if (this.canFire()) {
                  GameCanvas.playSound(15);
                  GameCanvas.playEffect(13);
                  this.setState(31, 0);
                  dashTimer = 0;
               } else {
                  this.restartPatrol();
               }

               if (this.state == 9) {
                  GameCanvas.playEffect(13);
               }

               this.detach();
            }
            break;

         case 31:
            for (int i = 7; i < 8; ++i) {
               // Only child 7 is spawned, 300 px above the actor and at the player's x. It
               // restarts only once it has gone inactive.
               if (this.children[7].action <= 0) {
                  this.children[7].setState(10, 13);
                  this.children[7].posY = this.posY - 300;
                  this.children[7].posX = player.posX;
               }
            }

            // Action 25 of child 7 marks its arrival. It then switches to the landing state.
            final boolean reached = this.children[7].action == 25;
            if (reached) {
               for (int i = 7; i < 8; ++i) {
                  this.children[7].setState(20, 14);
               }

               this.setState(34, pendingFlip2 ? 1 : 5);
               GameCanvas.playEffect(13);
            }
            break;

         case 32:
         case 33:
            break;

         case 34:
            if (this.actionPressed) {
               cooldown3 = 0;
               this.stopMotion();
               this.setState(35, pendingFlip2 ? 2 : 6);
               animTick = true;
            }
            break;

         case 35:
            ++cooldown3;
            // The platform phase lasts at most 96 ticks before patrol resumes.
            if (cooldown3 >= 96) {
               this.restartPatrol();
            } else {
               final Actor platform = this.children[pendingFlip2 ? 0 : 1];
               platform.updateFrame(false, false);
               if (player.attachedTo != platform) {
                  this.releaseAttachment();
               }

               // The player must stay above the platform top for more than five consecutive ticks
               // before the ride starts. animTick skips the first tick after entering case 35.
               if (player.bounds[1] < platform.bounds[1] && platform.collisionFlag && !animTick) {
                  if (this.timers2[1] > 5 && player.action != 1023 && player.action != 1024) {
                     cooldown3 = 0;
                     this.timers2[0] = this.children[0].collisionFlag ? 1 : 0;
                     this.setState(36, pendingFlip2 ? 3 : 7);
                  } else {
                     ++this.timers2[1];
                  }
               } else {
                  this.timers2[1] = 0;
                  animTick = false;
               }
            }
            break;

         case 36:
            ++cooldown3;
            // Riding ends after 36 ticks, on either listed key, or on a pending refire. Any
            // attachment is then released.
            if (!refirePending && cooldown3 < 36 && !GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(65568)) {
               final Actor platform = this.children[pendingFlip2 ? 0 : 1];
               // The player is moved by the platform's own displacement. The velocity is then
               // zeroed, so the same step is not applied twice.
               if (platform.collisionFlag) {
                  player.setPosition(player.fixedX + platform.velX, player.fixedY + platform.velY);
                  platform.velY = 0;
                  platform.velX = 0;
               }

               platform.moveStep();
               if (this.state != 0 && this.actionPressed) {
                  this.setAnimation(0);
               }

               final boolean leaping = player.attachedTo == platform && (pendingFlip2 ? !player.isFacingLeft() : player.isFacingLeft())
                     && (player.action == 1004 || player.action == 1002);
               if (leaping) {
                  // The landing point is 20 px inside the near edge of box 6 and 25 px above its
                  // top. The offsets are kept for the launch that follows.
                  final int jumpX = pendingFlip2 ? this.children[6].bounds[0] + 20 : this.children[6].bounds[2] - 20;
                  final int jumpY = this.children[6].bounds[1] - 25;
                  velocityY = jumpX - player.posX;
                  gravity = jumpY - player.posY;
                  cooldown3 = 0;
               }

               if (player.action != 1071 && player.action != 1072 && player.action != 1073 && player.action != 1074) {
                  this.children[6].tryGrabTarget();
               }

               if (player.attachedTo == this.children[6]) {
                  this.changeAction(55);
                  cooldown3 = 0;
                  attrLiquidDamage = 0;
               } else if (player.attachedTo == null && isCombatType(player.action)) {
                  if (pendingFlip2 && !player.isFacingLeft() || !pendingFlip2 && player.isFacingLeft()) {
                     player.velX = toFixedX(velocityY);
                     player.velY = toFixedY(gravity);
                     // Each counted tick adds 768 of downward speed, so a launch that starts later
                     // arcs flatter.
                     player.velY += 768 * cooldown3;
                     player.accelY = 0;
                     player.accelX = 0;
                  }

                  ++cooldown3;
               }
            } else {
               cooldown3 = 0;
               // The attached actor's flag is cleared together with the link, so no stale platform
               // keeps reporting contact.
               if (GameCanvas.battleHandler.attachedTo != null) {
                  GameCanvas.battleHandler.attachedTo.collisionFlag = false;
                  GameCanvas.battleHandler.attachedTo = null;
                  attachedSprite = null;
               }

               this.setState(10, 0);
            }
            break;

         case 55:
         case 56:
            ++cooldown3;
            if (GameCanvas.isKeyPressed(33024)) {
               GameCanvas.setTarget(GameCanvas.cameraX, GameCanvas.cameraY, 10, 0, GameCanvas.lives);
            }

            if (player.action != 1071 && player.action != 1072 && player.action != 1073 && player.action != 1074) {
               this.children[6].tryGrabTarget();
            }

            this.attachTo(28, player.posX, player.posY + 70);
            if (GameCanvas.isKeyPressed(65568)) {
               if (player.action == 1023 && player.attachedTo == this.children[6]) {
                  player.setAction(1071);
               } else if (player.action == 1071 && attrPlayerBulletPower > 70) {
                  player.pendingAction = 1072;
               } else if (player.action == 1072 && attrPlayerBulletPower > 90) {
                  player.pendingAction = 1073;
               }
            }

            final int id = pendingFlip2 ? 4 : 5;
            final boolean attacking = player.isGrounded();
            if (attacking) {
               player.toScreenBounds(player.prevBounds);
            }

            // A zero-width attack box means the player has no active hit this frame.
            if (attacking && player.prevBounds[0] != player.prevBounds[2] && this.overlaps(this.children[id].bounds, player.prevBounds)) {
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
               this.children[id].health -= damage;
               if (this.children[id].health <= 0) {
                  this.children[id].health = 0;
               }

               attrLiquidDamage += damage;
               GameCanvas.playEffect(10);
               this.children[id].flashDamage();
               this.health = this.children[4].health + this.children[5].health;
               if (this.health <= 0) {
                  this.setState(100, 12);
                  break;
               }

               GameCanvas.playEffect(10);
               this.setState(56, id == 4 ? 10 : 11);
            }

            // The hold ends on any listed key, on 62 total damage, or after 36 ticks.
            if (GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyPressed(8256) || GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(33024) || GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(8)
                  || GameCanvas.isKeyPressed(128) || GameCanvas.isKeyPressed(512) || attrLiquidDamage >= 62 || cooldown3 >= 36) {
               this.timers2[0] = pendingFlip2 ? 0 : 1;
               this.setState(57, -1);
               this.stopMotion();
               cooldown3 = 0;
               attrLiquidDamage = 0;
            } else if (this.renderFrame() && this.action == 56) {
               this.setState(55, 0);
            }
            break;

         case 57:
            // timers2[0] records the side chosen before the strike. It selects which attribute
            // holds the effect id.
            final boolean rightSide = this.timers2[0] == 1;
            player.setAction(1023);
            this.setState(59, -1);
            focusActive = true;
            focusX = this.posX;
            focusY = this.posY;
            this.stopMotion();
            startEffect(this.attributes[rightSide ? 8 : 7]);
            player.attachedTo = null;
            attachedSprite = null;
            break;

         case 59:
            if (!GameCanvas.anyFrameActive() && this.renderFrame()) {
               focusActive = false;
               focusY = 0;
               focusX = 0;
               this.setState(10, 0);
            }
            break;

         case 100:
            resetInput();
            this.stopMotion();
            focusActive = true;
            focusX = this.posX;
            focusY = this.posY;
            startEffect(this.attributes[pendingFlip2 ? 9 : 18]);
            break;

         default:
            this.action = 0;
            break;
      }

   }

   // bit 1: room to step left, bit 2: room to step right
   private int computeMask(final Actor target) {
      int mask = 0;
      // This is the player position shifted by the spacing between segments 1 and 0. It tests
      // whether the opposite segment would cross the arena edge.
      final int leftReach = target.posX - (this.children[1].bounds[0] - this.children[0].bounds[0]);
      final int rightReach = target.posX + (this.children[1].bounds[2] - this.children[0].bounds[2]);
      boolean canLeft = true;
      boolean canRight = true;
      if (leftReach < this.timers2[2] && this.children[0].bounds[0] < target.posX) {
         canLeft = false;
      }

      if (rightReach > this.timers2[3] && this.children[1].bounds[2] > target.posX) {
         canRight = false;
      }

      if (this.posX - 100 <= this.timers2[2]) {
         canLeft = false;
      }

      if (this.posX + 100 >= this.timers2[3]) {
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

   private void tryGrabTarget() {
      final Actor player = GameCanvas.battleHandler;
      // The reach box is 7 px wider than the player on each side. It spans from 30 px above the
      // top to 10 px above the bottom.
      final int[] reach = new int[4];
      reach[0] = player.bounds[0] - 7;
      reach[1] = player.bounds[1] - 20 - 10;
      reach[2] = player.bounds[2] + 7;
      reach[3] = player.bounds[3] - 20 + 10;

      if ((player.velX != 0 || isCombatActor(player))
            && this.overlaps(reach, this.bounds)
            && this.bounds[1] >= reach[1]
            && this.bounds[1] <= reach[3]) {
         // A previous platform loses its contact flag before the new one is taken, so only one
         // child is ever flagged through this path.
         if (player.attachedTo != null) {
            player.attachedTo.collisionFlag = false;
         }

         player.attachedTo = null;
         this.collisionFlag = true;
         player.attachedTo = this;
         player.setAction(1023);
         player.updateBounds();
         // The player is pinned to the horizontal centre of its box and its bottom edge, in 8.8
         // fixed point.
         player.setPosition(player.bounds[0] + player.bounds[2] >> 1 << 8, player.bounds[3] << 8);
         if (player.isFacingLeft()) {
            this.setAttachedTo(24, 18);
         } else {
            this.setAttachedTo(18, 24);
         }

         resetInput();
      }

      if ((player.attachedTo == this || this.overlaps(reach, this.bounds))
            && (player.action == 1024 || player.action == 1007 || player.action == 1006)) {
         if (this.bounds[0] != this.bounds[2]) {
            if (player.isFacingLeft()) {
               this.setAttachedTo(24, 18);
            } else {
               this.setAttachedTo(18, 24);
            }
         }

         resetInput();
         player.setAction(1023);
         player.attachedTo = this;
      }

      // This mirrors whatever the player is attached to after both checks, including null.
      attachedSprite = player.attachedTo;
   }

   private void render() {
      // Only a live, active, charged actor registers itself as the active handler.
      if (this.action > 0 && this.health > 0 && this.isCharged()) {
         GameCanvas.setActiveHandler(this);
      }

      this.sprite.renderFrame(graphics, this.state, this.action2, this.posX, this.posY, this.flags, GameCanvas.cameraX, GameCanvas.cameraY);

      final Actor player = GameCanvas.battleHandler;
      switch (this.action) {
         case 35:
            boolean near = false;
            if (pendingFlip2) {
               if (player.posX > this.posX - 150) {
                  near = true;
               }
            } else if (player.posX > this.posX + 150) {
               near = true;
            }

            // menuIndex % 4 cycles a four-frame indicator. The sprite switches when the player is
            // within 150 px on the active side.
            GameCanvas.sprites[7].renderFrame(graphics, near ? 35 : 34, GameCanvas.menuIndex % 4, pendingFlip2 ? this.posX - 42 : this.posX + 45, this.posY - 28, 0, GameCanvas.cameraX, GameCanvas.cameraY);
            break;

         case 36:
            if (this.state == 0) {
               GameCanvas.sprites[7].renderFrame(graphics, pendingFlip2 ? 26 : 24, GameCanvas.menuIndex % 4, GameCanvas.battleHandler.posX, GameCanvas.battleHandler.posY, 0, GameCanvas.cameraX, GameCanvas.cameraY);
            }
            break;

         default:
            break;
      }

      for (int i = 7; i < 8; ++i) {
         if (this.children[7].action > 0) {
            this.children[7].sprite
                  .renderFrame(graphics, this.children[7].state, this.children[7].action2, this.children[7].posX, this.children[7].posY, this.children[7].flags, GameCanvas.cameraX, GameCanvas.cameraY);
            final Actor shadowed = this.children[7];
            final int centerX = shadowed.bounds[0] + shadowed.bounds[2] >> 1;
            int row = (shadowed.bounds[3] + 1) / 14;
            final int column = centerX / 14;

            // search downwards for the first solid tile to drop the shadow on
            boolean grounded = false;
            // Tiles are 14 px. The search stops one tile past the bottom of the 160 px view, and a
            // tile value of 8 or more counts as ground.
            for (; row * 14 < GameCanvas.cameraY + 160 + 14; ++row) {
               if (GameCanvas.getTile(column, row) >= 8) {
                  grounded = true;
                  break;
               }
            }

            GameCanvas.getTile(column, row);
            final int groundY = row * 14 + 1;
            // The shadow is an ellipse 10 px tall, 96 px wide for size class 2 and 50 px
            // otherwise, centred under the box on the ground row.
            if (shadowed.kind == 103 && grounded && shadowed.action == 10) {
               if (shadowed.sizeClass == 2) {
                  graphics.fillArc(centerX - GameCanvas.cameraX - 48, groundY - GameCanvas.cameraY - 5, 96, 10, 0, 360);
               } else {
                  graphics.fillArc(centerX - GameCanvas.cameraX - 25, groundY - GameCanvas.cameraY - 5, 50, 10, 0, 360);
               }
            }

            this.children[7].advanceAction();
         }
      }
   }

   /**
    * The chosen side is flipped when its segment (4 for left, 5 for right) is out of health. If
    * both are dead, it still flips.
    */
   private void changeSide(final boolean leftSide) {
      pendingFlip2 = leftSide;
      boolean swap = false;
      if (leftSide && (this.children[4].health <= 0 ? true : false)) {
         swap = true;
      } else if (!leftSide && (this.children[5].health <= 0 ? true : false)) {
         swap = true;
      }

      if (swap) {
         pendingFlip2 = !pendingFlip2;
      }

   }

   /**
    * This gives one eighth of the distance per tick in 8.8 fixed point. For example, 80 px becomes
    * 2560, which is 10 px per tick.
    */
   private static int toFixedX(final int value) {
      return (value << 8) / 8;
   }

   /**
    * This adds a constant upward bias of 2688 to the same scaling. For example, -40 px becomes
    * -1280 - 2688 = -3968.
    */
   private static int toFixedY(final int value) {
      return (value << 8) / 8 - 3072 + 384;
   }

   private void updateAim() {
      final Actor player = GameCanvas.battleHandler;
      if (player.isFrozen()) {
         return;
      }

      final int aimX = player.posX + (player.isFacingLeft() ? -10 : 10);
      int aimY = player.posY - 30;
      if (player.action == 1011) {
         aimY += 15;
      }

      final int dx = aimX - this.posX;
      final int dy = aimY - this.posY;
      final int distance = GameCanvas.approxDistance(dx, dy);

      switch (this.action) {
         case 16:
            if (distance <= this.timers2[1] >> 8) {
               this.velY = -3072;
               this.velX = 0;
               this.changeState(1002);
            }
            break;

         case 1001:
         case 1002:
         case 1003:
         case 1004:
            // Health doubles as speed here. It grows by 520 per tick and is held between 520 and
            // 6400, which is 2 to 25 px per tick.
            this.health = GameCanvas.clampValue(this.health + 520, 520, 6400);
            final int speed = this.health;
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
            this.timers2[2] = percent > 100 ? 100 : percent;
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

            final Actor target = GameCanvas.battleHandler;
            if (GameCanvas.intersects(target.bounds, this.bounds)) {
               target.onEvent(2, 0, 0, this);
               this.changeState(1005);
            }
            break;

         case 1005:
            if (this.renderFrame()) {
               this.sendEvent(8);
            }
            break;

         default:
            break;
      }
   }

   private void changeState(final int newAction) {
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
            this.health = 0;
            anim = 7;
            break;
      }

      this.action = newAction;
      this.cooldown2 = 0;
      this.setAnimation(anim);
   }

   /**
    * The score grows 50 per full three, so a value of 7 gives 500 and a value of 0 gives 400.
    */
   private static int scoreFor(final int value) {
      return 400 + 50 * (value / 3);
   }

}
