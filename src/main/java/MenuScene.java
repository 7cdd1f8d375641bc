/*
 * Runs the game's front end: it picks the locale, shows the splash and loading screens, and builds
 * every menu screen into one reused MenuForm, including a stage selector and a difficulty selector
 * that slide in and out. Platform calls onMenuAction with an action id and a step number, and each
 * call returns the next step, so multi-frame work such as asset loading runs in slices. Menu items
 * and soft commands carry ids that come back through handleMenuCommand. That method either
 * forwards the id to Platform.handleCommand or rebuilds the form with showMenu. screenState picks
 * which paths of handleKey, processTick, drawFrame and drawMenuPart run: 2 is splash, 3 is menus
 * and 4 hands input and ticks to Items. Progress lives in static arrays shared with Items and is
 * written and read in one fixed field order.
 */
import com.cyreria.core.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One instance serves as the menu form's drawing and focus callback (drawMenuPart, updateItemText)
 * and as the target of the Platform action and command dispatch.
 */
public final class MenuScene {
    /**
     * Returns an index into arr, or a negative value when the Force-Locale property is "menu". A
     * negative value -1 - i asks the caller to show the language list with entry i preselected.
     * When the property reads "menu", a match at index 2 comes back as -3, and no match comes back
     * as -1, which onMenuAction turns into entry 0. A forcedIndex other than -1 is returned
     * unchanged. arr is modified in place: entries are shortened to two letters.
     */
    public final int selectLocaleIndex(String[] arr, int forcedIndex) {
        // With a single locale there is nothing to choose, so the property is never read.
        if (arr.length == 1) {
            return 0;
        }
        // index below is a mode. 1 is "menu", 2 is no usable property (device locale only), 3 is
        // "auto-xx" (device locale, then xx) and 4 is an explicit code (that code, then device
        // locale).
        String mForcedLocale = Application.instance.getProperty("Force-Locale", 1);
        if (forcedIndex == -1) {
            int index;
            // The property is lower-cased and trimmed in place, so the later prefix tests work
            // against the normalised code.
            if (mForcedLocale == null) {
                index = 2;
            } else if ((mForcedLocale = mForcedLocale.toLowerCase().trim()).length() < 2) {
                index = 2;
            } else if (mForcedLocale.equals("menu")) {
                index = 1;
            } else if (mForcedLocale.startsWith("auto-")) {
                index = 3;
                // Stripping the five-character "auto-" prefix leaves only the fallback code;
                // "auto-de" becomes "de" for the loop further down.
                mForcedLocale = mForcedLocale.substring(5);
            } else {
                index = 4;
            }
            int j;
            // Shorten locale codes to two letters where that stays unambiguous
            for (int i = 0; i < arr.length; i++) {
                // In {"en-gb","de-de","de-at"}, "en-gb" becomes "en" because no other entry starts
                // with "en". Both "de" entries stay long because each shares the short form with
                // the other.
                if (arr[i].length() > 2) {
                    String shortForm = arr[i].substring(0, 2);
                    for (j = 0; j < arr.length; j++) {
                        if (i != j && arr[j].startsWith(shortForm)) {
                            break;
                        }
                    }
                    if (j == arr.length) {
                        arr[i] = shortForm;
                    }
                }
            }
            // Modes 1, 2 and 3 try the device's microedition.locale first.
            if (index == 2 || index == 3 || index == 1) {
                forcedIndex = findMicroeditionLocale(arr);
                // The "menu" mode encodes a device match negatively, so the caller shows the
                // language menu with that row highlighted instead of applying it.
                if (index == 1 && forcedIndex > -1) {
                    forcedIndex = -1 - forcedIndex;
                }
            }
            // The first arr entry that is a prefix of the wanted code wins, so "pt-br" matches a
            // shortened "pt" entry.
            if (index == 4 || (index == 3 && forcedIndex == -1)) {
                for (j = 0; j < arr.length; j++) {
                    if (mForcedLocale.startsWith(arr[j])) {
                        forcedIndex = j;
                        break;
                    }
                }
            }
            // An explicit code that matches nothing falls back to the device locale, which may
            // still give -1.
            if (index == 4 && forcedIndex == -1) {
                forcedIndex = findMicroeditionLocale(arr);
            }
        }
        return forcedIndex;
    }

    /**
     * Reads the microedition.locale system property and returns the index of the first entry that
     * is a prefix of it. It returns -1 when the property is missing, is shorter than two
     * characters, or matches nothing.
     */
    private int findMicroeditionLocale(String[] arr) {
        int i = -1;
        String selectedLocale = System.getProperty("microedition.locale");
        if (selectedLocale != null) {
            selectedLocale = selectedLocale.toLowerCase().trim();
            if (selectedLocale.length() < 2) {
                return -1;
            }
            // Entries are checked in order. With device "fr" and arr {"fr-ca","fr"}, the first
            // entry is longer and starts with "fr", so -1 is returned before "fr" is reached. With
            // {"fr","fr-ca"}, index 0 is returned.
            for (int i2 = 0; i2 < arr.length; i2++) {
                if (arr[i2].length() > selectedLocale.length() && arr[i2].startsWith(selectedLocale)) {
                    return -1;
                }
                if (selectedLocale.startsWith(arr[i2])) {
                    return i2;
                }
            }
            return i;
        }
        return i;
    }

    /**
     * The only form; every showMenu call clears and refills it rather than creating a new one.
     */
    private MenuForm menuForm = new MenuForm();
    /**
     * Starts at 1, where drawMenuPart does nothing. 2 is splash, 3 is menus with animated parts
     * and 4 is gameplay.
     */
    private int screenState = 1;
    /**
     * Indexed by currentWorld; when gameplay starts, the entry is passed to Platform.setTimer if
     * it is positive.
     */
    public static final int[] screenIds = new int[]{35, 36, 37};
    /**
     * Row to preselect in language screen 14, decoded from selectLocaleIndex's negative result in
     * onMenuAction.
     */
    private static int localeIndex = -1;
    /**
     * 0 hides the extra menu entry, 1 shows the text-only screen 41 and 2 shows screen 40, whose
     * yes command opens moreGamesUrl.
     */
    public static int moreGamesMode;
    public static String moreGamesUrl;
    /**
     * Kept as a truncated int. The difference of two truncated readings is still the right elapsed
     * time for short gaps.
     */
    private int lastTimeMillis;
    /**
     * Horizontal pixel shift applied to the sliding stage or cursor images during a selector
     * transition.
     */
    private int scrollOffset;
    /**
     * Fixed point with 14 fractional bits; shifting right by 14 gives the pixel phase 0..68 of the
     * scrolling tile bands.
     */
    private int scrollPosition;
    /**
     * Milliseconds since the previous frame, set in drawMenuPart's part 1 and used by every
     * animation there.
     */
    private int frameDelta;
    /**
     * Percent of the current half-slide done, counted in milliseconds, so each half takes about
     * 100 ms. -1 means no slide is running.
     */
    private int transitionProgress;
    /**
     * True during the first half of a slide, when the old image moves out. After it passes 100 it
     * turns false for the second half, when the new image moves in.
     */
    private boolean transitioning;
    private boolean movingForward;
    /**
     * Row that the highlight band and side arrows currently settle on. It lags the form's focus
     * until the arrow animation catches up.
     */
    public MenuItem selectedItem = null;
    /**
     * Extra gap between the highlighted row and each side arrow; it widens when focus changes and
     * shrinks back afterwards.
     */
    public int bounceOffset = 0;
    public boolean bouncing = false;
    /**
     * Y of the highlight band, eased toward the focused row.
     */
    private int menuY = 0;
    /**
     * Screen 27 adds the score and rank items before its three world entries, so subtracting this
     * gives the world number from the form's selected index.
     */
    private static final int indexBase = 2;
    /**
     * Read from and written to the save record. When it is positive at load, the next end of the
     * splash shows screen 45 once and decrements it.
     */
    private static byte lives = 0;
    private static boolean hasRetries = false;
    private static boolean countdownActive = false;
    /**
     * Milliseconds left before screen 17 is forced, reduced by Platform.frameTime in processTick
     * while countdownActive is set.
     */
    private static int countdown = 6000;
    /**
     * Loading animation counter. It cycles 0..2 for the icon animation and 0..20 for the bar.
     */
    private int animFrame = 0;
    /**
     * -1 while the loading animation plays before the first splash image is ready.
     */
    private int splashIndex;
    private long splashStartTime;
    /**
     * Parallel to splashSteps, splashDurations and splashColors, all indexed by splashIndex.
     */
    private static final int[] splashImages = new int[]{3, 194};
    /**
     * Ids passed to Platform.setSound in action 1 and then polled with isTextReady by
     * advanceSplash before each splash is shown.
     */
    private static final int[] splashSteps = new int[]{9, 22};
    private static final int[] splashDurations = new int[]{3000, 3000};
    private static final int[] splashColors = new int[]{0, 0};
    /**
     * When it equals 1, the main menu's worlds entry leads to list 34; otherwise it leads to
     * message screen 39.
     */
    public static byte gameCompleted;
    /**
     * 0 is a plain menu, 1 the difficulty selector (screens 29, 30, 38) and 2 the stage selector
     * (screen 35).
     */
    private byte selectMode;
    /**
     * Runs from 0 to the number of unlocked worlds after the first, capped at 2 by the callers.
     */
    public static byte difficulty;
    public static final int STAGES_PER_WORLD = 8;
    /**
     * Stages per world; the sizes sum to totalStages. The global index of stage j in world w is
     * the sum of the earlier sizes plus j; for example world 2, stage 1 is 8+5+1 = 14.
     */
    public static final int[] worldSizes = new int[]{8, 5, 5};
    public static final int typeCount = 5;
    public static final int totalStages = 18;
    /**
     * Each row is STAGES_PER_WORLD wide, so worlds 1 and 2 use only their first five slots. A
     * world counts as open when its slot 0 is set.
     */
    public static boolean[][] stageUnlocked = new boolean[3][STAGES_PER_WORLD];
    public static byte currentWorld;
    public static final int[] worldTitleIds = new int[]{59, 60, 61};
    private static int cursorIcon;
    public boolean canContinue = false;
    private boolean exitRequested;
    /**
     * Type 0..4 (typeCount) of each global stage. It picks the stage icon in the selector and
     * drives quick play's random choice.
     */
    public static final byte[] stageTypes = new byte[]{0, 4, 3, 0, 4, 3, 1, 2, 3, 0, 4, 1, 2, 4, 3, 0, 1, 2};
    /**
     * One text id per stage, grouped by world; row lengths match worldSizes.
     */
    public static final int[][] stageLabelIds = new int[][]{{26, 27, 28, 29, 30, 31, 32, 33}, {34, 35, 36, 37, 38}, {39, 40, 41, 42, 43}};
    /**
     * Preview image per global stage, drawn by the stage selector.
     */
    public static final int[] stageImageIds = new int[]{109, 110, 111, 112, 113, 114, 115, 116, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108};
    /**
     * World whose stage list screen 28 shows, set from screen 27's selection.
     */
    public static int selectedLevel;
    /**
     * Usually a stage index within currentWorld. Commands 29 and 30 and quick play overwrite it
     * with a global index.
     */
    private static int selectedStage;
    private static int startStageType;
    /**
     * The rank is the number of thresholds at or below the summed item levels. A sum of 25 passes
     * 6, 12 and 22, giving rank 3. With ten thresholds the rank runs 0..10, matching the eleven
     * rankTextIds.
     */
    public static final byte[] scoreThresholds = new byte[]{6, 12, 22, 32, 42, 52, 62, 72, 82, 88};
    public static final int[] rankTextIds = new int[]{64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74};
    public static final int[] levelData = new int[]{1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 3, 400, 2, 3, 370, 1, 1, 510, 2, 3,
            360, 1, 1, 510, 2, 3, 350, 1, 1, 510, 2, 3, 340, 9, 8, 530, 4, 5, 330, 9, 8, 530, 4, 5, 320, 9, 8, 530,
            4, 5, 310, 9, 8, 530, 4, 5, 300, 9, 8, 600, 5, 6, 290, 9, 8, 600, 5, 6, 280, 5, 4, 600, 5, 6, 250, 5, 4,
            700, 9, 8, 200, 5, 4, 700, 9, 8, 150, 5, 4, 700, 9, 8, 100, 5, 4, 700, 6, 5, 100, 3, 2, 750};
    public static final int[] levelScores = new int[]{5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000,
            12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000,
            12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000,
            12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000,
            12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500};
    public static boolean[] tileFlags = new boolean[]{true, true, true, false, true, true, true, false, false, true, false, false, true, false,
            true, false, true, true, true, false, true, true, false, true, true, false, true, true, false, true,
            true, true, false, true, false, true, true, false, true, false, true, true, true, true, false, true,
            true, true, true, true, false, true, false, false, true, false, true, true, true, true, true, true,
            true, true, true, true, true, false, true, false};
    public static final short[] menuTextIds = new short[]{-1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 77, 78, 79, 80, 81, 82, 83, -1, -1, -1, 88, 111, 112};
    public static final byte[] statusFlags = new byte[]{0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2,
            1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1};
    public static final short[] tileIds = new short[]{175, 160, 174, 162, 161, 176, 159, 241, 230, 143, 139, 153, 146, 145, 138, 159, 140, 124, 125,
            127, 126, 154, 141, 151, -388, 142, 129, 230, -387, 152, -382, 158, 156, 157, 134, 137, 136, 135, -1,
            -1, -1, -1, 230, -1, -1, -1};
    public static final short[] bonusIds = new short[]{-1, -1, 85, 86, -1, 87, -1};
    public static final int[] stageSpeeds = new int[]{0, 768, 1023, 1023, 511, 640, 400, 640, 2023, 1023, 2023, 2023, 2023, 2023, 1023, 1023, 480,
            2023};
    public static final int[] menuKeysA = new int[]{200, 201, 202, 203, 204, 208, 214, 213, 212, 211, 210, 209, 215, 216, 217, 245, 246, 244, 243,
            242, 207, 206, 205};
    public static final int[] menuKeysB = new int[]{219, 220, 221, 222, 223, 229, 235, 234, 233, 232, 231, 230, 236, 237, 238, 239, 240, 247, 228,
            227, 226, 225, 224};
    /**
     * Decides where screen 38's OK command goes: screen 34 when true, 18 when false. Command 8
     * sets it and quick play clears it.
     */
    public static boolean webPending;

