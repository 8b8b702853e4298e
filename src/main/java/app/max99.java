package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one AppState canvas and keeps the display and the screen last put on
 * it, so that a resume after a pause (or after "Minimize") shows that screen again.
 */
public class max99 extends MIDlet {

    public static AppState canv;

    public static Display dsp;

    // Assigned just before every dsp.setCurrent, so it is the screen a resume puts back.
    public static Displayable curr;

    public void startApp() {
        if (canv == null) {
            dsp = Display.getDisplay(this);
            // The constructor sets AppState.displayHost to this MIDlet and enters state 2 (Login).
            canv = new AppState(this);
            curr = canv;
        }
        dsp.setCurrent(curr);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // A close asked for here ends the reader thread without an alert.
        ChatHandler.connection.close();
    }

    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
