/*
 * A start with no overrides shows the five-item language list (14); confirming the first entry
 * saves 0 in record L. The right soft key answers the sound question with off (45), and the main
 * menu (17) follows on its own after more than 5 s.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class GameStartTest
{
  @Test
  public void aFirstStartAsksLanguageAndSoundThenShowsTheNoticeThatClosesItself() throws Exception
  {
    Race.start(new String[0]);
    Race.waitScreen(14);
    assertEquals(5, Race.items().size());
    Phone.press(Race.FIRE);
    Race.waitScreen(16);
    assertArrayEquals(new byte[] {0}, Race.load("L"));
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(45);
    assertFalse(Engine.isSoundOn());
    long shown = System.currentTimeMillis();
    Race.waitScreen(17);
    assertTrue(System.currentTimeMillis() - shown > 5000);
  }
}
