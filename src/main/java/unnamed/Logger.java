package unnamed;

/**
 * Debug log: one line per call on standard output.
 */
public class Logger {
    /**
     * Prints "tag: msg"; a null tag or message prints as "null".
     */
    public static void log(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }
}
