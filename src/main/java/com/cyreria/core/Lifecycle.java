package com.cyreria.core;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A game of the bundle. GameMidlet.restartGame creates it by class name and starts it, and passes
 * on the phone's startApp and pauseApp.
 */
public abstract class Lifecycle
{
  public final void start()
  {
    try
    {
      onStart();
    }
    catch(MIDletStateChangeException e)
    {
    }
  }


  public final void pause()
  {
    onPause();
  }


  public abstract void onStart() throws MIDletStateChangeException;


  public abstract void onPause();


  public void onDestroy(boolean unconditional) {}


  /**
   * Ends the game: the launcher forgets it and goes on with its next module.
   */
  public final void exit()
  {
    GameMidlet.instance.resetGame();
    GameMidlet.instance.startModule(null, null, true);
  }
}
