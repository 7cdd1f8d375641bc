/*
 * Lays out a vertical list of LayoutItem entries under an optional header label, tracking one
 * focused index and a pixel scroll offset into the stacked items. Keys reach handleKey, which lets
 * the focused item consume them first, then maps them to two soft-key slots or to scrollUp and
 * scrollDown. Those either move focus through setFocus, which notifies Engine.formListener and
 * calls clampScroll to bring the item into view, or shift the scroll offset by one step. paint
 * draws the panel, header, scroll arrows and visible items, asking the listener's paintPart before
 * each default drawing. Layout values come from getStyle, which unpacks layoutBits through
 * readBits and falls back to a defaults table for any field not written.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FormLayout
{
    private Vector items = new Vector();
    /**
     * Index into items of the focused entry, or -1 when nothing is focused.
     */
    public int focus = -1;
    /**
     * Pixels of stacked content scrolled above the top of the list viewport; 0 shows the first
     * item at the top.
     */
    private int scrollY = 0;
    public int menuId = 0;
    /**
     * Packed item attributes in the table-1 layout; LayoutItem.getBit falls back to these when an
     * item has not set a field itself.
     */
    public int[] styleBits = null;
    /**
     * Packed panel styles in the table-2 layout, read by getStyle and written by setMetric; null
     * means every style takes its value from defaultsB.
     */
    public int[] layoutBits = null;
    /**
     * Header text block; labelIndex is its sprite index or -1, and the next three fields drive the
     * horizontal marquee in tickLabel as elapsed ms, pixel offset and direction.
     */
    private TextBlock label = null;
    private int labelIndex = -1;
    private int labelTimer = 0;
    private int labelScroll = 0;
    private int labelDir = 1;
    // bits 0-15: action id (-2 = id of the focused item), higher bits: slot flags
    private int[] slotFlags = new int[2];
    /**
     * Soft-key label and icon per slot, used by applySlots unless the slot targets the focused
     * item.
     */
    private String[] slotText = new String[2];
    private int[] slotValue = new int[2];
    /**
     * When true, scrolling up at the top jumps to the last focusable item and scrolling down at
     * the bottom jumps to the first.
     */
    public boolean wrap = false;
    /**
     * Font id whose height, plus 4 pixels, is reserved at the screen bottom by sizeOf(1) and by
     * the bar drawn in paint.
     */
    public static int fixedSlot = -3;
    /**
     * Scratch array that paint hands to Engine.storeRect for each drawn item's bounds; it is
     * static, so all instances share it.
     */
    private static final int[] tmpBounds = new int[4];
    /**
     * Bit masks for the masked fields of table 1; field k is read as bits[1] & maskTableA[k], and
     * fields from 9 on are plain ints.
     */
    private static final int[] maskTableA = {
            0x3, 0xc, 0x30, 0x40, 0x80, 0x100, 0x600, 0x800, 0x1000
    };
    /**
     * Table-1 defaults in the same packed form as an item's itemBits, so plain field 9 sits at
     * index 2.
     */
    public static final int[] defaultsA = {
            -1, 7305, -1, -1, 4, 1, 3, 5, 16580348, 0, 0, 16580348,
            5592405, 16017674, 14701824, 16768256
    };
    /**
     * Masks for table 2's first five fields, so tests such as getStyle(3) == 32 or getStyle(4) ==
     * 64 check single bits of bits[1].
     */
    private static final int[] maskTableB = {
            0x3, 0xc, 0x10, 0x20, 0x40
    };
    /**
     * Table-2 defaults in packed form: index 0 holds set-flags, index 1 the masked fields, then
     * one int per plain field starting with style 5.
     */
    public static final int[] defaultsB = {
            -1, 9, 1, 1, 2, 0, 0, -1, -1, -1, 20, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 16768256, 14701824, 0
    };

    public FormLayout() {
    }


    public final void addItem(LayoutItem item) {
        insert(item, items.size());
    }

    /**
     * Inserts at index and makes this layout the item's owner; while nothing is focused, an item
     * landing fully inside the viewport gets focus, which setFocus ignores for non-focusable
     * items.
     */
    public final void insert(LayoutItem item, int index) {
        items.insertElementAt(item, index);
        item.owner = this;
        if (focus == -1 && isVisible(index)) {
            setFocus(index);
        }
    }


    /**
     * Empties the list and resets scroll and focus without notifying the listener; the header
     * label and soft-key slots are kept.
     */
    public final void clear() {
        items.removeAllElements();
        scrollY = 0;
        focus = -1;
    }

    /**
     * True only when the item lies wholly inside the viewport. Example: scrollY 10 and viewHeight
     * 100, an item at y 20 with height 90 ends at 110, so it counts; one pixel taller would not.
     */
    public final boolean isVisible(int index) {
        LayoutItem item = (LayoutItem) items.elementAt(index);
        int itemY;
        if ((itemY = offsetOf(index)) < scrollY ||
                itemY + item.getHeight() > scrollY + viewHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Out-of-range indices clamp to the last item, or to -1 on an empty list, and a non-focusable
     * target leaves focus unchanged. The old item hears it lost focus before the new one gains it,
     * then scroll adjusts; soft keys are not refreshed here, applySlots does that.
     */
    public final void setFocus(int index) {
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        if (index == focus) {
            return;
        }
        if (index != -1 &&
                !((LayoutItem) items.elementAt(index)).isFocusable()) {
            return;
        }
        int oldFocus = focus;
        focus = index;
        if (oldFocus != -1) {
            Engine.formListener.focusChanged(this, (LayoutItem)
                    items.elementAt(oldFocus), false);
        }
        if (index != -1) {
            Engine.formListener.focusChanged(this, (LayoutItem)
                    items.elementAt(index), true);
        }
        clampScroll();
    }

    public final LayoutItem getFocusItem() {
        LayoutItem item;
        // Selection checks only isFocusable, so the focusable field is tested separately here; an
        // item with focusable false yields null even while it holds focus.
        if ((item = null) == null && focus != -1) {
            item = (LayoutItem) items.elementAt(focus);
        }
        if (item == null || !item.focusable) {
            return null;
        }
        return item;
    }


    /**
     * Mode 1 builds a single-line block of unbounded width, so long text can marquee, and
     * remembers iconIdx. Mode 2 wraps text to the content width minus padding on both sides,
     * passes the stored icon index into the block, then clears it. Other modes only restart the
     * marquee.
     */
    public final void addHeader(String text, int iconIdx, int mode) {
        int bgColor = getStyle(0);
        if (mode == 1) {
            // Null or empty text removes the header.
            label = text == null || text.length() <= 0 ?
                    null : new TextBlock(text, 0x7fffffff,
                    getStyle(12), bgColor, -1);
            labelIndex = iconIdx;
        }
        if (mode == 2) {
            bgColor |= getStyle(1);
            label = new TextBlock(text == null ? "" : text,
                    contentWidth() - getStyle(7) * 2,
                    getStyle(12), bgColor, labelIndex);
            labelIndex = -1;
        }
        labelScroll = 0;
    }

    public final void addOption(int slot, String text, int iconIdx,
                              int actionId, boolean isCommand) {
        // The short cast and mask keep the action id in bits 0-15, so -2 is stored as 0xfffe and
        // reads back as -2 through a short cast. 0x10000 marks the slot as set, 0x100000 as shown,
        // and 0x20000 lets keys 7 and 24 trigger it as well.
        slotFlags[slot] = 0x110000 | (short) actionId & 0xffff;
        if (isCommand) {
            slotFlags[slot] |= 0x20000;
        }
        slotText[slot] = text;
        slotValue[slot] = iconIdx;
    }

    public final void setOptionLabel(int slot, String text, int iconIdx) {
        // Relabels only a slot that addOption has set.
        if ((slotFlags[slot] & 0x10000) != 0x10000) {
            return;
        }
        slotText[slot] = text;
        slotValue[slot] = iconIdx;
    }

    public final void clearSlot(int slot) {
        slotFlags[slot] = 0;
        slotText[slot] = null;
        slotValue[slot] = 0;
    }

    /**
     * Pushes both slots to Engine.setSoftKey. A slot is hidden if it is unset, not shown, or aimed
     * at the focused item while none is focused; a focused-item slot shows the item's own text and
     * extra value when the item has text.
     */
    public final void applySlots() {
        for (int slot = 0; slot < 2; slot++) {
            int isKeyAction = (short) (slotFlags[slot] & 0xffff) == -2 ? 1 : 0;
            LayoutItem item = getFocusItem();
            if ((slotFlags[slot] & 0x10000) == 0 ||
                    (slotFlags[slot] & 0x100000) == 0 ||
                    (isKeyAction != 0 && item == null)) {
                Engine.setSoftKey(0 + slot, null, 0);
                continue;
            }
            if (isKeyAction != 0 && item.text != null) {
                Engine.setSoftKey(0 + slot, item.text, item.extra);
            } else {
                Engine.setSoftKey(0 + slot, slotText[slot],
                        slotValue[slot]);
            }
        }
    }

    /**
     * Top of item index: the heights of all earlier items plus the gap style 18 after each.
     * Example: heights 20 and 30 with gap 2 give offsetOf(2) = 54. Linear in index, so loops
     * calling it per item are quadratic.
     */
    private int offsetOf(int index) {
        int sum = 0;
        for (int i = 0; i < index; i++) {
            sum += ((LayoutItem) items.elementAt(i)).getHeight() +
                    getStyle(18);
        }
        return sum;
    }

    /**
     * Horizontal shift from item attribute 6: 512 right-aligns, 1024 centres, anything else stays
     * left. Example: width 100 and an item 40 wide give 60 or 30.
     */
    private int alignOffset(LayoutItem item, int width) {
        int align;
        if ((align = item.getBit(6)) == 512) {
            return width - item.getWidth();
        }
        if (align == 1024) {
            return width - item.getWidth() >> 1;
        }
        return 0;
    }

    /**
     * Nearest focusable index before from, or -1.
     */
    private int findPrevFocusable(int from) {
        for (int i = from - 1; i >= 0; i--) {
            if (((LayoutItem) items.elementAt(i)).isFocusable()) {
                return i;
            }
        }
        return -1;
    }

    private int findNextFocusable(int from) {
        for (int i = from + 1; i < items.size(); i++) {
            if (((LayoutItem) items.elementAt(i)).isFocusable()) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Style 4 == 64 centres the panel on screen; otherwise styles 8 and 9 give its position.
     */
    public final int labelX() {
        if (getStyle(4) == 64) {
            return Engine.screenWidth - contentWidth() >> 1;
        }
        return getStyle(8);
    }

    public final int labelY() {
        int yOffset = 0;
        if (getStyle(4) == 64) {
            return Engine.screenHeight - yOffset - sizeOf(1) >> 1;
        }
        return getStyle(9) + yOffset;
    }

    /**
     * Style 10 fixes the panel width when positive; otherwise the panel spans the screen.
     * innerWidth then subtracts the left and right insets, styles 14 and 15.
     */
    public final int contentWidth() {
        int width = getStyle(10);
        if (width > 0) {
            return width;
        }
        return Engine.screenWidth;
    }

    public final int innerWidth() {
        return contentWidth() - getStyle(14) -
                getStyle(15);
    }

    /**
     * Bottom of the last item; no gap follows it.
     */
    public final int totalHeight() {
        if (items.size() > 0) {
            return offsetOf(items.size() - 1) +
                    ((LayoutItem) items.lastElement()).getHeight();
        }
        return 0;
    }

    /**
     * Viewport height for items; when content overflows, the heights of the up and down arrow rows
     * are taken from it.
     */
    public final int viewHeight() {
        int viewH = sizeOf(5);
        if (totalHeight() > viewH) {
            viewH -= sizeOf(6) + sizeOf(7);
        }
        return viewH;
    }

    /**
     * Part 1 is the whole panel, 2 the header row, 4 the panel below the header, 5 the item
     * viewport after top and bottom insets (styles 16 and 17), 6 and 7 the arrow rows; any other
     * part gives 0.
     */
    public final int sizeOf(int part) {
        switch (part) {
            default:
                break;

            case 2: // '\002'
                // Taller of the header text and its icon sprite, plus top and bottom padding,
                // styles 5 and 6.
                return Math.max(label == null ?
                        0 : label.height, labelIndex == -1 ?
                        0 : Engine.getSpriteMetric(labelIndex, 1)) +
                        getStyle(5) + getStyle(6);

            case 4: // '\004'
                return sizeOf(1) - sizeOf(2);

            case 5: // '\005'
                return sizeOf(4) - getStyle(16) -
                        getStyle(17);

            case 1: // '\001'
                // Screen height less the bottom bar. Example: a 320-pixel screen and font height
                // 16 leave 300.
                int availHeight = Engine.screenHeight -
                        Engine.getFontHeight(fixedSlot) - 4;
                // Style 3 == 32 sizes the panel to its content, capped at the available height;
                // otherwise style 11 is used when positive, else all the available height.
                if (getStyle(3) == 32) {
                    return Math.min(sizeOf(2) + totalHeight() +
                            getStyle(16) + getStyle(17), availHeight);
                }
                int h;
                if ((h = getStyle(11)) > 0) {
                    return h;
                }
                return availHeight;

            case 6: // '\006'
                return Engine.getSpriteMetric(88, 1) + 1;

            case 7: // '\007'
                return Engine.getSpriteMetric(87, 1) + 1;
        }
        return 0;
    }

    /**
     * Moves focus to the previous focusable item if it lies within one scroll step (style 13) of
     * the view, else scrolls up one step.
     */
    public final void scrollUp() {
        int index = -1;
        if (items.size() == 0) {
            return;
        }
        // With nothing focused, scan the items starting above the view and keep the lowest
        // focusable one whose bottom is within one step above scrollY.
        if (focus == -1) {
            for (int i = 0; i < items.size(); i++) {
                LayoutItem item = (LayoutItem) items.elementAt(i);
                int itemY;
                int bottom = (itemY = offsetOf(i)) + item.getHeight();
                if (itemY >= scrollY) {
                    break;
                }
                if (item.isFocusable() && bottom > scrollY - getStyle(13)) {
                    index = i;
                }
            }

        } else if ((index = findPrevFocusable(focus)) != -1 &&
                offsetOf(index) + ((LayoutItem) items.elementAt(index))
                        .getHeight() < scrollY - getStyle(13)) {
            index = -1;
        }
        // A focused item's predecessor is dropped when its bottom is more than a step above the
        // view. Example: scrollY 100 and step 40, a predecessor ending at 55 < 60 is skipped and
        // the view moves to 60.
        if (index == -1) {
            if (wrap && scrollY <= 0) {
                focusLast();
                return;
            }
            scrollY -= getStyle(13);
            if (scrollY < 0) {
                scrollY = 0;
            }
            // Focus is cleared rather than left on an item scrolled partly out of view.
            if (focus != -1 && !isVisible(focus)) {
                setFocus(-1);
            }
        } else {
            // setFocus then scrolls only as far as needed, through clampScroll.
            setFocus(index);
        }
    }

    public final void scrollDown() {
        int index = -1;
        if (items.size() == 0) {
            return;
        }
        int total = totalHeight();
        int viewH = viewHeight();
        // Mirror of scrollUp: scan upward over items ending at or below the view bottom and keep
        // the topmost focusable one that ends within one step below it.
        if (focus == -1) {
            int i;
            for (i = items.size() - 1; i >= 0; i--) {
                LayoutItem item = (LayoutItem) items.elementAt(i);
                int bottom;
                if ((bottom = offsetOf(i) + item.getHeight()) < scrollY + viewH) {
                    break;
                }
                if (item.isFocusable() &&
                        bottom <= scrollY + viewH + getStyle(13)) {
                    index = i;
                }
            }

        } else if ((index = findNextFocusable(focus)) != -1 &&
                offsetOf(index) > scrollY + viewH + getStyle(13)) {
            index = -1;
        }
        // A focused item's successor is dropped when its top is more than a step below the view.
        if (index == -1) {
            if (wrap && scrollY >= total - viewH) {
                focusFirst();
                return;
            }
            scrollY += getStyle(13);
            // The offset is capped so the last item ends at the viewport bottom; content that fits
            // stays at 0.
            if (total <= viewH) {
                scrollY = 0;
            } else if (scrollY > total - viewH) {
                scrollY = total - viewH;
            }
            if (focus != -1 && !isVisible(focus)) {
                setFocus(-1);
            }
        } else {
            setFocus(index);
        }
    }


    /**
     * Starting from the top, focuses the first focusable item, or clears focus on reaching an item
     * that is not fully visible.
     */
    public final void focusFirst() {
        scrollY = 0;
        // Every item, the last included, is examined here.
        for (int i = 0; i < items.size(); i++) {
            LayoutItem item = (LayoutItem) items.elementAt(i);
            if (!isVisible(i)) {
                setFocus(-1);
                return;
            }
            if (item.isFocusable()) {
                setFocus(i);
                return;
            }
        }

    }

    /**
     * Scrolls to the end, then walks back to focus the last focusable item, or clears focus on
     * meeting an item that is not fully visible.
     */
    public final void focusLast() {
        int total = totalHeight();
        scrollY = total - viewHeight();
        // Compared with sizeOf(5), not viewHeight(): content that fits gives a negative offset
        // here, which is reset to 0. Example: sizeOf(5) 200, arrows 10 each and total 300 give
        // viewHeight 180 and scrollY 120.
        if (total < sizeOf(5)) {
            scrollY = 0;
        }
        // Every item, item 0 included, is examined here.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!isVisible(i)) {
                setFocus(-1);
                return;
            }
            if (((LayoutItem) items.elementAt(i)).isFocusable()) {
                setFocus(i);
                return;
            }
        }

    }

    /**
     * An item above the view is aligned to its top; one below is aligned to its bottom but never
     * scrolled past its top, so a tall item shows its start. Example: item from 300 to 350,
     * viewHeight 100 and scrollY 0 give min(300, 250) = 250.
     */
    private void clampScroll() {
        if (focus == -1) {
            return;
        }
        int itemY;
        int bottom = (itemY = offsetOf(focus)) +
                ((LayoutItem) items.elementAt(focus)).getHeight();
        int viewH = viewHeight();
        if (itemY < scrollY) {
            scrollY = itemY;
        } else if (bottom > scrollY + viewH) {
            scrollY = Math.min(itemY, bottom - viewH);
        }
    }

    /**
     * The focused item may consume the key first; LayoutItem.accepts returns false for every key.
     * Keys 5 and 6 fire slots 0 and 1, and keys 7 and 24 fall through to do the same only for
     * slots flagged 0x20000; keys 1 and 2 scroll.
     */
    public final void handleKey(int key) {
        int slot;
        LayoutItem item = getFocusItem();
        if (item != null && item.accepts(key)) {
            return;
        }
        switch (key) {
            default:
                return;

            case 7:
                if ((slotFlags[0] & 0x20000) == 0) {
                    return;
                }
            case 5:
                slot = 0;
                break;

            case 24:
                if ((slotFlags[1] & 0x20000) == 0) {
                    return;
                }
            case 6:
                slot = 1;
                break;

            case 1:
                scrollUp();
                return;

            case 2:
                scrollDown();
                return;
        }
        // An unset slot ignores its key.
        if ((slotFlags[slot] & 0x10000) == 0) {
            return;
        }
        short actionId;
        // Action -2 reports the focused item's focusId along with the item; any other id is
        // reported with no item.
        if ((actionId = (short) (slotFlags[slot] & 0xffff)) == -2) {
            if (item != null) {
                Engine.formListener.onMenuCommand(item.focusId, this, item);
            }
        } else {
            Engine.formListener.onMenuCommand(actionId, this, null);
        }
    }

    /**
     * Advances the header marquee by one frame, only when the text is wider than the room left
     * beside the icon.
     */
    public final void tickLabel() {
        if (label == null) {
            return;
        }
        int iconW = 0;
        if (labelIndex != -1) {
            iconW = getStyle(7) +
                    Engine.getSpriteMetric(labelIndex, 0);
        }
        int availW;
        if ((availW = contentWidth() -
                getStyle(7) * 2 - iconW) < label.textWidth) {
            // After a 3000 ms pause the offset grows at 20 pixels per second; at the end it
            // reverses and the timer restarts, giving a pause at each end. Example: text 300 wide
            // in 200 pixels scrolls 100 pixels and reaches the end at 8000 ms.
            if (labelTimer >= 3000) {
                if (labelDir > 0) {
                    labelScroll = (labelTimer - 3000) * 20 / 1000;
                    if (labelScroll > label.textWidth - availW) {
                        labelScroll = label.textWidth - availW;
                        labelTimer = 0;
                        labelDir = -1;
                    }
                } else {
                    labelScroll = label.textWidth - availW -
                            (labelTimer - 3000) * 20 / 1000;
                    if (labelScroll <= 0) {
                        labelScroll = 0;
                        labelTimer = 0;
                        labelDir = 1;
                    }
                }
            }
            labelTimer += Engine.frameTimeMs;
        }
    }

    /**
     * Draws from back to front. Before each default drawing the listener's paintPart gets a part
     * code and rectangle and returns whether the default should run: 1 panel, 2 header background,
     * 3 header content, 4 body, 5 viewport, 6 and 7 arrows, 8 each item, 9 focus background, 10
     * focus overlay. Parts 4, 5 and 10 have no default drawing.
     */
    public final void paint() {
        int inner = 0;
        Graphics g = Engine.getGraphics();
        int lblH = sizeOf(2);
        // Same bottom reservation as sizeOf(1).
        int bottomH = Engine.getFontHeight(fixedSlot) + 4;
        int colour;
        int tx;
        int lx = labelX();
        int lHt = labelY();
        int lWide = contentWidth();
        int innerHt = sizeOf(1);
        if (Engine.formListener.paintPart(this, null, 1, lx, lHt, lWide, innerHt)) {
            g.setColor(getStyle(21));
            g.fillRect(lx, lHt, lWide, innerHt);
            g.setColor(getStyle(22));
            g.drawRect(lx, lHt, lWide - 1, innerHt - 1);
        }
        if (lblH > 0) {
            g.setClip(lx, lHt, lWide, lblH);
            if (Engine.formListener.paintPart(this, null, 2,
                    lx, lHt, lWide, lblH)) {
                g.setColor(getStyle(19));
                g.fillRect(lx, lHt, lWide, lblH);
            }
            g.setClip(lx, lHt, lWide, lblH);
            if (Engine.formListener.paintPart(this, null, 3,
                    lx, lHt, lWide, lblH)) {
                g.setClip(lx, lHt, lWide, lblH);
                int padding = getStyle(7);
                int iconW = labelIndex == -1 ? 0 :
                        getStyle(7) +
                                Engine.getSpriteMetric(labelIndex, 0);
                int labelMax = label == null ? 0 : label.textWidth;
                int availW;
                int textW = (availW = lWide - padding * 2) -
                        iconW;
                int textX = padding + lx;
                // Style 1 == 8 centres icon and text together. Example: 200 pixels available, icon
                // 20 and text 100 wide shift the start by (200 - 20 - 100) >> 1 = 40.
                if (getStyle(1) == 8) {
                    textX += availW - iconW -
                            Math.min(labelMax, textW) >> 1;
                }
                if (labelIndex != -1) {
                    Engine.drawSprite(textX + Engine.getSpriteMetric(labelIndex, 2),
                            lHt + getStyle(5) +
                                    Engine.getSpriteMetric(labelIndex, 3),
                            labelIndex);
                }
                if (label != null) {
                    // Clipping to the text area hides the parts of the text that the marquee
                    // offset moves outside it.
                    g.setClip(textX + iconW - 1, lHt - 1,
                            textW + 2, lblH + 2);
                    label.draw(textX + iconW -
                            labelScroll,
                            lHt + getStyle(5),
                            getStyle(23),
                            getStyle(24));
                }
            }
        }
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        // Style 2 == 16 fills the reserved bottom bar with style 20.
        if (getStyle(2) == 16) {
            g.setColor(getStyle(20));
            g.fillRect(0, Engine.screenHeight - bottomH, Engine.screenWidth, bottomH);
        }
        g.setClip(lx, lHt + lblH, lWide, innerHt - lblH);
        Engine.formListener.paintPart(this, null, 4, lx, lHt + lblH, lWide, innerHt - lblH);
        // From here coordinates are inside the insets; lx and lHt now mark the viewport's top-left
        // corner.
        lx += getStyle(14);
        lHt += lblH + getStyle(16);
        lWide = innerWidth();
        int viewH = viewHeight();
        innerHt = totalHeight();
        int vpHt = sizeOf(5);
        g.setClip(lx, lHt, lWide, vpHt);
        Engine.formListener.paintPart(this, null, 5, lx, lHt, lWide, vpHt);
        g.setClip(lx, lHt, lWide, vpHt);
        if (scrollY > 0) {
            g.setClip(lx, lHt, lWide, sizeOf(6));
            if (Engine.formListener.paintPart(this, null, 6, lx, lHt, lWide,
                    sizeOf(6))) {
                Engine.drawSprite(lx + Engine.getSpriteMetric(88, 2) +
                                (lWide - Engine.getSpriteMetric(88, 0) >> 1),
                        lHt + Engine.getSpriteMetric(88, 3), 88);
            }
        }
        // With overflow the up-arrow row is always reserved, so items start below it even at
        // scrollY 0.
        if (viewH < innerHt) {
            lHt += sizeOf(6);
        }
        if (scrollY < innerHt - viewH) {
            g.setClip(lx, lHt + viewH, lWide,
                    sizeOf(7));
            if (Engine.formListener.paintPart(this, null, 7, lx,
                    lHt + viewH, lWide, sizeOf(7))) {
                Engine.drawSprite(lx + Engine.getSpriteMetric(87, 2) +
                                (lWide - Engine.getSpriteMetric(87, 0) >> 1),
                        lHt + viewH + 1 +
                                Engine.getSpriteMetric(87, 3), 87);
            }
        }
        int focIdx;
        // Item attribute 7 == 2048 requests a highlight box behind the focused item, coloured by
        // its attributes 21 and 22.
        if ((focIdx = focus) != -1 &&
                ((LayoutItem) items.elementAt(focIdx)).getBit(7) == 2048) {
            LayoutItem focusedItem = (LayoutItem) items.elementAt(focIdx);
            int fx = lx + alignOffset(focusedItem, lWide);
            int fy = lHt + offsetOf(focIdx) - scrollY;
            int ilWide;
            ilWide = focusedItem.getWidth();
            vpHt = focusedItem.getHeight();
            g.setClip(fx, fy,
                    ilWide, vpHt);
            if (Engine.formListener.paintPart(this, focusedItem, 9,
                    fx, fy, ilWide, vpHt)) {
                g.setColor(focusedItem.getBit(21));
                g.fillRect(fx, fy, ilWide, vpHt);
                g.setColor(focusedItem.getBit(22));
                g.drawRect(fx, fy,
                        ilWide - 1, vpHt - 1);
            }
        }
        // Skips items wholly above the view and stops at the first one starting below it; each
        // drawn item is clipped to the viewport and told whether it holds focus.
        for (int i = 0; i < items.size();
             i++) {
            LayoutItem item = (LayoutItem) items.elementAt(i);
            int itemTop = offsetOf(i);
            if (itemTop > scrollY + viewH) {
                break;
            }
            if (itemTop + item.getHeight() < scrollY) {
                continue;
            }
            inner = lx + alignOffset(item, lWide);
            int hArea = lHt + itemTop - scrollY;
            int iWide = item.getWidth();
            g.setClip(lx, lHt, lWide, viewH);
            Engine.storeRect(inner, hArea, iWide, item.getHeight(), tmpBounds);
            if (Engine.formListener.paintPart(this, item, 8,
                    inner, hArea, iWide, item.getHeight())) {
                item.paint(inner, hArea, (i == focus));
            }
        }

        if (focIdx != -1 && ((LayoutItem)
                items.elementAt(focIdx)).getBit(7) == 2048) {
            LayoutItem focusedItem = (LayoutItem) items.elementAt(focIdx);
            inner = lx + alignOffset(focusedItem, lWide);
            colour = lHt + offsetOf(focIdx) - scrollY;
            tx = focusedItem.getWidth();
            int ht = focusedItem.getHeight();
            g.setClip(inner, colour, tx, ht);
            Engine.formListener.paintPart(this, focusedItem, 10,
                    inner, colour, tx, ht);
        }
    }

    /**
     * Panel styles are read from layoutBits with table 2. setStyle instead writes item defaults
     * into styleBits with table 1, while setMetric writes the table-2 values read here.
     */
    public final int getStyle(int bit) {
        return readBits(bit, layoutBits, 2);
    }

    public final void setStyle(int bit, int val) {
        styleBits = writeBits(bit, val, styleBits, 1);
    }

    public final void setMetric(int bit, int val) {
        layoutBits = writeBits(bit, val, layoutBits, 2);
    }


    // bits[0]: which entries are set, bits[1]: masked fields, bits[2..]: plain values
    public static final int readBits(int bit, int[] bits, int table) {
        int[] defaults;
        int[] maskTable;
        if (table == 1) {
            defaults = defaultsA;
            maskTable = maskTableA;
        } else {
            defaults = defaultsB;
            maskTable = maskTableB;
        }
        int n = maskTable.length;
        // A field not marked in bits[0], or a null array, reads the whole defaults table instead.
        // Example: with defaultsB, getStyle(0) is 9 & 0x3 = 1 and getStyle(7) is defaultsB[2 + 7 -
        // 5] = 2.
        if (!testBit(bit, bits)) {
            bits = defaults;
        }
        if (bit < n) {
            return bits[1] & maskTable[bit];
        }
        return bits[2 + bit - n];
    }

    public static final boolean testBit(int bit, int[] bits) {
        if (bits == null || (bits[0] & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    public static final int[] writeBits(int bit, int val, int[] bits, int table) {
        int n;
        int[] maskTable;
        if (table == 1) {
            n = 16;
            maskTable = maskTableA;
        } else {
            n = 23;
            maskTable = maskTableB;
        }
        // Creates the array, or grows it to the table's full size (16 or 23) and copies the old
        // values.
        if (bits == null) {
            bits = new int[n];
        } else if (bits.length < n) {
            int[] newBits = new int[n];
            System.arraycopy(bits, 0, newBits, 0, bits.length);
            bits = newBits;
        }
        bits[0] |= 1 << bit;
        // A masked field replaces only its mask bits, so val must already sit in those positions:
        // setMetric(3, 32) stores 32, but setMetric(3, 1) stores 0.
        if (bit < maskTable.length) {
            bits[1] &= ~maskTable[bit];
            bits[1] |= val & maskTable[bit];
        } else {
            // Plain fields follow the two header ints. Callers must keep the returned array, since
            // it may be a new one.
            bits[2 + bit - maskTable.length] = val;
        }
        return bits;
    }

}
