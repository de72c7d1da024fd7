/*
 * Writes the app's messages to the Android log under one tag, at debug, info, verbose, warning or
 * error level. debug, log and logFormatted all produce the same debug entry, and a Throwable is
 * handed to the log so its stack trace is printed.
 */
package logging;

import android.util.Log;

/**
 * The app's log. Messages with arguments are formatted with String.format.
 */
public class AppLogger {

    private static final String TAG = "MobileDialer";

    private static String format(String message, Object... args) {
        // With no arguments the message skips String.format, so a literal such as "100%" is logged
        // as is instead of throwing; with arguments, ("%d calls", 3) gives "3 calls".
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void log(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void logFormatted(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void warn(Throwable t) {
        Log.w(TAG, t);
    }

    public static void warn(Throwable t, String message) {
        Log.w(TAG, message, t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, "", t);
    }

    /** Logs the message with the class, method and line it was logged from. */
    public static void prettyTrace(String message) {
        // Element 0 is prettyTrace itself, so element 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber() + "): " + message);
    }
}
