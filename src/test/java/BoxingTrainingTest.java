import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingTrainingTest
{
  /**
   * The guard (1 high, -1 low, 0 either) and the keys that do each training step: the punches (5
   * in high guard, the fourth punch of the combo, 3), the block, the parry (the guard's key again),
   * the clinch (0), the foul (#) and the taunt (*). The steps between them, null here, are the
   * same moves in the other guard or with the other single punches.
   */
  static final int[] GUARDS = {0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0};
  static final int[][] STEPS = {null, {'5'}, null, {'5', '5', '5', '5'}, null, {'3'}, null, null, null, {}, null,
    {'2'}, null, {'0'}, {'#'}, {'*'}};

  @Test
  public void helpStartsTheTrainingWhoseStepsWaitForTheirMoves() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    // Help → the tutorial, its prompt and the training prompt.
    for(int item = 1; item <= 4; ++item)
    {
      int selection = item;
      Phone.pressUntil(-2, () -> canvas.menuSelection == selection);
    }
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 4);
    for(int tab = 1; tab <= 4; ++tab)
    {
      int cursor = tab;
      Phone.pressUntil(-2, () -> (Integer)BoxingQuickFightTest.get(canvas, "tabCursor") == cursor);
    }
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 19 && canvas.leftSoftKey == 16);
    Phone.pressUntil(-6, () -> BoxingStartTest.menu() == 20);
    Phone.pressUntil(-5, () -> canvas.currentScreen instanceof RaceScreen);
    Phone.waitFor(() -> canvas.currentScreen.stage == 21 && BoxingQuickFightTest.ready(canvas), 10000);
    RaceScreen bout = (RaceScreen)canvas.currentScreen;
    RacingCar player = BoxingQuickFightTest.player(bout), partner = BoxingQuickFightTest.cpu(bout);
    // Step 1 waits for its own punch: a body punch does not do.
    partner.timer = 1;
    Phone.waitFor(() -> bout.levelIndex == 1, 3000);
    Phone.press('9');
    Thread.sleep(800);
    assertEquals(1, bout.levelIndex);
    for(int step = 1; step < STEPS.length; ++step)
    {
      int done = step + 1;
      if(STEPS[step] == null)
      {
        // Done, as the end of a step's praise tells the training.
        partner.nearFinish = true;
        Phone.waitFor(() -> bout.levelIndex == done, 2000);
        continue;
      }
      for(long end = System.currentTimeMillis() + 6000; bout.levelIndex < done; )
      {
        assertTrue("step " + step, System.currentTimeMillis() < end);
        if(GUARDS[step] != 0)
        {
          boolean high = GUARDS[step] > 0;
          Phone.pressUntil(high ? '2' : '8', () -> player.raceMode == high);
        }
        for(int key : STEPS[step])
        {
          Phone.press(key);
          Thread.sleep(130);
        }
        // The praise after a step lasts 4 s: shortened here.
        for(int i = 0; i < 50 && bout.levelIndex < done; ++i)
        {
          if(partner.timer > 1) partner.timer = 1;
          Thread.sleep(20);
        }
      }
    }
    // Free sparring: the partner fights on its own.
    int position = partner.position;
    Phone.waitFor(() -> partner.position != position, 3000);
    // The pause menu leaves the training.
    Phone.pressUntil(-7, () -> BoxingStartTest.menu() == 1);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 1);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 10 && canvas.leftSoftKey == 16);
    Phone.pressUntil(-6, () -> canvas.currentScreen instanceof GameScreen);
    Phone.waitFor(() -> canvas.currentScreen.stage == 7, 5000);
  }
}
