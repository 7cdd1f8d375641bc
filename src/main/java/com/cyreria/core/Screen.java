/*
 * Declares a drawing surface for modules: shown on a Display, refreshed, disposed, with two size
 * pairs and its text Renderer.
 */
package com.cyreria.core;

import javax.microedition.lcdui.Display;

/**
 * A screen the launcher's modules draw on.
 */
public interface Screen
{
  public void show(Display display);

  public void refresh();

  public void dispose();

  public int getScreenWidth();

  public int getScreenHeight();

  public int getWidth();

  public int getHeight();

  public Renderer getRenderer();
}
