import javax.microedition.lcdui.Graphics;

/**
 * Game entity: player, enemies, NPCs, projectiles, pickups and scenery objects.
 */
public final class Actor implements TileLookup, DisplayConstants {
	/** Fixed-point (8.8) position */
	public int fixedX;
	public int fixedY;
	private int pendingFrame;
	public int flags;
	public int state2 = -1;
	public int frame;
	private int[] bounds;
	private int[] prevBounds;
	private int[] altBounds;
	public TileRenderer sprite;
	public Actor parent;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int posX;
	public int posY;
	public int layer;
	public int depth2;
	public short[] params = null;
	private Actor[] attributeUnits = null;
	private int[] timers2 = null;
	private long[] timestamps = null;
	private boolean[] switches = null;
	public static Graphics graphics;
	public static int sharedCounter;
	private static int lastY;
	private static boolean sceneLocked;
	static boolean sceneActive;
	public static boolean inputBlocked;
	private static int[] tempRect;
	private static boolean eventSwitch;
	private boolean visited;
	private static int[] scratch;
	public static int mapWidth;
	public static int mapHeight;
	private boolean initialized = false;
	public static byte[] angleTable;
	static int[] offsets;
	static int lowerLimit;
	static int upperLimit;
	public int health = 10;
	int action = -1;
	private static int[] tileBuffer;
	private static int[][] tileGrid;
	public static int spawnCount;
	private static int animTimer;
	static int energy;
	static int maxEnergy;
	private static boolean interactionPending;
	private static int aimTimer;
	private static int shieldTimer;
	private static int idleTimer;
	private Actor interactor = null;
	private static long lastActiveTime;
	public boolean facingLeft = false;
	public int kind = -1;
	public int type = -1;
	public int cooldown;
	/** Pickup variant: 0 = bonus, 1 = health, 2 = energy */
	private int variant = 0;
	public int currentHealth;
	public int maxHealth = 100;
	public boolean halted = false;
	public int textId;
	public static Actor lastSpawned;
	Effect effect = null;
	private int aimAngle = 0;
	static Effect[] effects;
	/** Divisor applied to velocity and acceleration per movement step */
	private static int substeps;
	static boolean locked;
	static boolean sceneFrozen;
	/** Text anchor flags, indexed by parameter 4 */
	private static int[] anchorFlags;

