/*
 * Runs a J2ME boxing game on one canvas. run loops on its own thread; each pass clamps the frame
 * step, folds queued key events into the shared keyState and keyHeld bitmasks, and then does one
 * of two things. While a menu overlay or loading transition is up, it sends keys to the menu
 * handlers in this class; otherwise the active GameThread (a GameScreen or RaceScreen) ticks.
 * Painting follows the same split: the active screen renders itself, menu dialogs, scrolling text
 * pages and the loading bar are drawn over it, and the soft-key bar comes last. Localised strings
 * come from a packed table read into textChars and textOffsets and are wrapped into the shared
 * lines buffer, so measureLine or wrapString must run before paintTextLines draws them. Settings
 * and career progress go to two record stores whose write and read orders must match, and a 16.16
 * stamina value grows or shrinks with each frame.
 */
import com.cyreria.core.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * run holds the main loop as the Runnable body; nothing in this class starts a thread on it, so
 * the owner must do that after construction.
 */
public final class BoxingCanvas extends Canvas implements Runnable {
    /**
     * Seeded only when run starts, so randomInRange throws NullPointerException if called before
     * the loop has begun.
     */
    private static Random rng;

    // 16.16 fixed-point multiply
    private static final int fixedMultiply(int a, int b) {
        // Widening to long before the shift keeps the 32-bit by 32-bit product from overflowing;
        // for example 1<<14 (0.25) times 20<<16 (20.0) gives 21474836480, and shifting right by 16
        // yields 327680, which is 5<<16 (5.0).
        return (int) (((long) a * b) >> 16);
    }

    public static final int randomInRange(int min, int max) {
        // Masking the sign bit makes nextInt non-negative, so the remainder lies in 0..max-min;
        // with min 3 and max 5 the remainder is 0, 1 or 2 and the result 3, 4 or 5. max must be at
        // least min, because a zero divisor (max one below min) throws ArithmeticException.
        return min + ((rng.nextInt() & 0x7fffffff) % (max - min + 1));
    }

    /**
     * Index into skinColours; loadCareer rejects a stored value outside that table, and the same
     * holds for customGloves and customShorts with their tables.
     */
    public int customSkin;

    public int customGloves;

    public int customShorts;

    /**
     * Within this class only the lengths of the three colour tables are used, as the bounds that
     * loadCareer checks the custom indexes against.
     */
    public static final int[] skinColours = new int[] {
        8079920, 8667697, 13598558, 15310440, 13540484
    };

    public static final int[] glovesColours = new int[] {
        15206148, 15230212, 15239940, 7763574, 5375208,
        301544, 320744, 6666814
    };

    public static final int[] shortsColours = new int[] {
        15925287, 16665616, 7947454,
        8882055, 146672, 1098238, 1113342,
        10863179
    };

    /**
     * Each of the three fonts gets a fallback font attached in loadResources.
     */
    public BitmapFont font, smallFont, titleFont;

    public PngImageLoader textTable;

    public SpriteSet resources;

    /**
     * Cleared by stopLoop; the loop then ends and run calls the MIDlet's onDestroy, whereas a loop
     * ended by stopping alone returns without destroying.
     */
    private boolean running;

    /**
     * transitioning stays true while a menu or loading screen owns the input, and stamina does not
     * change in that time; stopping is set by pauseGame and also ends the loop.
     */
    public boolean transitioning, stopping;

    /**
     * Twenty flags, saved and loaded as twenty booleans at the end of the career record and
     * cleared by clearAchievements.
     */
    public boolean[] achievements;

    /**
     * Sum of clamped frame steps; updateFrame zeroes it together with frameCount once it passes
     * 800 ms.
     */
    private long elapsedMs;

    private int frameCount;

    /**
     * Makes the next paint fill the whole canvas black once; set at construction and again in
     * resumeGame.
     */
    private boolean needsRepaint;

    /**
     * Used as the y coordinate of the loading bar in paintTransition: changeScreen sets 120 or
     * 174, and the title and career paths set 120 before opening the loading screen.
     */
    public int delay;

    /**
     * Bitmask of keys seen as pressed this frame, rebuilt from keyEvents at the start of
     * updateFrame. Bits 1 to 512 are the digits 0 to 9, 1024 is '#', 2048 is '*', and 0x1000,
     * 0x2000, 0x4000, 0x8000 and 0x10000 are fire, up, down, left and right.
     */
    public static int keyState = 0;

    /**
     * Holds soft-key codes and a few fixed bits; onCommand replaces it with the exact code of the
     * soft key pressed, and the menu handlers compare it with ==, for example 4 for confirm, 8 for
     * back, 16 for select.
     */
    public static int keyHeld = 0;

    /**
     * Queue of at most four key events per frame: a positive value is a pressed bit, a negative
     * value the same bit released. keyPressed and keyReleased drop events once it is full, and
     * updateFrame drains it.
     */
    public int[] keyEvents;

    public int keyEventCount;

    /**
     * Row of menuItems highlighted in the main menu, 0..menuLastIndex; rows 2 and 6 are stepped
     * over when hidden.
     */
    public int menuSelection;

    /**
     * optionIndex indexes screenItems, menuCursor the language list (0..menuMaxIndex), and
     * tabCursor tabItems. screenId is the menu or overlay screen on show, with 0 or -1 once the
     * game screen has control.
     */
    private int optionIndex, menuCursor, tabCursor, screenId;

    /**
     * Canvas height in 16.16 fixed point; it is the upper bound for staminaCurrent.
     */
    private int screenHeightFixed;

    /**
     * One of 0, 1 or 2: loadSettings rejects any other value, isNormalMode tests for 1 and
     * isHardMode for 2.
     */
    public int playMode;

    public int scrollMaxX, scrollMaxIndex;

    // The boxers of the next fight (rows of PngImageLoader's tables), the rank of a career
    // opponent and the purse of a career fight; set by GameScreen, read by RaceScreen.
    public int playerBoxer, opponentBoxer, roundCount, purse;

    /**
     * Soft-key codes of the running screen, kept by onMenuKey so they can be restored when the
     * menu closes.
     */
    private int savedLeftKey, savedRightKey;

    /**
     * 16.16 value between 0 and screenHeightFixed, moved by drainStamina each frame and drawn by
     * paintStaminaBars.
     */
    private int staminaCurrent;

    /**
     * Change per millisecond in 16.16, multiplied by the frame step in drainStamina.
     */
    private int staminaRate;

    /**
     * Chooses whether drainStamina lowers or raises staminaCurrent.
     */
    private boolean staminaDraining;

    /**
     * Arrow animations for the top and bottom edges of scrolling text pages; their idle sequences
     * are 113 and 111, and 112 and 110 play briefly on a scroll key.
     */
    public AnimationPlayer leftSlider, rightSlider;

    /**
     * The Command objects chosen by setSoftKeys for the current soft-key codes; onCommand compares
     * incoming commands against them by identity.
     */
    private Command leftCommand, rightCommand;

    /**
     * Codes mapped by setSoftKeys to commands; a code with no mapping, such as -1, leaves that
     * side without a command.
     */
    public int leftSoftKey, rightSoftKey;

    private BoxingMIDlet midlet;

    /**
     * Saved to the settings store by saveSettings and restored by loadSettings; being static, they
     * are shared by every instance.
     */
    public static boolean soundOn, vibrateOn, tutorialDone;

    /**
     * Frame indices looked up by resource id in loadResources; uiMetricT is a frame count instead
     * of an index.
     */
    public int uiMetricG, uiMetricH, uiMetricI, uiMetricJ, uiMetricK, uiMetricL,
            uiMetricM, uiMetricN, uiMetricO, uiMetricP, uiMetricQ,
            uiMetricR, uiMetricS, uiMetricT;

    /**
     * 111 rows of 58 chars filled by wrapText and wrapWords, each row ending in '\0'; lineCount
     * says how many rows are current.
     */
    private char[][] lines;

    /**
     * Two ints per string id: even slots hold the start in textChars and odd slots the length.
     */
    private int[] textOffsets;

    /**
     * All strings of the loaded language laid end to end, one byte per char as read by
     * readTextData.
     */
    private char[] textChars;

    /**
     * clearScreen makes the loading screen paint black once; showOverlay marks a full-screen menu
     * drawn on black, during which the game screen is not rendered.
     */
    private boolean clearScreen, showOverlay;

    /**
     * previousScreen is held only until the next updateFrame, which drops it and asks for garbage
     * collection.
     */
    GameThread currentScreen, previousScreen;

    public int containerHeight, tabsCursor;

    /**
     * The promo text gets a '|' break every wrapWidth characters in loadMoreGames.
     */
    public int wrapWidth = 21;

    /**
     * State of the promo entry, lazily computed; the values are described on loadMoreGames.
     */
    private int promoState;

    private String moreGamesUri;

    public String moreGames;

    /**
     * Text ids of the option rows; rows 0 and 1 get an on or off suffix in paintOptions, and
     * setScreenItems replaces the array.
     */
    private static int[] screenItems = {
        14, 15
    };

    /**
     * Must follow screenItems; setScreenItems updates both together.
     */
    private static int screenItemsLast = screenItems.length - 1;

    /**
     * Text ids of the five tab rows; toggleTabs maps tabCursor 0..4 to screens 15..19.
     */
    private static final int[] tabItems = {
        0xa0, 0xa1, 0xa2, 0xa3, 0xa4
    };

    private static final int tabItemsLast = tabItems.length - 1;

    private int transitionType, transitionTarget, textIndex, scrollX, pendingScreen;

    /**
     * Table entries holding each language's strings, in the order languageIndex returns (de, en,
     * es, fr, it); entry 1 is loaded when no language can be chosen.
     */
    private static final int[] languageIds = {
        1100, 1101, 1102, 1103, 1104
    };

    /**
     * Equal to menuIndices.length, so menuCursor ranges over the same five languages.
     */
    public static final int languageCount = languageIds.length;

    /**
     * Index into languageIds of the loaded language, or -1 while none has been chosen; saved in
     * the settings record.
     */
    public static int locale;

    /**
     * Set from text 38 each time a language loads, and used as the boxer name at construction.
     */
    public static String defaultName = "";

    /**
     * Milliseconds since the loading screen opened; updateTransition switches screen once it
     * passes 200.
     */
    private int transitionTime;

    /**
     * Text ids of the main menu rows. handleMainAction acts on the row index, not the id, so the
     * order must stay in step with that switch; row 2 is hidden without a saved screen and row 6
     * without a promo.
     */
    private static final int[] menuItems = {
        0xd, 0x7, 0x8, 0x9, 0xa, 0xb, 0x98, 0xc
    };

    private static final int menuLastIndex = menuItems.length - 1;

    /**
     * Text ids listed in the language dialog by paintTitle, one row per languageIds entry, so
     * menuCursor picks the language index passed to loadLanguage.
     */
    private static final int[] menuIndices = {
        0, 1, 2, 3, 4
    };

    public static final int menuMaxIndex = menuIndices.length - 1;

    /**
     * 0..4, as loadCareer checks; handleTitleKey sets 4 before a race.
     */
    public int arena;

    public int boxerSkinId;

    /**
     * Id of the text last wrapped by measureLine; paintTextCentred re-wraps only when asked for a
     * different id. wrapString does not update it.
     */
    private int currentTextIndex;

    public String boxerName;

    public static final int[] skinIds = {
        22, 23, 24, 25, 26
    };

    /**
     * Indexed by the soundId passed to playSound, so sound ids are 0 and 1.
     */
    private static final String[] musicFiles = {
        "/roundbell.mid", "/punch.mid"
    };

    /**
     * Index of the last track playSound started, or -1 when none; it is recorded even when
     * starting failed.
     */
    private static byte currentMusic = -1;

    /**
     * One slot per entry of musicFiles, filled lazily by playSound and emptied by stopSound.
     */
    public static Player[] players;

    /**
     * Wall-clock time of the previous frame, 0 until the first pass; a gap over 2000 ms counts as
     * a suspension.
     */
    public static long lastFrameTime = 0;

    /**
     * Cleared for the duration of changeScreen; paint then shows at most the loading bar and no
     * soft keys.
     */
    public boolean inputEnabled;

    /**
     * Number of valid rows in lines; paintDialog, paintBoxers and updateCareerSliders read it, so
     * it must come from the text currently shown.
     */
    public int lineCount;

    /**
     * Six rows of two counters, summed by addStats and stored column by column in the career
     * record.
     */
    public int[][] roundStats;

    public int careerWins, careerLosses, knockoutWins, tkoWins, decisionWins, careerMoney;

    /**
     * Sized by PngImageLoader's stat table; indices 0 to 4 are saved and checked, 0 and 1 against
     * 1000 and 2 to 4 against 100.
     */
    public int[] boxerStats;

    public int careerEarnings, careerDivision, careerRank, opponentIndex, careerNameLength;

    /**
     * Stored as four chars in the career record; the constructor sets them to 0xffff and
     * resetCareer to 0.
     */
    public char nameLetter0, nameLetter1, nameLetter2, nameLetter3;

    public boolean careerStarted, careerInProgress, isFreshCareer, isCustomName;

    /**
     * Every field that loadSettings and loadCareer may overwrite gets its default before
     * loadResources runs, so stored values replace the defaults and not the other way round.
     */
    public BoxingCanvas(final BoxingMIDlet midlet) {
        // Requests a collection before the large buffers and images below are allocated.
        System.gc();
        setFullScreenMode(true);
        running = false;
        this.midlet = midlet;
        elapsedMs = 0;
        frameCount = 0;
        needsRepaint = true;
        keyEvents = new int[4];
        keyEventCount = 0;
        clearScreen = transitioning = showOverlay = false;
        menuSelection = optionIndex = menuCursor = tabCursor = screenId = screenId = 0;
        scrollX = 0;
        transitionType = transitionTarget = -1;
        promoState = containerHeight = 0;
        roundStats = new int[6][2];
        careerWins = 0;
        careerLosses = 0;
        knockoutWins = 0;
        tkoWins = 0;
        decisionWins = 0;
        careerMoney = 0;
        // One entry per stat column of PngImageLoader's table, all starting at zero.
        boxerStats = new int[PngImageLoader.boxerStats[ 0 ].length];
        for ( int statIndex = 0; statIndex < boxerStats.length; statIndex++ )
         {
            boxerStats[statIndex] = 0;
        }
        careerEarnings = 0;
        careerDivision = 0;
        arena = 0;
        opponentIndex = 0;
        boxerSkinId = 0;
        careerNameLength = 0;
        nameLetter0 = nameLetter1 = nameLetter2 = nameLetter3 = 0xffff;
        careerStarted = isFreshCareer = isCustomName = false;
        boxerName = defaultName;
        // -1 until loadSettings supplies a stored language.
        locale = -1;
        playMode = 2;
        // Twenty flags, matching the count that saveCareer writes and loadCareer reads.
        achievements = new boolean[ 20 ];
        try {
            GameMidlet.instance.getGameProperty("JAMDAT-TurnOffGore", 2).equals("true");
        } catch (Exception ex) {
        }
        customSkin = 0;
        customGloves = 0;
        customShorts = 0;
        // Loads text, sprites, fonts, settings, career and the first screen; it reads boxerStats,
        // achievements and roundStats, so those must already exist.
        loadResources();
        stopping = false;
        // Height shifted into 16.16; a 320-pixel canvas gives 20971520.
        screenHeightFixed = (getHeight() + 0) << 16;
        staminaCurrent = 0;
        // 1<<14 is 0.25 in 16.16, so stamina moves a quarter pixel per millisecond; crossing a
        // 320-pixel height takes 1280 ms.
        staminaRate = 1 << 14;
        staminaDraining = false;
        // Lets paint draw the screen and soft keys; changeScreen clears it while a screen is being
        // built.
        inputEnabled = true;
    }

