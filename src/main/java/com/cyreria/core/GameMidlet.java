package com.cyreria.core;

import com.cyreria.modules.BaseScreen;
import com.cyreria.modules.LanguageTable;
import com.cyreria.utils.Cache;
import com.cyreria.utils.Resettable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. It keeps the table of loaded modules, the preferred screen and the
 * lifecycle started by restartGame.
 */
public class GameMidlet extends MIDlet  implements KeyHandler, LanguageTable, Resettable {


  public GameMidlet()
  {
    // instance and cache are set before any screen is created, because screen constructors read
    // GameMidlet.instance.cache.
    instance = this;
    cache = new Cache();
    fallbackScreen = createScreen("com.cyreria.core.h");
    gameScreen = createScreen("com.cyreria.core.g");

    // The game screen is preferred. The fallback screen is used only when the game screen class
    // could not be created.
    if(gameScreen != null)
    {
      this.screen = gameScreen;
    }
    else
    {
      this.screen = fallbackScreen;
    }
    modules = new BaseScreen[MAX_MODULES];    // init module map
    audio = new FormLayout();
    activateModule(nextModule(), null, false);
  }


  /**
   * Returns null when the class is missing, cannot be instantiated or is not a Screen.
   */
  private Screen createScreen(String className)
  {
    Screen newScreen = null;
    try
    {
      newScreen = (Screen)Class.forName(className).newInstance();
    }
    catch(Exception e)
    {

    }
    return newScreen;
  }


  public final void startApp()
  {
    // Lifecycle and audio are resumed only after restartGame has set started.
    if(started)
    {
      if(lifecycle != null) lifecycle.start();
      if(audio.isEnabled() && audio.isPaused()) audio.setPaused(false);
    }
  }


  public final void pauseApp()
  {
    if(started)
    {
      if(lifecycle != null) lifecycle.pause();
      if(audio.isEnabled() && !audio.isPaused()) audio.setPaused(true);
    }    
  }


  public final void destroyApp(boolean unconditional)
  {
    this.gameScreen = null;
    this.fallbackScreen = null;
    this.cache = null;
  }


  private int indexOfModule(String moduleKey)
  {
    // Only slots below moduleNum are searched. Returns -1 when the key is not loaded.
    for(int i = 0; i < moduleNum; ++i)
    {
      if(modules[i].getModuleKey().equals(moduleKey)) return i;
    }
    return -1;
  }


  /**
   * Loads the next module in the list
   * @return
   *     the module or null if none could be loaded
   */
  private BaseScreen nextModule()
  {
    // Every key tried advances the cursor, including keys that fail to load, so a failed key is
    // skipped. Example: with 8 keys and the cursor at 7, a failed load leaves the cursor at 8 and
    // returns null.
    if(nextModule >= moduleKeys.length) return null;
    BaseScreen module = null;
    while((module = loadModule(moduleKeys[nextModule++])) == null && nextModule < moduleKeys.length)
    {
                                        // if current module can't be loaded, go to the next one
    }
    return module;
  }


  /**
   * Moves the cursor just past the first "f" at or after it. The cursor is unchanged when there is
   * none.
   */
  private void advanceToLoader()
  {
    for(int i = nextModule; i < moduleKeys.length; ++i)
    {
      if(moduleKeys[i].equals("f"))
      {
        nextModule = i + 1;
        return;
      }
    }
  }


  /**
   * True once an "f" key lies before the cursor.
   */
  public final boolean hasPassedLoader()
  {
    for(int i = 0; i < nextModule && i < moduleKeys.length; ++i)
    {
      if(moduleKeys[i].equals("f")) return true;
    }
    return false;
  }


  public final BaseScreen loadModule(String moduleKey)
  {
    BaseScreen module;
    try
    {
      int index;
      // A key already in the table returns the same instance, so repeated keys in moduleKeys share
      // one module.
      if((index = indexOfModule(moduleKey)) >= 0)
      {
        return modules[index];
      }
      // restartGame drops the cache and the screens, and module constructors read both.
      if(cache == null) cache = new Cache();
      if(screen == null) screen = gameScreen = createScreen("com.cyreria.core.g");
      module = (BaseScreen)Class.forName(MODULE_PATH + moduleKey).newInstance();
      // When the table holds MAX_MODULES entries, the new instance is not stored and null is
      // returned.
      if(moduleNum == MAX_MODULES)
      {
        return null;
      }
      modules[moduleNum] = module;
      moduleNum++;
    }
    catch(Exception e)
    {
      return null;
    }
    return module;
  }


  public final Display getDisplay()
  {
    return Display.getDisplay(this);
  }


  public final Display getDisplayFor(Lifecycle lifecycle)
  {
    return getDisplay();
  }


  public final void showDisplayable(Displayable displayable)
  {
    if(displayable != null)
    {
      // Display.setCurrent may take effect later, so it is repeated until the display reports the
      // displayable as current.
      while(getDisplay().getCurrent() != displayable)
      {
        getDisplay().setCurrent(displayable);
      };
    }
  }


