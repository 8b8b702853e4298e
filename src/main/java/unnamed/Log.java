/*
 * Prints messages to standard output; the two-argument forms append the throwable after a colon.
 */
package unnamed;

/**
 * Toolkit messages, written to the console.
 */
public final class Log {

    public static void log(String message) {
        System.out.println(message);
    }

    public static void log(String message, Throwable t) {
        System.out.println(message + ": " + t);
    }

    public static void error(String message, Exception e) {
        log(message, e);
    }
}
