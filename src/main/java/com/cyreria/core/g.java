/*
 * A full-screen game canvas that serves as the midlet's Screen: it holds the shared Renderer and
 * passes key presses, key repeats and painting to whatever module GameMidlet.instance currently
 * reports. Each input is followed by repaint plus serviceRepaints, so the module's render runs
 * before the key callback returns.
 */
package com.cyreria.core;

import com.cyreria.modules.LanguageTable;
import com.cyreria.utils.Resettable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class g extends GameCanvas implements LanguageTable, KeyHandler, Resettable, Screen
{


  public g()
  {
    super(false); // key events are not suppressed
    this.setFullScreenMode(true);
    renderer = new Renderer();
    renderer.loadFont(34318);
    // GameMidlet.instance and its cache must exist before this canvas is built; the midlet's
    // constructor sets both before it creates any screen.
    GameMidlet.instance.cache.get(911);
    renderer.getFontHeight();
  }


  public final void dispose()
  {
    renderer.dispose();
    renderer = null;
  }


  protected final void keyRepeated(int key)
  {
    if(GameMidlet.instance.getCurrentModule().keepsFocus()) // repeat keys only for modules that keep focus
    {
      if(key == -2 || key == Canvas.KEY_NUM8) // down
      {
        if(!repeatLock && ((repeatOffset + repeatCount) < repeatLimit) && (!repeatBlocked)) keyPressed(key);
      }
      else if(key == -1 || key == Canvas.KEY_NUM2 && !repeatBlocked) // up
      {
        if(!repeatLock && repeatCount > 0) keyPressed(key);
      }
    }
    this.repaint();
    this.serviceRepaints();
  }


  protected final void keyPressed(int key)
  {
    try
    {
      // Any exception from the module is swallowed here, so a failing key handler does not end the
      // event callback with an error.
      if(GameMidlet.instance.getCurrentModule() != null) GameMidlet.instance.getCurrentModule().handleKey(key);
      this.repaint();
      this.serviceRepaints();
    }
    catch(Exception e)
    {
    }
  }


  public final void paint(Graphics _g)
  {
    try
    {
      if(GameMidlet.instance.getCurrentModule() != null) GameMidlet.instance.getCurrentModule().render(_g);
    }
    catch(Exception e)
    {
    }
  }


  public final int getScreenHeight()
  {
   return screenHeight;
  }


  public final int getScreenWidth()
  {
    // Returns the fixed field value, not the canvas's measured width; the modules lay out against
    // these numbers.
    return screenWidth;
  }


  public final void refresh()
  {
    this.repaint();
    this.serviceRepaints();
  }


  public final void show(Display display)
  {
    this.setFullScreenMode(true);
    display.setCurrent(this);
    refresh();
  }


  /**
   * Empty overrides, so commands offered to this canvas are not attached.
   */
  public final void addCommand(Command command) {}


  public final void removeCommand(Command command) {}


  public final Renderer getRenderer()
  {
    return renderer;
  }


  private Renderer renderer;

  public int screenWidth = 176;
  public int screenHeight = 220;

  private boolean repeatLock = false;
  private byte repeatLimit = 0;
  private byte repeatCount = 0;
  private boolean repeatBlocked = false;
  private byte repeatOffset = 0;

}
