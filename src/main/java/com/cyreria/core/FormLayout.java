package com.cyreria.core;

/**
 * The launcher's audio state. The launcher plays no sound of its own, so it is never enabled.
 */
public class FormLayout
{
  private boolean enabled = false;

  private boolean paused = false;

  public final boolean isEnabled()
  {
    return enabled;
  }

  public final boolean isPaused()
  {
    return paused;
  }

  public final void setPaused(boolean paused)
  {
    this.paused = paused;
  }
}
