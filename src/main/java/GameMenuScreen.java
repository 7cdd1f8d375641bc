/*
 * Drives the game's front end: the first-run language choice, the sound prompt, the splash logos,
 * every menu screen, the collection browser with its sliding item view, the staged loading of
 * level graphics and the save record of scores, medals, stars and unlocks. Menu item and soft key
 * actions arrive in handleEvent, which either rebuilds a screen through buildScreen or posts a
 * numbered action with GameCanvas.postAction. Posted actions come back as handleAction calls that
 * run one step each and return the next step number. buildScreen refills the single shared Menu,
 * and handleItemEvent paints animated highlights, arrows and artwork while that Menu draws itself.
 * The fields state, gameMode, colorScheme, selectedCategory and itemColumnOffset are shared by all
 * of these paths and decide which screen, animation and level is used.
 */
import com.cyreria.core.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMenuScreen {
    /**
     * Preselected language index for the first-run picker; handleAction decodes it from a negative
     * chooseLocale result, and building screen 14 applies it before the items are created.
     */
    private static int localeIndex = -1;
    public static final int MG_NONE = 0;
    public static final int MG_STATIC = 1;
    public static final int MG_WAP = 2;
    /**
     * One of MG_NONE, MG_STATIC or MG_WAP, fixed once by the static block; buildScreen adds the
     * More Games entry to the main menu only when it is not MG_NONE.
     */
    public static int moreGamesMode;
    /**
     * Target handed to platformRequest; the static block never leaves the mode at MG_WAP when this
     * is null or blank.
     */
    public static String moreGamesUri;

    // Reads the "More Games" mode and target URI from the application properties.
    static {
        String url = null;
        String moreGames = AppContext.app.getProperty("MoreGames_Impl", 1);
        if (moreGames == null) {
            moreGamesMode = MG_NONE;
        } else {
            String mode = moreGames.toLowerCase();
            moreGamesMode = MG_NONE;

            // Matching is exact after lower-casing but without trimming, so "Static" selects
            // MG_STATIC while "static " with a trailing space leaves MG_NONE.
            if (mode.equals("static")) {
                moreGamesMode = MG_STATIC;
            }
            if (mode.equals("wap")) {
                moreGamesMode = MG_WAP;
            }
            if (mode.equals("wapstatic")) {
                moreGamesMode = MG_WAP;
            }

            // The URI is read only for a mode that shows the entry. Without a usable URI "wap"
            // drops the entry entirely while "wapstatic" falls back to the static page; blankness
            // is judged after trim, so a value of spaces counts as missing.
            if (moreGamesMode != MG_NONE) {
                url = AppContext.app.getProperty("MoreGames_WAP_URI", 1);
                if (mode.equals("wap") && (url == null || url.trim().equals(""))) {
                    moreGamesMode = MG_NONE;
                }
                if (mode.equals("wapstatic") && (url == null || url.trim().equals(""))) {
                    moreGamesMode = MG_STATIC;
                }
            }
        }

        // For MG_STATIC the URI is still stored when present; it is null whenever the property was
        // absent.
        moreGamesUri = url;
    }

    /**
     * Sound played when a level starts, indexed by selectedCategory.
     */
    public static final int[] sceneIds = {69, 70, 71};
    private Menu activeMenu = null;
    /**
     * The only Menu instance: every screen is built into it, so building one screen discards the
     * previous one.
     */
    private Menu mainMenu = new Menu();
    /**
     * Launches on which the notice screen (id 45) is still due; loadGame reads it, advanceLogo
     * decrements it and saveGame writes it back, storing 0 for negative values.
     */
    private static byte noticeCount = 0;
    private static boolean showNotice = false;
    /**
     * With drawCountdown set, processTick subtracts each frame time from timeLeft, which starts at
     * 6000, and opens the main menu (17) once it reaches zero.
     */
    private static boolean drawCountdown = false;
    private static int timeLeft = 6000;
    private static final int ST_INIT = 1;
    private static final int ST_SPLASH = 2;
    private static final int ST_MENU = 3;
    private static final int ST_GAME = 4;
    /**
     * Goes ST_INIT to ST_SPLASH in action 1, ST_SPLASH to ST_MENU in advanceLogo, ST_MENU to
     * ST_GAME in action 6, and back to ST_MENU in actions 5, 25 and 26.
     */
    private int state = ST_INIT;
    /**
     * Clock cast to int; only differences of two casts are used, and int subtraction keeps those
     * correct across the cast's wrap.
     */
    private int lastTime;
    private int slideOffset;
    /**
     * Fixed-point stripe position with 14 fractional bits: the pixel shift is stripeScroll >> 14,
     * kept between 0 and 69, the spacing of the stripe sprites. The highlight (event 9) and the
     * band (event 1) both move this one field.
     */
    private int stripeScroll;
    /**
     * Milliseconds between the last two background paints (event 1 in handleItemEvent); the
     * highlight, arrow and slide animations all scale by it.
     */
    private int deltaTime;
    /**
     * -1 while no slide runs, otherwise milliseconds elapsed in the current slide phase.
     */
    private int transitionTicks;
    /**
     * True during the first, outgoing phase of a slide; buildScreen arms it on screens 29, 30 and
     * 35.
     */
    private boolean needsTransition;
    /**
     * True for a move to the next entry, which slides content left; false for a move back, which
     * slides it right.
     */
    private boolean buttonSide;
    /**
     * Item the side arrows are drawn around; it lags the menu's selection until the arrows have
     * slid out to the screen edge.
     */
    public MenuItem focusedItem = null;
    /**
     * Pixels by which both arrows are pushed away from the focused item.
     */
    public int arrowOffset = 0;
    /**
     * Set for the first arrow paint after focusedItem changes, so that paint restarts the arrows
     * at the screen edges.
     */
    public boolean mScreenPopReplace = false;
    /**
     * Top of the highlight bar, eased towards the selected row each frame.
     */
    private int focusY = 0;
    /**
     * Screen 27 puts the star total and the rating rows before its three group rows, so the group
     * index is the selected index minus 2.
     */
    private static final int COLLECTION_ITEM_OFFSET = 2;
    /**
     * Animation counter of drawLoading: 0 to 2 for the sprite cycle, 0 to 20 for the progress bar.
     */
    private int loadingFrame = 0;
    /**
     * -1 before the first logo; otherwise an index into the parallel SPLASH_* arrays below.
     */
    private int logoIndex;
    private long logoStartTime;
    /**
     * SPLASH_FRAMES, SPLASH_IMAGE_IDS, SPLASH_DELAYS and SPLASH_BG_COLORS are read with the same
     * logo index and must keep equal lengths.
     */
    private static final int[] SPLASH_FRAMES = {40, 54};
    private static final int[] SPLASH_IMAGE_IDS = {137, 399};
    private static final int[] SPLASH_DELAYS = {3000, 3000};
    private static final int[] SPLASH_BG_COLORS = {0, 0};
    /**
     * 1 makes the main menu's collection entry open the collection (34) instead of the locked
     * message (39); it is saved with the progress.
     */
    public static byte collectionUnlocked;
    /**
     * 0 for plain list screens, 1 for the colour scheme screens (29, 30, 38), 2 for the
     * single-item view (35); it selects the key handling in handleNavigation, the drawing in
     * handleItemEvent and whether buildScreen centres the menu.
     */
    private byte gameMode;
    public static int paletteId;
    /**
     * 0 to 2; picks the labels on screens 29, 30 and 38, the marker icon, and which background
     * becomes the main one during loading.
     */
    public static byte colorScheme;
    /**
     * Sprite drawn on the scheme screens; set by selectMarkerIcon from colorScheme.
     */
    private static int themeIcon;
    public boolean gameStarted = false;
    private boolean exiting;
    /**
     * Group shown on screen 28, taken from the row picked on screen 27.
     */
    public static int collectionPage;
    /**
     * Position inside selectedCategory while browsing. handleEvent 29/30 and the random level pick
     * turn it into a global item index from 0 to 17, which runLoadingStep relies on when it picks
     * resources.
     */
    private static int itemColumnOffset;
    private static int selectedTheme;
    public static final int E_GRP_SIZE = 8;
    /**
     * The sizes 8, 5 and 5 add up to ITEM_COUNT 18. An item's global index is the sum of the
     * earlier group sizes plus its position, e.g. group 2, position 1 is 8 + 5 + 1 = 14.
     */
    public static final int[] E_GRP_SIZES = {8, 5, 5};
    public static final int S_THEMES = 5;
    public static final int ITEM_COUNT = 18;
    /**
     * Every row has E_GRP_SIZE slots, but only the first E_GRP_SIZES[row] are read, saved or
     * loaded.
     */
    public static boolean[][] itemUnlocked = new boolean[3][E_GRP_SIZE];
    public static byte selectedCategory;
    public static final int[] E_GRP_NAMES = {59, 60, 61};
    /**
     * Decides where the OK key of screen 38 leads: the collection (34) when true, the main menu
     * (18) when false.
     */
    public static boolean playingFromCollection;
    /**
     * Theme, 0 to S_THEMES - 1, of each global item index; the random level pick and the item
     * view's theme sprite read it.
     */
    public static final byte[] itemTheme = {0, 4, 3, 0, 4, 3, 1, 2, 3, 0, 4, 1, 2, 4, 3, 0, 1, 2};
    /**
     * Text ids of item names, one row per group; row lengths must match E_GRP_SIZES.
     */
    public static final int[][] CATEGORIES = {
        {26, 27, 28, 29, 30, 31, 32, 33},
        {34, 35, 36, 37, 38},
        {39, 40, 41, 42, 43}};
    /**
     * Item picture per global index, drawn in the item view.
     */
    public static final int[] SPRITE_IDS = {
        296, 297, 298, 299, 300, 301, 302, 303, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295};
    /**
     * The rating is the count of thresholds not above the star total: 25 stars pass 6, 12 and 22,
     * giving rating 3.
     */
    public static final byte[] SCORE_THRESHOLDS = {6, 12, 22, 32, 42, 52, 62, 72, 82, 88};
    /**
     * Eleven entries, one more than SCORE_THRESHOLDS, because the rating ranges from 0 to 10.
     */
    public static final int[] RATING_STRINGS = {64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74};
    /**
     * Second background chosen for the first start of a game, reused when the game is restarted.
     */
    private static int savedPalette;
    public static short[] mapData;
    public static short[] tileBuffer = new short[1024];
    public static final int[] levelLayout = {
        1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 1, 2, 400, 2,
        3, 400, 2, 3, 370, 1, 1, 510, 2, 3, 360, 1, 1, 510, 2, 3,
        350, 1, 1, 510, 2, 3, 340, 9, 8, 530, 4, 5, 330, 9, 8, 530,
        4, 5, 320, 9, 8, 530, 4, 5, 310, 9, 8, 530, 4, 5, 300, 9,
        8, 600, 5, 6, 290, 9, 8, 600, 5, 6, 280, 5, 4, 600, 5, 6,
        250, 5, 4, 700, 9, 8, 200, 5, 4, 700, 9, 8, 150, 5, 4, 700,
        9, 8, 100, 5, 4, 700, 6, 5, 100, 3, 2, 750};
    public static final int[] rewardScores = {
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500,
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500,
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500,
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500,
        10000, 12500};
    public static boolean[] tileWalkable = {true, true, true,
        false, true, true, true, false, false, true, false, false, true,
        false, true, false, true, true, true, false, true, true, false,
        true, true, false, true, true, false, true, true, true, false,
        true, false, true, true, false, true, false, true, true, true,
        true, false, true, true, true, true, true, false, true, false,
        false, true, false, true, true, true, true, true, true, true,
        true, true, true, true, false, true, false};
    public static final short[] tileFrames = {
        -1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 77, 78, 79, 80, 81, 82, 83, -1, -1, -1, 88, 111, 112};
    public static final byte[] tileLayers = {0, 0, 0, 0, 0, 0, 2, 2,
        1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1,
        2, 2, 2, 1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
    public static final short[] tileIds = {
        362, 347, 361, 349, 348, 363, 346, 465,
        430, 330, 326, 340, 333, 332, 325, 346, 327, 311, 312, 314, 313, 341, 328, 338,
        -197, 329, 316, 430, -196, 339,
        -191, 345, 343, 344, 321, 324, 323, 322, -1, -1, -1, -1, 430, -1, -1, -1};
    public static final short[] overlayIds = {-1, -1, -1, -1, -1,
        -1, -1, 385, -1, 379, 378, 384, 383, -1, 377, -1, 378, -1, -1, -1, -1,
        -1, -1, 384, -1, 384, 384, -1, -1, -1, -1, -1, 381, 382, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1};
    public static final short[] bonusIds = {-1, -1, 85, 86, -1, 87, -1};
    public static final int[] tileFlagMasks = {0, 768, 1023, 1023, 511, 640, 400,
        640, 2023, 1023, 2023, 2023, 2023, 2023, 1023, 1023, 480, 2023};

    public static final int[] gridIds1 = {
        72, 73, 74, 75, 76, 81, 101, 100, 99, 98, 97, 96, 102,
        103, 104, 105, 468, 467, 466, 80, 79, 78, 77};
    public static final int[] gridIds2 = {
        405, 406, 407, 408, 409, 415, 435, 434, 433, 432, 431,
        430, 436, 437, 438, 439, 440, 470, 414, 413, 412, 411, 410};
    public static final int[] gridIds3 = {
        447, 448, 449, 450, 451, 452, 459, 458, 457, 456, 455,
        454, 460, 461, 462, 463, 464, 453, 446, 445, 444, 443, 442};
    public static final int[] gridIds4 = {
        82, 83, 84, 85, 86, 87, 88, 81};
    public static final int[] gridIds5 = {
        89, 90, 91, 92, 93, 94, 95, 467};
    public static final int[] gridIds6 = {
        416, 417, 418, 419, 420, 421, 422, 415};
    public static final int[] gridIds7 = {
        423, 424, 425, 426, 427, 428, 429, 470};

    public static final byte[] spriteDataA = {0, -8, 0, 0, 0, -8, 0,
        9, 0, -8, 0, 18, 0, -3, 0, 27, 0, -3, 0, 32, 0, -3, 0, 37, 0, -3, 0,
        42, 0, -7, 0, 0, 0, -7, 0, 9, 0, -7, 0, 47, 0, -7, 0, 56, 0, -3, 0, 65,
        0, -7, 0, 74, 0, -7, 0, 83, 0, -3, 0, 92, 0, -3, 0, 101, 0, -7, 0, 110,
        0, -7, 0, 119};
    public static final byte[] spriteDataB = {3, 4, 0, 3, 4, 1, 1, 1,
        2, 1, 1, 3, 1, 1, 4, 7, 1, 5, 1, 1, 6, 1, 2, 7, 1, 1, 8, 1, 1, 9, 1, 1,
        10, 1, 1, 11, 1, 1, 12, 1, 1, 13, 1, 1, 14, 1, 1, 15};
    public static final byte[] spriteDataC = {0, -3, 0, 0, 0, -3, 0,
        5, 0, -4, 0, 10, 0, -4, 0, 15, 0, -4, 0, 20, 0, -4, 0, 29, 0, -4, 0, 38,
        0, -6, 0, 43, 0, -6, 0, 48, 0, -6, 0, 53, 0, -3, 0, 58, 0, -3, 0, 67, 0,
        -3, 0, 76, 0, -4, 0, 85, 0, -5, 0, 94, 0, -3, 0, 99, 0, -3, 0, 104, 0,
        -3, 0, 109, 0, -3, 0, 118, 0, -3, 0, 127, 0, -3, 0, -120, 0, -3, 0, -111};
    public static final byte[] spriteDataD = {2, 1, 0, 1, 2, 1, 1, 1,
        2, 1, 1, 2, 1, 2, 3, 1, 2, 3, 1, 1, 4, 1, 1, 4, 1, 1, 5, 1, 1, 5, 1, 1,
        6, 1, 1, 6, 1, 1, 7, 1, 2, 7, 1, 1, 8, 2, 3, 9, 2, 3, 10, 2, 3, 11, 2, 3,
        12, 1, 3, 13, 1, 3, 14, 1, 2, 15, 2, 1, 16, 1, 1, 17, 2, 2, 18, 2, 3,
        19};
    public static final byte[] spriteDataE = {0, -2, 0, 0, 0, -2, 0,
        5, 0, -2, 0, 10, 0, -2, 0, 15, 0, -2, 0, 20, 0, -2, 0, 25, 0, -2, 0, 30,
        0, -2, 0, 39, 0, -2, 0, 48, 0, -2, 0, 53, 0, -2, 0, 58, 0, -2, 0, 67, 0,
        -2, 0, 76, 0, -2, 0, 81, 0, -9, 0, 86, 0, -2, 0, 95, 0, -2, 0, 104, 0,
        -4, 0, 113, 0, -4, 0, 122};
    public static final byte[] spriteDataF = {1, 1, 0, 1, 1, 9, 2, 2,
        1, 1, 1, 10, 1, 1, 2, 1, 1, 2, 2, 2, 3, 2, 2, 3, 2, 2, 4, 2, 2, 4, 1, 1,
        5, 1, 1, 5, 1, 2, 6, 1, 2, 6, 4, 8, 7, 4, 8, 8};

    /**
     * Returns the index of the language to use, or -1 - k to ask for the language menu with entry
     * k preselected. A forceLocale other than -1 is returned unchanged. Otherwise the Force-Locale
     * property decides: absent or shorter than two characters means follow the handset, "menu"
     * means follow the handset but show the menu, "auto-xx" tries the handset and then xx, and any
     * other value tries itself before the handset. Entries of availableLocales may be shortened in
     * place.
     */
    public final int chooseLocale(String[] availableLocales, int forceLocale) {
        // A single language needs no choice, whatever the property says.
        if (availableLocales.length == 1) {
            return 0;
        }

        String forcedLocale = AppContext.app.getProperty("Force-Locale", 1);

        if (forceLocale == -1) {
            int mode;

            if (forcedLocale == null) {
                mode = 2;
            } else if ((forcedLocale = forcedLocale.toLowerCase().trim()).length() < 2) {
                mode = 2;
            } else if (forcedLocale.equals("menu")) {
                mode = 1;
            } else if (forcedLocale.startsWith("auto-")) {
                mode = 3;
                // Only the code after "auto-" is kept for the fallback comparison.
                forcedLocale = forcedLocale.substring(5);
            } else {
                mode = 4;
            }

            // shorten locale names to their two-letter prefix where that stays unambiguous
            for (int v2 = 0; v2 < availableLocales.length; ++v2) {
                if (availableLocales[v2].length() > 2) {
                    // With {"en-gb", "en-us", "de-de"} only "de-de" becomes "de"; each English
                    // code keeps its full form because its prefix also starts the other. This runs
                    // before matching, so handset locale "de-at" then matches "de". handleAction
                    // passes a fresh array of codes, so the shortening stays local.
                    String variant = availableLocales[v2].substring(0, 2);

                    boolean unique = true;

                    for (int v5 = 0; v5 < availableLocales.length; ++v5) {
                        if ((v2 != v5) && (availableLocales[v5].startsWith(variant))) {
                            unique = false;
                            break;
                        }
                    }

                    if (unique) {
                        availableLocales[v2] = variant;
                    }
                }
            }

            // The handset locale is tried first in the default, menu and auto modes.
            if ((mode == 2) || (mode == 3) || (mode == 1)) {
                forceLocale = matchSystemLocale(availableLocales);
                // a negative result asks for the language menu with this preselection
                if ((mode == 1) && (forceLocale > -1)) {
                    // Index 0 becomes -1, 1 becomes -2; without a match forceLocale stays -1,
                    // which handleAction reads back as entry 0.
                    forceLocale = -1 - forceLocale;
                }
            }

            // Prefix match of the forced code against the entries: "fr-ca" selects an entry "fr".
            // In auto mode this runs only when the handset gave no match.
            if ((mode == 4) || ((mode == 3) && (forceLocale == -1))) {
                for (int v2 = 0; v2 < availableLocales.length; ++v2) {
                    if (forcedLocale.startsWith(availableLocales[v2])) {
                        forceLocale = v2;
                        break;
                    }
                }
            }

            // An explicit code that matches nothing falls back to the handset locale.
            if ((mode == 4) && (forceLocale == -1)) {
                forceLocale = matchSystemLocale(availableLocales);
            }
        }

        return forceLocale;
    }

    /**
     * Compares the MIDP property microedition.locale, lower-cased and trimmed, with the entries in
     * order and returns the first entry that is a prefix of it, e.g. handset "en-us" matches "en".
     * It returns -1 when the property is absent or under two characters, or as soon as an entry is
     * longer than the handset code and starts with it: handset "pt" against "pt-br" gives -1 even
     * if a later entry is "pt".
     */
    private int matchSystemLocale(String[] availableLocales) {
        int matchIndex = -1;
        String v2;
        if ((v2 = System.getProperty("microedition.locale")) != null) {
            v2 = v2.toLowerCase().trim();
            int len1;
            if ((len1 = v2.length()) < 2) {
                return -1;
            } else {
                for (int v7 = 0; v7 < availableLocales.length; ++v7) {
                    if ((availableLocales[v7].length() > len1) &&
                        (availableLocales[v7].startsWith(v2))) {
                        return -1;
                    }

                    if (v2.startsWith(availableLocales[v7])) {
                        return v7;
                    }
                }

                return matchIndex;
            }
        } else {
            return matchIndex;
        }
    }

    /**
     * Refills mainMenu for the given screen id and makes it the active menu. Each case sets the
     * title, items and two soft keys; the numbers passed to setSoftKey and MenuItem match the
     * action ids that handleEvent switches on. Afterwards the menu is laid out and repainted, and
     * list screens are centred vertically.
     */
    private void buildScreen(int menuId) {
        // The menu is cleared and given default styles before every screen, so settings made by
        // the previous screen never carry over; cases only override what differs.
        mainMenu.clear();
        mainMenu.clearSoftKey(0);
        mainMenu.clearSoftKey(1);
        mainMenu.header = null;
        mainMenu.footer = null;
        mainMenu.id = menuId;
        focusedItem = null;
        mainMenu.setStyle(9, 73);
        mainMenu.setLayout(12, 73);
        mainMenu.setStyle(5, 256);
        mainMenu.setStyle(8, 0);
        switch (menuId) {
            case 14:
            case 15: {
                // Screen 14 is the first-run picker and first switches to localeIndex so its
                // labels use the preselected language; screen 15 comes from the options and adds a
                // back key. Both highlight the current language.
                String[][] languages = GameCanvas.getLanguages();

                if (menuId == 14) {
                    GameCanvas.setLanguage(localeIndex);
                }

                mainMenu.setLayout(2, 16);
                mainMenu.setTitle(null, -1, 1);
                mainMenu.setSoftKey(0, languages[GameCanvas.getLanguage()][2], 0, -2, true);

                if (menuId == 15) {
                    mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 19, true);
                }

                for (int i = 0; i < languages.length; ++i) {
                    // Column 0 of a language row is its item text and column 2 its extra text and
                    // left soft key label; refreshItemLabel uses columns 3 and 4.
                    MenuItem item = new MenuItem(languages[i][0], -1, mainMenu, 2);
                    item.extraText = languages[i][2];
                    mainMenu.addItem(item);
                }

                if (menuId == 14 || menuId == 15) {
                    mainMenu.setSelectedIndex(GameCanvas.getLanguage());
                }

                break;
            }
            case 16:
                mainMenu.setLayout(2, 16);
                mainMenu.setTitle(null, 0, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 3, false);
                mainMenu.setSoftKey(1, GameCanvas.getText(10), 0, 4, false);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(17), -1, mainMenu, -1));
                break;
            case 17:
            case 18:
                // Clearing the countdown keeps the notice timeout from reopening the main menu
                // while another screen is up.
                drawCountdown = false;
                mainMenu.setStyle(9, 73);
                mainMenu.setLayout(12, 73);
                mainMenu.setTitle(null, 0, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(7), 0, 23, false);

                // The continue entry appears only after a game has been started in this session.
                if (gameStarted) {
                    mainMenu.addItem(new MenuItem(GameCanvas.getText(25), -1, mainMenu, 6));
                }

                mainMenu.addItem(new MenuItem(GameCanvas.getText(18), -1, mainMenu, 7));

                // The entry text is the same either way; only its action differs, opening the
                // collection or the locked message.
                if (collectionUnlocked == 1) {
                    mainMenu.addItem(new MenuItem(GameCanvas.getText(58), -1, mainMenu, 34));
                } else {
                    mainMenu.addItem(new MenuItem(GameCanvas.getText(58), -1, mainMenu, 39));
                }

                mainMenu.addItem(new MenuItem(GameCanvas.getText(19), -1, mainMenu, 27));
                mainMenu.addItem(new MenuItem(GameCanvas.getText(20), -1, mainMenu, 19));
                mainMenu.addItem(new MenuItem(GameCanvas.getText(21), -1, mainMenu, 22));
                mainMenu.addItem(new MenuItem(GameCanvas.getText(22), -1, mainMenu, 21));

                if (moreGamesMode != MG_NONE) {
                    int act;

                    // The static mode opens the text page 41; the WAP mode opens confirmation 40,
                    // whose yes key posts 43 to open moreGamesUri.
                    if (moreGamesMode == MG_STATIC) {
                        act = 41;
                    } else {
                        act = 40;
                    }

                    mainMenu.addItem(new MenuItem(GameCanvas.getText(137), -1, mainMenu, act));
                }

                mainMenu.addItem(new MenuItem(GameCanvas.getText(7), -1, mainMenu, 23));
                break;
            case 19:
                mainMenu.setTitle(GameCanvas.getText(20), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(133), -1, mainMenu, 20));
                mainMenu.addItem(new MenuItem(GameCanvas.getText(GameCanvas.isSoundEnabled() ? 135 : 136), -1, mainMenu, 12));
                mainMenu.addItem(new MenuItem(GameCanvas.getText(14), -1, mainMenu, 15));
                break;
            case 20:
                mainMenu.setTitle(GameCanvas.getText(133), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 11, false);
                mainMenu.setSoftKey(1, GameCanvas.getText(10), 0, 19, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(134), -1, mainMenu, -1));
                break;
            case 21:
                mainMenu.setStyle(9, 72);
                mainMenu.setLayout(12, 73);
                mainMenu.setTitle(GameCanvas.getText(22), -1, 1);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);

                mainMenu.addItem(new MenuItem(
                    GameCanvas.formatText(52,
                        new String[]{
                            AppContext.app.getProperty("MIDlet-Version", 1)
                        }),
                    -1, mainMenu, -1));

                break;
            case 22: {
                mainMenu.setStyle(9, 72);
                mainMenu.setLayout(12, 73);
                mainMenu.setTitle(GameCanvas.getText(21), -1, 1);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);

                // Text 130 is filled with text 50 or 51 depending on the value-4 bit of
                // GameCanvas.getOption(0).
                mainMenu.addItem(new MenuItem(
                    GameCanvas.formatText(130,
                        new String[]{
                            (GameCanvas.getOption(0) & 4) != 0
                            ? GameCanvas.getText(50)
                            : GameCanvas.getText(51)
                        }), -1, mainMenu, -1));

                mainMenu.addItem(new MenuItem(GameCanvas.getText(49), -1, mainMenu, -1));

                MenuItem footerItem = new MenuItem();
                footerItem.setStyle(1, 0);
                mainMenu.addItem(footerItem);
                footerItem.setText(GameCanvas.getText(47), -1);

                break;
            }
            case 23:
                mainMenu.setTitle(GameCanvas.getText(7), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 10, false);
                mainMenu.setSoftKey(1, GameCanvas.getText(10), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(134), -1, mainMenu, -1));
                break;
            case 27: {
                mainMenu.setTitle(GameCanvas.getText(19), -1, 1);
                // Stars of all 18 items are summed and rated against SCORE_THRESHOLDS.
                int rating = 0;
                int totalStars = 0;
                for (int i = 0; i < ITEM_COUNT; i++) {
                    totalStars += GameData.stars[i];
                }
                for (int i = 0; i < SCORE_THRESHOLDS.length; i++) {
                    if (SCORE_THRESHOLDS[i] <= totalStars) {
                        rating++;
                    }
                }

                // The star row and the rating row come first, then the three group rows;
                // handleEvent 28 subtracts COLLECTION_ITEM_OFFSET because of this order.
                MenuItem starsItem = new MenuItem("" + totalStars, 375, mainMenu, -1);
                starsItem.setStyle(15, 0x555555);
                mainMenu.addItem(starsItem);

                MenuItem ratingItem = new MenuItem(
                    GameCanvas.getText(63) + " " + GameCanvas.getText(RATING_STRINGS[rating]),
                    -1, mainMenu, -1);
                ratingItem.setStyle(15, 0x555555);
                mainMenu.addItem(ratingItem);
                ratingItem.setStyle(15, 0x555555);

                mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);

                for (int i = 0; i < 3; i++) {
                    mainMenu.addItem(new MenuItem(GameCanvas.getText(E_GRP_NAMES[i]), -1, mainMenu, 28));
                }
                break;
            }
            case 28: {
                // Layouts 14 and 15 both get one eighth of the screen width, 30 px at a width of
                // 240.
                mainMenu.setLayout(14, GameCanvas.screenWidth >> 3);
                mainMenu.setLayout(15, GameCanvas.screenWidth >> 3);
                mainMenu.setTitle(GameCanvas.getText(19), -1, 1);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 27, true);

                // Sum of the earlier group sizes gives the page's first global index, e.g. 8 for
                // page 1.
                int firstItem = 0;
                for (int i = 0; i < collectionPage; i++) {
                    firstItem += E_GRP_SIZES[i];
                }
                for (int i = 0; i < E_GRP_SIZES[collectionPage]; i++) {
                    short icon;
                    // A scored item shows its medal sprite; an unscored one shows sprite 278 when
                    // locked and no icon when unlocked. Locked rows are also greyed.
                    if (GameData.scores[i + firstItem] <= 0) {
                        if (!itemUnlocked[collectionPage][i]) {
                            icon = 278;
                        } else {
                            icon = -1;
                        }
                    } else {
                        icon = GameData.medalSprites[GameData.medals[i + firstItem]];
                    }

                    mainMenu.setStyle(9, 72);
                    MenuItem levelItem = new MenuItem(
                        GameCanvas.getText(CATEGORIES[collectionPage][i]),
                        icon, mainMenu, -1);

                    if (!itemUnlocked[collectionPage][i]) {
                        levelItem.setStyle(15, 0x555555);
                    }

                    mainMenu.addItem(levelItem);
                }
                break;
            }
            case 29:
            case 30:
            case 38: {
                // Screen 38 is shown after a game that ended with action 26 and only has an OK
                // key; screens 29 and 30 let the player start (action 8) or go back to the item
                // view (35).
                if (menuId == 38) {
                    mainMenu.setTitle(GameCanvas.getText(124), -1, 1);
                    if (playingFromCollection) {
                        mainMenu.setSoftKey(0, GameCanvas.getText(8), 0, 34, true);
                    } else {
                        mainMenu.setSoftKey(0, GameCanvas.getText(8), 0, 18, true);
                    }
                } else {
                    mainMenu.setTitle(GameCanvas.getText(16), -1, 1);
                    mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, 8, true);
                    mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 35, true);
                }

                String label1;
                String label2;
                String label3;
                if (colorScheme == 0) {
                    label1 = GameCanvas.getText(44);
                    label2 = GameCanvas.formatText(131,
                        new String[]{Integer.toString(270), Integer.toString(167)});
                    label3 = GameCanvas.formatText(132,
                        new String[]{Integer.toString(360)});
                } else if (colorScheme == 1) {
                    label1 = GameCanvas.getText(45);
                    label2 = GameCanvas.formatText(131,
                        new String[]{Integer.toString(280), Integer.toString(173)});
                    label3 = GameCanvas.formatText(132,
                        new String[]{Integer.toString(406)});
                } else {
                    label1 = GameCanvas.getText(46);
                    label2 = GameCanvas.formatText(131,
                        new String[]{Integer.toString(300), Integer.toString(186)});
                    label3 = GameCanvas.formatText(132,
                        new String[]{Integer.toString(420)});
                }

                // Offset h/8 + h/4 + 5, e.g. 40 + 80 + 5 = 125 at a height of 320, leaving room
                // for the scheme artwork drawn above the labels.
                mainMenu.setLayout(16,
                    (GameCanvas.screenHeight >> 3) + (GameCanvas.screenHeight >> 2) + 5);

                // Restarting the clock here makes the first deltaTime after the rebuild measure
                // from now rather than include the time spent before.
                lastTime = (int) System.currentTimeMillis();
                // Screens 29 and 30 arm the outgoing phase so a later left or right press first
                // slides the old scheme out; screen 38 does not.
                if (menuId != 38) {
                    needsTransition = true;
                }

                mainMenu.addItem(new MenuItem(label1, -1, mainMenu, -1));
                mainMenu.setStyle(9, 72);
                mainMenu.addItem(new MenuItem(label2, -1, mainMenu, -1));
                mainMenu.addItem(new MenuItem(label3, -1, mainMenu, -1));
                break;
            }
            case 34:
                mainMenu.setLayout(14, GameCanvas.screenWidth >> 3);
                mainMenu.setLayout(15, GameCanvas.screenWidth >> 3);
                mainMenu.setTitle(GameCanvas.getText(58), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);

                for (int category = 0; category < 3; category++) {
                    int unlocked;
                    // count the leading unlocked items of this category
                    for (unlocked = 0; unlocked < itemUnlocked[category].length && itemUnlocked[category][unlocked]; unlocked++) {
                    }

                    // A category is usable only when its first item is unlocked; otherwise it
                    // shows sprite 278, is greyed and has no action.
                    MenuItem categoryItem = new MenuItem(
                        GameCanvas.getText(E_GRP_NAMES[category]) + " " + unlocked + "/" + E_GRP_SIZES[category],
                        itemUnlocked[category][0] ? -1 : 278, mainMenu,
                        itemUnlocked[category][0] ? 35 : -1);

                    if (!itemUnlocked[category][0]) {
                        categoryItem.setStyle(15, 0x555555);
                    }

                    mainMenu.addItem(categoryItem);
                }
                break;
            case 35: {
                // An offset at or past the group size restarts the view at position 0, e.g. 10 in
                // a five-item group.
                itemColumnOffset = itemColumnOffset >= E_GRP_SIZES[selectedCategory] ? 0 : itemColumnOffset;

                mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, -2, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 34, true);

                mainMenu.setTitle(
                    GameCanvas.getText(E_GRP_NAMES[selectedCategory]) + " " + (itemColumnOffset + 1) + "/"
                        + E_GRP_SIZES[selectedCategory], -1, 1);

                // The left soft key leads to the scheme screen (30) only for an unlocked item; for
                // a locked one it keeps the action set above.
                if (itemUnlocked[selectedCategory][itemColumnOffset]) {
                    mainMenu.setSoftKey(0, GameCanvas.getText(5), 0, 30, true);
                }

                // Same offset rule as the scheme screens plus 19 px, matching the 19 px that
                // handleItemEvent adds to the artwork in gameMode 2.
                mainMenu.setLayout(16,
                    (GameCanvas.screenHeight >> 3) + (GameCanvas.screenHeight >> 2) + 19);
                mainMenu.addItem(new MenuItem(
                    GameCanvas.getText(CATEGORIES[selectedCategory][itemColumnOffset]), -1, mainMenu, -1));
                mainMenu.setStyle(9, 72);

                // Global index of the shown item, used for its star count.
                int firstItem = 0;
                for (int i = 0; i < selectedCategory; i++) {
                    firstItem += E_GRP_SIZES[i];
                }
                int itemIndex = firstItem + itemColumnOffset;

                mainMenu.addItem(new MenuItem(GameData.stars[itemIndex] + "/5", 375, mainMenu, -1));

                lastTime = (int) System.currentTimeMillis();
                needsTransition = true;
                break;
            }
            case 39:
                mainMenu.setTitle(GameCanvas.getText(58), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(8), 0, 34, true);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(129), -1, mainMenu, -1));
                break;
            case 40:
                mainMenu.setTitle(GameCanvas.getText(137), -1, 1);
                mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 43, false);
                mainMenu.setSoftKey(1, GameCanvas.getText(10), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(139), -1, mainMenu, -1));
                break;
            case 41:
                mainMenu.setStyle(9, 72);
                mainMenu.setLayout(12, 73);
                mainMenu.setTitle(GameCanvas.getText(137), -1, 1);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(138), -1, mainMenu, -1));
                break;
            case 44:
                mainMenu.setStyle(9, 72);
                mainMenu.setLayout(12, 73);
                mainMenu.setTitle(GameCanvas.getText(137), -1, 1);
                mainMenu.setSoftKey(1, GameCanvas.getText(4), 0, 17, true);
                mainMenu.addItem(new MenuItem(GameCanvas.getText(141), -1, mainMenu, -1));
                break;
            case 45:
                mainMenu.addItem(new MenuItem(GameCanvas.getText(127), -1, mainMenu, -1));
                mainMenu.setSoftKey(0, GameCanvas.getText(8), 0, 17, true);
                break;
            case 46:
            case 47:
                mainMenu.addItem(new MenuItem(GameCanvas.getText(128), -1, mainMenu, -1));
                if (menuId == 46) {
                    mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 48, true);
                } else {
                    mainMenu.setSoftKey(0, GameCanvas.getText(9), 0, 49, true);
                }
                mainMenu.setSoftKey(1, GameCanvas.getText(10), 0, 17, true);
                break;
            default:
                break;
        }

        // During a game the arrow focus is left as it is; otherwise it jumps to the new screen's
        // selection.
        if (state != ST_GAME) {
            focusedItem = mainMenu.getSelectedItem();
        }

        activeMenu = mainMenu;
        mainMenu.layout();
        GameCanvas.invalidate(2);
        GameCanvas.repaint();

        // center the menu vertically on plain menu screens
        if (gameMode == 0) {
            int yOffset;
            // Centre offset is canvasHeight/2 - layout 2 - contentHeight/2, e.g. 160 - 40 - 80 =
            // 40 for a 320 px canvas and 160 px of content; menus taller than that keep their
            // position.
            if ((yOffset = (GameCanvas.getCanvasHeight() >> 1) - mainMenu.getLayout(2) - (mainMenu.getContentHeight() >> 1)) > 0) {
                mainMenu.setLayout(16, yOffset);
            }
        }
    }

    /**
     * With activeMenu null, keyPressed routes keys to the game and processTick runs updateGame; an
     * overlay with text 11 is shown over the game.
     */
    private void enterGameScreen() {
        activeMenu = null;
        GameCanvas.clearOverlay();
        GameCanvas.showOverlay(0, GameCanvas.getText(11), 1);
        GameCanvas.invalidate(2);
        GameCanvas.repaint();
    }

    /**
     * Returns true when the key is consumed here so the Menu does not also receive it; key 24 is
     * always swallowed. Keys 3 and 14 go back, 4 and 16 go forward. In the item view (gameMode 2)
     * they move itemColumnOffset; on the scheme screens (gameMode 1) they cycle colorScheme. Each
     * move restarts the slide by setting transitionTicks to 0, records its direction in buttonSide
     * and rebuilds the screen.
     */
    private boolean handleNavigation(int key, Menu menu) {
        if (key == 24) {
            return true;
        }

        if (gameMode == 2) {
            if (key != 3 && key != 14) {
                // Forward moves only onto an unlocked item inside the group; backward moves only
                // check that the index stays at 0 or above.
                if ((key == 4 || key == 16) && itemColumnOffset + 1 < E_GRP_SIZES[selectedCategory]
                    && itemUnlocked[selectedCategory][itemColumnOffset + 1]) {
                    itemColumnOffset++;
                    transitionTicks = 0;
                    buttonSide = true;
                    buildScreen(35);
                    return true;
                }
            } else if (itemColumnOffset - 1 >= 0) {
                itemColumnOffset--;
                transitionTicks = 0;
                buttonSide = false;
                buildScreen(35);
                return true;
            }

            return false;
        }

        if (gameMode == 1) {
            // Scheme 0 is always offered; each of groups 1 and 2 whose first item is unlocked adds
            // one more.
            byte unlockedCategories = 0;

            for (int i = 1; i < 3; i++) {
                if (itemUnlocked[i][0]) {
                    unlockedCategories++;
                }
            }

            // With GameData.themeLocked set or no extra group unlocked the keys fall through to
            // the Menu.
            if (unlockedCategories > 0 && !GameData.themeLocked) {
                if (key != 3 && key != 14) {
                    if (key != 4 && key != 16) {
                        return false;
                    }

                    // colorScheme runs from 0 to unlockedCategories and wraps both ways: with one
                    // extra group unlocked, forward and backward both go 0, 1, 0.
                    if (colorScheme + 1 > unlockedCategories) {
                        colorScheme = 0;
                    } else {
                        colorScheme++;
                    }

                    transitionTicks = 0;
                    buttonSide = true;
                } else {
                    if (colorScheme - 1 < 0) {
                        colorScheme = unlockedCategories;
                    } else {
                        colorScheme--;
                    }

                    transitionTicks = 0;
                    buttonSide = false;
                }

                buildScreen(30);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Covers the rectangle with sprite 402 on a 72 by 49 px grid from its top-left corner; the
     * clip trims partial tiles at the right and bottom, and the caller's clip is restored
     * afterwards.
     */
    public static final void drawTiledArea(int x, int y, int width, int height, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        for (int tileY = y; tileY < y + height; tileY += 49) {
            for (int tileX = x; tileX < x + width; tileX += 72) {
                GameCanvas.drawSprite(tileX, tileY, 402);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paint callback from the Menu; returns true in ST_INIT, where nothing is drawn. Event 4 tiles
     * a row background during a game, event 9 paints the scrolling highlight under the selected
     * row, event 8 the side arrows around the focused item, and event 1 in ST_MENU the screen
     * background, the stripe band and the collection artwork. Event 1 also measures deltaTime,
     * which the other events reuse.
     */
    public final boolean handleItemEvent(Menu menu, MenuItem item, int event, int x, int y,
        int width, int height) {
        if (state == ST_INIT) {
            return true;
        }

        if (event == 2) {
            return false;
        }

        if (event == 4 && state == ST_GAME) {
            drawTiledArea(x, y, width, height, GameCanvas.getGraphics());
        }

        if (event == 9) {
            if (state != ST_GAME) {
                // At 20 ms per frame the position drops by 20 * 50 << 4 = 16000, just under one
                // pixel (16384). 1130496 is 69 << 14, so when the shift leaves 0..69 the stripes
                // restart at 69.
                stripeScroll -= deltaTime * 50 << 4;

                int shift;
                if ((shift = stripeScroll >> 14) < 0 || shift > 69) {
                    stripeScroll = 1130496;
                    shift = 69;
                }

                // the focus bar moves towards the selected row
                if (menu.getSelectedItem() != focusedItem) {
                    // The bar moves half a row height per frame, 10 px for a 20 px row, and snaps
                    // to y instead of overshooting it.
                    if (y > focusY) {
                        focusY += height >> 1;
                        if (y < focusY) {
                            focusY = y;
                        }
                    } else if (y < focusY) {
                        focusY -= height >> 1;
                        if (y > focusY) {
                            focusY = y;
                        }
                    }
                } else {
                    focusY = y;
                }

                // Clipping to the bar's row keeps the stripes from spilling onto other rows.
                GameCanvas.getGraphics().setClip(0, focusY, GameCanvas.screenWidth, height);

                // Sprites are drawn every 69 px from -69 past the right edge, so any shift between
                // 0 and 69 leaves no gap.
                for (int stripeX = -69; stripeX < GameCanvas.getCanvasWidth() + 69; stripeX += 69) {
                    GameCanvas.drawSpriteAnchored(stripeX + shift, focusY + (height >> 1), 2, 283);
                }

                return false;
            }
        } else if (event == 8 && state != ST_GAME && menu.getSelectedItem() != null && item == focusedItem) {
            if (!mScreenPopReplace) {
                if (menu.getSelectedItem() != focusedItem) {
                    // While the selection differs from focusedItem the arrows slide outward by
                    // deltaTime * 7 >> 4 px per frame, 14 px at 32 ms; once the left arrow's x - 4
                    // - arrowOffset reaches 0, focus moves to the new selection.
                    if (x - 4 - arrowOffset <= 0) {
                        focusedItem = menu.getSelectedItem();
                        mScreenPopReplace = true;
                    } else {
                        arrowOffset += deltaTime * 7 >> 4;
                    }
                } else if (arrowOffset > 0) {
                    // Inward easing: with x = 70, x / 7 = 10, so offset 66 gives step 0 and speed
                    // 7 (14 px at 32 ms) while offset 5 gives step 6 and speed 1 (2 px). The x > 7
                    // guard keeps x / 7 from being 0.
                    if (x > 7) {
                        int step = Math.abs(6 - arrowOffset / (x / 7));
                        arrowOffset -= deltaTime * (7 - step) >> 4;
                    }

                    if (arrowOffset < 0) {
                        arrowOffset = 0;
                    }
                } else {
                    arrowOffset = 0;
                }

                GameCanvas.getGraphics().setClip(0, y, GameCanvas.screenWidth, height);
                GameCanvas.drawSprite(x - 4 - arrowOffset, y + (height >> 1), 279);
                GameCanvas.drawSprite(x + width + 4 + arrowOffset, y + (height >> 1), 280);
                return true;
            }

            // First arrow paint for a newly focused item: the offset x - 4 puts the left arrow at
            // the screen edge, from where the easing above pulls both arrows in.
            mScreenPopReplace = false;
            arrowOffset = x - 4;
        }

        if (event == 1 && state == ST_MENU) {
            // The only place deltaTime is measured, so animation speed follows the background
            // paint rate.
            deltaTime = (int) System.currentTimeMillis() - lastTime;
            lastTime = (int) System.currentTimeMillis();

            GameCanvas.getGraphics().setColor(0);
            GameCanvas.getGraphics().fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.drawSprite(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 272);

            int top = y + mainMenu.getLayout(2);

            if (gameMode != 0) {
                // The band moves a quarter as fast as the highlight: 4000 units, about 0.24 px, at
                // 20 ms per frame. Unlike the highlight it restarts at 0, drawing the shift 69 on
                // that frame.
                stripeScroll += deltaTime * 50 << 2;

                int shift;
                if ((shift = stripeScroll >> 14) < 0 || shift > 69) {
                    stripeScroll = 0;
                    shift = 69;
                }

                // The band sits one eighth of the row height below the top, 19 px lower in the
                // item view, and is a quarter of the row high.
                int bandY = top + (height >> 3);
                if (gameMode == 2) {
                    bandY += 19;
                }

                GameCanvas.getGraphics().setColor(0);
                GameCanvas.getGraphics().fillRect(0, bandY, GameCanvas.screenWidth, height >> 2);

                for (int stripeX = -69; stripeX < GameCanvas.getCanvasWidth() + 69; stripeX += 69) {
                    GameCanvas.drawSpriteAnchored(stripeX + shift, bandY, 2, 285);
                    GameCanvas.drawSpriteAnchored(stripeX + shift, bandY + (height >> 2), 2, 284);
                }

                // slide animation: first out of the screen, then the new entry in
                if (transitionTicks > -1) {
                    transitionTicks += deltaTime;
                    // Each phase takes about 100 ms: slideOffset grows by the full screen width
                    // per 100 ms, e.g. 120 px after 50 ms at width 240.
                    slideOffset = transitionTicks * GameCanvas.screenWidth / 100;

                    // Moving forward, the outgoing phase goes from 0 to -width and the incoming
                    // one from +width back to 0; moving back mirrors both. The clamps stop the
                    // incoming content at 0 when a long frame overshoots.
                    if (buttonSide) {
                        if (needsTransition) {
                            slideOffset = -slideOffset;
                        } else {
                            slideOffset = GameCanvas.screenWidth - slideOffset;
                            if (slideOffset < 0) {
                                slideOffset = 0;
                            }
                        }
                    } else if (!needsTransition) {
                        slideOffset -= GameCanvas.screenWidth;
                        if (slideOffset > 0) {
                            slideOffset = 0;
                        }
                    }

                    // After the outgoing phase the incoming one starts from 0; after the incoming
                    // phase the slide stops with -1.
                    if (transitionTicks > 100) {
                        if (needsTransition) {
                            needsTransition = false;
                            transitionTicks = 0;
                            // The marker icon is swapped only at the phase change, so the old
                            // scheme's icon slides out before the new one slides in.
                            if (gameMode == 1) {
                                selectMarkerIcon();
                            }
                        } else {
                            transitionTicks = -1;
                        }
                    }
                } else {
                    slideOffset = 0;
                }
            }

            if (gameMode == 2) {
                int firstItem = 0;
                for (int i = 0; i < selectedCategory; i++) {
                    firstItem += E_GRP_SIZES[i];
                }

                int itemIndex;
                // During the outgoing phase the item being left is drawn: moving forward to
                // position 3 of group 1 still shows global index 8 + 2 = 10 until the phase ends.
                if (transitionTicks > -1 && needsTransition && itemColumnOffset > -1
                    && itemColumnOffset < E_GRP_SIZES[selectedCategory]) {
                    if (buttonSide) {
                        itemIndex = firstItem + (itemColumnOffset - 1);
                    } else {
                        itemIndex = firstItem + (itemColumnOffset + 1);
                    }
                } else {
                    itemIndex = firstItem + itemColumnOffset;
                }

                int itemY = top + (height >> 2);
                itemY += 19;

                // The item picture and the theme sprite slide in opposite directions.
                GameCanvas.drawSprite(x + (width >> 1) + slideOffset, itemY, SPRITE_IDS[itemIndex]);

                // The medal is drawn only while no slide runs, at the picture's centre plus half
                // its size, less 20 px each way.
                if (GameData.medals[itemIndex] > 0 && transitionTicks <= -1) {
                    GameCanvas.drawSprite(
                        x + (width >> 1) + (GameCanvas.getSpriteSize(SPRITE_IDS[itemIndex], 0) >> 1) - 20,
                        itemY + (GameCanvas.getSpriteSize(SPRITE_IDS[itemIndex], 1) >> 1) - 20,
                        GameData.medalSprites[GameData.medals[itemIndex]]);
                }

                int themeSprite;
                // Themes 0, 1, 2 and 4 have their own sprites; theme 3 uses the default.
                switch (itemTheme[itemIndex]) {
                    case 0:
                        themeSprite = 273;
                        break;
                    case 1:
                        themeSprite = 274;
                        break;
                    case 2:
                        themeSprite = 276;
                        break;
                    case 4:
                        themeSprite = 275;
                        break;
                    default:
                        themeSprite = 277;
                        break;
                }

                GameCanvas.drawSprite(x + (width >> 1) - slideOffset, top - 2, themeSprite);

                // Side arrows are drawn only towards neighbours that handleNavigation would move
                // to.
                if (itemColumnOffset - 1 >= 0 && itemUnlocked[selectedCategory][itemColumnOffset - 1]) {
                    GameCanvas.drawSprite(x, itemY, 107);
                }

                if (itemColumnOffset + 1 < E_GRP_SIZES[selectedCategory]
                    && itemUnlocked[selectedCategory][itemColumnOffset + 1]) {
                    GameCanvas.drawSprite(x + width, itemY, 108);
                }
            } else if ((gameMode == 1 || GameData.themeLocked) && !gameStarted) {
                int iconY = top + (height >> 2);

                if (themeIcon >= 0) {
                    GameCanvas.drawSprite(x + (width >> 1) + slideOffset, iconY, themeIcon);
                }

                byte unlockedCategories = 0;
                for (int i = 1; i < 3; i++) {
                    if (itemUnlocked[i][0]) {
                        unlockedCategories++;
                    }
                }

                // Without an extra group unlocked, or with the theme locked, there is nothing to
                // cycle, so no arrows.
                if (unlockedCategories <= 0 || GameData.themeLocked) {
                    return false;
                }

                GameCanvas.drawSprite(x, iconY, 107);
                GameCanvas.drawSprite(x + width, iconY, 108);
            }

            return false;
        }

        return true;
    }

    /**
     * On the language screens the highlighted language's column 3 becomes the title, and on screen
     * 15 its column 4 the back key label, so each choice is previewed in its own language.
     */
    public final void refreshItemLabel(Menu menu, MenuItem item, boolean selected) {
        if (selected && (menu.id == 15 || menu.id == 14)) {
            String[][] languages = GameCanvas.getLanguages();

            menu.setTitle(languages[menu.selectedIndex][3], -1, 1);

            if (menu.id == 15) {
                mainMenu.setSoftKeyLabel(1, languages[menu.selectedIndex][4], 0);
            }
        }
    }

    /**
     * The active menu takes precedence: handleNavigation may consume the key, otherwise the Menu
     * gets it. Without a menu, keys are dropped during the splash and menu states and passed to
     * the game in ST_GAME.
     */
    public final void keyPressed(int keyIndex) {
        if (activeMenu != null) {
            if (handleNavigation(keyIndex, activeMenu)) {
                return;
            }

            activeMenu.keyPressed(keyIndex);
            return;
        }

        if (state == ST_SPLASH) {
            return;
        }

        if (state == ST_MENU) {
            return;
        }

        if (state == ST_GAME) {
            dispatchKey(keyIndex);
        }
    }

    /**
     * Advances the notice countdown, then either animates the active menu or, with no menu, runs
     * the game update in ST_GAME; the game's result is returned, 0 otherwise.
     */
    public final int processTick(int ticks) {
        if (drawCountdown) {
            timeLeft -= GameCanvas.frameTime;
            if (timeLeft <= 0) {
                handleEvent(17, null, null);
                drawCountdown = false;
            }
        }

        if (activeMenu != null) {
            activeMenu.layout();
            activeMenu.animate();
        } else {
            if (state == ST_SPLASH) {
                return 0;
            }

            if (state == ST_GAME) {
                return updateGame(ticks);
            }
        }

        return 0;
    }

    /**
     * During the splash, logoIndex -1 draws the loading screen and tries to show the first logo;
     * each later logo stays up for its SPLASH_DELAYS time. Otherwise layer 1 paints the game and
     * then the menu, stopping early when paintGame returns non-zero, and layer 2 paints the
     * loading screen.
     */
    public final int render(int ticks, int layer) {
        Graphics g = GameCanvas.getGraphics();

        if (state == ST_SPLASH) {
            if (logoIndex < 0) {
                drawSplash(g);
                advanceLogo();
            } else {
                drawLogo(g);
                if (System.currentTimeMillis() - logoStartTime > SPLASH_DELAYS[logoIndex]) {
                    advanceLogo();
                }
            }

            return 0;
        }

        if (layer == 1) {
            int result;
            if (state == ST_GAME && (result = paintGame(ticks)) != 0) {
                return result;
            }

            if (activeMenu != null) {
                activeMenu.paint();
            }
        } else if (layer == 2) {
            drawLoading(g);
        }

        return 0;
    }

    public final void drawText(int id, String text, int type, int x, int y, int anchor) {
        // Type 1 draws a marker sprite at the view's left edge for LEFT anchors and at its right
        // edge otherwise, 2 px lower; every other type draws text in font 72 with two font
        // colours.
        if (type == 1) {
            y += 2;
            int spriteX;
            if ((anchor & 4) != 0) {
                spriteX = GameData.viewX + 1;
            } else {
                spriteX = GameData.viewX + GameData.viewWidth - 3 - 1;
            }

            // (anchor | 0x10) == 16 holds only for anchor 0 or TOP alone, which selects sprite
            // 271; every other anchor uses 270.
            GameCanvas.drawSpriteAnchored(spriteX, y, anchor, (anchor | 0x10) == 16 ? 271 : 270);
            return;
        }

        GameCanvas.setFont(72, 3);
        GameCanvas.setFontColor(0, 0xffffff);
        GameCanvas.setFontColor(1, 0);
        GameCanvas.drawString(text, 0, text.length(), x, y, anchor);
    }

    /**
     * Font 72's height plus 4 px of padding.
     */
    public final int getFontHeight() {
        return GameCanvas.getFontHeight(72) + 4;
    }

    /**
     * Command 1 loads the shared resources and starts the language selection (action 0); command 3
     * during a game asks the game to end; command 2 outside a game rebuilds the current screen
     * from its id.
     */
    public final void handleCommand(int command) {
        if (command == 1) {
            loadCommonResources();
            GameCanvas.postAction(0);
        }

        if (command == 3 && state == ST_GAME) {
            exiting = true;
            GameCanvas.postAction(5);
            GameCanvas.stopMusic();
        }

        if (command == 2 && state != ST_GAME && mainMenu != null) {
            buildScreen(mainMenu.id);
        }
    }

    /**
     * Only the progress record is written; the language is stored separately by action 2.
     */
    public final void persist() {
        saveGame();
    }

    /**
     * Runs one step of a posted action and returns the next step number; every sequence ends by
     * returning 0. Action 0 picks the language, 1 runs the splash loading, 2 applies a language, 3
     * and 4 answer the sound prompt, 5, 25 and 26 return from a game, 6 loads and starts a level,
     * 11 resets progress, 12 toggles sound and 15 opens the language list.
     */
    public final int handleAction(int action, int step) {
        switch (action) {
            case 0:
                if (step == 0) {
                    byte[] saved;
                    // A valid index in record "L" skips the picker and applies the language
                    // directly.
                    if ((saved = GameCanvas.loadRecord("L")) != null && saved[0] >= 0
                        && saved[0] < GameCanvas.getLanguageCount()) {
                        GameCanvas.setLanguage(saved[0]);
                        GameCanvas.postAction(2);
                        return 0;
                    }

                    String[][] languages = GameCanvas.getLanguages();
                    String[] codes = new String[languages.length];
                    for (int i = 0; i < languages.length; i++) {
                        codes[i] = languages[i][1];
                    }

                    int chosen;
                    // A negative result means the picker must be shown; -1 - chosen recovers the
                    // preselected entry, e.g. -3 gives 2.
                    if ((chosen = chooseLocale(codes, -1)) < 0) {
                        localeIndex = -1 - chosen;
                        return 1;
                    }

                    GameCanvas.setLanguage(chosen);
                    GameCanvas.postAction(2);
                    return 0;
                }

                if (step == 1) {
                    buildScreen(14);
                    return 0;
                }

                return 0;
            case 1:
                GameCanvas.setProgress(50);
                // One splash resource is loaded per step; step 0 also enters ST_SPLASH so render
                // starts showing the logos as they become available.
                if (step >= 0 && step < SPLASH_FRAMES.length) {
                    if (step == 0) {
                        logoIndex = -1;
                        state = ST_SPLASH;
                    }

                    GameCanvas.loadResource(SPLASH_FRAMES[step]);
                    return step + 1;
                }

                // After the last splash resource, releaseGameResources loads the menu resources
                // and loadGame reads the saved progress.
                if (step == SPLASH_FRAMES.length) {
                    releaseGameResources();
                    if (GameCanvas.isSoundEnabled()) {
                        GameCanvas.setAudioMode(0);
                    }

                    loadGame();
                    return 0;
                }

                return 0;
            case 2:
                if (step == 0) {
                    // Language-dependent resources are freed before and reloaded after the
                    // language switch so they come back in the new language.
                    GameCanvas.freeResource(66);
                    GameCanvas.freeResource(67);
                    GameCanvas.freeResource(65);
                    return 1;
                }

                if (step == 1) {
                    if (activeMenu != null) {
                        // The chosen index is stored in record "L" so the next launch skips the
                        // picker; with no active menu the language was already applied in action
                        // 0.
                        int selected = activeMenu.selectedIndex;
                        GameCanvas.saveRecord("L", new byte[]{(byte) selected});
                        GameCanvas.setLanguage(selected);
                    }

                    GameCanvas.loadResource(66);
                    GameCanvas.loadResource(67);
                    GameCanvas.loadResource(65);
                    return 2;
                }

                if (step == 2) {
                    // Coming from the options list (screen 15) returns to the options; the
                    // first-run path goes on to the sound prompt (16).
                    if (activeMenu != null && activeMenu.id != 14) {
                        buildScreen(19);
                    } else {
                        GameCanvas.loadResource(39);
                        buildScreen(16);
                    }

                    return 0;
                }

                return 0;
            case 3:
            case 4:
                // Both answers to the sound prompt continue with the splash sequence (action 1)
                // and drop the menu.
                GameCanvas.setSoundEnabled(action == 3);
                GameCanvas.postAction(1);
                activeMenu = null;
                GameCanvas.clearOverlay();
                return 0;
            case 5:
            case 25:
            case 26:
                // Step 0 stops the music and swaps game resources for menu resources; step 1 picks
                // the screen to return to.
                if (step == 0) {
                    GameCanvas.stopMusic();
                    releaseGameResources();
                    return 1;
                }

                if (step == 1) {
                    state = ST_MENU;

                    if (action == 26) {
                        // The scheme follows the group just played: group 0 gives 1, groups 1 and
                        // 2 give 2.
                        colorScheme = (byte) (selectedCategory + 1);
                        if (colorScheme >= 3) {
                            colorScheme = 2;
                        }

                        selectMarkerIcon();
                        gameMode = 1;
                        buildScreen(38);
                    } else if (action == 25) {
                        itemColumnOffset = findFirstUnplayed(selectedCategory);
                        gameMode = 2;
                        buildScreen(35);
                    } else {
                        buildScreen(17);
                    }

                    GameCanvas.playSound(68, -1);
                    return 0;
                }

                return 0;
            case 6:
                if (step == 0) {
                    GameCanvas.stopMusic();
                    // 100 jumps into the step range handled by runLoadingStep.
                    return 100;
                }

                if (step >= 100 && step < 200) {
                    int next;
                    // 199 is the loader's finishing code, mapped to step 1, which starts the
                    // level.
                    if ((next = runLoadingStep(step)) == 199) {
                        next = 1;
                    }

                    return next;
                }

                if (step == 1) {
                    // The first start prepares a new game; a restart resets the current level and
                    // makes sure the HUD exists.
                    if (!gameStarted) {
                        gameStarted = true;
                        prepareGame();
                    } else {
                        GameData.resetLevel();
                        ensureHud();
                    }

                    GameData.finished = false;
                    exiting = false;
                    GameData.dirty = true;
                    state = ST_GAME;
                    enterGameScreen();

                    if (!exiting && sceneIds[selectedCategory] > 0) {
                        GameCanvas.playSound(sceneIds[selectedCategory], -1);
                    }

                    return 0;
                }

                return 0;
            case 11: {
                // Clears scores, medals, stars and unlocks of all 18 items, reopens the first
                // three items of group 0 and saves, as loadGame does without a save.
                int index = 0;
                for (int category = 0; category < 3; category++) {
                    for (int i = 0; i < E_GRP_SIZES[category]; i++) {
                        GameData.scores[index] = 0;
                        GameData.medals[index] = 0;
                        GameData.stars[index] = 0;
                        index++;
                        itemUnlocked[category][i] = false;
                    }
                }

                collectionUnlocked = 0;
                itemUnlocked[0][0] = true;
                itemUnlocked[0][1] = true;
                itemUnlocked[0][2] = true;
                colorScheme = 0;
                saveGame();
                gameStarted = false;
                buildScreen(19);
                return 0;
            }
            case 12:
                if (step == 0) {
                    // The selected item's text is swapped in place to the new state; when sound
                    // was switched on, step 1 plays sound 68.
                    GameCanvas.setSoundEnabled(!GameCanvas.isSoundEnabled());

                    MenuItem item = activeMenu.getSelectedItem();
                    item.setText(GameCanvas.getText(GameCanvas.isSoundEnabled() ? 135 : 136),
                        item.menu.selectedIndex);

                    if (GameCanvas.isSoundEnabled()) {
                        GameCanvas.setAudioMode(0);
                        return 1;
                    }

                    return 0;
                }

                if (step == 1) {
                    GameCanvas.playSound(68, -1);
                    return 0;
                }

                return 0;
            case 15:
                // Step 0 frees resource 65 only when no language list is available, and step 1
                // reloads texts and resource 65; when a list is available step 0 builds screen 15
                // at once.
                if (GameCanvas.getLanguages() == null && step == 0) {
                    GameCanvas.freeResource(65);
                    return 1;
                }

                if (step == 1) {
                    GameCanvas.reloadTexts();
                    GameCanvas.loadResource(65);
                    return 2;
                }

                buildScreen(15);
                return 0;
            case 21:
            case 22:
            case 46:
            case 47:
                buildScreen(action);
                return 0;
            case 36:
                prepareGame();
                GameData.dirty = true;
                return 0;
            case 37:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Handles menu item and soft key actions. Many are posted unchanged to run as handleAction
     * steps; others rebuild a screen, change the browsing state, or pick a random unlocked level
     * and post action 6.
     */
    public final void handleEvent(int action, Menu menu, MenuItem item) {
        switch (action) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 15:
            case 22:
            case 37:
                GameCanvas.postAction(action);
                return;
            case 7:
                // Playing while a game is running first asks for confirmation on screen 46, whose
                // yes key leads to action 48 and the random level pick below.
                if (gameStarted) {
                    GameCanvas.postAction(46);
                    return;
                }
                break;
            case 8:
                gameStarted = false;
                gameMode = 0;
                playingFromCollection = true;
                GameCanvas.postAction(6);
                return;
            case 10:
                GameCanvas.exit();
                return;
            case 13:
                return;
            case 34:
            case 39:
                // Opening the collection during a game asks for confirmation on screen 47; its yes
                // key (49) ends the game and re-enters here with gameStarted false.
                if (gameStarted) {
                    GameData.themeLocked = false;
                    GameCanvas.postAction(47);
                    return;
                }
                // falls through
            case 18:
                GameData.themeLocked = false;
                // falls through
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 23:
            case 27:
            case 40:
            case 41:
            case 46:
            case 47:
                gameMode = 0;
                buildScreen(action);
                return;
            case 28:
                // Screen 27 rows 2, 3 and 4 map to pages 0, 1 and 2.
                collectionPage = menu.selectedIndex - COLLECTION_ITEM_OFFSET;
                buildScreen(action);
                return;
            case 29:
            case 30:
                // Converts the position inside the group to a global index: position 2 of group 1
                // becomes 8 + 2 = 10.
                for (int i = 0; i < selectedCategory; i++) {
                    itemColumnOffset += E_GRP_SIZES[i];
                }

                GameData.currentLevel = itemColumnOffset;
                selectedTheme = itemTheme[GameData.currentLevel];
                GameData.currentTheme = selectedTheme;
                // The scheme screen opens without a slide; a later left or right press starts one.
                transitionTicks = -1;
                selectMarkerIcon();
                gameMode = 1;
                buildScreen(action);
                return;
            case 35:
                // Coming from the category list, the view opens on the first item without a medal;
                // from the scheme screen the category is kept and the global index is turned back
                // into the position inside it.
                if (gameMode == 0) {
                    selectedCategory = (byte) menu.selectedIndex;
                    itemColumnOffset = findFirstUnplayed(selectedCategory);
                } else {
                    for (int i = 0; i < selectedCategory; i++) {
                        itemColumnOffset -= E_GRP_SIZES[i];
                    }
                }

                gameMode = 2;
                transitionTicks = -1;
                buildScreen(action);
                return;
            case 42:
                try {
                    try {
                        ((MIDlet) AppContext.app).platformRequest(moreGamesUri);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } catch (Exception e) {
                    buildScreen(44);
                    return;
                }
            case 43:
                try {
                    // The application exits after the request whether or not platformRequest
                    // succeeded.
                    try {
                        ((MIDlet) AppContext.app).platformRequest(moreGamesUri);
                    } catch (Exception e) {
                    }
                    GameCanvas.exit();
                    return;
                } catch (Exception e) {
                    buildScreen(44);
                    return;
                }
            case 48:
                break;
            case 49:
                gameStarted = false;
                if (collectionUnlocked == 1) {
                    handleEvent(34, null, null);
                    return;
                }

                handleEvent(39, null, null);
                return;
            default:
                return;
        }

        // start a random unlocked level
        gameStarted = false;
        gameMode = 0;
        int itemCount = 0;
        int categoryCount = 0;
        boolean[] themeAvailable = new boolean[S_THEMES];

        // Counts the groups whose first item is unlocked, stopping at the first locked group, and
        // within each the leading unlocked items, marking each item's theme as available.
        for (int category = 0; category < 3 && itemUnlocked[category][0]; category++) {
            categoryCount++;

            for (int i = 0; i < E_GRP_SIZES[category] && itemUnlocked[category][i]; i++) {
                themeAvailable[itemTheme[itemCount]] = true;
                itemCount++;
            }
        }

        // A random theme is advanced cyclically to an available one: on first run items 0 to 2
        // have themes 0, 4 and 3, so a random 1 moves on to 3.
        int theme = Math.abs(GameData.nextRandom() % S_THEMES);
        while (!themeAvailable[theme]) {
            theme++;
            if (theme >= S_THEMES) {
                theme = 0;
            }
        }

        // A random start in 0..itemCount - 1 is advanced cyclically to an item of that theme: with
        // the themes above and theme 3, a start of 0 steps through 1 to 2. The loop ends because
        // the theme was marked by one of those items.
        int level = Math.abs(GameData.nextRandom() % itemCount);
        while (itemTheme[level] != theme) {
            if (++level >= itemCount) {
                level = 0;
            }
        }

        selectedTheme = theme;
        GameData.currentTheme = selectedTheme;
        itemColumnOffset = level;
        GameData.currentLevel = itemColumnOffset;
        // The group is the one whose range of global indices holds the chosen item.
        int first = 0;
        selectedCategory = 0;
        while (level >= first + E_GRP_SIZES[selectedCategory]) {
            first += E_GRP_SIZES[selectedCategory];
            selectedCategory++;
        }
        // The colour scheme is drawn from the groups counted above.
        colorScheme = (byte) Math.abs(GameData.nextRandom() % categoryCount);
        playingFromCollection = false;
        GameCanvas.postAction(6);
    }

    /**
     * Reads record BRNT_SAV: for each of the 18 items an int score, a byte medal and a byte star
     * count in global order, then 18 unlock flags, collectionUnlocked, one ignored byte and
     * noticeCount. An IOException ends reading with the values read so far kept. Without a record,
     * progress starts fresh.
     */
    private void loadGame() {
        byte[] data;

        if ((data = GameCanvas.loadRecord("BRNT_SAV")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int idx = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < E_GRP_SIZES[i]; j++) {
                        GameData.scores[idx] = dis.readInt();
                        GameData.medals[idx] = dis.readByte();
                        GameData.stars[idx] = dis.readByte();
                        idx++;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < E_GRP_SIZES[i]; j++) {
                        itemUnlocked[i][j] = dis.readBoolean();
                    }
                }
                collectionUnlocked = dis.readByte();
                // Pairs with the zero byte saveGame writes at this position.
                dis.readByte();
                noticeCount = dis.readByte();
                if (noticeCount > 0) {
                    showNotice = true;
                }
                return;
            } catch (IOException e) {
                return;
            }
        }

        // no save yet: fresh progress with the first three levels open
        noticeCount = 3;
        showNotice = true;
        itemUnlocked = new boolean[3][E_GRP_SIZE];
        int idx = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < E_GRP_SIZES[i]; j++) {
                GameData.scores[idx] = 0;
                GameData.medals[idx] = 0;
                GameData.stars[idx] = 0;
                idx++;
                itemUnlocked[i][j] = false;
            }
        }
        itemUnlocked[0][0] = true;
        itemUnlocked[0][1] = true;
        itemUnlocked[0][2] = true;
        collectionUnlocked = 0;
    }

    /**
     * Writes the same layout loadGame reads; any IOException is swallowed, leaving the previous
     * record in place.
     */
    public final void saveGame() {
        try {
            // Initial buffer capacity only: (24 + 1) * 4 + 24 + 2 = 126 bytes, while the record
            // written is 18 * 6 + 18 + 3 = 129 bytes; the stream grows as needed.
            int estimatedSize = (3 * E_GRP_SIZE + 1) * 4 + 3 * E_GRP_SIZE;
            estimatedSize++;
            estimatedSize++;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(estimatedSize);
            DataOutputStream dos = new DataOutputStream(baos);
            int idx = 0;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < E_GRP_SIZES[i]; j++) {
                    dos.writeInt(GameData.scores[idx]);
                    dos.writeByte(GameData.medals[idx]);
                    dos.writeByte(GameData.stars[idx]);
                    idx++;
                }
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < E_GRP_SIZES[i]; j++) {
                    dos.writeBoolean(itemUnlocked[i][j]);
                }
            }
            dos.writeByte(collectionUnlocked);
            dos.writeByte(0);
            if (noticeCount > 0) {
                dos.writeByte(noticeCount);
            } else {
                dos.writeByte(0);
            }
            GameCanvas.saveRecord("BRNT_SAV", baos.toByteArray());
        } catch (IOException e) {
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Once resource 45 is loaded, sprites 264 to 266 cycle one per call with text 6 centred 2
        // px below (anchor 17 is TOP | HCENTER); before that a 60 by 10 progress bar is drawn
        // instead.
        if (GameCanvas.isLoaded(45)) {
            int image = -1;
            switch (loadingFrame) {
                case 0:
                    image = 264;
                    break;
                case 1:
                    image = 265;
                    break;
                case 2:
                    image = 266;
                    break;
                default:
                    break;
            }

            if (image > -1) {
                GameCanvas.drawSprite(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, image);
            }

            String text;
            if (GameCanvas.isLoaded(72) && GameCanvas.isLoaded(66) && (text = GameCanvas.getText(6)) != null) {
                GameCanvas.setFont(72, 3);

                if (image > -1) {
                    GameCanvas.drawString(text, 0, text.length(), GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) + (GameCanvas.getSpriteSize(image, 1) >> 1) + 2,
                        17);
                }
            }

            loadingFrame++;
            if (loadingFrame > 2) {
                loadingFrame = 0;
            }
        } else {
            g.setColor(0);
            g.fillRect((GameCanvas.screenWidth - 60) / 2, (GameCanvas.screenHeight - 10) / 2, 60, 10);

            g.setColor(0x999999);
            g.fillRect((GameCanvas.screenWidth - 60) / 2 + 1, (GameCanvas.screenHeight - 10) / 2 + 1, 58, 8);

            g.setColor(0x555555);
            // Fill width is 60 * loadingFrame / 20 - 2: frame 10 gives 28 px and frame 20 the full
            // inner 58 px; frame 0 gives -2, a width that fills nothing.
            g.fillRect((GameCanvas.screenWidth - 60) / 2 + 1, (GameCanvas.screenHeight - 10) / 2 + 1,
                60 * loadingFrame / 20 - 2, 8);

            loadingFrame++;
            if (loadingFrame > 20) {
                loadingFrame = 0;
            }
        }
    }

    /**
     * Shows the next logo only once its resource has loaded, so the current screen stays up
     * meanwhile. After the last logo it enters ST_MENU and opens the notice screen while notices
     * remain, otherwise the main menu.
     */
    private void advanceLogo() {
        if (logoIndex + 1 < SPLASH_FRAMES.length) {
            if (GameCanvas.isLoaded(SPLASH_FRAMES[logoIndex + 1])) {
                logoIndex++;
                logoStartTime = System.currentTimeMillis();
            }
            return;
        }

        state = ST_MENU;

        if (showNotice) {
            // The notice consumes one count and starts the timeout that moves on to the main menu.
            buildScreen(45);
            noticeCount--;
            showNotice = false;
            drawCountdown = true;
        } else {
            buildScreen(17);
        }

        GameCanvas.playSound(68, -1);
    }

    private void drawSplash(Graphics g) {
        drawLoading(g);
    }

    private void drawLogo(Graphics g) {
        // Background colour and centred image both come from the current logoIndex entry.
        g.setColor(SPLASH_BG_COLORS[logoIndex]);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawSprite(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, SPLASH_IMAGE_IDS[logoIndex]);
    }

    /**
     * Scheme 0 and 1 have their own marker; every other value uses the third.
     */
    public static final void selectMarkerIcon() {
        if (colorScheme == 0) {
            themeIcon = 70;
            return;
        }

        if (colorScheme == 1) {
            themeIcon = 106;
            return;
        }

        themeIcon = 109;
    }

    /**
     * Returns the position of the first item without a medal in the group, or 0 when all have one:
     * group 1 starts at global index 8, so a medal on 8 but not 9 returns 1.
     */
    private int findFirstUnplayed(byte category) {
        int firstItem = 0;
        for (int i = 0; i < category; i++) {
            firstItem += E_GRP_SIZES[i];
        }
        for (int i = 0; i < E_GRP_SIZES[category]; i++) {
            if (GameData.medals[firstItem + i] <= 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * One step of level loading, called with codes 100 to 117 in the order 100, 101, 102, 104,
     * 105, 107, 108, 110, 112, 114, 115, 117, each returning the next; 199 means done and -1 an
     * unknown code. Resources are loaded in one step and turned into images in the next, freeing
     * the raw data at once.
     */
    private int runLoadingStep(int code) {
        if (code == 100) {
            GameCanvas.freeResource(43);
            GameCanvas.freeResource(47);
            GameCanvas.freeResource(48);
            GameCanvas.freeResource(59);
            GameCanvas.freeResource(57);
            GameCanvas.freeResource(58);
            GameCanvas.freeResource(31);
            GameCanvas.setPhase(1);
            if (gameMode != 0) {
                gameMode = 0;
            }

            return 101;
        }

        // Resource 0 and prepareLevel are needed only on the first start; a restart keeps the
        // level data.
        if (code == 101) {
            if (!gameStarted) {
                GameCanvas.loadResource(0);
            }
            return 102;
        }

        if (code == 102) {
            if (!gameStarted) {
                GameData.prepareLevel();
                GameCanvas.freeResource(0);
            }

            // Background images still exist when a level is restarted without leaving, so the
            // image steps are skipped.
            if (GameData.backgroundImage != null) {
                return 199;
            }

            return 104;
        }

        // A new game draws random schemes until one differs from colorScheme, e.g. colorScheme 1
        // may give 0 or 2; a restart reuses savedPalette.
        if (code == 104) {
            // pick a second background different from the selected one
            if (gameStarted) {
                paletteId = savedPalette;
            } else {
                paletteId = colorScheme;
                while (paletteId == colorScheme) {
                    paletteId = Math.abs(GameData.nextRandom() % 3);
                }
                savedPalette = paletteId;
            }

            // Raw data is loaded for both the selected and the second scheme.
            if (paletteId == 0 || colorScheme == 0) {
                GameCanvas.loadResource(10);
                GameCanvas.loadResource(11);
                GameCanvas.loadResource(12);
            }

            if (paletteId == 1 || colorScheme == 1) {
                GameCanvas.loadResource(16);
                GameCanvas.loadResource(17);
                GameCanvas.loadResource(18);
            }

            if (paletteId == 2 || colorScheme == 2) {
                GameCanvas.loadResource(22);
                GameCanvas.loadResource(23);
                GameCanvas.loadResource(24);
            }

            return 105;
        }

        if (code == 105) {
            if (paletteId == 0 || colorScheme == 0) {
                // The first four bytes of the first resource are read as two big-endian unsigned
                // 16-bit values, e.g. 0x01 0x40 gives 320, and passed to buildImage with all three
                // resources.
                byte[] data = (byte[]) GameCanvas.getResource(10);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(11),
                    (byte[]) GameCanvas.getResource(12),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                // The selected scheme becomes the main background, the other one the alternate.
                if (colorScheme == 0) {
                    GameData.backgroundImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altBackgroundImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            if (paletteId == 1 || colorScheme == 1) {
                byte[] data = (byte[]) GameCanvas.getResource(16);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(17),
                    (byte[]) GameCanvas.getResource(18),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                if (colorScheme == 1) {
                    GameData.backgroundImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altBackgroundImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            if (paletteId == 2 || colorScheme == 2) {
                byte[] data = (byte[]) GameCanvas.getResource(22);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(23),
                    (byte[]) GameCanvas.getResource(24),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                if (colorScheme == 2) {
                    GameData.backgroundImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altBackgroundImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            // All nine raw resources are freed, including those of the scheme that was not loaded.
            GameCanvas.freeResource(16);
            GameCanvas.freeResource(17);
            GameCanvas.freeResource(18);
            GameCanvas.freeResource(10);
            GameCanvas.freeResource(11);
            GameCanvas.freeResource(12);
            GameCanvas.freeResource(22);
            GameCanvas.freeResource(23);
            GameCanvas.freeResource(24);

            return 107;
        }

        if (code == 107) {
            if (paletteId == 0 || colorScheme == 0) {
                GameCanvas.loadResource(13);
                GameCanvas.loadResource(14);
                GameCanvas.loadResource(15);
            }

            if (paletteId == 1 || colorScheme == 1) {
                GameCanvas.loadResource(19);
                GameCanvas.loadResource(20);
                GameCanvas.loadResource(21);
            }

            if (paletteId == 2 || colorScheme == 2) {
                GameCanvas.loadResource(25);
                GameCanvas.loadResource(26);
                GameCanvas.loadResource(27);
            }

            return 108;
        }

        if (code == 108) {
            if (paletteId == 0 || colorScheme == 0) {
                byte[] data = (byte[]) GameCanvas.getResource(13);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(14),
                    (byte[]) GameCanvas.getResource(15),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                if (colorScheme == 0) {
                    GameData.overlayImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altOverlayImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            if (paletteId == 1 || colorScheme == 1) {
                byte[] data = (byte[]) GameCanvas.getResource(19);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(20),
                    (byte[]) GameCanvas.getResource(21),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                if (colorScheme == 1) {
                    GameData.overlayImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altOverlayImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            if (paletteId == 2 || colorScheme == 2) {
                byte[] data = (byte[]) GameCanvas.getResource(25);
                byte[] imageData = GameData.buildImage(data,
                    (byte[]) GameCanvas.getResource(26),
                    (byte[]) GameCanvas.getResource(27),
                    (data[0] & 0xff) << 8 | data[1] & 0xff,
                    (data[2] & 0xff) << 8 | data[3] & 0xff);

                if (colorScheme == 2) {
                    GameData.overlayImage = Image.createImage(imageData, 0, imageData.length);
                } else {
                    GameData.altOverlayImage = Image.createImage(imageData, 0, imageData.length);
                }
            }

            GameCanvas.freeResource(19);
            GameCanvas.freeResource(20);
            GameCanvas.freeResource(21);
            GameCanvas.freeResource(13);
            GameCanvas.freeResource(14);
            GameCanvas.freeResource(15);
            GameCanvas.freeResource(25);
            GameCanvas.freeResource(26);
            GameCanvas.freeResource(27);

            GameCanvas.loadResource(1);
            GameCanvas.loadResource(2);
            GameCanvas.loadResource(3);
            return 110;
        }

        if (code == 110) {
            byte[] data = (byte[]) GameCanvas.getResource(1);
            byte[] imageData = GameData.buildImage(data,
                (byte[]) GameCanvas.getResource(2),
                (byte[]) GameCanvas.getResource(3),
                (data[0] & 0xff) << 8 | data[1] & 0xff,
                (data[2] & 0xff) << 8 | data[3] & 0xff);

            GameData.tilesImage = Image.createImage(imageData, 0, imageData.length);

            GameCanvas.freeResource(1);
            GameCanvas.freeResource(2);
            GameCanvas.freeResource(3);

            GameCanvas.loadResource(7);
            GameCanvas.loadResource(8);
            GameCanvas.loadResource(9);

            return 112;
        }

        if (code == 112) {
            byte[] data = (byte[]) GameCanvas.getResource(7);
            byte[] imageData = GameData.buildImage(data,
                (byte[]) GameCanvas.getResource(8),
                (byte[]) GameCanvas.getResource(9),
                (data[0] & 0xff) << 8 | data[1] & 0xff,
                (data[2] & 0xff) << 8 | data[3] & 0xff);

            GameData.itemsImage = Image.createImage(imageData, 0, imageData.length);

            GameCanvas.freeResource(7);
            GameCanvas.freeResource(8);
            GameCanvas.freeResource(9);

            return 114;
        }

        if (code == 114) {
            GameCanvas.loadResource(4);
            GameCanvas.loadResource(5);
            GameCanvas.loadResource(6);
            return 115;
        }

        if (code == 115) {
            byte[] data = (byte[]) GameCanvas.getResource(4);
            byte[] imageData = GameData.buildImage(data,
                (byte[]) GameCanvas.getResource(5),
                (byte[]) GameCanvas.getResource(6),
                (data[0] & 0xff) << 8 | data[1] & 0xff,
                (data[2] & 0xff) << 8 | data[3] & 0xff);

            GameData.spritesImage = Image.createImage(imageData, 0, imageData.length);

            GameCanvas.freeResource(4);
            GameCanvas.freeResource(5);
            GameCanvas.freeResource(6);

            return 117;
        }

        if (code == 117) {
            if (GameData.currentTheme == 4) {
                GameCanvas.loadResource(55);
            }

            if (GameData.currentTheme == 0) {
                GameCanvas.loadResource(44);
            }

            GameCanvas.loadResource(-17);
            GameCanvas.loadResource(61);
            GameCanvas.loadResource(63);
            GameCanvas.loadResource(50);
            GameCanvas.loadResource(-18);
            GameCanvas.loadResource(62);
            GameCanvas.loadResource(64);
            GameCanvas.loadResource(60);

            // itemColumnOffset holds a global index here: 0 to 7 is group 0, 8 to 12 group 1, 13
            // to 17 group 2, each with its own resources.
            if (itemColumnOffset < 8) {
                GameCanvas.loadResource(36);
                GameCanvas.loadResource(37);
                GameCanvas.loadResource(38);
            } else if (itemColumnOffset < 13) {
                GameCanvas.loadResource(28);
                GameCanvas.loadResource(29);
                GameCanvas.loadResource(30);
            } else {
                GameCanvas.loadResource(34);
                GameCanvas.loadResource(32);
                GameCanvas.loadResource(33);
                GameCanvas.loadResource(-14);
                GameCanvas.loadResource(-12);
                GameCanvas.loadResource(-13);
            }

            GameCanvas.loadResource(41);
            GameCanvas.loadResource(51);
            GameCanvas.loadResource(35);
            GameCanvas.loadResource(53);
            GameCanvas.loadResource(56);
            GameCanvas.loadResource(52);
            return 199;
        }

        return -1;
    }

    /**
     * Drops every level image and the level data, frees game resources, loads the menu resources
     * and sets audio mode 1; it runs before the first menu and whenever a game ends.
     */
    private void releaseGameResources() {
        GameData.backgroundImage = null;
        GameData.altBackgroundImage = null;
        GameData.tilesImage = null;
        GameData.spritesImage = null;
        GameData.overlayImage = null;
        GameData.altOverlayImage = null;
        GameData.itemsImage = null;

        GameData.releaseLevel();

        GameCanvas.freeResource(40);
        GameCanvas.freeResource(55);
        GameCanvas.freeResource(-17);
        GameCanvas.freeResource(61);
        GameCanvas.freeResource(50);
        GameCanvas.freeResource(-18);
        GameCanvas.freeResource(62);
        GameCanvas.freeResource(60);
        GameCanvas.freeResource(34);
        GameCanvas.freeResource(32);
        GameCanvas.freeResource(-14);
        GameCanvas.freeResource(41);
        GameCanvas.freeResource(51);
        GameCanvas.freeResource(35);
        GameCanvas.freeResource(36);
        GameCanvas.freeResource(28);
        GameCanvas.freeResource(53);
        GameCanvas.freeResource(44);
        GameCanvas.freeResource(37);
        GameCanvas.freeResource(29);
        GameCanvas.freeResource(-12);
        GameCanvas.freeResource(38);
        GameCanvas.freeResource(30);
        GameCanvas.freeResource(-13);
        GameCanvas.freeResource(33);

        GameCanvas.loadResource(43);
        GameCanvas.loadResource(39);
        GameCanvas.loadResource(47);
        GameCanvas.loadResource(48);
        GameCanvas.loadResource(49);
        GameCanvas.loadResource(59);
        GameCanvas.loadResource(57);
        GameCanvas.loadResource(58);
        GameCanvas.loadResource(31);
        GameCanvas.loadResource(46);
        GameCanvas.setAudioMode(1);
    }

    /**
     * Texts are reloaded first, then the resources shared by the language screens, splash and
     * menus.
     */
    private void loadCommonResources() {
        GameCanvas.reloadTexts();

        GameCanvas.loadResource(65);
        GameCanvas.loadResource(45);
        GameCanvas.loadResource(42);
        GameCanvas.loadResource(72);
        GameCanvas.loadResource(73);
        GameCanvas.loadResource(72);
    }

    public final void prepareGame() {
        GameData.initLevel();
        ensureHud();
    }

    /**
     * The HUD is created once at the view width and the view height less 28 px, then kept across
     * restarts.
     */
    public static final void ensureHud() {
        if (GameData.hudImage == null) {
            GameData.createHud(GameData.viewWidth, GameData.viewHeight - 28);
        }
    }

    private int paintGame(int ticks) {
        return GameData.paintFrame(ticks);
    }

    /**
     * Once exiting is set, each tick posts action 5 while still in ST_GAME; step 1 of that action
     * leaves ST_GAME.
     */
    private int updateGame(int ticks) {
        if (exiting) {
            if (state == ST_GAME) {
                GameCanvas.postAction(5);
            }
            return 0;
        }

        return GameData.update(ticks);
    }

    /**
     * Key 5 ends the game; every other key goes to GameData.
     */
    private void dispatchKey(int key) {
        switch (key) {
            case 5:
                exiting = true;
                return;
            default:
                GameData.keyPressed(key);
                return;
        }
    }

    // Builds a 256-entry sine table (amplitude 63) from its first quarter.
    public static final void initSineTable() {
        if (GameData.sineTable == null) {
            GameData.sineTable = new byte[256];

            // Sixty-five samples covering 0 to 90 degrees inclusive, so the loop can read
            // quarter[64 - i] for i = 0.
            byte[] quarter = {
                0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17,
                18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34,
                35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48,
                49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58,
                59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63,
                63, 63, 63, 63, 63};

            // Each quarter mirrors the first: entry 64 is quarter[64] = 63 (the peak), entry 127
            // is quarter[1], entry 128 is 0 and entry 192 is -63.
            for (int i = 0; i < 64; i++) {
                GameData.sineTable[i] = quarter[i];
                GameData.sineTable[64 + i] = quarter[64 - i];
                GameData.sineTable[128 + i] = (byte) -quarter[i];
                GameData.sineTable[192 + i] = (byte) -quarter[64 - i];
            }
        }
    }
}
