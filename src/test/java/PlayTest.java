/*
 * Drives one race from the main menu out to screen 17 and on to screen 46, twice. On the first
 * pass the right soft key at 46 declines, and the same race resumes with its tick count kept. On
 * the second pass the left soft key accepts, and the race starts over with the count at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class PlayTest
{
  @Test
  public void playRacesARandomOpenLevelAndAsksBeforeDroppingARaceThatKey5Left() throws Exception
  {
    Race.toMainMenu();
    Phone.press(Race.FIRE);
    Race.waitRace();
    int level = BattleField.selectedIndex;
    assertTrue(level >= 0 && level < 3);
    assertEquals(GameMenu.tileTypes[level], BattleField.difficulty);
    assertEquals(0, GameMenu.selectedDifficulty);
    // The marker value is set under the engine lock, so no frame is half done when it lands.
    Race.inFrame(() -> Race.set(BattleField.class, "elapsedTicks", 12345));
    Phone.press(Race.LEFT_SOFT);
    Race.waitScreen(17);
    assertEquals(6, (int)Race.ids().get(0));
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(46);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    Phone.press(Race.FIRE);
    Race.waitRace();
    assertEquals(level, BattleField.selectedIndex);
    assertEquals(12345, Race.bf("elapsedTicks"));
    Phone.press(Race.LEFT_SOFT);
    Race.waitScreen(17);
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(46);
    Phone.press(Race.LEFT_SOFT);
    Race.waitRace();
    assertEquals(0, Race.bf("elapsedTicks"));
    assertTrue(Engine.formListener.gameStarted);
  }
}
