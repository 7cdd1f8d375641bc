/*
 * Loads image resources by numeric id, and can rewrite the palette of an indexed-color PNG in
 * memory before decoding it. loadImageWithOverride finds the remap entry for an id, or uses a
 * default. loadTransformedImage then reads the resource bytes through openImageStream, checks the
 * PNG signature and IHDR header, and walks the chunks to PLTE. It applies one of four palette
 * transforms in place, rewrites the PLTE checksum with computeCrc and hands the bytes to
 * Image.createImage. Each instance builds its crcTable in its constructor and prepends its
 * resourcePrefix to every resource name. Static tables hold resource names and sizes, per-boxer
 * data, palette remap tables and transform configurations.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * This class is responsible for manipulating the palettes of PNG images
 * on demand.
 */
public final class PngImageLoader
{   
    // Resource sizes in bytes, indexed by resource id - 1000
    private static final long[]  imageSizes = { 6404,6049, 4724, 9514, 6989, 4370,	4997, 4694, 4692, 4444, 3875, 2935, 3292, 2456, 1937, 1707, 9010, 1874, 1813, 1782, 1853, 1777, 1531, 2824, 1356, 1392, 1362, 1368, 1369, 1230, 1722, 2254, 1913, 3512, 1970, 3432, 1818, 3468, 1914, 3582, 1903, 3410, 1904, 3662, 1867, 3247, 1808, 3511, 3269, 1828, 1897, 3410, 2236, 6786, 1159, 2446, 1321, 2904, 6917, 416, 1001, 5394, 1254, 2210, 1952, 2375, 1979, 1637, 1830, 1144, 2796, 1205, 1365,	1493, 1147, 246, 1312, 145, 4062, 1795, 164, 3094, 3183, 305, 953, 1206, 1479, 1316, 2448,	2917, 2828, 4746, 1411,	1432, 1401, 1885, 1475, 1401, 2830, 17420, 7002, 6544, 6901, 6806,
        6767, 13, 561, 393, 561, 13, 561 };
    
    /**
     * Prepended to every file name from imageFileNames before a resource lookup, with no separator
     * added; with prefix "/" and id 1000 the lookup name is "/arena_bg_archway.png".
     */
    private String resourcePrefix;
    
    // Contains all the paletteRemap* arrays
    public static final int [][][] paletteRemapTables;
    
    // Resource file names, indexed by resource id - 1000
    private static final String [] imageFileNames = {
    "arena_bg_archway.png",
    "arena_bg_shed.png",
    "arena_bg_staples.png",
    "arena_bg_state_palace.png",
    "arena_bg_windy_city.png",
    "arena_render_archway.png",
    "arena_render_shed.png",
    "arena_render_staples.png",
    "arena_render_state_palace.png",
    "arena_render_windy_city.png",
    "arms1.png",
    "arms2.png",
    "arms3.png",
    "arms4.png",
    "arms5.png",
    "bell.png",
    "bg_generic.png",
    // Boxer 0
    "boxer00_a_head.png",
    "boxer00_b_head.png",
    "boxer00_c_head.png",
    "boxer00_d_head.png",
    "boxer00_e_head.png",
    "boxer00_portrait_belt.png",
    "boxer00_portrait_bg.png",
    "boxer00_portrait_facea.png",
    "boxer00_portrait_faceb.png",
    "boxer00_portrait_facec.png",
    "boxer00_portrait_faced.png",
    "boxer00_portrait_facee.png",
    "boxer00_portrait_gloves.png",
    "boxer00_portrait_shorts.png",
    "boxer00_portrait_skin.png",
    // Boxer 1
    "boxer01_gatti_head.png",
    "boxer01_gatti_portrait.png",
    // Boxer 2
    "boxer02_hopkins_head.png",
    "boxer02_hopkins_portrait.png",
    // Boxer 4
    "boxer04_delahoya_head.png",
    "boxer04_delahoya_portrait.png",
    // Boxer 5
    "boxer05_jones_head.png",
    "boxer05_jones_portrait.png",
    // Boxer 7
    "boxer07_hatton_head.png",
    "boxer07_hatton_portrait.png",
    // Boxer 8
    "boxer08_toney_head.png",
    "boxer08_toney_portrait.png",
    // Boxer 9
    "boxer09_barrera_head.png",
    "boxer09_barrera_portrait.png",
    // Boxer 10
    "boxer10_manny_head.png",
    "boxer10_pacquiao_portrait.png",
    // Boxer 11
    "boxer11_winky_portrait.png",
    "boxer11_wright_head.png",
    // Boxer 12
    "boxer12_ward_head.png",
    "boxer12_ward_portrait.png",
    // Boxer 13
    "boxer13_sparrer_head.png",
    "ea_logo.png",
    "effect.png",
    "fg_fightnight.png",
    "fg_fightstats.png",
    "fnr3_logo.png",
    "fnr3_splash_guy.png",
    "font.png",
    "font_ext.png",
    "font_gunplay.png",
    "font_gunplay_ext.png",
    "gloves.png",
    "gloves2.png",
    "gloves3.png",
    "gloves4.png",
    "head1.png",
    "head_custom.png",
    "highlight_square.png",
    "hudroundbanners.png",
    "hud_bg_cnr.png",
    "hud_bg_line.png",
    "hud_bg_time.png",
    "hud_corners.png",
    "icon.png",
    "ko.png",
    "punch.mid",
    "ropes.png",
    "rope_fore.png",
    "roundbell.mid",
    "shorts.png",
    "shorts2.png",
    "smallfont.png",
    "smallfont_ext.png",
    "sweat.png",
    "tencount.png",
    "tencountcorners.png",
    "torso.png",
    "torso2.png",
    "torso3.png",
    "tournament_belt.png",
    "ui_bar.png",
    "ui_buttons.png",
    "ui_buttons_big.png",
    "ui_softkey.png",
    "ui_softkey_ingame.png",
    "vs.png",
    "animdata.mks",
    "animdata.mky",
    "strings_de.bin",
    "strings_en.bin",
    "strings_es.bin",
    "strings_fr.bin",
    "strings_it.bin",
    "font.mxf",
    "font_ext.mxf",
    "font_gunplay.mxf",
    "font_gunplay_ext.mxf",
    "smallfont.mxf",
    "smallfont_ext.mxf",
    };
     
    
    /**
     * Ids in the same 1000-based space that getImageName and getImageSize use, mostly ascending.
     * Ids 1059 to 1062, 1075, 1077, 1080, 1083 and 1084 are absent; these map to the font, icon,
     * .mid and smallfont entries. The list also runs 1074, 1070 and 1079, 1078 out of order.
     */
    public static final int[] imageIds = {
        1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015,
        1016, 1017, 1018, 1019, 1020, 1021, 1022, 1023, 1024, 1025, 1026, 1027, 1028, 1029, 1030, 1031, 1032,
        1033, 1034, 1035, 1036, 1037, 1038, 1039, 1040, 1041, 1042, 1043, 1044, 1045, 1046, 1047, 1048, 1049,
        1050, 1051, 1052, 1053, 1054, 1055, 1056, 1057, 1058, 1063, 1064, 1065, 1066, 1067, 1068, 1069, 1071,
        1072, 1073, 1074, 1070, 1076, 1079, 1078, 1081, 1082, 1085, 1086, 1087, 1088, 1089, 1090, 1091, 1092,
        1093, 1094, 1095, 1096, 1097
    };
    
    
    /**
     * One {first name, last name} row per boxer, twenty rows; row i lines up with row i of
     * boxerStats and boxerRatings, as their row comments show.
     */
    public static final String [][] boxerNames = {
        {"Oscar", "De La Hoya"},
        {"Roy", "Jones Jr."},
        {"Manny", "Pacquiao"},
        {"Marco-A.", "Barrera"},
        {"Bernard", "Hopkins"},
        {"James", "Toney"},
        {"Arturo", "Gatti"},
        {"Micky", "Ward"},
        {"Winky", "Wright"},
        {"Ricky", "Hatton"},

        {"Hunter", "Carter"},
        {"Sven", "Higgins"},
        {"Isaac", "Coleman"},
        {"Akira", "Saito"},
        {"James", "Burton"},
        {"Darrion", "Norris"},
        {"Rosendo", "Salazar"},
        {"Azumah", "Simmons"},
        {"Nathan", "Fowler"},
        {"Andrew", "Fleming"}
    };
    
