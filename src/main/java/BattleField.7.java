/**
 * Holds all per-race state as static fields and drives one race from loading to records. loadLevel
 * unpacks the chosen level's objects from a packed resource and sets trackLength, and startRace
 * then reads trackLength, resets every counter, builds the tile map and places car 0. So loadLevel
 * must run first for the current currentLevel. During play, addScore, respawnCar and resetCar
 * change the shared score, power and car arrays and push sounds onto a small priority queue that
 * tickQueue drains. At the end, updateRecords writes best results and unlocks, and showResult
 * picks the next message or screen from the flags it set.
 */
public final class BattleField
{
	public static int status = 0;

	public static int statusTime = 0;

	public static int SCREEN_H = 220;

	/**
	 * Computed once when the class is initialised, so a later change to SCREEN_H does not update
	 * it.
	 */
	public static int viewHeight = SCREEN_H - 28;

	public static int currentLevel = -1;

	private static boolean slowMotion;

	private static boolean paused;

	private static boolean unlockEarned;

	private static int unlockCount;

	public static boolean worldUnlocked;

	private static boolean showWorldUnlock;

	private static boolean showWorldComplete;

	private static boolean levelFailed;

	public static int pickupScore;

	private static int timeLimit;

	private static int trackColumns;

	private static int baseSpeed = 1;

	private static int acceleration = 2;

	private static int trailLength = 400;

	private static int turnRate = 1;

	private static int gripRate = 1;

	private static int targetScore = 500;

	/**
	 * These three arrays have one entry per level and are indexed by currentLevel in
	 * updateRecords.
	 */
	public static int[] bestScores = new int[GameMenu.levelCount];

	public static byte[] earnedTokens = new byte[GameMenu.levelCount];

	public static byte[] bestRatings = new byte[GameMenu.levelCount];

	public static FormLayout gameModel;

	// Intro message per game mode
	public static final short[] modeMessages =
	{
		105, 106, 107, 109, 108
	};

	private static int comboTimer;

	private static boolean comboActive;

	/**
	 * Row 0 belongs to car 0 and row 1 to car 1, and each row is zeroed when that car respawns.
	 */
	private static int[][] playerSlots = new int[2][7];

	public static int maxSpeed = 70;

	private static boolean raceStarted = false;

	private static int scrollOffset;

	private static int spawnY;

	private static int cameraX;

	// Car state arrays
	private static int[] carX = new int[7];
	/**
	 * The per-car arrays are indexed by car number; startRace sets only index 0 directly, and
	 * respawnCar or resetCar reinitialise a single index.
	 */
	private static int[] carY = new int[7];
	private static boolean[] carAirborne = new boolean[7];
	private static boolean[] carBoosting = new boolean[7];
	private static boolean[] carRespawned = new boolean[7];
	private static int[] carVelX = new int[7];
	private static int[] carVelY = new int[7];
	private static int[] carSpin = new int[7];
	private static int[] carAccel = new int[7];
	private static int[] carDriftX = new int[7];
	private static int[] carDriftY = new int[7];
	private static int[] carTurn = new int[7];
	private static boolean[] carActive = new boolean[7];
	private static int[] carJump = new int[7];
	private static int[] carJumpTimer = new int[7];
	private static int[] carState = new int[7];
	private static int[] carStateTimer = new int[7];
	private static int[] carSlideX = new int[7];
	private static int[] carSlideY = new int[7];
	private static int[] carSlideTimer = new int[7];
	private static int[] carHeight = new int[7];
	private static int[][] carItems = new int[7][5];
	private static int[] carLap = new int[7];
	/**
	 * Sized from the initial trailLength of 400 when the class loads, giving 4 entries; startRace
	 * later reloads trailLength but never resizes these arrays.
	 */
	private static int[] trailX = new int[trailLength / 100];
	private static int[] trailY = new int[trailLength / 100];
	private static int boostTimer;
	private static int powerThreshold;
	/**
	 * Capped at 4096: addScore sets it to 4096 and respawnCar doubles it up to that cap, but only
	 * while it is at or above powerThreshold.
	 */
	private static int powerLevel;
	private static int crashTimer;
	private static boolean finishReached;
	private static int lapCounter;
	private static int rivalTimer;
	private static int[] carOffsetX = new int[7];
	private static int[] carOffsetY = new int[7];

	public static int gameMode;

	/**
	 * A respawned car's y is spawnY plus one and a half times this value.
	 */
	public static int respawnOffset;

