/*
 * Drives a level's battle field through Race's reflection helpers in one frame: a 5000 score sets
 * stage 1 with 100 at the queue head, and penalties drop the stage to 0 but no lower.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BannerTest
{
  @Test
  public void scoreStagesShowAtOnceAndDropWithPenaltiesAndAFullBannerQueueEmpties() throws Exception
  {
    Race.toMainMenu();
    Race.toLevel(0, 0);
    int[] queue = (int[])Race.get(BattleField.class, "soundQueue");
    Race.inFrame(() -> {
      Race.call("addScore", 5000, -1, false);
      assertEquals(1, Race.bf("stage"));
      assertEquals(100, queue[0]);
      Race.call("addScore", -1000, -1, false);
      assertEquals(0, Race.bf("stage"));
      Race.call("addScore", -1000, -1, false);
      assertEquals(0, Race.bf("stage"));
      assertEquals(1, Race.bf("queueSize"));
      // With one entry already queued, this fills the queue to its length, and one tick per slot
      // must leave -1 at its head.
      for(int i = 1; i < queue.length; i++) Race.call("queueSound", 93 + i, 4 + i);
      for(int i = 0; i < queue.length; i++) Race.call("tickQueue", 2500);
      assertEquals(-1, queue[0]);
    });
  }
}