    /**
     * Five ints per boxer, in the same row order as boxerNames; its row count (20) is what
     * getBoxerCount reports, so a row added here without matching rows in the parallel tables puts
     * the count out of step with them.
     */
    public static final int [][] boxerStats = {
        {650, 750, 65, 85, 75}, // Oscar
        {750, 650, 80, 80, 65}, // Roy
        {550, 850, 75, 85, 65}, // Manny
        {700, 750, 70, 75, 75}, // Marco
        {750, 700, 80, 70, 70}, // Bernard
        {800, 650, 75, 75, 70}, // James
        {700, 800, 65, 70, 80}, // Arturo
        {850, 700, 80, 60, 75}, // Micky
        {700, 850, 70, 85, 55}, // Winky 
        {600, 850, 70, 80, 70}, // Ricky
        
        {800, 800, 65, 68, 65}, // Hunter
        {800, 800, 75, 55, 65}, // Sven
        {800, 800, 65, 68, 55}, // Isaac
        {800, 800, 60, 70, 60}, // Akira
        {750, 750, 50, 55, 50}, // James
        {750, 750, 40, 60, 40}, // Darrion
        {750, 750, 55, 55, 40}, // Rosendo
        {650, 670, 50, 50, 40}, // Azumah
        {650, 670, 40, 50, 50}, // Nathan
        {650, 670, 45, 45, 45}, // Andrew
        };
    
    /**
     * Six ints per boxer, parallel by row to boxerNames and boxerStats.
     */
    public static final int [][] boxerRatings = {
        {80, 30, 50, 50, 50, 20}, // Oscar
        {80, 40, 40, 50, 50, 20}, // Roy
        {80, 30, 50, 50, 50, 20}, // Manny
        {80, 30, 50, 50, 50, 20}, // Marco
        {80, 30, 50, 50, 50, 20}, // Bernard
        {80, 40, 40, 50, 50, 20}, // James
        {80, 40, 50, 50, 50, 20}, // Arturo
        {80, 10, 50, 50, 50, 20}, // Micky
        {80, 30, 40, 50, 50, 20}, // Winky 
        {80, 30, 40, 50, 50, 20}, // Ricky

        {80, 40, 40, 40, 30, 15}, // Hunter
        {80, 40, 40, 40, 30, 15}, // Sven
        {80, 50, 40, 40, 30, 15}, // Isaac
        {70, 50, 30, 30, 30, 15}, // Akira
        {70, 60, 30, 30, 30, 15}, // James
        {70, 60, 30, 30, 30, 15}, // Darrion
        {70, 60, 30, 30, 30, 15}, // Rosendo
        {60, 60, 20, 20, 30, 15}, // Azumah
        {60, 60, 20, 20, 30, 15}, // Nathan
        {60, 60, 20, 20, 30, 15}, // Andrew
    };
    
    public static final long getImageSize(int imageId) {
        // Resource ids start at 1000, so id 1003 reads imageSizes[3] = 9514; an id below 1000 or
        // above 1110 throws ArrayIndexOutOfBoundsException.
        return imageSizes[imageId - 1000];
    }
    public static final String getImageName(int imageId) {
        // Same 1000-based indexing as getImageSize, so both tables must keep the same order and
        // length (111 entries each); id 1003 gives "arena_bg_state_palace.png".
        return imageFileNames[imageId - 1000];
    }
    public static final int getBoxerCount() {
        // Counts the rows of boxerStats, so callers iterating boxers rely on the other boxer
        // tables having at least as many rows.
        return boxerStats.length;
    }
    
    /**
     * Creates a PNG Image Loader
     */
    public PngImageLoader() {
        // An empty prefix means file names are passed as they are. Class.getResourceAsStream
        // resolves a name without a leading "/" relative to the class's package.
        this.resourcePrefix = "";
        // computeCrc reads crcTable, so each constructor must build it before any transformed
        // load.
        initCrcTable();
    }
    
    /**
     * Creates a PNG Image loader with the given resource prefix string.
     * @param resourcePrefix the image prefix, eg. a ZIP directory path
     */
    public PngImageLoader(String resourcePrefix) {
        // Stored as given; a directory prefix needs its own trailing separator, since names are
        // appended directly.
        this.resourcePrefix = resourcePrefix;
        initCrcTable();
    }
    
    /**
     * 256 precomputed CRC-32 remainders, one per byte value, filled by initCrcTable and read by
     * computeCrc; held per instance, so each loader builds its own copy.
     */
    private int [] crcTable;
    
    /** Make the CRC table, for faster CRC calculations */
    private void initCrcTable() {
        // One entry for each possible byte value, so computeCrc can process a byte with one lookup
        // instead of eight shift steps.
        this.crcTable = new int[256];
        int n, k;
        int crc;
        for (n = 0; n <= 255; n++) {
            // Each entry is the remainder of one byte value shifted through eight rounds of the
            // bit-reflected CRC-32 polynomial used by PNG chunk checksums; entry 0 stays 0.
            crc = n;
            for (k = 8; k > 0; k--) {
                // Unsigned shifts (>>>) keep the sign bit from smearing into the top bits, since
                // Java ints are signed and the polynomial sets bit 31.
                if ((crc & 1) == 1)
                    crc = (crc >>> 1) ^ 0xedb88320;
                else
                    crc = crc >>> 1;
            }
            // After exactly eight rounds every bit of the starting byte has been shifted out,
            // leaving the byte's contribution to the running CRC.
            this.crcTable[n] = crc;
        }
    }

    /**
    * Compute the 32-Bit CRC Checksum for the given bytes.
    * @param bytes the bytes to perform CRC computation on
    * @param offset the offset in 'bytes' where to start
    * @param length count of bytes in 'byte' that should be included
    * @return the CRC checksum as 32 Bit integer
    */
    public final int computeCrc(byte [] bytes, int offset, int length)
    {
        // The register starts at all ones and is inverted at the end, as the PNG CRC definition
        // requires; without both steps the value written into the PLTE chunk would not match what
        // a decoder computes.
        int c = 0xffffffff;
        int n, k;

        // Covers bytes offset to offset + length - 1; a length of 0 returns the CRC of nothing,
        // which is 0 after the final inversion.
        for(n = offset; n < offset + length; n++) {
            // bytes[n] is signed and sign-extends when xored into the int, but the & 0xff keeps
            // only the low byte, so the table index is always 0..255.
            k = (c ^ bytes[n]) & 0xff;
            // Shifts out the processed byte and folds in the precomputed remainder for it, one
            // table lookup per byte.
            c = (c >>> 8) ^ crcTable[k];
        }
        
        // Final inversion; the result is returned as a signed int, so checksums with bit 31 set
        // come back negative.
        c ^= 0xffffffff;
        return c;
    }
    
    private int readInt(byte [] imageData, int offset) {
        // Big-endian 32-bit read, the byte order PNG uses for chunk lengths; bytes 00 00 00 0D
        // give 13. Each byte is masked to 0..255 first so negative bytes do not carry sign bits
        // into the sum.
        int intval = ((imageData[offset] & 0xFF) << 24) + ((imageData[offset + 1] & 0xFF) << 16) + ((imageData[offset + 2] & 0xFF) << 8) + (imageData[offset + 3] & 0xFF);
        return intval;
    }

    private String readChunkType(byte [] imageData, int offset) {
        try {
            // Builds the four-character chunk type by casting each byte to a char; ASCII type
            // letters such as 'P','L','T','E' map straight through.
            return new String(new StringBuffer().append(new Character((char) imageData[offset]).toString()).append(new Character((char) imageData[offset + 1]).toString()).append(new Character((char) imageData[offset + 2]).toString()).append(new Character((char) imageData[offset + 3]).toString()).toString());
        } catch (Exception e) {
            // Any failure while building the string, such as an offset past the end of the buffer,
            // yields null instead of an exception.
            return null;
        }
    }

    private int toUnsigned(byte input) {
      // Masking undoes Java's signed bytes, so the signature byte 0x89, stored as -119, compares
      // as 137.
      return 0xFF & input;
  }
    
    public final Image loadImage(int imageId) {
        try {
            // Unlike loadTransformedImage, this path lets the platform read and decode the named
            // resource with no size table and no palette change.
            return Image.createImage(new StringBuffer().append(resourcePrefix).append(getImageName(imageId)).toString());
        } catch (java.io.IOException e) {
            // On a failed load the full resource name and exception go to stderr, and the caller
            // receives null, not an exception.
            System.err.println(new StringBuffer().append(resourcePrefix).append(getImageName(imageId)).append(": ").append(e).toString());
            return null;
        }
    }
    