    public final void run() {
        long lastTime = System.currentTimeMillis();
        long frameTime = 0;
        // Seeding from the clock means each run draws a different sequence from randomInRange.
        rng = new Random( System.currentTimeMillis() );
        try {
            running = true;
            while (running && (!stopping)) {
                long now = System.currentTimeMillis();
                // a long gap between frames means the application was suspended
                if (lastFrameTime != 0 && (now - lastFrameTime) > 2000) {
                    // pauseGame sets stopping, and resumeGame clears it again in the same pass, so
                    // the loop carries on after running the screen's stop, start and init hooks.
                    pauseGame();
                    resumeGame();
                }
                lastFrameTime = now;
                // frameTime is the duration of the previous pass, 0 on the first, and updateFrame
                // clamps it to 80 ms.
                updateFrame( frameTime );
                repaint();
                // Blocks until paint has finished, so update and paint strictly alternate and
                // never overlap on shared state.
                serviceRepaints();
                try {
                    // The short sleep yields the CPU to the system threads that deliver key
                    // events.
                    Thread.sleep( 10 );
                } catch (InterruptedException ex) {
                }
                // Measured after the sleep, so the next step includes update, paint and the 10 ms
                // pause.
                frameTime = System.currentTimeMillis() - lastTime;
                lastTime = System.currentTimeMillis();
            }
        } catch (Throwable ex) {
            // Any throwable ends the loop after its stack trace is printed.
            ex.printStackTrace();
        }
        // Only a loop ended by stopLoop destroys the MIDlet; a loop ended by stopping returns
        // quietly and can be started again.
        if (!running) {
            try {
                this.midlet.onDestroy( true );
            } catch (Exception ex) {
            }
            return;
        }
    }

   public final void stopLoop() {
        // Ends the main loop at its next check, which then destroys the MIDlet.
        running = false;
    }

    /**
     * Halts the loop, silences sound and notifies the active screen; currentScreen must not be
     * null.
     */
    public final void pauseGame() {
        stopping = true;
        stopSound();
        currentScreen.onStop();
    }

    /**
     * The screen's start runs only while its stopped field is false, init runs always, and all key
     * state is cleared so presses made while paused do not leak into the first frame.
     */
    public final void resumeGame() {
        if (currentScreen != null) {
            if (!currentScreen.stopped) {
                currentScreen.start();
            }
            currentScreen.init();
        }
        needsRepaint = true;
        clearHeldKeys();
        clearKeys();
        keyEventCount = 0;
        currentScreen.reset();
        stopping = false;
    }

    /**
     * Defaults used when the stored settings record cannot be parsed.
     */
    private void resetSettings() {
        soundOn = true;
        vibrateOn = true;
        tutorialDone = false;
        playMode = 2;
        locale = -1;
    }

    /**
     * Puts the career back to an empty start, used by loadCareer when a stored field fails its
     * range check; careerRank goes one past the boxer count, the same value loadCareer starts
     * from.
     */
    private void resetCareer() {
        careerRank = PngImageLoader.getBoxerCount() + 1;
        for (int x = 0; x < roundStats[0].length; x++) {
            for (int y = 0; y < roundStats.length; y++) {
                roundStats[y][x] = 0;
            }
        }
        careerWins = 0;
        careerLosses = 0;
        knockoutWins = 0;
        tkoWins = 0;
        decisionWins = 0;
        careerMoney = 0;
        boxerStats[2] = 0;
        boxerStats[1] = 0;
        boxerStats[3] = 0;
        boxerStats[0] = 0;
        boxerStats[4] = 0;
        careerEarnings = 0;
        careerDivision = 0;
        arena = 0;
        opponentIndex = 0;
        boxerSkinId = 0;
        careerNameLength = 0;
        nameLetter0 = (char) 0;
        nameLetter1 = (char) 0;
        nameLetter2 = (char) 0;
        nameLetter3 = (char) 0;
        careerStarted = false;
        careerInProgress = false;
        isFreshCareer = false;
        isCustomName = false;
        customSkin = 0;
        customGloves = 0;
        customShorts = 0;
        boxerName = "Bruiser";
        clearAchievements();
    }

    /**
     * The steps run in a fixed order: text table, sprite frames and sequences, base images, frame
     * metrics, fonts, stored settings (which give locale), career, language text, slider images
     * and players, and finally the first screen.
     */
    private void loadResources() {
        // The 111 rows and 58 columns must match the limits hard-coded in wrapText and wrapWords.
        lines = new char[111 ][ 58];
        textTable = new PngImageLoader("/");
        resources = new SpriteSet();
        // Frame definitions come before sequences, and both must be loaded before resetAll and
        // findFrame use them.
        resources.loadFrames( textTable.openImageStream( 1098 ) );
        resources.loadSequences( textTable.openImageStream( 1099 ) );
        // Releases anything held and loads the base image sets every screen needs.
        resetAll();
        uiMetricG = resources.findFrame( 1067 );
        uiMetricH = resources.findFrame( 1068 );
        uiMetricI = resources.findFrame( 1052 );
        uiMetricJ = resources.findFrame( 1032 );
        uiMetricK = resources.findFrame( 1034 );
        uiMetricM = resources.findFrame( 1036 );
        uiMetricN = resources.findFrame( 1038 );
        uiMetricP = resources.findFrame( 1040 );
        uiMetricQ = resources.findFrame( 1042 );
        uiMetricR = resources.findFrame( 1044 );
        uiMetricS = resources.findFrame( 1046 );
        uiMetricL = resources.findFrame( 1049 );
        uiMetricO = resources.findFrame( 1050 );
        uiMetricT = resources.countFrames( 1067 );
        // Each font is paired with a fallback from the next table entries; titleFont uses its own
        // flag arguments.
        font = BitmapFont.load( textTable, 1105, 1 );
        final BitmapFont fallbackFont = BitmapFont.load( textTable, 1106, 1 );
        smallFont = BitmapFont.load( textTable, 1109, 1 );
        titleFont = BitmapFont.load( textTable, 1107, 0, true );
        font.fallback = fallbackFont;
        final BitmapFont fallbackSmall = BitmapFont.load( textTable, 1110, 1 );
        final BitmapFont fallbackTitle = BitmapFont.load( textTable, 1108, 1 );
        titleFont.fallback = fallbackTitle;
        smallFont.fallback = fallbackSmall;
        // Set before loadCareer so that a missing record is saved with this starting rank.
        careerRank = PngImageLoader.getBoxerCount() + 1;
        // Must run before loadLanguage, because it supplies the stored locale.
        loadSettings();
        loadCareer();
        // With true the options list has three rows, the third opening the language choice.
        setScreenItems( true );
        // If no language could be loaded and none was stored, pendingScreen -1 means that
        // confirming the language screen hands control back to the game instead of returning to
        // the options.
        if (!loadLanguage( locale ) && locale < 0) {
            pendingScreen = -1;
            locale = -1;
        }
        String s = null;
        try {
            s = GameMidlet.instance.getGameProperty("Force-Locale", 2).toLowerCase();
        } catch (Exception ex) {
        }
        // A Force-Locale value naming a known language shortens the options to two rows, removing
        // the language choice.
        if (languageIndex( s ) != -1) {
            setScreenItems( false );
        }
        // Must follow loadLanguage, since text 38 comes from the table just read.
        defaultName = getText( 38 );
        resources.loadImages( textTable, 113 );
        resources.loadImages( textTable, 112 );
        resources.loadImages( textTable, 111 );
        resources.loadImages( textTable, 110 );
        leftSlider = resources.createPlayer();
        // Both sliders start their looping idle sequences, 113 at the top and 111 at the bottom.
        leftSlider.play( 113, true, true );
        rightSlider = resources.createPlayer();
        rightSlider.play( 111, true, true );
        // Only allocates the player slots; each track is created on first play.
        loadPlayers();
        // Startup always begins on a GameScreen, and image set 134 is loaded again for it before
        // init.
        currentScreen = new GameScreen( this, resources );
        resources.loadImages(textTable, 134);
        currentScreen.init();
        // The first screen loads, then is sent key 46, the stage in which soft-key labels are hidden.
        currentScreen.startAt(46);
        getHeight();
    }

    /**
     * An index in 0..languageCount-1 loads that language. Any other value falls back to the
     * Force-Locale property, matched by languageIndex. If that matches nothing, the English table
     * (entry 1) is loaded anyway so text exists, but locale stays -1 and false is returned. For
     * example -1 with a property of "fr_fr" loads entry 3, sets locale 3 and returns true. An
     * exception returns false and leaves locale as it was.
     */
    public final boolean loadLanguage(final int language) {
        try {
            System.out.println("LoAD: " + language);
            int languageUsed = language;
            if (languageUsed < 0 || languageUsed >= languageCount) {
                String s = null;
                try {
                    s = GameMidlet.instance.getGameProperty("Force-Locale", 2).toLowerCase();
                } catch (Exception ex) {
                    System.out.println("LAUDE 2: " + ex);
                }
                languageUsed = languageIndex(s);
                System.out.println("LAUDE 3: ");
                if (languageUsed == -1) {
                    System.out.println("LAUDE 4: ");
                    locale = -1;
                    readTextData(textTable.openImageStream(languageIds[1]));
                    System.out.println("LAUDE 5: ");
                    return false;
                }
            }
            if (languageUsed >= 0 && languageUsed < languageCount) {
                System.out.println("LAUDE 6: ");
                readTextData(textTable.openImageStream(languageIds[languageUsed]));
                locale = languageUsed;
                System.out.println("LAUDE 7: ");
                return true;
            } else {
                locale = -1;
                return false;
            }
        } catch (Exception ex2) {
            System.out.println("LAUDE: " + ex2);
            return false;
        }
    }

    /**
     * Only the first two letters matter, so "de", "de_de" and "de-at" all give 0; the caller
     * lowercases the property first. Null or empty gives -1.
     */
    private int languageIndex(final String localePair) {
        int languageUsed = -1;
        if (localePair == null || localePair.length() == 0) {
            languageUsed = -1;
        } else if (localePair.startsWith("de")) {
            languageUsed = 0;
        } else if (localePair.startsWith("en")) {
            languageUsed = 1;
        } else if (localePair.startsWith("es")) {
            languageUsed = 2;
        } else if (localePair.startsWith("fr")) {
            languageUsed = 3;
        } else if (localePair.startsWith("it")) {
            languageUsed = 4;
        } else {
            languageUsed = -1;
        }
        return languageUsed;
    }

    /**
     * true yields sound, vibration and text 5 (the language entry, handled as case 2 in
     * toggleOptions); false drops the third row. screenItemsLast is kept in step.
     */
    private void setScreenItems(final boolean italyLanguage) {
        if (italyLanguage) {
            screenItems = new int[]{0x000e, 15, 5};
        } else {
            screenItems = new int[]{0x000e, 15};
        }
        screenItemsLast = screenItems.length - 1;
    }

    /**
     * Switching the soft keys to other codes and back makes setSoftKeys look the commands up
     * again, picking up the objects recreated for the new language; a side whose saved code equals
     * the temporary one (1024 on the left, 8 on the right) is not looked up again.
     */
    public final void refreshLocaleText() {
        defaultName = getText(38);
        midlet.recreateCommands();
        final int savedLeft = leftSoftKey, savedRight = rightSoftKey;
        setSoftKeys(1024, 8);
        setSoftKeys(savedLeft, savedRight);
    }

    private final void updateFrame(final long step) {
     long step1 = step;
        // A step over 80 ms is cut to 80, so after a stall animations move by at most one bounded
        // step; 250 becomes 80.
        if (step1 > 80L) {
           step1 = 80L;
        }
        elapsedMs += step1;
        if (!transitioning) {
            // Stamina stays frozen while a menu or loading transition is up.
            drainStamina( step1 );
        }
        // The screen replaced in changeScreen is released here, one frame later, followed by a
        // collection.
        if (previousScreen != null) {
            previousScreen = null;
            System.gc();
        }
        // Releases are applied before presses, so a key pressed and released within one frame is
        // still set in keyState while this frame's handlers run.
        for (int i = keyEventCount - 1; i >= 0; i--) {
            if (keyEvents[i] < 0) {
                keyState &= -(keyEvents[i]) ^ 0xffffffff;
            }
        }
        for (int j = keyEventCount - 1; j >= 0; j--) {
            if (keyEvents[j] > 0) {
                keyState |= keyEvents[j];
            }
        }
        // While a menu, overlay or transition is up, keys go to this class's handlers; otherwise
        // the active screen gets input and time only while its stopped field is true, since paint
        // shows the loading bar while it is false.
        if ((currentScreen == null) || showOverlay || transitioning) {
            dispatchKeys();
            updateScreen( step1 );
        }
        else
         {
             if (currentScreen.stopped) {
                currentScreen.onPointer( keyState, keyHeld );
                currentScreen.tick( step1 );
            }
        }
        // Bits released this frame are collected into k and cleared from keyState only after the
        // handlers above ran. For events {32, -32}, k becomes 32 and key '5' is cleared after
        // being seen once. Each event slot is zeroed on the first outer pass, so later passes find
        // nothing.
        int k = 0;
        int bit = 1;
        for (/**/; bit <= 18; bit++) {
            int eventIndex = 0;
            for (/**/; eventIndex < keyEventCount; eventIndex++) {
                if (keyEvents[eventIndex] < 0) {
                    k |= -(keyEvents[eventIndex]);
                } else if (k == 1 << bit && keyEvents[eventIndex] > 0) {
                    k &= keyEvents[eventIndex] ^ 0xffffffff;
                }
                keyEvents[eventIndex] = 0;
            }
        }
        clearKeyState(k);
        // The queue starts empty for the events that arrive before the next frame.
        keyEventCount = 0;
        // Both counters restart every 800 ms of game time.
        if (elapsedMs > 800L) {
            elapsedMs = 0;
            frameCount = 0;
        }
    }

