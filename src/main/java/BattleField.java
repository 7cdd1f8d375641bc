/*
 * Keeps game-wide state as static fields of one class, so every caller reads and writes the same
 * single copy. Most per-slot data sits in parallel arrays of seven, all indexed by the same slot
 * number, next to constant short, byte and int tables and distances derived from the screen
 * height. Field initialisers run top to bottom when the class loads, so several sizes and
 * distances depend on fields declared above them. The first method shown draws a seven-segment
 * figure by testing GameMenu.digitSegments and passing each lit segment's end points to
 * drawStripes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so there is one shared state; resetting a game means reassigning
 * these fields, not creating a new object.
 */
public final class BattleField {
    /**
     * frameCounter, bonus2, clipWidth and baseHeight act as the x, y, width and height of the
     * viewport rectangle that drawImage culls against and drawWrapped clips to.
     */
    public static int frameCounter = 0;
    public static int bonus2 = 0;
    public static int clipWidth = 176;
    public static int screenHeight = 220;
    /**
     * Evaluated once at class load from the value above: 220 - 28 = 192. A later change to
     * screenHeight does not update baseHeight.
     *
     * Computed once when the class loads (220 - 28 = 192), so later changes to screenHeight do
     * not change it.
     *
     * Computed once at class load, giving 220 - 28 = 192; later changes to screenHeight do not
     * update it.
     *
     * Height of the race clip area; the bottom 28 pixels of the view stay outside every clip that
     * renderRace sets.
     *
     * Computed once when the class is initialised, so a later change to screenHeight does not update
     * it.
     */
    public static int baseHeight = screenHeight - 28;
    /**
     * Starts at -1, which lies outside any 0-based index range.
     *
     * Level index used to pick three consecutive entries of rankThresholds, starting at
     * selectedIndex * 3.
     */
    public static int selectedIndex = -1;
    private static boolean leaveRequested;
    private static boolean retired;
    private static boolean messageShown;
    private static int unlockCount;
    public static boolean gameOver;
    private static boolean warningShown;
    private static boolean hintShown;
    private static boolean levelFailed;
    /**
     * Animation tick. Modulo 255 it indexes cosTable for pulsing; modulo 300 or 200 it drives
     * blinking.
     */
    public static int cursorX;
    private static int phaseTimer;
    private static int trackColumns;
    /**
     * Scroll position in fixed point with 8 fractional bits; callers shift right by 8 to get
     * pixels.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Together with damageScaleDen it forms the fraction 1/2. Any use as an integer ratio must
     * multiply by the numerator before dividing, or the result truncates to 0.
     *
     * Numerator and denominator of the scale applied only to vehicle 0's ram damage in
     * registerHit. At 1/2, a computed damage of 22 becomes 11.
     */
    private static int damageScaleNum = 1;
    private static int damageScaleDen = 2;
    private static int trailLength = 400;
    private static int speedNumerator = 1;
    private static int speedDenominator = 1;
    /**
     * Base speed cap, and the other caps are multiples of it: for example, an out-of-control car
     * may reach maxSpeed * 4 = 2000.
     */
    private static int maxSpeed = 500;
    /**
     * These three arrays take their length from GameMenu.totalLevels when this class initialises.
     * That value must already be set by then, and the lengths stay fixed even if it changes later.
     *
     * These three arrays have one entry per level and are indexed by selectedIndex in
     * updateStars.
     */
    public static int[] bestScores = new int[GameMenu.totalLevels];
    public static byte[] stars = new byte[GameMenu.totalLevels];
    public static byte[] bestRank = new byte[GameMenu.totalLevels];
    public static FormLayout gameModel;
    // Intro message per game mode
    public static final short[] modeMessages = {105, 106, 107, 109, 108};
    /**
     * Reset to 200 on every press of key 2, and a boost fires only if the next press arrives while
     * it is still positive.
     */
    private static int doubleTapTimer;
    private static boolean boostActive;
    /**
     * The second dimension of 7 matches the per-slot arrays below, so one slot number can index
     * both.
     *
     * Only cars 0 and 1 have rows, and each slot counts down by dt to a floor of 0 in
     * updateCarPhysics; while slot 6 is positive, forward/back and left/right are swapped.
     *
     * Indexed [car][slot] for cars 0 and 1; stepCar reads slot 2 to enable boosted movement and
     * slot 4 to double impulses given on impact.
     *
     * Per-vehicle effect timers for vehicles 0 and 1, indexed by pickup type 0 to 6. Each is
     * loaded from damageTable when picked up. applyDamage reads slot 5 on the victim to cancel
     * damage and slot 1 on the opponent to double it.
     *
     * Only powerUpTimers[0][2] is read by drawLeaderMarkers: a positive value keeps the leader markers visible.
     *
     * Row 0 belongs to car 0 and row 1 to car 1, and each row is zeroed when that car respawns.
     *
     * powerUpTimers[1] is zeroed by resetSlot only when slot 1 is reset.
     */
    private static int[][] powerUpTimers = new int[2][7];
    public static int difficultyPace = 70;
    private static boolean clampSpeed = false;
    /**
     * Cap for scrollOffset and divisor of the drag formula, so drag ramps up from zero and stops
     * growing once scrollOffset reaches this value.
     */
    private static int dragDivisor = 3000;
    private static int dragFactor = 25;
    private static int scrollOffset;
    private static int baseY;
    private static int cameraTarget;
    // Car state arrays
    /**
     * This array and the many length-7 arrays after it are parallel: entry i in each describes the
     * same slot. Changing the slot count means resizing every one of them together.
     *
     * Every per-car array has seven entries, one for each car slot.
     *
     * Positions of all seven cars; slots 2 to 6 only take part in collisions while slotObject[car -
     * 2] is not -1.
     *
     * Indices 0 and 1 are the two cars, with 1 steered by updateTarget; index k + 2 mirrors the
     * object held by slotObject[k]. Positions carry 8 fraction bits and are shifted right by 8
     * before the line tests.
     *
     * Per-vehicle arrays have 7 entries: vehicles 0 and 1, then five extra vehicles at indices 2
     * to 6 that match slotObject entries 0 to 4.
     *
     * Per-car world positions in 8-bit fixed point; index 0 and 1 are the two cars drawn by
     * renderRace.
     */
    private static int[] carX = new int[7];
    /**
     * The per-car arrays are indexed by car number; startRace sets only index 0 directly, and
     * advanceCar or clearCar reinitialise a single index.
     */
    private static int[] carY = new int[7];
    private static boolean[] carAirborne = new boolean[7];
    private static boolean[] carVisible = new boolean[7];
    private static boolean[] rotateBonus = new boolean[7];
    private static boolean[] carDirty = new boolean[7];
    /**
     * Besides scaling the lift offset in drawCarSprite, bounceHeight is the key that orders drawing in
     * renderRace.
     */
    private static int[] bounceHeight = new int[7];
    private static int[] spriteSpeed = new int[7];
    private static int[] bounceVelocity = new int[7];
    private static int[] slowTimer = new int[7];
    private static int[] bounceStrength = new int[7];
    private static int[] offTrackTime = new int[7];
    private static int[] spinRate = new int[7];
    private static int[] carSector = new int[7];
    /**
     * Steering value: within -8192..8192 the car is controlled, and beyond that it is out of
     * control and no longer turns; 8192 < |lateral| <= 18944 counts as off-track time.
     *
     * Angle of each car; stepCar keeps it within plus or minus 8192 while carAlive is set,
     * otherwise wraps it into plus or minus 32768, and uses lateral >> 8 for sprite frames and
     * cosTable lookups.
     *
     * Car headings; the value shifted right by 8 is what angleToSector and valueForAngle receive.
     *
     * Angles are kept in 8.8; drawEntities shifts them right by 8 before passing them to
     * angleToSector.
     */
    private static int[] lateral = new int[7];
    private static boolean[] carAlive = new boolean[7];
    private static boolean[] outOfControl = new boolean[7];
    private static int[] speed = new int[7];
    private static int[] hitCooldown = new int[7];
    private static int[] spriteAnimStart = new int[7];
    /**
     * States used here: 0 is normal driving, 1 and 3 are timed through stateTime, and 2 holds
     * speed at -250 until the car is back behind the finish line.
     */
    private static int[] aiState = new int[7];
    private static int[] stateTime = new int[7];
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
    /**
     * Turn rate added to the angle each step as carHits * dt >> 5.
     */
    private static int[] carHits = new int[7];
    /**
     * impulseX and impulseY act as x and y velocities: each step adds velocity * dt >> 6 to the
     * displacement.
     */
    private static int[] impulseX = new int[7];
    private static int[] impulseY = new int[7];
    /**
     * Position of the thing that last hit each vehicle, with this frame's cameraY added to Y.
     * registerHit uses it to find the struck point on the outline.
     */
    private static int[] enemyFrame = new int[7];
    private static int[] enemySpeed = new int[7];
    /**
     * enemyType and enemyHealth hold the x and y impulse recorded at an impact; stepCar only
     * records a new wall bounce while both are zero.
     *
     * enemyType and enemyHealth hold each vehicle's impact vector (side push and head-on push) for
     * this frame. advanceFrame clears them for vehicles 0 and 1 before collisions run.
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
    /**
     * Length is trailLength / 100 = 400 / 100 = 4. This works only because trailLength is
     * declared and initialised earlier in the text. If these lines were moved above it,
     * trailLength would still be 0 and both arrays would have length 0.
     *
     * Ring of vehicle 0's past X positions, one entry per 100 time units, so the arrays span
     * trailLength units. Index 0 is the newest entry.
     *
     * Sized from the initial trailLength of 400 when the class loads, giving 4 entries; startRace
     * later reloads trailLength but never resizes these arrays.
     */
    private static int[] columnHeights = new int[trailLength / 100];
    /**
     * Past Y positions matching columnHeights. Every frame each entry is shifted by cameraY so the
     * trail scrolls with the vehicles.
     */
    private static int[] gridB = new int[trailLength / 100];
    private static int historyTimer;
    /**
     * energy moves toward energyTarget by dt per updatePlayer call, so a change to the target
     * plays out over several ticks.
     */
    private static int energy;
    /**
     * Capped at 4096: addScore sets it to 4096 and advanceCar doubles it up to that cap, but only
     * while it is at or above energy.
     */
    private static int energyTarget;
    private static int pushTime;
    private static int trackX;
    private static int trackY;
    private static boolean controlsLocked;
    private static boolean canTaunt;
    private static int playerCooldown;
    private static int wobbleTimer;
    private static int wobbleCount;
    private static int wobbleDirection;
    /**
     * Per-car steps, summed for cars 0 and 1 in the detour helpers to judge whether they are
     * closing on the target.
     */
    private static int[] lastDx = new int[7];
    private static int[] lastDy = new int[7];
    /**
     * These build up by step while the player holds against a clamp, and updateCarPhysics bleeds
     * them toward 0 by dt/2 per tick.
     */
    private static int[] steerOverflow = new int[7];
    private static int[] speedOverflow = new int[7];
    public static int difficulty;
    /**
     * Scaled by screenHeight / 309 in int arithmetic, multiplying before dividing so precision is
     * not lost: 45000 * 220 = 9900000, divided by 309 gives 32038, minus 7168 gives 24870.
     * screenHeight must be initialised before this line, which textual order guarantees.
     *
     * A respawned car's y is baseY plus one and a half times this value.
     */
    public static int finishLine = 45000 * screenHeight / 309 - 7168;
    /**
     * With the values above this is 24870 - 8192 = 16678, so it is always 8192 below
     * finishLine.
     */
    public static int nearDistance = finishLine - 8192;
    /**
     * 35000 * 220 / 309 = 24919 with integer division, so it comes out slightly above
     * finishLine at this screen height.
     */
    public static int viewTop = 35000 * screenHeight / 309;
    private static int totalScore;
    private static int bonusPoints;
    private static int basePoints;
    /**
     * -1 while the race is running, and acceleration, steering and boosting all check for it.
     *
     * -1 while racing. From 0 upward it is a tick count that reveals the result panel in
     * drawRaceInfo piece by piece.
     *
     * While this is not -1, addScore ignores all points.
     */
    private static int collisionIndex;
    /**
     * True when the chosen target is the chased point itself rather than a detour or wander point.
     */
    private static boolean directTarget;
    /**
     * Flat x,y pairs of offsets from (centerX, baseY); pair i is detour candidate i.
     *
     * Four x,y pairs relative to the view, computed in startRace.
     */
    private static int[] openPos;
    /**
     * Offsets alternate in sign and grow in size: -1, 1, -2, 2 and so on up to ±6. Walking the
     * array in order therefore tries positions ever further from a start point on both sides.
     */
    private static final byte[] carA = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};
    private static int cameraY;
    private static int[] nextUnitX = new int[5];
    private static int[] eventTimes = new int[5];
    private static int chainCount;
    private static boolean bulletReady;
    private static boolean[] achievementUnlocked = new boolean[8];
    private static int bonusTimer;
    public static final short[] soundIds = {-1, 84, 86, 85};
    /**
     * 23 entries, the same count as each route table below, so one index from 0 to 22 fits all of
     * them.
     */
    private static final int[] tileCosts = {
            1, 2, 2, 2, 2,
            1, 2, 2, 2, 2,
            1, 1, 1, 2, 2,
            2, 2, 1, 2, 2,
            2, 2, 1
    };
    private static final byte[][] routeTableA = {
            {-2, 0}, {0, -6}, {-9, -1}, {-10, 0}, {-14, 0}, {-15, 0}, {-14, 0}, {-10, 0}, {-9, -1},
            {0, -6}, {-2, 0}, {-1, 0}, {-3, 0}, {-4, 0}, {1, -8}, {0, -11}, {-1, -14}, {-15, 0}, {-1, -14},
            {0, -11}, {1, -8}, {-4, 0}, {-3, 0}
    };
    private static final byte[][] routeTableB = {
            {-15, 0}, {-15, -7}, {-2, -14}, {0, -11}, {-1, -6}, {-1, 0}, {-6, -1}, {-10, 0}, {-12, -1},
            {0, -15}, {-14, 0}, {-14, 0}, {-14, 0}, {0, -15}, {-12, -1}, {-10, 0}, {-6, -1}, {-1, 0}, {-1, -6},
            {0, -11}, {-2, -14}, {-15, -7}, {-15, 0}
    };
    private static final byte[][] routeTableC = {
            {5, 0}, {4, 6}, {8, 9}, {10, 11}, {15, 14}, {30, 0}, {15, 14}, {10, 11}, {8, 9}, {4, 6},
            {5, 0}, {2, 0}, {5, 0}, {4, 6}, {8, 9}, {10, 11}, {15, 14}, {30, 0}, {15, 14}, {10, 11},
            {8, 9}, {4, 6}, {5, 0}
    };
    private static final byte[][] routeTableD = {
            {29, 0}, {15, 22}, {14, 15}, {10, 11}, {7, 7}, {2, 0}, {7, 7}, {10, 11}, {14, 15}, {15, 22},
            {29, 0}, {30, 0}, {29, 0}, {15, 22}, {14, 15}, {10, 11}, {7, 7}, {2, 0}, {7, 7}, {10, 11},
            {14, 15}, {15, 22}, {29, 0}
    };
    /**
     * slotX and slotY are scratch arrays for the three-way draw sort in renderRace; renderRace
     * overwrites them each frame.
     */
    private static int[] slotX = new int[3];
    private static int[] slotY = new int[3];
    private static int activeSide;
    private static int selectedOption = 1;
    private static Graphics graphics;
    // Track objects
    private static int[] objectX;
    private static int[] spawnDist;
    private static int[] spawnType;
    /**
     * Maps traffic cars 2 to 6 to an entity index, with -1 meaning the car is absent.
     *
     * Slot k holds the obj index of the object bound to car k + 2, or -1 when free.
     *
     * For extra vehicle k (array index k+2), the entity slot it occupies, or -1 when absent.
     * Absent vehicles are neither stepped nor collision-tested.
     *
     * drawEntities searches slotObject for an entity index, and the found slot reads the per-slot
     * arrays at slot + 2.
     */
    private static int[] slotObject = new int[5];
    /**
     * Parallel arrays; only the first entityCount entries are live, and updateSpawns keeps that count at
     * 30 or below.
     */
    private static int[] slotX2 = new int[30];
    private static int[] slotY2 = new int[30];
    /**
     * Kind code of each entity slot. Pickups and one-shot obstacles are set to 44 when used, and
     * resolveAttacks skips 44 from then on.
     */
    private static int[] entityKinds = new int[30];
    private static int entityCount;
    /**
     * Course position; when it drops below 0 it wraps by adding trackLength.
     */
    private static int bonusHP;
    /**
     * Last value of bonusHP / 20 >> 8; spawning runs only when that value falls below it.
     */
    private static int score2;
    public static boolean spawnsDone = false;
    private static int curRow;
    /**
     * Row count times 20, shifted left 8 bits, the same fixed-point form used for all positions.
     */
    private static int trackLength;
    /**
     * Seven entries, one per slot of the parallel arrays above.
     *
     * Indexed by pickup type. Gives both the length of the attack timer and the value loaded into
     * powerUpTimers on pickup.
     */
    private static final int[] damageTable = new int[]{10000, 5000, 5000, 0, 5000, 5000, 5000};
    private static int[] hudValues = new int[2];
    /**
     * Elapsed race time in milliseconds, shown as minutes and seconds.
     */
    private static int elapsedTicks;
    /**
     * Countdown whose thousands set the number of border lines and whose remainder sets their
     * growth within each second.
     */
    private static int pendingMoves;
    private static boolean raceActive;
    public static boolean clipInitialized;
    // Sound queue
    private static int[] soundQueue = new int[10];
    private static byte[] soundPriority = new byte[10];
    private static int queueSize;
    /**
     * Passed as waveFreq to drawWaveText, so banner letters stay together until it exceeds 850.
     *
     * Time left for the head entry, reduced by frameTime in tickQueue: 1200, or 2400 when the head
     * is sound 104.
     */
    private static int queueTimer;
    private static int ratingSound;
    private static int stageSound;
    private static int currentAttack;
    private static int bestTime;
    /**
     * addScore indexes this with tierId-1 for a rise in tier and tierId+3 for a fall.
     */
    private static final short[] ratingSounds = new short[]{98, 94, 95, 99, 96, 97};
    private static final short[] stageSounds = new short[]{100, 101, 102, 103};
    private static int stage;
    private static int rating;
    private static int rageTimer;
    private static int jitterRange;
    /**
     * The reference is not final, unlike the neighbouring tables, so the whole array can be
     * swapped at run time. Its elements are mutable as well.
     *
     * Eight ints per angle sector, holding four x,y corners in order; edge q joins corner q to
     * corner q + 1.
     *
     * Eight values per angle sector, alternating x and y for four corners, which buildShape scales
     * by sprite info.
     */
    private static int[] angleTable = new int[]{
            0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0, 0, 37, 21, 100, 100, 58, 85,
            0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110, 0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110,
            0, 0, 100, 0, 100, 100, 0, 100, 14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110, 0, 71, 90, 0, 100, 63, 20, 100, 0, 40,
            0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100, 100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8
    };
    /**
     * Written by intersectSegments only when its storeHit argument is true.
     *
     * hitX and hitY are read by collides right after intersectSegments reports a hit.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Entries 4 to 7 hold world x and y pairs for the two leader markers.
     *
     * choiceY and choiceWeight each hold four corner (x, y) pairs in pixels; choiceX receives the
     * six values written by collides.
     */
    private static int[] choiceX = new int[8];
    private static int[] choiceY = new int[8];
    private static int[] choiceWeight = new int[8];
    private static int[] axisX = new int[4];
    private static int[] axisY = new int[4];
    private static int[] choiceUp = new int[2];
    private static int[] choiceDown = new int[2];
    public static Image iconImage;
    public static Image bgImage;
    public static Image imageB;
    public static Image imageC;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image frameImage;
    private static final int[] numberIcons = {49, 50, 51, 52, 53, 54, 55, 56, 57, 58};
    private static final int[] stepsB = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
    private static int flashTimer = 0;
    /**
     * Elapsed time of the current attack effect, or -1 when none is running. A pickup sets it to
     * 0.
     */
    private static int activeSlotCount;
    /**
     * Set when the result panel draws its tiled backdrop, so other code can tell that the area was
     * overdrawn.
     */
    public static boolean dirty = true;
    private static final int[] barWidths = {64, 63, 65};
    private static boolean inMenu;
    private static short energyHudTime;
    private static final int[] barHeights = {71, 66, 72};
    private static int startRow;
    private static int trackLeft;
    private static int rightBound;
    private static int startY;
    private static int trackWidth;
    private static int centerX;
    /**
     * One past the map row that drawNewColumns last filled; when it equals the current row +
     * 1, no rows are written.
     */
    private static int jumpTicks;
    /**
     * One entry per possible byte value, 0 to 255. The array starts all zero.
     *
     * CRC-32 lookup table, filled on first use by encodePng; crcTableBuilt keeps that to a
     * single build.
     */
    private static long[] crcTable = new long[256];
    private static boolean crcTableBuilt = false;
    /**
     * Seeded from the clock once, when the class loads, so separate runs start from different
     * values.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Size of helpImage and its halves, set together by resizeBuffer; the halves are the
     * view's reach on each side of its centre.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfWidth;
    private static int halfHeight;
    public static Image helpImage;
    public static Graphics mainGraphics;
    /**
     * Starts null; indexing it before something assigns an array throws NullPointerException.
     *
     * Read by updateTarget at index cursorX / 8 % 255, so it needs at least 255 entries and a
     * non-negative cursorX.
     *
     * Signed byte wave table. It is read at cursorX % 255, so indexes run from 0 to 254 for
     * non-negative ticks.
     */
    public static byte[] cosTable = null;
    private static int[] carSpeedMax = new int[7];
    private static int baseSpeedSteps;
    /**
     * Receives the quotients from splitDigits, one slot per entry of radices.
     */
    private static int[] delays = new int[5];
    private static final int[] radices = {600000, 60000, 10000, 1000, 100};
    private static int terrainType;
    /**
     * One fill tile per terrainType, written over the whole tile map by startRace before the top
     * and bottom rows are placed.
     */
    private static final short[] themeFillTiles = {28, 9, 17, 17};
    /**
     * theme3Top and theme3Bottom differ only at indices 5 and 9. The same holds for
     * theme1Top against theme1Bottom and for theme2Top against theme2Bottom, so each pair
     * differs at just those two positions.
     */
    private static final short[] theme3Top = {-46, -46, -46, -44, -26, -49, -26, -19, -26, -49, -26, -48, -46, -46, -46};
    private static final short[] theme3Bottom = {-46, -46, -46, -44, -26, -23, -26, -19, -26, -23, -26, -48, -46, -46, -46};
    /**
     * theme0Top and theme0Bottom are parallel 15-entry tables, like the code tables around them.
     * An index valid for one is valid for all of them.
     */
    private static final short[] theme0Top = {28, 29, 24, 36, 34, 37, 34, 32, 34, 37, 34, 35, 26, 28, 29};
    private static final short[] theme0Bottom = {30, 31, 25, 36, 34, 33, 34, 32, 34, 33, 34, 35, 27, 30, 31};
    private static final short[] theme1Top = {9, 10, 1, 5, 4, 7, 4, 2, 4, 7, 4, 6, 8, 8, 8};
    private static final short[] theme1Bottom = {9, 10, 1, 5, 4, 3, 4, 2, 4, 3, 4, 6, 8, 8, 8};
    private static final short[] theme2Top = {21, 22, 20, 16, 15, 19, 15, 13, 15, 19, 15, 18, 21, 22, 20};
    private static final short[] theme2Bottom = {21, 22, 20, 16, 15, 14, 15, 13, 15, 14, 15, 18, 21, 22, 20};
    /**
     * Set to 1 by openMenu; resumePending rebuilds the panel only while it is 1, using hudX,
     * hudY and hudZ.
     *
     * A value of 1 means an overlay (message, warning or hint) is open and takes the action keys.
     */
    private static byte overlayState;
    private static int hudX;
    private static int hudY;
    private static int hudZ;
    /**
     * 54 entries that read naturally as consecutive triples. Some triples rise, such as 8000,
     * 14000, 20000, and others fall, such as 150000, 120000, 90000, so code comparing against a
     * triple cannot assume one direction.
     *
     * Three time thresholds per selectedIndex, read by getTierIndex.
     */
    public static final int[] rankThresholds = new int[]{8000, 14000, 20000, 150000, 120000, 90000, 8000, 12000, 16000, 10000, 18000, 25000, 135000, 105000, 75000, 4000, 8000, 12000, 4000, 8000, 12000, 30000, 45000, 60000, 6000, 12000, 18000, 10000, 15000, 20000, 120000, 90000, 60000, 4000, 8000, 12000, 35000, 50000, 65000, 120000, 90000, 60000, 8000, 12000, 20000, 10000, 15000, 20000, 6000, 10000, 14000, 30000, 40000, 50000};

    // Tables built here are never read.
    static {
        // Runs once at class initialisation, after all the field initialisers above. Every array
        // here is a local variable, so each one becomes unreachable when the block ends. The bare
        // "new short[1][]" lines store into an anonymous array that is dropped at once.
        int[] numKeyCodes = {53, 54, 55, 56, 57};
        byte[] frameRun = {10, 11, 12};
        byte[] frameRunAlt = {10, 11, 13};
        short[] iconsDescending = {146, 145, 144, 143, 142};
        short[] iconsAscending = {125, 126, 127};
        (new short[1][])[0] = new short[]{30};
        short[][] leftCodes = {{31, -281}, {29, 31}};
        (new short[1][])[0] = new short[]{-281};
        short[][] fireCodes = {{-282, -283}, {-284, -285}};
        short[][] fireAltCodes = {{-286, -287}, {-288, -289}};
        (new short[1][])[0] = new short[]{-400};
        short[][] altCodes = {{-403}, {-406}};
        short[][] leftLaneTilesB = {{-1, -1, 28, -299}, {-1, -1, 28, -298}, {-304, -304, -304, -298}, {-308, -308, -308, -298},
                {-306, -306, -306, -298}, {-307, -307, -307, -298}, {-305, -305, -305, -298}, {-1, -1, -1, -296}};
        short[][] rightLaneTilesB = {{-300, 28, -1, -1}, {-301, 28, -1, -1}, {-301, -304, -304, -304}, {-301, -308, -308, -308},
                {-301, -306, -306, -306}, {-301, -307, -307, -307}, {-301, -305, -305, -305}, {-297, -1, -1, -1}};
        (new short[1][])[0] = new short[]{-290};
        (new short[1][])[0] = new short[]{-291};
        byte[] jumpTableI = {1, 1, -6, 0, 0, 1, 13, -6, 0, 0, 1, 1, -6, 0, 6, 1, 13, -6, 0, 6, 1, 1, -6, 0, 12, 1, 13, -6, 0,
                15, 2, 0, -6, 0, 18, 13, -6, 0, 9, 2, 1, -6, 0, 12, 13, -6, 0, 21, 1, 0, -6, 0, 24, 1, 15, -6, 0, 27, 2,
                1, -6, 0, 18, 5, -6, 0, 30, 2, 9, -6, 0, 33, 13, -6, 0, 21, 1, 5, -6, 0, 36, 1, 9, -6, 0, 39, 2, 0, -8,
                0, 42, 11, -8, 0, 45, 2, 1, -6, 0, 18, 14, -6, 0, 27, 2, 1, -6, 0, 24, 13, -6, 0, 21, 2, 1, -6, 0, 9,
                12, -6, 0, 3, 2, 0, -6, 0, 9, 13, -6, 0, 9};
        (new short[1][])[0] = new short[]{-68, -69};
        short[][] fireAltTiles = {{-98}, {-99}};
        (new short[1][])[0] = new short[]{-399};
        short[][] throwAltTiles = {{-402}, {-405}};
        (new short[1][])[0] = new short[]{-70};
        (new short[1][])[0] = new short[]{-71};
        (new short[1][])[0] = new short[]{-72};
        short[][] swapTiles = {{-72}, {-71}};
        (new short[1][])[0] = new short[]{-77};
        short[][] crushTiles = {{-94, -1}, {-1, -1}, {-96, -1}};
        short[][] crushTilesMirrored = {{-96, -1}, {-1, -1}, {-96, -95}};
        short[][] crushTilesTop = {{-94, -97}, {-1, -97}, {-1, -1}};
        short[][] crushTilesFull = {{-94, -95}, {-1, -95}, {-1, -97}};
        short[][] spawnTiles = {{-78}, {-78}, {-78}};
        short[][] lavaTiles = {{-79}, {-1}, {-79}};
        short[][] dropTiles = {{-80}, {-80}};
        (new short[1][])[0] = new short[]{-100, -101};
        (new short[1][])[0] = new short[]{-102};
        short[][] axeTiles = {{-74, -73}, {-76, -75}};
        short[][] forkTiles = {{-100, -101}, {-102, -1}, {-100, -101}};
        byte[] jumpTableJ = {1, 1, -2, 0, 0, 1, 14, -2, 0, 3, 1, 5, -2, 0, 6, 1, 9, -2, 0, 9, 2, 5, -2, 0, 12, 12, -2, 0, 45,
                2, 8, -2, 0, 15, 12, -2, 0, 48, 1, 5, -2, 0, 18, 1, 9, -2, 0, 21, 1, 6, -2, 0, 24, 1, 9, -2, 0, 27, 2,
                4, -2, 0, 30, 12, -2, 0, 51, 2, 11, -2, 0, 33, 12, -2, 0, 45, 2, 5, -2, 0, 36, 12, -2, 0, 54, 2, 10, -2,
                0, 39, 12, -2, 0, 48, 1, 2, -2, 0, 42, 1, 11, -2, 0, 57, 1, 11, -2, 0, 60, 2, 3, -2, 0, 63, 12, -2, 0,
                51, 2, 1, -2, 0, 66, 12, -2, 0, 48, 2, 2, -2, 0, 69, 12, -2, 0, 45, 2, 2, -2, 0, 72, 12, -2, 0, 48, 2,
                1, -2, 0, 75, 12, -2, 0, 45};
        short[][] doorTiles = {{-237, -224, -225}, {-15, -16, -226}, {-17, -18, -226}, {-223, -221, -222}};
        short[][] doorTilesOpen = {{-237, -224, -225}, {-227, -226, -226}, {17, -227, -226}, {-223, -221, -222}};
        (new short[1][])[0] = new short[]{-231};
        (new short[1][])[0] = new short[]{-27};
        (new short[1][])[0] = new short[]{-404};
        (new short[1][])[0] = new short[]{-66, -66, -66, -67, -66, -66, -66};
        (new short[1][])[0] = new short[]{-398};
        short[][] iceTiles = {{-401}, {-404}};
        (new short[1][])[0] = new short[]{-235};
        (new short[1][])[0] = new short[]{-232};
        (new short[1][])[0] = new short[]{-233};
        (new short[1][])[0] = new short[]{-234};
        (new short[1][])[0] = new short[]{-236};
        (new short[1][])[0] = new short[]{-228};
        (new short[1][])[0] = new short[]{-229};
        (new short[1][])[0] = new short[]{-230};
        byte[] jumpTableL = {2, 0, -4, 0, 0, 12, -5, 0, 0, 2, 0, -4, 0, 3, 12, -5, 0, 3, 2, 1, -4, 0, 6, 13, -5, 0, 6, 1, 5,
                -2, 0, 9, 1, 10, -2, 0, 9, 1, 10, -2, 0, 12, 1, 4, -2, 0, 15, 2, 5, -5, 0, 18, 12, -5, 0, 0, 2, 9, -5,
                0, 21, 0, -4, 0, 3, 2, 0, -2, 0, 27, 12, -2, 0, 27, 2, 0, -3, 0, 30, 12, -5, 0, 0, 2, 12, -2, 0, 33, 0,
                -4, 0, 3, 2, 0, -2, 0, 36, 12, -2, 0, 36, 2, 2, -2, 0, 39, 14, -2, 0, 39, 2, 2, -3, 0, 42, 12, -5, 0, 0,
                2, 14, -2, 0, 45, 0, -4, 0, 3};
        // Four x,y pairs, one for each sign combination of (3, 4).
        int[] cornerOffsets = {3, 4, -3, 4, -3, -4, 3, -4};
    }

    // Seven-segment figure centred on (x1, y1): GameMenu.digitSegments holds, for each figure,
    // top, upper left, upper right, middle, lower left, lower right and bottom segment flags.
    public static final void drawBorderLines(int x1, int y1, int lane, int x2, int y2, int style1, int style2) {
        // A right shift by one halves the size with rounding down for non-negative values. An odd
        // size loses a pixel: x2 = 9 gives halfX = 4, so the figure spans 8 pixels, not 9.
        int halfX = x2 >> 1;
        int halfY = y2 >> 1;
        // Figure index 1 is shifted left by half its width. For example, x1 = 50 and x2 = 10 gives
        // x1 = 45, so its right-hand segments land at x = 50, the given centre.
        if (lane == 1) {
            x1 -= halfX;
        }
        // Each figure owns seven consecutive flags starting at lane * 7. lane must lie below
        // GameMenu.digitSegments.length / 7, or the array access throws
        // ArrayIndexOutOfBoundsException. Both style arguments reach drawStripes unchanged for
        // every segment.
        if (GameMenu.digitSegments[lane * 7]) {
            drawStripes(x1 - halfX, y1 - halfY, x1 + halfX, y1 - halfY, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 1]) {
            // Vertical segments are split at y1. With y1 = 100 and y2 = 20, the upper ones run
            // from 90 to 100 and the lower ones from 100 to 110, so both halves meet the middle
            // bar at y = 100.
            drawStripes(x1 - halfX, y1 - halfY, x1 - halfX, y1, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 2]) {
            drawStripes(x1 + halfX, y1 - halfY, x1 + halfX, y1, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 3]) {
            // The middle bar lies exactly on y1. It shares its end points with the inner ends of
            // all four vertical segments, which leaves no gap at the joints.
            drawStripes(x1 - halfX, y1, x1 + halfX, y1, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 4]) {
            drawStripes(x1 - halfX, y1, x1 - halfX, y1 + halfY, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 5]) {
            drawStripes(x1 + halfX, y1, x1 + halfX, y1 + halfY, style1, style2);
        }
        if (GameMenu.digitSegments[lane * 7 + 6]) {
            // The bottom bar sits at y1 + halfY, mirroring the top bar at y1 - halfY. With an odd
            // y2 the figure is therefore one pixel shorter than requested, as with the width.
            drawStripes(x1 - halfX, y1 + halfY, x1 + halfX, y1 + halfY, style1, style2);
        }
    }

    /*
     * Keeps a scrolling tile view in an off-screen image that wraps at its edges, and copies that
     * image to the screen in pieces so the view looks continuous. drawNewColumns writes tile rows into
     * the shared 64×16 map in GameMenu.tileMap. drawAroundCenter and redrawMovedRegion paint map
     * tiles into the buffer through drawTiles, and drawWrapped blits the buffer onto the clip
     * rectangle held in frameCounter, bonus2, clipWidth and baseHeight. resizeBuffer must run before
     * any buffer drawing, since it creates helpImage and the half sizes. The rest of this group is a
     * stored-block PNG encoder with CRC-32 and Adler-32, a 48-bit random generator, a sprite blitter
     * clipped to the same rectangle, and openMenu, which builds a FormLayout text panel that
     * resumePending can rebuild.
     */

        /**
         * Returns an image of twice the height: source row r is copied to row r and to row
         * 2·height−r−1, so the bottom half is the top half flipped. For 4-bit depth two pixels
         * share a byte, so the width is halved into bytes first. Returns null only when the result
         * would be empty (zero width or height).
         */
        private static final byte[] mirrorVertically(byte[] src, int width, int height, int depth) {
            if (depth == 4) width >>= 1;
            byte[] result;
            if ((result = new byte[(height << 1) * width]).length == 0)
                return null;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    result[col + row * width] = src[col + row * width];

                    result[col + (2 * height - row - 1) * width] = src[col + row * width];
                }
            }
            return result;
        }

        /**
         * Writes any map rows the scroll has reached since the last call into the 64-row map,
         * alternating two tile rows by row parity. The pair is chosen by terrainType (0, 1 or 2).
         */
        private static final void drawNewColumns() {

            // The map row just past the visible area: the top edge's row (pixels / 20, wrapped to
            // 64) plus screenHeight / 20 rows (11 for 220).
            int column = (((scrollY >> 8) - (BattleField.screenHeight >> 1)) / 20 % 64 + BattleField.screenHeight / 20) % 64;
            if (jumpTicks != column + 1) {
                int unusedVar = 0;
                int span;
                // Counts the rows between the new row and the last written one, wrapping through
                // 64. Example: jumpTicks 10 and column 5 give span 4 (rows 5 to 8); jumpTicks 3
                // and column 5 give 64 + (3 − 6) = 61 rows.
                if (jumpTicks > column + 1)
                    span = jumpTicks - (column + 1);
                else
                    span = 64 + (jumpTicks - (column + 1));


                short[] tiles = null;
                short[] tilesOdd = null;


                switch (terrainType) {
                    case 0:
                        tiles = theme0Top;
                        tilesOdd = theme0Bottom;
                        break;

                    case 1:
                        tiles = theme1Top;
                        tilesOdd = theme1Bottom;
                        break;

                    case 2:
                        tiles = theme2Top;
                        tilesOdd = theme2Bottom;
                        break;
                }


                for (int step = 0; step < span; step++) {

                    // Even rows get tiles and odd rows get tilesOdd, so the pattern alternates
                    // down the map.
                    placeTiles((column + step) % 64, 1, (column + step) % 2 == 0 ? tiles : tilesOdd);
                }
                // Recording column + 1 makes the next call a no-op until the scroll reaches
                // another row.
                jumpTicks = column + 1;
            }
        }

        // Builds an indexed-colour PNG whose zlib stream uses stored (uncompressed) deflate blocks.
        private static final byte[] encodePng(byte[] pixels, int width, int height, int bitDepth, byte[] palette, byte[] trns, int start) {

            // Pixel data starts at start, and its length from there must be a whole number of
            // rows, because each row gets a filter byte and rows = count / rowBytes.
            int remaining = pixels.length - start;
            // At 4 bits per pixel two pixels pack into one byte, so a row holds width / 2 bytes.
            int rowBytes = (bitDepth == 4) ? (width >> 1) : width;
            int unusedA = 0;
            int unusedB = 0;
            int maxBlock;
            // maxBlock is the largest multiple of rowBytes + 1 (one filter byte plus one row) that
            // fits in 32751 bytes, so a stored deflate block never cuts a row. blockBytes is the
            // pixel bytes in it. Example: width 176 at 8 bits gives 185 rows, maxBlock 32745 and
            // blockBytes 32560.
            int blockBytes = (maxBlock = 32751 - 32751 % (rowBytes + 1)) / (rowBytes + 1) * rowBytes;

            int blockCount = (remaining + maxBlock - 1) / maxBlock;
            // 33 covers the signature and IHDR, palette + 12 covers PLTE, one filter byte is added
            // per row, 2 and 4 cover the zlib header and Adler-32, 17 per block covers IDAT
            // framing plus the 5-byte stored-block header, and the last 12 is IEND.
            int totalSize = 33 + palette.length + 12 + remaining + height + 2 + 4 + 17 * blockCount + 12;


            if (trns != null) totalSize += 12 + trns.length;

            byte[] out = new byte[totalSize];
            if (!crcTableBuilt) {
                buildCrcTable();
                crcTableBuilt = true;
            }

            int pos = 0;
            // The fixed 8-byte PNG signature.
            out[pos++] = -119;
            out[pos++] = 80;
            out[pos++] = 78;
            out[pos++] = 71;
            out[pos++] = 13;
            out[pos++] = 10;
            out[pos++] = 26;
            out[pos++] = 10;


            // IHDR data length 13, followed by the chunk type "IHDR" as ASCII.
            out[pos++] = 0;
            out[pos++] = 0;
            out[pos++] = 0;

            out[pos++] = 13;
            int unusedC = 0;

            out[pos++] = 73;
            out[pos++] = 72;
            out[pos++] = 68;
            out[pos++] = 82;

            out[pos++] = (byte) (width >> 24);
            out[pos++] = (byte) (width >> 16);
            out[pos++] = (byte) (width >> 8);
            out[pos++] = (byte) width;
            out[pos++] = (byte) (height >> 24);
            out[pos++] = (byte) (height >> 16);
            out[pos++] = (byte) (height >> 8);
            out[pos++] = (byte) height;

            out[pos++] = (byte) bitDepth;
            // Colour type 3 (indexed), then compression, filter and interlace methods all 0.
            out[pos++] = 3;
            out[pos++] = 0;
            out[pos++] = 0;
            out[pos++] = 0;

            // Offset 12 skips the signature and the length field, because a chunk CRC covers the
            // type and data only.
            writeChunkCrc(out, pos, 12);
            pos += 4;


            int paletteLength = palette.length;
            out[pos++] = (byte) (paletteLength >> 24);
            out[pos++] = (byte) (paletteLength >> 16);
            out[pos++] = (byte) (paletteLength >> 8);
            out[pos++] = (byte) paletteLength;

            out[pos++] = 80;
            out[pos++] = 76;
            out[pos++] = 84;
            out[pos++] = 69;

            for (int p = 0; p < palette.length; p++)
                out[pos++] = palette[p];

            // 37 is where the PLTE type begins: 33 bytes of signature and IHDR plus its 4-byte
            // length.
            writeChunkCrc(out, pos, 37);
            pos += 4;


            if (trns != null) {
                int trnsLength = trns.length;
                out[pos++] = (byte) (trnsLength >> 24);
                out[pos++] = (byte) (trnsLength >> 16);
                out[pos++] = (byte) (trnsLength >> 8);
                out[pos++] = (byte) trnsLength;
                int trnsStart = pos;

                out[pos++] = 116;
                out[pos++] = 82;
                out[pos++] = 78;
                out[pos++] = 83;
                for (int j = 0; j < trns.length; j++) out[pos++] = trns[j];

                writeChunkCrc(out, pos, trnsStart);
                pos += 4;
            }

            int pixelsLength = pixels.length;
            int adler = 1;

            int count;
            for (; start < pixelsLength; start += count) {
                // Each pass emits one IDAT chunk holding one stored deflate block of whole rows,
                // at most blockBytes pixel bytes.
                int rows = (count = Math.min(pixelsLength - start, blockBytes)) / rowBytes;

                // A block is first while start is still below one block's byte count (true on the
                // opening pass when start is 0), and only then gets the 2-byte zlib header. The
                // block that reaches the end of the data is last and carries the Adler-32 trailer.
                int first = (start < count) ? 1 : 0;
                int last = (count + start >= pixelsLength) ? 1 : 0;
                // 5 bytes of stored-block header plus the pixel bytes and one filter byte per row,
                // before the optional zlib header and trailer.
                int chunkLen = 5 + count + rows;
                if (first != 0) chunkLen += 2;
                if (last != 0) chunkLen += 4;


                out[pos++] = (byte) (chunkLen >> 24);
                out[pos++] = (byte) (chunkLen >> 16);
                out[pos++] = (byte) (chunkLen >> 8);
                out[pos++] = (byte) chunkLen;

                int chunkStart = pos;

                out[pos++] = 73;
                out[pos++] = 68;
                out[pos++] = 65;
                out[pos++] = 84;

                if (first != 0) {
                    out[pos++] = 120;
                    out[pos++] = 1;
                }

                // Stored-block header byte: BFINAL on the last block, BTYPE 00 (no compression).
                out[pos++] = (byte) (last != 0 ? 1 : 0);

                // LEN is written little-endian as deflate requires, unlike the big-endian PNG
                // fields; it stays at most 32751, so 16 bits suffice.
                int dataLen = count + rows;
                out[pos++] = (byte) dataLen;
                out[pos++] = (byte) (dataLen >> 8);

                // NLEN is the ones' complement of LEN.
                int nlen = 65535 - dataLen;
                out[pos++] = (byte) nlen;
                out[pos++] = (byte) (nlen >> 8);

                int src = start;

                // each row is preceded by filter type 0
                for (int row = 0; row < rows; row++) {
                    out[pos++] = 0;
                    for (int col = 0; col < rowBytes; col++) {
                        out[pos++] = pixels[src++];
                    }
                }

                // The checksum runs over the filtered rows just written, carried from block to
                // block and starting at 1.
                adler = adler32(out, pos - (count + rows), count + rows, adler);

                // Adler-32 follows the last block in big-endian order, inside the final IDAT's
                // data.
                if (last != 0) {
                    out[pos++] = (byte) (adler >> 24);
                    out[pos++] = (byte) (adler >> 16);
                    out[pos++] = (byte) (adler >> 8);
                    out[pos++] = (byte) adler;
                }
                writeChunkCrc(out, pos, chunkStart);
                pos += 4;
            }


            // An empty IEND chunk: length 0 and type "IEND".
            out[pos++] = 0;
            out[pos++] = 0;
            out[pos++] = 0;
            out[pos++] = 0;

            out[pos++] = 73;
            out[pos++] = 69;
            out[pos++] = 78;
            out[pos++] = 68;


            // Constant CRC of the empty IEND chunk, so no table lookup is needed.
            out[pos++] = -82;
            out[pos++] = 66;
            out[pos++] = 96;
            out[pos] = -126;

            return out;
        }

        // Adler-32 checksum of the zlib stream.
        private static final int adler32(byte[] data, int offset, int len, int adler) {
            // Keeps the two 16-bit sums and reduces each modulo 65521 after every byte, so neither
            // overflows; chaining the returned value lets a stream be summed in pieces.
            int low = adler & 0xFFFF;
            int high = adler >> 16 & 0xFFFF;
            for (int n = 0; n < len; n++) {
                low = (low + (data[offset++] & 0xFF)) % 65521;
                high = (high + low) % 65521;
            }
            return (high << 16) + low;
        }

        // Writes the CRC-32 of bytes [start, pos) at pos.
        private static final void writeChunkCrc(byte[] bs, int pos, int start) {
            // Standard CRC-32: start at all ones, run the table over the bytes, invert the result,
            // and store it big-endian in the 4 bytes from pos. Those 4 bytes must already be
            // allotted in bs.
            int crc = (int) (updateCrc(4294967295L, bs, start, pos - start) ^ 0xFFFFFFFFL);
            bs[pos++] = (byte) (crc >> 24);
            bs[pos++] = (byte) (crc >> 16);
            bs[pos++] = (byte) (crc >> 8);
            bs[pos] = (byte) crc;
        }

        /**
         * Each of the 256 entries is its byte value shifted right 8 times, XORed with the
         * reflected polynomial 0xEDB88320 whenever a 1 bit drops out.
         */
        private static final void buildCrcTable() {
            for (int n = 0; n < 256; ) {

                long c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1L) == 1L) {
                        c = 3988292384L ^ c >> 1L;
                    } else {
                        c >>= 1L;
                    }
                }
                crcTable[n++] = c;
            }
        }

        private static final long updateCrc(long crc, byte[] data, int offset, int length) {
            long c = crc;
            // The & 255 masks the sign extension of data[offset], so the table index is always in
            // 0 to 255.
            for (int i = 0; i < length; i++) c = crcTable[(int) ((c ^ data[offset++]) & 255L)] ^ c >> 8L;

            return c;
        }

        // 48-bit linear congruential generator.
        public static final int nextRandom() {
            // Multiplier 0x5DEECE66D and addend 11, masked to 48 bits. The result is bits 16 to 47
            // of the new seed, so it can be negative.
            randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
            return (int) (randomSeed >>> 16L);
        }

        /**
         * Reuses the buffer when the size is unchanged, clearing it to black. Otherwise it
         * allocates a new one, which starts blank and needs a full redraw through
         * drawAroundCenter.
         */
        public static final void resizeBuffer(int newWidth, int newHeight) {
            if (helpImage != null && bufferWidth == newWidth && bufferHeight == newHeight) {

                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 0, bufferWidth, newHeight);
                return;
            }
            bufferWidth = newWidth;
            bufferHeight = newHeight;
            halfWidth = newWidth >> 1;
            halfHeight = newHeight >> 1;
            helpImage = Image.createImage(newWidth, newHeight);
            mainGraphics = helpImage.getGraphics();
        }

        /**
         * After this, drawWrapped and drawTiles have no buffer until resizeBuffer runs again.
         */
        public static final void releaseBuffer() {
            helpImage = null;
            mainGraphics = null;
        }

        // Draws the wrapping back buffer in four pieces split at its wrap seams.
        private static final void drawWrapped(int worldX, int worldY, int screenX, int screenY) {

            // On the first call the screen clip is set to the viewport and the whole view is
            // painted into the buffer around the current scroll position.
            if (!clipInitialized) {
                graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
                drawAroundCenter(scrollX >> 8, scrollY >> 8);
                clipInitialized = true;
            }

            // Adding bufferWidth·256 keeps a negative world coordinate positive before %, without
            // changing the remainder. Example: width 176 and worldX 100 give 45156 % 176 = 100.
            int pixelX = worldX + (bufferWidth << 8);
            int pixelY = worldY + (bufferHeight << 8);
            int modX = pixelX % bufferWidth;
            int modY = pixelY % bufferHeight;
            // The view spans 2·halfWidth pixels centred on modX. Since that is at least the
            // buffer's width minus one, it always crosses one horizontal seam (left or right) and
            // one vertical seam (top or bottom), and the four branches cover those pairs.
            int leftEdge = modX - halfWidth;
            int topEdge = modY - halfHeight;
            int rightEdge = modX + halfWidth;
            int bottomEdge = modY + halfHeight;


            // View starts before the buffer's left and top edges. The main piece is drawn shifted
            // right and down by the overhang, and the other three pieces take the buffer's far
            // columns and rows for the left and top strips.
            if (leftEdge <= 0 && topEdge <= 0) {

                graphics.setClip(-leftEdge + screenX, -topEdge + screenY, bufferWidth + leftEdge, bufferHeight + topEdge);

                graphics.drawImage(helpImage, -leftEdge + screenX, -topEdge + screenY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX, -topEdge + screenY, -leftEdge, bufferHeight + topEdge);

                graphics.drawImage(helpImage, screenX + -bufferWidth - leftEdge, -topEdge + screenY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX, screenY, -leftEdge, -topEdge);

                graphics.drawImage(helpImage, screenX + -bufferWidth - leftEdge, screenY + -bufferHeight - topEdge, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(-leftEdge + screenX, screenY, bufferWidth + leftEdge, -topEdge);

                graphics.drawImage(helpImage, -leftEdge + screenX, screenY + -bufferHeight - topEdge, Graphics.TOP | Graphics.LEFT);
                return;
            }


            // View crosses the left and bottom seams. Buffer rows past overflowBottom fill the
            // upper screen area, and buffer rows 0 to overflowBottom go below them.
            if (leftEdge <= 0 && bottomEdge >= bufferHeight) {

                int overflowBottom = bottomEdge - bufferHeight;

                graphics.setClip(-leftEdge + screenX, screenY, bufferWidth + leftEdge, bufferHeight - overflowBottom);

                graphics.drawImage(helpImage, -leftEdge + screenX, screenY + -overflowBottom, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX, screenY, -leftEdge, bufferHeight - overflowBottom);
                graphics.drawImage(helpImage, screenX + -bufferWidth - leftEdge, screenY + -overflowBottom, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX, screenY + bufferHeight - overflowBottom, -leftEdge, overflowBottom);

                graphics.drawImage(helpImage, screenX + -bufferWidth - leftEdge, screenY + bufferHeight - overflowBottom, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(-leftEdge + screenX, screenY + bufferHeight - overflowBottom, bufferWidth + leftEdge, overflowBottom);

                graphics.drawImage(helpImage, -leftEdge + screenX, screenY + bufferHeight - overflowBottom, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // View crosses the right and top seams. Example: modX 100 with halfWidth 88 gives
            // overflowRight 12, so buffer columns 12 to 175 fill the first 164 screen columns and
            // columns 0 to 11 follow.
            if (rightEdge >= bufferWidth && topEdge <= 0) {

                int overflowRight = rightEdge - bufferWidth;

                graphics.setClip(screenX, -topEdge + screenY, bufferWidth - overflowRight, bufferHeight + topEdge);

                graphics.drawImage(helpImage, screenX + -overflowRight, -topEdge + screenY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX + bufferWidth - overflowRight, -topEdge + screenY, overflowRight, bufferHeight + topEdge);

                graphics.drawImage(helpImage, screenX + bufferWidth - overflowRight, -topEdge + screenY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX + bufferWidth - overflowRight, screenY, overflowRight, -topEdge);

                graphics.drawImage(helpImage, screenX + bufferWidth - overflowRight, -bufferHeight - topEdge + screenY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(screenX, screenY, bufferWidth - overflowRight, -topEdge);
                graphics.drawImage(helpImage, screenX + -overflowRight, -bufferHeight - topEdge + screenY, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // Remaining case: the view passes the right and bottom edges, so the buffer's start
            // columns and rows are drawn after its far ones.
            int overflowRight = rightEdge - bufferWidth;
            int overflowBottom = bottomEdge - bufferHeight;

            graphics.setClip(screenX, screenY, bufferWidth - overflowRight, bufferHeight - overflowBottom);

            graphics.drawImage(helpImage, screenX + -overflowRight, screenY + -overflowBottom, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(screenX + bufferWidth - overflowRight, screenY, overflowRight, bufferHeight - overflowBottom);

            graphics.drawImage(helpImage, screenX + bufferWidth - overflowRight, screenY + -overflowBottom, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(screenX + bufferWidth - overflowRight, screenY + bufferHeight - overflowBottom, overflowRight, overflowBottom);

            graphics.drawImage(helpImage, screenX + bufferWidth - overflowRight, screenY + bufferHeight - overflowBottom, Graphics.TOP | Graphics.LEFT);

            graphics.setClip(screenX, screenY + bufferHeight - overflowBottom, bufferWidth - overflowRight, overflowBottom);

            graphics.drawImage(helpImage, screenX + -overflowRight, screenY + bufferHeight - overflowBottom, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Paints every map tile touching the inclusive pixel rectangle (x0, y0) to (x1, y1) into
         * the wrapping buffer. Tiles are 20 pixels square, and the map wraps every 16 columns and
         * 64 rows.
         */
        private static final void drawTiles(int x0, int y0, int x1, int y1, short[] tiles) {
            int unused = 0;

            // Hands the buffer's Graphics to Engine for the drawSprite calls below, and clears
            // it again at the end.
            Engine.setGraphics(mainGraphics);

            int tx0 = x0 / 20;
            int ty0 = y0 / 20;
            int tx1 = x1 / 20;
            int ty1 = y1 / 20;

            for (int ty = ty0; ty <= ty1; ty++) {
                int clipTop;
                // clipTop and clipBottom trim the tile's rows to the rectangle. Example: y0 = 30
                // in tile row 1 starts the clip 10 pixels into the tile.
                if ((clipTop = y0 - ty * 20) < 0) clipTop = 0;

                int clipBottom;
                if ((clipBottom = y1 - ty * 20 + 1) > 20) clipBottom = 20;

                int clipH = clipBottom - clipTop;

                // Buffer position is the world position modulo the buffer size, so the buffer acts
                // as a window that wraps at its edges.
                int rowY = ty * 20 % bufferHeight;
                int drawY = clipTop + rowY;
                for (int tx = tx0; tx <= tx1; tx++) {
                    // & 63 and & 15 wrap the indices onto the 64×16 map, and & 0xFF reads the
                    // entry as unsigned.
                    int tileId = tiles[(ty & 63) * 16 + (tx & 15)] & 0xFF;

                    int clipLeft;
                    if ((clipLeft = x0 - tx * 20) < 0) clipLeft = 0;

                    int clipRight;
                    if ((clipRight = x1 - tx * 20 + 1) > 20) clipRight = 20;

                    int clipW = clipRight - clipLeft;

                    int tileX = tx * 20 % bufferWidth;
                    int drawX = clipLeft + tileX;

                    // Only the part of the tile inside the rectangle is drawn, so neighbouring
                    // areas already in the buffer stay intact.
                    mainGraphics.setClip(drawX, drawY, clipW, clipH);

                    Engine.drawSprite(tileX, rowY, tileId);


                    // repeat the tile across the buffer's wrap seams
                    int wraps = 0;

                    // When the clipped area runs past the right edge it is drawn again one buffer
                    // width to the left. Example: width 176 and tile x 160 put the tile's last 4
                    // columns at buffer x 0 to 3.
                    if (drawX + clipW >= bufferWidth) {
                        if (drawX < bufferWidth) {
                            mainGraphics.setClip(0, drawY, drawX + clipW - bufferWidth, clipH);
                        } else {
                            mainGraphics.setClip(drawX - bufferWidth, drawY, clipW, clipH);
                        }
                        Engine.drawSprite(tileX - bufferWidth, rowY, tileId);
                        wraps++;
                    }


                    // The same wrap copy is made for the bottom edge, one buffer height up.
                    if (drawY + clipH >= bufferHeight) {
                        if (drawY < bufferHeight) {
                            mainGraphics.setClip(drawX, 0, clipW, drawY + clipH - bufferHeight);
                        } else {
                            mainGraphics.setClip(drawX, drawY - bufferHeight, clipW, clipH);
                        }
                        Engine.drawSprite(tileX, rowY - bufferHeight, tileId);
                        wraps++;
                    }


                    // A tile crossing both edges also needs its corner copied to the top-left of
                    // the buffer.
                    if (wraps == 2) {
                        int setX, setY, setW, setH;

                        if (drawX < bufferWidth) {
                            setX = 0;
                            setW = drawX + clipW - bufferWidth;
                        } else {
                            setX = drawX - bufferWidth;
                            setW = clipW;
                        }


                        if (drawY < bufferHeight) {
                            setY = 0;
                            setH = drawY + clipH - bufferHeight;
                        } else {
                            setY = drawY - bufferHeight;
                            setH = clipH;
                        }

                        mainGraphics.setClip(setX, setY, setW, setH);


                        Engine.drawSprite(tileX - bufferWidth, rowY - bufferHeight, tileId);
                    }
                }


            }

            Engine.setGraphics(null);
        }

        /**
         * Repaints the view-sized area centred on the point; the inclusive bounds give exactly
         * 2·halfWidth by 2·halfHeight pixels.
         */
        public static final void drawAroundCenter(int centerX, int centerY) {
            int left = centerX - halfWidth;
            int right = centerX + halfWidth - 1;
            drawTiles(left, centerY - halfHeight, right, centerY + halfHeight - 1, GameMenu.tileMap);
        }

        /**
         * After a scroll, repaints only the strips that came into view instead of the whole
         * buffer.
         */
        private static final void redrawMovedRegion(int oldX, int oldY, int newX, int newY) {
            int xStart = 0;
            int xEnd = 0;
            int yStart = newY - halfHeight;
            int yEnd = newY + halfHeight - 1;
            // A horizontal move repaints a full-height strip as wide as the move. Example: oldX
            // 100, newX 104 and halfWidth 88 give columns 188 to 191.
            if (newX < oldX) {
                xStart = newX - halfWidth;
                xEnd = oldX - halfWidth - 1;
            } else if (newX > oldX) {
                xStart = oldX + halfWidth;
                xEnd = newX + halfWidth - 1;
            }
            if (newX != oldX) drawTiles(xStart, yStart, xEnd, yEnd, GameMenu.tileMap);

            int colLeft = newX - halfWidth;
            int colRight = newX + halfWidth - 1;
            // A vertical move repaints a full-width strip at the new x, so after a diagonal move
            // the corner is painted by both calls.
            if (newY < oldY) {
                yStart = newY - halfHeight;
                yEnd = oldY - halfHeight - 1;
            } else if (newY > oldY) {
                yStart = oldY + halfHeight;
                yEnd = newY + halfHeight - 1;
            }
            if (newY != oldY) drawTiles(colLeft, yStart, colRight, yEnd, GameMenu.tileMap);
        }

        /**
         * Copies the camera targets straight into the scroll position.
         */
        private static final void syncScroll() {

            scrollX = cameraTarget;
            scrollY = baseY;
        }

        // Bitwise integer square root.
        private static final int integerSqrt(int n) {

            // Builds floor(sqrt(n)) one bit at a time, for n from 0 up to Integer.MAX_VALUE.
            int root = 0;
            int bit = 32768;

            int bitIndex = 15;
            do {
                int shift = bitIndex--;
                int trial;
                // trial is (2·root + bit)·bit, which equals (root + bit)² − root²; the bit is kept
                // when that increase still fits in what remains of n. Example: n = 10 keeps bit 2
                // (trial 4) and then bit 1 (trial 5), giving 3.
                if (n >= (trial = (root << 1) + bit << shift)) {
                    root += bit;
                    n -= trial;
                }
            } while ((bit >>= 1) != 0);
            return root;
        }

        /**
         * Draws one frame from a sprite sheet with its anchor at (x, y), clipped to the viewport
         * rectangle.
         */
        private static final void drawImage(int x, int y, int sprite, Image image) {
            // Entries 0 to 5 are used as frame width, frame height, anchor x, anchor y and the
            // frame's source x and y in the image.
            int frameW = Engine.getSpriteMetric(sprite, 0);
            int frameH = Engine.getSpriteMetric(sprite, 1);
            int anchorX = Engine.getSpriteMetric(sprite, 2);
            int anchorY = Engine.getSpriteMetric(sprite, 3);
            int srcX = Engine.getSpriteMetric(sprite, 4);
            int srcY = Engine.getSpriteMetric(sprite, 5);

            int dx = x - anchorX;
            int dy = y - anchorY;


            // Frames lying wholly outside the viewport are skipped.
            if (dx > frameCounter + clipWidth) return;
            if (dy > bonus2 + baseHeight) return;
            if (dx + frameW < frameCounter) return;
            if (dy + frameH < bonus2) return;


            // Trims the frame to the viewport. Cutting the left or top also moves the source
            // offset, so the same image pixels stay under the same screen pixels.
            if (dx + frameW > frameCounter + clipWidth) {
                frameW = frameCounter + clipWidth - dx;
            } else if (dx < frameCounter) {
                int shift = frameCounter - dx;
                dx += shift;
                frameW -= shift;
                srcX += shift;
            }

            if (dy + frameH > bonus2 + baseHeight) {
                frameH = bonus2 + baseHeight - dy;
            } else if (dy < bonus2) {
                int shift = bonus2 - dy;
                dy += shift;
                frameH -= shift;
                srcY += shift;
            }

            // The whole image is drawn offset by the source position, and the clip leaves only the
            // frame visible.
            graphics.setClip(dx, dy, frameW, frameH);
            graphics.drawImage(image, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Divides by each radix in order, storing the quotient in delays[i] and carrying the
         * remainder to the next radix.
         */
        private static final void splitDigits(int value) {
            for (int i = 0; i < 5; i++) {
                int digit = value / radices[i];
                delays[i] = digit;
                value -= digit * radices[i];
            }
        }

        /**
         * Copies a tile row into each map row from startRow on. Indices wrap at 1024 entries (64
         * rows of 16), so rows past 63 land back at the top of the map.
         */
        private static final void placeTiles(int startRow, int rowCount, short[] tiles) {
            for (int row = startRow; row < startRow + rowCount; row++) {
                for (int col = 0; col < tiles.length; col++) {
                    GameMenu.tileMap[(row * 16 + col) % 1024] = tiles[col];
                }
            }
        }

        /**
         * Rebuilds the last panel from the saved arguments, after openMenu has run at least once.
         */
        public static final void resumePending() {
            if (overlayState == 1)
                openMenu(hudX, hudY, hudZ);
        }

        /**
         * The arguments are stored first so resumePending can rebuild the same panel later.
         */
        private static void openMenu(int x, int y, int z) {
            hudX = x;
            hudY = y;
            hudZ = z;

            gameModel = new FormLayout();
            gameModel.setMetric(10, clipWidth);
            gameModel.setMetric(3, 32);
            gameModel.setMetric(4, 64);
            gameModel.setMetric(2, 0);
            gameModel.setMetric(12, 38);
            gameModel.setMetric(0, 3);
            LayoutItem item;
            String text;

            // Message 116 is filled with text 45 or 46, depending on GameMenu.currentGroup.
            if (x == 116) {
                if (GameMenu.currentGroup == 0) {
                    text = Engine.getFormattedText(116, new String[]{Engine.getText(45)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else {

                    text = Engine.getFormattedText(116, new String[]{Engine.getText(46)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                }
            } else {
                // A negative y means text x is used as is. Otherwise x is a format filled with
                // text y, and also text z when z is 0 or more.
                if (y < 0) {
                    text = Engine.getText(x);
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else if (z >= 0) {
                    text = Engine.getFormattedText(x, new String[]{Engine.getText(y), Engine.getText(z)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else {
                    text = Engine.getFormattedText(x, new String[]{Engine.getText(y)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                }
            }

            item.setAttr(9, 37);
            item.setAttr(0, 3);
            item.setText(text, -1);
            gameModel.addItem(item);

            // Marks the panel as open for resumePending.
            overlayState = 1;
        }

    /*
     * Per-car race state for a field of up to seven cars, kept in parallel static arrays indexed by
     * car slot. Car 0 is steered from held keys in updatePlayer, car 1 chases (trackX, trackY) in updateAi,
     * other cars run through updateCar, and cars from slot 2 on also own an entry in slotObject.
     * Each tick, those methods set speed and lateral from dt, and then updateCarPhysics decays timers,
     * slides, impulses, bounces and spins and moves cars between states. onKey changes the same shared
     * flags and energy values between ticks, and drawStripes paints through the shared graphics field.
     */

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
			if (retired && !warningShown && !hintShown
					&& (!messageShown || overlayState != 1)) {
				levelFailed = !levelFailed;
				return;
			}
			break;
		case 2:
			if (retired && !warningShown && !hintShown
					&& (!messageShown || overlayState != 1)) {
				levelFailed = !levelFailed;
				return;
			}
			// a second press within the double-tap window spends energy on a boost
			if (doubleTapTimer > 0 && energy >= 1365 && collisionIndex == -1
					&& overlayState != 1) {
				boostActive = true;
				energy -= 1365;
				energyTarget = energy;
				dirty = true;
			}
			// Because every press restarts the window, two presses must fall within 200 of each
			// other to count as a double tap.
			doubleTapTimer = 200;
			return;
		case 7:
		case 15:
			if (overlayState == 1) {
				if (GameMenu.selectedMode == 0 && GameMenu.resumedFromMenu) {
					openMenu(110, -1, -1);
					GameMenu.selectedMode = 1;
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
			} else if (!raceActive) {
				raceActive = true;
			}
			// Once the race is ending, a press sets collisionIndex to 20000, and after the finish it
			// also requests leaving.
			if (collisionIndex > -1) {
				collisionIndex = 20000;
				if (retired) {
					leaveRequested = true;
					overlayState = 0;
				}
			}
			// Energy is released only when it isn't already draining: the target drops by 1024,
			// floored at 0, and updatePlayer drains energy toward it; for example, 3000 heads to
			// 1976.
			if (aiState[0] == 0 && energyTarget >= energy && collisionIndex == -1) {
				energyTarget -= 1024;
				if (energyTarget < 0)
					energyTarget = 0;
				if (energy > 0)
					clampSpeed = true;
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
			dirty = true;
			energy += dt;
			if (energy > energyTarget)
				energy = energyTarget;
		} else if (energy > energyTarget) {
			dirty = true;
			energy -= dt;
			if (energy < energyTarget)
				energy = energyTarget;
		}
		if (dirty)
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

		if (aiState[0] == 0) {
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
			} else if (boostActive && collisionIndex == -1) {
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
					forward = Engine.isKeyHeld(1) || Engine.isKeyHeld(11)
							|| Engine.isKeyHeld(13);
					backward = Engine.isKeyHeld(2) || Engine.isKeyHeld(17)
							|| Engine.isKeyHeld(19);
				} else {
					forward = Engine.isKeyHeld(2) || Engine.isKeyHeld(17)
							|| Engine.isKeyHeld(19);
					backward = Engine.isKeyHeld(1) || Engine.isKeyHeld(11)
							|| Engine.isKeyHeld(13);
				}
				// pushTime grows only while forward is held beyond nearDistance, and it is cleared
				// below once the car is neither pushing nor past the finish.
				if (forward && carY[0] >= baseY + nearDistance) {
					pushTime += dt;
					pushing = true;
				}
				if (pastFinish) {
					forward = true;
					backward = false;
				}
				if (forward && collisionIndex == -1) {
					speed[0] += accel;
					// Holding forward at the 500 cap adds step to speedOverflow while physics
					// removes dt/2, so at dt 20 the overflow grows by a net 10 per tick.
					if (speed[0] > 500) {
						speed[0] = 500;
						speedOverflow[0] += step * 1;
					}
				} else if (backward && collisionIndex == -1) {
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
		if (aiState[0] == 1) {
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
		if (aiState[0] == 2) {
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
		if ((aiState[0] == 0 || !carDirty[0]) && carSector[0] == 0) {
			boolean left;
			boolean right;
			if (powerUpTimers[0][6] > 0) {
				left = Engine.isKeyHeld(4) || Engine.isKeyHeld(13)
						|| Engine.isKeyHeld(19);
				right = Engine.isKeyHeld(3) || Engine.isKeyHeld(11)
						|| Engine.isKeyHeld(17);
			} else {
				left = Engine.isKeyHeld(3) || Engine.isKeyHeld(11)
						|| Engine.isKeyHeld(17);
				right = Engine.isKeyHeld(4) || Engine.isKeyHeld(13)
						|| Engine.isKeyHeld(19);
			}
			if (pastFinish) {
				left = false;
				right = false;
			}
			if (left && collisionIndex == -1) {
				lateral[0] -= turn;
				// The turn > 0 guard keeps an out-of-range lateral, where turn was zeroed, from
				// being snapped back to the clamp.
				if (turn > 0 && lateral[0] < -8192) {
					lateral[0] = -8192;
					steerOverflow[0] -= step * 1;
				}
			} else if (right && collisionIndex == -1) {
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
		if (aiState[car] == 0) {
			if (lateral[car] >= -8192 && lateral[car] <= 8192) {
				// Speed is assigned directly instead of accelerated: past baseY - 1.5 * viewTop
				// (baseY - 150 for viewTop 100), the car runs at maxSpeed if rotateBonus or at twice
				// that otherwise.
				if (carY[car] >= baseY - viewTop - (viewTop >> 1)) {
					if (rotateBonus[car])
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
		} else if (aiState[car] == 1) {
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
		if (aiState[car] == 0 && carSector[car] == 0) {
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
		int dx = trackX - carX[1];
		int dy = trackY - carY[1];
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
		if (aiState[1] == 0) {
			if (brakeTimer[1] > 0) {
				// The opponent brakes by the full dt, not step, down to -maxSpeed.
				speed[1] -= dt;
				if (speed[1] < -maxSpeed)
					speed[1] = -maxSpeed;
			} else if (lateral[1] >= -8192 && lateral[1] <= 8192) {
				// The opponent only chases along y when the gap beats a speed-scaled threshold: at
				// speedRef 300 a positive dy must exceed 17*300*20/30 = 3400. directTarget skips
				// the test, and a weave or the race end blocks it.
				if ((dy < 0 && dy < 17 * speedRef * 20 / 30
						|| dy > 0 && dy > 17 * speedRef * 20 / 30 || directTarget)
						&& collisionIndex == -1 && wobbleCount == 0) {
					if (carY[1] < trackY) {
						speed[1] += step;
						if (speed[1] > maxSpeed)
							speed[1] = maxSpeed;
					} else if (carY[1] > trackY) {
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
		} else if (aiState[1] == 1) {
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
		} else if (aiState[1] == 2) {
			speed[1] = -250;
		}
		int turn = dt * 16;
		if (slowTimer[1] > 0)
			turn /= 5;
		if (Math.abs(lateral[1]) > 8192)
			turn = 0;
		if (aiState[1] == 0 && carSector[1] == 0 && !carDirty[1]) {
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
					|| dx > 0 && dx > 6 * lateralRef / 5 * 20 / 30 || directTarget)
					&& collisionIndex == -1) {
				if (carX[1] < trackX) {
					lateral[1] += turn;
					if (turn > 0 && lateral[1] > 8192) {
						lateral[1] = 8192;
					}
				} else if (carX[1] > trackX) {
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
		if (carSector[car] > 0)
			carSector[car] += dt * spinRate[car];
		else if ((lateral[car] < -8192 && lateral[car] >= -18944
				|| lateral[car] > 8192 && lateral[car] <= 18944)
				&& (carSpeedMax[car] > 0 || car != 1 || !controlsLocked)) {
			offTrackTime[car] += dt;
			// An unshielded opponent off the track adds progress every tick: 4000 the first time
			// achievementUnlocked[6] is set, and 2000 afterwards.
			if (car == 1 && carSpeedMax[1] == 0 && !controlsLocked) {
				if (!achievementUnlocked[6]) {
					achievementUnlocked[6] = true;
					addScore(4000, 16, false);
				} else
					addScore(2000, 16, false);
			}
			// long enough off the track starts a spin
			if (offTrackTime[car] >= 300) {
				offTrackTime[car] = 0;
				carSector[car] = 1;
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
				if (carSector[car] != 0) {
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
		if (collisionIndex == -1) {
			if (aiState[car] == 1 || aiState[car] == 3) {
				stateTime[car] += dt;
				if (stateTime[car] >= 1500 || carY[car] >= baseY + finishLine
						|| stateTime[car] >= 800 && car > 1) {
					boolean timedOut = (aiState[car] == 1 || aiState[car] == 3)
							&& stateTime[car] >= 1500;
					if (car < 2) {
						advanceCar(car, timedOut);
					} else {
						entityKinds[slotObject[car - 2]] = 44;
						slotObject[car - 2] = -1;
					}
				}
			}
			// A state-2 car returns to state 0 once it is 8192 or more behind the finish line.
			if (aiState[car] == 2 && !carDirty[car]) {
				stateTime[car] += dt;
				if (carY[car] <= baseY + finishLine - 8192) {
					aiState[car] = 0;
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
		if (carHits[car] != 0) {
			// A fast slide above 1000 by a gripping opponent in state 0 adds dt/5 progress per
			// tick.
			if (Math.abs(carHits[car]) > 1000 && car == 1
					&& aiState[1] == 0 && carAlive[1]) {
				addScore(dt / 5, 1, false);
			}
			if (carHits[car] > 0) {
				// Without grip the slide decays at a quarter rate, and grip returns at zero only
				// if lateral is back within -8192..8192.
				if (carAlive[car])
					carHits[car] -= decay;
				else
					carHits[car] -= decay >> 2;
				if (carHits[car] < 0) {
					carHits[car] = 0;
					if (lateral[car] >= -8192 && lateral[car] <= 8192) {
						carAlive[car] = true;
					}
				}
			} else {
				if (carAlive[car])
					carHits[car] += decay;
				else
					carHits[car] += decay >> 2;
				if (carHits[car] > 0) {
					carHits[car] = 0;
					if (lateral[car] >= -8192 && lateral[car] <= 8192) {
						carAlive[car] = true;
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

    /*
     * Advances a race between seven cars, held in parallel static arrays indexed 0 to 6, and keeps the
     * per-mode round timer. stepCar moves one car for a time step dt: it runs that car's controller,
     * then builds a displacement from its x velocity (impulseX), y velocity (impulseY), drift terms and
     * a camera-driven pull, clamps the y band, and tests the move against the other cars and two wall
     * targets. A clear move is applied; a blocked one restores the angle, hands impulses to the struck
     * car and may score, reset or remove cars. tickTimers selects its rule from difficulty and uses
     * collisionIndex as -1 while a round runs, then counts up from 0 after it ends. withinArena and
     * findSlot are geometric tests on shared positions.
     */

    /**
     * Order inside a step matters: the controller runs before the displacement is read, the angle
     * is saved first so a blocked move can undo any turn, and collision results overwrite
     * velocities that the next step reads.
     */
    private static final void stepCar(int dt, int car) {
        int newCY = 0;
        int newCX = 0;
        int angSave = lateral[car];
        outOfControl[car] = false;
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
                impulseY[car] -= 2500;
            }
            updatePlayer(dt);
        } else {
            updateCar(car, dt);
        }
        // Example: impulseX 2000 with dt 32 gives 64000 >> 6 = 1000 units of x displacement.
        int deltaX = 0 + (impulseX[car] * dt >> 6);
        int deltaY = 0 + (impulseY[car] * dt >> 6);
        int boosted = 0;
        // Only the player can be boosted, either while energyTarget is below energy or while
        // shield slot 2 is positive.
        if (car == 0 && energyTarget < energy || car == 0 && powerUpTimers[0][2] > 0) {
            boosted = 1;
            buildShape(carX[0], carY[0], lateral[0], valueForAngle(GameMenu.primaryImageIds, lateral[0] >> 8), false);
        }
        // Drift applies to cars 0 and 1 always, and to traffic only when carVisible is false.
        if (carRepair[car] == 0 && (car <= 1 || !carVisible[car])) {
            boolean mud = false;
            if (boosted != 0) {
                // Boosted drift uses dt * 3 >> 5, 1.5 times the normal dt >> 4.
                deltaY += (speed[car] * dt * 3 >> 5) / 1;
            } else {
                deltaY += (speed[car] * dt >> 4) / 1;
            }
            deltaY += (speedOverflow[car] * dt >> 4) / 1;
        }
        int frame;
        // Turning happens only while carSector is 0.
        if (carSector[car] == 0) {
            int turnRate = carHits[car] * dt >> 5;
            lateral[car] += turnRate;
            if (carAlive[car]) {
                if (lateral[car] < -8192) {
                    lateral[car] = -8192;
                }
                if (lateral[car] > 8192) {
                    lateral[car] = 8192;
                }
            } else {
                // The AI earns score for spinning while it is not alive and its state is 0.
                if (car == 1 && aiState[1] == 0) {
                    addScore(Math.abs(turnRate >> 8) * 6, 2, false);
                }
                // wrap the angle into one full turn
                if (lateral[car] < -32768) {
                    lateral[car] += 65536;
                }
                if (lateral[car] > 32768) {
                    lateral[car] -= 65536;
                }
            }
        }
        // lateral >> 8 lies in -128..128, and & 255 folds negative values into a 0..255 table
        // index.
        byte col = cosTable[lateral[car] >> 8 & 255];
        // Example: scrollOffset 1200, dt 30 with the default factor 25 and divisor 3000 gives -(1200 *
        // 25 * 30) / 3000 = -300.
        int state = -(scrollOffset * dragFactor * dt) / dragDivisor;
        // The camera pull only applies while the car faces within plus or minus 8192 of straight,
        // and is scaled by the cosine byte.
        if (Math.abs(lateral[car]) <= 8192 && carRepair[car] == 0 && (car <= 1 || !carVisible[car])) {
            boolean surf = false;
            if (car == 0) {
                if (boosted != 0) {
                    deltaX += (-(col * state * 3) >> 6) * 1 / 1 / 1;
                } else {
                    deltaX += (-(col * state) >> 5) * 1 / 1 / 1;
                }
            } else if (car == 1 && wobbleCount > 0) {
                // The AI while evading gets half the speed-ratio-scaled pull.
                deltaX += (-(col * state) >> 5) * speedNumerator / speedDenominator * 1 / 2 / 1;
            } else {
                deltaX += (-(col * state) >> 5) * speedNumerator / speedDenominator / 1;
            }
            deltaX += (steerOverflow[car] * dt >> 4) / 1;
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
            frame = valueForAngle(GameMenu.primaryImageIds, lateral[car] >> 8);
        } else {
            frame = valueForAngle(GameMenu.secondaryImageIds, lateral[car] >> 8);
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
        if (car == 0 && carY[0] + ds_y > baseY + nearDistance && aiState[0] == 0 && !outOfControl[0] && !boostActive && pushTime < 99999999) {
            ds_y = baseY + nearDistance - carY[0];
            speed[0] = 0;
            speedOverflow[0] = 0;
        }
        if (car == 1 && carY[1] + ds_y > baseY + nearDistance && aiState[1] == 0 && !outOfControl[1] && pushTime < 99999999) {
            ds_y = baseY + nearDistance - carY[1];
        }
        // The far limit baseY - viewTop only holds while the round is still running.
        if (collisionIndex == -1) {
            if (car == 1 && carY[1] + ds_y < baseY - viewTop) {
                ds_y = baseY - viewTop - carY[1];
            }
            if (car == 0 && carY[0] + ds_y < baseY - viewTop) {
                ds_y = baseY - viewTop - carY[0];
                speed[0] = 0;
                speedOverflow[0] = 0;
            }
        }
        // look for another car in the same depth range that the move would overlap
        for (int cc = 0; cc < 7; ++cc) {
            // Traffic slots whose entity is -1 are skipped.
            if (cc == car || cc > 1 && slotObject[cc - 2] == -1) continue;
            int otherFrame = cc < 2 ? valueForAngle(GameMenu.primaryImageIds, lateral[cc] >> 8) : valueForAngle(GameMenu.secondaryImageIds, lateral[cc] >> 8);
            boolean closeEnough = false;
            int depthDiff = bounceHeight[car] - bounceHeight[cc];
            // Cars count as near when their depths differ by at most 28672 in either direction.
            if (depthDiff >= 0 && depthDiff <= 28672 || depthDiff <= 0 && depthDiff >= -28672) {
                closeEnough = true;
            }
            // A car marked dirty never collides with others, and also skips the wall tests.
            if (carDirty[car] || carDirty[cc]) {
                closeEnough = false;
            }
            if (!closeEnough || !collides(carX[car], carY[car], ds_x, ds_y, lateral[car] >> 8, 0, frame, carX[cc], carY[cc], 0, 0, lateral[cc] >> 8, 0, otherFrame, false)) continue;
            hitCar = cc;
            obstacleCar = cc;
            break;
        }
        if (hitCar == -1) {
            int wallIndex = -1;
            // The two wall tests run in order, so only the first target hit is reported.
            if (!carDirty[car] && hasTargetInLine(carX[car], carY[car], ds_x, ds_y, lateral[car] >> 8, 0, frame, trackLeft, 0)) {
                wallIndex = 0;
                hitFirstWall = true;
            } else if (!carDirty[car] && hasTargetInLine(carX[car], carY[car], ds_x, ds_y, lateral[car] >> 8, 0, frame, rightBound, 1)) {
                wallIndex = 1;
                hitSecondWall = true;
            }
            if (wallIndex >= 0) {
                if (car == 1) {
                    wobbleCount = 0;
                }
                xFirst = true;
                // A blocked move restores the saved angle, and the position is left unchanged.
                lateral[car] = angSave;
                if (enemyType[car] == 0 && enemyHealth[car] == 0) {
                    if (wallIndex == 0) {
                        enemyFrame[car] = trackLeft;
                    } else {
                        enemyFrame[car] = rightBound;
                    }
                    // Records the impact point: x from the wall target, y from the car's y minus
                    // the frame height shifted by 7, in camera-relative form with cameraY added.
                    enemySpeed[car] = carY[car] - (Engine.getSpriteMetric(frame, 1) << 7) + cameraY;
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
                    if (Math.abs(lateral[car]) <= 8192) {
                        carHits[car] = enemyType[car] >> 1;
                    }
                    impulseX[car] = enemyType[car] >> 1;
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
            if (difficulty == 3 && (struckByTraffic || hitTraffic) && collisionIndex == -1) {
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
                    impulseY[car] = -enemyHealth[hitCar];
                    int rrr = Math.abs(nextRandom() % 500);
                    int rrr2 = nextRandom() % 2200;
                    if (carX[car] < carX[hitCar]) {
                        impulseX[car] = -2300 - rrr;
                    } else {
                        impulseX[car] = 2300 + rrr;
                    }
                    carHits[car] = (impulseX[car] + rrr2) * 3 >> 1;
                    carAlive[car] = false;
                    enemyHealth[hitCar] = enemyHealth[hitCar] / 2;
                    if (aiState[car] == 0) {
                        aiState[car] = 1;
                        carSpeedMax[car] = 0;
                        stateTime[car] = 0;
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
                    stateTime[hitCar] = 0;
                }
                carHits[hitCar] = 0;
                if (Math.abs(lateral[hitCar]) <= 8192) {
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
                                wobbleTimer = 14000;
                                wobbleCount = 1;
                                if (carX[0] > carX[1]) {
                                    wobbleDirection = 1;
                                } else {
                                    wobbleDirection = 0;
                                }
                            } else if (aboveImpact) {
                                wobbleTimer = 650 + Math.abs(nextRandom() % 81);
                                wobbleCount = Math.abs(nextRandom() % 2) + 3;
                                if (carX[0] > carX[1]) {
                                    wobbleDirection = 0;
                                } else {
                                    wobbleDirection = 1;
                                }
                            }
                        }
                    }
                }
                // The mover recoils at five sixths of the impulse it gave, unless it is the
                // traffic car thrown above or already carries an impulse.
                if (!struckByTraffic && enemyType[car] == 0 && enemyHealth[car] == 0) {
                    impulseX[car] = -(enemyType[hitCar] * 5) / 6;
                    impulseY[car] = -(enemyHealth[hitCar] * 5) / 6;
                }
                if (hitCar == 1) {
                    bulletReady = true;
                }
                // outOfControl was cleared at the start of the step, so this applies only if a
                // call made during the step set it again; then both cars move by two thirds of
                // ds_y.
                if (outOfControl[car]) {
                    int deltaYy = ds_y * 20 / 30;
                    carY[car] += deltaYy;
                    lastDy[car] = deltaYy;
                    carY[target] += deltaYy;
                    lastDy[target] = deltaYy;
                }
                if (hitCar == 1) {
                    impulseX[hitCar] = enemyType[hitCar];
                    impulseY[hitCar] = enemyHealth[hitCar];
                } else {
                    impulseX[hitCar] = enemyType[hitCar];
                    impulseY[hitCar] = enemyHealth[hitCar];
                }
                // Shield slot 4 on car 0 or 1 doubles the impulse given to the struck car.
                if (car < 2 && powerUpTimers[car][4] > 0) {
                    impulseX[hitCar] *= 2;
                    impulseY[hitCar] *= 2;
                }
                // A near hit (either depth under 28672) from a car with bounceStrength of at least 600
                // knocks the target out.
                if ((bounceHeight[car] < 28672 || bounceHeight[target] < 28672) && bounceStrength[car] >= 600) {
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
                        entityKinds[slotObject[target - 2]] = 44;
                        slotObject[target - 2] = -1;
                    }
                }
            }
            // Any contact between cars 0 and 1 ends boostActive.
            if (car < 2 && hitCar < 2) {
                boostActive = false;
            }
            xFirst = true;
            lateral[car] = angSave;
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
                            impulseX[car] = 2000;
                            break;
                        case 1:
                            impulseX[car] = -2000;
                            break;
                        case 2:
                            impulseY[car] = 2000;
                            break;
                        case 3:
                            impulseY[car] = -2000;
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
     * Each mode ends the round once by setting collisionIndex to 0 and calling updateStars; after
     * that collisionIndex grows by dt every call.
     */
    private static final void tickTimers(int dt) {
        int car;
        switch (difficulty) {
            // Modes 4 and 2 count phaseTimer up and score dt per call until hudValues[0] reaches
            // 10 (mode 4) or hudValues[1] reaches 1 (mode 2).
            case 4: {
                if (collisionIndex == -1) {
                    phaseTimer += dt;
                    addScore(dt, -1, true);
                }
                if (hudValues[0] >= 10 && collisionIndex == -1) {
                    collisionIndex = 0;
                    updateStars();
                }
                break;
            }
            case 2: {
                if (collisionIndex == -1) {
                    phaseTimer += dt;
                    addScore(dt, -1, true);
                }
                if (hudValues[1] >= 1 && collisionIndex == -1) {
                    collisionIndex = 0;
                    updateStars();
                }
                break;
            }
            case 3: {
                // Modes 3 and 1 only count down, stopping at zero.
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phaseTimer = 0;
                    if (collisionIndex == -1) {
                        collisionIndex = 0;
                        updateStars();
                    }
                }
                break;
            }
            case 1: {
                phaseTimer -= dt;
                if (phaseTimer <= 0) {
                    phaseTimer = 0;
                    if (collisionIndex == -1) {
                        collisionIndex = 0;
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
                if (collisionIndex == -1) {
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
                    if (collisionIndex == -1) {
                        collisionIndex = 0;
                        updateStars();
                    }
                }
            }
        }
        if (collisionIndex >= 0) {
            collisionIndex += dt;
        }
    }

    /**
     * Circle test centred on (centerX, baseY); the bound 235929600 is 15360 squared, so it is true
     * strictly inside radius 15360.
     */
    private static boolean withinArena(int x, int y) {
        int dx = x - centerX;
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

    /*
     * Steers car 1 and manages the objects that scroll past the two cars. updateTarget picks a target
     * point in trackX/trackY according to difficulty: straight at the last columnHeights/gridB entry, a
     * wandering point near the screen centre, or a detour from chooseDetour or chooseDetourWide. It
     * then slides that point sideways by carA steps until both the point and the straight path to it
     * are free. The detour helpers pick the farthest open position whose path from car 1 does not
     * cross an outline built from car 0's angle and placed at the target. updateSpawns keeps
     * slotX2/slotY2/entityKinds as a compact list of entityCount entries, drops those below the view and appends
     * spawn rows as bonusHP moves, binding some types to car slots 2 and up through slotObject.
     */

    // Picks the steering target (trackX, trackY) for the computer-controlled car,
    // then shifts it sideways by the carA steps until a free path is found.
    private static void updateTarget(int speed)
    {
        // Keeps trackY from before this call; it is handed to the detour helpers as the y paired
        // with leadCar.
        int nt = trackY;
        directTarget = false;
        int nx = columnHeights[columnHeights.length - 1];
        int ny = gridB[gridB.length - 1];
        // Passed on as _L; when it isn't -1, the detour helpers use it as an x coordinate.
        int leadCar = findSlot(carX[1], carY[1], 23, -1, 0, true);
        if (difficulty == 0)
        {
            // The else-if below reduces to _a_ alone, because (a || b) && (a || !b) is true
            // exactly when a is.
            boolean _a_ = withinArena(nx, ny);
            boolean _b_ = withinArena(carX[1], carY[1]);
            // Works out to (2 * baseY - 1333) >> 1, about 667 above baseY; with baseY 50000 it
            // gives 98667 >> 1 = 49333.
            int target_y = (baseY << 1) - 11333 + 10000 >> 1;
            if (bounceHeight[1] > bounceHeight[0] && aiState[0] == 0)
            {
                trackX = nx;
                trackY = ny;
                directTarget = true;
            }
            else if (aiState[0] == 0 && (_a_ || _b_) && (_a_ || !_b_))
            {
                trackX = nx;
                trackY = ny;
                directTarget = true;
            }
            else
            {
                trackX = centerX;
                trackY = target_y;
                // Distance is scaled by 1.5, counted in 4096 blocks with a minimum of 1, and 20 is
                // divided by it, so near targets get a large factor. Example: dx 5000 gives 7500
                // >> 12 = 1, so arrowDist1 is 20.
                int dx = Math.abs(nx - trackX) * 30 / 20;
                int dy = Math.abs(ny - trackY) * 30 / 20;
                int arrowSize1;
                if ((arrowSize1 = dx >> 12) <= 0)
                    arrowSize1 = 1;
                int arrowDist1 = 20 / arrowSize1;
                int arrowSize2;
                if ((arrowSize2 = dy >> 12) <= 0)
                    arrowSize2 = 1;
                int arrowDist2 = 20 / arrowSize2;
                // wave table: the second lookup is a quarter period ahead of the first
                byte arrowSpeed1 = cosTable[cursorX / 8 % 255];
                byte arrowSpeed2 = cosTable[(cursorX / 8 + 63) % 255];
                // A near axis (factor 10 or more, so block count 1 or 2) saturates its wave value
                // to ±63 and cancels the other axis; x is tested first, so x wins when both are
                // near.
                if (arrowDist1 >= 10)
                {
                    if (arrowSpeed1 < 0)
                        arrowSpeed1 = -63;
                    else
                        arrowSpeed1 = 63;
                    arrowDist2 = 0;
                }
                if (arrowDist2 >= 10)
                {
                    if (arrowSpeed2 < 0)
                        arrowSpeed2 = -63;
                    else
                        arrowSpeed2 = 63;
                    arrowDist1 = 0;
                }
                // The wave value is scaled by 8 * 20 / 30; with factor 20 and wave 63, (504 * 20 /
                // 30) = 336, so offsetX = 6720.
                int offsetX = arrowDist1 * ((arrowSpeed1 << 3) * 20 / 30);
                int offsetY = arrowDist2 * ((arrowSpeed2 << 3) * 20 / 30);
                trackX += offsetX;
                trackY += offsetY;
            }
        }
        else if (difficulty == 1)
        {
            chooseDetour(nx, ny, speed, leadCar, nt);
        }
        else if (difficulty == 3)
        {
            chooseDetour(nx, ny, speed, leadCar, nt);
            // Overrides the detour with the first type 8 or 42 object, in list order, lying below
            // the top of the view.
            for (int i = 0; i < entityCount; i++)
            {
                if ((entityKinds[i] == 8 || entityKinds[i] == 42) && slotY2[i] > baseY - viewTop)
                {
                    trackX = slotX2[i];
                    trackY = slotY2[i];
                    break;
                }
            }
        }
        else if (difficulty == 2)
        {
            trackX = nx;
            trackY = ny;
            directTarget = true;
        }
        else if (difficulty == 4)
        {
            // Uses car 0's own position as the point to chase.
            chooseDetourWide(carX[0], carY[0], speed, leadCar, nt);
        }
        // pp is the base target. dir is -1 when car 0 is left of car 1, otherwise +1. Iteration no
        // tests the offset carA[no - 1]; for example, a carA value of 3 with dir -1 moves the
        // target 3 * 20 << 8 = 15360 left.
        int no = 0;
        int pp = trackX;
        int xDir = carX[0] < carX[1] ? 1 : 0;
        int dir = 1;
        if (xDir != 0)
            dir = -1;
        // -2 means no free target has been seen, -1 means pp itself was free, and any other value
        // is the carA index of the first free target whose path was blocked.
        int bestIndex = -2;
        // The slot found at car 1's own position is passed to every probe check below.
        int fSlot = findSlot(carX[1], carY[1], 23, -1, 0, false);
        do
        {
            int diffX = trackX - carX[1];
            int lessX = 1;
            if (diffX < 0)
                lessX = -1;
            boolean targetBlocked = false;
            boolean pathBlocked = false;
            int nextX = carX[1];
            boolean stop = false;
            // A target is usable when it lies 2304 inside both side bounds, within the vertical
            // view range, and findSlot reports nothing there (a result of -1 or less).
            if (trackX >= trackLeft + 2304 && trackX <= rightBound - 2304 && trackY >= baseY - viewTop
                    && trackY <= baseY + finishLine && findSlot(trackX, trackY, 23, -1, 0, false) <= -1)
            {
                if (bestIndex == -2)
                    bestIndex = no - 1;
            }
            else
            {
                targetBlocked = true;
            }
            if (!targetBlocked)
            {
                // walk from the car towards the target and check each probe point
                while (true)
                {
                    // Probes every 5120 from car 1 and stops on reaching or passing trackX. With
                    // car 1 at 0 and trackX 12000, it checks 5120 and 10240, then stops at 15360;
                    // a target closer than 5120 is accepted without any probe.
                    nextX += lessX * 5120;
                    if (lessX < 0)
                    {
                        if (nextX <= trackX)
                            stop = true;
                    }
                    else if (nextX >= trackX)
                        stop = true;
                    if (stop)
                        break;
                    if (trackX >= trackLeft + 2304 && trackX <= rightBound - 2304 && trackY >= baseY - viewTop
                            && trackY <= baseY + finishLine && findSlot(nextX, trackY, 23, fSlot, 0, false) <= -1)
                    {
                        continue;
                    }
                    pathBlocked = true;
                    stop = true;
                }
            }
            // The first candidate whose target and path are both free is kept.
            if (!targetBlocked && !pathBlocked)
                return;
            trackX = pp + (carA[no] * 20 << 8) * dir;
            no++;
        }
        while (no < carA.length);
        // If no candidate was fully clear, it falls back to the first free target even though its
        // path was blocked, or else to pp.
        if (bestIndex > -2)
        {
            if (bestIndex > -1)
            {
                trackX = pp + (carA[bestIndex] * 20 << 8) * dir;
                return;
            }
            trackX = pp;
            return;
        }
        trackX = pp;
    }

    /**
     * Chases (_tX, _tY) directly when car 1 is faster or the cars are closing. Otherwise it picks
     * the farthest open position that car 1 can reach without crossing the target outline. _scale
     * divides the closing sum, so it must not be zero.
     */
    private static void chooseDetour(int _tX, int _tY, int _scale, int _L, int _targetY)
    {
        if (bounceHeight[1] > bounceHeight[0] && aiState[0] == 0)
        {
            trackX = _tX;
            trackY = _tY;
            directTarget = true;
            return;
        }
        // While aiState[0] is nonzero there is no chase: the target is (_L, _targetY) when _L
        // isn't -1, else the screen centre at baseY, and directTarget stays false.
        if (aiState[0] != 0)
        {
            trackX = centerX;
            trackY = baseY;
            if (_L != -1)
            {
                trackX = _L;
                trackY = _targetY;
                return;
            }
        }
        else
        {
            // Manhattan distance, used only for the final push at the end.
            int _dist = Math.abs(carX[1] - _tX) + Math.abs(carY[1] - _tY);
            boolean _closing = false;
            int _vecX;
            // On each axis, both cars' last steps are summed and signed toward the target.
            if (_tX > carX[1])
                _vecX = lastDx[1] + lastDx[0];
            else
                _vecX = -lastDx[1] - lastDx[0];
            int _vecY;
            if (_tY > carY[1])
                _vecY = lastDy[1] + lastDy[0];
            else
                _vecY = -lastDy[1] - lastDy[0];
            // Integer division, so the sum must reach _scale to count. A sum of 150 with _scale
            // 100 gives 1 and counts as closing; with _scale 200 it gives 0 and does not.
            if ((_vecX + _vecY) / _scale > 0)
                _closing = true;
            if (_closing)
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
                return;
            }
            int _maxPDist = 0;
            int _px = 0;
            int _py = 0;
            // _pointN, from car 0's angle, selects the outline's frame parameters; _lN, from car
            // 1's angle, goes to buildShape before the scan.
            int _pointN = valueForAngle(GameMenu.primaryImageIds, lateral[0] >> 8);
            int _lN = valueForAngle(GameMenu.primaryImageIds, lateral[1] >> 8);
            buildShape(carX[1], carY[1], lateral[1], _lN, true);
            boolean _found = false;
            int _vN = -1;
            // take the farthest open position whose path does not cross the target car's outline
            for (int i = 0; i < openPos.length >> 1; i++)
            {
                int _pX = centerX + openPos[i << 1];
                int _pY = baseY + openPos[(i << 1) + 1];
                int _pDX = _tX - _pX >> 8;
                int _pDY = _tY - _pY >> 8;
                int _pDist;
                // Only candidates farther than the best so far are tested, using squared distance
                // after dropping the 8 fraction bits. The result is therefore the farthest clear
                // candidate, and a candidate at distance 0 is never chosen.
                if ((_pDist = _pDX * _pDX + _pDY * _pDY) > _maxPDist)
                {
                    // The outline uses the sector for car 0's angle. Its corners are scaled by
                    // _t1/_t2 as percentages, shifted by _t3/_t4 and placed at the target; for
                    // example, a corner of 40 with _t1 50 gives 20 - _t3.
                    int z = angleToSector(lateral[0] >> 8);
                    int _t1 = Engine.getSpriteMetric(_pointN, 0);
                    int _t2 = Engine.getSpriteMetric(_pointN, 1);
                    int _t3 = Engine.getSpriteMetric(_pointN, 2);
                    int _t4 = Engine.getSpriteMetric(_pointN, 3);
                    int zx = z * 8;
                    boolean _col_L = false;
                    for (int j = 0; j < 4; j++)
                    {
                        for (int q = 0; q < 4; q++)
                        {
                            int xB = q * 2 + zx;
                            int xAdd = 0;
                            // For q == 3 the end corner index is xB + 2 - 8 = zx, which wraps back
                            // to corner 0 and closes the outline.
                            if (q == 3)
                                xAdd -= 8;
                            // Tests the segment running from car 1 plus probe j to the candidate
                            // plus probe j; any crossing rejects the candidate.
                            if (_col_L = intersectSegments(angleTable[xB] * _t1 / 100 - _t3 + (_tX >> 8),
                                    angleTable[xB + 1] * _t2 / 100 - _t4 + (_tY >> 8),
                                    angleTable[xB + 2 + xAdd] * _t1 / 100 - _t3 + (_tX >> 8),
                                    angleTable[xB + 3 + xAdd] * _t2 / 100 - _t4 + (_tY >> 8),
                                    (choiceX[j << 1] >> 8) + (carX[1] >> 8),
                                    (choiceX[(j << 1) + 1] >> 8) + (carY[1] >> 8),
                                    (choiceX[j << 1] >> 8) + (_pX >> 8),
                                    (choiceX[(j << 1) + 1] >> 8) + (_pY >> 8), false))
                            {
                                break;
                            }
                        }
                        if (_col_L)
                            break;
                    }
                    if (!_col_L)
                    {
                        _maxPDist = _pDist;
                        _px = _pX;
                        _py = _pY;
                        _found = true;
                        _vN = i;
                    }
                }
            }
            if (_found)
            {
                trackX = _px;
                trackY = _py;
            }
            else
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
            }
            // Candidates 5 to 7 chosen within 20480 (80 units) move the target down by 32768 (128
            // units).
            if ((_vN == 5 || _vN == 6 || _vN == 7) && _dist < 20480)
                trackY += 32768;
        }
    }

    /**
     * Works like chooseDetour, with two changes. The closing test adds a wall term, and two
     * screen-centre candidates are tried first; once one of them is clear, it wins over any
     * farther open position.
     */
    private static void chooseDetourWide(int _tX, int _tY, int _scale, int _L, int _targetY)
    {
        if (bounceHeight[1] > bounceHeight[0] && aiState[0] == 0)
        {
            trackX = _tX;
            trackY = _tY;
            directTarget = true;
            return;
        }
        if (aiState[0] != 0)
        {
            trackX = centerX;
            trackY = baseY;
            if (_L != -1)
            {
                trackX = _L;
                trackY = _targetY;
                return;
            }
        }
        else
        {
            int _dist = Math.abs(carX[1] - _tX) + Math.abs(carY[1] - _tY);
            boolean _closing = false;
            int _vecX;
            if (_tX > carX[1])
                _vecX = lastDx[1] + lastDx[0];
            else
                _vecX = -lastDx[1] - lastDx[0];
            int _vecY;
            if (_tY > carY[1])
                _vecY = lastDy[1] + lastDy[0];
            else
                _vecY = -lastDy[1] - lastDy[0];
            int _approach = (_vecX + _vecY) / _scale;
            int p1 = _tX - trackLeft;
            int p2 = carX[1] - trackLeft;
            int p3 = rightBound - _tX;
            int p4 = rightBound - carX[1];
            // w1 is the target's distance to its nearer side wall and w2 is car 1's. With w1 2560
            // and w2 7680, the test below adds (5120 * 30 / 20) >> 8 = 30 to _approach.
            int w1;
            if (p1 < p3)
                w1 = p1;
            else
                w1 = p3;
            int w2;
            if (p2 < p4)
                w2 = p2;
            else
                w2 = p4;
            // also counts how much closer to the side walls the target is than the car
            if (_approach + ((w2 - w1) * 30 / 20 >> 8) > 0)
                _closing = true;
            if (_closing)
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
                return;
            }
            int _maxPDist = 0;
            int _px = 0;
            int _py = 0;
            // -666 marks that no centre candidate was accepted.
            int _gapX = -666;
            int _gapY = -666;
            int _pointN = valueForAngle(GameMenu.primaryImageIds, lateral[0] >> 8);
            int _lN = valueForAngle(GameMenu.primaryImageIds, lateral[1] >> 8);
            buildShape(carX[1], carY[1], lateral[1], _lN, true);
            boolean _found = false;
            int _vN = -1;
            // the first two candidates lie above and below the centre of the screen
            for (int i = 0; i < (openPos.length >> 1) + 2; i++)
            {
                int _pX;
                int _pY;
                // With screenHeight 220, the centre candidates sit 28160 - 8192 = 19968 above and
                // below baseY.
                if (i == 0)
                {
                    _pX = centerX;
                    _pY = baseY + (-(screenHeight << 7) + 8192);
                }
                else if (i == 1)
                {
                    _pX = centerX;
                    _pY = baseY + ((screenHeight << 7) - 8192);
                }
                else
                {
                    // Pair i - 2 is used here, so _vN also counts the two centre candidates.
                    _pX = centerX + openPos[i - 2 << 1];
                    _pY = baseY + openPos[(i - 2 << 1) + 1];
                }
                int _pDX = _tX - _pX >> 8;
                int _pDY = _tY - _pY >> 8;
                int _pDist;
                if ((_pDist = _pDX * _pDX + _pDY * _pDY) > _maxPDist)
                {
                    int z = angleToSector(lateral[0] >> 8);
                    int _t1 = Engine.getSpriteMetric(_pointN, 0);
                    int _t2 = Engine.getSpriteMetric(_pointN, 1);
                    int _t3 = Engine.getSpriteMetric(_pointN, 2);
                    int _t4 = Engine.getSpriteMetric(_pointN, 3);
                    int zx = z * 8;
                    boolean _col_L = false;
                    for (int j = 0; j < 4; j++)
                    {
                        for (int q = 0; q < 4; q++)
                        {
                            int xB = q * 2 + zx;
                            int xAdd = 0;
                            if (q == 3)
                                xAdd -= 8;
                            if (_col_L = intersectSegments(angleTable[xB] * _t1 / 100 - _t3 + (_tX >> 8),
                                    angleTable[xB + 1] * _t2 / 100 - _t4 + (_tY >> 8),
                                    angleTable[xB + 2 + xAdd] * _t1 / 100 - _t3 + (_tX >> 8),
                                    angleTable[xB + 3 + xAdd] * _t2 / 100 - _t4 + (_tY >> 8),
                                    (choiceX[j << 1] >> 8) + (carX[1] >> 8),
                                    (choiceX[(j << 1) + 1] >> 8) + (carY[1] >> 8),
                                    (choiceX[j << 1] >> 8) + (_pX >> 8),
                                    (choiceX[(j << 1) + 1] >> 8) + (_pY >> 8), false))
                            {
                                break;
                            }
                        }
                        if (_col_L)
                            break;
                    }
                    if (!_col_L)
                    {
                        _maxPDist = _pDist;
                        _px = _pX;
                        _py = _pY;
                        _found = true;
                        _vN = i;
                        // A centre candidate accepted later overwrites one accepted earlier.
                        if (i < 2)
                        {
                            _gapX = _pX;
                            _gapY = _pY;
                        }
                    }
                }
            }
            if (_found)
            {
                trackX = _px;
                trackY = _py;
                // A clear centre candidate replaces whatever farther open position was chosen.
                if (_gapX != -666 && _gapY != -666)
                {
                    trackX = _gapX;
                    trackY = _gapY;
                }
            }
            else
            {
                trackX = _tX;
                trackY = _tY;
                directTarget = true;
            }
            if ((_vN == 5 || _vN == 6 || _vN == 7) && _dist < 20480)
                trackY += 32768;
        }
    }

    // Removes objects that scrolled below the view and spawns new ones from the spawn list.
    // Objects of type 8, 42 and 27 also occupy a car slot (slot k is car k + 2).
    private static void updateSpawns(int acc)
    {
        // Sets both how far the spawn limit trails bonusHP and the extra height above the view at
        // which rows are placed.
        int fake = 84480;
        // Wrapping restarts the rows and resets score2, so the jump itself does not trigger
        // spawning.
        if (bonusHP < 0)
        {
            bonusHP += trackLength;
            curRow = 0;
            score2 = bonusHP / 20 >> 8;
        }
        for (int i = 0; i < entityCount; i++)
        {
            if (slotY2[i] > baseY + finishLine)
            {
                if (entityKinds[i] == 8 || entityKinds[i] == 42 || entityKinds[i] == 27)
                {
                    for (int k = 0; k < slotObject.length; k++)
                    {
                        if (slotObject[k] == i)
                        {
                            slotObject[k] = -1;
                            break;
                        }
                    }
                }
                // The last entry is removed by shrinking the count.
                if (i == entityCount - 1)
                {
                    entityCount--;
                }
                else
                {
                    // move the last object into the freed place
                    if (entityKinds[entityCount - 1] == 8 || entityKinds[entityCount - 1] == 42 || entityKinds[entityCount - 1] == 27)
                    {
                        for (int k = 0; k < slotObject.length; k++)
                        {
                            if (slotObject[k] == entityCount - 1)
                            {
                                slotObject[k] = i;
                                break;
                            }
                        }
                    }
                    // The moved entry is rechecked by stepping i back.
                    slotX2[i] = slotX2[entityCount - 1];
                    slotY2[i] = slotY2[entityCount - 1];
                    entityKinds[i] = entityKinds[entityCount - 1];
                    entityCount--;
                    i--;
                }
            }
            else if (entityKinds[i] == 7 && slotY2[i] >= baseY - viewTop - (viewTop >> 1))
            {
                // Type 7 objects near or in the view rise by 70 * acc * 2 / 3 per call; acc 3
                // moves them up 140.
                slotY2[i] -= 70 * acc * 20 / 30;
            }
        }
        int sco;
        // Counts 5120-unit blocks; bonusHP 10240 gives index 2. Rows are checked only when this
        // index decreases.
        if ((sco = bonusHP / 20 >> 8) < score2)
        {
            score2 = sco;
            // The limit has wrapped back, so the rows start over.
            if (bonusHP - fake <= 0 && spawnsDone)
            {
                spawnsDone = false;
                curRow = 0;
            }
            if (spawnsDone)
                return;
            // A limit of zero or less wraps by adding trackLength.
            int limit = bonusHP - fake > 0 ? bonusHP - fake : bonusHP - fake + trackLength;
            // Rows are taken in array order, and the loop stops at the first row at or below the
            // limit, so later rows wait even if they would qualify.
            while (spawnDist[curRow] > limit)
            {
                // Returning here leaves curRow unchanged, so the same row is retried on a later
                // call.
                if (entityCount >= 30)
                    return;
                boolean valid = true;
                // A slot-type row is skipped when any slot entry equals curRow.
                if (spawnType[curRow] == 8 || spawnType[curRow] == 42 || spawnType[curRow] == 27)
                {
                    for (int k = 0; k < slotObject.length; k++)
                    {
                        if (slotObject[k] == curRow)
                        {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid)
                {
                    slotX2[entityCount] = objectX[curRow];
                    entityKinds[entityCount] = spawnType[curRow];
                    // The object is placed above the view by a screen height plus fake, then
                    // lowered by how far its distance exceeds the limit. With screenHeight 220 and
                    // an excess of 1000, that is baseY - 56320 - 84480 + 1000.
                    slotY2[entityCount] = baseY - (screenHeight << 8) - fake + (spawnDist[curRow] - limit);
                    if (entityKinds[entityCount] == 8 || entityKinds[entityCount] == 42 || entityKinds[entityCount] == 27)
                    {
                        int k = 0;
                        while (true)
                        {
                            // When no slot is free, entityCount is not advanced, so this entry is
                            // overwritten by the next spawn.
                            if (k >= slotObject.length)
                                break;
                            if (slotObject[k] == -1)
                            {
                                slotObject[k] = entityCount;
                                resetSlot(k + 2);
                                carX[k + 2] = slotX2[entityCount];
                                carY[k + 2] = slotY2[entityCount];
                                // Type 27 is shown without rotation, type 8 is hidden, and type 42
                                // is hidden and rotating.
                                if (entityKinds[entityCount] != 8 && entityKinds[entityCount] != 42)
                                {
                                    carVisible[k + 2] = true;
                                    rotateBonus[k + 2] = false;
                                }
                                else
                                {
                                    carVisible[k + 2] = false;
                                    if (entityKinds[entityCount] == 8)
                                        rotateBonus[k + 2] = false;
                                    else
                                        rotateBonus[k + 2] = true;
                                }
                                entityCount++;
                                break;
                            }
                            k++;
                        }
                    }
                    else
                    {
                        entityCount++;
                    }
                }
                // After the last row nothing spawns until bonusHP - fake reaches zero or less.
                if (curRow + 1 >= spawnType.length)
                {
                    spawnsDone = true;
                    return;
                }
                curRow++;
            }
        }
    }

    /*
     * Runs one frame of a scrolling vehicle battle and settles every collision, hit and scoring event
     * that frame produces. Vehicles 0 and 1 get their own handling. Indices 2 to 6 are extra vehicles,
     * each mirrored into an entity slot through slotObject, so the others collide with them like any
     * other entity. advanceFrame snapshots every position, steps the cars, scrolls the camera and
     * drags the cars along with it. It then calls resolveAttacks with the old positions, which feeds
     * scheduleMove, registerHit and applyDamage through shared per-vehicle arrays. All state is
     * static, and positions keep 8 fractional bits, so they are shifted right by 8 for pixel work.
     */

    /**
     * Always returns 0. The steps run in a fixed order: clamp dt, count down timers, snapshot
     * positions, step the cars, scroll, settle collisions against the snapshot, clamp to the
     * bottom edge, then redraw. It does nothing when overlayState is 1 or raceActive is false.
     */
    public static final int advanceFrame(int delta) {
        if (overlayState == 1) {
            return 0;
        }

        if (!raceActive) {
            return 0;
        }

        // flashTimer counts down with the raw delta, before the clamp. Everything after uses dt
        // limited to 1..150, so a stall of 400 units moves the game only 150, and a zero or
        // negative delta still advances it by 1.
        int tmpDelta = Engine.frameTimeMs;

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

        spriteSpeed[0] = bounceHeight[0];
        spriteSpeed[1] = bounceHeight[1];

        doubleTapTimer -= dt;
        if (doubleTapTimer < 0) {
            doubleTapTimer = 0;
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

        scrollOffset += dt;
        if (scrollOffset > dragDivisor) {
            scrollOffset = dragDivisor;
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

        // Extra vehicles are stepped only when their slotObject entry is not -1.
        for (int k = 0; k < slotObject.length; k++) {
            if (slotObject[k] != -1) {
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
            // The goal sits four fifths of the way from centerX to vehicle 0's X. For example,
            // centerX 0 and carX[0] 10000 give 8000. The goal is frozen while collisionIndex is
            // set.
            int target = carX[0];
            target -= centerX;
            if (collisionIndex == -1) {
                enemyCount = centerX + target * 4 / 5;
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
        int dragSpeed = -(scrollOffset * dragFactor * dt) / dragDivisor;
        // Drag grows with scrollOffset. With scrollOffset at its 3000 cap and dt 30, it is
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

        // Vehicles in state 3 stop drifting with the scroll. If carAirborne is set they instead
        // drive up at 70*dt*20/30, which is 1400 per frame at dt 30.
        if (aiState[0] != 3) {
            carY[0] += cameraY;
        } else if (carAirborne[0]) {
            carY[0] -= 70 * dt * 20 / 30;
        }

        if (aiState[1] != 3) {
            carY[1] += cameraY;
        } else if (carAirborne[1]) {
            carY[1] -= 70 * dt * 20 / 30;
        }

        // A visible extra vehicle is left where stepCar put it. A hidden one drives on its own
        // when in state 3 or when it is more than viewTop above baseY with no collision
        // index set, and otherwise drifts with the scroll.
        for (int q = 0; q < slotObject.length; q++) {
            if (slotObject[q] != -1) {
                if (!carVisible[q + 2]) {
                    if ((aiState[q + 2] == 3) || ((carY[q + 2] < baseY - viewTop) && (collisionIndex <= -1))) {
                        if (carAirborne[q + 2]) {
                            carY[q + 2] -= 70 * dt * 20 / 30;
                        }
                    } else {
                        carY[q + 2] += cameraY;
                    }
                }

                // Copying the vehicle into its entity slot lets the other vehicles' resolveAttacks
                // calls collide with it.
                slotX2[slotObject[q]] = carX[q + 2];
                slotY2[slotObject[q]] = carY[q + 2];
            }
        }

        bonusHP += forwardDelta;
        trackY += cameraY;

        // Calculate vehicle attacks, dealing damage, etc.
        resolveAttacks(0, carX0, carY0);

        resolveAttacks(1, carX1, carY1);

        for (int q = 0; q < slotObject.length; q++) {
            if (slotObject[q] != -1) {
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
        if ((carY[1] <= (baseY + finishLine) + 768) && carDirty[1]) {
            carDirty[1] = false;
            carX[1] = pickSpawnX(0);
        }

        if ((carY[0] <= (baseY + finishLine) + 768) && carDirty[0]) {
            carDirty[0] = false;
            carX[0] = pickSpawnX(1);
        }

        // Keep car 1 above the bottom edge
        if ((carY[1] > baseY + finishLine) && (aiState[1] != 2)) {
            // Vehicle 1 is pinned to the bottom edge unless it is in state 2. In state 0 this
            // scores 1000 when carSector is nonzero and 500 otherwise, then clears the vehicle.
            // Either way bonusTimer is reset.
            carY[1] = baseY + finishLine;

            if (aiState[1] == 0) {
                if (carSector[1] != 0) {
                    addScore(1000, 5, false);
                } else {
                    addScore(500, 4, false);
                }
                clearCar(1);
            }

            bonusTimer = 0;
        }

        // Keep car 0 above the bottom edge
        if ((carY[0] > baseY + finishLine) && (aiState[0] != 2)) {
            // Vehicle 0 is pinned the same way. In state 0 it is cleared and boostActive drops,
            // with no score.
            carY[0] = baseY + finishLine;

            if (aiState[0] == 0) {
                clearCar(0);
                boostActive = false;
            }

            bonusTimer = 0;
        }

        // Pixel coordinates of the scroll before and after this frame's steps are given so only
        // the exposed region is redrawn.
        redrawMovedRegion(scrollX >> 8, scrollY >> 8, (scrollX + bulletCount) >> 8, (scrollY + forwardDelta) >> 8);
        syncScroll();
        drawNewColumns();
        updateTarget(dt);

        // leaveRequested is a one-shot flag: the status sound plays once and the flag is cleared.
        if (leaveRequested) {
            leaveRequested = false;
            playStatusSound();
        }
        return 0;
    }

    /**
     * Applies a push from entity slot componentNumber. If the vehicle is more than 2304 (3072*3/4)
     * to the right or left of the entity, it is a side push: turnAmount goes to enemyType and
     * shoveAmount to impulseX, with signs set by side. Otherwise it is head-on: turnAmount
     * goes to enemyHealth and shoveAmount to impulseY. Nothing is recorded when the chosen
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

            if (Math.abs(lateral[vehicleNumber]) <= 8192) {
                carHits[vehicleNumber] = shoveY;
            }

            impulseX[vehicleNumber] = shoveY;
        } else if (turnX != 0) {
            enemyFrame[vehicleNumber] = slotX2[componentNumber];
            enemySpeed[vehicleNumber] = slotY2[componentNumber] + cameraY;
            enemyHealth[vehicleNumber] = turnY;

            carRepair[vehicleNumber] = 200;

            impulseY[vehicleNumber] = turnX;
        }
    }

    /**
     * Swept collision test from the old position to the current one against every entity slot. It
     * applies pickups, obstacle shoves, knockouts and scoring. Impact vectors left in enemyType
     * and enemyHealth are turned into damage afterwards by advanceFrame.
     */
    private static void resolveAttacks(int vehicleNumber, int carXPrev, int carYPrev) {
        // Despite their names, these hold this frame's movement (current minus old position), not
        // a size. collides gets the old position plus this delta.
        final int carWidth = carX[vehicleNumber] - carXPrev;
        final int carHeight = carY[vehicleNumber] - carYPrev;

        // The collision image follows the vehicle's angle, from the primary table for vehicles 0
        // and 1 and the secondary table for extra vehicles.
        int imageId;
        if (vehicleNumber < 2) {
            imageId = valueForAngle(GameMenu.primaryImageIds, lateral[vehicleNumber] >> 8);
        } else {
            imageId = valueForAngle(GameMenu.secondaryImageIds, lateral[vehicleNumber] >> 8);
        }

        // A vehicle moving faster than 28672, one waiting to respawn, or one in state 2 collides
        // with nothing this frame.
        if ((bounceHeight[vehicleNumber] > 28672)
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
            if (collides(
                    carXPrev, carYPrev,
                    carWidth, carHeight,
                    lateral[vehicleNumber] >> 8, 0, imageId,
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
                            addScore(100, 0, false);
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
                        powerUpTimers[vehicleNumber][type] = damageTable[type];

                        if (type == 2) {
                            clampSpeed = true;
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
                        // wobbleCount is cleared whatever the state.
                        if (vehicleNumber == 1) {
                            wobbleCount = 0;

                            if (aiState[1] == 0) {
                                addScore(100, 3, false);
                            }
                        }

                        shoveX = 0;
                        shoveY = 0;

                        // hitDistance is the label image's first info value shifted left by 7,
                        // i.e. half of it in 8-bit fixed point. A vehicle farther than this to
                        // either side is glancing off rather than hitting head-on.
                        final int hitDistance = Engine.getSpriteMetric(GameMenu.labelIds[type], 0) << 7;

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
                                    addScore(4000, 12, false);
                                } else {
                                    addScore(3000, 12, false);
                                }
                            } else if (vehicleNumber == 1
                                    && aiState[1] == 0
                                    && (type == 14)) {
                                if (!achievementUnlocked[3]) {
                                    addScore(4000, 13, false);
                                    achievementUnlocked[3] = true;
                                } else {
                                    addScore(3000, 13, false);
                                }
                            } else if ((vehicleNumber == 1)
                                    && (aiState[1] == 0)
                                    && (slowTimer[1] > 0)
                                    && !achievementUnlocked[4]) {
                                addScore(4000, 14, false);
                                achievementUnlocked[4] = true;
                            }

                            // Head-on hit stops the vehicle: its carSpeedMax drops to 0, it enters
                            // state 3 and its accelerations are cleared. Kind 7 also sets
                            // carAirborne, so advanceFrame drives it upward. A vehicle already in
                            // state 3 is not knocked out again.
                            carSpeedMax[vehicleNumber] = 0;

                            if (type == 7) {
                                carAirborne[vehicleNumber] = true;
                            }

                            aiState[vehicleNumber] = 3;
                            speed[vehicleNumber] = 0;
                            steerOverflow[vehicleNumber] = 0;
                            speedOverflow[vehicleNumber] = 0;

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
                            if ((Math.abs(lateral[vehicleNumber]) <= 8192)) {
                                carHits[vehicleNumber] = shoveY;
                            }

                            // Kinds 36 and 37 bounce 1000 harder and put the vehicle back at its
                            // old Y, so it cannot move forward through them this frame.
                            if ((type != 37) && (type != 36)) {
                                impulseX[vehicleNumber] = shoveY;
                            } else {
                                if (shoveY < 0) {
                                    impulseX[vehicleNumber] = shoveY - 1000;
                                } else {
                                    impulseX[vehicleNumber] = shoveY + 1000;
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
                        // Takes effect only while the vehicle's bounceHeight is 0. For vehicle 0 with
                        // energyTarget already at energy, it adds 1365, about a third of the
                        // 4096 cap.
                        if (bounceHeight[vehicleNumber] == 0) {
                            bounceVelocity[vehicleNumber] = 1200;
                            bounceStrength[vehicleNumber] = 1200;

                            if ((vehicleNumber == 0) && (energyTarget >= energy)) {
                                energyTarget += 1365;
                                if (energyTarget > 4096) {
                                    energyTarget = 4096;
                                }
                            }
                        }
                        break;

                    case 10:
                    case 32:
                    case 33:
                        // Consumed on contact. A head-on contact sets impulseY to 1300 with no
                        // impact, and a side contact sets impulseX ±1300 with no impact, so
                        // neither causes ram damage.
                        entityKinds[k] = 44;
                        scheduleMove(1300, 0, vehicleNumber, k);
                        break;

                    case 13:
                        slowTimer[vehicleNumber] = 2000;
                        break;

                    case 16:
                        if (vehicleNumber == 1 && aiState[1] == 0) {
                            addScore(100, 3, false);
                        }

                        entityKinds[k] = 44;
                        // Pushes with a head-on impact of 5000. A turning vehicle 1 in state 0
                        // also earns a one-time 4000 and is advanced right away.
                        scheduleMove(1300, 5000, vehicleNumber, k);

                        if ((vehicleNumber == 1)
                                && (aiState[1] == 0)
                                && (slowTimer[1] > 0)
                                && !achievementUnlocked[4]) {
                            addScore(4000, 14, false);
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
                    && (playerCooldown <= 0)
            ) {
                // Near miss: the obstacle passed close below the player's car.
                final int dx = (carXPrev + carWidth >> 8) - (slotX2[k] >> 8);
                // Near miss for vehicle 0, checked at its new pixel position against obstacles it
                // did not touch. It counts when the obstacle is below the vehicle and within 30
                // pixels (900 = 30*30). It scores 50 in state 0, and playerCooldown 500 blocks further
                // awards while it stays positive.
                final int dy = (carYPrev + carHeight >> 8) - (slotY2[k] >> 8);

                if ((slotY2[k] > carYPrev + carHeight)
                        && ((dx * dx) + (dy * dy) < 900)) {
                    playerCooldown = 500;

                    if (aiState[0] == 0) {
                        addScore(50, 6, false);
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
        stateTime[control] = 0;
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

            if (powerUpTimers[vehicleNumber][5] > 0) {
                damageType = 0;
            } else if (powerUpTimers[other][1] > 0) {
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
            hitCooldown[vehicleNumber] = 1500;

            int imageId;
            if (vehicleNumber < 2) {
                imageId = valueForAngle(GameMenu.primaryImageIds, lateral[vehicleNumber] >> 8);
            } else {
                imageId = valueForAngle(GameMenu.secondaryImageIds, lateral[vehicleNumber] >> 8);
            }

            // Finds which outline point of the vehicle lies nearest the collider's recorded
            // position. Point 4, the midpoint between corners 0 and 1, counts as a critical hit.
            final int slotNumber = findNearestSlot(carX[vehicleNumber], carY[vehicleNumber], enemyFrame[vehicleNumber], enemySpeed[vehicleNumber], lateral[vehicleNumber] >> 8, 0, imageId);

            applyDamage(vehicleNumber, damageType);
            // A point-4 hit applies damage once more at double, three times in total, so 22
            // becomes 66.
            if (slotNumber == 4) {
                applyDamage(vehicleNumber, damageType << 1);
            }

            spriteAnimStart[vehicleNumber] = slotNumber;

            // Vehicle 1 taking damage raises energyTarget by 30 per point, but only once it
            // already reached energy, capped at 4096.
            if ((vehicleNumber == 1) && (energyTarget >= energy)) {
                energyTarget += damageType * 30;
                if (energyTarget > 4096) {
                    energyTarget = 4096;
                }
            }

            if (vehicleNumber == 1 && bulletReady && aiState[1] == 0) {
                addScore(damageType, -1, false);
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
                        addScore(4000, 15, false);

                        controlsLocked = true;
                    } else {
                        achievementUnlocked[5] = true;
                        addScore(2000, 15, false);

                        controlsLocked = true;
                    }
                } else if (vehicleNumber == 1) {
                    if (canTaunt) {
                        addScore(3000, 9, false);
                    } else {
                        addScore(2000, 7, false);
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

        int scaleX = Engine.getSpriteMetric(imageId, 0);
        int scaleY = Engine.getSpriteMetric(imageId, 1);
        int offsetX = Engine.getSpriteMetric(imageId, 2);
        int offsetY = Engine.getSpriteMetric(imageId, 3);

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
     * totalScore has reached. selectedIndex must be at least 0, or the index is negative and the array
     * access throws.
     */
    private static int getStageIndex() {
        int stage = 0;

        for (int k = 0; k < 4; k++) {
            if (totalScore >= GameMenu.scoreTargets[selectedIndex * 4 + k]) {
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

    /*
     * Draws one frame of a race screen on a MIDP Graphics. renderFrame stores the Graphics in a shared
     * static and calls renderRace, which draws the scrolled background, the entity layers and the two
     * cars in sorted order. It then adds race info, timer icons, a command banner, and either a framed
     * layout panel or a results board, and draws the HUD last. World positions are fixed-point with
     * eight fractional bits: each becomes a screen pixel by subtracting scrollX or scrollY, shifting
     * right by 8, and adding frameCounter or bonus2 plus half the view size. All state is static, so every
     * private drawing method depends on renderFrame having set graphics first.
     */

    /**
     * Font -1 falls back to font 38. Anchor values are MIDP Graphics flags: 20 is TOP|LEFT, 6 is
     * VCENTER|LEFT, 17 is HCENTER|TOP.
     */
    private static void drawText(String text, int x, int y, int anchor, int font) {
        if (font != -1) {
            Engine.selectFont(font, 3);
        } else {
            Engine.selectFont(38, 3);
        }
        Engine.drawString(text, 0, text.length(), x, y, anchor);
    }

    // Draws the text letter by letter, spreading the letters apart as waveFreq grows past 850.
    private static void drawWaveText(String text, int x, int y, int font, int waveFreq, int iconId) {
        // i accumulates the natural x advance of the letters drawn so far, and the spread offset
        // is added on top of it.
        int i = 0;
        if (font != -1) {
            Engine.selectFont(font, 3);
        } else {
            Engine.selectFont(38, 3);
        }
        // Spread grows linearly and is clamped at 0. With clipWidth 176 and waveFreq 1200, i2 =
        // 350 * 176 / 350 = 176.
        int i2 = (waveFreq - 850) * clipWidth / 350;
        if (i2 < 0) {
            i2 = 0;
        }
        // Half the string width, so the unspread text is centred on x.
        int wstart = Engine.getStringWidth(font, text, 0, text.length()) >> 1;
        for (int i3 = 0; i3 < text.length(); i3++) {
            int offset;
            // Letters in the first half move left and the rest move right. For a four-letter text
            // with i2 = 176 the offsets are -176, -88, +88 and +176.
            if (i3 < text.length() >> 1) {
                offset = (-(i2 * ((text.length() >> 1) - i3))) >> 1;
            } else {
                offset = (i2 * ((i3 - (text.length() >> 1)) + 1)) >> 1;
            }
            // The optional icon sits just left of the first letter (13 pixels before it) and
            // follows that letter's offset.
            if (i3 == 0 && iconId > -1) {
                int tx = ((x + i) - wstart) + offset;
                Engine.drawSprite((((tx - 15) + 2) + frameCounter), ((y + (Engine.getFontHeight(38) >> 1)) - 1) + bonus2, iconId);
            }
            Engine.drawString(text, i3, 1, ((x + i) - wstart) + offset + frameCounter, y + bonus2, 20);
            i += Engine.getStringWidth(font, text, i3, 1);
        }
    }

    /**
     * underlayOnly is true when renderRace calls this before the cars and false when renderFrame
     * calls it afterwards. Sprites, the HUD number and the result panel appear only in the false
     * pass.
     */
    private static void drawRaceInfo(boolean underlayOnly) {
        if (difficulty == 0) {
            // Mode 0 marks a target box around (centerX, baseY) while racing; in the underlay pass
            // only its colour is set and nothing is drawn.
            if (collisionIndex == -1) {
                // The cosTable value plus 63, doubled, gives the red intensity, so the colour
                // pulses with cursorX.
                int pulse = cosTable[cursorX % 255];
                pulse += 63;
                graphics.setColor(pulse << 1, 0, 0);
                // 11333 >> 8 is 44, so the box spans about 44 pixels either side horizontally, and
                // from 44 above to 39 below. The four sprites are drawn at its centre.
                int x1 = (centerX - scrollX - 11333 >> 8) + frameCounter + (clipWidth >> 1);
                int y1 = (baseY - scrollY - 11333 >> 8) + bonus2 + (screenHeight >> 1);
                int w = (centerX - scrollX + 11333 >> 8) + frameCounter + (clipWidth >> 1) - x1;
                int h = (baseY - scrollY + 10000 >> 8) + bonus2 + (screenHeight >> 1) - y1;
                if (!underlayOnly) {
                    Engine.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 79);
                    Engine.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 77);
                    Engine.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 78);
                    Engine.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 80);
                }
            }
        } else if (difficulty == 1 || difficulty == 3 || difficulty == 4) {
            // Mode 4 draws two columns of sprite 177 at the world x of trackLeft and rightBound,
            // spaced 56 pixels apart from 32 above the view to its bottom.
            if (!underlayOnly && difficulty == 4) {
                int lx = ((trackLeft - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
                int rx = ((rightBound - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
                int brickY = bonus2 - 32;
                do {
                    Engine.drawSprite(lx, brickY, 177);
                    Engine.drawSprite(rx, brickY, 177);
                    brickY += 56;
                } while (brickY < bonus2 + screenHeight);
            }
            if (!underlayOnly && collisionIndex == -1) {
                byte stage;
                int value = 0;
                // Tier 4 or more shows no target. Modes 1 and 3 show the next threshold divided
                // by 2000 (past tier 2, the level's last), and mode 4 always shows 10.
                if ((stage = getTierIndex()) < 4) {
                    if (difficulty != 4) {
                        value = rankThresholds[(selectedIndex * 3) + Math.min(stage, 2)];
                    }
                    if (difficulty == 4) {
                        value = 10;
                    } else if (difficulty == 1) {
                        value /= 2000;
                    } else if (difficulty == 3) {
                        value /= 2000;
                    }
                }
                // True for the second half of each 300-tick period, so the number alternates with
                // the medal when a best time exists.
                boolean isFlashing = (cursorX % 300) >= 150;
                if (stage < 4) {
                    int x = (frameCounter + clipWidth) - 10;
                    int y = bonus2 + 48;
                    int x2 = x - 3;
                    // Two-digit values push the medal 10 pixels further left so it does not
                    // overlap the number.
                    if (value > 9) {
                        x2 -= 10;
                    }
                    int y2 = y - 3;
                    if (stage > 0 && bestTime > 0 && difficulty != 4) {
                        Engine.drawSprite(x2 - 20 - 10 + 2, (y2 - 20) + 3, soundIds[stage]);
                    }
                }
                // Without a best time, or in mode 4, the number is always drawn; otherwise it
                // blinks.
                if (bestTime <= 0 || isFlashing || difficulty == 4) {
                    drawNumber((frameCounter + clipWidth) - 10 - 3, bonus2 + 48 - 3, stepsB != null ? stepsB : numberIcons, hudValues[0]);
                }
            }
        }
        // Result panel. Each element appears once collisionIndex passes its own threshold, giving
        // a timed reveal.
        if (collisionIndex > -1 && !underlayOnly) {
            int stage2;
            // Row height: the font 37 height plus one pixel. Every panel row is placed in
            // multiples of it.
            int writt = Engine.getFontHeight(37) + 1;
            String value2;
            // The mode picks the heading sprite and the value text: time for modes 0, 2 and 4, and
            // hudValues[0] for the others.
            switch (difficulty) {
                case 0:
                    stage2 = 89;
                    // elapsedTicks is in milliseconds, so 75000 becomes "1:15" and 65000 becomes
                    // "1:05", with the seconds zero-padded.
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                case 1:
                    stage2 = 90;
                    value2 = Integer.toString(hudValues[0]);
                    break;
                case 2:
                    stage2 = 92;
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                case 4:
                    stage2 = 91;
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                default:
                    stage2 = 93;
                    value2 = Integer.toString(hudValues[0]);
                    break;
            }
            // Every switch branch sets stage2 to a positive sprite id, so id is that sprite's
            // height.
            int id = stage2 >= 0 ? Engine.getSpriteMetric(stage2, 1) : Engine.getFontHeight(37);
            // Vertical offset from the screen centre to the panel top: five rows up when the
            // sprite has height, four otherwise.
            int y0 = bonus2 + (-writt * ((id > 0 ? 1 : 0) + 4));
            // Past 2000 ticks the tiled backdrop and the top and bottom strip sprites are drawn,
            // each strip tile 72 pixels wide.
            if (collisionIndex > 2000) {
                GameMenu.drawTiledRect(frameCounter, (screenHeight >> 1) + y0 - writt, clipWidth, (9 * writt) + id, graphics);
                dirty = true;
                for (int i = frameCounter + 36; i - 36 < frameCounter + clipWidth; i += 72) {
                    Engine.drawSprite(i, (screenHeight >> 1) + y0 - writt, 180);
                    Engine.drawSprite(i, (screenHeight >> 1) + y0 + (8 * writt) + id, 178);
                }
            } else if (difficulty == 2 && collisionIndex % 500 >= 250) {
                drawIcons((clipWidth >> 1) + 44, screenHeight >> 1, false, false);
            }
            graphics.setColor(16777215);
            int stageRef = getStageIndex();
            byte curStage = getTierIndex();
            int width_5 = Engine.getStringWidth(37, Engine.getText(91), 0, Engine.getText(91).length()) + 3;
            int width_3 = Engine.getStringWidth(37, Engine.getText(90), 0, Engine.getText(90).length()) + 3;
            int width_2 = Engine.getStringWidth(37, Engine.getText(92), 0, Engine.getText(92).length()) + 4;
            int width = Engine.getStringWidth(37, Engine.getText(93), 0, Engine.getText(93).length()) + 4;
            // Timing thresholds use the stage count before it is adjusted below.
            int baseStage = stageRef;
            // With baseStage 2 the timeline is: stars at 3200 and 3800, rank text at 4400, medal
            // at 5000, and the retry options at 5600.
            retired = false;
            // Once the last step is reached, the star count is adjusted by tier. Tier 3 adds one,
            // tier 1 removes one, and tier 0 clears all stars and resets bonusPoints.
            if (collisionIndex > 2400 + (baseStage * 600) + 2000) {
                if (curStage == 3) {
                    stageRef++;
                }
                if (curStage == 1) {
                    stageRef--;
                } else if (curStage == 0) {
                    stageRef = 0;
                    bonusPoints = 0;
                }
                retired = true;
            }
            int textX = frameCounter + 10;
            if (collisionIndex > 2000) {
                drawText(Engine.getText(89), frameCounter + (clipWidth >> 1) - (Engine.getStringWidth(38, Engine.getText(89), 0, Engine.getText(89).length()) >> 1), (screenHeight >> 1) + y0, 20, 38);
            }
            // The heading sprite and the value appear at 2600, with the value vertically centred
            // on the sprite row.
            if (stage2 >= 0 && collisionIndex > 2600) {
                Engine.drawSprite(textX + (Engine.getSpriteMetric(stage2, 0) >> 1), (screenHeight >> 1) + y0 + writt, stage2);
                drawText(value2, textX + Engine.getSpriteMetric(stage2, 0), (screenHeight >> 1) + y0 + writt + (id >> 1), 6, 37);
            }
            // Five empty star sprites (176) are laid out 19 pixels apart after the text 90 label.
            if (collisionIndex > 2600) {
                drawText(Engine.getText(90), textX, (screenHeight >> 1) + y0 + writt + id, 20, 37);
                for (int i2 = 0; i2 < 5; i2++) {
                    Engine.drawSprite(textX + width_3 + (i2 * 19), (screenHeight >> 1) + y0 + writt + id, 176);
                }
            }
            // Filled stars (175) are drawn over the empty ones, one every 600 ticks starting at
            // 3200.
            for (int i3 = 0; i3 < stageRef; i3++) {
                if (collisionIndex > 1200 + (i3 * 600) + 2000) {
                    Engine.drawSprite(textX + width_3 + (i3 * 19), (screenHeight >> 1) + y0 + writt + id, 175);
                }
            }
            // From here rows sit 17 pixels below the star row.
            if (collisionIndex > 1200 + (baseStage * 600) + 2000) {
                drawText(Engine.getText(91), textX, (screenHeight >> 1) + y0 + writt + id + 17, 20, 37);
            }
            // A positive tier shows its medal sprite from soundIds; tier 0 or below shows text 125
            // instead.
            if (collisionIndex > 1800 + (baseStage * 600) + 2000 && curStage > 0) {
                Engine.drawSprite(textX + width_5, (screenHeight >> 1) + y0 + writt + id + 17, soundIds[curStage]);
            }
            if (collisionIndex > 1800 + (baseStage * 600) + 2000 && curStage <= 0) {
                drawText(Engine.getText(125), textX + width_5, (screenHeight >> 1) + y0 + writt + id + 17, 20, 37);
            }
            // retired only becomes true in the final step above, so these option rows appear last.
            if (retired) {
                // In this case only the single text 8 option is shown, framed by sprites 97 and
                // 98, and the method returns.
                if (warningShown || hintShown) {
                    int width_6 = Engine.getStringWidth(37, Engine.getText(8), 0, Engine.getText(8).length()) + 4;
                    Engine.drawSprite(textX - 2, (screenHeight >> 1) + 9 + y0 + id + (writt * 4) - 1, 97);
                    Engine.drawSprite(textX + width_6, (screenHeight >> 1) + 9 + y0 + id + (writt * 4) - 1, 98);
                    drawText(Engine.getText(8), textX, (screenHeight >> 1) + y0 + id + (writt * 4), 20, 37);
                    return;
                }
                // Two options, texts 93 and 92. The 97/98 frame goes around 93 when not levelFailed and
                // around 92 when levelFailed.
                if (!levelFailed) {
                    Engine.drawSprite(textX - 2, (screenHeight >> 1) + 9 + y0 + id + (writt * 4), 97);
                    Engine.drawSprite(textX + width, (screenHeight >> 1) + 9 + y0 + id + (writt * 4), 98);
                } else {
                    Engine.drawSprite(textX - 2, (screenHeight >> 1) + 9 + y0 + id + (writt * 5), 97);
                    Engine.drawSprite(textX + width_2, (screenHeight >> 1) + 9 + y0 + id + (writt * 5), 98);
                }
                drawText(Engine.getText(93), textX, (screenHeight >> 1) + y0 + id + (writt * 4), 20, 37);
                drawText(Engine.getText(92), textX, (screenHeight >> 1) + y0 + id + (writt * 5), 20, 37);
            }
        }
    }

    /**
     * Shows the three rank thresholds for selectedIndex beside medal sprites 1 to 3, on a board
     * centred vertically in the view.
     */
    private static void drawResultsBoard() {
        int textH = Engine.getFontHeight(37) + 1;
        // Title row plus three medal rows 21 pixels apart, with room for the strips.
        int boardHeight = (3 * textH) + 63;
        int boardY = ((screenHeight >> 1) - (boardHeight >> 1)) + bonus2;
        int x = 10 + frameCounter;
        int y = boardY;
        GameMenu.drawTiledRect(frameCounter, y, clipWidth, boardHeight, graphics);
        for (int i = frameCounter + 36; i - 36 < frameCounter + clipWidth; i += 72) {
            Engine.drawSprite(i, y, 180);
            Engine.drawSprite(i, y + boardHeight, 178);
        }
        drawText(Engine.getText(120), frameCounter + (clipWidth >> 1) - (Engine.getStringWidth(38, Engine.getText(120), 0, Engine.getText(120).length()) >> 1), y + (textH >> 1), 20, 38);
        Engine.drawSprite(x, y + (textH * 2), soundIds[1]);
        Engine.drawSprite(x, y + (textH * 2) + 21, soundIds[2]);
        Engine.drawSprite(x, y + (textH * 2) + 42, soundIds[3]);
        int min1 = 0;
        int min2 = 0;
        int min3 = 0;
        int value1 = rankThresholds[selectedIndex * 3];
        int value2 = rankThresholds[(selectedIndex * 3) + 1];
        int value3 = rankThresholds[(selectedIndex * 3) + 2];
        // Modes 2, 0 and 4 split milliseconds into minutes and seconds. Here value holds the
        // minutes and min holds the seconds: 95000 becomes value 1, min 35, shown as "1:35".
        if (difficulty != 0 && difficulty != 4) {
            if (difficulty == 2) {
                min1 = (value1 / 1000) % 60;
                value1 = (value1 / 1000) / 60;
                min2 = (value2 / 1000) % 60;
                value2 = (value2 / 1000) / 60;
                min3 = (value3 / 1000) % 60;
                value3 = (value3 / 1000) / 60;
            } else if (difficulty == 1) {
                value1 /= 2000;
                value2 /= 2000;
                value3 /= 2000;
            } else if (difficulty == 3) {
                value1 /= 2000;
                value2 /= 2000;
                value3 /= 2000;
            }
        } else {
            min1 = (value1 / 1000) % 60;
            value1 = (value1 / 1000) / 60;
            min2 = (value2 / 1000) % 60;
            value2 = (value2 / 1000) / 60;
            min3 = (value3 / 1000) % 60;
            value3 = (value3 / 1000) / 60;
        }
        String utext = null;
        if (difficulty == 0) {
            utext = Engine.getText(121);
        }
        if (difficulty == 1) {
            utext = Engine.getText(122);
        }
        if (difficulty == 2 || difficulty == 4) {
            utext = Engine.getText(121);
        }
        if (difficulty == 3) {
            utext = Engine.getText(123);
        }
        // Modes 1 and 3 print the plain count (threshold / 2000) followed by text 122 or 123 as
        // the unit.
        if (difficulty == 3 || difficulty == 1) {
            drawText(new StringBuffer().append(value1).append(" ").append(utext).toString(), x + 21, y + (textH * 2), 20, 37);
            drawText(new StringBuffer().append(value2).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 21, 20, 37);
            drawText(new StringBuffer().append(value3).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 42, 20, 37);
            return;
        }
        drawText(new StringBuffer().append(value1).append(min1 < 10 ? ":0" : ":").append(min1).append(" ").append(utext).toString(), x + 21, y + (textH * 2), 20, 37);
        drawText(new StringBuffer().append(value2).append(min2 < 10 ? ":0" : ":").append(min2).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 21, 20, 37);
        drawText(new StringBuffer().append(value3).append(min3 < 10 ? ":0" : ":").append(min3).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 42, 20, 37);
    }

    /**
     * Draws car i at screen position (prex, prey): coloured rectangles from the route tables for
     * its heading sector, then the car image.
     */
    private static void drawCarSprite(int i, int prex, int prey, Image img, Image borderImg, int spr) {
        // Lift offset from speed. For bounceHeight 12288, 12288 >> 12 is 3, and 3 * 20 / 30 is 2, so
        // the car is drawn 2 pixels up and left.
        int i3 = ((bounceHeight[i] >> 12) * 20) / 30;
        // The loop body runs exactly once.
        for (int i4 = 0; i4 < 1; i4++) {
            // The car is drawn only when carSector is 0 or no border image is given; otherwise
            // nothing is drawn.
            if (carSector[i] == 0 || borderImg == null) {
                // One pixel shorter than the race clip. The caller resets the clip afterwards.
                graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight - 1);
                if (i == 0) {
                    graphics.setColor(16711680);
                } else if (i == 1) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(65280);
                }
                // tileCosts gives how many rectangles the sector has; the four route tables give
                // each one's x, y, width and height.
                int angle = angleToSector(lateral[i] >> 8);
                for (int i5 = 0; i5 < tileCosts[angle]; i5++) {
                    graphics.fillRect((prex - i3) + routeTableA[angle][i5], (prey - i3) + routeTableB[angle][i5], routeTableC[angle][i5], routeTableD[angle][i5]);
                }
                drawImage(prex - i3, prey - i3, spr, img);
            }
        }
    }

    /**
     * Draw order matters. Background first, then the underlay pass, two entity passes, then the
     * three sorted layers, and the leader markers on top.
     */
    public static final void renderRace() {
        drawWrapped(scrollX >> 8, scrollY >> 8, frameCounter, bonus2);
        graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
        // Only the colour setup of drawRaceInfo happens here; its visible parts come later from
        // renderFrame.
        drawRaceInfo(true);
        int sp0 = valueForAngle(GameMenu.primaryImageIds, lateral[0] >> 8);
        int sp1 = valueForAngle(GameMenu.primaryImageIds, lateral[1] >> 8);
        int x0 = ((carX[0] - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
        int y0 = ((carY[0] - scrollY) >> 8) + bonus2 + (screenHeight >> 1);
        int x1 = ((carX[1] - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
        int y1 = ((carY[1] - scrollY) >> 8) + bonus2 + (screenHeight >> 1);
        graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
        drawEntities(false, true);
        drawEntities(true, false);
        // Draw both cars and the entity layer (slot 2) in ascending order of their sort keys.
        slotY[0] = bounceHeight[0];
        // Selection sort of the three keys, where the entity layer's key is 1. With speeds 5000
        // and 300 the order is entities, car 1, car 0.
        slotY[1] = bounceHeight[1];
        slotY[2] = 1;
        // On ties the lower index wins because the comparison is strict. Each chosen key is set to
        // MAX_VALUE so it is not picked again.
        for (int order = 0; order < 3; order++) {
            int min = Integer.MAX_VALUE;
            for (int i3 = 0; i3 < 3; i3++) {
                if (slotY[i3] < min) {
                    min = slotY[i3];
                    slotX[order] = i3;
                }
            }
            slotY[slotX[order]] = Integer.MAX_VALUE;
        }
        for (int i4 = 0; i4 < 3; i4++) {
            if (slotX[i4] == 0) {
                drawCarSprite(0, x0, y0, iconImage, buttonImage, sp0);
                graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
            } else if (slotX[i4] == 1) {
                // Car 1 uses bgImage when it is loaded and falls back to the shared iconImage.
                if (bgImage != null) {
                    drawCarSprite(1, x1, y1, bgImage, cursorImage, sp1);
                } else {
                    drawCarSprite(1, x1, y1, iconImage, cursorImage, sp1);
                }
                graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
            } else if (slotX[i4] == 2) {
                graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
                drawEntities(false, false);
            }
        }
        graphics.setClip(frameCounter, bonus2, clipWidth, baseHeight);
        // Markers and projection are drawn last so they sit above both cars.
        drawLeaderMarkers(sp0);
    }

    private static void drawLeaderMarkers(int sprite) {
        // The markers are shown while the bonus goal is unmet or while powerUpTimers[0][2] is
        // positive.
        if (energyTarget < energy || powerUpTimers[0][2] > 0) {
            buildShape(carX[0], carY[0], lateral[0], sprite, false);
            int markerX = ((choiceX[4] - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
            int markerY = ((choiceX[5] - scrollY) >> 8) + bonus2 + (screenHeight >> 1);
            // Both circle sizes follow the same cosTable phase, with divisors 15 and 12, so they
            // pulse together.
            int size = cosTable[cursorX % 255] / 15 + 4;
            int half = size >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(markerX - half - 1, markerY - half, size, size, 0, 360);
            int marker2X = ((choiceX[6] - scrollX) >> 8) + frameCounter + (clipWidth >> 1);
            int marker2Y = ((choiceX[7] - scrollY) >> 8) + bonus2 + (screenHeight >> 1);
            int size2 = cosTable[cursorX % 255] / 12 + 2;
            int half2 = size2 >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(marker2X - half2 + 1, marker2Y - half2, size2, size2, 0, 360);
        }
    }

    /**
     * Always returns 0; the argument is not used.
     */
    public static final int renderFrame(int myTemp) {
        graphics = Engine.getGraphics();
        renderRace();
        drawRaceInfo(false);
        // The border-line effect is skipped while the layout panel (overlayState 1) is shown and when
        // the race is not active.
        if (pendingMoves > 0 && overlayState != 1 && raceActive) {
            // For pendingMoves 1500: v0 = 2, v1 = 1500, v2 = 2250. The first length is 40 * 2250 /
            // 1000 = 90, scaled by 176 / 240 to 66.
            int v0 = (pendingMoves / 1000) + 1;
            int v1 = (pendingMoves % 1000) + 1000;
            int v2 = (v1 * v1) / 1000;
            drawBorderLines(frameCounter + (clipWidth >> 1), bonus2 + (baseHeight >> 1), v0, 40 * v2 / 1000 * clipWidth / 240, 60 * v2 / 1000 * clipWidth / 240, 5 * v2 / 1000 * clipWidth / 240, 2 * v2 / 1000 * clipWidth / 240);
        }
        // Modes 0 and 2 show a timer and medal at the top right while racing.
        if ((difficulty == 0 || difficulty == 2) && collisionIndex == -1) {
            // drawIcons reads phaseTimer, so it is saved here and restored below.
            int savedCountdown = phaseTimer;
            byte tier = getTierIndex();
            boolean flashing = cursorX % 300 >= 150;
            // The medal sits 74 pixels left of the view's right edge, and the timer starts 13
            // pixels beyond it.
            if (tier < 4) {
                int medalX = frameCounter + clipWidth - 3 + 11 + 5 - 65 - 20 - 2;
                if (tier > 0 && bestTime > 0) {
                    Engine.drawSprite(medalX, bonus2 + 48 - 20 - 3, soundIds[tier]);
                }
            }
            if (bestTime <= 0 || flashing) {
                int timerX = frameCounter + clipWidth - 3 + 11 + 5;
                // The icons show the phaseTimer value, so it temporarily carries the elapsed time.
                phaseTimer = elapsedTicks;
                drawIcons(timerX, bonus2 + 48, true, true);
            }
            // Restoring here, outside the blink check, keeps phaseTimer unchanged after every
            // frame.
            phaseTimer = savedCountdown;
        }
        // The command banner is hidden once the result panel timeline starts.
        if (collisionIndex == -1) {
            drawCommandBanner();
        }
        graphics.setClip(frameCounter, bonus2, clipWidth, screenHeight);
        // overlayState 1 lays out gameModel and frames it with strip sprites above and below, clipped
        // to its x and width.
        if (overlayState == 1) {
            gameModel.paint();
            graphics.setClip(gameModel.labelX(), bonus2, gameModel.contentWidth(), screenHeight);
            for (int i2 = gameModel.labelX() + 36; i2 - 36 < frameCounter + clipWidth; i2 += 72) {
                Engine.drawSprite(i2, gameModel.labelY() + 2, 180);
                Engine.drawSprite(i2, gameModel.labelY() + gameModel.sizeOf(1) + 2, 178);
            }
        } else if (!raceActive) {
            drawResultsBoard();
        }
        // The HUD is drawn after every other overlay.
        drawHud();
        return 0;
    }

    /**
     * soundQueue[0] holds the text id of the current banner; -1 means no banner.
     */
    private static void drawCommandBanner() {
        if (soundQueue[0] != -1) {
            // Text 104 blinks in place with a 200-tick period, and is shown in the second half of
            // each period.
            if (soundQueue[0] == 104) {
                if (cursorX % 200 >= 100) {
                    int x = frameCounter + clipWidth;
                    drawText(Engine.getText(soundQueue[0]), x >> 1, bonus2 + (screenHeight / 3), 17, 38);
                    return;
                }
                return;
            }
            // Other ids get an icon chosen by group (61, 62 or 60). Ids outside these groups keep
            // -1, which draws no icon.
            int aimDodge = -1;
            switch (soundQueue[0]) {
                case 75:
                case 77:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                    aimDodge = 61;
                    break;
                case 78:
                    aimDodge = 62;
                    break;
                case 96:
                case 97:
                case 99:
                case 111:
                case 112:
                    aimDodge = 60;
                    break;
            }
            // queueTimer drives the spread, so the letters fly apart as it rises past 850.
            drawWaveText(Engine.getText(soundQueue[0]), frameCounter + clipWidth >> 1, bonus2 + (screenHeight / 3), 38, queueTimer, aimDodge);
        }
    }

    /*
     * Holds all per-race state as static fields and drives one race from loading to records. loadLevel
     * unpacks the chosen level's objects from a packed resource and sets trackLength, and startRace
     * then reads trackLength, resets every counter, builds the tile map and places car 0. So loadLevel
     * must run first for the current selectedIndex. During play, addScore, advanceCar and clearCar
     * change the shared score, power and car arrays and push sounds onto a small priority queue that
     * tickQueue drains. At the end, updateStars writes best results and unlocks, and playStatusSound
     * picks the next message or screen from the flags it set.
     */

	/**
	 * A sound is appended only if there is room and its priority beats the head's. After startRace
	 * the head priority is -1, so any priority of 0 or more gets in. Once a priority-5 rating
	 * sound sits at the head, priority 3 and 4 sounds are dropped until it expires.
	 */
	private static void queueSound(int soundId, int priority)
	{
		if (queueSize < soundQueue.length && priority > soundPriority[0])
		{
			int reserved = 0;
			soundQueue[queueSize] = soundId;
			soundPriority[queueSize] = (byte) priority;
			// Only the first entry arms the timer; later entries wait for tickQueue to shift them
			// to the head, which rearms it.
			if (queueSize == 0)
			{
				queueTimer = 1200;
				if (soundId == 104)
					queueTimer = 2400;
			}
			queueSize++;
		}
	}

	private static void tickQueue(int frameTime)
	{
		// Nothing counts down while the queue is empty.
		if (soundQueue[0] != -1)
		{
			queueTimer -= frameTime;
			// On expiry every entry moves one slot forward, and the new head gets 1200, or 2400 if
			// it is sound 104.
			if (queueTimer < 0)
			{
				queueTimer = 1200;
				// Drop the head of the queue
				for (int i = 0; i < soundQueue.length - 1; i++)
				{
					soundQueue[i] = soundQueue[i + 1];
					soundPriority[i] = soundPriority[i + 1];
				}
				soundQueue[soundQueue.length - 1] = -1;
				queueSize--;
				if (queueSize < 0)
					queueSize = 0;
				if (soundQueue[0] == 104)
					queueTimer = 2400;
			}
		}
	}

	/**
	 * Resource 0 is a run of level blocks, each with a two-byte big-endian size. The loop skips
	 * selectedIndex blocks by adding each size and then reading the next header: for level 2 it
	 * skips blocks 0 and 1.
	 */
	public static final void loadLevel()
	{
		spawnsDone = false;
		byte[] data = (byte[]) Engine.getResource(0);

		// Level blocks are stored one after another, each prefixed by its size
		int off = 0;
		off++;
		int high = (data[0] & 0xff) << 8;
		off++;
		short blockSize = (short) (high + (data[1] & 0xff));
		for (int l = 0; l < selectedIndex; l++)
		{
			off += blockSize;
			blockSize = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		}
		// The block's first two bytes give the row count. For 100 rows, trackLength is 100*20<<8 =
		// 512000, bonusHP is 512000-56320 = 455680, and score2 is (455680/20>>8)+1 = 90.
		trackLength = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff)) * 20 << 8;
		bonusHP = trackLength - (screenHeight << 8);
		score2 = (bonusHP / 20 >> 8) + 1;
		curRow = 0;
		entityCount = 0;
		// Next comes the object count and one skipped byte, then four bytes per object: column,
		// big-endian row and type.
		short objectCount = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		off++;
		int reserved = 0;
		objectX = new int[objectCount];
		spawnDist = new int[objectCount];
		spawnType = new int[objectCount];
		int originX = 20989440;
		int l1 = 0;
		for (int l = 0; l < objectCount; l++)
		{
			// column
			byte b1 = (byte) (data[off++] & 0xff);
			// row
			short s1 = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
			// type
			byte b2;
			// Types 38 to 41 are stored as 44. The cast makes column and type signed, so bytes
			// above 127 become negative.
			if ((b2 = (byte) (data[off++] & 0xff)) >= 38 && b2 <= 41)
				b2 = 44;
			// types 46..57 are not stored
			if (b2 < 46 || b2 > 57)
			{
				spawnType[l1] = b2;
				objectX[l1] = originX + (b1 * 20 << 8);
				spawnDist[l1] = s1 * 20 << 8;
				l1++;
			}
		}
	}

	public static final void startRace()
	{
		Engine.setLayoutMode(2);
		bestTime = 0;
		clipInitialized = false;
		// levelParams holds six values per level, read in this order.
		damageScaleNum = GameMenu.levelParams[selectedIndex * 6];
		damageScaleDen = GameMenu.levelParams[selectedIndex * 6 + 1];
		trailLength = GameMenu.levelParams[selectedIndex * 6 + 2];
		speedNumerator = GameMenu.levelParams[selectedIndex * 6 + 3];
		speedDenominator = GameMenu.levelParams[selectedIndex * 6 + 4];
		maxSpeed = GameMenu.levelParams[selectedIndex * 6 + 5];
		spawnsDone = false;
		// Recomputed from the trackLength left by loadLevel, matching its formulas.
		bonusHP = trackLength - (screenHeight << 8);
		score2 = (bonusHP / 20 >> 8) + 1;
		curRow = 0;
		entityCount = 0;
		raceActive = false;
		GameMenu.initSineTable();
		elapsedTicks = 0;
		chainCount = 0;
		if (GameMenu.selectedDifficulty == 0)
			difficultyPace = 70;
		else if (GameMenu.selectedDifficulty == 1)
			difficultyPace = 80;
		else
			difficultyPace = 90;
		openMenu(modeMessages[difficulty], -1, -1);
		stage = 0;
		rating = 0;
		// Mode 4 starts at the top rating, and addScore never changes the rating in that mode.
		if (difficulty == 4)
			rating = 3;
		for (int i = 0; i < carDirty.length; i++)
			carDirty[i] = false;
		levelFailed = false;
		messageShown = false;
		warningShown = false;
		hintShown = false;
		gameOver = false;
		dirty = true;
		retired = false;
		pushTime = 0;
		baseSpeedSteps = 126;
		controlsLocked = false;
		activeSlotCount = -1;
		currentAttack = -1;
		// Resetting the head priority to -1 lets the first queued sound of any priority from 0
		// upward through queueSound's check.
		for (int i = 0; i < soundQueue.length; i++)
		{
			soundQueue[i] = -1;
			soundPriority[i] = -1;
		}
		for (int i = 0; i < achievementUnlocked.length; i++)
			achievementUnlocked[i] = false;
		queueSize = 0;
		queueTimer = 0;
		ratingSound = -1;
		stageSound = -1;
		for (int i = 0; i < slotObject.length; i++)
			slotObject[i] = -1;
		playerCooldown = 0;
		clampSpeed = false;
		bonusTimer = 0;
		boostActive = false;
		doubleTapTimer = 0;
		leaveRequested = false;
		historyTimer = 0;
		cursorX = 0;
		// Only modes 0, 1 and 3 get a 60000 time limit.
		if (difficulty != 0 && difficulty != 1 && difficulty != 3)
			phaseTimer = 0;
		else
			phaseTimer = 60000;
		fill(hudValues, 0);
		collisionIndex = -1;
		pendingMoves = 2999;
		rageTimer = 0;
		// Levels 0 to 7 use terrain 0, levels 8 to 12 use terrain 1, and the rest use terrain 2.
		if (selectedIndex < 8)
			terrainType = 0;
		else if (selectedIndex < 13)
			terrainType = 1;
		else
			terrainType = 2;
		trackColumns = 9;
		// 1024 entries hold 64 rows of 16 tiles.
		GameMenu.tileMap = new short[1024];
		for (int j = 0; j < 64; j++)
		{
			for (int i = 0; i < 16; i++)
				GameMenu.tileMap[j * 16 + i] = themeFillTiles[terrainType];
		}

		if (terrainType == 0)
		{
			placeTiles(0, 1, theme0Top);
			placeTiles(1, 1, theme0Bottom);
		}
		else if (terrainType == 1)
		{
			placeTiles(0, 1, theme1Top);
			placeTiles(1, 1, theme1Bottom);
		}
		else if (terrainType == 2)
		{
			placeTiles(0, 1, theme2Top);
			placeTiles(1, 1, theme2Bottom);
		}
		else if (terrainType == 3)
		{
			placeTiles(0, 1, theme3Top);
			placeTiles(1, 1, theme3Bottom);
		}

		// Repeat the first two rows over the whole map
		for (int j = 0; j <= 32; j++)
		{
			for (int i = 0; i < 32; i++)
				GameMenu.tileMap[(j * 16 * 2 + i) % 1024] = GameMenu.tileMap[i];
		}

		jumpTicks = -1;
		startRow = 16384;
		trackLeft = 20986880;
		// Nine columns of 20 make trackWidth 46080, so openPos x runs ±(23040-4608) = ±18432,
		// the top y is -28160+8192 = -19968 and the bottom y is 28160-16384 = 11776.
		startY = startRow * 20 << 8;
		rightBound = trackLeft + (trackColumns * 20 << 8);
		trackWidth = rightBound - trackLeft;
		centerX = trackLeft + (trackWidth >> 1);
		openPos = new int[]
		{
			-(trackWidth >> 1) + 4608,
			-(screenHeight << 7) + 8192,
			(trackWidth >> 1) - 4608,
			-(screenHeight << 7) + 8192,
			-(trackWidth >> 1) + 4608,
			(screenHeight << 7) - 16384,
			(trackWidth >> 1) - 4608,
			(screenHeight << 7) - 16384
		};
		steerOverflow[0] = 0;
		speedOverflow[0] = 0;
		scrollOffset = 0;
		energy = 0;
		energyTarget = 0;
		carX[0] = trackLeft + 17066;
		carY[0] = startY + 8533;
		baseY = startY;
		offTrackTime[0] = 0;
		carSector[0] = 0;
		carAlive[0] = true;
		speed[0] = 0;
		carRepair[0] = 0;
		lateral[0] = 0;
		aiState[0] = 0;
		stateTime[0] = 0;
		brakeTimer[0] = 0;
		hitCooldown[0] = 0;
		bounceHeight[0] = 0;
		bounceVelocity[0] = 0;
		bounceStrength[0] = 0;
		slowTimer[0] = 0;
		carHits[0] = 0;
		impulseX[0] = 0;
		impulseY[0] = 0;
		// Modes 1 and 2 double energy to 252.
		if (difficulty == 1 || difficulty == 2)
			baseSpeedSteps <<= 1;
		carSpeedMax[0] = baseSpeedSteps;
		carAirborne[0] = false;
		// Every trail point starts at car 0's position, so no trail is drawn behind it at the
		// start.
		fill(columnHeights, carX[0]);
		fill(gridB, carY[0]);
		fill(carTiles[0], 0);
		fill(powerUpTimers[0], 0);
		totalScore = 0;
		bonusPoints = 0;
		basePoints = 0;
		// Car 1 must be set up before cameraTarget averages both cars' x, and before syncScroll.
		resetSlot(1);
		cameraTarget = (carX[0] + carX[1]) / 2;
		syncScroll();
	}

	/**
	 * Vertical deltas go to bonusPoints and the rest to basePoints; line selects a sound and can
	 * refill power. totalScore is rebuilt from both at the end.
	 */
	private static void addScore(int delta, int line, boolean vertical)
	{
		if (collisionIndex != -1)
			return;
		if ((line == 13 || line == 10 || line == 17 || line == 12
				|| line == 16 || line == 11 || line == 14 || line == 15)
				&& energyTarget >= energy)
			energyTarget = 4096;
		if (line != -1 && line >= 6)
			queueSound(GameMenu.tileIcons[line], 3);
		if (vertical)
		{
			// Mode 2 counts a quarter, so 1000 adds 250; mode 4 adds nothing to bonusPoints.
			if (difficulty == 2)
				bonusPoints += delta >> 2;
			else if (difficulty != 4)
				bonusPoints += delta;
			// Penalties lower elapsedTicks only in mode 0, and it never drops below zero.
			if (delta > 0 || difficulty == 0)
			{
				elapsedTicks += delta;
				if (elapsedTicks < 0)
					elapsedTicks = 0;
			}
			byte tierId;
			// Moving from tier 1 to tier 2 plays ratingSounds[1]; falling from 2 to 1 plays
			// ratingSounds[4].
			if ((tierId = getTierIndex()) != rating && difficulty != 4)
			{
				// Different sound for level up and level down
				if (tierId > rating)
					ratingSound = ratingSounds[tierId - 1];
				else
					ratingSound = ratingSounds[tierId + 3];
				rating = tierId;
				queueSound(ratingSound, 5);
				bestTime = 1200;
			}
		}
		else
		{
			if (delta > 0)
			{
				// Only gains are scaled: 500 becomes 600 in world 1 and 700 in world 2.
				if (GameMenu.selectedDifficulty == 1) // 20%
					delta = delta * 120 / 100;
				if (GameMenu.selectedDifficulty == 2) // 40%
					delta = delta * 140 / 100;
			}
			basePoints += delta;
			totalScore = bonusPoints + (basePoints < 0 ? 0 : basePoints);
			int id;
			// Falling back below the first score target returns to stage 0, with no banner.
			if (getStageIndex() == 0)
				stage = 0;
			// Any stage change queues stageSounds[id-1], so a changed stage index is expected to
			// be at least 1.
			if ((id = getStageIndex()) != stage)
			{
				stageSound = stageSounds[id - 1];
				stage = id;
				queueSound(stageSound, 4);
			}
		}
		// Clamped before the sum, so a large penalty cannot make totalScore negative.
		if (basePoints < 0)
			basePoints = 0;
		if (bonusPoints < 0)
			bonusPoints = 0;
		totalScore = bonusPoints + basePoints;
	}

	/**
	 * In modes other than 3 and 4, car 1 respawning counts hudValues[0] and gives +2000 in mode 1,
	 * while car 0 counts hudValues[1] and costs 1000.
	 */
	private static final void advanceCar(int car, boolean crashed)
	{
		if (difficulty != 3 && difficulty != 4)
		{
			if (car == 1)
			{
				hudValues[0]++;
				if (difficulty == 1)
					addScore(2000, -1, true);
			}
			else
			{
				hudValues[1]++;
				if (difficulty == 1)
					addScore(-1000, -1, true);
			}
		}
		// Doubling is capped at full: a energyTarget of 3000 becomes 4096.
		if (car == 1 && energyTarget >= energy)
		{
			energyTarget *= 2;
			if (energyTarget > 4096)
				energyTarget = 4096;
		}
		aiState[car] = 2;
		stateTime[car] = 0;
		carRepair[car] = 0;
		speed[car] = 0;
		hitCooldown[car] = 0;
		slowTimer[car] = 0;
		carAirborne[car] = false;
		steerOverflow[car] = 0;
		speedOverflow[car] = 0;
		carSpeedMax[car] = baseSpeedSteps;
		carHits[car] = 0;
		impulseX[car] = 0;
		impulseY[car] = 0;
		lateral[car] = 0;
		carAlive[car] = true;
		offTrackTime[car] = 0;
		carSector[car] = 0;
		bounceHeight[car] = 0;
		bounceVelocity[car] = 0;
		bounceStrength[car] = 0;
		carDirty[car] = true;
		carY[car] = baseY + finishLine * 3 / 2;
		fill(carTiles[car], 0);
		// Car 1 stops here; only car 0 resets the trail, power readiness, slot row 0 and
		// chainCount.
		if (car == 1)
		{
			wobbleCount = 0;
			fill(powerUpTimers[1], 0);
			return;
		}
		fill(columnHeights, carX[0]);
		fill(gridB, carY[0]);
		if (energyTarget == 0)
		{
			energy = 0;
			dirty = true;
		}
		fill(powerUpTimers[0], 0);
		chainCount = 0;
	}

	/**
	 * Does the same reset as advanceCar but leaves energy, knockouts, score, power and slots
	 * untouched.
	 */
	private static final void clearCar(int car)
	{
		aiState[car] = 2;
		stateTime[car] = 0;
		carRepair[car] = 0;
		speed[car] = 0;
		hitCooldown[car] = 0;
		slowTimer[car] = 0;
		carAirborne[car] = false;
		steerOverflow[car] = 0;
		speedOverflow[car] = 0;
		carHits[car] = 0;
		impulseX[car] = 0;
		impulseY[car] = 0;
		lateral[car] = 0;
		carAlive[car] = true;
		offTrackTime[car] = 0;
		carSector[car] = 0;
		bounceHeight[car] = 0;
		bounceVelocity[car] = 0;
		bounceStrength[car] = 0;
		carDirty[car] = true;
		carY[car] = baseY + finishLine * 3 / 2;
		fill(carTiles[car], 0);
		if (car == 1)
		{
			wobbleCount = 0;
			return;
		}
		fill(columnHeights, carX[0]);
		fill(gridB, carY[0]);
	}

	// Picks a random free x position away from the car, or the track centre
	private static final int pickSpawnX(int car)
	{
		int x = centerX;
		for (int attempt = 0; attempt < 20; attempt++)
		{
			int candidate;
			if (Math.abs((candidate = Math.abs(nextRandom() % (rightBound - trackLeft - 9216)) + 4608 + trackLeft) - carX[car]) > 9216
					&& findSlot(candidate, carY[car], 32, -1, 0, false) == -1)
			{
				x = candidate;
				break;
			}
		}
		return x;
	}

	private static void updateStars()
	{
		byte previousRank = bestRank[selectedIndex];
		byte tier;
		// previousRank, the best rating before this result, is used later to detect a first-time
		// world completion.
		if ((tier = getTierIndex()) > previousRank)
			bestRank[selectedIndex] = tier;
		if (totalScore > bestScores[selectedIndex] && tier > 0)
			bestScores[selectedIndex] = totalScore;
		// starsBefore totals tokens from all levels before this result is added.
		int starsBefore = 0;
		int reserved = 0;
		for (int l = 0; l < GameMenu.totalLevels; l++)
			starsBefore += stars[l];
		// Tokens start at the stage index: tier 0 gives none and marks failure, tier 1 removes one
		// and tier 3 adds one, so stage 2 at tier 3 gives 3.
		byte starsEarned = (byte) getStageIndex();
		if (tier == 0)
		{
			starsEarned = 0;
			levelFailed = true;
		}
		else if (tier == 1 && starsEarned > 0)
			starsEarned--;
		else if (tier == 3)
			starsEarned++;
		// Tokens only ever rise. unlockCount counts thresholds met after the gain and
		// thresholdsBefore those met before, so they differ exactly when a threshold is crossed;
		// playStatusSound then uses unlockCount to index unlockRewards.
		if (stars[selectedIndex] < starsEarned)
		{
			int gain = starsEarned - stars[selectedIndex];
			stars[selectedIndex] = starsEarned;
			int thresholdsBefore = 0;
			unlockCount = 0;
			for (int t = 0; t < GameMenu.starThresholds.length; t++)
			{
				if (GameMenu.starThresholds[t] <= starsBefore)
					thresholdsBefore++;
				if (GameMenu.starThresholds[t] <= starsBefore + gain)
					unlockCount++;
			}
			if (unlockCount != thresholdsBefore)
				messageShown = true;
		}
		if (tier == 0)
			return;
		// Level index within the current world
		int levelInGroup = selectedIndex;
		for (int i = 0; i < GameMenu.currentGroup; i++)
			levelInGroup -= GameMenu.levelCounts[i];
		if (selectedIndex < 3)
		{
			if (GameMenu.currentGroup == 0 && !GameMenu.levelUnlocked[GameMenu.currentGroup][3])
			{
				// Level 3 of world 0 opens only once levels 0 to 2 all have a rating of at least
				// 1.
				int allRated = 0;
				for (int i = 0; i < 3; i++)
				{
					if (bestRank[i] < 1)
					{
						allRated = 0;
						break;
					}
					allRated = 1;
				}
				if (allRated != 0)
					GameMenu.levelUnlocked[GameMenu.currentGroup][3] = true;
			}
		}
		else if (levelInGroup + 1 == GameMenu.levelCounts[GameMenu.currentGroup] - 1 && GameMenu.currentGroup + 1 < 3
				&& !GameMenu.levelUnlocked[GameMenu.currentGroup + 1][0])
		{
			GameMenu.levelUnlocked[GameMenu.currentGroup][levelInGroup + 1] = true;
			GameMenu.levelUnlocked[GameMenu.currentGroup + 1][0] = true;
			GameMenu.selectedDifficulty = (byte) (GameMenu.currentGroup + 1 < 3 ? GameMenu.currentGroup + 1 : GameMenu.currentGroup);
			GameMenu.resetHighlight();
			gameOver = true;
			warningShown = true;
			levelFailed = false;
		}
		else if (levelInGroup + 1 < GameMenu.levelCounts[GameMenu.currentGroup]
				&& !GameMenu.levelUnlocked[GameMenu.currentGroup][levelInGroup + 1])
			GameMenu.levelUnlocked[GameMenu.currentGroup][levelInGroup + 1] = true;
		else if (levelInGroup + 1 == GameMenu.levelCounts[GameMenu.currentGroup] && previousRank == 0
				&& tier > 0)
		{
			levelFailed = false;
			hintShown = true;
		}
		// Reached only for a nonzero tier, because tier 0 returned earlier.
		Engine.formListener.saveProgress();
	}

	/**
	 * Shows one result per call in a fixed order: unlock reward, world unlock, world complete,
	 * then the failure screen, then screens 26, 25 or 5.
	 */
	private static void playStatusSound()
	{
		if (messageShown)
		{
			collisionIndex = -1;
			openMenu(115, GameMenu.ratingTextIds[unlockCount], -1);
			return;
		}
		if (warningShown)
		{
			collisionIndex = -1;
			openMenu(116, -1, -1);
			return;
		}
		if (hintShown)
		{
			collisionIndex = -1;
			openMenu(117, GameMenu.groupNameIds[GameMenu.currentGroup], -1);
			return;
		}
		if (levelFailed)
		{
			Engine.setScreen(36);
			return;
		}
		Engine.formListener.gameStarted = false;
		if (gameOver)
		{
			Engine.setScreen(26);
			return;
		}
		if (GameMenu.resumedFromMenu)
		{
			Engine.setScreen(25);
			return;
		}
		Engine.setScreen(5);
	}

	// Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4), fractions in 1/256
	private static final boolean intersectSegments(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4, boolean storeHit)
	{
		// Solves both segments as lines; a zero determinant means parallel lines and no hit.
		// Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denom -100 and t1 = t2 = 128, a hit
		// halfway at (5,0).
		long denom;
		if ((denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0L)
			return false;
		long t1 = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denom;
		long t2 = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denom;
		// The hit point is the crossing of the infinite lines and is stored before the range test,
		// so it is set even when the result is false.
		if (storeHit)
		{
			hitX = (int) (x1 + (t1 * (x2 - x1) >> 8));
			hitY = (int) (y1 + (t1 * (y2 - y1) >> 8));
		}
		if (0L <= t1 && t1 <= 256L && 0L <= t2 && t2 <= 256L)
			return true;
		return false;
	}

	// Fills choiceX with the rotated, scaled outline of a sprite
	private static void buildShape(int x, int y, int angle, int sprite, boolean local)
	{
		// The sector picks eight angleTable values. Each is scaled by the sprite's percentage, has
		// its offset subtracted and is moved by the pixel position before the whole sum is shifted
		// left 8 bits. A value of 10 at scale 150 with offset 4 and x of 100 pixels gives 111<<8.
		int sector = angleToSector(angle >> 8);
		int scaleX = Engine.getSpriteMetric(sprite, 0);
		int scaleY = Engine.getSpriteMetric(sprite, 1);
		int offsetX = Engine.getSpriteMetric(sprite, 2);
		int offsetY = Engine.getSpriteMetric(sprite, 3);
		int base = sector * 8;
		// With local set, the outline is built around the origin instead of the given position.
		if (local)
		{
			x = 0;
			y = 0;
		}
		for (int i = 0; i < 8; i++)
		{
			if (i % 2 == 0)
				choiceX[i] = angleTable[base + i] * scaleX / 100 - offsetX + (x >> 8) << 8;
			else
				choiceX[i] = angleTable[base + i] * scaleY / 100 - offsetY + (y >> 8) << 8;
		}
	}

	// Computes the two normalised edge axes of a box and its projections on them
	private static final void setupLines(int[] corners, int[] axes, int[] limits)
	{
		// The edges run from corner 0 to corner 1 and from corner 0 to corner 3.
		axes[0] = corners[2] - corners[0];
		axes[1] = corners[3] - corners[1];
		axes[2] = corners[6] - corners[0];
		axes[3] = corners[7] - corners[1];
		for (int i = 0; i < 2; i++)
		{
			int lengthSq;
			if ((lengthSq = axes[i << 1] * axes[i << 1] + axes[(i << 1) + 1] * axes[(i << 1) + 1]) == 0)
				lengthSq = 1;
			// Dividing by the squared length with 16 extra bits means points along an edge project
			// between limits[i] and limits[i]+65536.
			axes[i << 1] = (axes[i << 1] << 16) / lengthSq;
			axes[(i << 1) + 1] = (axes[(i << 1) + 1] << 16) / lengthSq;
			limits[i] = corners[0] * axes[i << 1] + corners[1] * axes[(i << 1) + 1];
		}
	}

	// Checks whether the corners overlap the box described by the axes and limits
	private static final boolean boxesOverlap(int[] axes, int[] limits, int[] corners)
	{
		// Only the two axes of the first box are tested; any gap on either axis means no overlap.
		for (int i = 0; i < 2; i++)
		{
			int projection;
			int min = projection = corners[0] * axes[i << 1] + corners[1] * axes[(i << 1) + 1];
			int max = projection;
			for (int k = 1; k < 4; k++)
			{
				int value;
				if ((value = corners[k << 1] * axes[i << 1] + corners[(k << 1) + 1] * axes[(i << 1) + 1]) < min)
					min = value;
				else if (value > max)
					max = value;
			}
			if (min > 65536 + limits[i] || max < limits[i])
				return false;
		}
		return true;
	}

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
	      int w1 = Engine.getSpriteMetric(size1, 0);
	      int h1 = Engine.getSpriteMetric(size1, 1);
	      int ox1 = Engine.getSpriteMetric(size1, 2);
	      int oy1 = Engine.getSpriteMetric(size1, 3);
	      int w2 = Engine.getSpriteMetric(size2, 0);
	      int h2 = Engine.getSpriteMetric(size2, 1);
	      int ox2 = Engine.getSpriteMetric(size2, 2);
	      int oy2 = Engine.getSpriteMetric(size2, 3);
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
	            if (intersectSegments(bestX, bestY, mx, my,
	                angleTable[idx2] * otherW / 100 - otherOx + (otherX >> 8),
	                angleTable[idx2 + 1] * otherH / 100 - otherOy + (otherY >> 8),
	                angleTable[idx2 + 2 + extra] * otherW / 100 - otherOx + (otherX >> 8),
	                angleTable[idx2 + 3 + extra] * otherH / 100 - otherOy + (otherY >> 8),
	                true)) {
	              int dx2 = hitX - bestX;
	              int dy2 = hitY - bestY;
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
		int width = Engine.getSpriteMetric(size, 0);
		int offsetX = Engine.getSpriteMetric(size, 2);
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
	 * baseSpeedSteps and places it relative to trackLeft and startY. It also clears the shared
	 * wobbleCount whichever slot is reset.
	 */
	private static final void resetSlot(int slot) {
		carRepair[slot] = 0;
		carHits[slot] = 0;
		impulseX[slot] = 0;
		impulseY[slot] = 0;
		speed[slot] = 0;
		hitCooldown[slot] = 0;
		offTrackTime[slot] = 0;
		carSector[slot] = 0;
		carSpeedMax[slot] = baseSpeedSteps;
		carAlive[slot] = true;
		lateral[slot] = 0;
		aiState[slot] = 0;
		stateTime[slot] = 0;
		wobbleCount = 0;
		carX[slot] = trackLeft + 29013;
		carY[slot] = startY + 8533;
		brakeTimer[slot] = 0;
		fill(carTiles[slot], 0);
		bounceHeight[slot] = 0;
		bounceVelocity[slot] = 0;
		bounceStrength[slot] = 0;
		steerOverflow[slot] = 0;
		speedOverflow[slot] = 0;
		slowTimer[slot] = 0;
		carAirborne[slot] = false;

		if (slot == 1) {
			fill(powerUpTimers[1], 0);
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
								Engine.drawSprite(screenX, screenY, GameMenu.labelIds[entityKinds[entity]]);
							}
						}
					} else {
						int spare = 0;
						int slot;

						// Finds which slot owns this entity so its angle can pick the sprite
						// frame.
						for (slot = 0; slot < slotObject.length && slotObject[slot] != entity; ++slot) {
							;
						}

						int frame;

						// When imageB is loaded, the secondary image set and frame table are used;
						// otherwise the primary ones are used.
						if (imageB != null) {
							frame = valueForAngle(GameMenu.secondaryImageIds, lateral[slot + 2] >> 8);
						} else {
							frame = valueForAngle(GameMenu.primaryImageIds, lateral[slot + 2] >> 8);
						}

						if (imageB != null) {
							drawCarSprite(slot + 2, screenX, screenY, imageB, frameImage, frame);
						} else {
							drawCarSprite(slot + 2, screenX, screenY, iconImage, buttonImage, frame);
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
				Engine.drawSprite(x, bottom, 38);
				x += 45;
			}
		}

		drawMarkers(bonus2 + 12, false);
		drawMarkers(bonus2 + 12, true);
		// The right half is always retiled from 10 px left of centre, under the counter.
		x = frameCounter + (clipWidth >> 1) - 10;

		while (x <= frameCounter + clipWidth) {
			Engine.drawSprite(x, bottom, 38);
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
					Engine.drawSprite(tileX, bottom, 38);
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
			Engine.drawSprite(frameCounter + (clipWidth >> 1) + 3, bottom - 14, GameMenu.labelIds[currentAttack]);
		}
	}
	private static final void drawMarkers(int y, boolean primary) {
		// Markers are hidden while collisionIndex is set or while messageShown, warningShown or hintShown
		// is true.
		if (collisionIndex <= -1 && !messageShown && !warningShown && !hintShown) {
			for (int entity = 0; entity < entityCount; ++entity) {
				// Entities qualify by tile kind (0 in the primary pass, 2 in the other) and by
				// lying more than viewTop above baseY.
				if ((primary ? GameMenu.tileKinds[entityKinds[entity]] == 0 : GameMenu.tileKinds[entityKinds[entity]] == 2) && slotY2[entity] < baseY - viewTop) {
					int markerX = (slotX2[entity] - scrollX >> 8) + frameCounter + (clipWidth >> 1);
					int markerY = y;

					if (primary) {
						Engine.drawSprite(markerX, markerY, 74);
					} else {
						Engine.drawSprite(markerX, markerY, 75);

						// Sprite 76 blinks on for the second half of every 200 counts of cursorX.
						if (cursorX % 200 >= 100) {
							Engine.drawSprite(markerX, markerY, 76);
						}
					}
				}
			}
		}
	}
	private static final void drawMeter(int x, int y, int width) {
		// The background bar spans the full width; the fill spans width * energy >> 12, so 4096
		// fills it, and width 60 with energy 2048 gives 30.
		drawBar(x, y, width, width, barWidths, 0, false);
		drawBar(x, y, width, width * energy >> 12, barHeights, 1, false);
		graphics.setClip(frameCounter, bonus2, clipWidth, screenHeight);
	}
	private static final void drawBar(int x, int y, int width, int fillWidth, int[] sprites, int capOffset, boolean animated) {
		// sprites[0] is the left cap, sprites[1] the repeating segment and sprites[2] the end cap;
		// the clip stops anything from showing beyond fillWidth.
		int segmentWidth = Engine.getSpriteMetric(sprites[1], 0);
		int endWidth = Engine.getSpriteMetric(sprites[2], 0);
		int clipLimit = fillWidth;
		Engine.getGraphics().setClip(x, bonus2, clipLimit, screenHeight);
		Engine.drawSprite(x + fillWidth - 2, y, sprites[2]);

		int innerWidth;

		// The segment clip is fillWidth minus the end cap, kept between 0 and fillWidth.
		if ((innerWidth = fillWidth - endWidth) > clipLimit) {
			innerWidth = clipLimit;
		}

		if (innerWidth < 0) {
			innerWidth = 0;
		}

		Engine.getGraphics().setClip(x, bonus2, innerWidth, screenHeight);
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
						Engine.drawSprite(startX + (travelled + cursorX / 40) % (innerWidth + segmentWidth), y, sprites[1]);
					} else {
						Engine.drawSprite(startX + (travelled + cursorX / 20) % (innerWidth + segmentWidth), y, 67);
					}
				} else {
					Engine.drawSprite(segmentX, y, sprites[1]);
				}

				segmentX += segmentWidth;
				travelled += segmentWidth;
			}
		}

		Engine.getGraphics().setClip(x, bonus2, clipLimit, screenHeight);
		Engine.drawSprite(x + capOffset - 1, y, sprites[0]);
	}
	private static final void drawNumber(int x, int y, int[] digits, int value) {
		int digitWidth = Engine.getSpriteMetric(digits[0], 0);
		// Digits are centred on x. With width 8, x 50 and value 37, x becomes 46, the 3 is drawn
		// at 38 and the 7 at 46.
		x -= digitWidth >> 1;

		if (value > 9) {
			int tensX = x - digitWidth;
			Engine.drawSprite(tensX, y, digits[value / 10]);
			Engine.drawSprite(tensX + digitWidth, y, digits[value % 10]);
		} else {
			Engine.drawSprite(x, y, digits[value]);
		}
	}
	private static final void drawIcons(int x, int y, boolean alwaysVisible, boolean shortForm) {
		int spare = 0;
		int digit = 0;
		// The layout is five digits at 11 px plus two 5 px separators, 65 px in total, so the
		// counter ends at the given x.
		x -= 65;
		splitDigits(phaseTimer);

		for (digit = 0; digit < 5; ++digit) {
			// When difficulty is 0, 1 or 3 and phaseTimer is 10000 or less, the digits blink on
			// only for half of every 250 counts of cursorX. A set collisionIndex or alwaysVisible
			// keeps them steady.
			if (difficulty != 3 && difficulty != 0 && difficulty != 1 || phaseTimer > 10000 || collisionIndex > -1 || cursorX % 250 >= 125 || alwaysVisible) {
				Engine.drawSprite(x, y, numberIcons[delays[digit]]);
			}

			x += 11;

			// shortForm stops after the fourth digit, before its separator is drawn.
			if (shortForm && digit > 2) {
				break;
			}

			if (digit == 1 || digit == 3) {
				if (difficulty != 3 && difficulty != 0 && difficulty != 1 || phaseTimer > 10000 || collisionIndex > -1 || cursorX % 250 >= 125 || alwaysVisible) {
					Engine.drawSprite(x, y, 59);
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