    static {
        // Reads MoreGames_Impl case-insensitively. "static" gives 1, and "wap" or "wapstatic" give
        // 2. Without a non-blank MoreGames_WAP_URI, "wap" falls back to 0 and "wapstatic" to 1;
        // "WAPSTATIC" with an empty URI ends up at 1.
        moreGamesMode = 0;
        moreGamesUrl = null;
        String mode = Application.instance.getProperty("MoreGames_Impl", 1);
        if (mode == null) {
            moreGamesMode = 0;
        } else {
            mode = mode.toLowerCase();
            moreGamesMode = 0;
            if (mode.equals("static")) {
                moreGamesMode = 1;
            }
            if (mode.equals("wap")) {
                moreGamesMode = 2;
            }
            if (mode.equals("wapstatic")) {
                moreGamesMode = 2;
            }
            if (moreGamesMode != 0) {
                moreGamesUrl = Application.instance.getProperty("MoreGames_WAP_URI", 1);
                if (mode.equals("wap") && (moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
                    moreGamesMode = 0;
                }
                if (mode.equals("wapstatic") && (moreGamesUrl == null || moreGamesUrl.trim().equals(""))) {
                    moreGamesMode = 1;
                }
            }
        }
        short[] spareIconIds = {-62, -63, -61};
        byte[] spareThresholds = {11, 13, 11, 13};
        boolean[] spareTileFlags = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false,
                true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, true, true,
                true, true, true, true, true, true, true, true, true, true, true, true, true};
        short[] spareIcons = {170, 168, 169, 167, 173, 171, 164};
        short[] spareTileOffsets = {-1, -1, -1, -1, -1, -1, -1, -413, -1, -407, -405, -412, -411, -1, -404, -1, -405, -1, -1, -1, -1,
                -1, -1, -412, -1, -412, -412, -1, -1, -1, -1, -1, -409, -410, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1};
        int[] menuKeysC = {-450, -451, -452, -453, -454, -455, -462, -461, -460, -459, -458, -457, -463, -464, -465, -466,
                -467, -456, -449, -448, -447, -446, -445};
    }

