// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

/** Checkers: invitations, moves and quits relayed between the two players (issue 10). */
final class Checkers {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        return false;
    }
}
