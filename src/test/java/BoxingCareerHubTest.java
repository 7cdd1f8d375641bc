import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoxingCareerHubTest
{
  @Test
  public void theHubLeadsToEachPageAndRetiringStartsANewCareer() throws Exception
  {
    BoxingCanvas canvas = BoxingCareerTest.newCareer();
    // Fourth of the first division: Choose opponent offers the three boxers ranked above; right
    // shows the next.
    canvas.careerRank = 18;
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 23, 2000);
    BoxingCareerTest.key(-4);
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 13, 2000);
    assertEquals(15, canvas.opponentIndex);
    assertEquals(1000, canvas.purse);
    assertTrue(canvas.careerInProgress);
    // Record, Stats, Retire (no), Rankings, each back to the hub.
    for(int stage : new int[] {18, 19, 20, 45})
    {
      BoxingCareerTest.key(-2);
      BoxingCareerTest.key(-5);
      BoxingCareerTest.waitForStage(canvas, stage, 2000);
      BoxingCareerTest.soft(stage == 20 ? -7 : -6);
      BoxingCareerTest.waitForStage(canvas, 13, 2000);
    }
    // Fight! A lost bout lowers the rank; back at the hub, the next bout needs a new opponent.
    BoxingCareerTest.key(-2);
    BoxingCareerBoutTest.bout(canvas, 0);
    assertEquals(1, canvas.careerLosses);
    assertEquals(19, canvas.careerRank);
    assertFalse(canvas.careerInProgress);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 11, 2000);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 13, 5000);
    // Retire, yes: the points of a new career.
    BoxingCareerTest.key(-1);
    BoxingCareerTest.key(-1);
    BoxingCareerTest.key(-5);
    BoxingCareerTest.waitForStage(canvas, 20, 2000);
    BoxingCareerTest.soft(-6);
    BoxingCareerTest.waitForStage(canvas, 16, 2000);
  }
}
