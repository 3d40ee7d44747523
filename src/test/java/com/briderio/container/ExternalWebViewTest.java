/*
 * Drives the external browser bridge. The page asks the main activity to open a URL in a separate
 * WebView under a uid, and it hears externalBrowserReady when that page finishes. Each evaluation
 * is injected into the external WebView with a generated id as its first quoted string. The test
 * answers through the jsCallbacks interface using that id. The main page then gets an
 * externalBrowserResult event carrying the uid and, when one is given, the result.
 */
package com.briderio.container;

import android.webkit.WebView;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExternalWebViewTest extends AppTestSupport {

    @Test
    public void opensUrlReportsReadyAndHandsBackEvaluation() throws Exception {
        installContent();
        MainActivity main = launch().get();
        String url = base + "/files/initContent/client/htdocs/start.js";
        call(main, "{method: 'openExternalBrowser', uid: 'shop', url: '" + url + "'}");
        // RecordingWebView keeps every WebView that loaded something; the external one is
        // recognised by its last loaded URL.
        waitFor("the external page", () -> RecordingWebView.loaded.stream().anyMatch(w -> url.equals(shadowOf(w).getLastLoadedUrl())));
        WebView external = RecordingWebView.loaded.stream().filter(w -> url.equals(shadowOf(w).getLastLoadedUrl())).findFirst().get();
        // The client's onPageFinished is called by hand, and this is what sends the ready event to
        // the main page.
        shadowOf(external).getWebViewClient().onPageFinished(external, url);
        waitForScript(main, "briderioContainer.dispatchEvent('externalBrowserReady', 'shop');");

        // the page evaluates document.title in it; the external page answers through jsCallbacks
        call(main, "{method: 'evaluateExternalBrowser', uid: 'shop', js: 'document.title'}");
        List<String> scripts = RecordingWebView.scripts(external);
        waitFor("the evaluation", () -> !scripts.isEmpty());
        String evaluation = scripts.get(0);
        assertTrue(evaluation.endsWith("eval('document.title'));"));
        // The injected script's first single-quoted argument is the callback id, so splitting on
        // single quotes yields it at index 1.
        String uid = evaluation.split("'")[1];
        ((ExternalWebView.JS_Bind) shadowOf(external).getJavascriptInterface("jsCallbacks")).result(uid, "Shop");
        waitFor("the result", () -> scripts(main).stream().anyMatch(
                s -> s.startsWith("briderioContainer.dispatchEvent('externalBrowserResult', ") && s.contains("\"result\":\"Shop\"")));

        // a script with a backslash over two lines stays one string; no value and an empty one are answers too
        call(main, "{method: 'evaluateExternalBrowser', uid: 'shop', js: \"var x = '\\\\\\\\'.length;\\nx\"}");
        waitFor("the second evaluation", () -> scripts.size() == 2);
        // The page's script is var x = '\\'.length; with x on a second line, two backslashes in
        // all. The injected copy escapes each quote, doubles each backslash to four and writes the
        // line break as \n, so eval gets the script unchanged.
        assertTrue(scripts.get(1).endsWith("eval('var x = \\'\\\\\\\\\\'.length;\\nx'));"));
        ((ExternalWebView.JS_Bind) shadowOf(external).getJavascriptInterface("jsCallbacks")).result(scripts.get(1).split("'")[1], null);
        waitForScript(main, "briderioContainer.dispatchEvent('externalBrowserResult', {\"uid\":\"shop\"});");
        call(main, "{method: 'evaluateExternalBrowser', uid: 'shop', js: 'document.title'}");
        waitFor("the third evaluation", () -> scripts.size() == 3);
        ((ExternalWebView.JS_Bind) shadowOf(external).getJavascriptInterface("jsCallbacks")).result(scripts.get(2).split("'")[1], "");
        waitFor("the empty result", () -> scripts(main).stream().anyMatch(
                s -> s.startsWith("briderioContainer.dispatchEvent('externalBrowserResult', ") && s.contains("\"result\":\"\"")));
    }
}
