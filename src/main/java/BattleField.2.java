/*
 * Per-car race state for a field of up to seven cars, kept in parallel static arrays indexed by
 * car slot. Car 0 is steered from held keys in updatePlayer, car 1 chases aiTarget in updateAi,
 * other cars run through updateCar, and cars from slot 2 on also own an entry in obstacleTiles.
 * Each tick, those methods set speed and lateral from dt, and then updateCarPhysics decays timers,
 * slides, impulses, bounces and spins and moves cars between states. onKey changes the same shared
 * flags and energy values between ticks, and drawStripes paints through the shared graphics field.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleField {
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int playAreaHeight = BattleField.screenHeight - 28;
	private static boolean leaveRequested;
	private static boolean raceFinished;
	private static boolean messageShown;
	private static boolean warningShown;
	private static boolean hintShown;
	private static boolean showStandings;
	/**
	 * Base speed cap, and the other caps are multiples of it: for example, an out-of-control car
	 * may reach maxSpeed * 4 = 2000.
	 */
	private static int maxSpeed = 500;
	/**
	 * Reset to 200 on every press of key 2, and a boost fires only if the next press arrives while
	 * it is still positive.
	 */
	private static int doubleTapTimer;
	private static boolean boosting;
	/**
	 * Only cars 0 and 1 have rows, and each slot counts down by dt to a floor of 0 in
	 * updateCarPhysics; while slot 6 is positive, forward/back and left/right are swapped.
	 */
	private static int[][] powerUpTimers = new int[2][7];
	private static boolean energyReleased = false;
	private static int baseY;
	/**
	 * Every per-car array has seven entries, one for each car slot.
	 */
	private static int[] carX = new int[7];
	private static int[] carY = new int[7];
	private static boolean[] carEnabled = new boolean[7];
	private static boolean[] cautious = new boolean[7];
	private static boolean[] airborne = new boolean[7];
	private static int[] bounceHeight = new int[7];
	private static int[] bounceVelocity = new int[7];
	private static int[] slowTimer = new int[7];
	private static int[] bounceStrength = new int[7];
	private static int[] offTrackTime = new int[7];
	private static int[] spinRate = new int[7];
	private static int[] spinAngle = new int[7];
	/**
	 * Steering value: within -8192..8192 the car is controlled, and beyond that it is out of
	 * control and no longer turns; 8192 < |lateral| <= 18944 counts as off-track time.
	 */
	private static int[] lateral = new int[7];
	private static boolean[] hasGrip = new boolean[7];
	private static boolean[] outOfControl = new boolean[7];
	private static int[] speed = new int[7];
	private static int[] hitCooldown = new int[7];
	/**
	 * States used here: 0 is normal driving, 1 and 3 are timed through stateTime, and 2 holds
	 * speed at -250 until the car is back behind the finish line.
	 */
	private static int[] carState = new int[7];
	private static int[] stateTime = new int[7];
	private static int[] slideVelocity = new int[7];
	private static int[] impulseX = new int[7];
	private static int[] impulseY = new int[7];
	private static int[] brakeTimer = new int[7];
	/**
	 * energy moves toward energyTarget by dt per updatePlayer call, so a change to the target
	 * plays out over several ticks.
	 */
	private static int energy;
	private static int energyTarget;
	private static int pushTime;
	private static int aiTargetX;
	private static int aiTargetY;
	private static boolean opponentShielded;
	private static int playerCooldown;
	private static int wobbleTimer;
	private static int wobbleCount;
	private static int wobbleDirection;
	/**
	 * These build up by step while the player holds against a clamp, and updateCarPhysics bleeds
	 * them toward 0 by dt/2 per tick.
	 */
	private static int[] steerOverflow = new int[7];
	private static int[] speedOverflow = new int[7];
	public static int finishLine;
	public static int boostLine;
	public static int startGap;
	/**
	 * -1 while the race is running, and acceleration, steering and boosting all check for it.
	 */
	private static int endTimer;
	private static boolean aiAlwaysChase;
	private static boolean[] bonusAwarded;
	private static int selectedOption;
	private static Graphics graphics;
	private static int[] obstacleTiles;
	private static int[] tileMap;
	private static boolean actionPressed;
	public static boolean energyChanged;
	private static short energyHudTime;
	private static int[] shieldCounters;
	/**
	 * A value of 1 means an overlay (message, warning or hint) is open and takes the action keys.
	 */
	private static byte overlayState;

	// Draws a striped line; the last two passes are drawn in black as an outline
	private static void drawStripes(int x1, int y1, int x2, int y2,
			int lines, int inset) {
		// A vertical segment offsets its passes in x; any other segment offsets them in y.
		boolean vertical = x1 == x2;

		boolean upward = true;
		for (int line = 0; line < lines; line++) {
			if (line >= lines - 2)
				graphics.setColor(0);
			else
				graphics.setColor(16777215);
			if (!vertical) {
				int shift = line + 1 >> 1;
				if (upward)
					shift = -shift;
				graphics.drawLine(x1 + (line + 1 >> 1) + inset, y1 + shift, x2
						- (line + 1 >> 1) - inset, y2 + shift);
				// Each white pass gets single black pixels at its ends, which cap the stripe.
				if (line < lines - 2) {
					graphics.setColor(0);
					graphics.drawLine(x1 + (line + 1 >> 1) + inset, y1 + shift,
							x1 + (line + 1 >> 1) + inset, y1 + shift);
					graphics.drawLine(x2 - (line + 1 >> 1) - inset, y2 + shift,
							x2 - (line + 1 >> 1) - inset, y2 + shift);
				}
			} else {
				int shift = line + 1 >> 1;
				if (upward)
					shift = -shift;
				graphics.drawLine(x1 + shift, y1 + (line + 1 >> 1) + inset, x2
						+ shift, y2 - (line + 1 >> 1) - inset);
				if (line < lines - 2) {
					graphics.setColor(0);
					graphics.drawLine(x1 + shift, y1 + (line + 1 >> 1) + inset,
							x1 + shift, y1 + (line + 1 >> 1) + inset);
					graphics.drawLine(x2 + shift, y2 - (line + 1 >> 1) - inset,
							x2 + shift, y2 - (line + 1 >> 1) - inset);
				}
			}
			upward = !upward;
		}
	}

	public static final void onKey(int keyCode) {
		switch (keyCode) {
		case 1:
			if (raceFinished && !warningShown && !hintShown
					&& (!messageShown || overlayState != 1)) {
				showStandings = !showStandings;
				return;
			}
			break;
		case 2:
			if (raceFinished && !warningShown && !hintShown
					&& (!messageShown || overlayState != 1)) {
				showStandings = !showStandings;
				return;
			}
			// a second press within the double-tap window spends energy on a boost
			if (doubleTapTimer > 0 && energy >= 1365 && endTimer == -1
					&& overlayState != 1) {
				boosting = true;
				energy -= 1365;
				energyTarget = energy;
				energyChanged = true;
			}
			// Because every press restarts the window, two presses must fall within 200 of each
			// other to count as a double tap.
			doubleTapTimer = 200;
			return;
		case 7:
		case 15:
			if (overlayState == 1) {
				if (MainMenu.selectedMode == 0 && MainMenu.resumedFromMenu) {
					openMenu(110, -1, -1);
					MainMenu.selectedMode = 1;
				} else {
					// A message closes on its own and ends the press, but dismissing a warning or
					// hint falls through, so the same press also reaches the end-timer and energy
					// checks below.
					if (messageShown) {
						overlayState = 0;
						messageShown = false;
						playStatusSound();
						return;
					}
					if (!warningShown && !hintShown) {
						overlayState = 0;
					} else {
						overlayState = 0;
						warningShown = false;
						hintShown = false;
						playStatusSound();
					}
				}
			} else if (!actionPressed) {
				actionPressed = true;
			}
			// Once the race is ending, a press sets endTimer to 20000, and after the finish it
			// also requests leaving.
			if (endTimer > -1) {
				endTimer = 20000;
				if (raceFinished) {
					leaveRequested = true;
					overlayState = 0;
				}
			}
			// Energy is released only when it isn't already draining: the target drops by 1024,
			// floored at 0, and updatePlayer drains energy toward it; for example, 3000 heads to
			// 1976.
			if (carState[0] == 0 && energyTarget >= energy && endTimer == -1) {
				energyTarget -= 1024;
				if (energyTarget < 0)
					energyTarget = 0;
				if (energy > 0)
					energyReleased = true;
			}
			break;
		case 20:
			// Keys 20 and 21 cycle selectedOption through 0..2 with wraparound.
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = 2;
				return;
			}
			break;
		case 21:
			selectedOption++;
			if (selectedOption > 2) {
				selectedOption = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	private static final void fill(int[] values, int value) {
		int index = 0;
		while (index < values.length)
			values[index++] = value;
	}

	private static final void updatePlayer(int dt) {
		// Energy is eased toward the target by dt per call without overshooting.
		if (energy < energyTarget) {
			energyChanged = true;
			energy += dt;
			if (energy > energyTarget)
				energy = energyTarget;
		} else if (energy > energyTarget) {
			energyChanged = true;
			energy -= dt;
			if (energy < energyTarget)
				energy = energyTarget;
		}
		if (energyChanged)
			energyHudTime -= dt;
		int brake;
		// Acceleration and braking are both 1.5 * dt, for example 30 at dt 20; slowTimer cuts
		// accel and step to a fifth (30 becomes 6) but never brake.
		int accel = brake = dt * 3 >> 1;
		if (slowTimer[0] > 0)
			accel /= 5;
		int step = dt;
		if (slowTimer[0] > 0)
			step /= 5;
		boolean pastFinish = false;

		// Past baseY + finishLine the car is forced forward and steering is ignored.
		if (carY[0] > baseY + finishLine) {
			pastFinish = true;
		}

		boolean pushing = false;

		if (carState[0] == 0) {
			// An active brakeTimer takes priority over being out of control, boosting and key
			// input.
			if (brakeTimer[0] > 0) {
				speed[0] -= brake;
				if (speed[0] < -500) {
					speed[0] = -500;
				}
			} else if (lateral[0] < -8192 || lateral[0] > 8192) {
				outOfControl[0] = true;
				speed[0] += step * 2 / 3;
				if (speed[0] > maxSpeed * 4)
					speed[0] = maxSpeed * 4;
			} else if (boosting && endTimer == -1) {
				// A boost accelerates at double rate up to 1500, three times the normal forward
				// cap of 500.
				speed[0] += accel * 2;
				if (speed[0] > 1500)
					speed[0] = 1500;
			} else {
				boolean forward;
				boolean backward;
				// power-up slot 6 swaps the controls
				if (powerUpTimers[0][6] > 0) {
					forward = Input.isKeyHeld(1) || Input.isKeyHeld(11)
							|| Input.isKeyHeld(13);
					backward = Input.isKeyHeld(2) || Input.isKeyHeld(17)
							|| Input.isKeyHeld(19);
				} else {
					forward = Input.isKeyHeld(2) || Input.isKeyHeld(17)
							|| Input.isKeyHeld(19);
					backward = Input.isKeyHeld(1) || Input.isKeyHeld(11)
							|| Input.isKeyHeld(13);
				}
				// pushTime grows only while forward is held beyond boostLine, and it is cleared
				// below once the car is neither pushing nor past the finish.
				if (forward && carY[0] >= baseY + boostLine) {
					pushTime += dt;
					pushing = true;
				}
				if (pastFinish) {
					forward = true;
					backward = false;
				}
				if (forward && endTimer == -1) {
					speed[0] += accel;
					// Holding forward at the 500 cap adds step to speedOverflow while physics
					// removes dt/2, so at dt 20 the overflow grows by a net 10 per tick.
					if (speed[0] > 500) {
						speed[0] = 500;
						speedOverflow[0] += step * 1;
					}
				} else if (backward && endTimer == -1) {
					speed[0] -= accel;
					if (speed[0] < -500) {
						speed[0] = -500;
						speedOverflow[0] -= step * 1;
					}
				} else if (speed[0] > 0) {
					speed[0] -= accel;
					if (speed[0] < 0)
						speed[0] = 0;
				} else if (speed[0] < 0) {
					speed[0] += accel;
					if (speed[0] > 0)
						speed[0] = 0;
				}
			}
		}
		// In state 1, speed rises by step to maxSpeed regardless of input.
		if (carState[0] == 1) {
			if (lateral[0] < -8192 || lateral[0] > 8192) {
				outOfControl[0] = true;
				speed[0] += step * 2 / 3;
				if (speed[0] > maxSpeed * 4)
					speed[0] = maxSpeed * 4;
			} else {
				speed[0] += step;
				if (speed[0] > maxSpeed)
					speed[0] = maxSpeed;
			}
		}
		if (carState[0] == 2) {
			speed[0] = -250;
		}
		if (!pushing && !pastFinish) {
			pushTime = 0;
		}
		// Turning is 34 * dt per tick: at dt 20 that is 680, so lateral goes from 0 to the 8192
		// clamp in 13 ticks.
		int turn = dt * 34;
		if (slowTimer[0] > 0)
			turn /= 5;
		if (Math.abs(lateral[0]) > 8192)
			turn = 0;
		// Steering needs state 0 or a grounded car, and no spin in progress.
		if ((carState[0] == 0 || !airborne[0]) && spinAngle[0] == 0) {
			boolean left;
			boolean right;
			if (powerUpTimers[0][6] > 0) {
				left = Input.isKeyHeld(4) || Input.isKeyHeld(13)
						|| Input.isKeyHeld(19);
				right = Input.isKeyHeld(3) || Input.isKeyHeld(11)
						|| Input.isKeyHeld(17);
			} else {
				left = Input.isKeyHeld(3) || Input.isKeyHeld(11)
						|| Input.isKeyHeld(17);
				right = Input.isKeyHeld(4) || Input.isKeyHeld(13)
						|| Input.isKeyHeld(19);
			}
			if (pastFinish) {
				left = false;
				right = false;
			}
			if (left && endTimer == -1) {
				lateral[0] -= turn;
				// The turn > 0 guard keeps an out-of-range lateral, where turn was zeroed, from
				// being snapped back to the clamp.
				if (turn > 0 && lateral[0] < -8192) {
					lateral[0] = -8192;
					steerOverflow[0] -= step * 1;
				}
			} else if (right && endTimer == -1) {
				lateral[0] += turn;
				if (turn > 0 && lateral[0] > 8192) {
					lateral[0] = 8192;
					steerOverflow[0] += step * 1;
				}
			} else if (lateral[0] < 0) {
				lateral[0] += turn;
				if (turn > 0 && lateral[0] > 0)
					lateral[0] = 0;
			} else if (lateral[0] > 0) {
				lateral[0] -= turn;
				if (turn > 0 && lateral[0] < 0)
					lateral[0] = 0;
			}
		}
	}

	private static final void updateCar(int car, int dt) {
		int step = dt;
		if (slowTimer[car] > 0)
			step /= 5;
		if (carState[car] == 0) {
			if (lateral[car] >= -8192 && lateral[car] <= 8192) {
				// Speed is assigned directly instead of accelerated: past baseY - 1.5 * startGap
				// (baseY - 150 for startGap 100), the car runs at maxSpeed if cautious or at twice
				// that otherwise.
				if (carY[car] >= baseY - startGap - (startGap >> 1)) {
					if (cautious[car])
						speed[car] = maxSpeed;
					else
						speed[car] = maxSpeed * 2;
				} else
					speed[car] = 0;
			} else {
				outOfControl[car] = true;
				speed[car] += step / 3;
				if (speed[car] > maxSpeed * 4)
					speed[car] = maxSpeed * 4;
			}
		} else if (carState[car] == 1) {
			if (lateral[car] >= -8192 && lateral[car] <= 8192) {
				speed[car] += step;
				if (speed[car] > maxSpeed * 3)
					speed[car] = maxSpeed * 3;
			} else {
				outOfControl[car] = true;
				speed[car] += step / 3;
				if (speed[car] > maxSpeed * 4)
					speed[car] = maxSpeed * 4;
			}
		}
		// These cars never steer on their own and only recentre at 16 * dt per tick.
		int turn = dt * 16;
		if (slowTimer[car] > 0)
			turn /= 5;
		if (Math.abs(lateral[car]) > 8192)
			turn = 0;
		if (carState[car] == 0 && spinAngle[car] == 0) {
			if (lateral[car] < 0) {
				lateral[car] += turn;
				if (turn > 0 && lateral[car] > 0)
					lateral[car] = 0;
			} else if (lateral[car] > 0) {
				lateral[car] -= turn;
				if (turn > 0 && lateral[car] < 0)
					lateral[car] = 0;
			}
		}
	}

	private static final void updateAi(int dt) {
		// the opponent occasionally weaves from side to side
		if (wobbleCount > 0) {
			wobbleTimer -= dt;
			if (wobbleTimer <= 0) {
				// The weave direction flips each time wobbleTimer runs out, and the timer then
				// restarts at 650 plus nextRandom() % 162.
				wobbleTimer = 650 + nextRandom() % 162;
				wobbleCount--;
				if (wobbleDirection == 0)
					wobbleDirection = 1;
				else
					wobbleDirection = 0;
			}
		}
		int dx = aiTargetX - carX[1];
		int dy = aiTargetY - carY[1];
		Math.abs(dx);
		Math.abs(dy);
		// speedRef and lateralRef are pushed to at least 10 and 100 in magnitude, so the
		// thresholds below never collapse to zero.
		int speedRef = speed[1];
		if (Math.abs(speedRef) < 10) {
			if (speedRef < 0)
				speedRef = -10;
			else
				speedRef = 10;
		}
		int lateralRef = lateral[1];
		if (Math.abs(lateralRef) < 100) {
			if (lateralRef < 0)
				lateralRef = -100;
			else
				lateralRef = 100;
		}
		int step = dt;
		if (slowTimer[1] > 0)
			step /= 5;
		if (carState[1] == 0) {
			if (brakeTimer[1] > 0) {
				// The opponent brakes by the full dt, not step, down to -maxSpeed.
				speed[1] -= dt;
				if (speed[1] < -maxSpeed)
					speed[1] = -maxSpeed;
			} else if (lateral[1] >= -8192 && lateral[1] <= 8192) {
				// The opponent only chases along y when the gap beats a speed-scaled threshold: at
				// speedRef 300 a positive dy must exceed 17*300*20/30 = 3400. aiAlwaysChase skips
				// the test, and a weave or the race end blocks it.
				if ((dy < 0 && dy < 17 * speedRef * 20 / 30
						|| dy > 0 && dy > 17 * speedRef * 20 / 30 || aiAlwaysChase)
						&& endTimer == -1 && wobbleCount == 0) {
					if (carY[1] < aiTargetY) {
						speed[1] += step;
						if (speed[1] > maxSpeed)
							speed[1] = maxSpeed;
					} else if (carY[1] > aiTargetY) {
						speed[1] -= step;
						if (speed[1] < -maxSpeed) {
							speed[1] = -maxSpeed;
						}
					}
				} else if (speed[1] < 0) {
					speed[1] += step;
					if (speed[1] > 0) {
						speed[1] = 0;
					}
				} else if (speed[1] > 0) {
					speed[1] -= step;
					if (speed[1] < 0) {
						speed[1] = 0;
					}
				}
			} else {
				outOfControl[1] = true;
				speed[1] += step * 2 / 3;
				if (speed[1] > maxSpeed * 4)
					speed[1] = maxSpeed * 4;
			}
		} else if (carState[1] == 1) {
			if (lateral[1] >= -8192 && lateral[1] <= 8192) {
				speed[1] += step;
				if (speed[1] > maxSpeed)
					speed[1] = maxSpeed;
			} else {
				outOfControl[1] = true;
				speed[1] += step * 2 / 3;
				if (speed[1] > maxSpeed * 4)
					speed[1] = maxSpeed * 4;
			}
		} else if (carState[1] == 2) {
			speed[1] = -250;
		}
		int turn = dt * 16;
		if (slowTimer[1] > 0)
			turn /= 5;
		if (Math.abs(lateral[1]) > 8192)
			turn = 0;
		if (carState[1] == 0 && spinAngle[1] == 0 && !airborne[1]) {
			// While weaving, the opponent steers at double rate in the current direction and
			// ignores the target.
			if (wobbleCount > 0) {
				if (wobbleDirection == 0) {
					lateral[1] += turn * 2;
					if (turn > 0 && lateral[1] > 8192) {
						lateral[1] = 8192;
					}
				} else {
					lateral[1] -= turn * 2;
					if (turn > 0 && lateral[1] < -8192) {
						lateral[1] = -8192;
					}
				}
			} else if ((dx < 0 && dx < 6 * lateralRef / 5 * 20 / 30
					|| dx > 0 && dx > 6 * lateralRef / 5 * 20 / 30 || aiAlwaysChase)
					&& endTimer == -1) {
				if (carX[1] < aiTargetX) {
					lateral[1] += turn;
					if (turn > 0 && lateral[1] > 8192) {
						lateral[1] = 8192;
					}
				} else if (carX[1] > aiTargetX) {
					lateral[1] -= turn;
					if (turn > 0 && lateral[1] < -8192) {
						lateral[1] = -8192;
					}
				}
			} else if (lateral[1] < 0) {
				lateral[1] += turn;
				if (turn > 0 && lateral[1] > 0)
					lateral[1] = 0;
			} else if (lateral[1] > 0) {
				lateral[1] -= turn;
				if (turn > 0 && lateral[1] < 0)
					lateral[1] = 0;
			}
		}
	}

	private static final void updateCarPhysics(int dt, int car) {
		if (car == 0) {
			playerCooldown -= dt;
			if (playerCooldown < 0)
				playerCooldown = 0;
		}
		// Only cars 0 and 1 have power-up rows, so higher slots skip them.
		if (car < 2) {
			int slot = 0;
			while (slot < powerUpTimers[car].length) {
				powerUpTimers[car][slot] -= dt;
				if (powerUpTimers[car][slot] < 0)
					powerUpTimers[car][slot] = 0;
				slot++;
			}
		}
		// decay is 50*dt/16, about 3.1 per ms; for example dt 16 gives 50. It is shared by slide
		// and impulse damping.
		int decay = 50 * dt >> 4;
		if (steerOverflow[car] < 0) {
			steerOverflow[car] += dt / 2;
			if (steerOverflow[car] > 0)
				steerOverflow[car] = 0;
		}
		if (steerOverflow[car] > 0) {
			steerOverflow[car] -= dt / 2;
			if (steerOverflow[car] < 0)
				steerOverflow[car] = 0;
		}
		if (speedOverflow[car] < 0) {
			speedOverflow[car] += dt / 2;
			if (speedOverflow[car] > 0)
				speedOverflow[car] = 0;
		}
		if (speedOverflow[car] > 0) {
			speedOverflow[car] -= dt / 2;
			if (speedOverflow[car] < 0)
				speedOverflow[car] = 0;
		}
		if (spinAngle[car] > 0)
			spinAngle[car] += dt * spinRate[car];
		else if ((lateral[car] < -8192 && lateral[car] >= -18944
				|| lateral[car] > 8192 && lateral[car] <= 18944)
				&& (shieldCounters[car] > 0 || car != 1 || !opponentShielded)) {
			offTrackTime[car] += dt;
			// An unshielded opponent off the track adds progress every tick: 4000 the first time
			// bonusAwarded[6] is set, and 2000 afterwards.
			if (car == 1 && shieldCounters[1] == 0 && !opponentShielded) {
				if (!bonusAwarded[6]) {
					bonusAwarded[6] = true;
					addProgress(4000, 16, false);
				} else
					addProgress(2000, 16, false);
			}
			// long enough off the track starts a spin
			if (offTrackTime[car] >= 300) {
				offTrackTime[car] = 0;
				spinAngle[car] = 1;
				if (lateral[car] > 8192 && lateral[car] <= 18944)
					offTrackTime[car] = 1;
				bounceVelocity[car] = 600;
				bounceStrength[car] = 600;
				spinRate[car] = Math.abs(nextRandom() % 6) + 4;
			}
		} else
			offTrackTime[car] = 0;
		// Height rises by v*dt/4 while gravity removes 10*dt/4, or 9*dt/4 for strength 1200. On
		// landing, a spinning car relaunches at 600, and otherwise strength 600 rebounds at 400,
		// then 266, then stops because 266 is under 400.
		if (bounceVelocity[car] != 0 || bounceHeight[car] != 0) {
			bounceHeight[car] += bounceVelocity[car] * dt >> 2;
			if (bounceStrength[car] == 1200) {
				bounceVelocity[car] -= 9 * dt >> 2;
			} else {
				bounceVelocity[car] -= 10 * dt >> 2;
			}
			if (bounceHeight[car] <= 0) {
				bounceHeight[car] = 0;
				bounceVelocity[car] = 0;
				if (spinAngle[car] != 0) {
					bounceVelocity[car] = 600;
					bounceStrength[car] = 600;
					spinRate[car] = Math.abs(nextRandom() % 6) + 4;
				} else if (bounceStrength[car] >= 400) {
					if (bounceStrength[car] == 1200) {
						bounceVelocity[car] = bounceStrength[car] / 3;
					} else {
						bounceVelocity[car] = bounceStrength[car] * 2 / 3;
					}
					bounceStrength[car] = bounceVelocity[car];
				} else
					bounceStrength[car] = 0;
			}
		}
		// States 1 and 3 end after 1500, at the finish line, or after 800 for cars above 1. Cars 0
		// and 1 go to advanceCar, while obstacle cars write tile 44 back and clear their slot to
		// -1.
		if (endTimer == -1) {
			if (carState[car] == 1 || carState[car] == 3) {
				stateTime[car] += dt;
				if (stateTime[car] >= 1500 || carY[car] >= baseY + finishLine
						|| stateTime[car] >= 800 && car > 1) {
					boolean timedOut = (carState[car] == 1 || carState[car] == 3)
							&& stateTime[car] >= 1500;
					if (car < 2) {
						advanceCar(car, timedOut);
					} else {
						tileMap[obstacleTiles[car - 2]] = 44;
						obstacleTiles[car - 2] = -1;
					}
				}
			}
			// A state-2 car returns to state 0 once it is 8192 or more behind the finish line.
			if (carState[car] == 2 && !airborne[car]) {
				stateTime[car] += dt;
				if (carY[car] <= baseY + finishLine - 8192) {
					carState[car] = 0;
					stateTime[car] = 0;
				}
			}
		}
		hitCooldown[car] -= dt;
		if (hitCooldown[car] < 0)
			hitCooldown[car] = 0;
		slowTimer[car] -= dt;
		if (slowTimer[car] < 0)
			slowTimer[car] = 0;
		if (slideVelocity[car] != 0) {
			// A fast slide above 1000 by a gripping opponent in state 0 adds dt/5 progress per
			// tick.
			if (Math.abs(slideVelocity[car]) > 1000 && car == 1
					&& carState[1] == 0 && hasGrip[1]) {
				addProgress(dt / 5, 1, false);
			}
			if (slideVelocity[car] > 0) {
				// Without grip the slide decays at a quarter rate, and grip returns at zero only
				// if lateral is back within -8192..8192.
				if (hasGrip[car])
					slideVelocity[car] -= decay;
				else
					slideVelocity[car] -= decay >> 2;
				if (slideVelocity[car] < 0) {
					slideVelocity[car] = 0;
					if (lateral[car] >= -8192 && lateral[car] <= 8192) {
						hasGrip[car] = true;
					}
				}
			} else {
				if (hasGrip[car])
					slideVelocity[car] += decay;
				else
					slideVelocity[car] += decay >> 2;
				if (slideVelocity[car] > 0) {
					slideVelocity[car] = 0;
					if (lateral[car] >= -8192 && lateral[car] <= 8192) {
						hasGrip[car] = true;
					}
				}
			}
		}
		// Impulses decay by the same amount in both axes whether or not the car has grip.
		if (impulseX[car] != 0) {
			if (impulseX[car] > 0) {
				impulseX[car] -= decay;
				if (impulseX[car] < 0)
					impulseX[car] = 0;
			} else {
				impulseX[car] += decay;
				if (impulseX[car] > 0)
					impulseX[car] = 0;
			}
		}
		if (impulseY[car] != 0) {
			if (impulseY[car] > 0) {
				impulseY[car] -= decay;
				if (impulseY[car] < 0)
					impulseY[car] = 0;
			} else {
				impulseY[car] += decay;
				if (impulseY[car] > 0)
					impulseY[car] = 0;
			}
		}
	}

}
