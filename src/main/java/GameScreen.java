import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
    extends GameThread
    implements Runnable
{

    public GameScreen(BoxingCanvas boxingcanvas, SpriteSet spriteset)
    {
        super(boxingcanvas);
        System.gc();
        spriteBank = spriteset;
        selectedItem = 0;
        rowSelected = 0;
        leftDrawn = false;
        rightDrawn = false;
        listDrawn = false;
        dirty = true;
        pointsLeft = 0;
        frameCount = 0;
        textBuffer = new StringBuffer();
        unlocked = 0;
        leftSlot = 0;
        rightSlot = 1;
        cursorIndex = 0;
        pendingAction2 = -1;
        applyDifficulty();
        stats = new int[PngImageLoader.boxerStats[0].length];
        savedStats = new int[PngImageLoader.boxerStats[0].length];
        letters = new char[27];
        for(int i = 0; i < 26; i++)
            letters[i] = (char)(65 + i);

        letters[26] = ' ';
        System.gc();
    }

    public final synchronized void update()
    {
        System.gc();
        ((Displayable) (super.host)).getWidth();
        ((Displayable) (super.host)).getHeight();
        super.phase = 1;
        spriteBank.loadImages(super.host.textTable, 90);
        spriteBank.loadImages(super.host.textTable, 89);
        spriteBank.loadImages(super.host.textTable, 92);
        spriteBank.loadImages(super.host.textTable, 91);
        spriteBank.loadImages(super.host.textTable, 100);
        spriteBank.loadImages(super.host.textTable, 88);
        super.phase = 20;
        if(super.host.stopping)
            return;
        sceneSprite = spriteBank.createPlayer();
        sceneSprite.play(88, true, true);
        hudSprite = spriteBank.createPlayer();
        hudSprite.play(88, true, true);
        cursorSprite = spriteBank.createPlayer();
        cursorSprite.play(88, true, true);
        super.phase = 30;
        super.phase = 50;
        super.phase = 60;
        if(super.host.stopping)
            return;
        int paletteMain[] = new int[4];
        paletteMain[0] = 92;
        paletteMain[1] = 43;
        paletteMain[2] = 84;
        paletteMain[3] = 75;

        int paletteAlt[] = new int[4];
        paletteAlt[0] = 77;
        paletteAlt[1] = 53;
        paletteAlt[2] = 99;
        paletteAlt[3] = 94;

        paletteAlt = null;
        savedClip = paletteMain;
        super.phase = 70;
        if(super.host.stopping)
            return;
        applyMode();
        super.phase = 80;
        int indicator = 0;
        slotSprites = new AnimationPlayer[10];
        for(int j = 0; j < 10; j++)
        {
            slotSprites[j] = spriteBank.createPlayer();
            if(j % 2 == 0)
                slotSprites[j].play(90, true, true);
            else
                slotSprites[j].play(92, true, true);
        }

        super.phase = 90;
        if(super.host.stopping)
            return;
        arrowSprites = new AnimationPlayer[2];
        arrowSprites[0] = spriteBank.createPlayer();
        arrowSprites[0].play(90, true, true);
        arrowSprites[1] = spriteBank.createPlayer();
        arrowSprites[1].play(92, true, true);
        sceneLoaded = false;
        long l = System.currentTimeMillis();
        super.stage = -1;
        super.phase = 100;
        stopped = true;
        System.gc();
    }

    public final void applyMode()
    {
        if(!super.host.isFreshCareer)
            return;
        int nextState = 114;
        if(super.host.careerInProgress)
            nextState = 110;
        if(!super.host.careerStarted)
            nextState = 115;
        if(nextState == 110)
        {
            applyDifficulty();
            loadLevels();
            for(int j = 0; j < levels.length; j++)
                if(levels[j] == super.host.opponentIndex)
                    levelIndex = j;

            applyLevel();
        }
        if(super.host.isFreshCareer)
            unlocked = super.host.careerWins;
        menuItems[0] = nextState;
    }

    public final void init()
    {
        if(stopped)
        {
            boolean flag = true;
            for(int i = 0; flag && i < stateIds.length; i++)
                if(super.stage == stateIds[i])
                    flag = false;

            if(flag)
                super.host.onMenuKey();
        }
    }

    public final void reset()
    {
        dirty = true;
        long l = System.currentTimeMillis();
    }

    public final synchronized void dispose()
    {
        System.gc();
        arrowSprites[1] = null;
        arrowSprites[0] = null;
        arrowSprites = null;
        for(int i = 0; i < slotSprites.length; i++)
            slotSprites[i] = null;

        slotSprites = null;
        cursorSprite = null;
        hudSprite = null;
        sceneSprite = null;
        spriteBank.releaseImages(88);
        spriteBank.releaseImages(100);
        spriteBank.releaseImages(91);
        spriteBank.releaseImages(92);
        spriteBank.releaseImages(89);
        spriteBank.releaseImages(90);
        super.host.resetAll();
        super.host.cleanup();
        System.gc();
    }

    public final void render(Graphics g)
    {
        switch(super.stage)
        {
        default:
            break;

        case 10: // '\n'
            if(dirty && frameCount < 1)
            {
                drawLevelSelect(g);
                return;
            }
            break;

        case 16: // '\020'
        case 17: // '\021'
        case 19: // '\023'
        case 44: // ','
            drawUpgrade(g);
            return;

        case 18: // '\022'
            if(dirty)
            {
                drawSummary(g);
                return;
            }
            break;

        case 13: // '\r'
        case 20: // '\024'
            drawStats(g);
            return;

        case 9: // '\t'
            drawChoose(g);
            return;

        case 7: // '\007'
        case 8: // '\b'
            drawDetails(g);
            return;

        case 45: // '-'
            drawTable(g);
            break;

        case 1: // '\001'
            drawIntro(g);
            return;

        case 46: // '.'
            drawSplash(g);
            return;

        case 23: // '\027'
            drawLevelInfo(g);
            return;
        }
    }

    private void drawSplash(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            int width = ((Displayable) (super.host)).getWidth();
            int height = ((Displayable) (super.host)).getHeight();
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            spriteBank.draw(g, 75, 0, width >> 1, height >> 1, false, false);
        }
    }

    private void drawIntro(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            spriteBank.draw(g, 18, 0, 0, 0, false, false);
            spriteBank.draw(g, 79, 0, 0, 0, false, false);
            spriteBank.draw(g, 136, 0, 0, 0, false, false);
            return;
        }
        else
        {
            return;
        }
    }

    private void drawLevelSelect(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            int i = ((Displayable) (super.host)).getWidth() >> 1;
            int j = ((Displayable) (super.host)).getHeight();
            int k = 0;
            drawBackground(g);
            super.host.drawLine(g, 145, super.host.font, i, 5, 17);
            g.setColor(0xf08e0e);
            g.drawRect(8, 15, 167, 17);
            g.drawRect(0, 155, 167, 17);
            g.setColor(0x67b9);
            g.fillRect(8, 16, 168, 16);
            g.setColor(0xb90e00);
            g.fillRect(0, 156, 168, 16);
            String s = super.host.isNormalMode() ? super.host.boxerName : PngImageLoader.boxerNames[leftSlot][1];
            String s2 = super.host.isNormalMode() ? PngImageLoader.boxerNames[levels[levelIndex]][1] : PngImageLoader.boxerNames[rightSlot][1];
            super.host.titleFont.drawString(g, s, 11, 19, 20);
            super.host.titleFont.drawString(g, s2, 165, 159, 24);
            if(!super.host.isNormalMode())
            {
                spriteBank.draw(g, frameIds[leftSlot], 0, 9, 33, false, false);
                spriteBank.draw(g, frameIds[rightSlot], 0, 167 - spriteBank.getSpanWidth(frameIds[rightSlot], 0), 155 - spriteBank.getSpanHeight(frameIds[rightSlot], 0), false, true);
            } else
            {
                int extra[] = new int[4];
                extra[0] = g.getClipX();
                extra[1] = g.getClipY();
                extra[2] = g.getClipWidth();
                extra[3] = g.getClipHeight();
                g.setClip(9, 33, 70, 90);
                spriteBank.draw(g, 22, 0, 9, 33, false, false);
                g.setClip(97, 65, 70, 89);
                spriteBank.draw(g, frameIds[levels[levelIndex]], 0, 167 - spriteBank.getSpanWidth(frameIds[levels[levelIndex]], 0), 165 - spriteBank.getSpanHeight(frameIds[levels[levelIndex]], 0), false, true);
                g.setClip(extra[0], extra[1], extra[2], extra[3]);
            }
            g.setColor(0xf08e0e);
            g.drawRect(8, 32, 72, 92);
            g.drawRect(95, 63, 72, 92);
            spriteBank.draw(g, 152, 0, i, 94, false, false);
        }
        frameCount++;
    }

    private void drawDetails(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            int i = ((Displayable) (super.host)).getWidth() >> 1;
            int obj[] = new int[4];
            obj[0] = g.getClipX();
            obj[1] = g.getClipY();
            obj[2] = g.getClipWidth();
            obj[3] = g.getClipHeight();
            BitmapFont bitmapfont = super.host.font;
            drawBackground(g);
            g.setColor(0);
            g.drawRect(9, 26, 70, 89);
            g.drawRect(97, 26, 70, 89);
            g.fillRect(9, 138, 71, 42);
            g.fillRect(97, 138, 71, 42);
            if(!leftDrawn)
            {
                spriteBank.loadImages(super.host.textTable, frameIds[leftSlot]);
                leftDrawn = true;
            }
            try
            {
                g.setClip(10, 27, 69, 88);
                spriteBank.draw(g, frameIds[leftSlot], 0, 9, 26, false, false);
            }
            catch(NullPointerException nullpointerexception)
            {
                dirty = true;
                leftDrawn = false;
            }
            if(!rightDrawn)
            {
                spriteBank.loadImages(super.host.textTable, frameIds[rightSlot]);
                rightDrawn = true;
            }
            try
            {
                g.setClip(98, 27, 69, 88);
                spriteBank.draw(g, frameIds[rightSlot], 0, 97, 26, false, false);
            }
            catch(NullPointerException nullpointerexception1)
            {
                dirty = true;
                rightDrawn = false;
            }
            g.setClip(obj[0], obj[1], obj[2], obj[3]);
            g.setColor(0xff1400);
            g.drawRect(9, 118, 70, 19);
            g.drawRect(97, 118, 70, 19);
            g.setColor(0x9f0002);
            g.fillRect(10, 119, 69, 18);
            g.fillRect(98, 119, 69, 18);
            String aobj[] = PngImageLoader.boxerNames[leftSlot];
            bitmapfont.drawString(g, aobj[0], 11, 120, 20);
            bitmapfont.drawString(g, aobj[1], 11, 128, 20);
            aobj = PngImageLoader.boxerNames[rightSlot];
            bitmapfont.drawString(g, aobj[0], 99, 120, 20);
            bitmapfont.drawString(g, aobj[1], 99, 128, 20);
            textBuffer.setLength(0);
            for(int j = 0; j < 2; j++)
            {
                int ai[] = PngImageLoader.boxerStats[j != 0 ? rightSlot : leftSlot];
                int l = j != 0 ? 99 : 11;
                int i1 = j != 0 ? 166 : 78;
                for(int j1 = 0; j1 < BoxingCanvas.skinIds.length; j1++)
                {
                    super.host.drawLine(g, BoxingCanvas.skinIds[j1], bitmapfont, l, 140 + j1 * 8, 20);
                    switch(j1)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        textBuffer.append(ai[2]);
                        break;

                    case 1: // '\001'
                        textBuffer.append(ai[1] * 410 >> 12);
                        break;

                    case 2: // '\002'
                        textBuffer.append(ai[0] * 410 >> 12);
                        break;

                    case 3: // '\003'
                        textBuffer.append(ai[4]);
                        break;

                    case 4: // '\004'
                        textBuffer.append(ai[3]);
                        break;
                    }
                    bitmapfont.drawString(g, textBuffer.toString(), i1, 140 + j1 * 8, 24);
                    textBuffer.setLength(0);
                }

            }

            int k = 123;
            int j2 = 7;
            int k2 = 95;
            if(super.stage == 8)
            {
                j2 = 95;
                k2 = 7;
                k = 124;
            }
            super.host.drawLine(g, k, super.host.titleFont, 12, 8, 20);
            drawFrame(g, j2, 24, 75, 94);
            drawFrame(g, j2, 116, 75, 66);
            g.setColor(0x594808);
            g.drawRect(k2, 24, 74, 157);
            g.drawRect(k2 + 1, 25, 72, 155);
            g.fillRect(k2 + 2, 116, 71, 2);
            spriteBank.draw(g, 152, 0, i, 82, false, false);
        }
        int l1 = 1;
        int l2 = 82;
        if(super.stage == 8)
        {
            l1 = 89;
            l2 = 170;
        }
        arrowSprites[0].paint(g, l1, 154);
        arrowSprites[1].paint(g, l2, 154);
    }

    private void drawChoose(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            drawBackground(g);
            super.host.drawLine(g, 125, super.host.titleFont, ((Displayable) (super.host)).getWidth() >> 1, 7, 17);
            if(!listDrawn)
            {
                spriteBank.loadImages(super.host.textTable, levelFrames[cursorIndex]);
                listDrawn = true;
            }
            spriteBank.draw(g, levelFrames[cursorIndex], 0, 28, 43, false, false);
            g.setColor(0);
            g.drawRect(28, 43, 119, 99);
            super.host.drawLine(g, labelIds[cursorIndex], super.host.titleFont, ((Displayable) (super.host)).getWidth() >> 1, 149, 17);
            drawFrame(g, 13, 34, 150, 134);
        }
        arrowSprites[0].paint(g, 19, 150);
        arrowSprites[1].paint(g, 151, 150);
    }

    private void drawStats(Graphics g)
    {
        int halfRow = spriteBank.getSpanHeight(100, 0) >> 1;
        int rowHeight = spriteBank.getSpanHeight(100, 0);
        if(dirty)
        {
            dirty = false;
            drawBackground(g);
            super.host.drawLine(g, 121, super.host.titleFont, 16, 7, 20);
            int aint[] = new int[4];
            aint[0] = g.getClipX();
            aint[1] = g.getClipY();
            aint[2] = g.getClipWidth();
            aint[3] = g.getClipHeight();
            g.setClip(19, 46, 59, 95);
            spriteBank.draw(g, 22, 0, 12, 43, false, false);
            g.setClip(aint[0], aint[1], aint[2], aint[3]);
            spriteBank.draw(g, 51, 0, 0, -16, false, false);
            g.setColor(0xac554e);
            g.drawLine(19, 43, 77, 43);
            g.drawLine(19, 141, 77, 141);
            g.setColor(0x5c0303);
            g.drawLine(19, 44, 77, 44);
            g.drawLine(19, 142, 77, 142);
            g.setColor(0x2e0d0b);
            g.drawLine(19, 45, 77, 45);
            g.drawLine(19, 143, 77, 143);
            g.setColor(0xd67005);
            g.drawRect(92, 118, 82, 33);
            g.setColor(0);
            g.fillRect(93, 119, 81, 32);
            textBuffer.setLength(0);
            String s = super.host.getText(56);
            String s1 = "";
            if(BoxingCanvas.locale == 2)
            {
                s1 = s.substring(s.length() - 1);
                s = s.substring(0, s.length() - 1);
            }
            textBuffer.append(s).append(super.host.careerMoney).append(s1);
            super.host.font.drawString(g, textBuffer.toString(), 95, 142, 20);
            textBuffer.setLength(0);
            super.host.drawLine(g, headerId, super.host.font, 95, 122, 20);
            super.host.font.drawString(g, (new StringBuffer()).append(super.host.getText(42)).append(" ").append(super.host.careerRank - minLevel).toString(), 95, 132, 20);
            super.host.paintFrame(g, 16, 155, 153, 23, 4, 4);
            super.host.titleFont.drawString(g, super.host.boxerName, 92, 161, 17);
        } else
        {
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
            drawBackground(g);
        }
        super.host.paintBar(g, 92, 43 + selectedItem * rowHeight, ((Displayable) (super.host)).getWidth() - 92 + 40, 0);
        for(int i = 0; i < menuItems.length; i++)
            if(menuItems[i] >= 0)
                super.host.drawLine(g, menuItems[i], super.host.font, 95, 43 + rowHeight * i + halfRow, 6);

        if(super.stage == 20)
            super.host.paintDialogIdsAt(g, '\u0001', 120, 112, (int[])null, 0, 116);
    }

    private void drawUpgrade(Graphics g)
    {
        int rowHeight = spriteBank.getSpanHeight(100, 0);
        int halfRow = rowHeight >> 1;
        int labelY = 49 + (9 + super.host.font.height >> 1);
        dirty = false;
        drawBackground(g);
        int index = -1;
        switch(super.stage)
        {
        default:
            break;

        case 17: // '\021'
        case 16: // '\020'
        case 44: // ','
            index = 119;
            break;

        case 19: // '\023'
            index = 122;
            break;
        }
        super.host.drawLine(g, index, super.host.titleFont, 16, 8, 20);
        int aint[] = new int[4];
        aint[0] = g.getClipX();
        aint[1] = g.getClipY();
        aint[2] = g.getClipWidth();
        aint[3] = g.getClipHeight();
        g.setClip(7, 45, 67, 97);
        spriteBank.draw(g, 22, 0, 5, 45, false, false);
        g.setColor(0xd67005);
        g.drawRect(7, 45, 66, 96);
        g.setColor(0);
        g.drawRect(8, 46, 64, 94);
        g.setClip(aint[0], aint[1], aint[2], aint[3]);
        int baseY = 0;
        int rowY;
        if(super.stage == 16 || super.stage == 17 || super.stage == 44)
        {
            g.drawLine(78, 46, 167, 46);
            g.setColor(0);
            g.drawLine(78, 68, 167, 68);
            g.setColor(0xd67005);
            g.drawRect(77, 45, 91, 22);
            super.host.drawLine(g, 39, super.host.font, 80, 49, 20);
            super.host.drawLine(g, 40, super.host.font, 80, 58, 20);
            textBuffer.setLength(0);
            textBuffer.append(pointsLeft);
            super.host.font.drawString(g, textBuffer.toString(), 165, labelY, 10);
            textBuffer.setLength(0);
            super.host.paintBar(g, 77, 72 + rowSelected * rowHeight, 110, 0);
            rowY = 72;
        } else
        {
            rowY = 59;
            drawSeparator(g, 77, 45, 91);
            drawSeparator(g, 77, 141, 91);
        }
        int levels[] = {
            stats[0] * 410 >> 12, stats[1] * 410 >> 12, stats[2], stats[3], stats[4]
        };
        int fixed[] = {
            super.host.boxerStats[0] * 410 >> 12, super.host.boxerStats[1] * 410 >> 12, super.host.boxerStats[2], super.host.boxerStats[3], super.host.boxerStats[4]
        };
        int barOffset = -(spriteBank.getSpanHeight(90, 0) >> 1);
        for(int i = 0; i < 5; i++)
        {
            int textY = rowY + i * rowHeight + halfRow;
            super.host.drawLine(g, iconIds[i], super.host.font, 80, textY, 6);
            textBuffer.setLength(0);
            if(super.stage == 16 || super.stage == 17 || super.stage == 44)
                textBuffer.append(levels[i]).append(super.host.getText(54));
            else
                textBuffer.append(fixed[i]).append(super.host.getText(54));
            super.host.font.drawString(g, textBuffer.toString(), 161, textY, 10);
            textBuffer.setLength(0);
            if(super.stage == 16 || super.stage == 17 || super.stage == 44)
            {
                slotSprites[2 * i].paint(g, 135, textY + barOffset);
                slotSprites[2 * i + 1].paint(g, 163, textY + barOffset);
            }
        }

        if(super.stage == 17)
            super.host.paintDialogIdsAt(g, '\u0001', 120, 21, (int[])null, 0, 41);
    }

    public final void drawSeparator(Graphics g, int i, int j, int k)
    {
        g.setColor(0);
        g.drawLine(i + 1, j + 1, (i + k) - 2, j + 1);
        g.setColor(0xff1400);
        g.drawLine(i, j, (i + k) - 1, j);
    }

    public final void drawFrame(Graphics g, int i, int j, int k, int l)
    {
        g.setColor(0xf08e0e);
        g.drawRect(i + 1, j + 1, k - 3, l - 3);
        g.setColor(0xffcb1a);
        g.drawRect(i, j, k - 1, l - 1);
    }

    private void drawSummary(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            drawBackground(g);
            super.host.paintCareerPanel(g, 2, 46);
            spriteBank.draw(g, 77, 0, 0, 0, false, false);
            super.host.drawLine(g, 111, super.host.titleFont, 131, 27, 17);
            super.host.drawLine(g, 51, super.host.font, 106, 55, 17);
            super.host.drawLine(g, 52, super.host.font, 129, 55, 17);
            super.host.drawLine(g, 53, super.host.font, 167, 55, 24);
            textBuffer.setLength(0);
            for(int i = 0; i < 6; i++)
            {
                int l = 67 + i * 9;
                super.host.drawLine(g, rowIcons[i], super.host.font, 14, l, 20);
                textBuffer.setLength(0);
                textBuffer.append(getStat(i, 0));
                super.host.font.drawString(g, textBuffer.toString(), 106, l, 17);
                textBuffer.setLength(0);
                textBuffer.append(getStat(i, 1));
                super.host.font.drawString(g, textBuffer.toString(), 129, l, 17);
                textBuffer.setLength(0);
                textBuffer.append(getStat(i, 4)).append(super.host.getText(54));
                super.host.font.drawString(g, textBuffer.toString(), 167, l, 24);
            }

            g.setColor(0xc18561);
            g.fillRect(9, 121, 162, 2);
            g.fillRect(9, 165, 162, 2);
            int k = 0;
            super.host.drawLine(g, 84, super.host.font, 14, 127, 20);
            textBuffer.setLength(0);
            textBuffer.append(super.host.knockoutWins);
            super.host.font.drawString(g, textBuffer.toString(), 167, 127, 24);
            super.host.drawLine(g, 85, super.host.font, 14, 136, 20);
            textBuffer.setLength(0);
            textBuffer.append(super.host.decisionWins);
            super.host.font.drawString(g, textBuffer.toString(), 167, 136, 24);
            super.host.drawLine(g, 86, super.host.font, 14, 145, 20);
            textBuffer.setLength(0);
            textBuffer.append(super.host.getText(55));
            textBuffer.append(super.host.careerMoney);
            super.host.font.drawString(g, textBuffer.toString(), 167, 145, 24);
            textBuffer.setLength(0);
            textBuffer.append(super.host.getText(61)).append(super.host.careerWins);
            super.host.titleFont.drawString(g, textBuffer.toString(), 14, 169, 20);
            textBuffer.setLength(0);
            textBuffer.append(super.host.getText(62)).append(super.host.careerLosses);
            super.host.titleFont.drawString(g, textBuffer.toString(), 167, 169, 24);
            textBuffer.setLength(0);
        }
    }

    private void drawLevelInfo(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            BitmapFont bitmapfont = super.host.font;
            drawBackground(g);
            super.host.drawLine(g, 114, super.host.titleFont, 16, 7, 20);
            super.host.paintBar(g, 13, 108, 102, 0);
            textBuffer.setLength(0);
            textBuffer.append(levelIndex + 1).append(super.host.getText(45)).append(levels.length);
            bitmapfont.drawString(g, textBuffer.toString(), 39, 112, 20);
            int i = g.getClipX();
            int j = g.getClipY();
            int k = g.getClipWidth();
            int obj1 = g.getClipHeight();
            if(!leftDrawn)
            {
                if(levels[levelIndex] > 9)
                    loadLevelSprites(false);
                else
                    spriteBank.loadImages(super.host.textTable, frameIds[levels[levelIndex]]);
                leftDrawn = true;
            }
            try
            {
                g.setColor(0x8b8b8b);
                g.drawRect(14, 35, 64, 67);
                g.setColor(0xffffff);
                g.fillRect(15, 36, 63, 66);
                if(super.host.careerRank - minLevel == 2 && levels[levelIndex] == minLevel)
                    super.host.smallFont.drawString(g, super.host.getText(43), 46, 94, 17);
                else
                {
                    String s = " ";
                    if(BoxingCanvas.locale == 2)
                        s = "";
                    super.host.smallFont.drawString(g, (new StringBuffer()).append(super.host.getText(42)).append(s).append((levels[levelIndex] - minLevel) + 1).toString(), 46, 94, 17);
                }
                g.setClip(17, 38, 59, 54);
                spriteBank.draw(g, frameIds[levels[levelIndex]], 0, 11, 37, false, false);
            }
            catch(NullPointerException nullpointerexception)
            {
                dirty = true;
                leftDrawn = false;
            }
            g.setClip(i, j, k, obj1);
            int l = levels[levelIndex];
            int ai1[] = new int[PngImageLoader.boxerStats[0].length];
            System.arraycopy(PngImageLoader.boxerStats[l], 0, ai1, 0, ai1.length);
            ai1[1] = ai1[1] * 410 >> 12;
            ai1[0] = ai1[0] * 410 >> 12;
            if(super.host.careerDivision == 2 || super.host.careerDivision == 3)
            {
                for(int i1 = ai1.length - 1; i1 >= 0; i1--)
                {
                    ai1[i1] += 10;
                    if(ai1[i1] > 100)
                        ai1[i1] = 100;
                }

            }
            super.host.titleFont.drawString(g, PngImageLoader.boxerNames[l][0], 92, 36, 20);
            super.host.titleFont.drawString(g, PngImageLoader.boxerNames[l][1], 92, 49, 20);
            String s1[] = new String[5];
            textBuffer.setLength(0);
            s1[0] = textBuffer.append(ai1[0]).append(super.host.getText(54)).toString();
            textBuffer.setLength(0);
            s1[1] = textBuffer.append(ai1[1]).append(super.host.getText(54)).toString();
            textBuffer.setLength(0);
            s1[2] = textBuffer.append(ai1[2]).append(super.host.getText(54)).toString();
            textBuffer.setLength(0);
            s1[3] = textBuffer.append(ai1[3]).append(super.host.getText(54)).toString();
            textBuffer.setLength(0);
            s1[4] = textBuffer.append(ai1[4]).append(super.host.getText(54)).toString();
            for(int j1 = 0; j1 < s1.length; j1++)
            {
                int k1 = 68 + j1 * 12;
                super.host.drawLine(g, iconIds[j1], bitmapfont, 93, k1, 20);
                bitmapfont.drawString(g, s1[j1], 170, k1, 24);
            }

            drawFrame(g, 3, 129, 170, 46);
            int l1 = l % 5;
            textBuffer.setLength(0);
            textBuffer.append(super.host.getText(46)).append(super.host.getText(labelIds[l1]));
            bitmapfont.drawString(g, textBuffer.toString(), 10, 137, 20);
            textBuffer.setLength(0);
            textBuffer.append(super.host.getText(47)).append(super.host.getSkinType());
            bitmapfont.drawString(g, textBuffer.toString(), 10, 149, 20);
            textBuffer.setLength(0);
            String s2 = super.host.getText(48);
            String s3 = "";
            if(BoxingCanvas.locale == 2)
            {
                s3 = s2.substring(s2.length() - 1);
                s2 = s2.substring(0, s2.length() - 1);
            }
            textBuffer.append(s2).append(levelPrice(levels[levelIndex])).append(s3);
            bitmapfont.drawString(g, textBuffer.toString(), 10, 161, 20);
            textBuffer.setLength(0);
        }
        arrowSprites[0].paint(g, 18, 111);
        arrowSprites[1].paint(g, 28, 111);
    }

    private void drawTable(Graphics g)
    {
        if(dirty)
        {
            dirty = false;
            BitmapFont bitmapfont = super.host.font;
            drawBackground(g);
            super.host.drawLine(g, 44, super.host.titleFont, 16, 17, 20);
            super.host.drawLine(g, titleId, bitmapfont, 16, 31, 20);
            int i = super.host.careerRank;
            int j = 10;
            int k = ((Displayable) (super.host)).getWidth() - 20;
            int k1;
            int l1 = (k1 = j + (k >> 1)) + 15;
            g.setColor(0x684937);
            g.fillRect(10, 40, k, 120);
            g.setColor(0x2d2018);
            for(int i1 = 0; i1 < 6; i1++)
                g.fillRect(10, 40 + i1 * 2 * 10 + 10, k, 10);

            g.setColor(0xc18561);
            g.drawRect(10, 40, k, 120);
            g.drawLine(25, 40, 25, 159);
            g.drawLine(k1, 40, k1, 159);
            g.drawLine(l1, 40, l1, 159);
            String as[] = new String[maxLevels + 1];
            for(int j1 = 0; j1 < as.length; j1++)
                if(j1 + 1 < i - minLevel)
                    as[j1] = PngImageLoader.boxerNames[j1 + minLevel][1];
                else
                if(j1 + 1 == i - minLevel)
                    as[j1] = super.host.boxerName;
                else
                    as[j1] = PngImageLoader.boxerNames[(j1 - 1) + minLevel][1];

            int k2 = 25;
            int l2 = 43;
            int j1 = 24 >= as.length ? as.length : 24;
            for(int i2 = 0; i2 < j1; i2++)
            {
                bitmapfont.drawString(g, Integer.toString(i2 + 1), k2 - 2, l2, 24);
                bitmapfont.drawString(g, as[i2], k2 + 2, l2, 20);
                l2 += 10;
                if(i2 == 11)
                {
                    k2 = l1;
                    l2 = 43;
                }
            }

        }
    }

    public final void handleKey(int state)
    {
        System.gc();
        dirty = true;
        switch(state)
        {
        default:
            break;

        case 1: // '\001'
            playIntro();
            flashScreen();
            break;

        case 7: // '\007'
        case 8: // '\b'
            playMenuOpen();
            beginSelection(state);
            break;

        case 9: // '\t'
            beginListing();
            break;

        case 10: // '\n'
            enterLevel();
            switchTo(state);
            break;

        case 18: // '\022'
            playCue();
            playDone();
            break;

        case 19: // '\023'
            resetSprites();
            playBuy();
            break;

        case 23: // '\027'
            beginLevelView();
            break;

        case 13: // '\r'
            if(!super.host.isFreshCareer)
            {
                if(super.stage == 16)
                {
                    super.host.onMenuKey();
                    return;
                }
                handleKey(16);
                return;
            }
            enterReset();
            enterLevelResult();
            break;

        case 44: // ','
            resetSprites();
            beginAllocation();
            break;

        case 16: // '\020'
            resetSprites();
            startNewGame();
            break;

        case 20: // '\024'
            openSettings();
            break;

        case 17: // '\021'
            openShop();
            break;

        case 11: // '\013'
        case 28: // '\034'
            returnFromModal();
            return;

        case 46: // '.'
            playClick();
            break;

        case 45: // '-'
            playCancel();
            break;
        }
        super.stage = state;
        startTime = 0L;
        dirty = true;
        super.host.clearKeys();
        super.host.clearHeldKeys();
        System.gc();
    }

    private void enterReset()
    {
        spriteBank.loadImages(super.host.textTable, 18);
        spriteBank.loadImages(super.host.textTable, 51);
        ensureSceneLoaded();
    }

    private void playClick()
    {
        spriteBank.loadImages(super.host.textTable, 75);
    }

    private void playIntro()
    {
        spriteBank.loadImages(super.host.textTable, 18);
        spriteBank.loadImages(super.host.textTable, 79);
        spriteBank.loadImages(super.host.textTable, 136);
    }

    private void playMenuOpen()
    {
        spriteBank.loadImages(super.host.textTable, 152);
        spriteBank.loadImages(super.host.textTable, 18);
    }

    private void enterLevel()
    {
        spriteBank.loadImages(super.host.textTable, 18);
        spriteBank.loadImages(super.host.textTable, 152);
        int frameIndex = 0;
        if(super.host.isNormalMode())
        {
            ensureSceneLoaded();
            frameIndex = levels[levelIndex];
            applyLevel();
        } else
        {
            unloadLevelSprites();
            spriteBank.loadImages(super.host.textTable, frameIds[leftSlot]);
            frameIndex = rightSlot;
            setSelection(leftSlot, rightSlot, cursorIndex);
        }
        if(frameIndex > 9)
        {
            loadLevelSprites(true);
            return;
        } else
        {
            spriteBank.useAltImages = true;
            spriteBank.loadImages(super.host.textTable, frameIds[frameIndex]);
            return;
        }
    }

    private void resetSprites()
    {
        ensureSceneLoaded();
        spriteBank.loadImages(super.host.textTable, 18);
    }

    private void playCue()
    {
        spriteBank.loadImages(super.host.textTable, 77);
    }

    private void returnFromModal()
    {
        super.host.delay = 174;
        if(pendingAction2 != -1)
        {
            super.host.changeScreen(pendingArg, pendingAction2);
            pendingAction2 = -1;
        } else
        {
            super.host.setScreen(pendingArg);
        }
    }

    private void beginAllocation()
    {
        rowSelected = 0;
        pointsLeft = 10;
        for(int i = 0; i < stats.length; i++)
        {
            savedStats[i] = super.host.boxerStats[i];
            stats[i] = savedStats[i];
        }

        super.host.setSoftKeys(-1, 64);
    }

    private void flashScreen()
    {
        super.host.setSoftKeys(-1, 256);
    }

    private void beginSelection(int state)
    {
        super.host.resetInput();
        if(state != 8 || super.stage != 7)
        {
            leftDrawn = false;
            rightDrawn = false;
        }
        if(state == 7)
        {
            super.host.setSoftKeys(4, 64);
            return;
        } else
        {
            super.host.setSoftKeys(4, 64);
            return;
        }
    }

    private void beginListing()
    {
        super.host.resetInput();
        listDrawn = false;
        super.host.setSoftKeys(4, 64);
    }

    private void switchTo(int state)
    {
        super.host.setSoftKeys(-1, -1);
        super.stage = state;
        ((Canvas) (super.host)).repaint();
        pendingAction2 = -1;
        pendingArg = 1;
    }

    private void applyDifficulty()
    {
        if(super.host.careerDivision == 0)
        {
            maxLevels = 6;
            minLevel = 14;
            titleId = 149;
            headerId = 146;
            if(super.host.careerRank > 21)
                super.host.careerRank = 21;
        } else
        if(super.host.careerDivision == 1)
        {
            maxLevels = 14;
            minLevel = 0;
            titleId = 150;
            headerId = 147;
            if(super.host.careerRank > 15)
                super.host.careerRank = 15;
        } else
        if(super.host.careerDivision == 2)
        {
            maxLevels = 10;
            minLevel = 0;
            titleId = 151;
            headerId = 148;
            if(super.host.careerRank > 11)
                super.host.careerRank = 11;
        } else
        if(super.host.careerDivision == 3)
        {
            maxLevels = 20;
            minLevel = 0;
            titleId = 151;
            headerId = 148;
            if(super.host.careerRank > 21)
                super.host.careerRank = 21;
        }
    }

    private void enterLevelResult()
    {
        applyDifficulty();
        switch(super.stage)
        {
        default:
            selectedItem = 0;
            break;

        case 18: // '\022'
            selectedItem = 1;
            break;

        case 19: // '\023'
            selectedItem = 2;
            break;

        case 20: // '\024'
            selectedItem = 3;
            break;

        case 45: // '-'
            selectedItem = 4;
            break;
        }
        super.host.resetMenu();
        super.host.setSoftKeys(4, 64);
    }

    private void startNewGame()
    {
        if(super.stage == 17)
        {
            super.host.setSoftKeys(2, 64);
            return;
        }
        super.host.saveCareer();
        rowSelected = 0;
        pointsLeft = 135;
        for(int i = 0; i < stats.length; i++)
        {
            savedStats[i] = 0;
            stats[i] = 0;
        }

        super.host.setSoftKeys(2048, 64);
    }

    private void openShop()
    {
        super.host.measureLine(41, super.host.font, 112);
        super.host.setSoftKeys(16, 32);
    }

    private void playDone()
    {
        super.host.setSoftKeys(1024, 64);
    }

    private void openSettings()
    {
        super.host.measureLine(116, super.host.font, 112);
        super.host.setSoftKeys(16, 32);
    }

    private void playCancel()
    {
        super.host.setSoftKeys(1024, 64);
    }

    private void beginLevelView()
    {
        levelIndex = 0;
        unloadLevelSprites();
        loadLevels();
        super.host.setSoftKeys(4, 8);
    }

    private void playBuy()
    {
        super.host.setSoftKeys(1024, 64);
    }

    private void playLevelUp()
    {
        spriteBank.releaseImages(75);
        System.gc();
    }

    private void playGoodbye()
    {
        spriteBank.releaseImages(136);
        spriteBank.releaseImages(79);
        System.gc();
    }

    private void playEnd()
    {
        spriteBank.releaseImages(77);
        System.gc();
    }

    public final void onPointer(int key, int action)
    {
        switch(super.stage)
        {
        default:
            break;

        case 1: // '\001'
            onKeyMenu(key, action);
            return;

        case 7: // '\007'
        case 8: // '\b'
            onKeyLevel(key, action);
            return;

        case 9: // '\t'
            onKeyStats(key, action);
            return;

        case 13: // '\r'
            onKeyPause(key, action);
            return;

        case 16: // '\020'
        case 44: // ','
            onKeyAllocate(key, action);
            return;

        case 17: // '\021'
        case 20: // '\024'
            onKeyResult(key, action);
            return;

        case 18: // '\022'
            onKeyDetail(key, action);
            return;

        case 19: // '\023'
            onKeyHelp(key, action);
            return;

        case 23: // '\027'
            onKeyLevels(key, action);
            return;

        case 45: // '-'
            onKeyInfo(key, action);
            break;
        }
    }

    private int pickNextState()
    {
        if(super.host.playMode == 1)
        {
            if(super.host.isFreshCareer)
                return 13;
            else
                return 16;
        } else
        {
            return 7;
        }
    }

    private void onKeyMenu(int key, int action)
    {
        if((key & 0x1020) > 0 || action == 256)
        {
            playGoodbye();
            if(super.host.isHardMode())
            {
                super.host.onMenuKey();
                super.host.openScreen(20);
            } else
            {
                handleKey(pickNextState());
            }
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        }
    }

    private void onKeyLevel(int key, int action)
    {
        boolean leftChanged = false;
        boolean rightChanged = false;
        int previous = 0;
        if((key & 0x8010) > 0)
        {
            if(super.stage == 7)
            {
                previous = leftSlot;
                leftSlot--;
                if(leftSlot < 0)
                    leftSlot = 9;
                leftChanged = true;
            } else
            if(super.stage == 8)
            {
                previous = rightSlot;
                rightSlot--;
                if(rightSlot < 0)
                    rightSlot = 9;
                rightChanged = true;
            }
            arrowSprites[0].play(89, true, false);
            super.host.clearKeyState(32784);
        } else
        if((key & 0x10040) > 0)
        {
            if(super.stage == 7)
            {
                previous = leftSlot;
                leftSlot++;
                if(leftSlot > 9)
                    leftSlot = 0;
                leftChanged = true;
            } else
            if(super.stage == 8)
            {
                previous = rightSlot;
                rightSlot++;
                if(rightSlot > 9)
                    rightSlot = 0;
                rightChanged = true;
            }
            arrowSprites[1].play(91, true, false);
            super.host.clearKeyState(65600);
        } else
        if((key & 0x1000) > 0 || (key & 0x20) > 0 || action == 4)
        {
            if(super.stage == 7)
            {
                super.host.playerBoxer = leftSlot;
                handleKey(8);
                super.host.setSoftKeys(4, 64);
            } else
            {
                super.host.opponentBoxer = rightSlot;
                handleKey(9);
                leftChanged = true;
                rightChanged = true;
            }
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        if(action == 8)
        {
            if(super.stage == 7)
                super.host.onMenuKey();
            else
            if(super.stage == 8)
                handleKey(7);
            super.host.clearHeldKeys();
        } else
        if(action == 64)
        {
            super.host.clearHeldKeys();
            super.host.onMenuKey();
        }
        if(super.stage == 9 && leftChanged && rightChanged)
        {
            spriteBank.releaseImages(frameIds[leftSlot]);
            spriteBank.releaseImages(frameIds[rightSlot]);
            leftDrawn = false;
            rightDrawn = false;
            System.gc();
            return;
        }
        if(leftChanged)
        {
            if(previous != rightSlot)
            {
                spriteBank.releaseImages(frameIds[previous]);
                leftDrawn = false;
            }
            spriteBank.loadImages(super.host.textTable, frameIds[leftSlot]);
            dirty = true;
            System.gc();
        } else
        if(rightChanged)
        {
            if(previous != leftSlot)
            {
                spriteBank.releaseImages(frameIds[previous]);
                rightDrawn = false;
                System.gc();
            }
            spriteBank.loadImages(super.host.textTable, frameIds[rightSlot]);
            dirty = true;
            System.gc();
        }
    }

    private void onKeyStats(int key, int action)
    {
        if((key & 0x8010) > 0)
        {
            spriteBank.releaseImages(levelFrames[cursorIndex]);
            cursorIndex--;
            if(cursorIndex < 0)
                cursorIndex = 4;
            arrowSprites[0].play(89, true, false);
            listDrawn = false;
            dirty = true;
            System.gc();
            super.host.clearKeyState(32784);
        } else
        if((key & 0x10040) > 0)
        {
            spriteBank.releaseImages(levelFrames[cursorIndex]);
            cursorIndex++;
            if(cursorIndex >= 5)
                cursorIndex = 0;
            arrowSprites[1].play(91, true, false);
            listDrawn = false;
            dirty = true;
            System.gc();
            super.host.clearKeyState(65600);
        } else
        if((key & 0x1000) > 0 || (key & 0x20) > 0 || action == 4)
        {
            handleKey(10);
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        if(action == 8)
        {
            spriteBank.releaseImages(levelFrames[cursorIndex]);
            handleKey(8);
            super.host.clearHeldKeys();
            System.gc();
        } else
        if(action == 64)
        {
            super.host.clearHeldKeys();
            super.host.onMenuKey();
        }
    }

    private void onKeyPause(int key, int action)
    {
        if((key & 0x1020) > 0 || action == 4)
        {
            activateSelection();
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        {
            if(action == 64 || action == 8)
            {
                super.host.clearHeldKeys();
                super.host.onMenuKey();
                return;
            }
            moveSelection(key);
        }
    }

    private void onKeyDetail(int key, int action)
    {
        if((key & 0x1000) > 0 || (key & 0x20) > 0 || action == 8 || action == 1024)
        {
            playEnd();
            handleKey(13);
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        if(action == 64)
        {
            super.host.clearHeldKeys();
            super.host.onMenuKey();
        }
    }

    private void onKeyLevels(int key, int action)
    {
        boolean changed = false;
        int shown = levels[levelIndex];
        if((key & 0x1000) <= 0 && (key & 0x20) <= 0 && action != 4)
        {
            if((key & 0x8000) > 0 || (key & 0x10) > 0)
            {
                if(--levelIndex < 0)
                    levelIndex = levels.length - 1;
                arrowSprites[0].play(89, true, false);
                changed = true;
                super.host.clearKeyState(32784);
            } else
            if((key & 0x10000) > 0 || (key & 0x40) > 0)
            {
                if(++levelIndex >= levels.length)
                    levelIndex = 0;
                arrowSprites[1].play(91, true, false);
                changed = true;
                super.host.clearKeyState(65600);
            } else
            if(action == 8)
            {
                dirty = true;
                spriteBank.releaseImages(frameIds[shown]);
                leftDrawn = false;
                handleKey(13);
                super.host.clearHeldKeys();
                System.gc();
                return;
            } else
            if(action == 64)
            {
                super.host.clearHeldKeys();
                super.host.onMenuKey();
            }
            if(changed)
            {
                dirty = true;
                spriteBank.releaseImages(frameIds[shown]);
                leftDrawn = false;
                System.gc();
            }
            return;
        }
        if(menuItems[0] == 114)
            menuItems[0] = 110;
        applyLevel();
        dirty = true;
        spriteBank.releaseImages(frameIds[shown]);
        leftDrawn = false;
        super.host.clearKeyState(4128);
        super.host.clearHeldKeys();
        handleKey(13);
        System.gc();
    }

    private void onKeyHelp(int key, int action)
    {
        if((key & 0x1000) > 0 || (key & 0x20) > 0 || action == 8 || action == 1024)
        {
            handleKey(13);
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        if(action == 64)
        {
            super.host.clearHeldKeys();
            super.host.onMenuKey();
        }
    }

    private void onKeyInfo(int key, int action)
    {
        if((key & 0x1000) > 0 || (key & 0x20) > 0 || action == 8 || action == 1024)
        {
            handleKey(13);
            super.host.clearKeyState(4128);
            super.host.clearHeldKeys();
        } else
        if(action == 64)
        {
            super.host.clearHeldKeys();
            super.host.onMenuKey();
        }
    }

    public final void moveSelection(int key)
    {
        if((key & 0x2004) > 0)
        {
            selectedItem--;
            if(selectedItem < 0)
                selectedItem = menuMax;
            super.host.clearKeyState(8196);
            return;
        }
        if((key & 0x4100) > 0)
        {
            selectedItem++;
            if(selectedItem > menuMax)
                selectedItem = 0;
            super.host.clearKeyState(16640);
        }
    }

    public final void activateSelection()
    {
        switch(selectedItem)
        {
        default:
            break;

        case 0: // '\0'
            switch(menuItems[0])
            {
            case 110: 
                handleKey(10);
                break;

            case 114: 
                handleKey(23);
                break;

            case 115: // 's'
                handleKey(44);
                break;
            }
            break;

        case 1: // '\001'
            handleKey(18);
            break;

        case 2: // '\002'
            handleKey(19);
            break;

        case 3: // '\003'
            handleKey(20);
            break;

        case 4: // '\004'
            handleKey(45);
            break;
        }
    }

    public final void tick(long millis)
    {
        startTime += millis;
        if(hintTimer >= 0)
            hintTimer -= millis;
        cooldown -= millis;
        if(cooldown < 0)
            cooldown = 0;
        switch(super.stage)
        {
        default:
            break;

        case 7: // '\007'
        case 8: // '\b'
            tickSelection(millis);
            return;

        case 9: // '\t'
            tickChoose(millis);
            return;

        case 10: // '\n'
            tickPause(millis);
            return;

        case 16: // '\020'
        case 44: // ','
            tickSlots(millis);
            break;

        case 23: // '\027'
            tickDetail(millis);
            return;

        case 46: // '.'
            tickIntro(millis);
            return;
        }
    }

    private int getStat(int item, int mode)
    {
        int nx = super.host.roundStats[item][1];
        int ny = super.host.roundStats[item][0];
        switch(mode)
        {
        default:
            return -1;

        case 0: // '\0'
            return ny;

        case 1: // '\001'
            return nx;

        case 3: // '\003'
            return nx - ny;

        case 4: // '\004'
            if(nx == 0)
                return 0;
            else
                return ny * 100 / nx;

        case 5: // '\005'
            if(nx == 0)
                return 0;
            else
                return ((nx - ny) * 100) / nx;
        }
    }

    private void tickIntro(long millis)
    {
        if(startTime >= 3000L)
        {
            if(BoxingCanvas.locale == -1)
            {
                super.host.onMenuKey();
                super.host.openScreen(13);
            } else
            {
                handleKey(1);
            }
            playLevelUp();
        }
    }

    private void tickSelection(long millis)
    {
        tickButtons(millis);
    }

    private void tickChoose(long millis)
    {
        tickButtons(millis);
    }

    private void tickPause(long millis)
    {
        if(startTime >= 120L)
        {
            pendingAction2 = -1;
            pendingArg = 1;
            handleKey(11);
        }
    }

    private void tickDetail(long millis)
    {
        tickButtons(millis);
    }

    private void tickButtons(long millis)
    {
        if(!arrowSprites[0].playing)
        {
            arrowSprites[0].play(90, true, true);
            dirty = true;
        }
        if(!arrowSprites[1].playing)
        {
            arrowSprites[1].play(92, true, true);
            dirty = true;
        }
        arrowSprites[0].update((int)millis);
        arrowSprites[1].update((int)millis);
    }

    private void tickSlots(long millis)
    {
        for(int i = 0; i < slotSprites.length; i++)
        {
            if(!slotSprites[i].playing)
                if(i % 2 == 0)
                    slotSprites[i].play(90, true, true);
                else
                    slotSprites[i].play(92, true, true);
            slotSprites[i].update((int)millis);
        }

        boolean conditionMet = true;
        for(int j = 0; j < 5; j++)
            if(stats[j] < 100 * barWeights[j])
                conditionMet = false;

        if(conditionMet)
            super.host.setSoftKeys(2, 64);
    }

    private void loadLevels()
    {
        if(super.host.careerDivision == 3)
        {
            levels = new int[maxLevels];
            for(int idx = 0; idx < levels.length; idx++)
                levels[levels.length - idx - 1] = idx;

        } else
        if(super.host.careerDivision == 2)
        {
            levels = new int[1];
            levels[0] = super.host.careerRank - 2;
        } else
        {
            Vector vector = new Vector(3);
            for(int j = (super.host.careerRank - minLevel) - 2; j >= 0; j--)
            {
                if(j != 0 || super.host.careerRank - minLevel <= 2)
                    vector.addElement(new Integer(j + minLevel));
                if(vector.size() >= 3)
                    break;
            }

            levels = new int[vector.size()];
            for(int k = levels.length - 1; k >= 0; k--)
                levels[k] = ((Integer)vector.elementAt(k)).intValue();

        }
    }

    private void applyLevel()
    {
        int i = levels[levelIndex] % 5;
        super.host.arena = i;
        super.host.opponentIndex = levels[levelIndex];
        super.host.opponentBoxer = super.host.opponentIndex;
        super.host.roundCount = levels[levelIndex] + 1;
        super.host.purse = levelPrice(levels[levelIndex]);
        super.host.careerInProgress = true;
        super.host.saveCareer();
    }

    private int levelPrice(int i)
    {
        if(i == 0)
            return 500000;
        if(i < 5)
            return 25000;
        if(i < 9)
            return 15000;
        if(i < 12)
            return 6000;
        else
            return 1000;
    }

    private void onKeyAllocate(int keyCode, int action)
    {
        // step grows to 10 while the same key stays held past the hint delay
        int used = 1;
        if (keyHeld) {
            if ((heldKeys & keyCode) == 0) keyHeld = false;
            else if (hintTimer < 0) used = 10;
        }

        int xCurStat = stats[rowSelected] / barWeights[rowSelected];
        int xMin  = savedStats[rowSelected] / barWeights[rowSelected];

        if ((keyCode & 0x8010) > 0) {
            AnimationPlayer pl = slotSprites[rowSelected << 1];
            boolean succ      = false;

            if (!keyHeld || (heldKeys & keyCode) == 0) {
                heldKeys = keyCode;  keyHeld = true;  hintTimer = 500;
            }
            if (cooldown <= 0) {
                cooldown = 100;
                if (xCurStat - used < xMin) used = xCurStat - xMin;
                if (used > 0 && xCurStat > xMin) {
                    stats[rowSelected] -= used * barWeights[rowSelected];
                    if (xCurStat < xMin) stats[rowSelected] = xMin;
                    succ = true;  pl.play(89, true, false);
                }
            }
            if (succ) {
                if (super.stage == 16) {
                    pointsLeft += used;
                    if (135 < pointsLeft) pointsLeft = 135;
                } else if (super.stage == 44) {
                    pointsLeft += used;
                    if (10 < pointsLeft) pointsLeft = 10;
                }
            }
            if (super.stage == 16 && pointsLeft > 130) super.host.setSoftKeys(2048, 64);
            else if (pointsLeft > 0) super.host.setSoftKeys(-1, 64);
            else if (pointsLeft <= 0)   super.host.setSoftKeys(2, 64);
            return;
        } else if ((keyCode & 0x10040) > 0) {
            AnimationPlayer pl = slotSprites[rowSelected * 2 + 1];
            boolean succ      = false;

            if (!keyHeld || (heldKeys & keyCode) == 0) {
                heldKeys = keyCode;  keyHeld = true;  hintTimer = 500;
            }
            if (cooldown <= 0) {
                int xMax = super.stage == 16 ? 30 : 10;
                cooldown = 100;
                if (super.stage == 16) {
                    if (xCurStat + used > xMax && (xMax - xCurStat) < used) used = xMax - xCurStat;
                    if (xCurStat + used > 135 && (135 - xCurStat) < used) used = 135 - xCurStat;
                    if (used > pointsLeft && pointsLeft < used) used = pointsLeft;
                } else if (super.stage == 44) {
                    if (xCurStat + used > 100 && (100 - xCurStat) < used) used = 100 - xCurStat;
                    if (used > pointsLeft && pointsLeft < used) used = pointsLeft;
                }
                int xDelta;
                if (used > 0 && 0 < pointsLeft
                        && (xDelta = super.stage == 16 ? 30 * barWeights[rowSelected] - xCurStat : 10 * barWeights[rowSelected]) > 0) {
                    stats[rowSelected] += used * barWeights[rowSelected];
                    if (xDelta < 0) stats[rowSelected] = xMax * barWeights[rowSelected] + xMin;
                    succ = true;  pl.play(91, true, false);
                }
                if (succ) {
                    pointsLeft -= used;
                    if (0 > pointsLeft) pointsLeft = 0;
                }
            }
            if (super.stage == 16 && pointsLeft > 130) super.host.setSoftKeys(2048, 64);
            else if (pointsLeft > 0) super.host.setSoftKeys(-1, 64);
            else if (pointsLeft <= 0)   super.host.setSoftKeys(2, 64);
            return;
        } else {
            if ((keyCode & 0x2004) > 0) {
                if (0 > --rowSelected) rowSelected = 4;
                super.host.clearKeyState(8196);  return;
            } else if ((keyCode & 0x4100) > 0) {
                if (4    < ++rowSelected) rowSelected = 0;
                super.host.clearKeyState(16640);  return;
            }
            if (action == 2 || (super.host.leftSoftKey == 2 || super.host.rightSoftKey == 2) && (keyCode & 0x1020) > 0) {
                if (super.stage == 16) handleKey(17);
                else if (super.stage == 44) {
                    for (int i = 0; i < stats.length; i++)
                        super.host.boxerStats[i] = stats[i];
                    if (menuItems[0] == 115) menuItems[0] = 114;
                    super.host.careerStarted = true;
                    super.host.saveCareer();
                    handleKey(13);
                }
                super.host.clearHeldKeys();  return;
            } else if (super.stage == 16 && action == 2048) {
                // spread all 135 points evenly over the stats
                int xPerStat = 135 / stats.length;
                for (int i = 0; i < stats.length; i++) stats[i] = xPerStat * barWeights[i];
                pointsLeft = 135 - xPerStat * stats.length;
                if (pointsLeft > 0) super.host.setSoftKeys(-1, 64);
                else super.host.setSoftKeys(2, 64);
                super.host.clearHeldKeys();  return;
            } else if (action == 8) {  super.host.clearHeldKeys();  handleKey(13);  return; }
            else if (action == 64) { super.host.clearHeldKeys();  super.host.onMenuKey();  }
        }
    }

    private void onKeyResult(int keyCode, int action)
    {
        if((keyCode & 0x1020) <= 0 && action != 16)
        {
            if(action == 32 || action == 8)
            {
                switch(super.stage)
                {
                default:
                    break;

                case 17: // '\021'
                    handleKey(16);
                    break;

                case 20: // '\024'
                    handleKey(13);
                    break;
                }
                super.host.clearHeldKeys();
                super.host.clearKeys();
            }
            return;
        }
        if(super.stage == 17)
        {
            super.host.openFirstAt(stats[2], stats[1], stats[0], stats[4], stats[3], unlocked, PngImageLoader.getBoxerCount() + 1);
            super.host.careerNameLength = BoxingCanvas.defaultName.length();
            super.host.boxerName = BoxingCanvas.defaultName;
            super.host.saveCareer();
            menuItems[0] = 114;
            handleKey(13);
        } else
        if(super.stage == 20)
           handleKey(16);
        super.host.clearHeldKeys();
        super.host.clearKeyState(4128);
    }

    private void ensureSceneLoaded()
    {
        if(sceneLoaded)
            return;
        spriteBank.useAltImages = false;
        int paletteMain[] = new int[15];
        paletteMain[0] = 1029;
        paletteMain[1] = 4;
        paletteMain[2] = 2;
        paletteMain[3] = 1;
        paletteMain[4] = 0;
        paletteMain[5] = 1030;
        paletteMain[6] = 4;
        paletteMain[7] = 6;
        paletteMain[8] = 0;
        paletteMain[9] = 0;
        paletteMain[10] = 1031;
        paletteMain[11] = 0;
        paletteMain[12] = 0;
        paletteMain[13] = 0;
        paletteMain[14] = 0;
        int paletteAlt[] = paletteMain;
        spriteBank.palette = paletteAlt;
        spriteBank.loadImages(super.host.textTable, 22);
        spriteBank.resetColors();
        spriteBank.clearPalette();
        System.gc();
        sceneLoaded = true;
    }

    private void loadLevelSprites(boolean flag)
    {
        spriteBank.useAltImages = flag;
        int paletteAlt[] = getLevelPalette();
        spriteBank.palette = paletteAlt;
        spriteBank.loadImages(super.host.textTable, frameIds[levels[levelIndex]]);
        spriteBank.resetColors();
        spriteBank.clearPalette();
    }

    private void unloadLevelSprites()
    {
        if(!sceneLoaded)
        {
            return;
        } else
        {
            spriteBank.releaseImages(22);
            System.gc();
            sceneLoaded = false;
            return;
        }
    }

    public final int[] getLevelPalette()
    {
        int aai[][] = {
            RaceScreen.layoutSideB, RaceScreen.layoutSideF, RaceScreen.layoutSideG, RaceScreen.layoutSideJ, RaceScreen.layoutSideC, RaceScreen.layoutSideH, RaceScreen.layoutFrontA, RaceScreen.layoutSideI, RaceScreen.layoutSideD, RaceScreen.layoutSideE, 
            RaceScreen.layoutSideK, RaceScreen.layoutSideL, RaceScreen.layoutSideM, RaceScreen.layoutSideN, RaceScreen.layoutSideO, RaceScreen.layoutSideP, RaceScreen.layoutSideQ, RaceScreen.layoutSideR, RaceScreen.layoutSideS, RaceScreen.layoutSideT
        };
        return aai[levels[levelIndex]];
    }

    public final void drawBackground(Graphics g)
    {
        spriteBank.draw(g, 18, 0, 0, 0, false, false);
    }

    public final void setSelection(int i, int j, int k)
    {
        leftSlot = i;
        rightSlot = j;
        cursorIndex = k;
        super.host.playerBoxer = leftSlot;
        super.host.opponentBoxer = rightSlot;
        super.host.arena = cursorIndex;
    }

    public final void dirty()
    {
        dirty = true;
    }

    public static final int stateIds[] = {
        1, 10, 11, 28, 46
    };
    private int menuItems[] = {
        -1, 111, 122, 112, 44
    };
    private final int menuMax = menuItems.length - 1;
    private final byte barWeights[] = {
        10, 10, 1, 1, 1
    };
    private final short iconIds[] = {
        24, 23, 22, 26, 25
    };
    private final short rowIcons[] = {
        66, 67, 68, 69, 70, 71
    };
    private final short frameIds[] = {
        35, 37, 45, 43, 33, 41, 31, 49, 47, 39, 
        23, 24, 25, 26, 27, 23, 24, 25, 26, 27
    };
    private final short levelFrames[] = {
        8, 9, 10, 11, 12
    };
    private final short labelIds[] = {
        140, 141, 142, 143, 144
    };
    private SpriteSet spriteBank;
    private AnimationPlayer sceneSprite;
    private AnimationPlayer hudSprite;
    private AnimationPlayer cursorSprite;
    private AnimationPlayer slotSprites[];
    private AnimationPlayer arrowSprites[];
    private int selectedItem;
    private int levelIndex;
    private int minLevel;
    private int titleId;
    private int headerId;
    private int pendingAction2;
    private int pendingArg;
    private int unlocked;
    private int leftSlot;
    private int rightSlot;
    private int cursorIndex;
    private int rowSelected;
    private int pointsLeft;
    private int frameCount;
    private boolean sceneLoaded;
    private int maxLevels;
    private int levels[];
    private boolean leftDrawn;
    private boolean rightDrawn;
    private boolean listDrawn;
    private boolean dirty;
    private int stats[];
    private int savedStats[];
    private int cooldown;
    private int hintTimer;
    private int heldKeys;
    private boolean keyHeld;
    private StringBuffer textBuffer;
    private char letters[];
    private int savedClip[];

}
