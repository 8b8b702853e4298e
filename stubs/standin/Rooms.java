// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

/** Rooms, room chat, room user actions, private and group chats (issue 7). */
final class Rooms {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        return false;
    }
}
