import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import com.cyreria.Phone;

/**
 * Game 1 in the test phone: starts it from the bundle menu and reads the menu GameMenu shows.
 */
final class Race
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  /**
   * Starts the program, writes the records (name, bytes, name, bytes, ...) and picks game 1.
   */
  static void start(String[] overrides, Object... records) throws Exception
  {
    Phone.start("en-GB", overrides);
    for(int i = 0; i < records.length; i += 2) save((String)records[i], (byte[])records[i + 1]);
    Phone.press(FIRE);
    Phone.waitFor(() -> Phone.current() instanceof Engine, 15000);
  }

  /**
   * A first start up to the main menu: English, no sound, the splash and the start-up notice.
   */
  static void toMainMenu(String... overrides) throws Exception
  {
    start(overrides);
    firstStart();
  }

  /**
   * From game 1's first screen on a first start to its main menu.
   */
  static void firstStart() throws Exception
  {
    waitScreen(14);
    Phone.press(FIRE);
    waitScreen(16);
    Phone.press(RIGHT_SOFT);
    waitScreen(45);
    Phone.press(FIRE);
    waitScreen(17);
  }

  static Object field(Object owner, String name) throws Exception
  {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /**
   * A static field of the class, private ones too; get(BattleField.class, "phaseTimer").
   */
  static Object get(Class<?> owner, String name)
  {
    try
    {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch(ReflectiveOperationException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * A BattleField number, e.g. bf("phaseTimer").
   */
  static int bf(String name)
  {
    return ((Number)get(BattleField.class, name)).intValue();
  }

  static void set(Class<?> owner, String name, Object value) throws Exception
  {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Runs a private static method of BattleField, e.g. call("addScore", 5000, -1, false).
   */
  static void call(String name, Object... args) throws Exception
  {
    for(Method method : BattleField.class.getDeclaredMethods())
      if(method.getName().equals(name))
      {
        method.setAccessible(true);
        method.invoke(null, args);
        return;
      }
    throw new NoSuchMethodException(name);
  }

  interface Step
  {
    void run() throws Exception;
  }

  /**
   * Runs the step between two of the engine's frames, as the game's own code runs.
   */
  static void inFrame(Step step) throws Exception
  {
    synchronized(get(Engine.class, "lock"))
    {
      step.run();
    }
  }

  /**
   * Waits until the race has ended and the frame that ended it is done.
   */
  static void waitEnd() throws Exception
  {
    Phone.waitFor(() -> bf("collisionIndex") >= 0, 3000);
    inFrame(() -> {});
  }

  /**
   * Starts with a BRNT_SAV that opens only the first levels, up to the track browser's groups.
   */
  static void toTrackBrowser(int unlocked) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[18 * 6]);
    for(int level = 0; level < 18; level++) out.writeBoolean(level < unlocked);
    out.write(new byte[] {1, 0, 0});
    start(new String[0], "L", new byte[] {0}, "BRNT_SAV", bytes.toByteArray());
    waitScreen(16);
    Phone.press(RIGHT_SOFT);
    waitScreen(17);
    Phone.press(DOWN, FIRE);
    waitScreen(34);
  }

  /**
   * From the main menu, through the track browser, into the race on the group's level; the car
   * page is left as it is.
   */
  static void toLevel(int group, int level) throws Exception
  {
    Phone.press(DOWN, FIRE);
    if(form().menuId == 39) Phone.press(LEFT_SOFT);
    waitScreen(34);
    for(int i = 0; i < group; i++) Phone.press(DOWN);
    Phone.press(FIRE);
    waitScreen(35);
    for(int i = 0; i < level; i++)
    {
      String name = texts().get(0);
      Phone.press(RIGHT);
      Phone.waitFor(() -> !shows(name), 3000);
    }
    Phone.press(FIRE);
    waitScreen(30);
    Phone.press(FIRE);
    waitRace();
  }

  /**
   * Waits until a race is loaded and shows its mode's panel.
   */
  static void waitRace() throws Exception
  {
    Phone.waitFor(() -> bf("overlayState") == 1 && (int)get(Engine.class, "task") < 0 && state() == 4, 15000);
  }

  /**
   * GameMenu's state: 4 while a race is shown.
   */
  static int state()
  {
    try
    {
      return (int)field(Engine.formListener, "state");
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * The text of the panel the race shows.
   */
  static String panel() throws Exception
  {
    List<String> texts = new ArrayList<>();
    for(Object item : (Vector<?>)field(BattleField.gameModel, "items")) texts.add(String.join(" ", (String[])field(((LayoutItem)item).label, "lines")));
    return String.join(" ", texts);
  }

  /**
   * From the mode's panel: closes it (and the track browser's tip), starts the race and waits out
   * the 3-2-1 countdown.
   */
  static void go() throws Exception
  {
    while(bf("overlayState") == 1) Phone.press(FIRE);
    Phone.press(FIRE);
    Phone.waitFor(() -> bf("pendingMoves") <= 0, 6000);
  }

  /**
   * The form GameMenu shows, or null while none is shown.
   */
  static FormLayout form() throws Exception
  {
    return Engine.formListener == null ? null : (FormLayout)field(Engine.formListener, "currentMenu");
  }

  static void waitScreen(int id) throws Exception
  {
    Phone.waitFor(() -> {
      try
      {
        return form() != null && form().menuId == id;
      }
      catch(Exception e)
      {
        throw new RuntimeException(e);
      }
    }, 15000);
    // The engine's loop builds the screen after setting its id: give it a few frames.
    Thread.sleep(300);
  }

  @SuppressWarnings("unchecked")
  static List<LayoutItem> items() throws Exception
  {
    return new ArrayList<>((Vector<LayoutItem>)field(form(), "items"));
  }

  static List<Integer> ids() throws Exception
  {
    List<Integer> ids = new ArrayList<>();
    for(LayoutItem item : items()) ids.add(item.focusId);
    return ids;
  }

  /**
   * The text of each row, its lines joined with spaces.
   */
  static List<String> texts() throws Exception
  {
    List<String> texts = new ArrayList<>();
    for(LayoutItem item : items()) texts.add(String.join(" ", (String[])field(item.label, "lines")));
    return texts;
  }

  /**
   * Whether the first row of the form shown reads text.
   */
  static boolean shows(String text)
  {
    try
    {
      return form() != null && texts().get(0).equals(text);
    }
    catch(Exception e)
    {
      return false;
    }
  }

  static List<Integer> icons() throws Exception
  {
    List<Integer> icons = new ArrayList<>();
    for(LayoutItem item : items()) icons.add((Integer)field(item.label, "iconId"));
    return icons;
  }

  static void save(String name, byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, true);
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
  }

  static byte[] load(String name) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }
}