  /**
   * The preferred screen
   */
  public Screen screen;


  /**
   * Switches screens
   */
  public final synchronized void switchScreen()
  {
    boolean changed = false;
    // show runs only when one of these branches picked a screen, before the module's hook, which
    // may end the program. refresh runs in every case.
    if(currentModule.needsGameScreen() && gameScreen != null)
    {
      this.screen= gameScreen;
      changed = true;
    }
    else if(currentModule.needsFallbackScreen() && fallbackScreen != null)
    {
      screen= fallbackScreen;
      changed = true;
    }
    if(changed) screen.show(getDisplay());
    {
      currentModule.onTick((byte)0);
    }
    screen.refresh();
  }


  /**
   * Starts a given module by its key.
   * @param moduleKey
   *     the key or null for the next in the list
   * @param params
   *     the module params
   * @param removeLast
   *     if the current module should be removed from the list when switching to a new one
   * @return
   *     true if a module was created and started or false if none could be loaded
   */
  public final synchronized boolean startModule(String moduleKey, Object[] params, boolean removeLast)
  {
    BaseScreen module;
    // A null key takes the next module from moduleKeys. When the list is exhausted the MIDlet is
    // destroyed and false is returned.
    if(moduleKey == null)
    {
      module = nextModule();
      if(module == null)
      {
        notifyDestroyed();
      }
    }
    else
    {
      module = loadModule(moduleKey);
    }
    if(module != null)
    {
      activateModule(module, params, removeLast);
      return true; // start module
    }
    return false;
  }


  private void removeModule(BaseScreen module)
  {
    int i = indexOfModule(module.getModuleKey());
    // Later entries are shifted down so loaded modules stay packed below moduleNum, as
    // indexOfModule expects.
    for(int k = i; k < moduleNum - 1; ++k)
    {
      modules[k] = modules[k + 1];
    }
    modules[moduleNum - 1] = null;
    moduleNum--;
    module.release();
  }


  private void activateModule(BaseScreen module, Object[] params, boolean removeLast)
  {
    if(currentModule != null && removeLast)
    {
      // remove the current module from the map
      int i = indexOfModule(currentModule.getModuleKey());
      for(int k = i; k < moduleNum - 1; ++k)
      {
        modules[k] = modules[k + 1];
      }
      modules[moduleNum - 1] = null;
      moduleNum--;
      currentModule.release();
    }
    // restartGame clears the cache and the screens, so they are recreated here. Screens are
    // created only when the new module asks for them.
    if(this.cache == null) this.cache = new Cache();
    if(this.gameScreen == null && module.needsGameScreen()) this.gameScreen = createScreen("com.cyreria.core.g");
    if(this.fallbackScreen == null && module.needsFallbackScreen()) this.fallbackScreen = createScreen("com.cyreria.core.h");
    if(modules == null) modules = new BaseScreen[MAX_MODULES];
    currentModule = module;
    // init runs before focus is cleared, so the first module that keeps focus sees isFirstRun()
    // true during its init.
    currentModule.init(params);
    switchScreen();
    if(currentModule.keepsFocus() && focus) focus = false;
  }


  private boolean focus = true;


  public final boolean isFirstRun()
  {
    if(currentModule.keepsFocus())
    {
      return focus;
    }
    else
    {
      return false;
    }
  }


  /**
   * Returns the current module
   * @return
   *     the module
   */
  public final BaseScreen getCurrentModule()
  {
    return currentModule;
  }


  private BaseScreen currentModule;


  private Lifecycle createLifecycle(String classname)
  {
    Lifecycle lifecycle = null;
    try
    {
      // Returns null when the class is missing, cannot be instantiated or is not a Lifecycle.
      Object newLifecycle = Class.forName(classname).newInstance();
      if(newLifecycle instanceof Lifecycle == false) {
        return null;
      }
      lifecycle = (Lifecycle)newLifecycle;
    }
    catch(Exception e)
    {
      return null;
    }
    return lifecycle;
  }


  private Lifecycle lifecycle;


  /**
   * Runs once until resetGame clears started. It moves the module cursor past the loader, drops
   * the screens and cache, and releases every module except the loader. Then it starts the new
   * lifecycle. An interrupt in an earlier sleep returns with started still false.
   */
  public final synchronized void restartGame(String classname)
  {
    if(started) return;
    try
    {
      Thread.sleep(1000);
      advanceToLoader();
      lifecycle = createLifecycle(classname);
      screen = null;
      if(fallbackScreen!=null) fallbackScreen.dispose();
      fallbackScreen = null;
      if(gameScreen!=null) gameScreen.dispose();
      gameScreen = null;
      cache.clear();
      cache = null;
      fallbackScreen = null;
      for(int i = 0; i < moduleNum; ++i)
      {
        if(modules[i] != null && !modules[i].getModuleKey().equals("f")) // release every module except the loader
        {
          removeModule(modules[i]);
          --i; // the next module has shifted into this slot
        }
      }
      System.gc();
      Thread.sleep(1000);
      System.gc();
      Thread.sleep(1000);
      if(lifecycle != null)
      {
        lifecycle.start();
      }
      started = true;
      Thread.sleep(50);
    }
    catch(InterruptedException e)
    {
      return;
    }
  }