	/** Per-frame rendering of this actor, dispatched on its type. */
	public final void update2() {
		int camX = GameCanvas.cameraX;
		int camY = GameCanvas.cameraY;
		// The zeroed offsets only affect the effect and scroll paths; the other cases still pass
		// the real camera position.
		if (GameCanvas.inRender) {
			camY = 0;
			camX = 0;
		}

		// Culled actors: skip drawing when the visibility area is outside the camera
		if ((this.flags & 0x10) != 0 && (altBounds == null || !intersects(GameCanvas.cameraRect, altBounds))) {
			finishDraw();
			return;
		}
		// Flag 0x20 without 0x20000 returns before finishDraw.
		if ((this.flags & 0x20) != 0 && (this.flags & 0x20000) == 0) {
			return;
		}
		// Only types 1, 2 and 4 keep flag 0x80, which suppresses drawing.
		if (type != 2 && type != 4 && type != 1) {
			this.flags &= ~0x80;
		}

		// Types 1 to 80 are handled here and always end with finishDraw.
		if (type < 81 && type >= 0 && type != 0) {
			if ((this.flags & 0x80) == 0) {
				switch (type) {
				case 7:
					// Skips drawing while a different type-7 actor is the player's parent, unless
					// this one uses sprite slot 4.
					if (this.sprite != GameCanvas.getSpriteSlot(4) && GameCanvas.player.parent != null
							&& GameCanvas.player.parent.type == 7 && GameCanvas.player.parent != this) {
						break;
					}
					draw(GameCanvas.cameraX, GameCanvas.cameraY);
					if (this.params != null && getParam(10) >= 0 && GameCanvas.gameState != 3) {
						String text = GameCanvas.getText(textBankOf(getParam(10)), getParam(10));
						int duration = getParam(11);
						GameCanvas.showMessage(text, duration > 0 ? duration : 75);
					}
					break;
				case 21:
					draw(GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				case 65:
					break;
				default:
					draw(GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				}
			}
			finishDraw();
			return;
		}

		if ((this.flags & 0x80) == 0) {
			switch (this.type) {
			case 0:
			case 151:
				drawEffect(this.effect, this.posX - camX, this.posY - camY);
				if (this.type == 0) {
					int auraX = this.posX - camX;
					int auraY = this.posY - camY;
					if (hasAura()) {
						drawEffect(effects[2], auraX, auraY);
					}
				}
				break;

			case 81: {
				// Chain hanging down from an anchor actor
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
				Actor anchor;
				if ((anchor = this.attributeUnits[0]) == null) {
					// The anchor is looked up by parameter 9 once and cached in attributeUnits[0],
					// which must already be allocated.
					anchor = this.attributeUnits[0] = GameCanvas.findActor(this.params[9]);
				}
				// Keeps the chain end from rising above its anchor.
				if (this.posY < anchor.posY) {
					this.posY = anchor.posY;
				}
				int distance = this.posY - anchor.posY;
				int[] rect = new int[4];
				this.sprite.fetchTileInfo(rect, 0, 0, 0);
				int segmentHeight = rect[3] - rect[1];
				// Only whole segments are drawn; the rest of the distance is left empty. Example:
				// distance 40 with 16-pixel segments gives 2. Segment height must be non-zero.
				int segments = distance / segmentHeight;
				for (int n = 1; n <= segments; n++) {
					int x = this.posX;
					int y;
					// Skips segments lying entirely above the top of the view.
					if ((y = this.posY - n * segmentHeight) - GameCanvas.cameraY > -segmentHeight) {
						this.sprite.draw(graphics, 2, 0, x, y, this.facingLeft ? 1 : 0, GameCanvas.cameraX,
								GameCanvas.cameraY);
					}
				}
				if (anchor.isVisible()) {
					this.sprite.draw(graphics, 4, 0, anchor.posX, anchor.posY, this.facingLeft ? 1 : 0,
							GameCanvas.cameraX, GameCanvas.cameraY);
				}
				break;
			}

			case 83:
				if (intersects(this.altBounds, GameCanvas.cameraRect)) {
					this.sprite.draw(graphics, this.state2, this.frame, this.posX, this.posY, this.flags,
							GameCanvas.cameraX, GameCanvas.cameraY);
					break;
				}
				// Off camera, this type returns without finishDraw.
				return;

			case 87:
				return;

			case 100:
				// Enemy with a health bar above it
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
				if (!GameCanvas.isHidden(this) && 7 != this.state2 && this.currentHealth > 0) {
					graphics.setColor(-65502);
					GameCanvas.sprites[26].draw(graphics, 33, 0, this.posX - GameCanvas.cameraX,
							this.posY - GameCanvas.cameraY - 75, 0, 0, 0);
					// At or below a third of maxHealth the bar switches between red and white
					// every 6 frames.
					if (this.currentHealth <= this.maxHealth / 3) {
						if (GameCanvas.frameCount % 12 < 6) {
							graphics.setColor(16711680);
						} else {
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(2872623);
					}
					// Bar width scales health into 29 pixels, so maxHealth must be non-zero.
					// Example: 50 of 100 gives 14 pixels.
					GameCanvas.fillRect(graphics, this.posX - GameCanvas.cameraX - 14 + 1,
							this.posY - GameCanvas.cameraY + 1 - 100 + 50, this.currentHealth * 29 / this.maxHealth, 2);
				}
				break;

			case 103:
				drawScroll();
				finishDraw();
				return;

			case 106: {
				int palette = 0;
				switch (this.variant) {
				case 0:
					palette = 0;
					break;
				case 1:
					palette = 1;
					break;
				case 2:
					palette = 2;
					break;
				default:
					break;
				}
				Sprite frames = this.sprite.animation;
				frames.setPalette(palette);
				frames.drawFrame(graphics, this.state2, this.frame, this.posX - camX, this.posY - camY, this.flags);
				break;
			}

			case 109:
				break;

			case 130:
			case 150:
				if (!isIdle()) {
					this.sprite.animation.setPalette(isAlive() ? 2 : 1);
					draw(GameCanvas.cameraX, GameCanvas.cameraY);
					Sprite.resetPalette();
					break;
				}
				this.sprite.animation.setPalette(isAlive() ? 2 : 0);
				draw(GameCanvas.cameraX, GameCanvas.cameraY);
				break;

			case 200: {
				// Text box, optionally blinking
				if (getParam(8) == 1 && (System.currentTimeMillis() & 0x200L) == 0L) {
					break;
				}
				Sprite font = GameCanvas.font;
				if (getParam(5) > 0) {
					font.setLineHeight(getParam(5));
				} else {
					font.resetLineHeight();
				}
				if (getParam(6) > 0) {
					font.spacing = getParam(6);
				} else {
					font.resetSpacing();
				}
				font.setPalette(getParam(1));
				String text;
				// Text from parameter 7 is used only when no textId is set.
				if (getParam(7) >= 0 && this.textId < 0) {
					text = GameCanvas.getText(textBankOf(getParam(7)), getParam(7));
				} else {
					text = GameCanvas.getString(this.textId);
				}
				if (text != null) {
					// Parameter 4 must be a valid index into anchorFlags.
					int anchor = anchorFlags[getParam(4)];
					int x = this.posX;
					int y = this.posY;
					// Bits follow the Graphics anchor constants: HCENTER moves x to mid-box,
					// VCENTER moves y to mid-box, RIGHT moves x to the right edge, BOTTOM moves y
					// to the bottom edge.
					if ((anchor & 1) != 0) {
						x = this.posX + getParam(2) / 2;
					}
					if ((anchor & 2) != 0) {
						y = this.posY + getParam(3) / 2;
					}
					if ((anchor & 8) != 0) {
						x = this.posX + getParam(2);
					}
					if ((anchor & 0x20) != 0) {
						y = this.posY + getParam(3);
					}
					int clipX = GameCanvas.getClipX(graphics);
					int clipY = GameCanvas.getClipY(graphics);
					int clipRight = clipX + GameCanvas.getClipWidth(graphics);
					int clipBottom = clipY + GameCanvas.getClipHeight(graphics);
					int boxLeft = this.posX;
					int boxTop = this.posY;
					int boxRight = this.posX + getParam(2);
					int boxBottom = this.posY + getParam(3);
					// Narrows the clip to the part of the box inside the current clip. Both paths
					// restore the saved clip afterwards.
					int left = Math.max(boxLeft, clipX);
					int top = Math.max(boxTop, clipY);
					int right = Math.min(boxRight, clipRight);
					int bottom = Math.min(boxBottom, clipBottom);
					GameCanvas.setClip(graphics, left, top, right - left, bottom - top);
					font.setText(text);
					// When two lines cannot fit in the box height, the text is drawn once without
					// wrapping.
					if (font.getLineHeight() << 1 > getParam(3)) {
						// Single line
						font.drawString(graphics, text, x, y, anchor);
						GameCanvas.setClip(graphics, clipX, clipY, clipRight - clipX, clipBottom - clipY);
						break;
					}
					y -= 2;
					int width = getParam(2);
					getParam(3);
					short[] lines = font.wrap(text, width);
					font.setPalette(getParam(1));
					font.drawWrapped(graphics, text, lines, x, y, 0, 100, anchor, -1);
					font.resetLineHeight();
					font.resetSpacing();
					GameCanvas.setClip(graphics, clipX, clipY, clipRight - clipX, clipBottom - clipY);
				}
				break;
			}

			case 201: {
				if (getParam(0) == 0) {
					GameCanvas.prepareLayer(GameCanvas.backgroundLayer);
				}
				int clipX = GameCanvas.getClipX(graphics);
				int clipY = GameCanvas.getClipY(graphics);
				int clipWidth = GameCanvas.getClipWidth(graphics);
				int clipHeight = GameCanvas.getClipHeight(graphics);
				GameCanvas.setClip(graphics, this.posX, this.posY, getParam(1), getParam(2));
				GameCanvas.drawLayer(GameCanvas.backgroundLayer, this.posY, getParam(2), getParam(7));
				GameCanvas.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
				break;
			}

			default:
				if (this.sprite != null) {
					this.sprite.draw(graphics, this.state2, this.frame, this.posX, this.posY, this.flags,
							GameCanvas.cameraX, GameCanvas.cameraY);
				}
				break;
			}
		}
		finishDraw();
	}

	public final void sendEvent(int eventId) {
		onEvent(eventId, 0, 0, null);
	}

	public final void onEvent(int eventId, int p1, int p2, Actor sender) {
		switch (eventId) {
		case 0:
			this.halted = true;
			this.flags |= 0x200000;
			switch (this.type) {
			case 0:
				GameCanvas.clearKeys();
				setLimit(Integer.MAX_VALUE);
				detach();
				resetAttack();
				switch (this.action) {
				case 1:
				case 8:
				case 1005:
				case 1006:
				case 1007:
				case 1030:
				case 1081:
					startIdle();
					return;
				case 1004:
					setAction(1007);
					return;
				case 1049:
				case 1050:
				case 1051:
					setAction(1048);
					return;
				default:
					if (getFrameValue(4) != 0 && this.action != 1064) {
						return;
					}
					setAction(0);
					return;
				}
			default:
				break;
			}
			return;

		case 1:
			this.halted = false;
			this.flags &= ~0x200000;
			if (this.type == 0) {
				this.facingLeft = false;
				lastY = this.posY;
				if (!locked) {
					switch (this.action) {
					case 1004:
					case 1005:
					case 1006:
						setAction(1007);
						break;
					case 1007:
						setAction(this.action);
						break;
					case 1048:
						break;
					case 1049:
					case 1050:
					case 1051:
					case 1052:
						setAction(1048);
						break;
					default:
						setAction(0);
						break;
					}
				}
				// Standing on a solid platform keeps the limit in place
				boolean onPlatform = false;
				Actor[] actors = GameCanvas.actors;
				int count = GameCanvas.actorCount;
				for (int n = 0; n < count; n++) {
					Actor other;
					if ((other = actors[n]) != null && other.type == 113 && other.isSolid() && other.hasFlag()
							&& GameCanvas.intersects(other.bounds, this.bounds)) {
						onPlatform = true;
						break;
					}
				}
				if (onPlatform) {
					setLimit(Integer.MAX_VALUE);
					return;
				}
				setDeadline(Integer.MAX_VALUE);
				if (this.action != 1007 && this.action != 1005 && this.action != 1006) {
					return;
				}
				// The 2048 limit applies only when resuming into action 1005, 1006 or 1007.
				setLimit(2048);
				return;
			}
			return;

		case 2: {
			// Pickup collected
			Actor pickup = sender;
			// Event 2 requires a non-null sender that is the pickup.
			switch (pickup.variant) {
			case 0:
				GameCanvas.addBonus(pickup.timers2[3]);
				// Entering screen 22 for bonuses happens at most once per 300 ms.
				if (System.currentTimeMillis() - lastActiveTime > 300L) {
					lastActiveTime = System.currentTimeMillis();
					GameCanvas.goToScreen(22);
				}
				break;
			case 1: {
				// Caps healing at maxHealth. Example: 80 of 100 gives 130 > 100, so the gain is
				// 20; at 40 the gain is the full 50.
				int gain = 50 + this.currentHealth > this.maxHealth ? this.maxHealth - this.currentHealth : 50;
				this.currentHealth += gain;
				GameCanvas.counter += gain;
				GameCanvas.goToScreen(22);
				return;
			}
			case 2: {
				// Same cap as healing, applied to the shared energy pool against maxEnergy.
				int gain = 50 + energy > maxEnergy ? maxEnergy - energy : 50;
				energy += gain;
				GameCanvas.goToScreen(22);
				return;
			}
			default:
				break;
			}
			return;
		}

		case 3:
			setAction(1027);
			return;

		case 4:
			switch (this.type) {
			case 0: {
				// Player hit by another actor
				Actor attacker = sender;
				if (!isFrozen() && canTarget(attacker)) {
					int behavior = attacker.getBehaviorId();
					boolean blocked;
					switch (behavior) {
					case 16:
						blocked = false;
						break;
					case 21:
						blocked = false;
						break;
					default:
						switch (attacker.type) {
						case -9:
						case 103:
							blocked = false;
							break;
						default:
							// Actions 1025 and 1026 block hits, except from behaviors 16 and 21
							// and from attacker types -9 and 103.
							blocked = this.action == 1025 || this.action == 1026;
							break;
						}
						break;
					}
					if (blocked) {
						this.variant = 0;
						setAction(1026);
						return;
					}

					int damage;
					if (!canTarget(attacker)) {
						damage = 0;
					} else {
						int amount;
						switch (behavior) {
						case 21:
							// Behavior 21 deals damage equal to all current health.
							amount = this.currentHealth;
							break;
						default:
							amount = 0;
							switch (attacker.type) {
							case 100:
								amount = GameCanvas.randomRange(50, 100) / 3;
								break;
							case 103:
								if (attacker.params == null) {
									amount = 20;
									break;
								}
								if (attacker.state2 != 17 && attacker.state2 != 18) {
									amount = 40;
									break;
								}
								amount = 50;
								break;
							case 112:
								amount = 800;
								break;
							case 130:
							case 150:
								amount = GameCanvas.randomRange(attacker.timers2[6], attacker.timers2[7]);
								break;
							default:
								break;
							}
							break;
						}
						damage = amount;
					}
					if (damage > 0) {
						consumeEnergy(damage);
					}
					// Checked after damage, so a hit that leaves 50 or less stops the player
					// instead of choosing a reaction.
					if (this.currentHealth <= 50) {
						stop();
						return;
					}

					boolean grabbed;
					switch (this.action) {
					case 1048:
					case 1049:
					case 1082:
						grabbed = true;
						break;
					default:
						grabbed = false;
						break;
					}
					// In actions 1048, 1049 and 1082 any hit leads to 1050.
					if (grabbed) {
						setAction(1050);
						return;
					}

					int nextAction = 8;
					boolean knockback = false;
					int knockbackAngle = 2560;
					switch (behavior) {
					case 16:
						faceToward(attacker);
						nextAction = 1034;
						break;
					case 17:
						nextAction = 1034;
						break;
					case 18:
						nextAction = 1034;
						knockback = true;
						knockbackAngle = 0;
						break;
					default: {
						boolean shielded;
						switch (this.action) {
						case 1003:
						case 1005:
						case 1037:
						case 1038:
							shielded = true;
							break;
						default:
							shielded = shieldTimer > 0;
							break;
						}
						// Shielded actions keep the current action. The shield screen appears only
						// while shieldTimer runs.
						if (shielded) {
							nextAction = -1;
							if (shieldTimer > 0) {
								GameCanvas.goToScreen(24);
							}
						}
						break;
					}
					}
					if (nextAction != -1) {
						setAction(nextAction);
					}
					if (knockback) {
						if (attacker.type != 103) {
							faceToward(attacker);
						}
						// Behavior 18 sets the angle to 0, so the aim is reset to 0. Other
						// knockbacks would aim at -2560.
						this.aimAngle = -knockbackAngle;
						applyAim();
					}
					return;
				}
				return;
			}
			default:
				executeAction(sender, p1, p2);
				return;
			}

		case 8:
			GameCanvas.detachUnit(this);
			return;

		case 11:
			switch (this.type) {
			case 0:
				stop();
				break;
			default:
				break;
			}
			return;

		case 13:
			this.interactor = sender;
			interactionPending = true;
			return;

		case 18:
			// Event 18 requires a non-null sender. Only types 112 and 65 use p1 as the amount;
			// every other sender costs 40.
			if (sender.type != 112 && sender.type != 65) {
				consumeEnergy(40);
			} else {
				consumeEnergy(p1);
			}
			if (!checkDeadFlag()) {
				checkLowHealth();
				return;
			}
			break;

		case 21:
			GameCanvas.shake(10);
			consumeEnergy(p1);
			if (!checkDeadFlag()) {
				GameCanvas.goToScreen(24);
			}
			return;

		case 34:
			GameCanvas.goToScreen(-1);
			return;

		case 42:
			releaseParent();
			consumeEnergy(p1);
			if (!checkDeadFlag()) {
				checkLowHealth();
			}
			break;

		case 44:
			consumeEnergy(80);
			if (checkDeadFlag()) {
				GameCanvas.goToScreen(23);
				return;
			}
			GameCanvas.goToScreen(24);
			return;

		case 51:
			sendEvent(8);
			return;

		case 52:
			GameCanvas.setState(12);
			return;

		case 54:
			// p1 and p2 are whole pixels per step, turned into 8.8 velocity.
			this.velX = p1 << 8;
			this.velY = p2 << 8;
			return;

		case 63:
			eventSwitch = p1 != 0;
			return;

		default:
			break;
		}
	}

	private static Actor createActor(int type, int spriteSlot, int state, int cooldown) {
		Actor actor = new Actor();
		actor.kind = -1;
		// Created actors start with health 0 instead of the default 10.
		actor.health = 0;
		actor.type = type;
		actor.sprite = GameCanvas.getSpriteSlot(spriteSlot);
		actor.setState(state);
		actor.cooldown = cooldown;
		actor.computeBounds();
		return actor;
	}

	/**
	 * Spawns a new actor at this actor's position, facing the same way.
	 *
	 * @return the new actor, also kept in {@link #lastSpawned}
	 */
	final Actor spawnChild(int type, int spriteSlot, int state, int cooldown) {
		Actor child = createActor(type, spriteSlot, state, cooldown);
		lastSpawned = child;
		int fx = this.posX << 8;
		int fy = this.posY << 8;
		int fz = this.layer << 8;
		// Passes the layer through the 8.8 field, so the child ends up on this actor's layer.
		child.pendingFrame = fz;
		child.layer = child.pendingFrame >> 8;
		// setPosition takes 8.8 coordinates, matching the shifts above.
		child.setPosition(fx, fy);
		lastSpawned.facingLeft = this.facingLeft;
		return lastSpawned;
	}

	/** Clears the parent link and tells the parent to detach. */
	private void releaseParent() {
		if (parent != null) {
			parent.sendEvent(8);
			parent = null;
		}
	}

	/** Applies velocity and acceleration to the fixed-point position for one substep. */
	private void moveByVelocity() {
		if (isAlive()) {
			return;
		}
		// Rebuilds the 8.8 position from posX/posY while keeping the fractional byte of
		// fixedX/fixedY, so a pixel position set directly still counts. Example: fixedX 0x0A80
		// (10.5) with posX 12 gives 0x0C80 (12.5).
		int x = this.fixedX + ((this.posX - (this.fixedX >> 8)) << 8);
		int y = this.fixedY + ((this.posY - (this.fixedY >> 8)) << 8);
		// Both divisions need substeps to be non-zero. The position moves by the old velocity; the
		// new acceleration only affects the next substep.
		int nextX = x + this.velX / substeps;
		int nextY = y + this.velY / substeps;
		this.velX += this.accelX / substeps;
		this.velY += this.accelY / substeps;
		// Acceleration is used up each substep, so callers must set it again before every step.
		this.accelX = 0;
		this.accelY = 0;
		setPosition(nextX, nextY);
	}
}
