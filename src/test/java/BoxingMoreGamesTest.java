/*
 * Opens game 2's WAP more-games entry (main-menu entry 6, screen 12) and confirms with the left
 * soft key. It waits until the emulator runs another MIDlet and has reported a platform request
 * for the overridden address.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class BoxingMoreGamesTest
{
  @Test
  public void theWapAddressIsOpenedAfterItsConfirmationAndTheProgramEnds() throws Exception
  {
    // A CopyOnWriteArrayList lets the test poll with contains while the listener adds to it.
    List<String> messages = new CopyOnWriteArrayList<>();
    Message.addListener((level, title, text, throwable) -> messages.add(text));
    BoxingCanvas canvas = BoxingOptionsTest.mainMenu("Game2-Force-Locale: en", "Game2-MoreGames_Impl: WAP",
        "Game2-MoreGames_WAP_URI: http://localhost/more");
    BoxingOptionsTest.open(canvas, 6, 12);
    Phone.hold(-6, 100);
    Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance, 10000);
    Phone.waitFor(() -> messages.contains("MIDlet requests that the device handle the following URL: http://localhost/more"), 5000);
  }
}
