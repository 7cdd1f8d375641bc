/*
 * Checks that fouling ends a quick fight in disqualification. With the CPU frozen, the player
 * closes in and presses '#' until the bout reaches stage 10, with the player as crashedRacer and
 * the CPU as finishedRacer.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingDisqualificationTest
{
  @Test
  public void thirdFoulDisqualifiesThePlayer() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 1);
    RacingCar player = BoxingQuickFightTest.player(bout), cpu = BoxingQuickFightTest.cpu(bout);
    // The CPU stands still (its reaction time made endless), and the player fouls it with '#'.
    BoxingQuickFightTest.set(cpu, "delayFrames", Integer.MAX_VALUE);
    for(long end = System.currentTimeMillis() + 15000; bout.stage != 10; Thread.sleep(20))
    {
      assertTrue("no disqualification", System.currentTimeMillis() < end);
      // 70 << 16 is a reach of 70 in 16.16 fixed point; out of reach the player steps in, and the
      // foul is pressed only while the player is idle (state 0).
      if(bout.stage == 2 && cpu.position - player.position > 70 << 16) BoxingBoutTest.closeIn(bout, player, cpu);
      else if(bout.stage == 2 && player.state == 0) Phone.press('#');
    }
    assertSame(player, BoxingQuickFightTest.get(bout, "crashedRacer"));
    assertSame(cpu, BoxingQuickFightTest.get(bout, "finishedRacer"));
    Phone.pressUntil(-5, () -> bout.stage == 11);
  }
}
