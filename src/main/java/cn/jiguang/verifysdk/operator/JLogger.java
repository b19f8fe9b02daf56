/*
 * Thin wrappers that pass the tag and message unchanged to android.util.Log at debug, info or
 * error level.
 */
package cn.jiguang.verifysdk.operator;

import android.util.Log;

/**
 * Log output of the operator helpers.
 */
public class JLogger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
