import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingLanguageTest
{
  @Test
  public void firstStartAsksForTheLanguage() throws Exception
  {
    Phone.start("en-GB");
    BoxingCanvas canvas = BoxingStartTest.startBoxing();
    Phone.waitFor(() -> BoxingStartTest.menu() == 13, 5000);
    BoxingStartTest.key(-2);
    BoxingStartTest.key(-5);
    assertEquals(1, BoxingCanvas.locale);
    assertEquals(0, BoxingStartTest.menu());
    assertEquals(1, canvas.currentScreen.stage);
  }
}
