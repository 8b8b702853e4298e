package app;

import java.util.TimerTask;

/**
 * The 680 ms tick started at the first login. With "Use Animated emoticons" on (checkbox 8,
 * record 33) it switches the built-in emoticons between their two tile sets and repaints.
 */
public final class RefreshTask extends TimerTask {

    public final void run() {
        try {
            if (AppState.checkboxStates[8] == 1) {
                Options.firstEmoticonFrame = !Options.firstEmoticonFrame;
                max99.canv.repaint();
            }
        } catch (Exception e) {}
    }
}
