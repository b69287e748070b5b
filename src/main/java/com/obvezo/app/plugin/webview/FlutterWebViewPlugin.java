/*
 * Registers the web view factory, attaches a cookie manager and registers the web resource manager
 * on the engine's messenger; detaching only detaches the cookie manager.
 */
package com.obvezo.app.plugin.webview;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * The web view plugin's start: the view factory, the cookie manager and the web resource manager.
 */
public class FlutterWebViewPlugin implements FlutterPlugin {

    /**
     * Created in onAttachedToEngine and used again in onDetachedFromEngine.
     */
    private FlutterCookieManager flutterCookieManager;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        final BinaryMessenger messenger = binding.getBinaryMessenger();
        // Creation arguments are decoded with StandardMessageCodec and cast to a map; each new
        // view gets its own id and, through it, its own channel.
        binding.getPlatformViewRegistry().registerViewFactory("plugins.flutter.io/webview", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int id, Object args) {
                return new FlutterWebView(context, messenger, id, (Map<String, Object>) args);
            }
        });
        flutterCookieManager = new FlutterCookieManager();
        flutterCookieManager.attach(binding.getApplicationContext(), messenger);
        FlutterWebResourceManager.registerWith(messenger);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        flutterCookieManager.detach();
    }
}
