/**
 * Runs one frame of a scrolling vehicle battle and settles every collision, hit and scoring event
 * that frame produces. Vehicles 0 and 1 get their own handling. Indices 2 to 6 are extra vehicles,
 * each mirrored into an entity slot through vehicleTypes, so the others collide with them like any
 * other entity. advanceFrame snapshots every position, steps the cars, scrolls the camera and
 * drags the cars along with it. It then calls resolveAttacks with the old positions, which feeds
 * scheduleMove, registerHit and applyDamage through shared per-vehicle arrays. All state is
 * static, and positions keep 8 fractional bits, so they are shifted right by 8 for pixel work.
 */
public final class BattleField {
    public static int frameCounter = 0;

    public static int bonus2 = 0;

    public static int baseHeight = screenHeight - 28;

    public static int selectedIndex = -1;

    private static boolean finished;

    private static boolean paused;

    public static boolean gameOver;

    private static boolean bossSpawned;

    private static boolean active;

    private static boolean active2;

    public static int cursorX;

    public static int scrollX;

    public static int scrollY;

    /**
     * Numerator and denominator of the scale applied only to vehicle 0's ram damage in
     * registerHit. At 1/2, a computed damage of 22 becomes 11.
     */
    private static int damageScaleNum = 1;

    private static int damageScaleDen = 2;

    public static int[] itemValues = new int[GameMenu.itemCount];

    public static final short[] STATE_BUTTON_ICONS = { 105, 106, 107, 109, 108 };

    private static int animFrame;

    private static boolean playerActive;

    /**
     * Per-vehicle effect timers for vehicles 0 and 1, indexed by pickup type 0 to 6. Each is
     * loaded from damageTable when picked up. applyDamage reads slot 5 on the victim to cancel
     * damage and slot 1 on the opponent to double it.
     */
    private static int[][] laneSlots = new int[2][7];

    public static int difficultyPace = 70;

    private static boolean finished2 = false;

    /**
     * Cap for cameraX and divisor of the drag formula, so drag ramps up from zero and stops
     * growing once cameraX reaches this value.
     */
    private static int DRAG_DIVISOR = 3000;

    private static int DRAG_FACTOR = 25;

    private static int cameraX;

    private static int baseY;

    private static int cameraTarget;

    /**
     * Per-vehicle arrays have 7 entries: vehicles 0 and 1, then five extra vehicles at indices 2
     * to 6 that match vehicleTypes entries 0 to 4.
     */
    private static int[] carX = new int[7];

    private static int[] carY = new int[7];

    private static boolean[] carActive = new boolean[7];

    private static boolean[] carVisible = new boolean[7];

    private static boolean[] carDirty = new boolean[7];

    private static int[] carSpeed = new int[7];

    private static int[] spriteSpeed = new int[7];

    private static int[] carDrift = new int[7];

    private static int[] carTurn = new int[7];

    private static int[] carAccel = new int[7];

    private static int[] carSector = new int[7];

    private static int[] angles = new int[7];

    private static boolean[] carAlive = new boolean[7];

    private static int[] accelY2 = new int[7];

    private static int[] carSpin = new int[7];

    private static int[] spriteAnimStart = new int[7];

    private static int[] aiState = new int[7];

    private static int[] stateTimer = new int[7];

    /**
     * Horizontal camera step taken this frame, after the speed limit and any rage jitter. It is
     * also passed to redrawMovedRegion.
     */
    private static int bulletCount;

    /**
     * Horizontal camera goal, updated each frame from vehicle 0's X unless a collision index is
     * set.
     */
    private static int enemyCount;

    private static int[] carHits = new int[7];

    private static int[] bounceOffset = new int[7];

    private static int[] carPit = new int[7];

    /**
     * Position of the thing that last hit each vehicle, with this frame's cameraY added to Y.
     * registerHit uses it to find the struck point on the outline.
     */
    private static int[] enemyFrame = new int[7];

    private static int[] enemySpeed = new int[7];

    /**
     * enemyType and enemyHealth hold each vehicle's impact vector (side push and head-on push) for
     * this frame. advanceFrame clears them for vehicles 0 and 1 before collisions run.
     */
    private static int[] enemyType = new int[7];

    private static int[] enemyHealth = new int[7];

    private static int[] carRepair = new int[7];

    private static int[][] carTiles = new int[7][5];

    /**
     * Ring of vehicle 0's past X positions, one entry per 100 time units, so the arrays span
     * historyLength units. Index 0 is the newest entry.
     */
    private static int[] columnHeights = new int[historyLength / 100];

    /**
     * Past Y positions matching columnHeights. Every frame each entry is shifted by cameraY so the
     * trail scrolls with the vehicles.
     */
    private static int[] gridB = new int[historyLength / 100];

    private static int historyTimer;

    private static int bonusGoal;

    private static int bonusProgress;

    private static int targetY;

    private static boolean controlsLocked;

    private static boolean canTaunt;

    private static int comboTimer;

    private static int bonusSlot;

    private static int[] carOffset = new int[7];

    private static int[] accelX = new int[7];

    public static int difficulty;

    public static int farDistance;

    public static int aheadDistance;

    private static int score;

