/*
 * Checks that confirming the opponent on the boxer select releases both portraits. After slot 2 is
 * taken on the left and slot 1 on the right, the users of each portrait's first image are counted,
 * and after the step to stage 9 each count must be one lower.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxerSelectTest
{
  /**
   * How many users hold the image of the first part of the boxer's portrait.
   */
  static int users(GameThread screen, SpriteSet bank, int boxer)
  {
    // frameIds maps a boxer to its sequence; the image behind part (0, 0) of that sequence is the
    // one whose users are read.
    int sequence = ((short[])BoxingQuickFightTest.get(screen, "frameIds"))[boxer];
    return ((int[])BoxingQuickFightTest.get(bank, "imageUsers"))[bank.getImageIndex(bank.getPartId(sequence, 0, 0))];
  }

  @Test
  public void confirmingTheOpponentReleasesBothPortraits() throws Exception
  {
    BoxingCanvas canvas = BoxingQuickFightTest.toMainMenu();
    BoxingQuickFightTest.toBoxerSelect(canvas);
    BoxingQuickFightTest.stepTo(canvas, "leftSlot", 2);
    Phone.pressUntil(-5, () -> canvas.currentScreen.stage == 8);
    Phone.waitFor(() -> BoxingQuickFightTest.ready(canvas), 3000);
    BoxingQuickFightTest.stepTo(canvas, "rightSlot", 1);
    // Counting waits until the right portrait is drawn, so both images are held.
    Phone.waitFor(() -> (Boolean)BoxingQuickFightTest.get(canvas.currentScreen, "rightDrawn"), 3000);
    GameThread screen = canvas.currentScreen;
    SpriteSet bank = (SpriteSet)BoxingQuickFightTest.get(screen, "spriteBank");
    int left = users(screen, bank, 2), right = users(screen, bank, 1);
    Phone.pressUntil(-5, () -> canvas.currentScreen.stage == 9);
    Phone.waitFor(() -> BoxingQuickFightTest.ready(canvas), 3000);
    assertEquals(left - 1, users(screen, bank, 2));
    assertEquals(right - 1, users(screen, bank, 1));
  }
}
