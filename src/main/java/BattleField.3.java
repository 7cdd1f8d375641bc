/**
 * Advances a race between seven cars, held in parallel static arrays indexed 0 to 6, and keeps the
 * per-mode round timer. stepCar moves one car for a time step dt: it runs that car's controller,
 * then builds a displacement from its x velocity (carSpeed), y velocity (carPit), drift terms and
 * a camera-driven pull, clamps the y band, and tests the move against the other cars and two wall
 * targets. A clear move is applied; a blocked one restores the angle, hands impulses to the struck
 * car and may score, reset or remove cars. tickTimers selects its rule from difficulty and uses
 * finishTimer as -1 while a round runs, then counts up from 0 after it ends. withinArena and
 * findSlot are geometric tests on shared positions.
 */
public final class BattleField {
    public static int frameCounter = 0;
    public static int tickCounter = 0;
    public static int baseHeight = BattleField.screenHeight - 28;
    private static boolean running;
    private static boolean paused;
    private static int phaseTimer;
    public static int stageIndex;
    private static int speedNumerator = 1;
    private static int speedDenominator = 1;
    public static final short[] digitIconIds = new short[] { 105, 106, 107, 109, 108 };
    private static boolean boostActive;
    /**
     * Indexed [car][slot] for cars 0 and 1; stepCar reads slot 2 to enable boosted movement and
     * slot 4 to double impulses given on impact.
     */
    private static int[][] ShieldState = new int[2][7];
    private static boolean clampSpeed = false;
    private static int dragDivisor = 3000;
    private static int dragFactor = 25;
    private static int cameraX;
    private static int baseY;
    /**
     * Positions of all seven cars; slots 2 to 6 only take part in collisions while carEntity[car -
     * 2] is not -1.
     */
    private static int[] carX = new int[7];
    private static int[] carY = new int[7];
    private static boolean[] carActive = new boolean[7];
    private static boolean[] carVisible = new boolean[7];
    private static boolean[] carDirty = new boolean[7];
    private static int[] carDepth = new int[7];
    /**
     * Angle of each car; stepCar keeps it within plus or minus 8192 while carAlive is set,
     * otherwise wraps it into plus or minus 32768, and uses angles >> 8 for sprite frames and
     * cosTable lookups.
     */
    private static int[] carCounter = new int[7];
    private static int[] carAccel = new int[7];
    private static int[] carSector = new int[7];
    private static int[] angles = new int[7];
    private static boolean[] carAlive = new boolean[7];
    private static boolean[] justCollided = new boolean[7];
    private static int[] accelY2 = new int[7];
    private static int[] aiState = new int[7];
    private static int[] stateTimer = new int[7];
    /**
     * Turn rate added to the angle each step as carHits * dt >> 5.
     */
    private static int[] carHits = new int[7];
    /**
     * carSpeed and carPit act as x and y velocities: each step adds velocity * dt >> 6 to the
     * displacement.
     */
    private static int[] carSpeed = new int[7];
    private static int[] carPit = new int[7];
    private static int[] enemyFrame = new int[7];
    private static int[] enemySpeed = new int[7];
    /**
     * enemyType and enemyHealth hold the x and y impulse recorded at an impact; stepCar only
     * records a new wall bounce while both are zero.
     */
    private static int[] enemyType = new int[7];
    private static int[] enemyHealth = new int[7];
    /**
     * Countdown in dt units; while above zero, drift and camera-pull terms are left out of the
     * move.
     */
    private static int[] carRepair = new int[7];
    /**
     * Per car, counters of consecutive blocked steps toward negative x, positive x, negative y and
     * positive y, plus a fifth counting blocked steps that ended with no motion at all.
     */
    private static int[][] carTiles = new int[7][5];
    private static int[] brakeTimer = new int[7];
    private static int bonusGoal;
    private static int bonusProgress;
    private static int elapsedTime;
    private static boolean canTaunt;
    private static int aiEvadeTime;
    private static int aiEvadeMode;
    private static int aiEvadeSide;
    private static int[] lastDx = new int[7];
    private static int[] lastDy = new int[7];
    private static int[] extraSpeedX = new int[7];
    private static int[] extraSpeedY = new int[7];
    public static int difficulty;
    public static int nearDistance;
    public static int farDistance;
    private static int finishTimer;
    private static int cameraY;
    private static boolean aiWasHit;
    private static boolean[] achievementUnlocked;
    private static final byte[][] byteTables;
    /**
     * Maps traffic cars 2 to 6 to an entity index, with -1 meaning the car is absent.
     */
    private static int[] carEntity;
    private static int[] slotX2;
    private static int[] slotY2;
    private static int[] entityKinds;
    private static int entityCount;
    private static int[] hudValues;
    private static int[] choiceX;
    private static int baseX;
    private static int defaultTargetB;
    private static int accelY;
    public static byte[] cosTable;
    private static int[] carSpeedMax;

