// Stand-in for Flutter's embedding (no registry serves it): the engine's messenger with both of its
// sides. The platform side is the BinaryMessenger that plugins get; the Dart side is what Dart code
// would do, for tests and the example to play: call a channel, answer calls, listen to events.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartMessenger implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void send(String channel, Object message, MethodChannel.Result callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(platformHandlers, channel, handler);
    }

    /** Dart calls a method on the channel; with no handler on it the reply is "not implemented". */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        deliver(platformHandlers.get(channel), new MethodCall(method, arguments), reply);
    }

    /** Dart answers the calls that the platform side makes on the channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler == null ? null
                : (message, reply) -> handler.onMethodCall((MethodCall) message, reply));
    }

    /** Dart listens to the event channel; its events come to the sink until cancel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events, MethodChannel.Result reply) {
        dartHandlers.put(channel, (message, ignored) -> {
            MethodCall event = (MethodCall) message;
            if (event.method.equals("success")) {
                events.success(event.arguments);
            } else if (event.method.equals("error")) {
                List<?> error = (List<?>) event.arguments;
                events.error((String) error.get(0), (String) error.get(1), error.get(2));
            } else {
                events.endOfStream();
            }
        });
        invokeMethod(channel, "listen", arguments, reply);
    }

    public void cancel(String channel, Object arguments, MethodChannel.Result reply) {
        dartHandlers.remove(channel);
        invokeMethod(channel, "cancel", arguments, reply);
    }

    /** The engine is gone: no handler of either side answers any more. */
    public void clear() {
        platformHandlers.clear();
        dartHandlers.clear();
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(BinaryMessageHandler handler, Object message, MethodChannel.Result reply) {
        Reply once = new Reply(reply);
        if (handler == null) {
            once.notImplemented();
        } else {
            handler.onMessage(message, once);
        }
    }

    /** Accepts one reply, as Flutter's does, and hands it to the caller's callback, if any. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result callback;
        private boolean done;

        Reply(MethodChannel.Result callback) {
            this.callback = callback;
        }

        private synchronized void submit() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object result) {
            submit();
            if (callback != null) callback.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            if (callback != null) callback.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            if (callback != null) callback.notImplemented();
        }
    }
}