    public final Image loadImageWithOverride(int imageId, int [] imageRemaps, int [] imageRemapDefault) {
        boolean remapFound = false;
        // Holds mode and three parameters copied from a matching entry; only used when a match is
        // found.
        int [] remap = {0,0,0,0};
        
        
        // Find the current remap for this image, if there is one
        for(int iRemap = 0; iRemap < imageRemaps.length; iRemap += 5) {
            // imageRemaps is a flat list of five-int entries {imageId, mode, p1, p2, p3}, scanned
            // in steps of 5, so its length is expected to be a multiple of 5. A matching id in a
            // short trailing entry would read past the end.
            if(imageRemaps[iRemap] == imageId) {
                // Drops the id and keeps {mode, p1, p2, p3}, the layout loadTransformedImage reads
                // from index 0 onward.
                remap[0] = imageRemaps[iRemap + 1];
                remap[1] = imageRemaps[iRemap + 2];
                remap[2] = imageRemaps[iRemap + 3];
                remap[3] = imageRemaps[iRemap + 4];
                remapFound = true;
                // The first entry whose id matches wins; later duplicates for the same id are
                // never reached.
                break;
            }
        }

        // With no entry for this id the shared default remap is used, so every image goes through
        // the transform path even when it needs no change (mode 0).
        if(remapFound) {
            // Use the found palette remap on the current image
            return loadTransformedImage(imageId, remap);
        } else {
            // Use the standard remap on the current image
            return loadTransformedImage(imageId, imageRemapDefault);
        }
    }
    
    /**
     * Returns an image whose palette is transformed according to the given remap.
     * @param imageId id of the image (both to be loaded and transformed)
     * @param imageRemap array with the transform mode at index 0, followed by its three parameters
     */
    public final Image loadTransformedImage(int imageId, int [] imageRemap) {        
        // Reads the whole resource into memory, patches the palette bytes in place and decodes the
        // patched buffer, returning null at any failed step.
        InputStream imageStream;
        // The byte count comes from imageSizes, not from the stream; if the resource is longer
        // only this many bytes are used, and if it is shorter the tail of the buffer stays zero.
        int sizeEstimateBytes = (int)getImageSize(imageId);
        byte [] imageData;
            
        try {
            imageStream = openImageStream(imageId);
            // Buffer size comes from the imageSizes table for this id, so the table must match the
            // packaged resource exactly.
            imageData = new byte[sizeEstimateBytes];
            // A resource shorter than expected is not detected here and shows up later as a failed
            // signature, chunk walk or image decode.
            SpriteSet.readAll(imageStream, imageData);
        } catch (IOException e) {
            // A missing resource or read failure is reported on stderr with the resource name and
            // ends the load with null.
            System.err.println(new StringBuffer().append("Error loading and transforming image: ").append(resourcePrefix).append(getImageName(imageId)).append(": ").append(e.toString()).toString());
            return null;
        }
        
        // The first 8 bytes of the PNG file are the 'magic' identifier bytes and will not be transformed
        if( this.toUnsigned(imageData[0]) != 0x89
            || this.toUnsigned(imageData[1]) != 0x50
            || this.toUnsigned(imageData[2]) != 0x4E
            || this.toUnsigned(imageData[3]) != 0x47
            || this.toUnsigned(imageData[4]) != 0x0D
            || this.toUnsigned(imageData[5]) != 0x0A
            || this.toUnsigned(imageData[6]) != 0x1A
            || this.toUnsigned(imageData[7]) != 0x0A) {
            // Rejects any buffer that does not start with the eight-byte PNG signature, including
            // one whose read came up short and left zeros at the start.
            System.out.println("PNG Signature not found");
            return null; // PNG Signature byte mismatch
        }
        
        // PNG Signature ok, search for IHDR chunk

        int pos = 8; //PNG Signature length is 8 bytes
        // Offset 8 is the first chunk after the signature; PNG requires that to be IHDR, so its
        // length and type are read from fixed positions.
        int length = this.readInt(imageData, pos);
        // Read the image's chunk type, should be 'IHDR'
        String chunkType = this.readChunkType(imageData, pos + 4);
        int imageBitdepth = 0; // must be 4 or 8 for our indexed-color PNGs
        int imageColorType = 0; // must be 3 for our indexed-color PNGs

        // Bit depth and color type stay 0 unless the first chunk really is IHDR, which makes the
        // check below reject the image.
        if (length > 0 && chunkType.equals("IHDR")) {
            // Found the correct IHDR chunk in the correct order
            // PNG Specfication says: Each chunk consists of four parts:
            // Data length (4 bytes) Chunk type (4 bytes) Chunk data (length bytes) CRC (4 bytes)
            // Therefore the 'bitDepth' (1 byte) is at the 16th byte of the IDHR chunk and
            // the 'colorType' indicator (1 byte) is at the 17th byte
            imageBitdepth = imageData[24]; 
            // Offsets: signature 0..7, IHDR length 8..11, type 12..15, width 16..19, height
            // 20..23, so bit depth is byte 24 and color type byte 25.
            imageColorType = imageData[25];
        }

        // Color type 3 is the PNG indexed-color type, the only kind with a PLTE chunk the
        // transforms can edit; a bit depth other than 4 or 8 is also rejected.
        if ((imageBitdepth != 4 && imageBitdepth != 8) || imageColorType != 3) {
            System.out.println("Unable to read IHDR information");
            return null;
        }
        

        
        // Search the chunks for the PLTE section
        String currentChunkType;
        int palettePos = 0, paletteLength = 0;
        // The walk restarts at offset 8, so the first pass reads IHDR again and steps past it.
        do {
            // Each chunk is length (4 bytes) + type (4) + data (length) + CRC (4), so the next
            // chunk starts length + 12 bytes on; IHDR with length 13 is followed by a chunk at 8 +
            // 13 + 12 = 33.
            length = readInt(imageData, pos);
            currentChunkType = readChunkType(imageData, pos + 4);

            // Stops at the first PLTE. If none appears before pos reaches the buffer size,
            // palettePos and paletteLength stay 0.
            if (currentChunkType.equals("PLTE")) {
                // This is the palette chunk
                palettePos = pos;
                paletteLength = length;
                break;
                
            } 
            // Advances past data and the 12 bytes of length, type and CRC fields.
            pos = pos + length + 12;
        } while (pos < sizeEstimateBytes);

        // remap[0] picks the transform; each receives the start of the palette data (past the
        // 4-byte length and 4-byte type) and its byte length, three bytes per color.
        switch(imageRemap[0]) {
            case 0:
                // Treat this as a simply image loading request, return the image directly.
                break;
            case 1:
                // With no PLTE found, paletteLength is 0, so each transform loop runs zero times
                // and leaves the data unchanged.
                applyRgbOffset(imageData, palettePos + 4 + 4, paletteLength, imageRemap);
                break;
            case 2:
                applyRgbScale(imageData, palettePos + 4 + 4, paletteLength, imageRemap);
                break;
            case 3:
                applyHslAdjust(imageData, palettePos + 4 + 4, paletteLength, imageRemap);
                break;
            case 4:
                // Snaps each palette color to a source table and swaps in the matching color from
                // a target row; remap[1] picks the row and remap[2] the table.
                remapPalette(imageData, palettePos + 4 + 4, paletteLength, imageRemap);
                break;
            default:
                // An unknown mode rejects the whole load before any decoding happens.
                return null;
        }
        
        // Recompute the CRC of the modified PLTE chunk
        if (palettePos > 0) {
            // The CRC covers the chunk type and data but not the length field, so it starts 4
            // bytes into the chunk and spans paletteLength + 4 bytes. Skipping this would leave a
            // checksum that no longer matches the edited palette.
            int crc = computeCrc(imageData, palettePos + 4, paletteLength + 4);
            // Array offset calculation: (already processed) +  (length field) + (type field) + (palette field)
            int crcPos = palettePos + 4            + 4   + paletteLength;
            // The checksum is stored big-endian in the 4 bytes right after the palette data,
            // overwriting the old value.
            imageData[crcPos]     = (byte) (((crc & 0xFF000000) >>> 24));
            imageData[crcPos + 1] = (byte) (((crc & 0x00FF0000) >>> 16));
            imageData[crcPos + 2] = (byte) (((crc & 0x0000FF00) >>> 8));
            imageData[crcPos + 3] = (byte) ((crc & 0x000000FF));
        }

        try {
            // Decodes the whole buffer; sizeEstimateBytes is its full length, so it is passed as
            // is.
            Image img = Image.createImage(imageData, 0, sizeEstimateBytes);
            if (img != null) {          
                return img;
            } else {
                System.out.println("FAIL: Image from shifted byte array is null");
            }
        } catch (Exception e) {
            // Exceptions from decoding, for example when the bytes do not form a valid image, are
            // printed with the resource name and fall through to return null.
            System.out.println(new StringBuffer().append("ERROR: Error loading Image with transform: ").append(resourcePrefix).append(getImageName(imageId)).append(": ").append(e.toString()).toString());
            e.printStackTrace();
        }
        
        // Reached only when decoding threw or returned null; every failure path in this method
        // produces null, never an exception.
        return null; 
    }
    
