/*
 * Launches a game while painting a centred message over a solid background. configure sets an
 * optional game name and an index, then fetches a shared string array from the application store.
 * show starts the game only while the module is in its default state, falling back to the
 * descriptor's "Game" property. paint draws the indexed string, and clearData drops the name and
 * empties the array.
 */
package com.cyreria.modules;

import com.cyreria.core.AppContext;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game and paints a centred message on a coloured background meanwhile.
 */
public class LoadingModule extends MenuItem {
    private byte defaultState = 0;
    private Object[] resources;
    private byte resourceIndex;
    String gameName = null;

    public final byte getModuleType() {
        return 4;
    }

    /**
     * When non-null, arguments must hold a String then a Byte; a null array keeps the previous
     * name and index.
     */
    public final void configure(Object[] arguments) {
        if (arguments != null) {
            this.gameName = (String)arguments[0];
            this.resourceIndex = ((Byte)arguments[1]).byteValue();
        }

        // Resetting to the default state lets the next show start the game.
        this.state = this.defaultState;
        resources = (Object[])AppContext.instance.store.get(1347);
    }

    public final boolean isReusable() {
        return false;
    }

    public final String getModuleName() {
        return "f";
    }

    public final void show(byte mode) {
        if(this.state == this.defaultState) {
            AppContext.instance.canvas.clearScreen();
            
            // Fall back to the game named in the application descriptor
            if( gameName == null ) {
                gameName = ((MIDlet)AppContext.instance).getAppProperty( "Game" );
            }

            AppContext.instance.startGame( gameName );
        }
    }

    public final void clearData() {
        // With the name cleared, a later show without configure uses the descriptor property.
        this.gameName = null;
        if (resources != null) {
            for(int i = 0; i < resources.length; ++i) {
                resources[i] = null;
            }
        }

        this.resources = null;
    }

    public final void paint(Graphics g) {
        if(AppContext.instance.canvas != null) {
            g.setColor(19855);
            g.fillRect(0, 0, AppContext.instance.canvas.getWidth(), AppContext.instance.canvas.getHeight());
            String text;
            // Requires configure to have run so resources is non-null and resourceIndex is within
            // its bounds.
            if((text = (String)this.resources[this.resourceIndex]) != null) {
                AppContext.instance.canvas.getTextRenderer().drawText(g, text, AppContext.instance.canvas.getWidth() / 2, AppContext.instance.canvas.getHeight() / 2, AppContext.instance.canvas.getWidth(), 65);
            }
        }

    }
}
