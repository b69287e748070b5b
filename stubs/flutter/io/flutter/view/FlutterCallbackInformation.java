// Stand-in for Flutter's embedding (no registry serves it): the table of Dart callback handles.
// Dart's PluginUtilities.getCallbackHandle is played by register, and the Dart function by the Java
// code given for it, which the Dart executor runs with its Dart side.
package io.flutter.view;

import io.flutter.embedding.engine.dart.DartMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;
    public final Consumer<DartMessenger> entrypoint;

    private FlutterCallbackInformation(String callbackName, Consumer<DartMessenger> entrypoint) {
        this.callbackName = callbackName;
        this.callbackClassName = "";
        this.callbackLibraryPath = "main.dart";
        this.entrypoint = entrypoint;
    }

    /** Returns null for a handle that was never registered, as Flutter does. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    /** Dart's side: registers a top-level function and gives its handle. */
    public static long register(String callbackName, Consumer<DartMessenger> entrypoint) {
        long handle = lastHandle.incrementAndGet();
        callbacks.put(handle, new FlutterCallbackInformation(callbackName, entrypoint));
        return handle;
    }
}
