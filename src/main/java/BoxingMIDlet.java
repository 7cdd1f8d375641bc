/*
 * Sets up the game canvas, a thread that runs it, and a shared set of static soft-key commands
 * whose labels come from the canvas's text lookup. It then drives the canvas through the lifecycle
 * callbacks. onStart shows the canvas full screen and starts the thread, and onPause pauses the
 * canvas and drops the thread reference. Command presses are forwarded to the canvas once the exit
 * command has been handled.
 */
import com.cyreria.core.GameMidlet;
import com.cyreria.core.Lifecycle;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class BoxingMIDlet extends Lifecycle
        implements CommandListener {
    private boolean started;
    private BoxingCanvas canvas;
    /**
     * Runs the canvas as a Runnable. It is null after onPause or onDestroy, and onStart only
     * builds a new one when canvas.stopping is set.
     */
    private Thread gameThread;
    /**
     * These are static, so code that tests a received command by reference, as commandAction does
     * with exitCommand, sees whichever objects were built last; after recreateCommands, references
     * taken earlier no longer match.
     */
    public static Command exitCommand;
    public static Command okCommand;
    public static Command confirmCommand;
    public static Command backCommand;
    public static Command selectCommand;
    public static Command cancelCommand;
    public static Command menuCommand;
    public static Command helpCommand;
    public static Command startCommand;
    public static Command pauseCommand;
    public static Command nextCommand;
    public static Command playCommand;

    public BoxingMIDlet() {
        started = false;
        BoxingMIDlet gameMidlet = this;
        GameMidlet.instance.getDisplayFor(gameMidlet);
        canvas = new BoxingCanvas(this);
        gameThread = new Thread(canvas);
        // The second argument is the MIDP command type (7 EXIT, 4 OK, 2 BACK, 1 SCREEN) and the
        // third is the priority. The canvas must already exist here because the labels are read
        // from it.
        exitCommand = new Command(canvas.getText(72), 7, 20);
        okCommand = new Command(canvas.getText(73), 4, 20);
        confirmCommand = new Command(canvas.getText(74), 4, 20);
        backCommand = new Command(canvas.getText(75), 2, 20);
        selectCommand = new Command(canvas.getText(76), 4, 20);
        cancelCommand = new Command(canvas.getText(77), 2, 20);
        menuCommand = new Command(canvas.getText(78), 1, 20);
        helpCommand = new Command(canvas.getText(79), 1, 20);
        startCommand = new Command(canvas.getText(80), 4, 20);
        pauseCommand = new Command(canvas.getText(81), 1, 20);
        nextCommand = new Command(canvas.getText(82), 4, 20);
        playCommand = new Command(canvas.getText(83), 4, 20);
        canvas.setCommandListener(this);
    }

    public final void onStart() {
        canvas.setFullScreenMode(true);
        GameMidlet.instance.getDisplayFor(this);
        BoxingCanvas gameCanvas = canvas;
        GameMidlet.instance.showDisplayable(gameCanvas);
        if (!started) {
            started = true;
        }
        // A Java thread can be started only once, so a stopping canvas needs a fresh Thread before
        // it is resumed.
        if (canvas.stopping) {
            gameThread = new Thread(canvas);
            canvas.resumeGame();
        }
        // This guard keeps start from being called on a thread that is already running, which
        // would throw IllegalThreadStateException.
        if (!gameThread.isAlive()) {
            gameThread.start();
        }
    }

    public final void onPause() {
        if (canvas != null) {
            canvas.pauseGame();
            gameThread = null;
        }
    }

    public final void onDestroy(boolean unconditional) {
        // The screen is cleared only while a thread reference remains, which is not the case after
        // onPause; exit runs either way.
        if (gameThread != null) {
            canvas.currentScreen = null;
            System.gc();
            gameThread = null;
        }
        exit();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            try {
                // Any exception from the shutdown is swallowed, and the command is still passed to
                // canvas.onCommand afterwards.
                onDestroy(false);
                exit();
            } catch (Exception ex) {
            }
        }
        canvas.onCommand(command);
    }

    /**
     * Builds new objects with the same types and priorities, re-reading each label through getText
     * at call time; it does not add them to the canvas.
     */
    public final void recreateCommands() {
        exitCommand = new Command(canvas.getText(72), 7, 20);
        okCommand = new Command(canvas.getText(73), 4, 20);
        confirmCommand = new Command(canvas.getText(74), 4, 20);
        backCommand = new Command(canvas.getText(75), 2, 20);
        selectCommand = new Command(canvas.getText(76), 4, 20);
        cancelCommand = new Command(canvas.getText(77), 2, 20);
        menuCommand = new Command(canvas.getText(78), 1, 20);
        helpCommand = new Command(canvas.getText(79), 1, 20);
        startCommand = new Command(canvas.getText(80), 4, 20);
        pauseCommand = new Command(canvas.getText(81), 1, 20);
        nextCommand = new Command(canvas.getText(82), 4, 20);
        playCommand = new Command(canvas.getText(83), 4, 20);
    }
}