  public final synchronized void resetGame()
  {
    // Clearing started lets restartGame run again.
    if(started) started = false;
    lifecycle = null;
    System.gc();
    try
    {
      Thread.sleep(1000);
    }
    catch(InterruptedException e){}
  }


  public final String getGameProperty(String param, int gameIndex)
  {
    // Example: param "Name" and index 2 read the property "Game2-Name".
    return getAppProperty("Game" + gameIndex + "-" + param);
  }


  /**
   * Return the optional screen items
   * @return
   *     the array with items or null if module not found
   */
  public final Object getModuleProperty(String moduleId, byte paramId)
  {
    BaseScreen module;
    if((module = loadModule(moduleId)) == null) return null;
    return module.getOptionalItems(paramId);
  }


  protected boolean started = false;


  public final String getAttribute(String key)
  {
    // Only "Game-Name" is answered here. Other keys go to the current module, which must be set.
    if(key.equals("Game-Name")) return "BOFN Bundle";
    else return currentModule.getAttribute(key);
  }


  /**
   * Finds the index of the language to use.
   * @return
   *     the index in the locale table or -1 if the language has to be chosen in the menu
   */
  public final byte detectLocaleIndex()
  {
    // Force-Locale modes: absent or "auto-xx" prefers the system language, with xx as the default.
    // "menu" returns -1. Any other value uses its first two letters, then the system language.
    // Loop indexes are bytes, so LOCALE_CODES must hold at most 127 entries.
    String forcedLocale = getAppProperty(forceLocaleKey);
    if(null == forcedLocale)
    {
      forcedLocale = autoPrefix;
    }
    String systemLocale = System.getProperty(localeKey);
    String systemLanguage;
    try
    {
      // Only the first two letters are compared, e.g. "en-US" becomes "en". A missing or shorter
      // locale gives an empty language.
      systemLanguage = systemLocale.toLowerCase().trim().substring(0, 2);
    }
    catch(Exception e)
    {
      systemLanguage = "";
    }
    if(forcedLocale.startsWith(autoPrefix))
    {
      // the system language wins, the one after the prefix is the default
      for(byte i = 0; i < LanguageTable.LOCALE_CODES.length; ++i)
      {
        if(systemLanguage.equals(LanguageTable.LOCALE_CODES[i])) return i;
      }
      String defaultLanguage;
      try
      {
        // Characters 5 and 6 follow the "auto-" prefix, e.g. "auto-de" gives "de". A shorter value
        // gives an empty default.
        defaultLanguage = forcedLocale.substring(5, 7);
      }
      catch(Exception e)
      {
        defaultLanguage = "";
      }
      for(byte i = 0; i < LanguageTable.LOCALE_CODES.length; ++i)
      {
        if(defaultLanguage.equals(LanguageTable.LOCALE_CODES[i])) return i;
      }
      // Neither language matched, so the language is chosen in the menu.
      return -1;
    }
    if(!forcedLocale.equals(menuValue))
    {
      // the forced language wins, the system language is the default
      String forcedLanguage;
      try
      {
        forcedLanguage = forcedLocale.substring(0, 2);
      }
      catch(Exception e)
      {
        forcedLanguage = "";
      }
      for(byte i = 0; i < LanguageTable.LOCALE_CODES.length; ++i)
      {
        if(forcedLanguage.equals(LanguageTable.LOCALE_CODES[i])) return i;
      }
      for(byte i = 0; i < LanguageTable.LOCALE_CODES.length; ++i)
      {
        if(systemLanguage.equals(LanguageTable.LOCALE_CODES[i])) return i;
      }
    }
    return -1;
  }


  /**
   * Capacity of the module table. loadModule returns null once it is full.
   */
  private static final int MAX_MODULES = 10;


  public Cache cache;


  private Screen gameScreen;


  private Screen fallbackScreen;


  private FormLayout audio;


  private BaseScreen[] modules;


  /**
   * Number of filled slots at the start of modules.
   */
  private byte moduleNum = 0;


  public static GameMidlet instance;


  private String forceLocaleKey = "Force-Locale";


  private String localeKey = "microedition.locale";


  private String autoPrefix = "auto-";


  private String menuValue = "menu";


  /**
   * Index in moduleKeys of the next key nextModule will try.
   */
  private int nextModule = 0;


  private final static String MODULE_PATH = "com.cyreria.modules.";


  /**
   * Load order for nextModule. Each key names a class under MODULE_PATH, e.g. "l" loads
   * com.cyreria.modules.l. "f" marks the loader that advanceToLoader and hasPassedLoader look for.
   */
  public final String[] moduleKeys = {"j", "l", "e", "g", "h", "f", "e", "h"};


}
