/*
 * Keeps game-wide state as static fields of one class, so every caller reads and writes the same
 * single copy. Most per-slot data sits in parallel arrays of seven, all indexed by the same slot
 * number, next to constant short, byte and int tables and distances derived from the screen
 * height. Field initialisers run top to bottom when the class loads, so several sizes and
 * distances depend on fields declared above them. The one method shown draws a seven-segment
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
    public static int frameCounter = 0;
    public static int bonus2 = 0;
    public static int clipWidth = 176;
    public static int screenHeight = 220;
    /**
     * Evaluated once at class load from the value above: 220 - 28 = 192. A later change to
     * screenHeight does not update baseHeight.
     */
    public static int baseHeight = screenHeight - 28;
    /**
     * Starts at -1, which lies outside any 0-based index range.
     */
    public static int selectedIndex = -1;
    private static boolean finished;
    private static boolean retired;
    private static boolean paused;
    private static int eventSlot;
    public static boolean gameOver;
    private static boolean crashed;
    private static boolean bossSpawned;
    private static boolean active;
    public static int stepCount;
    private static int stateTimer;
    private static int stateCounter;
    public static int scrollX;
    public static int scrollY;
    /**
     * Together with damageScaleDen it forms the fraction 1/2. Any use as an integer ratio must
     * multiply by the numerator before dividing, or the result truncates to 0.
     */
    private static int damageScaleNum = 1;
    private static int damageScaleDen = 2;
    private static int levelTimeout = 400;
    private static int difficulty2 = 1;
    private static int maxGap = 1;
    private static int maxScore = 500;
    /**
     * These three arrays take their length from GameMenu.totalLevels when this class initialises.
     * That value must already be set by then, and the lengths stay fixed even if it changes later.
     */
    public static int[] bestScores = new int[GameMenu.totalLevels];
    public static byte[] stars = new byte[GameMenu.totalLevels];
    public static byte[] bestRank = new byte[GameMenu.totalLevels];
    public static FormLayout gameModel;
    public static final short[] digitIconIds = {105, 106, 107, 109, 108};
    private static int spawnCounter;
    private static boolean spawnPending;
    /**
     * The second dimension of 7 matches the per-slot arrays below, so one slot number can index
     * both.
     */
    private static int[][] laneSlots = new int[2][7];
    public static int difficultyPace = 70;
    private static boolean bonusActive = false;
    private static int bonusDuration = 3000;
    private static int bonusStep = 25;
    private static int bonusTimer;
    private static int bonusX;
    private static int bonusY;
    /**
     * This array and the many length-7 arrays after it are parallel: entry i in each describes the
     * same slot. Changing the slot count means resizing every one of them together.
     */
    private static int[] carX = new int[7];
    private static int[] carY = new int[7];
    private static boolean[] carActive = new boolean[7];
    private static boolean[] carVisible = new boolean[7];
    private static boolean[] isFast = new boolean[7];
    private static boolean[] carDirty = new boolean[7];
    private static int[] carSpeed = new int[7];
    private static int[] spriteSpeed = new int[7];
    private static int[] carDrift = new int[7];
    private static int[] carTurn = new int[7];
    private static int[] carAccel = new int[7];
    private static int[] carLap = new int[7];
    private static int[] spriteHealth = new int[7];
    private static int[] carSector = new int[7];
    private static int[] angles = new int[7];
    private static boolean[] carAlive = new boolean[7];
    private static boolean[] justCollided = new boolean[7];
    private static int[] accelY2 = new int[7];
    private static int[] carSpin = new int[7];
    private static int[] spriteAnimStart = new int[7];
    private static int[] aiState = new int[7];
    private static int[] stateTimerArr = new int[7];
    private static int leaderIndex;
    private static int leaderGap;
    private static int[] carHits = new int[7];
    private static int[] bounceOffset = new int[7];
    private static int[] carPit = new int[7];
    private static int[] enemyFrame = new int[7];
    private static int[] enemySpeed = new int[7];
    private static int[] enemyType = new int[7];
    private static int[] enemyHealth = new int[7];
    private static int[] carRepair = new int[7];
    private static int[][] carTiles = new int[7][5];
    private static int[] brakeTimer = new int[7];
    /**
     * Length is levelTimeout / 100 = 400 / 100 = 4. This works only because levelTimeout is
     * declared and initialised earlier in the text. If these lines were moved above it,
     * levelTimeout would still be 0 and both arrays would have length 0.
     */
    private static int[] columnHeights = new int[levelTimeout / 100];
    private static int[] gridB = new int[levelTimeout / 100];
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static boolean controlsLocked;
    private static boolean canTaunt;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int[] lastDx = new int[7];
    private static int[] lastDy = new int[7];
    private static int[] carOffset = new int[7];
    private static int[] accelX = new int[7];
    public static int difficulty;
    /**
     * Scaled by screenHeight / 309 in int arithmetic, multiplying before dividing so precision is
     * not lost: 45000 * 220 = 9900000, divided by 309 gives 32038, minus 7168 gives 24870.
     * screenHeight must be initialised before this line, which textual order guarantees.
     */
    public static int alertDistance = 45000 * screenHeight / 309 - 7168;
    /**
     * With the values above this is 24870 - 8192 = 16678, so it is always 8192 below
     * alertDistance.
     */
    public static int nearDistance = alertDistance - 8192;
    /**
     * 35000 * 220 / 309 = 24919 with integer division, so it comes out slightly above
     * alertDistance at this screen height.
     */
    public static int farDistance = 35000 * screenHeight / 309;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeAmount;
    private static boolean shaking;
    private static int[] collisionPoints;
    /**
     * Offsets alternate in sign and grow in size: -1, 1, -2, 2 and so on up to ±6. Walking the
     * array in order therefore tries positions ever further from a start point on both sides.
     */
    private static final byte[] pathDeltas = {-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};
    private static int pathIndex;
    private static int[] nextUnitX = new int[5];
    private static int[] eventTimes = new int[5];
    private static int eventIndex;
    private static boolean eventsPending;
    private static boolean[] achievementUnlocked = new boolean[8];
    private static int achievementCount;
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
    private static int slotCount;
    private static int slotStep = 1;
    private static Graphics bufferGraphics;
    private static int[] slotTargetX;
    private static int[] slotTargetY;
    private static int[] slotState;
    private static int[] slotOwner = new int[5];
    private static int[] slotX2 = new int[30];
    private static int[] slotY2 = new int[30];
    private static int[] entityKinds = new int[30];
    private static int entityCount;
    private static int entityCursor;
    private static int entityLimit;
    public static boolean sectionFinished = false;
    private static int sectionIndex;
    private static int sectionTimer;
    /**
     * Seven entries, one per slot of the parallel arrays above.
     */
    private static final int[] damageTable = new int[]{10000, 5000, 5000, 0, 5000, 5000, 5000};
    private static int[] hudValues = new int[2];
    private static int hudTimer;
    private static int hudFlash;
    private static boolean hudVisible;
    public static boolean clipInitialized;
    private static int[] historyBuffer = new int[10];
    private static byte[] inputBuffer = new byte[10];
    private static int historyIndex;
    private static int historyCount;
    private static int inputIndex;
    private static int inputCount;
    private static int inputTimer;
    private static int inputRepeat;
    private static final short[] attackCodes = new short[]{98, 94, 95, 99, 96, 97};
    private static final short[] defendCodes = new short[]{100, 101, 102, 103};
    private static int attackIndex;
    private static int attackTimer;
    private static int defendIndex;
    private static int defendTimer;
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
    private static int angleIndex;
    private static int angleStep;
    private static int[] choiceX = new int[8];
    private static int[] choiceY = new int[8];
    private static int[] choiceWeight = new int[8];
    private static int[] axisX = new int[4];
    private static int[] axisY = new int[4];
    private static int[] choiceUp = new int[2];
    private static int[] choiceDown = new int[2];
    public static Image carImage;
    public static Image altCarImage;
    public static Image trackImage;
    public static Image backgroundImage;
    public static Image buttonImage;
    public static Image cursorImage;
    public static Image frameImage;
    private static final int[] numberIcons = {49, 50, 51, 52, 53, 54, 55, 56, 57, 58};
    private static final int[] stepsB = {39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
    private static int numberOffset = 0;
    private static int stepOffset;
    public static boolean dirty = true;
    private static final int[] barWidths = {64, 63, 65};
    private static boolean commandPending;
    private static short lastCommand;
    private static final int[] barHeights = {71, 66, 72};
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int barTimer;
    /**
     * One entry per possible byte value, 0 to 255. The array starts all zero.
     */
    private static long[] crcTable = new long[256];
    private static boolean crcTableBuilt = false;
    /**
     * Seeded from the clock once, when the class loads, so separate runs start from different
     * values.
     */
    private static long randomSeed = System.currentTimeMillis();
    private static int seedLow;
    private static int seedHigh;
    private static int seedIndex;
    private static int seedStep;
    public static Image helpImage;
    public static Graphics mainGraphics;
    /**
     * Starts null; indexing it before something assigns an array throws NullPointerException.
     */
    public static byte[] cosTable = null;
    private static int[] carSpeedMax = new int[7];
    private static int speedIndex;
    private static int[] delays = new int[5];
    private static final int[] radices = {600000, 60000, 10000, 1000, 100};
    private static int timeValue;
    private static final short[] bonusCodes = {28, 9, 17, 17};
    /**
     * leftArrowCodes and rightArrowCodes differ only at indices 5 and 9. The same holds for
     * edgeTiles against edgeTilesAlt and for borderTiles against borderTilesAlt, so each pair
     * differs at just those two positions.
     */
    private static final short[] leftArrowCodes = {-46, -46, -46, -44, -26, -49, -26, -19, -26, -49, -26, -48, -46, -46, -46};
    private static final short[] rightArrowCodes = {-46, -46, -46, -44, -26, -23, -26, -19, -26, -23, -26, -48, -46, -46, -46};
    /**
     * leftLaneTilesA and downCodes are parallel 15-entry tables, like the code tables around them.
     * An index valid for one is valid for all of them.
     */
    private static final short[] leftLaneTilesA = {28, 29, 24, 36, 34, 37, 34, 32, 34, 37, 34, 35, 26, 28, 29};
    private static final short[] downCodes = {30, 31, 25, 36, 34, 33, 34, 32, 34, 33, 34, 35, 27, 30, 31};
    private static final short[] edgeTiles = {9, 10, 1, 5, 4, 7, 4, 2, 4, 7, 4, 6, 8, 8, 8};
    private static final short[] edgeTilesAlt = {9, 10, 1, 5, 4, 3, 4, 2, 4, 3, 4, 6, 8, 8, 8};
    private static final short[] borderTiles = {21, 22, 20, 16, 15, 19, 15, 13, 15, 19, 15, 18, 21, 22, 20};
    private static final short[] borderTilesAlt = {21, 22, 20, 16, 15, 14, 15, 13, 15, 14, 15, 18, 21, 22, 20};
    private static byte tileFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffset;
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

}
