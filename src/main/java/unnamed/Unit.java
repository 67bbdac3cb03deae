/*
 * Manages pooled game objects of eight types whose positions are in sixteenths of a pixel. Each
 * type's pool keeps its active units at the front, and a shared list holds every active unit, so
 * updateAll, checkAllHits and paintAll walk them by count. Per-type tables give size, anchor,
 * animation, hit radius and behaviour. update may spawn more units or call GameField for
 * explosions, sound and shaking.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends AnimSprite {

	public static Image[] sprites;

	/**
	 * Read in x and y pairs of pixel jitter for each trail unit a homing unit spawns; wobbleIndex
	 * is shared by all units and wraps after 20 entries.
	 */
	private static final int[] wobbleTable = {
		-1,-1, -2,2, 0,1, -2,1, 0,-1,
		1,-1, -2,2, 1,2, 2,0, 0,-2
	};
	private static int wobbleIndex;

	private static final int[] poolSizes = {6, 10, 6, 6, 20, 12, 11, 8};
	private static final boolean[] collidable = {true, true, false, true, false, false, false, false};
	private static final int[] frameWidths = {20, 12, 12, 16, 16, 12, 38, 12};
	private static final int[] frameHeights = {30, 12, 12, 16, 16, 12, 38, 12};
	private static final int[] frameBitCounts = {0, 2, 2, 2, 2, 2, 0, 2};
	private static final int[] anchorX = {10, 5, 4, 8, 8, 5, 19, 5};
	private static final int[] anchorY = {18, 7, 4, 8, 8, 5, 23, 5};
	private static final int[] firstFrames = {0, 5, 7, 0, 0, 16, 0, 8, 8};
	private static final int[] lastFrames = {3, 5, 7, 0, 0, 19, 4, 8, 15};
	private static final int[] frameDelays = {100, 0, 0, 0, 0, 100, 40, 0, 50};
	/**
	 * Half-widths of a square hit box in sixteenths of a pixel, so 240 is 15 pixels; a zero or a
	 * false collidable entry disables hits.
	 */
	private static final int[] hitRadii = {240, 192, 0, 192, 0, 0, 0, 0};

	/**
	 * Vertical step per tick for type 2; the eight offsets sum to zero, so over ticks 0 to 7 the
	 * unit moves up and comes back to its starting height.
	 */
	public static final int[] dropOffsets = {-192, -96, -48, 0, 0, 48, 96, 192};

	private static final int[] fireOffsetX = {-1,-1,-3,-5,-5,-5,-3,-1, -1,0,2,4,4,4,2,0};
	private static final int[] fireOffsetY = {4,4,3,2,-1,-3,-4,-5, -5,-5,-4,-3,-1,2,3,4};

	private static Unit[] activeSprites = new Unit[79];
	private static Unit[][] spritePool = new Unit[8][];
	private static int activeCount;
	private static int[] activeCounts = new int[8];

	public int type;
	public int activeIndex;
	public int poolIndex;
	public int velX;
	public int velY;
	public boolean launched;
	public int tick;
	public Kart target;
	public int segment;

	private Unit(int i) {
		super(sprites[i], frameWidths[i], frameHeights[i], frameBitCounts[i]);
		type = i;
	}

	public static AnimSprite createAnimated(int i) {
		AnimSprite s = new AnimSprite(sprites[i], frameWidths[i], frameHeights[i], frameBitCounts[i]);
		s.setAnimation(firstFrames[i], lastFrames[i], frameDelays[i]);
		return s;
	}

	/**
	 * Takes the top-left corner in sixteenths of a pixel and stores the anchor point: for type 0,
	 * (0,0) becomes (160,288), which paintSprite maps back to pixel (0,0).
	 */
	public final void spawnAt(int i, int j, Kart kart) {
		int x = i + (anchorX[type] << 4);
		int y = j + (anchorY[type] << 4);
		initAt(x, y, kart);
	}

	public final void initAt(int posX, int posY, Kart kart) {
		super.posX = posX;
		super.posY = posY;
		target = kart;
		if(kart != null) {
			segment = kart.segment;
		}
		tick = 0;
		launched = false;
		setAnimation(firstFrames[type], lastFrames[type], frameDelays[type]);
		// Type 0 is live at once, type 4 shows frame 6, and types 5 and 6 play their range once so
		// update can release them when finished.
		switch(type) {
			case 0:
				launched = true;
				break;
			case 3:
				segment = -1;
				break;
			case 4:
				setFrame(6);
				break;
			case 5:
			case 6:
				play(1);
				break;
		}
	}

	public final void fire() {
		switch(type) {
			case 0:
				setAnimation(0, 3, 100);
				break;
			case 1:
				setAnimation(5, 6, 400);
				break;
		}
		launched = true;
		tick = 0;
	}

	private void deactivate() {
		switch(type) {
			case 0:
				visible = false;
				break;
		}
		launched = false;
		tick = 0;
	}

	private void update(int j, GameField gamefield) {
		int i = 0;
		boolean advanced = advance(j);
		boolean flag = false;
		switch(type) {
			case 0:
				if(!launched && tick >= 50) {
					fire();
				}
				break;
			case 1:
				if(!launched) {
					if(target == null) {
						fire();
						break;
					}
					// Manhattan distance; 384 is 24 pixels, so a type 1 unit fires once its target
					// is that far away.
					i = target.posX - super.posX;
					j = target.posY - super.posY;
					if(i < 0) {
						i = -i;
					}
					if(j < 0) {
						j = -j;
					}
					if((i + j) > 384) {
						fire();
					}
					break;
				}
				if(advanced && super.frame == 6
				&& gamefield.inPlayArea(super.posX, super.posY)) {
					gamefield.playMedia(1, 92, 1);
				}
				break;
			case 2:
				// dropOffsets is indexed by tick before the tick >= 7 check, so index 7 is the
				// last one used; target must be non-null here.
				super.posY += dropOffsets[tick];
				if(tick >= 7) {
					flag = true;
					target.heldItem = null;
					gamefield.explodeAt(super.posX, super.posY, target);
				}
				break;
			case 3:
				j = gamefield.tileAt(super.posX >> 4, super.posY >> 4);
				// A tile with bit 0x80 set ends the unit; a tile value of -1 ends it without an
				// explosion.
				if((j & 0x80) != 0) {
					flag = true;
					if(j != -1) {
						gamefield.explodeAt(super.posX, super.posY, null);
					}
				}else {
					int i1 = target.posX - super.posX;
					int k1 = target.posY - super.posY;
					if(!launched) {
						if(i1 < 0) {
							i1 = -i1;
						}
						if(k1 < 0) {
							k1 = -k1;
						}
						if((i1 + k1) > 384) {
							target = gamefield.findCarAheadOf(target, 0, gamefield.checkpointCount);
							fire();
						}
					}else {
						j = GameField.approxDistance(i1, k1);
						if(j >= 256) {
							// turn towards the target by up to two direction steps
							int i2 = velX * i1 + velY * k1;
							int j2 = j * 256;
							// Tries the larger turn first: if the dot product of velocity and
							// target offset is below distance times cosTable[2], it turns two
							// steps, else below cosTable[1] one step; the sign of the cross
							// product picks the side, wrapping within 16 frames.
							for(int k2 = 2; k2 > 0; k2--) {
								if(i2 < ((j2 * Kart.cosTable[k2]) >> 8)) {
									if(velX * k1 - velY * i1 > 0) {
										super.frame += k2;
										if(super.frame >= 16) {
											super.frame -= 16;
										}
									}else {
										super.frame -= k2;
										if(super.frame < 0) {
											super.frame += 16;
										}
									}
									setFrame(super.frame);
									break;
								}
							}
						}else {
							// Within 256 units it steps onto the target: adding i1 - velX here and
							// velX at the end moves it by exactly i1 when velX is unchanged.
							super.posX += i1 - velX;
							super.posY += k1 - velY;
						}
					}
					velX = Kart.longDirX[super.frame];
					velY = Kart.longDirY[super.frame];
					int i2 = wobbleTable[wobbleIndex++];
					if(wobbleIndex >= wobbleTable.length) {
						wobbleIndex = 0;
					}
					int j2 = wobbleTable[wobbleIndex++];
					if(wobbleIndex >= wobbleTable.length) {
						wobbleIndex = 0;
					}
					// Spawns a type 5 trail unit at an offset chosen by direction plus the wobble
					// pair, with the pixel sum shifted by << 4.
					j = super.posX + velX + (i2 + fireOffsetX[super.frame] << 4);
					k1 = super.posY + velY + (j2 + fireOffsetY[super.frame] << 4);
					Unit sprite = obtain(5, gamefield);
					sprite.initAt(j, k1, null);
				}
				break;
			case 4:
				if(tick >= 10) {
					gamefield.explodeAt(super.posX, super.posY, target);
					if(gamefield.inPlayArea(super.posX, super.posY)) {
						gamefield.shake(10);
					}
					flag = true;
				}
				break;
			case 5:
			case 6:
				flag = finished;
				break;
			case 7:
				if(tick >= 10) {
					flag = true;
				}
				break;
		}
		if(flag) {
			release(this);
		}
		super.posX += velX;
		super.posY += velY;
		tick++;
	}

	private void checkHit(Kart kart, GameField gamefield) {
		int radius = 0;
		int i = 0;
		int j = 0;
		if(launched && collidable[type] && (radius = hitRadii[type]) > 0) {
			i = kart.posX - super.posX;
			j = kart.posY - super.posY;
			if(i < 0) {
				i = -i;
			}
			if(j < 0) {
				j = -j;
			}
			if(i < radius && j < radius) {
				switch(type) {
					case 0:
						deactivate();
						target = null;
						kart.rollItem();
						if(kart.controlType == 0) {
							gamefield.playMedia(0, 7, 1);
						}
						break;
					case 1:
					case 3:
						release(this);
						gamefield.explodeAt(super.posX, super.posY, null);
						break;
				}
			}
		}
	}

	private void paintSprite(Graphics g) {
		if(!visible) {
			return;
		}
		int i = (super.posX >> 4) - anchorX[type];
		int j = (super.posY >> 4) - anchorY[type];
		paint(g, i, j);
	}

	public static void initPool() {
		for(int i = 8; --i >= 0; ) {
			int j = poolSizes[i];
			spritePool[i] = new Unit[j];
			for(int k = j; --k >= 0; ) {
				spritePool[i][k] = new Unit(i);
			}
		}
	}

	public static Unit obtain(int i, GameField gamefield) {
		Unit unit = null;
		int j = 0;
		// Slot activeCounts[i] is the first free unit of the type; it is appended to the shared
		// list, and both indices are stored for release.
		if((j = activeCounts[i]) < poolSizes[i]) {
			unit = spritePool[i][j];
			unit.activeIndex = activeCount;
			unit.poolIndex = j;
			activeSprites[activeCount++] = unit;
			activeCounts[i]++;
		}else {
			// pool exhausted: reuse the oldest active unit of this type
			Unit pool[] = spritePool[i];
			for(int i1 = j; --i1 >= 0; ) {
				Unit t = pool[i1];
				if(unit == null) {
					unit = t;
				}else if(unit.tick < t.tick) {
					unit = t;
				}
			}
			if(i == 1 || i == 3) {
				gamefield.explodeAt(unit.posX, unit.posY, null);
			}
		}
		return unit;
	}

	public static void release(Unit sprite) {
		int i = sprite.type;
		int j = sprite.activeIndex;
		int k = sprite.poolIndex;

		// Swap-remove from the shared list: the last active unit fills the freed slot. Only an
		// active unit may be passed.
		if(--activeCount != j) {
			Unit activeTail = activeSprites[activeCount];
			activeSprites[j] = activeTail;
			activeTail.activeIndex = j;
		}

		// Same swap in the type pool, then the released unit is parked at the first free slot, so
		// obtain hands it out next.
		int i2 = --activeCounts[i];
		Unit pool[] = spritePool[i];
		Unit poolTail = pool[i2];
		pool[k] = poolTail;
		poolTail.poolIndex = k;
		pool[i2] = sprite;
	}

	public static void updateAll(int i, GameField gamefield) {
		int j = activeCount;
		// Runs from the end so that a unit released during update is replaced by one already
		// updated, while units obtained during the pass land past j and wait for the next call.
		while(--j >= 0) {
			activeSprites[j].update(i, gamefield);
		}
	}

	public static void checkAllHits(Kart karts[], int i, GameField gamefield) {
		int j = i;
		while(--j >= 0) {
			Kart kart = karts[j];
			int k = activeCount;
			while(--k >= 0) {
				activeSprites[k].checkHit(kart, gamefield);
			}
		}
	}

	public static void paintAll(Graphics g, int i) {
		// Draws one type's active units only, so the caller's order of types sets the layering.
		int j = activeCounts[i];
		Unit pool[] = spritePool[i];
		while(--j >= 0) {
			pool[j].paintSprite(g);
		}
	}

	public static Unit findTarget(Kart kart, GameField gamefield, int poolType, int maxDist) {
		Unit target = null;
		int j = 0;
		int k = 0;
		int bestDist = -1;
		k = kart.segment;
		int px = kart.posX;
		int py = kart.posY;
		int bx = kart.toTargetX;
		int by = kart.toTargetY;
		Unit pool[] = spritePool[poolType];
		for(int n = activeCounts[poolType]; --n >= 0; ) {
			Unit t = pool[n];
			if(t.launched && t.target == null) {
				j = t.segment;
				// Segments wrap: with 32 checkpoints, a kart at 30 and a unit at 2 give j = 34,
				// four ahead.
				if(j < k) {
					j += gamefield.checkpointCount;
				}
				if(j - k > maxDist) {
					continue;
				}
				j = t.posX - px;
				int l = t.posY - py;
				int i1 = j * bx + l * by;
				int j1 = GameField.approxDistance(j, l);
				// Keeps units inside a cone around the kart's toTarget vector, set by cosTable[2],
				// and takes the nearest.
				if(i1 >= j1 * Kart.cosTable[2] && (target == null || j1 < bestDist)) {
					target = t;
					bestDist = j1;
				}
			}
		}
		return target;
	}

	public static void clearPool() {
		activeCount = 0;
		for(int i = 8; --i >= 0; ) {
			activeCounts[i] = 0;
		}
	}
}
