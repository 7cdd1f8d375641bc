/*
 * Holds a sprite bank: source rectangles for frames on shared sheet images, and animation
 * sequences whose frames are built from positioned parts, both parsed from little-endian byte
 * streams. loadFrames and loadSequences must run before any other call, since every lookup indexes
 * frameBounds or sequenceOffsets. loadImages and releaseImages reference-count the sheet images a
 * sequence uses, so each load should be paired with a release of the same sequence. drawFrames
 * composes a frame by drawing each part's region of its sheet, and AnimationPlayer drives it,
 * using getGroupId as the per-frame delay and getSequenceLength to wrap or stop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
	/**
	 * Each entry is the index in sequenceData of that sequence's frame count.
	 */
	private short[]   sequenceOffsets; // offsets for all sequences
	/**
	 * Flat layout per sequence: the frame count, then for each frame its delay, its part count and
	 * three shorts (frame id, x, y) per part; e.g. one frame with two parts takes 1 + 2 + 6 = 9
	 * shorts.
	 */
	private short[]   sequenceData; // all sequence data
	private short[][] frameBounds; // [][0]-image [][1]-x [][2]-y [][3]-w [][4]-h
	private Image[]   images; // holds the frame images we use
	/**
	 * Counts part occurrences per image slot; an image is loaded when its count is at or below
	 * zero and dropped when the count returns to zero.
	 */
	private int[]     imageUsers; // and user count
	private Image[]   altImages; // hold alternate palette versions
	private int[]     altImageUsers;
	public boolean useAltImages; // whether to use frame images or alt images
	public int[]      palette; // for swapping palettes
	/**
	 * A non-zero first entry selects the tinted loader in loadImages when no palette is set.
	 */
	private int[]     colorParams = { 0, 0, 0, 0 }; // color tinting

	public SpriteSet()
	{
		int c;
		// 89 image slots; frameBounds[][0] indexes these arrays and PngImageLoader.imageIds.
		images = new Image[89];
		imageUsers = new int[89];
		altImages = new Image[89];
		altImageUsers = new int[89];
		useAltImages = false;
		for (c = 0; c < 89; c++) {
			imageUsers[c] = 0;
			altImageUsers[c] = 0;
		}
	}

	// Reads until the buffer is full or the stream ends, as one read may return fewer bytes, then
	// closes the stream.
	static int readAll(InputStream is, byte buf[]) throws IOException
	{
		int len = 0, n;
		while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0)
			len += n;
		is.close();
		return len;
	}

	// load in frame data
	public final boolean loadFrames(InputStream is)
	{
		try {
			// A stream shorter than the buffer leaves the rest of the frames as zeros.
			byte tmp[] = new byte[18432];
			readAll(is, tmp);
			// 283 frames of five shorts use the first 2830 bytes of the buffer.
			frameBounds = new short[283][5];
			int c = 0;
			for (int i = 0; i < 283; i++) {
				// Each field is two bytes, low byte first: bytes 0x34 0x12 give 0x1234; values of
				// 0x8000 or more turn negative in the short cast.
				frameBounds[i][0] = (short)((tmp[c] & 0xFF) | (tmp[c + 1] & 0xFF) << 8);
				c += 2;
				frameBounds[i][1] = (short)((tmp[c] & 0xFF) | (tmp[c + 1] & 0xFF) << 8);
				c += 2;
				frameBounds[i][2] = (short)((tmp[c] & 0xFF) | (tmp[c + 1] & 0xFF) << 8);
				c += 2;
				frameBounds[i][3] = (short)((tmp[c] & 0xFF) | (tmp[c + 1] & 0xFF) << 8);
				c += 2;
				frameBounds[i][4] = (short)((tmp[c] & 0xFF) | (tmp[c + 1] & 0xFF) << 8);
				c += 2;
			}

			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	// load in rest of sequences
	public final boolean loadSequences(InputStream is)
	{
		try {
			byte tmp[] = new byte[18432];
			// Bytes past len stay zero, so any sequence the stream does not reach parses as zero
			// frames.
			int len = readAll(is, tmp);
			sequenceOffsets = new short[153];
			Vector seqData = new Vector(len);
			int s = 0, f, p, s1 = 0;
			short len1, l;
			for (s = 0; s < 153; ++s) {
				// add the offset and frame count at the sequence offset
				sequenceOffsets[s] = (short)seqData.size();
				len1 = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
				seqData.addElement(new Short(len1));
				s1 += 2;
				// sequence frames data
				for (f = 0; f < len1; f++) {
					l = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
					seqData.addElement(new Short(l)); //delay
					s1 += 2;
					// number of parts
					l = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
					seqData.addElement(new Short(l));
					s1 += 2;
					// sequence parts
					for (p = 0; p < l; p++) {
						short id = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
						seqData.addElement(new Short(id)); // frame id
						s1 += 2;
						short x = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
						seqData.addElement(new Short(x)); // x
						s1 += 2;
						short y = (short)((tmp[s1] & 0xFF) | (tmp[s1 + 1] & 0xFF) << 8);
						seqData.addElement(new Short(y)); // y
						s1 += 2;
					}
				}
			}
			// Copying into a plain short array lets the getters index the data directly.
			sequenceData = new short[seqData.size()];
			for (int i = 0; i < sequenceData.length; i++)
				sequenceData[i] = ((Short)seqData.elementAt(i)).shortValue();

			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	// load a sequence's images
	public final boolean loadImages(PngImageLoader pl, int s)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return false;
		// Frame count of sequence s; the loops visit every part of every frame, so an image shared
		// by several parts gains one user per part.
		int l = sequenceData[sequenceOffsets[s]];
		for (int f = 0; f < l; f++) {
			int p_l = getPartCount(s, f);
			for (int p = 0; p < p_l; p++) {
				int fid = getPartId(s, f, p);
				short iid = (short)getImageIndex(fid);
				// Part frame ids outside frameBounds give -1 and are skipped.
				if (iid > -1) {
					Image[] img = images;
					int[] imgUsrs = imageUsers;
					if (useAltImages) {
						img = altImages;
						imgUsrs = altImageUsers;
					}
					// Only the first user loads the image; a palette takes precedence over
					// tinting, and plain loading is the fallback.
					if (imgUsrs[iid] <= 0)
						if (palette != null)
							img[iid] = pl.loadImageWithOverride(PngImageLoader.imageIds[iid], palette, colorParams);
						else if (colorParams != null && colorParams[0] != 0)
							img[iid] = pl.loadTransformedImage(PngImageLoader.imageIds[iid], colorParams);
						else
							img[iid] = pl.loadImage(PngImageLoader.imageIds[iid]);
					imgUsrs[iid]++;
				}
			}
		}
		return true;
	}

	// unload images for a sequence
	public final boolean releaseImages(int s)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return false;

		int l = sequenceData[sequenceOffsets[s]];
		for (int f = 0; f < l; f++) {
			int p_l = getPartCount(s, f);
			for (int p = 0; p < p_l; p++) {
				short iid = (short)getImageIndex(getPartId(s, f, p));
				if (iid < 0)
					continue;
				// Both counters drop once per part occurrence, matching the increments in
				// loadImages, and a slot's image is released when its count reaches zero.
				if (imageUsers[iid] > 0) {
					imageUsers[iid]--;
					if (imageUsers[iid] <= 0)
						images[iid] = null;
				}
				if (altImageUsers[iid] > 0) {
					altImageUsers[iid]--;
					if (altImageUsers[iid] <= 0)
						altImages[iid] = null;
				}
			}
		}
		return true;
	}

	// all images
	public final void releaseAll()
	{
		int c;
		for (c = 0; c < 153; c++) {
			releaseImages(c);
		}
		// After every sequence is released, any count still positive is forced to zero so all
		// images are dropped.
		for (c = 0; c < imageUsers.length; c++) {
			if (imageUsers[c] > 0) {
				imageUsers[c] = 0;
				images[c] = null;
			}
			if (altImageUsers[c] > 0) {
				altImageUsers[c] = 0;
				altImages[c] = null;
			}
		}
	}

	public final AnimationPlayer createPlayer()
	{
		return new AnimationPlayer(this, useAltImages);
	}

	public final void draw(Graphics g, int s, int f, int x, int y, boolean flipped, boolean alt)
	{
		drawFrames(g, s, f, x, y, flipped, alt, true);
	}

	public final void drawFrames(Graphics g, int s, int f, int x, int y, boolean flipped, boolean alt, boolean forceClip)
	{
		// The caller's clip is saved here and restored at the end so per-part clipping does not
		// leak out.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipx2 = g.getClipWidth();
		int clipy2 = g.getClipHeight();
		int p_l = getPartCount(s, f);
		for (int p = 0; p < p_l; p++) {
			int fid = getPartId(s, f, p);
			int iid = getImageIndex(fid);
			// The whole sheet is drawn shifted so the part's source rectangle lands at (x + partX,
			// y + partY); e.g. source x 40, part x 5 and x 100 give sx 65, putting sheet column 40
			// at 105.
			int sx = x - getSourceX(fid) + getPartX(s, f, p);
			int sy = y - getSourceY(fid) + getPartY(s, f, p);
			if (!flipped) {
				int cx = x + getPartX(s, f, p);
				int cy = y + getPartY(s, f, p);
				int dx = getFrameWidth(fid);
				int dy = getFrameHeight(fid);
				// Clipping to the part's rectangle hides the rest of the sheet.
				g.setClip(cx, cy, dx, dy);
			}
			Image img;
			// select image to use, check for frames using alt images, use normal image if non-existant
			if (alt && altImages[iid] != null)
				img = altImages[iid];
			else
				img = images[iid];
			// With forceClip the part clip is intersected with the saved clip so nothing draws
			// outside the caller's area.
			if (forceClip)
				g.clipRect(clipx, clipy, clipx2, clipy2);

			// draw the frame
			if (!flipped)
				g.drawImage(img, sx, sy, 20);
			else
				g.drawRegion(img, getSourceX(fid), getSourceY(fid), getFrameWidth(fid), getFrameHeight(fid),
				             javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x -
				             getPartX(s, f, p), y + getPartY(s, f, p), 24);
		}
		g.setClip(clipx, clipy, clipx2, clipy2);
	}

	public final short getSequenceLength(int s)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		return sequenceData[sequenceOffsets[s]];
	}

	/**
	 * Returns the delay of frame f, which AnimationPlayer.update compares with elapsed time; -1
	 * for an invalid sequence or frame.
	 */
	public final short getGroupId(int s, int f)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		if (f < 0 || f >= sequenceData[sequenceOffsets[s]])
			return -1;
		int c = sequenceOffsets[s];
		c++;
		// From a frame's delay index c, its part count sits at c + 1 and the next frame's delay at
		// c + 2 + 3 * count.
		for (int i = 0; i < f; i++)
			c = c + 1 + sequenceData[c + 1] * 3 + 1;
		return sequenceData[c];
	}

	public final short getPartId(int s, int f, int p)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		if (f < 0 || f >= sequenceData[sequenceOffsets[s]])
			return -1;
		int c = sequenceOffsets[s];
		c++;
		c++;
		// Here c starts on a part count, so each step adds 2 + 3 * count to reach the next frame's
		// part count.
		for (int i = 0; i < f; i++)
			c = c + 1 + sequenceData[c] * 3 + 1;
		// The first part's id follows the part count, and each part spans three shorts.
		c++;
		c = c + p * 3;
		return sequenceData[c];
	}

	public final short getPartCount(int s, int f)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		if (f < 0 || f >= sequenceData[sequenceOffsets[s]])
			return -1;
		int c = sequenceOffsets[s];
		c++;
		c++;
		for (int i = 0; i < f; i++)
			c = c + 1 + sequenceData[c] * 3 + 1;
		return sequenceData[c];
	}

	public final short getPartX(int s, int f, int p)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		if (f < 0 || f >= sequenceData[sequenceOffsets[s]])
			return -1;
		int c = sequenceOffsets[s];
		c++;
		c++;
		for (int i = 0; i < f; i++)
			c = c + 1 + sequenceData[c] * 3 + 1;
		c++;
		// A part's x is one short after its id.
		c = c + 1 + p * 3;
		return sequenceData[c];
	}

	public final short getPartY(int s, int f, int p)
	{
		if (s < 0 || s >= sequenceOffsets.length)
			return -1;
		if (f < 0 || f >= sequenceData[sequenceOffsets[s]])
			return -1;
		int c = sequenceOffsets[s];
		c++;
		c++;
		for (int i = 0; i < f; i++)
			c = c + 1 + sequenceData[c] * 3 + 1;
		c++;
		// A part's y is two shorts after its id.
		c = c + 1 + 1 + p * 3;
		return sequenceData[c];
	}

	public final short getImageIndex(int f)
	{
		// Frame ids outside the 283 loaded frames give -1.
		if (f < 0 || f >= frameBounds.length)
			return -1;
		return frameBounds[f][0];
	}

	public final short getSourceX(int f)
	{
		if (f < 0 || f >= frameBounds.length)
			return -1;
		return frameBounds[f][1];
	}

	public final short getSourceY(int f)
	{
		if (f < 0 || f >= frameBounds.length)
			return -1;
		return frameBounds[f][2];
	}

	public final short getFrameWidth(int f)
	{
		if (f < 0 || f >= frameBounds.length)
			return -1;
		return frameBounds[f][3];
	}

	public final short getFrameHeight(int f)
	{
		if (f < 0 || f >= frameBounds.length)
			return -1;
		return frameBounds[f][4];
	}

	// get top-left point of frame
	public final int getMinX(int s, int f)
	{
		// 9999 comes back unchanged when the frame has no parts or is invalid.
		int lowP = 9999;
		int p_l = getPartCount(s, f);
		for (int p = 0; p < p_l; p++) {
			int x = getPartX(s, f, p);
			if (x < lowP)
				lowP = x;
		}
		return lowP;
	}

	public final int getMinY(int s, int f)
	{
		int lowP = 9999;
		int p_l = getPartCount(s, f);
		for (int p = 0; p < p_l; p++) {
			int y = getPartY(s, f, p);
			if (y < lowP)
				lowP = y;
		}
		return lowP;
	}

	// get frame width, including all parts
	public final int getSpanWidth(int s, int f)
	{
		// With no parts the result is -9999 - 9999 = -19998.
		int lowX = 9999;
		int highX = -9999;
		int part_len = getPartCount(s, f);
		for (int p = 0; p < part_len; p++) {
			int fid = getPartId(s, f, p);
			int x = getPartX(s, f, p);
			int x2 = x + getFrameWidth(fid);
			if (x < lowX)
				lowX = x;
			if (x2 > highX)
				highX = x2;
		}
		return highX - lowX;
	}

	// get frame height, including all parts
	public final int getSpanHeight(int s, int f)
	{
		// Same sentinels as getSpanWidth, so no parts gives -19998.
		int lowY = 9999;
		int highY = -9999;
		int part_len = getPartCount(s, f);
		for (int p = 0; p < part_len; p++) {
			int fid = getPartId(s, f, p);
			int y = getPartY(s, f, p);
			int y2 = y + getFrameHeight(fid);
			if (y < lowY)
				lowY = y;
			if (y2 > highY)
				highY = y2;
		}
		return highY - lowY;
	}

	// clear color tinting
	public final void resetColors()
	{
		// Tinting is applied at load time, so the reset only affects images loaded afterwards.
		this.colorParams[0] = 0;
		this.colorParams[1] = 0;
		this.colorParams[2] = 0;
		this.colorParams[3] = 0;
	}

	// remove palette set
	public final void clearPalette()
	{
		// Only images loaded after this call skip the palette.
		palette = null;
	}

	public final int findFrame(int imageId)
	{
		// Scans frames in order and returns the first whose image slot maps to imageId through
		// PngImageLoader.imageIds, or -1 if none does.
		int index = -1;
		int i;
		for (i = 0; i < frameBounds.length; i++) {
			if (PngImageLoader.imageIds[frameBounds[i][0]] == imageId) {
				index = i;
				break;
			}
		}

		return index;
	}


	public final int countFrames(int imageId)
	{
		int i, f;
		// Counts every frame whose image slot maps to imageId.
		f = 0;
		for (i = 0; i < frameBounds.length; i++)
			if (PngImageLoader.imageIds[frameBounds[i][0]] == imageId)
				f++;

		return f;
	}

	public final void copyFrames(int to, int from, int length)
	{
		int i;
		// Copies whole rows from the lowest index up; both ranges must lie within the 283 frames.
		for (i = 0; i < length; i++) {
			frameBounds[to + i][0] = frameBounds[from + i][0];
			frameBounds[to + i][1] = frameBounds[from + i][1];
			frameBounds[to + i][2] = frameBounds[from + i][2];
			frameBounds[to + i][3] = frameBounds[from + i][3];
			frameBounds[to + i][4] = frameBounds[from + i][4];
		}
	}
}
