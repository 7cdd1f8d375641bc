/*
 * On a first start, goes from screen 39 to the group list and picks group A. It steps through its
 * tracks, takes track 2 with the car page as it is, and checks that the loaded race uses level 1,
 * difficulty 4 and a track with length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.cyreria.Phone;

public class TrackBrowserTest
{
  @Test
  public void theBrowserPicksAnOpenGroupALevelAndACarThenLoadsThatRace() throws Exception
  {
    Race.toMainMenu();
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(39);
    Phone.press(Race.LEFT_SOFT);
    Race.waitScreen(34);
    assertEquals(Arrays.asList(-1, 94, 94), Race.icons());
    // Down leaves the focus on row 0, the only group without icon 94.
    Phone.press(Race.DOWN);
    assertEquals(0, Race.form().focus);
    Phone.press(Race.FIRE);
    Race.waitScreen(35);
    assertEquals(Arrays.asList("Track 1", "0/5"), Race.texts());
    Phone.press(Race.RIGHT);
    Phone.waitFor(() -> Race.shows("Track 2"), 3000);
    Phone.press(Race.RIGHT);
    Phone.waitFor(() -> Race.shows("Track 3"), 3000);
    // Right on Track 3 must leave it there, since left afterwards reads Track 2.
    Phone.press(Race.RIGHT);
    Phone.press(Race.LEFT);
    Phone.waitFor(() -> Race.shows("Track 2"), 3000);
    Phone.press(Race.FIRE);
    Race.waitScreen(30);
    assertEquals("Compact", Race.texts().get(1));
    // Right on the car page keeps Compact in the second row.
    Phone.press(Race.RIGHT);
    assertEquals("Compact", Race.texts().get(1));
    Phone.press(Race.FIRE);
    Race.waitRace();
    assertEquals(1, BattleField.selectedIndex);
    assertEquals(4, BattleField.difficulty);
    assertNotNull(BattleField.iconImage);
    assertNotNull(BattleField.imageC);
    assertTrue(Race.bf("trackLength") > 0);
    assertTrue(Engine.getResource(28) != null);
  }
}
