// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Snake: the scores it receives, and the high scores and help it answers. */
final class Snake {

    /** How many scores High scores lists. */
    static final int LISTED = 10;

    /** Per server: {score, user} of every game over received, in arrival order. */
    private static final Map<ChatServer, List<Object[]>> SCORES = new IdentityHashMap<ChatServer, List<Object[]>>();

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        String key = f.key();
        if (key.equals("20/6")) {
            score(server, s, f.field(1));
        } else if (key.equals("21/6")) {
            s.send(Frames.ALERT, "0", "High scores", highScores(server));
        } else if (key.equals("22/6")) {
            s.send(Frames.ALERT, "0", "Snake help", "Press Activate to start and Deactivate to pause. Steer with"
                    + " the arrow keys; the board wraps at its edges. A fruit scores 10 and makes the snake"
                    + " longer, a bonus fruit scores 20 but stays only a few seconds. The game is over when"
                    + " the snake runs into its own body. Your score then goes to the high scores.");
        } else {
            return false;
        }
        return true;
    }

    /** 20/6 {1: score, 2: time stamp, 3: hash of the score}: kept for the sender; no answer. */
    private static void score(ChatServer server, ChatServer.Session s, String score) {
        int points;
        try {
            points = Integer.parseInt(score.trim());
        } catch (NumberFormatException e) {
            System.out.println("[standin] bad snake score from " + s.who() + ": " + score);
            return;
        }
        synchronized (SCORES) {
            List<Object[]> all = SCORES.get(server);
            if (all == null) {
                all = new ArrayList<Object[]>();
                SCORES.put(server, all);
            }
            all.add(new Object[] {points, s.account.name});
        }
        System.out.println("[standin] snake score " + points + " from " + s.account.name);
    }

    /** The best LISTED scores, highest first, as "1. user 120, 2. user 50". */
    private static String highScores(ChatServer server) {
        List<Object[]> all;
        synchronized (SCORES) {
            all = SCORES.containsKey(server) ? new ArrayList<Object[]>(SCORES.get(server)) : new ArrayList<Object[]>();
        }
        if (all.isEmpty()) {
            return "No scores yet";
        }
        Collections.sort(all, (a, b) -> (Integer) b[0] - (Integer) a[0]);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < all.size() && i < LISTED; i++) {
            b.append(i == 0 ? "" : ", ").append(i + 1).append(". ").append(all.get(i)[1]).append(' ').append(all.get(i)[0]);
        }
        return b.toString();
    }
}
