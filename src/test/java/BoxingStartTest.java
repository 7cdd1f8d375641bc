
import java.lang.reflect.Field;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingStartTest
{
  /**
   * Which of its own menus the boxing canvas shows (1 main menu, 3 options, 13 language list,
   * 20 training prompt), 0 for none.
   */
  static int menu()
  {
    try
    {
      Field screenId = BoxingCanvas.class.getDeclaredField("screenId");
      screenId.setAccessible(true);
      return screenId.getInt(Phone.current());
    }
    catch(ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /**
   * Chooses game 2 in the bundle menu and waits for the boxing canvas to show its first screen.
   */
  static BoxingCanvas startBoxing() throws Exception
  {
    Phone.press(-2, -5);
    Phone.waitFor(() -> Phone.current() instanceof BoxingCanvas, 15000);
    BoxingCanvas canvas = (BoxingCanvas)Phone.current();
    Phone.waitFor(() -> canvas.currentScreen.stopped && canvas.currentScreen.stage == 46, 5000);
    return canvas;
  }

  @Test
  public void showsSplashIntroAndMainMenu() throws Exception
  {
    Phone.start("en-GB", "Game2-Force-Locale: en");
    BoxingCanvas canvas = startBoxing();
    Phone.waitFor(() -> canvas.currentScreen.stopped && canvas.currentScreen.stage == 1, 5000);
    // On a first start the intro leads to the training prompt, whose right soft key is the menu.
    Phone.pressUntil(-5, () -> menu() == 20);
    Phone.pressUntil(-7, () -> menu() == 1);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 1);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 2);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 3);
    Phone.pressUntil(-1, () -> canvas.menuSelection == 2);
    Phone.pressUntil(-2, () -> canvas.menuSelection == 3);
    Phone.pressUntil(-5, () -> menu() == 3);
  }
}
