/*
 * Parses a little-endian binary table of records from a stream and serves copies of them,
 * alongside four static lists of six ids. The constructor fills the static id lists, and each
 * construction rewrites them with the same values; the getIdSet methods read them and turn any
 * out-of-range index into -1. load must succeed before getLastIndex, getEntry or getLastEntry are
 * used, since those read the records array it creates. Each entry returned is a copy, so callers
 * can edit it freely.
 */
import java.io.IOException;
import java.io.InputStream;

public final class RecordTable {
    /**
     * Null until load runs, and replaced as a whole by each load that finishes reading.
     */
    private Record records[];
    /**
     * Public and static, so the values are shared by every instance and writable from anywhere;
     * they hold zeros until the first RecordTable is constructed.
     */
    public static short[] idsSetA = new short[6];
    public static short[] idsSetB = new short[6];
    public static short[] idsSetC = new short[6];
    public static short[] idsSetD = new short[6];

    /**
     * Bounds-checked read: getIdSetA(6) or getIdSetA(-1) gives -1, while getIdSetA(0) gives 1093
     * once a table has been constructed; the three methods below work the same way.
     */
    public static final int getIdSetA(int i) {
        if(i < 0 || i >= idsSetA.length) {
            return -1;
        }
        return idsSetA[i];
    }

    public static final int getIdSetB(int i) {
        if(i < 0 || i >= idsSetB.length) {
            return -1;
        }
        return idsSetB[i];
    }

    public static final int getIdSetC(int i) {
        if(i < 0 || i >= idsSetC.length) {
            return -1;
        }
        return idsSetC[i];
    }

    public static final int getIdSetD(int i) {
        if(i < 0 || i >= idsSetD.length) {
            return -1;
        }
        return idsSetD[i];
    }

    /**
     * Fills each list with six consecutive ids, so the first list runs 1093 to 1098; no records
     * exist until load is called.
     */
    public RecordTable() {
        idsSetA[0] = 1093;
        idsSetA[1] = 1094;
        idsSetA[2] = 1095;
        idsSetA[3] = 1096;
        idsSetA[4] = 1097;
        idsSetA[5] = 1098;
        idsSetB[0] = 1033;
        idsSetB[1] = 1034;
        idsSetB[2] = 1035;
        idsSetB[3] = 1036;
        idsSetB[4] = 1037;
        idsSetB[5] = 1038;
        idsSetC[0] = 1086;
        idsSetC[1] = 1087;
        idsSetC[2] = 1088;
        idsSetC[3] = 1089;
        idsSetC[4] = 1090;
        idsSetC[5] = 1091;
        idsSetD[0] = 1005;
        idsSetD[1] = 1006;
        idsSetD[2] = 1007;
        idsSetD[3] = 1008;
        idsSetD[4] = 1009;
        idsSetD[5] = 1010;
    }
    
