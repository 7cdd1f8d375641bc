/*
 * With the more-games entry set to static and a WAP address overridden, main-menu entry 6 opens
 * screen 12. That screen's text holds the address once its | separators are dropped, and the right
 * soft key returns to menu 1.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyreria.Phone;

public class BoxingMoreGamesPageTest
{
  @Test
  public void theStaticPageShowsTheWapAddressInPlaceOfTheShopsAndGoesBackToTheMenu() throws Exception
  {
    BoxingCanvas canvas = BoxingOptionsTest.mainMenu("Game2-Force-Locale: en", "Game2-MoreGames_Impl: static",
        "Game2-MoreGames_WAP_URI: http://localhost/more");
    BoxingOptionsTest.open(canvas, 6, 12);
    assertTrue(canvas.moreGames.replace("|", "").contains("http://localhost/more"));
    Phone.hold(-7, 100);
    Phone.waitFor(() -> BoxingStartTest.menu() == 1, 5000);
  }
}