    private static int collisionIndex;

    private static int cameraY;

    private static int[] nextUnitX;

    private static int[] eventTimes;

    private static int chainCount;

    private static boolean bulletReady;

    private static boolean[] achievementUnlocked;

    private static int bonusTimer;

    private static int activeSide;

    /**
     * For extra vehicle k (array index k+2), the entity slot it occupies, or -1 when absent.
     * Absent vehicles are neither stepped nor collision-tested.
     */
    private static int[] vehicleTypes;

    private static int[] slotX2;

    private static int[] slotY2;

    /**
     * Kind code of each entity slot. Pickups and one-shot obstacles are set to 44 when used, and
     * resolveAttacks skips 44 from then on.
     */
    private static int[] entityKinds;

    private static int entityCount;

    private static int keyCount;

    /**
     * Indexed by pickup type. Gives both the length of the attack timer and the value loaded into
     * laneSlots on pickup.
     */
    private static final int[] damageTable;

    private static int elapsedTicks;

    private static int pendingMoves;

    private static boolean active3;

    private static int currentAttack;

    private static int bestTime;

    private static int rageTimer;

    private static int jitterRange;

    private static int[] angleTable;

    private static int flashTimer;

    /**
     * Elapsed time of the current attack effect, or -1 when none is running. A pickup sets it to
     * 0.
     */
    private static int activeSlotCount;

    private static int accelY;

    public static byte[] cosTable;

    private static int[] carSpeedMax;

    private static int baseSpeedSteps;

    private static byte updateMode;

    /**
     * Three time thresholds per selectedIndex, read by getTierIndex.
     */
    public static final int[] rankThresholds;