    /**
     * Performs a clipping operation, which makes sure the
     * given value is within the allowed 0 to 255 range.
     * If it lower than 0, 0 is returned and if it is
     * larger than 255, 255 is returned.
     * @param value The value to clip, must be a signed int.
     * @return Value or 0 or 255, where no value is outside the range 0..255.
     */
    private int clampColor(int value) {
        // Used after each channel computation so values written back as bytes stay in 0..255; -5
        // becomes 0 and 300 becomes 255, not a wrapped byte.
        if (value < 0) {
            return 0;
        } else {
            if (value > 255) {
                return 255;
            } else {
                return value;
            }
        }
    }
    
    private int nearestPaletteIndex(int [] palette, int r, int g, int b) {
        // Starts above the largest possible squared distance (3 * 255^2 = 195075), so the first
        // palette entry always becomes the initial best match.
        int nearestDelta = 0xFFFFFF;
        int nearestIndex = 0;

        // Get the nearest matching color in the palette
        for(int p = 0; p < palette.length; p+=3) {
            // palette is a flat r,g,b list; p steps over one color at a time.
            int dr = palette[p] - r;
            int dg = palette[p+1] - g;
            int db = palette[p+2] - b;

            // Squared RGB distance, so no square root is needed to compare candidates; with
            // channels 0..255 it cannot overflow an int.
            int delta = dr*dr + dg*dg + db*db;
            // Is this color a better match than the best found?
            if(delta < nearestDelta) {
                // Strict < keeps the earliest entry on a tie. The returned value is the array
                // offset p, not a color number: the third color gives 6.
                nearestIndex = p;
                nearestDelta = delta;
                // An exact match cannot be beaten, so the scan stops early.
                if(0 == delta) {
                    break;
                }
            }
        }
        
        // Returns 0 (the first color) when the palette array is empty, since nothing replaced the
        // initial index.
        return nearestIndex;
    }
        
    private void remapPalette(byte [] data, int paletteStart, int paletteLength, int [] remap) {
        // paletteRemapTables[remap[2]] chooses one table; its row 0 serves as the list of source
        // colors.
        final int [][] paletteSource = paletteRemapTables[remap[2]];
        // Target rows are taken from the same table as the source row, so a target row needs the
        // same length and color order as row 0.
        final int [][] paletteTargets = paletteRemapTables[remap[2]];
        
        int pr,pg,pb;
        int r,g,b;
        int i;
        
        for(int p = 0; p < paletteLength; p += 3) {
            // Palette read index
            i = paletteStart + p;

            // Palette color value
            pr = data[i] & 0xFF;
            pg = data[i + 1] & 0xFF;
            pb = data[i + 2] & 0xFF;

            // Check if this color is fixed
            if(pr > 253 && pg == 0 && pb > 253) {
                // Palette colors with red and blue above 253 and green 0 are left as they are by
                // both this transform and applyHslAdjust.
                continue;
            }
            
            // Get the nearest matching color in the palette
            int nearestIndex = nearestPaletteIndex(paletteSource[0], pr, pg, pb);
            
            // Replace the color with the target color at the same position
            i = paletteStart + p;

            // nearestIndex is an array offset into row 0, reused as the same offset in row
            // remap[1]; with remap[1] = 0 each color is just snapped to its nearest source color.
            r = paletteTargets[remap[1]][nearestIndex] & 0xFF;
            g = paletteTargets[remap[1]][nearestIndex + 1] & 0xFF;
            b = paletteTargets[remap[1]][nearestIndex + 2] & 0xFF;

            // Write palette color
            r = clampColor(r);
            // Table values are already 0..255 after the mask, so clamping here leaves them
            // unchanged.
            g = clampColor(g);
            b = clampColor(b);
            data[i] = (byte) (r & 0xFF);
            data[i + 1] = (byte) (g & 0xFF);
            data[i + 2] = (byte) (b & 0xFF);
        }
    }
    
    private void applyRgbOffset(byte [] data, int paletteStart, int paletteLength, int [] remap) {
        // remap[1..3] are signed offsets added to red, green and blue of every palette entry, with
        // no fixed-color exception.
        int rOffset = remap[1];
        int gOffset = remap[2];
        int bOffset = remap[3];
        
        byte r,g,b;
        int i;
        
        for(int p = 0; p < paletteLength; p+=3) {
            // Palette read index
            i = paletteStart + p;
            
            // Palette color value
            r = (byte) clampColor((data[i] & 0xFF) + rOffset);
            // Adds the offset to the unsigned channel and clamps: red 200 with offset 80 gives
            // 280, stored as 255; 30 with offset -50 gives 0.
            g = (byte) clampColor((data[i + 1] & 0xFF) + gOffset);
            b = (byte) clampColor((data[i + 2] & 0xFF) + bOffset);
            
            // Recomputes the same index as before, because the write targets the entry just read.
            i = paletteStart + p;
            
            // Write palette color
            data[i] = r;
            data[i + 1] = g;
            data[i + 2] = b;
        }        
    }

    /** Scales each palette channel by a factor given in 1/256 units, then clamps. **/
    private void applyRgbScale(byte [] data, int paletteStart, int paletteLength, int [] remap) {
        // remap[1..3] are per-channel factors in 1/256 units: 256 keeps a channel, 128 halves it,
        // 512 doubles it before clamping.
        int rScale = remap[1];
        int gScale = remap[2];
        int bScale = remap[3];
        
        int r,g,b;
        int i;
        
        for(int p = 0; p < paletteLength; p+=3) {
            // Palette read index
            i = paletteStart + p;
            
            // Palette color value
            r = data[i] & 0xFF;
            g = data[i + 1] & 0xFF;
            b = data[i + 2] & 0xFF;
                        
            // (c << 8) * scale >> 16 equals c * scale / 256, rounded down: red 200 with scale 128
            // gives 51200 * 128 >> 16 = 100. A factor above 32896 can overflow the int product for
            // a channel of 255.
            r = clampColor((r << 8) * rScale >> 16);
            g = clampColor((g << 8) * gScale >> 16);
            b = clampColor((b << 8) * bScale >> 16);
            
            i = paletteStart + p;
            
            // Write palette color
            data[i] = (byte) (r & 0xFF);
            data[i + 1] = (byte) (g & 0xFF);
            data[i + 2] = (byte) (b & 0xFF);
        }        
    }
    
