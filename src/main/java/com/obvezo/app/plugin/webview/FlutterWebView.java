/*
 * Wraps one Android WebView as a Flutter platform view. The constructor creates the view, a method
 * channel named after the view id, and a chrome client that reports to Dart over that channel. It
 * also routes each resource request through FlutterWebResourceManager before the WebView loads it.
 * Dart calls on the channel reach onMethodCall, and dispose detaches the channel and destroys the
 * WebView.
 */
package com.obvezo.app.plugin.webview;

import android.content.Context;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform view behind each Dart web view, with its own channel "plugins.flutter.io/webview_<id>".
 * Requests are offered to FlutterWebResourceManager, and page status and file chooser requests go
 * to Dart through FlutterWebChromeClient.
 */
public class FlutterWebView implements PlatformView, MethodChannel.MethodCallHandler {

    private final WebView webView;
    private final MethodChannel methodChannel;
    private final FlutterWebChromeClient webChromeClient;

    FlutterWebView(Context context, BinaryMessenger messenger, int id, Map<String, Object> params) {
        webView = new WebView(context);
        // The id in the name keeps the channels of several web views apart.
        methodChannel = new MethodChannel(messenger, "plugins.flutter.io/webview_" + id);
        methodChannel.setMethodCallHandler(this);
        webChromeClient = new FlutterWebChromeClient(methodChannel);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            /**
             * Runs on the WebView's request thread. A null reply from Dart, or none, lets the
             * WebView load the resource itself.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A one-element array lets the anonymous Result set the answer that the method
                // then returns.
                final WebResourceResponse[] response = new WebResourceResponse[1];
                FlutterWebResourceManager.requestWebResource(request.getUrl().toString(), request.getRequestHeaders(), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result != null) {
                            Map<?, ?> resource = (Map<?, ?>) result;
                            // The reply must be a map with a mimeType string, an encoding string
                            // and the body as byte[] under data.
                            response[0] = new WebResourceResponse((String) resource.get("mimeType"), (String) resource.get("encoding"),
                                    new ByteArrayInputStream((byte[]) resource.get("data")));
                        }
                    }

                    // Errors and notImplemented leave the response null, so the WebView loads the
                    // URL itself.
                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
                // This is read as soon as requestWebResource returns, so only a success delivered
                // before then is used.
                return response[0];
            }
        });
        // Without params or an initialUrl the view starts empty.
        if (params != null && params.get("initialUrl") != null) {
            webView.loadUrl((String) params.get("initialUrl"));
        }
    }

    /**
     * Sends the view's url, title and progress (0 to 100) to Dart.
     */
    static void onPageStatusChange(MethodChannel methodChannel, WebView view) {
        Map<String, Object> status = new HashMap<>();
        status.put("url", view.getUrl());
        status.put("title", view.getTitle());
        status.put("progress", view.getProgress());
        methodChannel.invokeMethod("onPageStatusChange", status);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // onFileChooseCallback is the only method this channel answers; it is passed on to the
        // chrome client.
        if (call.method.equals("onFileChooseCallback")) {
            webChromeClient.onFileChooseCallback(call, result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        // The handler is cleared first so Dart calls arriving after dispose don't reach a
        // destroyed WebView.
        methodChannel.setMethodCallHandler(null);
        webView.destroy();
    }
}
