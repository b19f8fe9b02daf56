// Stand-in for Flutter's embedding (io.flutter): only what the plugins call.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
