/*
 * A two-screen menu module: first a list of text labels from which the user picks an item, then a
 * list of two fixed game images plus an optional third image chosen by that item. The constructor
 * pulls images and labels from the shared resource table and precomputes the total heights that
 * both screens use to space their rows. renderScreen draws whichever screen the inherited state
 * field selects, and handleKeyCode moves the selection, switches screens or starts another module.
 * updateState can skip the label screen when a saved selection exists, and releaseResources drops
 * every image and label reference.
 */
package com.cyreria.modules;

import com.cyreria.core.AppCore;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMenu extends Module implements Screen {
    /**
     * stateMenu and stateDetail are the two values compared against the inherited state field;
     * itemCount starts at the two fixed game rows and becomes three when extra images exist.
     */
    private byte stateMenu = 0;
    private byte stateDetail = 1;
    private byte itemCount = 2;
    private byte padding = 3;
    /**
     * selectedItem indexes both labels and extraItems, so extraItems is read at every index a
     * label can take.
     */
    private byte selectedItem = 0;
    /**
     * Ranges over 0..itemCount-1, where 0 and 1 are the fixed images and 2 is the extra image.
     */
    private byte selectedGame = 0;
    Image itemImage;
    Image itemSelectedImage;
    Image backImage;
    Image leftArrowImage;
    Image rightArrowImage;
    private byte bgColor = -1;
    private Object[] extraItems;
    Object[] menuImages;
    /**
     * Holds the two fixed image heights, and grows by the extra image height each time the detail
     * screen is entered.
     */
    int menuImagesHeight = 0;
    Object[] labels;
    int labelsTotalHeight = 0;

    public MainMenu() {
        this.backImage = (Image) AppCore.instance.resources.get(10033);
        this.leftArrowImage = (Image) AppCore.instance.resources.get(12769);
        this.rightArrowImage = (Image) AppCore.instance.resources.get(13050);
        this.labels = (Object[]) (Object[]) AppCore.instance.resources.get(40740);
        this.itemImage = (Image) AppCore.instance.resources.get(13625);
        this.itemSelectedImage = (Image) AppCore.instance.resources.get(16007);
        // Assumes every label row is exactly as tall as itemImage, e.g. 4 labels with a 20 px
        // image give 80.
        this.labelsTotalHeight = this.itemImage.getHeight() * this.labels.length;
        this.menuImages = (Object[]) (Object[]) AppCore.instance.resources.get(40674);

        // Only the first two entries are summed, matching the two fixed rows drawn by
        // drawGameList.
        for (int index = 0; index < 2; ++index) {
            this.menuImagesHeight += ((Image) this.menuImages[index]).getHeight();
        }

        // When this is null, itemCount stays 2 and the third row is never drawn or selectable.
        this.extraItems = (Object[]) (Object[]) AppCore.instance.getModuleData("h", (byte) 7);
        if (this.extraItems != null) {
            ++this.itemCount;
        }

        this.bgColor = AppCore.instance.canvas.getTextRenderer().loadStyle(44220);
    }

    public final byte getKind() {
        return 4;
    }

    public final void updateState(Object[] args) {
        if (this.state != this.stateDetail) {
            boolean hasSelection;
            // Without a saved selection the module opens on the label screen; otherwise it goes
            // straight to the game list.
            if (!(hasSelection = this.readSavedSelection())) {
                this.state = this.stateMenu;
                return;
            }

            // Adds the third row's height so drawGameList's free-space split accounts for it.
            if (this.extraItems != null) {
                this.menuImagesHeight += ((Image) this.extraItems[this.selectedItem]).getHeight();
            }

            this.state = this.stateDetail;
        }

    }

    public final void onSignal(byte signal) {
    }

    public final boolean isDone() {
        return false;
    }

    public final boolean readSavedSelection() {
        byte saved;
        // A value of -1 means no selection was saved.
        if ((saved = AppCore.instance.getSavedSelection()) == -1) {
            return false;
        } else {
            this.selectedItem = saved;
            return true;
        }
    }

    private void drawArrows(Graphics graphics, boolean showLeft, boolean showRight, int width, int height) {
        // Anchor 36 is BOTTOM|LEFT, pinning the back image to the bottom-left corner; the arrows
        // use VCENTER with RIGHT (10) or LEFT (6), centred on that strip.
        graphics.drawImage(this.backImage, 0, height, 36);
        int backHeight = this.backImage.getHeight();
        if (showRight) {
            graphics.drawImage(this.rightArrowImage, width, height - backHeight / 2, 10);
        }

        if (showLeft) {
            graphics.drawImage(this.leftArrowImage, 0, height - backHeight / 2, 6);
        }

    }

    private void drawLabelList(Graphics graphics, int width, int height) {
        int itemHeight = this.itemImage.getHeight();
        int textHeight = AppCore.instance.canvas.getTextRenderer().getFontHeight();
        int spacing;
        // The free height is split into labels.length+1 equal gaps and the first row starts one
        // gap down, e.g. height 200, back 30, labels 80, 4 labels gives (200-30-80)/5 = 18 and
        // rows at 18, 56, 94, 132; with no free space the gap is 1 so rows stack.
        int y = spacing = (spacing = height - this.backImage.getHeight() - this.labelsTotalHeight) <= 0 ? 1 : spacing / (this.labels.length + 1);

        for (int index = 0; index < this.labels.length; ++index) {
            if (this.selectedItem == index) {
                graphics.drawImage(this.itemSelectedImage, width / 2, y, 17);
            } else {
                graphics.drawImage(this.itemImage, width / 2, y, 17);
            }

            // Text is centred vertically in its row: a 20 px row and 12 px font give an offset of
            // 4.
            AppCore.instance.canvas.getTextRenderer().drawText(graphics, (String) this.labels[index], width / 2, y + (itemHeight - textHeight) / 2, width, 17);
            y += spacing + itemHeight;
        }

        // The label screen shows only the left arrow.
        this.drawArrows(graphics, true, false, width, height);
    }

    private void drawGameList(Graphics graphics, int width, int height) {
        int freeSpace;
        int spacing;
        // Same gap scheme with itemCount+1 gaps, but the first row starts one pixel below the
        // first gap.
        int y = (spacing = (freeSpace = height - this.backImage.getHeight() - this.menuImagesHeight) <= 0 ? 1 : freeSpace / (this.itemCount + 1)) + 1;
        int offset = 0;
        this.drawArrows(graphics, true, true, width, height);

        for (int index = 0; index < this.itemCount; ++index) {
            Image image;
            if (index == 2) {
                image = (Image) this.extraItems[this.selectedItem];
            } else {
                image = (Image) this.menuImages[index];
            }

            int imageHeight = image.getHeight();
            int x = (width - image.getWidth()) / 2;
            int boxHeight = 0;
            // The box is the extra image plus padding above and below, e.g. a 40 px image gives
            // 46.
            if (this.extraItems != null) {
                boxHeight = ((Image) this.extraItems[this.selectedItem]).getHeight() + 2 * this.padding;
            }

            if (index == 2) {
                graphics.setColor(16777215);
                graphics.fillRect(0, y, width, boxHeight);
                // Anchored VCENTER|LEFT at the box's middle, so the image sits vertically centred
                // in the white box.
                graphics.drawImage(image, x, y + (boxHeight >> 1), 6);
                if (index == this.selectedGame) {
                    graphics.setColor(16754725);
                    int inset = 0;
                    // Three nested one-pixel rectangles form a 3 px highlight border inside the
                    // box edges.
                    graphics.drawRect(0, y, width - 1, boxHeight + 0 - 1);
                    graphics.drawRect(1, y + 1, width - 3, boxHeight + 0 - 3);
                    graphics.drawRect(2, y + 2, width - 5, boxHeight + 0 - 5);
                }
            } else {
                graphics.drawImage(image, x, y, 20);
                if (index == this.selectedGame) {
                    graphics.setColor(16754725);
                    // For fixed rows the border runs from three pixels above the image to two
                    // below it, shrinking one pixel inward each pass.
                    graphics.drawRect(0, y - 3, width - 1, imageHeight + 5);
                    graphics.drawRect(1, y - 2, width - 3, imageHeight + 3);
                    graphics.drawRect(2, y - 1, width - 5, imageHeight + 1);
                }
            }

            y += spacing + imageHeight;
        }
    }

    public final void renderScreen(Graphics graphics) {
        int width = AppCore.instance.canvas.getScreenWidth();
        int height = AppCore.instance.canvas.getScreenHeight();
        // Applies the style loaded in the constructor before anything is drawn this frame.
        AppCore.instance.canvas.getTextRenderer().applyStyle(this.bgColor);
        Graphics target = graphics;
        graphics.setColor(19855);
        // The whole screen is refilled every frame, so nothing from the previous screen remains.
        target.fillRect(0, 0, width, height);
        if (this.state == this.stateMenu) {
            this.drawLabelList(target, width, height);
        } else if (this.state == this.stateDetail) {
            this.drawGameList(target, width, height);
        }

    }

    // -21, -20 and '5' select, -6 and '8' move forward, -1 and '2' move back, -22 exits
    public final void handleKeyCode(int keyCode) {
        if (this.state == this.stateMenu) {
            switch (keyCode) {
                case -21:
                case -20:
                case 53:
                    // Entering the game list adds the extra image height here too, then notifies
                    // the canvas of the state change.
                    if (this.extraItems != null) {
                        this.menuImagesHeight += ((Image) this.extraItems[this.selectedItem]).getHeight();
                    }

                    this.state = this.stateDetail;
                    if (AppCore.instance.canvas != null) {
                        AppCore.instance.canvas.onStateChanged();
                    }
                    break;
                case -6:
                case 56:
                    // Wraps from the last label back to the first.
                    ++this.selectedItem;
                    if (this.selectedItem > this.labels.length - 1) {
                        this.selectedItem = 0;
                    }
                    break;
                case -1:
                case 50:
                    --this.selectedItem;
                    if (this.selectedItem < 0) {
                        // The cast assumes the label count fits in a byte.
                        this.selectedItem = (byte) (this.labels.length - 1);
                    }
            }
        } else if (this.state == this.stateDetail) {
            switch (keyCode) {
                case -22:
                    ((MIDlet) AppCore.instance).notifyDestroyed();
                    break;
                case -21:
                case -20:
                case 53:
                    // Rows 0 and 1 launch module "f" with the "Game-1" or "Game-2" application
                    // property and the chosen item; row 2 launches module "h", passing this module
                    // and the item.
                    if (this.selectedGame < 2) {
                        String gameProperty = ((MIDlet) AppCore.instance).getAppProperty("Game-" + (this.selectedGame + 1));
                        AppCore.instance.startModule("f", new Object[]{gameProperty, new Byte(this.selectedItem)}, true);
                    } else {
                        AppCore.instance.startModule("h", new Object[]{this, new Byte(this.selectedItem)}, false);
                    }

                    return;
                case -6:
                case 56:
                    ++this.selectedGame;
                    // Wraps within itemCount, so the third row is reachable only when extraItems
                    // exists.
                    if (this.selectedGame > this.itemCount - 1) {
                        this.selectedGame = 0;
                    }
                    break;
                case -1:
                case 50:
                    --this.selectedGame;
                    if (this.selectedGame < 0) {
                        this.selectedGame = (byte) (this.itemCount - 1);
                    }
            }
        }

    }

    /**
     * After this runs every image and label field is null, so the screen can no longer be
     * rendered.
     */
    public final void releaseResources() {
        this.itemImage = null;
        this.itemSelectedImage = null;
        this.backImage = null;
        this.leftArrowImage = null;
        this.rightArrowImage = null;
        if (this.extraItems != null) {
            for (int index = 0; index < this.extraItems.length; ++index) {
                this.extraItems[index] = null;
            }
        }

        this.extraItems = null;
        if (this.menuImages != null) {
            for (int index = 0; index < this.menuImages.length; ++index) {
                this.menuImages[index] = null;
            }
        }

        this.menuImages = null;
        if (this.labels != null) {
            for (int index = 0; index < this.labels.length; ++index) {
                this.labels[index] = null;
            }
        }

        this.labels = null;
    }

    public final String getName() {
        return "l";
    }
}
