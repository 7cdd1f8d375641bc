/*
 * Turns numeric resource ids or plain file names into paths under a base path, then hands each
 * path to the static ResourceManager.instance to get images, raw streams, 3D figures, textures and
 * action tables. Ids map to names through the fileNames table, offset by 1000. The figure, texture
 * and action table loaders catch IOException, log the failed path and the exception to System.err,
 * and return null; loadImage returns null without logging, and openStream catches nothing.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import com.cyreria.core.ResourceManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    // resource ids start at 1000
    public static final String getFileName(int i) {
        // Subtracts 1000 to index fileNames, so 1000 gives the first name and 1001 the second;
        // with 132 names, any id outside 1000 to 1131 throws ArrayIndexOutOfBoundsException.
        return fileNames[i - 1000];
    }

    public ResourceLoader() {
        // An empty base path means file names are used exactly as listed.
        this("");
    }
       
    public ResourceLoader(String assetsPath) {
        // Prepended by plain string concatenation with no separator added, so a directory prefix
        // has to end with its own separator.
        this.basePath = assetsPath;
    }

    public final Image loadImage(int id) {
        try {
            // Unlike the loaders below, a failure here is not logged; callers see only the null.
            return ResourceManager.instance.loadImage(basePath + getFileName(id), 2);
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Nothing is caught here, so whatever ResourceManager throws for a missing file reaches the
     * caller directly.
     */
    public final InputStream openStream(int id) {
        return ResourceManager.instance.openStream(basePath + getFileName(id), 2);
    }
    
    public final Figure loadFigure(int id) {
        try {
            return ResourceManager.instance.loadFigure(basePath + getFileName(id), 2);
        } catch (IOException e) {
            System.err.println("unable to load: " + basePath + getFileName(id));
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    public final Texture loadTexture(int id, boolean readyReplace) {
        try {
            // readyReplace is wrapped in a new Boolean for this call; a failure is logged and
            // gives null.
            return ResourceManager.instance.loadTexture(basePath + getFileName(id), new Boolean(readyReplace), 2);
        } catch (IOException e) {
            System.err.println("unable to load: " + basePath + getFileName(id));
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    public final Texture loadTexture(String fileName, boolean readyReplace) {
        try {
            // Takes a file name directly instead of an id, so names outside fileNames can be
            // loaded; basePath is still prepended.
            return ResourceManager.instance.loadTexture(basePath + fileName, new Boolean(readyReplace), 2);
        } catch (IOException e) {
            System.err.println("unable to load: " + basePath + fileName);
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    public final Figure loadFigure(String fileName) {
        try {
            return ResourceManager.instance.loadFigure(basePath + fileName, 2);
        } catch (IOException e) {
            System.err.println("unable to load: " + basePath + fileName);
            System.err.println("e: " + e.toString());
            return null;
        }
    }

    public final ActionTable loadActionTable(int id) {
        try {
            return ResourceManager.instance.loadActionTable(basePath + getFileName(id), 2);
        } catch (IOException e) {
            System.err.println("unable to load: " + basePath + getFileName(id));
            System.err.println("e: " + e.toString());
            return null;
        }
    }   
    
    private String basePath;
    /**
     * A fixed list of nineteen ids, each inside the range getFileName accepts.
     */
    public static final int ids[] = new int[]{ 1001, 1014, 1015, 1016, 1017, 1020, 1021, 1022, 1062, 1064, 1063, 1101, 1107, 1110, 1111, 1112, 1113, 1114, 1115 };
    /**
     * Indexed by id minus 1000, so a name's position fixes its id; inserting or removing a name
     * shifts the id of every later name, including those listed in ids.
     */
    private static final String fileNames[] = new String[] { "BELL.amr", "bg_generic.png", "BLKH.amr", "BLKJ.amr", "BootsBase.bmp", "BootsBlack.act", "BootsBlue.act", "BootsGreen.act", "BootsOrange.act", "BootsRed.act", "BootsWhite.act", "boxerstats.stats", "careerguy.mbac", "careerguy.mtra", "career_cursors.png", "createchamp_option_slider.png", "ealogo_ring.png", "ealogo_text.png", "easports.amr", "eight.mbac", "fg_fightnight.png", "fg_fightstats.png", "fight.png", "five.mbac", "font.png", "fontblack.png", "font_ext.png", "font_gunplay.png", "font_gunplay_ext.png", "font_gunplay_small.png", "font_gunplay_small_ext.png", "four.mbac", "GlovesBase.bmp", "GlovesBlack.act", "GlovesBlue.act", "GlovesGreen.act", "GlovesOrange.act", "GlovesRed.act", "GlovesWhite.act", "head_barrera.bmp", "head_barrera.mbac", "head_careerguy.mbac", "head_careerguy.mtra", "head_delahoya.bmp", "head_delahoya.mbac", "head_gatti.bmp", "head_gatti.mbac", "head_hatton.bmp", "head_hatton.mbac", "head_hopkins.bmp", "head_hopkins.mbac", "head_paquiao.bmp", "head_paquiao.mbac", "head_royjones.bmp", "head_royjones.mbac", "head_toney.bmp", "head_toney.mbac", "head_ward.bmp", "head_ward.mbac", "head_winky.bmp", "head_winky.mbac", "HITMATH.amr", "hud.png", "hudtop_training.png", "hud_corners.png", "icon.png", "nine.mbac", "one.mbac", "PNCHH.amr", "PNCHL.amr", "PNCHM.amr", "preknockoutedging.bmp", "RefEight.amr", "RefFive.amr", "RefFour.amr", "RefNine.amr", "RefOne.amr", "RefSeven.amr", "RefSix.amr", "RefTen.amr", "Refthree.amr", "RefTwo.amr", "ring.bmp", "ring.mbac", "seven.mbac", "ShortsBase.bmp", "ShortsBlack.act", "ShortsBlue.act", "ShortsGreen.act", "ShortsOrange.act", "ShortsRed.act", "ShortsWhite.act", "six.mbac", "Skin01.act", "Skin02.act", "Skin03.act", "Skin04.act", "Skin05.act", "Skin06.act", "SkinBase.bmp", "smallfont.png", "splash.png", "staples.bmp", "staples.mbac", "sweat.bmp", "TEN.amr", "ten.mbac", "tencount.png", "three.mbac", "two.mbac", "ui_bg_careercentral.png", "ui_bg_createchamp.png", "ui_buttons.png", "ui_softkey.png", "ui_softkey_ingame.png", "vs.png", "animdata.mks", "animdata.mky", "strings_de.bin", "strings_en.bin", "strings_es.bin", "strings_fr.bin", "strings_it.bin", "modelanims.3da", "font.mxf", "fontblack.mxf", "font_ext.mxf", "font_gunplay.mxf", "font_gunplay_ext.mxf", "font_gunplay_small.mxf", "font_gunplay_small_ext.mxf", "smallfont.mxf" };
}
