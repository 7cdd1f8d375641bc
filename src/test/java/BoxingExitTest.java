/*
 * Confirms the exit in English with soft key -6, then checks that the MIDlet ends, having
 * rewritten the career record, and that nothing was thrown.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class BoxingExitTest
{
  @Test
  public void theExitConfirmationSavesTheCareerAndTheLauncherEndsTheProgram() throws Exception
  {
    BoxingCanvas canvas = BoxingOptionsTest.mainMenu("Game2-Force-Locale: en");
    BoxingOptionsTest.open(canvas, 7, 6);
    // Deleting the store first means the record read afterwards can only come from this exit.
    RecordStore.deleteRecordStore("gamedata");
    Phone.hold(-6, 100);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 10000);
    // The record is 165 bytes plus two for each char of the name.
    assertEquals(165 + 2 * canvas.careerNameLength, BoxingOptionsTest.record("gamedata").length);
    assertEquals("[]", Phone.thrown.toString());
  }
}
