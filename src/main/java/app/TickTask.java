package app;

import java.util.TimerTask;

public final class TickTask extends TimerTask {

    public static int count = 0;

    public final void run() {
        try {
            count++;

            if (GameState.flags[6] == 1 && ChatHandler.connection.writer != null && count % 60 == 0)
                ChatHandler.connection.send(MessageEncoder.encodeEmpty());

            if (count == 2)
                GameState.reset();

            if (ChatHandler.lastPresenceTime != -1L && System.currentTimeMillis() > ChatHandler.lastPresenceTime + 4000L) {
                ChatHandler.lastPresenceTime = -1L;
                GameState.statusText = "";
            }
            if (ChatHandler.lastTypingTime != -1L && System.currentTimeMillis() > ChatHandler.lastTypingTime + 2000L) {
                ChatHandler.lastTypingTime = -1L;
                GameState.hintVisible = true;
                max99.canv.repaint();
            }
            if (GameState.flashTime != -1L && System.currentTimeMillis() > GameState.flashTime + 3000L) {
                GameState.flashTime = -1L;
                GameState.flashVisible = true;
                max99.canv.repaint();
            }
            if (GameState.getState() == 5 && GameState.posX > GameState.width - 20
                && GameState.busy == 0 && ++GameState.counter > 3
                && GameState.text.length() > 6) {
                GameState.text = GameState.text.substring(6);
                max99.canv.repaint();
            }
            if (GameState.getState() == 5 && GameState.font.stringWidth(GameState.text) + 17 < GameState.width / 2 + 20
                && GameState.busy == 0) {
                GameState.counter = 0;
                GameState.text = GameState.defaultText;
                max99.canv.repaint();
            }
            if (GameState.scroll != 0) {
                GameState.scroll += 10;
                if (GameState.scroll >= GameState.width - 28) GameState.scroll = 1;
                max99.canv.repaint(13, GameState.height / 2 + 5, GameState.height - 26, GameState.lineHeight);
            }
            if (ChatHandler.connection.writer != null
                && count == Account.loginTime + 120
                && GameState.getState() != 0
                && GameState.getState() != 2
                && GameState.getState() != 3
                && GameState.getState() != 4)
                ChatHandler.connection.send(MessageEncoder.encodeEmptyF());
        } catch (Exception e) {}
    }
}
