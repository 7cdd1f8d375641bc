/*
 * With a locale the program has no language for, the first module shown is in state 0. Up moves
 * the 0xFFA825 row lower, one FIRE reaches state 1, and a second FIRE reaches the module keyed f.
 */
package com.cyreria.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class LanguageListTest
{
  @Test
  public void anUnknownLocaleShowsTheLanguageListFirst() throws Exception
  {
    Phone.start("xx-XX");
    l menu = (l)GameMidlet.instance.getCurrentModule();
    assertEquals(0, menu.state);
    int first = Phone.rowOf(0xFFA825);
    Phone.press(-1);
    assertTrue(Phone.rowOf(0xFFA825) > first);
    Phone.press(-5);
    assertEquals(1, menu.state);
    Phone.press(-5);
    assertEquals("f", GameMidlet.instance.getCurrentModule().getModuleKey());
  }
}
