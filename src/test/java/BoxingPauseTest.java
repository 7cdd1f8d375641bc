import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingPauseTest
{
  @Test
  public void rightSoftKeyPausesTheBoutContinueResumesAndQuickFightLeavesIt() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    RaceScreen bout = BoxingQuickFightTest.startBout(canvas, 0, 1);
    BoxingQuickFightTest.press(-7, () -> BoxingStartTest.menu() == 1);
    // The clock stands while the menu is open.
    long time = (Long)BoxingQuickFightTest.get(bout, "timeLeftMs");
    Thread.sleep(500);
    assertEquals(time, BoxingQuickFightTest.get(bout, "timeLeftMs"));
    // Continue, the first item.
    assertEquals(0, canvas.menuSelection);
    BoxingQuickFightTest.press(-5, () -> BoxingStartTest.menu() != 1);
    Phone.waitFor(() -> (Long)BoxingQuickFightTest.get(bout, "timeLeftMs") < time, 3000);
    assertEquals(2, bout.stage);
    // Quick fight leaves the bout for the boxer select.
    BoxingQuickFightTest.press(-7, () -> BoxingStartTest.menu() == 1);
    BoxingQuickFightTest.press(-2, () -> canvas.menuSelection == 1);
    BoxingQuickFightTest.press(-5, () -> BoxingStartTest.menu() == 8 && canvas.leftSoftKey == 16);
    BoxingQuickFightTest.press(-6, () -> canvas.currentScreen instanceof GameScreen);
    Phone.waitFor(() -> canvas.currentScreen.stage == 7, 5000);
  }
}
