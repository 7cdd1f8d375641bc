import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingKnockdownTest
{
  @Test
  public void knockedDownPlayerHearsTheCountAndGetsUpByTheExercise() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 1);
    RacingCar player = BoxingQuickFightTest.player(bout);
    // The player is staggered, as after a hit with no health left, and taunts with '*' (no guard
    // then) when the CPU is near: a hard punch on a staggered boxer knocks him down.
    RacingCar cpu = BoxingQuickFightTest.cpu(bout);
    for(long end = System.currentTimeMillis() + 20000; !player.isDown(); Thread.sleep(20))
    {
      assertTrue("no knockdown", System.currentTimeMillis() < end);
      if(!player.boosting && player.state == 0)
      {
        BoxingQuickFightTest.set(player, "gauge", 0);
        BoxingQuickFightTest.set(player, "boostTimer", 0L);
        player.boosting = true;
      }
      if(player.state == 0 && cpu.position - player.position < 80 << 16) Phone.press('*');
    }
    // The ten count runs while the player lies down.
    Phone.waitFor(() -> bout.stage == 4, 3000);
    assertTrue(player.isDown());
    // The get-up exercise: steer the cursor onto the target with the arrow keys. The count is held
    // at its third second, so the exercise is no race against it.
    for(long end = System.currentTimeMillis() + 9000; bout.stage == 4; )
    {
      assertTrue("still down", System.currentTimeMillis() < end);
      if(bout.startTime > 3000) bout.startTime = 3000;
      int dx = (Integer)BoxingQuickFightTest.get(bout, "targetX") - (Integer)BoxingQuickFightTest.get(bout, "steerX");
      int dy = (Integer)BoxingQuickFightTest.get(bout, "targetY") - (Integer)BoxingQuickFightTest.get(bout, "steerY");
      // The cursor moves about a pixel in 22 ms; the target takes it within 5 pixels.
      int[] keys = Math.abs(dx) < 3 << 16 ? new int[] {dy < 0 ? -1 : -2}
        : Math.abs(dy) < 3 << 16 ? new int[] {dx < 0 ? -3 : -4} : new int[] {dx < 0 ? -3 : -4, dy < 0 ? -1 : -2};
      BoxingQuickFightTest.push(keys, Math.min(300, Math.max(Math.abs(dx), Math.abs(dy)) / 3000));
    }
    assertEquals(5, bout.stage);
    Phone.waitFor(() -> bout.stage == 2, 3000);
    Phone.waitFor(() -> !player.isDown() && !player.isCrashing(), 3000);
  }
}
