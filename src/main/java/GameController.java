/*
 * Runs the game's front end: it picks a locale, plays the splash pages, builds every menu screen,
 * routes keys and paint callbacks, runs multi-step loading tasks and saves progress. Long jobs are
 * written as phases in handleMenuAction, and each phase does one piece of unloading, loading or
 * screen building. Action ids given to menu buttons and items are the same numbers that
 * dispatchAction and handleMenuAction switch on, and those methods either rebuild the one shared
 * MenuScreen through buildScreen or schedule a task. The state field selects the mode (2 splash, 3
 * menus, 4 level running), and inputMode selects which carousel handleNavigation and
 * handleMenuPaint animate. Progress lives in static arrays shared with GameData and is stored in
 * the record store by saveProgress and loadProgress.
 */
import com.cyreria.core.CoreMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController {
	/**
	 * Screen that gets keys, updates and paint in handleKey, updateFrame and handleEvent; null
	 * means no menu is up, so in state 4 keys go to the level.
	 */
	private MenuScreen currentMenu = null;

	/**
	 * Row preselected on the first-run language picker (screen 14); handleMenuAction decodes it
	 * from the negative result of selectLocale.
	 */
	private static int selectedLocale = -1;
	private MenuScreen menu = new MenuScreen();
	/**
	 * Remaining showings of screen 45 at start-up; saved as the last byte of the save record and
	 * decremented in advanceSplash, 3 when no save exists.
	 */
	private static byte livesLeft;
	/**
	 * Set when livesLeft is positive after loading; advanceSplash uses it up once per launch.
	 */
	private static boolean hasExtraLife;
	/**
	 * While true, updateFrame counts countdownMillis down and dispatches action 17 at zero;
	 * building screen 17 or 18 clears it.
	 */
	private static boolean countdownActive;
	/**
	 * Milliseconds left on the start-up countdown, reduced by GameCanvas.frameTime each frame; it
	 * is only set here.
	 */
	private static int countdownMillis = 6000;
	/**
	 * 1 before the splash, 2 while splash pages run, 3 in the menus, 4 while a level runs.
	 */
	private int state = 1;
	/**
	 * Clock of the previous background paint cut to int; only differences are taken, and those
	 * stay right across the int wrap.
	 */
	private int lastTickTime;
	/**
	 * Horizontal pixel offset of the stage or difficulty preview during a slide.
	 */
	private int scrollX;
	/**
	 * Fixed-point scroll phase with 14 fractional bits, shared by the highlight bar and the
	 * preview band in handleMenuPaint.
	 */
	private int scrollPos;
	/**
	 * Milliseconds between the last two background paints; every animation step is scaled by it.
	 */
	private int frameDelta;
	/**
	 * Milliseconds into the current slide half; -1 means no slide is running.
	 */
	private int animTimer;
	/**
	 * True during the first half of a slide, when the old preview leaves; false during the second,
	 * when the new one enters.
	 */
	private boolean animating;
	/**
	 * Slide direction: true when moving to a later stage or difficulty.
	 */
	private boolean animForward;
	/**
	 * Row whose side markers are drawn; it lags behind the menu's real selection until the old
	 * markers have slid out.
	 */
	public MenuItem selectedItem = null;
	/**
	 * How far the side markers sit outside the row edges, in pixels.
	 */
	public int menuScrollOffset = 0;
	/**
	 * Set for one paint after the old markers have left, so the next paint restarts them fully out
	 * for the new row.
	 */
	public boolean dragFinished = false;
	/**
	 * Current y of the highlight bar, eased toward the selected row.
	 */
	private int scrollY = 0;

	/**
	 * Items placed before the world rows on screen 27 (star total and rank); subtracted to turn a
	 * selected index into a world number.
	 */
	private static final int itemIndexOffset = 2;
	private int splashFrame = 0;
	private int splashPage;
	private long splashStartTime;
	/**
	 * Loaded one per phase by task 1 and shown one page each by advanceSplash; the four splash
	 * arrays are indexed together by splashPage.
	 */
	private static final int[] splashResourceIds = {11, 10};
	private static final int[] splashImageIds = {23, 0};
	private static final int[] splashDurations = {3000, 3000};
	private static final int[] splashBackgroundColors = {0, 0};
	private static final short[] unusedFrameOffsets = {-62, -63, -61};
	/**
	 * Chooses where the main menu's progress entry leads: 1 opens screen 34, other values screen
	 * 39; reset to 0 with the progress.
	 */
	public static byte progressFlag;
	/**
	 * 0 plain menus, 1 difficulty carousel, 2 stage carousel; picks the key handling in
	 * handleNavigation and the preview in handleMenuPaint.
	 */
	private byte inputMode;
	/**
	 * 0, 1 or other, choosing the text set on screens 29, 30 and 38.
	 */
	public static byte selectedDifficulty;
	/**
	 * Frame drawn on the difficulty preview when not negative; resetPendingIcon sets it to -1.
	 */
	private static int pendingIconId;
	/**
	 * Set when task 6 first builds a game; while true the main menu shows an extra entry with
	 * action 6, and starting anew asks for confirmation through screens 46 and 47.
	 */
	public boolean moreGamesOpen = false;
	/**
	 * Set by the exit soft key or key 5 in a level; handleGameKey then schedules task 5 instead of
	 * stepping the level.
	 */
	private boolean exitRequested;
	/**
	 * World listed on screen 28, taken from the selected row of screen 27.
	 */
	public static int currentWorld;
	/**
	 * Stage within selectedWorld on the stage carousel; actions 29 and 30 turn it into the global
	 * stage index.
	 */
	private static int currentLevel;
	/**
	 * Type of the stage about to load, copied into GameData.stageType.
	 */
	private static int currentStageId;
	public static final int maxStagesPerWorld = 8;
	/**
	 * A stage's global index is the sum of earlier worlds' counts plus its level, e.g. world 2
	 * level 1 is 8 + 5 + 1 = 14, inside the 18 entries of the per-stage tables.
	 */
	public static final int[] stagesPerWorld = {8, 5, 5};
	public static final int stageTypeCount = 5;
	public static final int statCount = 18;
	/**
	 * Sized for the largest world; only the first stagesPerWorld[w] slots are read or written. A
	 * stage can be browsed and started only when its flag is set, and the first three of world 0
	 * start set.
	 */
	public static boolean[][] stageCompleted = new boolean[3][maxStagesPerWorld];
	public static byte selectedWorld;
	public static final int[] worldNameIds = {59, 60, 61};
	public static boolean continueAvailable;
	/**
	 * Type of every stage by global index; it selects the preview's type frame, extra loader
	 * resources and the pool for the random stage pick.
	 */
	public static final byte[] stageTypes = {
		0, 4, 3, 0, 4, 3, 1, 2,
		3, 0, 4, 1, 2, 4, 3, 0,
		1, 2
	};
	/**
	 * Text ids of stage names, one row per world, each row as long as that world's stage count.
	 */
	public static final int[][] stageNameIds = {
		{26, 27, 28, 29, 30, 31, 32, 33},
		{34, 35, 36, 37, 38},
		{39, 40, 41, 42, 43}
	};
	/**
	 * Preview frame for each global stage index.
	 */
	public static final int[] tileImageIds = {
		105, 105, 105, 105, 105, 105, 105, 105,
		103, 103, 103, 103, 103,
		104, 104, 104, 104, 104
	};
	private static final byte[] unusedBytePairs = {11, 13, 11, 13};
	/**
	 * Star totals that each raise the rank by one on screen 27; ten thresholds give ranks 0 to 10,
	 * matching the eleven rankLabelIds.
	 */
	public static final byte[] rankThresholds = {6, 12, 22, 32, 42, 52, 62, 72, 82, 88};
	public static final int[] rankLabelIds = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74};
	public static short[] spareTable;
	public static final int[] stageLayout = {
		1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400,
		2, 3, 370, 1, 1, 510, 2, 3, 360, 1, 1, 510, 2, 3, 350, 1, 1, 510,
		2, 3, 340, 9, 8, 530, 4, 5, 330, 9, 8, 530, 4, 5, 320, 9, 8, 530,
		4, 5, 310, 9, 8, 530, 4, 5, 300, 9, 8, 600, 5, 6, 290, 9, 8, 600,
		5, 6, 280, 5, 4, 600, 5, 6, 250, 5, 4, 700, 9, 8, 200, 5, 4, 700,
		9, 8, 150, 5, 4, 700, 9, 8, 100, 5, 4, 700, 6, 5, 100, 3, 2, 750
	};
	public static final int[] scoreTargets = {
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500,
		5000, 7500, 10000, 12500
	};
	public static boolean[] tileFlags = {
		true, true, true, false, true, true, true, false,
		false, true, false, false, true, false, true, false,
		true, true, true, false, true, true, false, true,
		true, false, true, true, false, true, true, true,
		false, true, false, true, true, false, true, false,
		true, true, true, true, false, true, true, true,
		true, true, false, true, false, false, true, false,
		true, true, true, true, true, true, true, true,
		true, true, true, false, true, false
	};
	public static final short[] tileIconIds = {
		-1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 77, 78,
		79, 80, 81, 82, 83, -1, -1, -1, 88, 111, 112
	};
	private static final boolean[] unusedTileFlags = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false,
		true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true,
		true, true, true, true, true, true, true, true, true, true, true, true, true};
	public static final byte[] tileTypes = {
		0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 1, 1, 1, 2, 2,
		0, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 2,
		1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1
	};
	private static final short[] unusedIconIds = {152, 150, 151, 149, 155, 153, 146};
	public static final short[] tileImageTable = {
		157, 142, 156, 144, 143, 158, 141, 209, 198, 125, 121, 135, 128, 127, 120,
		141, 122, 106, 107, 109, 108, 136, 123, 133, -406, 124, 111, 198, -405, 134,
		-400, 140, 138, 139, 116, 119, 118, 117, -1, -1, -1, -1, 198, -1, -1, -1
	};
	private static final short[] unusedOffsetIds = {
		-1, -1, -1, -1, -1, -1, -1, -431, -1, -425, -423, -430, -429, -1, -422,
		-1, -423, -1, -1, -1, -1, -1, -1, -430, -1, -430, -430, -1, -1, -1, -1,
		-1, -427, -428, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};
	public static final short[] overlayIds = {
		-1, -1, 85, 86, -1, 87, -1
	};
	public static final int[] menuItemIdsA = {168, 169, 170, 171, 172, 176, 182, 181, 180, 179, 178, 177, 183, 184, 185, 213, 214, 212, 211, 210, 175, 174, 173};
	public static final int[] menuItemIdsB = {187, 188, 189, 190, 191, 197, 203, 202, 201, 200, 199, 198, 204, 205, 206, 207, 208, 215, 196, 195, 194, 193, 192};
	private static final int[] unusedNegativeIds = {-482, -483, -484, -485, -486, -487, -494, -493, -492, -491, -490, -489, -495, -496, -497, -498, -499, -488, -481, -480, -479, -478, -477};
	/**
	 * 0 no entry in the main menu, 1 entry opens text screen 41, 2 entry opens moreGamesUri
	 * through platformRequest.
	 */
	public static int moreGamesMode;
	public static String moreGamesUri;
	/**
	 * Music started when a level of each world begins, indexed by selectedWorld.
	 */
	public static final int[] stageSoundIds = {35, 36, 37};
	private static final int[] unusedLimits = {0, 768, 1023, 1023, 511, 640, 400, 640, 2023, 1023, 2023, 2023, 2023, 2023, 1023, 1023, 480, 2023};

	static {
		String uri = null;
		// The property is compared in lower case; any value other than static, wap or wapstatic
		// leaves the mode at 0.
		String mode = CoreMidlet.instance.getProperty("MoreGames_Impl", 1);
		if (mode == null) {
			moreGamesMode = 0;
		} else {
			String lc = mode.toLowerCase();
			moreGamesMode = 0;
			if (lc.equals("static")) moreGamesMode = 1;
			if (lc.equals("wap")) moreGamesMode = 2;
			if (lc.equals("wapstatic")) moreGamesMode = 2;
			if (moreGamesMode != 0) {
				uri = CoreMidlet.instance.getProperty("MoreGames_WAP_URI", 1);
				// wap with a blank MoreGames_WAP_URI turns the entry off, while wapstatic with a
				// blank URI falls back to the static text screen.
				if (lc.equals("wap") && (uri == null || uri.trim().equals(""))) moreGamesMode = 0;
				if (lc.equals("wapstatic") && (uri == null || uri.trim().equals(""))) moreGamesMode = 1;
			}
		}
		moreGamesUri = uri;
	}

	/**
	 * Chooses a language index from the locale codes, which it may shorten in place, using the
	 * Force-Locale property and the device locale. A non-negative result is the language to use; a
	 * negative one asks for the picker with row -1 - result preselected, so -1 means row 0 and -3
	 * row 2. A defaultLocale other than -1 comes back unchanged, and a single language always
	 * gives 0.
	 */
	public final int selectLocale(String[] locales, int defaultLocale) {
		if (locales.length == 1) {
			return 0;
		}

		{
			// Reads the Force-Locale application property.
			int mode = 0;
			String decoded = CoreMidlet.instance.getProperty("Force-Locale", 1);
			// Modes: 2 when the property is missing or under two characters, 1 for "menu", 3 for
			// an "auto-" prefix with a fallback code, 4 for an explicit code.
			if (defaultLocale == -1) {
				if (decoded == null) {
					mode = 2;
				} else {
					decoded = decoded.toLowerCase().trim();
					if (decoded.length() < 2) {
						mode = 2;
					} else if (decoded.equals("menu")) {
						mode = 1;
					} else if (decoded.startsWith("auto-")) {
						mode = 3;
						// Keeps the code after the five-character prefix as the fallback, so
						// "auto-de" leaves "de".
						decoded = decoded.substring(5);
					} else {
						mode = 4;
					}
				}

				// Reduce locale strings to language identifiers unless distinct.
				int i;
				// A code is cut to its first two letters when no other code starts with them:
				// {"en-gb", "en-us", "de-de"} becomes {"en-gb", "en-us", "de"}, so "de" then
				// matches any German device locale.
				for (i = 0; i < locales.length; i++) {
					if (locales[i].length() > 2) {
						String lang = locales[i].substring(0, 2);
						boolean unique = true;
						for (int j = 0; j < locales.length; j++) {
							if (i == j) continue;
							if (locales[j].startsWith(lang)) { unique = false; break; }
						}
						if (unique) locales[i] = lang;
					}
				}
				// Auto, fallback and menu modes try the device locale first; in menu mode a match
				// becomes a preselection, -1 - index.
				if (mode == 2 || mode == 3 || mode == 1) {
					defaultLocale = findMatchingLocale(locales);
					if (mode == 1 && defaultLocale > -1) defaultLocale = -1 - defaultLocale;
				}
				// Reads as mode 4, or mode 3 when the device gave nothing; the first code that is
				// a prefix of the property value wins.
				if (mode == 4 || mode == 3 && defaultLocale == -1) {
					for (i = 0; i < locales.length; i++) {
						if (decoded.startsWith(locales[i])) {
							defaultLocale = i; // Give precedence to explicitly declared language.
							break;
						}
					}
				}
				// An explicit code that matches no language falls back to the device locale.
				if (mode == 4 && defaultLocale == -1) {
					defaultLocale = findMatchingLocale(locales);
				}
			}
			return defaultLocale;
		}
	}

	/**
	 * Returns the index of the first code that is a prefix of microedition.locale, or -1. It also
	 * gives -1 when the device reports only a prefix of a longer code, e.g. device "en" against
	 * "en-gb", and the first code that meets either test decides.
	 */
	private int findMatchingLocale(String[] available) {
		String sysLocale = System.getProperty("microedition.locale");
		if (sysLocale != null) {
			sysLocale = sysLocale.toLowerCase().trim();
			int sysLen = sysLocale.length();
			if (sysLen < 2) return -1;
			for (int i = 0; i < available.length; i++) {
				if (available[i].length() > sysLen && available[i].startsWith(sysLocale)) return -1;
				if (sysLocale.startsWith(available[i])) return i;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the one shared MenuScreen for a screen id: clears it, applies the default style,
	 * then the switch adds title, soft buttons and items. The action numbers passed to buttons and
	 * items are the ids dispatchAction handles, so they form the menu graph, e.g. options screen
	 * 19 leads to 20, 12 and 15. It ends by laying out, asking for a redraw and, for plain menus,
	 * centring vertically.
	 */
	private void buildScreen(int screen) {
		menu.reset();
		menu.removeButton(0);
		menu.removeButton(1);
		menu.title = null;
		menu.focusItem = null;
		menu.screenId = screen;
		{
			selectedItem = null;
			menu.setStyle(9, 39);
			menu.setLayout(12, 39);
			menu.setStyle(5, 256);
			menu.setStyle(8, 0);

			switch (screen) {
				case 14:
				case 15: {
					// Language picker screen.
					String[][] langs = GameCanvas.getLanguages();
					// Screen 14 is the first-run picker preselected from selectLocale's answer;
					// screen 15 comes from the options and gets a back button to 19. Both
					// highlight the current language.
					if (screen == 14) GameCanvas.setLocale(selectedLocale);
					menu.setLayout(2, 16);
					menu.setTitle((String)null, -1, 1);
					menu.setButton(0, langs[GameCanvas.getLocale()][2], 0, -2, true);
					if (screen == 15) {
						menu.setButton(1, GameCanvas.getText(4), 0, 19, true);
					}
					// Each row takes column 0 as label and column 2 as description;
					// refreshMenuLabels reads columns 3 and 4 of the highlighted row.
					for (int i = 0; i < langs.length; i++) {
						MenuItem item = new MenuItem(langs[i][0], -1, menu, 2);
						item.description = langs[i][2];
						menu.addItem(item);
					}
					if (screen == 14 || screen == 15) {
						menu.selectIndex(GameCanvas.getLocale());
					}
					break;
				}

				case 16: {
					menu.setLayout(2, 16);
					menu.setTitle((String)null, 0, 1);
					// Sound prompt: the buttons map to tasks 3 and 4, which set sound on or off
					// and then run the splash loader.
					menu.setButton(0, GameCanvas.getText(9), 0, 3, false);
					menu.setButton(1, GameCanvas.getText(10), 0, 4, false);
					menu.addItem(new MenuItem(GameCanvas.getText(17), -1, menu, -1));
					break;
				}

				case 17:
				case 18: {
					// Reaching the main menu stops the start-up countdown so it does not fire
					// while the player browses.
					countdownActive = false;
					menu.setStyle(9, 39);
					menu.setLayout(12, 39);
					menu.setTitle((String)null, 0, 1);
					menu.setButton(0, GameCanvas.getText(5), 0, -2, true);
					menu.setButton(1, GameCanvas.getText(7), 0, 23, false);
					// Shown only while a game is set up; its action 6 reruns the loader, which
					// then restarts that game instead of building a new one.
					if (moreGamesOpen) {
						menu.addItem(new MenuItem(GameCanvas.getText(25), -1,
							menu, 6));
					}
					menu.addItem(new MenuItem(GameCanvas.getText(18),
							-1, menu, 7));
					// Same label, different target: 34 is the world list, 39 a text screen.
					if (progressFlag == 1) {
						menu.addItem(new MenuItem(GameCanvas.getText(58), -1,
							menu, 34));
					} else {
						menu.addItem(new MenuItem(GameCanvas.getText(58), -1,
							menu, 39));
					}
					menu.addItem(new MenuItem(GameCanvas.getText(19), -1, menu, 27));
					menu.addItem(new MenuItem(GameCanvas.getText(20), -1, menu, 19));
					menu.addItem(new MenuItem(GameCanvas.getText(21), -1, menu, 22));
					menu.addItem(new MenuItem(GameCanvas.getText(22), -1, menu, 21));
					// Present only when the static block found a usable setting; mode 1 opens the
					// text screen, mode 2 the URI request.
					if (moreGamesMode != 0) {
						menu.addItem(new MenuItem(GameCanvas.getText(137),
								-1, menu,
								moreGamesMode == 1 ? 41 : 42));
					}
					menu.addItem(new MenuItem(GameCanvas.getText(7),
						-1, menu, 23));
					break;
				}

				case 19: {
					menu.setTitle(GameCanvas.getText(20), -1, 1);
					menu.setButton(0, GameCanvas.getText(5), 0, -2, true);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(133),
							-1, menu, 20));
					menu.addItem(new MenuItem(GameCanvas.getText(
							GameCanvas.isSoundOn() ? 135 : 136),
							-1, menu, 12));
					menu.addItem(new MenuItem(GameCanvas.getText(14),
							-1, menu, 15));
					break;
				}

				case 20: {
					menu.setTitle(GameCanvas.getText(133), -1, 1);
					menu.setButton(0, GameCanvas.getText(9), 0, 11, false);
					menu.setButton(1, GameCanvas.getText(10), 0, 19, true);
					menu.addItem(new MenuItem(GameCanvas.getText(134), -1,
						menu, -1));
					break;
				}

				case 21: {
					menu.setStyle(9, 38);
					menu.setLayout(12, 39);
					menu.setTitle(GameCanvas.getText(22), -1, 1);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.formatText(52,
						new String[]{CoreMidlet.instance.getProperty("MIDlet-Version", 1)}),
						-1, menu, -1)); // Game version text
					break;
				}

				case 22: {
					menu.setStyle(9, 38);
					menu.setLayout(12, 39);
					menu.setTitle(GameCanvas.getText(21), -1, 1);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.formatText(130,
							new String[]{GameCanvas.getText(51)}),
							-1, menu, -1));
					menu.addItem(new MenuItem(GameCanvas.getText(49), -1, menu, -1));
					MenuItem credit = new MenuItem();
					credit.setStyle(1, 0);
					menu.addItem(credit);
					credit.setText(GameCanvas.getText(47), -1);
					break;
				}

				case 23: {
					menu.setTitle(GameCanvas.getText(7), -1, 1);
					menu.setButton(0, GameCanvas.getText(9), 0, 10, false);
					menu.setButton(1, GameCanvas.getText(10), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(134), -1,
						menu, -1));
					break;
				}

				case 27: {
					menu.setTitle(GameCanvas.getText(19), -1, 1);
					int rank = 0;
					int total = 0;
					int i = 0;
					// Sums stars over all 18 stages; e.g. 25 stars passes thresholds 6, 12 and 22,
					// giving rank 3 and label rankLabelIds[3].
					for (i = 0; i < statCount; i++) {
						total += GameData.stageStars[i];
					}
					for (i = 0; i < rankThresholds.length; i++) {
						if (rankThresholds[i] <= total) rank++;
					}
					{
						MenuItem rankItem = new MenuItem(
							new StringBuffer().append("").append(total).toString(),
							161, menu, -1);
						rankItem.setStyle(15, 5592405);
						menu.addItem(rankItem);
					}
					{
						MenuItem rankItem = new MenuItem(
							new StringBuffer().append(GameCanvas.getText(63))
								.append(" ").append(GameCanvas.getText(rankLabelIds[rank])).toString(),
							-1, menu, -1);
						rankItem.setStyle(15, 5592405);
						menu.addItem(rankItem);
						rankItem.setStyle(15, 5592405);
					}
					menu.setButton(0, GameCanvas.getText(5), 0, -2, true);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					// The three world rows follow the two stat rows, which is why action 28
					// subtracts itemIndexOffset.
					for (i = 0; i < 3; i++) {
						menu.addItem(new MenuItem(GameCanvas.getText(worldNameIds[i]),
							-1, menu, 28));
					}
					break;
				}

				case 28: {
					menu.setLayout(14, GameCanvas.screenWidth >> 3);
					menu.setLayout(15, GameCanvas.screenWidth >> 3);
					menu.setTitle(GameCanvas.getText(19),
							-1, 1);
					menu.setButton(1, GameCanvas.getText(4),
							0, 27, true);
					int idx = 0;
					// Offset of the world's first stage in the global tables, e.g. 13 for world 2.
					for (int j = 0; j < currentWorld; j++) idx += stagesPerWorld[j];
					for (int j = 0; j < stagesPerWorld[currentWorld]; j++) {
						menu.setStyle(9, 38);
						// A scored stage shows its medal frame; an unscored one shows frame 95
						// when its flag is clear and no icon otherwise.
						short icon = GameData.stageScores[j + idx] <= 0 ?
							(!stageCompleted[currentWorld][j] ? (short)95 : (short)-1) :
							GameData.medalIcons[GameData.stageMedals[j + idx]];
						MenuItem item = new MenuItem(
							GameCanvas.getText(stageNameIds[currentWorld][j]),
							icon, menu, -1);
						if (!stageCompleted[currentWorld][j]) {
							item.setStyle(15, 5592405);
						}
						menu.addItem(item);
					}
					break;
				}

				case 29:
				case 30:
				case 38: {
					{
						// Difficulty selection screen.
						if (screen == 38) {
							menu.setTitle(GameCanvas.getText(124), -1, 1);
							if (continueAvailable) {
								menu.setButton(0, GameCanvas.getText(8), 0, 34, true);
							} else {
								menu.setButton(0, GameCanvas.getText(8), 0, 18, true);
							}
						} else {
							menu.setTitle(GameCanvas.getText(16), -1, 1);
							menu.setButton(0, GameCanvas.getText(5), 0, 8, true);
							menu.setButton(1, GameCanvas.getText(4), 0, 35, true);
						}

						String diffName;
						String diffDesc;
						String diffStats;
						// Any value other than 0 or 1 uses the third text set.
						if (selectedDifficulty == 0) {
							diffName = GameCanvas.getText(44);
							diffDesc = GameCanvas.formatText(131, new String[]{Integer.toString(270), Integer.toString(167)});
							diffStats = GameCanvas.formatText(132, new String[]{Integer.toString(360)});
						} else if (selectedDifficulty == 1) {
							diffName = GameCanvas.getText(45);
							diffDesc = GameCanvas.formatText(131, new String[]{Integer.toString(280), Integer.toString(173)});
							diffStats = GameCanvas.formatText(132, new String[]{Integer.toString(406)});
						} else {
							diffName = GameCanvas.getText(46);
							diffDesc = GameCanvas.formatText(131, new String[]{Integer.toString(300), Integer.toString(186)});
							diffStats = GameCanvas.formatText(132, new String[]{Integer.toString(420)});
						}

						// Each rebuilt difficulty page starts without the icon.
						resetPendingIcon();
						menu.addItem(new MenuItem(null, pendingIconId, menu, -1));
						menu.addItem(new MenuItem(diffName, -1,
							menu, -1));
						menu.setStyle(9, 38);
						menu.addItem(new MenuItem(diffDesc, -1,
							menu, -1));
						menu.addItem(new MenuItem(diffStats, -1,
							menu, -1));
					}
					break;
				}

				case 34: {
					menu.setLayout(14, GameCanvas.screenWidth >> 3);
					menu.setLayout(15, GameCanvas.screenWidth >> 3);
					menu.setTitle(GameCanvas.getText(58), -1, 1);
					menu.setButton(0, GameCanvas.getText(5), 0, -2, true);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					for (int i = 0; i < 3; i++) {
						// Counts set flags from the start of the row up to the first clear one;
						// flags T, T, T, F give 3.
						int progress = 0;
						while (progress < stageCompleted[i].length &&
								stageCompleted[i][progress]) progress++;
						MenuItem worldItem = new MenuItem(
							new StringBuffer().append(GameCanvas.getText(worldNameIds[i]))
								.append(" ").append(progress).append("/")
								.append(stagesPerWorld[i]).toString(),
							stageCompleted[i][0] ? -1 : 95,
							menu, stageCompleted[i][0] ? 35 : -1);
						if (!stageCompleted[i][0]) {
							worldItem.setStyle(15, 5592405);
						}
						menu.addItem(worldItem);
					}
					break;
				}

				case 35: {
					// Keeps the table lookups below in range, e.g. level 6 left over from world 0
					// when a five-stage world is chosen.
					if (currentLevel >= stagesPerWorld[selectedWorld]) currentLevel = 0;
					menu.setButton(0, GameCanvas.getText(5), 0, -2, true);
					menu.setButton(1, GameCanvas.getText(4), 0, 34, true);
					menu.setTitle(new StringBuffer().append(GameCanvas.getText(worldNameIds[selectedWorld]))
						.append(" ").append(currentLevel + 1).append("/")
						.append(stagesPerWorld[selectedWorld]).toString(), -1, 1);
					// OK leads to the difficulty screen (action 30) only for a stage whose flag is
					// set; otherwise it keeps action -2.
					if (stageCompleted[selectedWorld][currentLevel]) {
						menu.setButton(0, GameCanvas.getText(5), 0, 30, true);
					}
					// Moves the items below the preview: on a 320-pixel-high screen 40 + 80 + 19 =
					// 139.
					menu.setLayout(16, (GameCanvas.screenHeight >> 3) + (
						GameCanvas.screenHeight >> 2) + 19);
					menu.addItem(new MenuItem(GameCanvas.getText(
						stageNameIds[selectedWorld][currentLevel]),
						-1, menu, -1));
					menu.setStyle(9, 38);
					int idx = 0;
					for (int j = 0; j < selectedWorld; j++) idx += stagesPerWorld[j];
					int stageId = idx + currentLevel;
					menu.addItem(new MenuItem(
						new StringBuffer().append(GameData.stageStars[stageId]).append("/5").toString(),
						161, menu, -1));

					// Restarts the paint clock so the first frameDelta is small, and arms the
					// outgoing half of a slide; handleNavigation then sets animTimer to 0 to run
					// it, while action 35 sets -1 to show the page at once.
					lastTickTime = (int)System.currentTimeMillis();
					animating = true;
					break;
				}

				case 39: {
					menu.setTitle(GameCanvas.getText(58), -1, 1);
					menu.setButton(0, GameCanvas.getText(8), 0, 34, true);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(129), -1,
						menu, -1));
					break;
				}

				case 40: {
					menu.setTitle(GameCanvas.getText(137), -1, 1);
					menu.setButton(0, GameCanvas.getText(9), 0, 43, false);
					menu.setButton(1, GameCanvas.getText(10), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(139), -1,
						menu, -1));
					break;
				}

				case 41: {
					menu.setStyle(9, 38);
					menu.setLayout(12, 39);
					menu.setTitle(GameCanvas.getText(137), -1, 1);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(138), -1,
						menu, -1));
					break;
				}

				case 44: {
					menu.setStyle(9, 38);
					menu.setLayout(12, 39);
					menu.setTitle(GameCanvas.getText(137), -1, 1);
					menu.setButton(1, GameCanvas.getText(4), 0, 17, true);
					menu.addItem(new MenuItem(GameCanvas.getText(141), -1,
						menu, -1));
					break;
				}

				case 45: {
					menu.addItem(new MenuItem(GameCanvas.getText(127), -1,
						menu, -1));
					menu.setButton(0, GameCanvas.getText(8), 0, 17, true);
					break;
				}

				case 46:
				case 47: {
					menu.addItem(new MenuItem(GameCanvas.getText(128), -1,
						menu, -1));
					if (screen == 46) {
						menu.setButton(0, GameCanvas.getText(9), 0, 48, true);
					} else {
						menu.setButton(0, GameCanvas.getText(9), 0, 49, true);
					}
					menu.setButton(1, GameCanvas.getText(10), 0, 17, true);
					break;
				}

				default:
					break;
			}

			// Markers are not animated in a level, so the selection is tracked only for menu
			// states.
			if (state != 4) {
				selectedItem = menu.getSelectedItem();
			}
		}

		currentMenu = menu;
		menu.layout();
		GameCanvas.setRedrawFlags(2);
		GameCanvas.redraw();
		// Carousel screens keep their offset; plain menus are centred, e.g. canvas 320, offset 40
		// and menu 120 give 160 - 40 - 60 = 60, and a menu taller than the room stays where layout
		// put it.
		if (inputMode != 0) {
			if (inputMode == 2) return;
		} else {
			int centerX = (GameCanvas.getCanvasHeight() >> 1) - menu.getOffset(2) - (menu.getHeight() >> 1);
			if (centerX > 0) {
				menu.setLayout(16, centerX);
			}
		}
	}

	/**
	 * Drops the menu so keys and updates reach the level, and puts a single soft key with text 11
	 * on screen.
	 */
	private void showStartPrompt() {
		currentMenu = null;
		GameCanvas.clearSoftKeys();
		String startText = GameCanvas.getText(11);
		GameCanvas.setSoftKey(0, startText, 1);
		GameCanvas.setRedrawFlags(2);
		GameCanvas.redraw();
	}

	/**
	 * Gives the carousels first pick of a key; returns true when it used the key and rebuilt the
	 * page, false to let the menu have it. Keys -2 and 14 step back, -5 and 16 forward. The stage
	 * carousel moves forward only onto a stage whose flag is set; the difficulty carousel wraps
	 * between 0 and the count of later worlds whose first flag is set, so with a count of 1 going
	 * forward from 1 gives 0.
	 */
	private boolean handleNavigation(int key, MenuScreen menu) {
		if (inputMode == 2) {
			if (key != -2 && key != 14) {
				if ((key == -5 || key == 16) &&
					currentLevel + 1 < stagesPerWorld[selectedWorld] &&
					stageCompleted[selectedWorld][currentLevel + 1]) {
					currentLevel++;
					animTimer = 0;
					animForward = true;
					buildScreen(35);
					return true;
				}
				return false;
			}
			if (currentLevel - 1 >= 0) {
				currentLevel--;
				animTimer = 0;
				animForward = false;
				buildScreen(35);
				return true;
			}
			return false;
		} else if (inputMode == 1) {
			// Same count as in handleMenuPaint, which draws the arrows only when this branch
			// accepts keys.
			byte count = 0;
			for (int i = 1; i < 3; i++) {
				if (stageCompleted[i][0]) count++;
			}
			// With no such world, or while GameData.difficultyLocked is set, the difficulty stays
			// fixed and the key goes to the menu.
			if (count > 0 && !GameData.difficultyLocked) {
				if (key != -2 && key != 14) {
					if (key == -5 || key == 16) {
						if (selectedDifficulty + 1 > count) {
							selectedDifficulty = 0;
						} else {
							selectedDifficulty++;
						}
						animTimer = 0;
						animForward = true;
						buildScreen(30);
						return true;
					}
					return false;
				}
				if (selectedDifficulty - 1 < 0) {
					selectedDifficulty = count;
				} else {
					selectedDifficulty--;
				}
				animTimer = 0;
				animForward = false;
				buildScreen(30);
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Fills a rectangle with frame 165 repeated every 72 by 49 pixels, clipped so the last column
	 * and row are cut at the edge; the caller's clip is restored because the same Graphics serves
	 * the rest of the paint.
	 */
	public static final void drawClippedTiles(int x, int y, int w, int h, Graphics g) {
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		for (int cy = y; cy < y + h; cy += 49) {
			for (int cx = x; cx < x + w; cx += 72) {
				GameCanvas.drawFrame(cx, cy, 165);
			}
		}
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	// Handles custom menu item painting during menu draw.
	public final boolean handleMenuPaint(MenuScreen menu, MenuItem item, int which, int x, int y, int w, int h) {
		// Before the splash has run nothing is painted here and true is returned.
		if (this.state == 1) return true;

		int hOffset = 0;
		// Part 2 is never painted here and returns false.
		if (which == 2) return false;
		// In a level, part 4 gets the tiled frame 165 behind it.
		if (which == 4 && this.state == 4) {
			drawClippedTiles(x, y, w, h, GameCanvas.getGraphics());
		}
		if (which == 9) {
			if (this.state != 4) {
				// The highlight pattern moves left by frameDelta * 800 units with 14 fractional
				// bits, about 2.4 pixels for a 50 ms frame (40000 / 16384); below 0 it wraps to
				// 68, the spacing of the repeated frame, so the pattern looks continuous.
				scrollPos -= frameDelta * 50 << 4;
				hOffset = scrollPos >> 14;
				if (hOffset < 0 || hOffset > 68) {
					hOffset = 68;
					scrollPos = hOffset << 14;
				}
				// Move the highlight bar towards the focused row
				if (menu.getSelectedItem() != selectedItem) {
					// Steps half a row height per paint without passing the row: with h 20, from
					// 40 toward 100 it goes 50, 60 and so on. Once selectedItem catches up with
					// the selection it snaps to the row.
					if (y > scrollY) {
						scrollY += h >> 1;
						if (y < scrollY) scrollY = y;
					} else if (y < scrollY) {
						scrollY -= h >> 1;
						if (y > scrollY) scrollY = y;
					}
				} else {
					scrollY = y;
				}
				GameCanvas.getGraphics().setClip(0, scrollY, GameCanvas.screenWidth, h);
				// Starts one spacing left of the screen and ends one past the right edge so the
				// moving offset never leaves a gap.
				for (int ox = -68; ox < GameCanvas.getCanvasWidth() + 68; ox += 68) {
					GameCanvas.drawFrameAligned(ox + hOffset, scrollY + (h >> 1), 2, 100);
				}
				return false;
			}
		} else if (which == 8 && this.state != 4 && menu.getSelectedItem() != null && item == selectedItem) {
			// Side markers of the selected row
			if (!dragFinished) {
				// While the selection has moved but selectedItem still names the old row, that
				// row's markers move outward by frameDelta * 7 >> 4 pixels (21 for a 50 ms frame)
				// until the left one passes x = 0; then selectedItem takes the new row and
				// dragFinished is set.
				if (menu.getSelectedItem() != selectedItem) {
					if (x - 4 - menuScrollOffset <= 0) {
						selectedItem = menu.getSelectedItem();
						dragFinished = true;
					} else {
						menuScrollOffset += frameDelta * 7 >> 4;
					}
				} else if (menuScrollOffset > 0) {
					// Markers slide back in and slow as they close: with x 70, x / 7 is 10, an
					// offset of 66 gives delta 0 and a step of frameDelta * 7 >> 4, an offset of
					// 10 gives delta 5 and frameDelta * 2 >> 4. The x > 7 test keeps the divisor
					// above zero.
					if (x > 7) {
						int delta = Math.abs(6 - menuScrollOffset / (x / 7));
						menuScrollOffset -= frameDelta * (7 - delta) >> 4;
					}
					if (menuScrollOffset < 0) {
						menuScrollOffset = 0;
					}
				} else {
					menuScrollOffset = 0;
				}
				// Clips to the row so the markers never draw over neighbouring rows.
				GameCanvas.getGraphics().setClip(0, y, GameCanvas.screenWidth, h);
				GameCanvas.drawFrame(x - 4 - menuScrollOffset, y + (h >> 1), 96);
				GameCanvas.drawFrame(x + w + 4 + menuScrollOffset, y + (h >> 1), 97);
				return true;
			}
			// First paint of the new row after the swap: its markers start x - 4 pixels out and
			// slide in from there.
			dragFinished = false;
			menuScrollOffset = x - 4;
		}

		// Background and stage/difficulty preview while in the menus
		if (which == 1 && this.state == 3) {
			// frameDelta is measured here, once per background paint, and scales every animation
			// in this method.
			frameDelta = (int)System.currentTimeMillis() - lastTickTime;
			lastTickTime = (int)System.currentTimeMillis();
			GameCanvas.getGraphics().setColor(0);
			GameCanvas.getGraphics().fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.drawFrame(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 89);
			// Top of the menu area on screen; preview, band and arrows are placed from it.
			int worldX = y + this.menu.getOffset(2);
			if (inputMode != 0) {
				// The band moves right at frameDelta * 200 units, a quarter of the highlight
				// speed, in the same scrollPos; past 68 pixels it restarts from 0.
				scrollPos += frameDelta * 50 << 2;
				hOffset = scrollPos >> 14;
				if (hOffset < 0 || hOffset > 68) {
					hOffset = 68;
					scrollPos = 0;
				}
				int bandY = worldX + (h >> 3);
				if (inputMode == 2) {
					bandY += 19;
				}
				GameCanvas.getGraphics().setColor(0);
				GameCanvas.getGraphics().fillRect(0, bandY, GameCanvas.screenWidth, h >> 2);
				for (int ox = -68; ox < GameCanvas.getCanvasWidth() + 68; ox += 68) {
					GameCanvas.drawFrameAligned(ox + hOffset, bandY, 2, 102);
					GameCanvas.drawFrameAligned(ox + hOffset, bandY + (h >> 2), 2, 101);
				}
				// Each slide half lasts 100 ms: scrollX = animTimer * screenWidth / 100, so a
				// 240-pixel screen at 50 ms gives 120. Going forward the old preview leaves left
				// and the new one enters from the right, stopping at 0; going back the directions
				// swap. After the first half the timer restarts, after the second it becomes -1.
				if (animTimer > -1) {
					animTimer += frameDelta;
					scrollX = (animTimer * GameCanvas.screenWidth) / 100;
					if (animForward) {
						if (animating) {
							scrollX = -scrollX;
						} else {
							scrollX = GameCanvas.screenWidth - scrollX;
							if (scrollX < 0) scrollX = 0;
						}
					} else if (!animating) {
						scrollX = scrollX - GameCanvas.screenWidth;
						if (scrollX > 0) scrollX = 0;
					}
					if (animTimer > 100) {
						if (animating) {
							animating = false;
							animTimer = 0;
							// The difficulty icon is cleared as the new page enters.
							if (inputMode == 1) resetPendingIcon();
						} else {
							animTimer = -1;
						}
					}
				} else {
					scrollX = 0;
				}
			}
			if (inputMode == 2) {
				// Calculate stage offset for current world
				int stageIdx = 0;
				for (int i = 0; i < selectedWorld; i++) stageIdx += stagesPerWorld[i];
				// During the outgoing half currentLevel already names the new stage, so the
				// preview shows the one being left: level - 1 going forward, level + 1 going back.
				if (animTimer > -1 && animating && currentLevel > -1 && currentLevel < stagesPerWorld[selectedWorld]) {
					stageIdx += animForward ? (currentLevel - 1) : (currentLevel + 1);
				} else {
					stageIdx += currentLevel;
				}
				int tileY = worldX + (h >> 2);
				tileY += 19;
				GameCanvas.drawFrame(x + (w >> 1) + scrollX, tileY, tileImageIds[stageIdx]);
				// The medal sits at the preview's corner, half the frame size minus 20 from its
				// centre, and only while no slide runs.
				if (GameData.stageMedals[stageIdx] > 0 && animTimer <= -1) {
					GameCanvas.drawFrame(x + (w >> 1) + (GameCanvas.getFrameSize(tileImageIds[stageIdx], 0) >> 1) - 20,
						tileY + (GameCanvas.getFrameSize(tileImageIds[stageIdx], 1) >> 1) - 20,
						GameData.medalIcons[GameData.stageMedals[stageIdx]]);
				}
				int typeFrame;
				// Type 3 and any other value use frame 94; the type frame slides opposite to the
				// preview.
				switch (stageTypes[stageIdx]) {
					case 0: typeFrame = 90; break;
					case 1: typeFrame = 91; break;
					case 2: typeFrame = 93; break;
					case 4: typeFrame = 92; break;
					default: typeFrame = 94; break;
				}
				GameCanvas.drawFrame(x + (w >> 1) - scrollX, worldX - 2, typeFrame);
				// An arrow appears only toward a neighbouring stage whose flag is set.
				if (currentLevel - 1 >= 0) {
					if (stageCompleted[selectedWorld][currentLevel - 1])
						GameCanvas.drawFrame(x, tileY, 11);
				}
				if (currentLevel + 1 < stagesPerWorld[selectedWorld]) {
					if (stageCompleted[selectedWorld][currentLevel + 1])
						GameCanvas.drawFrame(x + w, tileY, 12);
				}
			} else if (inputMode == 1 || GameData.difficultyLocked) {
				// The difficulty preview is drawn only when no game is set up; the arrows need the
				// same world count and lock state handleNavigation checks.
				if (!moreGamesOpen) {
					int iconY = worldX + (h >> 2);
					if (pendingIconId >= 0) {
						GameCanvas.drawFrame(x + (w >> 1) + scrollX, iconY, pendingIconId);
					}
					byte count = 0;
					for (int i = 1; i < 3; i++) {
						if (stageCompleted[i][0]) count++;
					}
					if (count <= 0 || GameData.difficultyLocked) {
						return false;
					}
					iconY += 12;
					GameCanvas.drawFrame(x, iconY, 11);
					GameCanvas.drawFrame(x + w, iconY, 12);
				}
			}
			return false;
		}
		return true;
	}

	// Updates menu item labels when navigating locale selection screens.
	public final void refreshMenuLabels(MenuScreen menu, MenuItem item, boolean changed) {
		// When changed is true on either language screen, the title and, on screen 15, the back
		// button are relabelled from the highlighted row's columns 3 and 4, without changing the
		// locale.
		if (changed && (menu.screenId == 15 || menu.screenId == 14)) {
			String[][] langs = GameCanvas.getLanguages();
			String label = langs[menu.selectedIndex][3];
			menu.setTitle(label, -1, 1);
			if (menu.screenId == 15) {
				this.menu.setButtonLabel(1, langs[menu.selectedIndex][4], 0);
			}
		}
	}

	// Main key dispatch — routes to menu, game, or navigation handler.
	public final void handleKey(int key) {
		// An open menu takes the key after the carousels; with no menu only state 4 hands keys to
		// the level, and the splash and a menu-less state 3 drop them.
		if (currentMenu != null) {
			if (handleNavigation(key, currentMenu)) return;
			currentMenu.keyPressed(key);
		} else if (state != 2) {
			if (state == 3) {
				// Menu state without an open screen: ignore input
			} else if (state == 4) {
				handleMenuKey(key);
			}
		}
	}

	/**
	 * Per-frame tick: runs the start-up countdown, then lays out and updates the open menu or, in
	 * a level, steps it and returns its result; otherwise 0.
	 */
	public final int updateFrame(int key) {
		if (countdownActive) {
			countdownMillis -= GameCanvas.frameTime;
			// After 6000 ms action 17 builds the main menu; countdownMillis is not restored, so
			// this fires at most once per run.
			if (countdownMillis <= 0) {
				dispatchAction(17, (MenuScreen)null, (MenuItem)null);
				countdownActive = false;
			}
		}

		if (currentMenu != null) {
			currentMenu.layout();
			currentMenu.update();
		} else if (state != 2) {
			if (state == 4) {
				return handleGameKey(key);
			}
		}
		return 0;
	}

	/**
	 * Paint entry: state 2 draws and advances the splash; type 1 renders the level in state 4,
	 * returning early with a nonzero result, then paints the menu over it; type 2 draws the
	 * loading screen.
	 */
	public final int handleEvent(int key, int type) {
		Graphics g = GameCanvas.getGraphics();

		if (state == 2) {
			// Splash screen state
			if (splashPage < 0) {
				// splashPage -1 means the first splash resource may still be loading, so the
				// loading screen runs and advanceSplash moves to page 0 once it is in.
				drawIntro(g);
				advanceSplash();
			} else {
				drawSplashImage(g);
				// Each page stays for its splashDurations entry, 3000 ms, before the next.
				if (System.currentTimeMillis() - splashStartTime > (long)splashDurations[splashPage]) {
					advanceSplash();
				}
			}
			return 0;
		}

		if (type == 1) {
			if (state == 4) {
				int frameIdx = 0;
				if ((frameIdx = getCellState(key)) != 0) return frameIdx;
			}
			if (currentMenu != null) {
				currentMenu.paint();
			}
		} else if (type == 2) {
			drawSplash(g);
		}
		return 0;
	}

	public final void drawText(int painter, String id, int mode, int x, int y, int anchor) {
		// Mode 1 ignores the text and draws a marker frame 2 pixels lower, 1 pixel in from the
		// view's left edge or 4 from its right; frame 88 is used when anchor has no bits besides
		// TOP (0 or TOP), 87 otherwise. Other modes draw the whole string with font 38 and colour
		// slots 0 and 1 set to white and black.
		if (mode == 1) {
			y += 2;
			if ((anchor & Graphics.LEFT) != 0) {
				x = GameData.viewX + 1;
			} else {
				x = GameData.viewX + GameData.viewWidth - 3 - 1;
			}
			int frame = (anchor | 0x10) == 16 ? 88 : 87;
			GameCanvas.drawFrameAligned(x, y, anchor, frame);
		} else {
			GameCanvas.setFont(38, 3);
			GameCanvas.setFontColor(0, 16777215);
			GameCanvas.setFontColor(1, 0);
			GameCanvas.drawSubstring(id, 0, id.length(), x, y, anchor);
		}
	}

	/**
	 * Soft key 1 loads texts and resources, then starts task 0, the language choice; soft key 3 in
	 * a level asks to exit, schedules task 5, which returns to the menus, and stops sound.
	 */
	public final void onSoftKey(int key) {
		if (key == 1) {
			loadLevelResources();
			GameCanvas.schedule(0);
		}
		if (key == 3 && state == 4) {
			exitRequested = true;
			GameCanvas.schedule(5);
			GameCanvas.stopSound();
		}
	}

	/**
	 * Saving on pause keeps progress and the start-up counter in the record store.
	 */
	public final void pause() {
		saveProgress();
	}

	// Handles scheduler tasks (deferred resource loading, etc.)
	// Returns next phase, or 0 when done.
	public final int handleMenuAction(int action, int phase) {
		// Each case reads phase to pick its step; a nonzero return asks for the next step, so
		// unloading, loading and screen building are spread over several calls.
		switch (action) {
			case 0: {
				// Language preference loader
				if (phase == 0) {
					// Record L holds one byte, the saved language index; a value out of range
					// counts as no record.
					byte[] prefs = GameCanvas.readRecord("L");
					if (prefs != null && prefs[0] >= 0 && prefs[0] < GameCanvas.getLanguageCount()) {
						GameCanvas.setLocale(prefs[0]);
						GameCanvas.schedule(2);
						return 0;
					}
					String[][] langs = GameCanvas.getLanguages();
					String[] names = new String[langs.length];
					for (int i = 0; i < langs.length; i++) {
						names[i] = langs[i][1];
					}
					int loc = selectLocale(names, -1);
					// A negative choice builds the picker on the next phase with row -1 - loc
					// preselected, e.g. -3 gives row 2.
					if (loc < 0) {
						selectedLocale = -1 - loc;
						return 1;
					}
					GameCanvas.setLocale(loc);
					GameCanvas.schedule(2);
					return 0;
				} else if (phase == 1) {
					buildScreen(14);
					return 0;
				}
				return 0;
			}
			case 1: {
				// Asset pre-cache
				GameCanvas.setFrameDelay(50);
				// Loads one splash resource per phase and enters state 2 on the first, so pages
				// can start while the rest load; the phase after the last switches to menu
				// resources, starts sound and loads the save.
				if (phase >= 0 && phase < splashResourceIds.length) {
					if (phase == 0) {
						splashPage = -1;
						state = 2;
					}
					GameCanvas.loadResource(splashResourceIds[phase]);
					return phase + 1;
				} else if (phase == splashResourceIds.length) {
					unloadResources();
					if (GameCanvas.isSoundOn()) {
						GameCanvas.initSound(0);
					}
					loadProgress();
					return 0;
				}
				return 0;
			}
			case 2: {
				// Store the chosen language
				if (phase == 0) {
					// Resources 31 to 33 are unloaded before the locale is stored and loaded again
					// after setLocale.
					GameCanvas.unloadResource(32);
					GameCanvas.unloadResource(33);
					GameCanvas.unloadResource(31);
					return 1;
				} else if (phase == 1) {
					if (currentMenu != null) {
						int locale = currentMenu.selectedIndex;
						GameCanvas.writeRecord("L", new byte[]{(byte)locale});
						GameCanvas.setLocale(locale);
					}
					GameCanvas.loadResource(32);
					GameCanvas.loadResource(33);
					GameCanvas.loadResource(31);
					return 2;
				} else if (phase == 2) {
					// The options picker returns to options; the first-run picker goes on to the
					// sound prompt.
					if (currentMenu != null && currentMenu.screenId != 14) {
						buildScreen(19);
					} else {
						GameCanvas.loadResource(10);
						buildScreen(16);
					}
					return 0;
				}
				return 0;
			}
			case 3:
			case 4: {
				// Action 3 sets sound on, 4 off; both then run the splash loader with no menu, so
				// keys are dropped until it finishes.
				GameCanvas.setSoundOn(action == 3);
				GameCanvas.schedule(1);
				currentMenu = null;
				GameCanvas.clearSoftKeys();
				return 0;
			}
			case 5:
			case 25:
			case 26: {
				if (phase == 0) {
					GameCanvas.stopSound();
					unloadResources();
					return 1;
				} else if (phase == 1) {
					state = 3;
					// 26 opens the difficulty screen one above the world, capped at 2, e.g. world
					// 0 gives 1 and world 2 gives 2; 25 opens the stage carousel at the first
					// stage without a medal; any other opens the main menu.
					if (action == 26) {
						selectedDifficulty = (byte)(selectedWorld + 1);
						if (selectedDifficulty >= 3) selectedDifficulty = 2;
						resetPendingIcon();
						inputMode = 1;
						buildScreen(38);
					} else if (action == 25) {
						currentLevel = findFirstEmptyStage(selectedWorld);
						inputMode = 2;
						buildScreen(35);
					} else {
						buildScreen(17);
					}
					GameCanvas.playSound(34, -1);
					return 0;
				}
				return 0;
			}
			case 6: {
				// Level loading
				if (phase == 0) {
					GameCanvas.stopSound();
					return 100;
				} else if (phase >= 100 && phase < 200) {
					// Phases 100 to 198 are loader steps; loadResourceStep returns the next one,
					// and 199 means done and maps to phase 1.
					int result = loadResourceStep(phase);
					if (result == 199) return 1;
					return result;
				} else if (phase == 1) {
					// The first load builds a new game and sets moreGamesOpen; later loads restart
					// the game already set up and only make sure the canvas buffer exists.
					if (!moreGamesOpen) {
						moreGamesOpen = true;
						resetGame();
					} else {
						GameData.restartLevel();
						ensureCanvasBuffer();
					}
					GameData.paused = false;
					exitRequested = false;
					GameData.dirty = true;
					state = 4;
					showStartPrompt();
					// exitRequested was just cleared, so music starts whenever the world's sound
					// id is above 0.
					if (!exitRequested && stageSoundIds[selectedWorld] > 0) {
						GameCanvas.playSound(stageSoundIds[selectedWorld], -1);
					}
					return 0;
				}
				return 0;
			}
			case 11: {
				// Reset progress
				int idx = 0;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < stagesPerWorld[i]; j++) {
						GameData.stageScores[idx] = 0;
						GameData.stageMedals[idx] = 0;
						GameData.stageStars[idx] = 0;
						idx++;
						stageCompleted[i][j] = false;
					}
				}
				progressFlag = 0;
				// After a reset only the first three stages of world 0 are open, as in a fresh
				// save.
				stageCompleted[0][0] = true;
				stageCompleted[0][1] = true;
				stageCompleted[0][2] = true;
				selectedDifficulty = 0;
				saveProgress();
				moreGamesOpen = false;
				buildScreen(19);
				return 0;
			}
			case 12: {
				if (phase == 0) {
					boolean on = GameCanvas.isSoundOn();
					GameCanvas.setSoundOn(!on);
					// Relabels the highlighted row in place; when sound comes on, the next phase
					// plays menu music after initSound.
					MenuItem item = currentMenu.getSelectedItem();
					item.setText(
						GameCanvas.getText(GameCanvas.isSoundOn() ? 135 : 136),
						item.screen.selectedIndex);
					if (GameCanvas.isSoundOn()) {
						GameCanvas.initSound(0);
						return 1;
					}
					return 0;
				} else if (phase == 1) {
					GameCanvas.playSound(34, -1);
					return 0;
				}
				return 0;
			}
			case 15: {
				// Texts are reloaded first only when no language table is present; otherwise the
				// picker is built at once.
				if (GameCanvas.getLanguages() == null && phase == 0) {
					GameCanvas.unloadResource(31);
					return 1;
				} else if (phase == 1) {
					GameCanvas.loadTexts();
					GameCanvas.loadResource(31);
					return 2;
				} else {
					buildScreen(15);
					return 0;
				}
			}
			case 21:
			case 22:
			case 46:
			case 47: {
				buildScreen(action);
				return 0;
			}
			case 36: {
				// Rebuilds the game through GameData.initGame and marks GameData dirty without
				// running the loader.
				resetGame();
				GameData.dirty = true;
				return 0;
			}
			case 37: {
				return 0;
			}
			default:
				return 0;
		}
	}

	/**
	 * Runs a menu action: most ids schedule the task or rebuild the screen of the same number,
	 * clearing inputMode for plain screens. Actions 7 and 48 leave the switch for the random stage
	 * start below; with a game set up, 7 first asks through screen 46, whose yes is 48. Actions 34
	 * and 39 confirm the same way through 47 and 49.
	 */
	public final void dispatchAction(int action, MenuScreen menu, MenuItem item) {
		switch (action) {
			case 2: case 3: case 4: case 5: case 6:
			case 11: case 12: case 15: case 22: case 37:
				GameCanvas.schedule(action);
				return;
			case 7: {
				if (moreGamesOpen) {
					GameCanvas.schedule(46);
					return;
				}
				break;
			}
			case 8: {
				moreGamesOpen = false;
				inputMode = 0;
				continueAvailable = true;
				GameCanvas.schedule(6);
				return;
			}
			case 10: {
				GameCanvas.exit();
				return;
			}
			case 13:
				return;
			case 34:
			case 39: {
				// With a game set up, going to the world list first asks through screen 47, whose
				// yes leads to 49.
				if (moreGamesOpen) {
					GameData.difficultyLocked = false;
					GameCanvas.schedule(47);
					return;
				}
			}
			// fall through
			case 18: {
				// 34, 39 and 18 all unlock the difficulty before the screen is built.
				GameData.difficultyLocked = false;
			}
			// fall through
			case 16: case 17: case 19: case 20: case 21:
			case 23: case 27: case 40: case 41:
			case 46: case 47: {
				inputMode = 0;
				buildScreen(action);
				return;
			}
			case 28: {
				// Rows 2 to 4 of screen 27 map to worlds 0 to 2.
				currentWorld = menu.selectedIndex - itemIndexOffset;
				buildScreen(action);
				return;
			}
			case 29: case 30: {
				// Adds earlier worlds' counts to turn the level into a global index, e.g. world 1
				// level 2 gives 10, whose type is stageTypes[10] = 4.
				for (int i = 0; i < selectedWorld; i++) {
					currentLevel += stagesPerWorld[i];
				}
				GameData.stageIndex = currentLevel;
				currentStageId = stageTypes[GameData.stageIndex];
				GameData.stageType = currentStageId;
				animTimer = -1;
				resetPendingIcon();
				inputMode = 1;
				buildScreen(action);
				return;
			}
			case 35: {
				if (inputMode == 0) {
					// Arriving from the world list takes the world from the row and opens its
					// first stage without a medal; coming back from the difficulty screen turns
					// the global index back into a level; other callers keep selectedWorld and
					// currentLevel as they are.
					selectedWorld = (byte)menu.selectedIndex;
					currentLevel = findFirstEmptyStage(selectedWorld);
				} else if (inputMode == 1) {
					for (int i = 0; i < selectedWorld; i++) {
						currentLevel -= stagesPerWorld[i];
					}
				}
				inputMode = 2;
				animTimer = -1;
				buildScreen(action);
				return;
			}
			case 42: {
				try {
					try {
						// Exceptions from platformRequest are passed on to the outer handler,
						// which shows screen 44.
						MIDlet midlet = (MIDlet)CoreMidlet.instance;
						String url = moreGamesUri;
						midlet.platformRequest(url);
					} catch (Exception e) {
						throw e;
					}
					return;
				} catch (Exception e) {
					buildScreen(44);
					return;
				}
			}
			case 43: {
				try {
					try {
						MIDlet midlet = (MIDlet)CoreMidlet.instance;
						String url = moreGamesUri;
						midlet.platformRequest(url);
					} catch (Exception e) {
						// ignore
					}
					// Action 43 exits the application after the request.
					GameCanvas.exit();
				} catch (Exception e) {
					buildScreen(44);
				}
				return;
			}
			case 48:
				break;
			case 49: {
				// Confirmed: the game is dropped and the world list or text screen opens as
				// progressFlag selects.
				moreGamesOpen = false;
				if (progressFlag == 1) {
					dispatchAction(34, (MenuScreen)null,
						(MenuItem)null);
				} else {
					dispatchAction(39, (MenuScreen)null,
						(MenuItem)null);
				}
				return;
			}
			default:
				return;
		}

		// Start a random stage among the unlocked ones.
		moreGamesOpen = false;
		inputMode = 0;
		int count = 0;
		int total = 0;
		// Marks the open stage types: worlds are scanned while their first flag is set, and in
		// each the stages while flags stay set, counting them in total.
		boolean[] typeSeen = new boolean[stageTypeCount];
		for (int w = 0; w < 3; w++) {
			if (!stageCompleted[w][0]) break;
			count++;
			for (int l = 0; l < stagesPerWorld[w]; l++) {
				if (!stageCompleted[w][l]) break;
				typeSeen[stageTypes[total]] = true;
				total++;
			}
		}
		// A random type, made non-negative by Math.abs (-7 % 5 = -2 gives 2), moves forward,
		// wrapping, until it reaches a type that was marked.
		int type = Math.abs(GameData.nextRandom() % stageTypeCount);
		while (!typeSeen[type]) {
			type++;
			if (type >= stageTypeCount) {
				type = 0;
			}
		}
		// A random index below total moves forward, wrapping, to a stage of that type; one exists
		// in the first total entries because the type was marked from them.
		int idx = Math.abs(GameData.nextRandom() % total);
		while (stageTypes[idx] != type) {
			idx++;
			if (idx >= total) {
				idx = 0;
			}
		}
		currentStageId = type;
		GameData.stageType = currentStageId;
		currentLevel = idx;
		GameData.stageIndex = currentLevel;
		// The world is the one whose range of global indices holds the chosen stage.
		int first = 0;
		selectedWorld = 0;
		while (idx >= first + stagesPerWorld[selectedWorld]) {
			first += stagesPerWorld[selectedWorld];
			selectedWorld++;
		}
		// Difficulty is random below the number of open worlds, e.g. 0 or 1 with two open.
		selectedDifficulty = (byte)Math.abs(
			GameData.nextRandom() % count);
		// With continueAvailable false the difficulty screen's OK leads to the main menu instead
		// of the world list.
		continueAvailable = false;
		GameCanvas.schedule(6);
	}

	// ---- Saves ----

	private void loadProgress() {
		// Reads record BRNT_SAV in the order saveProgress writes it: per stage an int score, a
		// byte medal and a byte star count, then the stage flags, progressFlag, one byte written
		// as 0 and livesLeft. A read error returns with what was read so far. Without a record
		// every stage is cleared, the first three of world 0 are opened and screen 45 gets three
		// showings.
		byte[] data = GameCanvas.readRecord("BRNT_SAV");
		if (data != null) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				int idx = 0;
				for (int w = 0; w < 3; w++) {
					for (int l = 0; l < stagesPerWorld[w]; l++) {
						GameData.stageScores[idx] = dis.readInt();
						GameData.stageMedals[idx] = dis.readByte();
						GameData.stageStars[idx] = dis.readByte();
						idx++;
					}
				}
				for (int w = 0; w < 3; w++) {
					for (int l = 0; l < stagesPerWorld[w]; l++) {
						stageCompleted[w][l] = dis.readBoolean();
					}
				}
				progressFlag = dis.readByte();
				// Skips the byte saveProgress writes as 0.
				dis.readByte();
				livesLeft = dis.readByte();
				if (livesLeft > 0) {
					hasExtraLife = true;
				}
				return;
			} catch (IOException e) {
				return;
			}
		}

		// No save found — initialize defaults
		livesLeft = 3;
		hasExtraLife = true;
		// A new array drops any flags left from earlier in the run.
		stageCompleted = new boolean[3][maxStagesPerWorld];
		int idx = 0;
		for (int w = 0; w < 3; w++) {
			for (int l = 0; l < stagesPerWorld[w]; l++) {
				GameData.stageScores[idx] = 0;
				GameData.stageMedals[idx] = 0;
				GameData.stageStars[idx] = 0;
				idx++;
				stageCompleted[w][l] = false;
			}
		}
		stageCompleted[0][0] = true;
		stageCompleted[0][1] = true;
		stageCompleted[0][2] = true;
		progressFlag = 0;
	}

	public final void saveProgress() {
		try {
			// Calculate total save data size
			int size = (3 * maxStagesPerWorld + 1) * 4 + 3 * maxStagesPerWorld;
			size++;
			size++;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
			DataOutputStream dos = new DataOutputStream(bos);
			int idx = 0;
			for (int w = 0; w < 3; w++) {
				for (int l = 0; l < stagesPerWorld[w]; l++) {
					dos.writeInt(GameData.stageScores[idx]);
					dos.writeByte(GameData.stageMedals[idx]);
					dos.writeByte(GameData.stageStars[idx]);
					idx++;
				}
			}
			for (int w = 0; w < 3; w++) {
				for (int l = 0; l < stagesPerWorld[w]; l++) {
					dos.writeBoolean(stageCompleted[w][l]);
				}
			}
			dos.writeByte(progressFlag);
			dos.writeByte(0);
			// A negative counter is stored as 0, so it never loads as positive.
			if (livesLeft > 0) {
				dos.writeByte(livesLeft);
			} else {
				dos.writeByte(0);
			}
			// An IOException leaves the stored record as it was.
			GameCanvas.writeRecord("BRNT_SAV", bos.toByteArray());
		} catch (IOException e) {
			return;
		}
	}

	// ---- Intro splash rendering ----

	private void drawSplash(Graphics g) {
		// Loading screen: once resource 16 is in it cycles frames 81, 82 and 83, one per call,
		// with text 6 beneath when resources 38 and 32 are also in; before that it draws a 60 by
		// 10 progress bar.
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (GameCanvas.isResourceLoaded(16)) {
			int splashIcon = -1;
			switch (splashFrame) {
				case 0: splashIcon = 81; break;
				case 1: splashIcon = 82; break;
				case 2: splashIcon = 83; break;
				default: break;
			}
			if (splashIcon > -1) {
				GameCanvas.drawFrame(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, splashIcon);
			}
			if (GameCanvas.isResourceLoaded(38) && GameCanvas.isResourceLoaded(32)) {
				String label = GameCanvas.getText(6);
				if (label != null) {
					GameCanvas.setFont(38, 3);
					if (splashIcon > -1) {
						GameCanvas.drawSubstring(label, 0, label.length(),
							GameCanvas.screenWidth >> 1,
							(GameCanvas.screenHeight >> 1) + (
							GameCanvas.getFrameSize(splashIcon, 1) >> 1) + 2,
							Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			splashFrame++;
			if (splashFrame > 2) {
				splashFrame = 0;
			}
		} else {
			// Loading animation
			g.setColor(0);
			g.fillRect((GameCanvas.screenWidth - 60) / 2,
				(GameCanvas.screenHeight - 10) / 2,
				60, 10);
			g.setColor(0x999999);
			g.fillRect((GameCanvas.screenWidth - 60) / 2 + 1,
				(GameCanvas.screenHeight - 10) / 2 + 1,
				58, 8);
			g.setColor(0x555555);
			// Fill width is 60 * splashFrame / 20 - 2, so frame 10 fills 28 pixels and frame 20
			// all 58; the counter then wraps to 0.
			g.fillRect((GameCanvas.screenWidth - 60) / 2 + 1,
				(GameCanvas.screenHeight - 10) / 2 + 1,
				60 * splashFrame / 20 - 2,
				8);
			splashFrame++;
			if (splashFrame > 20) {
				splashFrame = 0;
			}
		}
	}

	/**
	 * Moves to the next splash page only once its resource has loaded, restarting the page timer;
	 * after the last page it enters the menus. While hasExtraLife is set, screen 45 comes first
	 * with the 6-second countdown to the main menu and livesLeft drops by one, so with the default
	 * 3 and the counter saved it appears on three launches.
	 */
	private void advanceSplash() {
		if (splashPage + 1 < splashResourceIds.length) {
			if (GameCanvas.isResourceLoaded(splashResourceIds[splashPage + 1])) {
				splashPage++;
				splashStartTime = System.currentTimeMillis();
			}
		} else {
			state = 3;
			if (hasExtraLife) {
				buildScreen(45);
				livesLeft--;
				hasExtraLife = false;
				countdownActive = true;
			} else {
				buildScreen(17);
			}
			GameCanvas.playSound(34, -1);
		}
	}

	/**
	 * The loading screen is also what runs before the first splash page.
	 */
	private void drawIntro(Graphics g) {
		drawSplash(g);
	}

	/**
	 * Full-screen colour and centred image of the current page; splashPage must be 0 or above
	 * here.
	 */
	private void drawSplashImage(Graphics g) {
		g.setColor(splashBackgroundColors[splashPage]);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.drawFrame(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, splashImageIds[splashPage]);
	}

	// ---- Pending icon ----

	public static final void resetPendingIcon() {
		// Hides the difficulty preview icon.
		pendingIconId = -1;
	}

	/**
	 * Returns the first level of the world without a medal, or 0 when all have one, e.g. medals 2,
	 * 1, 0 in world 0 give level 2.
	 */
	private int findFirstEmptyStage(byte world) {
		int idx = 0;
		for (int i = 0; i < world; i++) idx += stagesPerWorld[i];
		for (int level = 0; level < stagesPerWorld[world]; level++) {
			if (GameData.stageMedals[idx + level] <= 0) {
				return level;
			}
		}
		return 0;
	}

	// ---- Resource loading/unloading ----

	private int loadResourceStep(int state) {
		// One loader step per call: returns the next phase, 199 when finished, or -1 for an
		// unknown phase. Background and foreground are each decoded from three resources that are
		// unloaded right after, so only one image's inputs are held at a time.
		if (state == 100) {
			GameCanvas.unloadResource(14); GameCanvas.unloadResource(18);
			GameCanvas.unloadResource(19); GameCanvas.unloadResource(27);
			GameCanvas.unloadResource(25); GameCanvas.unloadResource(26);
			GameCanvas.unloadResource(-38);
			GameCanvas.setLoadingMode(1);
			// The carousels end before the level starts.
			if (inputMode != 0) inputMode = 0;
			return 101;
		}
		if (state == 101) {
			if (!moreGamesOpen) {
				GameCanvas.loadResource(0);
			}
			return 102;
		}
		if (state == 102) {
			if (!moreGamesOpen) {
				GameData.loadLevel();
				GameCanvas.unloadResource(0);
			}
			// A background already present means this game's images were decoded earlier, so
			// decoding is skipped.
			if (GameData.backgroundImage != null) return 199;
			return 104;
		}
		if (state == 104) {
			GameCanvas.loadResource(1); GameCanvas.loadResource(2); GameCanvas.loadResource(3);
			return 105;
		}
		if (state == 105) {
			byte[] params = (byte[])GameCanvas.getResource(1);
			byte[] imageData;
			// The last two arguments are 16-bit big-endian values from the first four parameter
			// bytes, e.g. 0x01 0x40 0x00 0xF0 gives 320 and 240.
			GameData.backgroundImage = Image.createImage(
				imageData = GameData.decodeImage(params,
					(byte[])GameCanvas.getResource(2),
					(byte[])GameCanvas.getResource(3),
					(params[0] & 0xFF) << 8 | params[1] & 0xFF,
					(params[2] & 0xFF) << 8 | params[3] & 0xFF),
				0, imageData.length);
			GameCanvas.unloadResource(1); GameCanvas.unloadResource(2); GameCanvas.unloadResource(3);
			return 114;
		}
		if (state == 114) {
			GameCanvas.loadResource(4); GameCanvas.loadResource(5); GameCanvas.loadResource(6);
			return 115;
		}
		if (state == 115) {
			byte[] params = (byte[])GameCanvas.getResource(4);
			byte[] imageData;
			GameData.foregroundImage = Image.createImage(
				imageData = GameData.decodeImage(params,
					(byte[])GameCanvas.getResource(5),
					(byte[])GameCanvas.getResource(6),
					(params[0] & 0xFF) << 8 | params[1] & 0xFF,
					(params[2] & 0xFF) << 8 | params[3] & 0xFF),
				0, imageData.length);
			GameCanvas.unloadResource(4); GameCanvas.unloadResource(5); GameCanvas.unloadResource(6);
			return 117;
		}
		if (state == 117) {
			if (GameData.stageType == 4) GameCanvas.loadResource(23);
			if (GameData.stageType == 0) GameCanvas.loadResource(15);
			GameCanvas.loadResource(29); GameCanvas.loadResource(30);
			GameCanvas.loadResource(-53); GameCanvas.loadResource(21);
			GameCanvas.loadResource(-49); GameCanvas.loadResource(-50);
			GameCanvas.loadResource(-54); GameCanvas.loadResource(28);
			// 8 and 13 are where worlds 1 and 2 start in the global index, so each world loads its
			// own set.
			if (currentLevel < 8) {
				GameCanvas.loadResource(9); GameCanvas.loadResource(-42);
				GameCanvas.loadResource(-43);
			} else if (currentLevel < 13) {
				GameCanvas.loadResource(7); GameCanvas.loadResource(-36);
				GameCanvas.loadResource(-37);
			} else {
				GameCanvas.loadResource(8); GameCanvas.loadResource(-39);
				GameCanvas.loadResource(-40); GameCanvas.loadResource(-35);
				GameCanvas.loadResource(-33); GameCanvas.loadResource(-34);
			}
			GameCanvas.loadResource(12); GameCanvas.loadResource(-45);
			GameCanvas.loadResource(-41); GameCanvas.loadResource(-46);
			GameCanvas.loadResource(24); GameCanvas.loadResource(22);
			return 199;
		}
		return -1;
	}

	/**
	 * Leaves the level: drops the decoded images and level data, unloads level resources, loads
	 * the menu resources and calls initSound(1).
	 */
	private void unloadResources() {
		GameData.backgroundImage = null;
		GameData.spriteImage = null;
		GameData.tileImage = null;
		GameData.foregroundImage = null;
		GameData.effectImage = null;
		GameData.hudImage = null;
		GameData.overlayImage = null;
		GameData.releaseLevel();
		GameCanvas.unloadResource(11);
		GameCanvas.unloadResource(23); GameCanvas.unloadResource(29); GameCanvas.unloadResource(30);
		GameCanvas.unloadResource(21); GameCanvas.unloadResource(-49); GameCanvas.unloadResource(-50);
		GameCanvas.unloadResource(28); GameCanvas.unloadResource(8); GameCanvas.unloadResource(-39);
		GameCanvas.unloadResource(-35); GameCanvas.unloadResource(12); GameCanvas.unloadResource(-45);
		GameCanvas.unloadResource(-41); GameCanvas.unloadResource(9); GameCanvas.unloadResource(7);
		GameCanvas.unloadResource(-46); GameCanvas.unloadResource(15); GameCanvas.unloadResource(-42);
		GameCanvas.unloadResource(-36); GameCanvas.unloadResource(-33); GameCanvas.unloadResource(-43);
		GameCanvas.unloadResource(-37); GameCanvas.unloadResource(-34); GameCanvas.unloadResource(-40);
		GameCanvas.loadResource(14); GameCanvas.loadResource(10); GameCanvas.loadResource(18);
		GameCanvas.loadResource(19); GameCanvas.loadResource(20); GameCanvas.loadResource(27);
		GameCanvas.loadResource(25); GameCanvas.loadResource(26); GameCanvas.loadResource(-38);
		GameCanvas.loadResource(17);
		GameCanvas.initSound(1);
	}

	/**
	 * Loads texts and the resources needed before task 0, the language choice, runs.
	 */
	private void loadLevelResources() {
		GameCanvas.loadTexts();
		GameCanvas.loadResource(31); GameCanvas.loadResource(16); GameCanvas.loadResource(13);
		GameCanvas.loadResource(38); GameCanvas.loadResource(39); GameCanvas.loadResource(38);
	}

	/**
	 * Starts a new game in GameData and makes sure its drawing buffer exists.
	 */
	public final void resetGame() {
		GameData.initGame();
		ensureCanvasBuffer();
	}

	public static final void ensureCanvasBuffer() {
		// Created once, 28 pixels shorter than the view; later calls keep the existing buffer.
		if (GameData.canvasBuffer == null) {
			GameData.createCanvasBuffer(GameData.viewWidth, GameData.viewHeight - 28);
		}
	}

	/**
	 * Renders the level; handleEvent returns early when the result is nonzero.
	 */
	private int getCellState(int flag) {
		return GameData.render(flag);
	}

	private int handleGameKey(int key) {
		// After an exit request the level is no longer stepped, and task 5 is scheduled every
		// frame while in state 4.
		if (exitRequested) {
			if (state == 4) {
				GameCanvas.schedule(5);
			}
			return 0;
		}
		return GameData.update(key);
	}

	private void handleMenuKey(int key) {
		// Key 5 in a level asks to exit; other keys go to the level.
		switch (key) {
			case 5:
				exitRequested = true;
				break;
			default:
				GameData.handleKey(key);
				break;
		}
	}

	/**
	 * Builds GameData.sineTable once: 256 steps of a full sine wave scaled to plus or minus 63,
	 * from a quarter wave of 65 values. Step i of each quarter uses qt[i] rising, qt[64 - i]
	 * falling, then both negated, so step 64 is 63, step 128 is 0 and step 192 is -63.
	 */
	public static final void initSineTable() {
		if (GameData.sineTable == null) {
			GameData.sineTable = new byte[256];
			int idx = 0;
			short[] qt = {
				0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23,
				24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42,
				44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57,
				57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63,
				63, 63, 63, 63
			};
			while (idx < 64) {
				GameData.sineTable[idx] = (byte)qt[idx];
				GameData.sineTable[64 + idx] = (byte)qt[64 - idx];
				GameData.sineTable[128 + idx] = (byte)(-qt[idx]);
				GameData.sineTable[192 + idx] = (byte)(-qt[64 - idx]);
				idx++;
			}
		}
	}
}
