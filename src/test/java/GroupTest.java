/*
 * Opens the track browser with two group-B tracks unlocked, moves into group B and picks Track 10
 * and its car screen (30). After backing out, the browser still shows Track 10. Back on the main
 * menu, Play under a fixed seed sets the group from the track it picks.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.Phone;

public class GroupTest
{
  @Test
  public void aTrackOfGroupBStaysChosenBackFromItsCarsAndPlayTakesTheGroupOfTheTrackItPicks() throws Exception
  {
    Race.toTrackBrowser(10); // group A, B's first two
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(35);
    Phone.press(Race.RIGHT);
    Phone.waitFor(() -> Race.shows("Track 10"), 3000);
    Phone.press(Race.FIRE);
    Race.waitScreen(30);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(35);
    assertEquals("Track 10", Race.texts().get(0));
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(34);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    while(Race.form().focus != 0) Phone.press(Race.UP);
    // This seed makes Play pick track 7, of group A.
    Race.inFrame(() -> Race.set(BattleField.class, "randomSeed", 3L));
    Phone.press(Race.FIRE);
    Race.waitRace();
    // selectedIndex is zero-based, so 6 is track 7, and currentGroup 0 is group A.
    assertEquals(6, BattleField.selectedIndex);
    assertEquals(0, GameMenu.currentGroup);
  }
}
