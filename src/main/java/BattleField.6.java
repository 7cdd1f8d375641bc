/*
 * Draws one frame of a race screen on a MIDP Graphics. renderFrame stores the Graphics in a shared
 * static and calls renderRace, which draws the scrolled background, the entity layers and the two
 * cars in sorted order. It then adds race info, timer icons, a command banner, and either a framed
 * layout panel or a results board, and draws the HUD last. World positions are fixed-point with
 * eight fractional bits: each becomes a screen pixel by subtracting scrollX or scrollY, shifting
 * right by 8, and adding originX or focusY plus half the view size. All state is static, so every
 * private drawing method depends on renderFrame having set graphics first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleField {
    public static int originX = 0;
    public static int focusY = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 220;
    /**
     * Height of the race clip area; the bottom 28 pixels of the view stay outside every clip that
     * renderRace sets.
     */
    public static int baseHeight = viewHeight - 28;
    /**
     * Level index used to pick three consecutive entries of rankThresholds, starting at
     * selectedIndex * 3.
     */
    public static int selectedIndex = -1;
    private static boolean retired;
    private static boolean paused;
    private static boolean crashed;
    private static boolean bossSpawned;
    private static boolean active;
    /**
     * Animation tick. Modulo 255 it indexes cosTable for pulsing; modulo 300 or 200 it drives
     * blinking.
     */
    public static int cursorX;
    private static int countdown;
    public static int scrollX;
    public static int scrollY;
    public static byte[] stars = new byte[GameMenu.totalLevels];
    public static byte[] bestRank = new byte[GameMenu.totalLevels];
    public static FormLayout gameModel;
    public static final short[] digitIconIds = new short[]{105, 106, 107, 109, 108};
    /**
     * Only laneSlots[0][2] is read here: a positive value keeps the leader markers visible.
     */
    private static int[][] laneSlots = new int[2][7];
    private static int baseY;
    /**
     * Per-car world positions in 8-bit fixed point; index 0 and 1 are the two cars drawn in this
     * file.
     */
    private static int[] carX = new int[7];
    private static int[] carY = new int[7];
    /**
     * Besides scaling the lift offset in drawCarSprite, carSpeed is the key that orders drawing in
     * renderRace.
     */
    private static int[] carSpeed = new int[7];
    private static int[] carTurn = new int[7];
    private static int[] carSector = new int[7];
    /**
     * Car headings; the value shifted right by 8 is what angleToSector and valueForAngle receive.
     */
    private static int[] angles = new int[7];
    private static int bonusGoal;
    private static int bonusProgress;
    public static int difficulty;
    private static int shakeX;
    /**
     * -1 while racing. From 0 upward it is a tick count that reveals the result panel in
     * drawRaceInfo piece by piece.
     */
    private static int collisionIndex;
    public static final short[] soundIds;
    private static final int[] tileCosts;
    private static final byte[][] routeTableA;
    private static final byte[][] routeTableB;
    private static final byte[][] routeTableC;
    private static final byte[][] routeTableD;
    /**
     * slotX and slotY are scratch arrays for the three-way draw sort in renderRace; renderRace
     * overwrites them each frame.
     */
    private static int[] slotX;
    private static int[] slotY;
    private static Graphics graphics;
    private static int[] hudValues;
    /**
     * Elapsed race time in milliseconds, shown as minutes and seconds.
     */
    private static int elapsedTicks;
    /**
     * Countdown whose thousands set the number of border lines and whose remainder sets their
     * growth within each second.
     */
    private static int pendingMoves;
    private static boolean raceActive;
    private static int[] historyBuffer;
    /**
     * Passed as waveFreq to drawWaveText, so banner letters stay together until it exceeds 850.
     */
    private static int missCount;
    private static int bestTime;
    /**
     * Entries 4 to 7 hold world x and y pairs for the two leader markers.
     */
    private static int[] choiceX;
    public static Image iconImage;
    public static Image bgImage;
    public static Image buttonImage;
    public static Image cursorImage;
    private static final int[] numberIcons;
    private static final int[] stepsB;
    /**
     * Set when the result panel draws its tiled backdrop, so other code can tell that the area was
     * overdrawn.
     */
    public static boolean dirty;
    private static int baseX;
    private static int defaultTargetB;
    private static int accelY;
    /**
     * Signed byte wave table. It is read at cursorX % 255, so indexes run from 0 to 254 for
     * non-negative ticks.
     */
    public static byte[] cosTable;
    private static byte lastFlag;
    public static final int[] rankThresholds;

    /**
     * Font -1 falls back to font 38. Anchor values are MIDP Graphics flags: 20 is TOP|LEFT, 6 is
     * VCENTER|LEFT, 17 is HCENTER|TOP.
     */
    private static void drawText(String text, int x, int y, int anchor, int font) {
        if (font != -1) {
            Renderer.selectFont(font, 3);
        } else {
            Renderer.selectFont(38, 3);
        }
        Renderer.drawString(text, 0, text.length(), x, y, anchor);
    }

    // Draws the text letter by letter, spreading the letters apart as waveFreq grows past 850.
    private static void drawWaveText(String text, int x, int y, int font, int waveFreq, int iconId) {
        // i accumulates the natural x advance of the letters drawn so far, and the spread offset
        // is added on top of it.
        int i = 0;
        if (font != -1) {
            Renderer.selectFont(font, 3);
        } else {
            Renderer.selectFont(38, 3);
        }
        // Spread grows linearly and is clamped at 0. With viewWidth 176 and waveFreq 1200, i2 =
        // 350 * 176 / 350 = 176.
        int i2 = (waveFreq - 850) * viewWidth / 350;
        if (i2 < 0) {
            i2 = 0;
        }
        // Half the string width, so the unspread text is centred on x.
        int wstart = Renderer.getStringWidth(font, text, 0, text.length()) >> 1;
        for (int i3 = 0; i3 < text.length(); i3++) {
            int offset;
            // Letters in the first half move left and the rest move right. For a four-letter text
            // with i2 = 176 the offsets are -176, -88, +88 and +176.
            if (i3 < text.length() >> 1) {
                offset = (-(i2 * ((text.length() >> 1) - i3))) >> 1;
            } else {
                offset = (i2 * ((i3 - (text.length() >> 1)) + 1)) >> 1;
            }
            // The optional icon sits just left of the first letter (13 pixels before it) and
            // follows that letter's offset.
            if (i3 == 0 && iconId > -1) {
                int tx = ((x + i) - wstart) + offset;
                Renderer.drawSprite((((tx - 15) + 2) + originX), ((y + (Renderer.getFontHeight(38) >> 1)) - 1) + focusY, iconId);
            }
            Renderer.drawString(text, i3, 1, ((x + i) - wstart) + offset + originX, y + focusY, 20);
            i += Renderer.getStringWidth(font, text, i3, 1);
        }
    }

    /**
     * underlayOnly is true when renderRace calls this before the cars and false when renderFrame
     * calls it afterwards. Sprites, the HUD number and the result panel appear only in the false
     * pass.
     */
    private static void drawRaceInfo(boolean underlayOnly) {
        if (difficulty == 0) {
            // Mode 0 marks a target box around (accelY, baseY) while racing; in the underlay pass
            // only its colour is set and nothing is drawn.
            if (collisionIndex == -1) {
                // The cosTable value plus 63, doubled, gives the red intensity, so the colour
                // pulses with cursorX.
                int pulse = cosTable[cursorX % 255];
                pulse += 63;
                graphics.setColor(pulse << 1, 0, 0);
                // 11333 >> 8 is 44, so the box spans about 44 pixels either side horizontally, and
                // from 44 above to 39 below. The four sprites are drawn at its centre.
                int x1 = (accelY - scrollX - 11333 >> 8) + originX + (viewWidth >> 1);
                int y1 = (baseY - scrollY - 11333 >> 8) + focusY + (viewHeight >> 1);
                int w = (accelY - scrollX + 11333 >> 8) + originX + (viewWidth >> 1) - x1;
                int h = (baseY - scrollY + 10000 >> 8) + focusY + (viewHeight >> 1) - y1;
                if (!underlayOnly) {
                    Renderer.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 79);
                    Renderer.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 77);
                    Renderer.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 78);
                    Renderer.drawSprite(x1 + (w >> 1), y1 + (h >> 1), 80);
                }
            }
        } else if (difficulty == 1 || difficulty == 3 || difficulty == 4) {
            // Mode 4 draws two columns of sprite 177 at the world x of baseX and defaultTargetB,
            // spaced 56 pixels apart from 32 above the view to its bottom.
            if (!underlayOnly && difficulty == 4) {
                int lx = ((baseX - scrollX) >> 8) + originX + (viewWidth >> 1);
                int rx = ((defaultTargetB - scrollX) >> 8) + originX + (viewWidth >> 1);
                int brickY = focusY - 32;
                do {
                    Renderer.drawSprite(lx, brickY, 177);
                    Renderer.drawSprite(rx, brickY, 177);
                    brickY += 56;
                } while (brickY < focusY + viewHeight);
            }
            if (!underlayOnly && collisionIndex == -1) {
                byte stage;
                int value = 0;
                // Tier 4 or more shows no target. Modes 1 and 3 show the threshold divided by
                // 2000, and mode 4 always shows 10.
                if ((stage = getTierIndex()) < 4) {
                    if (difficulty != 4) {
                        value = rankThresholds[(selectedIndex * 3) + stage];
                    }
                    if (difficulty == 4) {
                        value = 10;
                    } else if (difficulty == 1) {
                        value /= 2000;
                    } else if (difficulty == 3) {
                        value /= 2000;
                    }
                }
                // True for the second half of each 300-tick period, so the number alternates with
                // the medal when a best time exists.
                boolean isFlashing = (cursorX % 300) >= 150;
                if (stage < 4) {
                    int x = (originX + viewWidth) - 10;
                    int y = focusY + 48;
                    int x2 = x - 3;
                    // Two-digit values push the medal 10 pixels further left so it does not
                    // overlap the number.
                    if (value > 9) {
                        x2 -= 10;
                    }
                    int y2 = y - 3;
                    if (stage > 0 && bestTime > 0 && difficulty != 4) {
                        Renderer.drawSprite(x2 - 20 - 10 + 2, (y2 - 20) + 3, soundIds[stage]);
                    }
                }
                // Without a best time, or in mode 4, the number is always drawn; otherwise it
                // blinks.
                if (bestTime <= 0 || isFlashing || difficulty == 4) {
                    drawNumber((originX + viewWidth) - 10 - 3, focusY + 48 - 3, stepsB != null ? stepsB : numberIcons, hudValues[0]);
                }
            }
        }
        // Result panel. Each element appears once collisionIndex passes its own threshold, giving
        // a timed reveal.
        if (collisionIndex > -1 && !underlayOnly) {
            int stage2;
            // Row height: the font 37 height plus one pixel. Every panel row is placed in
            // multiples of it.
            int writt = Renderer.getFontHeight(37) + 1;
            String value2;
            // The mode picks the heading sprite and the value text: time for modes 0, 2 and 4, and
            // hudValues[0] for the others.
            switch (difficulty) {
                case 0:
                    stage2 = 89;
                    // elapsedTicks is in milliseconds, so 75000 becomes "1:15" and 65000 becomes
                    // "1:05", with the seconds zero-padded.
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                case 1:
                    stage2 = 90;
                    value2 = Integer.toString(hudValues[0]);
                    break;
                case 2:
                    stage2 = 92;
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                case 4:
                    stage2 = 91;
                    value2 = new StringBuffer().append(Integer.toString((elapsedTicks / 1000) / 60)).append((elapsedTicks / 1000) % 60 < 10 ? ":0" : ":").append(Integer.toString((elapsedTicks / 1000) % 60)).toString();
                    break;
                default:
                    stage2 = 93;
                    value2 = Integer.toString(hudValues[0]);
                    break;
            }
            // Every switch branch sets stage2 to a positive sprite id, so id is that sprite's
            // height.
            int id = stage2 >= 0 ? Renderer.getSpriteSize(stage2, 1) : Renderer.getFontHeight(37);
            // Vertical offset from the screen centre to the panel top: five rows up when the
            // sprite has height, four otherwise.
            int y0 = focusY + (-writt * ((id > 0 ? 1 : 0) + 4));
            // Past 2000 ticks the tiled backdrop and the top and bottom strip sprites are drawn,
            // each strip tile 72 pixels wide.
            if (collisionIndex > 2000) {
                GameMenu.drawTiledRect(originX, (viewHeight >> 1) + y0 - writt, viewWidth, (9 * writt) + id, graphics);
                dirty = true;
                for (int i = originX + 36; i - 36 < originX + viewWidth; i += 72) {
                    Renderer.drawSprite(i, (viewHeight >> 1) + y0 - writt, 180);
                    Renderer.drawSprite(i, (viewHeight >> 1) + y0 + (8 * writt) + id, 178);
                }
            } else if (difficulty == 2 && collisionIndex % 500 >= 250) {
                drawIcons((viewWidth >> 1) + 44, viewHeight >> 1, false, false);
            }
            graphics.setColor(16777215);
            int stageRef = getStageIndex();
            byte curStage = getTierIndex();
            int width_5 = Renderer.getStringWidth(37, Renderer.getText(91), 0, Renderer.getText(91).length()) + 3;
            int width_3 = Renderer.getStringWidth(37, Renderer.getText(90), 0, Renderer.getText(90).length()) + 3;
            int width_2 = Renderer.getStringWidth(37, Renderer.getText(92), 0, Renderer.getText(92).length()) + 4;
            int width = Renderer.getStringWidth(37, Renderer.getText(93), 0, Renderer.getText(93).length()) + 4;
            // Timing thresholds use the stage count before it is adjusted below.
            int baseStage = stageRef;
            // With baseStage 2 the timeline is: stars at 3200 and 3800, rank text at 4400, medal
            // at 5000, and the retry options at 5600.
            retired = false;
            // Once the last step is reached, the star count is adjusted by tier. Tier 3 adds one,
            // tier 1 removes one, and tier 0 clears all stars and resets shakeX.
            if (collisionIndex > 2400 + (baseStage * 600) + 2000) {
                if (curStage == 3) {
                    stageRef++;
                }
                if (curStage == 1) {
                    stageRef--;
                } else if (curStage == 0) {
                    stageRef = 0;
                    shakeX = 0;
                }
                retired = true;
            }
            int textX = originX + 10;
            if (collisionIndex > 2000) {
                drawText(Renderer.getText(89), originX + (viewWidth >> 1) - (Renderer.getStringWidth(38, Renderer.getText(89), 0, Renderer.getText(89).length()) >> 1), (viewHeight >> 1) + y0, 20, 38);
            }
            // The heading sprite and the value appear at 2600, with the value vertically centred
            // on the sprite row.
            if (stage2 >= 0 && collisionIndex > 2600) {
                Renderer.drawSprite(textX + (Renderer.getSpriteSize(stage2, 0) >> 1), (viewHeight >> 1) + y0 + writt, stage2);
                drawText(value2, textX + Renderer.getSpriteSize(stage2, 0), (viewHeight >> 1) + y0 + writt + (id >> 1), 6, 37);
            }
            // Five empty star sprites (176) are laid out 19 pixels apart after the text 90 label.
            if (collisionIndex > 2600) {
                drawText(Renderer.getText(90), textX, (viewHeight >> 1) + y0 + writt + id, 20, 37);
                for (int i2 = 0; i2 < 5; i2++) {
                    Renderer.drawSprite(textX + width_3 + (i2 * 19), (viewHeight >> 1) + y0 + writt + id, 176);
                }
            }
            // Filled stars (175) are drawn over the empty ones, one every 600 ticks starting at
            // 3200.
            for (int i3 = 0; i3 < stageRef; i3++) {
                if (collisionIndex > 1200 + (i3 * 600) + 2000) {
                    Renderer.drawSprite(textX + width_3 + (i3 * 19), (viewHeight >> 1) + y0 + writt + id, 175);
                }
            }
            // From here rows sit 17 pixels below the star row.
            if (collisionIndex > 1200 + (baseStage * 600) + 2000) {
                drawText(Renderer.getText(91), textX, (viewHeight >> 1) + y0 + writt + id + 17, 20, 37);
            }
            // A positive tier shows its medal sprite from soundIds; tier 0 or below shows text 125
            // instead.
            if (collisionIndex > 1800 + (baseStage * 600) + 2000 && curStage > 0) {
                Renderer.drawSprite(textX + width_5, (viewHeight >> 1) + y0 + writt + id + 17, soundIds[curStage]);
            }
            if (collisionIndex > 1800 + (baseStage * 600) + 2000 && curStage <= 0) {
                drawText(Renderer.getText(125), textX + width_5, (viewHeight >> 1) + y0 + writt + id + 17, 20, 37);
            }
            // retired only becomes true in the final step above, so these option rows appear last.
            if (retired) {
                // In this case only the single text 8 option is shown, framed by sprites 97 and
                // 98, and the method returns.
                if (crashed || bossSpawned) {
                    int width_6 = Renderer.getStringWidth(37, Renderer.getText(8), 0, Renderer.getText(8).length()) + 4;
                    Renderer.drawSprite(textX - 2, (viewHeight >> 1) + 9 + y0 + id + (writt * 4) - 1, 97);
                    Renderer.drawSprite(textX + width_6, (viewHeight >> 1) + 9 + y0 + id + (writt * 4) - 1, 98);
                    drawText(Renderer.getText(8), textX, (viewHeight >> 1) + y0 + id + (writt * 4), 20, 37);
                    return;
                }
                // Two options, texts 93 and 92. The 97/98 frame goes around 93 when not active and
                // around 92 when active.
                if (!active) {
                    Renderer.drawSprite(textX - 2, (viewHeight >> 1) + 9 + y0 + id + (writt * 4), 97);
                    Renderer.drawSprite(textX + width, (viewHeight >> 1) + 9 + y0 + id + (writt * 4), 98);
                } else {
                    Renderer.drawSprite(textX - 2, (viewHeight >> 1) + 9 + y0 + id + (writt * 5), 97);
                    Renderer.drawSprite(textX + width_2, (viewHeight >> 1) + 9 + y0 + id + (writt * 5), 98);
                }
                drawText(Renderer.getText(93), textX, (viewHeight >> 1) + y0 + id + (writt * 4), 20, 37);
                drawText(Renderer.getText(92), textX, (viewHeight >> 1) + y0 + id + (writt * 5), 20, 37);
            }
        }
    }

    /**
     * Shows the three rank thresholds for selectedIndex beside medal sprites 1 to 3, on a board
     * centred vertically in the view.
     */
    private static void drawResultsBoard() {
        int textH = Renderer.getFontHeight(37) + 1;
        // Title row plus three medal rows 21 pixels apart, with room for the strips.
        int boardHeight = (3 * textH) + 63;
        int boardY = ((viewHeight >> 1) - (boardHeight >> 1)) + focusY;
        int x = 10 + originX;
        int y = boardY;
        GameMenu.drawTiledRect(originX, y, viewWidth, boardHeight, graphics);
        for (int i = originX + 36; i - 36 < originX + viewWidth; i += 72) {
            Renderer.drawSprite(i, y, 180);
            Renderer.drawSprite(i, y + boardHeight, 178);
        }
        drawText(Renderer.getText(120), originX + (viewWidth >> 1) - (Renderer.getStringWidth(38, Renderer.getText(120), 0, Renderer.getText(120).length()) >> 1), y + (textH >> 1), 20, 38);
        Renderer.drawSprite(x, y + (textH * 2), soundIds[1]);
        Renderer.drawSprite(x, y + (textH * 2) + 21, soundIds[2]);
        Renderer.drawSprite(x, y + (textH * 2) + 42, soundIds[3]);
        int min1 = 0;
        int min2 = 0;
        int min3 = 0;
        int value1 = rankThresholds[selectedIndex * 3];
        int value2 = rankThresholds[(selectedIndex * 3) + 1];
        int value3 = rankThresholds[(selectedIndex * 3) + 2];
        // Modes 2, 0 and 4 split milliseconds into minutes and seconds. Here value holds the
        // minutes and min holds the seconds: 95000 becomes value 1, min 35, shown as "1:35".
        if (difficulty != 0 && difficulty != 4) {
            if (difficulty == 2) {
                min1 = (value1 / 1000) % 60;
                value1 = (value1 / 1000) / 60;
                min2 = (value2 / 1000) % 60;
                value2 = (value2 / 1000) / 60;
                min3 = (value3 / 1000) % 60;
                value3 = (value3 / 1000) / 60;
            } else if (difficulty == 1) {
                value1 /= 2000;
                value2 /= 2000;
                value3 /= 2000;
            } else if (difficulty == 3) {
                value1 /= 2000;
                value2 /= 2000;
                value3 /= 2000;
            }
        } else {
            min1 = (value1 / 1000) % 60;
            value1 = (value1 / 1000) / 60;
            min2 = (value2 / 1000) % 60;
            value2 = (value2 / 1000) / 60;
            min3 = (value3 / 1000) % 60;
            value3 = (value3 / 1000) / 60;
        }
        String utext = null;
        if (difficulty == 0) {
            utext = Renderer.getText(121);
        }
        if (difficulty == 1) {
            utext = Renderer.getText(122);
        }
        if (difficulty == 2 || difficulty == 4) {
            utext = Renderer.getText(121);
        }
        if (difficulty == 3) {
            utext = Renderer.getText(123);
        }
        // Modes 1 and 3 print the plain count (threshold / 2000) followed by text 122 or 123 as
        // the unit.
        if (difficulty == 3 || difficulty == 1) {
            drawText(new StringBuffer().append(value1).append(" ").append(utext).toString(), x + 21, y + (textH * 2), 20, 37);
            drawText(new StringBuffer().append(value2).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 21, 20, 37);
            drawText(new StringBuffer().append(value3).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 42, 20, 37);
            return;
        }
        drawText(new StringBuffer().append(value1).append(min1 < 10 ? ":0" : ":").append(min1).append(" ").append(utext).toString(), x + 21, y + (textH * 2), 20, 37);
        drawText(new StringBuffer().append(value2).append(min2 < 10 ? ":0" : ":").append(min2).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 21, 20, 37);
        drawText(new StringBuffer().append(value3).append(min3 < 10 ? ":0" : ":").append(min3).append(" ").append(utext).toString(), x + 21, y + (textH * 2) + 42, 20, 37);
    }

    /**
     * Draws car i at screen position (prex, prey): coloured rectangles from the route tables for
     * its heading sector, then the car image.
     */
    private static void drawCarSprite(int i, int prex, int prey, Image img, Image borderImg, int spr) {
        // Lift offset from speed. For carSpeed 12288, 12288 >> 12 is 3, and 3 * 20 / 30 is 2, so
        // the car is drawn 2 pixels up and left.
        int i3 = ((carSpeed[i] >> 12) * 20) / 30;
        // The loop body runs exactly once.
        for (int i4 = 0; i4 < 1; i4++) {
            // The car is drawn only when carSector is 0 or no border image is given; otherwise
            // nothing is drawn.
            if (carSector[i] == 0 || borderImg == null) {
                // One pixel shorter than the race clip. The caller resets the clip afterwards.
                graphics.setClip(originX, focusY, viewWidth, baseHeight - 1);
                if (i == 0) {
                    graphics.setColor(16711680);
                } else if (i == 1) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(65280);
                }
                // tileCosts gives how many rectangles the sector has; the four route tables give
                // each one's x, y, width and height.
                int angle = angleToSector(angles[i] >> 8);
                for (int i5 = 0; i5 < tileCosts[angle]; i5++) {
                    graphics.fillRect((prex - i3) + routeTableA[angle][i5], (prey - i3) + routeTableB[angle][i5], routeTableC[angle][i5], routeTableD[angle][i5]);
                }
                drawImage(prex - i3, prey - i3, spr, img);
            }
        }
    }

    /**
     * Draw order matters. Background first, then the underlay pass, two entity passes, then the
     * three sorted layers, and the leader markers on top.
     */
    public static final void renderRace() {
        drawWrapped(scrollX >> 8, scrollY >> 8, originX, focusY);
        graphics.setClip(originX, focusY, viewWidth, baseHeight);
        // Only the colour setup of drawRaceInfo happens here; its visible parts come later from
        // renderFrame.
        drawRaceInfo(true);
        int sp0 = valueForAngle(GameMenu.primaryImageIds, angles[0] >> 8);
        int sp1 = valueForAngle(GameMenu.primaryImageIds, angles[1] >> 8);
        int x0 = ((carX[0] - scrollX) >> 8) + originX + (viewWidth >> 1);
        int y0 = ((carY[0] - scrollY) >> 8) + focusY + (viewHeight >> 1);
        int x1 = ((carX[1] - scrollX) >> 8) + originX + (viewWidth >> 1);
        int y1 = ((carY[1] - scrollY) >> 8) + focusY + (viewHeight >> 1);
        graphics.setClip(originX, focusY, viewWidth, baseHeight);
        drawEntities(false, true);
        drawEntities(true, false);
        // Draw both cars and the entity layer (slot 2) in ascending order of their sort keys.
        slotY[0] = carSpeed[0];
        // Selection sort of the three keys, where the entity layer's key is 1. With speeds 5000
        // and 300 the order is entities, car 1, car 0.
        slotY[1] = carSpeed[1];
        slotY[2] = 1;
        // On ties the lower index wins because the comparison is strict. Each chosen key is set to
        // MAX_VALUE so it is not picked again.
        for (int order = 0; order < 3; order++) {
            int min = Integer.MAX_VALUE;
            for (int i3 = 0; i3 < 3; i3++) {
                if (slotY[i3] < min) {
                    min = slotY[i3];
                    slotX[order] = i3;
                }
            }
            slotY[slotX[order]] = Integer.MAX_VALUE;
        }
        for (int i4 = 0; i4 < 3; i4++) {
            if (slotX[i4] == 0) {
                drawCarSprite(0, x0, y0, iconImage, buttonImage, sp0);
                graphics.setClip(originX, focusY, viewWidth, baseHeight);
            } else if (slotX[i4] == 1) {
                // Car 1 uses bgImage when it is loaded and falls back to the shared iconImage.
                if (bgImage != null) {
                    drawCarSprite(1, x1, y1, bgImage, cursorImage, sp1);
                } else {
                    drawCarSprite(1, x1, y1, iconImage, cursorImage, sp1);
                }
                graphics.setClip(originX, focusY, viewWidth, baseHeight);
            } else if (slotX[i4] == 2) {
                graphics.setClip(originX, focusY, viewWidth, baseHeight);
                drawEntities(false, false);
            }
        }
        graphics.setClip(originX, focusY, viewWidth, baseHeight);
        // Markers and projection are drawn last so they sit above both cars.
        drawLeaderMarkers(sp0);
    }

    private static void drawLeaderMarkers(int sprite) {
        // The markers are shown while the bonus goal is unmet or while laneSlots[0][2] is
        // positive.
        if (bonusProgress < bonusGoal || laneSlots[0][2] > 0) {
            fillProjection(carX[0], carY[0], angles[0], sprite, false);
            int markerX = ((choiceX[4] - scrollX) >> 8) + originX + (viewWidth >> 1);
            int markerY = ((choiceX[5] - scrollY) >> 8) + focusY + (viewHeight >> 1);
            // Both circle sizes follow the same cosTable phase, with divisors 15 and 12, so they
            // pulse together.
            int size = cosTable[cursorX % 255] / 15 + 4;
            int half = size >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(markerX - half - 1, markerY - half, size, size, 0, 360);
            int marker2X = ((choiceX[6] - scrollX) >> 8) + originX + (viewWidth >> 1);
            int marker2Y = ((choiceX[7] - scrollY) >> 8) + focusY + (viewHeight >> 1);
            int size2 = cosTable[cursorX % 255] / 12 + 2;
            int half2 = size2 >> 1;
            graphics.setColor(16777215);
            graphics.fillArc(marker2X - half2 + 1, marker2Y - half2, size2, size2, 0, 360);
        }
    }

    /**
     * Always returns 0; the argument is not used.
     */
    public static final int renderFrame(int myTemp) {
        graphics = Renderer.getGraphics();
        renderRace();
        drawRaceInfo(false);
        // The border-line effect is skipped while the layout panel (lastFlag 1) is shown and when
        // the race is not active.
        if (pendingMoves > 0 && lastFlag != 1 && raceActive) {
            // For pendingMoves 1500: v0 = 2, v1 = 1500, v2 = 2250. The first length is 40 * 2250 /
            // 1000 = 90, scaled by 176 / 240 to 66.
            int v0 = (pendingMoves / 1000) + 1;
            int v1 = (pendingMoves % 1000) + 1000;
            int v2 = (v1 * v1) / 1000;
            drawBorderLines(originX + (viewWidth >> 1), focusY + (baseHeight >> 1), v0, 40 * v2 / 1000 * viewWidth / 240, 60 * v2 / 1000 * viewWidth / 240, 5 * v2 / 1000 * viewWidth / 240, 2 * v2 / 1000 * viewWidth / 240);
        }
        // Modes 0 and 2 show a timer and medal at the top right while racing.
        if ((difficulty == 0 || difficulty == 2) && collisionIndex == -1) {
            // drawIcons reads countdown, so it is saved here and restored below.
            int savedCountdown = countdown;
            byte tier = getTierIndex();
            boolean flashing = cursorX % 300 >= 150;
            // The medal sits 74 pixels left of the view's right edge, and the timer starts 13
            // pixels beyond it.
            if (tier < 4) {
                int medalX = originX + viewWidth - 3 + 11 + 5 - 65 - 20 - 2;
                if (tier > 0 && bestTime > 0) {
                    Renderer.drawSprite(medalX, focusY + 48 - 20 - 3, soundIds[tier]);
                }
            }
            if (bestTime <= 0 || flashing) {
                int timerX = originX + viewWidth - 3 + 11 + 5;
                // The icons show the countdown value, so it temporarily carries the elapsed time.
                countdown = elapsedTicks;
                drawIcons(timerX, focusY + 48, true, true);
            }
            // Restoring here, outside the blink check, keeps countdown unchanged after every
            // frame.
            countdown = savedCountdown;
        }
        // The command banner is hidden once the result panel timeline starts.
        if (collisionIndex == -1) {
            drawCommandBanner();
        }
        graphics.setClip(originX, focusY, viewWidth, viewHeight);
        // lastFlag 1 lays out gameModel and frames it with strip sprites above and below, clipped
        // to its x and width.
        if (lastFlag == 1) {
            gameModel.layout();
            graphics.setClip(gameModel.getX(), focusY, gameModel.getWidth(), viewHeight);
            for (int i2 = gameModel.getX() + 36; i2 - 36 < originX + viewWidth; i2 += 72) {
                Renderer.drawSprite(i2, gameModel.getY() + 2, 180);
                Renderer.drawSprite(i2, gameModel.getY() + gameModel.getHeight() + 2, 178);
            }
        } else if (!raceActive) {
            drawResultsBoard();
        }
        // The HUD is drawn after every other overlay.
        drawHud();
        return 0;
    }

    /**
     * historyBuffer[0] holds the text id of the current banner; -1 means no banner.
     */
    private static void drawCommandBanner() {
        if (historyBuffer[0] != -1) {
            // Text 104 blinks in place with a 200-tick period, and is shown in the second half of
            // each period.
            if (historyBuffer[0] == 104) {
                if (cursorX % 200 >= 100) {
                    int x = originX + viewWidth;
                    drawText(Renderer.getText(historyBuffer[0]), x >> 1, focusY + (viewHeight / 3), 17, 38);
                    return;
                }
                return;
            }
            // Other ids get an icon chosen by group (61, 62 or 60). Ids outside these groups keep
            // -1, which draws no icon.
            int aimDodge = -1;
            switch (historyBuffer[0]) {
                case 75:
                case 77:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                    aimDodge = 61;
                    break;
                case 78:
                    aimDodge = 62;
                    break;
                case 96:
                case 97:
                case 99:
                case 111:
                case 112:
                    aimDodge = 60;
                    break;
            }
            // missCount drives the spread, so the letters fly apart as it rises past 850.
            drawWaveText(Renderer.getText(historyBuffer[0]), originX + viewWidth >> 1, focusY + (viewHeight / 3), 38, missCount, aimDodge);
        }
    }
}
