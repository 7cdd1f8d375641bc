import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.cyreria.Phone;
import com.cyreria.core.GameMidlet;

public class BoxingQuickFightTest
{
  static Field field(Object object, String name) throws NoSuchFieldException
  {
    for(Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
    {
      try
      {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch(NoSuchFieldException e)
      {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * A field of the program's object, private ones too.
   */
  static Object get(Object object, String name)
  {
    try
    {
      return field(object, name).get(object);
    }
    catch(ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static void set(Object object, String name, Object value) throws ReflectiveOperationException
  {
    field(object, name).set(object, value);
  }

  /**
   * Whether the canvas hands the keys to its screen, with no menu or screen change in between.
   */
  static boolean ready(BoxingCanvas canvas)
  {
    return canvas.currentScreen.stopped && !canvas.transitioning && !(Boolean)get(canvas, "showOverlay");
  }


  /**
   * Holds keys down for a while. The game's loop drops a press that comes while it works on a
   * frame, so the presses are repeated while the keys are held.
   */
  static void push(int[] keys, long millis) throws InterruptedException
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(30))
    {
      for(int key : keys) display.keyPressed(key);
    }
    for(int key : keys) display.keyReleased(key);
    Phone.idle();
  }

  /**
   * Starts game 2 as on a first start and goes from the training prompt to the main menu.
   */
  static BoxingCanvas toMainMenu() throws Exception
  {
    return BoxingOptionsTest.mainMenu("Game2-Force-Locale: en");
  }

  /**
   * Main menu → Quick fight, leaving the training the first start set, to the boxer select.
   */
  static void toBoxerSelect(BoxingCanvas canvas) throws Exception
  {
    Phone.pressUntil(-2, () -> canvas.menuSelection == 1);
    Phone.pressUntil(-5, () -> BoxingStartTest.menu() == 10 && canvas.leftSoftKey == 16);
    Phone.pressUntil(-6, () -> canvas.currentScreen instanceof GameScreen && canvas.currentScreen.stage == 7);
    Phone.waitFor(() -> ready(canvas), 5000);
  }

  /**
   * In the boxer select, steps right to the player's boxer and then to the opponent's, takes the
   * first arena and waits for round 1's fighting.
   */
  static RaceScreen startBout(BoxingCanvas canvas, int player, int opponent) throws Exception
  {
    stepTo(canvas, "leftSlot", player);
    Phone.pressUntil(-5, () -> canvas.currentScreen.stage == 8);
    Phone.waitFor(() -> ready(canvas), 3000);
    stepTo(canvas, "rightSlot", opponent);
    Phone.pressUntil(-5, () -> canvas.currentScreen.stage == 9);
    Phone.waitFor(() -> ready(canvas), 3000);
    // The screen is read once: the canvas clears it while it builds the bout's.
    Phone.pressUntil(-5, () -> {
      GameThread screen = canvas.currentScreen;
      return screen == null || screen.stage != 9;
    });
    Phone.waitFor(() -> canvas.currentScreen instanceof RaceScreen && canvas.currentScreen.stage == 2 && ready(canvas), 15000);
    return (RaceScreen)canvas.currentScreen;
  }

  /**
   * Presses right until the boxer select's cursor is on the boxer.
   */
  static void stepTo(BoxingCanvas canvas, String cursor, int boxer) throws Exception
  {
    while((Integer)get(canvas.currentScreen, cursor) != boxer)
    {
      int next = ((Integer)get(canvas.currentScreen, cursor) + 1) % 10;
      Phone.pressUntil(-4, () -> (Integer)get(canvas.currentScreen, cursor) == next);
      Phone.waitFor(() -> ready(canvas), 2000);
    }
  }

  static RacingCar player(RaceScreen bout)
  {
    return (RacingCar)get(bout, "racerOne");
  }

  static RacingCar cpu(RaceScreen bout)
  {
    return (RacingCar)get(bout, "racerTwo");
  }

  @Test
  public void picksBoxersAndArenaAndStartsTheBout() throws Exception
  {
    BoxingCanvas canvas = toMainMenu();
    toBoxerSelect(canvas);
    // The same boxer for both corners: the opponent must look as the player does.
    RaceScreen bout = startBout(canvas, 3, 3);
    RacingCar player = player(bout), cpu = cpu(bout);
    assertEquals(3, player.trackSlot);
    assertEquals(PngImageLoader.boxerNames[3][1], player.label);
    assertEquals(3, cpu.trackSlot);
    assertEquals(PngImageLoader.boxerNames[3][1], cpu.label);
    assertTrue(player.playerControlled && !cpu.playerControlled);
    assertTrue(player.position < cpu.position);
    assertSame(bout.pickTrack(true), bout.pickTrack(false));
    assertEquals(get(bout, "racerASpeed"), get(bout, "racerBSpeed"));
    // The round's clock runs.
    long time = (Long)get(bout, "timeLeftMs");
    Phone.waitFor(() -> (Long)get(bout, "timeLeftMs") < time, 2000);
  }
}
