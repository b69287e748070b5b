/*
 * Bridges a Flutter method channel to the Android WebView cookie store, so Dart can set cookies
 * for a URL, read a URL's cookies back as a list, and clear every cookie. attach must run before
 * any call arrives, because it registers the handler and also fetches the CookieManager (and,
 * below Lollipop, the CookieSyncManager) that every handler uses; detach unregisters the handler.
 * Each write ends with a persist step: flush on Lollipop and later, startSync/stopSync/sync on
 * older releases. A static helper formats epoch milliseconds as a GMT cookie expiry date.
 */
package com.obvezo.app.plugin.webview;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FlutterCookieManager implements MethodChannel.MethodCallHandler {

    private MethodChannel methodChannel;
    private CookieManager cookieManager;
    /**
     * Created only below Lollipop and null otherwise; every use of it sits in a branch taken only
     * on those older releases.
     */
    private CookieSyncManager cookieSyncMngr;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setCookies":
                setCookies(call, result);
                break;
            case "getCookies":
                getCookies(call, result);
                break;
            case "clearCookies":
                clearCookies(result);
                break;
            default:
                result.notImplemented();
        }
    }

    public void attach(Context context, BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, "webplugin.example/cookie_manager");
        methodChannel.setMethodCallHandler(this);

        cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            cookieSyncMngr.stopSync();
        }
    }

    public void detach() {
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        cookieSyncMngr = null;
    }

    private void setCookies(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        List<String> cookies = call.argument("cookies");
        // A null cookie list throws here, while an empty list sets nothing and still replies true;
        // each cookie is persisted right after it is set rather than once at the end.
        for (String cookie : cookies) {
            // From Lollipop, flush persists the store; older versions persist through the sync
            // manager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setCookie(url, cookie);
                cookieManager.flush();
            } else {
                cookieSyncMngr.startSync();
                cookieManager.setCookie(url, cookie);
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }
        // One reply for the whole list, once every cookie is set.
        result.success(true);
    }

    private void getCookies(MethodCall call, MethodChannel.Result result) {
        // Unlike setCookies, the URL arrives as the whole argument rather than as a named entry.
        String url = (String) call.arguments;
        String cookiesString = cookieManager.getCookie(url);
        if (!TextUtils.isEmpty(cookiesString)) {
            // The store returns pairs joined by "; ", so "a=1; b=2" becomes ["a=1", "b=2"].
            result.success(Collections.unmodifiableList(Arrays.asList(cookiesString.split("; "))));
        } else {
            // A URL with no cookies (null or empty string) gets an empty list, never null.
            result.success(Collections.emptyList());
        }
    }

    private void clearCookies(final MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the reply waits for the asynchronous removal to finish, so
            // Dart only hears back once the store is empty.
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    result.success(true);
                }
            });
            cookieManager.flush();
        } else {
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            // On older releases the reply goes out before the sync, since removeAllCookie itself
            // returns nothing to wait on.
            result.success(true);
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * timestamp is milliseconds since the epoch, rendered in GMT with English day and month names;
     * a null Long throws when unboxed.
     */
    public static String getCookieExpirationDate(Long timestamp) {
        // Example: 0 gives "Thu, 1 Jan 1970 00:00:00 GMT".
        SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(timestamp));
    }
}
