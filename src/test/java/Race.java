import java.lang.reflect.Field;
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
  static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
