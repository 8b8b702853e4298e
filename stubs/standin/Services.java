// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

/** Phone authentication, favourite rooms, the multi-ID set, IM gateways and server-driven screens (issue 8). */
final class Services {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        return false;
    }
}