    /**
     * Always returns 0. The steps run in a fixed order: clamp dt, count down timers, snapshot
     * positions, step the cars, scroll, settle collisions against the snapshot, clamp to the
     * bottom edge, then redraw. It does nothing when updateMode is 1 or active3 is false.
     */
    public static final int advanceFrame(int delta) {
        if (updateMode == 1) {
            return 0;
        }

        if (!active3) {
            return 0;
        }

        // flashTimer counts down with the raw delta, before the clamp. Everything after uses dt
        // limited to 1..150, so a stall of 400 units moves the game only 150, and a zero or
        // negative delta still advances it by 1.
        int tmpDelta = AudioManager.frameDelta;

        if (flashTimer > 0) {
            flashTimer -= tmpDelta;
        }

        if (tmpDelta <= 0) {
            tmpDelta = 1;
        }
        if (tmpDelta > 150) {
            tmpDelta = 150;
        }

        int dt = tmpDelta;
        int timeStep = tmpDelta;

        // Both flags are cleared every frame, so registerHit only sees them set if something sets
        // them during this same frame.
        bulletReady = false;
        canTaunt = false;

        spriteSpeed[0] = carSpeed[0];
        spriteSpeed[1] = carSpeed[1];

        animFrame -= dt;
        if (animFrame < 0) {
            animFrame = 0;
        }

        chainCount -= dt;
        if (chainCount < 0) {
            chainCount = 0;
        }

        cursorX += dt;

        // While pendingMoves is positive, the frame ends here after the animation, chain and
        // cursor counters. Vehicles, camera and collisions stay frozen until it reaches zero.
        if (pendingMoves > 0) {
            pendingMoves -= dt;
            if (pendingMoves < 0) {
                pendingMoves = 0;
            }
            return 0;
        }

        if (bestTime > 0) {
            bestTime -= dt;
            if (bestTime < 0) {
                bestTime = 0;
            }
        }

        cameraX += dt;
        if (cameraX > DRAG_DIVISOR) {
            cameraX = DRAG_DIVISOR;
        }

        if (rageTimer > 0) {
            rageTimer -= dt;
        }

        enemyType[0] = 0;
        enemyHealth[0] = 0;
        enemyType[1] = 0;
        enemyHealth[1] = 0;

        // Positions before this frame's movement. resolveAttacks takes these as the start of each
        // swept collision test, and types 36 and 37 restore Y from them.
        final int carX0 = carX[0];
        final int carY0 = carY[0];
        final int carX1 = carX[1];
        final int carY1 = carY[1];

        // Extra vehicles' old positions are kept in nextUnitX and eventTimes, indexed 0 to 4 for
        // vehicles 2 to 6.
        for (int k = 0; k < 5; k++) {
            nextUnitX[k] = carX[k + 2];
            eventTimes[k] = carY[k + 2];
        }

        tickQueue(dt);

        updateSpawns(dt);

        if (bonusTimer > 0) {
            stepCar(timeStep, 0);
        } else {
            stepCar(dt, 0);
        }

        stepCar(dt, 1);

        // Extra vehicles are stepped only when their vehicleTypes entry is not -1.
        for (int k = 0; k < vehicleTypes.length; k++) {
            if (vehicleTypes[k] != -1) {
                stepCar(dt, k + 2);
            }
        }

        tickTimers(dt);

        // Weapon/effect timer
        if (activeSlotCount > -1) {
            activeSlotCount += dt;
            // Attack 3 always lasts 2048 units. Other attacks last their damageTable entry, after
            // which the timer returns to -1.
            final int weaponDuration = (currentAttack == 3) ? 2048 : damageTable[currentAttack];
            if (activeSlotCount >= weaponDuration) {
                activeSlotCount = -1;
            }
        }

        // Smooth camera target base offset.
        {
            // The goal sits four fifths of the way from accelY to vehicle 0's X. For example,
            // accelY 0 and carX[0] 10000 give 8000. The goal is frozen while collisionIndex is
            // set.
            int target = carX[0];
            target -= accelY;
            if (collisionIndex == -1) {
                enemyCount = accelY + target * 4 / 5;
            }
        }

        // Move the camera toward its target, at most dt << 5 per frame.
        if (enemyCount > cameraTarget) {
            // The step is capped at dt*32 and trimmed so it lands exactly on the goal. With dt 30
            // the cap is 960, and a remaining gap of 500 gives a step of 500.
            bulletCount = dt << 5;
            if (bulletCount + cameraTarget > enemyCount) {
                bulletCount = enemyCount - cameraTarget;
            }
        } else if (enemyCount < cameraTarget) {
            bulletCount = -dt << 5;
            if (bulletCount + cameraTarget < enemyCount) {
                bulletCount = enemyCount - cameraTarget;
            }
        } else {
            bulletCount = 0;
        }

        // While rageTimer is positive, a random offset scaled by 20/30 shakes the camera.
        // jitterRange must be nonzero here or the modulo throws ArithmeticException.
        if (rageTimer > 0) {
            bulletCount += nextRandom() % jitterRange * 20 / 30;
        }

        cameraTarget += bulletCount;

        // Record the player's recent positions.
        historyTimer -= dt;
        // Every 100 units the history shifts one place toward the end, dropping the oldest entry,
        // and vehicle 0's position becomes entry 0.
        if (historyTimer <= 0) {
            historyTimer = 100;
            for (int k = columnHeights.length - 1; k >= 1; k--) {
                columnHeights[k] = columnHeights[k - 1];
                gridB[k] = gridB[k - 1];
            }

            columnHeights[0] = carX[0];
            gridB[0] = carY[0];
        }

        // Drag
        int dragSpeed = -(cameraX * DRAG_FACTOR * dt) / DRAG_DIVISOR;
        // Drag grows with cameraX. With cameraX at its 3000 cap and dt 30, it is
        // -(3000*25*30)/3000 = -750. That is then scaled by cosTable[63]/22, by 20/15 and by
        // difficultyPace percent.
        cameraY = dragSpeed;

        cameraY = cosTable[63] * cameraY / 22;
        cameraY = cameraY * 20 / 15;
        cameraY = cameraY * difficultyPace / 100;

        // forwardDelta scrolls the view and cameraY moves the vehicles. They differ only by rage
        // jitter and by the freeze while collisionIndex is set, when the view stops but vehicles
        // still drift.
        int forwardDelta = cameraY;

        if (rageTimer > 0) {
            forwardDelta += nextRandom() % jitterRange * 20 / 30;
        }

        if (collisionIndex > -1) {
            forwardDelta = 0;
        }

        // Scroll the camera Y based on drag.
        baseY += forwardDelta;

        // Vehicles in state 3 stop drifting with the scroll. If carActive is set they instead
        // drive up at 70*dt*20/30, which is 1400 per frame at dt 30.
        if (aiState[0] != 3) {
            carY[0] += cameraY;
        } else if (carActive[0]) {
            carY[0] -= 70 * dt * 20 / 30;
        }

        if (aiState[1] != 3) {
            carY[1] += cameraY;
        } else if (carActive[1]) {
            carY[1] -= 70 * dt * 20 / 30;
        }

        // A visible extra vehicle is left where stepCar put it. A hidden one drives on its own
        // when in state 3 or when it is more than aheadDistance above baseY with no collision
        // index set, and otherwise drifts with the scroll.
        for (int q = 0; q < vehicleTypes.length; q++) {
            if (vehicleTypes[q] != -1) {
                if (!carVisible[q + 2]) {
                    if ((aiState[q + 2] == 3) || ((carY[q + 2] < baseY - aheadDistance) && (collisionIndex <= -1))) {
                        if (carActive[q + 2]) {
                            carY[q + 2] -= 70 * dt * 20 / 30;
                        }
                    } else {
                        carY[q + 2] += cameraY;
                    }
                }

                // Copying the vehicle into its entity slot lets the other vehicles' resolveAttacks
                // calls collide with it.
                slotX2[vehicleTypes[q]] = carX[q + 2];
                slotY2[vehicleTypes[q]] = carY[q + 2];
            }
        }

        keyCount += forwardDelta;
        targetY += cameraY;

        // Calculate vehicle attacks, dealing damage, etc.
        resolveAttacks(0, carX0, carY0);

        resolveAttacks(1, carX1, carY1);

        for (int q = 0; q < vehicleTypes.length; q++) {
            if (vehicleTypes[q] != -1) {
                resolveAttacks(q + 2, nextUnitX[q], eventTimes[q]);
            }
        }

        // Magnitudes of the impact vectors gathered during collision resolution. Only the larger
        // one causes a ram hit, and only if that vehicle is in state 0 and no collision index is
        // set. Equal magnitudes cause no hit. A head-on push of 5000 gives 5000 here.
        int normA = integerSqrt(enemyType[0] * enemyType[0] + enemyHealth[0] * enemyHealth[0]);
        int normB = integerSqrt(enemyType[1] * enemyType[1] + enemyHealth[1] * enemyHealth[1]);

        // Ram collisions from the larger attack vector.
        if ((normA > normB) && (aiState[0] == 0) && (collisionIndex == -1)) {
            registerHit(0, normA);
        } else if ((normB > normA) && (aiState[1] == 0) && (collisionIndex == -1)) {
            registerHit(1, normB);
        }

        // Keeps the Y trail in the same scrolled space as the vehicles.
        for (int q = 0; q < columnHeights.length; q++) {
            gridB[q] += cameraY;
        }

        // A dirty vehicle is given a new X from pickSpawnX once it is no more than 768 below the
        // bottom edge. Vehicle 1 passes 0 and vehicle 0 passes 1.
        if ((carY[1] <= (baseY + farDistance) + 768) && carDirty[1]) {
            carDirty[1] = false;
            carX[1] = pickSpawnX(0);
        }

        if ((carY[0] <= (baseY + farDistance) + 768) && carDirty[0]) {
            carDirty[0] = false;
            carX[0] = pickSpawnX(1);
        }

        // Keep car 1 above the bottom edge
        if ((carY[1] > baseY + farDistance) && (aiState[1] != 2)) {
            // Vehicle 1 is pinned to the bottom edge unless it is in state 2. In state 0 this
            // scores 1000 when carSector is nonzero and 500 otherwise, then clears the vehicle.
            // Either way bonusTimer is reset.
            carY[1] = baseY + farDistance;

            if (aiState[1] == 0) {
                if (carSector[1] != 0) {
                    addProgress(1000, 5, false);
                } else {
                    addProgress(500, 4, false);
                }
                clearCar(1);
            }

            bonusTimer = 0;
        }

        // Keep car 0 above the bottom edge
        if ((carY[0] > baseY + farDistance) && (aiState[0] != 2)) {
            // Vehicle 0 is pinned the same way. In state 0 it is cleared and playerActive drops,
            // with no score.
            carY[0] = baseY + farDistance;

            if (aiState[0] == 0) {
                clearCar(0);
                playerActive = false;
            }

            bonusTimer = 0;
        }

        // Pixel coordinates of the scroll before and after this frame's steps are given so only
        // the exposed region is redrawn.
        redrawMovedRegion(scrollX >> 8, scrollY >> 8, (scrollX + bulletCount) >> 8, (scrollY + forwardDelta) >> 8);
        syncScroll();
        drawNewColumns();
        updateTarget(dt);

        // finished is a one-shot flag: the status sound plays once and the flag is cleared.
        if (finished) {
            finished = false;
            playStatusSound();
        }
        return 0;
    }

