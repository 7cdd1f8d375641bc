import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.cyreria.Phone;

public class RaceEndTest
{
  @Test
  public void theResultsGiveMedalStarsAndUnlocksSavedThenRetryAndTheNextLevel() throws Exception
  {
    // Tracks 2 and 3 have a bronze medal and five stars each.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for(int level = 0; level < 18; level++)
    {
      out.writeInt(0);
      out.writeByte(level == 1 || level == 2 ? 1 : 0);
      out.writeByte(level == 1 || level == 2 ? 5 : 0);
    }
    for(int level = 0; level < 18; level++) out.writeBoolean(level < 3);
    out.write(new byte[] {1, 0, 0});
    Race.start(new String[0], "L", new byte[] {0}, "BRNT_SAV", bytes.toByteArray());
    Race.waitScreen(16);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(17);
    Race.toLevel(0, 0);
    Race.go();
    // 15 s alone in the zone (silver from 14 s), 15000 points (four stars from 12500), then the
    // last moment of the minute.
    Race.inFrame(() -> {
      Race.call("addScore", 15000, -1, true);
      Race.set(BattleField.class, "phaseTimer", 1);
    });
    Race.waitEnd();
    assertEquals(2, BattleField.bestRank[0]);
    assertEquals(4, BattleField.stars[0]);
    assertTrue(BattleField.bestScores[0] >= 15000);
    assertTrue(GameMenu.levelUnlocked[0][3]);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Race.load("BRNT_SAV")));
    assertEquals(BattleField.bestScores[0], saved.readInt());
    assertEquals(2, saved.readByte());
    assertEquals(4, saved.readByte());
    saved.skipBytes(105);
    assertEquals(1, saved.readByte());
    // A key shows the whole panel; up picks Retry; the new rating comes first.
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> (boolean)Race.get(BattleField.class, "retired"), 3000);
    assertTrue("the mode's icon", Phone.rowOf(0x208040) > 0);
    Phone.press(Race.UP, Race.FIRE);
    Phone.waitFor(() -> Race.bf("overlayState") == 1, 3000);
    assertEquals("New rating: Learner", Race.panel());
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> Race.bf("collisionIndex") == -1 && Race.bf("overlayState") == 1, 3000);
    assertEquals("Stay alone in the zone.", Race.panel());
    assertEquals(0, Race.bf("elapsedTicks"));
    // No points this time: no medal, Retry offered first; down picks Continue, which leads to the
    // first track with no medal.
    Race.go();
    Race.inFrame(() -> Race.set(BattleField.class, "phaseTimer", 1));
    Race.waitEnd();
    Phone.press(Race.FIRE);
    Phone.waitFor(() -> (boolean)Race.get(BattleField.class, "retired"), 3000);
    assertTrue((boolean)Race.get(BattleField.class, "levelFailed"));
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(35);
    assertTrue(Race.shows("Track 4"));
    assertEquals(2, BattleField.bestRank[0]);
  }
}