    // 16-bit values are stored little-endian
    public final boolean load(InputStream inputStream) {
        // Reads up to 4096 bytes, then decodes a 16-bit record count followed by that many
        // records. Each record is a name and a description, each prefixed with a 16-bit length and
        // stored one byte per character, then fifteen 16-bit fields and four colour bytes: 38
        // bytes plus both string lengths. The whole table must fit in the first 4096 bytes.
        // Returns false only when reading throws IOException, which happens before records is
        // replaced, so the previous table survives.
        try {
            byte[] data = new byte[4096];
            int filled = 0;
            int n;
            // Loops because one read may return fewer bytes than asked; stops when the buffer is
            // full or read returns no bytes or -1, leaving any unread part of the buffer as zeros.
            while(filled < data.length && (n = inputStream.read(data, filled, data.length - filled)) > 0) {
                filled += n;
            }
            int count = 0;
            short len = 0;

            // Low byte first: bytes 0x02 0x00 give a count of 2, and a zero count gives an empty
            // table whose getLastIndex is -1.
            len = (short) (data[count++] & 0xFF);
            len = (short) (((data[count++] & 0xFF) << 8) | len);

            records = new Record[len];

            for(int i = 0; i < records.length; i++) {
                records[i] = new Record();

                len = (short) (data[count++] & 0xFF);
                len = (short) (((data[count++] & 0xFF) << 8) | len);
                // Each byte becomes the char with the same value, from 0 to 255; the setter then
                // trims the text.
                StringBuffer strBuff = new StringBuffer(len);
                for(int j = 0; j < len; j++) {
                    strBuff.append((char) (data[count++] & 0xFF));
                }
                records[i].setName(strBuff.toString());

                len = (short) (data[count++] & 0xFF);
                len = (short) (((data[count++] & 0xFF) << 8) | len);
                strBuff = new StringBuffer(len);
                for(int j = 0; j < len; j++) {
                    strBuff.append((char) (data[count++] & 0xFF));
                }
                records[i].setDescription(strBuff.toString());
                
                // The field of a fresh Record is 0, so masking it with 0xFF00 keeps nothing and
                // this step stores just the low byte; the next step ORs in the high byte, so bytes
                // 0x34 0x12 give 0x1234, which is 4660. The cast to short makes values from 0x8000
                // up negative.
                records[i].posX = (short) ((data[count++] & 0xFF) | (records[i].posX & 0xFF00));
                records[i].posX = (short) (((data[count++] & 0xFF) << 8) | records[i].posX);
                records[i].posY = (short) ((data[count++] & 0xFF) | (records[i].posY & 0xFF00));
                records[i].posY = (short) (((data[count++] & 0xFF) << 8) | records[i].posY);
                // width is an int but goes through the same short cast, so it is sign-extended; it
                // is read between posY and height, and this field order must match the stream byte
                // for byte.
                records[i].width = (short) ((data[count++] & 0xFF) | (records[i].width & 0xFF00));
                records[i].width = (short) (((data[count++] & 0xFF) << 8) | records[i].width);
                records[i].height = (short) ((data[count++] & 0xFF) | (records[i].height & 0xFF00));
                records[i].height = (short) (((data[count++] & 0xFF) << 8) | records[i].height);
                
                records[i].scaleX = (short) ((data[count++] & 0xFF) | (records[i].scaleX & 0xFF00));
                records[i].scaleX = (short) (((data[count++] & 0xFF) << 8) | records[i].scaleX);
                // The decoded value is multiplied by 6554 after reading; offsetX and offsetY below
                // get the same scaling, while every other field is kept as read.
                records[i].scaleX *= 6554;

                records[i].scaleY = (short) ((data[count++] & 0xFF) | (records[i].scaleY & 0xFF00));
                records[i].scaleY = (short) (((data[count++] & 0xFF) << 8) | records[i].scaleY);
                records[i].scaleY *= 6554;

                records[i].rotation = (short) ((data[count++] & 0xFF) | (records[i].rotation & 0xFF00));
                records[i].rotation = (short) (((data[count++] & 0xFF) << 8) | records[i].rotation);
                
                records[i].frame = (short) ((data[count++] & 0xFF) | (records[i].frame & 0xFF00));
                records[i].frame = (short) (((data[count++] & 0xFF) << 8) | records[i].frame);
                records[i].speed = (short) ((data[count++] & 0xFF) | (records[i].speed & 0xFF00));
                records[i].speed = (short) (((data[count++] & 0xFF) << 8) | records[i].speed);
                
                records[i].startFrame = (short) ((data[count++] & 0xFF) | (records[i].startFrame & 0xFF00));
                records[i].startFrame = (short) (((data[count++] & 0xFF) << 8) | records[i].startFrame);
                records[i].endFrame = (short) ((data[count++] & 0xFF) | (records[i].endFrame & 0xFF00));
                records[i].endFrame = (short) (((data[count++] & 0xFF) << 8) | records[i].endFrame);
                records[i].loopCount = (short) ((data[count++] & 0xFF) | (records[i].loopCount & 0xFF00));
                records[i].loopCount = (short) (((data[count++] & 0xFF) << 8) | records[i].loopCount);

                records[i].flags = (short) ((data[count++] & 0xFF) | (records[i].flags & 0xFF00));
                records[i].flags = (short) (((data[count++] & 0xFF) << 8) | records[i].flags);

                records[i].offsetX = (short) ((data[count++] & 0xFF) | (records[i].offsetX & 0xFF00));
                records[i].offsetX = (short) (((data[count++] & 0xFF) << 8) | records[i].offsetX);
                records[i].offsetX *= 6554;

                records[i].offsetY = (short) ((data[count++] & 0xFF) | (records[i].offsetY & 0xFF00));
                records[i].offsetY = (short) (((data[count++] & 0xFF) << 8) | records[i].offsetY);
                records[i].offsetY *= 6554;
                
                // Masking and casting back to byte keeps the raw byte, so 0xFF gives -1, the same
                // value a new Record starts with.
                records[i].colorA = (byte) (data[count++] & 0xFF);
                records[i].colorB = (byte) (data[count++] & 0xFF);
                records[i].colorC = (byte) (data[count++] & 0xFF);
                records[i].colorD = (byte) (data[count++] & 0xFF);

            }

            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * The number of records minus one, so -1 for an empty table; load must have run first.
     */
    public final short getLastIndex() {
        return (short) (records.length - 1);
    }

    public final Record getEntry(int i) {
        // Returns a copy so edits by the caller leave the table unchanged; i must be from 0 to
        // getLastIndex().
        return records[i].copy();
    }
    
    public final Record getLastEntry() {
        // Same as getEntry(getLastIndex()); an empty table has no last entry, and the array access
        // throws.
        return records[records.length - 1].copy();
    }
    
}