    /**
     * Order inside a step matters: the controller runs before the displacement is read, the angle
     * is saved first so a blocked move can undo any turn, and collision results overwrite
     * velocities that the next step reads.
     */
    private static final void stepCar(int dt, int car) {
        int newCY = 0;
        int newCX = 0;
        int angSave = angles[car];
        justCollided[car] = false;
        lastDx[car] = 0;
        lastDy[car] = 0;
        // Not read again before the step ends.
        int obstacleCar = 0;
        if (car == 0) {
            obstacleCar = 1;
        }
        updateCarPhysics(dt, car);
        if (car == 1) {
            updateAi(dt);
        } else if (car == 0) {
            // One-shot flag: the first player step after it is set subtracts 2500 from the
            // player's y velocity.
            if (clampSpeed) {
                clampSpeed = false;
                carPit[car] -= 2500;
            }
            updatePlayer(dt);
        } else {
            updateCar(car, dt);
        }
        // Example: carSpeed 2000 with dt 32 gives 64000 >> 6 = 1000 units of x displacement.
        int deltaX = 0 + (carSpeed[car] * dt >> 6);
        int deltaY = 0 + (carPit[car] * dt >> 6);
        int boosted = 0;
        // Only the player can be boosted, either while bonusProgress is below bonusGoal or while
        // shield slot 2 is positive.
        if (car == 0 && bonusProgress < bonusGoal || car == 0 && ShieldState[0][2] > 0) {
            boosted = 1;
            fillProjection(carX[0], carY[0], angles[0], frameForAngle(GameMenu.primaryImageIds, angles[0] >> 8), false);
        }
        // Drift applies to cars 0 and 1 always, and to traffic only when carVisible is false.
        if (carRepair[car] == 0 && (car <= 1 || !carVisible[car])) {
            boolean mud = false;
            if (boosted != 0) {
                // Boosted drift uses dt * 3 >> 5, 1.5 times the normal dt >> 4.
                deltaY += (accelY2[car] * dt * 3 >> 5) / 1;
            } else {
                deltaY += (accelY2[car] * dt >> 4) / 1;
            }
            deltaY += (extraSpeedY[car] * dt >> 4) / 1;
        }
        int frame;
        // Turning happens only while carSector is 0.
        if (carSector[car] == 0) {
            int turnRate = carHits[car] * dt >> 5;
            angles[car] += turnRate;
            if (carAlive[car]) {
                if (angles[car] < -8192) {
                    angles[car] = -8192;
                }
                if (angles[car] > 8192) {
                    angles[car] = 8192;
                }
            } else {
                // The AI earns score for spinning while it is not alive and its state is 0.
                if (car == 1 && aiState[1] == 0) {
                    addScore(Math.abs(turnRate >> 8) * 6, 2, false);
                }
                // wrap the angle into one full turn
                if (angles[car] < -32768) {
                    angles[car] += 65536;
                }
                if (angles[car] > 32768) {
                    angles[car] -= 65536;
                }
            }
        }
        // angles >> 8 lies in -128..128, and & 255 folds negative values into a 0..255 table
        // index.
        byte col = cosTable[angles[car] >> 8 & 255];
        // Example: cameraX 1200, dt 30 with the default factor 25 and divisor 3000 gives -(1200 *
        // 25 * 30) / 3000 = -300.
        int state = -(cameraX * dragFactor * dt) / dragDivisor;
        // The camera pull only applies while the car faces within plus or minus 8192 of straight,
        // and is scaled by the cosine byte.
        if (Math.abs(angles[car]) <= 8192 && carRepair[car] == 0 && (car <= 1 || !carVisible[car])) {
            boolean surf = false;
            if (car == 0) {
                if (boosted != 0) {
                    deltaX += (-(col * state * 3) >> 6) * 1 / 1 / 1;
                } else {
                    deltaX += (-(col * state) >> 5) * 1 / 1 / 1;
                }
            } else if (car == 1 && aiEvadeMode > 0) {
                // The AI while evading gets half the speed-ratio-scaled pull.
                deltaX += (-(col * state) >> 5) * speedNumerator / speedDenominator * 1 / 2 / 1;
            } else {
                deltaX += (-(col * state) >> 5) * speedNumerator / speedDenominator / 1;
            }
            deltaX += (extraSpeedX[car] * dt >> 4) / 1;
        }
        // Both countdowns stop at zero so later tests can compare them with 0.
        carRepair[car] -= dt;
        if (carRepair[car] < 0) {
            carRepair[car] = 0;
        }
        brakeTimer[car] -= dt;
        if (brakeTimer[car] < 0) {
            brakeTimer[car] = 0;
        }
        if (car < 2) {
            frame = frameForAngle(GameMenu.primaryImageIds, angles[car] >> 8);
        } else {
            frame = frameForAngle(GameMenu.secondaryImageIds, angles[car] >> 8);
        }
        boolean xFirst = false;
        boolean hitFirstWall = false;
        boolean hitSecondWall = false;
        int hitCar = -1;
        // The step is scaled to two thirds before any test: a displacement of 1000 becomes 666.
        int ds_x = deltaX * 20 / 30;
        int ds_y = deltaY * 20 / 30;
        // Keeps the player's y from passing baseY + nearDistance; the cut move also clears the
        // player's y drift so it does not build up against the limit.
        if (car == 0 && carY[0] + ds_y > baseY + nearDistance && aiState[0] == 0 && !justCollided[0] && !boostActive && elapsedTime < 99999999) {
            ds_y = baseY + nearDistance - carY[0];
            accelY2[0] = 0;
            extraSpeedY[0] = 0;
        }
        if (car == 1 && carY[1] + ds_y > baseY + nearDistance && aiState[1] == 0 && !justCollided[1] && elapsedTime < 99999999) {
            ds_y = baseY + nearDistance - carY[1];
        }
        // The far limit baseY - farDistance only holds while the round is still running.
        if (finishTimer == -1) {
            if (car == 1 && carY[1] + ds_y < baseY - farDistance) {
                ds_y = baseY - farDistance - carY[1];
            }
            if (car == 0 && carY[0] + ds_y < baseY - farDistance) {
                ds_y = baseY - farDistance - carY[0];
                accelY2[0] = 0;
                extraSpeedY[0] = 0;
            }
        }
        // look for another car in the same depth range that the move would overlap
        for (int cc = 0; cc < 7; ++cc) {
            // Traffic slots whose entity is -1 are skipped.
            if (cc == car || cc > 1 && carEntity[cc - 2] == -1) continue;
            int otherFrame = cc < 2 ? frameForAngle(GameMenu.primaryImageIds, angles[cc] >> 8) : frameForAngle(GameMenu.secondaryImageIds, angles[cc] >> 8);
            boolean closeEnough = false;
            int depthDiff = carDepth[car] - carDepth[cc];
            // Cars count as near when their depths differ by at most 28672 in either direction.
            if (depthDiff >= 0 && depthDiff <= 28672 || depthDiff <= 0 && depthDiff >= -28672) {
                closeEnough = true;
            }
            // A car marked dirty never collides with others, and also skips the wall tests.
            if (carDirty[car] || carDirty[cc]) {
                closeEnough = false;
            }
            if (!closeEnough || !spritesOverlap(carX[car], carY[car], ds_x, ds_y, angles[car] >> 8, 0, frame, carX[cc], carY[cc], 0, 0, angles[cc] >> 8, 0, otherFrame, false)) continue;
            hitCar = cc;
            obstacleCar = cc;
            break;
        }
        if (hitCar == -1) {
            int wallIndex = -1;
            // The two wall tests run in order, so only the first target hit is reported.
            if (!carDirty[car] && hasTargetInLine(carX[car], carY[car], ds_x, ds_y, angles[car] >> 8, 0, frame, baseX, 0)) {
                wallIndex = 0;
                hitFirstWall = true;
            } else if (!carDirty[car] && hasTargetInLine(carX[car], carY[car], ds_x, ds_y, angles[car] >> 8, 0, frame, defaultTargetB, 1)) {
                wallIndex = 1;
                hitSecondWall = true;
            }
            if (wallIndex >= 0) {
                if (car == 1) {
                    aiEvadeMode = 0;
                }
                xFirst = true;
                // A blocked move restores the saved angle, and the position is left unchanged.
                angles[car] = angSave;
                if (enemyType[car] == 0 && enemyHealth[car] == 0) {
                    if (wallIndex == 0) {
                        enemyFrame[car] = baseX;
                    } else {
                        enemyFrame[car] = defaultTargetB;
                    }
                    // Records the impact point: x from the wall target, y from the car's y minus
                    // the frame height shifted by 7, in camera-relative form with cameraY added.
                    enemySpeed[car] = carY[car] - (AudioManager.frameHeight(frame, 1) << 7) + cameraY;
                    // Bounce x velocity is minus the scaled move per dt: ds_x 600 with dt 30 gives
                    // -(600 * 8 / 5 * 50) / 30 = -1600.
                    enemyType[car] = -(ds_x * 8 / 5 * 50) / dt;
                    enemyHealth[car] = 0;
                    // The limit scales with the speed ratio for other cars; the player uses 6000,
                    // or 9000 when boosted, and values beyond the limit are replaced by 100 or
                    // -100.
                    int max = 6000 * speedNumerator / speedDenominator;
                    if (car == 0) {
                        max = 6000;
                        if (boosted != 0) {
                            max = 9000;
                        }
                    }
                    if (enemyType[car] > max) {
                        enemyType[car] = 100;
                    }
                    if (enemyType[car] < -max) {
                        enemyType[car] = -100;
                    }
                    carRepair[car] = 200;
                    carHits[car] = 0;
                    // Spin from a wall hit is half the bounce, and only for a car facing within
                    // plus or minus 8192.
                    if (Math.abs(angles[car]) <= 8192) {
                        carHits[car] = enemyType[car] >> 1;
                    }
                    carSpeed[car] = enemyType[car] >> 1;
                    // Unlocks achievement 0 once, when the AI in state 0 hits a wall faster than
                    // 4000 outside mode 4.
                    if (car == 1 && aiState[1] == 0 && Math.abs(enemyType[car]) > 4000 && !achievementUnlocked[0] && difficulty != 4) {
                        achievementUnlocked[0] = true;
                        resetCooldown(car);
                        advanceCar(car, true);
                        addScore(4000, 10, false);
                    }
                }
                // In mode 4 every wall hit by car 0 or 1 resets that car; an AI hit adds score and
                // bumps hudValues[0], a player hit bumps hudValues[1].
                if (difficulty == 4 && car < 2) {
                    resetCooldown(car);
                    advanceCar(car, true);
                    if (car == 1) {
                        addScore(0, 20, true);
                        hudValues[0]++;
                        addScore(1000, -1, false);
                    } else if (car == 0) {
                        hudValues[1]++;
                    }
                }
            } else {
                // lastDx and lastDy record only applied moves; the stuck check below reads them.
                carX[car] += ds_x;
                carY[car] += ds_y;
                lastDx[car] = ds_x;
                lastDy[car] = ds_y;
            }
        } else {
            boolean struckByTraffic = false;
            // struckByTraffic means a traffic car ran into car 0 or 1; hitTraffic means car 0 or 1
            // ran into traffic.
            if (car > 1 && hitCar < 2) {
                struckByTraffic = true;
            }
            boolean hitTraffic = false;
            if (car < 2 && hitCar > 1) {
                hitTraffic = true;
            }
            // In mode 3, each first knock on a car still in state 0 credits the car that did not
            // cause it: +2000 for the player, -1000 for the AI.
            if (difficulty == 3 && (struckByTraffic || hitTraffic) && finishTimer == -1) {
                if (struckByTraffic && aiState[car] == 0) {
                    hudValues[hitCar]++;
                    if (hitCar == 0) {
                        addScore(2000, -1, true);
                    } else {
                        addScore(-1000, -1, true);
                    }
                }
                if (hitTraffic && aiState[hitCar] == 0) {
                    hudValues[car]++;
                    if (car == 0) {
                        addScore(2000, -1, true);
                    } else {
                        addScore(-1000, -1, true);
                    }
                }
            }
            int target = hitCar;
            // A blocked move with no displacement skips the impulse exchange.
            if (ds_x != 0 || ds_y != 0) {
                enemyFrame[hitCar] = choiceX[2];
                enemySpeed[hitCar] = choiceX[3] + cameraY;
                // choiceX slots 4 and 5 are turned into rates by * 50 / dt, matching the
                // wall-bounce conversion.
                enemyType[hitCar] = choiceX[4] * 50 / dt;
                enemyHealth[hitCar] = choiceX[5] * 50 / dt;
                if (struckByTraffic) {
                    // A traffic car that rams car 0 or 1 is thrown sideways at 2300 to 2799 away
                    // from the struck car's x, loses carAlive, and halves the y impulse it passes
                    // on.
                    carPit[car] = -enemyHealth[hitCar];
                    int rrr = Math.abs(nextRandom() % 500);
                    int rrr2 = nextRandom() % 2200;
                    if (carX[car] < carX[hitCar]) {
                        carSpeed[car] = -2300 - rrr;
                    } else {
                        carSpeed[car] = 2300 + rrr;
                    }
                    carHits[car] = (carSpeed[car] + rrr2) * 3 >> 1;
                    carAlive[car] = false;
                    enemyHealth[hitCar] = enemyHealth[hitCar] / 2;
                    if (aiState[car] == 0) {
                        aiState[car] = 1;
                        carSpeedMax[car] = 0;
                        stateTimer[car] = 0;
                    }
                }
                // The player's limit is 4000, 15000 while boostActive (which also sets canTaunt)
                // or 6000 when boosted; others scale 4000 by the speed ratio.
                int max = 4000 * speedNumerator / speedDenominator;
                if (car == 0) {
                    max = 4000;
                    if (boostActive) {
                        max = 15000;
                        canTaunt = true;
                    } else if (boosted != 0) {
                        max = 6000;
                    }
                }
                if (enemyType[hitCar] > max) {
                    enemyType[hitCar] = 100;
                }
                if (enemyType[hitCar] < -max) {
                    enemyType[hitCar] = -100;
                }
                if (enemyHealth[hitCar] > max) {
                    enemyHealth[hitCar] = 100;
                }
                if (enemyHealth[hitCar] < -max) {
                    enemyHealth[hitCar] = -100;
                }
                carRepair[hitCar] = 200;
                if (hitTraffic && aiState[hitCar] == 0) {
                    aiState[hitCar] = 1;
                    carSpeedMax[hitCar] = 0;
                    stateTimer[hitCar] = 0;
                }
                carHits[hitCar] = 0;
                if (Math.abs(angles[hitCar]) <= 8192) {
                    // The spin sign comes from which side of the impact y the struck car's centre
                    // lies.
                    int dir = 1;
                    int impactY = enemySpeed[hitCar] - cameraY;
                    if (carY[hitCar] - impactY < 0) {
                        dir = -1;
                    }
                    carHits[hitCar] += enemyType[hitCar] * dir * 4 / 5;
                    // An offset of 3072 or more from the impact point sends a fast car (x impulse
                    // over 2500) into a spin, scaled by 2/3 below 2650 or 3/2 above 2800.
                    boolean belowImpact = carY[target] - impactY >= 3072;
                    boolean aboveImpact = impactY - carY[target] >= 3072;
                    if (belowImpact || aboveImpact) {
                        int rrr = Math.abs(enemyType[hitCar]);
                        if (rrr > 2500) {
                            carAlive[hitCar] = false;
                            int mul = 1;
                            int div = 1;
                            if (rrr < 2650) {
                                mul = 2;
                                div = 3;
                            } else if (rrr > 2800) {
                                mul = 3;
                                div = 2;
                            }
                            carHits[hitCar] *= mul;
                            carHits[hitCar] /= div;
                        } else if (rrr > 1800 && hitCar == 1) {
                            if (belowImpact) {
                                aiEvadeTime = 14000;
                                aiEvadeMode = 1;
                                if (carX[0] > carX[1]) {
                                    aiEvadeSide = 1;
                                } else {
                                    aiEvadeSide = 0;
                                }
                            } else if (aboveImpact) {
                                aiEvadeTime = 650 + Math.abs(nextRandom() % 81);
                                aiEvadeMode = Math.abs(nextRandom() % 2) + 3;
                                if (carX[0] > carX[1]) {
                                    aiEvadeSide = 0;
                                } else {
                                    aiEvadeSide = 1;
                                }
                            }
                        }
                    }
                }
                // The mover recoils at five sixths of the impulse it gave, unless it is the
                // traffic car thrown above or already carries an impulse.
                if (!struckByTraffic && enemyType[car] == 0 && enemyHealth[car] == 0) {
                    carSpeed[car] = -(enemyType[hitCar] * 5) / 6;
                    carPit[car] = -(enemyHealth[hitCar] * 5) / 6;
                }
                if (hitCar == 1) {
                    aiWasHit = true;
                }
                // justCollided was cleared at the start of the step, so this applies only if a
                // call made during the step set it again; then both cars move by two thirds of
                // ds_y.
                if (justCollided[car]) {
                    int deltaYy = ds_y * 20 / 30;
                    carY[car] += deltaYy;
                    lastDy[car] = deltaYy;
                    carY[target] += deltaYy;
                    lastDy[target] = deltaYy;
                }
                if (hitCar == 1) {
                    carSpeed[hitCar] = enemyType[hitCar];
                    carPit[hitCar] = enemyHealth[hitCar];
                } else {
                    carSpeed[hitCar] = enemyType[hitCar];
                    carPit[hitCar] = enemyHealth[hitCar];
                }
                // Shield slot 4 on car 0 or 1 doubles the impulse given to the struck car.
                if (car < 2 && ShieldState[car][4] > 0) {
                    carSpeed[hitCar] *= 2;
                    carPit[hitCar] *= 2;
                }
                // A near hit (either depth under 28672) from a car with carAccel of at least 600
                // knocks the target out.
                if ((carDepth[car] < 28672 || carDepth[target] < 28672) && carAccel[car] >= 600) {
                    if (target < 2) {
                        // The first such knock of the AI by the player while car 0's sector is 0
                        // and the AI is in state 0 unlocks achievement 1.
                        if (target == 1 && car == 0 && carSector[0] == 0 && aiState[1] == 0 && !achievementUnlocked[1]) {
                            resetCooldown(target);
                            advanceCar(target, true);
                            addScore(6000, 11, false);
                            achievementUnlocked[1] = true;
                        } else if (target != 0 || carSector[car] == 0) {
                            resetCooldown(target);
                            advanceCar(target, true);
                            if (target == 1) {
                                if (carSector[0] == 0 && car == 0) {
                                    addScore(2000, 11, false);
                                } else {
                                    addScore(2000, 7, false);
                                }
                            }
                        }
                    } else {
                        // Removes the struck traffic car: its entity kind becomes 44 and the slot
                        // becomes -1, so the collision loop skips it from then on.
                        entityKinds[carEntity[target - 2]] = 44;
                        carEntity[target - 2] = -1;
                    }
                }
            }
            // Any contact between cars 0 and 1 ends boostActive.
            if (car < 2 && hitCar < 2) {
                boostActive = false;
            }
            xFirst = true;
            angles[car] = angSave;
        }
        // count consecutive blocked moves per direction and push the car free when stuck
        if (xFirst) {
            if (ds_x > 0 || hitSecondWall) {
                carTiles[car][1]++;
            } else {
                carTiles[car][1] = 0;
            }
            if (ds_x < 0 || hitFirstWall) {
                carTiles[car][0]++;
            } else {
                carTiles[car][0] = 0;
            }
            if (ds_y > 0) {
                carTiles[car][3]++;
            } else {
                carTiles[car][3] = 0;
            }
            if (ds_y < 0) {
                carTiles[car][2]++;
            } else {
                carTiles[car][2] = 0;
            }
            if (lastDx[car] == 0 && lastDy[car] == 0) {
                carTiles[car][4]++;
            } else {
                carTiles[car][4] = 0;
            }
            // Twenty blocked steps in a row without motion reset car 0 or 1 and clear all five
            // counters.
            if (carTiles[car][4] >= 20 && car < 2) {
                fill(carTiles[car], 0);
                resetCooldown(car);
                advanceCar(car, true);
            }
            for (int xx = 0; xx < 4; xx++) {
                // Five blocked steps in one direction push the car the other way at 2000 and set
                // carRepair to 1, which leaves drift out of the next step.
                if (carTiles[car][xx] >= 5) {
                    switch (xx) {
                        case 0:
                            carSpeed[car] = 2000;
                            break;
                        case 1:
                            carSpeed[car] = -2000;
                            break;
                        case 2:
                            carPit[car] = 2000;
                            break;
                        case 3:
                            carPit[car] = -2000;
                            break;
                        default:
                            break;
                    }
                    carTiles[car][xx] = 0;
                    carRepair[car] = 1;
                }
            }
        } else {
            carTiles[car][4] = 0;
        }
    }

