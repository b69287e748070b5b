/*
 * Tests FlutterWebViewPlugin through its channels: the cookie manager, the web resource manager
 * that lets Dart answer requests for registered schemes, and the per-view channel for page status
 * and file choosing. setUp attaches the plugin to a fresh messenger and view registry, then
 * creates view 1 with an initial URL. It also installs a Dart-side handler on that view's channel
 * that records each platform call in toDart and answers with null. Tests then drive the WebView's
 * clients through Robolectric shadows and check what reaches Dart.
 */
package com.obvezo.app.plugin.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.github.elroren.testing.Reply;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** FlutterWebViewPlugin attached as the engine attaches it; the test plays Dart and the WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
    static final String COOKIES = "webplugin.example/cookie_manager";
    static final String RESOURCES = "plugins.flutter.io/web_resource_manager";
    /**
     * The channel of the view created with id 1 in setUp.
     */
    static final String VIEW = "plugins.flutter.io/webview_1";

    Context context;
    DartMessenger dart;
    WebView webView;
    List<MethodCall> toDart = new ArrayList<>();

    @Before
    public void attachAndCreateView() {
        context = RuntimeEnvironment.getApplication();
        dart = new DartMessenger();
        PlatformViewRegistry registry = new PlatformViewRegistry();
        new FlutterWebViewPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, dart, registry));
        // Created through the registry under the view type, as the engine would create a platform
        // view, so the plugin's registered factory builds it.
        webView = (WebView) registry.create(context, "plugins.flutter.io/webview", 1, Map.of("initialUrl", "https://example.test/")).getView();
        dart.setMethodCallHandler(VIEW, (call, result) -> {
            toDart.add(call);
            result.success(null);
        });
    }

    Object call(String channel, String method, Object arguments) {
        // Waits for the reply and requires a success.
        return Reply.call(dart, channel, method, arguments).value();
    }

    @Test
    public void viewLoadsItsInitialUrlAndAnswersOnItsChannel() {
        assertEquals("https://example.test/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Reply.call(dart, VIEW, "unknown", null).notImplemented);
    }

    @Test
    public void cookiesAreSetReadAndCleared() {
        String url = "https://example.test/";
        assertEquals(true, call(COOKIES, "setCookies", Map.of("url", url, "cookies", List.of("a=1", "b=2"))));
        assertEquals(List.of("a=1", "b=2"), call(COOKIES, "getCookies", url));
        assertEquals(true, call(COOKIES, "clearCookies", null));
        // After clearCookies, the same URL reads back an empty list; setting an empty list
        // afterwards still succeeds.
        assertEquals(List.of(), call(COOKIES, "getCookies", url));
        assertEquals(true, call(COOKIES, "setCookies", Map.of("url", url, "cookies", List.of())));
    }

    @Test
    public void cookieExpirationDateIsEnglishGmtOnTheDayClock() {
        // Expected in RFC 1123 form, with English day and month names and a 24-hour GMT clock.
        assertEquals("Wed, 15 Nov 2023 15:00:00 GMT", FlutterCookieManager.getCookieExpirationDate(1700060400000L));
        Locale locale = Locale.getDefault();
        // Repeated under a German default locale: the names must stay English, and the day of
        // month has no leading zero.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Mon, 1 Jan 2024 00:00:00 GMT", FlutterCookieManager.getCookieExpirationDate(1704067200000L));
        } finally {
            // Restores the default so that later tests do not run under the German locale.
            Locale.setDefault(locale);
        }
    }

    /** The WebView asks from its own request thread while the platform thread runs. */
    WebResourceResponse request(String url) throws Exception {
        // A minimal GET for the main frame with one Accept header, which the plugin forwards to
        // Dart with the URL.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of("Accept", "*/*");
            }
        };
        Future<WebResourceResponse> response = Executors.newSingleThreadExecutor()
                .submit(() -> shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
        while (!response.isDone()) shadowOf(Looper.getMainLooper()).idle();
        return response.get();
    }

    @Test
    public void registeredSchemesAreAnsweredByDart() throws Exception {
        List<Object> asked = new ArrayList<>();
        // Dart's side of the resource channel: records each request's arguments and answers with
        // text/plain data.
        dart.setMethodCallHandler(RESOURCES, (call, result) -> {
            asked.add(call.arguments);
            result.success(Map.of("mimeType", "text/plain", "encoding", "utf-8", "data", "hello".getBytes(StandardCharsets.UTF_8)));
        });
        // Both the URL protocol and the scheme are registered before any request is passed to
        // Dart.
        call(RESOURCES, "registerURLProtocol", null);
        call(RESOURCES, "registerScheme", "app");

        WebResourceResponse response = request("app://x");
        assertEquals("text/plain", response.getMimeType());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), response.getData().readAllBytes());
        assertEquals(List.of(Map.of("url", "app://x", "headers", Map.of("Accept", "*/*"))), asked);

        // An https URL matches no registered scheme, so the plugin returns null and the WebView
        // loads it itself.
        assertNull(request("https://example.test/"));
        // Unregistering the scheme, or the URL protocol while the scheme is registered again,
        // stops interception; asked keeping one entry shows that neither request reached Dart.
        call(RESOURCES, "unregisterScheme", "app");
        assertNull(request("app://x"));
        call(RESOURCES, "registerScheme", "app");
        call(RESOURCES, "unregisterURLProtocol", null);
        assertNull(request("app://x"));
        assertEquals(1, asked.size());
    }

    @Test
    public void pageStatusReachesDart() {
        // A progress change sends onPageStatusChange carrying the view's URL, title and progress.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals("onPageStatusChange", toDart.get(0).method);
        Map<?, ?> status = toDart.get(0).arguments();
        assertEquals("https://example.test/", status.get("url"));
        assertTrue(status.containsKey("title") && status.containsKey("progress"));
        // A title change sends a second status update.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Example");
        assertEquals(2, toDart.size());
    }

    @Test
    public void fileChooserIsAnsweredByDart() {
        List<Uri[]> chosen = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
        // Each array passed to the callback is added to chosen.
        ValueCallback<Uri[]> callback = chosen::add;
        // Returning true means the plugin takes charge of the callback; Dart is asked with the
        // chooser's mode and accept types.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        assertEquals("fileChoose", toDart.get(0).method);
        assertEquals(Map.of("mode", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "types", List.of("image/*")), toDart.get(0).arguments);

        // Dart answers on the view channel with file paths, which reach the callback as file URIs.
        call(VIEW, "onFileChooseCallback", List.of("/sdcard/a.png", "/sdcard/b.png"));
        assertArrayEquals(new Uri[]{Uri.fromFile(new File("/sdcard/a.png")), Uri.fromFile(new File("/sdcard/b.png"))}, chosen.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
        // A null answer still calls the callback, with an empty array.
        call(VIEW, "onFileChooseCallback", null);
        assertEquals(0, chosen.get(1).length);
    }
}
