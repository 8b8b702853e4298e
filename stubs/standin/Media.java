// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

/** Picture and voice uploads served back to the receiver, and the phone outbox for SMS (issue 12). */
final class Media {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(WebServer web, com.sun.net.httpserver.HttpExchange ex, String path) throws java.io.IOException {
        return false;
    }
}
