/*
 * Configures the WAP more-games entry and moves the focus to item 40, which opens screen 40.
 * Confirming with the left soft key must pass the address to platformRequest, after which the
 * engine's active MIDlet clears.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.cyreria.Phone;

public class MoreGamesTest
{
  /**
   * Written from the proxy's lambda, which cannot assign a local, hence a static field.
   */
  static String opened;

  @Test
  public void theWapEntryAsksThenOpensTheAddressAndEndsTheGame() throws Exception
  {
    Race.toMainMenu("Game1-MoreGames_Impl: wap", "Game1-MoreGames_WAP_URI: http://example.com/games");
    MicroEmulator phone = MIDletBridge.getMicroEmulator();
    // The proxy records platformRequest's address and returns false without calling the emulator;
    // every other call goes through to the saved one.
    MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
        (proxy, method, args) -> {
          if(method.getName().equals("platformRequest")) opened = (String)args[0];
          return method.getName().equals("platformRequest") ? false : method.invoke(phone, args);
        }));
    while(Race.form().getFocusItem().focusId != 40) Phone.press(Race.DOWN);
    Phone.press(Race.FIRE);
    Race.waitScreen(40);
    Phone.press(Race.LEFT_SOFT);
    assertEquals("http://example.com/games", opened);
    Phone.waitFor(() -> Engine.activeMidlet == null, 5000);
  }
}
