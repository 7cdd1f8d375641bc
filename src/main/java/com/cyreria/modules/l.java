/*
 * Start menu module with two states: a language list, shown when the locale cannot be detected,
 * and an icon menu of two game entries plus, when module h supplies flag images, a third flag
 * entry that opens h. Confirming a game entry starts the loader f with that game's id and the
 * language, and drops this module; confirming the flag starts h but keeps this module loaded.
 * Images and texts come from the midlet cache, and the layout spreads the spare screen height
 * evenly between items.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class l extends BaseScreen implements LanguageTable
{


  public l()
  {
    headerImage = (Image)GameMidlet.instance.cache.get(10707);
    leftArrowImage = (Image)GameMidlet.instance.cache.get(10916);
    rightArrowImage = (Image)GameMidlet.instance.cache.get(11197);
    languageNames = (Object[])GameMidlet.instance.cache.get(30782);
    itemImage = (Image)GameMidlet.instance.cache.get(11772);
    selectedItemImage = (Image)GameMidlet.instance.cache.get(11984);
    
    // Total height of the language entries, assuming every entry is as tall as itemImage;
    // drawLanguageList spreads the rest of the screen around it.
    listHeight = itemImage.getHeight() * languageNames.length;
    
    iconImages = (Object[])GameMidlet.instance.cache.get(30716);
    // Only the first two icons count here; the flag's height is added once a language is known.
    for (int i = 0; i < 2; i++) iconsHeight +=((Image)iconImages[i]).getHeight();  
    
    // Loading h through the midlet also adds it to the module list when there is room; a non-null
    // answer adds the flag as a third menu entry.
    flagImages = (Object[])GameMidlet.instance.getModuleProperty("h", (byte)7);
    if(flagImages != null) {
      menuItemCount++;
    }
    fontId=GameMidlet.instance.screen.getRenderer().loadFont(34318);
  }


  public final byte getTypeId()
  {
    return 4;
  }


  public final void init(Object[] params)
  {
    // Once in the menu state a repeated init does nothing, so the flag height is added to
    // iconsHeight only once.
    if(state != stateMenu)
    {
      boolean languageFound = loadLanguage();
      if(!languageFound)
      {
        state = stateLanguage;
        return; // the language could not be detected
      }
      if (flagImages!=null) iconsHeight +=((Image)flagImages[languageIndex]).getHeight();  
      state = stateMenu;
    }
  }


  public final void onTick(byte counter) {}

  public final boolean keepsFocus()
  {
    return false;
  }

  
  public final boolean loadLanguage()
  {
    byte localeIndex;
    // -1 means the language has to be chosen from the list.
    if((localeIndex = GameMidlet.instance.detectLocaleIndex()) == -1) return false;
    languageIndex = localeIndex;
    return true;
  }


  private void drawHeader(Graphics g, boolean left, boolean right, int width, int y)
  {
    // The header is anchored by its bottom edge at y, and both arrows are centred on its vertical
    // middle; the right arrow's right edge sits at width.
    g.drawImage(headerImage, 0, y, Graphics.BOTTOM | Graphics.LEFT);
    int height = headerImage.getHeight();
    if(right)
    {
      g.drawImage(rightArrowImage, width, y - height/2, Graphics.VCENTER | Graphics.RIGHT);
    }
    if(left)
    {
      g.drawImage(leftArrowImage, 0, y - height/2, Graphics.VCENTER | Graphics.LEFT);
    }
  }


  private void drawLanguageList(Graphics g, int width, int height)
  {
    int matrixMargin = 0;

    int matrixIncrement = (height - headerImage.getHeight() - listHeight);
    // Free height is shared among the gaps above, between and below the entries: with height 220,
    // a 30-pixel header and four 30-pixel entries, (220-30-120)/5 gives 14. If nothing is free,
    // the gap is 1.
    matrixIncrement = (matrixIncrement <= 0) ? 1: matrixIncrement / (languageNames.length + 1);
    int matrixHeight = matrixIncrement + matrixMargin; // assuming all items have the same height

    int y = matrixHeight;
    int itemHeight = itemImage.getHeight();
    int fontHeight = GameMidlet.instance.screen.getRenderer().getFontHeight();

    int textPosY;
    for(int i = 0; i < languageNames.length; ++i)
    {
      if(languageIndex == i)
      {
        g.drawImage(selectedItemImage, width / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        g.drawImage(itemImage, width / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      textPosY=y+((itemHeight-fontHeight)/2);
      GameMidlet.instance.screen.getRenderer().drawText(g,(String)languageNames[i],width / 2,textPosY,width - (2*matrixMargin), Graphics.TOP | Graphics.HCENTER);
      y += matrixHeight + itemHeight;
    }
    // Called with the screen height, so the header sits on the bottom edge.
    drawHeader(g, true, false, width, height);
  }


  private void drawIconMenu(Graphics g, int width, int height)
  {
      int matrixMargin = 0;

      int matrixIncrement = (height - headerImage.getHeight() - iconsHeight);
      // Same gap rule as the language list, with the icon heights and menuItemCount in place of
      // the entries.
      matrixIncrement = (matrixIncrement <= 0) ? 1 : matrixIncrement / (menuItemCount+1);
      int matrixHeight = matrixIncrement - matrixMargin;  // assuming all items have the same height

      int y = matrixHeight + matrixMargin + 1;
      int bkY = 0;
      drawHeader(g, true, true, width, height);
      for(int i = 0; i < menuItemCount; ++i)
      {
        Image menuItem;
        // Relies on flagImages being present whenever a third entry exists, which the constructor
        // ensures by adding the entry only then.
        if (i==2) menuItem=(Image)flagImages[languageIndex]; // the flag is the third item
        else menuItem=(Image)iconImages[i];
          
        int itemHeight = menuItem.getHeight();
        int itemWidth = menuItem.getWidth();
        int itemTop = (width - itemWidth) / 2;

        // The flag entry gets a white band itemSpacing pixels taller than the flag on each side,
        // with the flag centred in it.
        int flagHeight = (flagImages!=null)?((Image)flagImages[languageIndex]).getHeight()+2*itemSpacing:0;

        if (i==2) {
          g.setColor(0xFFFFFF);
          g.fillRect (0,y, width, flagHeight);
          g.drawImage(menuItem, itemTop, y + (flagHeight>>1), Graphics.VCENTER | Graphics.LEFT);
          if(i == menuIndex)
          {
            g.setColor(0xFFA825);
            int bw = 0;
            g.drawRect(bkY, y,width - bw - 1 , flagHeight + bkY - 1);
            g.drawRect(bkY + 1, y+1, width - bw - 3, flagHeight + bkY - 3);
            g.drawRect(bkY + 2, y+2, width -bw - 5, flagHeight + bkY - 5);
          }
        }
        else {
          g.drawImage(menuItem, itemTop, y, Graphics.TOP | Graphics.LEFT);
          if(i == menuIndex)
          {
            g.setColor(0xFFA825);
            // Here the three-pixel frame reaches three pixels above the icon and two below it.
            g.drawRect(bkY, y - 3, width - 1, itemHeight + 5);
            g.drawRect(bkY+1, y - 2, width - 3, itemHeight + 3);
            g.drawRect(bkY+2, y - 1, width - 5, itemHeight + 1);

          }
        }
        
        y +=matrixHeight + itemHeight;
      }
  }


  public final void render(Graphics g)
  {
    int width = GameMidlet.instance.screen.getScreenWidth();
    int height = GameMidlet.instance.screen.getScreenHeight();
                    
    // The renderer belongs to the shared screen, so the font is set again on every frame.
    GameMidlet.instance.screen.getRenderer().setFont(fontId);

    g.setColor(0x004D8F);
    g.fillRect(0, 0, width, height);
    if(state == this.stateLanguage)
    {
      drawLanguageList(g, width, height);
    }
    else if(state == stateMenu)
    {
      drawIconMenu(g, width, height);
    }
  }


  public final void handleKey(int key)
  {
    if(state == stateLanguage)
    {
      switch(key)
      {
        case -6: // soft key
        case -5: // fire
        case Canvas.KEY_NUM5:
          {
            // Entering the menu from the list adds the flag height here, because init returned
            // early without it.
            if (flagImages!=null) iconsHeight +=((Image)flagImages[languageIndex]).getHeight();  
            state = stateMenu;

            if (GameMidlet.instance.screen!=null) GameMidlet.instance.screen.refresh();
            break;
          }
        case -1: // up
        case Canvas.KEY_NUM2:
          languageIndex--;
          // Wraps around: up from the first language goes to the last.
          if(languageIndex < 0) languageIndex = (byte)(languageNames.length - 1);
          break;
        case -2: // down
        case Canvas.KEY_NUM8:
          languageIndex++;
          if(languageIndex > languageNames.length - 1) languageIndex = (byte)0;
          break;
        default:
          break;
      }
    }
    else if(state == stateMenu)
    {
      switch(key)
      {
        case -7: // soft key
          GameMidlet.instance.notifyDestroyed();
          return;
        case -6: // soft key
        case -5: // fire
        case Canvas.KEY_NUM5:
          // Entries 0 and 1 are the games; their ids come from the Game-1 and Game-2 application
          // properties.
          if(menuIndex<2 && !busy)
          {
            busy = true; // start the loader only once
            // start loader
            String gameId = GameMidlet.instance.getAppProperty("Game-" + (menuIndex + 1));
            // removeLast is true, so this module is released and removed from the module list when
            // the loader starts.
            GameMidlet.instance.startModule("f", new Object[]
            {
              gameId, new Byte(languageIndex)
            }, true);
          }
          else if(menuIndex>=2)
          {
            // removeLast is false: this module stays loaded and is passed to h together with the
            // language index.
            GameMidlet.instance.startModule("h", new Object[]
            {
              this, new Byte(languageIndex)
            }, false);
          }
          return;
        case -1: // up
        case Canvas.KEY_NUM2:
          menuIndex--;
          if(menuIndex < 0) menuIndex = (byte)(menuItemCount - 1);
          break;
        case -2: // down
        case Canvas.KEY_NUM8:
          menuIndex++;
          if(menuIndex > menuItemCount - 1) menuIndex = (byte)0;
          break;
        default:
          break;
      }
    }
  }


  public final void release()
  {
    itemImage = null;
    selectedItemImage = null;
    headerImage = null;
    leftArrowImage = null;
    rightArrowImage = null;
    if(flagImages != null)
    {
      for(int i = 0; i < flagImages.length; ++i)
      {
        flagImages[i] = null;
      }
    }
    flagImages = null;
    if(iconImages != null)
    {
      for(int i = 0; i < iconImages.length; ++i)
      {
        iconImages[i] = null;
      }
    }
    iconImages = null;

    if(languageNames != null)
    {
      for(int i = 0; i < languageNames.length; ++i)
      {
        languageNames[i] = null;
      }
    }
    languageNames = null;
    if(spareImages != null)
    {
      for(int i = 0; i < spareImages.length; ++i)
      {
        spareImages[i] = null;
      }
    }
    spareImages = null;
    if(otherImages != null)
    {
      for(int i = 0; i < otherImages.length; ++i)
      {
        otherImages[i] = null;
      }
    }
    otherImages = null;
  }


  public final String getModuleKey()
  {
    return "l";
  }


  Image itemImage;
  Image selectedItemImage;
  Image headerImage;
  Image leftArrowImage;
  Image rightArrowImage;


  Object[] spareImages;
  Object[] otherImages;

  int listHeight = 0;
  int iconsHeight = 0;
  private byte itemSpacing = 3;
  Object[] languageNames;
  Object[] iconImages;

  private Object[] flagImages;

  private byte fontId = 0;
  

  private boolean busy = false;

  /**
   * Two game entries; the constructor raises this to three when flag images exist.
   */
  private byte menuItemCount = 2;

  private byte menuIndex = 0;
  private byte languageIndex = 0;

  private byte stateLanguage = 0;
  private byte stateMenu = 1;

}
