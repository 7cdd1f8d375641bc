import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingCareerBoutTest
{
  static void set(Object screen, String name, Object value) throws ReflectiveOperationException
  {
    Field field = RaceScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(screen, value);
  }

  /**
   * From the hub, takes the chosen opponent, fights him and lets the clock of the bout's last round
   * run out: a decision, won when the boxer has already taken half the rounds before it.
   */
  static void bout(BoxingCanvas canvas, int roundsWon) throws Exception
  {
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 2, 10000);
    RaceScreen screen = (RaceScreen)canvas.currentScreen;
    Field rounds = RaceScreen.class.getDeclaredField("sceneKind");
    rounds.setAccessible(true);
    set(screen, "roundIndex", (byte)(rounds.getByte(null) - 1));
    set(screen, "hitCount", (byte)roundsWon);
    set(screen, "timeLeftMs", 0L);
    BoxingCareerTest.waitForStage(canvas, 10, 8000);
  }

  /**
   * Chooses the first opponent the hub offers.
   */
  static void chooseOpponent(BoxingCanvas canvas) throws Exception
  {
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 23, 2000);
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 13, 2000);
  }

  @Test
  public void aWonTitleBoutPromotesTheBoxer() throws Exception
  {
    BoxingCanvas canvas = BoxingCareerTest.newCareer();
    // Second of the first division (four-round bouts): the only opponent left is its champion.
    canvas.careerRank = 16;
    chooseOpponent(canvas);
    assertEquals(14, canvas.opponentIndex);
    bout(canvas, 2);
    assertEquals(1, canvas.careerWins);
    assertEquals(1000, canvas.careerMoney);
    assertEquals(1000, canvas.careerEarnings);
    assertEquals(15, canvas.careerRank);
    // The title, the belt and the trophy; the trophy takes the key after 3.5 s.
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 12, 2000);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 19, 2000);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 20, 2000);
    Phone.waitFor(() -> canvas.leftSoftKey == 2, 5000);
    BoxingCareerTest.soft(-6);
    // Promoted to the next division, the boxer trains: ten points, all on health here.
    BoxingCareerTest.waitForStage(canvas, 44, 5000);
    assertEquals(1, canvas.careerDivision);
    assertEquals(15, canvas.careerRank);
    assertFalse(canvas.careerStarted);
    Phone.holdUntil(-4, () -> (Integer)BoxingQuickFightTest.get(canvas.currentScreen, "pointsLeft") == 0, 5000);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 13, 2000);
    assertEquals(370, canvas.boxerStats[0]);
    assertTrue(canvas.careerStarted);
    assertEquals(1, canvas.careerWins);
  }
}
