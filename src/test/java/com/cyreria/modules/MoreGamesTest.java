/*
 * Sets catalogue app properties, then opens module h after two downs and moves it from state 0 to
 * state 2. Two right soft keys go back to module l, and h reopens in state 0.
 */
package com.cyreria.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class MoreGamesTest
{
  @Test
  public void theBannerOpensTheCatalogueAndItsUrlEndsTheProgram() throws Exception
  {
    Phone.start("fr-FR", "MG_Impl: wap", "MG_Show: Both", "MG_PRODUCTS: game3,game4",
        "MG_BUYURI_game3: http://localhost/buy3", "MG_CATURI_game4: http://localhost/cat4");
    Phone.press(-2, -2, -5);
    h catalogue = (h)GameMidlet.instance.getCurrentModule();
    assertEquals(0, catalogue.state);
    Phone.press(-5);
    assertEquals(2, catalogue.state);
    Phone.press(-7, -7);
    assertEquals("l", GameMidlet.instance.getCurrentModule().getModuleKey());
    Thread.sleep(700); // the repaint thread of the first entry ends
    Phone.press(-5);
    assertEquals(0, catalogue.state);
    Set<String> screens = new HashSet<>();
    // Twelve captures 100 ms apart must differ at least once.
    for(int i = 0; i < 12; ++i)
    {
      screens.add(Arrays.toString(Phone.screen()));
      Thread.sleep(100);
    }
    assertTrue("the arrows blink", screens.size() > 1);
    // Two FIRE presses must end the program within 5 s.
    Phone.press(-5, -5);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);
  }
}
