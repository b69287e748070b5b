/*
 * Forwards WebView chrome events to Flutter: progress and title changes both trigger
 * FlutterWebView.onPageStatusChange, and a file-chooser request is sent to Dart as "fileChoose".
 * The WebView's callback is held until Dart answers through the public onFileChooseCallback, which
 * turns the returned paths into file URIs. Only one pending chooser callback is kept, and a new
 * request replaces the previous one.
 */
package com.obvezo.app.plugin.webview;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterWebChromeClient extends WebChromeClient {

    private final MethodChannel methodChannel;

    public FlutterWebChromeClient(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        FlutterWebView.onPageStatusChange(methodChannel, view);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        FlutterWebView.onPageStatusChange(methodChannel, view);
    }

    /**
     * Set by onShowFileChooser and cleared once delivered, so it fires at most once per request.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        // Below Lollipop the map stays empty, so Dart receives no mode or types.
        Map<String, Object> params = new HashMap<String, Object>() {{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                put("mode", fileChooserParams.getMode());
                put("types", new ArrayList(Arrays.asList(fileChooserParams.getAcceptTypes())));
            }
        }};
        methodChannel.invokeMethod("fileChoose", params);
        // Returning true tells the WebView the app will answer through filePathCallback.
        return true;
    }

    private void onFileChooseCallback(Uri[] files) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(files);
            filePathCallback = null;
        }
    }

    public void onFileChooseCallback(MethodCall call, MethodChannel.Result result) {
        List<String> paths = call.arguments();
        List<Uri> uris = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
        }
        onFileChooseCallback(uris.toArray(new Uri[uris.size()]));
        // Dart gets a null reply even when no chooser was pending.
        result.success(null);
    }
}