    /**
     * Applies a push from entity slot componentNumber. If the vehicle is more than 2304 (3072*3/4)
     * to the right or left of the entity, it is a side push: turnAmount goes to enemyType and
     * shoveAmount to bounceOffset, with signs set by side. Otherwise it is head-on: turnAmount
     * goes to enemyHealth and shoveAmount to carPit. Nothing is recorded when the chosen
     * shoveAmount is 0.
     */
    private static void scheduleMove(int shoveAmount, int turnAmount, int vehicleNumber, int componentNumber) {
        int shoveX = 0;
        int shoveY = 0;

        int turnY = 0;
        int turnX = 0;

        if ((carX[vehicleNumber] - slotX2[componentNumber]) > (3072 * 3) / 4) {
            shoveX = turnAmount;
            shoveY = shoveAmount;
        } else if ((carX[vehicleNumber] - slotX2[componentNumber]) < -(3072 * 3) / 4) {
            shoveX = -turnAmount;
            shoveY = -shoveAmount;
        } else {
            turnX = shoveAmount;
            turnY = turnAmount;
        }

        // carHits is written only when the vehicle's angle is within ±8192, so a steeply turned
        // vehicle keeps its previous value.
        if (shoveY != 0) {
            enemyFrame[vehicleNumber] = slotX2[componentNumber];
            enemySpeed[vehicleNumber] = slotY2[componentNumber] + cameraY;
            enemyType[vehicleNumber] = shoveX;

            carRepair[vehicleNumber] = 200;

            if (Math.abs(angles[vehicleNumber]) <= 8192) {
                carHits[vehicleNumber] = shoveY;
            }

            bounceOffset[vehicleNumber] = shoveY;
        } else if (turnX != 0) {
            enemyFrame[vehicleNumber] = slotX2[componentNumber];
            enemySpeed[vehicleNumber] = slotY2[componentNumber] + cameraY;
            enemyHealth[vehicleNumber] = turnY;

            carRepair[vehicleNumber] = 200;

            carPit[vehicleNumber] = turnX;
        }
    }

