/*
 * Calls the emulator's pauseApp on the game MIDlet and presses down; the main-menu cursor stays at
 * 0, so input is not acted on while paused. After startApp the main menu still shows and a down
 * press moves the cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class BoxingPauseTest
{
  @Test
  public void thePhonesPauseStopsTheGameAndItsResumeGoesOnWhereItWas() throws Exception
  {
    BoxingCanvas canvas = BoxingOptionsTest.mainMenu("Game2-Force-Locale: en");
    MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMidlet.instance);
    phone.pauseApp();
    Phone.press(-2);
    Thread.sleep(300);
    assertEquals(0, canvas.menuSelection);
    phone.startApp();
    assertEquals(1, BoxingStartTest.menu());
    Phone.pressUntil(-2, () -> canvas.menuSelection == 1);
  }
}
