/*
 * With a Polish phone language and the static catalogue set to show at the end, the launcher picks
 * Español two places down and starts game 1, which is left through its exit prompt. The launcher
 * then switches to module h, which shows the product picture and Spanish labels. The right soft
 * key there ends the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;
import com.cyreria.core.g;

public class LauncherWayBackTest
{
  @Test
  public void withShowModeEndTheCatalogueShowsAfterAGameInTheLanguagePickedThenTheProgramEnds() throws Exception
  {
    // The phone's language is none of the five: Español is picked in the list.
    Phone.start("pl-PL", "MG_Impl: static", "MG_Show: End", "MG_PRODUCTS: game3");
    Phone.press(Race.DOWN, Race.DOWN, Race.FIRE);
    // Module h's property 7 is still null at this point, before any game has run.
    assertNull("no banner before a game", GameMidlet.instance.getModuleProperty("h", (byte)7));
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> Phone.current() instanceof Engine, 15000);
    Race.firstStart();
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(23);
    Phone.press(Race.LEFT_SOFT);
    // Confirming the exit prompt hands control back to the launcher, which must move to module h
    // rather than end.
    Phone.waitFor(() -> "h".equals(GameMidlet.instance.getCurrentModule().getModuleKey()), 10000);
    Phone.waitFor(() -> Phone.current() instanceof g, 3000);
    Phone.waitFor(() -> Phone.rowOf(0x783CA0) > 0, 3000); // the product's picture
    assertEquals("Comprar", ((Object[])Race.field(GameMidlet.instance.getCurrentModule(), "screenLabels"))[2]);
    assertEquals("[]", Phone.thrown.toString());
    Phone.press(-7);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);
  }
}
