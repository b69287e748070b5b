/*
 * Decides whether a WebView resource load should be answered by Dart. Dart turns interception on
 * and off and keeps a list of URL schemes over the channel. The static requestWebResource checks
 * both: a match is forwarded to Dart as "webResourceRequest" through SyncCallback, and any other
 * URL gets null at once. registerWith must run first, since it creates the single static instance
 * that requestWebResource delegates to; calling it again replaces that instance.
 */
package com.obvezo.app.plugin.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterWebResourceManager implements MethodChannel.MethodCallHandler {

    private static FlutterWebResourceManager instance;

    private final MethodChannel methodChannel;
    /**
     * Duplicates are allowed, and unregisterScheme removes one occurrence, so a scheme registered
     * twice needs two unregisters.
     */
    private final List<String> schemes = new ArrayList<>();
    /**
     * Off until registerURLProtocol; a request is forwarded only when this flag is on and its
     * scheme is listed.
     */
    private boolean intercept = false;
    private final Handler platformThreadHandler;

    private FlutterWebResourceManager(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
        // Bound to the main looper and handed to SyncCallback together with the channel.
        platformThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static void registerWith(BinaryMessenger messenger) {
        final MethodChannel channel = new MethodChannel(messenger, "plugins.flutter.io/web_resource_manager");
        instance = new FlutterWebResourceManager(channel);
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "registerURLProtocol":
                intercept = true;
                result.success(null);
                break;
            case "unregisterURLProtocol":
                intercept = false;
                result.success(null);
                break;
            case "registerScheme":
                schemes.add((String) call.arguments);
                result.success(null);
                break;
            case "unregisterScheme":
                schemes.remove(call.arguments);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void requestWebResourceInternal(final String url, final Map<String, String> headers, final MethodChannel.Result result) {
        Uri uri = Uri.parse(url);

        if (intercept && schemes.contains(uri.getScheme())) {
            Map<String, Object> args = new HashMap<String, Object>() {
                {
                    put("url", url);
                    put("headers", headers);
                }
            };

            new SyncCallback(methodChannel, platformThreadHandler, "webResourceRequest", args).run(result);
        } else {
            // A null reply signals that the request was not intercepted.
            result.success(null);
        }
    }

    public static void requestWebResource(final String url, final Map<String, String> headers, final MethodChannel.Result result) {
        // Throws NullPointerException if registerWith has not run yet.
        instance.requestWebResourceInternal(url, headers, result);
    }
}
