/*
 * Starts a quick-fight bout between boxers 0 and 1 and pauses it with the right soft key. Reading
 * the private timeLeftMs before and after a 500 ms sleep shows the clock halts while menu 1 is
 * open. Continue (item 0) lets it count down again with the bout back in stage 2. Item 1 leads
 * through screen 8 to the boxer select, stage 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingPauseMenuTest
{
  @Test
  public void rightSoftKeyPausesTheBoutContinueResumesAndQuickFightLeavesIt() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 1);
    Phone.pressUntil(-7, () -> BoxingStartTest.menu() == 1);
    // The clock stands while the menu is open.
    long time = (Long)BoxingQuickFightTest.get(bout, "timeLeftMs");
    Thread.sleep(500);
    assertEquals(time, BoxingQuickFightTest.get(bout, "timeLeftMs"));
    // Continue, the first item.
    assertEquals(0, canvas.menuSelection);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() != 1);
    // Waiting for a lower value, not comparing at once, leaves the resumed loop time to run a
    // frame.
    Phone.waitFor(() -> (Long)BoxingQuickFightTest.get(bout, "timeLeftMs") < time, 3000);
    assertEquals(2, bout.stage);
    // Quick fight leaves the bout for the boxer select.
    Phone.pressUntil(-7, () -> BoxingStartTest.menu() == 1);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 1);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 8 && canvas.leftSoftKey == 16);
    Phone.pressUntil(-6, () -> canvas.currentScreen instanceof GameScreen);
    Phone.waitFor(() -> canvas.currentScreen.stage == 7, 5000);
  }
}
