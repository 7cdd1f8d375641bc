/*
 * Checks the ids of game 1's main menu in order, moves the focus down and waits for the highlight
 * colour's row to drop, then opens entry 39. Setting gameStarted on the form listener before going
 * back makes the menu gain entry 6 at its top.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.cyreria.Phone;

public class MainMenuTest
{
  @Test
  public void theMainMenuListsItsEntriesMovesItsHighlightAndOpensTheChosenOne() throws Exception
  {
    Race.toMainMenu("Game1-MoreGames_Impl: static");
    assertEquals(Arrays.asList(7, 39, 27, 19, 22, 21, 41, 23), Race.ids());
    assertEquals("Play", Race.texts().get(0));
    int band = Phone.rowOf(0xA04000);
    Phone.press(Race.DOWN);
    assertEquals(1, Race.form().focus);
    Phone.waitFor(() -> Phone.rowOf(0xA04000) > band, 2000);
    Phone.press(Race.FIRE);
    Race.waitScreen(39);
    Engine.formListener.gameStarted = true;
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    assertEquals(Arrays.asList(6, 7, 39, 27, 19, 22, 21, 41, 23), Race.ids());
  }
}
