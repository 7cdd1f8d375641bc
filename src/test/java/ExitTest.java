/*
 * From game 1's main menu, the right soft key opens the exit prompt (23) and a second one backs
 * out to the main menu (17). The left soft key in the prompt confirms, after which
 * Engine.activeMidlet clears. No throwable may have been recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class ExitTest
{
  @Test
  public void exitAsksThenEndsTheGameAndHandsBackToTheLauncher() throws Exception
  {
    Race.toMainMenu();
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(23);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(23);
    Phone.press(Race.LEFT_SOFT);
    Phone.waitFor(() -> Engine.activeMidlet == null, 5000);
    // The launcher goes on with its next module, or ends the program when none is left.
    Thread.sleep(2000);
    // Fails only if the game's context remains and an Engine is still shown, so both a next module
    // and a program end pass.
    assertFalse(MIDletBridge.getMIDletContext(GameMidlet.instance) != null && Phone.current() instanceof Engine);
    assertEquals("[]", Phone.thrown.toString());
  }
}
