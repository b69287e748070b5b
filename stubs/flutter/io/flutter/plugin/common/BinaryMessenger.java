// Stand-in for Flutter's embedding (no registry serves it): the engine's messenger, passing the Java
// objects that Flutter's codecs would give instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the Dart side of the channel; the reply, if any, comes to callback. */
    void send(String channel, Object message, MethodChannel.Result callback);

    /** Sets the platform side's handler for messages from Dart on the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }
}
