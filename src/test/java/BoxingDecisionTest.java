import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingDecisionTest
{
  @Test
  public void lastRoundEndsInADecisionOutsideTheCareerRecordAndARematch() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 1);
    RacingCar player = BoxingQuickFightTest.player(bout);
    // A quick fight has 6 rounds: put the bout in the last one's final second, the player having
    // won 2 rounds so far. An even round goes to the player, which makes 3 of 6: a win on points.
    assertEquals((byte)6, BoxingQuickFightTest.get(bout, "sceneKind"));
    BoxingQuickFightTest.set(bout, "hitCount", (byte)2);
    BoxingQuickFightTest.set(bout, "roundIndex", (byte)5);
    BoxingQuickFightTest.set(bout, "timeLeftMs", 1000L);
    Phone.waitFor(() -> bout.stage == 6, 3000);
    Phone.waitFor(() -> bout.stage == 10, 5000);
    assertSame(player, BoxingQuickFightTest.get(bout, "finishedRacer"));
    assertNull(BoxingQuickFightTest.get(bout, "focusedRacer"));
    // A quick fight's win is no career decision win.
    assertEquals(0, canvas.decisionWins);
    Phone.pressUntil(-5, () -> bout.stage == 11);
    Phone.pressUntil(-5, () -> bout.stage == 23);
    // Rematch: the same boxers from round 1.
    Phone.pressUntil(-6, () -> bout.stage == 1);
    Phone.waitFor(() -> bout.stage == 2, 8000);
    assertEquals((byte)0, BoxingQuickFightTest.get(bout, "roundIndex"));
    assertEquals((byte)0, BoxingQuickFightTest.get(bout, "hitCount"));
    assertEquals(0, canvas.decisionWins);
  }
}
