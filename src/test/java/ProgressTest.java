/*
 * Starts with a saved BRNT_SAV record and checks that the menus and BattleField read it. It then
 * leaves the program and checks that the record written at exit matches the input in every byte
 * but one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.cyreria.Phone;

public class ProgressTest
{
  @Test
  public void progressIsReadFromBrntSavAtStartAndSavedAgainAtExit() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Each level takes an int score, a rank byte and a stars byte, 6 bytes, so 108 in all; only
    // level 9 holds values: 7000, 2 and 4.
    for(int level = 0; level < 18; level++)
    {
      out.writeInt(level == 9 ? 7000 : 0);
      out.writeByte(level == 9 ? 2 : 0);
      out.writeByte(level == 9 ? 4 : 0);
    }
    for(int level = 0; level < 18; level++) out.writeBoolean(level < 10);
    out.write(new byte[] {1, 0, 1});
    byte[] saved = bytes.toByteArray();
    Race.start(new String[0], "L", new byte[] {0}, "BRNT_SAV", saved);
    Race.waitScreen(16);
    Phone.press(Race.RIGHT_SOFT);
    Race.waitScreen(45);
    assertEquals(7000, BattleField.bestScores[9]);
    assertTrue(GameMenu.levelUnlocked[1][1]);
    Phone.press(Race.FIRE);
    Race.waitScreen(17);
    Phone.press(Race.DOWN, Race.FIRE);
    Race.waitScreen(34);
    // With groups of 8, 5 and 5 levels, the 10 open levels fill group A and take two of group B.
    assertEquals(Arrays.asList("Group A 8/8", "Group B 2/5", "Group C 0/5"), Race.texts());
    Phone.press(Race.RIGHT_SOFT, Race.RIGHT_SOFT);
    Race.waitScreen(23);
    Phone.press(Race.LEFT_SOFT);
    Phone.waitFor(() -> Engine.activeMidlet == null, 5000);
    // Index 128 is the last of the 129 bytes: 108 for levels, 18 flags, then 3.
    saved[128] = 0;
    assertArrayEquals(saved, Race.load("BRNT_SAV"));
  }
}
