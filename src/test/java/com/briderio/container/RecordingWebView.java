package com.briderio.container;

import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every script a WebView evaluates (Robolectric keeps the last only) and answers a
 * script's callback as a page without that value would ("null"); keeps every WebView that loads a
 * page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<WebView> loaded = new CopyOnWriteArrayList<>();
    public static int keyboardHeight;

    public final List<String> scripts = new CopyOnWriteArrayList<>();
    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        loaded.add(real);
    }

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect outRect) {
        super.getWindowVisibleDisplayFrame(outRect);
        outRect.bottom -= keyboardHeight;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            callback.onReceiveValue("null");
        }
    }

    public static List<String> scripts(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }
}
