/*
 * Shows a product picker for purchase offers, set up from application properties and cached
 * resources. The constructor settles the purchase mode, splits the product list and fills the buy
 * and catalogue URI tables. init then picks the label variant, enters the product state and starts
 * a thread whose run loop toggles the arrow blink and asks for repaints. render draws the title
 * bar and hands off to one of three drawers by state. handleKey moves between products, buttons
 * and states through setState, which recomputes button availability, layoutMode and wrapped text.
 * Confirming a URL passes it to platformRequest and ends the MIDlet.
 */
package com.cyreria.modules;

import com.cyreria.core.GameMidlet;
import com.cyreria.core.KeyHandler;
import com.cyreria.core.Renderer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class h extends BaseScreen implements Runnable, KeyHandler {
   /**
    * Chooses how emphasis is drawn. With 0, text colour comes from Graphics.setColor; with 2, it
    * comes from the fonts loaded in the constructor (normalColor, titleColor, selectedColor). Only
    * the declaration assigns it.
    */
   private byte focusStyle = 2;
   /**
    * Holds one of "static", "wap", "wapstatic" or "off" once the constructor has run; any other
    * MG_Impl value becomes "off".
    */
   String purchaseMode;
   /**
    * Label set for the current variant. The code uses index 0 and 1 as the confirmation buttons, 2
    * as the buy label, 3 as the confirmation text, 4 as the text-view body and 5 as the title.
    */
   private Object[] screenLabels;
   int screenWidth;
   int screenHeight;
   int titleBarHeight;
   private Image barImage;
   private Image rightArrowImage;
   private Image leftArrowImage;
   private Image downArrowImage;
   /**
    * Arrow selectors passed to drawArrows. ARROW_BOTH swaps the right-hand image for
    * downArrowImage.
    */
   private byte ARROW_NONE = 0;
   private byte ARROW_LEFT = 1;
   private byte ARROW_RIGHT = 2;
   private byte ARROW_BOTH = 3;
   private boolean running = true;
   private int blinkPhase = 0;
   private boolean leftArrowBlink = false;
   private boolean rightArrowBlink = false;
   /**
    * Read by run, which only increments it in the branch where idleTicks / 2 is non-zero.
    */
   private int idleTicks = 0;
   private int availableProductCount = 0;
   /**
    * Product ids from the MG_PRODUCTS property, in display order. selectedPosition indexes this
    * array, while selectedIndex indexes productIds and the per-product tables.
    */
   private String[] productList;
   private int selectedIndex = 0;
   private int selectedPosition = 0;
   private Object[] productIds;
   private Object[] productImages;
   private Object[] productPrices;
   private Object[] descriptions;
   private Object[] itemLabels;
   private Object[] buyUris;
   private Object[] catUris;
   /**
    * Stays -1 until init sets it. On the argument path it is set only while still -1, so later
    * entries keep the first variant.
    */
   byte variantIndex = -1;
   /**
    * Stride of itemLabels and descriptions, which hold one entry per variant for each product.
    * Product 2 in variant 3 reads element 2 * 5 + 3 = 13.
    */
   byte fieldsPerProduct = 5;
   /**
    * The values of the states stored in state. STATE_INIT only makes onTick leave the module.
    */
   private byte STATE_PRODUCTS = 0;
   private byte STATE_INIT = 1;
   private byte STATE_URL_CONFIRM = 2;
   private byte STATE_TEXT_VIEW = 3;
   /**
    * Which button has focus. In the product state 0 is buy and 1 is catalogue; in the confirmation
    * state 0 is the first button (which opens the URL) and 1 is the second.
    */
   private int layoutMode;
   private Object[] adObjects;
   Object[] spareArrayA;
   Object[] spareArrayB;
   private BaseScreen parentScreen = null;
   /**
    * These three hold the byte handles returned by loadFont and are passed back to setFont. They
    * are not colour values.
    */
   private byte normalColor;
   private byte titleColor;
   private byte selectedColor;
   private int productCount;
   String[] bodyLines;
   String[] descriptionLines;
   boolean catUriAvailable;
   boolean buyUriAvailable;
   /**
    * Shared width of every button box, computed in init from the widest label.
    */
   int buttonWidth = 0;
   /**
    * URL chosen in the product state and opened when the first confirmation button is taken.
    */
   private String pendingUrl;

   @Override
   public final byte getTypeId() {
      return (byte)4;
   }

   @Override
   public final boolean keepsFocus() {
      return false;
   }

   /**
    * Reads screen size and properties once. Later sizing depends on screenWidth and screenHeight
    * staying fixed.
    */
   public h() {
      this.screenWidth = GameMidlet.instance.screen.getWidth();
      this.screenHeight = GameMidlet.instance.screen.getHeight();
      this.purchaseMode = GameMidlet.instance.getAppProperty("MG_Impl");
      if (this.purchaseMode == null || this.purchaseMode.equals("")) {
         this.purchaseMode = "off";
      }

      // Any value outside the three known modes counts as "off", the same as a missing or empty
      // property.
      if (!this.purchaseMode.equals("static") && !this.purchaseMode.equals("wap") && !this.purchaseMode.equals("wapstatic")) {
         this.purchaseMode = "off";
      }

      this.productIds = (Object[])GameMidlet.instance.cache.get(45766);
      this.productList = this.splitProducts(GameMidlet.instance.getAppProperty("MG_PRODUCTS"));
      this.productCount = this.productList == null ? 0 : this.productList.length;
      // With no listed product present in productIds, the count is 0. Two or more are needed
      // before drawProductPicker shows the side arrows.
      this.availableProductCount = this.countAvailableProducts();
      if (this.productList == null) {
         this.purchaseMode = "off";
      } else if (!this.hasAvailableProduct()) {
         this.purchaseMode = "off";
      }

      this.adObjects = (Object[])GameMidlet.instance.cache.get(9781);
      this.barImage = (Image)GameMidlet.instance.cache.get(10707);
      this.rightArrowImage = (Image)GameMidlet.instance.cache.get(11559);
      this.leftArrowImage = (Image)GameMidlet.instance.cache.get(10916);
      this.downArrowImage = (Image)GameMidlet.instance.cache.get(11197);
      this.productImages = (Object[])GameMidlet.instance.cache.get(45722);
      this.productPrices = (Object[])GameMidlet.instance.cache.get(45815);
      this.descriptions = (Object[])GameMidlet.instance.cache.get(46649);
      this.itemLabels = (Object[])GameMidlet.instance.cache.get(47034);
      this.buyUris = (Object[])GameMidlet.instance.cache.get(47321);
      this.catUris = (Object[])GameMidlet.instance.cache.get(47605);

      // Fills buyUris and catUris in productIds order from MG_BUYURI_<id> and MG_CATURI_<id>. A
      // value that is empty after trim becomes null, so later checks only need to test for null or
      // "".
      for(int i = 0; i < this.productIds.length; ++i) {
         this.buyUris[i] = GameMidlet.instance.getAppProperty("MG_BUYURI_" + this.productIds[i]);
         if (this.buyUris[i] != null && ((String)this.buyUris[i]).trim().equals("")) {
            this.buyUris[i] = null;
         }

         this.catUris[i] = GameMidlet.instance.getAppProperty("MG_CATURI_" + this.productIds[i]);
         if (this.catUris[i] != null && ((String)this.catUris[i]).trim().equals("")) {
            this.catUris[i] = null;
         }
      }

      // Starting from -1 makes selectNextProduct begin its search at list position 0.
      this.selectedIndex = -1;
      this.selectedPosition = -1;
      this.selectNextProduct();
      this.normalColor = GameMidlet.instance.screen.getRenderer().loadFont(7178);
      this.titleColor = GameMidlet.instance.screen.getRenderer().loadFont(5789);
      this.selectedColor = GameMidlet.instance.screen.getRenderer().loadFont(4405);
   }

   /**
    * Returns true as soon as one entry of productList matches an id in productIds.
    */
   private boolean hasAvailableProduct() {
      for(int i = 0; i < this.productCount; ++i) {
         if (this.indexOfProduct(this.productList[i]) > -1) {
            return true;
         }
      }

      return false;
   }

   private int countAvailableProducts() {
      int count = 0;

      for(int i = 0; i < this.productCount; ++i) {
         if (this.indexOfProduct(this.productList[i]) > -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Linear scan by equals. It returns the first matching slot, or -1 when the id is absent.
    */
   private int indexOfProduct(String productId) {
      for(int i = 0; i < this.productIds.length; ++i) {
         if (this.productIds[i].equals(productId)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Walks forward through productList from the current position, wrapping at productCount, and
    * stops at the first id present in productIds. With three entries and position 2, it tries 0,
    * then 1, then 2. When nothing matches, selectedIndex and selectedPosition keep their values.
    */
   private void selectNextProduct() {
      int position = this.selectedPosition;

      for(int i = 0; i < this.productCount; ++i) {
         ++position;
         if (position == this.productCount) {
            position = 0;
         }

         int index;
         if ((index = this.indexOfProduct(this.productList[position])) > -1) {
            this.selectedIndex = index;
            this.selectedPosition = position;
            return;
         }
      }
   }

   /**
    * Mirror of selectNextProduct. It steps backwards and wraps from -1 to productCount - 1.
    */
   private void selectPreviousProduct() {
      int position = this.selectedPosition;

      for(int i = 0; i < this.productCount; ++i) {
         --position;
         if (position == -1) {
            position = this.productCount - 1;
         }

         int index;
         if ((index = this.indexOfProduct(this.productList[position])) > -1) {
            this.selectedIndex = index;
            this.selectedPosition = position;
            return;
         }
      }
   }

   @Override
   public final void init(Object[] args) {
      // Arguments are the parent screen at 0 and a Byte variant at 1. The back key later returns
      // to that parent through its module key.
      if (args != null) {
         this.parentScreen = (BaseScreen)args[0];
         if (this.variantIndex == -1) {
            this.variantIndex = ((Byte)args[1]).byteValue();
            this.loadScreenLabels(this.variantIndex);
         }

         // setState must run before the width loop below, because it fills descriptionLines and
         // the availability flags for the current product.
         this.setState(this.STATE_PRODUCTS);
      } else {
         this.parentScreen = null;
         String showMode = GameMidlet.instance.getAppProperty((String)GameMidlet.instance.cache.get(2217));
         boolean passedLoader = GameMidlet.instance.hasPassedLoader();
         // As in getOptionalItems, there is nothing to show when purchases are off or the
         // show-mode property is missing.
         if (showMode == null || this.purchaseMode.equals("off")) {
            this.state = this.STATE_INIT;
            return;
         }

         // On an entry without arguments the variant comes from the locale, or when the language
         // was picked in l's list from the loader, and the labels are reloaded every time, before
         // setState reads them.
         this.variantIndex = GameMidlet.instance.detectLocaleIndex();
         if (this.variantIndex == -1) this.variantIndex = f.messageIndex;
         this.loadScreenLabels(this.variantIndex);
         // Without arguments the show-mode property decides. "Both" always shows the picker,
         // "Begin" only before the loader has been passed, and "End" only after it. Any other case
         // leaves the screen in STATE_INIT and returns before the thread starts, and onTick then
         // leaves through startModule.
         if (showMode.equals("Both")) {
            this.setState(this.STATE_PRODUCTS);
         } else if (passedLoader || !showMode.equals("Begin")) {
            if (!passedLoader || !showMode.equals("End")) {
               this.state = this.STATE_INIT;
               return;
            }

            this.setState(this.STATE_PRODUCTS);
         } else {
            this.setState(this.STATE_PRODUCTS);
         }
      }

      // buttonWidth is measured with the normal font, which is the font the buttons are drawn in.
      GameMidlet.instance.screen.getRenderer().setFont(this.normalColor);
      String buyLabel = (String)this.screenLabels[2];
      this.buttonWidth = GameMidlet.instance.screen.getRenderer().stringWidth(buyLabel);

      // Widens the buttons to the widest item label among the available products. Buy label 40 and
      // item label 55 give 55 + 20 = 75; on a 70-pixel screen the result is capped at 70.
      for(int i = 0; i < this.productCount; ++i) {
         int index;
         if ((index = this.indexOfProduct(this.productList[i])) > -1) {
            String label = (String)this.itemLabels[index * this.fieldsPerProduct + this.variantIndex];
            int labelWidth;
            if ((labelWidth = GameMidlet.instance.screen.getRenderer().stringWidth(label)) > this.buttonWidth) {
               this.buttonWidth = labelWidth;
            }
         }
      }

      this.buttonWidth += 20;
      if (this.buttonWidth > this.screenWidth) {
         this.buttonWidth = this.screenWidth;
      }

      // Each init starts a new repaint thread and sets running again, since the back key clears
      // it.
      this.running = true;
      (new Thread(this)).start();
   }

   /**
    * Variants 0 to 4 each select a cached label set. Any other value leaves screenLabels
    * unchanged.
    */
   private void loadScreenLabels(byte variant) {
      if (variant == 0) {
         this.screenLabels = (Object[])GameMidlet.instance.cache.get(9941);
      } else if (variant == 1) {
         this.screenLabels = (Object[])GameMidlet.instance.cache.get(10147);
      } else if (variant == 2) {
         this.screenLabels = (Object[])GameMidlet.instance.cache.get(10325);
      } else if (variant == 3) {
         this.screenLabels = (Object[])GameMidlet.instance.cache.get(10511);
      } else if (variant == 4) {
         this.screenLabels = (Object[])GameMidlet.instance.cache.get(10679);
      }

   }

   // Splits a comma separated list; returns null for a missing or empty value.
   private String[] splitProducts(String value) {
      if (value != null && !value.equals("")) {
         // The buffer has room for ten entries. The result is trimmed to the count found, so "a,b"
         // yields two elements and "a," yields "a" and "".
         String[] parts = new String[10];
         int count = 0;

         do {
            if (value.indexOf(44) != -1) {
               parts[count] = value.substring(0, value.indexOf(44));
               value = value.substring(value.indexOf(44) + 1);
            } else {
               parts[count] = value;
               value = null;
            }

            ++count;
         } while(value != null);

         String[] result;
         System.arraycopy(parts, 0, result = new String[count], 0, count);
         return result;
      } else {
         return null;
      }
   }

   @Override
   public final void onTick(byte code) {
      // Only STATE_INIT acts here. init leaves the screen in that state when nothing should be
      // shown, and the next tick then starts another module.
      if (this.state == this.STATE_INIT) {
         GameMidlet.instance.startModule(null, null, true);
      }

   }

   @Override
   public final void release() {
      // Each array has its elements cleared before the field is set to null. Fields left null are
      // skipped.
      int i;
      if (this.spareArrayA != null) {
         for(i = 0; i < this.spareArrayA.length; ++i) {
            this.spareArrayA[i] = null;
         }
      }

      this.spareArrayA = null;
      if (this.spareArrayB != null) {
         for(i = 0; i < this.spareArrayB.length; ++i) {
            this.spareArrayB[i] = null;
         }
      }

      this.spareArrayB = null;
      if (this.adObjects != null) {
         for(i = 0; i < this.adObjects.length; ++i) {
            this.adObjects[i] = null;
         }

         this.adObjects = null;
      }

      if (this.productImages != null) {
         for(i = 0; i < this.productImages.length; ++i) {
            this.productImages[i] = null;
         }

         this.productImages = null;
      }

      if (this.productPrices != null) {
         for(i = 0; i < this.productPrices.length; ++i) {
            this.productPrices[i] = null;
         }

         this.productPrices = null;
      }

      if (this.productIds != null) {
         for(i = 0; i < this.productIds.length; ++i) {
            this.productIds[i] = null;
         }

         this.productIds = null;
      }

      if (this.productList != null) {
         for(i = 0; i < this.productList.length; ++i) {
            this.productList[i] = null;
         }

         this.productList = null;
      }

      if (this.descriptions != null) {
         for(i = 0; i < this.descriptions.length; ++i) {
            this.descriptions[i] = null;
         }

         this.descriptions = null;
      }

      if (this.itemLabels != null) {
         for(i = 0; i < this.itemLabels.length; ++i) {
            this.itemLabels[i] = null;
         }

         this.itemLabels = null;
      }

      if (this.buyUris != null) {
         for(i = 0; i < this.buyUris.length; ++i) {
            this.buyUris[i] = null;
         }

         this.buyUris = null;
      }

      if (this.catUris != null) {
         for(i = 0; i < this.catUris.length; ++i) {
            this.catUris[i] = null;
         }

         this.catUris = null;
      }

      if (this.screenLabels != null) {
         for(i = 0; i < this.screenLabels.length; ++i) {
            this.screenLabels[i] = null;
         }

         this.screenLabels = null;
      }

      if (this.bodyLines != null) {
         for(i = 0; i < this.bodyLines.length; ++i) {
            this.bodyLines[i] = null;
         }

         this.bodyLines = null;
      }

      if (this.descriptionLines != null) {
         for(i = 0; i < this.descriptionLines.length; ++i) {
            this.descriptionLines[i] = null;
         }

         this.descriptionLines = null;
      }

      this.barImage = null;
      this.rightArrowImage = null;
      this.leftArrowImage = null;
      this.downArrowImage = null;
      // purchaseMode is also cleared here, and the string tests in getOptionalItems and handleKey
      // read it.
      this.purchaseMode = null;
      this.pendingUrl = null;
      this.parentScreen = null;
   }

   @Override
   public final String getModuleKey() {
      return "h";
   }

   @Override
   public final Object getOptionalItems(byte id) {
      // Returns null for any other id, when purchases are off, or when the show-mode property is
      // missing. Otherwise the same show-mode rule as init applies.
      if (id == 7) {
         if (this.purchaseMode.equals("off")) {
            return null;
         }

         String key = (String)GameMidlet.instance.cache.get(2217);
         String showMode;
         if ((showMode = GameMidlet.instance.getAppProperty(key)) == null) {
            return null;
         }

         boolean passedLoader = GameMidlet.instance.hasPassedLoader();
         if (showMode.equals("Both")) {
            // adObjects is fetched again from the cache if release has cleared it.
            if (this.adObjects == null) {
               this.adObjects = (Object[])GameMidlet.instance.cache.get(9781);
            }

            return this.adObjects;
         }

         if (!passedLoader && showMode.equals("Begin")) {
            if (this.adObjects == null) {
               this.adObjects = (Object[])GameMidlet.instance.cache.get(9781);
            }

            return this.adObjects;
         }

         if (passedLoader && showMode.equals("End")) {
            if (this.adObjects == null) {
               this.adObjects = (Object[])GameMidlet.instance.cache.get(9781);
            }

            return this.adObjects;
         }
      }

      return null;
   }

   /**
    * Draws the bottom bar anchored LEFT|BOTTOM at the screen's lower-left corner, then places the
    * arrow images vertically centred on the bar. The right-hand image is anchored RIGHT|VCENTER
    * and the left-hand one LEFT|VCENTER.
    */
   private void drawArrows(Graphics g, byte left, byte right) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.barImage, 0, this.screenHeight, 36);
      if (right == this.ARROW_RIGHT) {
         g.drawImage(this.rightArrowImage, this.screenWidth, this.screenHeight - this.barImage.getHeight() / 2, 10);
      } else if (right == this.ARROW_BOTH) {
         g.drawImage(this.downArrowImage, this.screenWidth, this.screenHeight - this.barImage.getHeight() / 2, 10);
      }

      if (left == this.ARROW_LEFT) {
         g.drawImage(this.leftArrowImage, 0, this.screenHeight - this.barImage.getHeight() / 2, 6);
      }

   }

   /**
    * Fills a triangle with its apex at (x, y) that widens to the right: column step spans y - step
    * to y + step. Example: size 10 ends in a 21-pixel column at x + 10. When shifted, the whole
    * shape moves left by shift pixels, which is how the blink shows.
    */
   private void drawRightArrow(Graphics g, int x, int y, int size, boolean shifted, int shift) {
      int step;
      for(step = 0; step <= size; ++step) {
         g.setColor(19855);
         if (shifted) {
            g.drawLine(x + step - shift, y - step, x + step - shift, y + step);
         } else {
            g.drawLine(x + step, y - step, x + step, y + step);
         }
      }

      for(step = 0; step <= size - 2; ++step) {
         g.setColor(19855);
         if (shifted) {
            g.drawLine(x + step - shift + 1, y - step, x + step - shift + 1, y + step);
         } else {
            g.drawLine(x + step + 1, y - step, x + step + 1, y + step);
         }
      }

   }

   /**
    * Same triangle mirrored: it widens to the left from (x, y), and when shifted it moves right by
    * shift pixels.
    */
   private void drawLeftArrow(Graphics g, int x, int y, int size, boolean shifted, int shift) {
      int step;
      for(step = 0; step <= size; ++step) {
         g.setColor(19855);
         if (shifted) {
            g.drawLine(x - step + shift, y - step, x - step + shift, y + step);
         } else {
            g.drawLine(x - step, y - step, x - step, y + step);
         }
      }

      for(step = 0; step <= size - 2; ++step) {
         g.setColor(19855);
         if (shifted) {
            g.drawLine(x - step + shift - 1, y - step, x - step + shift - 1, y + step);
         } else {
            g.drawLine(x - step - 1, y - step, x - step - 1, y + step);
         }
      }

   }

   /**
    * Centres a box of the given width. An outer fill one pixel larger than the inner fill leaves
    * an edge on the right and bottom, and two lines along the top and left add an inner edge.
    */
   private void drawButtonBox(Graphics g, int y, int width, int height) {
      int left = (this.screenWidth - width) / 2;
      g.setColor(0);
      g.fillRect(left, y, width, height);
      g.setColor(19855);
      g.fillRect(left, y, width - 1, height - 1);
      g.setColor(7314887);
      g.drawLine(left + 1, y + 1, left + width - 2, y + 1);
      g.drawLine(left + 1, y + 1, left + 1, y + height - 3);
   }

   /**
    * Draws size columns that widen leftwards from an apex at x. Callers put the apex a few pixels
    * left of the label it marks.
    */
   private void drawCursor(Graphics g, int x, int y, int size) {
      for(int step = 0; step < size; ++step) {
         g.setColor(16777215);
         g.drawLine(x - step, y - step, x - step, y + step);
      }

   }

   private void drawList(Graphics g, Renderer text) {
      // Body text starts five pixels below the title bar. titleBarHeight is set by render before
      // this runs.
      int top = this.titleBarHeight + 5;
      if (this.focusStyle == 0) {
         g.setColor(19855);
      }

      if (this.focusStyle == 2) {
         text.setFont(this.normalColor);
      }

      for(int i = 0; i < this.bodyLines.length; ++i) {
         text.drawText(g, this.bodyLines[i], this.screenWidth / 2, top + i * text.getFontHeight(), this.screenWidth, 17);
      }

      this.drawArrows(g, this.ARROW_NONE, this.ARROW_RIGHT);
   }

   private void drawConfirmation(Graphics g, Renderer text) {
      // Both buttons are one title bar tall. The first sits five pixels below the wrapped text and
      // the second five pixels below the first.
      int rowHeight = this.titleBarHeight;
      int textTop = this.titleBarHeight + 5;
      int firstButtonY = textTop + text.getFontHeight() * this.bodyLines.length + 5;
      int secondButtonY = firstButtonY + rowHeight + 5;
      if (this.focusStyle == 0) {
         g.setColor(19855);
      }

      if (this.focusStyle == 2) {
         text.setFont(this.normalColor);
      }

      for(int i = 0; i < this.bodyLines.length; ++i) {
         text.drawText(g, this.bodyLines[i], this.screenWidth / 2, textTop + i * text.getFontHeight(), this.screenWidth, 17);
      }

      g.setColor(19855);
      // layoutMode 0 gives the first button the filled box, the cursor and the selected font.
      // Otherwise it gets only an outline and the normal font.
      if (this.layoutMode == 0) {
         String firstLabel = (String)this.screenLabels[0];
         this.drawButtonBox(g, firstButtonY, this.buttonWidth, rowHeight);
         this.drawCursor(g, this.screenWidth / 2 - text.stringWidth(firstLabel) / 2 - 5, firstButtonY + rowHeight / 2, 5);
         if (this.focusStyle == 0) {
            g.setColor(16773381);
         }

         if (this.focusStyle == 2) {
            text.setFont(this.selectedColor);
         }
      } else {
         g.drawRect((this.screenWidth - this.buttonWidth) / 2, firstButtonY, this.buttonWidth, rowHeight);
         if (this.focusStyle == 0) {
            g.setColor(19855);
         }

         if (this.focusStyle == 2) {
            text.setFont(this.normalColor);
         }
      }

      // Text is drawn with anchor 17 (HCENTER|TOP) at the screen centre, offset down by half the
      // space left in the row.
      text.drawText(g, (String)this.screenLabels[0], this.screenWidth / 2, firstButtonY + (rowHeight - text.getFontHeight()) / 2, this.screenWidth, 17);
      g.setColor(19855);
      if (this.layoutMode == 1) {
         String secondLabel = (String)this.screenLabels[1];
         this.drawButtonBox(g, secondButtonY, this.buttonWidth, rowHeight);
         this.drawCursor(g, this.screenWidth / 2 - text.stringWidth(secondLabel) / 2 - 5, secondButtonY + rowHeight / 2, 5);
         if (this.focusStyle == 0) {
            g.setColor(16773381);
         }

         if (this.focusStyle == 2) {
            text.setFont(this.selectedColor);
         }
      } else {
         g.drawRect((this.screenWidth - this.buttonWidth) / 2, secondButtonY, this.buttonWidth, rowHeight);
         if (this.focusStyle == 0) {
            g.setColor(19855);
         }

         if (this.focusStyle == 2) {
            text.setFont(this.normalColor);
         }
      }

      text.drawText(g, (String)this.screenLabels[1], this.screenWidth / 2, secondButtonY + (rowHeight - text.getFontHeight()) / 2, this.screenWidth, 17);
      this.drawArrows(g, this.ARROW_LEFT, this.ARROW_RIGHT);
   }

   private void drawProductPicker(Graphics g, Renderer text) {
      // Layout from the bottom up: bar, then catalogue row, then buy row. Example: screen 320, bar
      // 20, font 14 (row 24) puts the catalogue row at 320 - 20 - 24 - 5 = 271 and the buy row at
      // 242.
      int barHeight = this.barImage.getHeight();
      int rowHeight = this.titleBarHeight;
      int imageTop = this.titleBarHeight + 5;
      g.drawImage((Image)this.productImages[this.selectedIndex], this.screenWidth / 2, imageTop, 17);
      int imageWidth = ((Image)this.productImages[this.selectedIndex]).getWidth();
      int imageHeight = ((Image)this.productImages[this.selectedIndex]).getHeight();
      // Side arrows sit at a quarter of the margin width, which is the middle of each side margin.
      // Example: screen 240 and image 120 give x 30 and 210.
      int leftX = (this.screenWidth - imageWidth) / 4;
      int rightX = this.screenWidth - (this.screenWidth - imageWidth) / 4;
      int arrowY = imageTop + imageHeight / 2;
      // The blink flag only adds the five-pixel shift. With one available product, neither arrow
      // is drawn.
      if (this.leftArrowBlink && this.availableProductCount > 1) {
         this.drawRightArrow(g, leftX, arrowY, 10, this.leftArrowBlink, 5);
      } else if (this.availableProductCount > 1) {
         this.drawRightArrow(g, leftX, arrowY, 10, this.leftArrowBlink, 0);
      }

      if (this.rightArrowBlink && this.availableProductCount > 1) {
         this.drawLeftArrow(g, rightX, arrowY, 10, this.rightArrowBlink, 5);
      } else if (this.availableProductCount > 1) {
         this.drawLeftArrow(g, rightX, arrowY, 10, this.rightArrowBlink, 0);
      }

      String itemLabel = (String)this.itemLabels[this.selectedIndex * this.fieldsPerProduct + this.variantIndex];
      int buttonY;
      int catButtonY = buttonY = this.screenHeight - barHeight - rowHeight - 5;
      int itemLabelWidth = text.stringWidth(itemLabel);
      // catUriAvailable decides whether the catalogue row is drawn at all. layoutMode 1 marks it
      // as focused.
      if (this.catUriAvailable) {
         g.setColor(19855);
         if (this.layoutMode == 1) {
            this.drawButtonBox(g, buttonY, this.buttonWidth, rowHeight);
            this.drawCursor(g, this.screenWidth / 2 - itemLabelWidth / 2 - 2, buttonY + rowHeight / 2, 5);
            if (this.focusStyle == 0) {
               g.setColor(16773381);
            }

            if (this.focusStyle == 2) {
               text.setFont(this.selectedColor);
            }
         } else {
            g.drawRect((this.screenWidth - this.buttonWidth) / 2, buttonY, this.buttonWidth, rowHeight);
            if (this.focusStyle == 0) {
               g.setColor(19855);
            }

            if (this.focusStyle == 2) {
               text.setFont(this.normalColor);
            }
         }

         text.drawText(g, itemLabel, this.screenWidth / 2, buttonY + (rowHeight - text.getFontHeight()) / 2, this.screenWidth, 17);
      }

      // The buy button sits one row above the catalogue button.
      buttonY -= rowHeight + 5;
      String buyLabel = (String)this.screenLabels[2];
      int buyLabelWidth = text.stringWidth(buyLabel);
      // The buy row appears only when buyUriAvailable, which setState never sets in "static" mode.
      if (this.buyUriAvailable) {
         g.setColor(19855);
         if (this.layoutMode == 0) {
            this.drawButtonBox(g, buttonY, this.buttonWidth, rowHeight);
            this.drawCursor(g, this.screenWidth / 2 - buyLabelWidth / 2 - 2, buttonY + rowHeight / 2, 5);
            if (this.focusStyle == 0) {
               g.setColor(16773381);
            }

            if (this.focusStyle == 2) {
               text.setFont(this.selectedColor);
            }
         } else {
            g.drawRect((this.screenWidth - this.buttonWidth) / 2, buttonY, this.buttonWidth, rowHeight);
            if (this.focusStyle == 0) {
               g.setColor(19855);
            }

            if (this.focusStyle == 2) {
               text.setFont(this.normalColor);
            }
         }

         text.drawText(g, buyLabel, this.screenWidth / 2, buttonY + (rowHeight - text.getFontHeight()) / 2, this.screenWidth, 17);
      }

      int imageBottom = imageTop + imageHeight;
      int screenBottom = this.screenHeight;
      int bottomReserved;
      // bottomReserved measures from the topmost drawn row to the screen bottom. Continuing the
      // example, a buy row at 242 reserves 78.
      if (this.buyUriAvailable) {
         bottomReserved = screenBottom - buttonY;
      } else if (this.catUriAvailable) {
         bottomReserved = screenBottom - catButtonY;
      } else {
         bottomReserved = barHeight;
      }

      // Centre the description between the image and the buttons.
      int textTop = imageBottom + (this.screenHeight - imageBottom - bottomReserved - this.descriptionLines.length * (text.getFontHeight() + 5)) / 2;
      if (this.focusStyle == 0) {
         g.setColor(19855);
      }

      if (this.focusStyle == 2) {
         text.setFont(this.normalColor);
      }

      for(int i = 0; i < this.descriptionLines.length; ++i) {
         text.drawText(g, this.descriptionLines[i], this.screenWidth / 2, textTop + i * (text.getFontHeight() + 5), this.screenWidth, 17);
      }

      // Without a parent screen, the right-hand image becomes downArrowImage.
      this.drawArrows(g, this.ARROW_LEFT, this.parentScreen != null ? this.ARROW_RIGHT : this.ARROW_BOTH);
   }

   @Override
   public final void run() {
      try {
         // Repaints until running is cleared, which only the -7 key in the product state does. Each
         // entry sets it again.
         while(this.running) {
            // Blink only runs in the product state. While idleTicks / 2 is zero, each pass flips
            // blinkPhase and sets both blink flags on every second pass, then waits 400 ms on top
            // of the 150 ms below.
            if (this.state == this.STATE_PRODUCTS) {
               if (this.idleTicks / 2 == 0) {
                  if (this.blinkPhase == 1) {
                     this.rightArrowBlink = true;
                     this.leftArrowBlink = true;
                     this.blinkPhase = 0;
                  } else {
                     ++this.blinkPhase;
                     this.rightArrowBlink = false;
                     this.leftArrowBlink = false;
                  }

                  Thread.sleep(400L);
               } else {
                  ++this.idleTicks;
               }
            }

            // Requests a repaint on every pass in every state, so key changes appear within one
            // loop period.
            GameMidlet.instance.screen.refresh();
            Thread.sleep(150L);
         }

      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void render(Graphics g) {
      Renderer text = GameMidlet.instance.screen.getRenderer();
      // Recomputed every frame from the current font height plus 10. The drawers use it for both
      // the title bar and the row height.
      this.titleBarHeight = text.getFontHeight() + 10;
      if (this.focusStyle == 0) {
         text.setFont((byte)0);
      } else if (this.focusStyle == 1) {
         text.setFont(this.normalColor);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(19855);
      g.fillRect(0, 0, this.screenWidth, this.titleBarHeight);
      if (this.focusStyle == 0) {
         g.setColor(16777215);
      }

      if (this.focusStyle == 2) {
         text.setFont(this.titleColor);
      }

      // The title is screenLabels[5], anchored HCENTER|TOP and centred vertically in the bar.
      text.drawText(g, (String)this.screenLabels[5], this.screenWidth / 2, (this.titleBarHeight - text.getFontHeight()) / 2, this.screenWidth, 17);
      if (this.state == this.STATE_PRODUCTS) {
         this.drawProductPicker(g, text);
      } else if (this.state == this.STATE_URL_CONFIRM) {
         this.drawConfirmation(g, text);
      } else if (this.state == this.STATE_TEXT_VIEW) {
         this.drawList(g, text);
      }

   }

   @Override
   public final void handleKey(int keyCode) {
      // Map the numeric keys 2, 4, 5, 6 and 8 onto the navigation keys.
      switch (keyCode) {
         case 50:
            keyCode = -1;
            break;
         case 52:
            keyCode = -3;
            break;
         case 53:
            keyCode = -5;
            break;
         case 54:
            keyCode = -4;
            break;
         case 56:
            keyCode = -2;
      }

      if (this.state == this.STATE_PRODUCTS) {
         switch (keyCode) {
            // Left and right move the selection and call setState again. That recomputes the
            // buttons, description and layoutMode for the new product, and the blink flag gives
            // immediate feedback.
            case -4:
               this.rightArrowBlink = true;
               this.selectNextProduct();
               this.setState(this.STATE_PRODUCTS);
               return;
            case -3:
               this.leftArrowBlink = true;
               this.selectPreviousProduct();
               this.setState(this.STATE_PRODUCTS);
               return;
            // Focus only toggles when both buttons are shown. With one button, layoutMode stays
            // where setState put it.
            case -2:
               if (this.buyUriAvailable && this.catUriAvailable) {
                  ++this.layoutMode;
                  if (this.layoutMode > 1) {
                     this.layoutMode = 0;
                  }
               }

               return;
            case -1:
               if (this.buyUriAvailable && this.catUriAvailable) {
                  --this.layoutMode;
                  if (this.layoutMode < 0) {
                     this.layoutMode = 1;
                  }
               }

               return;
            case -7:
               // Clearing running ends the repaint thread before control passes to the parent
               // module, or to startModule(null, null, true) when there is no parent.
               this.running = false;
               if (this.parentScreen != null) {
                  GameMidlet.instance.startModule(this.parentScreen.getModuleKey(), null, false);
               } else {
                  GameMidlet.instance.startModule(null, null, true);
               }
               return;
            case -6:
            case -5:
               // In "static" mode, or any mode that is neither "wap" nor "wapstatic", selecting
               // shows the screenLabels[4] text instead of a URL.
               if (!this.purchaseMode.equals("wap") && !this.purchaseMode.equals("wapstatic")) {
                  this.bodyLines = GameMidlet.instance.screen.getRenderer().wrapString((String)this.screenLabels[4], this.screenWidth);
                  this.setState(this.STATE_TEXT_VIEW);
                  return;
               }

               // In the wap modes the focused button picks the URL: catalogue for layoutMode 1,
               // buy for 0. "wapstatic" with no usable URL falls back to the text view, and "wap"
               // does nothing.
               if (this.layoutMode == 1 && this.catUris[this.selectedIndex] != null && !this.catUris[this.selectedIndex].equals("")) {
                  this.pendingUrl = (String)this.catUris[this.selectedIndex];
                  this.setState(this.STATE_URL_CONFIRM);
                  return;
               }

               if (this.layoutMode == 0 && this.buyUris[this.selectedIndex] != null && !this.buyUris[this.selectedIndex].equals("")) {
                  this.pendingUrl = (String)this.buyUris[this.selectedIndex];
                  this.setState(this.STATE_URL_CONFIRM);
                  return;
               }

               if (this.purchaseMode.equals("wapstatic")) {
                  this.setState(this.STATE_TEXT_VIEW);
                  return;
               }

               return;
            default:
         }
      } else if (this.state == this.STATE_URL_CONFIRM) {
         switch (keyCode) {
            case -6:
            case -5:
               // Selecting the first button opens pendingUrl and then ends the MIDlet. A
               // ConnectionNotFoundException is only printed, and the MIDlet still ends.
               if (this.layoutMode == 0) {
                  try {
                     GameMidlet.instance.platformRequest(this.pendingUrl);
                  } catch (ConnectionNotFoundException e) {
                     e.printStackTrace();
                  }

                  GameMidlet.instance.notifyDestroyed();
                  return;
               }

               this.setState(this.STATE_PRODUCTS);
               return;
            // With two buttons, up and down both just flip between 0 and 1.
            case -2:
            case -1:
               if (this.layoutMode == 0) {
                  this.layoutMode = 1;
                  return;
               }

               this.layoutMode = 0;
               return;
            // The back key returns to the product state. setState resets layoutMode and the
            // wrapped description for the current product.
            case -7:
               this.setState(this.STATE_PRODUCTS);
            default:
         }
      } else if (this.state == this.STATE_TEXT_VIEW) {
         switch (keyCode) {
            case -7:
               this.setState(this.STATE_PRODUCTS);
            default:
         }
      }
   }

   /**
    * Sets state last, so the fields render reads for the new state are ready first. For products,
    * catUriAvailable is true in any mode except "wap", and in "wap" it needs a non-empty catalogue
    * URI. buyUriAvailable needs a mode other than "static" and a non-empty buy URI.
    */
   private void setState(byte newState) {
      if (newState == this.STATE_PRODUCTS) {
         this.catUriAvailable = !this.purchaseMode.equals("wap") || this.catUris[this.selectedIndex] != null && !this.catUris[this.selectedIndex].equals("");
         this.buyUriAvailable = !this.purchaseMode.equals("static") && this.buyUris[this.selectedIndex] != null && !this.buyUris[this.selectedIndex].equals("");
         if (this.focusStyle != 0) {
            GameMidlet.instance.screen.getRenderer().setFont(this.normalColor);
         }

         String descriptionText = (String)this.descriptions[this.selectedIndex * this.fieldsPerProduct + this.variantIndex];
         this.descriptionLines = GameMidlet.instance.screen.getRenderer().wrapString(descriptionText, this.screenWidth);
         // Focus starts on the buy button unless only the catalogue button is shown.
         if (this.catUriAvailable && !this.buyUriAvailable) {
            this.layoutMode = 1;
         } else {
            this.layoutMode = 0;
         }
      } else if (newState == this.STATE_URL_CONFIRM) {
         // The confirmation state always opens with the first button focused, and text is
         // rewrapped with the normal font that will draw it.
         this.layoutMode = 0;
         if (this.focusStyle != 0) {
            GameMidlet.instance.screen.getRenderer().setFont(this.normalColor);
         }

         this.bodyLines = GameMidlet.instance.screen.getRenderer().wrapString((String)this.screenLabels[3], this.screenWidth);
      } else if (newState == this.STATE_TEXT_VIEW) {
         if (this.focusStyle != 0) {
            GameMidlet.instance.screen.getRenderer().setFont(this.normalColor);
         }

         this.bodyLines = GameMidlet.instance.screen.getRenderer().wrapString((String)this.screenLabels[4], this.screenWidth);
      }

      this.state = newState;
   }
}
