/*
 * Drives the game's front end: choosing the language at start-up, loading resources behind a
 * splash sequence, the form-based menus with their group and level pagers, the stepped load into
 * play, and saving player progress. The host calls onCommand with a command id and a step number,
 * tick and paintScreen every frame, handleKey for keys and paintPart while a FormLayout draws.
 * All of these branch on the state field (1 before loading, 2 splash, 3 menus, 4 in play) and on
 * whether currentMenu holds a form. Item and option ids used when building screens match the ids
 * that onMenuCommand switches on. That method either rebuilds the one shared form with showScreen
 * or passes the id to Engine.setScreen. Progress lives in static arrays shared with Game and
 * indexed by a global level number: the sum of levelCounts of the earlier groups plus the level's
 * place within its group.
 */
import com.cyreria.core.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
    /**
     * Index of the language to preselect when screen 14 is built. Step 0 of onCommand command 0
     * sets it to -1 - r from a negative selectLocale result r, so a plain -1 maps to 0.
     */
    private static int selectedIndex = -1;
    /**
     * 0 hides the extra menu entry, 1 makes it lead to screen 41 and 2 to screen 40. It is set
     * once in the static block from the MoreGames_Impl and MoreGames_WAP_URI properties.
     */
    public static int moreGamesMode;
    public static String moreGamesUri;
    /**
     * Indexed by currentGroup. When play starts, the group's entry is passed to Engine.playSound,
     * and only positive entries are played.
     */
    public static final int nextScreenIds[] = {
        34, 35, 36
    };
    private FormLayout currentMenu = null;
    private FormLayout screen = new FormLayout();
    private static byte livesLeft;
    private static boolean retryAllowed;
    private static boolean countdownActive;
    private static int countdownMs;
    /**
     * Phase of this object: 1 until loading starts (paintPart answers everything at once), 2
     * while the splash steps run, 3 in the menus and 4 while the game runs. handleKey, tick and
     * paintScreen all branch on it.
     */
    private int state = 1;
    /**
     * Clock value in ms, cut to int, of the previous background frame. frameDelta is measured
     * against it, so showScreen(35) resets it to keep the first delta after a rebuild small.
     */
    private int lastTickMs;
    private int scrollX;
    /**
     * Fixed-point offset of the scrolling tile strips with 14 fraction bits. scrollPos >> 14 gives
     * the pixel shift, which is kept within 0..68 to match the 68-pixel spacing of the strip
     * tiles.
     */
    private int scrollPos;
    private int frameDelta;
    /**
     * Milliseconds into the current slide phase, or -1 when no slide runs; setting it to 0 starts
     * a slide.
     */
    private int progress;
    /**
     * True during the first slide phase, when the old content moves out, and false during the
     * second, when the new content moves in.
     */
    private boolean scrollForward;
    /**
     * Direction of the slide: true after moving to the next entry, so content leaves to the left
     * and enters from the right.
     */
    private boolean scrollLeft;
    public LayoutItem focusItem = null;
    /**
     * Distance in pixels by which the two focus markers sit outside the focused item. It grows
     * while focus moves and shrinks back to 0 once focus has settled.
     */
    public int slideOffset = 0;
    public boolean slideFinished = false;
    /**
     * Y of the band drawn behind the focused row. It eases toward a newly focused row instead of
     * jumping.
     */
    private int menuY = 0;
    private static final int groupBase = 2;
    private int animFrame = 0;
    /**
     * Index into the parallel splash arrays of the step being shown; -1 before the first step's
     * resource has loaded.
     */
    private int loadStep;
    private long stepStartMs;
    /**
     * The four arrays below are parallel, one entry per splash step: the id that must be loaded
     * before the step shows, the image drawn, how long the step stays in ms, and the fill colour
     * behind it.
     */
    private static final int loadCommands[] = {
        11, 10
    };
    private static final int loadImageIds[] = {
        23, 0
    };
    private static final int loadDurations[] = {
        3000, 3000
    };
    private static final int loadColors[] = {
        0, 0
    };
    public static byte selectedMode;
    /**
     * 0 for a plain menu, 1 for the difficulty pager (screens 30 and 38), 2 for the level pager
     * (screen 35). It decides how previous/next keys and the background pass are handled.
     */
    private byte menuType;
    public static byte selectedDifficulty;
    private static int hintIcon;
    public boolean gameStarted = false;
    private boolean quitRequested;
    public static int selectedGroup;
    /**
     * Level within currentGroup while the pager is open. Cases 29 and 30 of onMenuCommand add the
     * earlier groups' counts to it, turning it into a global level index before play.
     */
    private static int levelIndex;
    private static int tileType;
    public static final int maxLevelsPerGroup = 8;
    /**
     * Levels in each of the three groups. Their sum, 18, equals totalLevels and is the length of
     * every per-level array here and in BattleField.
     */
    public static final int levelCounts[] = {
        8, 5, 5
    };
    public static final int typeCount = 5;
    public static final int totalLevels = 18;
    /**
     * Unlock flags as [group][level]. Only the first levelCounts[group] entries of each row are
     * used, saved or loaded.
     */
    public static boolean levelUnlocked[][] = new boolean[3][maxLevelsPerGroup];
    public static byte currentGroup;
    public static final int groupNameIds[] = {
        59, 60, 61
    };
    public static boolean resumedFromMenu;
    /**
     * Type value 0..4 for each global level. It picks the level's icon in the pager and drives the
     * random level choice, which relies on every value being below typeCount.
     */
    public static final byte tileTypes[] = {
        0, 4, 3, 0, 4, 3, 1, 2, 3, 0, 
        4, 1, 2, 4, 3, 0, 1, 2
    };
    /**
     * Text ids of the level names, one row per group, each row as long as that group's levelCounts
     * entry.
     */
    public static final int levelNameIds[][] = {
        {
            26, 27, 28, 29, 30, 31, 32, 33
        }, {
            34, 35, 36, 37, 38
        }, {
            39, 40, 41, 42, 43
        }
    };
    public static final int tileImageIds[] = {
        112, 113, 114, 115, 116, 117, 118, 119, 102, 103, 
        104, 105, 106, 107, 108, 109, 110, 111
    };
    /**
     * A star total that reaches k of these ten thresholds earns rating k, so ratingTextIds needs
     * eleven entries, one for each rating from 0 to 10.
     */
    public static final byte starThresholds[] = {
        6, 12, 22, 32, 42, 52, 62, 72, 82, 88
    };
    public static final int ratingTextIds[] = {
        64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 
        74
    };
    public static short tileMap[];
    public static final int levelParams[] = {
        1, 2, 400, 2, 3, 400, 1, 2, 400, 2, 
        3, 400, 1, 2, 400, 2, 3, 400, 2, 3, 
        370, 1, 1, 510, 2, 3, 360, 1, 1, 510, 
        2, 3, 350, 1, 1, 510, 2, 3, 340, 9, 
        8, 530, 4, 5, 330, 9, 8, 530, 4, 5, 
        320, 9, 8, 530, 4, 5, 310, 9, 8, 530, 
        4, 5, 300, 9, 8, 600, 5, 6, 290, 9, 
        8, 600, 5, 6, 280, 5, 4, 600, 5, 6, 
        250, 5, 4, 700, 9, 8, 200, 5, 4, 700, 
        9, 8, 150, 5, 4, 700, 9, 8, 100, 5, 
        4, 700, 6, 5, 100, 3, 2, 750
    };
    public static final int scoreTargets[] = {
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 
        10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 
        5000, 7500, 10000, 12500, 5000, 7500, 10000, 12500, 5000, 7500, 
        10000, 12500
    };
    public static boolean digitSegments[] = {
        true, true, true, false, true, true, true, false, false, true, 
        false, false, true, false, true, false, true, true, true, false, 
        true, true, false, true, true, false, true, true, false, true, 
        true, true, false, true, false, true, true, false, true, false, 
        true, true, true, true, false, true, true, true, true, true, 
        false, true, false, false, true, false, true, true, true, true, 
        true, true, true, true, true, true, true, false, true, false
    };
    public static final short tileIcons[] = {
        -1, -1, -1, -1, -1, -1, 76, 75, 75, 84, 
        77, 78, 79, 80, 81, 82, 83, -1, -1, -1, 
        88, 111, 112
    };
    public static final byte tileKinds[] = {
        0, 0, 0, 0, 0, 0, 2, 2, 1, 0, 
        1, 1, 1, 2, 2, 0, 2, 1, 1, 1, 
        1, 2, 2, 2, 1, 2, 1, 2, 2, 2, 
        1, 2, 1, 1, 2, 2, 2, 2, 2, 2, 
        2, 2, 1, 1, 1, 1
    };
    public static final short labelIds[] = {
        171, 156, 170, 158, 157, 172, 155, 223, 212, 139, 
        135, 149, 142, 141, 134, 155, 136, 120, 121, 123, 
        122, 150, 137, 147, -392, 138, 125, 212, -391, 148, 
        -386, 154, 152, 153, 130, 133, 132, 131, -1, -1, 
        -1, -1, 212, -1, -1, -1
    };
    public static final short iconIds[] = {
        -1, -1, 85, 86, -1, 87, -1
    };
    public static final int primaryImageIds[] = {
        182, 183, 184, 185, 186, 190, 196, 195, 194, 193, 
        192, 191, 197, 198, 199, 227, 228, 226, 225, 224, 
        189, 188, 187
    };
    public static final int secondaryImageIds[] = {
        201, 202, 203, 204, 205, 211, 217, 216, 215, 214, 
        213, 212, 218, 219, 220, 221, 222, 229, 210, 209, 
        208, 207, 206
    };

    static 
    {
        // Reads MoreGames_Impl once when the class loads. "static" gives mode 1, while "wap" and
        // "wapstatic" give mode 2 but then need a non-blank MoreGames_WAP_URI. Without one, "wap"
        // drops to 0 and "wapstatic" to 1. For example, "WapStatic" with no URI ends as mode 1, so
        // the menu entry leads to screen 41 instead of 40.
        String uri = null;
        String s = "MoreGames_Impl";
        String s1 = GameMidlet.instance.getGameProperty(s, 1);
        String s3 = s1;
        if(s1 == null)
        {
            moreGamesMode = 0;
        } else
        {
            String mode = s3.toLowerCase();
            moreGamesMode = 0;
            if(mode.equals("static"))
                moreGamesMode = 1;
            if(mode.equals("wap"))
                moreGamesMode = 2;
            if(mode.equals("wapstatic"))
                moreGamesMode = 2;
            if(moreGamesMode != 0)
            {
                String s4;
                uri = s4 = GameMidlet.instance.getGameProperty("MoreGames_WAP_URI", 1);
                if(mode.equals("wap") && (uri == null || uri.trim().equals("")))
                    moreGamesMode = 0;
                if(mode.equals("wapstatic") && (uri == null || uri.trim().equals("")))
                    moreGamesMode = 1;
            }
        }
        moreGamesUri = uri;
        livesLeft = 0;
        retryAllowed = false;
        countdownActive = false;
        // Length of the countdown started in advanceLoad. tick subtracts the frame time from it
        // and opens screen 17 once it reaches 0.
        countdownMs = 6000;
        short spareShorts[] = {
            -63, -64, -62
        };
        byte spareBytes[] = {
            11, 13, 11, 13
        };
        boolean spareFlags[] = {
            true, true, true, true, true, true, true, true, true, true, 
            true, true, true, true, true, false, true, true, true, true, 
            true, true, true, true, true, true, true, true, true, true, 
            false, true, true, true, true, true, true, true, true, true, 
            true, true, true, true, true, true
        };
        short spareIds[] = {
            166, 164, 165, 163, 169, 167, 160
        };
        short iconIds[] = {
            -1, -1, -1, -1, -1, -1, -1, -417, -1, -411, 
            -409, -416, -415, -1, -408, -1, -409, -1, -1, -1, 
            -1, -1, -1, -416, -1, -416, -416, -1, -1, -1, 
            -1, -1, -413, -414, -1, -1, -1, -1, -1, -1, 
            -1, -1, -1, -1, -1, -1
        };
        int tileWidths[] = {
            0, 768, 1023, 1023, 511, 640, 400, 640, 2023, 1023, 
            2023, 2023, 2023, 2023, 1023, 1023, 480, 2023
        };
        int spareOffsets[] = {
            -468, -469, -470, -471, -472, -473, -480, -479, -478, -477, 
            -476, -475, -481, -482, -483, -484, -485, -474, -467, -466, 
            -465, -464, -463
        };
    }

    /**
     * Picks a language index from the Force-Locale property and the given names, which it shortens
     * in place. An absent or one-letter property means mode 2, "menu" mode 1, "auto-xx" mode 3
     * with the prefix removed, and anything else mode 4, a forced locale. Modes 1 to 3 ask
     * matchLocale first. Mode 4, and mode 3 when nothing matched, take the first name that starts
     * the property: "fr-ca" against {"en", "fr"} gives 1. Mode 4 then falls back to matchLocale. A
     * result other than -1 passed in is returned unchanged.
     */
    public final int selectLocale(String names[], int result)
    {
        // With a single name there is nothing to choose, so 0 is returned before the property is
        // read.
        if(names.length == 1)
            return 0;
        String s1 = "Force-Locale";
        String s;
        s1 = s = GameMidlet.instance.getGameProperty(s1, 1);
        String s2;
        if(result == -1)
        {
            byte byte0;
            if(s1 == null)
            {
                byte0 = 2;
            } else
            {
                s1 = s1.toLowerCase().trim();
                if(s1.length() < 2)
                {
                    byte0 = 2;
                } else
                {
                    if(s1.equals("menu"))
                    {
                        byte0 = 1;
                    } else
                    if(s1.startsWith("auto-"))
                    {
                        byte0 = 3;
                        s1 = s1.substring(5);
                    } else
                    {
                        byte0 = 4;
                    }
                }
            }
            // Shorten each name to its two-letter prefix when that prefix is unique
            for(int k = 0; k < names.length; k++)
            {
                // For example {"en-GB", "fr-FR"} becomes {"en", "fr"}, but {"en-GB", "en-US"} stay
                // whole because each prefix also starts the other name.
                if(names[k].length() > 2)
                {
                    s2 = names[k].substring(0, 2);
                    boolean flag = true;
                    for(int i1 = 0; i1 < names.length; i1++)
                    {
                        if(k == i1)
                            continue;
                        if(names[i1].startsWith(s2))
                        {
                            flag = false;
                            break;
                        }
                    }

                    if(flag)
                        names[k] = s2;
                }
            }

            if(byte0 == 2 || byte0 == 3 || byte0 == 1)
            {
                result = matchLocale(names);
                // Only a real match is encoded, as -1 - r, so the caller opens the language list
                // with r preselected. A -1 stays -1, which onCommand also reads as negative and
                // turns into preselected index 0.
                if(byte0 == 1 && result > -1)
                    result = -1 - result;
            }
            if(byte0 == 4 || byte0 == 3 && result == -1)
                for(int l1 = 0; l1 < names.length; l1++)
                {
                    if(!s1.startsWith(names[l1]))
                        continue;
                    result = l1;
                    break;
                }

            if(byte0 == 4 && result == -1)
                result = matchLocale(names);
        }
        return result;
    }

    private int matchLocale(String names[])
    {
        return -1;
    }

    /**
     * Rebuilds the one shared FormLayout for screenId. It clears the form, restores the common
     * styles and metrics, then adds the header, the soft-key options and the items for that id.
     * Finally it lays the form out and commits it through Engine. Options and items carry target
     * ids, with -1 on rows that lead nowhere. An unknown id leaves an empty screen.
     */
    private void showScreen(int screenId)
    {
        screen.clear();
        screen.clearSlot(0);
        screen.clearSlot(1);
        screen.styleBits = null;
        screen.layoutBits = null;
        screen.menuId = screenId;
        focusItem = null;
        screen.setStyle(9, 38);
        screen.setMetric(12, 38);
        screen.setStyle(5, 256);
        screen.setStyle(8, 0);
        switch(screenId)
        {
        case 14:
        case 15:
            {
                String ids[][] = Engine.getMenuEntries();
                // Screen 14 switches Engine to the preselected language before the option label is
                // taken from the entry of the current language.
                if(screenId == 14)
                    Engine.setLanguage(selectedIndex);
                screen.setMetric(2, 16);
                screen.addHeader(null, -1, 1);
                screen.addOption(0, ids[Engine.getLanguageIndex()][2], 0, -2, true);
                if(screenId == 15)
                    screen.addOption(1, Engine.getText(4), 0, 19, true);
                for(int i = 0; i < ids.length; i++)
                {
                    LayoutItem layoutitem;
                    (layoutitem = new LayoutItem(ids[i][0], -1, screen, 2)).text = ids[i][2];
                    screen.addItem(layoutitem);
                }

                // Only the reopened list, screen 15, moves the cursor onto the language in use.
                if(screenId == 15)
                    screen.setFocus(Engine.getLanguageIndex());
                break;
            }

        case 16:
            screen.setMetric(2, 16);
            screen.addHeader(null, 0, 1);
            screen.addOption(0, Engine.getText(9), 0, 3, false);
            screen.addOption(1, Engine.getText(10), 0, 4, false);
            screen.addItem(new LayoutItem(Engine.getText(17), -1, screen, -1));
            break;

        // Building the main menu stops the countdown started after the splash, so tick no longer
        // fires command 17 by itself.
        case 17:
        case 18:
            countdownActive = false;
            screen.setStyle(9, 38);
            screen.setMetric(12, 38);
            screen.addHeader(null, 0, 1);
            screen.addOption(0, Engine.getText(5), 0, -2, true);
            screen.addOption(1, Engine.getText(7), 0, 23, false);
            // The row with target 6 appears only once a game has been started.
            if(gameStarted)
                screen.addItem(new LayoutItem(Engine.getText(25), -1, screen, 6));
            screen.addItem(new LayoutItem(Engine.getText(18), -1, screen, 7));
            // The row with text 58 leads to the group picker (34) when selectedMode is 1 and to
            // screen 39 otherwise.
            if(selectedMode == 1)
                screen.addItem(new LayoutItem(Engine.getText(58), -1, screen, 34));
            else
                screen.addItem(new LayoutItem(Engine.getText(58), -1, screen, 39));
            screen.addItem(new LayoutItem(Engine.getText(19), -1, screen, 27));
            screen.addItem(new LayoutItem(Engine.getText(20), -1, screen, 19));
            screen.addItem(new LayoutItem(Engine.getText(21), -1, screen, 22));
            screen.addItem(new LayoutItem(Engine.getText(22), -1, screen, 21));
            // Text 137 is added only when the static block enabled it: mode 1 leads to screen 41,
            // mode 2 to screen 40.
            if(moreGamesMode != 0)
            {
                int i;
                if(moreGamesMode == 1)
                    i = 41;
                else
                    i = 40;
                screen.addItem(new LayoutItem(Engine.getText(137), -1, screen, i));
            }
            screen.addItem(new LayoutItem(Engine.getText(7), -1, screen, 23));
            break;

        case 19:
            screen.addHeader(Engine.getText(20), -1, 1);
            screen.addOption(0, Engine.getText(5), 0, -2, true);
            screen.addOption(1, Engine.getText(4), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(133), -1, screen, 20));
            screen.addItem(new LayoutItem(Engine.getText(Engine.isSoundOn() ? 135 : 136), -1, screen, 12));
            screen.addItem(new LayoutItem(Engine.getText(14), -1, screen, 15));
            break;

        case 20:
            screen.addHeader(Engine.getText(133), -1, 1);
            screen.addOption(0, Engine.getText(9), 0, 11, false);
            screen.addOption(1, Engine.getText(10), 0, 19, true);
            screen.addItem(new LayoutItem(Engine.getText(134), -1, screen, -1));
            break;

        case 21:
            {
                screen.setStyle(9, 37);
                screen.setMetric(12, 38);
                screen.addHeader(Engine.getText(22), -1, 1);
                screen.addOption(1, Engine.getText(4), 0, 17, true);
                FormLayout layout = screen;
                String args[] = new String[1];
                String s1 = "MIDlet-Version";
                args[0] = GameMidlet.instance.getGameProperty(s1, 1);
                layout.addItem(new LayoutItem(Engine.getFormattedText(52, args), -1, screen, -1));
                break;
            }

        case 22:
            {
                screen.setStyle(9, 37);
                screen.setMetric(12, 38);
                screen.addHeader(Engine.getText(21), -1, 1);
                screen.addOption(1, Engine.getText(4), 0, 17, true);
                screen.addItem(new LayoutItem(Engine.getFormattedText(130, new String[] {
                    Engine.getText(50)
                }), -1, screen, -1));
                screen.addItem(new LayoutItem(Engine.getText(49), -1, screen, -1));
                LayoutItem layoutitem1;
                (layoutitem1 = new LayoutItem()).setAttr(1, 0);
                screen.addItem(layoutitem1);
                layoutitem1.setText(Engine.getText(47), -1);
                break;
            }

        case 23:
            screen.addHeader(Engine.getText(7), -1, 1);
            screen.addOption(0, Engine.getText(9), 0, 10, false);
            screen.addOption(1, Engine.getText(10), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(134), -1, screen, -1));
            break;

        // Sums the stars of all 18 levels and counts the thresholds reached. For example, 25 stars
        // passes 6, 12 and 22, giving rating 3 and text ratingTextIds[3]. The two text rows come
        // before the three group rows, which is why onMenuCommand subtracts groupBase (2) from the
        // cursor.
        case 27:
            {
                screen.addHeader(Engine.getText(19), -1, 1);
                int rating = 0;
                int totalStars = 0;
                int j1 = 0;
                for(int k = 0; k < totalLevels; k++)
                    totalStars += BattleField.stars[k];

                for(int l = 0; l < starThresholds.length; l++)
                    if(starThresholds[l] <= totalStars)
                        rating++;

                LayoutItem layoutitem5;
                (layoutitem5 = new LayoutItem((new StringBuffer()).append("").append(totalStars).toString(), 175, screen, -1)).setAttr(15, 0x555555);
                screen.addItem(layoutitem5);
                LayoutItem layoutitem6;
                (layoutitem6 = new LayoutItem((new StringBuffer()).append(Engine.getText(63)).append(" ").append(Engine.getText(ratingTextIds[rating])).toString(), -1, screen, -1)).setAttr(15, 0x555555);
                screen.addItem(layoutitem6);
                layoutitem6.setAttr(15, 0x555555);
                screen.addOption(0, Engine.getText(5), 0, -2, true);
                screen.addOption(1, Engine.getText(4), 0, 17, true);
                for(int i3 = 0; i3 < 3; i3++)
                    screen.addItem(new LayoutItem(Engine.getText(groupNameIds[i3]), -1, screen, 28));

                break;
            }

        // Lists the levels of selectedGroup. A level with a positive best score shows the icon
        // BattleField.soundIds[bestRank]. A locked level shows icon 94 and is greyed, and an unlocked
        // level without a score shows no icon (-1).
        case 28:
            {
                screen.setMetric(14, Engine.screenWidth >> 3);
                screen.setMetric(15, Engine.screenWidth >> 3);
                screen.addHeader(Engine.getText(19), -1, 1);
                screen.addOption(1, Engine.getText(4), 0, 27, true);
                int k1 = 0;
                // Offset of the group in the global per-level arrays; for group 2 it is 8 + 5 =
                // 13.
                for(int l1 = 0; l1 < selectedGroup; l1++)
                    k1 += levelCounts[l1];

                for(int j2 = 0; j2 < levelCounts[selectedGroup]; j2++)
                {
                    int j3;
                    if(BattleField.bestScores[j2 + k1] <= 0)
                    {
                        if(!levelUnlocked[selectedGroup][j2])
                            j3 = 94;
                        else
                            j3 = -1;
                    } else
                    {
                        j3 = BattleField.soundIds[BattleField.bestRank[j2 + k1]];
                    }
                    screen.setStyle(9, 37);
                    LayoutItem layoutitem9 = new LayoutItem(Engine.getText(levelNameIds[selectedGroup][j2]), j3, screen, -1);
                    if(!levelUnlocked[selectedGroup][j2])
                        layoutitem9.setAttr(15, 0x555555);
                    screen.addItem(layoutitem9);
                }

                break;
            }

        // Difficulty page. Screen 38 has only a back option, which leads to 34 when
        // resumedFromMenu is set and to 18 otherwise. Screens 29 and 30 offer command 8 and a back
        // option to 35. The three text rows depend on selectedDifficulty being 0, 1 or higher. The
        // numbers filled into texts 131 and 132 are fixed per difficulty.
        case 29:
        case 30:
        case 38:
            {
                if(screenId == 38)
                {
                    screen.addHeader(Engine.getText(124), -1, 1);
                    if(resumedFromMenu)
                        screen.addOption(0, Engine.getText(8), 0, 34, true);
                    else
                        screen.addOption(0, Engine.getText(8), 0, 18, true);
                } else
                {
                    screen.addHeader(Engine.getText(16), -1, 1);
                    screen.addOption(0, Engine.getText(5), 0, 8, true);
                    screen.addOption(1, Engine.getText(4), 0, 35, true);
                }
                String s2;
                String s5;
                String s8;
                if(selectedDifficulty == 0)
                {
                    s2 = Engine.getText(44);
                    s5 = Engine.getFormattedText(131, new String[] {
                        Integer.toString(270), Integer.toString(167)
                    });
                    s8 = Engine.getFormattedText(132, new String[] {
                        Integer.toString(360)
                    });
                } else
                if(selectedDifficulty == 1)
                {
                    s2 = Engine.getText(45);
                    s5 = Engine.getFormattedText(131, new String[] {
                        Integer.toString(280), Integer.toString(173)
                    });
                    s8 = Engine.getFormattedText(132, new String[] {
                        Integer.toString(406)
                    });
                } else
                {
                    s2 = Engine.getText(46);
                    s5 = Engine.getFormattedText(131, new String[] {
                        Integer.toString(300), Integer.toString(186)
                    });
                    s8 = Engine.getFormattedText(132, new String[] {
                        Integer.toString(420)
                    });
                }
                // resetHighlight sets hintIcon to -1, so the first, text-less row is added without
                // an icon.
                resetHighlight();
                screen.addItem(new LayoutItem(null, hintIcon, screen, -1));
                screen.addItem(new LayoutItem(s2, -1, screen, -1));
                screen.setStyle(9, 37);
                screen.addItem(new LayoutItem(s5, -1, screen, -1));
                screen.addItem(new LayoutItem(s8, -1, screen, -1));
                break;
            }

        // Group picker. Each row reads "name n/count", where n is the length of the unbroken run
        // of unlocked levels from the start of the group. With levels 0 and 1 of group 1 unlocked,
        // it shows "... 2/5". A group whose first level is locked gets icon 94, grey text and no
        // target.
        case 34:
            screen.setMetric(14, Engine.screenWidth >> 3);
            screen.setMetric(15, Engine.screenWidth >> 3);
            screen.addHeader(Engine.getText(58), -1, 1);
            screen.addOption(0, Engine.getText(5), 0, -2, true);
            screen.addOption(1, Engine.getText(4), 0, 17, true);
            for(int i2 = 0; i2 < 3; i2++)
            {
                int i4;
                for(i4 = 0; i4 < levelUnlocked[i2].length && levelUnlocked[i2][i4]; i4++);
                LayoutItem layoutitem11 = new LayoutItem((new StringBuffer()).append(Engine.getText(groupNameIds[i2])).append(" ").append(i4).append("/").append(levelCounts[i2]).toString(), levelUnlocked[i2][0] ? -1 : 94, screen, levelUnlocked[i2][0] ? 35 : -1);
                if(!levelUnlocked[i2][0])
                    layoutitem11.setAttr(15, 0x555555);
                screen.addItem(layoutitem11);
            }

            break;

        case 35:
            {
                // levelIndex may still hold a value from another group, or a global index, so
                // anything past the current group's count is reset to 0.
                levelIndex = levelIndex < levelCounts[currentGroup] ? levelIndex : 0;
                screen.addOption(0, Engine.getText(5), 0, -2, true);
                screen.addOption(1, Engine.getText(4), 0, 34, true);
                int j4 = 0;
                int k4 = 0;
                screen.addHeader((new StringBuffer()).append(Engine.getText(groupNameIds[currentGroup])).append(" ").append(levelIndex + 1).append("/").append(levelCounts[currentGroup]).toString(), -1, 1);
                // Only an unlocked level gets this extra slot-0 option leading to command 30.
                if(levelUnlocked[currentGroup][levelIndex])
                    screen.addOption(0, Engine.getText(5), 0, 30, true);
                screen.setMetric(16, (Engine.screenHeight >> 3) + (Engine.screenHeight >> 2) + 19);
                screen.addItem(new LayoutItem(Engine.getText(levelNameIds[currentGroup][levelIndex]), -1, screen, -1));
                screen.setStyle(9, 37);
                k4 = 0;
                // k4 becomes the global index of the shown level, e.g. group 1, level 2 gives 8 +
                // 2 = 10, and its star count is shown out of 5.
                for(int l4 = 0; l4 < currentGroup; l4++)
                    k4 += levelCounts[l4];

                k4 += levelIndex;
                screen.addItem(new LayoutItem((new StringBuffer()).append(BattleField.stars[k4]).append("/5").toString(), 175, screen, -1));
                // Restarting the frame clock and setting scrollForward prepares the first slide
                // phase. The slide only runs if progress was set to 0 before this call, as
                // handleNavigation does; onMenuCommand sets -1 instead.
                lastTickMs = (int)System.currentTimeMillis();
                scrollForward = true;
                break;
            }

        case 39:
            screen.addHeader(Engine.getText(58), -1, 1);
            screen.addOption(0, Engine.getText(8), 0, 34, true);
            screen.addOption(1, Engine.getText(4), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(129), -1, screen, -1));
            break;

        case 40:
            screen.addHeader(Engine.getText(137), -1, 1);
            screen.addOption(0, Engine.getText(9), 0, 43, false);
            screen.addOption(1, Engine.getText(10), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(139), -1, screen, -1));
            break;

        case 41:
            screen.setStyle(9, 37);
            screen.setMetric(12, 38);
            screen.addHeader(Engine.getText(137), -1, 1);
            screen.addOption(1, Engine.getText(4), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(138), -1, screen, -1));
            break;

        case 44:
            screen.setStyle(9, 37);
            screen.setMetric(12, 38);
            screen.addHeader(Engine.getText(140), -1, 1);
            screen.addOption(1, Engine.getText(4), 0, 17, true);
            screen.addItem(new LayoutItem(Engine.getText(141), -1, screen, -1));
            break;

        case 45:
            screen.addItem(new LayoutItem(Engine.getText(127), -1, screen, -1));
            screen.addOption(0, Engine.getText(8), 0, 17, true);
            break;

        case 46:
        case 47:
            screen.addItem(new LayoutItem(Engine.getText(128), -1, screen, -1));
            if(screenId == 46)
                screen.addOption(0, Engine.getText(9), 0, 48, true);
            else
                screen.addOption(0, Engine.getText(9), 0, 49, true);
            screen.addOption(1, Engine.getText(10), 0, 17, true);
            break;

        default:
            break;
        }
        // Outside play, the remembered focus starts as the form's current focus; paintPart
        // compares against it to notice that focus has moved.
        if(state != 4)
            focusItem = screen.getFocusItem();
        currentMenu = screen;
        screen.applySlots();
        Engine.setLayoutMode(2);
        Engine.commitScreen();
        int l3;
        // Only plain menus (menuType 0) are centred. For example, view height 320, row offset 40
        // and total height 160 give 160 - 40 - 80 = 40 as the top margin, while zero or less
        // leaves the form's own top.
        if(menuType == 0)
        {
            // Center the menu vertically when it fits on the screen
            if((l3 = (Engine.getViewHeight() >> 1) - screen.sizeOf(2) - (screen.totalHeight() >> 1)) > 0)
                screen.setMetric(16, l3);
        } else
        if(menuType == 2)
            return;
    }

    /**
     * Leaves the menus for play. With currentMenu null, handleKey and tick route to the game;
     * music stops and text 11 is shown through Engine.showMessage.
     */
    private void resetMenuScreen()
    {
        currentMenu = null;
        Engine.stopMusic();
        Engine.setSoftKey(0, Engine.getText(11), 1);
        Engine.setLayoutMode(2);
        Engine.commitScreen();
    }

    /**
     * Gives the two pagers first claim on a key before the form sees it; true means the key was
     * consumed. Keys 3 and 14 step back, and 4 and 16 step forward.
     */
    private boolean handleNavigation(int key, FormLayout menu)
    {
        if(menuType == 2)
        {
            if((key == 3 || key == 14) && levelIndex - 1 >= 0)
            {
                levelIndex--;
                progress = 0;
                scrollLeft = false;
                showScreen(35);
                return true;
            }
            // Stepping forward needs the next level to exist in the group and be unlocked;
            // stepping back only needs an index above 0.
            if((key == 4 || key == 16) && levelIndex + 1 < levelCounts[currentGroup] && levelUnlocked[currentGroup][levelIndex + 1])
            {
                levelIndex++;
                progress = 0;
                scrollLeft = true;
                showScreen(35);
                return true;
            }
        } else
        if(menuType == 1)
        {
            // byte0 counts groups 1 and 2 whose first level is unlocked, and it is the highest
            // difficulty offered. With one such group the value cycles 0, 1, 0 and wraps in both
            // directions.
            byte byte0 = 0;
            for(int j = 1; j < 3; j++)
                if(levelUnlocked[j][0])
                    byte0++;

            // While no later group is open, or after game over, the keys fall through to the form.
            if(byte0 > 0 && !BattleField.gameOver)
            {
                if(key == 3 || key == 14)
                {
                    if(selectedDifficulty - 1 < 0)
                        selectedDifficulty = byte0;
                    else
                        selectedDifficulty--;
                    progress = 0;
                    scrollLeft = false;
                } else
                if(key == 4 || key == 16)
                {
                    if((selectedDifficulty + 1) > byte0)
                        selectedDifficulty = 0;
                    else
                        selectedDifficulty++;
                    progress = 0;
                    scrollLeft = true;
                } else
                {
                    return false;
                }
                // Screen 30 is rebuilt for the new difficulty; progress 0 restarts the slide and
                // scrollLeft sets its direction.
                showScreen(30);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills a rectangle with image 179 repeated every 72 pixels across and 49 down, clipped to the
     * rectangle. A width of 150 draws columns at x, x+72 and x+144, the last one cut by the clip.
     * The caller's clip is saved and restored, so later drawing keeps its own bounds.
     */
    public static final void drawTiledRect(int x, int y, int width, int height, Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        for(int row = y; row < y + height; row += 49)
        {
            for(int col = x; col < x + width; col += 72)
                Engine.drawSprite(col, row, 179);

        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Callback from FormLayout while it draws. It receives event i and an area given as x (j), y
     * (k), width (l) and height (i1). In play, event 4 fills the area with tiles. Event 9 draws
     * the band behind the focused row, event 8 slides two markers beside the focused item, and
     * event 1 in the menus paints the background, the scrolling strips and the pager contents. In
     * state 1 every event answers true at once, and event 2 always answers false.
     */
    public final boolean paintPart(FormLayout formlayout, LayoutItem layoutitem, int i, int j, int k, 
            int l, int i1)
    {
        if(state == 1)
            return true;
        if(i == 2)
            return false;
        if(i == 4 && state == 4)
            drawTiledRect(j, k, l, i1, Engine.getGraphics());
        if(i == 9)
        {
            if(state != 4)
            {
                // Moves the strip by frameDelta * 50 << 4 units per call. A 20 ms frame moves
                // 16000 units, just under one pixel of 16384, since the shift is read as scrollPos
                // >> 14.
                scrollPos -= frameDelta * 50 << 4;
                int j2;
                // Past either end of 0..68 the value restarts at 0x110000, which is 68 << 14, so
                // the strip keeps running down from 68.
                if((j2 = scrollPos >> 14) < 0 || j2 > 68)
                {
                    scrollPos = 0x110000;
                    j2 = 68;
                }
                // After focus has moved, menuY closes half a row height per call toward the new
                // row and snaps to it once it would pass. Otherwise it follows the row directly.
                if(formlayout.getFocusItem() != focusItem)
                {
                    if(k > menuY)
                    {
                        menuY += i1 >> 1;
                        if(k < menuY)
                            menuY = k;
                    } else
                    if(k < menuY)
                    {
                        menuY -= i1 >> 1;
                        if(k > menuY)
                            menuY = k;
                    }
                } else
                {
                    menuY = k;
                }
                // Tiles 99 are drawn every 68 pixels, from -68 to past the view width, so a shift
                // of up to 68 never leaves a gap.
                Engine.getGraphics().setClip(0, menuY, Engine.screenWidth, i1);
                for(int k2 = -68; k2 < Engine.getViewWidth() + 68; k2 += 68)
                    Engine.drawTileFrame(k2 + j2, menuY + (i1 >> 1), 2, 99);

                return false;
            }
        } else
        if(i == 8 && state != 4 && formlayout.getFocusItem() != null && layoutitem == focusItem)
        {
            // While focus is moving, the markers spread by frameDelta * 7 >> 4 pixels per call, 21
            // for a 50 ms frame. Once the left one would reach x 0, the new focus is adopted and
            // slideFinished is set.
            if(!slideFinished)
            {
                if(formlayout.getFocusItem() != focusItem)
                {
                    if(j - 4 - slideOffset <= 0)
                    {
                        focusItem = formlayout.getFocusItem();
                        slideFinished = true;
                    } else
                    {
                        slideOffset += frameDelta * 7 >> 4;
                    }
                } else
                if(slideOffset > 0)
                {
                    // Back on the same focus the markers close in. l2 = |6 - offset / (x / 7)|, so
                    // the step frameDelta * (7 - l2) >> 4 depends on how far out they still are,
                    // and the offset is clamped at 0. Items at x 7 or less skip the step.
                    if(j > 7)
                    {
                        int l2 = Math.abs(6 - slideOffset / (j / 7));
                        slideOffset -= frameDelta * (7 - l2) >> 4;
                    }
                    if(slideOffset < 0)
                        slideOffset = 0;
                } else
                {
                    slideOffset = 0;
                }
                Engine.getGraphics().setClip(0, k, Engine.screenWidth, i1);
                Engine.drawSprite((j - 4) - slideOffset, k + (i1 >> 1), 95);
                Engine.drawSprite(j + l + 4 + slideOffset, k + (i1 >> 1), 96);
                return true;
            }
            // The call after a finished slide lands here. The flag is cleared and the offset set
            // to x - 4, which puts the left marker at the screen edge so both slide in again.
            slideFinished = false;
            slideOffset = j - 4;
        }
        // Background pass in the menus. frameDelta is measured here once per frame and then used
        // by events 8 and 9 and by the slide below.
        if(i == 1 && state == 3)
        {
            frameDelta = (int)System.currentTimeMillis() - lastTickMs;
            lastTickMs = (int)System.currentTimeMillis();
            Engine.getGraphics().setColor(0);
            Engine.getGraphics().fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            // j1 is the row's y plus the form's row offset 2, the top the pager decorations are
            // placed against.
            int j1 = k + screen.sizeOf(2);
            if(menuType != 0)
            {
                // The background strips move opposite to the band of event 9 and four times slower
                // per ms (<< 2 against << 4). Out-of-range values restart at 0, and the frame then
                // uses a shift of 68.
                scrollPos += frameDelta * 50 << 2;
                int i2;
                if((i2 = scrollPos >> 14) < 0 || i2 > 68)
                {
                    scrollPos = 0;
                    i2 = 68;
                }
                // Two strips, tiles 101 above and 100 below, frame a black band a quarter of the
                // height tall, starting one eighth of the height down. The level pager moves it 19
                // pixels lower.
                int j3 = j1 + (i1 >> 3);
                if(menuType == 2)
                    j3 += 19;
                Engine.getGraphics().setColor(0);
                Engine.getGraphics().fillRect(0, j3, Engine.screenWidth, i1 >> 2);
                for(int i3 = -68; i3 < Engine.getViewWidth() + 68; i3 += 68)
                {
                    Engine.drawTileFrame(i3 + i2, j3, 2, 101);
                    Engine.drawTileFrame(i3 + i2, j3 + (i1 >> 2), 2, 100);
                }

                // The slide has two phases of 100 ms each, with scrollX = progress * screenWidth /
                // 100; at progress 50 on a 240-pixel screen scrollX is 120. Going forward, the old
                // content leaves to the left (-scrollX) and the new enters from the right (width -
                // scrollX). Going back, it leaves right and enters from the left (scrollX -
                // width). Entering values are clamped at 0.
                if(progress > -1)
                {
                    progress += frameDelta;
                    scrollX = (progress * Engine.screenWidth) / 100;
                    if(scrollLeft)
                    {
                        if(scrollForward)
                        {
                            scrollX = -scrollX;
                        } else
                        {
                            scrollX = Engine.screenWidth - scrollX;
                            if(scrollX < 0)
                                scrollX = 0;
                        }
                    } else
                    if(!scrollForward)
                    {
                        scrollX -= Engine.screenWidth;
                        if(scrollX > 0)
                            scrollX = 0;
                    }
                    // After the first phase the second starts at 0, and the difficulty pager also
                    // clears its hint icon. After the second phase, progress -1 stops the slide
                    // and scrollX stays 0.
                    if(progress > 100)
                        if(scrollForward)
                        {
                            scrollForward = false;
                            progress = 0;
                            if(menuType == 1)
                                resetHighlight();
                        } else
                        {
                            progress = -1;
                        }
                } else
                {
                    scrollX = 0;
                }
            }
            // k2 is the global index of the level drawn. During the first phase the level being
            // left is drawn, because handleNavigation already changed levelIndex; after stepping
            // forward that is levelIndex - 1.
            if(menuType == 2)
            {
                int k1 = 0;
                for(int j2 = 0; j2 < currentGroup; j2++)
                    k1 += levelCounts[j2];

                int k2;
                if(progress > -1 && scrollForward && levelIndex > -1 && levelIndex < levelCounts[currentGroup])
                    if(scrollLeft)
                        k2 = k1 + (levelIndex - 1);
                    else
                        k2 = k1 + (levelIndex + 1);
                else
                    k2 = k1 + levelIndex;
                int i3 = j1 + (i1 >> 2);
                i3 += 19;
                // The level image is centred in the row and moved by scrollX. The rank badge, 20
                // pixels in from the image's lower right corner, appears only when the level has a
                // rank and no slide is running.
                Engine.drawSprite(j + (l >> 1) + scrollX, i3, tileImageIds[k2]);
                if(BattleField.bestRank[k2] > 0 && progress <= -1)
                    Engine.drawSprite((j + (l >> 1) + (Engine.getSpriteMetric(tileImageIds[k2], 0) >> 1)) - 20, (i3 + (Engine.getSpriteMetric(tileImageIds[k2], 1) >> 1)) - 20, BattleField.soundIds[BattleField.bestRank[k2]]);
                int l3;
                // Type icon taken from tileTypes: 0 gives 89, 1 gives 90, 2 gives 92, 4 gives 91,
                // and 3 falls to 93. It moves by -scrollX, against the level image.
                switch(tileTypes[k2])
                {
                case 0:
                    l3 = 89;
                    break;

                case 1:
                    l3 = 90;
                    break;

                case 2:
                    l3 = 92;
                    break;

                case 4:
                    l3 = 91;
                    break;

                default:
                    l3 = 93;
                    break;
                }
                Engine.drawSprite((j + (l >> 1)) - scrollX, j1 - 2, l3);
                // Marker 11 at the row's left edge and 12 at its right appear only when the
                // neighbouring level in that direction is unlocked, matching what handleNavigation
                // accepts.
                if(levelIndex - 1 >= 0 && levelUnlocked[currentGroup][levelIndex - 1])
                    Engine.drawSprite(j, i3, 11);
                if(levelIndex + 1 < levelCounts[currentGroup] && levelUnlocked[currentGroup][levelIndex + 1])
                    Engine.drawSprite(j + l, i3, 12);
            } else
            if((menuType == 1 || BattleField.gameOver) && !gameStarted)
            {
                // Difficulty pager before any game is started: draws the hint icon if one is set.
                // Markers 11 and 12 follow 12 pixels lower, only when a later group is open and
                // the game is not over, as in handleNavigation.
                int l1 = j1 + (i1 >> 2);
                if(hintIcon >= 0)
                    Engine.drawSprite(j + (l >> 1) + scrollX, l1, hintIcon);
                byte byte0 = 0;
                for(int l2 = 1; l2 < 3; l2++)
                    if(levelUnlocked[l2][0])
                        byte0++;

                if(byte0 <= 0 || BattleField.gameOver)
                    return false;
                l1 += 12;
                Engine.drawSprite(j, l1, 11);
                Engine.drawSprite(j + l, l1, 12);
            }
            return false;
        }
        return true;
    }

    /**
     * When flag is set on a language list (14 or 15), the header is replaced by column 3 of the
     * entry under the cursor. On screen 15 the option in slot 1 also takes its label from column
     * 4.
     */
    public final void focusChanged(FormLayout formlayout, LayoutItem layoutitem, boolean flag)
    {
        if(flag && (formlayout.menuId == 15 || formlayout.menuId == 14))
        {
            String as[][] = Engine.getMenuEntries();
            formlayout.addHeader(as[formlayout.focus][3], -1, 1);
            if(formlayout.menuId == 15)
                screen.setOptionLabel(1, as[formlayout.focus][4], 0);
        }
    }

    /**
     * Keys go to the open form, after the pagers get a chance to consume them. Without a form,
     * they reach the game only in state 4 and are dropped during the splash or in menus.
     */
    public final void handleKey(int i)
    {
        if(currentMenu != null)
        {
            if(handleNavigation(i, currentMenu))
                return;
            currentMenu.handleKey(i);
            return;
        }
        if(state == 2)
            return;
        if(state == 3)
            return;
        if(state == 4)
            dispatchKey(i);
    }

    /**
     * Per-frame update. The countdown runs regardless of the menu, shrinking by Engine.frameTimeMs
     * and firing command 17 once when it reaches 0. An open form is laid out and ticked;
     * otherwise, in play, the game's frame result is returned.
     */
    public final int tick(int i)
    {
        if(countdownActive)
        {
            countdownMs -= Engine.frameTimeMs;
            if(countdownMs <= 0)
            {
                onMenuCommand(17, null, null);
                countdownActive = false;
            }
        }
        if(currentMenu != null)
        {
            currentMenu.applySlots();
            currentMenu.tickLabel();
        } else
        {
            if(state == 2)
                return 0;
            if(state == 4)
                return routeKey(i);
        }
        return 0;
    }

    /**
     * Draw pass. In state 2 it shows the loading bar until the first splash resource is ready,
     * then each splash for its duration, with advanceLoad moving on. Otherwise j selects the pass.
     * For 1, play returns any nonzero getTileState result and menus refresh the form; for 2, the
     * loading bar is drawn.
     */
    public final int paintScreen(int i, int j)
    {
        Graphics g = Engine.getGraphics();
        if(state == 2)
        {
            // loadStep -1 means no splash is ready yet, so advanceLoad is polled every frame until
            // the first resource is loaded.
            if(loadStep < 0)
            {
                drawIntro(g);
                advanceLoad();
            } else
            {
                drawSplash(g);
                // Each splash stays for loadDurations[loadStep] ms before advanceLoad is asked to
                // move on, and advanceLoad still waits for the next resource.
                if(System.currentTimeMillis() - stepStartMs > loadDurations[loadStep])
                    advanceLoad();
            }
            return 0;
        }
        if(j == 1)
        {
            if(state == 4 && (i = getTileState(i)) != 0)
                return i;
            if(currentMenu != null)
                currentMenu.paint();
        } else
        if(j == 2)
            drawLoadingBar(g);
        return 0;
    }

    /**
     * Draws either a frame image or a text. For j == 1 the frame goes 2 pixels lower. It sits at x
     * = BattleField.frameCounter + 1 when anchor bit 4 is set, else at BattleField.frameCounter + BattleField.clipWidth
     * - 4. Image 88 is used only when i1 is 0 or 16, since only then does i1 | 0x10 equal 16;
     * otherwise image 87. Any other j draws s with font 37 in white.
     */
    public final void drawLabel(int i, String s, int j, int k, int l, int i1)
    {
        if(j == 1)
        {
            l += 2;
            int j1;
            if((i1 & 4) != 0)
                j1 = BattleField.frameCounter + 1;
            else
                j1 = (BattleField.frameCounter + BattleField.clipWidth) - 3 - 1;
            Engine.drawTileFrame(j1, l, i1, (i1 | 0x10) != 16 ? 87 : 88);
            return;
        } else
        {
            Engine.selectFont(37, 3);
            Engine.setParam(0, 0xffffff);
            Engine.setParam(1, 0);
            Engine.drawString(s, 0, s.length(), k, l, i1);
            return;
        }
    }

    /**
     * Soft key 1 loads the set used by Engine screen 0 and opens it. Soft key 3 during play flags
     * a quit, opens screen 5 and stops all sounds.
     */
    public final void onSoftKey(int i)
    {
        if(i == 1)
        {
            showPauseMenu();
            Engine.setScreen(0);
        }
        if(i == 3 && state == 4)
        {
            quitRequested = true;
            Engine.setScreen(5);
            Engine.stopAllSounds();
        }
    }

    public final void saveGame()
    {
        saveProgress();
    }

    /**
     * Runs command i as a series of steps. Each call does step j and returns the number of the
     * next step for the same command, or 0 when the command is done. For example, command 6 goes
     * 0, 100, 101, 102 and on to 1.
     */
    public final int onCommand(int i, int j)
    {
        switch(i)
        {
        // A stored "L" byte from 0 up to Engine.getSoundCount() - 1 is used directly, and the
        // command moves to Engine screen 2. Otherwise the names in column 1 of the entries go to
        // selectLocale. A negative answer r stores -1 - r as the preselection and continues with
        // step 1, which opens the language list.
        case 0:
            if(j == 0)
            {
                byte abyte0[];
                if((abyte0 = Engine.loadData("L")) != null && abyte0[0] >= 0 && abyte0[0] < Engine.getSoundCount())
                {
                    Engine.setLanguage(abyte0[0]);
                    Engine.setScreen(2);
                    return 0;
                }
                String as[][];
                String as1[] = new String[(as = Engine.getMenuEntries()).length];
                for(int i2 = 0; i2 < as.length; i2++)
                    as1[i2] = as[i2][1];

                int l;
                if((l = selectLocale(as1, -1)) < 0)
                {
                    selectedIndex = -1 - l;
                    return 1;
                } else
                {
                    Engine.setLanguage(l);
                    Engine.setScreen(2);
                    return 0;
                }
            } else
            if(j == 1)
            {
                showScreen(14);
                return 0;
            } else
            {
                return 0;
            }

        // Boot loading. Step 0 switches to the splash state with no step ready, and each step j
        // loads loadCommands[j] and returns j + 1. Once all are requested, the menu resources are
        // set up, music starts if sound is on, and saved progress is read.
        case 1:
            Engine.setDelay(50);
            if(j >= 0 && j < loadCommands.length)
            {
                if(j == 0)
                {
                    loadStep = -1;
                    state = 2;
                }
                Engine.loadSound(loadCommands[j]);
                return j + 1;
            }
            if(j == loadCommands.length)
            {
                releaseAssets();
                if(Engine.isSoundOn())
                    Engine.setMusic(0);
                loadProgress();
                return 0;
            } else
            {
                return 0;
            }

        // Language change. Step 0 unloads 31, 32 and 30, and step 1 stores the cursor row as "L",
        // switches to it and loads the three again. Step 2 shows screen 16 on first start (no
        // form, or the start-up list 14) and the options screen 19 otherwise.
        case 2:
            if(j == 0)
            {
                Engine.unloadSound(31);
                Engine.unloadSound(32);
                Engine.unloadSound(30);
                return 1;
            }
            if(j == 1)
            {
                if(currentMenu != null)
                {
                    int cursor = currentMenu.focus;
                    Engine.saveData("L", new byte[] {
                        (byte)cursor
                    });
                    Engine.setLanguage(cursor);
                }
                Engine.loadSound(31);
                Engine.loadSound(32);
                Engine.loadSound(30);
                return 2;
            }
            if(j == 2)
            {
                if(currentMenu == null || currentMenu.menuId == 14)
                {
                    Engine.loadSound(10);
                    showScreen(16);
                } else
                {
                    showScreen(19);
                }
                return 0;
            } else
            {
                return 0;
            }

        // Command 3 turns sound on and 4 turns it off; both then move to Engine screen 1 with no
        // form open.
        case 3:
        case 4:
            Engine.setSoundOn(i == 3);
            Engine.setScreen(1);
            currentMenu = null;
            Engine.stopMusic();
            return 0;

        // Return to the menus. Step 0 stops sounds and swaps game resources for menu ones, and
        // step 1 enters state 3. Command 5 then opens the main menu, and 25 opens the level pager
        // at the group's first unranked level. 26 opens the difficulty page with difficulty
        // currentGroup + 1, capped at 2.
        case 5:
        case 25:
        case 26:
            if(j == 0)
            {
                Engine.stopAllSounds();
                releaseAssets();
                return 1;
            }
            if(j == 1)
            {
                state = 3;
                if(i == 26)
                {
                    selectedDifficulty = (byte)(currentGroup + 1);
                    if(selectedDifficulty >= 3)
                        selectedDifficulty = 2;
                    resetHighlight();
                    menuType = 1;
                    showScreen(38);
                } else
                if(i == 25)
                {
                    levelIndex = findFirstEmpty(currentGroup);
                    menuType = 2;
                    showScreen(35);
                } else
                {
                    showScreen(17);
                }
                Engine.playSound(33, -1);
                return 0;
            } else
            {
                return 0;
            }

        // Entering play. Steps 100..199 go through nextLoadStep, whose final 199 becomes step 1.
        // Step 1 sets up a new game or resumes one, enters state 4, drops the form and plays the
        // current group's entry of nextScreenIds.
        case 6:
            if(j == 0)
            {
                Engine.stopAllSounds();
                return 100;
            }
            if(j >= 100 && j < 200)
            {
                if((j = nextLoadStep(j)) == 199)
                    j = 1;
                return j;
            }
            if(j == 1)
            {
                if(!gameStarted)
                {
                    gameStarted = true;
                    initGame();
                } else
                {
                    BattleField.resumePending();
                    loadDefaults();
                }
                BattleField.clipInitialized = false;
                quitRequested = false;
                BattleField.dirty = true;
                state = 4;
                resetMenuScreen();
                if(!quitRequested && nextScreenIds[currentGroup] > 0)
                    Engine.playSound(nextScreenIds[currentGroup], -1);
                return 0;
            } else
            {
                return 0;
            }

        // Clears scores, ranks, stars and unlocks for all 18 levels and reopens the first three
        // levels of group 0. It then saves and returns to the options screen, leaving the lives
        // count as it is.
        case 11:
            {
                int l1 = 0;
                for(int j2 = 0; j2 < 3; j2++)
                {
                    for(int k2 = 0; k2 < levelCounts[j2]; k2++)
                    {
                        BattleField.bestScores[l1] = 0;
                        BattleField.bestRank[l1] = 0;
                        BattleField.stars[l1] = 0;
                        l1++;
                        levelUnlocked[j2][k2] = false;
                    }

                }

                selectedMode = 0;
                levelUnlocked[0][0] = true;
                levelUnlocked[0][1] = true;
                levelUnlocked[0][2] = true;
                selectedDifficulty = 0;
                saveProgress();
                gameStarted = false;
                showScreen(19);
                return 0;
            }

        // Toggling sound rewrites the focused item's text (135 on, 136 off). When sound comes on,
        // music 0 starts and step 1 plays id 33.
        case 12:
            if(j == 0)
            {
                Engine.setSoundOn(!Engine.isSoundOn());
                LayoutItem layoutitem;
                (layoutitem = currentMenu.getFocusItem()).setText(Engine.getText(Engine.isSoundOn() ? 135 : 136), layoutitem.owner.focus);
                if(Engine.isSoundOn())
                {
                    Engine.setMusic(0);
                    return 1;
                } else
                {
                    return 0;
                }
            }
            if(j == 1)
            {
                Engine.playSound(33, -1);
                return 0;
            } else
            {
                return 0;
            }

        // Reopening the language list. With no entries loaded, step 0 unloads 30 and step 1 clears
        // and loads it again. Step 2, or step 0 when entries exist, shows screen 15.
        case 15:
            if(Engine.getMenuEntries() == null && j == 0)
            {
                Engine.unloadSound(30);
                return 1;
            }
            if(j == 1)
            {
                Engine.clearSounds();
                Engine.loadSound(30);
                return 2;
            } else
            {
                showScreen(15);
                return 0;
            }

        case 21:
        case 22:
        case 46:
        case 47:
            showScreen(i);
            return 0;

        // Command 36 resets the game data and marks it dirty without changing state or screen.
        case 36:
            initGame();
            BattleField.dirty = true;
            return 0;

        case 37:
            return 0;

        default:
            return 0;
        }
    }

    /**
     * Handles the id of an activated item or option. Some ids go straight to Engine.setScreen;
     * others rebuild the form with showScreen after setting menuType and game flags. Command 7
     * with no game running, and command 48, leave the switch and reach the random level choice at
     * the end.
     */
    public final void onMenuCommand(int i, FormLayout formlayout, LayoutItem layoutitem)
    {
        switch(i)
        {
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
            Engine.setScreen(i);
            return;

        case 7:
            if(gameStarted)
            {
                Engine.setScreen(46);
                return;
            }
            break;

        case 8:
            gameStarted = false;
            menuType = 0;
            resumedFromMenu = true;
            Engine.setScreen(6);
            return;

        case 10:
            Engine.reset();
            return;

        case 13:
            return;

        // With a game in progress, 34 and 39 first ask through screen 47. Otherwise they fall
        // through, clearing gameOver as 18 does, and show their screen as a plain menu.
        case 34:
        case 39:
            if(gameStarted)
            {
                BattleField.gameOver = false;
                Engine.setScreen(47);
                return;
            }

        case 18:
            BattleField.gameOver = false;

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
            menuType = 0;
            showScreen(i);
            return;

        // The screen listing groups has two text rows before them, so cursor 2 is group 0. After
        // showing the screen this case falls into default and returns.
        case 28:
            selectedGroup = formlayout.focus - groupBase;
            showScreen(i);

        default:
            return;

        // Turns levelIndex into a global index by adding the counts of the earlier groups. It
        // takes that level's type as the game difficulty and opens the difficulty page with no
        // slide running.
        case 29:
        case 30:
            for(int j = 0; j < currentGroup; j++)
                levelIndex += levelCounts[j];

            BattleField.selectedIndex = levelIndex;
            tileType = tileTypes[BattleField.selectedIndex];
            BattleField.difficulty = tileType;
            progress = -1;
            resetHighlight();
            menuType = 1;
            showScreen(i);
            return;

        // From a plain menu, the cursor row is the group and the pager starts at its first
        // unranked level; from inside the pager, the current group and level are kept, and back
        // from the difficulty page the global index turns back into the level within the group.
        case 35:
            if(menuType == 0)
            {
                currentGroup = (byte)formlayout.focus;
                levelIndex = findFirstEmpty(currentGroup);
            }
            else if(menuType == 1)
                for(int j = 0; j < currentGroup; j++)
                    levelIndex -= levelCounts[j];
            menuType = 2;
            progress = -1;
            showScreen(i);
            return;

        // Asks the platform to open moreGamesUri, then stops sounds; a failure of the request
        // itself is swallowed. 43 also resets the Engine. Only an exception outside the inner try
        // shows screen 44.
        case 42:
            try
            {
                String uri = moreGamesUri;
                try
                {
                    GameMidlet.instance.platformRequest(uri);
                }
                catch(Exception exception) { }
                Engine.stopAllSounds();
                return;
            }
            catch(Exception exception1)
            {
                showScreen(44);
                return;
            }

        case 43:
            try
            {
                String uri = moreGamesUri;
                try
                {
                    GameMidlet.instance.platformRequest(uri);
                }
                catch(Exception exception) { }
                Engine.stopAllSounds();
                Engine.reset();
                return;
            }
            catch(Exception exception1)
            {
                showScreen(44);
                return;
            }

        case 48:
            break;

        // Ends the current game and opens the same group screen as the main menu row: 34 when
        // selectedMode is 1, otherwise 39.
        case 49:
            gameStarted = false;
            if(selectedMode == 1)
            {
                onMenuCommand(34, null, null);
                return;
            }
            onMenuCommand(39, null, null);
            return;
        }
        // Pick a random unlocked level of a random available tile type
        gameStarted = false;
        // Random pick. It walks the groups while their first level is unlocked, counting them in
        // openGroups. Within each, it walks the leading unlocked levels, counting them in
        // openLevels and marking tileTypes[openLevels] as an available type.
        menuType = 0;
        int openLevels = 0;
        int openGroups = 0;
        boolean typeOpen[] = new boolean[typeCount];
        for(int group = 0; group < 3 && levelUnlocked[group][0]; group++)
        {
            openGroups++;
            for(int k = 0; k < levelCounts[group] && levelUnlocked[group][k]; k++)
            {
                typeOpen[tileTypes[openLevels]] = true;
                openLevels++;
            }

        }

        // A random start type advances, wrapping at typeCount, to the first marked type. A random
        // start index below openLevels then advances, wrapping at openLevels, to the first index
        // of that type. Both loops end because every marked type came from one of the first
        // openLevels indices.
        int type = Math.abs(BattleField.nextRandom() % typeCount);
        while(!typeOpen[type])
        {
            type++;
            if(type >= typeCount)
                type = 0;
        }
        int level = Math.abs(BattleField.nextRandom() % openLevels);
        while(tileTypes[level] != type)
        {
            if(++level >= openLevels)
                level = 0;
        }
        tileType = type;
        BattleField.difficulty = tileType;
        levelIndex = level;
        BattleField.selectedIndex = levelIndex;
        // The group is the one whose range of global indices holds the level.
        for(currentGroup = 0; level >= levelCounts[currentGroup]; currentGroup++)
            level -= levelCounts[currentGroup];
        // Difficulty is random in 0 .. openGroups - 1, one value per open group. resumedFromMenu
        // false makes screen 38's back option lead to 18.
        selectedDifficulty = (byte)Math.abs(BattleField.nextRandom() % openGroups);
        resumedFromMenu = false;
        Engine.setScreen(6);
    }

    /**
     * Reads BRNT_SAV in the order saveProgress writes it. First, per level, come an int best
     * score, a byte rank and a byte star count; then the unlock flags of each group's levels; then
     * selectedMode, one skipped byte and the lives count. Remaining lives enable the timed screen
     * after the splash. An IOException stops reading and keeps whatever was already read. Without
     * a record, progress is cleared, three levels of group 0 are opened and lives start at 3.
     */
    private void loadProgress()
    {
        byte savedData[];
        if((savedData = Engine.loadData("BRNT_SAV")) != null)
        {
            try
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(savedData);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                int i1 = 0;
                for(int l = 0; l < 3; l++)
                {
                    for(int k1 = 0; k1 < levelCounts[l]; k1++)
                    {
                        BattleField.bestScores[i1] = datainputstream.readInt();
                        BattleField.bestRank[i1] = datainputstream.readByte();
                        BattleField.stars[i1] = datainputstream.readByte();
                        i1++;
                    }

                }

                for(int i2 = 0; i2 < 3; i2++)
                {
                    for(int j2 = 0; j2 < levelCounts[i2]; j2++)
                        levelUnlocked[i2][j2] = datainputstream.readBoolean();

                }

                selectedMode = datainputstream.readByte();
                datainputstream.readByte();
                livesLeft = datainputstream.readByte();
                if(livesLeft > 0)
                    retryAllowed = true;
                return;
            }
            catch(IOException ioexception)
            {
                return;
            }
        }
        livesLeft = 3;
        retryAllowed = true;
        // A fresh array replaces the unlock table, so every slot starts false, including those
        // past each group's count.
        levelUnlocked = new boolean[3][maxLevelsPerGroup];
        int k = 0;
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < levelCounts[i]; j++)
            {
                BattleField.bestScores[k] = 0;
                BattleField.bestRank[k] = 0;
                BattleField.stars[k] = 0;
                k++;
                levelUnlocked[i][j] = false;
            }

        }

        levelUnlocked[0][0] = true;
        levelUnlocked[0][1] = true;
        levelUnlocked[0][2] = true;
        selectedMode = 0;
    }

    /**
     * Writes the record that loadProgress reads and stores it under BRNT_SAV. Each of the 18
     * levels takes 6 bytes, followed by 18 unlock bytes and 3 trailing bytes. The size worked out
     * first, (3 * 8 + 1) * 4 + 3 * 8 + 2 = 126, is the stream's starting capacity, and
     * ByteArrayOutputStream grows past it as needed. On IOException nothing is stored.
     */
    public final void saveProgress()
    {
        try
        {
            int i = (3 * maxLevelsPerGroup + 1) * 4 + 3 * maxLevelsPerGroup;
            i++;
            i++;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(i);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int j = 0;
            for(int k = 0; k < 3; k++)
            {
                for(int l = 0; l < levelCounts[k]; l++)
                {
                    dataoutputstream.writeInt(BattleField.bestScores[j]);
                    dataoutputstream.writeByte(BattleField.bestRank[j]);
                    dataoutputstream.writeByte(BattleField.stars[j]);
                    j++;
                }

            }

            for(int i1 = 0; i1 < 3; i1++)
            {
                for(int j1 = 0; j1 < levelCounts[i1]; j1++)
                    dataoutputstream.writeBoolean(levelUnlocked[i1][j1]);

            }

            dataoutputstream.writeByte(selectedMode);
            // A zero byte kept in the layout, which loadProgress reads and skips.
            dataoutputstream.writeByte(0);
            // Negative lives are stored as 0, so loading never sees a negative count.
            if(livesLeft > 0)
                dataoutputstream.writeByte(livesLeft);
            else
                dataoutputstream.writeByte(0);
            Engine.saveData("BRNT_SAV", bytearrayoutputstream.toByteArray());
            return;
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * Clears to black and draws progress. Once id 15 is loaded, images 81, 82 and 83 cycle in the
     * screen centre, one per call, with text 6 below them when ids 37 and 31 are loaded too.
     * Before that, a 60 x 10 bar is drawn. Its dark fill is 60 * animFrame / 20 - 2 pixels wide, 3
     * pixels more per call, and it wraps after 21 calls.
     */
    private void drawLoadingBar(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        if(Engine.isLoaded(15))
        {
            int spriteIndex = -1;
            switch(animFrame)
            {
            case 0:
                spriteIndex = 81;
                break;

            case 1:
                spriteIndex = 82;
                break;

            case 2:
                spriteIndex = 83;
                break;
            }
            if(spriteIndex > -1)
                Engine.drawSprite(Engine.screenWidth >> 1, Engine.screenHeight >> 1, spriteIndex);
            String text;
            if(Engine.isLoaded(37) && Engine.isLoaded(31) && (text = Engine.getText(6)) != null)
            {
                Engine.selectFont(37, 3);
                if(spriteIndex > -1)
                    Engine.drawString(text, 0, text.length(), Engine.screenWidth >> 1, (Engine.screenHeight >> 1) + (Engine.getSpriteMetric(spriteIndex, 1) >> 1) + 2, 17);
            }
            if(++animFrame > 2)
                animFrame = 0;
        } else
        {
            g.setColor(0);
            g.fillRect((Engine.screenWidth - 60) / 2, (Engine.screenHeight - 10) / 2, 60, 10);
            g.setColor(0x999999);
            g.fillRect((Engine.screenWidth - 60) / 2 + 1, (Engine.screenHeight - 10) / 2 + 1, 58, 8);
            g.setColor(0x555555);
            g.fillRect((Engine.screenWidth - 60) / 2 + 1, (Engine.screenHeight - 10) / 2 + 1, ((60 * animFrame) / 20) - 2, 8);
            if(++animFrame > 20)
                animFrame = 0;
        }
    }

    /**
     * Moves the splash along. The next step starts only once its resource is loaded, and its start
     * time is recorded for paintScreen. After the last step it enters the menus and plays id 33.
     * If a retry is allowed, it opens screen 45 instead of the main menu, uses up one life and
     * starts the countdown that later opens the main menu.
     */
    private void advanceLoad()
    {
        if(loadStep + 1 < loadCommands.length)
        {
            if(Engine.isLoaded(loadCommands[loadStep + 1]))
            {
                loadStep++;
                stepStartMs = System.currentTimeMillis();
            }
        } else
        {
            state = 3;
            if(retryAllowed)
            {
                showScreen(45);
                livesLeft--;
                retryAllowed = false;
                countdownActive = true;
            } else
            {
                showScreen(17);
            }
            Engine.playSound(33, -1);
        }
    }

    private void drawIntro(Graphics g)
    {
        drawLoadingBar(g);
    }

    /**
     * Fills the screen with the step's colour and centres the step's image on it.
     */
    private void drawSplash(Graphics g)
    {
        g.setColor(loadColors[loadStep]);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        Engine.drawSprite(Engine.screenWidth >> 1, Engine.screenHeight >> 1, loadImageIds[loadStep]);
    }

    public static final void resetHighlight()
    {
        hintIcon = -1;
    }

    /**
     * Returns the first level of the group with no rank, or 0 when every level is ranked. For
     * example, group 1 with ranks at global 8 and 9 but none at 10 gives 2.
     */
    private int findFirstEmpty(byte byte0)
    {
        int j = 0;
        for(int i = 0; i < byte0; i++)
            j += levelCounts[i];

        for(int k = 0; k < levelCounts[byte0]; k++)
            if(BattleField.bestRank[j + k] <= 0)
                return k;

        return 0;
    }

    /**
     * One step of loading into play, returning the next step. 100 unloads menu ids, and 101 and
     * 102 load and unpack the track data for a new game. 104 to 115 build two images from three
     * packed resources each, and 117 loads the ids the level needs; 199 marks the end. When
     * BattleField.iconImage already exists, 102 skips to the end. Unknown steps give -1.
     */
    private int nextLoadStep(int actionId)
    {
        if(actionId == 100)
        {
            Engine.unloadSound(17);
            Engine.unloadSound(18);
            Engine.unloadSound(26);
            Engine.unloadSound(24);
            Engine.unloadSound(25);
            Engine.unloadSound(-38);
            Engine.setFlag(1);
            if(menuType != 0)
                menuType = 0;
            return 101;
        }
        if(actionId == 101)
        {
            if(!gameStarted)
                Engine.loadSound(0);
            return 102;
        }
        if(actionId == 102)
        {
            if(!gameStarted)
            {
                BattleField.loadLevel();
                Engine.unloadSound(0);
            }
            // releaseAssets clears BattleField.iconImage, so after leaving play through it the images are
            // built again.
            if(BattleField.iconImage != null)
                return 199;
            else
                return 104;
        }
        if(actionId == 104)
        {
            Engine.loadSound(1);
            Engine.loadSound(2);
            Engine.loadSound(3);
            return 105;
        }
        if(actionId == 105)
        {
            byte abyte0[] = (byte[])Engine.getResource(1);
            byte abyte2[];
            // The first four bytes of resource 1 hold two big-endian 16-bit values, which go to
            // BattleField.encodeTile with resources 2 and 3; bytes 0x01 0x40 read as 320. The three
            // sources are unloaded once the image exists.
            BattleField.iconImage = Image.createImage(abyte2 = BattleField.encodeTile(abyte0, (byte[])Engine.getResource(2), (byte[])Engine.getResource(3), (abyte0[0] & 0xff) << 8 | abyte0[1] & 0xff, (abyte0[2] & 0xff) << 8 | abyte0[3] & 0xff), 0, abyte2.length);
            Engine.unloadSound(1);
            Engine.unloadSound(2);
            Engine.unloadSound(3);
            return 114;
        }
        if(actionId == 114)
        {
            Engine.loadSound(4);
            Engine.loadSound(5);
            Engine.loadSound(6);
            return 115;
        }
        if(actionId == 115)
        {
            byte abyte1[] = (byte[])Engine.getResource(4);
            byte abyte3[];
            BattleField.imageC = Image.createImage(abyte3 = BattleField.encodeTile(abyte1, (byte[])Engine.getResource(5), (byte[])Engine.getResource(6), (abyte1[0] & 0xff) << 8 | abyte1[1] & 0xff, (abyte1[2] & 0xff) << 8 | abyte1[3] & 0xff), 0, abyte3.length);
            Engine.unloadSound(4);
            Engine.unloadSound(5);
            Engine.unloadSound(6);
            return 117;
        }
        if(actionId == 117)
        {
            if(BattleField.difficulty == 4)
                Engine.loadSound(22);
            if(BattleField.difficulty == 0)
                Engine.loadSound(14);
            Engine.loadSound(28);
            Engine.loadSound(29);
            Engine.loadSound(-54);
            Engine.loadSound(20);
            Engine.loadSound(-50);
            Engine.loadSound(-51);
            Engine.loadSound(-55);
            Engine.loadSound(27);
            // levelIndex is read as a global index: below 8 is group 0, 8 to 12 group 1, and 13 up
            // group 2, matching levelCounts 8, 5, 5.
            if(levelIndex < 8)
            {
                Engine.loadSound(9);
                Engine.loadSound(-42);
                Engine.loadSound(-43);
            } else
            if(levelIndex < 13)
            {
                Engine.loadSound(7);
                Engine.loadSound(-36);
                Engine.loadSound(-37);
            } else
            {
                Engine.loadSound(8);
                Engine.loadSound(-39);
                Engine.loadSound(-40);
                Engine.loadSound(-35);
                Engine.loadSound(-33);
                Engine.loadSound(-34);
            }
            Engine.loadSound(12);
            Engine.loadSound(-46);
            Engine.loadSound(-41);
            Engine.loadSound(-47);
            Engine.loadSound(23);
            Engine.loadSound(21);
            return 199;
        } else
        {
            return -1;
        }
    }

    /**
     * Drops the game's images and buffer, unloads the ids loaded for play, then loads the menu ids
     * and switches to music 1. It runs both when boot loading finishes and when leaving play.
     */
    private void releaseAssets()
    {
        BattleField.iconImage = null;
        BattleField.bgImage = null;
        BattleField.imageB = null;
        BattleField.imageC = null;
        BattleField.buttonImage = null;
        BattleField.cursorImage = null;
        BattleField.frameImage = null;
        BattleField.releaseBuffer();
        Engine.unloadSound(11);
        Engine.unloadSound(22);
        Engine.unloadSound(28);
        Engine.unloadSound(29);
        Engine.unloadSound(20);
        Engine.unloadSound(-50);
        Engine.unloadSound(-51);
        Engine.unloadSound(27);
        Engine.unloadSound(8);
        Engine.unloadSound(-39);
        Engine.unloadSound(-35);
        Engine.unloadSound(12);
        Engine.unloadSound(-46);
        Engine.unloadSound(-41);
        Engine.unloadSound(9);
        Engine.unloadSound(7);
        Engine.unloadSound(-47);
        Engine.unloadSound(14);
        Engine.unloadSound(-42);
        Engine.unloadSound(-36);
        Engine.unloadSound(-33);
        Engine.unloadSound(-43);
        Engine.unloadSound(-37);
        Engine.unloadSound(-34);
        Engine.unloadSound(-40);
        Engine.loadSound(10);
        Engine.loadSound(17);
        Engine.loadSound(18);
        Engine.loadSound(19);
        Engine.loadSound(26);
        Engine.loadSound(24);
        Engine.loadSound(25);
        Engine.loadSound(-38);
        Engine.loadSound(16);
        Engine.setMusic(1);
    }

    /**
     * Clears all loaded ids, then loads the set needed by Engine screen 0, which soft key 1 opens.
     */
    private void showPauseMenu()
    {
        Engine.clearSounds();
        Engine.loadSound(30);
        Engine.loadSound(15);
        Engine.loadSound(13);
        Engine.loadSound(37);
        Engine.loadSound(38);
        Engine.loadSound(37);
    }

    public final void initGame()
    {
        BattleField.startRace();
        loadDefaults();
    }

    /**
     * Sizes the game buffer to BattleField.clipWidth by BattleField.screenHeight minus 28, only while
     * BattleField.helpImage is null.
     */
    public static final void loadDefaults()
    {
        if(BattleField.helpImage == null)
            BattleField.resizeBuffer(BattleField.clipWidth, BattleField.screenHeight - 28);
    }

    private int getTileState(int glPtr)
    {
        return BattleField.renderFrame(glPtr);
    }

    /**
     * In play, each frame either advances the game with the key state or, once a quit was
     * requested, sends the Engine to screen 5 and returns 0.
     */
    private int routeKey(int i)
    {
        if(quitRequested)
        {
            if(state == 4)
                Engine.setScreen(5);
            return 0;
        } else
        {
            return BattleField.advanceFrame(i);
        }
    }

    /**
     * Key 5 only flags the quit, which routeKey acts on during the next tick; every other key goes
     * to the game.
     */
    private void dispatchKey(int key)
    {
        switch(key)
        {
        case 5:
            quitRequested = true;
            return;

        default:
            BattleField.onKey(key);
            return;
        }
    }

    /**
     * Builds BattleField.cosTable once: 256 entries for one full wave of amplitude 63, taken from a
     * 65-entry quarter. Entry i is q[i] and entry 64 + i is q[64 - i], and the second half repeats
     * both negated. So index 0 holds 0, 64 holds 63, 128 holds 0 and 192 holds -63.
     */
    public static final void initSineTable()
    {
        if(BattleField.cosTable == null)
        {
            BattleField.cosTable = new byte[256];
            // First quarter of the wave; the rest is mirrored from it
            byte abyte0[] = {
                0, 1, 3, 4, 6, 7, 9, 10, 12, 14, 
                15, 17, 18, 20, 21, 23, 24, 25, 27, 28, 
                30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 
                42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 
                53, 54, 54, 55, 56, 57, 57, 58, 59, 59, 
                60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 
                63, 63, 63, 63, 63
            };
            for(int i = 0; i < 64; i++)
            {
                BattleField.cosTable[i] = abyte0[i];
                // The index 64 - i runs from 64 down to 1, which is why the quarter needs 65
                // entries.
                BattleField.cosTable[64 + i] = abyte0[64 - i];
                BattleField.cosTable[128 + i] = (byte)-abyte0[i];
                BattleField.cosTable[192 + i] = (byte)-abyte0[64 - i];
            }

        }
    }

    public GameMenu()
    {
    }
}
