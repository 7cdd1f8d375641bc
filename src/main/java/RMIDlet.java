/*
 * Reports lifecycle changes to Engine. The first start records this MIDlet as active with state 1,
 * and a later start sets state 5. A pause sets state 4, raises the change and closing flags, and
 * notifies the platform.
 */
import com.cyreria.core.GameMidlet;
import com.cyreria.core.Lifecycle;

import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends Lifecycle {
    public final void onStart() throws MIDletStateChangeException {
        if (Engine.activeMidlet == null) {
            Engine.activeMidlet = this;
            Engine.setState(1);
            return;
        } else {
            Engine.setState(5);
            return;
        }
    }

    public final void onPause() {
        Engine.setState(4);
        Engine.stateChanged = true;
        Engine.canvasClosing = true;
        GameMidlet.instance.notifyPaused();
    }
}
