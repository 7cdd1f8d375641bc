import com.cyreria.core.Application;
import com.cyreria.core.BaseMIDlet;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends BaseMIDlet {
    public final void onStart() throws MIDletStateChangeException {
        // Only the first start records this MIDlet, with state 1. Every later start, a resume,
        // sets state 5.
        if (GameState.activeMidlet == null) {
            GameState.activeMidlet = this;
            GameState.setState(1);
            return;
        } else {
            GameState.setState(5);
            return;
        }
    }

    public final void onPause() {
        // The state and both flags are set before notifyPaused so the game sees the pause first.
        GameState.setState(4);
        GameState.stateChanged = true;
        GameState.canvasClosing = true;
        ((MIDlet) Application.midlet).notifyPaused();
    }
}