    public final void paint(final Graphics graphics) {
        try {
            final Graphics g1 = graphics;
            // The one-time black fill covers whatever was on the display before the first frame
            // and after a resume.
            if (needsRepaint) {
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, this.getWidth(), this.getHeight() );
                needsRepaint = false;
            }
            // While changeScreen is building a screen, only the loading bar is drawn and nothing
            // else is touched.
            if (!inputEnabled) {
                if (currentScreen != null && !currentScreen.stopped) {
                    paintTransition( g1 );
                }
                return;
            }
            if (currentScreen != null) {
                if (!currentScreen.stopped) {
                    paintTransition( g1 );
                } else if ((screenId != 11) && (screenId != 13) && !showOverlay) {
                    currentScreen.render( g1 );
                }
            }
            // Menus and transitions are drawn on top of the game screen.
            if (showOverlay || transitioning) {
                paintScreen( g1 );
            }
            // Soft keys are drawn everywhere except GameScreen stage 46; errors while drawing them
            // are ignored so the frame still counts.
            if ((!(currentScreen instanceof GameScreen) || (( (GameThread) currentScreen ).stage != 46)) && inputEnabled) {
                try {
                    paintSoftKeys( g1 );
                } catch (Exception ex) {
                }
            }
             ++frameCount;
        } catch (OutOfMemoryError error) {
            // Out of memory while painting skips this frame, requests a collection and pauses
            // briefly; the next frame tries again.
            System.gc();
            try {
                Thread.sleep( 10 );
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Narrows the clip to the bottom bar and restores the saved clip at the end, so callers keep
     * their own clip.
     */
    private void paintSoftKeys(final Graphics graphics) {
        final int width = this.getWidth();
         final int height = getHeight();
        final int[] clip = {
            graphics.getClipX(), graphics.getClipY(),
            graphics.getClipWidth(), graphics.getClipHeight()
        };
         String leftKey = null;
        String rightKey = null;
        if (leftCommand != null) {
            leftKey = leftCommand.getLabel();
        }
        if (rightCommand != null) {
            rightKey = rightCommand.getLabel();
        }
        // Labels sit one pixel below the bottom edge, raised by half the bar height, so they are
        // vertically centred on the bar.
        int textHeight = height + 1;
        // On game, loading, language and overlay screens the bar is a single image.
        if ((currentScreen instanceof GameScreen) || (screenId == 11)
                || (screenId == 13) || showOverlay) {
            final int softkeyHeight = resources.getSpanHeight( 0x0086, 0 );
            graphics.setClip( 0, height - softkeyHeight, width, softkeyHeight );
            resources.draw( graphics, 0x0086, 0, 0, height - softkeyHeight, false, false );
            textHeight -= softkeyHeight >> 1;
        } else if (currentScreen instanceof RaceScreen) {
            final int barHeight = resources.getSpanHeight( 0x0084, 0 );
            final int plainW = resources.getSpanWidth( 0x0083, 0 );
            graphics.setClip( 0, height - barHeight, width, barHeight );
            int fillX = 0;
            int fillW = width;
            if (leftKey != null) {
                final int segments = leftKey.length() - 5;
                int x = 0;
                for (int i = 0; i < segments; i++) {
                    resources.draw( graphics, 0x0083, 0, x, height, false, false );
                    x += plainW;
                    fillW -= plainW;
                    fillX += plainW;
                }
                final int capW = resources.getSpanWidth( 0x0084, 0 );
                fillW -= capW;
                fillX += capW;
                resources.draw( graphics, 0x0084, 0, x, height, false, false );
            }
            // The right side mirrors the left, with segments placed leftwards from the right edge.
            if (rightKey != null) {
                final int segments = rightKey.length() - 5;
                int x = 0;
                for (int i = 0; i < segments; i++) {
                    x += plainW;
                    fillW -= plainW;
                    resources.draw( graphics, 0x0083, 0, width - x, height, false, false );
                }
                fillW -= resources.getSpanWidth( 0x0085, 0 );
                resources.draw( graphics, 0x0085, 0, width - x, height, false, false );
            }
            graphics.setColor( 0 );
            graphics.fillRect( fillX, height - barHeight, fillW, barHeight );
            textHeight -= barHeight >> 1;
        }
        // Anchors 6 and 10 are LEFT|VCENTER and RIGHT|VCENTER in Graphics constants, placing the
        // labels 5 px in from each edge.
        if(leftKey != null)
            font.drawString( graphics, leftKey, 5, textHeight, 6 );
        if(rightKey != null)
            font.drawString( graphics, rightKey, width - 5, textHeight, 10 );
        graphics.setClip( clip[0], clip[1], clip[2], clip[3] );
    }

    /**
     * A dialog without body text, its rows given as text ids.
     */
    public final void paintDialogIds(final Graphics g, final char c, final int width, final int title, final int[] selectionValues, final int selected) {
        paintDialogIdsAt( g, c, width, title, selectionValues, selected, -1 );
    }

    public final void paintDialogStrings(final Graphics g, final char c, final int width, final int title, final String[] items, final int selected) {
        paintDialog( g, c, width, title, items, selected, -1 );
    }

    /**
     * Converts each text id to its string, then lays the dialog out; a null array gives a dialog
     * with no rows.
     */
    public final void paintDialogIdsAt(final Graphics g, final char c, final int width, final int title, final int[] selectionValues, final int selected, final int textId) {
        if (selectionValues != null) {
            final String[] items = new String[selectionValues.length];
            for (int i = items.length - 1; i >= 0; i--) {
                items[i] = getText( selectionValues[i] );
            }
            paintDialog( g, c, width, title, items, selected, textId );
        } else {
            final String[] items = null;
            paintDialog( g, c, width, title, items, selected, textId );
        }
    }

    /**
     * The body comes from the rows already in lines, so measureLine must have wrapped it first;
     * textId only has to differ from -1 to reserve room for it. Height is 28 + 10 for a body + 10
     * per extra body row + a line height, minus 22 with no items or plus 11 per item after the
     * first. With three items, no body and an 8-pixel line that is 28 + 8 + 22 = 58. The clip is
     * left set to the dialog.
     */
    public final void paintDialog(final Graphics g, final char c, final int width, final int title, String[] items, final int selected, final int textId) {
        final int e2 = (textId == -1) ? 0 : 10;
        final int midX = getWidth() >> 1, midY = getHeight() >> 1;
        int textHeight = 0;
        if (textId != -1) {
            textHeight = 10 * (lineCount - 1) + font.lineHeight;
        }
        int totalHeight = 28 + e2 + textHeight + font.lineHeight;
        if (items == null) {
             totalHeight -= 22;
        }
        else
         {
             totalHeight += ( 11 * (items.length - 1) );
        }
        // The dialog is centred on the canvas both ways.
        final int top = midY - (totalHeight >> 1), left = midX - (width >> 1);
        g.setClip( left, top, width, totalHeight );
        paintDialogFrame( g, c, left, top, width, totalHeight, title );
        if (textId != -1) {
            paintTextLines( g, font, 11, midX, top + 3 + 12 + 5 + font.lineHeight, Graphics.HCENTER | Graphics.BOTTOM );
        }
        int maxLen = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                final int len = items[i].length();
                if (len > maxLen) {
                    maxLen = len;
                }
            }
            // The highlight is sized from the longest item at the width of 'X' plus spacing per
            // char, plus 10, and capped to fit inside the frame.
            int barWidth = maxLen * (font.charWidth( 'X' ) + font.spacing) + 10;
            if (barWidth > width - 6 - 10) {
                barWidth = width - 6 - 10;
            }
            final int selectedY = top + 3 + 12 + 5 + textHeight + e2 + font.lineHeight;
            g.setColor( 0xff1400 );
            // Rows are 11 px apart, so the highlight moves down 11 px per selected index.
            g.fillRect( midX - (barWidth >> 1) - 4, selectedY - font.lineHeight - 1 + (11 * selected), barWidth + 8, font.lineHeight + 2 );
            for (int i = 0; i < items.length; i++) {
                font.drawString( g, items[i], midX, selectedY + (11 * i), Graphics.HCENTER | Graphics.BOTTOM );
            }
        }
    }

    /**
     * Draws a black body under a 12-pixel header band, three nested outline rectangles, a left
     * header image chosen by c (1 or other) and a right header image, a graded red band between
     * them, and the centred title unless title is negative.
     */
    private void paintDialogFrame(final Graphics g, final char c, final int left, final int top, final int dialogWidth, final int dialogHeight, final int title) {
        final int plainCorner = resources.getSpanWidth( 0x0079, 0 );
        final int plainCornerW = resources.getSpanWidth( 0x0078, 0 );
        final int frameW = resources.getSpanWidth( 0x007a, 0 );
        g.setColor( 0 );
        // The black fill starts below the 12-pixel header and inside the 3-pixel border.
        g.fillRect( left + 3, top + 3 + 12, dialogWidth - 6, dialogHeight - 12 - 6 );
        g.setColor( 0xf08e0e );
        g.drawRect( left, top, dialogWidth - 1, dialogHeight - 1 );
        g.setColor( 0xffcb1a );
        g.drawRect( left + 1, top + 1, dialogWidth - 3, dialogHeight - 3 );
        g.setColor( 0xf08e0e );
        g.drawRect( left + 2, top + 2, dialogWidth - 5, dialogHeight - 5 );
        int j;
        if (c == 1) {
            resources.draw( g, 0x0079, 0, left + 3, top + 3, false, false );
            j = plainCorner;
        } else {
            resources.draw( g, 0x0078, 0, left + 3, top + 3, false, false );
            j = plainCornerW;
        }
        resources.draw( g, 0x007a, 0, left + dialogWidth - 3 - frameW, top + 3, false, false );
        g.setColor( 0xa31f0c );
        g.drawLine( left + 3 + j, top + 3, left + dialogWidth - 3 - frameW - 1, top + 3 );
        g.setColor( 0xb11e0d );
        g.drawLine( left + 3 + j, (top + 3) + 1, left + dialogWidth - 3 - frameW - 1, (top + 3) + 1 );
        g.setColor( 0xcc1a09 );
        g.drawLine( left + 3 + j, (top + 3) + 2, left + dialogWidth - 3 - frameW - 1, (top + 3) + 2 );
        g.setColor( 0xe11505 );
        g.drawLine( left + 3 + j, (top + 3) + 3, left + dialogWidth - 3 - frameW - 1, (top + 3) + 3 );
        g.setColor( 0xff1400 );
        g.fillRect( left + 3 + j, (top + 3) + 4, (dialogWidth - 6 - j) - frameW, 8 );
        if (title >= 0) {
            // The title is centred on the canvas, not on the dialog; this matches only for dialogs
            // centred horizontally.
            drawLine( g, title, font, getWidth() >> 1, ((top + 3) + 6) + 1, Graphics.HCENTER | Graphics.VCENTER );
        }
    }

    /**
     * Draws a red bar of width less the cap width (never negative), then the cap image at its
     * right end; mode 0 and any other value choose between two caps and their heights.
     */
    public final void paintBar(final Graphics g, final int x, final int y, final int width, final int mode) {
        final int boxWidth = resources.getSpanWidth( 0x0064, 0 );
        final int plainHeight = (mode == 0) ? resources.getSpanHeight( 0x0064, 0 ) : resources.getSpanHeight( 0x0065, 0 );
        int actualW = width - boxWidth;
        if (actualW < 0) {
            actualW = 0;
        }
        g.setColor( 0xa41f0d );
        g.drawRect( x, y, actualW, plainHeight - 1 );
        g.setColor( 0xff1400 );
        g.fillRect( x + 1, y + 1, actualW - 1, plainHeight - 2 );
        final int frame = (mode == 0) ? 0x0064 : 0x0065;
        resources.draw( g, frame, 0, x + actualW, y, false, false );
    }

    public final void keyPressed(final int keyCode) {
        // This key code is ignored before the queue is touched.
        if (keyCode == -8) {
            return;
        }
        // Events beyond the four-slot queue are dropped until the next frame drains it.
        if (keyEventCount < keyEvents.length) {
            switch (keyCode) {
                case -8:
                    keyEvents[keyEventCount++] = 524288;
                    keyHeld |= 8;
                    onCommand( BoxingMIDlet.exitCommand );
                    break;
                // Soft keys queue a high bit and also go through onCommand, which replaces keyHeld
                // with that side's soft-key code.
                case -6:
                case 21:
                    keyEvents[keyEventCount++] = 131072;
                    keyHeld |= leftSoftKey;
                    onCommand( leftCommand );
                    break;
                case -7:
                case 22:
                    keyEvents[keyEventCount++] = 262144;
                    keyHeld |= rightSoftKey;
                    onCommand( rightCommand );
                    break;
                case 35:
                    keyEvents[keyEventCount++] = 1024;
                    break;
                case 42:
                    keyEvents[keyEventCount++] = 2048;
                    break;
                // Digits 0 to 9 queue bits 1<<0 to 1<<9; the handlers combine them with game
                // actions, for example 0x1020 is fire or '5', 0x2004 up or '2', 0x4100 down or
                // '8'.
                case 48:
                    keyEvents[keyEventCount++] = 1;
                    break;
                case 49:
                    keyEvents[keyEventCount++] = 2;
                    break;
                case 50:
                    keyEvents[keyEventCount++] = 4;
                    break;
                case 51:
                    keyEvents[keyEventCount++] = 8;
                    break;
                case 52:
                    keyEvents[keyEventCount++] = 16;
                    break;
                case 53:
                    keyEvents[keyEventCount++] = 32;
                    break;
                case 54:
                    keyEvents[keyEventCount++] = 64;
                    break;
                case 55:
                    keyEvents[keyEventCount++] = 128;
                    break;
                case 56:
                    keyEvents[keyEventCount++] = 256;
                    break;
                case 57:
                    keyEvents[keyEventCount++] = 512;
                    break;
                default:
                   // Any other key is mapped through its game action; a key with none queues
                   // nothing.
                   switch (java.lang.Math.abs(getGameAction(keyCode))) {
                        case Canvas.UP:
                            keyEvents[keyEventCount++] = 0x00002000;
                            break;
                        case Canvas.DOWN:
                            keyEvents[keyEventCount++] = 0x00004000;
                            break;
                        case Canvas.LEFT:
                            keyEvents[keyEventCount++] = 0x00008000;
                            break;
                        case Canvas.RIGHT:
                            keyEvents[keyEventCount++] = 0x00010000;
                            break;
                        case Canvas.FIRE:
                            keyEvents[keyEventCount++] = 0x00001000;
                            break;
                       }
            }
        }
    }