    /**
     * Rebuilds the shared form for screen index. It clears the form, adds header rows 0 and 1, and
     * applies default sizes and paddings. The switch then sets the title, the two soft commands
     * (slot 0 and slot 1) and the items. The last MenuItem argument and the fourth addCommand
     * argument are ids that match the cases of handleMenuCommand.
     */
    private void showMenu(int index) {
        this.menuForm.clear();
        this.menuForm.addRow(0);
        this.menuForm.addRow(1);
        this.menuForm.prevState = null;
        this.menuForm.prevItem = null;
        this.menuForm.kind = index;
        this.selectedItem = null;
        // These defaults apply to every screen; individual cases override some of them, for
        // example setSize(9, 38).
        this.menuForm.setSize(9, 39);
        this.menuForm.setPadding(12, 39);
        this.menuForm.setSize(5, 256);
        this.menuForm.setSize(8, 0);
        switch (index) {
            case 14:
            case 15: {
                // Rows of Platform.menuTable are locales. Column 0 is the row label and column 2
                // the alternate text. Columns 3 and 4 feed the title and back command in
                // updateItemText.
                String[][] table = Platform.menuTable();
                // Screen 14 is the first-run choice and applies the preselected localeIndex before
                // building. Screen 15 comes from the options and adds a back command to 19. Both
                // focus the current locale.
                if (index == 14) {
                    Platform.setLocale(localeIndex);
                }
                this.menuForm.setPadding(2, 16);
                this.menuForm.setTitle(null, -1, 1);
                this.menuForm.addCommand(0, table[Platform.selectedIndex()][2], 0, -2, true);
                if (index == 15) {
                    this.menuForm.addCommand(1, Platform.getText(4), 0, 19, true);
                }
                for (int i = 0; i < table.length; i++) {
                    MenuItem menuItem = new MenuItem(table[i][0], -1, this.menuForm, 2);
                    menuItem.altText = table[i][2];
                    this.menuForm.addItem(menuItem);
                }
                if (index == 14 || index == 15) {
                    this.menuForm.setIndex(Platform.selectedIndex());
                }
                break;
            }
            case 16:
                this.menuForm.setPadding(2, 16);
                this.menuForm.setTitle(null, 0, 1);
                this.menuForm.addCommand(0, Platform.getText(9), 0, 3, false);
                this.menuForm.addCommand(1, Platform.getText(10), 0, 4, false);
                this.menuForm.addItem(new MenuItem(Platform.getText(17), -1, this.menuForm, -1));
                break;
            case 17:
            case 18:
                // Showing the main menu stops the countdown that advanceSplash may have started,
                // so it cannot force this screen again.
                countdownActive = false;
                this.menuForm.setSize(9, 39);
                this.menuForm.setPadding(12, 39);
                this.menuForm.setTitle(null, 0, 1);
                this.menuForm.addCommand(0, Platform.getText(5), 0, -2, true);
                this.menuForm.addCommand(1, Platform.getText(7), 0, 23, false);
                // The Continue entry appears only while a game is in progress.
                if (this.canContinue) {
                    this.menuForm.addItem(new MenuItem(Platform.getText(25), -1, this.menuForm, 6));
                }
                this.menuForm.addItem(new MenuItem(Platform.getText(18), -1, this.menuForm, 7));
                // Entry 58 leads to world list 34 after completion; before that it leads to
                // message screen 39.
                if (gameCompleted == 1) {
                    this.menuForm.addItem(new MenuItem(Platform.getText(58), -1, this.menuForm, 34));
                } else {
                    this.menuForm.addItem(new MenuItem(Platform.getText(58), -1, this.menuForm, 39));
                }
                this.menuForm.addItem(new MenuItem(Platform.getText(19), -1, this.menuForm, 27));
                this.menuForm.addItem(new MenuItem(Platform.getText(20), -1, this.menuForm, 19));
                this.menuForm.addItem(new MenuItem(Platform.getText(21), -1, this.menuForm, 22));
                this.menuForm.addItem(new MenuItem(Platform.getText(22), -1, this.menuForm, 21));
                // Mode 1 goes to the information screen 41. Mode 2 goes to the confirmation screen
                // 40, whose yes command 43 opens moreGamesUrl and exits.
                if (moreGamesMode != 0) {
                    int menuCommand;
                    if (moreGamesMode == 1) {
                        menuCommand = 41;
                    } else {
                        menuCommand = 40;
                    }
                    this.menuForm.addItem(new MenuItem(Platform.getText(137), -1, this.menuForm, menuCommand));
                }
                this.menuForm.addItem(new MenuItem(Platform.getText(7), -1, this.menuForm, 23));
                break;
            case 19:
                this.menuForm.setTitle(Platform.getText(20), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(5), 0, -2, true);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(133), -1, this.menuForm, 20));
                // The label matches the current sound setting; action 12 relabels it when toggled.
                this.menuForm.addItem(new MenuItem(Platform.getText(Platform.isSoundOn() ? 135 : 136), -1, this.menuForm, 12));
                this.menuForm.addItem(new MenuItem(Platform.getText(14), -1, this.menuForm, 15));
                break;
            // Confirmation screen: yes is command 11, which wipes progress in onMenuAction, and no
            // returns to options 19.
            case 20:
                this.menuForm.setTitle(Platform.getText(133), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(9), 0, 11, false);
                this.menuForm.addCommand(1, Platform.getText(10), 0, 19, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(134), -1, this.menuForm, -1));
                break;
            case 21: {
                this.menuForm.setSize(9, 38);
                this.menuForm.setPadding(12, 39);
                this.menuForm.setTitle(Platform.getText(22), -1, 1);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                MenuForm menuForm = this.menuForm;
                String[] strArr = new String[1];
                // The version line is formatted from the application's MIDlet-Version property
                // into text 52.
                strArr[0] = Application.instance.getProperty("MIDlet-Version", 1);
                menuForm.addItem(new MenuItem(Platform.formatText(52, strArr), -1, this.menuForm, -1));
                break;
            }
            case 22: {
                this.menuForm.setSize(9, 38);
                this.menuForm.setPadding(12, 39);
                this.menuForm.setTitle(Platform.getText(21), -1, 1);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                String data = Platform.getText(50);
                this.menuForm.addItem(new MenuItem(Platform.formatText(130, new String[]{data}), -1, this.menuForm, -1));
                this.menuForm.addItem(new MenuItem(Platform.getText(49), -1, this.menuForm, -1));
                MenuItem menuItem3 = new MenuItem();
                menuItem3.setStyle(1, 0);
                this.menuForm.addItem(menuItem3);
                menuItem3.setText(Platform.getText(47), -1);
                break;
            }
            case 23:
                this.menuForm.setTitle(Platform.getText(7), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(9), 0, 10, false);
                this.menuForm.addCommand(1, Platform.getText(10), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(134), -1, this.menuForm, -1));
                break;
            // Sums itemLevels over all 18 stages to get the score, then counts passed
            // scoreThresholds for the rank text. The three world entries that follow all carry
            // command 28.
            case 27: {
                this.menuForm.setTitle(Platform.getText(19), -1, 1);
                int rankIndex = 0;
                int totalLevel = 0;
                int playerScore = 0;
                for (int i2 = 0; i2 < totalStages; i2++) {
                    totalLevel += Items.itemLevels[i2];
                }
                for (int i3 = 0; i3 < scoreThresholds.length; i3++) {
                    if (scoreThresholds[i3] <= totalLevel) {
                        rankIndex++;
                    }
                }
                // Score row, e.g. "25", shown with icon 179 and greyed by setStyle.
                MenuItem score = new MenuItem(new StringBuffer().append("").append(totalLevel).toString(), 179, this.menuForm, -1);
                score.setStyle(15, 5592405);
                this.menuForm.addItem(score);
                MenuItem playerRank = new MenuItem(new StringBuffer().append(Platform.getText(63)).append(" ").append(Platform.getText(rankTextIds[rankIndex])).toString(), -1, this.menuForm, -1);
                playerRank.setStyle(15, 5592405);
                this.menuForm.addItem(playerRank);
                playerRank.setStyle(15, 5592405);
                this.menuForm.addCommand(0, Platform.getText(5), 0, -2, true);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                for (int i4 = 0; i4 < 3; i4++) {
                    this.menuForm.addItem(new MenuItem(Platform.getText(worldTitleIds[i4]), -1, this.menuForm, 28));
                }
                break;
            }
            // Stage list for world selectedLevel. A stage without an item (itemIds ≤ 0) shows lock
            // icon 91 when locked and no icon when open. A stage with an item shows itemIcons of
            // its kind. Locked rows are greyed.
            case 28: {
                // Left and right padding are an eighth of the screen width, e.g. 30 px on a 240 px
                // screen.
                this.menuForm.setPadding(14, Platform.screenWidth >> 3);
                this.menuForm.setPadding(15, Platform.screenWidth >> 3);
                this.menuForm.setTitle(Platform.getText(19), -1, 1);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 27, true);
                int startIndex = 0;
                // Flat start index of the world; for selectedLevel 2 it is 8 + 5 = 13.
                for (int i5 = 0; i5 < selectedLevel; i5++) {
                    startIndex += worldSizes[i5];
                }
                for (int i6 = 0; i6 < worldSizes[selectedLevel]; i6++) {
                    short stageIcon;
                    if (Items.itemIds[startIndex + i6] <= 0) {
                        if (!stageUnlocked[selectedLevel][i6]) {
                            stageIcon = 91;
                        } else {
                            stageIcon = -1;
                        }
                    } else {
                        stageIcon = Items.itemIcons[Items.itemKinds[startIndex + i6]];
                    }
                    this.menuForm.setSize(9, 38);
                    MenuItem item = new MenuItem(Platform.getText(stageLabelIds[selectedLevel][i6]), stageIcon, this.menuForm, -1);
                    if (!stageUnlocked[selectedLevel][i6]) {
                        item.setStyle(15, 5592405);
                    }
                    this.menuForm.addItem(item);
                }
                break;
            }
            // Difficulty screens. 38 only offers OK, going to 34 or 18 by webPending. 29 and 30
            // offer start (command 8) and back to the stage selector (35). All three show the
            // selector through selectMode 1.
            case 29:
            case 30:
            case 38: {
                if (index == 38) {
                    this.menuForm.setTitle(Platform.getText(124), -1, 1);
                    if (webPending) {
                        this.menuForm.addCommand(0, Platform.getText(8), 0, 34, true);
                    } else {
                        this.menuForm.addCommand(0, Platform.getText(8), 0, 18, true);
                    }
                } else {
                    this.menuForm.setTitle(Platform.getText(16), -1, 1);
                    this.menuForm.addCommand(0, Platform.getText(5), 0, 8, true);
                    this.menuForm.addCommand(1, Platform.getText(4), 0, 35, true);
                }
                String difficultyText;
                String goalText;
                String difficultyHint;
                // Each difficulty pairs its own text with fixed numbers formatted into texts 131
                // and 132.
                if (difficulty == 0) {
                    difficultyText = Platform.getText(44);
                    goalText = Platform.formatText(131, new String[]{Integer.toString(270), Integer.toString(167)});
                    difficultyHint = Platform.formatText(132, new String[]{Integer.toString(360)});
                } else if (difficulty == 1) {
                    difficultyText = Platform.getText(45);
                    goalText = Platform.formatText(131, new String[]{Integer.toString(280), Integer.toString(173)});
                    difficultyHint = Platform.formatText(132, new String[]{Integer.toString(406)});
                } else {
                    difficultyText = Platform.getText(46);
                    goalText = Platform.formatText(131, new String[]{Integer.toString(300), Integer.toString(186)});
                    difficultyHint = Platform.formatText(132, new String[]{Integer.toString(420)});
                }
                // cursorIcon is reset to -1, so the first item has no image and drawMenuPart skips
                // drawing a cursor while it stays negative.
                clearCursorIcon();
                this.menuForm.addItem(new MenuItem(null, cursorIcon, this.menuForm, -1));
                this.menuForm.addItem(new MenuItem(difficultyText, -1, this.menuForm, -1));
                this.menuForm.setSize(9, 38);
                this.menuForm.addItem(new MenuItem(goalText, -1, this.menuForm, -1));
                this.menuForm.addItem(new MenuItem(difficultyHint, -1, this.menuForm, -1));
                break;
            }
            // World list: each entry shows how many stages are open, and a world whose first stage
            // is locked gets lock icon 91, grey style and command -1 instead of 35.
            case 34:
                this.menuForm.setPadding(14, Platform.screenWidth >> 3);
                this.menuForm.setPadding(15, Platform.screenWidth >> 3);
                this.menuForm.setTitle(Platform.getText(58), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(5), 0, -2, true);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                for (int i7 = 0; i7 < 3; i7++) {
                    int wordCount = 0;
                    // Counts only the leading run of unlocked stages; {true, true, false, true,
                    // ...} shows 2/8.
                    while (wordCount < stageUnlocked[i7].length && stageUnlocked[i7][wordCount]) {
                        wordCount++;
                    }
                    MenuItem worldEntry = new MenuItem(new StringBuffer().append(Platform.getText(worldTitleIds[i7])).append(" ").append(wordCount).append("/").append(worldSizes[i7]).toString(), stageUnlocked[i7][0] ? -1 : 91, this.menuForm, stageUnlocked[i7][0] ? 35 : -1);
                    if (!stageUnlocked[i7][0]) {
                        worldEntry.setStyle(15, 5592405);
                    }
                    this.menuForm.addItem(worldEntry);
                }
                break;
            // Stage selector for currentWorld. An out-of-range selectedStage is reset to 0.
            case 35: {
                selectedStage = selectedStage >= worldSizes[currentWorld] ? 0 : selectedStage;
                this.menuForm.addCommand(0, Platform.getText(5), 0, -2, true);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 34, true);
                int spareIndex = 0;
                int safePadding = 0;
                // Title such as "World 2/5": the stage's 1-based number over the world size.
                this.menuForm.setTitle(new StringBuffer().append(Platform.getText(worldTitleIds[currentWorld])).append(" ").append(selectedStage + 1).append("/").append(worldSizes[currentWorld]).toString(), -1, 1);
                // A second slot-0 command targeting 30 is added only when the shown stage is
                // unlocked.
                if (stageUnlocked[currentWorld][selectedStage]) {
                    this.menuForm.addCommand(0, Platform.getText(5), 0, 30, true);
                }
                // The top padding leaves room for the preview image: h/8 + h/4 + 19, which is 40 +
                // 80 + 19 = 139 on a 320 px screen.
                this.menuForm.setPadding(16, (Platform.screenHeight >> 3) + (Platform.screenHeight >> 2) + 19);
                this.menuForm.addItem(new MenuItem(Platform.getText(stageLabelIds[currentWorld][selectedStage]), -1, this.menuForm, -1));
                this.menuForm.setSize(9, 38);
                int startIndex2 = 0;
                for (int i8 = 0; i8 < currentWorld; i8++) {
                    startIndex2 += worldSizes[i8];
                }
                // Global stage index, whose item level is shown out of 5.
                int levelIndex = startIndex2 + selectedStage;
                this.menuForm.addItem(new MenuItem(new StringBuffer().append(Items.itemLevels[levelIndex]).append("/5").toString(), 179, this.menuForm, -1));
                // Restarting the clock keeps the first frame's delta small. Setting transitioning
                // starts any pending slide with its outgoing half.
                this.lastTimeMillis = (int) System.currentTimeMillis();
                this.transitioning = true;
                break;
            }
            case 39:
                this.menuForm.setTitle(Platform.getText(58), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(8), 0, 34, true);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(129), -1, this.menuForm, -1));
                break;
            // The yes command 43 opens moreGamesUrl and then exits; no returns to the main menu.
            case 40:
                this.menuForm.setTitle(Platform.getText(137), -1, 1);
                this.menuForm.addCommand(0, Platform.getText(9), 0, 43, false);
                this.menuForm.addCommand(1, Platform.getText(10), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(139), -1, this.menuForm, -1));
                break;
            case 41:
                this.menuForm.setSize(9, 38);
                this.menuForm.setPadding(12, 39);
                this.menuForm.setTitle(Platform.getText(137), -1, 1);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(138), -1, this.menuForm, -1));
                break;
            // Shown when opening moreGamesUrl throws past the inner handlers in commands 42 and
            // 43.
            case 44:
                this.menuForm.setSize(9, 38);
                this.menuForm.setPadding(12, 39);
                this.menuForm.setTitle(Platform.getText(140), -1, 1);
                this.menuForm.addCommand(1, Platform.getText(4), 0, 17, true);
                this.menuForm.addItem(new MenuItem(Platform.getText(141), -1, this.menuForm, -1));
                break;
            case 45:
                this.menuForm.addItem(new MenuItem(Platform.getText(127), -1, this.menuForm, -1));
                this.menuForm.addCommand(0, Platform.getText(8), 0, 17, true);
                break;
            // Both ask a yes/no question. Screen 46's yes (48) starts quick play. Screen 47's yes
            // (49) drops the running game and opens the world screens.
            case 46:
            case 47:
                this.menuForm.addItem(new MenuItem(Platform.getText(128), -1, this.menuForm, -1));
                if (index == 46) {
                    this.menuForm.addCommand(0, Platform.getText(9), 0, 48, true);
                } else {
                    this.menuForm.addCommand(0, Platform.getText(9), 0, 49, true);
                }
                this.menuForm.addCommand(1, Platform.getText(10), 0, 17, true);
                break;
            default:
                break;
        }
        // During gameplay the highlight target is left null.
        if (this.screenState != 4) {
            this.selectedItem = this.menuForm.getCurrentItem();
        }
        this.currentMenu = this.menuForm;
        this.menuForm.layout();
        Platform.pushScreen(2);
        Platform.refresh();
        // Only plain menus (selectMode 0) are centred vertically; both selectors keep the padding
        // set by their case.
        if (this.selectMode != 0) {
            if (this.selectMode == 2) {
                return;
            }
        } else {
            // Center plain menus vertically
            int topY = (Platform.contentHeight() >> 1) - this.menuForm.rowOffset(2) - (this.menuForm.height() >> 1);
            // Example: content height 300, row offset 40 and form height 100 give 150 - 40 - 50 =
            // 60 px of top padding. A result of zero or less leaves the padding as it was.
            if (topY > 0) {
                this.menuForm.setPadding(16, topY);
            }
        }
    }

    /**
     * Non-null while a menu is on screen. handleKey, processTick and drawFrame all branch on it,
     * and it is set to null when gameplay or loading takes over.
     */
    private MenuForm currentMenu = null;

    /**
     * Called when gameplay starts: it drops the menu so input and ticks go to the game, clears the
     * platform and puts text 11 in slot 0.
     */
    private void resetResources() {
        this.currentMenu = null;
        Platform.clear();
        Platform.setText(0, Platform.getText(11), 1);
        Platform.pushScreen(2);
        Platform.refresh();
    }

    /**
     * Handles left keys (3, 14) and right keys (4, 16) for the selectors and returns true when it
     * used the key, so the form never sees it. In the stage selector, movement stops at the ends
     * and cannot go right onto a locked stage. Difficulty wraps: with a maximum of 1, right from 1
     * gives 0 and left from 0 gives 1. Every move resets transitionProgress to 0 and rebuilds the
     * screen.
     */
    private boolean handleSelectorKey(int keyCode, MenuForm menuForm) {
        if (this.selectMode == 2) {
            if (keyCode == 3 || keyCode == 14) {
                if (selectedStage - 1 < 0) {
                    return false;
                }
                selectedStage--;
                this.transitionProgress = 0;
                this.movingForward = false;
                showMenu(35);
                return true;
            } else if (keyCode != 4 && keyCode != 16) {
                return false;
            } else {
                // Moving right needs the next stage to exist and be unlocked; moving left only
                // checks the lower bound.
                if (selectedStage + 1 >= worldSizes[currentWorld] || !stageUnlocked[currentWorld][selectedStage + 1]) {
                    return false;
                }
                selectedStage++;
                this.transitionProgress = 0;
                this.movingForward = true;
                showMenu(35);
                return true;
            }
        } else if (this.selectMode != 1) {
            return false;
        } else {
            byte maxDifficulty = 0;
            // The difficulty maximum is the number of worlds 1 and 2 whose first stage is open.
            for (int i = 1; i < 3; i++) {
                if (stageUnlocked[i][0]) {
                    maxDifficulty = (byte) (maxDifficulty + 1);
                }
            }
            // With no other world open, or while Items.confirmNeeded is set, the keys go to the
            // form instead.
            if (maxDifficulty <= 0 || Items.confirmNeeded) {
                return false;
            }
            if (keyCode == 3 || keyCode == 14) {
                if (difficulty - 1 < 0) {
                    difficulty = maxDifficulty;
                } else {
                    difficulty = (byte) (difficulty - 1);
                }
                this.transitionProgress = 0;
                this.movingForward = false;
                showMenu(30);
                return true;
            } else if (keyCode != 4 && keyCode != 16) {
                return false;
            } else {
                if (difficulty + 1 > maxDifficulty) {
                    difficulty = 0;
                } else {
                    difficulty = (byte) (difficulty + 1);
                }
                this.transitionProgress = 0;
                this.movingForward = true;
                showMenu(30);
                return true;
            }
        }
    }

    /**
     * Tiles icon 197 over the rectangle in 72×49 steps, clipped to it. A 240 px width draws at x
     * offsets 0, 72, 144 and 216, and the last tile is cut off.
     */
    public static final void drawBackground(int i, int i2, int i3, int i4, Graphics gfx) {
        int offsetXGfx = gfx.getClipX();
        int offsetYGfx = gfx.getClipY();
        int widthGfx = gfx.getClipWidth();
        int heightGfx = gfx.getClipHeight();
        gfx.setClip(i, i2, i3, i4);
        for (int y = i2; y < i2 + i4; y += 49) {
            for (int x = i; x < i + i3; x += 72) {
                Platform.drawIcon(x, y, 197);
            }
        }
        // Restoring the caller's clip keeps the rest of the form's drawing from being confined to
        // this rectangle.
        gfx.setClip(offsetXGfx, offsetYGfx, widthGfx, heightGfx);
    }

    /**
     * Form callback for drawing part i of menuItem in the box (i2, i3, i4, i5), where i3 is the
     * row's y and i5 its height. It draws the tiled background (4), the scrolling highlight band
     * (9), the side arrows (8) and the selector scene (1). The boolean goes back to the form.
     */
    public final boolean drawMenuPart(MenuForm menuForm, MenuItem menuItem, int i, int i2, int i3, int i4, int i5) {
        if (this.screenState == 1) {
            return true;
        }
        if (i == 2) {
            return false;
        }
        // The tiled background is drawn only in gameplay state.
        if (i == 4 && this.screenState == 4) {
            drawBackground(i2, i3, i4, i5, Platform.graphics());
        }
        if (i == 9) {
            if (this.screenState != 4) {
                // The band scrolls left by frameDelta * 800 fixed-point units, about 0.05 px per
                // ms; 20 ms moves it about 1 px.
                this.scrollPosition -= (this.frameDelta * 50) << 4;
                int num = this.scrollPosition >> 14;
                // 1114112 is 68 << 14, so the phase wraps back to 68 and stays within one 68 px
                // tile.
                if (num < 0 || num > 68) {
                    this.scrollPosition = 1114112;
                    num = 68;
                }
                // While focus differs from selectedItem, the band moves half a row per frame
                // toward the row and is clamped so it never passes it; with 38 px rows that is 19
                // px per frame.
                if (menuForm.getCurrentItem() != this.selectedItem) {
                    if (i3 > this.menuY) {
                        this.menuY += i5 >> 1;
                        if (i3 < this.menuY) {
                            this.menuY = i3;
                        }
                    } else if (i3 < this.menuY) {
                        this.menuY -= i5 >> 1;
                        if (i3 > this.menuY) {
                            this.menuY = i3;
                        }
                    }
                } else {
                    this.menuY = i3;
                }
                Platform.graphics().setClip(0, this.menuY, Platform.screenWidth, i5);
                // Tiles start one width left of the screen and end one width past it, so a shift
                // of up to 68 px never leaves a gap.
                for (int x = -68; x < Platform.layoutWidth() + 68; x += 68) {
                    Platform.drawIconAnchored(x + num, this.menuY + (i5 >> 1), 2, 96);
                }
                return false;
            }
        } else if (i == 8 && this.screenState != 4 && menuForm.getCurrentItem() != null && menuItem == this.selectedItem) {
            if (!this.bouncing) {
                if (menuForm.getCurrentItem() != this.selectedItem) {
                    if ((i2 - 4) - this.bounceOffset <= 0) {
                        this.selectedItem = menuForm.getCurrentItem();
                        this.bouncing = true;
                    } else {
                        // Spreads by frameDelta * 7 / 16 px, about 8 px for a 20 ms frame.
                        this.bounceOffset += (this.frameDelta * 7) >> 4;
                    }
                } else if (this.bounceOffset > 0) {
                    if (i2 > 7) {
                        // The shrink speed falls as the gap closes. With i2 = 70, a gap of 60
                        // gives step 0 and about 8 px per 20 ms. A gap of 10 gives step 5 and
                        // about 2 px.
                        int step = Math.abs(6 - (this.bounceOffset / (i2 / 7)));
                        this.bounceOffset -= (this.frameDelta * (7 - step)) >> 4;
                    }
                    if (this.bounceOffset < 0) {
                        this.bounceOffset = 0;
                    }
                } else {
                    this.bounceOffset = 0;
                }
                Platform.graphics().setClip(0, i3, Platform.screenWidth, i5);
                Platform.drawIcon((i2 - 4) - this.bounceOffset, i3 + (i5 >> 1), 92);
                Platform.drawIcon((i2 + i4) + 4 + this.bounceOffset, i3 + (i5 >> 1), 93);
                return true;
            }
            // On the frame after the jump, the arrows are not drawn and the gap is set to i2 - 4,
            // so they start wide at the new row and shrink in.
            this.bouncing = false;
            this.bounceOffset = i2 - 4;
        }
        if (i == 1 && this.screenState == 3) {
            // frameDelta is measured here only, in part 1 of the menu state, so parts 8 and 9 use
            // the delta measured on the previous part-1 call.
            this.frameDelta = ((int) System.currentTimeMillis()) - this.lastTimeMillis;
            this.lastTimeMillis = (int) System.currentTimeMillis();
            Platform.graphics().setColor(0);
            Platform.graphics().fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            Platform.drawIcon(Platform.screenWidth >> 1, Platform.screenHeight >> 1, 85);
            // upperMargin is the row's y plus the form's row-2 offset, the top line that the
            // selector scene is laid out from.
            int upperMargin = i3 + this.menuForm.rowOffset(2);
            if (this.selectMode != 0) {
                // The selector's bands scroll right at a quarter of the highlight band's speed and
                // wrap to phase 0.
                this.scrollPosition += (this.frameDelta * 50) << 2;
                int num2 = this.scrollPosition >> 14;
                if (num2 < 0 || num2 > 68) {
                    this.scrollPosition = 0;
                    num2 = 68;
                }
                // The stage selector's bands sit 19 px lower, matching the extra offset of its
                // preview image.
                int bandY = (upperMargin + (i5 >> 3)) + (this.selectMode == 2 ? 19 : 0);
                Platform.graphics().setColor(0);
                Platform.graphics().fillRect(0, bandY, Platform.screenWidth, i5 >> 2);
                for (int j = -68; j < Platform.layoutWidth() + 68; j += 68) {
                    Platform.drawIconAnchored(j + num2, bandY, 2, 98);
                    Platform.drawIconAnchored(j + num2, bandY + (i5 >> 2), 2, 97);
                }
                if (this.transitionProgress > -1) {
                    this.transitionProgress += this.frameDelta;
                    // The offset is a percentage of screen width. On a 240 px screen, progress 50
                    // gives 120. Forward, the outgoing half uses -120 and the incoming half 240 -
                    // 120 = 120, sliding toward 0. Backward uses +offset going out and offset -
                    // width coming in.
                    this.scrollOffset = (this.transitionProgress * Platform.screenWidth) / 100;
                    if (this.movingForward) {
                        if (this.transitioning) {
                            this.scrollOffset = -this.scrollOffset;
                        } else {
                            this.scrollOffset = Platform.screenWidth - this.scrollOffset;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                    } else if (!this.transitioning) {
                        this.scrollOffset -= Platform.screenWidth;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                    }
                    // Past 100, the outgoing half turns into the incoming half with progress back
                    // at 0; the end of the incoming half stops the slide with -1.
                    if (this.transitionProgress > 100) {
                        if (this.transitioning) {
                            this.transitioning = false;
                            this.transitionProgress = 0;
                            if (this.selectMode == 1) {
                                clearCursorIcon();
                            }
                        } else {
                            this.transitionProgress = -1;
                        }
                    }
                } else {
                    this.scrollOffset = 0;
                }
            }
            if (this.selectMode == 2) {
                int worldIndex = 0;
                for (int j2 = 0; j2 < currentWorld; j2++) {
                    worldIndex += worldSizes[j2];
                }
                // During the outgoing half selectedStage already holds the new stage, so the image
                // shown is the one being left. Going forward from stage 3 to 4 in world 1, the
                // index is 8 + 4 - 1 = 11.
                if (this.transitionProgress <= -1 || !this.transitioning || selectedStage <= -1 || selectedStage >= worldSizes[currentWorld]) {
                    worldIndex += selectedStage;
                } else if (this.movingForward) {
                    worldIndex += selectedStage - 1;
                } else {
                    worldIndex += selectedStage + 1;
                }
                int imageY = upperMargin + (i5 >> 2);
                imageY += 19;
                Platform.drawIcon((i2 + (i4 >> 1)) + this.scrollOffset, imageY, stageImageIds[worldIndex]);
                // The item badge sits 20 px up and left of the preview's bottom-right corner and
                // is drawn only when no slide is running.
                if (Items.itemKinds[worldIndex] > 0 && this.transitionProgress <= -1) {
                    Platform.drawIcon(i2 + (i4 >> 1) + (Platform.imageSize(stageImageIds[worldIndex], 0) >> 1) - 20,
                            imageY + (Platform.imageSize(stageImageIds[worldIndex], 1) >> 1) - 20,
                            Items.itemIcons[Items.itemKinds[worldIndex]]);
                }
                int stageImage;
                // The stage-type icon above the preview moves opposite to the preview
                // (-scrollOffset).
                switch (stageTypes[worldIndex]) {
                    case 0:
                        stageImage = 86;
                        break;
                    case 1:
                        stageImage = 87;
                        break;
                    case 2:
                        stageImage = 89;
                        break;
                    case 4:
                        stageImage = 88;
                        break;
                    default:
                        stageImage = 90;
                        break;
                }
                Platform.drawIcon((i2 + (i4 >> 1)) - this.scrollOffset, upperMargin - 2, stageImage);
                // Left and right arrows at the area edges appear only when the neighbouring stage
                // exists and is unlocked.
                if (selectedStage - 1 >= 0 && stageUnlocked[currentWorld][selectedStage - 1]) {
                    Platform.drawIcon(i2, imageY, 1);
                }
                if (selectedStage + 1 < worldSizes[currentWorld] && stageUnlocked[currentWorld][selectedStage + 1]) {
                    Platform.drawIcon(i2 + i4, imageY, 2);
                }
            } else if ((this.selectMode == 1 || Items.confirmNeeded) && !this.canContinue) {
                // Difficulty view: draws the cursor icon if set. The side arrows appear only when
                // another world is open and no confirmation is pending, the same rule
                // handleSelectorKey uses.
                int cursorY = upperMargin + (i5 >> 2);
                if (cursorIcon >= 0) {
                    Platform.drawIcon((i2 + (i4 >> 1)) + this.scrollOffset, cursorY, cursorIcon);
                }
                byte groupCount = 0;
                for (int j3 = 1; j3 < 3; j3++) {
                    if (stageUnlocked[j3][0]) {
                        groupCount = (byte) (groupCount + 1);
                    }
                }
                if (groupCount <= 0 || Items.confirmNeeded) {
                    return false;
                }
                cursorY += 12;
                Platform.drawIcon(i2, cursorY, 1);
                Platform.drawIcon(i2 + i4, cursorY, 2);
            }
            return false;
        }
        return true;
    }

    /**
     * When a language row gains focus in screen 14 or 15, the title becomes column 3 of that row.
     * In screen 15 the back command also takes column 4, so both read in the focused language.
     */
    public final void updateItemText(MenuForm menuForm, MenuItem menuItem, boolean focused) {
        if (focused && (menuForm.kind == 15 || menuForm.kind == 14)) {
            String[][] table = Platform.menuTable();
            menuForm.setTitle(table[menuForm.selectedIndex][3], -1, 1);
            if (menuForm.kind == 15) {
                this.menuForm.setCommandText(1, table[menuForm.selectedIndex][4], 0);
            }
        }
    }

    /**
     * An open menu gets the key first through the selectors. Without a menu, keys reach
     * dispatchKey only in gameplay state 4.
     */
    public final void handleKey(int keyCode) {
        if (this.currentMenu != null) {
            if (!handleSelectorKey(keyCode, this.currentMenu)) {
                this.currentMenu.onKey(keyCode);
            }
        } else if (this.screenState != 2 && this.screenState != 3 && this.screenState == 4) {
            dispatchKey(keyCode);
        }
    }

    /**
     * Ticks the forced-menu countdown. It then either lays out and releases the open menu or, in
     * gameplay, returns Items' tick result. All other cases return 0.
     */
    public final int processTick(int keyCode) {
        if (countdownActive) {
            countdown -= Platform.frameTime;
            // When the countdown runs out, command 17 opens the main menu, and showMenu stops the
            // countdown itself.
            if (countdown <= 0) {
                handleMenuCommand(17, null, null);
                countdownActive = false;
            }
        }
        if (this.currentMenu != null) {
            this.currentMenu.layout();
            this.currentMenu.release();
        } else if (this.screenState == 2) {
            return 0;
        } else {
            if (this.screenState == 4) {
                return tickGame(keyCode);
            }
        }
        return 0;
    }

    public final int drawFrame(int keyCode, int mode) {
        Graphics g = Platform.graphics();
        // Splash state. Until the first splash image is ready, the loading animation plays and
        // readiness is polled every frame. After that, each image stays for its splashDurations
        // entry, 3000 ms, before advancing.
        if (this.screenState == 2) {
            if (this.splashIndex < 0) {
                drawIntro(g);
                advanceSplash();
            } else {
                drawSplash(g);
                if (System.currentTimeMillis() - this.splashStartTime > splashDurations[this.splashIndex]) {
                    advanceSplash();
                }
            }
            return 0;
        } else if (mode == 1) {
            // In gameplay a non-zero result from Items.process is returned before the menu gets
            // its input pass.
            if (this.screenState == 4) {
                int result = forwardQuery(keyCode);
                if (result != 0) {
                    return result;
                }
            }
            if (this.currentMenu != null) {
                this.currentMenu.handleInput();
            }
            return 0;
        } else if (mode != 2) {
            return 0;
        } else {
            drawLoading(g);
            return 0;
        }
    }

    /**
     * In mode 1, text is ignored and an anchored icon is drawn at the view's left edge (x = viewX
     * + 1) when align has Graphics.LEFT, or at viewX + viewWidth - 4 otherwise. Icon 84 is used
     * when align is 0 or TOP alone, icon 83 for any other anchor. Other modes draw text in font 38
     * after setting color slot 0 to 16777215 and slot 1 to 0.
     */
    public final void drawLabel(int unused, String text, int mode, int a, int b, int align) {
        int iconId;
        if (mode == 1) {
            b += 2;
            if ((align & 4) != 0) {
                a = Items.viewX + 1;
            } else {
                a = Items.viewX + Items.viewWidth - 3 - 1;
            }
            if ((align | 16) == 16) {
                iconId = 84;
            } else {
                iconId = 83;
            }
            Platform.drawIconAnchored(a, b, align, iconId);
            return;
        }
        Platform.setFont(38, 3);
        Platform.setColor(0, 16777215);
        Platform.setColor(1, 0);
        Platform.drawString(text, 0, text.length(), a, b, align);
    }

    /**
     * Event 1 resets the race resources and issues command 0. Event 3 during gameplay only sets
     * exitRequested, which tickGame turns into command 5 on the next tick.
     */
    public final void onEvent(int eventType) {
        if (eventType == 1) {
            resetRace();
            Platform.handleCommand(0);
        }
        if (eventType == 3 && this.screenState == 4) {
            this.exitRequested = true;
        }
    }

    /**
     * Progress is written whenever the application pauses, so a kill after pausing keeps unlocked
     * stages.
     */
    public final void onPause() {
        saveProgress();
    }

    /**
     * Step machine driven by Platform: it is called with an action and a step, and returns the
     * step to run next. Branches that finish an action return 0.
     */
    public final int onMenuAction(int action, int state) {
        switch (action) {
            case 0:
                if (state == 0) {
                    byte[] localeData;
                    // A saved locale byte under key "L" is used if it lies in 0..localeCount-1;
                    // otherwise the locale comes from the property and device rules.
                    if ((localeData = Platform.loadBytes("L")) != null && localeData[0] >= 0 && localeData[0] < Platform.localeCount()) {
                        Platform.setLocale(localeData[0]);
                        Platform.handleCommand(2);
                        return 0;
                    }
                    String[][] table = Platform.menuTable();
                    String[] localeTable = new String[table.length];
                    for (int i = 0; i < table.length; i++) {
                        localeTable[i] = table[i][1];
                    }
                    // Column 1 of the locale table holds the codes matched against Force-Locale
                    // and microedition.locale.
                    int selected = selectLocaleIndex(localeTable, -1);
                    if (selected < 0) {
                        // A result of -3 preselects entry 2, and -1 (no match) preselects entry 0.
                        // Step 1 then shows language screen 14.
                        localeIndex = -1 - selected;
                        return 1;
                    }
                    Platform.setLocale(selected);
                    Platform.handleCommand(2);
                    return 0;
                } else if (state == 1) {
                    showMenu(14);
                    return 0;
                } else {
                    return 0;
                }
            case 1:
                Platform.setSoftKeys(50);
                // Steps 0 and 1 each pass one splashSteps id to setSound; step 0 also enters
                // splash state with splashIndex -1. The step equal to splashSteps.length, here 2,
                // ends the sequence by resetting title resources and loading saved progress.
                if (state >= 0 && state < splashSteps.length) {
                    if (state == 0) {
                        this.splashIndex = -1;
                        this.screenState = 2;
                    }
                    Platform.setSound(splashSteps[state]);
                    return state + 1;
                } else if (state != splashSteps.length) {
                    return 0;
                } else {
                    resetToTitle();
                    if (Platform.isSoundOn()) {
                        Platform.vibrate(0);
                    }
                    loadProgress();
                    return 0;
                }
            case 2:
                // Step 0 clears three resource groups and step 1 re-requests them after the chosen
                // locale is saved under "L" as one byte and applied.
                if (state == 0) {
                    Platform.clearKeys(32);
                    Platform.clearKeys(33);
                    Platform.clearKeys(31);
                    return 1;
                } else if (state == 1) {
                    if (this.currentMenu != null) {
                        int selected = this.currentMenu.selectedIndex;
                        Platform.saveBytes("L", new byte[]{(byte) selected});
                        Platform.setLocale(selected);
                    }
                    Platform.setSound(32);
                    Platform.setSound(33);
                    Platform.setSound(31);
                    return 2;
                } else if (state == 2) {
                    // On first run (no menu, or language screen 14) the sound question 16 follows;
                    // otherwise the options screen 19 is shown again.
                    if (this.currentMenu == null || this.currentMenu.kind == 14) {
                        Platform.setSound(8);
                        showMenu(16);
                    } else {
                        showMenu(19);
                    }
                    return 0;
                } else {
                    return 0;
                }
            case 3:
            case 4:
                // Commands 3 and 4 are the yes and no of sound screen 16.
                Platform.setSoundOn(action == 3);
                Platform.handleCommand(1);
                this.currentMenu = null;
                Platform.clear();
                return 0;
            case 5:
            case 25:
            case 26:
                // Step 0 releases resources and reloads the title set. Step 1 enters menu state
                // and opens the screen that action asked for.
                if (state == 0) {
                    Platform.clearAll();
                    resetToTitle();
                    return 1;
                } else if (state == 1) {
                    this.screenState = 3;
                    if (action == 26) {
                        // Difficulty starts at the world's number plus one, capped at 2; world 2
                        // gives 3, capped to 2.
                        difficulty = (byte) (currentWorld + 1);
                        if (difficulty >= 3) {
                            difficulty = 2;
                        }
                        clearCursorIcon();
                        this.selectMode = 1;
                        showMenu(38);
                    } else if (action == 25) {
                        // Action 25 returns to the stage selector at the first stage in the world
                        // with no item.
                        selectedStage = firstUnplayedIndex(currentWorld);
                        this.selectMode = 2;
                        showMenu(35);
                    } else {
                        showMenu(17);
                    }
                    Platform.setTimer(34, -1);
                    return 0;
                } else {
                    return 0;
                }
            case 6:
                // Step 0 jumps to asset step 100. Steps 100..199 run loadAssetStep, and its final
                // 199 becomes step 1, which starts gameplay.
                if (state == 0) {
                    Platform.clearAll();
                    return 100;
                } else if (state < 100 || state >= 200) {
                    if (state == 1) {
                        // The first start creates a new game and marks it continuable; later
                        // starts call Items.reset on the existing one.
                        if (!this.canContinue) {
                            this.canContinue = true;
                            resetGame();
                        } else {
                            Items.reset();
                        }
                        this.exitRequested = false;
                        Items.dirty = true;
                        this.screenState = 4;
                        resetResources();
                        if (!this.exitRequested && screenIds[currentWorld] > 0) {
                            Platform.setTimer(screenIds[currentWorld], -1);
                        }
                        return 0;
                    }
                    return 0;
                } else {
                    int step;
                    if ((step = loadAssetStep(state)) == 199) {
                        step = 1;
                    }
                    return step;
                }
            // Wipes every stage's item data and unlock flag, reopens the first three stages of
            // world 0, saves at once and returns to options with no game in progress.
            case 11: {
                int stageIndex = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < worldSizes[i]; j++) {
                        Items.itemIds[stageIndex] = 0;
                        Items.itemKinds[stageIndex] = 0;
                        Items.itemLevels[stageIndex] = 0;
                        stageIndex++;
                        stageUnlocked[i][j] = false;
                    }
                }
                gameCompleted = 0;
                stageUnlocked[0][0] = true;
                stageUnlocked[0][1] = true;
                stageUnlocked[0][2] = true;
                difficulty = 0;
                saveProgress();
                this.canContinue = false;
                showMenu(19);
                return 0;
            }
            case 12:
                if (state == 0) {
                    // Toggles sound and relabels the focused item in place. Turning it on also
                    // vibrates and continues to step 1, which sets timer 34.
                    Platform.setSoundOn(!Platform.isSoundOn());
                    MenuItem currentMenuItem = this.currentMenu.getCurrentItem();
                    currentMenuItem.setText(Platform.getText(Platform.isSoundOn() ? 135 : 136), currentMenuItem.form.selectedIndex);
                    if (Platform.isSoundOn()) {
                        Platform.vibrate(0);
                        return 1;
                    }
                    return 0;
                } else if (state == 1) {
                    Platform.setTimer(34, -1);
                    return 0;
                } else {
                    return 0;
                }
            case 15:
                // Step 0 runs only when no locale table is loaded yet; otherwise the list is shown
                // at once.
                if (Platform.menuTable() == null && state == 0) {
                    Platform.clearKeys(31);
                    return 1;
                } else if (state == 1) {
                    Platform.clearState();
                    Platform.setSound(31);
                    return 2;
                } else {
                    showMenu(15);
                    return 0;
                }
            case 21:
            case 22:
            case 46:
            case 47:
                showMenu(action);
                return 0;
            case 36:
                resetGame();
                Items.dirty = true;
                return 0;
            case 37:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Routes a command id from a menu item or soft command. Ids handled elsewhere are forwarded to
     * Platform.handleCommand, and screen ids rebuild the form. Ids 7 (without a running game) and
     * 48 break out to the quick play code after the switch.
     */
    public final void handleMenuCommand(int targetScreen, MenuForm form, MenuItem item) {
        switch (targetScreen) {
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
                Platform.handleCommand(targetScreen);
                return;
            case 7:
                // With a running game, command 7 asks first through screen 46, whose yes (48)
                // comes back here for quick play.
                if (this.canContinue) {
                    Platform.handleCommand(46);
                    return;
                }
                break;
            // Starts the stage picked in the difficulty screen with asset loading (command 6) and
            // marks webPending, so screen 38 later returns to the world list.
            case 8:
                this.canContinue = false;
                this.selectMode = 0;
                webPending = true;
                Platform.handleCommand(6);
                return;
            case 10:
                Platform.exit();
                return;
            case 13:
                return;
            case 34:
            case 39:
                // With a running game, the world screens are guarded by question screen 47. Its
                // yes (49) clears canContinue and re-enters here; otherwise control falls through
                // to clear confirmNeeded and open the screen.
                if (this.canContinue) {
                    Items.confirmNeeded = false;
                    Platform.handleCommand(47);
                    return;
                }
                // falls through
            case 18:
                Items.confirmNeeded = false;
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
                this.selectMode = 0;
                showMenu(targetScreen);
                return;
            case 28:
                // The third world entry of screen 27 has index 4, which gives world 2.
                selectedLevel = form.selectedIndex - indexBase;
                showMenu(targetScreen);
                return;
            case 29:
            case 30:
                // Turn the stage index within the world into a global stage index
                for (int i = 0; i < currentWorld; i++) {
                    // For world 1 stage 3 this gives 8 + 3 = 11, which is stored in
                    // Items.stageIndex and keys the stage type.
                    selectedStage += worldSizes[i];
                }
                Items.stageIndex = selectedStage;
                startStageType = stageTypes[Items.stageIndex];
                Items.currentKind = startStageType;
                this.transitionProgress = -1;
                clearCursorIcon();
                this.selectMode = 1;
                showMenu(targetScreen);
                return;
            case 35:
                // Coming from the world list, the world comes from the focused row and the stage
                // from firstUnplayedIndex. Coming back from a difficulty screen, the current world
                // is kept and the global stage index is turned back into a stage within it.
                if (this.selectMode == 0) {
                    currentWorld = (byte) form.selectedIndex;
                    selectedStage = firstUnplayedIndex(currentWorld);
                } else if (this.selectMode == 1) {
                    for (int i = 0; i < currentWorld; i++) {
                        selectedStage -= worldSizes[i];
                    }
                }
                this.selectMode = 2;
                this.transitionProgress = -1;
                showMenu(targetScreen);
                return;
            case 42:
                try {
                    // Errors from platformRequest are caught and ignored here, so the screen stays
                    // as it was.
                    String url = moreGamesUrl;
                    try {
                        ((MIDlet) Application.instance).platformRequest(url);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } catch (Exception e2) {
                    showMenu(44);
                    return;
                }
            case 43:
                try {
                    String url = moreGamesUrl;
                    try {
                        ((MIDlet) Application.instance).platformRequest(url);
                    } catch (Exception e3) {
                    }
                    // Exits right after requesting the link, whether or not the request succeeded.
                    Platform.exit();
                    return;
                } catch (Exception e4) {
                    showMenu(44);
                    return;
                }
            case 48:
                break;
            case 49:
                this.canContinue = false;
                if (gameCompleted == 1) {
                    handleMenuCommand(34, null, null);
                    return;
                }
                handleMenuCommand(39, null, null);
                return;
            default:
                return;
        }
        // Quick play: pick a random unlocked stage type, stage and difficulty
        this.canContinue = false;
        // Counts open worlds (stopping at the first whose slot 0 is closed) and the leading open
        // stages of each. Every stage counted marks its type in seen.
        this.selectMode = 0;
        int stageCount = 0;
        int groupCount = 0;
        boolean[] seen = new boolean[typeCount];
        for (int i2 = 0; i2 < 3 && stageUnlocked[i2][0]; i2++) {
            groupCount++;
            for (int j = 0; j < worldSizes[i2] && stageUnlocked[i2][j]; j++) {
                seen[stageTypes[stageCount]] = true;
                stageCount++;
            }
        }
        // randomSeed can be negative, so the remainder is made non-negative. The pick then moves
        // forward, wrapping, to a type that was seen. With seen types {0,3,4}, a pick of 1 moves
        // to 3.
        int kind = Math.abs(Items.randomSeed() % typeCount);
        while (!seen[kind]) {
            kind++;
            if (kind >= typeCount) {
                kind = 0;
            }
        }
        // A random start among the counted stages steps forward, wrapping to 0, until its type
        // matches kind. Such a stage exists because kind was marked seen.
        int stage = Math.abs(Items.randomSeed() % stageCount);
        while (stageTypes[stage] != kind) {
            if (++stage >= stageCount) {
                stage = 0;
            }
        }
        startStageType = kind;
        Items.currentKind = startStageType;
        selectedStage = stage;
        Items.stageIndex = selectedStage;
        // The world is the one whose range of global indices holds the chosen stage.
        int first = 0;
        currentWorld = 0;
        while (stage >= first + worldSizes[currentWorld]) {
            first += worldSizes[currentWorld];
            currentWorld++;
        }
        // Difficulty is random in 0..groupCount-1, where groupCount is the number of open worlds
        // counted above.
        difficulty = (byte) Math.abs(Items.randomSeed() % groupCount);
        webPending = false;
        Platform.handleCommand(6);
    }

    /**
     * Restores progress from record "BRNT_SAV" in saveProgress's order. For each of the 18 stages
     * it reads an int id, a byte kind and a byte level. Then come 18 unlock booleans, the
     * completion byte, one skipped byte and the lives byte.
     */
    private void loadProgress() {
        byte[] recordData = Platform.loadBytes("BRNT_SAV");
        if (recordData != null) {
            try {
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(recordData));
                int stageIndex = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < worldSizes[i]; j++) {
                        Items.itemIds[stageIndex] = dataInput.readInt();
                        Items.itemKinds[stageIndex] = dataInput.readByte();
                        Items.itemLevels[stageIndex] = dataInput.readByte();
                        stageIndex++;
                    }
                }
                for (int i2 = 0; i2 < 3; i2++) {
                    for (int j2 = 0; j2 < worldSizes[i2]; j2++) {
                        stageUnlocked[i2][j2] = dataInput.readBoolean();
                    }
                }
                gameCompleted = dataInput.readByte();
                dataInput.readByte();
                lives = dataInput.readByte();
                // Any stored lives arm the one-time screen 45 shown at the end of the next splash.
                if (lives > 0) {
                    hasRetries = true;
                }
                return;
            } catch (IOException e) {
                // A read error returns with whatever fields were already read.
                return;
            }
        }
        // Without a record, a new profile starts with 3 lives, all stage data cleared and only the
        // first three stages of world 0 open.
        lives = 3;
        hasRetries = true;
        stageUnlocked = new boolean[3][STAGES_PER_WORLD];
        int stageIndex2 = 0;
        for (int i3 = 0; i3 < 3; i3++) {
            for (int j3 = 0; j3 < worldSizes[i3]; j3++) {
                Items.itemIds[stageIndex2] = 0;
                Items.itemKinds[stageIndex2] = 0;
                Items.itemLevels[stageIndex2] = 0;
                stageIndex2++;
                stageUnlocked[i3][j3] = false;
            }
        }
        stageUnlocked[0][0] = true;
        stageUnlocked[0][1] = true;
        stageUnlocked[0][2] = true;
        gameCompleted = 0;
    }

    /**
     * Writes the fields loadProgress reads, in the same order, and stores them under "BRNT_SAV".
     * Any IOException is dropped, leaving the previous record in place.
     */
    public final void saveProgress() {
        try {
            // Only the stream's starting capacity; ByteArrayOutputStream grows as needed, so the
            // exact figure does not limit the record.
            int totalLevels = (3 * STAGES_PER_WORLD + 1) * 4 + 3 * STAGES_PER_WORLD;
            totalLevels++;
            totalLevels++;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(totalLevels);
            DataOutputStream dataOutput = new DataOutputStream(baos);
            int stageIndex = 0;
            for (int i2 = 0; i2 < 3; i2++) {
                for (int j2 = 0; j2 < worldSizes[i2]; j2++) {
                    dataOutput.writeInt(Items.itemIds[stageIndex]);
                    dataOutput.writeByte(Items.itemKinds[stageIndex]);
                    dataOutput.writeByte(Items.itemLevels[stageIndex]);
                    stageIndex++;
                }
            }
            for (int i3 = 0; i3 < 3; i3++) {
                for (int j3 = 0; j3 < worldSizes[i3]; j3++) {
                    dataOutput.writeBoolean(stageUnlocked[i3][j3]);
                }
            }
            dataOutput.writeByte(gameCompleted);
            dataOutput.writeByte(0);
            // Zero or negative lives are stored as 0.
            if (lives > 0) {
                dataOutput.writeByte(lives);
            } else {
                dataOutput.writeByte(0);
            }
            Platform.saveBytes("BRNT_SAV", baos.toByteArray());
        } catch (IOException e) {
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        int frameIcon;
        // Once resource 14 is ready, icons 77, 78 and 79 cycle one per frame, with text 6 below
        // them when resources 38 and 32 are also ready. Until then, a 60×10 bar is drawn in the
        // screen centre.
        if (Platform.isTextReady(14)) {
            frameIcon = -1;
            switch (this.animFrame) {
                case 0:
                    frameIcon = 77;
                    break;
                case 1:
                    frameIcon = 78;
                    break;
                case 2:
                    frameIcon = 79;
                    break;
                default:
                    break;
            }
            if (frameIcon > -1) {
                Platform.drawIcon(Platform.screenWidth >> 1, Platform.screenHeight >> 1, frameIcon);
            }
            String text;
            if (Platform.isTextReady(38) && Platform.isTextReady(32) && (text = Platform.getText(6)) != null) {
                Platform.setFont(38, 3);
                if (frameIcon > -1) {
                    Platform.drawString(text, 0, text.length(), Platform.screenWidth >> 1, ((Platform.screenHeight >> 1) + (Platform.imageSize(frameIcon, 1) >> 1)) + 2, 17);
                }
            }
            this.animFrame++;
            if (this.animFrame > 2) {
                this.animFrame = 0;
                return;
            }
            return;
        }
        g.setColor(0);
        g.fillRect((Platform.screenWidth - 60) / 2, (Platform.screenHeight - 10) / 2, 60, 10);
        g.setColor(10066329);
        g.fillRect((Platform.screenWidth - 60) / 2 + 1, (Platform.screenHeight - 10) / 2 + 1, 58, 8);
        g.setColor(5592405);
        // The fill grows by 3 px per frame and restarts after frame 20; frame 10 gives 10 * 60 /
        // 20 - 2 = 28 px.
        g.fillRect((Platform.screenWidth - 60) / 2 + 1, (Platform.screenHeight - 10) / 2 + 1, ((this.animFrame * 60) / 20) - 2, 8);
        this.animFrame++;
        if (this.animFrame > 20) {
            this.animFrame = 0;
        }
    }

    private void advanceSplash() {
        // Moves to the next splash only once its resource reports ready and records the start time
        // for its duration. After the last splash, the menus start.
        if (this.splashIndex + 1 < splashSteps.length) {
            if (Platform.isTextReady(splashSteps[this.splashIndex + 1])) {
                this.splashIndex++;
                this.splashStartTime = System.currentTimeMillis();
                return;
            }
            return;
        }
        this.screenState = 3;
        // A pending retry shows screen 45 first, spends one life and starts the 6000 ms countdown
        // that later forces the main menu.
        if (hasRetries) {
            showMenu(45);
            lives = (byte) (lives - 1);
            hasRetries = false;
            countdownActive = true;
        } else {
            showMenu(17);
        }
        Platform.setTimer(34, -1);
    }

    private void drawIntro(Graphics g) {
        drawLoading(g);
    }

    private void drawSplash(Graphics paramGraphics) {
        paramGraphics.setColor(splashColors[this.splashIndex]);
        paramGraphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        Platform.drawIcon(Platform.screenWidth >> 1, Platform.screenHeight >> 1, splashImages[this.splashIndex]);
    }

    public static final void clearCursorIcon() {
        cursorIcon = -1;
    }

    /**
     * Returns the first stage of world b whose item kind is 0 or less, or 0 when every stage has
     * one. World 1 with kinds [3, 1, 0, ...] gives 2.
     */
    private int firstUnplayedIndex(byte b) {
        int idx = 0;
        for (int i = 0; i < b; i++) {
            idx += worldSizes[i];
        }
        for (int j = 0; j < worldSizes[b]; j++) {
            if (Items.itemKinds[idx + j] <= 0) {
                return j;
            }
        }
        return 0;
    }

    /**
     * Asset loading steps for action 6. The order is 100, 101, 102, then 104, 105 (background),
     * 114, 115 (road) and 117, ending at 199. Any other value returns -1.
     */
    private int loadAssetStep(int assetState) {
        if (assetState == 100) {
            Platform.clearKeys(12);
            Platform.clearKeys(16);
            Platform.clearKeys(17);
            Platform.clearKeys(27);
            Platform.clearKeys(25);
            Platform.clearKeys(26);
            Platform.clearKeys(-39);
            Platform.clearGroup(1);
            // Leaving the selectors here means the next menu shown after the race starts as a
            // plain menu.
            if (this.selectMode != 0) {
                this.selectMode = 0;
            }
            return 101;
        } else if (assetState == 101) {
            if (!this.canContinue) {
                Platform.setSound(0);
            }
            return 102;
        } else if (assetState == 102) {
            if (!this.canContinue) {
                Items.loadItems();
                Platform.clearKeys(0);
            }
            // When bgImage still exists from an earlier load, steps 104 to 117 are skipped.
            if (Items.bgImage != null) {
                return 199;
            }
            return 104;
        } else if (assetState == 104) {
            Platform.setSound(1);
            Platform.setSound(2);
            Platform.setSound(3);
            return 105;
        } else if (assetState == 105) {
            byte[] bgHeader = (byte[]) Platform.assetAt(1);
            byte[] bgImg = (byte[]) Platform.assetAt(2);
            byte[] bgAlpha = (byte[]) Platform.assetAt(3);
            // Width and height are big-endian 16-bit values in header bytes 0-1 and 2-3; bytes
            // 0x01, 0x40 give 320.
            int bgWidth = ((bgHeader[0] & 255) << 8) | (bgHeader[1] & 255);
            int bgHeight = ((bgHeader[2] & 255) << 8) | (bgHeader[3] & 255);
            bgImg = Items.decodeImage(bgHeader, bgImg, bgAlpha, bgWidth, bgHeight);
            // The decoded bytes become a MIDP Image, and the three source assets are released
            // afterwards.
            Items.bgImage = Image.createImage(bgImg, 0, bgImg.length);
            Platform.clearKeys(1);
            Platform.clearKeys(2);
            Platform.clearKeys(3);
            return 114;
        } else if (assetState == 114) {
            Platform.setSound(4);
            Platform.setSound(5);
            Platform.setSound(6);
            return 115;
        } else if (assetState == 115) {
            byte[] roadHeader = (byte[]) Platform.assetAt(4);
            byte[] roadImg = (byte[]) Platform.assetAt(5);
            byte[] roadAlpha = (byte[]) Platform.assetAt(6);
            int roadWidth = ((roadHeader[0] & 255) << 8) | (roadHeader[1] & 255);
            int roadHeight = ((roadHeader[2] & 255) << 8) | (roadHeader[3] & 255);
            roadImg = Items.decodeImage(roadHeader, roadImg, roadAlpha, roadWidth, roadHeight);
            Items.roadImage = Image.createImage(roadImg, 0, roadImg.length);
            Platform.clearKeys(4);
            Platform.clearKeys(5);
            Platform.clearKeys(6);
            return 117;
        } else if (assetState != 117) {
            return -1;
        } else {
            // Stage kinds 4 and 0 each request one extra resource before the common set.
            if (Items.currentKind == 4) {
                Platform.setSound(23);
            }
            if (Items.currentKind == 0) {
                Platform.setSound(13);
            }
            Platform.setSound(29);
            Platform.setSound(30);
            Platform.setSound(-53);
            Platform.setSound(19);
            Platform.setSound(-49);
            Platform.setSound(-50);
            Platform.setSound(-54);
            Platform.setSound(28);
            Platform.setSound(10);
            Platform.setSound(20);
            Platform.setSound(7);
            Platform.setSound(-47);
            Platform.setSound(24);
            Platform.setSound(21);
            return 199;
        }
    }

    private void resetToTitle() {
        // Dropping the image references lets the game graphics be collected before the menu
        // resources are requested.
        Items.bgImage = null;
        Items.titleImage = null;
        Items.iconImage = null;
        Items.roadImage = null;
        Items.effectImage = null;
        Items.overlayImage = null;
        Items.hudImage = null;
        Platform.clearKeys(9);
        Platform.clearKeys(23);
        Platform.clearKeys(29);
        Platform.clearKeys(30);
        Platform.clearKeys(19);
        Platform.clearKeys(-49);
        Platform.clearKeys(-50);
        Platform.clearKeys(28);
        Platform.clearKeys(-42);
        Platform.clearKeys(-40);
        Platform.clearKeys(-35);
        Platform.clearKeys(10);
        Platform.clearKeys(20);
        Platform.clearKeys(7);
        Platform.clearKeys(-43);
        Platform.clearKeys(-36);
        Platform.clearKeys(-47);
        Platform.clearKeys(13);
        Platform.clearKeys(-44);
        Platform.clearKeys(-37);
        Platform.clearKeys(-33);
        Platform.clearKeys(-45);
        Platform.clearKeys(-38);
        Platform.clearKeys(-34);
        Platform.clearKeys(-41);
        Platform.setSound(12);
        Platform.setSound(8);
        Platform.setSound(16);
        Platform.setSound(17);
        Platform.setSound(18);
        Platform.setSound(27);
        Platform.setSound(25);
        Platform.setSound(26);
        Platform.setSound(-39);
        Platform.setSound(15);
        Platform.vibrate(1);
    }

    private void resetRace() {
        Platform.clearState();
        Platform.setSound(31);
        Platform.setSound(14);
        Platform.setSound(11);
        Platform.setSound(38);
        Platform.setSound(39);
        Platform.setSound(38);
    }

    /**
     * Starting a fresh game is delegated entirely to Items.startGame.
     */
    public final void resetGame() {
        Items.startGame();
    }

    private int forwardQuery(int keyCode) {
        return Items.process(keyCode);
    }

    /**
     * A pending exit request issues command 5 while still in gameplay and skips the game tick. The
     * flag stays set until action 6 clears it.
     */
    private int tickGame(int paramInt) {
        if (this.exitRequested) {
            if (this.screenState == 4) {
                Platform.handleCommand(5);
            }
            return 0;
        }
        return Items.handleTick(paramInt);
    }

    /**
     * Key 5 requests an exit, which the next tick acts on; every other key goes to Items.
     */
    private void dispatchKey(int keyCode) {
        switch (keyCode) {
            case 5:
                this.exitRequested = true;
                break;
            default:
                Items.handleKey(keyCode);
                break;
        }
    }

    /**
     * Builds Items.sineTable once, on first call, from a 65-entry quarter table.
     */
    public static final void initSineTable() {
        if (Items.sineTable == null) {
            int i = 0;
            Items.sineTable = new byte[256];
            byte[] halfSine = {0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63};
            while (i < 64) {
                Items.sineTable[i] = halfSine[i];
                // Entry 64 + i reads halfSine[64 - i], mirroring the first quarter. Entries 128
                // and up repeat the first half negated, so index 128 + i is -halfSine[i].
                Items.sineTable[64 + i] = halfSine[64 - i];
                Items.sineTable[128 + i] = (byte) (-halfSine[i]);
                Items.sineTable[192 + i] = (byte) (-halfSine[64 - i]);
                i++;
            }
        }
    }
}
