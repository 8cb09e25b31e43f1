package cn.galvilio.icdevicemanager.common;

import android.util.Log;

/**
 * Writes to android.util.Log; a message with arguments is formatted with String.format.
 */
public class ICLoggerHandler {

    public static void logInfo(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void logWarn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void logError(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void logFatal(String tag, String format, Object... args) {
        Log.println(Log.ASSERT, tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