    /**
     * Queues the negated bit of each key so updateFrame can clear it after the frame. The right
     * soft key and the -8 key also clear keyState at once, and several cases clear keyHeld bits:
     * ~18 for '#', ~32 for '*', ~8 for -8.
     */
    public final void keyReleased(final int keyCode) {
       if (keyEventCount < keyEvents.length) {
            switch (keyCode) {
                case -8:
                    keyState &= -524289;
                    keyEvents[keyEventCount++] = -524288;
                    keyHeld &= -9;
                    break;
                case -6:
                case 21:
                    keyEvents[keyEventCount++] = -131072;
                    // The left soft key's code is cleared from keyHeld, so a release does not
                    // repeat its action.
                    keyHeld &= leftSoftKey ^ 0xffffffff;
                    break;
                case -7:
                case 22:
                    keyState &= -262145;
                    keyEvents[keyEventCount++] = -262144;
                    keyHeld &= rightSoftKey ^ 0xffffffff;
                    break;
                case 35:
                    keyEvents[keyEventCount++] = -1024;
                    keyHeld &= -19;
                    break;
                case 42:
                    keyEvents[keyEventCount++] = -2048;
                    keyHeld &= -33;
                    break;
                case 48:
                    keyEvents[keyEventCount++] = -1;
                    break;
                case 49:
                    keyEvents[keyEventCount++] = -2;
                    break;
                case 50:
                    keyEvents[keyEventCount++] = -4;
                    break;
                case 51:
                    keyEvents[keyEventCount++] = -8;
                    break;
                case 52:
                    keyEvents[keyEventCount++] = -16;
                    break;
                case 53:
                    keyEvents[keyEventCount++] = -32;
                    break;
                case 54:
                    keyEvents[keyEventCount++] = -64;
                    break;
                case 55:
                    keyEvents[keyEventCount++] = -128;
                    break;
                case 56:
                    keyEvents[keyEventCount++] = -256;
                    break;
                case 57:
                    keyEvents[keyEventCount++] = -512;
                    break;
                default:
                    switch (java.lang.Math.abs(getGameAction(keyCode))) {
                        case Canvas.UP:
                            keyEvents[keyEventCount++] = -0x00002000;
                            break;
                        case Canvas.DOWN:
                            keyEvents[keyEventCount++] = -0x00004000;
                            break;
                        case Canvas.LEFT:
                            keyEvents[keyEventCount++] = -0x00008000;
                            break;
                        case Canvas.RIGHT:
                            keyEvents[keyEventCount++] = -0x00010000;
                            break;
                        case Canvas.FIRE:
                            keyEvents[keyEventCount++] = -0x00001000;
                            break;
                    }
            }
        }
    }

    public final void clearKeyState(final int k) {
        // Clears exactly the given bits; for example 0x1020 clears both fire and '5'.
        keyState &= k ^ 0xffffffff;
    }

    public final void clearKeys() {
        keyState = 0;
    }

    public final void clearHeldKeys() {
        keyHeld = 0;
    }

    /**
     * Maps a command back to its soft-key code, so the menu handlers see for instance 4 after the
     * confirm command and 8 after back.
     */
    public final void onCommand(final Command command) {
        if (command == leftCommand) {
            keyHeld = leftSoftKey;
        }
        if (command == rightCommand) {
            keyHeld = rightSoftKey;
        }
    }


    /**
     * MIDP 2.0 has removeCommand(null) do nothing; MicroEmulator 2.0.4 throws instead, and
     * setSoftKeys removes the null command of an empty side.
     */
    public final void removeCommand(final Command command) {
        if (command != null) {
            super.removeCommand( command );
        }
    }

    /**
     * Only a side whose code changes is touched: its old command is removed first, then the new
     * code is mapped to a command. Codes 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024 and 2048 give
     * exit, ok, confirm, back, select, cancel, menu, help, start, pause, next and play; any other
     * code leaves that side empty.
     */
    public final void setSoftKeys(final int leftKey, final int rightKey) {
        if (leftKey != leftSoftKey) {
            this.removeCommand( leftCommand );
        }
        if (rightKey != rightSoftKey) {
            this.removeCommand( rightCommand );
        }
        if (leftKey != leftSoftKey) {
            leftSoftKey = leftKey;
            switch (leftSoftKey) {
                case 32:
                    leftCommand = BoxingMIDlet.cancelCommand;
                    break;
                case 1:
                    leftCommand = BoxingMIDlet.exitCommand;
                    break;
                case 2:
                    leftCommand = BoxingMIDlet.okCommand;
                    break;
                case 4:
                    leftCommand = BoxingMIDlet.confirmCommand;
                    break;
                case 8:
                    leftCommand = BoxingMIDlet.backCommand;
                    break;
                case 512:
                    leftCommand = BoxingMIDlet.pauseCommand;
                    break;
                case 256:
                    leftCommand = BoxingMIDlet.startCommand;
                    break;
                case 128:
                    leftCommand = BoxingMIDlet.helpCommand;
                    break;
                case 64:
                    leftCommand = BoxingMIDlet.menuCommand;
                    break;
                case 2048:
                    leftCommand = BoxingMIDlet.playCommand;
                    break;
                case 1024:
                    leftCommand = BoxingMIDlet.nextCommand;
                    break;
                case 16:
                    leftCommand = BoxingMIDlet.selectCommand;
                    break;
                default:
                    leftCommand = null;
            }
        }
        if (rightKey != rightSoftKey) {
            rightSoftKey = rightKey;
            switch (rightSoftKey) {
                case 32:
                    rightCommand = BoxingMIDlet.cancelCommand;
                    break;
                case 1:
                    rightCommand = BoxingMIDlet.exitCommand;
                    break;
                case 2:
                    rightCommand = BoxingMIDlet.okCommand;
                    break;
                case 4:
                    rightCommand = BoxingMIDlet.confirmCommand;
                    break;
                case 8:
                    rightCommand = BoxingMIDlet.backCommand;
                    break;
                case 512:
                    rightCommand = BoxingMIDlet.pauseCommand;
                    break;
                case 256:
                    rightCommand = BoxingMIDlet.startCommand;
                    break;
                case 128:
                    rightCommand = BoxingMIDlet.helpCommand;
                    break;
                case 64:
                    rightCommand = BoxingMIDlet.menuCommand;
                    break;
                case 2048:
                    rightCommand = BoxingMIDlet.playCommand;
                    break;
                case 1024:
                    rightCommand = BoxingMIDlet.nextCommand;
                    break;
                case 16:
                    rightCommand = BoxingMIDlet.selectCommand;
                    break;
                default:
                    rightCommand = null;
            }
        }
    }

    /**
     * Adds element by element; the argument must not have more rows or columns than roundStats (6
     * by 2).
     */
    public final void addStats(final int[][] otherStats) {
        for (int x = 0; x < otherStats.length; x++) {
            for (int y = 0; y < otherStats[0].length; y++) {
                roundStats[x][y] += otherStats[x][y];
            }
        }
    }

    public final void setScreen(final int screenId) {
        changeScreen( screenId, -1 );
    }

    /**
     * Synchronized and run with inputEnabled false so paint does not draw a screen that is half
     * built. Id 0 makes a GameScreen and 1 a RaceScreen; any other id changes nothing. The old
     * screen is disposed and the base images reloaded before the new one starts, and stage 13 of a
     * GameScreen also saves the career.
     */
    public final synchronized void changeScreen(final int screenId, final int stageId) {
        inputEnabled = false;
        switch (screenId) {
            case 0:
                {
                    // The loading bar sits at y 120 for a GameScreen.
                    delay = 120;
                    previousScreen = currentScreen;
                    if (previousScreen != null) {
                        previousScreen.dispose();
                        previousScreen = null;
                        resetAll();
                        System.gc();
                    }
                    currentScreen = new GameScreen( this, resources );
                    currentScreen.startAt( stageId );
                    if (stageId == 13) {
                        saveCareer();
                    }
                    break;
                }
            case 1:
                {
                    // Race screens put the bar at y 174 for play modes 0 and 1 and at 120 for mode
                    // 2.
                    switch (playMode) {
                        case 1:
                        case 0:
                            delay = 174;
                            break;
                        case 2:
                            delay = 120;
                            break;
                        default:
                    }
                    previousScreen = currentScreen;
                    if (previousScreen != null) {
                        previousScreen.dispose();
                        previousScreen = null;
                        resetAll();
                        System.gc();
                    }
                    currentScreen = null;
                    currentScreen = new RaceScreen( this, resources );
                    currentScreen.startAt( stageId );
                    break;
                }
        }
        // A screen built while paused is stopped at once, matching the state of the one it
        // replaced.
        if (stopping) {
            currentScreen.onStop();
        }
        inputEnabled = true;
    }

