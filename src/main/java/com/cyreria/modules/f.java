/*
 * Loader module: init takes the chosen game id and language index, and the first tick hands the
 * game id to GameMidlet.restartGame on a background thread, while render paints that language's
 * message centred on a blue background.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class f extends BaseScreen
{


  public final byte getTypeId()
  {
    return 4;
  }

  
  public final void init(Object[] params)
  {
    if(params != null)
    {
      // params, when given, must hold a String game id and a Byte index; with null params the
      // earlier static messageIndex is kept.
      gameId = (String)params[0];
      messageIndex = ((Byte)params[1]).byteValue();
    }
    state = startState;
    messages = (Object[])GameMidlet.instance.cache.get(2182);
  }


  public final boolean keepsFocus()
  {
    return false;
  }


  public final String getModuleKey()
  {
    return "f";
  }


  public final void onTick(byte counter)
  {
    if(state == startState)
    {
      // restartGame sleeps for seconds and is synchronized on the same midlet as startModule,
      // which reaches this tick through switchScreen; the thread waits for that call to return
      // instead of blocking it.
      Thread thread = new Thread(new Runnable()
      {
        public final void run()
        {
          // A null id falls back to the Game application property.
          if(gameId == null) gameId = GameMidlet.instance.getAppProperty("Game");
          GameMidlet.instance.restartGame(gameId);
        }
      });
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
  }


  public final void release()
  {
    gameId= null;
    if(messages != null)
    {
      for(int i = 0; i < messages.length; ++i)
      {
        messages[i] = null;
      }
    }
    messages = null;
  }


  public final void render(Graphics g)
  {
    if(GameMidlet.instance.screen != null)
    {
      g.setColor(0x004D8F);
      g.fillRect(0, 0, GameMidlet.instance.screen.getScreenWidth(), GameMidlet.instance.screen.getScreenHeight());
      String message = (String)messages[messageIndex];
      if(message != null && GameMidlet.instance.screen.getRenderer() != null) GameMidlet.instance.screen.getRenderer().drawText(g, message, GameMidlet.instance.screen.getScreenWidth() / 2, GameMidlet.instance.screen.getScreenHeight() / 2, GameMidlet.instance.screen.getScreenWidth(), Graphics.BASELINE | Graphics.HCENTER);
    }
  }


  String gameId = null;


  /**
   * The initial state of the loading module.
   * */
  private byte startState = 0;


  /**
   * The messages.
   * */
  private Object[] messages;


  /**
   * The index of current message: the language that l hands on. It outlives the module, which
   * the way back from a game releases, so that h can read it.
   */
  static byte messageIndex;

}
