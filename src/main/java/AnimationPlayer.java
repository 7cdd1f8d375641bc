import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer
{
	private SpriteSet  sprites; // sprite set being played
	public int         frameIndex; // sequence id in the sprite set
	public int         frame; // frame step
	private int        elapsed; // time elapsed since last frame
	public boolean     playing; // flag to show animation is playing
	private boolean    loop; // flag to allow looping
	private boolean    reverse; // flag to disable forward playing
	public boolean     flipped; // flag to flip animation x direction
	private boolean    altImages;
	/**
	 * Stays -1 until the first paint after play, which holds the first frame until it has been
	 * shown.
	 */
	private int        lastFrame;

	public AnimationPlayer()
	{
		this(null, false);
	}

	public AnimationPlayer(SpriteSet sprites, boolean alt)
	{
		frameIndex = -1;
		frame = 0;
		elapsed = 0;
		playing = false;
		loop = false;
		reverse = false;
		this.sprites = sprites;
		flipped = false;
		altImages = alt;
		lastFrame = -1;
	}

	public final void update(int time)
	{
		elapsed += time;
		if (!playing) {
			return;
		}
		// The frame's delay; an out-of-range sequence or frame gives -1, so any elapsed time
		// exceeds it.
		int mod = sprites.getGroupId(frameIndex, frame);
		if (elapsed > mod) {
			if (lastFrame == -1) {
				// A frame not yet painted restarts its timer instead of advancing.
				elapsed = 0;
				return;
			}
			if (reverse)
				previousFrame();
			else
				nextFrame();
		}
	}

	// step forward a frame
	public final void nextFrame()
	{
		frame++;
		if (frame >= sprites.getSequenceLength(frameIndex)) {
			if (loop)
				frame = 0;
			else {
				// A non-looping sequence stops on its last frame.
				frame = sprites.getSequenceLength(frameIndex) - 1;
				playing = false;
			}
		}
		elapsed = 0;
	}

	// step backwards a frame
	public final void previousFrame()
	{
		frame--;
		// Stepping back past frame 0 counts as the end.
		if (frame < 0) {
			if (loop)
				frame = sprites.getSequenceLength(frameIndex) - 1;
			else {
				frame = 0;
				playing = false;
			}
		}
		elapsed = 0;
	}

	public final void play(int f, boolean overwrite, boolean loop)
	{
		// Replaying the same sequence without overwrite keeps the current frame, only pulling it
		// back into range.
		if (overwrite || frameIndex != f) {
			frameIndex = f;
			if (reverse)
				frame = sprites.getSequenceLength(frameIndex) - 1;
			else
				frame = 0;
			elapsed = 0;
			lastFrame = -1;
		} else {
			if (frame >= sprites.getSequenceLength(frameIndex))
				frame = 0;
			else
			if (frame < 0)
				frame = sprites.getSequenceLength(frameIndex) - 1;
		}
		playing = true;
		this.loop = loop;
	}

	public final void paint(Graphics g, int x, int y)
	{
		paint(g, x, y, true);
		lastFrame = frame;
	}

	public final void paint(Graphics g, int x, int y, boolean forceClip)
	{
		sprites.drawFrames(g, frameIndex, frame, x, y, flipped, altImages, forceClip);
		lastFrame = frame;
	}
}
