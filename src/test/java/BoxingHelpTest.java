/*
 * Checks help and about in English with a set MIDlet-Version. Each of help's four tabs opens its
 * own page, menus 15 to 18, and no two screenshots match. The fifth tab leads through menus 19 and
 * 20 back to menu 1, and about draws the version flush right.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingHelpTest
{
  @Test
  public void helpShowsFourPagesAndTheTutorialAndAboutShowsTheVersion() throws Exception
  {
    BoxingCanvas canvas = BoxingOptionsTest.mainMenu("Game2-Force-Locale: en", "Game2-MIDlet-Version: 12.345.6789");
    BoxingOptionsTest.open(canvas, 4, 4);
    Set<String> pages = new HashSet<>();
    for(int tab = 0; tab < 4; ++tab)
    {
      final int page = 15 + tab;
      Phone.pressUntil(-2, () -> BoxingOptionsTest.field("tabCursor") == page - 15);
      Phone.pressUntil(-5, () -> BoxingStartTest.menu() == page);
      Thread.sleep(100);
      // Screens go into a set as strings, so any two equal pages would leave it with fewer than
      // four.
      pages.add(Arrays.toString(Phone.screen()));
      Phone.hold(-7, 100);
      Phone.waitFor(() -> BoxingStartTest.menu() == 4, 5000);
    }
    assertEquals(4, pages.size());
    Phone.pressUntil(-2, () -> BoxingOptionsTest.field("tabCursor") == 4);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 19);
    Phone.hold(-6, 100);
    Phone.waitFor(() -> BoxingStartTest.menu() == 20, 5000);
    Phone.hold(-7, 100);
    Phone.waitFor(() -> BoxingStartTest.menu() == 1, 5000);
    BoxingOptionsTest.open(canvas, 5, 5);
    Thread.sleep(100);
    // "v" and the MIDlet-Version, at the top right on black above the page's frame
    int[] screen = Phone.screen();
    int left = Phone.WIDTH;
    // Finds the leftmost non-black pixel in the top nine rows, where "v12.345.6789" should start
    // one pixel short of the right edge, within 2 pixels.
    for(int y = 0; y < 9; ++y) for(int x = 0; x < Phone.WIDTH; ++x) if(screen[y * Phone.WIDTH + x] != 0) left = Math.min(left, x);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    assertEquals(Phone.WIDTH - 1 - font.stringWidth("v12.345.6789"), left, 2);
  }
}
