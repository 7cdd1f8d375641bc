package com.cyreria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import com.cyreria.core.GameMidlet;

/**
 * The phone for the tests: MicroEmulator with no window, as org.microemu.app.Headless runs it,
 * starting com.cyreria.core.GameMidlet with the app properties of the MIDlet's manifest. Record
 * stores are kept in memory, so each test class starts with none.
 */
public final class Phone
{
  public static final int WIDTH = 176, HEIGHT = 220;

  /**
   * What the phone logged with an exception, and what ended a thread of the program.
   */
  public static final List<Throwable> thrown = new CopyOnWriteArrayList<>();

  /**
   * Starts the program. Each override is "Key: value" and replaces or adds an app property; the
   * system property microedition.locale is set to locale.
   */
  public static void start(String locale, String... overrides) throws Exception
  {
    Map<String, String> properties = new LinkedHashMap<>();
    try(BufferedReader in = new BufferedReader(new FileReader("src/main/resources/META-INF/MANIFEST.MF")))
    {
      for(String line; (line = in.readLine()) != null;) put(properties, line);
    }
    for(String override : overrides) put(properties, override);
    File jad = File.createTempFile("bundle", ".jad");
    jad.deleteOnExit();
    try(FileWriter out = new FileWriter(jad))
    {
      for(Map.Entry<String, String> entry : properties.entrySet()) out.write(entry.getKey() + ": " + entry.getValue() + "\n");
    }
    System.setProperty("microedition.locale", locale);
    Logger.addAppender(event -> { if(event.getThrowable() != null) thrown.add(event.getThrowable()); });
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "com.cyreria.core.GameMidlet"});
    waitFor(() -> GameMidlet.instance != null && MIDletBridge.getMIDletAccess(GameMidlet.instance) != null && current() != null, 10000);
  }

  private static void put(Map<String, String> properties, String line)
  {
    int colon = line.indexOf(':');
    if(colon > 0) properties.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
  }

  public static Displayable current()
  {
    return Display.getDisplay(GameMidlet.instance).getCurrent();
  }

  /**
   * Presses and releases each key, as the phone's keypad does, and waits until the program has
   * handled them.
   */
  public static void press(int... keys) throws InterruptedException
  {
    for(int key : keys)
    {
      DisplayAccess display = display(); // the key may end the program
      display.keyPressed(key);
      display.keyReleased(key);
      idle();
    }
  }

  /**
   * Presses a key and releases it after the given time, for programs that poll held keys.
   */
  public static void hold(int key, long millis) throws InterruptedException
  {
    display().keyPressed(key);
    Thread.sleep(millis);
    display().keyReleased(key);
    idle();
  }

  /**
   * Holds a key down until done holds, for programs that poll held keys: as long as the program
   * needs, however slowly the machine runs its frames.
   */
  public static void holdUntil(int key, BooleanSupplier done, long millis) throws InterruptedException
  {
    display().keyPressed(key);
    try
    {
      waitFor(done, millis);
    }
    finally
    {
      display().keyReleased(key);
      idle();
    }
  }

  /**
   * Presses a key again until done holds, as a game loop may drop a key that comes while it works
   * on a frame; the soft keys are held for a few frames, since the boxing game polls them.
   */
  public static void pressUntil(int key, BooleanSupplier done) throws InterruptedException
  {
    for(int i = 0; i < 8 && !done.getAsBoolean(); ++i)
    {
      if(key == -6 || key == -7) hold(key, 100);
      else press(key);
      for(int j = 0; j < 30 && !done.getAsBoolean(); ++j) Thread.sleep(20);
    }
    if(!done.getAsBoolean()) throw new AssertionError("key " + key + " had no effect");
  }

  /**
   * Waits until the events queued before this call have run.
   */
  public static void idle() throws InterruptedException
  {
    Display display;
    try
    {
      display = Display.getDisplay(GameMidlet.instance);
    }
    catch(NullPointerException e)
    {
      return; // the program has ended, maybe while the key was handled
    }
    CountDownLatch done = new CountDownLatch(1);
    display.callSerially(done::countDown);
    done.await(5, TimeUnit.SECONDS);
  }

  /**
   * What the screen shows now, as RGB pixels.
   */
  public static int[] screen()
  {
    Image image = Image.createImage(WIDTH, HEIGHT);
    display().paint(image.getGraphics());
    int[] pixels = new int[WIDTH * HEIGHT];
    image.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    for(int i = 0; i < pixels.length; ++i) pixels[i] &= 0xFFFFFF;
    return pixels;
  }

  /**
   * The first row of the screen that holds the colour, or -1.
   */
  public static int rowOf(int rgb)
  {
    int[] pixels = screen();
    for(int i = 0; i < pixels.length; ++i) if(pixels[i] == rgb) return i / WIDTH;
    return -1;
  }

  public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + millis;
    while(!condition.getAsBoolean())
    {
      if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      Thread.sleep(20);
    }
  }
}
