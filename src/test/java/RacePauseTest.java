/*
 * Pauses the program through MicroEmulator at the main menu and checks that the engine's loop
 * thread ends within 3 s. It then resumes the program and checks that menu 17 is still shown and
 * still moves its focus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class RacePauseTest
{
  @Test
  public void thePhonesPauseStopsTheLoopAndItsResumeGoesOnWhereItWas() throws Exception
  {
    Race.toMainMenu();
    MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMidlet.instance);
    phone.pauseApp();
    Thread loop = (Thread)Race.get(Engine.class, "loop");
    loop.join(3000);
    assertFalse(loop.isAlive());
    phone.startApp();
    assertEquals(17, Race.form().menuId);
    Phone.pressUntil(Race.DOWN, () -> focus() == 1);
  }

  /**
   * The focus row of the form shown; a reflection failure becomes a test failure.
   */
  static int focus()
  {
    try
    {
      return Race.form().focus;
    }
    catch(Exception e)
    {
      throw new AssertionError(e);
    }
  }
}
