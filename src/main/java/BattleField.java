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
     */
    public static int baseHeight = screenHeight - 28;
    /**
     * Starts at -1, which lies outside any 0-based index range.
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
     */
    private static int damageScaleNum = 1;
    private static int damageScaleDen = 2;
    private static int trailLength = 400;
    private static int speedNumerator = 1;
    private static int speedDenominator = 1;
    private static int maxSpeed = 500;
    /**
     * These three arrays take their length from GameMenu.totalLevels when this class initialises.
     * That value must already be set by then, and the lengths stay fixed even if it changes later.
     */
    public static int[] bestScores = new int[GameMenu.totalLevels];
    public static byte[] stars = new byte[GameMenu.totalLevels];
    public static byte[] bestRank = new byte[GameMenu.totalLevels];
    public static FormLayout gameModel;
    public static final short[] modeMessages = {105, 106, 107, 109, 108};
    private static int doubleTapTimer;
    private static boolean boostActive;
    /**
     * The second dimension of 7 matches the per-slot arrays below, so one slot number can index
     * both.
     */
    private static int[][] powerUpTimers = new int[2][7];
    public static int difficultyPace = 70;
    private static boolean clampSpeed = false;
    private static int dragDivisor = 3000;
    private static int dragFactor = 25;
    private static int scrollOffset;
    private static int baseY;
    private static int cameraTarget;
    /**
     * This array and the many length-7 arrays after it are parallel: entry i in each describes the
     * same slot. Changing the slot count means resizing every one of them together.
     */
    private static int[] carX = new int[7];
    private static int[] carY = new int[7];
    private static boolean[] carAirborne = new boolean[7];
    private static boolean[] carVisible = new boolean[7];
    private static boolean[] rotateBonus = new boolean[7];
    private static boolean[] carDirty = new boolean[7];
    private static int[] bounceHeight = new int[7];
    private static int[] spriteSpeed = new int[7];
    private static int[] bounceVelocity = new int[7];
    private static int[] slowTimer = new int[7];
    private static int[] bounceStrength = new int[7];
    private static int[] offTrackTime = new int[7];
    private static int[] spinRate = new int[7];
    private static int[] carSector = new int[7];
    private static int[] lateral = new int[7];
    private static boolean[] carAlive = new boolean[7];
    private static boolean[] outOfControl = new boolean[7];
    private static int[] speed = new int[7];
    private static int[] hitCooldown = new int[7];
    private static int[] spriteAnimStart = new int[7];
    private static int[] aiState = new int[7];
    private static int[] stateTime = new int[7];
    private static int bulletCount;
    private static int enemyCount;
    private static int[] carHits = new int[7];
    private static int[] impulseX = new int[7];
    private static int[] impulseY = new int[7];
    private static int[] enemyFrame = new int[7];
    private static int[] enemySpeed = new int[7];
    private static int[] enemyType = new int[7];
    private static int[] enemyHealth = new int[7];
    private static int[] carRepair = new int[7];
    private static int[][] carTiles = new int[7][5];
    private static int[] brakeTimer = new int[7];
    /**
     * Length is trailLength / 100 = 400 / 100 = 4. This works only because trailLength is
     * declared and initialised earlier in the text. If these lines were moved above it,
     * trailLength would still be 0 and both arrays would have length 0.
     */
    private static int[] columnHeights = new int[trailLength / 100];
    private static int[] gridB = new int[trailLength / 100];
    private static int historyTimer;
    private static int energy;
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
    private static int[] lastDx = new int[7];
    private static int[] lastDy = new int[7];
    private static int[] steerOverflow = new int[7];
    private static int[] speedOverflow = new int[7];
    public static int difficulty;
    /**
     * Scaled by screenHeight / 309 in int arithmetic, multiplying before dividing so precision is
     * not lost: 45000 * 220 = 9900000, divided by 309 gives 32038, minus 7168 gives 24870.
     * screenHeight must be initialised before this line, which textual order guarantees.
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
    private static int collisionIndex;
    private static boolean directTarget;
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
    private static int[] slotX = new int[3];
    private static int[] slotY = new int[3];
    private static int activeSide;
    private static int selectedOption = 1;
    private static Graphics graphics;
    private static int[] objectX;
    private static int[] spawnDist;
    private static int[] spawnType;
    private static int[] slotObject = new int[5];
    private static int[] slotX2 = new int[30];
    private static int[] slotY2 = new int[30];
    private static int[] entityKinds = new int[30];
    private static int entityCount;
    private static int bonusHP;
    private static int score2;
    public static boolean spawnsDone = false;
    private static int curRow;
    private static int trackLength;
    /**
     * Seven entries, one per slot of the parallel arrays above.
     */
    private static final int[] damageTable = new int[]{10000, 5000, 5000, 0, 5000, 5000, 5000};
    private static int[] hudValues = new int[2];
    private static int elapsedTicks;
    private static int pendingMoves;
    private static boolean raceActive;
    public static boolean clipInitialized;
    private static int[] soundQueue = new int[10];
    private static byte[] soundPriority = new byte[10];
    private static int queueSize;
    private static int queueTimer;
    private static int ratingSound;
    private static int stageSound;
    private static int currentAttack;
    private static int bestTime;
    private static final short[] ratingSounds = new short[]{98, 94, 95, 99, 96, 97};
    private static final short[] stageSounds = new short[]{100, 101, 102, 103};
    private static int stage;
    private static int rating;
    private static int rageTimer;
    private static int jitterRange;
    /**
     * The reference is not final, unlike the neighbouring tables, so the whole array can be
     * swapped at run time. Its elements are mutable as well.
     */
    private static int[] angleTable = new int[]{
            0, 92, 86, 100, 100, 7, 20, 0, 0, 88, 67, 100, 100, 14, 38, 0, 0, 76, 49, 100, 100, 28, 51, 0, 0, 67, 33, 100, 100, 35, 65, 0, 0, 37, 21, 100, 100, 58, 85,
            0, 0, 0, 100, 0, 100, 100, 0, 100, 0, 63, 21, 0, 100, 42, 85, 100, 0, 33, 33, 0, 110, 75, 75, 110, 0, 24, 49, 0, 110, 82, 61, 110, 0, 12, 67, 0, 110, 96, 48, 110, 0, 8, 86, 0, 110, 103, 30, 110,
            0, 0, 100, 0, 100, 100, 0, 100, 14, 0, 100, 10, 76, 110, 0, 102, 35, 0, 100, 17, 58, 110, 0, 96, 59, 0, 100, 24, 41, 110, 0, 81, 74, 0, 105, 30, 30, 110, 0, 71, 90, 0, 100, 63, 20, 100, 0, 40,
            0, 0, 100, 0, 100, 100, 0, 100, 80, 100, 100, 37, 20, 0, 0, 60, 69, 100, 100, 70, 35, 0, 0, 39, 59, 100, 100, 76, 51, 0, 0, 29, 35, 100, 100, 83, 68, 0, 0, 14, 14, 100, 100, 90, 86, 0, 0, 8
    };
    private static int hitX;
    private static int hitY;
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
    private static int activeSlotCount;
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
     */
    private static byte overlayState;
    private static int hudX;
    private static int hudY;
    private static int hudZ;
    /**
     * 54 entries that read naturally as consecutive triples. Some triples rise, such as 8000,
     * 14000, 20000, and others fall, such as 150000, 120000, 90000, so code comparing against a
     * triple cannot assume one direction.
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
     * the shared 64×16 map in GameMenu.spriteOffsets. drawAroundCenter and redrawMovedRegion paint map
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

            // Hands the buffer's Graphics to AudioManager for the drawTile calls below, and clears
            // it again at the end.
            AudioManager.setGraphics(mainGraphics);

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

                    AudioManager.drawTile(tileX, rowY, tileId);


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
                        AudioManager.drawTile(tileX - bufferWidth, rowY, tileId);
                        wraps++;
                    }


                    // The same wrap copy is made for the bottom edge, one buffer height up.
                    if (drawY + clipH >= bufferHeight) {
                        if (drawY < bufferHeight) {
                            mainGraphics.setClip(drawX, 0, clipW, drawY + clipH - bufferHeight);
                        } else {
                            mainGraphics.setClip(drawX, drawY - bufferHeight, clipW, clipH);
                        }
                        AudioManager.drawTile(tileX, rowY - bufferHeight, tileId);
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


                        AudioManager.drawTile(tileX - bufferWidth, rowY - bufferHeight, tileId);
                    }
                }


            }

            AudioManager.setGraphics(null);
        }

        /**
         * Repaints the view-sized area centred on the point; the inclusive bounds give exactly
         * 2·halfWidth by 2·halfHeight pixels.
         */
        public static final void drawAroundCenter(int centerX, int centerY) {
            int left = centerX - halfWidth;
            int right = centerX + halfWidth - 1;
            drawTiles(left, centerY - halfHeight, right, centerY + halfHeight - 1, GameMenu.spriteOffsets);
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
            if (newX != oldX) drawTiles(xStart, yStart, xEnd, yEnd, GameMenu.spriteOffsets);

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
            if (newY != oldY) drawTiles(colLeft, yStart, colRight, yEnd, GameMenu.spriteOffsets);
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
            int frameW = AudioManager.getSpriteValue(sprite, 0);
            int frameH = AudioManager.getSpriteValue(sprite, 1);
            int anchorX = AudioManager.getSpriteValue(sprite, 2);
            int anchorY = AudioManager.getSpriteValue(sprite, 3);
            int srcX = AudioManager.getSpriteValue(sprite, 4);
            int srcY = AudioManager.getSpriteValue(sprite, 5);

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
                    GameMenu.spriteOffsets[(row * 16 + col) % 1024] = tiles[col];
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
            gameModel.setProperty(10, clipWidth);
            gameModel.setProperty(3, 32);
            gameModel.setProperty(4, 64);
            gameModel.setProperty(2, 0);
            gameModel.setProperty(12, 38);
            gameModel.setProperty(0, 3);
            LayoutItem item;
            String text;

            // Message 116 is filled with text 45 or 46, depending on GameMenu.currentGroup.
            if (x == 116) {
                if (GameMenu.currentGroup == 0) {
                    text = AudioManager.formatText(116, new String[]{AudioManager.getText(45)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else {

                    text = AudioManager.formatText(116, new String[]{AudioManager.getText(46)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                }
            } else {
                // A negative y means text x is used as is. Otherwise x is a format filled with
                // text y, and also text z when z is 0 or more.
                if (y < 0) {
                    text = AudioManager.getText(x);
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else if (z >= 0) {
                    text = AudioManager.formatText(x, new String[]{AudioManager.getText(y), AudioManager.getText(z)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                } else {
                    text = AudioManager.formatText(x, new String[]{AudioManager.getText(y)});
                    item = new LayoutItem(text, -1, gameModel, -1);
                }
            }

            item.setAttribute(9, 37);
            item.setAttribute(0, 3);
            item.setText(text, -1);
            gameModel.addItem(item);

            // Marks the panel as open for resumePending.
            overlayState = 1;
        }

}