    /**
     * Each mode ends the round once by setting finishTimer to 0 and calling updateStars; after
     * that finishTimer grows by dt every call.
     */
    private static final void tickTimers(int dt) {
        int car;
        switch (difficulty) {
            // Modes 4 and 2 count phaseTimer up and score dt per call until hudValues[0] reaches
            // 10 (mode 4) or hudValues[1] reaches 1 (mode 2).
            case 4: {
                if (finishTimer == -1) {
                    phaseTimer += dt;
                    addScore(dt, -1, true);
                }
                if (hudValues[0] >= 10 && finishTimer == -1) {
                    finishTimer = 0;
                    updateStars();
                }
                break;
            }
            case 2: {
                if (finishTimer == -1) {
                    phaseTimer += dt;
                    addScore(dt, -1, true);
                }
                if (hudValues[1] >= 1 && finishTimer == -1) {
                    finishTimer = 0;
                    updateStars();
                }
                break;
            }
            case 3: {
                // Modes 3 and 1 only count down, stopping at zero.
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phaseTimer = 0;
                    if (finishTimer == -1) {
                        finishTimer = 0;
                        updateStars();
                    }
                }
                break;
            }
            case 1: {
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phaseTimer = 0;
                    if (finishTimer == -1) {
                        finishTimer = 0;
                        updateStars();
                    }
                }
                break;
            }
            case 0: {
                // Mode 0 counts down and only counts cars in state 0 inside the arena.
                phaseTimer -= dt;
                boolean aiInside = false;
                boolean playerInside = false;
                for (car = 0; car < 2; ++car) {
                    if (!withinArena(carX[car], carY[car]) || aiState[car] != 0) continue;
                    if (car == 0) {
                        playerInside = true;
                        continue;
                    }
                    aiInside = true;
                }
                // score goes to whoever holds the arena alone
                if (finishTimer == -1) {
                    // Example with dt 40: the player alone gains 40, the AI alone costs 40 >> 1 =
                    // 20, and both or neither change nothing.
                    if (playerInside && !aiInside) {
                        addScore(dt, -1, true);
                    }
                    if (!playerInside && aiInside) {
                        addScore(-(dt >> 1), -1, true);
                    }
                }
                if (phaseTimer <= 0) {
                    phaseTimer = 0;
                    if (finishTimer == -1) {
                        finishTimer = 0;
                        updateStars();
                    }
                }
            }
        }
        if (finishTimer >= 0) {
            finishTimer += dt;
        }
    }

    /**
     * Circle test centred on (accelY, baseY); the bound 235929600 is 15360 squared, so it is true
     * strictly inside radius 15360.
     */
    private static boolean withinArena(int x, int y) {
        int dx = x - accelY;
        int dy = y - baseY;
        return dx * dx + dy * dy < 235929600;
    }

    /**
     * Scans entities in order and returns on the first match. With checkRow set, it returns the
     * slot x of the first entity of tile kind 0 whose vertical span holds py; otherwise it returns
     * the index of the first entity of tile kind 2 whose box holds the point. -1 means nothing
     * matched.
     */
    private static int findSlot(int px, int py, int rows, int skipIndex, int level, boolean checkRow) {
        for (int i = 0; i < entityCount; i++) {
            if (i == skipIndex) continue;
            if (!(checkRow ? GameMenu.tileKinds[entityKinds[i]] == 0 : GameMenu.tileKinds[entityKinds[i]] == 2)) continue;

            int left = slotX2[i] - 6144;
            // The top edge rises with level: level 2 gives (12 << 8) * 20 / 30 = 2048 above the
            // slot y, while the bottom extends rows * 2560 below it and the sides 6144 either way.
            int top = slotY2[i] - (10 + level << 8) * 20 / 30;
            int right = slotX2[i] + 6144;
            int bottom = slotY2[i] + rows * 2560;

            if (checkRow) {
                if (py >= top && py <= bottom) {
                    return slotX2[i];
                }
            } else if (px >= left && px <= right && py >= top && py <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
