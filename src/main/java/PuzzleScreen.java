/*
 * Runs a game's pre-race setup menus as one scene. update() steps through a loading state machine
 * that loads sprite resources and builds the animated arrow and row-bar sprites, then marks the
 * scene active. setState(screen) runs that screen's entry helpers, which load or unload resources
 * and set soft keys, then makes the screen current and asks for a full redraw. render, onKey and
 * onTick each dispatch on that same currentScreen id to draw, handle input and animate. Most
 * screens paint everything only when needsRedraw is set, and between redraws only animated sprites
 * or a clipped region are repainted. Choices are passed to GameMidlet through its fields and saved
 * with saveState().
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen extends BaseScene implements Runnable {
	
	/**
	 * Resets the selection and drawing flags, then calls applyDifficulty so minLevel, maxLevels
	 * and the title and back icons match game.gameMode before any screen uses them. The right
	 * racer starts at index 1, so the two car-select panels open on different racers.
	 */
	public PuzzleScreen(GameMidlet midlet, SpriteBank bank)
	{
	    super(midlet);
	    System.gc();

	    this.assets = bank;
	    this.tabIndex = 0;
	    this.rowIndex = 0;
	    this.leftDrawn = false;
	    this.rightDrawn = false;
	    this.headerDrawn = false;
	    this.needsRedraw = true;
	    this.remaining = 0;
	    this.textBuffer = new StringBuffer();
	    this.cashLevel = 0;
	    this.leftIndex = 0;
	    this.rightIndex = 1;
	    this.centerIndex = 0;
	    this.pendingKey = -1;

	    applyDifficulty();

	    // One entry per stat column. The stat screens read entries 0 to 4, so each RacerData.stats
	    // row needs at least five columns.
	    this.values = new int[RacerData.stats[0].length];
	    this.savedValues = new int[RacerData.stats[0].length];

	    // 'A'..'Z' followed by a space
	    this.letters = new char[27];
	    for (int i = 0; i < 26; i++)
	    {
	      this.letters[i] = ((char)(65 + i));
	    }
	    this.letters[26] = ' ';

	    System.gc();
	}
	
	/**
	 * Each call handles one loading state and sets the next one, so the scene needs repeated calls
	 * before active becomes true. State 60 waits while game.loading is set. State 100 never
	 * changes state, so later calls only keep active true and run a gc.
	 */
	public final synchronized void update()
	{
	    switch (this.state)
	    {
	    default:
	      break;
	    case 0:
	      System.gc();
	      this.state = 1;
	      break;
	    case 1:
	      // Loads the six resources that the panels, row bars and arrows play. releaseResources
	      // unloads these same six in reverse order.
	      this.assets.load(this.game.stage, 90);
	      this.assets.load(this.game.stage, 89);
	      this.assets.load(this.game.stage, 92);
	      this.assets.load(this.game.stage, 91);
	      this.assets.load(this.game.stage, 100);
	      this.assets.load(this.game.stage, 88);
	      this.state = 20;
	      break;
	    case 20:
	      this.introPanel = this.assets.createAnim();
	      this.introPanel.play(88, true, true);

	      this.titlePanel = this.assets.createAnim();
	      this.titlePanel.play(88, true, true);

	      this.summaryPanel = this.assets.createAnim();
	      this.summaryPanel.play(88, true, true);

	      this.state = 30;
	      break;
	    case 30:
	      this.state = 50;
	      break;
	    case 50:
	      this.state = 60;
	      break;
	    case 60:
	      if (this.game.loading) {
	    	  break;
	      }
	      // Each array is an x, y, width, height rectangle. drawLevelList clips to leftClip, and
	      // drawCarStats to rightClip, on frames without a full redraw, so only that region's
	      // background is repainted.
	      int[] arrayOfInt1 = { 92, 43, 84, 75 };
	      int[] arrayOfInt2 = { 77, 53, 99, 94 };
	      this.leftClip = arrayOfInt1;
	      this.rightClip = arrayOfInt2;

	      this.state = 70;
	      break;
	    case 70:
	      syncFromGame();
	      this.state = 80;
	      break;
	    case 80:
	      // Two bars per stat row. drawCarStats draws indices row<<1 and (row<<1)+1 at the two
	      // ends of each of the five rows. onRowKey plays 89 on the even bar when decreasing and
	      // 91 on the odd bar when increasing, and tickRows restarts the idle loops 90 and 92.
	      this.rowBars = new SpriteAnim[10];
	      for (int i = 0; i < 10; i++)
	      {
	        this.rowBars[i] = this.assets.createAnim();
	        if (i % 2 == 0)
	          this.rowBars[i].play(90, true, true);
	        else
	          this.rowBars[i].play(92, true, true);
	      }
	      this.state = 90;
	      break;
	    case 90:
	      // Arrow 0 idles on 90 and arrow 1 on 92. The key handlers play 89 or 91 once, and
	      // tickBgFrame restarts the idle loop after the one-shot clip ends.
	      this.arrowButtons = new SpriteAnim[2];
	      this.arrowButtons[0] = this.assets.createAnim();
	      this.arrowButtons[0].play(90, true, true);

	      this.arrowButtons[1] = this.assets.createAnim();
	      this.arrowButtons[1].play(92, true, true);

	      this.battlePrepared = false;

	      System.currentTimeMillis();
	      // -1 matches no case in render, onKey or onTick, so nothing is drawn or handled until
	      // setState chooses a screen.
	      this.currentScreen = -1;
	      this.state = 100;
	      break;
	    case 100:
	      this.active = true;
	      System.gc();
	    }
	  }
	
	/**
	 * Picks the label for the first menu row from the saved flags. The default is 114, wonLast
	 * gives 110, and a false hasProgress gives 115, which overrides 110. selectCurrent branches on
	 * these three values. For 110 it rebuilds the level list, points selectedIndex at the entry
	 * equal to game.currentLevel and writes that level back through applyLevel. Without a save,
	 * itemIcons[0] keeps -1 and that row stays blank.
	 */
	public final void syncFromGame()
	{
	    if (this.game.hasSave)
	    {
	      int targetScreen = 114;
	      if (this.game.wonLast)
	        targetScreen = 110;
	      if (!this.game.hasProgress)
	        targetScreen = 115;
	      if (targetScreen == 110)
	      {
	        applyDifficulty();
	        loadLevels();
	        // If game.currentLevel is not in the list, selectedIndex keeps its previous value,
	        // which is 0 on a fresh scene.
	        for (int i = 0; i < this.levels.length; i++)
	          if (this.levels[i] == this.game.currentLevel)
	            this.selectedIndex = i;
	        applyLevel();
	      }
	      if (this.game.hasSave)
	        this.cashLevel = this.game.cash;
	      this.itemIcons[0] = targetScreen;
	    }
	  }
	
	/**
	 * Exits only when the scene is active and currentScreen is not one of screenIds. On the listed
	 * screens, and before loading finishes, it does nothing.
	 */
	public final void checkExit()
	{
	    if (this.active)
	    {
	      boolean insidePrompt = true;
	      for (int i = 0; (insidePrompt) && (i < screenIds.length); i++)
	        if (this.currentScreen == screenIds[i])
	          insidePrompt = false;
	      if (insidePrompt)
	        this.game.exit();
	    }
	  }
	
	/**
	 * Makes the next render repaint the current screen completely instead of only its animated
	 * parts.
	 */
	public final void markDirty()
	{
	    this.needsRedraw = true;
	    System.currentTimeMillis();
	}
	
	/**
	 * Drops the sprite references and unloads the six resources that update loaded, then hands
	 * control back to the game. arrowButtons and rowBars are dereferenced without checks, so this
	 * must run only after update has passed state 90.
	 */
	public final synchronized void releaseResources()
	{
	    System.gc();
	    this.arrowButtons[1] = null;
	    this.arrowButtons[0] = null;
	    this.arrowButtons = null;

	    for (int i = 0; i < this.rowBars.length; i++) {
	      this.rowBars[i] = null;
	    }
	    this.rowBars = null;
	    this.summaryPanel = null;
	    this.titlePanel = null;
	    this.introPanel = null;

	    this.assets.unload(88);
	    this.assets.unload(100);
	    this.assets.unload(91);
	    this.assets.unload(92);
	    this.assets.unload(89);
	    this.assets.unload(90);

	    this.game.unloadScene();
	    this.game.finishScene();
	    System.gc();
	}
	
	/**
	 * Screen 10 and any unknown id draw nothing. Screens 7 and 8, 13 and 20, and 16, 17, 19 and 44
	 * share drawing methods that branch on currentScreen themselves.
	 */
	public final void render(Graphics g)
	{
	    switch (this.currentScreen)
	    {
	    default:
	      break;
	    case 46:
	      drawSplash(g);
	      break;
	    case 1:
	      drawIntro(g);
	      break;
	    case 7:
	    case 8:
	      drawCarSelect(g);
	      break;
	    case 9:
	      drawCellSelect(g);
	      break;
	    case 13:
	    case 20:
	      drawLevelList(g);
	      break;
	    case 16:
	    case 44:
	    case 17:
	    case 19:
	      drawCarStats(g);
	      break;
	    case 45:
	      drawRanking(g);
	      break;
	    case 18:
	      if (this.needsRedraw)
	        drawStats(g);
	      break;
	    case 23:
	      drawCarInfo(g);
	      break;
	    case 10:
	    }
	  }
	
	/**
	 * Paints only when needsRedraw is set. It fills the canvas, then draws resource 75 (loaded by
	 * enterSplashBack) centred. w >> 1 halves the width, so a width of 176 centres at x 88.
	 */
	private void drawSplash(Graphics g)
	{
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;
	      int w = this.game.getWidth();
	      int h = this.game.getHeight();

	      g.setColor(16777215);
	      g.fillRect(0, 0, w, h);

	      this.assets.draw(g, 75, 0, w >> 1, h >> 1, false, false);
	    }
	  }
	
	/**
	 * Layers resources 18, 79 and 136 at the origin in that order, the ones enterCardsOff loaded,
	 * so each later image covers the one before.
	 */
	private void drawIntro(Graphics g)
	{
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;
	      this.assets.draw(g, 18, 0, 0, 0, false, false);
	      this.assets.draw(g, 79, 0, 0, 0, false, false);
	      this.assets.draw(g, 136, 0, 0, 0, false, false);
	    }
	  }
	
	/**
	 * Screens 7 and 8 share this layout: two racer panels, the left at x 9 and the right at x 97,
	 * each with a portrait, a two-line name and five stat rows. Screen 7 edits the left racer and
	 * screen 8 the right. The screen only changes the header icon, which panel gets the framed
	 * accent and where the arrows sit. The arrow sprites are drawn on every frame, outside the
	 * needsRedraw block, so their animation keeps running.
	 */
	private void drawCarSelect(Graphics g)
	{
	    FontText font = this.game.textFont;
	    int w = this.game.getWidth() >> 1;
	    int[] clip = new int[4];
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;

	      clip[0] = g.getClipX();
	      clip[1] = g.getClipY();
	      clip[2] = g.getClipWidth();
	      clip[3] = g.getClipHeight();

	      drawBackground(g);

	      g.setColor(0);
	      g.drawRect(9, 26, 70, 89);
	      g.drawRect(97, 26, 70, 89);

	      g.fillRect(9, 138, 71, 42);
	      g.fillRect(97, 138, 71, 42);

	      // Loads the left portrait lazily. leftDrawn stays true until onCarKey unloads the page
	      // or the draw below fails.
	      if (!this.leftDrawn)
	      {
	        this.assets.load(this.game.stage, pageIds[this.leftIndex]);
	        this.leftDrawn = true;
	      }
	      // If drawing throws NullPointerException, needsRedraw and leftDrawn are set again, so
	      // the next frame reloads the page and repeats the whole redraw. The right panel below
	      // follows the same rule.
	      try
	      {
	        g.setClip(10, 27, 69, 88);
	        this.assets.draw(g, pageIds[this.leftIndex], 0, 9, 26, false, false);
	      }
	      catch (NullPointerException e)
	      {
	        this.needsRedraw = true;
	        this.leftDrawn = false;
	      }
	      if (!this.rightDrawn)
	      {
	        this.assets.load(this.game.stage, pageIds[this.rightIndex]);
	        this.rightDrawn = true;
	      }
	      try
	      {
	        g.setClip(98, 27, 69, 88);
	        this.assets.draw(g, pageIds[this.rightIndex], 0, 97, 26, false, false);
	      }
	      catch (NullPointerException e)
	      {
	        this.needsRedraw = true;
	        this.rightDrawn = false;
	      }
	      // Restores the clip saved above, so the rest of the screen is not confined to the right
	      // portrait box.
	      g.setClip(clip[0], clip[1], clip[2], clip[3]);

	      g.setColor(16716800);
	      g.drawRect(9, 118, 70, 19);
	      g.drawRect(97, 118, 70, 19);

	      g.setColor(10420226);
	      g.fillRect(10, 119, 69, 18);
	      g.fillRect(98, 119, 69, 18);
	      String[] left = RacerData.names[this.leftIndex];
	      font.drawString(g, left[0], 11, 120, 20);
	      font.drawString(g, left[1], 11, 128, 20);

	      String[] right = RacerData.names[this.rightIndex];
	      font.drawString(g, right[0], 99, 120, 20);
	      font.drawString(g, right[1], 99, 128, 20);

	      this.textBuffer.setLength(0);
	      for (int side = 0; side < 2; side++)
	      {
	        // Label rows show the stats columns in the order 2, 1, 0, 4, 3. Columns 1 and 0 are
	        // scaled down. Rows past 4 print an empty value because the switch has no case for
	        // them.
	        int[] stats = RacerData.stats[(side == 0 ? this.leftIndex : this.rightIndex)];
	        int lx = side == 0 ? 11 : 99;
	        int vx = side == 0 ? 78 : 166;
	        for (int row = 0; row < GameMidlet.statLabelIds.length; row++)
	        {
	          this.game.drawText(g, GameMidlet.statLabelIds[row], font, lx, 140 + row * 8, 20);
	          switch (row)
	          {
	          case 0:
	            this.textBuffer.append(stats[2]);
	            break;
	          case 1:
	            // "* 410 >> 12" scales the raw value down to roughly a tenth
	            this.textBuffer.append(stats[1] * 410 >> 12);
	            break;
	          case 2:
	            // Same scaling on column 0. A raw 250 gives 250 * 410 = 102500, and shifting right
	            // by 12 bits gives 25.
	            this.textBuffer.append(stats[0] * 410 >> 12);
	            break;
	          case 3:
	            this.textBuffer.append(stats[4]);
	            break;
	          case 4:
	            this.textBuffer.append(stats[3]);
	          }
	          // The buffer is cleared after each value, so the next row starts empty.
	          font.drawString(g, this.textBuffer.toString(), vx, 140 + row * 8, 24);
	          this.textBuffer.setLength(0);
	        }
	      }
	      // Screen 7 shows header 123 and frames the left panel at x 7. Screen 8 shows header 124
	      // and frames the right panel at x 95. The other panel gets the plain double rectangle
	      // and divider in the fixed colour.
	      int indicator = 123;
	      int leftAccent = 7;
	      int rightAccent = 95;
	      if (this.currentScreen == 8)
	      {
	        leftAccent = 95;
	        rightAccent = 7;
	        indicator = 124;
	      }
	      this.game.drawText(g, indicator, this.game.iconFont, 12, 8, 20);

	      drawFrame(g, leftAccent, 24, 75, 94);

	      drawFrame(g, leftAccent, 116, 75, 66);

	      g.setColor(5851144);
	      g.drawRect(rightAccent, 24, 74, 157);
	      g.drawRect(rightAccent + 1, 25, 72, 155);
	      g.fillRect(rightAccent + 2, 116, 71, 2);

	      // Draws resource 152, loaded by enterSaveCheck, at half the canvas width, because w was
	      // already halved above.
	      this.assets.draw(g, 152, 0, w, 82, false, false);
	    }
	    // The arrows sit at y 154 beside the panel being edited: x 1 and 82 for the left one, x 89
	    // and 170 for the right.
	    int arrowX = 1;
	    int arrowY = 82;
	    if (this.currentScreen == 8)
	    {
	      arrowX = 89;
	      arrowY = 170;
	    }
	    this.arrowButtons[0].draw(g, arrowX, 154);
	    this.arrowButtons[1].draw(g, arrowY, 154);
	  }
	
	/**
	 * Shows the cell option at centerIndex: its image from cellIds, framed at 28,43, and its label
	 * from headerIcons below it. onCellKey unloads the old image and clears headerDrawn when the
	 * index changes, so the next redraw loads the new one. The arrows are drawn on every frame.
	 */
	private void drawCellSelect(Graphics g)
	{
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;
	      drawBackground(g);

	      this.game.drawText(g, 125, this.game.iconFont, this.game.getWidth() >> 1, 17, 17);

	      if (!this.headerDrawn)
	      {
	        this.assets.load(this.game.stage, this.cellIds[this.centerIndex]);
	        this.headerDrawn = true;
	      }
	      this.assets.draw(g, this.cellIds[this.centerIndex], 0, 28, 43, false, false);

	      g.setColor(0);
	      g.drawRect(28, 43, 119, 99);

	      this.game.drawText(g, this.headerIcons[this.centerIndex], this.game.iconFont, this.game.getWidth() >> 1, 149, 17);

	      drawFrame(g, 13, 34, 150, 134);
	    }
	    this.arrowButtons[0].draw(g, 19, 150);
	    this.arrowButtons[1].draw(g, 151, 150);
	  }
	
	/**
	 * Used by screens 13 and 20. A full redraw paints the background, a clipped strip of resource
	 * 22, resource 51, divider lines, a money box and a status box. Without a redraw, only the
	 * leftClip region is repainted. Either way, the highlight and the five row labels are drawn
	 * again. Each row is one frame height of resource 100, starting at y 43, and each label is
	 * placed half a row down.
	 */
	private void drawLevelList(Graphics g)
	{
	    int rowOffset = this.assets.frameHeight(100, 0) >> 1;
	    int rowHeight = this.assets.frameHeight(100, 0);
	    int[] clip = new int[4];
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;
	      drawBackground(g);

	      this.game.drawText(g, 121, this.game.iconFont, 16, 17, 20);

	      clip[0] = g.getClipX();
	      clip[1] = g.getClipY();
	      clip[2] = g.getClipWidth();
	      clip[3] = g.getClipHeight();
	      g.setClip(19, 46, 59, 95);

	      this.assets.draw(g, 22, 0, 12, 43, false, false);

	      g.setClip(clip[0], clip[1], clip[2], clip[3]);

	      this.assets.draw(g, 51, 0, 0, -16, false, false);

	      g.setColor(11294030);
	      g.drawLine(19, 43, 77, 43);
	      g.drawLine(19, 141, 77, 141);

	      g.setColor(6030083);
	      g.drawLine(19, 44, 77, 44);
	      g.drawLine(19, 142, 77, 142);

	      g.setColor(3017995);
	      g.drawLine(19, 45, 77, 45);
	      g.drawLine(19, 143, 77, 143);

	      g.setColor(14053381);
	      g.drawRect(92, 118, 82, 33);
	      g.setColor(0);
	      g.fillRect(93, 119, 81, 32);

	      this.textBuffer.setLength(0);
	      // game.tabIndex is the game's own value, not this scene's menu cursor tabIndex.
	      String cashLabel = this.game.getText(56);
	      String tail = "";
	      // in this mode the label's last character goes after the value
	      if (this.game.tabIndex == 2)
	      {
	        // In that mode, substring on an empty label would throw, so text 56 must not be empty
	        // there.
	        tail = cashLabel.substring(cashLabel.length() - 1);
	        cashLabel = cashLabel.substring(0, cashLabel.length() - 1);
	      }
	      this.textBuffer.append(cashLabel).append(this.game.money).append(tail);
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 95, 142, 20);

	      this.textBuffer.setLength(0);
	      this.game.drawText(g, this.backIcon, this.game.textFont, 95, 122, 20);
	      // Prints text 42 and the count unlockedLevel - minLevel. For example, unlockedLevel 17
	      // in mode 0 (minLevel 14) prints 3.
	      this.game.textFont.drawString(g, new StringBuffer().append(this.game.getText(42)).append(" ").append(this.game.unlockedLevel - this.minLevel).toString(), 95, 132, 20);

	      this.game.drawBox(g, 16, 155, 153, 23, 4, 4);
	      this.game.iconFont.drawString(g, this.game.statusText, 92, 161, 17);
	    }
	    else
	    {
	      g.setClip(this.leftClip[0], this.leftClip[1], this.leftClip[2], this.leftClip[3]);
	      drawBackground(g);
	    }
	    this.game.drawHighlight(g, 92, 43 + this.tabIndex * rowHeight, this.game.getWidth() - 92 + 40, 0);

	    // A negative entry draws nothing. itemIcons[0] is -1 until syncFromGame finds a save.
	    for (int row = 0; row < this.itemIcons.length; row++)
	    {
	      if (this.itemIcons[row] >= 0)
	        this.game.drawText(g, this.itemIcons[row], this.game.textFont, 95, 43 + rowHeight * row + rowOffset, 6);
	    }
	    if (this.currentScreen == 20)
	      this.game.drawMarker(g, '\001', 120, 112, null, 0, 116);
	  }
	
	/**
	 * Draws the five-stat editor for screens 16, 17, 19 and 44. Screens 16, 17 and 44 show the
	 * values being edited, a box with the points remaining, the highlight at rowIndex and a bar at
	 * each end of every row. Screen 19 shows the game's saved values between two frame lines and
	 * draws no bars.
	 */
	private void drawCarStats(Graphics g)
	{
	    int rowHeight = this.assets.frameHeight(100, 0);
	    int rowOffset = rowHeight >> 1;
	    // Addition binds tighter than the shift, so this is 49 + ((9 + lineHeight) >> 1). With a
	    // line height of 8 it gives 49 + 8 = 57, the middle of the box at y 45 to 67.
	    int barOffset = 49 + (9 + this.game.textFont.lineHeight >> 1);

	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;
	      drawBackground(g);

	      int header = -1;
	      switch (this.currentScreen)
	      {
	      case 16:
	      case 17:
	      case 44:
	        header = 119;
	        break;
	      case 19:
	        header = 122;
	      }
	      this.game.drawText(g, header, this.game.iconFont, 16, 8, 20);

	      int lc = g.getClipX();
	      int tc = g.getClipY();
	      int ww = g.getClipWidth();
	      int hh = g.getClipHeight();
	      g.setClip(7, 45, 67, 97);
	      this.assets.draw(g, 22, 0, 5, 45, false, false);

	      g.setColor(14053381);
	      g.drawRect(7, 45, 66, 96);
	      g.setColor(0);
	      g.drawRect(8, 46, 64, 94);

	      g.setClip(lc, tc, ww, hh);
	    }
	    else
	    {
	      g.setClip(this.rightClip[0], this.rightClip[1], this.rightClip[2], this.rightClip[3]);
	      drawBackground(g);
	    }
	    // Rows start at y 72 when the remaining-points box sits above them, and at 59 otherwise.
	    int startY = 59;
	    if ((this.currentScreen == 16) || (this.currentScreen == 17) || (this.currentScreen == 44))
	    {
	      startY = 72;

	      g.drawLine(78, 46, 167, 46);

	      g.setColor(0);
	      g.drawLine(78, 68, 167, 68);

	      g.setColor(14053381);
	      g.drawRect(77, 45, 91, 22);
	      this.game.drawText(g, 39, this.game.textFont, 80, 49, 20);
	      this.game.drawText(g, 40, this.game.textFont, 80, 58, 20);

	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.remaining);
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 162, barOffset, 10);
	      this.textBuffer.setLength(0);

	      this.game.drawHighlight(g, 77, startY + this.rowIndex * rowHeight, 110, 0);
	    }
	    else
	    {
	      drawFrameLine(g, 77, 45, 91);
	      drawFrameLine(g, 77, 141, 91);
	    }
	    // Rows 0 and 1 store ten units per point (unitSizes), so the scaling shows whole points.
	    // For example, 15 points stored as 150 gives 150 * 410 >> 12 = 15.
	    int[] displayValues = { this.values[0] * 410 >> 12, this.values[1] * 410 >> 12, this.values[2], this.values[3], this.values[4] };

	    int[] displaySaved = { this.game.savedValues[0] * 410 >> 12, this.game.savedValues[1] * 410 >> 12, this.game.savedValues[2], this.game.savedValues[3], this.game.savedValues[4] };

	    // Raises each bar by half the frame height of resource 90, so the bar centres on the row's
	    // midline rowY.
	    int barShiftY = -(this.assets.frameHeight(90, 0) >> 1);
	    for (int row = 0; row < 5; row++)
	    {
	      int rowY = startY + row * rowHeight + rowOffset;
	      this.game.drawText(g, this.rowIcons[row], this.game.textFont, 80, rowY, 6);
	      this.textBuffer.setLength(0);
	      if ((this.currentScreen == 16) || (this.currentScreen == 17) || (this.currentScreen == 44))
	        this.textBuffer.append(displayValues[row]).append(this.game.getText(54));
	      else
	        this.textBuffer.append(displaySaved[row]).append(this.game.getText(54));
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 161, rowY, 10);
	      this.textBuffer.setLength(0);
	      if ((this.currentScreen == 16) || (this.currentScreen == 17) || (this.currentScreen == 44))
	      {
	        // Row r uses bars 2r and 2r + 1, at x 135 and x 163.
	        this.rowBars[(row << 1)].draw(g, 135, rowY + barShiftY);
	        this.rowBars[((row << 1) + 1)].draw(g, 163, rowY + barShiftY);
	      }
	    }
	    if (this.currentScreen == 17)
	      this.game.drawMarker(g, '\001', 120, 21, null, 0, 41);
	  }
	
	/**
	 * Draws a two-pixel rule w pixels wide: first a line in colour 0, one pixel lower and inset
	 * one pixel at each end, then the accent line at y.
	 */
	public final void drawFrameLine(Graphics g, int x, int y, int w)
	{
	    g.setColor(0);
	    g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
	    g.setColor(16716800);
	    g.drawLine(x, y, x + w - 1, y);
	  }
	
	/**
	 * Draws a double rectangle. drawRect covers width + 1 pixels, so the outer one is exactly w by
	 * h and the inner one sits one pixel inside it. For example, w 75 puts the outer edges at x
	 * and x + 74.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h)
	{
	    g.setColor(15765006);
	    g.drawRect(x + 1, y + 1, w - 3, h - 3);
	    g.setColor(16763674);
	    g.drawRect(x, y, w - 1, h - 1);
	  }
	
	/**
	 * Statistics table for screen 18, drawn once per needsRedraw. Each of six labelled rows shows
	 * lookupStat modes 0, 1 and 4 in columns at x 96, 129 and 167; mode 4 is a percentage with
	 * text 54 appended. Record count, record score, money and two footer values follow.
	 * game.statTable must have at least six rows.
	 */
	private void drawStats(Graphics g)
	{
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;

	      drawBackground(g);
	      this.game.drawDecoration(g, 2, 46);
	      this.assets.draw(g, 77, 0, 0, 0, false, false);

	      this.game.drawText(g, 111, this.game.iconFont, 131, 27, 17);

	      int columnX = 96;
	      this.game.drawText(g, 51, this.game.textFont, columnX, 55, 17);
	      columnX += 33;
	      this.game.drawText(g, 52, this.game.textFont, columnX, 55, 17);
	      columnX += 38;
	      this.game.drawText(g, 53, this.game.textFont, columnX, 55, 24);

	      this.textBuffer.setLength(0);
	      for (int row = 0; row < 6; row++)
	      {
	        int rowY = 67 + row * 9;
	        this.game.drawText(g, this.labelIcons[row], this.game.textFont, 14, rowY, 20);
	        columnX = 96;
	        this.textBuffer.setLength(0);
	        this.textBuffer.append(lookupStat(row, 0));
	        this.game.textFont.drawString(g, this.textBuffer.toString(), columnX, rowY, 17);
	        columnX += 33;
	        this.textBuffer.setLength(0);
	        this.textBuffer.append(lookupStat(row, 1));
	        this.game.textFont.drawString(g, this.textBuffer.toString(), columnX, rowY, 17);
	        columnX += 38;
	        this.textBuffer.setLength(0);
	        this.textBuffer.append(lookupStat(row, 4)).append(this.game.getText(54));
	        this.game.textFont.drawString(g, this.textBuffer.toString(), columnX, rowY, 24);
	      }
	      g.setColor(12682593);
	      g.fillRect(9, 121, 162, 2);
	      g.fillRect(9, 165, 162, 2);

	      this.game.drawText(g, 84, this.game.textFont, 14, 127, 20);
	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.recordCount);
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 167, 127, 24);

	      this.game.drawText(g, 85, this.game.textFont, 14, 136, 20);
	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.recordScore);
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 167, 136, 24);

	      this.game.drawText(g, 86, this.game.textFont, 14, 145, 20);
	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.getText(55));
	      this.textBuffer.append(this.game.money);
	      this.game.textFont.drawString(g, this.textBuffer.toString(), 167, 145, 24);

	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.getText(61)).append(this.game.footerLeftValue);
	      this.game.iconFont.drawString(g, this.textBuffer.toString(), 14, 169, 20);

	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.getText(62)).append(this.game.footerRightValue);
	      this.game.iconFont.drawString(g, this.textBuffer.toString(), 167, 169, 24);

	      this.textBuffer.setLength(0);
	    }
	  }
	
	/**
	 * Level preview for screen 23. It shows the position of selectedIndex in levels, the level's
	 * picture, its racer names and five stats, its cell label, the selection text and the reward.
	 * Level ids above 9 load through showSlots, which applies that level's palette. Lower ids load
	 * their pageIds entry directly. The arrows are drawn on every frame.
	 */
	private void drawCarInfo(Graphics g)
	{
	    FontText font = this.game.textFont;
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;

	      drawBackground(g);

	      this.game.drawText(g, 114, this.game.iconFont, 16, 17, 20);

	      this.game.drawHighlight(g, 13, 108, 102, 0);
	      this.textBuffer.setLength(0);
	      // selectedIndex is shown 1-based. For example, index 0 of 3 levels prints 1, then text
	      // 45, then 3.
	      this.textBuffer.append(this.selectedIndex + 1).append(this.game.getText(45)).append(this.levels.length);
	      font.drawString(g, this.textBuffer.toString(), 39, 112, 20);

	      int clipX = g.getClipX();
	      int clipY = g.getClipY();
	      int clipW = g.getClipWidth();
	      int clipH = g.getClipHeight();

	      if (!this.leftDrawn)
	      {
	        if (this.levels[this.selectedIndex] > 9)
	          showSlots(false);
	        else
	          this.assets.load(this.game.stage, pageIds[this.levels[this.selectedIndex]]);
	        this.leftDrawn = true;
	      }
	      try
	      {
	        g.setColor(9145227);
	        g.drawRect(14, 35, 64, 67);
	        g.setColor(16777215);
	        g.fillRect(15, 36, 63, 66);
	        // When exactly two levels lie past minLevel and the selected level is minLevel, text
	        // 43 replaces the caption. Otherwise the caption is text 42 and level - minLevel + 1,
	        // so level 15 in mode 0 shows 2.
	        if ((this.game.unlockedLevel - this.minLevel == 2) && (this.levels[this.selectedIndex] == this.minLevel))
	          this.game.titleFont.drawString(g, this.game.getText(43), 46, 94, 17);
	        else
	          this.game.titleFont.drawString(g, new StringBuffer().append(this.game.getText(42)).append(" ").append(this.levels[this.selectedIndex] - this.minLevel + 1).toString(), 46, 94, 17);

	        g.setClip(17, 38, 59, 54);
	        this.assets.draw(g, pageIds[this.levels[this.selectedIndex]], 0, 11, 37, false, false);
	      }
	      catch (NullPointerException e)
	      {
	        this.needsRedraw = true;
	        this.leftDrawn = false;
	      }
	      g.setClip(clipX, clipY, clipW, clipH);

	      // Copies the racer's row, so the scaling and the mode bonus below never change
	      // RacerData.stats.
	      int level = this.levels[this.selectedIndex];
	      int[] stats = new int[RacerData.stats[0].length];
	      System.arraycopy(RacerData.stats[level], 0, stats, 0, stats.length);

	      stats[1] = (stats[1] * 410 >> 12);
	      stats[0] = (stats[0] * 410 >> 12);

	      // In game modes 2 and 3, every stat, including the two just scaled, gains 10 and is
	      // capped at 100. For example, 95 becomes 100 and 40 becomes 50.
	      if ((this.game.gameMode == 2) || (this.game.gameMode == 3))
	      {
	        for (int i = stats.length - 1; i >= 0; i--)
	        {
	          stats[i] += 10;
	          if (stats[i] > 100)
	            stats[i] = 100;
	        }
	      }
	      this.game.iconFont.drawString(g, RacerData.names[level][0], 92, 36, 20);
	      this.game.iconFont.drawString(g, RacerData.names[level][1], 92, 49, 20);

	      String[] valueLines = new String[5];
	      this.textBuffer.setLength(0);
	      valueLines[0] = this.textBuffer.append(stats[0]).append(this.game.getText(54)).toString();
	      this.textBuffer.setLength(0);
	      valueLines[1] = this.textBuffer.append(stats[1]).append(this.game.getText(54)).toString();
	      this.textBuffer.setLength(0);
	      valueLines[2] = this.textBuffer.append(stats[2]).append(this.game.getText(54)).toString();
	      this.textBuffer.setLength(0);
	      valueLines[3] = this.textBuffer.append(stats[3]).append(this.game.getText(54)).toString();
	      this.textBuffer.setLength(0);
	      valueLines[4] = this.textBuffer.append(stats[4]).append(this.game.getText(54)).toString();

	      for (int row = 0; row < valueLines.length; row++)
	      {
	        int lineY = 68 + row * 12;
	        this.game.drawText(g, this.rowIcons[row], font, 93, lineY, 20);
	        font.drawString(g, valueLines[row], 170, lineY, 24);
	      }
	      drawFrame(g, 3, 129, 170, 46);

	      // Level ids cycle through the five cell labels, so level 7 uses headerIcons[2].
	      // applyLevel sets game.cellIndex with the same level % 5 rule.
	      int tier = level % 5;
	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.getText(46)).append(this.game.getText(this.headerIcons[tier]));
	      font.drawString(g, this.textBuffer.toString(), 10, 137, 20);

	      this.textBuffer.setLength(0);
	      this.textBuffer.append(this.game.getText(47)).append(this.game.getSelectionText());
	      font.drawString(g, this.textBuffer.toString(), 10, 149, 20);

	      this.textBuffer.setLength(0);
	      String rewardLabel = this.game.getText(48);
	      String tail = "";
	      if (this.game.tabIndex == 2)
	      {
	        tail = rewardLabel.substring(rewardLabel.length() - 1);
	        rewardLabel = rewardLabel.substring(0, rewardLabel.length() - 1);
	      }
	      this.textBuffer.append(rewardLabel).append(rewardFor(this.levels[this.selectedIndex])).append(tail);
	      font.drawString(g, this.textBuffer.toString(), 10, 161, 20);
	      this.textBuffer.setLength(0);
	    }
	    this.arrowButtons[0].draw(g, 18, 111);
	    this.arrowButtons[1].draw(g, 28, 111);
	  }
	
	/**
	 * Ranking table for screen 45. It draws a striped panel, then lists maxLevels + 1 names. The
	 * game's statusText sits at rank unlockedLevel - minLevel, and the second name line of racers
	 * from minLevel onward fills the other ranks in order. The first 12 entries fill the left
	 * column and the rest start again at x thirdX.
	 */
	private void drawRanking(Graphics g)
	{
	    final FontText font = this.game.textFont;
	    if (this.needsRedraw)
	    {
	      this.needsRedraw = false;

	      drawBackground(g);

	      this.game.drawText(g, 44, this.game.iconFont, 16, 17, 20);

	      this.game.drawText(g, this.titleIcon, font, 16, 31, 20);

	      int zone = this.game.unlockedLevel;

	      int w = this.game.getWidth() - 20;
	      int midX = 10 + (w >> 1);
	      int thirdX = midX + 15;

	      g.setColor(6834487);
	      g.fillRect(10, 40, w, 120);

	      g.setColor(2957336);
	      // Six 10-pixel stripes start at y 50, 70, 90, 110, 130 and 150, alternating with the
	      // base fill.
	      for (int i = 0; i < 6; i++)
	        g.fillRect(10, 40 + i * 2 * 10 + 10, w, 10);

	      g.setColor(12682593);
	      g.drawRect(10, 40, w, 120);
	      g.drawLine(25, 40, 25, 159);
	      g.drawLine(midX, 40, midX, 159);
	      g.drawLine(thirdX, 40, thirdX, 159);

	      // the player's entry is placed at its current position among the racers
	      String[] names = new String[this.maxLevels + 1];
	      // For example, with minLevel 0 and unlockedLevel 3, slots 0 and 1 take racers 0 and 1
	      // and slot 2 takes statusText. Slot 3 onward take racer i - 1, so no racer is skipped.
	      // RacerData.names needs rows up to minLevel + maxLevels - 1.
	      for (int i = 0; i < names.length; i++)
	        if (i + 1 < zone - this.minLevel)
	          names[i] = RacerData.names[(i + this.minLevel)][1];
	        else if (i + 1 == zone - this.minLevel)
	          names[i] = this.game.statusText;
	        else
	          names[i] = RacerData.names[(i - 1 + this.minLevel)][1];
	      int x = 25;
	      int y = 43;
	      // Two columns of 12 hold at most 24 entries. Mode 3 has the largest list, with maxLevels
	      // 20 giving 21 entries.
	      int limit = 24 < names.length ? 24 : names.length;
	      for (int i = 0; i < limit; i++)
	      {
	        font.drawString(g, Integer.toString(i + 1), x - 2, y, 24);

	        font.drawString(g, names[i], x + 2, y, 20);

	        y += 10;
	        // After the twelfth entry (i == 11), drawing moves to the second column and back to
	        // the top row.
	        if (i == 11)
	        {
	          x = thirdX;
	          y = 43;
	        }
	      }
	    }
	  }
	
	/**
	 * Runs the entry helpers for the target screen, then records it as currentScreen, zeroes
	 * elapsed, forces a full redraw and clears key state. Screens 11 and 28 leave through
	 * exitToGame and do not change currentScreen. Unknown ids still become current but draw and
	 * handle nothing. Entry helpers that read currentScreen see the screen being left.
	 */
	public final void setState(int screen)
	{
	    System.gc();
	    switch (screen)
	    {
	    default:
	      break;
	    case 46:
	      enterSplashBack();
	      enterReset();
	      break;
	    case 1:
	      enterCardsOff();
	      enterWait();
	      break;
	    case 7:
	    case 8:
	      enterSaveCheck();
	      enterCarSelect(screen);
	      break;
	    case 9:
	      enterBoardOff();
	      break;
	    case 10:
	      enterPreview();
	      enterPreviewWait(screen);
	      break;
	    case 13:
	      if (!this.game.hasSave)
      {
        if (this.currentScreen == 16)
        {
          this.game.exit();
          return;
        }
        // The recursive call makes 16 current. A later request for 13 from screen 16 without a
        // save then exits instead of looping between the two.
        setState(16);
        return;
      }
	      enterStartMusic();
	      enterStart();
	      break;
	    case 16:
	      enterMenu();
	      enterRetryIntro();
	      break;
	    case 17:
	      enterInfo();
	      break;
	    case 18:
	      enterResults();
	      enterTableWait();
	      break;
	    case 19:
	      enterMenu();
	      enterDone();
	      break;
	    case 20:
	      enterBoard();
	      break;
	    case 44:
	      enterMenu();
	      enterSave();
	      break;
	    case 45:
	      enterSetupDone();
	      break;
	    case 23:
	      enterCountdown();
	      break;
	    case 11:
	    case 28:
	      exitToGame();
	      return;
	    }
	    this.currentScreen = screen;
	    this.elapsed = 0L;
	    this.needsRedraw = true;
	    this.game.resetKeys();
	    this.game.clearKeyState();
	    System.gc();
	  }
	
	/**
	 * Loads background 18 and resource 51, which drawLevelList paints, then makes sure resource 22
	 * is loaded through startSetupMusic.
	 */
	private void enterStartMusic()
	{
	    this.assets.load(this.game.stage, 18);
	    this.assets.load(this.game.stage, 51);
	    startSetupMusic();
	  }
	
	private void enterSplashBack()
	{
	    this.assets.load(this.game.stage, 75);
	  }
	
	private void enterCardsOff()
	{
	    this.assets.load(this.game.stage, 18);
	    this.assets.load(this.game.stage, 79);
	    this.assets.load(this.game.stage, 136);
	  }
	
	/**
	 * Loads resource 152 and background 18, which drawCarSelect paints.
	 */
	private void enterSaveCheck()
	{
	    this.assets.load(this.game.stage, 152);
	    this.assets.load(this.game.stage, 18);
	  }
	
	/**
	 * Prepares the race. In career mode it keeps resource 22 and writes the selected level back
	 * through applyLevel. Otherwise it unloads 22, loads the left racer's page and passes the
	 * left, right and cell choices to the game. The page for book, which is the chosen level or
	 * the right racer, is then loaded with previewMode set.
	 */
	private void enterPreview()
	{
	    this.assets.load(this.game.stage, 18);
	    this.assets.load(this.game.stage, 152);

	    int book = 0;
	    if (this.game.inCareerMode())
	    {
	      startSetupMusic();
	      book = this.levels[this.selectedIndex];
	      applyLevel();
	    }
	    else
	    {
	      stopSetupMusic();
	      this.assets.load(this.game.stage, pageIds[this.leftIndex]);
	      book = this.rightIndex;

	      setLevelSelection(this.leftIndex, this.rightIndex, this.centerIndex);
	    }
	    // rightIndex never exceeds 9, so only a career level id reaches showSlots. showSlots loads
	    // pageIds for levels[selectedIndex], the same id as book.
	    if (book > 9)
	    {
	      showSlots(true);
	    }
	    else
	    {
	      this.assets.previewMode = true;
	      this.assets.load(this.game.stage, pageIds[book]);
	    }
	  }
	
	private void enterMenu()
	{
	    startSetupMusic();
	    this.assets.load(this.game.stage, 18);
	  }
	
	private void enterResults()
	{
	    this.assets.load(this.game.stage, 77);
	  }
	
	/**
	 * Sets transitionId 174 and enters the game. A pending key is passed along and then cleared,
	 * so it is used only once.
	 */
	private void exitToGame()
	{
	    this.game.transitionId = 174;
	    if (this.pendingKey != -1)
	    {
	      this.game.enterGameWith(this.pendingMode, this.pendingKey);
	      this.pendingKey = -1;
	    }
	    else
	    {
	      this.game.enterGame(this.pendingMode);
	    }
	  }
	
	/**
	 * Screen 44 starts from the game's saved values with 10 points to spend. savedValues becomes
	 * the floor, so onRowKey can only add points on top of what was saved.
	 */
	private void enterSave()
	{
	    this.rowIndex = 0;
	    this.remaining = 10;
	    for (int i = 0; i < this.values.length; i++)
	    {
	      this.savedValues[i] = this.game.savedValues[i];
	      this.values[i] = this.savedValues[i];
	    }
	    this.game.setSoftKeys(64, -1);
	  }
	
	private void enterReset()
	{
	    this.game.setOffset(0, 0);
	    this.game.setSoftKeys(-1, -1);
	  }
	
	private void enterWait()
	{
	    this.game.setSoftKeys(-1, 256);
	  }
	
	/**
	 * Keeps the loaded portraits only when moving from screen 7 to 8. Any other entry clears both
	 * drawn flags, so drawCarSelect reloads them.
	 */
	private void enterCarSelect(int nextScreen)
	{
	    this.game.prepareSelection();
	    if ((nextScreen != 8) || (this.currentScreen != 7))
    {
      this.leftDrawn = false;
      this.rightDrawn = false;
    }
	    if (nextScreen == 7)
	      this.game.setSoftKeys(64, 4);
	    else
	      this.game.setSoftKeys(64, 4);
	  }
	
	private void enterBoardOff()
	{
	    this.game.prepareSelection();
	    this.headerDrawn = false;
	    this.game.setSoftKeys(64, 4);
	  }
	
	/**
	 * Makes the screen current before setState does and asks the canvas to repaint at once.
	 * pendingMode 1 with no pending key is what exitToGame passes when tickPreview leaves.
	 */
	private void enterPreviewWait(int nextScreen)
	{
	    this.game.setSoftKeys(-1, -1);
	    this.currentScreen = nextScreen;
	    ((Canvas)this.game).repaint();
	    ((Canvas)this.game).serviceRepaints();
	    this.pendingKey = -1;
	    this.pendingMode = 1;
	  }
	
	/**
	 * Sets the level range (minLevel, maxLevels) and the title and back icons for each game mode.
	 * It caps game.unlockedLevel at minLevel + maxLevels + 1, which gives 21, 15, 11 and 21 for
	 * modes 0 to 3. Any other mode leaves everything unchanged.
	 */
	private void applyDifficulty()
	{
	    if (this.game.gameMode == 0)
	    {
	      this.maxLevels = 6;
	      this.minLevel = 14;
	      this.titleIcon = 149;
	      this.backIcon = 146;
	      if (this.game.unlockedLevel > 21)
      {
        this.game.unlockedLevel = 21;
        return;
      }
	    }
	    else if (this.game.gameMode == 1)
	    {
	      this.maxLevels = 14;
	      this.minLevel = 0;
	      this.titleIcon = 150;
	      this.backIcon = 147;
	      if (this.game.unlockedLevel > 15)
      {
        this.game.unlockedLevel = 15;
        return;
      }
	    }
	    else if (this.game.gameMode == 2)
	    {
	      this.maxLevels = 10;
	      this.minLevel = 0;
	      this.titleIcon = 151;
	      this.backIcon = 148;
	      if (this.game.unlockedLevel > 11)
      {
        this.game.unlockedLevel = 11;
        return;
      }
	    }
	    else if (this.game.gameMode == 3)
	    {
	      this.maxLevels = 20;
	      this.minLevel = 0;
	      this.titleIcon = 151;
	      this.backIcon = 148;
	      if (this.game.unlockedLevel > 21)
	        this.game.unlockedLevel = 21;
	    }
	  }
	
	/**
	 * currentScreen still holds the screen being left, because setState assigns it afterwards. The
	 * menu cursor returns to that screen's row: 18 to row 1, 19 to 2, 20 to 3, 45 to 4, and
	 * anything else to 0. These are the rows selectCurrent maps back to those screens.
	 */
	private void enterStart()
	{
	    applyDifficulty();
	    switch (this.currentScreen)
	    {
	    default:
	      this.tabIndex = 0;
	      break;
	    case 18:
	      this.tabIndex = 1;
	      break;
	    case 19:
	      this.tabIndex = 2;
	      break;
	    case 45:
	      this.tabIndex = 4;
	      break;
	    case 20:
	      this.tabIndex = 3;
	    }
	    this.game.prepareMenu();
	    this.game.setSoftKeys(64, 4);
	  }
	
	/**
	 * Coming back from screen 17 keeps the values being edited. Any other entry saves game state
	 * and starts a fresh allocation: values and floors are zero and 135 points are left to spend.
	 */
	private void enterRetryIntro()
	{
	    if (this.currentScreen == 17)
      {
        this.game.setSoftKeys(64, 2);
	      return;
	      }
	    this.game.saveState();
	    this.rowIndex = 0;
	    this.remaining = 135;
	    for (int i = 0; i < this.values.length; i++) {
	      this.values[i] = (this.savedValues[i] = 0);
	    }
	    this.game.setSoftKeys(64, 2048);
	  }
	
	private void enterInfo()
	{
	    this.game.showMessage(41, this.game.textFont, 112);
	    this.game.setSoftKeys(32, 16);
	  }
	
	private void enterTableWait()
	{
	    this.game.setSoftKeys(64, 1024);
	  }
	
	private void enterBoard()
	{
	    this.game.showMessage(116, this.game.textFont, 112);
	    this.game.setSoftKeys(32, 16);
	  }
	
	private void enterSetupDone()
	{
	    this.game.setSoftKeys(64, 1024);
	  }
	
	/**
	 * Starts the preview at the first entry of a freshly built levels list and releases resource
	 * 22.
	 */
	private void enterCountdown()
	{
	    this.selectedIndex = 0;
	    stopSetupMusic();
	    loadLevels();
	    this.game.setSoftKeys(8, 4);
	  }
	
	private void enterDone()
	{
	    this.game.setSoftKeys(64, 1024);
	  }
	
	/**
	 * Unloads splash resource 75, loaded by enterSplashBack.
	 */
	private void playSplash()
	{
	    this.assets.unload(75);
	  }
	
	/**
	 * Unloads the two intro images from enterCardsOff. Background 18 stays, because later screens
	 * draw it.
	 */
	private void playTitleSounds()
	{
	    this.assets.unload(136);
	    this.assets.unload(79);
	  }
	
	/**
	 * Unloads resource 77, which enterResults loaded for screen 18.
	 */
	private void playSound77()
	{
	    this.assets.unload(77);
	  }
	
	/**
	 * held is tested as a set of bits and key as a single code. Unlike render, screen 17 shares
	 * onLevelKey with screen 20, and screen 10 ignores input.
	 */
	public final void onKey(int held, int key)
	{
	    switch (this.currentScreen)
	    {
	    default:
	      break;
	    case 1:
	      onIntroKey(held, key);
	      break;
	    case 7:
	    case 8:
	      onCarKey(held, key);
	      break;
	    case 9:
	      onCellKey(held, key);
	      break;
	    case 13:
	      onMenuKey(held, key);
	      break;
	    case 16:
	    case 44:
	      onRowKey(held, key);
	      break;
	    case 17:
	    case 20:
	      onLevelKey(held, key);
	      break;
	    case 18:
	      onSaveKey(held, key);
	      break;
	    case 19:
	      onBoardKey(held, key);
	      break;
	    case 23:
	      onCountdownKey(held, key);
	      break;
	    case 45:
	      onRankingKey(held, key);
	      break;
	    case 46:
	      onSplashKey(held, key);
	    }
	  }
	
	/**
	 * In playMode 1 the intro leads to screen 13 when a save exists and to 16 otherwise. Other
	 * modes lead to car selection on screen 7.
	 */
	private int selectOverlayState()
	{
	    if (this.game.playMode == 1) {
	      if (this.game.hasSave)
	        return 13;
	      return 16;
	    }
	    return 7;
	  }
	
	/**
	 * (262144 << 1) - 1 is 524287, which covers bits 0 to 18, so almost any held key skips the
	 * splash. The outcome matches tickSplash after 3000 ms.
	 */
	private void onSplashKey(int held, int key)
	{
	    if ((held & (262144 << 1) - 1) > 0)
	    {
	      if (this.game.tabIndex == -1) {
	        this.game.exit(); this.game.queueScene(13);
	      } else {
	        setState(1);
	      }
	      playSplash();
	      this.game.resetKeys();
	      this.game.clearKeyState();
	    }
	  }
	
	/**
	 * Leaves the intro after unloading its images. It goes to queued scene 20 when the game says
	 * to skip the menu, and to selectOverlayState's screen otherwise.
	 */
	private void onIntroKey(int held, int key)
	{
	    if (((held & 0x1020) <= 0) && (key != 256))
	      return;
	    playTitleSounds();

	    if (this.game.shouldSkipMenu()) {
	      this.game.exit(); this.game.queueScene(20);
	    } else {
	      setState(selectOverlayState());
	    }
	    this.game.consumeKeys(4128);
	    this.game.clearKeyState();
	  }
	
	/**
	 * The two direction masks cycle the racer being edited through 0 to 9 with wrap-around.
	 * Confirm moves from 7 to 8 to 9 and stores each choice in the game. Key 8 goes from 8 back to
	 * 7, or exits from 7. The tail then swaps the loaded portrait pages. Leaving 8 for 9 unloads
	 * both, because cell selection does not show them.
	 */
	private void onCarKey(int held, int key)
	{
	  	int leftChanged = 0;
	    int rightChanged = 0;
	    int prevPage = 0;

	    // This class treats 0x8010 as decrease (arrow 0) and 0x10040 as increase (arrow 1).
	    // consumeKeys gets the same masks in decimal: 32784 and 65600, and 4128 for 0x1020.
	    if ((held & 0x8010) > 0) {
	      if (this.currentScreen == 7) {
	        prevPage = this.leftIndex;
	        this.leftIndex -= 1;
	        if (this.leftIndex < 0)
	          this.leftIndex = 9;
	        leftChanged = 1;
	      }
	      else if (this.currentScreen == 8) {
	        prevPage = this.rightIndex;
	        this.rightIndex -= 1;
	        if (this.rightIndex < 0)
	          this.rightIndex = 9;
	        rightChanged = 1;
	      }

	      this.arrowButtons[0].play(89, true, false);
	      this.game.consumeKeys(32784);
	    } else if ((held & 0x10040) > 0) {
	      if (this.currentScreen == 7) {
	        prevPage = this.leftIndex;
	        this.leftIndex += 1;
	        if (this.leftIndex > 9)
	          this.leftIndex = 0;
	        leftChanged = 1;
	      }
	      else if (this.currentScreen == 8) {
	        prevPage = this.rightIndex;
	        this.rightIndex += 1;
	        if (this.rightIndex > 9)
	          this.rightIndex = 0;
	        rightChanged = 1;
	      }

	      this.arrowButtons[1].play(91, true, false);
	      this.game.consumeKeys(65600);
	    } else if (((held & 0x1000) > 0) || ((held & 0x20) > 0) || (key == 4)) {
	      if (this.currentScreen == 7) {
	        this.game.selectedLeft = this.leftIndex;
	        setState(8);
	        this.game.setSoftKeys(64, 4);
	      } else {
	        this.game.selectedRight = this.rightIndex;
	        setState(9);
	        leftChanged = 1;
	        rightChanged = 1;
	      }
	      this.game.consumeKeys(4128);
	      this.game.clearKeyState();
	    } else if (key == 8) {
	      if (this.currentScreen == 7)
	      {
	        this.game.exit();
	      } else if (this.currentScreen == 8) {
	        setState(7);
	      }
	      this.game.clearKeyState();
	    } else if (key == 64) {
	      this.game.clearKeyState();
	      this.game.exit();
	    }
	      if ((this.currentScreen == 9) && (leftChanged != 0) && (rightChanged != 0))
	      {
	        this.assets.unload(pageIds[this.leftIndex]);
	        this.assets.unload(pageIds[this.rightIndex]);
	        this.leftDrawn = false;
	        this.rightDrawn = false;
	      }
	      else if (leftChanged != 0) {
	        // prevPage equal to the other panel's index means both panels showed that page. In
	        // that case it stays loaded, so the other panel still has its image.
	        if (prevPage != this.rightIndex) {
	          this.assets.unload(pageIds[prevPage]);
	          this.leftDrawn = false;
	        }
	        this.assets.load(this.game.stage, pageIds[this.leftIndex]);
	        this.needsRedraw = true;
	      }
	      else if (rightChanged != 0) {
	        if (prevPage != this.leftIndex) {
	          this.assets.unload(pageIds[prevPage]);
	          this.rightDrawn = false;
	        }
	        this.assets.load(this.game.stage, pageIds[this.rightIndex]);
	        this.needsRedraw = true;
	      }
	  }
	
	/**
	 * Cycles centerIndex through 0 to 4, unloading the current cell image before the index moves,
	 * so only one is loaded at a time. Confirm sets startRequested and goes to screen 10. Key 8
	 * unloads the image and returns to screen 8.
	 */
	private void onCellKey(int held, int key)
	{
	    if ((held & 0x8010) > 0) {
	      this.assets.unload(this.cellIds[this.centerIndex]);
	      this.centerIndex -= 1;
	      if (this.centerIndex < 0)
	        this.centerIndex = 4;
	      this.arrowButtons[0].play(89, true, false);
	      this.headerDrawn = false;
	      this.needsRedraw = true;
	      this.game.consumeKeys(32784);
	    } else if ((held & 0x10040) > 0) {
	      this.assets.unload(this.cellIds[this.centerIndex]);
	      this.centerIndex += 1;
	      if (this.centerIndex >= 5)
	        this.centerIndex = 0;
	      this.arrowButtons[1].play(91, true, false);
	      this.headerDrawn = false;
	      this.needsRedraw = true;
	      this.game.consumeKeys(65600);
	    } else if (((held & 0x1000) > 0) || ((held & 0x20) > 0) || (key == 4)) {
	      this.game.startRequested = true;
	      setState(10);
	      this.game.consumeKeys(4128);
	      this.game.clearKeyState();
	    } else if (key == 8) {
	      this.assets.unload(this.cellIds[this.centerIndex]);
	      setState(8);
	      this.game.clearKeyState();
	    } else if (key == 64) {
	      this.game.clearKeyState();
	      this.game.exit();
	    }
	  }
	
	/**
	 * Confirm opens the highlighted row through selectCurrent. Keys 64 and 8 exit the scene. Any
	 * other input goes to onCancelKey, which may move the cursor.
	 */
	private void onMenuKey(int held, int key)
	{
	      if (((held & 0x1020) <= 0) && (key != 4)) {
	        if ((key == 64) || (key == 8)) {
	          this.game.clearKeyState();
	          this.game.exit();
	        } else {
	          onCancelKey(held);
	        }
	      }
	      else {
	        selectCurrent();
	        this.game.consumeKeys(4128);
	        this.game.clearKeyState();
	      }
    
	  }
	
	/**
	 * Confirm, key 8 or key 1024 unloads resource 77 and returns to screen 13. Key 64 exits.
	 * onBoardKey and onRankingKey below follow the same rule without the unload.
	 */
	private void onSaveKey(int held, int key)
	{
	      if (((held & 0x1000) <= 0) && ((held & 0x20) <= 0) && (key != 8) && (key != 1024))
	      {
	        if (key == 64) {
	          this.game.clearKeyState();
	          this.game.exit();
	        }
	      } else {
	        playSound77();
	        setState(13);
	        this.game.consumeKeys(4128);
	        this.game.clearKeyState();
	      } 
	  }
	
	private void onBoardKey(int held, int key)
	{
	      if (((held & 0x1000) <= 0) && ((held & 0x20) <= 0) && (key != 8) && (key != 1024))
	      {
	        if (key == 64) {
	          this.game.clearKeyState();
	          this.game.exit();
	        }
	      } else {
	        setState(13);

	        this.game.consumeKeys(4128);
	        this.game.clearKeyState();
	      }
	  }
	
	private void onRankingKey(int held, int key)
	{
	      if (((held & 0x1000) <= 0) && ((held & 0x20) <= 0) && (key != 8) && (key != 1024))
	      {
	        if (key == 64) {
	          this.game.clearKeyState();
	          this.game.exit();
	        }
	      } else {
	        setState(13);

	        this.game.consumeKeys(4128);
	        this.game.clearKeyState();
	      }
	  }
	
	/**
	 * Browses levels with wrap-around. Each move, and key 8, unloads the page of the level that
	 * was on show and clears leftDrawn, so drawCarInfo loads the new one. Confirm writes the level
	 * through applyLevel, turns row 0's label 114 into 110 and returns to screen 13.
	 */
	private void onCountdownKey(int held, int key)
	{
	      int changed = 0;

	      // Read before selectedIndex changes, so the unload targets the page that is actually
	      // loaded.
	      int mapRoad = this.levels[this.selectedIndex];
	      if (((held & 0x1000) <= 0) && ((held & 0x20) <= 0) && (key != 4))
	      {
	        if (((held & 0x8000) <= 0) && ((held & 0x10) <= 0))
	        {
	          if (((held & 0x10000) <= 0) && ((held & 0x40) <= 0))
	          {
	            if (key == 8) {
	              this.needsRedraw = true;
	              this.assets.unload(pageIds[mapRoad]);
	              this.leftDrawn = false;
	              setState(13);
	              this.game.clearKeyState();
	              return;
	            }
	            if (key == 64) {
	              this.game.clearKeyState();
	              this.game.exit();
	            }
	          } else {
	            this.selectedIndex += 1;
	            if (this.selectedIndex >= this.levels.length)
	              this.selectedIndex = 0;
	            this.arrowButtons[1].play(91, true, false);
	            changed = 1;
	            this.game.consumeKeys(65600);
	          }
	        } else {
	          this.selectedIndex -= 1;
	          if (this.selectedIndex < 0)
	            this.selectedIndex = (this.levels.length - 1);
	          this.arrowButtons[0].play(89, true, false);
	          changed = 1;
	          this.game.consumeKeys(32784);
	        }

	        if (changed != 0) {
	          this.needsRedraw = true;
	          this.assets.unload(pageIds[mapRoad]);
	          this.leftDrawn = false;
	        }
	      } else {
	        if (this.itemIcons[0] == 114)
	          this.itemIcons[0] = 110;
	        applyLevel();
	        this.needsRedraw = true;
	        this.assets.unload(pageIds[mapRoad]);
	        this.leftDrawn = false;

	        this.game.consumeKeys(4128);
	        this.game.clearKeyState();
	        setState(13);
	      }
	  }
	
	/**
	 * Moves this scene's cursor over rows 0 to maxIndex (4) with wrap-around. Decrementing from 0
	 * gives 4, and incrementing past 4 gives 0.
	 */
	public final void onCancelKey(int held)
	{
	    if ((held & 0x2004) > 0) {
	      this.tabIndex -= 1;
	      if (this.tabIndex < 0)
	        this.tabIndex = this.maxIndex;
	      this.game.consumeKeys(8196);
	    } else if ((held & 0x4100) > 0) {
	      this.tabIndex += 1;
	      if (this.tabIndex > this.maxIndex)
	        this.tabIndex = 0;
	      this.game.consumeKeys(16640);
	    }
	  }
	
	/**
	 * Row 0's action depends on its current label. 110 starts the race through screen 10, 114
	 * opens preview 23 and 115 opens editor 44. Any other label does nothing. Rows 1 to 4 open
	 * fixed screens.
	 */
	public final void selectCurrent()
	{
	    switch (this.tabIndex)
	    {
	    default:
	      break;
	    case 0:
	      switch (this.itemIcons[0])
	      {
	      case 110:
      	  this.game.startRequested = true;
      	  setState(10);
		      return;
	      case 114:
		      setState(23);
		      return;
	      case 115:
		      setState(44);
		      break;

	      }
	      break;
	    case 1:
	      setState(18);
	      break;
	    case 2:
	      setState(19);
	      break;
	    case 3:
	      setState(20);
	      break;
	    case 4:
	      setState(45);
	    }
	  }
	
	/**
	 * elapsed counts milliseconds since the last setState. holdTimer counts down until it first
	 * drops below zero and then stays there until onRowKey sets it to 500 again. cooldown stops at
	 * 0. onRowKey uses both timers to pace repeated steps.
	 */
	public final void onTick(long dt)
	{
	    this.elapsed += dt;
	    if (this.holdTimer >= 0)
	      this.holdTimer = ((int)(this.holdTimer - dt));
	    this.cooldown = ((int)(this.cooldown - dt));
	    if (this.cooldown < 0)
	      this.cooldown = 0;
	    
	    switch(this.currentScreen)
	    {
	    case 7:
	    case 8:
	    	tickCarSelect(dt);
	    	break;
	    case 9:
	    	tickCellSelect(dt);
	    	break;
	    case 10:
	    	tickPreview(dt);
	    	break;
	    case 16:
	    case 44:
	    	tickRows(dt);
	    	break;
	    case 23:
	    	tickCarInfo(dt);
	    	break;
	    case 46:
	    	tickSplash(dt);
	    	break;
	    default:
	    	break;
	    }
	  }
	
	/**
	 * Reads statTable[index] as value and total. Mode 0 returns the value, 1 the total, 3 the
	 * difference, 4 the value's percentage and 5 the difference's percentage. A zero total gives 0
	 * instead of a division by zero, and any other mode gives -1. For example, value 3 of total 8
	 * gives 300 / 8 = 37 in mode 4 and 62 in mode 5.
	 */
	private int lookupStat(int index, int mode)
	{
	    int total = this.game.statTable[index][1];
	    int value = this.game.statTable[index][0];
	    switch (mode)
	    {
	    default:
	      return -1;
	    case 3:
	      return total - value;
	    case 5:
	      if (total == 0)
	        return 0;
	      return (total - value) * 100 / total;
	    case 4:
	      if (total == 0)
	        return 0;
	      return value * 100 / total;
	    case 0: return value;
	    case 1: return total;
	    }
	  }
	
	/**
	 * Called on each tick while screen 46 is current. setState(46) zeroed elapsed, so the splash
	 * lasts 3 seconds unless a key skips it.
	 */
	private void tickSplash(long dt)
	{
	    if (this.elapsed >= 3000L) {
	      if (this.game.tabIndex == -1) {
	        this.game.exit(); this.game.queueScene(13);
	      } else {
	        setState(1);
	      }
	      playSplash();
	    }
	  }
	
	private void tickCarSelect(long dt)
	{
	    tickBgFrame(dt);
	  }
	
	private void tickCellSelect(long dt)
	{
	    tickBgFrame(dt);
	  }
	
	/**
	 * Waits 100 ms on screen 10, then leaves through setState(11). That calls exitToGame with
	 * pendingMode 1 and no key.
	 */
	private void tickPreview(long dt)
	{
	    if (this.elapsed < 100L) {
	      return;
	    }
	    this.pendingKey = -1;
	    this.pendingMode = 1;

	    setState(11);
	  }
	
	private void tickCarInfo(long dt)
	{
	    tickBgFrame(dt);
	  }
	
	/**
	 * Once a one-shot press clip has finished, restarts that arrow's idle loop (90 or 92) and asks
	 * for a redraw. Then advances both arrows by dt.
	 */
	private void tickBgFrame(long dt)
	{
	    if (!this.arrowButtons[0].active) {
	      this.arrowButtons[0].play(90, true, true);
	      this.needsRedraw = true;
	    }
	    if (!this.arrowButtons[1].active) {
	      this.arrowButtons[1].play(92, true, true);
	      this.needsRedraw = true;
	    }
	    this.arrowButtons[0].update((int)dt);
	    this.arrowButtons[1].update((int)dt);
	  }
	
	/**
	 * Restarts the idle loop of any row bar whose clip has ended. It then offers soft key 2 once
	 * every row holds at least 100 points, that is values[j] >= 100 * unitSizes[j].
	 */
	private void tickRows(long dt)
	{
	    for (int i = 0; i < this.rowBars.length; i++)
	    {
	      if (!this.rowBars[i].active)
	      {
	        if (i % 2 == 0)
	          this.rowBars[i].play(90, true, true);
	        else
	          this.rowBars[i].play(92, true, true);
	      }
	      this.rowBars[i].update((int)dt);
	    }

	    boolean assigned = true;
	    for (int j = 0; j < 5; j++)
	      if (this.values[j] < 100 * this.unitSizes[j])
	        assigned = false;
	    if (assigned)
	      this.game.setSoftKeys(64, 2);
	  }
	
	/**
	 * Mode 3 lists every level from maxLevels - 1 down to 0. Mode 2 has the single level
	 * unlockedLevel - 2. Other modes take up to three levels counting down from unlockedLevel - 2
	 * and skip minLevel itself unless it is the only one. For example, minLevel 14 and
	 * unlockedLevel 19 give 17, 16, 15, while unlockedLevel 17 gives only 15. Below unlockedLevel
	 * - minLevel = 2 the list is empty.
	 */
	private void loadLevels()
	{
	    if (this.game.gameMode == 3)
	    {
	      this.levels = new int[this.maxLevels];
	      for (int i = 0; i < this.levels.length; i++)
	      {
	        this.levels[(this.levels.length - i - 1)] = i;
	      }
	    }
	    else if (this.game.gameMode == 2)
	    {
	      this.levels = new int[1];
	      this.levels[0] = (this.game.unlockedLevel - 2);
	    }
	    else
	    {
	      // up to three levels below the unlocked one, newest first
	      Vector list = new Vector(3);
	      for (int i = this.game.unlockedLevel - this.minLevel - 2; i >= 0; i--)
	      {
	        if ((i != 0) || (this.game.unlockedLevel - this.minLevel <= 2))
	          list.addElement(new Integer(i + this.minLevel));
	        if (list.size() >= 3) {
	          break;
	        }
	      }
	      this.levels = new int[list.size()];
	      // Copies in the Vector's order, so the list stays newest first.
	      for (int i = this.levels.length - 1; i >= 0; i--)
	        this.levels[i] = ((Integer)list.elementAt(i)).intValue();
	    }
	  }
	
	/**
	 * Passes the selected level to the game: cellIndex is level % 5, and currentLevel and
	 * selectedRight get the level id. It also sets the 1-based levelNumber and the reward, sets
	 * wonLast and saves. Unless hasProgress is false, the next syncFromGame then picks label 110.
	 */
	private void applyLevel()
	{
	    int level = this.levels[this.selectedIndex] % 5;
	    this.game.cellIndex = level;
	    this.game.currentLevel = this.levels[this.selectedIndex];

	    this.game.selectedRight = this.game.currentLevel;
	    this.game.levelNumber = (this.levels[this.selectedIndex] + 1);
	    this.game.levelReward = rewardFor(this.levels[this.selectedIndex]);
	    this.game.wonLast = true;
	    this.game.saveState();
	  }
	
	/**
	 * Level 0 pays 500000, levels 1 to 4 pay 25000, 5 to 8 pay 15000, 9 to 11 pay 6000, and 12 and
	 * above pay 1000. Negative ids also fall into the 25000 band.
	 */
	private int rewardFor(int levelId)
	{
	    if (levelId == 0)
	      return 500000;
	    if (levelId < 5)
	      return 25000;
	    if (levelId < 9)
	      return 15000;
	    if (levelId < 12)
	      return 6000;
	    return 1000;
	  }
	
	// Moves points between the five stat rows; holding a key speeds up the step to 10.
	private void onRowKey(int held, int key)
	{
	    // step is counted in points. A row's value moves by step * unitSizes, so rows 0 and 1
	    // change by 10 units per point. cellValue and cellSaved are the current value and its
	    // floor, both in points.
	    int step = 1;
	    if (this.holding)
	    {
	      if ((this.heldKeys & held) == 0)
	        this.holding = false;
	      else if (this.holdTimer < 0)
	        step = 10;
	    }
	    int cellValue = this.values[this.rowIndex] / this.unitSizes[this.rowIndex];
	    int cellSaved = this.savedValues[this.rowIndex] / this.unitSizes[this.rowIndex];

	    if ((held & 0x8010) > 0) {
	      SpriteAnim bar = this.rowBars[(this.rowIndex << 1)];
	      boolean changed = false;

	      // A new press, or different held bits, records the bits and restarts the 500 ms wait
	      // before the step grows.
	      if ((!this.holding) || ((this.heldKeys & held) == 0)) {
	        this.heldKeys = held;
	        this.holding = true;
	        this.holdTimer = 500;
	      }
	      // cooldown allows one step per 100 ms while a key stays down, and onTick counts it down.
	      if (this.cooldown <= 0) {
	        this.cooldown = 100;

	        // Decreasing never goes below the floor in savedValues. With 12 points and a floor of
	        // 5, a step of 10 is cut to 7.
	        if (cellValue - step < cellSaved)
	          step = cellValue - cellSaved;
	        if ((step > 0) && (cellValue > cellSaved)) {
	          this.values[this.rowIndex] -= step * this.unitSizes[this.rowIndex];
	          if (cellValue < cellSaved)
	            this.values[this.rowIndex] = cellSaved;
	          changed = true;
	          bar.play(89, true, false);
	        }
	      }
	      // Points taken away go back to remaining, which is capped at the starting budget: 135 on
	      // screen 16 and 10 on screen 44.
	      if (changed) {
	        if (this.currentScreen == 16) {
	          this.remaining += step;
	          if (135 < this.remaining)
	            this.remaining = 135;
	        }
	        else if (this.currentScreen == 44) {
	          this.remaining += step;
	          if (10 < this.remaining) {
	            this.remaining = 10;
	          }
	        }
	      }
	      // On screen 16, soft key 2048 stays while more than 130 points remain. Key 2048 triggers
	      // the even split handled further down. Otherwise key 2 appears only once remaining
	      // reaches 0.
	      if ((this.currentScreen == 16) && (this.remaining > 130)) {
	        this.game.setSoftKeys(64, 2048);
	        return;
	      }
	      if (this.remaining > 0) {
	        this.game.setSoftKeys(64, -1);
	        return;
	      }
	      if (this.remaining <= 0) {
	        this.game.setSoftKeys(64, 2);
	        return;
	      }
	    }
	    else if ((held & 0x10040) > 0) {
	      SpriteAnim bar = this.rowBars[(this.rowIndex * 2 + 1)];
	      boolean changed = false;

	      if ((!this.holding) || ((this.heldKeys & held) == 0)) {
	        this.heldKeys = held;
	        this.holding = true;
	        this.holdTimer = 500;
	      }
	      if (this.cooldown <= 0) {
	        // On screen 16 a row holds at most 30 points and never more than 135. On screen 44 a
	        // row holds at most 100. In both, the step is also limited to remaining. For example,
	        // a row at 28 with step 10 and 50 remaining gets a step of 2.
	        int cap = this.currentScreen == 16 ? 30 : 10;
	        this.cooldown = 100;
	        if (this.currentScreen == 16) {
	          if (cellValue + step > cap) {
	            int limit = cap - cellValue;
	            if (limit < step)
	              step = limit;
	          }
	          if (cellValue + step > 135) {
	            int limit = 135 - cellValue;
	            if (limit < step) {
	              step = limit;
	            }
	          }
	          if (step > this.remaining) {
	            int limit = this.remaining;
	            if (limit < step)
	              step = limit;
	          }
	        }
	        else if (this.currentScreen == 44) {
	          if (cellValue + step > 100) {
	            int limit = 100 - cellValue;
	            if (limit < step)
	              step = limit;
	          }
	          if (step > this.remaining) {
	            int limit = this.remaining;
	            if (limit < step) {
	              step = limit;
	            }
	          }
	        }
	        if ((step > 0) && (0 < this.remaining)) {
	          int maxAdd = this.currentScreen == 16 ? 30 * this.unitSizes[this.rowIndex] - cellValue : 10 * this.unitSizes[this.rowIndex];

	          if (maxAdd > 0) {
	            this.values[this.rowIndex] += step * this.unitSizes[this.rowIndex];
	            if (maxAdd < 0)
	              this.values[this.rowIndex] = (cap * this.unitSizes[this.rowIndex] + cellSaved);
	            changed = true;
	            bar.play(91, true, false);
	          }
	        }
	        // remaining drops by the step actually applied and never goes below 0.
	        if (changed) {
	          this.remaining -= step;
	          if (0 > this.remaining)
	            this.remaining = 0;
	        }
	      }
	      if ((this.currentScreen == 16) && (this.remaining > 130)) {
	        this.game.setSoftKeys(64, 2048);
	        return;
	      }
	      if (this.remaining > 0) {
	        this.game.setSoftKeys(64, -1);
	        return;
	      }
	      if (this.remaining <= 0) {
	        this.game.setSoftKeys(64, 2);
	        return;
	      }
	    }
	    else {
	      // The other direction masks move rowIndex over the five rows with wrap-around.
	      if ((held & 0x2004) > 0) {
	        this.rowIndex -= 1;
	        if (0 > this.rowIndex)
	        {
	          this.rowIndex = 4;
	        }this.game.consumeKeys(8196);
	        return;
	      }
	      if ((held & 0x4100) > 0) {
	        this.rowIndex += 1;
	        if (4 < this.rowIndex)
	        {
	          this.rowIndex = 0;
	        }this.game.consumeKeys(16640);
	        return;
	      }

	      // Accepts with key 2, or with confirm while either soft key shows 2. Screen 16 goes to
	      // summary 17. Screen 44 copies the values into game.savedValues, turns row 0's label 115
	      // into 114, sets hasProgress, saves and returns to 13.
	      if ((key == 2) || (((this.game.leftSoftKey == 2) || (this.game.rightSoftKey == 2)) && ((held & 0x1020) > 0)))
	      {
	        if (this.currentScreen == 16) {
	          setState(17);
	        } else if (this.currentScreen == 44) {
	          for (int i = 0; i < this.values.length; i++) {
	            this.game.savedValues[i] = this.values[i];
	          }
	          if (this.itemIcons[0] == 115)
	            this.itemIcons[0] = 114;
	          this.game.hasProgress = true;
	          this.game.saveState();

	          setState(13);
	        }
	        this.game.clearKeyState();
	        return;
	      }
	      // Even split on screen 16, assuming five values: 135 / 5 = 27 points per row. That is
	      // stored as 270 in rows 0 and 1 and 27 in the others, leaving 0 remaining.
	      if ((this.currentScreen == 16) && (key == 2048)) {
	        int base = 135 / this.values.length;
	        for (int i = 0; i < this.values.length; i++) {
	          this.values[i] = (base * this.unitSizes[i]);
	        }

	        this.remaining = (135 - base * this.values.length);
	        if (this.remaining > 0)
	          this.game.setSoftKeys(64, -1);
	        else {
	          this.game.setSoftKeys(64, 2);
	        }
	        this.game.clearKeyState();
	        return;
	      }
	      if (key == 8) {
	        this.game.clearKeyState();
	        setState(13);
	        return;
	      }
	      if (key == 64) {
	        this.game.clearKeyState();
	        this.game.exit();
	      }
	    }
	  }
	
	/**
	 * Shared by screens 17 and 20. Key 32 or 8 returns 17 to 16 and 20 to 13. Confirm on 20 opens
	 * editor 16. Confirm on 17 stores the setup, copies GameMidlet.inputText into statusText,
	 * saves, sets row 0's label to 114 and returns to 13.
	 */
	private void onLevelKey(int held, int key)
	{
	    if (((held & 0x1020) <= 0) && (key != 16)) {
	      if ((key == 32) || (key == 8)) {
	        switch (this.currentScreen)
	        {
	        case 17:
	          setState(16);
	          break;
	        case 20:
	          setState(13);
	          break;
	        default:
	          break;
	        }
	        this.game.clearKeyState();
	        this.game.resetKeys();
	      }
	      return;
	    }
	    if (this.currentScreen == 17) {
	      // Passes the values in the order 2, 1, 0, 4, 3, the same order in which drawCarSelect
	      // lists a racer's stats columns. cashLevel and RacerData.nextId() + 1 follow.
	      this.game.storeCarSetup(this.values[2], this.values[1], this.values[0], this.values[4], this.values[3], this.cashLevel, RacerData.nextId() + 1);

	      this.game.statusTextLength = GameMidlet.inputText.length();
	      this.game.statusText = GameMidlet.inputText;
	      this.game.saveState();

	      this.itemIcons[0] = 114;

	      setState(13);
	    } else if (this.currentScreen == 20) {
	      setState(16);
	    }
	    this.game.clearKeyState();
	    this.game.consumeKeys(4128);
	  }
	
	/**
	 * battlePrepared ensures resource 22 is loaded and run through the palette once.
	 * stopSetupMusic unloads it and clears the flag. previewMode is cleared and the palette array
	 * installed before the load, so applyPalette and refreshFrames work on the new resource.
	 */
	private void startSetupMusic()
	{
	    if (this.battlePrepared) {
	      return;
	    }
	    this.assets.previewMode = false;
	    this.assets.palette = new int[] { 1031, 4, 2, 1, 0, 1032, 4, 6, 0, 0, 1033, 0, 0, 0, 0 };

	    this.assets.load(this.game.stage, 22);
	    this.assets.applyPalette();
	    this.assets.refreshFrames();
	    this.battlePrepared = true;
	  }
	
	/**
	 * Loads the selected level's page with that level's palette from levelColors, then applies the
	 * palette. preview is used as previewMode for the load.
	 */
	private void showSlots(boolean preview)
	{
	    this.assets.previewMode = preview;
	    this.assets.palette = levelColors();
	    this.assets.load(this.game.stage, pageIds[this.levels[this.selectedIndex]]);
	    this.assets.applyPalette();
	    this.assets.refreshFrames();
	  }
	
	/**
	 * Does nothing unless resource 22 is loaded. Otherwise it unloads 22 and clears the flag, so
	 * startSetupMusic loads it again next time.
	 */
	private void stopSetupMusic()
	{
	    if (!this.battlePrepared) {
	      return;
	    }
	    this.assets.unload(22);
	    System.gc();
	    this.battlePrepared = false;
	  }
	
	/**
	 * Picks one of 20 palettes by level id, so levels[selectedIndex] must be in 0 to 19. The outer
	 * array is rebuilt on every call.
	 */
	public final int[] levelColors()
	{
	    return new int[][] { Palettes.level0, Palettes.level1, Palettes.level2, Palettes.level3, Palettes.level4, Palettes.level5, Palettes.level6, Palettes.level7, Palettes.level8, Palettes.level9, Palettes.level10, Palettes.level11, Palettes.level12, Palettes.level13, Palettes.level14, Palettes.level15, Palettes.level16, Palettes.level17, Palettes.level18, Palettes.level19 }[this.levels[this.selectedIndex]];
	  }
	
	/**
	 * Resource 18 must already be loaded; enterStartMusic, enterCardsOff, enterSaveCheck,
	 * enterPreview and enterMenu load it.
	 */
	public final void drawBackground(Graphics g)
	{
	    this.assets.draw(g, 18, 0, 0, 0, false, false);
	  }
	
	/**
	 * Sets the three scene indices and copies them into the game's selectedLeft, selectedRight and
	 * cellIndex, so both sides agree.
	 */
	public final void setLevelSelection(int left, int right, int center)
	{
	    this.leftIndex = left;
	    this.rightIndex = right;
	    this.centerIndex = center;
	    this.game.selectedLeft = this.leftIndex;
	    this.game.selectedRight = this.rightIndex;
	    this.game.cellIndex = this.centerIndex;
	  }
	
	public final void requestRedraw()
	{
	    this.needsRedraw = true;
	  }
	
	/**
	 * Screens on which checkExit does not exit: the intro (1), the preview (10), the two ids that
	 * call exitToGame (11 and 28), and the splash (46).
	 */
	public static final int[] screenIds = { 1, 10, 11, 28, 46 };

	  /**
	   * Labels of the five menu rows on screens 13 and 20. syncFromGame and the editors set entry
	   * 0 to 110, 114 or 115, which chooses row 0's action. -1 hides the row.
	   */
	  private int[] itemIcons = { -1, 111, 122, 112, 44 };
	  /**
	   * Declared after itemIcons, so that array already exists when this initializer runs. The
	   * value is 4, the last cursor row.
	   */
	  private final int maxIndex = this.itemIcons.length - 1;

	  /**
	   * Units per point for each of the five stat rows. Rows 0 and 1 store ten units per point,
	   * matching the divide-by-ten display scaling.
	   */
	  private final byte[] unitSizes = { 10, 10, 1, 1, 1 };
	  /**
	   * Text ids of the five stat row labels in drawCarStats and drawCarInfo.
	   */
	  private final short[] rowIcons = { 24, 23, 22, 26, 25 };

	  private final short[] labelIcons = { 66, 67, 68, 69, 70, 71 };

	  /**
	   * Resource ids indexed by racer or level id 0 to 19. Entries 10 to 19 repeat the same five
	   * ids twice. drawCarInfo and enterPreview load ids above 9 through showSlots with a
	   * per-level palette.
	   */
	  private final short[] pageIds = { 35, 37, 45, 43, 33, 41, 31, 49, 47, 39, 23, 24, 25, 26, 27, 23, 24, 25, 26, 27 };

	  /**
	   * Indexed by centerIndex on the cell screen and by level % 5 elsewhere. headerIcons below is
	   * the parallel label table.
	   */
	  private final short[] cellIds = { 8, 9, 10, 11, 12 };
	  private final short[] headerIcons = { 140, 141, 142, 143, 144 };
	  private SpriteBank assets;
	  private SpriteAnim introPanel;
	  private SpriteAnim titlePanel;
	  private SpriteAnim summaryPanel;
	  private SpriteAnim[] rowBars;
	  private SpriteAnim[] arrowButtons;
	  private int tabIndex;
	  private int selectedIndex;
	  private int minLevel;
	  private int titleIcon;
	  private int backIcon;
	  /**
	   * -1 means no key is waiting. exitToGame passes any other value to enterGameWith and then
	   * clears it.
	   */
	  private int pendingKey;
	  private int pendingMode;
	  private int cashLevel;
	  private int leftIndex;
	  private int rightIndex;
	  private int centerIndex;
	  private int rowIndex;
	  /**
	   * Points still to spend in the stat editors: 135 at the start on screen 16, 10 on screen 44.
	   */
	  private int remaining;
	  /**
	   * True while resource 22 is loaded through startSetupMusic.
	   */
	  private boolean battlePrepared;
	  private int maxLevels;
	  private int[] levels;
	  /**
	   * Set once a portrait page has been loaded for drawing. Cleared whenever that page is
	   * unloaded or drawing it fails.
	   */
	  private boolean leftDrawn;
	  private boolean rightDrawn;
	  private boolean headerDrawn;
	  private boolean needsRedraw;
	  private int[] values;
	  private int[] savedValues;
	  /**
	   * Milliseconds until the next editor step. onTick counts it down and stops at 0.
	   */
	  private int cooldown;
	  /**
	   * Milliseconds a key must stay held before steps grow to 10. Negative once that time has
	   * passed.
	   */
	  private int holdTimer;
	  private int heldKeys;
	  private boolean holding;
	  private StringBuffer textBuffer;
	  private char[] letters;
	  /**
	   * Clip rectangles that update assigns at state 60, as x, y, width and height.
	   */
	  private int[] leftClip;
	  private int[] rightClip;
}
