/*
 * Passes the tag and message unchanged to android.util.Log at info or error level.
 */
package com.brarerio.matisse_android_plugin.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
