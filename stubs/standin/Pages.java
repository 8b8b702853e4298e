// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

/** The portal pages: forgot details, profile, account, mail, home, captcha (issue 9). */
final class Pages {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(WebServer web, com.sun.net.httpserver.HttpExchange ex, String path) throws java.io.IOException {
        return false;
    }
}
