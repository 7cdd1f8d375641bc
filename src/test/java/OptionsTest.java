/*
 * Walks game 1's options (19). A reset confirmed on screen 20 rewrites the 129-byte BRNT_SAV
 * record, and toggling sound flips Engine.isSoundOn together with the one-byte record S. The
 * language list (15) saves choice 1 in record L and relabels the options in German.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.cyreria.Phone;

public class OptionsTest
{
  @Test
  public void optionsResetProgressToggleSoundAndChangeTheLanguage() throws Exception
  {
    Race.toMainMenu();
    Phone.press(Race.DOWN, Race.DOWN, Race.DOWN, Race.FIRE);
    Race.waitScreen(19);
    Phone.press(Race.FIRE);
    Race.waitScreen(20);
    Phone.press(Race.LEFT_SOFT);
    Race.waitScreen(19);
    byte[] saved = Race.load("BRNT_SAV");
    assertEquals(129, saved.length);
    assertArrayEquals(new byte[] {1, 1, 1, 0}, Arrays.copyOfRange(saved, 108, 112));

    Phone.press(Race.DOWN, Race.FIRE);
    Phone.waitFor(Engine::isSoundOn, 2000);
    assertEquals("Sound: on", Race.texts().get(1));
    assertArrayEquals(new byte[] {1}, Race.load("S"));
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> !Engine.isSoundOn(), 2000);
    assertArrayEquals(new byte[] {0}, Race.load("S"));

    // The list opens with focus 0, so one step down selects entry 1, which ends up as 1 in record
    // L.
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(15);
    assertEquals(0, Race.form().focus);
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(19);
    assertArrayEquals(new byte[] {1}, Race.load("L"));
    assertEquals(Arrays.asList("Fortschritt löschen", "Ton: aus", "Sprache"), Race.texts());
  }
}
