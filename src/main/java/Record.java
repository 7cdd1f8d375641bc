/**
 * Holds one table entry: a trimmed name and description, fifteen numeric fields and four colour
 * bytes that start at -1. RecordTable fills these fields while loading and hands out copies made
 * by copy(), so changes to a returned entry never reach the stored one.
 */
public final class Record {
    private String name, description;
    public short posX, posY, height, rotation, frame, speed, startFrame, endFrame, loopCount, flags;
    public int width, scaleX, scaleY, offsetX, offsetY;
    public byte colorA = -1, colorB = -1, colorC = -1, colorD = -1;
    
    /**
     * Copies every field into a new Record; the two strings are shared references, and because
     * String is immutable, later edits to either record cannot affect the other.
     */
    public final Record copy() {
        Record record = new Record();
        record.name = name;
        record.description = description;
        record.posX = posX;
        record.posY = posY;
        record.width = width;
        record.height = height;
        record.scaleX = scaleX;
        record.scaleY = scaleY;
        record.rotation = rotation;
        record.frame = frame;
        record.speed = speed;
        record.startFrame = startFrame;
        record.endFrame = endFrame;
        record.loopCount = loopCount;
        record.flags = flags;
        record.offsetX = offsetX;
        record.offsetY = offsetY;
        record.colorA = colorA;
        record.colorB = colorB;
        record.colorC = colorC;
        record.colorD = colorD;
        return record;
    }
    
    public final String getName() {
        return name.trim();
    }
    
    /**
     * Counts the characters of the stored description, which the setters have already trimmed, and
     * returns 0 when no description has been set.
     */
    public final int getDescriptionLength() {
        return description == null ? 0 : description.length();
    }
    
    public final String getDescription() {
        return description.trim();
    }

    public final void setName(String str) {
        name = str.trim();
    }

    public final void setDescription(String str) {
        description = str.trim();
    }

    public final void setDescription(char[] chars) {
        description = new String(chars).trim();
    }

}
