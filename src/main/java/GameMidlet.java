import com.nokia.mid.ui.DirectUtils;
import com.cyreria.core.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMidlet extends Canvas implements Runnable, PlayerListener {

    private static Random random;
    public static final int[] skinColours = {8079920, 8667697, 13598558, 15310440, 13540484};
    public static final int[] glovesColours = {15206148, 15230212, 15239940, 7763574, 5375208, 301544, 320744, 6666814};
    public static final int[] shortsColours = {15925287, 16665616, 7947454, 8882055, 146672, 1098238, 1113342, 10863179};
    public int customSkinColour;
    public int customGlovesColour;
    public int customShortsColour;
    public TextFont mainFont;
    public TextFont smallFont;
    public TextFont titleFont;
    private static final int[] mainMenuItems = {13, 7, 8, 9, 10, 11, 152, 12};
    private static final int mainMenuLast = mainMenuItems.length - 1;
    private static final int[] arenaIndices = {0, 1, 2, 3, 4};
    public static final int arenaMax = arenaIndices.length - 1;
    private int moreGamesMode;
    private String url;
    private static int[] optionItems = {14, 5};
    private static int optionLast = optionItems.length - 1;
    private static final int[] resultItems = {160, 161, 162, 163, 164};
    private static final int resultLast = resultItems.length - 1;
    public boolean transitioning;
    private boolean clearNeeded;
    private boolean overlayVisible;
    private int menuIndex;
    private int optionsIndex;
    private int arenaMenuIndex;
    private int resultIndex;
    private int screenState;
    private int returnScreen;
    private int scrollOffset;
    private int pendingScreen;
    private int pendingArg;
    private int pendingTextId;
    private int savedLeftKey;
    private int savedRightKey;
    private int screenTimer;
    public int languageIndex;
    public Animation upArrow;
    public Animation downArrow;
    public static final int[] creditIds = {22, 23, 24, 25, 26};
    private static final int[] languageStringIds = {1102, 1103, 1104, 1105, 1106};
    public static final int languageCount = languageStringIds.length;
    public int transitionDelay;
    public boolean needsFullRedraw;
    public static int keysHeld = 0;
    public static int keysPending = 0;
    private int[] keyEvents;
    private int keyCount;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean helpOn;
    public int leftSoftKey;
    public int rightSoftKey;
    private Command leftCommand;
    private Command rightCommand;
    private BoxingMIDlet midlet;
    private boolean running;
    private long elapsedTime;
    private int frameCounter;
    public int playMode;
    public ResourceBundle resources;
    public SpriteBank sprites;
    public int pageIndex;
    public int lastIndex;
    private static final int[] soundIds = {1055, 1017, 1080};
    private boolean[] soundLoaded;
    private int currentSound;
    private Player[] players;
    public boolean[] achievements;
    private BaseScene currentScene;
    private BaseScene previousScene;
    private int[] keyIds;
    private char[] stringChars;
    private int textLeft;
    private int textTop;
    public int lineCount;
    private int loadedTextId;
    private char[][] wrappedLines;
    public static String defaultBoxerName = "";
    public int currentMenu;
    public int menuSelection;
    public int[][] fightStats;
    public int careerWins;
    public int careerLosses;
    public int winsByKnockout;
    public int winsByTKO;
    public int winsByDecision;
    public int careerMoney;
    public int[] attributeStats;
    public int careerEarnings;
    public int careerDivision;
    public int careerRank;
    public int arena;
    public int opponentIndex;
    public int boxerSkinId;
    public int careerNameLength;
    public char hairStyle;
    public char faceStyle;
    public char gloveStyle;
    public char trunksStyle;
    public boolean careerActive;
    public boolean wonLastFight;
    public boolean isHomeFight;
    public boolean isTitleFight;
    public String boxerName;
    public int roundTimeLimit;
    public int roundCount;
    public int maxPunches;
    public int staminaMax;
    public int healthMax;
    public int fatigueRate;
    public int punchPower;
    public int blockRating;
    public int recoveryRate;
    public int dodgeRating;
    public int counterRating;
    public int speedRating;
    public int powerRating;
    public int timeBase;
    public boolean paused;
    public long messageTime;
    public String message;
    private int meterMax;
    private int meterValue;
    private int meterRate;
    private boolean meterFilling;
    private Image backBuffer;
    private boolean debugOverlay;
    public boolean canDraw;
    public String creditsText;
    public int wrapWidth = 21;

    static {
        int[] skinData = {3, -5, 0, -20, 3, -10, 10, -20, 3, -7, 0, 0, 0, 0, 0, 0, 3, 0, -15, 5};
        int[] glovesData = {0, 0, 0, 0, 3, 25, 0, 0, 3, 30, 0, 0, 3, -180, -100, 0, 3, -100, 0, 0, 3, -160, 0, 0,
                3, -180, 0, 0, 3, 100, -40, 5};
        int[] shortsData = {3, 155, 30, -10, 3, -180, 0, 0, 3, 77, -70, 0, 3, -180, -100, 0, 3, 30, 10, -10, 0, 0, 0,
                0, 3, -15, 0, 0, 3, -120, -40, 0};
    }

    // 16.16 fixed point multiplication.
    private static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static final int randomInt(int lo, int hi) {
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    public GameMidlet(BoxingMIDlet midlet) {
        System.gc();
        Runtime.getRuntime();
        setFullScreenMode(true);
        running = false;
        this.midlet = midlet;
        elapsedTime = 0L;
        frameCounter = 0;
        needsFullRedraw = true;
        keyEvents = new int[4];
        keyCount = 0;
        clearNeeded = false;
        transitioning = false;
        overlayVisible = false;
        menuIndex = 0;
        optionsIndex = 0;
        arenaMenuIndex = 0;
        resultIndex = 0;
        screenState = 0;
        screenState = 0;
        scrollOffset = 0;
        pendingScreen = -1;
        pendingArg = -1;
        moreGamesMode = 0;
        currentMenu = 0;
        fightStats = new int[6][2];
        careerWins = 0;
        careerLosses = 0;
        winsByKnockout = 0;
        winsByTKO = 0;
        winsByDecision = 0;
        careerMoney = 0;
        attributeStats = new int[ResourceBundle.boxerStats[0].length];
        for (int i = 0; i < attributeStats.length; i++) {
            attributeStats[i] = 0;
        }
        careerEarnings = 0;
        careerDivision = 0;
        arena = 0;
        opponentIndex = 0;
        boxerSkinId = 0;
        careerNameLength = 0;
        hairStyle = '\uffff';
        faceStyle = '\uffff';
        gloveStyle = '\uffff';
        trunksStyle = '\uffff';
        careerActive = false;
        isHomeFight = false;
        isTitleFight = false;
        boxerName = defaultBoxerName;
        languageIndex = -1;
        playMode = 2;
        achievements = new boolean[20];
        try {
            Platform.instance.getProperty("JAMDAT-TurnOffGore", 2).equals("true");
        } catch (Exception e) {
        }
        customSkinColour = 0;
        customGlovesColour = 0;
        customShortsColour = 0;
        loadResources();
        paused = false;
        messageTime = 0L;
        message = "";
        meterMax = getHeight() << 16;
        meterValue = 0;
        meterRate = 16384;
        meterFilling = false;
        backBuffer = Image.createImage(getWidth(), getHeight());
        debugOverlay = false;
        canDraw = true;
    }

    public final void hideNotify() {
        // Called when the game has been minimised.
        stopSound();
        stopSoundQuietly();
        pause();
    }

    public final void showNotify() {
        // Called when game is restored.
        resume();
    }

    public final void run() {
        long delta = System.currentTimeMillis();
        long lastTime = 0L;
        random = new Random(System.currentTimeMillis());
        try {
            // Make our loop run until we stop the game...
            running = true;
            while (running) {
                repaint();
                serviceRepaints();
                update(lastTime);
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException e) {
                }
                lastTime = System.currentTimeMillis() - delta;
                delta = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            System.gc();
            t.printStackTrace();
        }
        if (!running) {
            try {
                midlet.exit(true);
            } catch (Exception e) {
            }
        }
    }

    public final void stop2() {
        running = false;
    }

    public final void pause() {
        stopSound();
        paused = true;
        currentScene.pause();
    }

    public final void resume() {
        if (currentScene != null) {
            currentScene.resume();
        }
        needsFullRedraw = true;
        clearPendingKeys();
        clearHeldKeys();
        keyCount = 0;
        currentScene.refresh();
        paused = false;
    }

    private void resetSettings() {
        musicOn = true;
        vibrationOn = false;
        helpOn = false;
        playMode = 2;
        languageIndex = 1;
    }

    private void resetCareer() {
        careerRank = ResourceBundle.getBoxerCount() + 1;
        for (int i = 0; i < fightStats[0].length; i++) {
            for (int j = 0; j < fightStats.length; j++) {
                fightStats[j][i] = 0;
            }
        }
        careerWins = 0;
        careerLosses = 0;
        winsByKnockout = 0;
        winsByTKO = 0;
        winsByDecision = 0;
        careerMoney = 0;
        attributeStats[2] = 0;
        attributeStats[1] = 0;
        attributeStats[3] = 0;
        attributeStats[0] = 0;
        attributeStats[4] = 0;
        careerEarnings = 0;
        careerDivision = 0;
        arena = 0;
        opponentIndex = 0;
        boxerSkinId = 0;
        careerNameLength = 0;
        hairStyle = '\0';
        faceStyle = '\0';
        gloveStyle = '\0';
        trunksStyle = '\0';
        careerActive = false;
        wonLastFight = false;
        isHomeFight = false;
        isTitleFight = false;
        customSkinColour = 0;
        customGlovesColour = 0;
        customShortsColour = 0;
        boxerName = "Bruiser";
        clearAchievements();
    }

    private void loadResources() {
        wrappedLines = new char[103][48];
        resources = new ResourceBundle("/");
        // Load the sprite bank.
        sprites = new SpriteBank();
        sprites.loadPack(resources.openResource(1100));
        sprites.loadIndex(resources.openResource(1101));
        reloadSprites();

        roundTimeLimit = sprites.getValue(1070);
        roundCount = sprites.getValue(1071);
        maxPunches = sprites.getValue(1054);
        staminaMax = sprites.getValue(1034);
        healthMax = sprites.getValue(1036);
        punchPower = sprites.getValue(1038);
        blockRating = sprites.getValue(1040);
        dodgeRating = sprites.getValue(1042);
        counterRating = sprites.getValue(1044);
        speedRating = sprites.getValue(1046);
        powerRating = sprites.getValue(1048);
        fatigueRate = sprites.getValue(1051);
        recoveryRate = sprites.getValue(1052);
        timeBase = sprites.getSecondValue(1070);

        mainFont = TextFont.load(resources, 1107, 1);
        TextFont smileFont = TextFont.load(resources, 1108, 1);
        smallFont = TextFont.load(resources, 1111, 1);
        titleFont = TextFont.load(resources, 1109, 0, true);
        mainFont.altFont = smileFont;
        TextFont smallSmileFont = TextFont.load(resources, 1112, 1);
        TextFont shadowFont = TextFont.load(resources, 1110, 1);
        titleFont.altFont = shadowFont;
        smallFont.altFont = smallSmileFont;

        careerRank = ResourceBundle.getBoxerCount() + 1;
        loadSettings();
        loadCareer();

        setOptionItems(true);
        boolean noStoredLanguage = languageIndex < 0;
        if (!selectLanguage(languageIndex) && noStoredLanguage) {
            returnScreen = -1;
            languageIndex = -1;
        }

        // A forced locale hides the language option.
        try {
            String locale = Platform.instance.getProperty("Force-Locale", 2).toLowerCase();
            if (locale != null && locale.length() > 0) {
                setOptionItems(false);
            }
        } catch (NullPointerException e) {
        }

        defaultBoxerName = getString(38);
        sprites.loadSprite(resources, 113);
        sprites.loadSprite(resources, 112);
        sprites.loadSprite(resources, 111);
        sprites.loadSprite(resources, 110);
        upArrow = sprites.createAnimation();
        upArrow.setAnimation(113, true, true);
        downArrow = sprites.createAnimation();
        downArrow.setAnimation(111, true, true);

        int s = soundIds.length;
        soundLoaded = new boolean[s];
        players = new Player[s];
        currentSound = -1;
        for (int i = s - 1; i >= 0; i--) {
            soundLoaded[i] = false;
            players[i] = null;
        }
        currentScene = new PuzzleScreen(this, sprites);

        sprites.loadSprite(resources, 134);
        currentScene.init();
        currentScene.setState(46);
        textLeft = 1;
        textTop = getHeight() - 21;
    }

    public final boolean selectLanguage(int languageNo) {
        // Check languageNo is within range
        if (languageNo >= 0 && languageNo < languageCount) {
            readStringTable(resources.openResource(languageStringIds[languageNo]));
            languageIndex = languageNo;
            return true;
        }
        String locale = null;
        try {
            locale = Platform.instance.getProperty("Force-Locale", 2).toLowerCase();
        } catch (NullPointerException e) {
        }

        if (locale == null || locale.length() == 0) {
            locale = System.getProperty("microedition.locale");
            if (locale != null) {
                locale = locale.toLowerCase();
            }
        }

        if (locale != null && locale.length() != 0) {
            int langId;
            if (locale.startsWith("de")) {
                langId = 0;
            } else if (locale.startsWith("en")) {
                langId = 1;
            } else if (locale.startsWith("es")) {
                langId = 2;
            } else if (locale.startsWith("fr")) {
                langId = 3;
            } else if (locale.startsWith("it")) {
                langId = 4;
            } else {
                langId = -1;
            }
            if (langId >= 0) {
                readStringTable(resources.openResource(languageStringIds[langId]));
                languageIndex = langId;
                return true;
            }
            readStringTable(resources.openResource(languageStringIds[1]));
            languageIndex = 1;
            return false;
        }
        // Fall back to English.
        readStringTable(resources.openResource(languageStringIds[1]));
        languageIndex = 1;
        return false;
    }

    private void setOptionItems(boolean all) {
        if (all) {
            optionItems = new int[]{14, 5};
        } else {
            optionItems = new int[]{14};
        }
        optionLast = optionItems.length - 1;
    }

    public final void resetToTitle() {
        // Read the default name.
        defaultBoxerName = getString(38);
        midlet.initCommands();
        setSoftKeys(8, 1024);
        // Set softkeys again.
        setSoftKeys(leftSoftKey, rightSoftKey);
    }

    private final void update(long timeDiff) {
        if (timeDiff > 75L) {
            timeDiff = 75L;
        }
        elapsedTime += timeDiff;
        if (!transitioning) {
            updateMeter(timeDiff);
        }
        if (previousScene != null) {
            previousScene = null;
            System.gc();
        }
        // Apply the key events received since the last update.
        for (int i = keyCount - 1; i >= 0; i--) {
            if (keyEvents[i] < 0) {
                keysHeld &= ~-keyEvents[i];
            }
        }
        for (int i = keyCount - 1; i >= 0; i--) {
            if (keyEvents[i] > 0) {
                keysHeld |= keyEvents[i];
            }
        }

        if (currentScene == null || overlayVisible || transitioning) {
            handleInput();
            updateScreen(timeDiff);
        } else if (currentScene.loaded) {
            currentScene.handleKeys(keysHeld, keysPending);
            currentScene.update(timeDiff);
        }

        int last = 0;
        for (int i = 1; i <= 18; i++) {
            for (int j = 0; j < keyCount; j++) {
                if (keyEvents[j] < 0) {
                    last |= -keyEvents[j];
                } else if (last == 1 << i && keyEvents[j] > 0) {
                    last &= ~keyEvents[j];
                }
                keyEvents[j] = 0;
            }
        }
        clearKeys(last);
        keyCount = 0;
        if (elapsedTime > 700L) {
            elapsedTime = 0L;
            frameCounter = 0;
        }
    }

    public final void paint(Graphics g) {
        try {
            if (sprites != null) {
                sprites.directGraphics = DirectUtils.getDirectGraphics(g);
            }
            if (debugOverlay) {
                backBuffer.getGraphics();
            }
            if (needsFullRedraw) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                needsFullRedraw = false;
            }

            g.setClip(0, 0, 176, 208);

            if (!canDraw) {
                if (currentScene != null && !currentScene.loaded) {
                    drawProgress(g);
                }
                return;
            }
            if (currentScene != null) {
                if (!currentScene.loaded) {
                    drawProgress(g);
                } else if (screenState != 11 && screenState != 13 && !overlayVisible) {
                    currentScene.paint(g);
                }
            }
            if (overlayVisible || transitioning) {
                drawScreen(g);
            }

            if ((!(currentScene instanceof PuzzleScreen) || currentScene.state != 46) && canDraw) {
                try {
                    drawSoftKeys(g);
                } catch (Exception e) {
                }
            }

            if (isMessageShowing()) {
                g.setClip(textLeft, textTop - 6, getWidth() - textLeft, textTop);
                mainFont.drawString(g, message, textLeft, textTop, 36);
            }

            if (debugOverlay) {
                g.setClip(0, 0, getWidth(), getHeight());
                Graphics bufferG = backBuffer.getGraphics();
                bufferG.setColor(16776960);
                bufferG.fillRect(10, 170, 10, 10);
                g.drawImage(backBuffer, 0, 0, 20);
            }
            frameCounter++;
        } catch (Throwable t) {
            System.gc();
        }
    }

    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

    private void drawSoftKeys(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        int clip[] = {
            g.getClipX(), g.getClipY(),
            g.getClipWidth(), g.getClipHeight()
        };

        String lksText = null;
        String rksText = null;
        if (leftCommand != null) {
            lksText = leftCommand.getLabel();
        }
        if (rightCommand != null) {
            rksText = rightCommand.getLabel();
        }

        int y = h + 1;

        if (!(currentScene instanceof PuzzleScreen) && screenState != 11 && screenState != 13 && !overlayVisible) {
            if (currentScene instanceof RaceScene) {
                int height = sprites.getFrameHeight(132, 0);
                int incr = sprites.getFrameWidth(131, 0);
                g.setClip(0, h - height, w, height);
                int fillX = 0;
                int acc = w;

                if (lksText != null) {
                    int n = lksText.length() - 5;
                    int offset = 0;
                    for (int i = 0; i < n; i++) {
                        sprites.drawFrame(g, 131, 0, offset, h, false, false);
                        offset += incr;
                        acc -= incr;
                        fillX += incr;
                    }
                    int capWidth = sprites.getFrameWidth(132, 0);
                    acc -= capWidth;
                    fillX += capWidth;
                    sprites.drawFrame(g, 132, 0, offset, h, false, false);
                }

                if (rksText != null) {
                    int n = rksText.length() - 5;
                    int offset = 0;
                    for (int i = 0; i < n; i++) {
                        offset += incr;
                        acc -= incr;
                        sprites.drawFrame(g, 131, 0, w - offset, h, false, false);
                    }
                    acc -= sprites.getFrameWidth(133, 0);
                    sprites.drawFrame(g, 133, 0, w - offset, h, false, false);
                }

                g.setColor(0);
                g.fillRect(fillX, h - height, acc, height);
                y -= height >> 1;
            }
        } else {
            int height = sprites.getFrameHeight(134, 0);
            g.setClip(0, h - height, w, height);
            sprites.drawFrame(g, 134, 0, 0, h, false, false);
            y -= height >> 1;
        }

        // Now draw key text.
        if (lksText != null) {
            mainFont.drawString(g, lksText, 5, y, 6);
        }
        if (rksText != null) {
            mainFont.drawString(g, rksText, w - 5, y, 10);
        }

        // Reset clipping.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public final void drawMenu(Graphics g, char mode, int w, int promptId, int[] menuItems, int index) {
        drawMenu(g, mode, w, promptId, menuItems, index, -1);
    }

    public final void drawMenu(Graphics g, char mode, int w, int promptId, String[] menuItems, int index) {
        drawMenu(g, mode, w, promptId, menuItems, index, -1);
    }

    public final void drawMenu(Graphics g, char mode, int w, int promptId, int[] menuItems, int index, int msgId) {
        if (menuItems == null) {
            drawMenu(g, mode, w, promptId, (String[]) null, index, msgId);
        } else {
            String[] menuStrings = new String[menuItems.length];
            for (int i = menuItems.length - 1; i >= 0; i--) {
                menuStrings[i] = getString(menuItems[i]);
            }
            drawMenu(g, mode, w, promptId, menuStrings, index, msgId);
        }
    }

    public final void drawMenu(Graphics g, char mode, int w, int promptId, String[] menuStrings, int index, int msgId) {
        // Clear background.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        int promptMargin = msgId == -1 ? 0 : 10;
        int centreX = getWidth() >> 1;
        int centreY = getHeight() >> 1;

        int promptH = 0;
        if (msgId != -1) {
            promptH = 10 * (lineCount - 1) + mainFont.height;
        }

        int boxH = 28 + promptMargin + promptH + mainFont.height;
        if (menuStrings == null) {
            boxH -= 22;
        } else {
            boxH += 11 * (menuStrings.length - 1);
        }

        int boxY = centreY - (boxH >> 1);
        int boxX = centreX - (w >> 1);
        g.setClip(boxX, boxY, w, boxH);
        drawPanel(g, mode, boxX, boxY, w, boxH, promptId);
        if (msgId != -1) {
            drawWrappedLines(g, mainFont, 11, centreX, boxY + 3 + 12 + 5 + mainFont.height, 33);
        }
        if (menuStrings != null) {
            int playW = 0;
            for (int i = 0; i < menuStrings.length; i++) {
                int thisW;
                if ((thisW = menuStrings[i].length()) > playW) {
                    playW = thisW;
                }
            }
            int highlightW;
            if ((highlightW = playW * (mainFont.charWidth('X') + mainFont.spacing) + 10) > w - 6 - 10) {
                highlightW = w - 6 - 10;
            }
            int textY = boxY + 3 + 12 + 5 + promptH + promptMargin + mainFont.height;
            g.setColor(16716800);
            g.fillRect(centreX - (highlightW >> 1) - 4, textY - mainFont.height - 1 + index * 11, highlightW + 8, mainFont.height + 2);
            for (int i = 0; i < menuStrings.length; i++) {
                mainFont.drawString(g, menuStrings[i], centreX, textY + i * 11, 33);
            }
        }
    }

    private void drawPanel(Graphics g, char mode, int x, int y, int w, int h, int promptId) {
        int wideCapW = sprites.getFrameWidth(121, 0);
        int capW0 = sprites.getFrameWidth(120, 0);
        int rightCapW = sprites.getFrameWidth(122, 0);
        // Draw panel background.
        g.setColor(0);
        g.fillRect(x + 3, y + 3 + 12, w - 6, h - 12 - 6);

        // Draw panel border lines.
        g.setColor(15765006);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(16763674);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(15765006);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);

        int leftCapW;
        if (mode == '\u0001') {
            sprites.drawFrame(g, 121, 0, x + 3, y + 3, false, false);
            leftCapW = wideCapW;
        } else {
            sprites.drawFrame(g, 120, 0, x + 3, y + 3, false, false);
            leftCapW = capW0;
        }
        sprites.drawFrame(g, 122, 0, x + w - 3 - rightCapW, y + 3, false, false);

        // Draw the title bar shading.
        g.setColor(10690316);
        g.drawLine(x + 3 + leftCapW, y + 3, x + w - 3 - rightCapW - 1, y + 3);
        g.setColor(11607565);
        g.drawLine(x + 3 + leftCapW, y + 3 + 1, x + w - 3 - rightCapW - 1, y + 3 + 1);
        g.setColor(13376009);
        g.drawLine(x + 3 + leftCapW, y + 3 + 2, x + w - 3 - rightCapW - 1, y + 3 + 2);
        g.setColor(14750981);
        g.drawLine(x + 3 + leftCapW, y + 3 + 3, x + w - 3 - rightCapW - 1, y + 3 + 3);
        g.setColor(16716800);
        g.fillRect(x + 3 + leftCapW, y + 3 + 4, w - 6 - leftCapW - rightCapW, 8);

        if (promptId >= 0) {
            drawString(g, promptId, mainFont, getWidth() >> 1, y + 3 + 6 + 1, 3);
        }
    }

    public final void drawProgressBar(Graphics g, int x, int y, int w, int index) {
        int mleft = sprites.getFrameWidth(100, 0);
        int h = index == 0 ? sprites.getFrameHeight(100, 0) : sprites.getFrameHeight(101, 0);

        int k = w - mleft;
        if (k < 0) {
            k = 0;
        }

        g.setColor(10755853);
        g.drawRect(x, y, k, h - 1);

        g.setColor(16716800);
        g.fillRect(x + 1, y + 1, k - 1, h - 2);

        int imgId = index == 0 ? 100 : 101;

        sprites.drawFrame(g, imgId, 0, x + k, y, false, false);
    }

    public final void keyPressed(int key) {
        if (keyCount < keyEvents.length) {
            switch (key) {
                case -22:
                case -7:
                case 22:
                    // Right softkey.
                    keyEvents[keyCount++] = 262144;
                    handleCommand(rightCommand);
                    return;
                case -21:
                case -6:
                case 21:
                    // Left softkey.
                    keyEvents[keyCount++] = 131072;
                    handleCommand(leftCommand);
                    return;
                case Canvas.KEY_POUND:
                    keyEvents[keyCount++] = 1024;
                    return;
                case Canvas.KEY_STAR:
                    keyEvents[keyCount++] = 2048;
                    return;
                case Canvas.KEY_NUM0:
                    keyEvents[keyCount++] = 1;
                    return;
                case Canvas.KEY_NUM1:
                    keyEvents[keyCount++] = 2;
                    return;
                case Canvas.KEY_NUM2:
                    keyEvents[keyCount++] = 4;
                    return;
                case Canvas.KEY_NUM3:
                    keyEvents[keyCount++] = 8;
                    return;
                case Canvas.KEY_NUM4:
                    keyEvents[keyCount++] = 16;
                    return;
                case Canvas.KEY_NUM5:
                    keyEvents[keyCount++] = 32;
                    return;
                case Canvas.KEY_NUM6:
                    keyEvents[keyCount++] = 64;
                    return;
                case Canvas.KEY_NUM7:
                    keyEvents[keyCount++] = 128;
                    return;
                case Canvas.KEY_NUM8:
                    keyEvents[keyCount++] = 256;
                    return;
                case Canvas.KEY_NUM9:
                    keyEvents[keyCount++] = 512;
                    return;
                default:
                    switch (getGameAction(key)) {
                        case Canvas.UP:
                            keyEvents[keyCount++] = 8192;
                            return;
                        case Canvas.LEFT:
                            keyEvents[keyCount++] = 32768;
                            return;
                        case Canvas.RIGHT:
                            keyEvents[keyCount++] = 65536;
                            break;
                        case Canvas.DOWN:
                            keyEvents[keyCount++] = 16384;
                            return;
                        case Canvas.FIRE:
                            keyEvents[keyCount++] = 4096;
                            return;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public final void keyReleased(int key) {
        if (keyCount < keyEvents.length) {
            switch (key) {
                case -22:
                case -7:
                case 22:
                    // Right softkey.
                    keysHeld &= ~0x40000;
                    keyEvents[keyCount++] = -262144;
                    return;
                case -21:
                case -6:
                case 21:
                    // Left softkey.
                    keyEvents[keyCount++] = -131072;
                    return;
                case Canvas.KEY_POUND:
                    keyEvents[keyCount++] = -1024;
                    return;
                case Canvas.KEY_STAR:
                    keyEvents[keyCount++] = -2048;
                    keysPending &= ~0x20;
                    return;
                case Canvas.KEY_NUM0:
                    keyEvents[keyCount++] = -1;
                    return;
                case Canvas.KEY_NUM1:
                    keyEvents[keyCount++] = -2;
                    return;
                case Canvas.KEY_NUM2:
                    keyEvents[keyCount++] = -4;
                    return;
                case Canvas.KEY_NUM3:
                    keyEvents[keyCount++] = -8;
                    return;
                case Canvas.KEY_NUM4:
                    keyEvents[keyCount++] = -16;
                    return;
                case Canvas.KEY_NUM5:
                    keyEvents[keyCount++] = -32;
                    return;
                case Canvas.KEY_NUM6:
                    keyEvents[keyCount++] = -64;
                    return;
                case Canvas.KEY_NUM7:
                    keyEvents[keyCount++] = -128;
                    return;
                case Canvas.KEY_NUM8:
                    keyEvents[keyCount++] = -256;
                    return;
                case Canvas.KEY_NUM9:
                    keyEvents[keyCount++] = -512;
                    return;
                default:
                    switch (getGameAction(key)) {
                        case Canvas.UP:
                            keyEvents[keyCount++] = -8192;
                            return;
                        case Canvas.LEFT:
                            keyEvents[keyCount++] = -32768;
                            return;
                        case Canvas.RIGHT:
                            keyEvents[keyCount++] = -65536;
                            break;
                        case Canvas.DOWN:
                            keyEvents[keyCount++] = -16384;
                            return;
                        case Canvas.FIRE:
                            keyEvents[keyCount++] = -4096;
                            return;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public final void clearKeys(int mask) {
        keysHeld &= ~mask;
    }

    public final void clearHeldKeys() {
        keysHeld = 0;
    }

    public final void clearPendingKeys() {
        keysPending = 0;
    }

    public final void handleCommand(Command cmd) {
        if (cmd == leftCommand) {
            keysPending = leftSoftKey;
        }
        if (cmd == rightCommand) {
            keysPending = rightSoftKey;
        }
    }

    public final void setSoftKeys(int lks, int rks) {
        if (lks != leftSoftKey) {
            removeCommand(leftCommand);
        }
        if (rks != rightSoftKey) {
            removeCommand(rightCommand);
        }
        if (lks != leftSoftKey) {
            leftSoftKey = lks;
            switch (leftSoftKey) {
                case 1:
                    leftCommand = BoxingMIDlet.cmdKey1;
                    break;
                case 2:
                    leftCommand = BoxingMIDlet.cmdPlay;
                    break;
                case 4:
                    leftCommand = BoxingMIDlet.cmdSelect;
                    break;
                case 8:
                    leftCommand = BoxingMIDlet.cmdBack;
                    break;
                case 16:
                    leftCommand = BoxingMIDlet.cmdYes;
                    break;
                case 32:
                    leftCommand = BoxingMIDlet.cmdNo;
                    break;
                case 64:
                    leftCommand = BoxingMIDlet.cmdMenu;
                    break;
                case 128:
                    leftCommand = BoxingMIDlet.cmdKey128;
                    break;
                case 256:
                    leftCommand = BoxingMIDlet.cmdKey256;
                    break;
                case 512:
                    leftCommand = BoxingMIDlet.cmdKey512;
                    break;
                case 1024:
                    leftCommand = BoxingMIDlet.cmdKey1024;
                    break;
                case 2048:
                    leftCommand = BoxingMIDlet.cmdKey2048;
                    break;
                default:
                    leftCommand = null;
                    break;
            }
        }
        if (rks != rightSoftKey) {
            rightSoftKey = rks;
            switch (rightSoftKey) {
                case 1:
                    rightCommand = BoxingMIDlet.cmdKey1;
                    break;
                case 2:
                    rightCommand = BoxingMIDlet.cmdPlay;
                    break;
                case 4:
                    rightCommand = BoxingMIDlet.cmdSelect;
                    break;
                case 8:
                    rightCommand = BoxingMIDlet.cmdBack;
                    break;
                case 16:
                    rightCommand = BoxingMIDlet.cmdYes;
                    break;
                case 32:
                    rightCommand = BoxingMIDlet.cmdNo;
                    break;
                case 64:
                    rightCommand = BoxingMIDlet.cmdMenu;
                    break;
                case 128:
                    rightCommand = BoxingMIDlet.cmdKey128;
                    break;
                case 256:
                    rightCommand = BoxingMIDlet.cmdKey256;
                    break;
                case 512:
                    rightCommand = BoxingMIDlet.cmdKey512;
                    break;
                case 1024:
                    rightCommand = BoxingMIDlet.cmdKey1024;
                    break;
                case 2048:
                    rightCommand = BoxingMIDlet.cmdKey2048;
                    break;
                default:
                    rightCommand = null;
                    break;
            }
        }
    }

    public final void addStats(int[][] results) {
        for (int s = 0; s < results.length; s++) {
            for (int b = 0; b < results[0].length; b++) {
                fightStats[s][b] += results[s][b];
            }
        }
    }

    public final void changeScene(int sceneId) {
        changeScene(sceneId, -1);
    }

    public final synchronized void changeScene(int sceneId, int subId) {
        canDraw = false;
        switch (sceneId) {
            case 0:
                transitionDelay = 120;
                previousScene = currentScene;
                if (previousScene != null) {
                    previousScene.dispose();
                    previousScene = null;
                    reloadSprites();
                    System.gc();
                }
                currentScene = new PuzzleScreen(this, sprites);
                // Pass sub scene ID.
                currentScene.start(subId);
                if (subId == 13) {
                    saveCareer();
                }
                break;

            case 1:
                switch (playMode) {
                    case 0:
                    case 1:
                        transitionDelay = 174;
                        break;
                    case 2:
                        transitionDelay = 120;
                        break;
                    default:
                        break;
                }
                previousScene = currentScene;
                if (previousScene != null) {
                    previousScene.dispose();
                    previousScene = null;
                    reloadSprites();
                    System.gc();
                }
                currentScene = new RaceScene(this, sprites);
                // Pass sub scene ID.
                currentScene.start(subId);
                break;

            default:
                break;
        }

        // Keep the new scene paused if the game is currently paused.
        if (paused) {
            currentScene.pause();
        }
        canDraw = true;
    }

    private void readStringTable(InputStream stream) {
        try {
            // Skip the header.
            stream.read();
            stream.read();
            // Read string data.
            int numStrings = stream.read() | stream.read() << 8;
            int length = stream.read() | stream.read() << 8;
            keyIds = new int[numStrings << 1];
            for (int i = 0; i < numStrings << 1; i += 2) {
                int l0 = stream.read();
                int l1 = stream.read();
                keyIds[i] = l0 | l1 << 8;

                int r0 = stream.read();
                int r1 = stream.read();
                keyIds[i + 1] = r0 | r1 << 8;
            }

            stringChars = new char[length];
            for (int i = 0; i < stringChars.length; i++) {
                stringChars[i] = (char) stream.read();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public final int wrapStringById(int strId, TextFont font, int lineWidth) {
        int res;
        if ((res = wrapChars(stringChars, getStringStart(strId), getStringLength(strId), font, lineWidth)) > 0) {
            loadedTextId = strId;
        }
        return res;
    }

    public final void drawString(Graphics g, int strId, TextFont font, int x, int y, int flags) {
        font.drawChars(g, stringChars, getStringStart(strId), getStringLength(strId), x, y, flags);
    }

    public final void drawWrappedLines(Graphics g, TextFont font, int lineSpacing, int x, int y, int flags) {
        if (lineCount <= 0) {
            return;
        }
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int lineH = font.height;
        int baseline = y;

        for (int i = 0; i < lineCount; i++) {
            // If this line is in view draw it.
            if (baseline + lineH > clipY && baseline - lineH < clipY + clipH) {
                font.drawChars(g, wrappedLines[i], 0, 48, x, baseline, flags);
            }
            // Check if we've drawn past the clip
            if (baseline - lineH > clipY + clipH) {
                return;
            }
            baseline += lineSpacing;
        }
    }

    public final void drawTextById(Graphics g, int strId, TextFont font, int lineWidth, int lineSpacing, int x, int y, int flags) {
        // If the str isn't loaded load it.
        if (loadedTextId != strId) {
            wrapStringById(strId, font, lineWidth);
        }
        drawWrappedLines(g, font, lineSpacing, x, y, flags);
    }

    private int getStringStart(int strId) {
        return keyIds[strId << 1];
    }

    private int getStringLength(int strId) {
        return keyIds[(strId << 1) + 1];
    }

    public final String getString(int strId) {
        return new String(stringChars, getStringStart(strId), getStringLength(strId));
    }

    private int wrapChars(char[] strChars, int start, int length, TextFont font, int lineWidth) {
        int line = 0;
        int lineStart = start;
        int lineWidthR = 0;
        int lineEnd = 0;
        boolean wordBreak;
        do {
            // Stop wrapping if we exceed the line limit.
            if (line >= 103) {
                lineCount = 103;
                return lineCount;
            }
            int width;
            // Read words till width is filled.
            for (int i = lineStart; i < start + length
                    && (width = font.charsWidth(strChars, lineStart, i - lineStart + 1)) <= lineWidth; i++) {
                if (strChars[i] == '|' || strChars[i] == ' ' || i == start + length - 1) {
                    lineWidthR = width;
                    lineEnd = i;
                    // End of string add last char's width.
                    if (i == start + length - 1) {
                        lineWidthR += font.charWidth(strChars[i]);
                        lineEnd++;
                    }
                    if (strChars[i] == '|') {
                        break;
                    }
                }
            }
            if (lineWidthR == 0 && (lineEnd == start + length - 1 || strChars[lineEnd] != '|')) {
                // Take the rest of the string.
                lineEnd = start + length;
                wordBreak = false;
            } else {
                wordBreak = true;
            }
            // Copy line.
            int col = 0;
            int src = lineStart;
            while (src < lineEnd && col < 48) {
                wrappedLines[line][col++] = strChars[src++];
            }
            wrappedLines[line++][col] = '\0';
            // Prepare vars for new line.
            lineStart = lineEnd + 1;
            lineWidthR = 0;
            lineEnd = lineStart;
        } while (wordBreak);
        lineCount = line;
        return lineCount;
    }

    private int wrapText(String text, int lineWidth) {
        // Replace all the \ns in the string with line separators.
        String s = text.replace('\n', '|');
        int line = 0;
        int lineStart = 0;
        try {
            while (lineStart > -1) {
                // Get the next line.
                int from = lineStart;
                if (lineStart != 0) {
                    from++;
                }
                String part;
                if ((lineStart = s.indexOf('|', from)) <= -1) {
                    part = s.substring(from, s.length());
                } else {
                    part = s.substring(from, lineStart);
                }
                line = wrapLine(part, lineWidth, line);
            }
        } catch (Exception e) {
        }
        lineCount = line;
        return lineCount;
    }

    private int wrapLine(String str, int lineWidth, int line) {
        int spaceIdx = 0;
        if (str.length() > 0) {
            while (spaceIdx > -1) {
                int cut = 0;
                spaceIdx = 0;
                if (str.length() <= lineWidth) {
                    cut = -1;
                    spaceIdx = -1;
                }
                for (; -1 < spaceIdx && spaceIdx < lineWidth; spaceIdx = str.indexOf(' ', cut)) {
                    cut = spaceIdx;
                    if (spaceIdx != 0) {
                        cut++;
                    }
                }
                if (cut > 0) {
                    char[] res = str.substring(0, cut - 1).toCharArray();
                    str = str.substring(cut).trim();
                    int len = lineWidth < res.length ? lineWidth : res.length;
                    int max = wrappedLines[0].length - 1 < len ? wrappedLines[0].length - 1 : len;
                    for (int i = 0; i < max; i++) {
                        wrappedLines[line][i] = res[i];
                    }
                    wrappedLines[line++][max] = '\0';
                }
            }
            char[] res = str.toCharArray();
            int len = lineWidth < res.length ? lineWidth : res.length;
            int max = wrappedLines[0].length - 1 < len ? wrappedLines[0].length - 1 : len;
            for (int i = 0; i < max; i++) {
                wrappedLines[line][i] = res[i];
            }
            wrappedLines[line++][max] = '\0';
        } else {
            wrappedLines[line++][0] = '\0';
        }
        return line;
    }

    public final void saveSettings() {
        try {
            int dataLen = 11;
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(dataLen);
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(helpOn);
            out.writeInt(playMode);
            out.writeInt(languageIndex);
            // Save this data structure.
            byte[] data = byteOut.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("gamesett", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            out.close();
            byteOut.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void loadSettings() {
        musicOn = true;
        vibrationOn = false;
        helpOn = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("gamesett", false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (data.length != 11) {
                throw new RecordStoreNotFoundException();
            }
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            musicOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            helpOn = in.readBoolean();
            playMode = in.readInt();
            if (playMode < 0 || playMode > 2) {
                throw new Exception("RMS: mPlayMode OoB");
            }
            languageIndex = in.readInt();
            if (languageIndex < -1 || languageIndex > arenaMax) {
                throw new Exception("RMS: mCurrentLanguage OoB");
            }
            byteIn.close();
            in.close();
        } catch (RecordStoreNotFoundException e) {
            // No settings stored yet: save the defaults.
            saveSettings();
        } catch (Exception e) {
            // Corrupt settings: reset and save them.
            resetSettings();
            saveSettings();
        }
    }

    public final boolean saveCareer() {
        try {
            // Fixed part, name chars and achievement flags.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream(142 + careerNameLength * 2 + 20);
            DataOutputStream out = new DataOutputStream(byteOut);
            for (int i = 0; i < fightStats[0].length; i++) {
                for (int j = 0; j < fightStats.length; j++) {
                    out.writeInt(fightStats[j][i]);
                }
            }
            out.writeInt(careerWins);
            out.writeInt(careerLosses);
            out.writeInt(winsByKnockout);
            out.writeInt(winsByTKO);
            out.writeInt(winsByDecision);
            out.writeInt(careerMoney);
            out.writeInt(attributeStats[2]);
            out.writeInt(attributeStats[1]);
            out.writeInt(attributeStats[3]);
            out.writeInt(attributeStats[0]);
            out.writeInt(attributeStats[4]);
            out.writeInt(careerEarnings);
            out.writeInt(careerDivision);
            out.writeInt(careerRank);
            out.writeInt(arena);
            out.writeInt(opponentIndex);
            out.writeInt(boxerSkinId);
            careerNameLength = boxerName.length();
            out.writeInt(careerNameLength);
            out.writeChar(hairStyle);
            out.writeChar(faceStyle);
            out.writeChar(gloveStyle);
            out.writeChar(trunksStyle);
            out.writeBoolean(careerActive);
            out.writeBoolean(wonLastFight);
            out.writeBoolean(isHomeFight);
            out.writeBoolean(isTitleFight);
            out.writeInt(customSkinColour);
            out.writeInt(customGlovesColour);
            out.writeInt(customShortsColour);
            out.writeChars(boxerName);
            // achievements
            for (int i = 0; i < 20; i++) {
                out.writeBoolean(achievements[i]);
            }
            out.writeBoolean(false);
            // Save this data structure.
            byte[] data = byteOut.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            out.close();
            byteOut.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean loadCareer() {
        int allFights = ResourceBundle.getBoxerCount();
        careerRank = allFights + 1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("gamedata", false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (data.length < 165 || data.length > 205) {
                throw new RecordStoreNotFoundException();
            }
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            for (int i = 0; i < fightStats[0].length; i++) {
                for (int j = 0; j < fightStats.length; j++) {
                    fightStats[j][i] = in.readInt();
                }
            }
            careerWins = in.readInt();
            if (careerWins < 0) {
                throw new Exception("RMS: mCareerWins OoB");
            }
            careerLosses = in.readInt();
            if (careerLosses < 0) {
                throw new Exception("RMS: mCareerLosses OoB");
            }
            winsByKnockout = in.readInt();
            if (winsByKnockout < 0) {
                throw new Exception("RMS: mWonByKnockout OoB");
            }
            winsByTKO = in.readInt();
            if (winsByTKO < 0) {
                throw new Exception("RMS: mWonByTKO OoB");
            }
            winsByDecision = in.readInt();
            if (winsByDecision < 0) {
                throw new Exception("RMS: mWonByDecision OoB");
            }
            careerMoney = in.readInt();
            if (careerMoney < 0) {
                throw new Exception("RMS: mCareerMoney OoB");
            }

            attributeStats[2] = in.readInt();
            if (attributeStats[2] < 0 || attributeStats[2] > 100) {
                throw new Exception("RMS: mCareerStats[STR] OoB");
            }
            attributeStats[1] = in.readInt();
            if (attributeStats[1] < 0 || attributeStats[1] > 1000) {
                throw new Exception("RMS: mCareerStats[STA] OoB");
            }
            attributeStats[3] = in.readInt();
            if (attributeStats[3] < 0 || attributeStats[3] > 100) {
                throw new Exception("RMS: mCareerStats[SPE] OoB");
            }
            attributeStats[0] = in.readInt();
            if (attributeStats[0] < 0 || attributeStats[0] > 1000) {
                throw new Exception("RMS: mCareerStats[HEA] OoB");
            }
            attributeStats[4] = in.readInt();
            if (attributeStats[4] < 0 || attributeStats[4] > 100) {
                throw new Exception("RMS: mCareerStats[RES] OoB");
            }

            careerEarnings = in.readInt();
            if (careerEarnings < 0) {
                throw new Exception("RMS: mCareerEarnings OoB");
            }
            careerDivision = in.readInt();
            if (careerDivision < 0) {
                throw new Exception("RMS: mCareerDivision OoB");
            }
            careerRank = in.readInt();
            if (careerRank < 0 || careerRank > allFights + 1) {
                throw new Exception("RMS: mCareerRank OoB");
            }
            arena = in.readInt();
            if (arena < 0 || arena > 4) {
                throw new Exception("RMS: mArena OoB");
            }
            opponentIndex = in.readInt();
            if (opponentIndex < 0 || opponentIndex >= allFights) {
                throw new Exception("RMS: mOpponentBoxer OoB");
            }
            boxerSkinId = in.readInt();
            if (boxerSkinId < 0) {
                throw new Exception("RMS: mBoxerSkinID OoB");
            }

            careerNameLength = in.readInt();
            if (careerNameLength < 0 || careerNameLength > 20) {
                throw new Exception("RMS: mCareerNameLength OoB");
            }
            hairStyle = in.readChar();
            faceStyle = in.readChar();
            gloveStyle = in.readChar();
            trunksStyle = in.readChar();
            careerActive = in.readBoolean();
            wonLastFight = in.readBoolean();
            isHomeFight = in.readBoolean();
            isTitleFight = in.readBoolean();
            customSkinColour = in.readInt();
            if (customSkinColour < 0 || customSkinColour >= skinColours.length) {
                throw new Exception("RMS: mCustomSkinColour OoB");
            }
            customGlovesColour = in.readInt();
            if (customGlovesColour < 0 || customGlovesColour >= glovesColours.length) {
                throw new Exception("RMS: mCustomGlovesColour OoB");
            }
            customShortsColour = in.readInt();
            if (customShortsColour < 0 || customShortsColour >= shortsColours.length) {
                throw new Exception("RMS: mCustomShortsColour OoB");
            }
            StringBuffer nameBuf = new StringBuffer(careerNameLength);
            for (int i = 0; i < careerNameLength; i++) {
                nameBuf.append(in.readChar());
            }
            boxerName = nameBuf.toString();
            // achievements
            for (int i = 0; i < 20; i++) {
                achievements[i] = in.readBoolean();
            }
            byteIn.close();
            in.close();
            return true;
        } catch (RecordStoreNotFoundException e) {
            // No career stored yet: save the defaults.
            saveCareer();
            return false;
        } catch (Exception e) {
            // Corrupt career data: reset and save it.
            resetCareer();
            saveCareer();
            return false;
        }
    }

    public final void promote() {
        clearAchievements();
        careerDivision++;
        if (careerDivision >= 3) {
            careerDivision = 3;
        }
        if (careerDivision == 1) {
            careerRank = 15;
            return;
        }
        if (careerDivision == 2) {
            careerRank = 11;
        }
    }

    public final byte getStanceId() {
        if (isCareerMode()) {
            if (careerDivision == 0) {
                return 4;
            }
            return 10;
        }
        return 6;
    }

    private void loadSound(int index) {
        if (index >= 0 && index < soundIds.length) {
            if (players[index] == null || !soundLoaded[index]) {
                try {
                    // Only one player is kept loaded at a time.
                    for (int s = soundIds.length - 1; s >= 0; s--) {
                        if (players[s] != null) {
                            players[s].stop();
                            players[s].deallocate();
                            players[s].close();
                            players[s] = null;
                        }
                        soundLoaded[s] = false;
                    }
                    int libIndex = soundIds[index];
                    players[index] = Manager.createPlayer(resources.openResource(libIndex), "audio/amr");
                    players[index].prefetch();
                    soundLoaded[index] = true;
                } catch (Exception e) {
                    System.err.println(e);
                    players[index] = null;
                    soundLoaded[index] = false;
                }
            }
            currentSound = -1;
        }
    }

    public final void playSound(int soundIndex, int loop) {
        if (soundIndex < 0 || soundIndex >= soundIds.length) {
            return;
        }
        if (loop == 0) {
            loop = 1;
        }
        stopSound();
        if (players[soundIndex] == null || !soundLoaded[soundIndex]) {
            loadSound(soundIndex);
        }
        if (soundLoaded[soundIndex]) {
            try {
                if (musicOn && players[soundIndex] != null) {
                    players[soundIndex].addPlayerListener(this);
                    players[soundIndex].setLoopCount(loop);
                    players[soundIndex].start();
                    currentSound = soundIndex;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void stopSound() {
        try {
            if (currentSound != -1) {
                players[currentSound].stop();
            }
        } catch (MediaException exception) {
        }
        currentSound = -1;
    }

    public final void stopSoundQuietly() {
        try {
            if (currentSound != -1) {
                players[currentSound].stop();
            }
            currentSound = -1;
        } catch (Exception e) {
        }
    }

    public final void vibrate2(int duration) {
        if (vibrationOn) {
            try {
                Platform.instance.getDisplay(midlet).vibrate(duration);
            } catch (Exception e) {
                vibrationOn = false;
            }
        }
    }

    public final void setCareerMode() {
        playMode = 1;
        saveSettings();
    }

    public final boolean isCareerMode() {
        if (playMode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isTournamentMode() {
        if (playMode == 2) {
            return true;
        }
        return false;
    }

    public final void setQuickMode() {
        playMode = 0;
        saveSettings();
    }

    public final void addMoney(int value) {
        if (value < 0) {
            return;
        }
        careerMoney += value;
        if (careerMoney > 1000000) {
            careerMoney = 1000000;
        }
    }

    public final void unlockAchievement(int value) {
        achievements[value] = true;
    }

    public final void clearAchievements() {
        for (int i = 0; i < 20; i++) {
            achievements[i] = false;
        }
    }

    public final void startFight(int str, int sta, int hea, int res, int spe, int kin, int rank) {
        attributeStats[2] = str;
        attributeStats[1] = sta;
        attributeStats[3] = spe;
        attributeStats[0] = hea;
        attributeStats[4] = res;
        careerEarnings = 0;
        careerDivision = 0;
        careerRank = rank;
        careerMoney = 0;
        careerActive = true;
        wonLastFight = false;
        for (int j = 0; j < fightStats.length; j++) {
            for (int i = 0; i < fightStats[0].length; i++) {
                fightStats[j][i] = 0;
            }
        }
        careerWins = 0;
        careerLosses = 0;
        winsByKnockout = 0;
        winsByTKO = 0;
        winsByDecision = 0;
        isHomeFight = true;
        isTitleFight = true;
    }

    public final void drawCareerPanel(Graphics g, int x, int y) {
        int height = playMode == 1 ? 144 : 126;
        drawInfoBox(g, x + 5, y, 166, height, 7, 7);
        g.setColor(0);
        // Left border.
        g.fillRect(x, y, 5, height);
        // Bottom border.
        g.fillRect(x, y + height, 166, 5);
        // Bottom-right corner.
        g.fillRect(x + 166, y + height, 3, 3);
        g.drawLine(x + 166, y + height + 3, x + 166 + 3, y + height);
        g.drawLine(x + 166, y + height + 4, x + 166 + 4, y + height);
        if (playMode == 1) {
            g.drawRect(x + 5 + 2, y + 7 + 9 + 1, 161, height - 16 - 9 - 30);
            g.fillRect(x + 5 + 2, y + height - 7 - 30, 162, 30);
        } else {
            g.drawRect(x + 5 + 2, y + 7 + 9 + 1, 161, height - 16 - 9);
            g.fillRect(x + 5 + 2 + 1, y + height - 7 - 12 - 1, 160, 12);
        }
        g.fillRect(x + 8, y + 28, 160, 9);
        g.fillRect(x + 8, y + 46, 160, 9);
        g.fillRect(x + 8, y + 64, 160, 14);
        g.fillRect(x + 8, y + 88, 160, 9);
        g.setColor(2957336);
        g.fillRect(x + 8, y + 17, 160, 11);
        g.fillRect(x + 8, y + 37, 160, 9);
        g.fillRect(x + 8, y + 55, 160, 9);
        g.fillRect(x + 8, y + 78, 160, 10);
        g.fillRect(x + 8, y + 97, 160, 9);
    }

    public final void drawInfoBox(Graphics g, int x, int y, int w, int h, int player, int robot) {
        g.setColor(12682593);
        g.fillRect(x, y, w, h);
        g.setColor(6834487);
        g.drawLine(x + 2, y + player, x + w - 3, y + player);
        g.drawLine(x + 2, y + player + 1, x + 2, y + h - robot - 1);
        g.drawLine(x + w - 3, y + player + 1, x + w - 3, y + h - robot - 1);
        g.setColor(9791567);
        g.fillRect(x + 3, y + player + 1, w - 6, h - player - robot - 1);
        // Bottom border.
        g.setColor(0);
        g.drawLine(x + 1, y + h, x + w - 2, y + h);
    }

    public final boolean isMessageShowing() {
        if (messageTime + 5000L > System.currentTimeMillis() && message != null) {
            return true;
        }
        return false;
    }

    private boolean canNavigate() {
        if (!transitioning && screenState != 11) {
            int sceneId = currentScene.state;
            // Scene states in which the menu may not be opened.
            int[] exceptions = null;
            if (currentScene instanceof PuzzleScreen) {
                exceptions = PuzzleScreen.noPauseStates;
            } else if (currentScene instanceof RaceScene) {
                exceptions = RaceScene.noPauseStates;
            }
            if (exceptions != null) {
                for (int i = exceptions.length - 1; i >= 0; i--) {
                    if (sceneId == exceptions[i]) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void requestBack() {
        sprites.loadSprite(resources, 120);
        sprites.loadSprite(resources, 122);
        if (!isNonCareerMode() && menuIndex == 2) {
            menuIndex--;
        }
        if (canNavigate()) {
            // Save the softkeys.
            savedLeftKey = leftSoftKey;
            savedRightKey = rightSoftKey;
            transitioning = true;
            changeState(1);
        }
    }

    public final boolean isNonCareerMode() {
        if (currentScene == null) {
            return false;
        }
        if (playMode != 1) {
            return true;
        }
        return false;
    }

    private void loadMoreGamesConfig() {
        try {
            // Check if MoreGames is on/off.
            String implStr = Platform.instance.getProperty("MoreGames_Impl", 2);
            if (implStr != null && implStr.length() != 0) {
                implStr = implStr.trim().toLowerCase();
                if (implStr.length() != 0 && !implStr.equals("off")) {
                    if (implStr.startsWith("wap")) {
                        moreGamesMode = 3;
                        String rest = implStr.substring(3);
                        int fallbackMode = 1;
                        if (rest.equals("static")) {
                            fallbackMode = 2;
                        }
                        try {
                            String wapUri = Platform.instance.getProperty("MoreGames_WAP_URI", 2);
                            if (wapUri == null || wapUri.length() == 0) {
                                moreGamesMode = fallbackMode;
                                return;
                            }
                            wapUri = wapUri.trim();
                            if (wapUri.length() == 0) {
                                moreGamesMode = fallbackMode;
                            } else {
                                url = wapUri;
                            }
                            return;
                        } catch (Exception e) {
                            moreGamesMode = fallbackMode;
                            return;
                        }
                    }
                    if (implStr.startsWith("static")) {
                        moreGamesMode = 2;
                        // Retrieve the static url.
                        String wapUri = Platform.instance.getProperty("MoreGames_WAP_URI", 2);
                        if (wapUri != null && wapUri.length() != 0) {
                            wapUri = wapUri.trim();
                            url = wapUri;
                            creditsText = getString(153);
                            // Replace the default address in the text with the configured one.
                            String marker;
                            if (languageIndex == 3) {
                                marker = "www.vendor-fr.example";
                            } else {
                                marker = "www.vendor.example";
                            }
                            int wapUriIndex = creditsText.indexOf(marker);
                            StringBuffer newText;
                            if (wapUriIndex >= 0) {
                                newText = new StringBuffer(creditsText.substring(0, wapUriIndex));
                                newText.append(url);
                                newText.append(creditsText.substring(wapUriIndex + marker.length(), creditsText.length()));
                            } else {
                                newText = new StringBuffer(creditsText);
                            }
                            for (int cntr = wrapWidth; cntr < newText.length(); cntr += wrapWidth) {
                                newText.insert(cntr, "|");
                            }
                            creditsText = new String(newText.toString());
                            creditsText = creditsText.trim();
                            return;
                        }
                        creditsText = getString(153);
                        StringBuffer newText = new StringBuffer(creditsText);
                        for (int cntr = wrapWidth; cntr < newText.length(); cntr += wrapWidth) {
                            newText.insert(cntr, "|");
                        }
                        creditsText = new String(newText.toString());
                        creditsText = creditsText.trim();
                        return;
                    }
                    moreGamesMode = 1;
                    return;
                }
                moreGamesMode = 1;
                return;
            }
            moreGamesMode = 1;
        } catch (Exception e) {
            moreGamesMode = 1;
        }
    }

    public final boolean isMoreGamesAvailable() {
        if (moreGamesMode == 0) {
            loadMoreGamesConfig();
        }
        if (moreGamesMode != 2 && moreGamesMode != 3) {
            return false;
        }
        return true;
    }

    private void drawScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Draw title overlay.
        if (overlayVisible) {
            drawTitleOverlay(g);
        }
        switch (screenState) {
            case 1:
                drawMainMenu(g);
                return;
            case 3:
                drawOptionsMenu(g);
                return;
            case 4:
                drawArenaMenu(g);
                return;
            case 5:
            case 15:
            case 16:
            case 17:
            case 18:
                drawFightMenu(g);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 19:
                drawMessageScreen(g);
                return;
            case 11:
                drawTransition(g);
                return;
            case 12:
                if (moreGamesMode == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    int w = getWidth();
                    int h = getHeight();
                    int textH = h - 46 - 18 - 22 - 2;
                    drawPanel(g, '\0', 18, 9, w - 36, h - 36, 152);
                    int[] clip = {
                        g.getClipX(), g.getClipY(),
                        g.getClipWidth(), g.getClipHeight()
                    };
                    g.setClip(0, 42, w, textH);
                    drawWrappedLines(g, mainFont, 10, 25, 55, 20);
                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                    return;
                }
                if (moreGamesMode == 3) {
                    drawMessageScreen(g);
                    return;
                }
                break;
            case 13:
                drawResults(g);
                break;
            default:
                break;
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Build menu items, leaving out the unavailable ones.
        int selected = menuIndex;
        int cnt = 0;
        if (!isNonCareerMode()) {
            cnt++;
        }
        if (!isMoreGamesAvailable()) {
            cnt++;
        }
        int[] menuItems = new int[mainMenuItems.length - cnt];
        int slot = menuItems.length - 1;
        for (int i = mainMenuItems.length - 1; i >= 0; i--) {
            if (i == 2 && !isNonCareerMode()) {
                if (menuIndex >= 2) {
                    selected--;
                }
            } else if (i == 6 && !isMoreGamesAvailable()) {
                if (menuIndex >= 6) {
                    selected--;
                }
            } else {
                menuItems[slot] = mainMenuItems[i];
                slot--;
            }
        }
        drawMenu(g, '\0', 104, 120, menuItems, selected);
    }

    private void drawOptionsMenu(Graphics g) {
        String[] items = new String[optionLast + 1];
        for (int i = 0; i <= optionLast; i++) {
            String text = getString(optionItems[i]);
            switch (i) {
                case 0:
                    text = text + (musicOn ? getString(19) : getString(20));
                    break;
                default:
                    break;
            }
            items[i] = text;
        }
        drawMenu(g, '\0', 140, 9, items, optionsIndex);
    }

    private void drawArenaMenu(Graphics g) {
        drawMenu(g, '\0', 104, 10, resultItems, resultIndex);
    }

    private void drawFightMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int w = getWidth();
        int h = getHeight();
        int barW = w - 46;
        int barH = h - 46 - 18;
        int textH = barH - 22 - 2;
        // Get prompt string.
        int promptId = -1;
        switch (screenState) {
            case 4:
                promptId = 10;
                break;
            case 5:
                promptId = 11;
                break;
            case 12:
                promptId = 152;
                break;
            case 15:
                promptId = 160;
                break;
            case 16:
                promptId = 161;
                break;
            case 17:
                promptId = 162;
                break;
            case 18:
                promptId = 163;
                break;
            default:
                break;
        }
        drawPanel(g, '\0', 18, 9, w - 36, h - 36, promptId);

        if (screenState == 5) {
            try {
                String version = Platform.instance.getProperty("MIDlet-Version", 2);
                mainFont.drawString(g, "v" + version, getWidth() - 1, 1, 24);
            } catch (Exception e) {
            }
        }

        // Save current clipping area.
        int[] clip = {
            g.getClipX(), g.getClipY(),
            g.getClipWidth(), g.getClipHeight()
        };
        g.setClip(0, 42, w, textH);
        drawWrappedLines(g, mainFont, 10, 25, 42 - (scrollOffset >> 0), 20);
        // Reset clipping.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);

        int top2btm = 10 * lineCount;
        int up = 0;
        if (scrollOffset >> 0 <= 0) {
            up = 2;
        } else if (upArrow.animationId == 112) {
            up = 1;
        }

        int down = 0;
        if (scrollOffset + 120 >= top2btm) {
            down = 2;
            downArrow.setAnimation(111, true, true);
        } else if (up != 1 && downArrow.animationId == 110) {
            down = 1;
        }
        if (screenState == 18) {
            down = 2;
        }
        drawScrollBar(g, 23, 31, barW, barH, up, down);
    }

    // Button states: 0 normal, 1 highlighted, 2 hidden arrow.
    public final void drawScrollBar(Graphics g, int x, int y, int w, int h, int lks, int rks) {
        // Draw outer lines.
        g.setColor(10420226);
        g.drawLine(x, y + 10, x, y + h - 10);
        g.drawLine(x + w - 1, y + 10, x + w - 1, y + h - 10);

        // Draw top button.
        if (lks == 1) {
            g.setColor(16716800);
        }
        g.drawRect(x, y, w - 1, 9);
        if (lks == 1) {
            g.setColor(10420226);
        } else {
            g.setColor(16716800);
        }
        g.fillRect(x + 1, y + 1, w - 2, 8);
        if (lks != 2) {
            upArrow.draw(g, x + (w >> 1), y + 5);
        }

        // Draw bottom button.
        if (rks == 1) {
            g.setColor(16716800);
        } else {
            g.setColor(10420226);
        }
        g.drawRect(x, y + h - 10, w - 1, 9);
        if (rks == 1) {
            g.setColor(10420226);
        } else {
            g.setColor(16716800);
        }
        g.fillRect(x + 1, y + h - 10 + 1, w - 2, 8);
        if (rks != 2) {
            downArrow.draw(g, x + (w >> 1), y + h - 5);
        }
    }

    private void drawMessageScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        int msgId = -1;
        switch (screenState) {
            case 6:
                msgId = 33;
                break;
            case 7:
                msgId = playMode == 0 ? 35 : 34;
                break;
            case 8:
                msgId = 35;
                break;
            case 9:
                msgId = 34;
                break;
            case 10:
                msgId = 159;
                break;
            case 12:
                msgId = 37;
                break;
            case 19:
                msgId = 158;
                break;
            default:
                break;
        }
        drawMenu(g, '\u0001', 140, pendingTextId, (int[]) null, 0, msgId);
    }

    private void drawTransition(Graphics g) {
        if (clearNeeded) {
            clearNeeded = false;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        drawProgress(g);
    }

    public final void drawProgress(Graphics g) {
        if (currentScene.progress != 100) {
            drawBar(g, 12127744, 38, transitionDelay, 100, 10, currentScene.progress % 100, mainFont);
        }
    }

    public final void drawBar(Graphics g, int colour, int x, int y, int w, int h, int rate, TextFont font) {
        // Set clip area.
        g.setClip(x, y, w, h);
        // Draw panel outline.
        g.setColor(0);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(colour);
        g.drawRect(x, y, w - 1, h - 1);
        // Draw the filled part (rate is a percentage).
        g.fillRect(x + 2, y + 2, (w * rate * 41 >> 12) - 4, h - 4);
        // Draw text.
        if (font != null) {
            drawString(g, 32, font, x + (w >> 1) + font.stringWidth("."), y + (h >> 1), 3);
        }
    }

    private void drawResults(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawMenu(g, '\0', 104, 5, arenaIndices, arenaMenuIndex);
    }

    private void drawTitleOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screenState == 20) {
            // Draw text in title font.
            drawString(g, 164, titleFont, getWidth() >> 1, 16, 17);
            drawTextById(g, 108, mainFont, getWidth() - 50, 9, getWidth() >> 1, 40, 17);
        }
    }

    private void updateScreen(long timeDiff) {
        switch (screenState) {
            case 5:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
                updateCareerScroll(timeDiff);
                return;
            case 11:
                updateTransition(timeDiff);
                break;
            default:
                break;
        }
    }

    private void updateCareerScroll(long timeDiff) {
        upArrow.update((int) timeDiff);
        downArrow.update((int) timeDiff);
        if (!upArrow.playing) {
            upArrow.setAnimation(113, true, true);
        }
        if (!downArrow.playing) {
            downArrow.setAnimation(111, true, true);
        }
        int top2bottom = 10 * lineCount;
        if (scrollOffset >> 0 < 0) {
            scrollOffset = 0;
            upArrow.setAnimation(113, true, true);
        }
        if (scrollOffset + 120 > top2bottom && screenState != 18) {
            scrollOffset = Math.max(top2bottom - 120, 0);
            downArrow.setAnimation(111, true, true);
        } else if (screenState == 18) {
            scrollOffset = 0;
        }
    }

    private void updateTransition(long timeDiff) {
        screenTimer += (int) timeDiff;
        repaint();
        serviceRepaints();
        if (screenState == 11 && screenTimer > 200) {
            if (pendingScreen == 1) {
                sprites.releaseSprite(18);
            }
            changeScene(pendingScreen, pendingArg);
            transitioning = false;
            overlayVisible = false;
            screenState = -1;
        }
    }

    private void handleInput() {
        switch (screenState) {
            case 1:
                handleMainMenuKeys(keysHeld, keysPending);
                return;
            case 3:
                handleOptionsKeys(keysHeld, keysPending);
                return;
            case 4:
                handleArenaKeys(keysHeld, keysPending);
                return;
            case 5:
            case 15:
            case 16:
            case 17:
            case 18:
                handleResultsKeys(keysHeld, keysPending);
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                handleConfirmKeys(keysHeld, keysPending);
                return;
            case 12:
                if (moreGamesMode == 3) {
                    handleConfirmKeys(keysHeld, keysPending);
                    return;
                }
                if (moreGamesMode == 2) {
                    handleResultsKeys(keysHeld, keysPending);
                    return;
                }
                break;
            case 13:
                handleLanguageKeys(keysHeld, keysPending);
                return;
            case 19:
                handleConfirmKeys(keysHeld, keysPending);
                return;
            case 20:
                handleExitKeys(keysHeld, keysPending);
                break;
            default:
                break;
        }
    }

    private void handleMainMenuKeys(int keysHeld, int keysPending) {
        if ((keysHeld & 0x1020) > 0 || keysPending == 4) {
            clearKeys(4128);
            clearPendingKeys();
            // Handle menu selection.
            handleMainMenuSelection();
        } else if (keysPending == 8) {
            clearPendingKeys();
            if (playMode == 2 && overlayVisible) {
                changeState(20);
                return;
            }
            // Close the menu and return to the game.
            transitioning = false;
            overlayVisible = false;
            screenState = 0;
            setSoftKeys(savedLeftKey, savedRightKey);
            currentScene.refresh();
        } else if ((keysHeld & 0x2004) > 0) {
            clearKeys(8196);
            // Move up the menu.
            menuIndex--;
            if (!isMoreGamesAvailable() && menuIndex == 6) {
                menuIndex--;
            }
            if (!isNonCareerMode() && menuIndex == 2) {
                menuIndex--;
            }
            if (menuIndex < 0) {
                menuIndex = mainMenuLast;
            }
        } else if ((keysHeld & 0x4100) > 0) {
            clearKeys(16640);
            // Move down the menu.
            menuIndex++;
            if (!isNonCareerMode() && menuIndex == 2) {
                menuIndex++;
            }
            if (!isMoreGamesAvailable() && menuIndex == 6) {
                menuIndex++;
            }
            if (menuIndex > mainMenuLast) {
                menuIndex = 0;
            }
        }
    }

    private void handleOptionsKeys(int keysHeld, int keysPending) {
        if ((keysHeld & 0x19070) > 0 || keysPending == 4) {
            clearKeys(102512);
            clearPendingKeys();
            handleOptionsSelection();
        } else if (keysPending == 8) {
            clearPendingKeys();
            // return to main menu.
            changeState(1);
        } else if ((keysHeld & 0x2004) > 0) {
            clearKeys(8196);
            // Move up the menu.
            optionsIndex--;
            if (optionsIndex < 0) {
                optionsIndex = optionLast;
            }
        } else if ((keysHeld & 0x4100) > 0) {
            clearKeys(16640);
            // Move down the menu.
            optionsIndex++;
            if (optionsIndex > optionLast) {
                optionsIndex = 0;
            }
        }
    }

    private void handleArenaKeys(int keysHeld, int keysPending) {
        if ((keysHeld & 0x1020) > 0 || keysPending == 4) {
            clearKeys(4128);
            clearPendingKeys();
            handleArenaSelection();
        } else if (keysPending == 8) {
            clearPendingKeys();
            // return to main menu.
            changeState(1);
        } else if ((keysHeld & 0x2004) > 0) {
            clearKeys(8196);
            // Move up the menu.
            resultIndex--;
            if (resultIndex < 0) {
                resultIndex = resultLast;
            }
        } else if ((keysHeld & 0x4100) > 0) {
            clearKeys(16640);
            // Move down the menu.
            resultIndex++;
            if (resultIndex > resultLast) {
                resultIndex = 0;
            }
        }
    }

    private void handleResultsKeys(int keysHeld, int keysPending) {
        if (keysPending == 8) {
            clearPendingKeys();
            if (screenState != 5 && screenState != 12) {
                changeState(4);
            } else {
                changeState(1);
            }
        }
        handleScrollKeys(keysHeld);
    }

    private void handleScrollKeys(int keysHeld) {
        if ((keysHeld & 0x2004) != 0) {
            // Scroll up.
            scrollOffset -= 110;
            upArrow.setAnimation(112, true, false);
            clearKeys(8196);
        } else if ((keysHeld & 0x4100) != 0) {
            // Scroll down.
            scrollOffset += 110;
            downArrow.setAnimation(110, true, false);
            clearKeys(16640);
        }
    }

    private void handleConfirmKeys(int keysHeld, int keysPending) {
        if ((keysHeld & 0x1020) > 0 || keysPending == 16) {
            clearKeys(4128);
            clearPendingKeys();
            switch (screenState) {
                case 6:
                    saveCareer();
                    stop2();
                    return;
                case 7:
                    changeState(2);
                    return;
                case 8:
                case 9:
                case 10:
                    confirmPending();
                    return;
                case 12:
                    // Open the web page and stop the game.
                    try {
                        ((MIDlet) Platform.instance).platformRequest(url);
                    } catch (Exception e) {
                    }
                    stop2();
                    return;
                case 19:
                    changeState(20);
                    break;
                default:
                    break;
            }
        } else if (keysPending == 32 || keysPending == 8) {
            clearPendingKeys();
            clearHeldKeys();
            if (screenState == 19) {
                changeState(4);
                return;
            }
            changeState(1);
        }
    }

    private void handleLanguageKeys(int keysHeld, int keysPending) {
        if ((keysHeld & 0x1020) > 0 || keysPending == 4) {
            clearKeys(4128);
            clearPendingKeys();
            selectLanguage(arenaMenuIndex);
            resetToTitle();
            saveSettings();
            if (returnScreen < 0) {
                if (currentScene instanceof PuzzleScreen) {
                    currentScene.setState(1);
                }
                transitioning = false;
                screenState = 0;
                currentScene.refresh();
            } else {
                changeState(returnScreen);
            }
            // Rebuild the more games text in the new language.
            String wapUri = Platform.instance.getProperty("MoreGames_WAP_URI", 2);
            if (wapUri != null && wapUri.length() != 0) {
                wapUri = wapUri.trim();
                url = wapUri;
                creditsText = getString(153);
                String marker;
                if (languageIndex == 3) {
                    marker = "www.vendor-fr.example";
                } else {
                    marker = "www.vendor.example";
                }
                int wapUriIndex = creditsText.indexOf(marker);
                StringBuffer newText;
                if (wapUriIndex >= 0) {
                    newText = new StringBuffer(creditsText.substring(0, wapUriIndex));
                    newText.append(url);
                    newText.append(creditsText.substring(wapUriIndex + marker.length(), creditsText.length()));
                } else {
                    newText = new StringBuffer(creditsText);
                }
                for (int cntr = wrapWidth; cntr < newText.length(); cntr += wrapWidth) {
                    newText.insert(cntr, "|");
                }
                creditsText = new String(newText.toString());
                creditsText = creditsText.trim();
                return;
            }
            creditsText = getString(153);
            StringBuffer newText = new StringBuffer(creditsText);
            for (int cntr = wrapWidth; cntr < newText.length(); cntr += wrapWidth) {
                newText.insert(cntr, "|");
            }
            creditsText = new String(newText.toString());
            creditsText = creditsText.trim();
        } else if (keysPending == 8) {
            clearPendingKeys();
            // return to options.
            changeState(3);
            currentScene.refresh();
        } else if ((keysHeld & 0x2004) > 0) {
            clearKeys(8196);
            // Move up the menu.
            if (--arenaMenuIndex < 0) {
                arenaMenuIndex = arenaMax;
            }
        } else if ((keysHeld & 0x4100) > 0) {
            clearKeys(16640);
            // Move down the menu.
            if (++arenaMenuIndex > arenaMax) {
                arenaMenuIndex = 0;
            }
        }
    }

    private void handleExitKeys(int keysHeld, int keysPending) {
        if (keysPending != 64 && keysPending != 8) {
            if (keysPending == 2 || (keysHeld & 0x1020) > 0) {
                clearKeys(4128);
                clearPendingKeys();
                playMode = 2;
                saveSettings();
                overlayVisible = false;
                arena = 4;
                pendingScreen = 1;
                pendingArg = 22;
                transitionDelay = 120;
                // Stop any sound currently playing.
                stopSoundQuietly();
                changeState(11);
            }
        } else {
            clearPendingKeys();
            changeState(1);
        }
        handleScrollKeys(keysHeld);
    }

    private void confirmPending() {
        if (pendingArg != 13 && pendingArg != 16) {
            playMode = 0;
        } else {
            playMode = 1;
        }
        saveSettings();
        saveCareer();
        pendingScreen = 0;
        // Handle sub scene.
        if (currentScene instanceof PuzzleScreen) {
            currentScene.setState(pendingArg);
            transitioning = false;
            overlayVisible = false;
            return;
        }
        transitionDelay = 120;
        changeState(11);
    }

    private void handleMainMenuSelection() {
        switch (menuIndex) {
            case 0:
                if (playMode == 2 && overlayVisible) {
                    changeState(20);
                    return;
                }
                // Close the menu and return to the game.
                transitioning = false;
                overlayVisible = false;
                screenState = 0;
                setSoftKeys(savedLeftKey, savedRightKey);
                currentScene.refresh();
                return;
            case 1:
                pendingScreen = 0;
                pendingArg = 7;
                pendingTextId = 7;
                if (playMode == 0) {
                    changeState(8);
                    return;
                }
                if (playMode == 1) {
                    changeState(9);
                    return;
                }
                if (playMode == 2) {
                    changeState(10);
                    return;
                }
                break;
            case 2:
                // Set prompt.
                pendingTextId = 8;
                if (isHomeFight) {
                    pendingArg = 13;
                } else {
                    pendingArg = 16;
                }
                pendingScreen = 0;
                if (playMode == 2) {
                    changeState(10);
                    return;
                }
                if (playMode == 0) {
                    changeState(8);
                    return;
                }
                changeState(9);
                return;
            case 3:
                changeState(3);
                return;
            case 4:
                changeState(4);
                return;
            case 5:
                changeState(5);
                return;
            case 6:
                changeState(12);
                return;
            case 7:
                changeState(6);
                break;
            default:
                break;
        }
    }

    public final void handleOptionsSelection() {
        switch (optionsIndex) {
            case 0:
                if (musicOn) {
                    musicOn = false;
                    stopSoundQuietly();
                } else {
                    musicOn = true;
                    playSound(2, 0);
                }
                saveSettings();
                return;
            case 1:
                arenaMenuIndex = languageIndex;
                returnScreen = 3;
                changeState(13);
                break;
            default:
                break;
        }
    }

    public final void handleArenaSelection() {
        switch (resultIndex) {
            case 0:
                changeState(15);
                return;
            case 1:
                changeState(16);
                return;
            case 2:
                changeState(17);
                return;
            case 3:
                changeState(18);
                return;
            case 4:
                changeState(19);
                break;
            default:
                break;
        }
    }

    public final void changeState(int screenId) {
        // Handle screen specific logic.
        switch (screenId) {
            case -1:
            case 0:
                transitioning = false;
                overlayVisible = false;
                break;
            case 1:
                enterMainMenu();
                break;
            case 2:
                startRandomFight();
                break;
            case 3:
                enterSettingsScreen();
                break;
            case 4:
                enterHelpScreen();
                break;
            case 5:
                enterTextScreen(6);
                break;
            case 6:
                enterAbout();
                break;
            case 7:
            case 8:
                enterModeMenu();
                break;
            case 9:
                enterOptionsMenu();
                break;
            case 10:
                enterResultsScreen();
                break;
            case 11:
                enterSplash();
                break;
            case 12:
                enterWebPage();
                break;
            case 13:
                enterExitScreen();
                break;
            case 15:
                enterTextScreen(154);
                break;
            case 16:
                enterTextScreen(155);
                break;
            case 17:
                enterTextScreen(156);
                break;
            case 18:
                enterTextScreen(157);
                break;
            case 19:
                enterInfoScreen();
                break;
            case 20:
                enterMoreGames();
                break;
            default:
                break;
        }
        if (screenId != 20 && screenState != 20) {
            currentScene.refresh();
        }
        // Set screen state.
        screenState = screenId;
    }

    private void enterMainMenu() {
        setSoftKeys(8, 4);
    }

    private void enterModeMenu() {
        wrapStringById(playMode == 0 ? 35 : 34, mainFont, 132);
        setSoftKeys(32, 16);
    }

    private void enterOptionsMenu() {
        wrapStringById(34, mainFont, 132);
        setSoftKeys(32, 16);
    }

    private void enterResultsScreen() {
        wrapStringById(159, mainFont, 132);
        setSoftKeys(32, 16);
    }

    private void startRandomFight() {
        playMode = 0;
        saveSettings();
        Random random = new Random();
        // Pick two different boxers and an arena.
        int jab = ((random.nextInt() >> 1) + 1073741823) % ResourceBundle.getBoxerCount();
        int hook;
        while ((hook = ((random.nextInt() >> 1) + 1073741823) % ResourceBundle.getBoxerCount()) == jab
                || random.nextInt() > 536870911) {
        }
        int cover = ((random.nextInt() >> 1) + 1073741823) % 5;
        if (!(currentScene instanceof PuzzleScreen)) {
            changeScene(0, -1);
        }
        ((PuzzleScreen) currentScene).setupFight(jab, hook, cover);
        transitioning = false;
        overlayVisible = false;
        currentScene.setState(10);
    }

    private void enterSettingsScreen() {
        setSoftKeys(8, 4);
    }

    private void enterHelpScreen() {
        setSoftKeys(8, 4);
    }

    private void enterTextScreen(int textId) {
        // Reset scroll offset.
        scrollOffset = 0;
        wrapStringById(textId, mainFont, getWidth() - 48);
        setSoftKeys(8, -1);
    }

    private void enterInfoScreen() {
        pendingTextId = 164;
        wrapStringById(158, mainFont, 132);
        setSoftKeys(32, 16);
    }

    private void enterMoreGames() {
        overlayVisible = true;
        playMode = 2;
        saveSettings();
        transitioning = true;
        sprites.loadSprite(resources, 134);
        wrapStringById(108, mainFont, getWidth() - 50);
        setSoftKeys(64, 2);
    }

    private void enterAbout() {
        pendingTextId = 12;
        wrapStringById(33, mainFont, 132);
        setSoftKeys(32, 16);
    }

    private void enterSplash() {
        sprites.loadSprite(resources, 134);
        setSoftKeys(-1, -1);
        // Reset timer.
        screenTimer = 0;
        clearNeeded = true;
    }

    private void enterWebPage() {
        switch (moreGamesMode) {
            case 2:
                // Reset scroll offset.
                scrollOffset = 0;
                wrapText(creditsText, getWidth() - 48);
                setSoftKeys(8, -1);
                return;
            case 3:
                pendingTextId = 12;
                wrapStringById(37, mainFont, 132);
                setSoftKeys(32, 16);
                break;
            default:
                break;
        }
    }

    private void enterExitScreen() {
        sprites.loadSprite(resources, 134);
        setSoftKeys(-1, 4);
    }

    public final void startFill() {
        meterFilling = true;
    }

    public final void stopFill() {
        meterFilling = false;
    }

    public final void resetFill() {
        meterFilling = false;
        meterValue = meterMax;
    }

    public final boolean isMeterEmpty() {
        if (meterValue == 0) {
            return true;
        }
        return false;
    }

    public final boolean isMeterFilling() {
        if (meterFilling && meterValue > 0) {
            return true;
        }
        return false;
    }

    public final boolean isMeterFull() {
        if (meterValue >= meterMax) {
            return true;
        }
        return false;
    }

    public final boolean isMeterDraining() {
        if (!meterFilling && meterValue <= meterMax) {
            return true;
        }
        return false;
    }

    public final void updateMeter(long timeDiff) {
        if (meterFilling) {
            meterValue -= fixedMul(meterRate, (int) timeDiff << 16);
            if (meterValue < 0) {
                meterValue = 0;
            }
        } else {
            meterValue += fixedMul(meterRate, (int) timeDiff << 16);
            if (meterValue > meterMax) {
                meterValue = meterMax;
            }
        }
    }

    public final void drawMeter(Graphics g) {
        // Draw top/bottom bars, rounding the fixed point height.
        int meter = meterValue + 32768 >> 16;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), meter);
        g.fillRect(0, getHeight() - meter, getWidth(), meter);
    }

    public final void playerUpdate(Player player, String evtType, Object eventData) {
        if (evtType.equals(PlayerListener.STOPPED) || evtType.equals(PlayerListener.END_OF_MEDIA) && !transitioning) {
            stopSound();
        }
    }

    public final void reloadSprites() {
        sprites.clear();
        sprites.loadSprite(resources, 134);
        sprites.loadSprite(resources, 132);
        sprites.loadSprite(resources, 133);
        sprites.loadSprite(resources, 131);
        sprites.loadSprite(resources, 113);
        sprites.loadSprite(resources, 112);
        sprites.loadSprite(resources, 111);
        sprites.loadSprite(resources, 110);
    }
}
