import java.util.Vector;

/**
 * A text wrapped at word breaks to a width and drawn with one of the engine's fonts, with an
 * optional sprite frame before its first line. With style field 1 at 8 every line is centred in
 * the box.
 */
public final class TextBlock
{
    /**
     * Width of the widest line, the icon included.
     */
    public int textWidth;
    public int height;
    /**
     * Width of the box the lines are placed in.
     */
    public int boxWidth;
    private String lines[];
    private int widths[];
    private int fontId;
    private int flags;
    private int iconId;
    private int iconWidth;
    private int lineHeight;

    public TextBlock(String text, int wrapWidth, int fontId, int flags, int iconId)
    {
        this.fontId = fontId;
        this.flags = flags;
        this.iconId = iconId;
        if(iconId >= 0 && Engine.getSpriteMetric(iconId, 0) > 0)
            iconWidth = Engine.getSpriteMetric(iconId, 0) + 2;
        lineHeight = Engine.getFontHeight(fontId);
        Vector found = new Vector();
        int room = wrapWidth - iconWidth;
        // Each paragraph (text between new-line characters) is cut after the last word that still
        // fits; a word wider than the box gets a line of its own.
        for(int start = 0; start <= text.length();)
        {
            int stop = text.indexOf('\n', start);
            if(stop < 0)
                stop = text.length();
            for(int lineStart = start;;)
            {
                int end = lineStart;
                for(int scan = lineStart; scan < stop;)
                {
                    int space = text.indexOf(' ', scan);
                    int wordEnd = space < 0 || space > stop ? stop : space;
                    if(end > lineStart && Engine.getStringWidth(fontId, text, lineStart, wordEnd - lineStart) > room)
                        break;
                    end = wordEnd;
                    scan = wordEnd + 1;
                }
                found.addElement(text.substring(lineStart, end));
                room = wrapWidth;
                if(end >= stop)
                    break;
                lineStart = end + 1;
            }
            start = stop + 1;
        }
        lines = new String[found.size()];
        found.copyInto(lines);
        widths = new int[lines.length];
        for(int i = 0; i < lines.length; i++)
        {
            widths[i] = Engine.getStringWidth(fontId, lines[i], 0, lines[i].length()) + (i == 0 ? iconWidth : 0);
            textWidth = Math.max(textWidth, widths[i]);
        }
        height = lines.length * lineHeight;
        if(iconId >= 0 && Engine.getSpriteMetric(iconId, 1) > lineHeight)
            height += Engine.getSpriteMetric(iconId, 1) - lineHeight;
        boxWidth = wrapWidth == 0x7fffffff || wrapWidth < textWidth ? textWidth : wrapWidth;
    }

    public final void draw(int x, int y, int colour, int colour2)
    {
        Engine.selectFont(fontId, 3);
        Engine.setParam(0, colour);
        Engine.setParam(1, colour2);
        int top = height - lines.length * lineHeight;
        for(int i = 0; i < lines.length; i++)
        {
            int lineX = x;
            if((flags & 0xc) == 8)
                lineX += boxWidth - widths[i] >> 1;
            if(i == 0 && iconWidth > 0)
            {
                Engine.drawTileFrame(lineX, y + (top + lineHeight >> 1), 2, iconId);
                lineX += iconWidth;
            }
            Engine.drawString(lines[i], 0, lines[i].length(), lineX, y + top + i * lineHeight, 20);
        }
    }
}
