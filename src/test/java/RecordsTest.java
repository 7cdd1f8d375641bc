/*
 * Writes progress straight into BattleField's arrays at the main menu, then opens records screen
 * 27 and group screen 28 and checks their texts and icon ids.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.cyreria.Phone;

public class RecordsTest
{
  @Test
  public void recordsShowTheStarTotalTheRatingAndEachGroupsMedalsAndLocks() throws Exception
  {
    Race.toMainMenu();
    BattleField.bestScores[0] = 9000;
    BattleField.bestRank[0] = 3;
    BattleField.stars[0] = 5;
    BattleField.stars[1] = 2;
    Phone.press(Race.DOWN, Race.DOWN, Race.FIRE);
    Race.waitScreen(27);
    // The total 7 is 5 stars on track 1 plus 2 on track 2.
    assertEquals(Arrays.asList("7", "Rating: Novice", "Group A", "Group B", "Group C"), Race.texts());
    assertEquals(175, (int)Race.icons().get(0));
    Phone.press(Race.FIRE);
    Race.waitScreen(28);
    assertEquals("Track 1", Race.texts().get(0));
    assertEquals(Arrays.asList(85, -1, -1, 94, 94, 94, 94, 94), Race.icons());
  }
}