    public final InputStream openImageStream(int imageId)
    {
        try {
            // Class.getResourceAsStream returns null, rather than throwing, when the named
            // resource does not exist.
            return getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(getImageName(imageId)).toString());
        } catch (Exception e) {
            // Any exception during lookup is also turned into a null stream.
            return null;
        }
    }
    
        
    // Fixed-point (11 fractional bits) RGB to HSL; result is hue 0..359, saturation 0..100, lightness 0..100
    private void rgbToHsl(int r,int g,int b,int [] hslResult) {
        // All three components are kept in 11-bit fixed point, where 2048 stands for 1.0.
        int l = 0; 
        int s = 0;
        int h = 0; 
        // 522240 = 255 << 11
        r = (r << 22) / 522240;
        // (c << 22) / 522240 equals c * 2048 / 255, so channel 255 maps to 2048 and 0 to 0.
        g = (g << 22) / 522240;
        b = (b << 22) / 522240;
        int min = Math.min(r, Math.min(g, b)); 
        int max = Math.max(r, Math.max(g, b)); 
        // Chroma: zero means a gray, handled separately because hue and saturation are then
        // undefined.
        int delta = max - min; 
        // Lightness is the midpoint of the largest and smallest channel; for pure red, (2048 + 0)
        // / 2 = 1024, that is 0.5.
        l = max + min >> 1;
        if(delta == 0) {
          h = 0;
          s = 0;
        } else {
          // Below half lightness saturation is delta / (max + min), at or above it delta / (2 -
          // max - min), where 4096 stands for 2.0; pure red gives 2048 / (4096 - 2048) = 1.0, as
          // 2048.
          if(l < 1024)
            s = (delta << 11) / (max + min);
          else
            s = (delta << 11) / (4096 - max - min);
          // halfDelta is delta / 2; dividing by 12288 (6 * 2048) below yields the one-sixth steps
          // of the hue wheel.
          int halfDelta = (delta << 11) / 4096;
          // Each xDelta is ((max - x) / 6 + delta / 2) / delta, scaled back to 11 bits; a channel
          // equal to max gets exactly 1/2.
          int rDelta = ((max - r << 11) / 12288 + halfDelta << 11) / delta;
          int gDelta = ((max - g << 11) / 12288 + halfDelta << 11) / delta;
          int bDelta = ((max - b << 11) / 12288 + halfDelta << 11) / delta;
          // Hue is a fraction of a full turn in 0..2048; 0x2aa (682) and 0x555 (1365) offset the
          // green and blue sectors by about one and two thirds of a turn.
          if(r == max)
            h = bDelta - gDelta;
          else
          if(g == max)
            h = 0x2aa + rDelta - bDelta;
          else
          if(b == max)
            h = 0x555 + gDelta - rDelta;
          // Wraps a negative hue from the red sector back into range.
          if(h < 0)
            h += 2048;
          // Only values above 2048 are reduced; 2048 itself, a full turn, is left as is.
          if(h > 2048)
            h -= 2048;
        }
              
        // 735232 = 359 << 11, 204800 = 100 << 11
        hslResult[0] = h * 735232 >> 11;
        // Scales to 0..359 degrees and 0..100 percent: h * 735232 >> 11 is h * 359, still carrying
        // 11 fractional bits.
        hslResult[1] = s * 204800 >> 11;
        hslResult[2] = l * 204800 >> 11;
        
        // Adds one half (1024) before the shifts below, so the results are rounded, not truncated.
        hslResult[0] += 1024;
        hslResult[1] += 1024;
        hslResult[2] += 1024;

        // Drops the fractional bits; pure red (255, 0, 0) ends as {0, 100, 50}, since lightness
        // 1024 gives 102400 + 1024 >> 11 = 50.
        hslResult[0] >>= 11;
        hslResult[1] >>= 11;
        hslResult[2] >>= 11;
    }

    private void hslToRgb(int h,int s,int l, int [] rgbResult) {
        int r = 0;
        int g = 0;
        int b = 0;
      
        // Inverse of the output scaling in rgbToHsl: hue degrees become a 0..2048 fraction of a
        // turn, and the percentages become 0..2048.
        h = (h << 22) / 735232;
        s = (s << 22) / 204800;
        l = (l << 22) / 204800;
        // Zero saturation is a gray, so all three channels take the lightness directly.
        if(s == 0)
        {
          // l * 522240 >> 11 is l * 255, kept with 11 fractional bits for the rounding below.
          r = g = b = l * 522240 >> 11;
        } else
        {
          int high;
          // high is l * (1 + s) below half lightness and l + s - l * s otherwise; low mirrors it
          // around l. For {0, 100, 50}: s = 2048, l = 1024, high = 2048, low = 0.
          if(l < 1024)
            high = l * (2048 + s) >> 11;
          else
            high = l + s - (s * l >> 11);
          int low = (l << 1) - high;
          // Red, green and blue read the hue curve one third of a turn apart (682 of 2048). For
          // pure red, HueToRGB gives high for red and low for green and blue, so the result is
          // 255, 0, 0.
          r = 522240 * HueToRGB(low, high, h + 682) >> 11;
          g = 522240 * HueToRGB(low, high, h) >> 11;
          b = 522240 * HueToRGB(low, high, h - 682) >> 11;
        }
        // Adds one half before dropping the 11 fractional bits, rounding each channel to the
        // nearest integer.
        r += 1024;
        g += 1024;
        b += 1024;
        r >>= 11;
        g >>= 11;
        b >>= 11;
        rgbResult[0] = r;
        rgbResult[1] = g;
        rgbResult[2] = b;
    }

    private int HueToRGB(int low,int high,int hue) {
        int l = 0;  
          // Brings the shifted hue back into 0..2048; the callers offset it by at most one third
          // of a turn, so one correction is enough.
          if(hue < 0)
            hue += 2048;
          if(hue > 2048)
            hue -= 2048;
          // 12288 is 6 * 2048, so l is six times the hue fraction; below 2048 means the hue is in
          // the first sixth, where the value ramps from low up to high.
          l = 12288 * hue;
          l >>= 11;
          if(l < 2048)
            return low + ((high - low) * l >> 11);
          
          // From one sixth up to one half of the turn (2 * hue < 1.0) the curve stays at high.
          if((4096 * hue >> 11) < 2048)
            return high;
          
          // From one half to two thirds (3 * hue < 2.0) it ramps back down from high to low; 1365
          // is two thirds of 2048. For the rest of the turn it stays at low.
          if((6144 * hue >> 11) < 4096)
            return low + ((high - low) * ((1365 - hue) * 12288 >> 11) >> 11);
          else
            return low;
            
    }
    /**
     * Changes the Hue, Saturation and Light value of the palette colors of the image being loaded.
     * @param data The image bytes containing the palette.
     * @param paletteStart Offset of the palette data in 'data'.
     * @param paletteLength Length of the palette data in bytes.
     * @param remap {Mode, Hue adjust (-180..180), Saturation adjust (-100..100), Light adjust (-100..100)}
     */
    private void applyHslAdjust(byte [] data, int paletteStart, int paletteLength, int [] remap) {
        // The hue shift is clamped to -180..180 degrees; saturation and lightness adjustments are
        // clamped to -100..100 below, each call.
        final int hueAdjust = remap[1];
        int satAdjust = remap[2];
        int litAdjust = remap[3];
        
        int pr,pg,pb;
        int i;
        
        // Scratch arrays reused for every palette color, so the conversions allocate nothing
        // inside the loop.
        int [] imhsl = {0,0,0};
        int [] imrgb = {0,0,0};
        
        for(int p = 0; p < paletteLength; p+=3) {
            // Palette read index
            i = paletteStart + p;
            
            // Palette color value
            pr = data[i] & 0xFF;
            pg = data[i + 1] & 0xFF;
            pb = data[i + 2] & 0xFF;

            // Check if this color is fixed
            if(pr > 253 && pg == 0 && pb > 253) {
                continue;
            }
        
            // Read HSL Color Model values
            rgbToHsl(pr, pg, pb, imhsl);
            
            // Apply hue offset
            imhsl[0] += clampRange(hueAdjust, -180, 180);
            // Wraps into 0..359 after the shift: 300 + 90 = 390 becomes 30, and 20 - 50 = -30
            // becomes 330.
            imhsl[0] = wrapHue(imhsl[0], 0, 359);
            
            // Apply saturation offset, moving towards 0 or towards 100
            satAdjust = clampRange(satAdjust, -100, 100);
            // Negative adjustments scale saturation toward 0 in proportion to its current value,
            // so -100 always reaches 0.
            if(satAdjust < 0) {
                // Works out to s + s * adj / 100 in fixed point, rounded down: s = 40, adj = -50
                // gives 819 * -102400 >> 22 = -20, so 20.
                imhsl[1] += (imhsl[1] << 22) / 204800 * (satAdjust << 11) >> 22;
            } else {
                // Positive adjustments move saturation toward 100 by a share of the remaining gap:
                // s + (100 - s) * adj / 100. For s = 40, adj = 50 the truncated result is 40 + 29
                // = 69, and adj = 100 reaches 100.
                imhsl[1] += (204800 - (imhsl[1] << 11) << 11) / 204800 * (satAdjust << 11) >> 22;
            }
            // Clamped again so rounding in the fixed-point step can never leave the 0..100 range
            // hslToRgb expects.
            imhsl[1] = clampRange(imhsl[1], 0, 100);
            
            // Apply light offset, moving towards 0 or towards 100
            litAdjust = clampRange(litAdjust, -100, 100);
            // Lightness uses the same proportional rule as saturation: negative values darken
            // toward 0, positive ones lighten toward 100.
            if(litAdjust < 0) {
                imhsl[2] += (imhsl[2] << 22) / 204800 * (litAdjust << 11) >> 22;
                
            } else {
                imhsl[2] += (204800 - (imhsl[2] << 11) << 11) / 204800 * (litAdjust << 11) >> 22;
            }
            // Keeps lightness in 0..100 before the conversion back to RGB.
            imhsl[2] = clampRange(imhsl[2], 0, 100);

            // Convert back to RGB
            hslToRgb(imhsl[0], imhsl[1], imhsl[2], imrgb);
            
            // Palette color value
            imrgb[0] = imrgb[0] & 0xFF;
            // Masks the converted channels to the byte range before they are written into the
            // palette.
            imrgb[1] = imrgb[1] & 0xFF;
            imrgb[2] = imrgb[2] & 0xFF;

            // Same index as the read above; the write replaces the palette entry just converted.
            i = paletteStart + p;
            
            // Write palette color
            data[i] = (byte)imrgb[0];
            data[i + 1] = (byte)imrgb[1];
            data[i + 2] = (byte)imrgb[2];
        }        
    }

    private int clampRange(int value, int min, int max) {
        // Generic bound used for the adjustment parameters and the adjusted saturation and
        // lightness; values at either limit are returned unchanged.
        if(value < min) {
            return min;
        }

        if(value > max) {
            return max;
        }
        
        return value;
    }
    
    private int wrapHue(int value, int min, int max) {
        if(value < min) {
            // Adds or subtracts the span (max - min + 1, 360 for hues) until the value is back in
            // range; with 0..359, -30 gives 330 and 725 gives 5.
            while(value < min) {
                value += (max - min + 1);
            }
        } else if(value > max) {            
            while(value > max) {
                value -= (max - min + 1);
            }
        }
        
        return value;
    }
    
    
    // Palette remap tables: row 0 holds the source palette, the other rows the replacement palettes
    public final static int [][] 
                paletteRemapC = {
                    {1, 106, 203, 2, 125, 239, 2, 82, 154, 238, 247, 255, 0, 64, 116, 0, 44, 80, 0, 25, 45, 7, 147,
                    253, 1, 12, 20, 50, 134, 187, 56, 180, 254, 8, 175, 254, 16, 214, 254, 72, 245, 254, 247, 255, 255, 255,
                    255, 255},
                    {1, 106, 0, 2, 125, 0, 2, 82, 0, 238, 247, 255, 0, 64, 0, 0, 44, 0, 0, 25, 0, 7, 147, 0, 1, 12, 0, 50,
                    134, 51, 56, 180, 56, 8, 175, 3, 16, 214, 50, 72, 245, 137, 247, 255, 255, 255, 255, 255},
                    {106, 89, 3, 125, 105, 2, 82, 69, 1, 238, 247, 255, 64, 53, 2, 44, 36, 2, 25, 21, 1, 147, 124, 0, 12,
                    10, 0, 134, 129, 0, 180, 168, 0, 175, 145, 0, 214, 176, 0, 245, 222, 0, 247, 255, 255, 255, 255, 255},
                    {106, 77, 0, 125, 91, 0, 82, 60, 0, 238, 163, 0, 64, 46, 0, 44, 32, 0, 25, 18, 0, 147, 105, 0, 12, 9, 0,
                    132, 92, 0, 178, 124, 0, 175, 121, 0, 213, 144, 0, 242, 162, 0, 247, 255, 255, 255, 255, 255},
                    {39, 37, 43, 68, 64, 74, 33, 31, 36, 127, 127, 127, 0, 0, 0, 0, 0, 0, 0, 0, 0, 98, 93, 107, 0, 0, 0,
                    108, 103, 112, 127, 127, 127, 124, 117, 127, 143, 143, 143, 175, 175, 175, 247, 255, 255, 255, 255, 255},
                    {116, 13, 3, 137, 15, 2, 90, 10, 1, 255, 167, 0, 70, 7, 2, 48, 5, 2, 27, 3, 1, 161, 19, 0, 13, 2, 0,
                    147, 43, 0, 198, 51, 0, 192, 20, 0, 235, 25, 0, 255, 61, 0, 247, 255, 255, 255, 255, 255},
                    {156, 148, 171, 185, 175, 202, 121, 115, 132, 255, 255, 255, 92, 87, 101, 63, 60, 70, 36, 34, 39, 216,
                    205, 235, 18, 17, 19, 232, 221, 240, 255, 255, 255, 248, 234, 255, 255, 255, 255, 255, 255, 255, 247,
                    255, 255, 255, 255, 255}},
                    
                paletteRemapD = {
                    {24, 6, 1, 69, 5, 3, 55, 7, 35, 92, 3, 2, 37, 29, 26, 55, 26, 14, 109, 2, 1, 47, 40, 38, 71, 37,
                    22, 146, 6, 4, 112, 24, 19, 162, 4, 2, 76, 64, 56, 220, 7, 4, 108, 61, 38, 232, 7, 4, 159, 50, 32, 125,
                    73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138, 135, 195, 134, 91,
                    220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251, 215, 160, 160, 163},
                    {10, 20, 1, 28, 57, 3, 22, 45, 35, 37, 75, 2, 37, 29, 26, 55, 26, 14, 44, 89, 1, 47, 40, 38, 71, 37, 22,
                    58, 120, 4, 112, 24, 19, 65, 133, 2, 76, 64, 56, 88, 180, 4, 108, 61, 38, 93, 190, 4, 159, 50, 32, 125,
                    73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138, 135, 195, 134, 91,
                    220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251, 215, 160, 160, 163},
                    {10, 16, 25, 28, 39, 70, 22, 33, 57, 37, 51, 93, 37, 29, 26, 55, 26, 14, 44, 60, 109, 47, 40, 38, 71,
                    37, 22, 59, 81, 147, 112, 24, 19, 65, 89, 163, 76, 64, 56, 88, 122, 221, 108, 61, 38, 93, 128, 233, 159,
                    50, 32, 125, 73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138, 135, 195,
                    134, 91, 220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251, 215, 160,
                    160, 163},
                    {24, 28, 25, 69, 69, 70, 55, 58, 57, 92, 88, 93, 37, 29, 26, 55, 26, 14, 109, 102, 109, 47, 40, 38, 71,
                    37, 22, 146, 140, 147, 112, 24, 19, 162, 153, 163, 76, 64, 56, 220, 210, 221, 108, 61, 38, 232, 221,
                    233, 159, 50, 32, 125, 73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138,
                    135, 195, 134, 91, 220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251,
                    215, 160, 160, 163},
                    {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 37, 29, 26, 55, 26, 14, 0, 0, 0, 47, 40, 38, 71, 37, 22, 44, 33,
                    46, 112, 24, 19, 75, 58, 77, 76, 64, 56, 187, 168, 189, 108, 61, 38, 211, 189, 213, 159, 50, 32, 125,
                    73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138, 135, 195, 134, 91,
                    220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251, 215, 160, 160, 163},
                    {24, 28, 0, 69, 69, 0, 55, 58, 0, 92, 88, 0, 37, 29, 26, 55, 26, 14, 109, 102, 0, 47, 40, 38, 71, 37,
                    22, 146, 140, 0, 112, 24, 19, 162, 153, 0, 76, 64, 56, 220, 210, 0, 108, 61, 38, 232, 221, 0, 159, 50,
                    32, 125, 73, 44, 143, 84, 53, 111, 101, 99, 0, 0, 0, 140, 108, 81, 173, 129, 93, 144, 138, 135, 195,
                    134, 91, 220, 147, 97, 233, 167, 116, 245, 204, 135, 253, 218, 160, 249, 229, 186, 251, 251, 215, 160,
                    160, 163}},

                paletteRemapE = {
                    {31, 4, 0, 0, 30, 70, 69, 17, 0, 93, 30, 0, 103, 40, 9, 92, 54, 31, 119, 48, 11, 129, 57, 18,
                    105, 66, 43, 143, 66, 23, 157, 76, 32, 0, 0, 0, 173, 86, 37, 157, 97, 52, 185, 97, 48, 206, 111, 56,
                    219, 123, 67, 182, 145, 107, 233, 132, 68, 219, 140, 84, 244, 139, 74, 255, 151, 85, 255, 164, 93, 255,
                    187, 110, 255, 205, 124, 255, 213, 128, 255, 226, 137, 255, 238, 147, 255, 248, 153, 255, 255, 172, 255,
                    255, 210, 160, 160, 163},
                    {90, 31, 4, 102, 39, 10, 107, 42, 13, 124, 52, 22, 136, 60, 28, 145, 65, 33, 148, 67, 35, 159, 74, 41,
                    160, 75, 41, 171, 81, 47, 183, 89, 53, 82, 27, 0, 193, 96, 59, 196, 97, 60, 205, 103, 65, 220, 113, 71,
                    230, 119, 75, 234, 122, 77, 236, 123, 78, 238, 125, 79, 241, 128, 81, 246, 136, 89, 249, 142, 96, 253,
                    156, 112, 254, 169, 127, 254, 174, 134, 254, 183, 144, 255, 190, 154, 255, 196, 160, 255, 200, 166, 255,
                    203, 169, 239, 126, 80},
                    {110, 29, 9, 120, 36, 9, 124, 40, 10, 138, 50, 12, 148, 58, 14, 155, 64, 16, 157, 65, 17, 165, 72, 20,
                    165, 72, 20, 172, 77, 23, 180, 83, 27, 104, 24, 8, 188, 89, 31, 191, 91, 32, 197, 95, 35, 209, 104, 42,
                    218, 111, 48, 223, 115, 51, 225, 117, 52, 227, 119, 54, 231, 122, 57, 237, 129, 63, 241, 134, 68, 249,
                    148, 83, 253, 162, 100, 254, 168, 108, 254, 177, 120, 254, 185, 131, 254, 191, 139, 255, 196, 146, 255,
                    199, 149, 229, 120, 55},
                    {97, 46, 30, 115, 55, 35, 123, 59, 37, 146, 71, 44, 159, 78, 48, 166, 83, 51, 168, 84, 51, 175, 90, 54,
                    176, 91, 55, 182, 97, 58, 188, 104, 61, 86, 41, 27, 193, 111, 65, 195, 113, 66, 199, 117, 68, 211, 127,
                    74, 224, 132, 76, 231, 136, 79, 234, 139, 83, 236, 141, 86, 239, 147, 92, 242, 154, 102, 244, 161, 111,
                    247, 175, 131, 249, 186, 147, 250, 191, 153, 251, 199, 164, 253, 205, 174, 253, 210, 180, 254, 214, 186,
                    255, 216, 189, 238, 145, 90},
                    {109, 42, 13, 120, 49, 20, 125, 52, 23, 140, 62, 32, 151, 69, 39, 159, 75, 44, 161, 77, 46, 171, 83, 53,
                    172, 84, 53, 181, 90, 59, 191, 98, 67, 104, 39, 10, 200, 105, 74, 203, 107, 76, 209, 113, 81, 221, 123,
                    90, 229, 131, 98, 233, 135, 102, 235, 137, 104, 237, 138, 106, 240, 142, 110, 245, 150, 118, 249, 156,
                    125, 253, 169, 141, 254, 180, 155, 254, 185, 161, 255, 192, 170, 255, 199, 178, 255, 203, 184, 255, 207,
                    189, 255, 209, 192, 238, 140, 108},
                    {131, 63, 26, 143, 70, 31, 149, 74, 33, 166, 84, 40, 178, 91, 45, 187, 97, 49, 190, 99, 50, 201, 106,
                    55, 202, 106, 55, 213, 114, 60, 225, 122, 66, 124, 58, 22, 236, 130, 72, 239, 132, 74, 245, 137, 78,
                    254, 149, 88, 254, 159, 97, 254, 163, 101, 254, 166, 104, 254, 167, 105, 254, 171, 110, 254, 179, 118,
                    254, 184, 124, 254, 194, 136, 254, 203, 149, 254, 207, 155, 254, 213, 165, 254, 218, 173, 253, 222, 180,
                    253, 225, 185, 253, 227, 188, 254, 169, 107},
                    {117, 58, 25, 129, 65, 28, 134, 68, 29, 150, 77, 32, 161, 84, 35, 170, 90, 37, 173, 92, 37, 184, 99, 40,
                    185, 99, 41, 196, 107, 44, 208, 116, 49, 110, 53, 23, 219, 125, 55, 222, 128, 57, 228, 134, 61, 238,
                    146, 72, 243, 157, 83, 245, 163, 89, 246, 166, 93, 247, 168, 95, 248, 174, 102, 250, 185, 116, 251, 193,
                    126, 252, 208, 145, 253, 219, 160, 253, 224, 166, 253, 231, 175, 253, 237, 182, 253, 241, 188, 253, 244,
                    192, 254, 246, 195, 247, 171, 99},
                    {92, 51, 34, 105, 58, 37, 111, 61, 38, 130, 70, 41, 143, 76, 44, 153, 81, 46, 157, 83, 47, 169, 90, 50,
                    170, 90, 50, 183, 97, 53, 197, 105, 57, 84, 47, 32, 209, 113, 61, 213, 115, 62, 220, 120, 65, 234, 133,
                    75, 243, 145, 86, 246, 152, 92, 247, 155, 95, 248, 158, 97, 249, 164, 103, 252, 175, 115, 253, 183, 123,
                    255, 196, 135, 255, 208, 145, 255, 213, 149, 255, 221, 154, 255, 227, 159, 255, 232, 162, 255, 236, 165,
                    255, 238, 166, 249, 160, 100},
                    {123, 34, 7, 132, 43, 12, 137, 47, 14, 150, 59, 21, 159, 68, 27, 165, 74, 31, 167, 76, 32, 175, 84, 38,
                    176, 85, 38, 183, 92, 44, 192, 101, 53, 117, 28, 4, 202, 111, 62, 205, 114, 65, 212, 120, 72, 224, 133,
                    87, 233, 143, 100, 236, 149, 106, 238, 152, 110, 239, 154, 112, 242, 158, 118, 245, 167, 130, 247, 174,
                    139, 250, 187, 157, 252, 197, 171, 252, 201, 176, 253, 208, 185, 253, 214, 193, 254, 218, 199, 254, 221,
                    204, 255, 223, 206, 241, 156, 115},
                    {58, 19, 10, 69, 26, 11, 73, 29, 11, 88, 38, 13, 99, 44, 14, 107, 49, 14, 109, 50, 15, 120, 57, 15, 120,
                    57, 16, 131, 64, 17, 143, 71, 18, 50, 15, 9, 155, 79, 20, 158, 81, 20, 166, 86, 22, 180, 95, 24, 189,
                    102, 27, 192, 105, 28, 195, 107, 30, 198, 109, 31, 204, 115, 36, 208, 124, 46, 208, 129, 55, 207, 140,
                    74, 211, 153, 94, 213, 160, 105, 219, 174, 125, 224, 188, 144, 227, 198, 159, 231, 206, 171, 232, 211,
                    178, 201, 112, 33},
                    {128, 50, 19, 141, 59, 25, 146, 63, 28, 163, 75, 36, 175, 83, 41, 183, 89, 46, 186, 91, 47, 194, 97, 51,
                    195, 98, 52, 204, 105, 57, 215, 114, 64, 120, 45, 15, 225, 122, 70, 227, 124, 72, 233, 130, 77, 242,
                    140, 86, 247, 147, 92, 249, 150, 95, 250, 152, 96, 250, 153, 98, 252, 157, 101, 254, 165, 110, 255, 173,
                    118, 255, 189, 136, 255, 203, 153, 255, 210, 160, 255, 221, 173, 255, 230, 184, 255, 237, 192, 255, 243,
                    199, 255, 246, 202, 251, 155, 99},
                    {94, 42, 31, 105, 49, 36, 110, 52, 39, 125, 62, 46, 136, 68, 51, 144, 74, 56, 147, 75, 57, 157, 82, 62,
                    158, 83, 63, 167, 90, 69, 177, 97, 75, 87, 38, 28, 188, 105, 83, 191, 108, 85, 199, 114, 91, 215, 126,
                    102, 227, 136, 111, 233, 141, 116, 235, 143, 118, 237, 145, 120, 242, 149, 124, 250, 158, 132, 254, 163,
                    137, 255, 176, 150, 255, 187, 161, 255, 191, 165, 255, 197, 172, 255, 203, 177, 255, 207, 182, 255, 210,
                    185, 255, 212, 187, 240, 147, 122}},

                paletteRemapF = {
                    {0, 0, 0, 14, 23, 40, 21, 37, 54, 34, 38, 47, 98, 36, 7, 37, 55, 76, 49, 69, 91, 73, 77, 85, 60,
                    81, 102, 69, 89, 111, 72, 92, 116, 154, 75, 36, 83, 102, 125, 0, 0, 0, 87, 109, 133, 97, 117, 142, 114,
                    114, 114, 114, 132, 154, 211, 111, 59, 127, 147, 169, 224, 121, 70, 140, 157, 177, 144, 162, 185, 247,
                    135, 80, 163, 171, 183, 252, 147, 88, 157, 177, 200, 165, 184, 208, 177, 196, 215, 255, 176, 114, 193,
                    215, 240, 254, 220, 162},
                    {0, 0, 0, 48, 9, 2, 67, 15, 3, 60, 15, 3, 98, 36, 7, 95, 22, 5, 114, 28, 5, 111, 31, 5, 130, 32, 6, 141,
                    36, 7, 147, 37, 7, 154, 75, 36, 160, 41, 7, 0, 0, 0, 170, 44, 8, 182, 47, 8, 153, 46, 7, 199, 53, 9,
                    211, 111, 59, 219, 59, 10, 224, 121, 70, 230, 63, 11, 240, 65, 11, 247, 135, 80, 241, 68, 11, 252, 147,
                    88, 255, 71, 12, 255, 73, 12, 255, 78, 13, 255, 176, 114, 255, 86, 14, 254, 220, 162}},

                paletteRemapG = {
                    {2, 4, 1, 44, 30, 11, 61, 36, 18, 90, 53, 29, 114, 72, 44, 108, 81, 73, 138, 89, 63, 0, 0, 0,
                    151, 103, 83, 152, 110, 102, 172, 119, 86, 171, 120, 100, 183, 136, 108, 198, 143, 115, 195, 155, 127,
                    213, 157, 122, 213, 164, 134, 233, 173, 137, 212, 199, 183, 255, 182, 155, 254, 182, 158, 243, 193, 160,
                    236, 197, 177, 255, 194, 155, 255, 193, 168, 219, 214, 204, 255, 203, 178, 255, 212, 183, 255, 215, 172,
                    255, 219, 194, 255, 230, 203, 252, 252, 252},
                    {70, 41, 26, 77, 51, 40, 81, 56, 46, 92, 67, 58, 111, 80, 67, 119, 84, 69, 137, 94, 72, 69, 40, 25, 158,
                    105, 77, 167, 110, 79, 180, 117, 83, 182, 119, 83, 197, 129, 90, 206, 136, 96, 212, 142, 102, 217, 146,
                    106, 221, 150, 110, 228, 158, 120, 236, 168, 131, 236, 168, 131, 236, 168, 131, 238, 171, 134, 239, 172,
                    136, 239, 173, 137, 240, 174, 138, 243, 179, 143, 244, 181, 145, 247, 188, 154, 247, 189, 155, 249, 195,
                    163, 251, 204, 174, 255, 221, 197},
                    {34, 23, 15, 64, 40, 23, 72, 47, 27, 81, 60, 44, 95, 74, 56, 102, 78, 58, 118, 86, 58, 32, 22, 15, 137,
                    95, 60, 144, 99, 62, 152, 106, 67, 153, 107, 69, 159, 118, 83, 162, 126, 93, 167, 132, 100, 172, 136,
                    104, 177, 140, 106, 189, 149, 111, 204, 161, 119, 203, 160, 119, 203, 160, 119, 206, 163, 121, 208, 165,
                    123, 209, 166, 124, 210, 167, 125, 214, 172, 132, 215, 174, 133, 219, 180, 141, 219, 180, 141, 222, 185,
                    148, 226, 191, 156, 229, 196, 163},
                    {29, 17, 10, 83, 51, 33, 92, 57, 38, 107, 69, 49, 120, 83, 62, 126, 88, 66, 142, 97, 71, 25, 15, 9, 165,
                    105, 74, 176, 110, 76, 186, 116, 81, 189, 119, 83, 200, 132, 95, 205, 140, 103, 210, 146, 108, 215, 150,
                    113, 219, 154, 117, 227, 161, 124, 235, 169, 132, 235, 169, 132, 235, 170, 132, 237, 171, 133, 238, 173,
                    135, 239, 174, 135, 239, 174, 136, 241, 177, 139, 242, 178, 139, 244, 181, 143, 244, 182, 143, 244, 185,
                    147, 243, 189, 155, 239, 198, 172},
                    {71, 30, 9, 87, 56, 41, 96, 67, 53, 116, 85, 70, 144, 98, 75, 155, 101, 75, 176, 109, 76, 70, 28, 7,
                    196, 118, 78, 203, 120, 78, 213, 127, 84, 216, 130, 87, 223, 149, 114, 227, 159, 128, 231, 164, 132,
                    234, 166, 133, 237, 167, 133, 243, 171, 135, 248, 182, 149, 248, 182, 149, 249, 183, 149, 248, 185, 152,
                    249, 187, 155, 250, 188, 156, 250, 189, 158, 252, 193, 164, 252, 195, 166, 254, 199, 172, 253, 200, 173,
                    254, 203, 177, 255, 210, 185, 255, 221, 199},
                    {2, 2, 1, 34, 25, 21, 49, 36, 30, 80, 57, 47, 108, 76, 63, 117, 82, 68, 140, 93, 77, 0, 0, 0, 165, 102,
                    85, 175, 105, 89, 188, 110, 93, 192, 111, 94, 209, 121, 103, 217, 128, 109, 223, 135, 114, 227, 140,
                    118, 231, 146, 123, 237, 156, 131, 243, 168, 142, 243, 168, 142, 243, 169, 143, 244, 171, 145, 245, 174,
                    148, 246, 175, 149, 246, 176, 150, 248, 181, 156, 248, 183, 157, 250, 189, 164, 250, 190, 165, 251, 195,
                    170, 252, 202, 179, 255, 215, 194}};
    
    /**
     * Palette remap tables selectable by index in remap mode 4
     */
    static {
        // Width/height pairs of the images, not used by this class
        int[] imageDimensions = {176, 86, 176, 86, 176, 86, 176, 86, 176, 86, 120, 100, 120, 100, 120, 100, 120, 100, 120, 100, 216,
                38, 33, 211, 40, 162, 191, 26, 145, 20, 31, 31, 176, 202, 76, 24, 77, 24, 77, 23, 77, 24, 21, 85, 34,
                24, 80, 103, 21, 30, 21, 30, 21, 30, 21, 30, 21, 30, 13, 20, 47, 41, 67, 64, 79, 25, 71, 91, 78, 25, 71,
                91, 82, 25, 71, 91, 77, 24, 71, 91, 78, 24, 71, 91, 22, 90, 71, 91, 83, 25, 71, 91, 24, 88, 71, 91, 71,
                91, 79, 25, 78, 23, 71, 91, 87, 25, 168, 161, 9, 24, 83, 39, 51, 7, 85, 84, 117, 202, 80, 24, 40, 24,
                104, 52, 184, 11, 180, 18, 173, 17, 19, 195, 154, 22, 78, 24, 80, 25, 39, 15, 189, 24, 20, 11, 252, 7,
                38, 33, 16, 4, 15, 15, 34, 24, 0, 0, 117, 53, 75, 15, 0, 0, 210, 26, 194, 26, 48, 20, 24, 20, 35, 35,
                90, 30, 88, 13, 34, 105, 151, 34, 100, 41, 128, 66, 71, 15, 84, 14, 63, 26, 176, 18, 94, 19, 30, 24, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Mode 4 indexes this array with remap[2]: 0 is paletteRemapC, 1 D, 2 E, 3 F, 4 G. Within
        // each table row 0 is the source palette and remap[1] picks the replacement row.
        paletteRemapTables = new int[][][] {
            paletteRemapC, paletteRemapD, paletteRemapE, paletteRemapF, paletteRemapG
        };
    }
    
    
    
    // Image transform configurations
    public final static int[][] imageTransformConfigs = {
        {1, 1, 80, 25, 66, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, 80, 25, 71, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, 80, 25, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, 80, 25, 71, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {1, 1, 120, 40, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {1, 1, 120, 40, 71, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {4, 4, 120, 40, 66, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
        {4, 5, 120, 40, 71, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
        {5, 5, 250, 60, 72, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
        {5, 5, 250, 60, 74, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1},
        {7, 8, 400, 120, 70, 0, 1, 3000, 5, 9, 0, 10, 11, 0, 1, 1},
        {7, 7, 500, 120, 70, 1, 1, 3500, 5, 8, 0, 9, 11, 0, 1, 1},
        {2, 2, 250, 140, 48, 0, 1, 5500, 0, 2, 5000, 3, 5, 1, 1, 1},
        {5, 6, 250, 120, 48, 1, 1, 5000, 4, 6, 4000, 7, 9, 1, 1, 1}
    };

}
