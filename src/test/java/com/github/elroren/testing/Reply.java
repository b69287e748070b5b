/*
 * Receives the platform's answer to one method call and lets the test block until it arrives. call
 * sends the invocation through the messenger, then await loops. Each round idles Robolectric's
 * main looper so that messages posted there run, then sleeps 5 ms, until one of the three result
 * callbacks sets done.
 */
package com.github.elroren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Dart's side of one call: records the reply, and waits for it while the main looper runs.
 */
public class Reply implements MethodChannel.Result {
    /**
     * Volatile because the answer may be set by a thread other than the one polling in await.
     */
    public volatile boolean done;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    public static Reply call(DartMessenger dart, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, reply);
        return reply.await();
    }

    public Reply await() {
        // Gives up with an AssertionError after 60 seconds rather than hanging the run.
        long end = System.currentTimeMillis() + 60_000;
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked again right after idling, so an answer delivered by the looper returns
            // without the 5 ms sleep.
            if (done) break;
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    /** The success value; an error or "not implemented" fails. */
    public Object value() {
        if (code != null || notImplemented) throw new AssertionError("no success: " + this);
        return value;
    }

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        code = errorCode;
        message = errorMessage;
        done = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done = true;
    }

    @Override
    public String toString() {
        return notImplemented ? "not implemented" : code != null ? code + ": " + message : String.valueOf(value);
    }
}
