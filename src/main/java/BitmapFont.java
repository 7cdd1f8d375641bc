import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font of the game, written from its callers: it draws in white with the phone's small
 * font (bold for the title font), the plainest working form. The font files of the file table
 * are not read, and every character is in the phone's font, so fallback is kept but not needed.
 * Anchors may hold VCENTER, which the phone's drawString refuses, so they are applied here.
 */
public final class BitmapFont {
    public BitmapFont fallback;

    public int height, lineHeight, spacing;

    private Font font;

    public static BitmapFont load(final PngImageLoader loader, final int fontId, final int spacing) {
        return load( loader, fontId, spacing, false );
    }

    public static BitmapFont load(final PngImageLoader loader, final int fontId, final int spacing, final boolean bold) {
        final BitmapFont f = new BitmapFont();
        f.font = Font.getFont( Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
        f.spacing = spacing;
        f.height = f.lineHeight = f.font.getHeight();
        return f;
    }

    public final int charWidth(final char c) {
        return font.charWidth( c );
    }

    public final int stringWidth(final String s) {
        return font.stringWidth( s );
    }

    public final int measure(final String s) {
        return stringWidth( s );
    }

    /**
     * Measures up to len chars, stopping at a '\0'.
     */
    public final int measure(final char[] chars, final int offset, final int len) {
        return font.charsWidth( chars, offset, length( chars, offset, len ) );
    }

    public final void drawString(final Graphics g, final String s, final int x, final int y, final int anchor) {
        final char[] chars = s.toCharArray();
        drawChars( g, chars, 0, chars.length, x, y, anchor );
    }

    /**
     * Draws up to len chars, stopping at a '\0'.
     */
    public final void drawChars(final Graphics g, final char[] chars, final int offset, final int len, int x, int y, final int anchor) {
        final int n = length( chars, offset, len );
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.charsWidth( chars, offset, n ) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.charsWidth( chars, offset, n );
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        final int colour = g.getColor();
        g.setFont( font );
        g.setColor( 0xffffff );
        g.drawChars( chars, offset, n, x, y, Graphics.TOP | Graphics.LEFT );
        g.setColor( colour );
    }

    private static int length(final char[] chars, final int offset, final int len) {
        int n = 0;
        while (n < len && offset + n < chars.length && chars[offset + n] != '\0') {
            n++;
        }
        return n;
    }
}
