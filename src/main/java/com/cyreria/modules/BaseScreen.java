package com.cyreria.modules;

import javax.microedition.lcdui.Graphics;

/**
 * A module of the launcher: GameMidlet loads it by key from com.cyreria.modules, calls init with
 * its params, then onTick once, and the screen forwards keys and painting to it.
 */
public abstract class BaseScreen
{


  protected byte state = 0;


  public abstract byte getTypeId();


  public abstract void init(Object[] params);


  public abstract boolean keepsFocus();


  public abstract String getModuleKey();


  /**
   * Runs once each time the module is switched to, after init.
   */
  public abstract void onTick(byte counter);


  public abstract void release();


  public abstract void render(Graphics g);


  public void handleKey(int key) {}


  public Object getOptionalItems(byte id)
  {
    return null;
  }


  /**
   * Modules of type 4 draw on the game screen g.
   */
  public boolean needsGameScreen()
  {
    return getTypeId() == 4;
  }


  public boolean needsFallbackScreen()
  {
    return false;
  }


  public String getAttribute(String key)
  {
    return null;
  }

}
