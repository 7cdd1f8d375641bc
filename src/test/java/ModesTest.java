import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class ModesTest
{
  /**
   * From the level pager: races the level, sets the state that ends its mode, and leaves the
   * results.
   */
  private static void race(int level, int mode, Race.Step end) throws Exception
  {
    while(!Race.shows("Track " + (level + 1)))
    {
      String name = Race.texts().get(0);
      Phone.press(Race.texts().get(0).compareTo("Track " + (level + 1)) < 0 ? Race.RIGHT : Race.LEFT);
      Phone.waitFor(() -> !Race.shows(name), 3000);
    }
    Phone.press(Race.FIRE);
    Race.waitScreen(30);
    Phone.press(Race.FIRE);
    Race.waitRace();
    assertEquals(mode, BattleField.difficulty);
    while(Race.bf("overlayState") == 1) Phone.press(Race.FIRE);
    Phone.press(Race.FIRE);
    Race.inFrame(() -> {
      Race.set(BattleField.class, "pendingMoves", 0);
      end.run();
    });
    Race.waitEnd();
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> (boolean)Race.get(BattleField.class, "retired"), 3000);
    if((boolean)Race.get(BattleField.class, "levelFailed")) Phone.press(Race.DOWN);
    Phone.press(Race.FIRE);
  }

  @Test
  public void eachModeEndsByItsOwnRule() throws Exception
  {
    Race.toTrackBrowser(8);
    Phone.press(Race.FIRE);
    Race.waitScreen(35);
    int[] hudValues = (int[])Race.get(BattleField.class, "hudValues");
    // Ten pushes into the walls: the sooner, the better the medal.
    race(1, 4, () -> hudValues[0] = 10);
    Race.waitScreen(35);
    assertEquals(3, BattleField.bestRank[1]);
    // Traffic takedowns count within the minute.
    race(2, 3, () -> {
      hudValues[0] = 3;
      Race.set(BattleField.class, "phaseTimer", 1);
    });
    Race.waitScreen(35);
    assertEquals(0, Race.bf("phaseTimer"));
    // Survival ends with the first wreck; the clock counts up.
    race(7, 2, () -> {
      Race.set(BattleField.class, "phaseTimer", 5000);
      hudValues[1] = 1;
    });
    Race.waitScreen(35);
    assertTrue(Race.bf("phaseTimer") >= 5000);
    // Three knock-outs in the minute win a medal on the last track but one, which opens group B
    // and its car.
    race(6, 1, () -> {
      for(int i = 0; i < 3; i++) Race.call("advanceCar", 1, true);
      Race.set(BattleField.class, "phaseTimer", 1);
    });
    Phone.waitFor(() -> Race.bf("overlayState") == 1, 3000);
    assertEquals("New car: Sport", Race.panel());
    assertEquals(1, BattleField.bestRank[6]);
    assertTrue(GameMenu.levelUnlocked[1][0]);
    Phone.press(Race.FIRE);
    Race.waitScreen(38);
    assertEquals("Sport", Race.texts().get(1));
  }
}
