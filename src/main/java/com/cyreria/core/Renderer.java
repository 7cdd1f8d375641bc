package com.cyreria.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the launcher's texts. Each text style (font and colour) is read from the cache by id and
 * gets a handle; setFont picks the style the next texts use.
 */
public class Renderer
{


  /**
   * Loads the style at a cache id, an int[] of face, style, size and colour.
   * @return
   *     the handle of the style
   */
  public final byte loadFont(int id)
  {
    int[] style = (int[])GameMidlet.instance.cache.get(id);
    fonts[count] = Font.getFont(style[0], style[1], style[2]);
    colours[count] = style[3];
    current = count;
    return count++;
  }


  public final void setFont(byte handle)
  {
    current = handle;
  }


  public final int getFontHeight()
  {
    return fonts[current].getHeight();
  }


  public final int stringWidth(String text)
  {
    return fonts[current].stringWidth(text);
  }


  /**
   * Draws one line. Text wider than maxWidth is cut at that width around the anchor.
   */
  public final void drawText(Graphics g, String text, int x, int y, int maxWidth, int anchor)
  {
    int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
    int left = (anchor & Graphics.HCENTER) != 0 ? x - maxWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? x - maxWidth : x;
    g.clipRect(left, clipY, maxWidth, clipHeight);
    g.setFont(fonts[current]);
    g.setColor(colours[current]);
    g.drawString(text, x, y, anchor);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  /**
   * Breaks a text into lines no wider than width, at spaces and at line breaks.
   */
  public final String[] wrapString(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    while(start <= text.length())
    {
      int end = text.indexOf('\n', start);
      if(end < 0) end = text.length();
      String line = "";
      int word = start;
      while(word < end)
      {
        int space = text.indexOf(' ', word);
        if(space < 0 || space > end) space = end;
        String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
        if(line.length() > 0 && stringWidth(next) > width)
        {
          lines.addElement(line);
          line = text.substring(word, space);
        }
        else
        {
          line = next;
        }
        word = space + 1;
      }
      lines.addElement(line);
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }


  public final void dispose()
  {
    for(int i = 0; i < count; ++i) fonts[i] = null;
    count = 0;
  }


  private Font[] fonts = new Font[16];


  private int[] colours = new int[16];


  private byte count = 0;


  private byte current = 0;

}
