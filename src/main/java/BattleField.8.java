/*
 * Holds the static state for a scrolling scene: per-slot motion arrays for seven slots, a list of
 * entities with world positions, and the images and clip rectangle used to draw them. World
 * positions are 8.8 fixed point, so they are shifted right by 8 to get pixels. Sprite metrics and
 * screen coordinates are plain pixels. The collision test narrows in three steps: a distance box,
 * then sprite bounding boxes, then rotated corner outlines taken from angleTable; after that it
 * works out a push-back result in choiceX. The HUD methods build the bottom strip from tiled
 * sprites, marker rows, a two-layer meter and a five-digit counter. encodeTile mirrors pixel rows
 * into a doubled image before encoding it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {
	
	public static int frameCounter = 0;
	public static int bonus2 = 0;
	public static int clipWidth = 176;
	public static int screenHeight = 220;
	/**
	 * The field is static, so reading it through a null cast reads the class field and throws
	 * nothing; this gives 220 - 28 = 192 at class load.
	 */
	public static int baseHeight = ((BattleField) null).screenHeight - 28;
	private static boolean finished;
	private static boolean paused;
	private static boolean crashed;
	private static boolean bossSpawned;
	private static boolean active;
	public static int cursorX;
	private static int countdown;
	public static int scrollX;
	public static int scrollY;
	public static FormLayout gameModel;
	public static final short[] digitIconIds = new short[]{105, 106, 107, 109, 108};
	private static boolean active2;
	/**
	 * laneSlots[1] is zeroed by resetSlot only when slot 1 is reset.
	 */
	private static int[][] laneSlots = new int[2][7];
	private static boolean finished2 = false;
	private static int baseY;
	private static int[] carX = new int[7];
	private static int[] carY = new int[7];
	private static boolean[] carActive = new boolean[7];
	private static int[] carSpeed = new int[7];
	private static int[] carDrift = new int[7];
	private static int[] carTurn = new int[7];
	private static int[] carAccel = new int[7];
	private static int[] carLap = new int[7];
	private static int[] carSector = new int[7];
	/**
	 * Angles are kept in 8.8; drawEntities shifts them right by 8 before passing them to
	 * angleToSector.
	 */
	private static int[] angles = new int[7];
	private static boolean[] carAlive = new boolean[7];
	private static int[] accelY2 = new int[7];
	private static int[] carSpin = new int[7];
	private static int[] aiState = new int[7];
	private static int[] stateTimer = new int[7];
	private static int[] carHits = new int[7];
	private static int[] bounceOffset = new int[7];
	private static int[] carPit = new int[7];
	private static int[] carRepair = new int[7];
	private static int[][] carTiles = new int[7][5];
	private static int[] brakeTimer = new int[7];
	private static int bonusGoal;
	private static int bonusSlot;
	private static int[] carOffset = new int[7];
	private static int[] accelX = new int[7];
	public static int difficulty;
	public static int farDistance;
	private static int collisionIndex;
	private static int activeSide;
	private static Graphics graphics;
	/**
	 * drawEntities searches slotOwner for an entity index, and the found slot reads the per-slot
	 * arrays at slot + 2.
	 */
	private static int[] slotOwner;
	private static int[] slotX2;
	private static int[] slotY2;
	private static int[] entityKinds;
	private static int entityCount;
	private static int currentAttack;
	private static final short[] attackCodes;
	private static int[] angleTable;
	/**
	 * projectedX and projectedY are read by collides right after linesIntersect reports a hit.
	 */
	private static int projectedX;
	private static int projectedY;
	/**
	 * choiceY and choiceWeight each hold four corner (x, y) pairs in pixels; choiceX receives the
	 * six values written by collides.
	 */
	private static int[] choiceX;
	private static int[] choiceY;
	private static int[] choiceWeight;
	private static int[] axisX;
	private static int[] axisY;
	private static int[] choiceUp;
	private static int[] choiceDown;
	public static Image iconImage;
	public static Image imageB;
	public static Image imageC;
	public static Image buttonImage;
	public static Image frameImage;
	private static final int[] numberIcons;
	private static int activeSlotCount;
	public static boolean dirty;
	private static final int[] barWidths;
	private static boolean inMenu;
	private static final int[] barHeights;
	private static int baseX;
	private static int scaledMinX;
	private static int[] carSpeedMax;
	private static int baseSpeedSteps;
	private static int[] delays;

	// Tests two moving sprites for overlap; unless checkOnly, stores the push-back result in choiceX.
	private static final boolean collides(int x1, int y1, int vx1, int vy1, int angle1, int shape1, int size1, int x2, int y2, int vx2, int vy2, int angle2, int shape2, int size2, boolean checkOnly) {
	  // The test uses the positions each sprite will reach after adding its velocity, all in 8.8
	  // fixed point.
	  int nx1 = x1 + vx1;
	  int ny1 = y1 + vy1;
	  int nx2 = x2 + vx2;
	  int ny2 = y2 + vy2;
	  int dyBox;
	  // Quick reject before any metric lookup: 14336 is 56 pixels and 11008 is 43 pixels in 8.8.
	  if ((dyBox = ny1 - ny2) <= 14336 && dyBox >= -14336) {
	    int dxBox;
	    if ((dxBox = nx1 - nx2) <= 11008 && dxBox >= -11008) {
	      // Indexes 0 to 3 are used as width, height, x origin and y origin in pixels; they are
	      // shifted left by 8 to compare with the positions.
	      int w1 = AudioManager.getSpriteMetric(size1, 0);
	      int h1 = AudioManager.getSpriteMetric(size1, 1);
	      int ox1 = AudioManager.getSpriteMetric(size1, 2);
	      int oy1 = AudioManager.getSpriteMetric(size1, 3);
	      int w2 = AudioManager.getSpriteMetric(size2, 0);
	      int h2 = AudioManager.getSpriteMetric(size2, 1);
	      int ox2 = AudioManager.getSpriteMetric(size2, 2);
	      int oy2 = AudioManager.getSpriteMetric(size2, 3);
	      int left1 = nx1 - (ox1 << 8);
	      int top1 = ny1 - (oy1 << 8);
	      int right1 = left1 + (w1 << 8);
	      int bottom1 = top1 + (h1 << 8);
	      int left2 = nx2 - (ox2 << 8);
	      int top2 = ny2 - (oy2 << 8);
	      // Bounding-box test with inclusive edges, so boxes that only touch still go on to the
	      // corner test.
	      if (bottom1 >= top2 && left1 <= left2 + (w2 << 8) && top1 <= top2 + (h2 << 8) && right1 >= left2) {
	        int angleIdx1 = angleToSector(angle1);
	        int angleIdx2 = angleToSector(angle2);
	        // Each sector has 8 angleTable entries, four corners as (x%, y%) of width and height,
	        // and each shape moves the base by 72. For example, sector 11 with shape 0 gives base
	        // 88.
	        int base1 = angleIdx1 * 8 + shape1 * 72;
	        int base2 = angleIdx2 * 8 + shape2 * 72;
	        int spare = 0;
	        // Corner x = percent * width / 100 - origin + pixel x; with 50%, width 20, origin 10
	        // and x at 100 px, the corner sits at 100.
	        choiceY[0] = angleTable[base1] * w1 / 100 - ox1 + (nx1 >> 8);
	        choiceY[1] = angleTable[base1 + 1] * h1 / 100 - oy1 + (ny1 >> 8);
	        choiceY[2] = angleTable[base1 + 2] * w1 / 100 - ox1 + (nx1 >> 8);
	        choiceY[3] = angleTable[base1 + 3] * h1 / 100 - oy1 + (ny1 >> 8);
	        choiceY[4] = angleTable[base1 + 4] * w1 / 100 - ox1 + (nx1 >> 8);
	        choiceY[5] = angleTable[base1 + 5] * h1 / 100 - oy1 + (ny1 >> 8);
	        choiceY[6] = angleTable[base1 + 6] * w1 / 100 - ox1 + (nx1 >> 8);
	        choiceY[7] = angleTable[base1 + 7] * h1 / 100 - oy1 + (ny1 >> 8);
	        choiceWeight[0] = angleTable[base2] * w2 / 100 - ox2 + (nx2 >> 8);
	        choiceWeight[1] = angleTable[base2 + 1] * h2 / 100 - oy2 + (ny2 >> 8);
	        choiceWeight[2] = angleTable[base2 + 2] * w2 / 100 - ox2 + (nx2 >> 8);
	        choiceWeight[3] = angleTable[base2 + 3] * h2 / 100 - oy2 + (ny2 >> 8);
	        choiceWeight[4] = angleTable[base2 + 4] * w2 / 100 - ox2 + (nx2 >> 8);
	        choiceWeight[5] = angleTable[base2 + 5] * h2 / 100 - oy2 + (ny2 >> 8);
	        choiceWeight[6] = angleTable[base2 + 6] * w2 / 100 - ox2 + (nx2 >> 8);
	        choiceWeight[7] = angleTable[base2 + 7] * h2 / 100 - oy2 + (ny2 >> 8);
	        // Overlap is confirmed only when each outline passes boxesOverlap against the other
	        // sprite's corners; both checks must succeed.
	        setupLines(choiceY, axisX, choiceUp);
	        setupLines(choiceWeight, axisY, choiceDown);
	        if ((boxesOverlap(axisX, choiceUp, choiceWeight) && boxesOverlap(axisY, choiceDown, choiceY) ? 1 : 0) == 0) {
	          return false;
	        }
	        // In checkOnly mode the caller gets a yes or no and choiceX is left untouched.
	        if (checkOnly) {
	          return true;
	        }
	        int spare2 = 0;
	        int bestDist = 0, bestX = 0, bestY = 0;
	        // Side 0 tests corners of the first sprite against edges of the second, and side 1
	        // swaps them; the loop stops at the first side that yields a crossing.
	        for (int side = 0; side < 2; side++) {
	          int w, h, ox, oy, originPx, originPy;
	          int otherW, otherH, otherOx, otherOy, otherX, otherY;
	          if (side == 0) {
	            w = w1; h = h1; ox = ox1; oy = oy1; originPx = x1; originPy = y1;
	            otherW = w2; otherH = h2; otherOx = ox2; otherOy = oy2; otherX = nx2; otherY = ny2;
	          } else {
	            w = w2; h = h2; ox = ox2; oy = oy2; originPx = x2; originPy = y2;
	            otherW = w1; otherH = h1; otherOx = ox1; otherOy = oy1; otherX = nx1; otherY = ny1;
	          }
	          int minDist = Integer.MAX_VALUE;
	          bestX = 0; bestY = 0;
	          for (int corner = 0; corner < 4; corner++) {
	            // The corners are built from the pre-move origin (x1/y1 or x2/y2), while distances
	            // are measured from the first sprite's next position on both sides.
	            int idx = corner * 2 + base1;
	            if (side == 1) idx = corner * 2 + base2;
	            int px0 = angleTable[idx] * w / 100 - ox + (originPx >> 8);
	            int py0 = angleTable[idx + 1] * h / 100 - oy + (originPy >> 8);
	            int dxs = (nx1 >> 8) - px0;
	            int dys = (ny1 >> 8) - py0;
	            int dist2;
	            if ((dist2 = dxs * dxs + dys * dys) < minDist) {
	              minDist = dist2;
	              bestX = px0;
	              bestY = py0;
	            }
	          }
	          int mx, my;
	          if (side == 0) {
	            bestX += vx1 >> 8;
	            bestY += vy1 >> 8;
	            // The segment runs from the chosen corner 100 steps of velocity backwards on side
	            // 0 and forwards on side 1, always using the first sprite's velocity.
	            mx = bestX - (vx1 >> 8) * 100;
	            my = bestY - (vy1 >> 8) * 100;
	          } else {
	            mx = bestX + (vx1 >> 8) * 100;
	            my = bestY + (vy1 >> 8) * 100;
	          }
	          bestDist = 0;
	          for (int k2 = 0; k2 < 4; k2++) {
	            int idx2 = k2 * 2 + base2;
	            if (side == 1) idx2 = k2 * 2 + base1;
	            int extra = 0;
	            // For the last corner, extra = -8 wraps the edge end back to corner 0, so the
	            // edges are 0-1, 1-2, 2-3 and 3-0.
	            if (k2 == 3) extra -= 8;
	            if (linesIntersect(bestX, bestY, mx, my,
	                angleTable[idx2] * otherW / 100 - otherOx + (otherX >> 8),
	                angleTable[idx2 + 1] * otherH / 100 - otherOy + (otherY >> 8),
	                angleTable[idx2 + 2 + extra] * otherW / 100 - otherOx + (otherX >> 8),
	                angleTable[idx2 + 3 + extra] * otherH / 100 - otherOy + (otherY >> 8),
	                true)) {
	              int dx2 = projectedX - bestX;
	              int dy2 = projectedY - bestY;
	              int dist2b;
	              // The largest squared crossing distance is kept, plus 1, so that even a
	              // zero-length hit leaves bestDist above 0 and ends the side loop.
	              if ((dist2b = dx2 * dx2 + dy2 * dy2) >= bestDist)
	                bestDist = dist2b + 1;
	            }
	          }
	          if (bestDist > 0) {
	            // The root gives pixels, and the shift turns it into 8.8.
	            bestDist = integerSqrt(bestDist) << 8;
	            break;
	          }
	        }
	        // A one-pixel margin (256) is added, so the push is at least one pixel even when no
	        // edge crossing was found.
	        int sumDist = bestDist + 256;
	        int len;
	        // Clamping the length to 1 avoids dividing by zero when the first sprite is not
	        // moving.
	        if ((len = integerSqrt(vx1 * vx1 + vy1 * vy1)) < 1) len = 1;
	        // scale is push length over speed in 8.8. For vx1 = 512 and vy1 = 0 with bestDist 0:
	        // len = 512, scale = 256 * 256 / 512 = 128, shiftX = 512 * 128 >> 8 = 256, so the
	        // sprite moves back one pixel.
	        int scale = (sumDist << 8) / len;
	        int shiftX = vx1 * scale >> 8;
	        int shiftY = vy1 * scale >> 8;
	        int resX = nx1 - shiftX;
	        int resY = ny1 - shiftY;
	        // choiceX[0..1] is the pushed-back 8.8 position and choiceX[2..3] is the contact point
	        // in 8.8.
	        choiceX[0] = resX;
	        choiceX[1] = resY;
	        choiceX[2] = bestX - (shiftX >> 8) << 8;
	        choiceX[3] = bestY - (shiftY >> 8) << 8;
	        // The velocity is scaled by about 1.8 with truncation at each step: vx1 = 100 gives
	        // 600, 120, 3600, 180.
	        choiceX[4] = vx1 * 6 / 5 * 30 / 20;
	        choiceX[5] = vy1 * 6 / 5 * 30 / 20;
	        return true;
	      }
	      return false;
	    }
	    return false;
	  }
	  return false;
	}
	// Direction 0 checks whether any corner lies at or left of targetX, direction 1 at or right of it.
	private static final boolean hasTargetInLine(int x, int y, int vx, int vy, int angle, int shape, int size, int targetX, int direction) {
		// Only the horizontal corner positions at x + vx are compared, in pixels; the first corner
		// that matches ends the search.
		int sector = angleToSector(angle);
		int width = AudioManager.getSpriteMetric(size, 0);
		int offsetX = AudioManager.getSpriteMetric(size, 2);
		int nextX = x + vx;
		int base = sector * 8 + shape * 72;
		boolean found = false;

		for (int corner = 0; corner < 4; ++corner) {
			int idx = corner * 2 + base;
			int spare = 0;

			if (direction == 0 && angleTable[idx] * width / 100 - offsetX + (nextX >> 8) <= targetX >> 8) {
				found = true;
				break;
			}

			if (direction == 1 && angleTable[idx] * width / 100 - offsetX + (nextX >> 8) >= targetX >> 8) {
				found = true;
				break;
			}
		}

		return found;
	}
	/**
	 * Returns one slot to its starting state: clears counters and motion, sets the speed cap to
	 * baseSpeedSteps and places it relative to baseX and scaledMinX. It also clears the shared
	 * bonusSlot whichever slot is reset.
	 */
	private static final void resetSlot(int slot) {
		carRepair[slot] = 0;
		carHits[slot] = 0;
		bounceOffset[slot] = 0;
		carPit[slot] = 0;
		accelY2[slot] = 0;
		carSpin[slot] = 0;
		carLap[slot] = 0;
		carSector[slot] = 0;
		carSpeedMax[slot] = baseSpeedSteps;
		carAlive[slot] = true;
		angles[slot] = 0;
		aiState[slot] = 0;
		stateTimer[slot] = 0;
		bonusSlot = 0;
		carX[slot] = baseX + 29013;
		carY[slot] = scaledMinX + 8533;
		brakeTimer[slot] = 0;
		fill(carTiles[slot], 0);
		carSpeed[slot] = 0;
		carDrift[slot] = 0;
		carAccel[slot] = 0;
		carOffset[slot] = 0;
		accelX[slot] = 0;
		carTurn[slot] = 0;
		carActive[slot] = false;

		if (slot == 1) {
			fill(laneSlots[1], 0);
		}
	}
	private static void drawEntities(boolean foreground, boolean slotsOnly) {
		// Kinds 12, 13, 9, 18, 20, 19, 17 and 30 draw in the foreground pass and the others in the
		// background pass. Kinds 38 to 41 never draw, and slotsOnly skips the split.
		for (int entity = 0; entity < entityCount; ++entity) {
			if ((slotsOnly || (entityKinds[entity] != 12 && entityKinds[entity] != 13 && entityKinds[entity] != 9 && entityKinds[entity] != 18 && entityKinds[entity] != 20 && entityKinds[entity] != 19 && entityKinds[entity] != 17 && entityKinds[entity] != 30 ? !foreground : foreground)) && entityKinds[entity] != 38 && entityKinds[entity] != 39 && entityKinds[entity] != 41 && entityKinds[entity] != 40) {
				// Screen position is world minus scroll, in pixels, offset so the scroll point
				// lands at the centre of the clip area.
				int screenX = (slotX2[entity] - scrollX >> 8) + frameCounter + (clipWidth >> 1);
				int screenY = (slotY2[entity] - scrollY >> 8) + bonus2 + (screenHeight >> 1);

				// Kinds 44, 15 and 45 are never drawn; kinds 8, 42 and 27 go to the slot branch
				// and are drawn even when slotsOnly is set.
				if (entityKinds[entity] != 44 && entityKinds[entity] != 15 && entityKinds[entity] != 45) {
					if (entityKinds[entity] != 8 && entityKinds[entity] != 42 && entityKinds[entity] != 27) {
						if (!slotsOnly) {
							if (entityKinds[entity] == 7) {
								drawImage(screenX, screenY, GameMenu.labelIds[entityKinds[entity]], imageC);
								// The image draw may change the clip, so it is reset to the play
								// area above the HUD (baseHeight).
								graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
							} else {
								AudioManager.drawSprite(screenX, screenY, GameMenu.labelIds[entityKinds[entity]]);
							}
						}
					} else {
						int spare = 0;
						int slot;

						// Finds which slot owns this entity so its angle can pick the sprite
						// frame.
						for (slot = 0; slot < slotOwner.length && slotOwner[slot] != entity; ++slot) {
							;
						}

						int frame;

						// When imageB is loaded, the secondary image set and frame table are used;
						// otherwise the primary ones are used.
						if (imageB != null) {
							frame = valueForAngle(GameMenu.secondaryImageIds, angles[slot + 2] >> 8);
						} else {
							frame = valueForAngle(GameMenu.primaryImageIds, angles[slot + 2] >> 8);
						}

						if (imageB != null) {
							drawSlotImage(slot + 2, screenX, screenY, imageB, frameImage, frame);
						} else {
							drawSlotImage(slot + 2, screenX, screenY, iconImage, buttonImage, frame);
						}

						graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
					}
				}
			}
		}
	}
	public static final byte[] encodeTile(byte[] data, byte[] gammaTable, byte[] colorTypes, int width, int height) {
		// The row mirror doubles the width, the vertical mirror doubles the height, and the
		// encoder then gets a 2w by 2h image at 8 bits.
		data = mirrorRows(data, width, height, 8);
		data = mirrorVertically(data, width << 1, height, 8);
		return encodePng(data, width << 1, height << 1, 8, colorTypes, gammaTable, 0);
	}
	private static final int valueForAngle(int[] table, int angle) {
		return table[angleToSector(angle)];
	}
	// Maps an angle in -128..128 to one of 23 sprite sectors; 11 is straight ahead.
	public static final int angleToSector(int angle) {
		// Sectors 7 to 15 cover steps of 7 near the centre, and the outer sectors cover steps of
		// 14. For example, -20 gives 8, 0 gives 11, and any value outside -128..128 also gives 11.
		return angle < -4 && angle >= -11 ? 10 : (angle < -11 && angle >= -18 ? 9 : (angle < -18 && angle >= -25 ? 8 : (angle < -25 && angle >= -32 ? 7 : (angle > 4 && angle <= 11 ? 12 : (angle > 11 && angle <= 18 ? 13 : (angle > 18 && angle <= 25 ? 14 : (angle > 25 && angle <= 32 ? 15 : (angle < -32 && angle >= -46 ? 6 : (angle < -46 && angle >= -60 ? 5 : (angle < -60 && angle >= -74 ? 4 : (angle < -74 && angle >= -88 ? 3 : (angle < -88 && angle >= -102 ? 2 : (angle < -102 && angle >= -116 ? 1 : (angle < -116 && angle >= -128 ? 0 : (angle > 32 && angle <= 46 ? 16 : (angle > 46 && angle <= 60 ? 17 : (angle > 60 && angle <= 74 ? 18 : (angle > 74 && angle <= 88 ? 19 : (angle > 88 && angle <= 102 ? 20 : (angle > 102 && angle <= 116 ? 21 : (angle > 116 && angle <= 128 ? 22 : 11)))))))))))))))))))));
	}
	private static final void drawHud() {
		// Everything is drawn along the bottom edge of the full screen height, below the play-area
		// clip.
		graphics.setClip(frameCounter, bonus2, clipWidth, screenHeight);
		int bottom = bonus2 + screenHeight;
		int x = frameCounter;

		int tileX = 0;
		// When dirty, sprite 38 is tiled across the whole width every 45 px before the markers, so
		// stale HUD content is covered.
		if (dirty) {
			while (x <= frameCounter + clipWidth) {
				AudioManager.drawSprite(x, bottom, 38);
				x += 45;
			}
		}

		drawMarkers(bonus2 + 12, false);
		drawMarkers(bonus2 + 12, true);
		// The right half is always retiled from 10 px left of centre, under the counter.
		x = frameCounter + (clipWidth >> 1) - 10;

		while (x <= frameCounter + clipWidth) {
			AudioManager.drawSprite(x, bottom, 38);
			x += 45;
		}

		drawIcons(frameCounter + clipWidth - 2, bottom, false, false);
		x = frameCounter + (clipWidth >> 1) - 10;
		int meterX = frameCounter + 10;

		// inMenu carries a dirty frame into the next call: the meter is drawn on the dirty frame,
		// and on the following frame the full width is retiled and the meter drawn again.
		if (!dirty) {
			if (inMenu) {
				for (tileX = frameCounter; tileX <= frameCounter + clipWidth; tileX += 45) {
					AudioManager.drawSprite(tileX, bottom, 38);
				}

				inMenu = false;
				drawMeter(meterX, bottom, x - meterX);
			}
		} else {
			if (dirty) {
				inMenu = true;
			} else {
				inMenu = false;
			}

			drawMeter(meterX, bottom, x - meterX);
			dirty = false;
		}

		// The label for currentAttack is drawn only while activeSlotCount is above -1 and
		// activeSide is 0.
		if (activeSlotCount > -1 && activeSide == 0) {
			AudioManager.drawSprite(frameCounter + (clipWidth >> 1) + 3, bottom - 14, GameMenu.labelIds[currentAttack]);
		}
	}
	private static final void drawMarkers(int y, boolean primary) {
		// Markers are hidden while collisionIndex is set or while paused, crashed or bossSpawned
		// is true.
		if (collisionIndex <= -1 && !paused && !crashed && !bossSpawned) {
			for (int entity = 0; entity < entityCount; ++entity) {
				// Entities qualify by tile kind (0 in the primary pass, 2 in the other) and by
				// lying more than farDistance above baseY.
				if ((primary ? GameMenu.tileKinds[entityKinds[entity]] == 0 : GameMenu.tileKinds[entityKinds[entity]] == 2) && slotY2[entity] < baseY - farDistance) {
					int markerX = (slotX2[entity] - scrollX >> 8) + frameCounter + (clipWidth >> 1);
					int markerY = y;

					if (primary) {
						AudioManager.drawSprite(markerX, markerY, 74);
					} else {
						AudioManager.drawSprite(markerX, markerY, 75);

						// Sprite 76 blinks on for the second half of every 200 counts of cursorX.
						if (cursorX % 200 >= 100) {
							AudioManager.drawSprite(markerX, markerY, 76);
						}
					}
				}
			}
		}
	}
	private static final void drawMeter(int x, int y, int width) {
		// The background bar spans the full width; the fill spans width * bonusGoal >> 12, so 4096
		// fills it, and width 60 with bonusGoal 2048 gives 30.
		drawBar(x, y, width, width, barWidths, 0, false);
		drawBar(x, y, width, width * bonusGoal >> 12, barHeights, 1, false);
		graphics.setClip(frameCounter, bonus2, clipWidth, screenHeight);
	}
	private static final void drawBar(int x, int y, int width, int fillWidth, int[] sprites, int capOffset, boolean animated) {
		// sprites[0] is the left cap, sprites[1] the repeating segment and sprites[2] the end cap;
		// the clip stops anything from showing beyond fillWidth.
		int segmentWidth = AudioManager.getSpriteMetric(sprites[1], 0);
		int endWidth = AudioManager.getSpriteMetric(sprites[2], 0);
		int clipLimit = fillWidth;
		AudioManager.getGraphics().setClip(x, bonus2, clipLimit, screenHeight);
		AudioManager.drawSprite(x + fillWidth - 2, y, sprites[2]);

		int innerWidth;

		// The segment clip is fillWidth minus the end cap, kept between 0 and fillWidth.
		if ((innerWidth = fillWidth - endWidth) > clipLimit) {
			innerWidth = clipLimit;
		}

		if (innerWidth < 0) {
			innerWidth = 0;
		}

		AudioManager.getGraphics().setClip(x, bonus2, innerWidth, screenHeight);
		int passes = 1;

		if (animated) {
			passes = 2;
		}

		for (int pass = 0; pass < passes; ++pass) {
			int segmentX = x;
			int startX = x;
			int travelled = 0;

			// Animated bars start one segment to the left and scroll with cursorX, wrapping modulo
			// innerWidth + segmentWidth. Pass 0 scrolls at cursorX / 40 and pass 1 at cursorX / 20
			// with sprite 67.
			if (animated) {
				segmentX -= segmentWidth;
				startX -= segmentWidth;
			}

			while (segmentX < x + fillWidth - endWidth) {
				if (animated) {
					if (pass == 0) {
						AudioManager.drawSprite(startX + (travelled + cursorX / 40) % (innerWidth + segmentWidth), y, sprites[1]);
					} else {
						AudioManager.drawSprite(startX + (travelled + cursorX / 20) % (innerWidth + segmentWidth), y, 67);
					}
				} else {
					AudioManager.drawSprite(segmentX, y, sprites[1]);
				}

				segmentX += segmentWidth;
				travelled += segmentWidth;
			}
		}

		AudioManager.getGraphics().setClip(x, bonus2, clipLimit, screenHeight);
		AudioManager.drawSprite(x + capOffset - 1, y, sprites[0]);
	}
	private static final void drawNumber(int x, int y, int[] digits, int value) {
		int digitWidth = AudioManager.getSpriteMetric(digits[0], 0);
		// Digits are centred on x. With width 8, x 50 and value 37, x becomes 46, the 3 is drawn
		// at 38 and the 7 at 46.
		x -= digitWidth >> 1;

		if (value > 9) {
			int tensX = x - digitWidth;
			AudioManager.drawSprite(tensX, y, digits[value / 10]);
			AudioManager.drawSprite(tensX + digitWidth, y, digits[value % 10]);
		} else {
			AudioManager.drawSprite(x, y, digits[value]);
		}
	}
	private static final void drawIcons(int x, int y, boolean alwaysVisible, boolean shortForm) {
		int spare = 0;
		int digit = 0;
		// The layout is five digits at 11 px plus two 5 px separators, 65 px in total, so the
		// counter ends at the given x.
		x -= 65;
		splitDigits(countdown);

		for (digit = 0; digit < 5; ++digit) {
			// When difficulty is 0, 1 or 3 and countdown is 10000 or less, the digits blink on
			// only for half of every 250 counts of cursorX. A set collisionIndex or alwaysVisible
			// keeps them steady.
			if (difficulty != 3 && difficulty != 0 && difficulty != 1 || countdown > 10000 || collisionIndex > -1 || cursorX % 250 >= 125 || alwaysVisible) {
				AudioManager.drawSprite(x, y, numberIcons[delays[digit]]);
			}

			x += 11;

			// shortForm stops after the fourth digit, before its separator is drawn.
			if (shortForm && digit > 2) {
				break;
			}

			if (digit == 1 || digit == 3) {
				if (difficulty != 3 && difficulty != 0 && difficulty != 1 || countdown > 10000 || collisionIndex > -1 || cursorX % 250 >= 125 || alwaysVisible) {
					AudioManager.drawSprite(x, y, 59);
				}

				x += 5;
			}
		}
	}
	private static final byte[] mirrorRows(byte[] data, int rowBytes, int rows, int bitsPerPixel) {
		// At 4 bits per pixel the count is halved, since two pixels share a byte.
		if (bitsPerPixel == 4) {
			rowBytes >>= 1;
		}

		byte[] result = new byte[(rowBytes << 1) * rows];

		// Returns null when rows or width is zero.
		if (result.length == 0) {
			return null;
		} else {
			int offset = 0;

			for (int row = 0; row < rows; ++row) {
				// Output rows are twice as long, so the target offset is the source offset
				// doubled.
				int target = offset << 1;

				for (int col = 0; col < rowBytes; ++col) {
					// In the 8-bit path each output row is the source row, read past a 4-byte
					// prefix, followed by its reverse: [A, B, C] becomes [A, B, C, C, B, A].
					result[target + col] = data[4 + offset + col];

					if (bitsPerPixel == 4) {
						byte packed = data[offset + rowBytes - 1 - col];
						// Reversing 4-bit pixels also needs the two nibbles in each byte swapped.
						result[target + rowBytes + col] = (byte) ((packed >> 4 & 15 | packed << 4) & 255);
					} else {
						result[target + rowBytes + col] = data[4 + offset + rowBytes - 1 - col];
					}
				}

				offset += rowBytes;
			}

			return result;
		}
	}
}
