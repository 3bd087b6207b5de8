/*
 * Prints a message, then any throwable's stack trace, to standard error.
 */
package valvadex.agent;

public class Logger {

    public static void println(String message, Throwable t) {
        System.err.println(message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
