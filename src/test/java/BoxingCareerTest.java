import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingCareerTest
{
  /**
   * Waits until the game's loop has begun two more frames: a key the phone passes on while a
   * frame runs (a screen change with its garbage collection) is lost with that frame's events.
   */
  static void settle() throws InterruptedException
  {
    for(int i = 0; i < 2; ++i)
    {
      long frame = BoxingCanvas.lastFrameTime;
      Phone.waitFor(() -> BoxingCanvas.lastFrameTime != frame, 2000);
    }
  }

  /**
   * Waits for the stage of the boxing game's current screen, loaded and handed the keys by the
   * canvas. The screen is read once: the canvas clears it while it builds the next one.
   */
  static void waitForStage(BoxingCanvas canvas, int stage, long millis) throws InterruptedException
  {
    Phone.waitFor(() -> {
      GameThread screen = canvas.currentScreen;
      return screen != null && screen.stopped && screen.stage == stage && !canvas.transitioning;
    }, millis);
    settle();
  }

  static void key(int key) throws InterruptedException
  {
    Phone.press(key);
    settle();
  }

  /**
   * Presses a soft key (-6 left, -7 right), which the game polls while it is held.
   */
  static void soft(int key) throws InterruptedException
  {
    Phone.hold(key, 100);
    settle();
  }

  /**
   * Starts the program on a first start, goes from the intro through the main menu to Career and
   * confirms the change of mode: the new career's points screen.
   */
  static BoxingCanvas toNewCareer() throws Exception
  {
    Phone.start("en-GB", "Game2-Force-Locale: en");
    BoxingCanvas canvas = BoxingStartTest.startBoxing();
    waitForStage(canvas, 1, 5000);
    key(-5);
    soft(-7);
    key(-2);
    key(-2);
    key(-5);
    assertEquals(10, BoxingStartTest.menu());
    soft(-6);
    waitForStage(canvas, 16, 5000);
    return canvas;
  }

  /**
   * A new career with its points spread by the auto-assign soft key, confirmed: the career hub.
   */
  static BoxingCanvas newCareer() throws Exception
  {
    BoxingCanvas canvas = toNewCareer();
    soft(-6);
    soft(-6);
    waitForStage(canvas, 17, 2000);
    soft(-6);
    waitForStage(canvas, 13, 2000);
    return canvas;
  }

  @Test
  public void startsANewCareer() throws Exception
  {
    BoxingCanvas canvas = toNewCareer();
    assertEquals(1, canvas.playMode);
    // The auto-assign soft key spreads the 135 points, 27 to each stat.
    soft(-6);
    // Left takes three points from health, down selects stamina, right adds them; a stat takes
    // at most 30, so the fourth right does nothing.
    for(int key : new int[] {-3, -3, -3, -2, -4, -4, -4, -4})
    {
      Phone.press(key);
      Thread.sleep(150);
    }
    soft(-6);
    waitForStage(canvas, 17, 2000);
    // No on the confirmation goes back to the points; yes starts the career.
    soft(-7);
    waitForStage(canvas, 16, 2000);
    soft(-6);
    waitForStage(canvas, 17, 2000);
    soft(-6);
    waitForStage(canvas, 13, 2000);
    assertEquals(canvas.getText(38), canvas.boxerName);
    // Health (slot 0) and stamina (slot 1) are kept in tenths.
    assertArrayEquals(new int[] {240, 300, 27, 27, 27}, canvas.boxerStats);
    assertEquals(PngImageLoader.getBoxerCount() + 1, canvas.careerRank);
    assertEquals(0, canvas.careerDivision);
    assertTrue(canvas.isFreshCareer);
  }
}