	private static int totalScore;

	private static int bonusPoints;

	private static int basePoints;

	/**
	 * While this is not -1, addScore ignores all points.
	 */
	private static int messageState;

	/**
	 * Four x,y pairs relative to the view, computed in startRace.
	 */
	private static int[] cameraBounds;

	private static int respawnCounter;

	private static boolean[] collected;

	private static int pickupCount;

	// Track objects
	private static int[] objectX;

	private static int[] objectY;

	private static int[] objectType;

	private static int[] objectState;

	private static int scrollY;

	private static int scrollLimit;

	private static int rowCount;

	public static boolean finished;

	private static int rowIndex;

	/**
	 * Row count times 20, shifted left 8 bits, the same fixed-point form used for all positions.
	 */
	private static int trackLength;

	private static int[] knockouts;

	private static int collectedPoints;

	private static int countdownTimer;

	private static boolean trackEnded;

	public static boolean gameOver;

	// Sound queue
	private static int[] soundQueue;

	private static byte[] soundPriority;

	private static int queueSize;

	/**
	 * Time left for the head entry, reduced by frameTime in tickQueue: 1200, or 2400 when the head
	 * is sound 104.
	 */
	private static int queueTimer;

	private static int ratingSound;

	private static int stageSound;

	private static int lastItem;

	private static int ratingTimer;

	/**
	 * addScore indexes this with tierId-1 for a rise in tier and tierId+3 for a fall.
	 */
	private static final short[] ratingSounds;

	private static final short[] stageSounds;

	private static int stage;

	private static int rating;

	private static int bonusCount;

	/**
	 * Eight values per angle sector, alternating x and y for four corners, which buildShape scales
	 * by sprite info.
	 */
	private static int[] shapeData;

	/**
	 * Written by intersectSegments only when its storeHit argument is true.
	 */
	private static int hitX;

	private static int hitY;

	private static int[] shapeCorners;

	private static int targetObject;

	public static boolean powerReady;

	private static int startRow;

	private static int trackLeft;

	private static int trackRight;

	private static int startY;

	private static int trackWidth;

	private static int trackCentre;

	private static int selectedObject;

	private static int[] carEnergy;

	private static int maxEnergy;

	private static int terrainType;

	/**
	 * One fill tile per terrainType, written over the whole tile map by startRace before the top
	 * and bottom rows are placed.
	 */
	private static final short[] themeFillTiles;

	private static final short[] theme3Top;

	private static final short[] theme3Bottom;

	private static final short[] theme0Top;

	private static final short[] theme0Bottom;

	private static final short[] theme1Top;

	private static final short[] theme1Bottom;

	private static final short[] theme2Top;

