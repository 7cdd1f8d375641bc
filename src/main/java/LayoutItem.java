/**
 * A list entry holding one wrapped TextBlock and its own packed attributes; getBit reads a field
 * from itemBits when it is set there, else from the owner's styleBits, else from the table-1
 * defaults. Width, height, colours and padding all come from these attributes, and the item counts
 * as focusable whenever focusId is not -1.
 */
public final class LayoutItem
{
    public FormLayout owner = null;
    public boolean focusable = true;
    public int focusId = -1;
    public TextBlock label;
    public int[] itemBits;
    public String text = null;
    public int extra;

    public LayoutItem()
    {
    }

    public LayoutItem(String s, int icon, FormLayout layout, int id)
    {
        owner = layout;
        focusId = id;
        setText(s, icon);
    }

    /**
     * Attribute 5 == 256 sizes the item to its text plus side paddings 13 and 14, or to the
     * owner's inner width before any text exists; attribute 8 == 4096 takes the owner's inner
     * width; otherwise attribute 10 gives the width.
     */
    public final int getWidth()
    {
        if (getBit(5) == 256)
        {
            TextBlock block;
            if ((block = label) != null)
                return block.textWidth + getBit(13) + getBit(14);
            if (owner != null)
                return owner.innerWidth();
        } else
        if (getBit(8) == 4096)
        {
            if (owner != null)
                return owner.innerWidth();
        } else
        {
            return getBit(10);
        }
        return 0;
    }

    public final int getHeight()
    {
        TextBlock block;
        return ((block = label) != null ? block.height : 0) + getBit(11) + getBit(12);
    }

    public final void paint(int x, int y, boolean selected)
    {
        TextBlock block;
        if ((block = label) == null)
            return;
        if (getBit(5) == 256)
            x -= block.boxWidth - block.textWidth >> 1;
        // Colour attribute 15 is normal and 18 selected; 19 and 20 are the same pair for an item
        // whose focusable field is false.
        block.draw(x + getBit(13), y + getBit(11), getBit(focusable ? ((selected) ? 18 : 15) : ((selected) ? 20 : 19)), getBit(16));
    }

    public final boolean isFocusable()
    {
        if (focusId != -1)
            return true;
        return false;
    }

    public final boolean accepts(int key)
    {
        return false;
    }

    public final void setAttr(int bit, int value)
    {
        itemBits = FormLayout.writeBits(bit, value, itemBits, 1);
    }

    public final int getBit(int bit)
    {
        if (!FormLayout.testBit(bit, itemBits) && owner != null)
            return FormLayout.readBits(bit, owner.styleBits, 1);
        else
            return FormLayout.readBits(bit, itemBits, 1);
    }

    public final void setText(String s, int icon)
    {
        if (s == null)
            s = "";
        TextBlock block = label;
        // label is nulled so getWidth gives the full available width instead of the old text
        // width.
        label = null;
        int width = getWidth();
        label = block;
        width -= getBit(13) + getBit(14);
        int flags = 0;
        // ORs all nine masked attributes into one flags value for the new block.
        for (int bit = 0; bit < 9; bit++)
            flags |= getBit(bit);

        label = new TextBlock(s, width, getBit(9), flags, icon);
    }
}
