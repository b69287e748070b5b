// Stand-in for Flutter's embedding (no registry serves it).
package io.flutter;

public final class Log {
    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
