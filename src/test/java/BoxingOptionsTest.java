import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.cyreria.Phone;

public class BoxingOptionsTest
{
  /**
   * Presses a key until the game has done what it should: a key pressed while a frame runs is
   * dropped, and the first frame of a screen can be a long one.
   */

  /**
   * Starts the program, chooses game 2 and opens the game's main menu.
   */
  static BoxingCanvas mainMenu(String... overrides) throws Exception
  {
    Phone.start("en-GB", overrides);
    BoxingCanvas canvas = BoxingStartTest.startBoxing();
    mainMenu(canvas);
    return canvas;
  }

  /**
   * Opens the main menu from the intro, by way of the training prompt of a first start.
   */
  static void mainMenu(BoxingCanvas canvas) throws Exception
  {
    Phone.waitFor(() -> canvas.currentScreen.stage == 1 && BoxingQuickFightTest.ready(canvas), 5000);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 20 && canvas.rightSoftKey == 64);
    Phone.pressUntil(-7, () -> BoxingStartTest.menu() == 1);
  }

  /**
   * Moves the main menu's cursor to an entry and opens it.
   */
  static void open(BoxingCanvas canvas, int entry, int screen) throws InterruptedException
  {
    while(canvas.menuSelection != entry)
    {
      int from = canvas.menuSelection;
      Phone.pressUntil(-2, () -> canvas.menuSelection != from);
    }
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == screen);
  }

  /**
   * A private int of the shown canvas, as BoxingStartTest.menu reads screenId.
   */
  static int field(String name)
  {
    try
    {
      Field field = BoxingCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(Phone.current());
    }
    catch(ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static byte[] record(String name) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  /**
   * The lengths of the phone's vibrations from now on.
   */
  static List<Integer> vibrations() throws Exception
  {
    List<Integer> lengths = new ArrayList<>();
    Device device = DeviceFactory.getDevice();
    Field field = DeviceFactory.class.getDeclaredField("device");
    field.setAccessible(true);
    field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
      if(method.getName().equals("vibrate")) lengths.add((Integer)args[0]);
      return method.invoke(device, args);
    }));
    return lengths;
  }

  @Test
  public void soundAndVibrationAreSwitchedSavedAndReadBack() throws Exception
  {
    BoxingCanvas canvas = mainMenu("Game2-Force-Locale: en");
    List<Integer> vibrations = vibrations();
    open(canvas, 3, 3);
    Phone.pressUntil(-5, () -> !BoxingCanvas.soundOn);
    Phone.pressUntil(-2, () -> field("optionIndex") == 1);
    Phone.pressUntil(-5, () -> !BoxingCanvas.vibrateOn);
    assertEquals(Arrays.asList(), vibrations);
    Phone.pressUntil(-5, () -> BoxingCanvas.vibrateOn); // a buzz, and no punch sound while sound is off
    assertEquals(Arrays.asList(300), vibrations);
    assertNull(BoxingCanvas.players[1]);
    assertArrayEquals(new byte[] {0, 1}, Arrays.copyOf(record("gamesett"), 2));
    BoxingCanvas.soundOn = true;
    canvas.loadSettings();
    assertFalse(BoxingCanvas.soundOn);
    Phone.pressUntil(-1, () -> field("optionIndex") == 0);
    Phone.pressUntil(-5, () -> BoxingCanvas.players[1] != null); // sound on: the punch sound
    assertEquals(1, record("gamesett")[0]);
  }
}
