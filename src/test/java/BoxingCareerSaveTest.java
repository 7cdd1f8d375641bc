import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class BoxingCareerSaveTest
{
  @Test
  public void theCareerIsSavedAndOpensAgainAfterARestart() throws Exception
  {
    BoxingCanvas canvas = BoxingCareerTest.newCareer();
    canvas.careerRank = 18;
    BoxingCareerBoutTest.chooseOpponent(canvas);
    // A name longer than eight chars, as another text table may give.
    canvas.boxerName = "Heavyweight Rookie";
    // Menu, Exit, yes: the game saves the career and ends; the launcher, with nothing more to show,
    // ends the program.
    BoxingCareerTest.soft(-7);
    BoxingCareerTest.key(-1);
    BoxingCareerTest.key(-5);
    assertEquals(6, BoxingStartTest.menu());
    Phone.hold(-6, 100);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 5000);

    RecordStore store = RecordStore.openRecordStore("gamedata", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    assertEquals(165 + 2 * 18, record.length);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    in.skipBytes(4 * 12);
    int[] figures = new int[18];
    for(int i = 0; i < figures.length; ++i) figures[i] = in.readInt();
    // wins, losses, money, health, division, rank, opponent and name length
    assertEquals(0, figures[0]);
    assertEquals(0, figures[1]);
    assertEquals(0, figures[5]);
    assertEquals(270, figures[9]);
    assertEquals(0, figures[12]);
    assertEquals(18, figures[13]);
    assertEquals(16, figures[15]);
    assertEquals(18, figures[17]);
    in.skipBytes(8);
    // careerStarted, careerInProgress (an opponent is set), isFreshCareer (a career exists)
    assertTrue(in.readBoolean() && in.readBoolean() && in.readBoolean());
    in.skipBytes(1 + 12);
    char[] name = new char[18];
    for(int i = 0; i < name.length; ++i) name[i] = in.readChar();
    assertEquals("Heavyweight Rookie", new String(name));

    // The program again, in the same emulator with the same record stores, then game 2: a new
    // canvas loads the career, and its intro leads to the hub. A phone starts a MIDlet in a fresh VM: the loop's static frame time starts at 0 again, or
    // the new loop would take the time since the old one ended for a suspension.
    BoxingCanvas.lastFrameTime = 0;
    GameMidlet first = GameMidlet.instance;
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    Phone.waitFor(() -> GameMidlet.instance != first && MIDletBridge.getMIDletContext(GameMidlet.instance) != null
        && Phone.current() != null, 10000);
    BoxingCanvas again = BoxingStartTest.startBoxing();
    assertNotSame(canvas, again);
    BoxingCareerTest.waitForStage(again, 1, 5000);
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(again, 13, 5000);
    assertEquals("Heavyweight Rookie", again.boxerName);
    assertEquals(18, again.careerRank);
    assertEquals(16, again.opponentIndex);
    assertTrue(again.careerInProgress);
  }
}
