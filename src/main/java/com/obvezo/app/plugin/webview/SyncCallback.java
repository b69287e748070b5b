package com.obvezo.app.plugin.webview;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

/**
 * Calls a Dart method from a thread that must wait for the answer, such as the WebView's request
 * thread. The call itself is made on the handler's (platform) thread, as channels require.
 */
public class SyncCallback {

    private final MethodChannel methodChannel;
    private final Handler handler;
    private final String method;
    private final Object arguments;

    public SyncCallback(MethodChannel methodChannel, Handler handler, String method, Object arguments) {
        this.methodChannel = methodChannel;
        this.handler = handler;
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Blocks until Dart replies, then hands the reply to result on the calling thread. Must not be
     * called on the handler's thread, which would then never make the call.
     */
    public void run(final MethodChannel.Result result) {
        final CountDownLatch latch = new CountDownLatch(1);
        final Runnable[] reply = new Runnable[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
                    @Override
                    public void success(final Object value) {
                        reply[0] = () -> result.success(value);
                        latch.countDown();
                    }

                    @Override
                    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
                        reply[0] = () -> result.error(errorCode, errorMessage, errorDetails);
                        latch.countDown();
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = result::notImplemented;
                        latch.countDown();
                    }
                });
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.error("InterruptedException", e.getMessage(), null);
            return;
        }
        reply[0].run();
    }
}
