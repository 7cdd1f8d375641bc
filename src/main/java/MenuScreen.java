/*
 * Drives a menu front end drawn on the shared BoxingCanvas singleton. A table of screens gives
 * each one a parent, a title, soft keys and optional body text: enterScreen applies a row and
 * goBack follows the parent column. start saves the canvas soft keys and opens screen 0. handleKey
 * routes input by the current screen, or to the popup handler while a dialog is open, and update
 * advances a fixed-point scroll offset. Once a transition started from a confirmed dialog
 * finishes, update stops the menu and asks the canvas to change state. Call setMode after
 * configure, because the item lists read entryMode only when they are rebuilt.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	/**
	 * Set true by start and false by stop, so callers can poll whether the menu is running.
	 */
	public boolean active = false;

	/**
	 * Row index into screenTable (0 to 9), chosen by enterScreen.
	 */
	private int screen;

	/**
	 * Cursor index into the current screen's item list; enterScreen resets it to 0.
	 */
	private int selected;

	private int[][] screenTable;

	/**
	 * Item codes shown on screen 0; activateMain and handlePopupKey switch on the code at the
	 * selected index.
	 */
	private int[] mainItems;

	private int[] optionItems;

	private int[] subItems;

	private int[] extraItems;

	/**
	 * Scroll offset in fixed point with 8 fractional bits; paintScrollBox shifts it right by 8 to
	 * get pixels.
	 */
	private int scrollPos;

	/**
	 * Set to -8, 0 or 8 by handleScroll and multiplied by the elapsed time in update.
	 */
	private int scrollSpeed;

	/**
	 * Target passed to canvas.changeState once the transition ends; -1 means nothing is pending,
	 * and enterScreen clears it.
	 */
	private int pendingFirst = -1;

	private int pendingSecond = -1;

	private boolean inDialog;

	private int dialogTextId;

	private int mode;

	private String versionLabel;

	/**
	 * 0, 1 or 2 as set by configure; any nonzero value adds one extra entry to the main item list.
	 */
	private int entryMode;

	private String url;

	/**
	 * Canvas soft keys captured in start and restored in stop, so the menu leaves the keys as it
	 * found them.
	 */
	private int savedX = -1;

	private int savedY = -1;

	private TextScroller renderer = new TextScroller();

	/**
	 * Id of the text currently wrapped into renderer, used as the body of scroll boxes and
	 * dialogs.
	 */
	private int textId;

	public MenuScreen() {
		dialogTextId = -1;
		textId = -1;
		mode = -1;

		entryMode = 0;
		url = null;

		initTables();
	}

	/**
	 * Mode 1 with a non-empty sku sets entryMode 1 and gives screen 2 soft keys 16 and 0x20 with
	 * body 26. Mode 1 with a null or empty sku falls into case 2. Any other mode sets entryMode 0
	 * and leaves the table unchanged.
	 */
	public final void configure(final int mode, final String sku, final String version) {

		versionLabel = version;
		url = sku;

		switch (mode) {
		case 1:

			if (url != null && url.length() > 0) {
				entryMode = 1;

				screenTable[2][3] = 16;
				screenTable[2][4] = 0x20;
				screenTable[2][5] = 26;
				break;
			} else {
				// fall through
			}

		// Also reached by falling through from case 1.
		case 2:

			entryMode = 2;

			screenTable[2][3] = 0x400;
			screenTable[2][4] = -1;
			screenTable[2][5] = 138;
			break;
		default:
			entryMode = 0;
		}

	}

	private void initTables() {
		// Per screen: parent screen, menu position, title text, left and right
		// soft keys, body text
		screenTable = new int[10][6];
		screenTable[0][0] = -1;
		screenTable[0][1] = -1;
		screenTable[0][2] = 117;
		screenTable[0][3] = 4;
		screenTable[0][4] = 8;
		screenTable[0][5] = -1;

		screenTable[1][0] = 0;
		screenTable[1][1] = 3;
		screenTable[1][2] = 3;
		screenTable[1][3] = 4;
		screenTable[1][4] = 8;
		screenTable[1][5] = -1;

		screenTable[3][0] = 0;
		screenTable[3][1] = 4;
		screenTable[3][2] = 4;
		screenTable[3][3] = 4;
		screenTable[3][4] = 8;
		screenTable[3][5] = -1;

		screenTable[4][0] = 0;
		screenTable[4][1] = 5;
		screenTable[4][2] = 5;
		screenTable[4][3] = -1;
		screenTable[4][4] = 8;
		screenTable[4][5] = 0;

		screenTable[2][0] = 0;
		screenTable[2][1] = 6;
		screenTable[2][2] = 6;
		screenTable[2][3] = -1;
		screenTable[2][4] = 8;
		screenTable[2][5] = 138;

		screenTable[5][0] = 3;
		screenTable[5][1] = 0;
		screenTable[5][2] = 145;
		screenTable[5][3] = -1;
		screenTable[5][4] = 8;
		screenTable[5][5] = 149;

		screenTable[6][0] = 3;
		screenTable[6][1] = 1;
		screenTable[6][2] = 146;
		screenTable[6][3] = -1;
		screenTable[6][4] = 8;
		screenTable[6][5] = 150;

		screenTable[7][0] = 3;
		screenTable[7][1] = 2;
		screenTable[7][2] = 147;
		screenTable[7][3] = -1;
		screenTable[7][4] = 8;
		screenTable[7][5] = 151;

		screenTable[8][0] = 3;
		screenTable[8][1] = 3;
		screenTable[8][2] = 148;
		screenTable[8][3] = -1;
		screenTable[8][4] = 8;
		screenTable[8][5] = 152;

		screenTable[9][0] = 1;
		screenTable[9][1] = 2;
		screenTable[9][2] = 158;
		screenTable[9][3] = 4;
		screenTable[9][4] = 8;
		screenTable[9][5] = -1;

		// Called here while entryMode is still 0, so the list starts with seven items until
		// setMode rebuilds it.
		buildOptionItems();

		int i = 0;
		optionItems = new int[4];
		optionItems[0] = 14;
		optionItems[1] = 15;
		optionItems[2] = 8;
		optionItems[2] = 158;
		optionItems[3] = 8;

		subItems = new int[6];
		subItems[i++] = 145;
		subItems[i++] = 146;
		subItems[i++] = 147;
		subItems[i++] = 148;

		// Code 16 opens a confirm dialog and code 8 returns to the parent, as activateSubItem
		// handles them.
		subItems[i++] = 16;
		subItems[i++] = 8;

		i = 0;
		// The selected index into this list goes to canvas.selectExtra.
		extraItems = new int[5];
		extraItems[i++] = 153;
		extraItems[i++] = 154;
		extraItems[i++] = 155;
		extraItems[i++] = 156;
		extraItems[i++] = 157;
	}

	/**
	 * 6 builds the list without item 2. 7 and every other value build the full list, and any value
	 * other than 6 or 7 stores mode 0.
	 */
	public final void setMode(final int m) {
		switch (m) {
		case 6:
			mode = 6;
			buildMainItems();
			break;
		case 7:
			mode = 7;
			buildOptionItems();
			break;
		case 8:
		default:
			mode = 0;
			buildOptionItems();
			break;
		}
	}

	/**
	 * With entryMode 0 the list is [9,1,3,4,5,7]. Otherwise the 7 at index 5 becomes 6 and a 7 is
	 * appended, giving [9,1,3,4,5,6,7]. Column 1 then records the index of the item that opens
	 * each screen: item 3 opens screen 1 at index 2, and item 6 opens screen 2 at index 5.
	 */
	private void buildMainItems() {
		int i = 0;

		int size = 7;
		if (entryMode == 0) {
			size = 6;
		}

		mainItems = new int[size];
		mainItems[i++] = 9;
		mainItems[i++] = 1;
		mainItems[i++] = 3;
		mainItems[i++] = 4;
		mainItems[i++] = 5;
		mainItems[i++] = 7;
		if (entryMode != 0) {
			mainItems[i - 1] = 6;
			mainItems[i++] = 7;
		}

		screenTable[1][1] = 2;
		screenTable[3][1] = 3;
		screenTable[4][1] = 4;
		screenTable[2][1] = 5;
	}

	/**
	 * Same as buildMainItems with item 2 inserted at index 2, so the recorded positions shift to 3
	 * through 6.
	 */
	private void buildOptionItems() {
		int i = 0;

		int size = 8;
		if (entryMode == 0) {
			size = 7;
		}

		mainItems = new int[size];
		mainItems[i++] = 9;
		mainItems[i++] = 1;
		mainItems[i++] = 2;
		mainItems[i++] = 3;
		mainItems[i++] = 4;
		mainItems[i++] = 5;
		mainItems[i++] = 7;
		if (entryMode != 0) {
			mainItems[i - 1] = 6;
			mainItems[i++] = 7;
		}

		screenTable[1][1] = 3;
		screenTable[3][1] = 4;
		screenTable[4][1] = 5;
		screenTable[2][1] = 6;
	}

	public final void start() {
		active = true;
		inDialog = false;

		savedX = BoxingCanvas.getInstance().leftSoftKey;
		savedY = BoxingCanvas.getInstance().rightSoftKey;

		enterScreen(0);
	}

	/**
	 * Resets the icon animations and puts back the soft keys saved by start.
	 */
	private final void stop() {
		active = false;
		BoxingCanvas.icons.reset();

		BoxingCanvas.getInstance().setSoftKeys(savedX, savedY);
		savedX = -1;
		savedY = -1;
	}

	/**
	 * t is the elapsed time and scales the scroll step.
	 */
	public final void update(final long t) {
		BoxingCanvas canvas;

		// A finished transition with pendingFirst set closes the menu before the state change,
		// passing pendingSecond or -1 as the second argument.
		if ((canvas = BoxingCanvas.getInstance()).isTransitionDone()) {
			canvas.endTransition();
			if (pendingFirst >= 0) {
				stop();
				if (pendingSecond >= 0) {
					canvas.changeState(pendingFirst, pendingSecond);
				} else {
					canvas.changeState(pendingFirst, -1);
				}
			}
		}

		BoxingCanvas.icons.update(t);

		// Lines are 10 px tall and the text area is 55 px. For example, 8 lines give 80 px, so the
		// maximum offset is (80-55)<<8 = 6400 (25 px). A speed of 8 with t = 50 adds 400, about
		// 1.56 px.
		if (scrollSpeed != 0) {
			int listH, contentH;
			final int clipH = 55; // visible height of the text area

			contentH = renderer.lineCount * 10;
			listH = 0;
			// Text that fits needs no scrolling, so the speed is dropped.
			if (contentH < clipH) {
				scrollSpeed = 0;
				return;
			}

			scrollPos += scrollSpeed * t;

			if (scrollPos < 0) {
				scrollPos = 0;
			}

			if (scrollPos > (contentH - clipH) << 8) {
				scrollPos = (contentH - clipH) << 8;
			}
		}
	}

	public final void paint(final Graphics g) {

		BoxingCanvas canvas;

		if ((canvas = BoxingCanvas.getInstance()).inTransition && pendingFirst >= 0) {
			// loading bar will do
			return;
		}

		// A dialog replaces the whole screen: the title is dialogTextId, the body is the wrapped
		// textId, and no item list is passed.
		if (inDialog) {
			Object placeholder = null;
			canvas.drawMenu(g, renderer, (char) 0, 120, dialogTextId, (int[]) placeholder, -1, textId);
			return;
		}

		switch (screen) {
		case 0:
			paintMain(g);
			break;
		case 1:
			paintSettings(g);
			break;
		case 4:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 5:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 6:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 7:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 8:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 2:
			paintScrollBox(g, screenTable[screen][2], 120, 105);
			break;
		case 3:
			paintSubMenu(g);
			break;
		case 9:
			paintExtra(g);
			break;
		}

		// Soft keys are painted last so they sit over every screen.
		canvas.paintSoftKeys(g);

		// Version strip
		if (versionLabel != null && screen == 4) {
			// Anchor 0x24 is Graphics.BOTTOM|LEFT, placing the label in the lower left corner.
			canvas.font.drawString(g, new StringBuffer().append("v").append(versionLabel).toString(), 1,
					((Displayable) canvas).getHeight() - 1, 0x24);
		}

	}

	private void paintSubMenu(final Graphics g) {

		BoxingCanvas.getInstance().drawMenu(g, renderer, (char) 3, 120, screenTable[screen][2], subItems, selected, -1);
	}

	private void paintExtra(final Graphics g) {

		if (g == null) {
			return;
		}
		if (screenTable == null) {
			return;
		}
		if (extraItems == null) {
			return;
		}
		BoxingCanvas.getInstance().drawMenu(g, renderer, (char) 3, 120, screenTable[screen][2], extraItems, selected, -1);
	}

	private void paintMain(final Graphics g) {
		if (g == null) {
			return;
		}
		if (screenTable == null) {
			return;
		}
		if (mainItems == null) {
			return;
		}
		BoxingCanvas.getInstance().drawMenu(g, renderer, (char) 3, 120, screenTable[screen][2], mainItems, selected, -1);
	}

	/**
	 * Builds one label per option. Items 14 (sound) and 15 (vibration) get ": " plus text 17 when
	 * the setting is enabled or 18 when it is disabled; other items use their plain text.
	 */
	private void paintSettings(final Graphics g) {
		final BoxingCanvas canvas = BoxingCanvas.getInstance();
		final String[] settingText = new String[optionItems.length];
		String statusString;

		for (int i = 0; i < optionItems.length; i++) {
			statusString = new String();
			if (optionItems[i] == 14) {
				if (canvas.settings.soundOn) {
					statusString = new StringBuffer().append(statusString).append(BoxingCanvas.getText(17)).toString();
				} else {
					statusString = new StringBuffer().append(statusString).append(BoxingCanvas.getText(18)).toString();
				}
			} else if (optionItems[i] == 15) {
				if (canvas.settings.vibrationOn) {
					statusString = new StringBuffer().append(statusString).append(BoxingCanvas.getText(17)).toString();
				} else {
					statusString = new StringBuffer().append(statusString).append(BoxingCanvas.getText(18)).toString();
				}
			}

			if (statusString.length() <= 0) {
				settingText[i] = BoxingCanvas.getText(optionItems[i]);
			} else {
				settingText[i] = new StringBuffer().append(BoxingCanvas.getText(optionItems[i])).append(": ").append(
						statusString).toString();
			}
		}

		canvas.drawTextMenu(g, renderer, (char) 3, 120, 3, settingText, selected, -1);
	}

	/**
	 * With width 120 and height 105, the inner frame is 110 by 77 and starts 20 px below the box
	 * top. The text clip is 108 by 55, matching the 55 px used in update, and it starts 11 px
	 * below the frame top, beneath the 10 px top bar.
	 */
	private void paintScrollBox(final Graphics g, final int textId, final int width, final int height) {
		final BoxingCanvas canvas = BoxingCanvas.getInstance();

		final int cx = g.getClipX();
		final int cy = g.getClipY();
		final int cw = g.getClipWidth();
		final int ch = g.getClipHeight();

		int listX, listY;
		int boxW, boxH, boxX, boxY;
		int cornerX, cornerY, fullCornerX, fullCornerY;
		final int centreX = ((Displayable) canvas).getWidth() >> 1;
		final int centreY = ((Displayable) canvas).getHeight() >> 1;

		boxW = width;
		boxH = height;
		boxX = centreX - (width >> 1);
		boxY = centreY - (height >> 1);

		int innerW;
		int innerH;

		innerW = boxW - 10;
		innerH = boxH - 28;

		fullCornerY = boxY + 20;
		fullCornerX = centreX - (innerW >> 1);

		cornerX = fullCornerX;
		cornerY = fullCornerY;
		listX = innerW - 1 - 1;
		listY = innerH - 20 - 1 - 1;

		cornerY += 10;
		cornerY++;
		cornerX++;

		canvas.drawFrame(g, (char) 3, boxX, boxY, boxW, boxH, textId);

		// Clipping to the text area keeps scrolled lines off the bars; the saved clip is restored
		// right after.
		g.setClip(cornerX, cornerY, listX, listY);

		// The textId parameter is the frame title, while the scrolled body comes from the field
		// this.textId.
		renderer.paint(g, this.textId, BoxingCanvas.getInstance().font, innerW - 12, 10, centreX,
				cornerY + 1 - (scrollPos >> 8), 17);

		g.setClip(cx, cy, cw, ch);

		g.setColor(0x9f0002);

		// paint the border
		g.drawRect(fullCornerX, fullCornerY, innerW, innerH);

		final int contentH = 10 * renderer.lineCount;

		// Bars and arrows appear only when the text is taller than the 55 px area. The top bar
		// swaps colours and shows icon 30 while scrolling up from a nonzero offset, or icon 31
		// when it could scroll up.
		if (contentH > listY) {
			// draw the top "bar" and the up arrow
			if (scrollSpeed < 0 && scrollPos > 0) {
				g.setColor(0xff1400);
			}

			g.drawRect(fullCornerX, fullCornerY, innerW, 10);

			if (scrollSpeed < 0 && scrollPos > 0) {
				g.setColor(0x9f0002);
			} else {
				g.setColor(0xff1400);
			}

			g.fillRect(fullCornerX + 1, fullCornerY + 1, innerW - 1, 10 - 1);

			if (scrollSpeed < 0 && scrollPos > 0) {
				BoxingCanvas.icons.draw(g, 30, 0, centreX, fullCornerY + 5);
			} else if (scrollPos > 0) {
				BoxingCanvas.icons.draw(g, 31, 0, centreX, fullCornerY + 5);
			}

			// draw the bottom "bar" and the down arrow
			if (scrollSpeed > 0 && scrollPos < contentH - listY << 8) {
				g.setColor(0xff1400);
			} else {
				g.setColor(0x9f0002);
			}

			g.drawRect(fullCornerX, fullCornerY + innerH - 10, innerW, 10);

			if (scrollSpeed > 0 && scrollPos < contentH - listY << 8) {
				g.setColor(0x9f0002);
			} else {
				g.setColor(0xff1400);
			}
			g.fillRect(fullCornerX + 1, fullCornerY + innerH - 10 + 1, innerW - 1, 10 - 1);

			if (scrollSpeed > 0 && scrollPos < contentH - listY << 8) {
				BoxingCanvas.icons.draw(g, 27, 0, centreX, fullCornerY + innerH - 10 + 5);
			} else if (scrollPos < contentH - listY << 8) {
				BoxingCanvas.icons.draw(g, 28, 0, centreX, fullCornerY + innerH - 10 + 5);
			}
		}
	}

	/**
	 * Key 8 backs out (closing the menu on screen 0); key 4 or a fire bit in 0x1020 activates;
	 * other states move the cursor or scroll.
	 */
	public final void handleKey(final int state, final int key) {
		BoxingCanvas canvas;
		if ((canvas = BoxingCanvas.getInstance()).inTransition) {
			return;
		}

		if (inDialog) {
			handlePopupKey(state, key);
			return;
		}

		switch (screen) {
		case 0:
			if (key == 8) {
				stop();
			} else // main menu
			if (!(key == 4 || (state & 0x1020) /* fire */> 0)) {
				moveCursor(state, mainItems.length);
			} else {
				activateMain();
			}
			canvas.requestRedraw();
			
			canvas.clearInput();

			break;
		case 1:
			if (key == 8) {
				// Options are saved whenever the options screen is left with key 8.
				canvas.settings.save();
				goBack();
			} else if (!(key == 4 || (state & 0x1020) /* fire */> 0)) {
				moveCursor(state, optionItems.length);
			} else {
				activateOptions(state, key);
			}
			break;
		case 4:
			if (key == 1024 || key == 8) {
				goBack();
			} else {
				handleScroll(state);
			}
			break;
		case 5:
			if (key == 1024 || key == 8) {
				goBack();
			} else {
				handleScroll(state);
			}
			break;
		case 6:
			if (key == 1024 || key == 8) {
				goBack();
			} else {
				handleScroll(state);
			}
			break;
		case 7:
			if (key == 1024 || key == 8) {
				goBack();
			} else {
				handleScroll(state);
			}
			break;
		case 8:
			if (key == 1024 || key == 8) {
				goBack();
			} else {
				handleScroll(state);
			}

			break;

		case 2:
			// Screen 2 also closes on key 32 and clears showMoreGames. In entryMode 1, key 16
			// opens the configured url instead.
			if (key == 1024 || key == 8 || key == 32) {
				goBack();
				BoxingCanvas.showMoreGames = false;
			} else if (entryMode == 1 && key == 16) {
			
				canvas.openUrl(url);
			} else {
				handleScroll(state);
			}
			break;
		case 3:
			if (key == 8) {
				goBack();
			} else if (!(key == 4 || (state & 0x1020) /* fire */> 0)) {
				moveCursor(state, subItems.length);
			} else {
				activateSubItem();
			}
			break;
		case 9:
			if (key == 8) {
				goBack();
			} else if (!(key == 4 || (state & 0x1020) /* fire */> 0)) {
				moveCursor(state, extraItems.length);
			} else {
				// Passes the chosen index to the canvas, then returns to the parent screen.
				canvas.selectExtra(selected);
				goBack();
			}
			canvas.requestRedraw();
			canvas.clearInput();

		}
	}

	/**
	 * Key 0x10 confirms and 0x20 or 8 cancels, matching the soft keys set by showDialog.
	 * Confirming item 1 queues state 0 with 7, item 2 queues 6, and item 7 quits. A confirm with
	 * any other item leaves the dialog open.
	 */
	private void handlePopupKey(final int state, final int key) {
		final BoxingCanvas canvas = BoxingCanvas.getInstance();

		if (key == 0x10) { // ok
			if (screen == 0) {
				switch (mainItems[selected]) {
				case 1:
					inDialog = false;
					pendingSecond = 7;
					pendingFirst = 0;
					canvas.startTransition(0, 8, 96);
					break;
				case 2:
					inDialog = false;
					pendingSecond = -1;
					pendingFirst = 6;
					canvas.startTransition(0, 8, 96);
					break;
				case 7: // exit
					inDialog = false;
					canvas.quit();
					break;
				}
			} else if (screen == 3) {
				if (subItems[selected] == 16) {
					inDialog = false;
					pendingSecond = -1;
					pendingFirst = 7;
					canvas.startTransition(0, 8, 96);
				}
			}
		} else if (key == 0x20 || key == 8) {
			inDialog = false;
			// Cancelling restores the current screen's soft keys from its table row.
			canvas.setSoftKeys(screenTable[screen][3], screenTable[screen][4]);
		}

		canvas.requestRedraw();
		
		canvas.clearInput();
	}

	/**
	 * Wraps at both ends: with size 6, moving up from 0 gives (0+5)%6 = 5 and moving down from 5
	 * gives 6%6 = 0. The handled key bits are then cleared on the canvas.
	 */
	private void moveCursor(final int state, final int size) {
		if ((state & 0x2004) > 0) {
			selected = (selected + size - 1) % size;
			BoxingCanvas.getInstance().clearKeys(0x2004);
		} else if ((state & 0x4100) > 0) {
			selected = (++selected) % size;
			BoxingCanvas.getInstance().clearKeys(0x4100);
		}
	}

	/**
	 * The speed lasts only while a direction bit is held; any other state stops scrolling.
	 */
	private void handleScroll(final int state) {
		if ((state & 0x2004) > 0) {
			scrollSpeed = -8;
		} else if ((state & 0x4100) > 0) {
			scrollSpeed = 8;
		} else {
			scrollSpeed = 0;
		}
	}

	/**
	 * Codes 145 to 148 open screens 5 to 8, whose parent in the table is screen 3.
	 */
	private void activateSubItem() {
		switch (subItems[selected]) {
		case 8:
			goBack();
			return;
		case 16:
			showDialog(100, 110);
			return;
		case 145:
			enterScreen(5);
			return;
		case 146:
			enterScreen(6);
			return;
		case 147:
			enterScreen(7);
			return;
		case 148:
			enterScreen(8);
			return;
		}
	}

	/**
	 * Item 1 picks its dialog text by mode. For item 2, a later showDialog call overwrites the
	 * first, so mode 7 ends with text 111.
	 */
	private void activateMain() {
		switch (mainItems[selected]) {
		case 1:
			switch (mode) {
			case 0:
				showDialog(100, 27);
				break;
			case 6:
				showDialog(100, 109);
				break;
			case 7:
				showDialog(100, 111);
				break;
			}
			return;
		case 2:
			showDialog(100, 27);
			switch (mode) {
			case 0:
				showDialog(100, 27);
				break;
			case 7:
				showDialog(100, 111);
				break;
			}
			return;
		case 3:
			// showMoreGames becomes true only when the feature is enabled and its URL differs from
			// the fixed default string.
			if (BoxingCanvas.moreGamesEnabled) {
				if (BoxingCanvas.moreGamesUrl
						.equals("http://ci.publisher.example/prodmgr2/moregames.jsp")) {
					BoxingCanvas.showMoreGames = false;
				} else {
					BoxingCanvas.showMoreGames = true;
				}
			} else {
				BoxingCanvas.showMoreGames = false;
			}

			enterScreen(1);
			return;
		case 4:
			enterScreen(3);
			return;
		case 5:
			enterScreen(4);
			return;
		case 6:
			enterScreen(2);
			return;
		// Item 9 closes the menu and item 10 does nothing.
		case 9:
			stop();
			return;
		case 10:
			return;
		case 7: // exit
			showDialog(100, 25);
			break;
		}
	}

	private void activateOptions(final int state, final int key) {
		final BoxingCanvas canvas = BoxingCanvas.getInstance();
		if ((state & 0x1000) > 0
				|| (state & 0x20) > 0 || key == 4) {
			if (optionItems[selected] == 14) {
				canvas.settings.soundOn = !canvas.settings.soundOn;
				// Turning sound on re-enables the player and starts sound 1105 at once.
				BoxingCanvas.sound.setEnabled(canvas.settings.soundOn);

				if (canvas.settings.soundOn) {
					// play music
					BoxingCanvas.sound.play(1105);
				}
			} else if (optionItems[selected] == 15) {
				canvas.settings.vibrationOn = !canvas.settings.vibrationOn;
				if (canvas.settings.vibrationOn) {
					canvas.vibrate();
				}
			} else if (optionItems[selected] == 158) {
				canvas.settings.save();
				// enterScreen resets selected to 0, so the saved extra choice must be applied
				// after it.
				enterScreen(9);
				selected = Config.extraSelection;

			} else if (optionItems[selected] == 8) {
				// back
				canvas.settings.save();
				goBack();
			}
			// Clears the fire bits so the same press does not toggle the option again.
			canvas.clearKeys(0x1020);
			canvas.requestRedraw();
		}
	}

	/**
	 * Soft keys 16 and 32 are the codes handlePopupKey treats as confirm and cancel; the text is
	 * wrapped to 116 px.
	 */
	private void showDialog(final int title, final int text) {
		inDialog = true;
		dialogTextId = title;
		textId = text;
		BoxingCanvas.getInstance().setSoftKeys(16, 32);
		renderer.setText(text, BoxingCanvas.getInstance().font, 116);
	}

	/**
	 * Resets scroll, pending transition and cursor for the new screen. Body text is rewrapped
	 * (width 108, the clip width) only when column 5 is non-negative; otherwise textId keeps its
	 * previous value.
	 */
	private void enterScreen(final int id) {
		BoxingCanvas.icons.reset();
		scrollPos = 0;
		scrollSpeed = 0;
		pendingFirst = -1;
		pendingSecond = -1;

		selected = 0;
		screen = id;
		BoxingCanvas.getInstance().setSoftKeys(screenTable[screen][3], screenTable[screen][4]);
		if (screenTable[screen][5] >= 0) {
			textId = screenTable[screen][5];

			renderer.setText(screenTable[screen][5], BoxingCanvas.getInstance().font, 108);
		}

		BoxingCanvas.getInstance().clearInput();
		BoxingCanvas.getInstance().requestRedraw();
	}

	/**
	 * Screen 0 has parent -1, so going back from the root does nothing.
	 */
	private void goBack() {
		int screenId;
		if ((screenId = screenTable[screen][0]) >= 0) {
			enterScreen(screenId);
		}
	}
}