    /**
     * Swept collision test from the old position to the current one against every entity slot. It
     * applies pickups, obstacle shoves, knockouts and scoring. Impact vectors left in enemyType
     * and enemyHealth are turned into damage afterwards by advanceFrame.
     */
    private static void resolveAttacks(int vehicleNumber, int carXPrev, int carYPrev) {
        // Despite their names, these hold this frame's movement (current minus old position), not
        // a size. spritesOverlap gets the old position plus this delta.
        final int carWidth = carX[vehicleNumber] - carXPrev;
        final int carHeight = carY[vehicleNumber] - carYPrev;

        // The collision image follows the vehicle's angle, from the primary table for vehicles 0
        // and 1 and the secondary table for extra vehicles.
        int imageId;
        if (vehicleNumber < 2) {
            imageId = valueForAngle(GameMenu.primaryImageIds, angles[vehicleNumber] >> 8);
        } else {
            imageId = valueForAngle(GameMenu.secondaryImageIds, angles[vehicleNumber] >> 8);
        }

        // A vehicle moving faster than 28672, one waiting to respawn, or one in state 2 collides
        // with nothing this frame.
        if ((carSpeed[vehicleNumber] > 28672)
                || carDirty[vehicleNumber]
                || (aiState[vehicleNumber] == 2)) {
            return;
        }

        for (int k = 0; k < entityCount; k++) {
            int type = entityKinds[k];

            // Used entities (44) and the other listed kinds never collide.
            if ((type == 44) || (type == 45)
                    || (type == 17) || (type == 18)
                    || (type == 20) || (type == 19)
                    || (type == 30)) {
                continue;
            }

            // Kinds 38 to 41 behave exactly like 34 to 37, including their label image.
            if (type == 38) {
                type = 34;
            }

            if (type == 39) {
                type = 35;
            }

            if (type == 40) {
                type = 36;
            }

            if (type == 41) {
                type = 37;
            }

            // Extra vehicles ignore kinds 0 to 6, so pickups only go to vehicles 0 and 1.
            if ((vehicleNumber > 1) && (type <= 6)) {
                continue;
            }

            // Overlap uses the vehicle's angle image against the entity's label image at its slot
            // position.
            if (spritesOverlap(
                    carXPrev, carYPrev,
                    carWidth, carHeight,
                    angles[vehicleNumber] >> 8, 0, imageId,
                    slotX2[k], slotY2[k], 0, 0,
                    0, 0, GameMenu.labelIds[type], true)
            ) {
                switch (type) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Pickups 1 to 5 score 100 for vehicle 0. Kind 6 scores nothing but still
                        // starts an attack.
                        if ((vehicleNumber == 0)
                                && ((type == 2)
                                || (type == 3)
                                || (type == 4)
                                || (type == 1)
                                || (type == 5)
                        )) {
                            addProgress(100, 0, false);
                        }

                        // Vehicles 0 and 1 share one attack timer, so the latest pickup by either
                        // vehicle replaces the current attack. activeSide records who took it, and
                        // only vehicle 0 queues the pickup sound.
                        if (vehicleNumber == 0) {
                            currentAttack = type;
                            activeSlotCount = 0;
                            activeSide = 0;
                            queueSound(GameMenu.iconIds[currentAttack], 0);
                        }

                        if (vehicleNumber == 1) {
                            currentAttack = type;
                            activeSlotCount = 0;
                            activeSide = 1;
                        }

                        // Loads this vehicle's effect timer for the pickup. Slots 1 and 5 change
                        // damage in applyDamage.
                        laneSlots[vehicleNumber][type] = damageTable[type];

                        if (type == 2) {
                            finished2 = true;
                        }

                        // Pickup 3 refills carSpeedMax to baseSpeedSteps, the same full value that
                        // applyDamage counts down from.
                        if ((type == 3) && (vehicleNumber < 2)) {
                            carSpeedMax[vehicleNumber] = baseSpeedSteps;
                        }

                        // Marks the pickup as used so it is skipped on later tests.
                        entityKinds[k] = 44;
                        break;

                    case 7:
                    case 14:
                    case 21:
                    case 22:
                    case 23:
                    case 25:
                    case 28:
                    case 29:
                    case 31:
                    case 34:
                    case 35:
                    case 36:
                    case 37: {
                        int shoveX;
                        int shoveY;

                        // Obstacle hits by vehicle 1 score 100 only while it is in state 0.
                        // bonusSlot is cleared whatever the state.
                        if (vehicleNumber == 1) {
                            bonusSlot = 0;

                            if (aiState[1] == 0) {
                                addProgress(100, 3, false);
                            }
                        }

                        shoveX = 0;
                        shoveY = 0;

                        // hitDistance is the label image's first info value shifted left by 7,
                        // i.e. half of it in 8-bit fixed point. A vehicle farther than this to
                        // either side is glancing off rather than hitting head-on.
                        final int hitDistance = AudioManager.getImageInfo(GameMenu.labelIds[type], 0) << 7;

                        // Kinds 37 and 36 always push right or left. Kind 31 never glances, so
                        // contact with it is always head-on.
                        if (type == 37) {
                            shoveX = 3000;
                            shoveY = 2000;
                        } else if (type == 36) {
                            shoveX = -3000;
                            shoveY = -2000;
                        } else if ((carX[vehicleNumber] - slotX2[k] > hitDistance) && (type != 31)) {
                            shoveX = 3000;
                            shoveY = 2000;
                        } else if ((carX[vehicleNumber] - slotX2[k] < -hitDistance) && (type != 31)) {
                            shoveX = -3000;
                            shoveY = -2000;
                        } else if (aiState[vehicleNumber] != 3) {
                            // A head-on hit on vehicle 1 in state 0 scores 4000 the first time for
                            // kind 7 or 14, and 3000 after that. A turning vehicle 1 earns a
                            // one-time 4000 on other obstacles.
                            if (vehicleNumber == 1
                                    && aiState[1] == 0
                                    && (type == 7)) {
                                if (!achievementUnlocked[2]) {
                                    achievementUnlocked[2] = true;
                                    addProgress(4000, 12, false);
                                } else {
                                    addProgress(3000, 12, false);
                                }
                            } else if (vehicleNumber == 1
                                    && aiState[1] == 0
                                    && (type == 14)) {
                                if (!achievementUnlocked[3]) {
                                    addProgress(4000, 13, false);
                                    achievementUnlocked[3] = true;
                                } else {
                                    addProgress(3000, 13, false);
                                }
                            } else if ((vehicleNumber == 1)
                                    && (aiState[1] == 0)
                                    && (carTurn[1] > 0)
                                    && !achievementUnlocked[4]) {
                                addProgress(4000, 14, false);
                                achievementUnlocked[4] = true;
                            }

                            // Head-on hit stops the vehicle: its carSpeedMax drops to 0, it enters
                            // state 3 and its accelerations are cleared. Kind 7 also sets
                            // carActive, so advanceFrame drives it upward. A vehicle already in
                            // state 3 is not knocked out again.
                            carSpeedMax[vehicleNumber] = 0;

                            if (type == 7) {
                                carActive[vehicleNumber] = true;
                            }

                            aiState[vehicleNumber] = 3;
                            accelY2[vehicleNumber] = 0;
                            carOffset[vehicleNumber] = 0;
                            accelX[vehicleNumber] = 0;

                            if (vehicleNumber == 0) {
                                queueSound(112, 1);
                            }

                            resetCooldown(vehicleNumber);
                        }

                        // A glancing push records the obstacle position and a side impact of
                        // ±3000. registerHit turns that into (3000-1200)/80 = 22 damage for
                        // vehicle 1, or 11 for vehicle 0 at the 1/2 scale.
                        if (shoveX != 0) {
                            enemyFrame[vehicleNumber] = slotX2[k];
                            enemySpeed[vehicleNumber] = slotY2[k] + cameraY;
                            enemyType[vehicleNumber] = shoveX;
                            carRepair[vehicleNumber] = 200;

                            carHits[vehicleNumber] = 0;
                            if ((Math.abs(angles[vehicleNumber]) <= 8192)) {
                                carHits[vehicleNumber] = shoveY;
                            }

                            // Kinds 36 and 37 bounce 1000 harder and put the vehicle back at its
                            // old Y, so it cannot move forward through them this frame.
                            if ((type != 37) && (type != 36)) {
                                bounceOffset[vehicleNumber] = shoveY;
                            } else {
                                if (shoveY < 0) {
                                    bounceOffset[vehicleNumber] = shoveY - 1000;
                                } else {
                                    bounceOffset[vehicleNumber] = shoveY + 1000;
                                }

                                carY[vehicleNumber] = carYPrev;
                            }
                        }
                        break;
                    }

                    case 12:
                    case 24:
                    case 26: {
                        // Consumed on contact, advancing the random sequence once.
                        entityKinds[k] = 44;

                        nextRandom();

                        int shoveX = 0;
                        int shoveY = 0;
                        break;
                    }

                    case 9:
                        // Takes effect only while the vehicle's carSpeed is 0. For vehicle 0 with
                        // bonusProgress already at bonusGoal, it adds 1365, about a third of the
                        // 4096 cap.
                        if (carSpeed[vehicleNumber] == 0) {
                            carDrift[vehicleNumber] = 1200;
                            carAccel[vehicleNumber] = 1200;

                            if ((vehicleNumber == 0) && (bonusProgress >= bonusGoal)) {
                                bonusProgress += 1365;
                                if (bonusProgress > 4096) {
                                    bonusProgress = 4096;
                                }
                            }
                        }
                        break;

                    case 10:
                    case 32:
                    case 33:
                        // Consumed on contact. A head-on contact sets carPit to 1300 with no
                        // impact, and a side contact sets bounceOffset ±1300 with no impact, so
                        // neither causes ram damage.
                        entityKinds[k] = 44;
                        scheduleMove(1300, 0, vehicleNumber, k);
                        break;

                    case 13:
                        carTurn[vehicleNumber] = 2000;
                        break;

                    case 16:
                        if (vehicleNumber == 1 && aiState[1] == 0) {
                            addProgress(100, 3, false);
                        }

                        entityKinds[k] = 44;
                        // Pushes with a head-on impact of 5000. A turning vehicle 1 in state 0
                        // also earns a one-time 4000 and is advanced right away.
                        scheduleMove(1300, 5000, vehicleNumber, k);

                        if ((vehicleNumber == 1)
                                && (aiState[1] == 0)
                                && (carTurn[1] > 0)
                                && !achievementUnlocked[4]) {
                            addProgress(4000, 14, false);
                            achievementUnlocked[4] = true;

                            resetCooldown(vehicleNumber);
                            advanceCar(vehicleNumber, true);
                        }
                        break;

                    default:
                        break;
                }
            } else if ((vehicleNumber == 0)
                    && ((type == 14)
                    || (type == 7)
                    || (type == 35)
                    || (type == 34)
                    || (type == 31)
                    || (type == 22)
                    || (type == 23)
                    || (type == 21)
                    || (type == 25)
                    || (type == 29))
                    && (comboTimer <= 0)
            ) {
                // Near miss: the obstacle passed close below the player's car.
                final int dx = (carXPrev + carWidth >> 8) - (slotX2[k] >> 8);
                // Near miss for vehicle 0, checked at its new pixel position against obstacles it
                // did not touch. It counts when the obstacle is below the vehicle and within 30
                // pixels (900 = 30*30). It scores 50 in state 0, and comboTimer 500 blocks further
                // awards while it stays positive.
                final int dy = (carYPrev + carHeight >> 8) - (slotY2[k] >> 8);

                if ((slotY2[k] > carYPrev + carHeight)
                        && ((dx * dx) + (dy * dy) < 900)) {
                    comboTimer = 500;

                    if (aiState[0] == 0) {
                        addProgress(50, 6, false);
                    }
                }
            }
        }
    }

    /**
     * Clears the vehicle's own state timer and also the shared bonusTimer, so any knockout or
     * wreck ends the bonus.
     */
    private static void resetCooldown(final int control) {
        stateTimer[control] = 0;
        bonusTimer = 0;
    }

    /**
     * Subtracts damage from carSpeedMax, which acts as the vehicle's health. For vehicles 0 and 1
     * only, the victim's own slot 5 timer cancels the damage entirely, and failing that the
     * opponent's slot 1 timer doubles it.
     */
    private static void applyDamage(final int vehicleNumber, int damageType) {
        if (vehicleNumber < 2) {
            int other = 0;
            if (vehicleNumber == 0) {
                other = 1;
            }

            if (laneSlots[vehicleNumber][5] > 0) {
                damageType = 0;
            } else if (laneSlots[other][1] > 0) {
                damageType *= 2;
            }
        }

        carSpeedMax[vehicleNumber] -= damageType;

        // The warning plays only on the hit that takes vehicle 0 from above a quarter of
        // baseSpeedSteps to at or below it. With 400 steps the line is 100: a 20-point hit at 110
        // sounds, a later one at 90 does not.
        if (vehicleNumber == 0 && (carSpeedMax[vehicleNumber] <= baseSpeedSteps / 4) && (carSpeedMax[vehicleNumber] + damageType > baseSpeedSteps / 4)) {
            queueSound(104, 6);
        }
    }

    /**
     * Turns an impact magnitude into damage and handles the consequences: spin, bonus gain,
     * scoring and wrecking at zero health.
     */
    private static final void registerHit(final int vehicleNumber, int damageType) {
        // Impacts below 1280 give no damage after integer division. For example, 3000 gives
        // (3000-1200)/80 = 22.
        damageType = damageType - 1200;
        damageType /= 80;

        if (vehicleNumber == 0) {
            damageType = damageType * damageScaleNum / damageScaleDen;
        }

        if (damageType > 0) {
            carSpin[vehicleNumber] = 1500;

            int imageId;
            if (vehicleNumber < 2) {
                imageId = valueForAngle(GameMenu.primaryImageIds, angles[vehicleNumber] >> 8);
            } else {
                imageId = valueForAngle(GameMenu.secondaryImageIds, angles[vehicleNumber] >> 8);
            }

            // Finds which outline point of the vehicle lies nearest the collider's recorded
            // position. Point 4, the midpoint between corners 0 and 1, counts as a critical hit.
            final int slotNumber = findNearestSlot(carX[vehicleNumber], carY[vehicleNumber], enemyFrame[vehicleNumber], enemySpeed[vehicleNumber], angles[vehicleNumber] >> 8, 0, imageId);

            applyDamage(vehicleNumber, damageType);
            // A point-4 hit applies damage once more at double, three times in total, so 22
            // becomes 66.
            if (slotNumber == 4) {
                applyDamage(vehicleNumber, damageType << 1);
            }

            spriteAnimStart[vehicleNumber] = slotNumber;

            // Vehicle 1 taking damage raises bonusProgress by 30 per point, but only once it
            // already reached bonusGoal, capped at 4096.
            if ((vehicleNumber == 1) && (bonusProgress >= bonusGoal)) {
                bonusProgress += damageType * 30;
                if (bonusProgress > 4096) {
                    bonusProgress = 4096;
                }
            }

            if (vehicleNumber == 1 && bulletReady && aiState[1] == 0) {
                addProgress(damageType, -1, false);
            }

            // A vehicle at zero health is wrecked: state 1, carSpeedMax pinned to 0, cooldown
            // reset. controlsLocked is set only by the achievement branch below.
            if (carSpeedMax[vehicleNumber] <= 0) {
                controlsLocked = false;

                // Wrecking vehicle 1 with no carAlive and a side hit above 2100 earns 4000 the
                // first time and 2000 after. Other wrecks of vehicle 1 score 3000 with canTaunt
                // set this frame and 2000 without.
                if (vehicleNumber == 1 && !carAlive[1] && Math.abs(carHits[1]) > 2100) {
                    if (!achievementUnlocked[5]) {
                        achievementUnlocked[5] = true;
                        addProgress(4000, 15, false);

                        controlsLocked = true;
                    } else {
                        achievementUnlocked[5] = true;
                        addProgress(2000, 15, false);

                        controlsLocked = true;
                    }
                } else if (vehicleNumber == 1) {
                    if (canTaunt) {
                        addProgress(3000, 9, false);
                    } else {
                        addProgress(2000, 7, false);
                    }
                }

                aiState[vehicleNumber] = 1;
                carSpeedMax[vehicleNumber] = 0;

                if (vehicleNumber == 0) {
                    queueSound(111, 2);
                }

                resetCooldown(vehicleNumber);
            }
        }
    }

    // Returns which of the car's 8 outline points (4 corners, 4 edge midpoints) lies nearest to the other position.
    private static final int findNearestSlot(int vehicleX, int vehicleY, int otherVehicleX, int otherVehicleY, int angle, int carSize, int imageId) {
        // angleTable holds 8 values per sector (4 corner x,y pairs) and 72 per carSize (9
        // sectors). Corners are scaled by image info 0 and 1 as percentages, shifted by info 2 and
        // 3, and placed at the vehicle's pixel position.
        int sector = angleToSector(angle);

        int scaleX = AudioManager.getImageInfo(imageId, 0);
        int scaleY = AudioManager.getImageInfo(imageId, 1);
        int offsetX = AudioManager.getImageInfo(imageId, 2);
        int offsetY = AudioManager.getImageInfo(imageId, 3);

        // On equal distances the earlier point wins, because the comparison is strict.
        int base = sector * 8 + carSize * 72;
        int bestDistance = Integer.MAX_VALUE;

        int pointX = 0;
        int pointY = 0;

        int nearest = 0;

        for (int point = 0; point < 8; point++) {
            if (point < 4) {


                int index = (point * 2) + base;

                pointX = (angleTable[index] * scaleX) / 100 - offsetX + (vehicleX >> 8);
                pointY = (angleTable[index + 1] * scaleY) / 100 - offsetY + (vehicleY >> 8);
            } else if ((point >= 4) && (point <= 6)) {


                // Points 4, 5 and 6 are the midpoints of corners 0-1, 1-2 and 2-3.
                int index = ((point - 4) * 2) + base;

                pointX = ((angleTable[index] * scaleX) / 100 - offsetX + (vehicleX >> 8) + ((angleTable[index + 2] * scaleX) / 100 - offsetX + (vehicleX >> 8))) / 2;
                pointY = ((angleTable[index + 1] * scaleY) / 100 - offsetY + (vehicleY >> 8) + ((angleTable[index + 3] * scaleY) / 100 - offsetY + (vehicleY >> 8))) / 2;
            } else if (point == 7) {


                // Point 7 closes the outline as the midpoint of corners 0 and 3 (offsets 6 and 7).
                int index = base;

                pointX = ((angleTable[index] * scaleX) / 100 - offsetX + (vehicleX >> 8) + ((angleTable[index + 6] * scaleX) / 100 - offsetX + (vehicleX >> 8))) / 2;
                pointY = ((angleTable[index + 1] * scaleY) / 100 - offsetY + (vehicleY >> 8) + ((angleTable[index + 7] * scaleY) / 100 - offsetY + (vehicleY >> 8))) / 2;
            }

            int dx = (otherVehicleX >> 8) - pointX;
            int dy = (otherVehicleY >> 8) - pointY;

            int distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearest = point;
            }
        }
        return nearest;
    }

    /**
     * Returns 0 to 4: one more than the highest of the four score targets for selectedIndex that
     * score has reached. selectedIndex must be at least 0, or the index is negative and the array
     * access throws.
     */
    private static int getStageIndex() {
        int stage = 0;

        for (int k = 0; k < 4; k++) {
            if (score >= GameMenu.scoreTargets[selectedIndex * 4 + k]) {
                stage = k + 1;
            }
        }

        return stage;
    }

    /**
     * Returns 0 to 3 from the three thresholds for selectedIndex: the highest k+1 whose threshold
     * is met.
     */
    private static byte getTierIndex() {
        byte tier = 0;

        for (int k = 0; k < 3; k++) {
            // At difficulty 4 a threshold is met when elapsedTicks is at or below it. At other
            // difficulties it is met when elapsedTicks is at or above it.
            if (difficulty == 4) {
                if (elapsedTicks <= rankThresholds[selectedIndex * 3 + k]) {
                    tier = (byte) (k + 1);
                }
            } else if (elapsedTicks >= rankThresholds[selectedIndex * 3 + k]) {
                tier = (byte) (k + 1);
            }
        }

        return tier;
    }
}
