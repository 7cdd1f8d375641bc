/**
 * A text item sized and drawn from integer attributes looked up by key, which fall back to the
 * parent table when the cell lacks a key. setLabel measures the space available without a shape
 * and then builds a TextShape. Preferred size is the shape's text size plus padding attributes,
 * and paint offsets by that padding and picks a colour attribute from the mirrored and highlighted
 * state.
 */
public final class LayoutCell {
    public String label;
    public TextShape shape;
    public int anchor;
    public int attributes[];
    public boolean mirrored;
    public AttributeTable parent;
    /**
     * anchor is -1 when the cell has none, as hasAnchor checks.
     */
    public int index;

    public LayoutCell() {
        parent = null;
        mirrored = true;
        anchor = -1;
        label = null;
    }

    public LayoutCell(String label, int labelFlags, AttributeTable parent, int anchor) {
        this.parent = null;
        mirrored = true;
        this.anchor = -1;
        this.label = null;
        // The parent is set before setLabel because the attributes it reads may come from the
        // parent.
        this.parent = parent;
        this.anchor = anchor;
        setLabel(label, labelFlags);
    }

    public final int getPreferredWidth() {
        int width = 0;
        int mode = getAttribute(5);
        // In mode 256 a shape with textWidth 40 and attributes 13 and 14 of 4 and 6 gives a width
        // of 50.
        if (mode == 256) {
            TextShape current = shape;
            if (current != null) {
                int textWidth = current.textWidth;
                width = textWidth + getAttribute(13);
                width += getAttribute(14);
            } else
            if (parent != null) {
                width = parent.getWidth();
            }
        } else
        if (getAttribute(8) != 4096) {
            width = getAttribute(10);
        } else
        if (parent != null) {
            width = parent.getWidth();
        }
        return width;
    }

    public final int getPreferredHeight() {
        TextShape current = shape;
        int height = 0;
        if (current != null) {
            height = current.textHeight;
        }
        // The text height plus attributes 11 and 12, or just those two when there is no shape.
        return height + getAttribute(11) + getAttribute(12);
    }

    public final void paint(int x, int y, boolean highlighted) {
        if (shape == null) {
            return;
        }
        if (getAttribute(5) == 256) {
            // This centres the text in its box: boxWidth 60 and textWidth 40 move x left by 10.
            x -= (shape.boxWidth - shape.textWidth) >> 1;
        }
        TextShape current = shape;
        int drawX = x + getAttribute(13);
        int drawY = y + getAttribute(11);
        int colorKey;
        if (mirrored) {
            if (highlighted) {
                colorKey = 18;
            } else {
                colorKey = 15;
            }
        } else
        if (highlighted) {
            colorKey = 20;
        } else {
            colorKey = 19;
        }
        current.draw(drawX, drawY, getAttribute(colorKey), getAttribute(16));
    }

    public final boolean hasAnchor() {
        return anchor != -1;
    }

    public final boolean isSelectable(int i) {
        return false;
    }

    public final void setAttribute(int key, int value) {
        attributes = AttributeTable.set(key, value, attributes, 1);
    }

    public final int getAttribute(int key) {
        // A key missing from this cell is read from the parent only when a parent exists;
        // otherwise the cell's own array is queried anyway.
        if (!AttributeTable.has(key, attributes) && parent != null) {
            return AttributeTable.get(key, parent.attributes, 1);
        } else {
            return AttributeTable.get(key, attributes, 1);
        }
    }

    public final void setLabel(String text, int flags) {
        if (text == null) {
            text = "";
        }
        // Without a shape the preferred width comes from the attributes or the parent only.
        TextShape previous = shape;
        shape = null;
        // With a parent width of 100 and padding of 4 and 6, the shape gets 90.
        int width = getPreferredWidth() - (getAttribute(13) + getAttribute(14));
        shape = previous;
        int style = 0;
        for (int key = 0; key < 9; key++) {
            // The style is the bitwise OR of attributes 0 to 8, which includes the mode values
            // tested as 256 and 4096.
            style |= getAttribute(key);
        }

        shape = new TextShape(text, width, getAttribute(9), style, flags);
    }
}
