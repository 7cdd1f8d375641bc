import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingBoutTest
{
  /**
   * Steps forward with '6' until the CPU is in reach of a punch, while the fighting goes on.
   */
  static void closeIn(RaceScreen bout, RacingCar player, RacingCar cpu) throws Exception
  {
    for(long end = System.currentTimeMillis() + 8000; bout.stage == 2 && cpu.position - player.position > 70 << 16; )
    {
      assertTrue("out of reach", System.currentTimeMillis() < end);
      BoxingQuickFightTest.push(new int[] {'6'}, 250);
    }
  }

  /**
   * Throws the single punch that goes past the CPU's guard: '9' to the body under a high guard,
   * '3' to the head over a low one.
   */
  static void punch(RacingCar cpu) throws Exception
  {
    Phone.press(cpu.raceMode ? '9' : '3');
  }

  @Test
  public void punchesLandAndAKnockdownEndsInAKnockout() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 2);
    RacingCar player = BoxingQuickFightTest.player(bout), cpu = BoxingQuickFightTest.cpu(bout);
    // The CPU stands still (its reaction time made endless), so its guard stays as the punch reads it.
    BoxingQuickFightTest.set(cpu, "delayFrames", Integer.MAX_VALUE);
    int start = player.position;
    closeIn(bout, player, cpu);
    assertTrue(player.position > start);
    // A punch that lands takes health from the CPU and stamina from the player (its ceiling, as the
    // stamina itself comes back at once).
    int health = (Integer)BoxingQuickFightTest.get(cpu, "gauge");
    int stamina = (Integer)BoxingQuickFightTest.get(player, "rpmMax");
    for(long end = System.currentTimeMillis() + 12000; (Integer)BoxingQuickFightTest.get(cpu, "gauge") >= health; Thread.sleep(100))
    {
      assertTrue("no punch landed", System.currentTimeMillis() < end);
      if(cpu.position - player.position > 70 << 16) closeIn(bout, player, cpu);
      else if(player.state == 0) punch(cpu);
    }
    // The puncher pays for the landed punch as it resolves, a frame or more after the CPU's loss.
    Phone.waitFor(() -> (Integer)BoxingQuickFightTest.get(player, "rpmMax") < stamina, 2000);
    // The CPU is staggered, as after a hit with no health left, and has been down twice this
    // round: a hard punch knocks him down for good.
    for(long end = System.currentTimeMillis() + 10000; !cpu.isDown(); Thread.sleep(50))
    {
      assertTrue("no knockdown", System.currentTimeMillis() < end);
      if(!cpu.boosting && cpu.state == 0)
      {
        BoxingQuickFightTest.set(cpu, "gauge", 0);
        BoxingQuickFightTest.set(cpu, "boostTimer", 0L);
        BoxingQuickFightTest.set(cpu, "nudgeCount", (byte)2);
        cpu.boosting = true;
      }
      if(bout.stage == 2 && cpu.position - player.position > 70 << 16) closeIn(bout, player, cpu);
      else if(bout.stage == 2 && player.state == 0) punch(cpu);
    }
    // The ten count: the CPU stays down, and at its end (hurried on here) the player wins by KO.
    Phone.waitFor(() -> bout.stage == 4, 3000);
    Thread.sleep(600);
    assertTrue(cpu.isDown());
    BoxingQuickFightTest.set(bout, "startTime", 10500L);
    Phone.waitFor(() -> bout.stage == 10, 3000);
    assertSame(player, BoxingQuickFightTest.get(bout, "finishedRacer"));
    assertNotNull(BoxingQuickFightTest.get(bout, "focusedRacer"));
    // The result panel, the statistics, the rematch prompt and back to the boxer select.
    Phone.pressUntil(-5, () -> bout.stage == 11);
    // Its rows: the head and body single punches that landed.
    assertTrue(player.getStat(1, 0) + player.getStat(4, 0) >= 2);
    Phone.pressUntil(-5, () -> bout.stage == 23);
    Phone.pressUntil(-7, () -> canvas.currentScreen instanceof GameScreen);
    Phone.waitFor(() -> canvas.currentScreen.stage == 7, 5000);
  }
}