	private static final short[] theme2Bottom;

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
	 * currentLevel blocks by adding each size and then reading the next header: for level 2 it
	 * skips blocks 0 and 1.
	 */
	public static final void loadLevel()
	{
		finished = false;
		byte[] data = (byte[]) GameCanvas.loadResource(0);

		// Level blocks are stored one after another, each prefixed by its size
		int off = 0;
		off++;
		int high = (data[0] & 0xff) << 8;
		off++;
		short blockSize = (short) (high + (data[1] & 0xff));
		for (int l = 0; l < currentLevel; l++)
		{
			off += blockSize;
			blockSize = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		}
		// The block's first two bytes give the row count. For 100 rows, trackLength is 100*20<<8 =
		// 512000, scrollLimit is 512000-56320 = 455680, and rowCount is (455680/20>>8)+1 = 90.
		trackLength = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff)) * 20 << 8;
		scrollLimit = trackLength - (SCREEN_H << 8);
		rowCount = (scrollLimit / 20 >> 8) + 1;
		rowIndex = 0;
		scrollY = 0;
		// Next comes the object count and one skipped byte, then four bytes per object: column,
		// big-endian row and type.
		short objectCount = (short) (((data[off++] & 0xff) << 8) + (data[off++] & 0xff));
		off++;
		int reserved = 0;
		objectX = new int[objectCount];
		objectY = new int[objectCount];
		objectType = new int[objectCount];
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
				objectType[l1] = b2;
				objectX[l1] = originX + (b1 * 20 << 8);
				objectY[l1] = s1 * 20 << 8;
				l1++;
			}
		}
	}

	public static final void startRace()
	{
		GameCanvas.prepare(2);
		ratingTimer = 0;
		gameOver = false;
		// levelParams holds six values per level, read in this order.
		baseSpeed = GameMenu.levelParams[currentLevel * 6];
		acceleration = GameMenu.levelParams[currentLevel * 6 + 1];
		trailLength = GameMenu.levelParams[currentLevel * 6 + 2];
		turnRate = GameMenu.levelParams[currentLevel * 6 + 3];
		gripRate = GameMenu.levelParams[currentLevel * 6 + 4];
		targetScore = GameMenu.levelParams[currentLevel * 6 + 5];
		finished = false;
		// Recomputed from the trackLength left by loadLevel, matching its formulas.
		scrollLimit = trackLength - (SCREEN_H << 8);
		rowCount = (scrollLimit / 20 >> 8) + 1;
		rowIndex = 0;
		scrollY = 0;
		trackEnded = false;
		GameMenu.initSineTable();
		collectedPoints = 0;
		respawnCounter = 0;
		if (GameMenu.selectedWorld == 0)
			maxSpeed = 70;
		else if (GameMenu.selectedWorld == 1)
			maxSpeed = 80;
		else
			maxSpeed = 90;
		showMessage(modeMessages[gameMode], -1, -1);
		stage = 0;
		rating = 0;
		// Mode 4 starts at the top rating, and addScore never changes the rating in that mode.
		if (gameMode == 4)
			rating = 3;
		for (int i = 0; i < carRespawned.length; i++)
			carRespawned[i] = false;
		levelFailed = false;
		unlockEarned = false;
		showWorldUnlock = false;
		showWorldComplete = false;
		worldUnlocked = false;
		powerReady = true;
		paused = false;
		crashTimer = 0;
		maxEnergy = 126;
		finishReached = false;
		targetObject = -1;
		lastItem = -1;
		// Resetting the head priority to -1 lets the first queued sound of any priority from 0
		// upward through queueSound's check.
		for (int i = 0; i < soundQueue.length; i++)
		{
			soundQueue[i] = -1;
			soundPriority[i] = -1;
		}
		for (int i = 0; i < collected.length; i++)
			collected[i] = false;
		queueSize = 0;
		queueTimer = 0;
		ratingSound = -1;
		stageSound = -1;
		for (int i = 0; i < objectState.length; i++)
			objectState[i] = -1;
		lapCounter = 0;
		raceStarted = false;
		pickupCount = 0;
		comboActive = false;
		comboTimer = 0;
		slowMotion = false;
		boostTimer = 0;
		pickupScore = 0;
		// Only modes 0, 1 and 3 get a 60000 time limit.
		if (gameMode != 0 && gameMode != 1 && gameMode != 3)
			timeLimit = 0;
		else
			timeLimit = 60000;
		fill(knockouts, 0);
		messageState = -1;
		countdownTimer = 2999;
		bonusCount = 0;
		// Levels 0 to 7 use terrain 0, levels 8 to 12 use terrain 1, and the rest use terrain 2.
		if (currentLevel < 8)
			terrainType = 0;
		else if (currentLevel < 13)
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

		selectedObject = -1;
		startRow = 16384;
		trackLeft = 20986880;
		// Nine columns of 20 make trackWidth 46080, so cameraBounds x runs ±(23040-4608) = ±18432,
		// the top y is -28160+8192 = -19968 and the bottom y is 28160-16384 = 11776.
		startY = startRow * 20 << 8;
		trackRight = trackLeft + (trackColumns * 20 << 8);
		trackWidth = trackRight - trackLeft;
		trackCentre = trackLeft + (trackWidth >> 1);
		cameraBounds = new int[]
		{
			-(trackWidth >> 1) + 4608,
			-(SCREEN_H << 7) + 8192,
			(trackWidth >> 1) - 4608,
			-(SCREEN_H << 7) + 8192,
			-(trackWidth >> 1) + 4608,
			(SCREEN_H << 7) - 16384,
			(trackWidth >> 1) - 4608,
			(SCREEN_H << 7) - 16384
		};
		carOffsetX[0] = 0;
		carOffsetY[0] = 0;
		scrollOffset = 0;
		powerThreshold = 0;
		powerLevel = 0;
		carX[0] = trackLeft + 17066;
		carY[0] = startY + 8533;
		spawnY = startY;
		carDriftX[0] = 0;
		carDriftY[0] = 0;
		carActive[0] = true;
		carJump[0] = 0;
		carHeight[0] = 0;
		carTurn[0] = 0;
		carState[0] = 0;
		carStateTimer[0] = 0;
		carLap[0] = 0;
		carJumpTimer[0] = 0;
		carVelX[0] = 0;
		carVelY[0] = 0;
		carAccel[0] = 0;
		carSpin[0] = 0;
		carSlideX[0] = 0;
		carSlideY[0] = 0;
		carSlideTimer[0] = 0;
		// Modes 1 and 2 double energy to 252.
		if (gameMode == 1 || gameMode == 2)
			maxEnergy <<= 1;
		carEnergy[0] = maxEnergy;
		carAirborne[0] = false;
		// Every trail point starts at car 0's position, so no trail is drawn behind it at the
		// start.
		fill(trailX, carX[0]);
		fill(trailY, carY[0]);
		fill(carItems[0], 0);
		fill(playerSlots[0], 0);
		totalScore = 0;
		bonusPoints = 0;
		basePoints = 0;
		// Car 1 must be set up before cameraX averages both cars' x, and before syncScroll.
		resetSlot(1);
		cameraX = (carX[0] + carX[1]) / 2;
		syncScroll();
	}

	/**
	 * Vertical deltas go to bonusPoints and the rest to basePoints; line selects a sound and can
	 * refill power. totalScore is rebuilt from both at the end.
	 */
	private static void addScore(int delta, int line, boolean vertical)
	{
		if (messageState != -1)
			return;
		if ((line == 13 || line == 10 || line == 17 || line == 12
				|| line == 16 || line == 11 || line == 14 || line == 15)
				&& powerLevel >= powerThreshold)
			powerLevel = 4096;
		if (line != -1 && line >= 6)
			queueSound(GameMenu.tileIcons[line], 3);
		if (vertical)
		{
			// Mode 2 counts a quarter, so 1000 adds 250; mode 4 adds nothing to bonusPoints.
			if (gameMode == 2)
				bonusPoints += delta >> 2;
			else if (gameMode != 4)
				bonusPoints += delta;
			// Penalties lower collectedPoints only in mode 0, and it never drops below zero.
			if (delta > 0 || gameMode == 0)
			{
				collectedPoints += delta;
				if (collectedPoints < 0)
					collectedPoints = 0;
			}
			byte tierId;
			// Moving from tier 1 to tier 2 plays ratingSounds[1]; falling from 2 to 1 plays
			// ratingSounds[4].
			if ((tierId = getTierIndex()) != rating && gameMode != 4)
			{
				// Different sound for level up and level down
				if (tierId > rating)
					ratingSound = ratingSounds[tierId - 1];
				else
					ratingSound = ratingSounds[tierId + 3];
				rating = tierId;
				queueSound(ratingSound, 5);
				ratingTimer = 1200;
			}
		}
		else
		{
			if (delta > 0)
			{
				// Only gains are scaled: 500 becomes 600 in world 1 and 700 in world 2.
				if (GameMenu.selectedWorld == 1) // 20%
					delta = delta * 120 / 100;
				if (GameMenu.selectedWorld == 2) // 40%
					delta = delta * 140 / 100;
			}
			basePoints += delta;
			int id;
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
	 * In modes other than 3 and 4, car 1 respawning counts knockouts[0] and gives +2000 in mode 1,
	 * while car 0 counts knockouts[1] and costs 1000.
	 */
	private static final void respawnCar(int car, boolean crashed)
	{
		if (gameMode != 3 && gameMode != 4)
		{
			if (car == 1)
			{
				knockouts[0]++;
				if (gameMode == 1)
					addScore(2000, -1, true);
			}
			else
			{
				knockouts[1]++;
				if (gameMode == 1)
					addScore(-1000, -1, true);
			}
		}
		// Doubling is capped at full: a powerLevel of 3000 becomes 4096.
		if (car == 1 && powerLevel >= powerThreshold)
		{
			powerLevel *= 2;
			if (powerLevel > 4096)
				powerLevel = 4096;
		}
		carState[car] = 2;
		carStateTimer[car] = 0;
		carHeight[car] = 0;
		carJump[car] = 0;
		carJumpTimer[car] = 0;
		carSpin[car] = 0;
		carAirborne[car] = false;
		carOffsetX[car] = 0;
		carOffsetY[car] = 0;
		carEnergy[car] = maxEnergy;
		carSlideX[car] = 0;
		carSlideY[car] = 0;
		carSlideTimer[car] = 0;
		carTurn[car] = 0;
		carActive[car] = true;
		carDriftX[car] = 0;
		carDriftY[car] = 0;
		carVelX[car] = 0;
		carVelY[car] = 0;
		carAccel[car] = 0;
		carRespawned[car] = true;
		carY[car] = spawnY + respawnOffset * 3 / 2;
		fill(carItems[car], 0);
		// Car 1 stops here; only car 0 resets the trail, power readiness, slot row 0 and
		// respawnCounter.
		if (car == 1)
		{
			rivalTimer = 0;
			fill(playerSlots[1], 0);
			return;
		}
		fill(trailX, carX[0]);
		fill(trailY, carY[0]);
		if (powerLevel == 0)
		{
			powerThreshold = 0;
			powerReady = true;
		}
		fill(playerSlots[0], 0);
		respawnCounter = 0;
	}

	/**
	 * Does the same reset as respawnCar but leaves energy, knockouts, score, power and slots
	 * untouched.
	 */
	private static final void resetCar(int car)
	{
		carState[car] = 2;
		carStateTimer[car] = 0;
		carHeight[car] = 0;
		carJump[car] = 0;
		carJumpTimer[car] = 0;
		carSpin[car] = 0;
		carAirborne[car] = false;
		carOffsetX[car] = 0;
		carOffsetY[car] = 0;
		carSlideX[car] = 0;
		carSlideY[car] = 0;
		carSlideTimer[car] = 0;
		carTurn[car] = 0;
		carActive[car] = true;
		carDriftX[car] = 0;
		carDriftY[car] = 0;
		carVelX[car] = 0;
		carVelY[car] = 0;
		carAccel[car] = 0;
		carRespawned[car] = true;
		carY[car] = spawnY + respawnOffset * 3 / 2;
		fill(carItems[car], 0);
		if (car == 1)
		{
			rivalTimer = 0;
			return;
		}
		fill(trailX, carX[0]);
		fill(trailY, carY[0]);
	}

	// Picks a random free x position away from the car, or the track centre
	private static final int findFreeX(int car)
	{
		int x = trackCentre;
		for (int attempt = 0; attempt < 20; attempt++)
		{
			int candidate;
			if (Math.abs((candidate = Math.abs(nextRandom() % (trackRight - trackLeft - 9216)) + 4608 + trackLeft) - carX[car]) > 9216
					&& findCollision(candidate, carY[car], 32, -1, 0, false) == -1)
			{
				x = candidate;
				break;
			}
		}
		return x;
	}

	private static void updateRecords()
	{
		byte b2 = bestRatings[currentLevel];
		byte b1;
		// b2 keeps the previous best rating, which is used later to detect a first-time world
		// completion.
		if ((b1 = getTierIndex()) > b2)
			bestRatings[currentLevel] = b1;
		if (totalScore > bestScores[currentLevel] && b1 > 0)
			bestScores[currentLevel] = totalScore;
		// b3 totals tokens from all levels before this result is added.
		int b3 = 0;
		int reserved = 0;
		for (int l = 0; l < GameMenu.levelCount; l++)
			b3 += earnedTokens[l];
		// Tokens start at the stage index: tier 0 gives none and marks failure, tier 1 removes one
		// and tier 3 adds one, so stage 2 at tier 3 gives 3.
		byte b4 = (byte) getStageIndex();
		if (b1 == 0)
		{
			b4 = 0;
			levelFailed = true;
		}
		else if (b1 == 1 && b4 > 0)
			b4--;
		else if (b1 == 3)
			b4++;
		// Tokens only ever rise. unlockCount counts thresholds met after the gain and n1 those met
		// before, so they differ exactly when a threshold is crossed; showResult then uses
		// unlockCount to index unlockRewards.
		if (earnedTokens[currentLevel] < b4)
		{
			int n3 = b4 - earnedTokens[currentLevel];
			earnedTokens[currentLevel] = b4;
			int n1 = 0;
			unlockCount = 0;
			for (int a3 = 0; a3 < GameMenu.unlockThresholds.length; a3++)
			{
				if (GameMenu.unlockThresholds[a3] <= b3)
					n1++;
				if (GameMenu.unlockThresholds[a3] <= b3 + n3)
					unlockCount++;
			}
			if (unlockCount != n1)
				unlockEarned = true;
		}
		if (b1 == 0)
			return;
		// Level index within the current world
		int a3 = currentLevel;
		for (int a4 = 0; a4 < GameMenu.currentWorld; a4++)
			a3 -= GameMenu.levelsPerWorld[a4];
		if (currentLevel < 3)
		{
			if (GameMenu.currentWorld == 0 && !GameMenu.levelUnlocked[GameMenu.currentWorld][3])
			{
				// Level 3 of world 0 opens only once levels 0 to 2 all have a rating of at least
				// 1.
				int allRated = 0;
				for (int a4 = 0; a4 < 3; a4++)
				{
					if (bestRatings[a4] < 1)
					{
						allRated = 0;
						break;
					}
					allRated = 1;
				}
				if (allRated != 0)
					GameMenu.levelUnlocked[GameMenu.currentWorld][3] = true;
			}
		}
		else if (a3 + 1 == GameMenu.levelsPerWorld[GameMenu.currentWorld] - 1 && GameMenu.currentWorld + 1 < 3
				&& !GameMenu.levelUnlocked[GameMenu.currentWorld + 1][0])
		{
			GameMenu.levelUnlocked[GameMenu.currentWorld][a3 + 1] = true;
			GameMenu.levelUnlocked[GameMenu.currentWorld + 1][0] = true;
			GameMenu.selectedWorld = (byte) (GameMenu.currentWorld + 1 < 3 ? GameMenu.currentWorld + 1 : GameMenu.currentWorld);
			GameMenu.updateWorld();
			worldUnlocked = true;
			showWorldUnlock = true;
			levelFailed = false;
		}
		else if (a3 + 1 < GameMenu.levelsPerWorld[GameMenu.currentWorld]
				&& !GameMenu.levelUnlocked[GameMenu.currentWorld][a3 + 1])
			GameMenu.levelUnlocked[GameMenu.currentWorld][a3 + 1] = true;
		else if (a3 + 1 == GameMenu.levelsPerWorld[GameMenu.currentWorld] && b2 == 0
				&& b1 > 0)
		{
			levelFailed = false;
			showWorldComplete = true;
		}
		// Reached only for a nonzero tier, because tier 0 returned earlier.
		GameCanvas.profile.save();
	}

	/**
	 * Shows one result per call in a fixed order: unlock reward, world unlock, world complete,
	 * then the failure screen, then screens 26, 25 or 5.
	 */
	private static void showResult()
	{
		if (unlockEarned)
		{
			messageState = -1;
			showMessage(115, GameMenu.unlockRewards[unlockCount], -1);
			return;
		}
		if (showWorldUnlock)
		{
			messageState = -1;
			showMessage(116, -1, -1);
			return;
		}
		if (showWorldComplete)
		{
			messageState = -1;
			showMessage(117, GameMenu.worldRewards[GameMenu.currentWorld], -1);
			return;
		}
		if (levelFailed)
		{
			GameCanvas.setScreen(36);
			return;
		}
		GameCanvas.profile.inGame = false;
		if (worldUnlocked)
		{
			GameCanvas.setScreen(26);
			return;
		}
		if (GameMenu.extraMode)
		{
			GameCanvas.setScreen(25);
			return;
		}
		GameCanvas.setScreen(5);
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

	// Fills shapeCorners with the rotated, scaled outline of a sprite
	private static void buildShape(int x, int y, int angle, int sprite, boolean local)
	{
		// The sector picks eight shapeData values. Each is scaled by the sprite's percentage, has
		// its offset subtracted and is moved by the pixel position before the whole sum is shifted
		// left 8 bits. A value of 10 at scale 150 with offset 4 and x of 100 pixels gives 111<<8.
		int sector = angleToSector(angle >> 8);
		int scaleX = GameCanvas.getSpriteInfo(sprite, 0);
		int scaleY = GameCanvas.getSpriteInfo(sprite, 1);
		int offsetX = GameCanvas.getSpriteInfo(sprite, 2);
		int offsetY = GameCanvas.getSpriteInfo(sprite, 3);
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
				shapeCorners[i] = shapeData[base + i] * scaleX / 100 - offsetX + (x >> 8) << 8;
			else
				shapeCorners[i] = shapeData[base + i] * scaleY / 100 - offsetY + (y >> 8) << 8;
		}
	}

	// Computes the two normalised edge axes of a box and its projections on them
	private static final void prepareAxes(int[] corners, int[] axes, int[] limits)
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
	private static final boolean overlapsOnAxes(int[] axes, int[] limits, int[] corners)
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
}
