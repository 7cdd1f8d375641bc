/*
 * Runs the game's full-screen canvas. A frame loop on its own thread advances a slide transition
 * and the ScreenManager, repaints, and then replays key events that the input callbacks queued.
 * While menuMode is set, keys and drawing go to the built-in menu screens chosen by screenState:
 * main menu, two-row selection screen, options, scrolling text dialogs and confirmations.
 * Otherwise they go to the ScreenManager. Text comes from a packed string table loaded per locale
 * and is word-wrapped into a fixed char grid for a bitmap font. Settings and match counters
 * persist in a one-record RMS store that the constructor reads and that is written on exit or when
 * leaving a screen after an options change.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;
import com.cyreria.core.AppContext;
import com.cyreria.core.BaseMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends Canvas
    implements Runnable, CommandListener
{
    /**
     * Static so that the static exitGame can reach the MIDlet; it is set from the constructor
     * argument.
     */
    private static BoxingMIDlet midlet;
    /**
     * The single ScreenManager, created in the constructor after the strings are loaded. It gets
     * every frame update, draw and key while menuMode is false.
     */
    private static ScreenManager screenManager;
    public static int savedOption;
    public static int savedLevel;
    public static boolean introPending;
    /**
     * Index of the first row's entry in ResourceTable.labels and values. Left and right keys keep
     * it in 0..9 and different from selectedIndexB.
     */
    public int selectedIndexA;
    public int selectedIndexB;
    public static int matchesPlayed;
    public static int matchesWon;
    public static ResourceTable moreGamesSettings;
    public static Prompts promptTexts;
    public static BitmapFont bitmapFont;
    private boolean running;
    /**
     * Gates the normal paint path. It is set by run and resume and cleared by requestQuit and
     * exitGame.
     */
    public static boolean canRender;
    public static boolean dirty;
    public static boolean softKeysDirty;
    /**
     * -1 means normal operation. Any other value makes paint draw only a progress bar, 8 pixels
     * wide per step, and makes keyReleased drop key releases.
     */
    public static byte holdProgress;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Soft key selectors set by setSoftKeys. keyCodeToChar turns them into label string ids, and
     * dispatchKey passes them to the key handlers as the command value.
     */
    private static short leftSoftKeyCode;
    private static short rightSoftKeyCode;
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * Command value for the key being dispatched. It is set for soft keys and reset to 0 after
     * each dispatch.
     */
    public static short pendingKey;
    private static final int mainMenuIds[];
    private static final int mainMenuLast;
    private static final int optionsMenuIds[];
    private static final int localeIds[];
    private static final int localeIndices[];
    public static final int localeCount;
    /**
     * Position in localeIds, or -1 while no language has been chosen. The constructor leaves it in
     * 0..4, which drawMenu relies on when it shows the language option.
     */
    public static int localeIndex;
    private static final int optionsLast;
    private static final int moreMenuIds[];
    private static final int moreLast;
    private boolean menuMode;
    private int mainCursor;
    private int optionsCursor;
    private int moreCursor;
    private int messageId;
    /**
     * Menu screen shown while menuMode is set: 1 main, 2 selection, 3 options, 4 more menu, 5 and
     * 12 to 14 scrolling dialogs, 6 and 7 confirmations, 11 the more-games text.
     */
    private int screenState;
    /**
     * First wrapped line shown in a dialog. Up and down move it by 2, and it is clamped at 0 and
     * at lineCount - 12.
     */
    private int scrollOffset;
    public static boolean quitRequested;
    private static final int soundIds[];
    private AudioClip sounds[];
    /**
     * Index into sounds of the clip last started, or -1 if none, so that playSound can stop it
     * first.
     */
    private static byte currentSound;
    public static int selectedRow;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Two ints per string id, offset into stringChars and then length, as filled by loadStrings.
     */
    private static int stringOffsets[];
    private static char stringChars[];
    private int lineCount;
    /**
     * A 70 by 32 char grid allocated in loadFontMetrics. wrapLine ends each row with a 0 after the
     * text, so at most 31 characters are kept per row.
     */
    private char wrappedLines[][];
    /**
     * 0 until the application properties are read, 1 when the main menu hides its more-games
     * entry, 2 when the entry is shown and may use a configured address.
     */
    private int moreGamesState = 0;
    private String moreGamesUri = "";
    public static String moreGamesUriCache;
    public String moreGamesText;
    public static boolean useDefaultMoreGamesText;
    public static int lastKey;
    public static int cellHeight;
    public static int cellWidth;
    /**
     * The slide fields are 16.16 fixed point. slidePos runs from 0 to slideLimit, and slideIn
     * selects whether updateSlide moves it down or up.
     */
    private int slideLimit;
    private int slidePos;
    private int slideSpeed;
    private boolean slideIn;
    private static Random random;
    public static long lastFrameTime;
    /**
     * Filled by keyPressed and keyReleased on the event thread and drained by run. Every access is
     * made under a lock on the array itself.
     */
    public int keyQueue[] = new int[64];
    public int keyQueueSize = 0;
    /**
     * Frame-local copy of the queued keys, so that dispatching runs outside the keyQueue lock.
     */
    public int pendingKeys[] = new int[64];
    public int pendingCount = 0;
    /**
     * Set by any options change and cleared once the back command has saved the config.
     */
    private static boolean needSaveOnExit;
    public String moreGamesFlag = " ";

    /**
     * Multiplies two 16.16 fixed-point values using a 64-bit intermediate so the product does not
     * overflow before the shift. For example, 16384 (0.25) times 30 << 16 gives 7.5 << 16, which
     * is 491520.
     */
    private static final int fixedMul(int p1, int p2)
    {
        return (int)((long)p1 * (long)p2 >> 16);
    }

    /**
     * Clearing the sign bit makes the value non-negative before the modulo, so the result stays in
     * min..max. For example, min 2 and max 5 gives a span of 4 and results 2 to 5. It needs max >=
     * min, and random must have been created by the constructor or run first.
     */
    public static final int randomInRange(int min, int max)
    {
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    /**
     * Order matters here. loadConfig may restore localeIndex before detectLocaleIndex reads it.
     * The resource table must exist before the fonts and strings are loaded from it. The strings
     * must be loaded before the ScreenManager starts, because drawing looks them up.
     */
    public MainCanvas(BoxingMIDlet midlet)
    {
        setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        System.gc();
        running = false;
        this.midlet = midlet;
        // getWidth and getHeight are overridden below, so these are always 128 and 160 rather than
        // the real display size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        introPending = true;
        menuMode = false;
        mainCursor = 0;
        optionsCursor = 0;
        moreCursor = 0;
        screenState = 0;
        loadConfig();
        moreGamesSettings = new ResourceTable("/");
        promptTexts = new Prompts();
        promptTexts.setTitle(moreGamesSettings.getString(1045));
        promptTexts.setMessage(moreGamesSettings.getString(1046));
        bitmapFont = BitmapFont.load(moreGamesSettings, 1052, 1);
        BitmapFont secondaryFont = BitmapFont.load(moreGamesSettings, 1053, 1);
        bitmapFont.fallback = secondaryFont;
        int locale;
        // With no stored or detected language, the second entry of localeIds is used, and
        // localeIndex is set to match it.
        if ((locale = detectLocaleIndex()) == -1)
        {
            loadStrings(moreGamesSettings.getString(localeIds[1]));
            localeIndex = 1;
        }
        else
            loadStrings(moreGamesSettings.getString(locale));
        midlet.createCommands();
        screenManager = new ScreenManager(this, promptTexts);
        screenManager.start();
        if (soundEnabled)
            loadSounds();
        else
            sounds = null;
        loadMoreGamesConfig();
        quitRequested = false;
        // Addition binds tighter than the shift, so this is 160 << 16, the full height in 16.16.
        // At a speed of 0.25 px per ms, a full slide takes 640 ms.
        slideLimit = getHeight() + 0 << 16;
        slidePos = 0;
        slideSpeed = 16384;
        slideIn = true;
    }

    public final boolean isQuitRequested()
    {
        return quitRequested;
    }

    /**
     * Makes the run loop stop at its next check, stops painting the normal screens and stops any
     * vibration.
     */
    public final void requestQuit()
    {
        quitRequested = true;
        canRender = false;
        Vibration.stop();
    }

    /**
     * After an interruption during play this returns to the main menu through startGameplay,
     * provided the ScreenManager reports ready. Clearing quitRequested lets the run loop continue.
     */
    public final void resume()
    {
        System.currentTimeMillis();
        if (!menuMode && screenManager.isReady())
            startGameplay();
        quitRequested = false;
        canRender = true;
        ScreenManager.flush();
    }

    /**
     * The config is saved before the MIDlet exits, so that settings and counters survive.
     */
    public static final void exitGame()
    {
        canRender = false;
        saveConfig();
        ((BaseMidlet) midlet).exit();
    }

    static 
    {
        holdProgress = -1;
        leftSoftKeyCode = 0;
        rightSoftKeyCode = 0;
        pendingKey = 0;
        // String ids of the seven main-menu entries. Entry 5 is the more-games item that
        // drawMainMenu can hide.
        mainMenuIds = (new int[] {
            13, 8, 9, 10, 11, 87, 12
        });
        mainMenuLast = mainMenuIds.length - 1;
        optionsMenuIds = (new int[] {
            14, 15, 5
        });
        localeIds = (new int[] {
            1047, 1048, 1049, 1050, 1051
        });
        // String ids of the language names. Position i holds i, so drawMenu shows the name of the
        // current localeIndex.
        localeIndices = (new int[] {
            0, 1, 2, 3, 4
        });
        localeCount = localeIds.length;
        localeIndex = -1;
        optionsLast = optionsMenuIds.length - 1;
        moreMenuIds = (new int[] {
            92, 93, 94
        });
        moreLast = moreMenuIds.length - 1;
        // Resource ids of the two sound files. Their positions are the indexes accepted by
        // playSound.
        soundIds = (new int[] {
            1037, 1033
        });
        currentSound = -1;
        moreGamesUriCache = "";
        useDefaultMoreGamesText = true;
        lastKey = 0;
        lastFrameTime = 0L;
        needSaveOnExit = false;
    }

    public final void clearLastKey()
    {
        lastKey = 0;
    }

    /**
     * Turns a Command into a queued soft-key press. Setting pendingKey here is overwritten when
     * dispatchKey later handles -6 or -7.
     */
    public final void handleCommand(Command c)
    {
        if (c == leftCommand)
        {
            pendingKey = leftSoftKeyCode;
            keyPressed(-6);
        }
        if (c == rightCommand)
        {
            pendingKey = rightSoftKeyCode;
            keyPressed(-7);
        }
    }

    /**
     * Sets both soft key selectors and asks paint to redraw the soft-key strip. A selector of -1
     * has no label, so that side stays blank.
     */
    public final void setSoftKeys(short leftKey, short rightKey)
    {
        leftSoftKeyCode = leftKey;
        rightSoftKeyCode = rightKey;
        softKeysDirty = true;
    }

    public final void commandAction(Command command, Displayable screen)
    {
    }

    /**
     * Maps a soft key selector to the string id of its label, or -1 if there is none. For example,
     * selector 3 gives string 50, and 7 gives 54. Selector 8 and any value outside 1..11 get no
     * label.
     */
    private static final int keyCodeToChar(int keyCode)
    {
        if (keyCode == 1)
            return 48;
        if (keyCode == 2)
            return 49;
        if (keyCode == 3)
            return 50;
        if (keyCode == 4)
            return 51;
        if (keyCode == 5)
            return 52;
        if (keyCode == 6)
            return 53;
        if (keyCode == 7)
            return 54;
        if (keyCode == 9)
            return 56;
        if (keyCode == 10)
            return 57;
        return keyCode == 11 ? 58 : -1;
    }

    /**
     * Returns a resource id from localeIds, not an index, or -1 if no language matched. A valid
     * stored localeIndex wins. Otherwise the Force-Locale application property is tried first and
     * then the device locale. Either is matched by its two-letter prefix, so "fr-fr" gives index
     * 3.
     */
    private int detectLocaleIndex()
    {
        String localeKey = null;
        String locale = null;
        int ind = -1;
        if (localeIndex >= 0 && localeIndex < localeCount)
            ind = localeIds[localeIndex];
        else
        {
            try
            {
                localeKey = "Force-Locale";
                // If the property is absent, toLowerCase on null throws. The catch then leaves
                // locale null, so the device locale is tried instead.
                locale = AppContext.instance.readProperty(localeKey, 2).toLowerCase();
            }
            catch (Exception e)
            {
                System.out.println("3");
            }
            if (locale == null || locale.length() == 0)
            {
                locale = System.getProperty("microedition.locale");
                if (locale != null)
                    locale = locale.toLowerCase();
            }
            if (locale != null && locale.length() != 0)
            {
                if (locale.startsWith("de"))
                {
                    localeIndex = 0;
                    ind = localeIds[0];
                } else
                if (locale.startsWith("en"))
                {
                    localeIndex = 1;
                    ind = localeIds[1];
                } else
                if (locale.startsWith("es"))
                {
                    localeIndex = 2;
                    ind = localeIds[2];
                } else
                if (locale.startsWith("fr"))
                {
                    localeIndex = 3;
                    ind = localeIds[3];
                } else
                if (locale.startsWith("it"))
                {
                    localeIndex = 4;
                    ind = localeIds[4];
                }
            }
        }
        return ind;
    }

    /**
     * In the normal path the game layer is drawn first and menus on top of it. The soft keys are
     * repainted only when marked dirty, because drawSoftKeys changes the clip.
     */
    public final void paint(Graphics g)
    {
        if (canRender && holdProgress == -1)
        {
            screenManager.draw(g);
            if (menuMode)
                drawCurrentScreen(g);
            if (dirty)
                dirty = false;
            if (softKeysDirty)
                drawSoftKeys(g);
        } else
        if (holdProgress != -1)
        {
            // holdProgress counts steps of 8 pixels, so 7 steps fill the 56-pixel bar that is
            // centered horizontally just above the soft-key strip.
            int barWidth = 8 * holdProgress;
            int barHeight = bitmapFont.height + 2;
            int barX = (screenWidth - 56) / 2;
            int barY = (screenHeight - barHeight) - 5;
            g.setColor(0xff000000);
            g.fillRect(0, screenHeight - 16, screenWidth, 16);
            g.fillRect(barX - 1, barY - 1, 58, barHeight + 2);
            g.setColor(0xffff0000);
            g.drawRect(barX - 2, barY - 2, 59, barHeight + 2 + 1);
            g.fillRect(barX, barY, barWidth, barHeight);
            int textY = barY + barHeight / 2 + 3;
            drawStringId(g, 28, bitmapFont, screenWidth / 2, textY, 33);
        }
    }

    /**
     * Draws into the bottom 16-pixel strip only, by clipping to it. Each label sits in a 40-pixel
     * box centered 20 pixels in from its screen edge.
     */
    public static final void drawSoftKeys(Graphics g)
    {
        int softkeyHeight = 16;
        int y = screenHeight - softkeyHeight;
        g.setClip(0, y, screenWidth, softkeyHeight);
        g.setColor(0xff000000);
        g.fillRect(0, y, screenWidth, softkeyHeight);
        if (keyCodeToChar(leftSoftKeyCode) != -1)
        {
            g.setColor(0x784707);
            g.fillRect(0, y + 4, 40, 9);
            g.setColor(0xf08e0e);
            g.drawRect(0, y + 4, 40, 9);
            bitmapFont.drawString(g, getString(keyCodeToChar(leftSoftKeyCode)), 20, y + 11, 33);
        }
        if (keyCodeToChar(rightSoftKeyCode) != -1)
        {
            g.setColor(0x784707);
            g.fillRect(screenWidth - 41, y + 4, 40, 9);
            g.setColor(0xf08e0e);
            g.drawRect(screenWidth - 41, y + 4, 40, 9);
            bitmapFont.drawString(g, getString(keyCodeToChar(rightSoftKeyCode)), screenWidth - 20, y + 11, 33);
        }
        softKeysDirty = false;
    }

    /**
     * Sizes a centered window from its content. A list of n items needs 19 + 8(n - 1) + 5 pixels,
     * so 7 items make 72 and the top lands at 80 - 36 = 44. A null list shows the wrapped text
     * lines instead, at 7 pixels per line.
     */
    public final void drawMenu(Graphics g, int widthPixels, int titleId, int menuItems[], int cursor)
    {
        int headerHeight = 9;
        int selectedBarHeight = 8;
        int screenCenterX = getWidth() >> 1;
        int screenCenterY = getHeight() >> 1;
        int menuHeightPixels;
        if (menuItems != null)
            menuHeightPixels = 19 + (8 * (menuItems.length - 1) + 5);
        else
            menuHeightPixels = 19 + (7 * (lineCount - 1) + bitmapFont.height);
        int menuTopY = screenCenterY - (menuHeightPixels >> 1);
        int menuLeftX = screenCenterX - (widthPixels >> 1);
        drawWindow(g, menuLeftX, menuTopY, widthPixels, menuHeightPixels, titleId);
        if (menuItems != null)
        {
            int menuItemStartY = menuTopY + headerHeight + 5;
            g.setColor(0xaa1000);
            // The highlight bar is placed from cursor times the 8-pixel row pitch. The cursor must
            // therefore be the row as drawn, not the index in the full menu.
            g.fillRect(menuLeftX + 1, menuItemStartY + cursor * selectedBarHeight - 1, widthPixels - 1, bitmapFont.height + 2);
            // The sound, vibration and language entries get their current value appended after a
            // colon. All other entries are drawn straight from the string table.
            for (int i = 0; i < menuItems.length; i++)
                if (menuItems[i] == 14)
                {
                    String sOpt = new StringBuffer().append(getString(14)).append(":").append(getString(soundEnabled ? 16 : 17)).toString();
                    bitmapFont.drawString(g, sOpt, screenCenterX, menuItemStartY + i * selectedBarHeight, 17);
                } else
                if (menuItems[i] == 15)
                {
                    String sOpt = new StringBuffer().append(getString(15)).append(":").append(getString(vibrationEnabled ? 16 : 17)).toString();
                    bitmapFont.drawString(g, sOpt, screenCenterX, menuItemStartY + i * selectedBarHeight, 17);
                } else
                if (menuItems[i] == 5)
                {
                    String sOpt = new StringBuffer().append(getString(5)).append(":").append(getString(localeIndices[localeIndex])).toString();
                    bitmapFont.drawString(g, sOpt, screenCenterX, menuItemStartY + i * selectedBarHeight, 17);
                } else
                {
                    drawStringId(g, menuItems[i], bitmapFont, screenCenterX, menuItemStartY + i * selectedBarHeight, 17);
                }
        } else
        {
            int textStartY = menuTopY + headerHeight + 5;
            drawWrappedText(g, bitmapFont, 7, screenCenterX, textStartY, 17);
        }
    }

    /**
     * Draws a black body, an orange outline and a red title strip 9 pixels high. A negative iconId
     * leaves the strip without text.
     */
    private void drawWindow(Graphics g, int startx, int starty, int width, int height, int iconId)
    {
        int cornerH = 9;
        int borderSize = 1;
        g.setColor(0);
        g.fillRect(startx + borderSize, starty + borderSize, width - borderSize, height - borderSize);
        g.setColor(0xf08e0e);
        g.drawRect(startx, starty, width, height);
        g.setColor(0xff1400);
        g.fillRect(startx + borderSize, starty + borderSize, width - borderSize, cornerH);
        if (iconId >= 0)
        {
            int centerX = startx + (width >> 1);
            int textY = starty + 4 + borderSize;
            drawStringId(g, iconId, bitmapFont, centerX, textY, 3);
        }
    }

    /**
     * When the more-games entry is hidden, the item list omits index 5, and a cursor beyond it
     * moves up one row. For example, mainCursor 6 is highlighted on row 5.
     */
    private void drawMainMenu(Graphics g)
    {
        if (ScreenManager.mode == 10)
            g.fillRect(0, 0, getWidth(), getHeight() - 12);
        int cursor = mainCursor;
        int itemCount = mainMenuIds.length;
        if (moreGamesState == 1)
            itemCount--;
        int items[] = new int[itemCount];
        int j = 0;
        for (int i = 0; i != mainMenuIds.length; i++)
        {
            // the more-games entry is left out when it is switched off
            if (i == 5 && moreGamesState == 1)
            {
                if (mainCursor > 5)
                    cursor--;
                continue;
            }
            items[j] = mainMenuIds[i];
            j++;
        }
        drawMenu(g, 104, 71, items, cursor);
    }

    /**
     * Dispatches on screenState. The clip is reset first because drawSoftKeys may have narrowed it
     * to the bottom strip.
     */
    private void drawCurrentScreen(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        switch (screenState)
        {
        case 1:
            drawMainMenu(g);
            return;

        case 2:
            drawInfoScreen(g);
            return;

        case 3:
            drawMenu(g, 104, 9, optionsMenuIds, optionsCursor);
            return;

        case 4:
            drawMenu(g, 104, 10, moreMenuIds, moreCursor);
            return;

        case 5:
        case 12:
        case 13:
        case 14:
            drawDialog(g);
            return;

        case 6:
        case 7:
        case 8:
        case 11:
            int width = screenWidth - 8;
            drawMenu(g, width, messageId, null, 0);
            return;
        }
    }

    /**
     * Fixed logical size. Every layout in this class assumes 128 by 160.
     */
    public final int getWidth()
    {
        return 128;
    }

    public final int getHeight()
    {
        return 160;
    }

    /**
     * Shows two stacked rows of stats, one for selectedIndexA and one for selectedIndexB. The row
     * given by selectedRow gets a notched orange frame, and the window title depends on that row.
     */
    private void drawInfoScreen(Graphics g)
    {
        int centerX = getWidth() >> 1;
        int centerY = getHeight() >> 1;
        int width = 120;
        int height = 88;
        int y = centerY - 44;
        int x = centerX - 60;
        g.setColor(0xff000000);
        g.fillRect(0, 0, getWidth(), getHeight() - 16);
        if (selectedRow == 0)
            drawWindow(g, x, y, width, height, 76);
        else
            drawWindow(g, x, y, width, height, 77);
        g.setColor(0xfff08e0e);
        int w = 114;
        int h = 35;
        int x0 = x + 3;
        int y0 = y + 9 + 3 + (selectedRow == 0 ? 0 : 38);
        int textY = y + 9 + 3 + 3;
        int valueX = x0 + w - 6;
        // frame around the selected row, with notches cut into both ends
        g.drawRect(x0, y0, w, h);
        g.fillRect(x0, y0, 4, h);
        g.fillRect(x0 + w - 3, y0, 4, h);
        g.setColor(0xff000000);
        g.fillRect(x0 + 1, y0 + 17 - 1, 1, 2);
        g.fillRect(x0 + 2, y0 + 17 - 2, 1, 4);
        g.fillRect(x0 - 1 + w, y0 + 17 - 1, 1, 2);
        g.fillRect(x0 - 2 + w, y0 + 17 - 2, 1, 4);
        String rankingA[] = ResourceTable.labels[selectedIndexA];
        bitmapFont.drawString(g, rankingA[0], x0 + 6, textY, 20);
        bitmapFont.drawString(g, rankingA[1], x0 + 6, textY + 7, 20);
        int gap = bitmapFont.height + 1;
        int xc = centerX;
        int infoA[] = ResourceTable.values[selectedIndexA];
        drawStringId(g, 18, bitmapFont, xc, textY, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoA[2]).toString(), valueX, textY, 24);
        drawStringId(g, 19, bitmapFont, xc, textY + gap, 20);
        // Multiplying by 410 and shifting right by 12 scales by about 0.1. For example, a stored
        // value of 500 gives 205000 >> 12 = 50.
        int topSpeed = infoA[1] * 410 >> 12;
        bitmapFont.drawString(g, new StringBuffer().append("").append(topSpeed).toString(), valueX, textY + gap, 24);
        drawStringId(g, 20, bitmapFont, xc, textY + 2 * gap, 20);
        int accel = infoA[0] * 410 >> 12;
        bitmapFont.drawString(g, new StringBuffer().append("").append(accel).toString(), valueX, textY + 2 * gap, 24);
        drawStringId(g, 21, bitmapFont, xc, textY + 3 * gap, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoA[4]).toString(), valueX, textY + 3 * gap, 24);
        drawStringId(g, 22, bitmapFont, xc, textY + 4 * gap, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoA[3]).toString(), valueX, textY + 4 * gap, 24);
        // The second row's text starts 38 pixels lower, matching the frame offset used for
        // selectedRow 1.
        textY += 38;
        String rankingB[] = ResourceTable.labels[selectedIndexB];
        bitmapFont.drawString(g, rankingB[0], x0 + 6, textY, 20);
        bitmapFont.drawString(g, rankingB[1], x0 + 6, textY + 7, 20);
        int infoB[] = ResourceTable.values[selectedIndexB];
        drawStringId(g, 18, bitmapFont, xc, textY, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoB[2]).toString(), valueX, textY, 24);
        drawStringId(g, 19, bitmapFont, xc, textY + gap, 20);
        int topSpeed2 = infoB[1] * 410 >> 12;
        bitmapFont.drawString(g, new StringBuffer().append("").append(topSpeed2).toString(), valueX, textY + gap, 24);
        drawStringId(g, 20, bitmapFont, xc, textY + 2 * gap, 20);
        int accel2 = infoB[0] * 410 >> 12;
        bitmapFont.drawString(g, new StringBuffer().append("").append(accel2).toString(), valueX, textY + 2 * gap, 24);
        drawStringId(g, 21, bitmapFont, xc, textY + 3 * gap, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoB[4]).toString(), valueX, textY + 3 * gap, 24);
        drawStringId(g, 22, bitmapFont, xc, textY + 4 * gap, 20);
        bitmapFont.drawString(g, new StringBuffer().append("").append(infoB[3]).toString(), valueX, textY + 4 * gap, 24);
    }

    /**
     * Picks the title from screenState, then shows at most 12 wrapped lines starting at
     * scrollOffset. An arrow tab under the window shows whether more lines exist above or below.
     */
    private void drawDialog(Graphics g)
    {
        int x = getWidth() >> 1;
        int y = getHeight() >> 1;
        int titleId = -1;
        switch (screenState)
        {
        case 4:
            titleId = 10;
            break;

        case 5:
            titleId = 11;
            break;

        case 11:
            titleId = 87;
            break;

        case 12:
            titleId = 92;
            break;

        case 13:
            titleId = 93;
            break;

        case 14:
            titleId = 94;
            break;
        }
        int width = 120;
        int height = 88;
        int starty = y - 44;
        int startx = x - 60;
        drawWindow(g, startx, starty, width, height, titleId);
        // The about dialog shows the MIDlet-Version property in the top right corner of the
        // window. Any failure to read it only skips the version text.
        if (screenState == 5)
        {
            try
            {
                String sKey = "MIDlet-Version";
                String sVer = AppContext.instance.readProperty(sKey, 2);
                sVer = new StringBuffer().append("v").append(sVer).toString();
                bitmapFont.drawString(g, sVer, (startx + width) - 2, starty + 3, 24);
            }
            catch (Exception exception)
            {
                System.out.println("4");
            }
        }
        int lineSpacing = 5;
        int textStartY = starty + 9 + lineSpacing;
        if (scrollOffset > 0 || scrollOffset < lineCount - 12)
        {
            int arrX = (startx + width) - 14;
            int arrY = starty + height;
            g.setColor(0xfff08e0e);
            g.fillRect(arrX, arrY, 15, 6);
            if (scrollOffset > 0)
            {
                g.setColor(0xff000000);
                g.fillRect(arrX + 3, arrY + 2, 2, 1);
                g.fillRect(arrX + 2, arrY + 3, 4, 1);
            }
            if (scrollOffset < lineCount - 12)
            {
                g.setColor(0xff000000);
                g.fillRect(arrX + 9, arrY + 2, 4, 1);
                g.fillRect(arrX + 10, arrY + 3, 2, 1);
            }
        }
        drawLines(g, bitmapFont, bitmapFont.height + 1, startx + 5, textStartY, 20, scrollOffset, scrollOffset + 12);
    }

    /**
     * frameDt is measured across the whole frame, including the 30 ms sleep, and starts at 0. As a
     * result, the first update advances nothing.
     */
    public final void run()
    {
        long lastTimeTick = System.currentTimeMillis();
        long frameDt = 0L;
        random = new Random(System.currentTimeMillis());
        try
        {
            running = true;
            for (canRender = true; running && !quitRequested;)
            {
                long now = System.currentTimeMillis();
                // more than three seconds between frames: pause and resume
                if (lastFrameTime != 0L && now - lastFrameTime > 3000L)
                {
                    requestQuit();
                    resume();
                }
                lastFrameTime = now;
                // Slide and game updates pause while a menu is shown, but repainting continues.
                if (!menuMode)
                {
                    updateSlide(frameDt);
                    screenManager.update(frameDt);
                }
                repaint();
                serviceRepaints();
                if (keyQueueSize > 0)
                {
                    int i = 0;
                    // Queued keys are copied and the queue is emptied under the lock. Dispatch
                    // then happens after the lock is released, so the input callbacks are never
                    // blocked by game logic.
                    synchronized (keyQueue)
                    {
                        if (keyQueueSize > 0)
                        {
                            System.arraycopy(keyQueue, 0, pendingKeys, 0, keyQueueSize);
                            pendingCount = keyQueueSize;
                            keyQueueSize = 0;
                        } else
                        {
                            pendingCount = 0;
                        }
                    }
                    // bit 16 set marks a key release
                    for (i = 0; i < pendingCount; i++)
                        if ((pendingKeys[i] & 0xf0000) == 0)
                            dispatchKey((short)(pendingKeys[i] & 0xffff));
                        else
                        if ((pendingKeys[i] & 0xf0000) == 65536)
                            handleSpecialKey((short)(pendingKeys[i] & 0xffff));

                }
                try
                {
                    Thread.sleep(30L);
                }
                catch (InterruptedException exception)
                {
                    System.out.println("5");
                }
                long finishedTime = System.currentTimeMillis();
                frameDt = finishedTime - lastTimeTick;
                lastTimeTick += frameDt;
            }

        }
        catch (Exception lastException)
        {
            System.out.println(new StringBuffer().append("6").append(lastException).toString());
        }
        // The MIDlet is told to quit only when running has been cleared. Leaving through
        // quitRequested returns without that call.
        if (!running)
        {
            try
            {
                midlet.quit(true);
            }
            catch (Exception exception)
            {
                System.out.println("7");
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * Must run before any wrapText call, because it allocates the grid that wrapLine writes into.
     */
    public final void loadFontMetrics()
    {
        wrappedLines = new char[70][32];
        cellWidth = promptTexts.getCellWidth(1028);
        cellHeight = promptTexts.getCellHeight(1028);
    }

    /**
     * Reads a string table in which every number is an unsigned little-endian 16-bit value. After
     * two header bytes that are skipped come the string count, the character count and one
     * (offset, length) pair per string, followed by one byte per character. For example, the bytes
     * 0x34 and 0x12 read as 0x1234.
     */
    private void loadStrings(InputStream is)
    {
        try
        {
            int v = is.read();
            v = is.read();
            int numStrings = 0;
            v = is.read();
            numStrings = v | is.read() << 8;
            int numChars = 0;
            v = is.read();
            numChars = v | is.read() << 8;
            // pairs of (offset, length) per string, little-endian
            stringOffsets = new int[numStrings << 1];
            int _idx = 0;
            for (int i = 0; i < numStrings << 1; i += 2)
            {
                v = is.read();
                _idx = v;
                v = is.read();
                stringOffsets[i] = _idx | v << 8;
                v = is.read();
                _idx = v;
                v = is.read();
                stringOffsets[i + 1] = _idx | v << 8;
            }

            stringChars = new char[numChars];
            for (int i = 0; i < stringChars.length; i++)
            {
                v = is.read();
                stringChars[i] = (char)v;
            }

            is.close();
            is = null;
        }
        catch (Exception lastException)
        {
            System.out.println("8");
        }
    }

    public final void drawStringId(Graphics g, int id, BitmapFont font, int x, int y, int anchor)
    {
        // Draws directly from the shared char table without building a String.
        font.drawChars(g, stringChars, stringOffset(id), stringLength(id), x, y, anchor);
    }

    public final void drawWrappedText(Graphics g, BitmapFont f, int c, int x, int y, int a)
    {
        drawLines(g, f, c, x, y, a, 0, lineCount);
    }

    /**
     * start and end are line indexes into wrappedLines, clamped to 0..lineCount. Lines outside the
     * clip area are skipped. The loop stops once a line lies wholly below the clip, since all
     * later lines are lower still.
     */
    public final void drawLines(Graphics g, BitmapFont f, int cellHeight, int x, int y, int a, int start, int end)
    {
        if (start < 0)
            start = 0;
        if (end > lineCount)
            end = lineCount;
        if (lineCount <= 0)
            return;
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int lineHeight = f.height;
        int lynx = y;
        for (int i = start; i < end; i++)
        {
            if (lynx + lineHeight > clipY && lynx - lineHeight < clipY + clipH)
                f.drawChars(g, wrappedLines[i], 0, 32, x, lynx, a);
            if (lynx - lineHeight > clipY + clipH)
                return;
            lynx += cellHeight;
        }

    }

    private static int stringOffset(int i)
    {
        return stringOffsets[i << 1];
    }

    private static int stringLength(int i)
    {
        return stringOffsets[(i << 1) + 1];
    }

    /**
     * Builds a new String from the table on each call. The id must be below the string count of
     * the loaded table.
     */
    public static final String getString(int i)
    {
        return new String(stringChars, stringOffset(i), stringLength(i));
    }

    /**
     * Both '\n' and '|' split the text into paragraphs, and each paragraph is wrapped separately.
     * For example, "ab|cd" gives two lines. An empty paragraph gives a blank line.
     */
    private int wrapText(String s, int lineWidth)
    {
        String sReplaced = s.replace('\n', '|');
        int pos = 0;
        int numLines = 0;
        try
        {
            while (pos > -1)
            {
                int sIndex = pos;
                if (pos != 0)
                    sIndex++;
                String line;
                if ((pos = sReplaced.indexOf('|', sIndex)) <= -1)
                    line = sReplaced.substring(sIndex, sReplaced.length());
                else
                    line = sReplaced.substring(sIndex, pos);
                numLines = wrapLine(line, lineWidth, numLines);
            }

        }
        catch (Exception e)
        {
            // If a paragraph overflows the 70-row grid, the exception lands here. lineCount then
            // keeps the count from the paragraphs already completed.
            System.out.println("9");
        }
        lineCount = numLines;
        return lineCount;
    }

    /**
     * Appends the wrapped rows of one paragraph starting at currentLine and returns the next free
     * row. For example, with width 10, "one two three four" has spaces at 3, 7 and 13. The last
     * space below 10 is at 7, so "one two" is emitted, and the remainder "three four" fits and
     * becomes the second row.
     */
    private int wrapLine(String sToWrap, int width, int currentLine)
    {
        int pos = 0;
        if (sToWrap.length() > 0)
        {
            while (pos > -1) 
            {
                int spacePos = 0;
                pos = 0;
                // A string that already fits skips the search. The final block below then stores
                // it as the last row.
                if (sToWrap.length() <= width)
                {
                    spacePos = -1;
                    pos = -1;
                }
                // find the last space that still fits into the line
                for (; -1 < pos && pos < width; pos = sToWrap.indexOf(' ', spacePos))
                {
                    spacePos = pos;
                    if (pos != 0)
                        spacePos++;
                }
                // A first word longer than the width, with a space somewhere after it, is split by
                // inserting a space at the width. This makes it break there. A word with no space
                // after it is simply cut to the row length below.
                if (spacePos == 0 && pos > -1)
                {
                    sToWrap = sToWrap.substring(0, width) + " " + sToWrap.substring(width);
                    spacePos = width + 1;
                }
                if (spacePos > 0)
                {
                    char line[] = sToWrap.substring(0, spacePos - 1).toCharArray();
                    // The rest is trimmed, so leading spaces never start the next row.
                    sToWrap = sToWrap.substring(spacePos).trim();
                    int c = width < line.length ? width : line.length;
                    int col = wrappedLines[0].length - 1 >= c ? c : wrappedLines[0].length - 1;
                    for (int i = 0; i < col; i++)
                        wrappedLines[currentLine][i] = line[i];

                    wrappedLines[currentLine++][col] = 0;
                }
            }
            char line[] = sToWrap.toCharArray();
            int c = width < line.length ? width : line.length;
            int col = wrappedLines[0].length - 1 >= c ? c : wrappedLines[0].length - 1;
            for (int i = 0; i < col; i++)
                wrappedLines[currentLine][i] = line[i];

            wrappedLines[currentLine++][col] = 0;
        } else
        {
            wrappedLines[currentLine++][0] = 0;
        }
        return currentLine;
    }

    /**
     * Vibrates through the Display. A failure from the device switches vibration off, so it is not
     * retried.
     */
    public final void vibrate2(int millis)
    {
        if (vibrationEnabled)
            try
            {
                Display display = AppContext.instance.getDisplay();
                display.vibrate(millis);
            }
            catch (IllegalStateException exception)
            {
                System.out.println("10");
                vibrationEnabled = false;
            }
            catch (IllegalArgumentException exception)
            {
                System.out.println("11");
                vibrationEnabled = false;
            }
    }

    /**
     * Writes record 1 with sound, vibration, the two selections and the two counters, plus the
     * locale as a seventh byte once one is chosen. Each value is stored in a single byte, so only
     * -128..127 survive. For example, 200 comes back as -56.
     */
    public static final void saveConfig()
    {
        byte b[] = new byte[7];
        int len = 6;
        b[0] = (byte)(soundEnabled ? 1 : 0);
        b[1] = (byte)(vibrationEnabled ? 1 : 0);
        b[2] = (byte)savedOption;
        b[3] = (byte)savedLevel;
        b[4] = (byte)matchesPlayed;
        b[5] = (byte)matchesWon;
        if (localeIndex != -1)
        {
            b[6] = (byte)localeIndex;
            len = 7;
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("cfg", true);
            // An empty store gets its first record added, which becomes record id 1. After that,
            // record 1 is overwritten.
            if (store.getNumRecords() == 0)
                store.addRecord(b, 0, len);
            else
                store.setRecord(1, b, 0, len);
            b = null;
        }
        catch (Exception e)
        {
            System.out.println("12");
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    System.out.println("12");
                }
            }
        }
    }

    /**
     * Defaults are set first, so any failure leaves them in place. A missing store, or a record
     * that is neither 6 nor 7 bytes long, rewrites the store from those defaults.
     */
    private static final void loadConfig()
    {
        soundEnabled = false;
        vibrationEnabled = false;
        savedOption = 0;
        savedLevel = 1;
        matchesPlayed = 0;
        matchesWon = 0;
        byte b[] = new byte[7];
        try
        {
            RecordStore store = RecordStore.openRecordStore("cfg", false);
            int len = store.getRecord(1, b, 0);
            store.closeRecordStore();
            switch (len)
            {
            case 6:
                break;

            case 7:
                // Only a 7-byte record carries a chosen locale. With 6 bytes, localeIndex stays -1
                // and detectLocaleIndex decides the language.
                localeIndex = b[6];
                break;

            default:
                throw new RecordStoreNotFoundException();
            }
            soundEnabled = b[0] > 0;
            vibrationEnabled = b[1] > 0;
            savedOption = b[2];
            savedLevel = b[3];
            matchesPlayed = b[4];
            matchesWon = b[5];
        }
        catch (RecordStoreNotFoundException e)
        {
            saveConfig();
        }
        catch (Exception e)
        {
            saveConfig();
        }
    }

    public final void incrementMatchesPlayed()
    {
        matchesPlayed++;
    }

    public final void incrementMatchesWon()
    {
        matchesWon++;
    }

    public final void startSlideIn()
    {
        slideIn = true;
    }

    public final void startSlideOut()
    {
        slideIn = false;
    }

    public final void beginSlideOut()
    {
        slideIn = false;
        slidePos = slideLimit;
    }

    public final void resetSlide()
    {
        slideIn = true;
        slidePos = 0;
    }

    /**
     * slidePos is fixed point. 0 means the bars have no height, and slideLimit means each bar
     * covers the full screen height.
     */
    public final boolean isSlideHidden()
    {
        return slidePos == 0;
    }

    public final boolean isSliding()
    {
        return slideIn && slidePos > 0;
    }

    public final boolean isSlideOpen()
    {
        return slidePos >= slideLimit;
    }

    public final boolean isSlideClosed()
    {
        return !slideIn && slidePos <= slideLimit;
    }

    /**
     * Moves slidePos by speed times elapsed milliseconds and clamps it to 0..slideLimit. For
     * example, a 30 ms frame at 0.25 px per ms moves it 7.5 pixels.
     */
    public final void updateSlide(long deltaTime)
    {
        int dt = (int)deltaTime << 16;
        if (slideIn)
        {
            slidePos -= fixedMul(slideSpeed, dt);
            if (slidePos < 0)
                slidePos = 0;
        } else
        {
            slidePos += fixedMul(slideSpeed, dt);
            if (slidePos > slideLimit)
                slidePos = slideLimit;
        }
    }

    public final void drawSlideBars(Graphics g)
    {
        // Adding 0.5 in 16.16 before the shift rounds to the nearest pixel. The same height is
        // drawn from the top and from the bottom.
        int barHeight = slidePos + 32768 >> 16;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), barHeight);
        g.fillRect(0, getHeight() - barHeight, getWidth(), barHeight);
    }

    /**
     * Soft keys -6 and -7 become the current selectors. Any other key keeps the pendingKey already
     * set, which is normally 0. The key is sent to the menu logic or to the ScreenManager, and
     * pendingKey is cleared afterwards.
     */
    public final synchronized void dispatchKey(int keyCode)
    {
        if (keyCode == -6)
            pendingKey = leftSoftKeyCode;
        else
        if (keyCode == -7)
            pendingKey = rightSoftKeyCode;
        lastKey = keyCode;
        if (menuMode)
            handleMenuKey(lastKey, pendingKey);
        else
            screenManager.handleKey(lastKey, pendingKey);
        pendingKey = 0;
    }

    /**
     * The (char) cast keeps the low 16 bits of the code, and run restores the sign. Key -10 is
     * never queued. When 63 entries are waiting, further presses are dropped.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == -10)
            return;
        if (holdProgress == -1 && keyCode == -10)
            return;
        synchronized (keyQueue)
        {
            if (keyQueueSize < 63)
            {
                keyQueue[keyQueueSize] = (char)keyCode;
                keyQueueSize++;
            }
        }
    }

    /**
     * Receives key releases from run. Releasing the right keys (-4 or 54) passes true to
     * ScreenManager.setPlaying, and releasing the left keys (-3 or 52) passes false.
     */
    public final synchronized void handleSpecialKey(int code)
    {
        switch (code)
        {
        case -4: 
        case 54:
            ScreenManager.setPlaying(true);
            return;

        case -3: 
        case 52:
            ScreenManager.setPlaying(false);
            break;
        }
    }

    public final synchronized void keyReleased(int keyCode)
    {
        if (holdProgress == -1)
        {
            synchronized (keyQueue)
            {
                if (keyQueueSize < 63)
                {
                    // Bit 16 marks the entry as a release so that run sends it to handleSpecialKey
                    // instead of dispatchKey.
                    keyQueue[keyQueueSize] = (char)keyCode | 0x10000;
                    keyQueueSize++;
                }
            }
        }
    }

    public final void showMoreGames()
    {
        menuMode = true;
        setScreen(2);
    }

    /**
     * Select is fire (-5), key 5 or command 3. Commands 4 and 7 go back, while 6 and 5 answer the
     * confirmation screens. Keys 2 and 8 or up and down move the cursors, and keys 4 and 6 or left
     * and right change the selections. Sounds are stopped before any handling.
     */
    private void handleMenuKey(int key, int cmd)
    {
        stopSounds();
        if (key != -5 && key != 53 && cmd != 3)
        {
            if (cmd == 4 || cmd == 7)
            {
                // Options changes are saved only when a screen is left through this command.
                if (needSaveOnExit)
                {
                    saveConfig();
                    needSaveOnExit = false;
                }
                switch (screenState)
                {
                case 1:
                    if (introPending)
                    {
                        setScreen(2);
                        break;
                    }
                    menuMode = false;
                    quitRequested = false;
                    screenManager.openGame();
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                    setScreen(1);
                    break;

                case 12:
                case 13:
                case 14:
                    setScreen(4);
                    break;
                }
                ScreenManager.clear();
            } else
            if (cmd == 6)
            {
                switch (screenState)
                {
                case 6:
                case 7:
                    ScreenManager.clear();
                    setScreen(1);
                    break;

                default:
                    break;
                }
            } else
            if (cmd == 5)
            {
                switch (screenState)
                {
                case 6:
                    exitGame();
                    break;

                case 7:
                    ScreenManager.mode = 2;
                    introPending = true;
                    setScreen(2);
                    break;

                default:
                    break;
                }
            } else
            if (key == 50 || key == -1)
            {
                if (screenState == 1)
                {
                    mainCursor--;
                    // The hidden more-games entry is stepped over in both directions, so the
                    // cursor never rests on index 5.
                    if (moreGamesState == 1 && mainCursor == 5)
                        mainCursor--;
                }
                if (screenState == 3)
                    optionsCursor--;
                if (screenState == 4)
                    moreCursor--;
                scrollOffset -= 2;
                selectedRow = 0;
                if (mainCursor < 0)
                    mainCursor = mainMenuLast;
                if (optionsCursor < 0)
                    optionsCursor = optionsLast;
                if (moreCursor < 0)
                    moreCursor = moreLast;
                if (scrollOffset < 0)
                    scrollOffset = 0;
            } else
            if (key == 56 || key == -2)
            {
                if (screenState == 1)
                {
                    mainCursor++;
                    if (moreGamesState == 1 && mainCursor == 5)
                        mainCursor++;
                }
                if (screenState == 3)
                    optionsCursor++;
                if (screenState == 4)
                    moreCursor++;
                scrollOffset += 2;
                selectedRow = 1;
                if (mainCursor > mainMenuLast)
                    mainCursor = 0;
                if (optionsCursor > optionsLast)
                    optionsCursor = 0;
                if (moreCursor > moreLast)
                    moreCursor = 0;
                // With fewer than 12 lines this bound is negative. drawLines then clamps its start
                // to 0.
                if (scrollOffset >= lineCount - 12)
                    scrollOffset = lineCount - 12;
            } else
            if (key == 54 || key == -4)
            {
                // The two selections cycle through 0..9 and never take the same value. For
                // example, with B at 4, moving A right from 3 skips 4 and lands on 5.
                if (selectedRow == 0)
                {
                    selectedIndexA++;
                    if (selectedIndexA > 9)
                        selectedIndexA = 0;
                    if (selectedIndexA == selectedIndexB)
                        selectedIndexA++;
                    if (selectedIndexA > 9)
                        selectedIndexA = 0;
                }
                if (selectedRow == 1)
                {
                    selectedIndexB++;
                    if (selectedIndexB > 9)
                        selectedIndexB = 0;
                    if (selectedIndexB == selectedIndexA)
                        selectedIndexB++;
                    if (selectedIndexB > 9)
                        selectedIndexB = 0;
                }
            } else
            if (key == 52 || key == -3)
            {
                if (selectedRow == 0)
                {
                    selectedIndexA--;
                    if (selectedIndexA < 0)
                        selectedIndexA = 9;
                    if (selectedIndexA == selectedIndexB)
                        selectedIndexA--;
                    if (selectedIndexA < 0)
                        selectedIndexA = 9;
                }
                if (selectedRow == 1)
                {
                    selectedIndexB--;
                    if (selectedIndexB < 0)
                        selectedIndexB = 9;
                    if (selectedIndexB == selectedIndexA)
                        selectedIndexB--;
                    if (selectedIndexB < 0)
                        selectedIndexB = 9;
                    return;
                }
            }
        } else
        {
            switch (screenState)
            {
            default:
                break;

            case 1:
                ScreenManager.clear();
                switch (mainCursor)
                {
                default:
                    break;

                // Play leads to the selection screen first while introPending is set. Otherwise
                // the game opens directly.
                case 0:
                    if (introPending)
                    {
                        setScreen(2);
                        break;
                    }
                    menuMode = false;
                    quitRequested = false;
                    screenState = 0;
                    screenManager.openGame();
                    break;

                case 1:
                    if (introPending)
                    {
                        setScreen(2);
                        break;
                    }
                    setScreen(7);
                    break;

                case 2:
                    setScreen(3);
                    break;

                case 3:
                    setScreen(4);
                    break;

                case 4:
                    setScreen(5);
                    break;

                case 5:
                    setScreen(11);
                    break;

                case 6:
                    setScreen(6);
                    break;
                }
                break;

            case 2:
                // The chosen pair is copied into the saved fields, so saveConfig keeps it and
                // setScreen(2) restores it next time.
                savedOption = selectedIndexA;
                savedLevel = selectedIndexB;
                menuMode = false;
                quitRequested = false;
                setSoftKeys((short)-1, (short)7);
                screenManager.startMatch();
                break;

            case 3:
                switch (optionsCursor)
                {
                default:
                    break;

                case 0:
                    if (soundEnabled)
                    {
                        soundEnabled = false;
                        stopSounds();
                        sounds = null;
                        break;
                    }
                    soundEnabled = true;
                    loadSounds();
                    playSound(1);
                    break;

                case 1:
                    if (vibrationEnabled)
                    {
                        vibrationEnabled = false;
                        break;
                    }
                    vibrationEnabled = true;
                    vibrate2(100);
                    break;

                case 2:
                    // Cycles the language through 0..4 and reloads the string table at once.
                    // Marking the soft keys dirty redraws their labels in the new language.
                    localeIndex++;
                    localeIndex = localeIndex == localeCount ? 0 : localeIndex;
                    int locale;
                    if ((locale = detectLocaleIndex()) == -1)
                        loadStrings(moreGamesSettings.getString(localeIds[1]));
                    else
                        loadStrings(moreGamesSettings.getString(locale));
                    softKeysDirty = true;
                    break;
                }
                needSaveOnExit = true;
                break;

            case 4:
                switch (moreCursor)
                {
                case 0:
                    setScreen(12);
                    break;

                case 1:
                    setScreen(13);
                    break;

                case 2:
                    setScreen(14);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns to the main menu in menu mode. It is used by resume after an interruption.
     */
    public final void startGameplay()
    {
        stopSounds();
        menuMode = true;
        setScreen(1);
        setSoftKeys((short)3, (short)4);
    }

    /**
     * Sets the soft keys and any wrapped text for the target screen. screenState is updated last,
     * so the drawing and key code only see the new state once its text is ready.
     */
    public final void setScreen(int screen)
    {
        switch (screen)
        {
        case 1:
            setSoftKeys((short)3, (short)4);
            break;

        // The selection screen starts on the first row, with the last saved selections.
        case 2:
            selectedRow = 0;
            selectedIndexA = savedOption;
            selectedIndexB = savedLevel;
            setSoftKeys((short)3, (short)7);
            break;

        case 3:
            setSoftKeys((short)3, (short)4);
            break;

        case 4:
            setSoftKeys((short)3, (short)4);
            break;

        case 5:
        case 12:
        case 13:
        case 14:
            scrollOffset = 0;
            setSoftKeys((short)-1, (short)4);
            switch (screen)
            {
            case 5:
                wrapText(getString(7), 28);
                break;

            case 12:
                wrapText(getString(89), 28);
                break;

            case 13:
                wrapText(getString(90), 28);
                break;

            case 14:
                wrapText(getString(91), 28);
                break;
            }
            break;

        case 6:
            messageId = 12;
            wrapText(getString(29), 28);
            setSoftKeys((short)5, (short)6);
            break;

        case 7:
            messageId = 8;
            wrapText(getString(30), 28);
            setSoftKeys((short)5, (short)6);
            break;

        case 11:
        {
            if (moreGamesState == 2)
            {
                // The default text is used when no address is configured or the configured one
                // equals the built-in default. Otherwise the default address inside string 88 is
                // replaced by the configured one.
                if (moreGamesUri == null || moreGamesUri.length() == 0 || moreGamesUri.equals("http://games.example/prodmgr2/moregames.jsp"))
                {
                    useDefaultMoreGamesText = true;
                } else
                {
                    useDefaultMoreGamesText = false;
                    moreGamesText = getString(88);
                    int idx = -1;
                    int uriLen = -1;
                    // replace the default address in the text with the configured one
                    if (localeIndex == 3)
                    {
                        String fr = "www.publisher-fr.example";
                        idx = moreGamesText.indexOf(fr);
                        uriLen = fr.length();
                    } else
                    {
                        String com = "www.publisher.example";
                        idx = moreGamesText.indexOf(com);
                        uriLen = com.length();
                    }
                    StringBuffer buf;
                    (buf = new StringBuffer(moreGamesText.substring(0, idx))).append(moreGamesUri);
                    buf.append(moreGamesText.substring(idx + uriLen, moreGamesText.length()));
                    // force a line break every 32 characters
                    for (int p = 32; p < buf.length(); p += 32)
                        buf.insert(p, "|");

                    moreGamesText = new String(buf.toString());
                    moreGamesText.trim();
                    buf = null;
                }
            }
            messageId = 87;
            if (useDefaultMoreGamesText)
                wrapText(getString(88), 28);
            else
                wrapText(moreGamesText, 28);
            setSoftKeys((short)-1, (short)4);
            break;
        }
        }
        screenState = screen;
    }

    /**
     * Reads the more-games switch and address from the application properties. A missing or empty
     * switch, or the value "off", hides the menu entry. If reading fails, moreGamesState stays 0,
     * so the entry stays visible with the default text.
     */
    private void loadMoreGamesConfig()
    {
        try
        {
            String sKey = "MoreGames_Impl";
            moreGamesFlag = AppContext.instance.readProperty(sKey, 2);
            sKey = "MoreGames_WAP_URI";
            moreGamesUri = AppContext.instance.readProperty(sKey, 2);
            moreGamesUriCache = moreGamesUri == null ? "" : moreGamesUri;
            moreGamesUriCache = moreGamesUriCache.trim();
            moreGamesUri = moreGamesUriCache;
            if (moreGamesFlag == null)
                moreGamesState = 1;
            else
            {
                moreGamesFlag = moreGamesFlag.trim().toLowerCase();
                if (moreGamesFlag.length() == 0 || moreGamesFlag.equals("off"))
                    moreGamesState = 1;
                else
                if (moreGamesUri.length() == 0 && moreGamesState != 1)
                    moreGamesState = 2;
                else
                    moreGamesState = 2;
            }
        }
        catch (Exception e)
        {
            System.out.println("14");
        }
    }

    /**
     * Loads one clip per soundIds entry. Any of the listed failures switches sound off and drops
     * the array, so later calls that check soundEnabled never touch a null array.
     */
    private void loadSounds()
    {
        try
        {
            sounds = new AudioClip[soundIds.length];
            for (int i = 0; i < soundIds.length; i++)
                sounds[i] = new AudioClip(1, (new StringBuffer()).append("/").append(ResourceTable.getPath(soundIds[i])).toString());

        }
        catch (IOException e)
        {
            System.err.println("IO Exception thrown while reading sound files.");
            e.printStackTrace();
            soundEnabled = false;
            sounds = null;
        }
        catch (IllegalArgumentException e)
        {
            System.err.println("Illegal Arguement while reading sound files.");
            e.printStackTrace();
            soundEnabled = false;
            sounds = null;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            System.err.println("Array index out of bounds while reading sound files.");
            e.printStackTrace();
            soundEnabled = false;
            sounds = null;
        }
    }

    /**
     * soundId must be 0 or 1, a position in soundIds. The previously started clip is stopped
     * first, so only one plays at a time.
     */
    public final void playSound(int soundId)
    {
        if (soundEnabled)
        {
            if (currentSound != -1)
                sounds[currentSound].stop();
            sounds[soundId].play(1, 5);
            currentSound = (byte)soundId;
        }
    }

    /**
     * Does nothing while sound is off. In that state the sounds array may be null.
     */
    public final void stopSounds()
    {
        if (soundEnabled)
        {
            for (int i = 0; i < sounds.length; i++)
                sounds[i].stop();

        }
    }

}
