import javax.microedition.lcdui.Graphics;

/**
 * Each start creates a new worker that updates once, then replays any pending command.
 */
public abstract class GameThread implements Runnable
{
	public BoxingCanvas host;
	public int stage; // current stage of thread to use
	public long startTime; // time when thread start
	public int phase;
	public Thread worker;
	public boolean stopped;
	public int pendingAction;

	public GameThread(BoxingCanvas host)
	{
		this.host = host;
		stage = 0;
		startTime = 0;
		stopped = false;
		pendingAction = -1;
		phase = 0;
	}

	// will set the command to run after the thread starts
	public final void startAt(int command)
	{
		// The command is delivered through handleKey once update has run.
		pendingAction = command;
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}

	// normal start
	public final void start()
	{
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}

	public abstract void update();
	public abstract void init();
	public abstract void reset();
	public abstract void dispose();
	public abstract void render(Graphics g);
	public abstract void tick(long l);
	public abstract void onPointer(int x, int y);
	public abstract void handleKey(int i);
	// No screen needs a hook of its own on a stop: loaders and run check host.stopping.
	public void onStop() {}

	/**
	 * Synchronized so overlapping workers do not update concurrently.
	 */
	public final synchronized void run()
	{
		update();
		// Skips the pending command when the host is shutting down.
		if (host.stopping) return;
		if (pendingAction != -1) handleKey(pendingAction);
	}
}
