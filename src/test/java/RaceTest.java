/*
 * Enters the first track from the main menu and checks that FIRE first shows the tip, then closes
 * the panel, and only a third FIRE starts the race. It also checks that car zero holds still
 * through the countdown and that held left and right keys move it, while the view scrolls and the
 * timer runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class RaceTest
{
  @Test
  public void theModePanelAndTheFirstActionKeyStartTheCountdownThenHeldKeysSteerCarZero() throws Exception
  {
    Race.toMainMenu();
    Race.toLevel(0, 0);
    assertEquals("Stay alone in the zone.", Race.panel());
    Phone.press(Race.FIRE);
    assertEquals("Tip: pick any open track in the track browser.", Race.panel());
    assertEquals(1, GameMenu.selectedMode);
    Phone.press(Race.FIRE);
    assertEquals(0, Race.bf("overlayState"));
    assertFalse((boolean)Race.get(BattleField.class, "raceActive"));
    Phone.press(Race.FIRE);
    assertTrue((boolean)Race.get(BattleField.class, "raceActive"));
    int[] carX = (int[])Race.get(BattleField.class, "carX");
    int startX = carX[0];
    // While pendingMoves is still above zero, car zero must keep its x.
    Phone.waitFor(() -> Race.bf("pendingMoves") < 2000, 3000);
    assertEquals(startX, carX[0]);
    Phone.waitFor(() -> Race.bf("pendingMoves") <= 0, 3000);
    int scrollY = BattleField.scrollY;
    // holdUntil keeps the key down for as many frames as the move needs, up to 5 s.
    Phone.holdUntil(Race.LEFT, () -> carX[0] < startX - 2560, 5000);
    int leftX = carX[0];
    Phone.holdUntil(Race.RIGHT, () -> carX[0] > leftX + 2560, 5000);
    assertTrue(BattleField.scrollY < scrollY);
    assertTrue(Race.bf("phaseTimer") < 60000);
    // The HUD along the bottom: its tile sheet's colour.
    assertTrue(Phone.rowOf(0x282846) >= BattleField.baseHeight);
  }
}
