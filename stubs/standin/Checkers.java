// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

/** Checkers: invitations, moves and quits relayed between the two players. */
final class Checkers {

    static final String HELP = "Activate the board first. Move the cursor with 2, 4, 6, 8 or the arrows;"
            + " 5 or Fire picks one of your pieces, then the empty square it goes to. A man steps forward,"
            + " a king either way; a jump takes the piece jumped over, and against the computer a jump is"
            + " compulsory. A man reaching the far row is crowned. Whoever cannot move loses.";

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        String key = f.key();
        if (key.equals("4/6")) {
            s.send(Frames.ALERT, "0", "Checkers help", HELP);
            return true;
        }
        if (!key.equals("3/6") && !key.equals("2/6") && !key.equals("1/6")) {
            return false;
        }
        // 3/6 invite, 2/6 move {2: from, 3: to, as the mover sees the board}, 1/6 quit: field 1
        // names the other player.
        String me = s.account.name;
        ChatServer.Account o = server.accounts.get(f.field(1).trim().toLowerCase());
        if (o == null || o == s.account || !o.online() || o.blocked.contains(me)) {
            if (key.equals("3/6")) {
                s.send(Frames.ALERT, "0", "Checkers", f.field(1) + " is not online");
            }
            return true;
        }
        if (key.equals("3/6")) {
            o.session.send(Frames.CHECKERS_START, me, "0");
            s.send(Frames.CHECKERS_START, o.name, "1");
        } else if (key.equals("2/6")) {
            o.session.send(Frames.CHECKERS_MOVE, me, f.field(2), f.field(3));
        } else {
            o.session.send(Frames.CHECKERS_END, me);
        }
        return true;
    }
}
