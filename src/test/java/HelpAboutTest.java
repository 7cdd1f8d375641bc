/*
 * With the MIDlet version overridden, the fifth main-menu entry opens help (22), which has three
 * items and starts with the controls. The sixth opens about (21), whose text carries that version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class HelpAboutTest
{
  @Test
  public void helpShowsTheControlsAndAboutTheVersion() throws Exception
  {
    Race.toMainMenu("Game1-MIDlet-Version: 2.3.4");
    Phone.press(Race.DOWN, Race.DOWN, Race.DOWN, Race.DOWN, Race.FIRE);
    Race.waitScreen(22);
    assertTrue(Race.texts().get(0).startsWith("Up, 1 or 3: faster."));
    assertEquals(3, Race.items().size());
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    Phone.press(Race.DOWN, Race.DOWN, Race.DOWN, Race.DOWN, Race.DOWN, Race.FIRE);
    Race.waitScreen(21);
    assertEquals("Version 2.3.4", Race.texts().get(0));
  }
}
