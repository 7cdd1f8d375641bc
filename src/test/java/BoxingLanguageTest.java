/*
 * Drives a first start of game 2 with no forced locale, so the language list (menu 13) comes up.
 * It picks locale 3 and checks it in the shared BoxingCanvas.locale, in the text table in use and
 * in byte 10 of the gamesett record. It then reopens the list from the options to pick 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingLanguageTest
{
  @Test
  public void firstStartAsksForTheLanguageWhichIsSavedAndCanBeChangedInTheOptions() throws Exception
  {
    Phone.start("en-GB");
    BoxingCanvas canvas = BoxingStartTest.startBoxing();
    Phone.waitFor(() -> BoxingStartTest.menu() == 13, 5000);
    // Each down press waits for menuCursor to reach the next value, since a press during a frame
    // can be dropped; stopping at 3 selects locale 3.
    for(int cursor = 1; cursor <= 3; ++cursor)
    {
      final int next = cursor;
      Phone.pressUntil(-2, () -> BoxingOptionsTest.field("menuCursor") == next);
    }
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 0);
    assertEquals(3, BoxingCanvas.locale);
    assertEquals(1, canvas.currentScreen.stage);
    assertTrue(canvas.getText(153).contains("www.shop-fr.example")); // only the French table has it
    // The settings record ends with the language, an int.
    assertEquals(3, BoxingOptionsTest.record("gamesett")[10]);
    // Clearing locale to -1 before loadSettings shows the 3 comes back from the record rather than
    // from memory.
    BoxingCanvas.locale = -1;
    canvas.loadSettings();
    assertEquals(3, BoxingCanvas.locale);
    // The options offer the language list again, which goes back to the options.
    BoxingOptionsTest.mainMenu(canvas);
    BoxingOptionsTest.open(canvas, 3, 3);
    Phone.pressUntil(-1, () -> BoxingOptionsTest.field("optionIndex") == 2);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 13);
    Phone.pressUntil(-1, () -> BoxingOptionsTest.field("menuCursor") == 2);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 3);
    assertEquals(2, BoxingCanvas.locale);
    assertEquals(2, BoxingOptionsTest.record("gamesett")[10]);
  }
}