    /**
     * Expects two ignored bytes, a little-endian 16-bit string count, a 16-bit char count, one
     * 16-bit offset and length per string, then one byte per char. The bytes 0x34 0x12 read as
     * 0x1234. Errors are printed and end reading early.
     */
    private void readTextData(final InputStream stream) {
        try {
            stream.read();
            stream.read();
            final int wordCount = stream.read() | (stream.read() << 8);
            final int totalChars = stream.read() | (stream.read() << 8);
            textOffsets = new int[wordCount << 1];
            for (int i = 0; i < (wordCount << 1); i += 2) {
                textOffsets[i] = (stream.read() | (stream.read() << 8));
                textOffsets[i + 1] = (stream.read() | (stream.read() << 8));
            }
            textChars = new char[totalChars];
            for (int i = 0; i < textChars.length; ++i) {
                textChars[i] = (char) stream.read();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("laude lagle " + e);
        }
    }

    /**
     * Wraps the text into lines and returns the row count; the id is remembered only when at least
     * one row was produced.
     */
    public final int measureLine(final int textId, final BitmapFont font, final int width) {
        final int lineCount = wrapText( textChars, textOffset( textId ), textLength( textId ), font, width );
        if (lineCount > 0) {
            currentTextIndex = textId;
        }
        return lineCount;
    }

    /**
     * Draws one string in a single run of chars, with no wrapping.
     */
    public final void drawLine(final Graphics g, final int textId, final BitmapFont font, final int x, final int y, final int anchor) {
        font.drawChars(g, textChars, this.textOffset(textId), this.textLength(textId), x, y, anchor);
    }

    /**
     * Draws rows lineHeight apart, skipping those outside the clip and stopping at the first row
     * below it. Each row is passed at its full 58 chars, with the '\0' written by the wrapper
     * marking the end of its text.
     */
    public final void paintTextLines(final Graphics g, final BitmapFont font, final int lineHeight, final int x, final int y, final int anchor) {
        if (lineCount <= 0) {
            return;
        }
        final int clipY = g.getClipY(), clipHeight = g.getClipHeight(), lineH = font.lineHeight;
        int drawY = y;
        for (int i = 0; i < lineCount; i++) {
            if (drawY + lineH > clipY && drawY - lineH < clipY + clipHeight) {
                font.drawChars( g, lines[i], 0, 58, x, drawY, anchor );
            }
            if (drawY - lineH > clipY + clipHeight) {
                break;
            }
            drawY += lineHeight;
        }
    }

    /**
     * Re-wraps only when id differs from the text last measured; another width for the same id
     * keeps the old wrap.
     */
    public final void paintTextCentred(final Graphics g, final int id, final BitmapFont font, final int width, final int lineHeight, final int x, final int y, final int anchor) {
        if (currentTextIndex != id) {
            measureLine( id, font, width );
        }
        paintTextLines( g, font, lineHeight, x, y, anchor );
    }

    private int textOffset(final int id) {
        // Id n starts at textOffsets[2n]; id 5 reads slot 10.
        return textOffsets[id << 1];
    }

    private int textLength(final int id) {
        // Id 5 reads its length from slot 11.
        return textOffsets[(id << 1) + 1];
    }

    /**
     * Builds a new String on each call, so callers that draw every frame allocate each time.
     */
    public final String getText(final int id) {
        return new String( textChars, textOffset( id ), textLength( id ) );
    }

    /**
     * Fills lines greedily by pixel width: the scan grows a prefix until it is wider than width,
     * remembering the last space, '|' or final char as the break, and '|' also forces a break. A
     * row with no break point takes all remaining text and ends the loop. For "ab cd" where only
     * "ab " fits, the rows are "ab" and "cd", and a text that ends normally also gets one empty
     * row after its last row, so lineCount is 3 here. Output stops at 111 rows.
     */
    private int wrapText(final char[] chars, final int start, final int count, final BitmapFont font, final int width) {
        boolean c = false;
        int line = 0;
        int lineStart = start;
        int lineEnd = 0;
        int k = 0;
        int lineW = 0;
        do {
            if (line >= 111) {
                lineCount = 111;
                return lineCount;
            }
            k = lineStart;
            while (k < (start + count)) {
                final int w = font.measure(chars, lineStart, k - lineStart + 1);
                if (w > width) {
                    break;
                }
                // The final char always counts as a break point, and its own width is added
                // because the prefix measure covered only the chars before it.
                if (chars[k] == '|' || chars[k] == ' ' || k == (start + count - 1)) {
                    lineW = w;
                    lineEnd = k;
                    if (k == (start + count - 1)) {
                        lineW += font.charWidth(chars[k]);
                        lineEnd++;
                    }
                    if (chars[k] == '|') {
                        break;
                    }
                }
                k++;
            }
            // Another row follows if this one found a break, or if it stopped at a '|'.
            if (lineW != 0 || (lineEnd < start + count - 1 && chars[lineEnd] == '|')) {
                c = true;
            } else {
                lineEnd = start + count;
                c = false;
            }
            int l = 0;
            k = lineStart;
            // At most 58 chars are copied into a row.
            while (k < lineEnd && l < 58) {
                lines[line][l++] = chars[k];
                k++;
            }
            lines[line++][l] = '\0';
            // The break char itself is skipped, so spaces and '|' never start a row.
            lineStart = lineEnd + 1;
            lineW = 0;
            lineEnd = lineStart;
        } while (c);

        lineCount = line;
        return lineCount;
    }

    /**
     * Turns newlines into '|', splits the text at each '|' and wraps each piece by character
     * count, appending rows from row 0; a failure keeps the rows made so far.
     */
    private int wrapString(final String string, final int charsPerLine) {
        final String newline = string.replace('\n', '|');
        int count = 0;
        int last = 0;
        try {
            while (last > -1) {
                int i = last;
                if (last != 0) {
                    i++;
                }
                final String clip;
                if ((last = newline.indexOf( '|', i )) <= -1) {
                    clip = newline.substring( i, newline.length() );
                } else {
                    clip = newline.substring( i, last );
                }
                count = wrapWords( clip, charsPerLine, count );
            }
        } catch (Exception ex) {
        }
        lineCount = count;
        return lineCount;
    }

    /**
     * Cuts the paragraph at the last space that starts before charsPerLine, emits the text before
     * it as a row, trims the rest and repeats. The remainder becomes the final row, and an empty
     * paragraph yields one empty row. "aaa bbb ccc" with charsPerLine 8 gives "aaa bbb" and "ccc".
     * A word longer than the limit is cut to charsPerLine characters.
     */
    private int wrapWords(final String string, final int charsPerLine, final int lineCount) {
        String clip = string;
        int start = 0;
        int spaceIdx = 0;
        int lineCountOut = lineCount;
        if (clip.length() > 0) {
            while (spaceIdx > -1) {
                start = 0;
                spaceIdx = 0;
                // A remainder short enough to fit needs no search and goes straight to the final
                // row.
                if (clip.length() <= charsPerLine) {
                    start = -1;
                    spaceIdx = -1;
                }
                for (; spaceIdx > -1 && spaceIdx < charsPerLine; spaceIdx = clip.indexOf( ' ', start )) {
                    start = spaceIdx;
                    if (spaceIdx != 0) {
                        start++;
                    }
                }
                if (start > 0) {
                    final char[] tempChars = clip.substring( 0, start - 1 ).toCharArray();
                    clip = clip.substring( start ).trim();
                    // Rows are capped at charsPerLine and at 57 chars, leaving room for the '\0'
                    // in a 58-char row.
                    int k = charsPerLine < tempChars.length ? charsPerLine : tempChars.length;
                    if (lines[0].length - 1 < k) {
                        k = lines[0].length - 1;
                    }
                    for (int j = 0; j < k; j++) {
                        lines[lineCountOut][j] = tempChars[j];
                    }
                    lines[lineCountOut++][k] = '\0';
                }
            }
            final char[] tempChars = clip.toCharArray();
            int k = charsPerLine < tempChars.length ? charsPerLine : tempChars.length;
            if (lines[0].length - 1 < k) {
                k = lines[0].length - 1;
            }
            for (int j = 0; j < k; j++) {
                lines[lineCountOut][j] = tempChars[j];
            }
            lines[lineCountOut++][k] = '\0';
        } else {
            lines[lineCountOut++][0] = '\0';
        }
        return lineCountOut;
    }

    public final void saveSettings() {
        RecordStore soundRecordStore = null;
        try {
            // The record is three booleans and two ints, 11 bytes in total, and loadSettings reads
            // them in the same order.
            ByteArrayOutputStream rmsByteArrayStream = new ByteArrayOutputStream(11);
            DataOutputStream rmsDataStream = new DataOutputStream(rmsByteArrayStream);
            rmsDataStream.writeBoolean( soundOn );
            rmsDataStream.writeBoolean( vibrateOn );
            rmsDataStream.writeBoolean( tutorialDone );
            rmsDataStream.writeInt( playMode );
            rmsDataStream.writeInt( locale );
            byte[] rmsData = rmsByteArrayStream.toByteArray();

            soundRecordStore = RecordStore.openRecordStore( "gamesett", true );

            // The first save adds record 1; later saves overwrite it.
            if (soundRecordStore.getNumRecords() == 0) {
                soundRecordStore.addRecord( rmsData, 0, rmsData.length );
            } else {
                soundRecordStore.setRecord( 1, rmsData, 0, rmsData.length );
            }

            rmsDataStream.close();
            rmsByteArrayStream.close();
        } catch (Exception ex) {
        } finally {
            // Any failure is swallowed, so settings are simply not saved.
            closeStore( soundRecordStore );
        }
    }

    // A store is closed even when writing its record failed, e.g. on a full phone.
    private static void closeStore(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The three flags get defaults first, so they hold sensible values if reading stops partway. A
     * missing store is created holding the current values; an unreadable record or a playMode
     * outside 0..2 resets everything and is rewritten. locale is not range-checked here, because
     * loadLanguage treats any out-of-range value as no choice.
     */
    public final void loadSettings() {
        soundOn = true;
        vibrateOn = true;
        tutorialDone = false;
        try {
            RecordStore soundRecordStore = RecordStore.openRecordStore( "gamesett", false );
            byte[] rmsData = soundRecordStore.getRecord( 1 );
            soundRecordStore.closeRecordStore();
            ByteArrayInputStream rmsByteArrayStream = new ByteArrayInputStream(rmsData);
            DataInputStream rmsDataStream = new DataInputStream(rmsByteArrayStream);
            soundOn = rmsDataStream.readBoolean();
            vibrateOn = rmsDataStream.readBoolean();
            tutorialDone = rmsDataStream.readBoolean();
            playMode = rmsDataStream.readInt();
            locale = rmsDataStream.readInt();
            if (playMode < 0 || playMode > 2) {
                throw new Exception( "RMS: mPlayMode OoB" );
            }
            rmsByteArrayStream.close();
            rmsDataStream.close();
        } catch (RecordStoreNotFoundException ex) {
            saveSettings();
        } catch (Exception ex) {
            resetSettings();
            saveSettings();
        }

    }

    /**
     * The record holds 12 ints of round stats, 18 more ints, 4 chars, 4 booleans, 3 ints, 2 bytes
     * per name char, 20 achievement flags and a final false byte: 165 bytes plus two per char, so
     * "Bruiser" gives 179. Returns false when serialising or storing fails.
     */
    public final boolean saveCareer() {
        RecordStore soundRecordStore = null;
        try {
            // Only the buffer's starting capacity; it grows as needed.
            ByteArrayOutputStream rmsByteArrayStream = new ByteArrayOutputStream(142 + (careerNameLength << 1) + 20);
            DataOutputStream rmsDataStream = new DataOutputStream(rmsByteArrayStream);
            // The field order and types here must match loadCareer exactly. loadCareer reads the
            // same sequence and rejects records whose length is outside 162..205 (names of up to 20 chars).
            for (int pageIndex = 0; pageIndex < roundStats[0].length; pageIndex++) {
                // Written column by column (the second index outermost), and loadCareer reads in
                // the same order.
                for (int roundIndex = 0; roundIndex < roundStats.length; roundIndex++) {
                    rmsDataStream.writeInt( roundStats[roundIndex][pageIndex] );
                }
            }
            rmsDataStream.writeInt( careerWins );
            rmsDataStream.writeInt( careerLosses );
            rmsDataStream.writeInt( knockoutWins );
            rmsDataStream.writeInt( tkoWins );
            rmsDataStream.writeInt( decisionWins );
            rmsDataStream.writeInt( careerMoney );
            rmsDataStream.writeInt( boxerStats[2] );
            rmsDataStream.writeInt( boxerStats[1] );
            rmsDataStream.writeInt( boxerStats[3] );
            rmsDataStream.writeInt( boxerStats[0] );
            rmsDataStream.writeInt( boxerStats[4] );
            rmsDataStream.writeInt( careerEarnings );
            rmsDataStream.writeInt( careerDivision );
            rmsDataStream.writeInt( careerRank );
            rmsDataStream.writeInt( arena );
            rmsDataStream.writeInt( opponentIndex );
            rmsDataStream.writeInt( boxerSkinId );
            // The length is taken from the name itself so that the count and the chars written
            // below always agree; a name over 20 chars makes loadCareer reject the record.
            careerNameLength = boxerName.length();
            rmsDataStream.writeInt( careerNameLength );
            rmsDataStream.writeChar( nameLetter0 );
            rmsDataStream.writeChar( nameLetter1 );
            rmsDataStream.writeChar( nameLetter2 );
            rmsDataStream.writeChar( nameLetter3 );
            rmsDataStream.writeBoolean( careerStarted );
            rmsDataStream.writeBoolean( careerInProgress );
            rmsDataStream.writeBoolean( isFreshCareer );
            rmsDataStream.writeBoolean( isCustomName );
            rmsDataStream.writeInt( customSkin );
            rmsDataStream.writeInt( customGloves );
            rmsDataStream.writeInt( customShorts );
            rmsDataStream.writeChars( boxerName );
            for (int i = 0; i < 20; i++) {
                rmsDataStream.writeBoolean( achievements[i] );
            }
            // A trailing byte that loadCareer does not read; it is counted in the record length.
            rmsDataStream.writeBoolean( false );
            byte[] rmsData = rmsByteArrayStream.toByteArray();
            soundRecordStore = RecordStore.openRecordStore( "gamedata", true );
            if (soundRecordStore.getNumRecords() == 0) {
                soundRecordStore.addRecord( rmsData, 0, rmsData.length );
            } else {
                soundRecordStore.setRecord( 1, rmsData, 0, rmsData.length );
            }
            rmsDataStream.close();
            rmsByteArrayStream.close();
        } catch (Exception ex) {
            return false;
        } finally {
            closeStore( soundRecordStore );
        }
        return true;
    }

    /**
     * Returns true only when a record of valid length was read and every field passed its range
     * check. A missing store or a record of the wrong length saves the current in-memory state (at
     * startup, the defaults) as a new record. A field out of range resets the career first and
     * saves that.
     */
    public final boolean loadCareer() {
        final int imgCnt = PngImageLoader.getBoxerCount();
        careerRank = imgCnt + 1;
        try {
            RecordStore soundRecordStore = RecordStore.openRecordStore("gamedata", false);
            byte[] rmsData = soundRecordStore.getRecord(1);
            soundRecordStore.closeRecordStore();
            // The length check runs before any parsing, so a record from another layout is
            // replaced instead of being misread.
            if (rmsData.length < 162 || rmsData.length > 205) {
                throw new RecordStoreNotFoundException();
            }
            ByteArrayInputStream rmsByteArrayStream = new ByteArrayInputStream(rmsData);
            DataInputStream rmsDataStream = new DataInputStream(rmsByteArrayStream);
            for (int i2 = 0; i2 < roundStats[0].length; i2++) {
                for (int k = 0; k < roundStats.length; k++) {
                    roundStats[k][i2] = rmsDataStream.readInt();
                }
            }
            careerWins = rmsDataStream.readInt();
            if (careerWins < 0) {
                throw new Exception("RMS: mCareerWins OoB");
            }
            careerLosses = rmsDataStream.readInt();
            if (careerLosses < 0) {
                throw new Exception("RMS: mCareerLosses OoB");
            }
            knockoutWins = rmsDataStream.readInt();
            if (knockoutWins < 0) {
                throw new Exception("RMS: mWonByKnockout OoB");
            }
            tkoWins = rmsDataStream.readInt();
            if (tkoWins < 0) {
                throw new Exception("RMS: mWonByTKO OoB");
            }
            decisionWins = rmsDataStream.readInt();
            if (decisionWins < 0) {
                throw new Exception("RMS: mWonByDecision OoB");
            }
            careerMoney = rmsDataStream.readInt();
            if (careerMoney < 0) {
                throw new Exception("RMS: mCareerMoney OoB");
            }
            boxerStats[2] = rmsDataStream.readInt();
            if (boxerStats[2] < 0 || boxerStats[2] > 100) {
                throw new Exception("RMS: mCareerStats[STR] OoB");
            }
            boxerStats[1] = rmsDataStream.readInt();
            if (boxerStats[1] < 0 || boxerStats[1] > 1000) {
                throw new Exception("RMS: mCareerStats[STA] OoB");
            }
            boxerStats[3] = rmsDataStream.readInt();
            if (boxerStats[3] < 0 || boxerStats[3] > 100) {
                throw new Exception("RMS: mCareerStats[SPE] OoB");
            }
            boxerStats[0] = rmsDataStream.readInt();
            if (boxerStats[0] < 0 || boxerStats[0] > 1000) {
                throw new Exception("RMS: mCareerStats[HEA] OoB");
            }
            boxerStats[4] = rmsDataStream.readInt();
            if (boxerStats[4] < 0 || boxerStats[4] > 100) {
                throw new Exception("RMS: mCareerStats[RES] OoB");
            }
            careerEarnings = rmsDataStream.readInt();
            if (careerEarnings < 0) {
                throw new Exception("RMS: mCareerEarnings OoB");
            }
            careerDivision = rmsDataStream.readInt();
            if (careerDivision < 0) {
                throw new Exception("RMS: mCareerDivision OoB");
            }
            careerRank = rmsDataStream.readInt();
            // The rank may be one past the boxer count, the value an unstarted career uses.
            if (careerRank < 0 || careerRank > imgCnt + 1) {
                throw new Exception("RMS: mCareerRank OoB");
            }
            arena = rmsDataStream.readInt();
            if (arena < 0 || arena > 4) {
                throw new Exception("RMS: mArena OoB");
            }
            opponentIndex = rmsDataStream.readInt();
            // The opponent must be a valid row of PngImageLoader's tables.
            if (opponentIndex < 0 || opponentIndex >= imgCnt) {
                throw new Exception("RMS: mOpponentBoxer OoB");
            }
            boxerSkinId = rmsDataStream.readInt();
            if (boxerSkinId < 0) {
                throw new Exception("RMS: mBoxerSkinID OoB");
            }
            careerNameLength = rmsDataStream.readInt();
            // Names are capped at 20 chars, matching the 205-byte upper bound.
            if (careerNameLength < 0 || careerNameLength > 20) {
                throw new Exception("RMS: mCareerNameLength OoB");
            }
            nameLetter0 = rmsDataStream.readChar();
            nameLetter1 = rmsDataStream.readChar();
            nameLetter2 = rmsDataStream.readChar();
            nameLetter3 = rmsDataStream.readChar();
            careerStarted = rmsDataStream.readBoolean();
            careerInProgress = rmsDataStream.readBoolean();
            isFreshCareer = rmsDataStream.readBoolean();
            isCustomName = rmsDataStream.readBoolean();
            customSkin = rmsDataStream.readInt();
            if (customSkin < 0 || customSkin >= skinColours.length) {
                throw new Exception("RMS: mCustomSkinColour OoB");
            }
            customGloves = rmsDataStream.readInt();
            if (customGloves < 0 || customGloves >= glovesColours.length) {
                throw new Exception("RMS: mCustomGlovesColour OoB");
            }
            customShorts = rmsDataStream.readInt();
            if (customShorts < 0 || customShorts >= shortsColours.length) {
                throw new Exception("RMS: mCustomShortsColour OoB");
            }
            final StringBuffer charBuffer = new StringBuffer(careerNameLength);
            for (int chIndex = 0; chIndex < careerNameLength; chIndex++) {
                charBuffer.append(rmsDataStream.readChar());
            }
            boxerName = charBuffer.toString();
            for (int i = 0; i < 20; i++) {
                achievements[i] = rmsDataStream.readBoolean();
            }
            rmsByteArrayStream.close();
            rmsDataStream.close();
        } catch (RecordStoreNotFoundException rsnfe) {
            saveCareer();
            return false;
        } catch (Exception ex) {
            resetCareer();
            saveCareer();
            return false;
        }
        return true;
    }

    /**
     * The division rises by one up to 3; entering division 1 sets rank 15 and division 2 rank 11,
     * while division 3 keeps the rank it had. Achievements restart with each step.
     */
    public final void advanceCareer() {
        clearAchievements();
        careerDivision++;
        if (careerDivision >= 3) {
            careerDivision = 3;
        }
        if (careerDivision == 1) {
            careerRank = 15;
        } else if (careerDivision == 2) {
            careerRank = 11;
        }
    }

    /**
     * Play mode 1 gives 4 in division 0 and 10 afterwards; the other play modes give 6.
     */
    public final byte getSkinType() {
        if (isNormalMode()) {
            if (careerDivision == 0) {
                return 4;
            }
            return 10;
        }
        return 6;
    }

    private void loadPlayers() {
        // One empty slot per track; playSound creates players on demand.
        players = new Player[musicFiles.length];
    }

    /**
     * Does nothing while sound is off. Replaying the current track rewinds and restarts it;
     * another track first stops, deallocates and closes the current player, then creates a MIDI
     * player from the resource file, prefetches it and starts it.
     */
    public final void playSound(int soundId, int loop) {
        if (soundOn) {
            if (currentMusic != -1 && players[currentMusic] != null) {
                if (soundId == currentMusic) {
                    try {
                        players[currentMusic].stop();
                        try {
                            players[soundId].setMediaTime(0);
                        } catch (Exception ex) {
                        }
                        players[soundId].start();
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        players[currentMusic].stop();
                        players[currentMusic].deallocate();
                        players[currentMusic].close();
                        players[currentMusic] = null;
                        InputStream soundStream = getClass().getResourceAsStream(musicFiles[soundId]);
                        players[soundId] = Manager.createPlayer(soundStream, "audio/midi");
                        players[soundId].prefetch();
                        players[soundId].start();
                    } catch (Exception ex) {
                        System.out.println("ne igraetsq ne pervaq");
                    }
                }
            } else {
                try {
                    InputStream soundStream = getClass().
                            getResourceAsStream(musicFiles[soundId]);
                    players[soundId] = Manager.createPlayer(soundStream, "audio/midi");
                    players[soundId].prefetch();
                    players[soundId].start();
                } catch (Exception ex) {
                    System.out.println("ne igraetsq pervaq");
                }

            }
            // The track is recorded even when starting it failed; a track whose player was not
            // created is created again by the next call.
            currentMusic = ( byte ) soundId;
        }
    }

    /**
     * Does nothing while sound is off, so a track started before sound was switched off is not
     * stopped here. A failure leaves currentMusic unchanged.
     */
    public final void stopSound() {
        if (soundOn) {
            if (currentMusic != -1) {
                try {
                    players[currentMusic].stop();
                    players[currentMusic].deallocate();
                    players[currentMusic].close();
                    players[currentMusic] = null;
                    currentMusic = -1;
                } catch (Exception ex) {
                    System.out.println("ne stop");
                }
            }
        }
    }

    /**
     * Any error while vibrating turns vibration off for the session; the change is not saved here.
     */
    public final void vibrate2(int duration) {
        if (vibrateOn) {
            try {
                final Display display = GameMidlet.instance.getDisplayFor(midlet);
                display.vibrate(duration);
            } catch (Exception ex) {
                vibrateOn = false;
            }
        }
    }

    /**
     * Switches to play mode 1 and saves the settings at once.
     */
    public final void setNormalMode() {
        playMode = 1;
        saveSettings();
    }

    /**
     * True only for play mode 1.
     */
    public final boolean isNormalMode() {
        if (playMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * True only for play mode 2.
     */
    public final boolean isHardMode() {
        if (playMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * The in-game menu opens at its first item again.
     */
    public final void resetMenu() {
        menuSelection = 0;
    }

    /**
     * resetAll has already released the screen's images, so nothing more is held.
     */
    public final void cleanup() {
    }

    /**
     * Switches to play mode 0 and saves the settings at once.
     */
    public final void setEasyMode() {

        playMode = 0;
        saveSettings();
    }

    /**
     * Negative amounts are ignored and the total is capped at 1,000,000; 999,000 plus 5,000 stores
     * 1,000,000.
     */
    public final void addMoney(int money) {
        if (money < 0) {
            return;
        }
        careerMoney += money;

        if (careerMoney > 1000000) {
            careerMoney = 1000000;
        }
    }

    public final void setAchievement(int ach) {
        // Valid indices are 0..19.
        achievements[ach] = true;
    }

    public final void clearAchievements() {
        for (int i = 0; i < 20; i++) {
            achievements[i] = false;
        }
    }

    /**
     * The five stats land in a different order from the parameters: stat1 goes to index 2, stat2
     * to 1, stat3 to 0, stat4 to 4 and stat5 to 3, matching the order saveCareer writes them.
     * Round stats and win and loss counters restart, and the career is marked as started.
     */
    public final void openFirstAt(int stat1, int stat2, int stat3, int stat4, int stat5, int careerWins, int rank) {
        boxerStats[2] = stat1;
        boxerStats[1] = stat2;
        boxerStats[3] = stat5;
        boxerStats[0] = stat3;
        boxerStats[4] = stat4;
        careerEarnings = 0;
        careerDivision = 0;
        careerRank = rank;
        careerMoney = 0;
        careerStarted = true;
        careerInProgress = false;
        for (int i = 0; i < roundStats.length; i++) {
            for (int j = 0; j < roundStats[0].length; j++) {
                roundStats[i][j] = 0;
            }
        }
        this.careerWins = 0;
        careerLosses = 0;
        knockoutWins = 0;
        tkoWins = 0;
        decisionWins = 0;
        isFreshCareer = true;
        isCustomName = true;
    }

    /**
     * Draws a 166 by 126 panel, 18 px taller in play mode 1, with a black shadow on its left and
     * lower edges, a diagonal corner, and alternating dark bands for rows of content.
     */
    public final void paintCareerPanel(Graphics g, int x, int y) {
        final int x2 = x + 5, y2 = y;
        final int w = 166;
        int h = 126;
        if(playMode == 1){
            h += 18;
        }
        paintFrame(g, x2, y2, w, h, 7, 7);
        g.setColor(0);
        g.fillRect(x, y2, 5, h);
        g.fillRect(x, y2 + h, w, 5);
        g.fillRect(x + w, y2 + h, 3, 3);
        g.drawLine(x + w, y2 + h + 3, x + w + 3, y2 + h);
        g.drawLine(x + w, y2 + h + 4, x + w + 4, y2 + h);
        // Play mode 1 leaves a 30-pixel black strip at the bottom; other modes leave a 12-pixel
        // one.
        if(playMode == 1){
            g.drawRect( x2 + 2, y + 7 + 9 + 1, 161, h - 16 - 9 - 30);
            g.fillRect(x2 + 2, y + h - 7 - 30, 162, 30);
        }else{
            g.drawRect( x2 + 2, y + 7 + 9 + 1, 161, h - 16 - 9);
            g.fillRect( x2 + 2 + 1, y + h - 7 - 12 - 1, 160, 12);
        }
        g.fillRect( x + 8, y +20+ 8, 160, 9);
        g.fillRect( x + 8, y +20+ 26, 160, 9);
        g.fillRect( x + 8, y +20+ 44, 160, 14);
        g.fillRect( x + 8, y +20+ 68, 160, 9);
        g.setColor( 0x2d2018 );
        g.fillRect( x + 8, y +9+ 8,  160, 11);
        g.fillRect( x + 8, y +9+ 28, 160, 9);
        g.fillRect( x + 8, y +9+ 46, 160, 9);
        g.fillRect( x + 8, y +9+ 69, 160, 10);
        g.fillRect( x + 8, y +9+ 88, 160, 9);
    }

    /**
     * Fills a tan box, outlines an inner area inset by topPadding and bottomPadding, fills it
     * darker, and draws a black line one pixel below the bottom edge.
     */
    public final void paintFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int topPadding, int bottomPadding) {
        g.setColor(0xc18561);
        g.fillRect(x, y, frameWidth, frameHeight);
        g.setColor(0x684937);
        g.drawLine(x + 2, y + topPadding, x + frameWidth - 3, y + topPadding);
        g.drawLine(x + 2, y + topPadding + 1, x + 2, y + frameHeight - bottomPadding - 1);
        g.drawLine(x + frameWidth - 3, y + topPadding + 1, x + frameWidth - 3, y + frameHeight - bottomPadding - 1);
        g.setColor(0x95684f);
        g.fillRect(x + 3, y + topPadding + 1, frameWidth - 6, frameHeight - topPadding - bottomPadding - 1);
        g.setColor(0);
        g.drawLine(x + 1, y + frameHeight, x + frameWidth - 2, y + frameHeight);
    }

    /**
     * Returns false during transitions, on the loading screen, and when the current screen's stage
     * appears in its class's list (GameScreen.stateIds or RaceScreen.idleStates); any other screen
     * type always allows it. onMenuKey opens the menu only when this returns true.
     */
    private boolean canShowAd() {
        if(transitioning || (screenId == 11))
            return false;

        final int gameState = currentScreen.stage;
        int[] exStates = null;
        if(currentScreen instanceof GameScreen){
            exStates = GameScreen.stateIds;
        }
        else
        if((currentScreen instanceof RaceScreen)){
            exStates = RaceScreen.idleStates;
        }

        if(exStates != null){
            for(int i=exStates.length-1; i>=0; --i){
                if(gameState == exStates[i])
                    return false;
            }
        }

        return true;
    }

    /**
     * Loads the dialog header images, moves the selection off row 2 when that row is hidden, then,
     * if allowed, saves the current soft keys and opens the main menu over the game.
     */
    public final void onMenuKey() {
        resources.loadImages( textTable, 0x0078 );
        resources.loadImages( textTable, 0x007a );
        if (!hasSavedScreen() && menuSelection == 2) {
            --menuSelection;
        }
        if (canShowAd()) {
            savedLeftKey = leftSoftKey;
            savedRightKey = rightSoftKey;
            transitioning = true;
            openScreen( 1 );
        }
    }

    /**
     * True when a screen exists and the play mode is not 1; it decides whether main menu row 2 is
     * shown.
     */
    public final boolean hasSavedScreen() {
        if (currentScreen == null) {
            return false;
        } else if (playMode != 1) {
            return true;
        }
        return false;
    }

    /**
     * promoState 0 means not yet checked, 1 means no promo, 2 means promo text is shown, and 3
     * means the WAP address is offered after a confirmation. Any failure leaves it at 1, so this
     * runs at most until it succeeds or fails once.
     */
    private void loadMoreGames() {
        // The property selects the promo style: empty or "off" gives 1, "static" gives 2, and
        // "wap" or "wapstatic" gives 3, with anything else giving 1.
        boolean wap = false;
        try {
            String prop = GameMidlet.instance.getGameProperty("MoreGames_Impl", 2);
            if (prop == null || prop.length() == 0) {
                promoState = 1;
            } else {
                prop = prop.trim().toLowerCase();
                if (prop.length() == 0) {
                    promoState = 1;
                } else {
                    if (prop.equals("off")) {
                        promoState = 1;
                    } else {
                        if (prop.equals("static") || prop.equals("wap") || prop.equals("wapstatic")) {
                            promoState = prop.equals("static") ? 2 : 3;
                            wap = true;
                        } else {
                            promoState = 1;
                        }
                    }
                }
            }
            if (wap) {
                String url = GameMidlet.instance.getGameProperty("MoreGames_WAP_URI", 2);
                // With no usable address, the plain text is shown scrolling (state 2). '|' goes in
                // after 21 chars and then every 21 positions, which with the inserted marks is 20
                // more text chars each time.
                if (url == null || url.length() == 0 || url.equals("http://ci.shop.example/prodmgr2/moregames.jsp")) {
                    promoState = 2;
                    moreGames = getText(153);
                    StringBuffer buffer = new StringBuffer(moreGames);
                    for (int i = wrapWidth; i < buffer.length(); i += wrapWidth) {
                        buffer.insert(i, "|");
                    }
                    moreGames = new String(buffer.toString());
                    moreGames = moreGames.trim();
                } else {
                    // With a configured address, the text's built-in host, which differs for
                    // locale 3, is replaced by that address before the same '|' breaks are added.
                    url = url.trim();
                    moreGamesUri = url;
                    moreGames = getText(153);
                    // the default host in the text is replaced by the configured address
                    final String host;
                    if (locale == 3) {
                        host = "www.shop-fr.example";
                    } else {
                        host = "www.shop.example";
                    }
                    int index = moreGames.indexOf(host);
                    String begin = moreGames.substring(0, index);
                    String end = moreGames.substring(index + host.length(), moreGames.length());
                    StringBuffer buffer = new StringBuffer(begin);
                    buffer.append(moreGamesUri);
                    buffer.append(end);
                    for (int i = wrapWidth; i < buffer.length(); i += wrapWidth) {
                        buffer.insert(i, "|");
                    }
                    moreGames = new String(buffer.toString());
                    moreGames = moreGames.trim();
                }
            }
        } catch (Exception ex) {
            promoState = 1;
        }
    }

    /**
     * Computes the promo state on the first call only; true for states 2 and 3.
     */
    public final boolean hasMoreGames() {
        if (promoState == 0) {
            loadMoreGames();
        }
        if (promoState == 2 || promoState == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the overlay selected by screenId over a full-canvas clip. Screen 20 is drawn only by
     * paintBackground, when showOverlay is set; ids with no case draw nothing.
     */
    private void paintScreen(final Graphics graphics) {
        graphics.setClip( 0, 0, getWidth(), getHeight() );
        if (showOverlay) {
            paintBackground( graphics );
        }
        switch (screenId) {
            case 1:
                paintMainMenu( graphics );
                return;
            case 3:
                paintOptions( graphics );
                return;
            case 4:
                paintTabs( graphics );
                return;
            case 15:
            case 16:
            case 17:
            case 18:
            case 5:
                paintBoxers( graphics );
                return;
            case 10:
            case 6:
            case 7:
            case 8:
            case 9:
            case 19:
                paintText( graphics );
                return;
            case 11:
                paintLoading( graphics );
                return;
            case 12:
                // A plain promo scrolls in a framed, clipped box; an address promo is shown as a
                // confirm dialog; any other state draws nothing.
                if (promoState == 2) {
                    final int screenWidth = getWidth(), screenHeight = getHeight();
                    final int visibleHeight = screenHeight - 46 - 18 - 22;
                    paintDialogFrame( graphics, '\0', 18, 9, screenWidth - 36, screenHeight - 36, 0x0098 );
                    final int[] clip = {
                        graphics.getClipX(), graphics.getClipY(),
                        graphics.getClipWidth(), graphics.getClipHeight()
                    };
                    graphics.setClip( 0, 42, screenWidth, visibleHeight );
                    paintTextLines(graphics, font, 10, 25, 55, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(clip[0], clip[1], clip[2], clip[3] );
                    return;
                }
                else if (promoState == 3) {
                    paintText( graphics );
                    return;
                }
                break;
            case 13:
                paintTitle( graphics );
                break;
            default:
                return;
        }
    }

    /**
     * Builds the visible rows by leaving out hidden rows 2 and 6, and shifts the highlight down
     * for each hidden row above it. With both hidden and menuSelection 7, j becomes 5 in a six-row
     * list.
     */
    private void paintMainMenu(final Graphics graphics) {
        int i = 0;
        int j = menuSelection;
        if (!hasSavedScreen()) {
            i++;
        }
        if (!(hasMoreGames())) {
            i++;
        }
        final int[] menu = new int[menuItems.length - i];
        int k = menu.length - 1;
        for (i = menuItems.length - 1; i >= 0; i--) {
            if (i == 2 && !hasSavedScreen()) {
                if (menuSelection >= 2) {
                    j--;
                }
            } else if (i == 6 && !hasMoreGames()) {
                if (menuSelection >= 6) {
                    j--;
                }
            } else {
                menu[k] = menuItems[i];
                k--;
            }
        }
        paintDialogIds( graphics, '\0', 104, 0x0078, menu, j );
    }

    /**
     * Rows 0 and 1 append text 19 or 20 according to the sound and vibration flags; the third row,
     * when present, is shown as it stands.
     */
    private void paintOptions(final Graphics graphics) {
        final String[] selectionValues = new String[screenItemsLast + 1];
        for (int i = 0; i <= screenItemsLast; i++) {
            String option = getText( screenItems[i] );
            switch (i) {
                case 0:
                    option += (soundOn) ? getText( 19 ) : getText( 20 );
                    break;
                case 1:
                    option += (vibrateOn) ? getText( 19 ) : getText( 20 );
                    break;
            }
            selectionValues[i] = option;
        }
        paintDialogStrings( graphics, '\0', 140, 9, selectionValues, optionIndex );
    }

    private void paintTabs(final Graphics graphics) {
        paintDialogIds( graphics, '\0', 104, 0x000a, tabItems, tabCursor );
    }

    /**
     * Title ids come from screenId (5 and 15 to 18 reach this from paintScreen). Screen 5 also
     * prints the MIDlet-Version attribute at the top right. Text is clipped to a box starting at y
     * 42 and moved up by scrollX.
     */
    private void paintBoxers(final Graphics graphics) {
        final int width = getWidth(), height = getHeight();
        final int sliderWidth = width - 46;
        final int sliderHeight = height - 46 - 18;
        final int textBoxHeight = sliderHeight - 22;
        int title = -1;
        switch (screenId) {
            case 5:
                title = 0xb;
                break;
            case 4:
                title = 0xa;
                break;
            case 12:
                title = 0x98;
                break;
            case 15:
                title = 0xa0;
                break;
            case 16:
                title = 0xa1;
                break;
            case 17:
                title = 0xa2;
                break;
            case 18:
                title = 0xa3;
                break;
        }
        paintDialogFrame( graphics, '\0', 18, 9, width - 36, height - 36, title );
        if (screenId == 5) {
            try {
                final String version = GameMidlet.instance.getGameProperty("MIDlet-Version", 2);
                font.drawString(graphics, "v" + version, getWidth() - 1, 1, Graphics.RIGHT | Graphics.TOP);
            } catch (Exception ex) {
            }
        }
        final int[] clip = {
            graphics.getClipX(), graphics.getClipY(),
            graphics.getClipWidth(), graphics.getClipHeight()
        };
        graphics.setClip( 0, 42, width, textBoxHeight );
        paintTextLines(graphics, font, 10, 25, 42 - (scrollX >> 0), Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3] );
        int leftState = 0, rightState = 0;
        // A slider state of 2 hides that arrow at the end of the text, and 1 lights it while its
        // press animation plays. With lineCount 20, maxScroll is 180, so at scrollX 86 (86 + 94 =
        // 180) the lower arrow is hidden.
        final int maxScroll = 10 * (lineCount - 2);
        if ((scrollX >> 0) <= 0) {
            leftState = 2;
        } else if (leftSlider.frameIndex == 112) {
            leftState = 1;
        }
        if (((scrollX >> 0) + 94) >= maxScroll) {
            rightState = 2;
            rightSlider.play( 111, true, true );
        } else if (leftState != 1) {
            if (rightSlider.frameIndex == 110) {
                rightState = 1;
            }
        }
        paintSliders(graphics, 23, 31, sliderWidth, sliderHeight, leftState, rightState );
    }

    /**
     * Draws side rails between two 10-pixel boxes at the top and bottom; state 1 swaps a box's
     * border and fill colours, and state 2 leaves out its arrow.
     */
    public final void paintSliders(final Graphics graphics, final int x, final int y, final int w, final int h, final int leftState, final int rightState) {
        graphics.setColor(0x9f0002);
        graphics.drawLine(x, y + 10, x, y + h - 10);
        graphics.drawLine(x + w - 1, y + 10, x + w - 1, y + h - 10);
        if(leftState == 1) {
            graphics.setColor(0xff1400);
        }
        graphics.drawRect(x, y, w - 1, 9);
        if(leftState == 1) {
            graphics.setColor(0x9f0002);
        }
        else
        {
            graphics.setColor(0xff1400);
        }
        graphics.fillRect(x + 1, y + 1, w - 2, 8);
        if(leftState != 2) {
            leftSlider.paint(graphics, x + (w >> 1), y + 5);
        }
        if(rightState == 1) {
            graphics.setColor(0xff1400);
        }
        else
        {
            graphics.setColor(0x9f0002);
        }
        graphics.drawRect(x, (y + h) - 10, w - 1, 9);
        if(rightState == 1) {
            graphics.setColor(0x9f0002);
        }
        else
        {
            graphics.setColor(0xff1400);
        }
        graphics.fillRect(x + 1, (y + h) - 10 + 1, w - 2, 8);
        if(rightState != 2) {
            rightSlider.paint(graphics, x + (w >> 1), (y + h) - 5);
        }
    }
    /**
     * Passes textIndex as the frame title and the id chosen here only as the flag that reserves
     * body space, so the body shown is whatever the open method wrapped into lines. No items are
     * given, so the dialog has no rows or highlight.
     */
    private void paintText(final Graphics graphics) {
        int title = -1;
        switch (screenId) {
            case 6:
                title = 0x21;
                break;
            case 7:
                title = 0x22;
                if (playMode == 0) {
                    title = 0x23;
                }
                break;
            case 8:
                title = 0x23;
                break;
            case 9:
                title = 0x22;
                break;
            case 10:
                title = 0x9f;
                break;
            case 12:
                title = 0x25;
                break;
            case 19:
                title = 0x23;
                break;
        }
        final char textAnimation = 1;
        final int cancelId = 0;
        final int[] itemIds = null;
        paintDialogIdsAt( graphics, textAnimation, 140, textIndex, itemIds, cancelId, title );
    }

    /**
     * The loading screen paints black once after opening and then only the progress bar.
     */
    private void paintLoading(final Graphics graphics) {
        if (clearScreen) {
            clearScreen = false;
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, getWidth(), getHeight() );
        }
        paintTransition( graphics );
    }

    public final void paintTransition(final Graphics graphics) {
        // The bar is 100 by 10 at x 38, with y taken from delay and the fill from the screen's
        // phase modulo 100.
        drawBar(graphics, 0xb90e00, 38, delay, 100, 10, currentScreen.phase % 100, font);
    }

    /**
     * (w * value * 41) >> 12 is close to w * value / 100, since 41/4096 is about 0.01; a width of
     * 100 and a value of 50 give 205000 >> 12 = 50, less 4 for the border. The clip is left set to
     * the bar.
     */
    public final void drawBar(final Graphics g, final int color, final int x, final int y, final int w, final int h, final int value, final BitmapFont label) {
        g.setClip( x, y, w, h );
        g.setColor( 0 );
        g.fillRect( x + 1, y + 1, w - 2, h - 2 );
        g.setColor( color );
        g.drawRect( x, y, w - 1, h - 1 );
        g.fillRect( x + 2, y + 2, ((w * value * 41) >> 12) - 4, h - 4 );
        if (label != null) {
            // Text 32 is centred on the bar, nudged right by the width of ".".
            drawLine(g, 32, label, x + (w >> 1) + label.measure("."), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Clears the screen and lists the languages with menuCursor highlighted.
     */
    private void paintTitle(final Graphics graphics) {
        final int width = getWidth(), height = getHeight();
        graphics.setColor(0);
        graphics.fillRect( 0, 0, width, height );
        paintDialogIds( graphics, '\0', 104, 5, menuIndices, menuCursor );
    }

    /**
     * Screen 20 shows title text 0xa4 and wraps text 0x6c to the canvas width less 50.
     */
    private void paintBackground(final Graphics graphics) {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, getWidth(), getHeight() );
        if (screenId == 20) {
            drawLine( graphics, 0xa4, titleFont, getWidth() >> 1, 16, Graphics.HCENTER | Graphics.TOP );
            paintTextCentred( graphics, 0x006c, font, getWidth() - 50, 9, getWidth() >> 1, 40, Graphics.HCENTER | Graphics.TOP );
        }
    }

    /**
     * The loading screen advances its timer; text screens animate their sliders and clamp the
     * scroll.
     */
    private void updateScreen(final long elapsed) {
        switch (screenId) {
            case 11:
                updateTransition( elapsed );
                break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 12:
            case 5:
                updateCareerSliders( elapsed );
                break;
        }
    }

    /**
     * Press animations run once and the idle loops restart when they end.
     */
    private void updateCareerSliders(final long elapsed) {
        leftSlider.update( ( int ) elapsed );
        rightSlider.update( ( int ) elapsed );
        if (!leftSlider.playing) {
            leftSlider.play( 113, true, true );
        }
        if (!rightSlider.playing) {
            rightSlider.play( 111, true, true );
        }
        final int maxScroll = 10 * (lineCount - 2);
        // Negative scroll is clamped first; text shorter than the box stays at the top.
        if ((scrollX >> 0) < 0) {
            scrollX = 0;
            leftSlider.play( 113, true, true );
        }
        // The visible box covers 94 px; with lineCount 10, maxScroll is 80 and the scroll is
        // forced to max(80 - 94, 0) = 0.
        if (((scrollX >> 0) + 94) > maxScroll) {
            scrollX = Math.max(maxScroll - 94, 0) << 0;
            rightSlider.play( 111, true, true );
        }
    }

    /**
     * After 200 ms the target screen is built: transitionType 0 for a GameScreen or 1 for a
     * RaceScreen, started at transitionTarget. The overlay is then closed. A race frees image set
     * 0x12 before building.
     */
    private void updateTransition(final long elapsed) {
        transitionTime += ( int ) elapsed;
        // Repaints each frame so the bar keeps moving while the timer runs.
        repaint();
        if (screenId == 11 && transitionTime > 200) {
            if (transitionType == 1) {
                resources.releaseImages( 0x0012 );
                System.gc();
            }
            changeScreen( transitionType, transitionTarget );
            transitioning = false;
            showOverlay = false;
            screenId = -1;
        }
    }

    /**
     * Sends this frame's keys to the handler of the open overlay; the promo screen chooses by
     * promoState, and other ids ignore the keys.
     */
    private void dispatchKeys() {
        switch (screenId) {
            case 13:
                handleBoxerKey( keyState, keyHeld );
                return;
            case 1:
                handleMainMenuKey( keyState, keyHeld );
                return;
            case 3:
                handleOptionsKey( keyState, keyHeld );
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 19:
                handleButtonKey( keyState, keyHeld );
                return;
            case 4:
                handleTabsKey( keyState, keyHeld );
                return;
            case 15:
            case 16:
            case 17:
            case 18:
            case 5:
                handleInfoKey( keyState, keyHeld );
                return;
            case 12:
                if (promoState == 3) {
                    handleButtonKey( keyState, keyHeld );
                    return;
                }
                if (promoState == 2) {
                    handleInfoKey( keyState, keyHeld );
                    return;
                }
                return;
            case 20:
                handleTitleKey( keyState, keyHeld );
                return;
        }
    }

    /**
     * Fire, '5' or the confirm code 4 runs the highlighted row. Back (8) goes to screen 20 in play
     * mode 2 with an overlay, otherwise it closes the menu, restores the saved soft keys and
     * resets the screen. Up and down step past hidden rows and wrap: with no saved screen, moving
     * down from row 1 lands on 3.
     */
    private void handleMainMenuKey(final int keyState2, final int i) {
        if ((keyState2 & 0x1020) > 0 || i == 4) {
            handleMainAction();
            clearKeyState(0x1020);
            clearHeldKeys();
        } else if (i == 8) {
            clearHeldKeys();
            if (playMode == 2 && showOverlay) {
                openScreen(20);
            } else {
                RaceScreen.cueIndex = 3;
                transitioning = false;
                showOverlay = false;
                screenId = 0;
                setSoftKeys( savedLeftKey, savedRightKey );
                currentScreen.reset();
            }
        } else if ((keyState2 & 0x2004) > 0) {
            clearKeyState(0x2004);
            menuSelection--;
            if (!hasMoreGames() && menuSelection == 6) {
                menuSelection--;
            }
            if (!hasSavedScreen() && menuSelection == 2) {
                --menuSelection;
            }
            if (menuSelection < 0) {
                menuSelection = menuLastIndex;
            }
        } else if ((keyState2 & 0x4100) > 0) {
            clearKeyState(0x4100);
            menuSelection++;
            if (!hasSavedScreen() && menuSelection == 2) {
                ++menuSelection;
            }
            if (!hasMoreGames() && menuSelection == 6) {
                menuSelection++;
            }
            if (menuSelection > menuLastIndex) {
                menuSelection = 0;
            }
        }
    }

    /**
     * Fire, '4', '5', '6', left, right or confirm all toggle the highlighted option; back returns
     * to the main menu; up and down wrap over screenItemsLast.
     */
    private void handleOptionsKey(final int keys, final int held) {
        if ((keys & 0x19070) > 0 || held == 4) {
            clearKeyState(0x19070);
            clearHeldKeys();
            toggleOptions();
        } else if (held == 8) {
            clearHeldKeys();
            openScreen(1);
        } else if ((keys & 0x2004) > 0) {
            clearKeyState(0x2004);
            --optionIndex;
            if (optionIndex < 0) {
                optionIndex = screenItemsLast;
            }
        } else if ((keys & 0x4100) > 0) {
            clearKeyState(0x4100);
            ++optionIndex;
            if (optionIndex > screenItemsLast) {
                optionIndex = 0;
            }
        }
    }

    /**
     * Fire, '5' or confirm opens the highlighted tab's page; back returns to the main menu; up and
     * down wrap over the five tabs.
     */
    private void handleTabsKey(final int i, final int mod) {
        if ((i & 0x1020) > 0 || mod == 4) {
            clearKeyState(0x1020);
            clearHeldKeys();
            toggleTabs();
        } else if (mod == 8) {
            clearHeldKeys();
            openScreen(1);
        } else if ((i & 0x2004) > 0) {
            clearKeyState(0x2004);
            --tabCursor;
            if (tabCursor < 0) {
                tabCursor = tabItemsLast;
            }
        } else if ((i & 0x4100) > 0) {
            clearKeyState(0x4100);
            ++tabCursor;
            if (tabCursor > tabItemsLast) {
                tabCursor = 0;
            }
        }
    }

    /**
     * Back leaves screens 5 and 12 for the main menu and the tab pages for the tab list; the
     * scroll keys are handled in every case.
     */
    private void handleInfoKey(final int keyState, final int keyHeld) {
        if (keyHeld == 8) {
            clearHeldKeys();
            if (screenId == 5 || screenId == 12) {
                openScreen(1);
            } else {
                openScreen(4);
            }
        }
        handleScrollKey( keyState );
    }

    /**
     * Each press moves the text 106 px and plays the matching press animation; updateCareerSliders
     * clamps the result on the next frame.
     */
    private void handleScrollKey(final int i) {
        if ((i & 0x2004) != 0) {
            scrollX -= 106;
            leftSlider.play( 112, true, false );
            clearKeyState(0x2004);
        } else if ((i & 0x4100) != 0) {
            scrollX += 106;
            rightSlider.play( 110, true, false );
            clearKeyState(0x4100);
        }
    }

    /**
     * Fire, '5' or select confirms: screen 6 saves and ends the loop, 7 starts a random fight, 8
     * to 10 start the chosen game mode, 12 opens the promo address, and 19 goes to screen 20.
     * Cancel or back returns to the tab list from 19 and to the main menu otherwise.
     */
    private void handleButtonKey(final int keyState, final int keyHeld) {
        if ((keyState & 0x1020) > 0 || keyHeld == 16) {
            switch (screenId) {
                case 6:
                    saveCareer();
                    stopLoop();
                    break;
                case 7:
                    openScreen(2);
                    break;
                case 8:
                case 9:
                case 10:
                    startCareerSelect();
                    break;
                case 12:
                    try {
                        // The promo address is requested before the application is shut down,
                        // which ends the program.
                        final String gamesURL = moreGamesUri;
                        try {
                            GameMidlet.instance.platformRequest( gamesURL );
                        } catch (Exception ex) {
                    }
                        midlet.onDestroy( true );
                    } catch (Exception ex) {
                    }
                    break;
                case 19:
                    openScreen(20);
                    break;
            }
            clearKeyState(0x1020);
            clearHeldKeys();
        } else if (keyHeld == 32 || keyHeld == 8) {
            if (screenId == 19) {
                openScreen(4);
            } else {
                openScreen( 1 );
            }
            clearHeldKeys();
            clearKeys();
        }
    }

    /**
     * Confirming loads the highlighted language, refreshes the texts and soft keys, and saves. It
     * then returns to pendingScreen, or at startup (-1) hands control to the GameScreen with key
     * 1. Back goes to the options; up and down wrap over the languages.
     */
    private void handleBoxerKey(final int keys, final int held) {
        if ((keys & 0x1020) > 0 || held == 4) {
            clearKeyState(0x1020);
            clearHeldKeys();
            loadLanguage( menuCursor );
            refreshLocaleText();
            saveSettings();
            if (pendingScreen >= 0) {
                openScreen( pendingScreen );
            } else {
                if (currentScreen instanceof GameScreen) {
                    currentScreen.handleKey( 1 );
                }
                transitioning = false;
                screenId = 0;
                currentScreen.reset();
            }
        } else if (held == 8) {
            clearHeldKeys();
            openScreen( 3 );
            currentScreen.reset();
        } else if ((keys & 0x2004) > 0) {
            clearKeyState(0x2004);
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = menuMaxIndex;
            }
        } else if ((keys & 0x4100) > 0) {
            clearKeyState(0x4100);
            ++menuCursor;
            if (menuCursor > menuMaxIndex) {
                menuCursor = 0;
            }
        }
    }

    /**
     * Menu or back returns to the main menu. Ok or fire saves play mode 2, picks arena 4 and goes
     * through the loading screen to RaceScreen stage 22 with the bar at y 120. Scroll keys are
     * handled in every case.
     */
    private void handleTitleKey(final int i, final int mod) {
        if (mod == 64 || mod == 8) {
            clearHeldKeys();
            openScreen(1);
        } else if (mod == 2 || (i & 0x1020) > 0) {
            clearKeyState(0x1020);
            clearHeldKeys();
            playMode = 2;
            saveSettings();
            showOverlay = false;
            arena = 4;
            transitionType = 1;
            transitionTarget = 22;
            delay = 120;
            openScreen( 11 );
        }
        handleScrollKey( i );
    }

    /**
     * Play mode 1 is chosen only for the career stages 13 and 16, and mode 0 otherwise; both
     * stores are saved. A GameScreen receives the target stage as a key at once; any other screen
     * goes through the loading screen.
     */
    private void startCareerSelect() {
        if(transitionTarget != 13 && transitionTarget != 16 ) {
            playMode = 0;
        } else {
            playMode = 1;
        }
        saveSettings();
        saveCareer();
        transitionType = 0;
        if (currentScreen instanceof GameScreen) {
            currentScreen.handleKey(transitionTarget);
            transitioning = false;
            showOverlay = false;
        } else {
            delay = 120;
            openScreen(11);
        }
    }

    /**
     * Row 0 resumes, rows 1 and 2 open a mode-specific intro text (8, 9 or 10) whose confirmation
     * runs startCareerSelect with the target set here, rows 3 to 5 open options, tabs and screen
     * 5, row 6 the promo, and row 7 the exit confirmation.
     */
    private void handleMainAction() {
        switch (menuSelection) {
            case 0:
                if (playMode == 2 && showOverlay) {
                    openScreen(20);
                } else {
                    transitioning = false;
                    showOverlay = false;
                    screenId = 0;
                    setSoftKeys(savedLeftKey, savedRightKey);
                    currentScreen.reset();
                }
                break;
            case 1:
                transitionType = 0;
                transitionTarget = 7;
                textIndex = 7;
                if (playMode == 0) {
                    openScreen(8);
                } else if (playMode == 1) {
                    openScreen(9);
                } else if (playMode == 2) {
                    openScreen(10);
                }
                break;
            case 2:
                textIndex = 8;
                // A saved career (isFreshCareer) opens its hub (13), and otherwise a new career (16).
                if (isFreshCareer) {
                    transitionTarget = 13;
                } else {
                    transitionTarget = 16;
                }
                transitionType = 0;
                if (playMode == 2) {
                    openScreen(10);
                } else if (playMode == 0) {
                    openScreen(8);
                } else {
                    openScreen(9);
                }
                break;
            case 3:
                openScreen(3);
                break;
            case 4:
                openScreen(4);
                break;
            case 5:
                openScreen(5);
                break;
            case 6:
                openScreen(12);
                break;
            case 7:
                openScreen(6);
                break;
        }
    }

    /**
     * The settings are saved after every toggle. Turning sound on plays track 1 and turning
     * vibration on vibrates for 300 ms as feedback. The language row opens the language screen
     * with the cursor on the current locale and options (3) as the screen to return to.
     */
    public final void toggleOptions() {
        switch (optionIndex) {
            case 0:
            {
                if (soundOn) {
                    soundOn = false;
                } else {
                    soundOn = true;
                    playSound( 1, 0 );
                }
                break;
            }
            case 1:
            {
                if (vibrateOn) {
                    vibrateOn = false;
                } else {
                    vibrateOn = true;
                    vibrate2( 300 );
                }
                break;
            }
            case 2:
                menuCursor = locale;
                pendingScreen = 3;
                openScreen( 13 );
                break;
        }
        saveSettings();
    }

    public final void toggleTabs() {
        switch (tabCursor) {
            case 0:
                openScreen(15);
                break;
            case 1:
                openScreen(16);
                break;
            case 2:
                openScreen(17);
                break;
            case 3:
                openScreen(18);
                break;
            case 4:
                openScreen(19);
                break;
        }
    }

    /**
     * Runs the setup for the new screen, resets the game screen unless the change involves screen
     * 20, and records the id. Ids with no case, such as 2 after a random fight, are still stored
     * but neither painted nor given keys.
     */
    public final void openScreen(final int screen1) {
        switch (screen1) {
            case -1:
            case 0:
                transitioning = false;
                showOverlay = false;
                break;
            case 1:
                openFirst();
                break;
            case 2:
                startRandomFight();
                break;
            case 3:
                openSecond();
                break;
            case 4:
                openThird();
                break;
            case 5:
                openTextScreen(0x0006);
                break;
            case 15:
                openTextScreen(0x009a);
                break;
            case 16:
                openTextScreen(0x009b);
                break;
            case 17:
                openTextScreen(0x009c);
                break;
            case 18:
                openTextScreen(0x009d);
                break;
            case 6:
                openSixth();
                break;
            case 7:
            case 8:
                openFourth();
                break;
            case 9:
                openFifth();
                break;
            case 10:
                openTrophy();
                break;
            case 11:
                openEleventh();
                break;
            case 13:
                openEleventhCheck();
                break;
            case 12:
                openTenth();
                break;
            case 19:
                openEighth();
                break;
            case 20:
                openNinth();
                break;
        }
        if (screen1 != 20 && screenId != 20) {
            currentScreen.reset();
        }
        screenId = screen1;
    }

    private void openFirst() {
        setSoftKeys( 4, 8 );
    }

    private void openFourth() {
        // Text pages in dialogs are wrapped to 132 px (0x84) and offered select and cancel.
        measureLine( ( playMode == 0 ) ?  0x23 : 0x22, font, 0x84 );
        setSoftKeys( 0x10, 0x20 );
    }

    private void openFifth() {
        measureLine( 0x22, font, 0x84 );
        setSoftKeys( 0x10, 0x20 );
    }

    private void openTrophy() {
        measureLine( 0x9f, font, 0x84 );
        setSoftKeys( 0x10, 0x20 );
    }

    /**
     * Picks two different boxers and an arena from 0 to 4, switching to a GameScreen first when
     * needed, then hands over with key 10. The second draw also repeats whenever another nextInt
     * exceeds 536870911 (three draws in eight), and the loop ends only with at least two boxers.
     */
    private void startRandomFight() {
        playMode = 0;
        saveSettings();
        final Random random = new Random();
        int randomIndex = (((random.nextInt() >> 1) + 1073741823) % PngImageLoader.getBoxerCount());
        int randomIndex2;
        while ((randomIndex2 = (((random.nextInt() >> 1) + 1073741823) % PngImageLoader.getBoxerCount())) == randomIndex || random.nextInt() > 536870911) {
        }
        final int arena = ((random.nextInt() >> 1) + 1073741823) % 5;
        if (!(currentScreen instanceof GameScreen)) {
            changeScreen( 0, -1 );
        }
        (( GameScreen ) currentScreen).setSelection( randomIndex, randomIndex2, arena );
        transitioning = false;
        showOverlay = false;
        currentScreen.handleKey( 10 );
    }

    private void openSecond() {
        setSoftKeys( 4, 8 );
    }

    private void openThird() {
        setSoftKeys( 4, 8 );
    }

    /**
     * Text pages restart at the top, wrap to the canvas width less 48, and offer only back on the
     * right.
     */
    private void openTextScreen(final int textId) {
        scrollX = 0;
        final int w = getWidth() - 48;
        measureLine(textId, font, w);
        setSoftKeys( -1, 8 );
    }

    /**
     * textIndex is the frame title for paintText; the body is text 35.
     */
    private void openEighth() {
        textIndex = 164;
        measureLine(35, font, 132);
        setSoftKeys( 0x10, 0x20 );
    }

    /**
     * Opens the full-screen title page in play mode 2, saved at once, and loads the soft-key bar
     * image for it.
     */
    private void openNinth() {
        showOverlay = true;
        playMode = 2;
        saveSettings();
        transitioning = true;
        resources.loadImages( textTable, 0x0086 );
        measureLine( 0x006c, font, getWidth() - 50 );
        setSoftKeys( 2, 0x40 );
    }

    /**
     * Confirming this page saves the career and ends the loop.
     */
    private void openSixth() {
        textIndex = 12;
        measureLine(33, font, 132);
        setSoftKeys( 0x10, 0x20 );
    }

    /**
     * The loading page hides both soft keys and restarts its timer, and clears the screen once on
     * the next paint.
     */
    private void openEleventh() {
        resources.loadImages( textTable, 0x0086 );
        setSoftKeys( -1, -1 );
        transitionTime = 0;
        clearScreen = true;
    }

    /**
     * A plain promo is wrapped by character count for scrolling; an address promo shows text 37
     * with select and cancel. Other states set nothing up.
     */
    private void openTenth() {
        switch (promoState) {
            case 2:
                scrollX = 0;
                final int w = getWidth() - 48;
                wrapString( moreGames, w );
                setSoftKeys( -1, 8 );
                break;
            case 3:
                textIndex = 12;
                measureLine(37, font, 132);
                setSoftKeys( 0x10, 0x20 );
                break;
        }
    }

    /**
     * The language screen hides both soft keys and takes over input through the transition path.
     */
    private void openEleventhCheck() {
        transitioning = true;
        resources.loadImages( textTable, 0x0086 );
        setSoftKeys( -1, -1 );
    }

    public final void pauseInput() {
        // staminaCurrent now shrinks each frame toward 0.
        staminaDraining = true;
    }

    public final void resumeInput() {
        // staminaCurrent now grows each frame toward the screen height.
        staminaDraining = false;
    }

    public final void resetInput() {
        staminaDraining = false;
        // Jumps straight to the full screen height without animation.
        staminaCurrent = screenHeightFixed;
    }

    public final boolean isStaminaFull() {
        // True only when staminaCurrent has reached 0.
        if (staminaCurrent == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isStaminaDraining() {
        // True while draining with some value left.
        if (staminaDraining && staminaCurrent > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isStaminaAboveMax() {
        // True once staminaCurrent has reached the height bound.
        if (staminaCurrent >= screenHeightFixed) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isStaminaBelowMax() {
        // True while growing and not above the height bound.
        if (staminaDraining || staminaCurrent > screenHeightFixed) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The step is delta milliseconds in 16.16 times staminaRate; with the 0.25 rate a 40 ms frame
     * moves 40<<16 * 0.25 = 10<<16, ten pixels. The result is clamped to 0..screenHeightFixed.
     */
    public final void drainStamina(final long delta) {
        if (staminaDraining) {
            staminaCurrent -= fixedMultiply(staminaRate, ( int ) delta << 16);
            if (staminaCurrent < 0) {
                staminaCurrent = 0;
            }
        } else {
            staminaCurrent += fixedMultiply(staminaRate, ( int ) delta << 16);
            if (staminaCurrent > screenHeightFixed) {
                staminaCurrent = screenHeightFixed;
            }
        }
    }

    public final void paintStaminaBars(final Graphics graphics) {
        // Adding 32768 (0.5) before shifting rounds to the nearest pixel; bars of that height are
        // then painted black at the top and bottom edges.
        final int h = staminaCurrent + 32768 >> 16;
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, getWidth(), h );
        graphics.fillRect( 0, getHeight() - h, getWidth(), h );
    }

    /**
     * Releases every image and reloads the base sets, including the slider animations, that all
     * screens and menus draw with; changeScreen calls it between screens.
     */
    public final void resetAll() {
        resources.releaseAll();
        resources.loadImages(textTable, 134);
        resources.loadImages(textTable, 132);
        resources.loadImages(textTable, 133);
        resources.loadImages(textTable, 131);
        resources.loadImages(textTable, 113);
        resources.loadImages(textTable, 112);
        resources.loadImages(textTable, 111);
        resources.loadImages(textTable, 110);
    }
}
