/*
 * Timer task that advances a shared tick counter on each run and uses it, with timestamps and
 * flags in AppState and ChatHandler, to drive periodic sends, one-time loading, timeouts and text
 * scrolling. Exceptions are swallowed so one failed run does not stop the timer.
 */
package app;

import java.util.TimerTask;

public final class TickTask extends TimerTask {

    /**
     * Compared with Account.loginTime below, so that value is counted in the same ticks.
     */
    public static int count = 0;

    public final void run() {
        try {
            count++;

            // With checkbox 6 on and an output stream open, the room list is re-requested on every
            // 60th tick.
            if (AppState.checkboxStates[6] == 1 && ChatHandler.connection.outputStream != null && count % 60 == 0)
                ChatHandler.connection.send(MessageEncoder.encodeRoomListRequest());

            // Resources load once, on the second tick.
            if (count == 2)
                AppState.loadResources();

            // A timestamp of -1 means nothing is pending; setting it back to -1 makes each timeout
            // fire once. The presence notice clears 4000 ms after the stored time.
            if (ChatHandler.lastPresenceTime != -1L && System.currentTimeMillis() > ChatHandler.lastPresenceTime + 4000L) {
                ChatHandler.lastPresenceTime = -1L;
                AppState.presenceNotice = "";
            }
            if (ChatHandler.snapshotRequestTime != -1L && System.currentTimeMillis() > ChatHandler.snapshotRequestTime + 2000L) {
                ChatHandler.snapshotRequestTime = -1L;
                AppState.snapshotRequested = true;
                max99.canv.repaint();
            }
            if (AppState.stateTime != -1L && System.currentTimeMillis() > AppState.stateTime + 3000L) {
                AppState.stateTime = -1L;
                AppState.cacheClearRequested = true;
                max99.canv.repaint();
            }
            // In state 5 with no menu open, text wider than the screen minus 20 drops six leading
            // chars per tick. detailTicks only rises while the earlier conditions hold, so
            // scrolling starts on the fourth such tick, and the length check leaves at least one
            // char.
            if (AppState.getState() == 5 && AppState.detailWidth > AppState.screenWidth - 20
                && AppState.menuOpen == 0 && ++AppState.detailTicks > 3
                && AppState.detailText.length() > 6) {
                AppState.detailText = AppState.detailText.substring(6);
                max99.canv.repaint();
            }
            // Once the remaining text plus 17 is narrower than half the screen plus 20, the hint
            // text comes back and the delay count restarts.
            if (AppState.getState() == 5 && AppState.normalFont.stringWidth(AppState.detailText) + 17 < AppState.screenWidth / 2 + 20
                && AppState.menuOpen == 0) {
                AppState.detailTicks = 0;
                AppState.detailText = AppState.hintText;
                max99.canv.repaint();
            }
            // Zero means the bar is idle; otherwise it grows 10 per tick and wraps to 1, not 0, so
            // it keeps running. Only the bar's strip is repainted.
            if (AppState.progressWidth != 0) {
                AppState.progressWidth += 10;
                if (AppState.progressWidth >= AppState.screenWidth - 28) AppState.progressWidth = 1;
                max99.canv.repaint(13, AppState.screenHeight / 2 + 5, AppState.screenWidth - 26, AppState.lineHeight);
            }
            // Sent once, on exactly the 120th tick after Account.loginTime, only when connected
            // and not in states 0, 2, 3 or 4.
            if (ChatHandler.connection.outputStream != null
                && count == Account.loginTime + 120
                && AppState.getState() != 0
                && AppState.getState() != 2
                && AppState.getState() != 3
                && AppState.getState() != 4)
                ChatHandler.connection.send(MessageEncoder.encodeLoginFollowUp());
        } catch (Exception e) {}
    }
}
