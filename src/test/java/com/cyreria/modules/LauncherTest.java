/*
 * Starts in English on the bundle menu in state 1 and checks that down moves the 0xFFA825 row
 * lower. FIRE then loads BoxingMIDlet, whose screen shows 0x004D8F at its top-left pixel and some
 * white, until the midlet's screen field clears within 5 s.
 */
package com.cyreria.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;
import com.cyreria.core.g;

public class LauncherTest
{
  @Test
  public void startsOnTheBundleMenuAndLoadsTheChosenGame() throws Exception
  {
    Phone.start("en-GB");
    assertTrue(Phone.current() instanceof g);
    l menu = (l)GameMidlet.instance.getCurrentModule();
    assertEquals(1, menu.state);
    int first = Phone.rowOf(0xFFA825);
    Phone.press(-2);
    int second = Phone.rowOf(0xFFA825);
    assertTrue(second > first);
    Phone.press(-5);
    f loader = (f)GameMidlet.instance.getCurrentModule();
    assertEquals("BoxingMIDlet", loader.gameId);
    assertEquals(0x004D8F, Phone.screen()[0]);
    assertTrue(Phone.rowOf(0xFFFFFF) > 0);
    Phone.waitFor(() -> GameMidlet.instance.screen == null, 5000);
  }
}
