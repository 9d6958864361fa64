/*
 * Checks that tapping the home tab's banner opens CommonWebActivity, and then acts as the page
 * through the shadowed WebView: its client, its JavaScript interface and the scripts it evaluates.
 * pageCalls, pageLoads and lastMessageToPage are public static helpers that play the page's side
 * of the WVJB bridge. firstClickable and banner search the view tree depth first. The order of
 * steps matters: the bridge script exists only after pageLoads has fired onPageStarted and
 * onPageFinished. Each pageCalls also depends on the queue URL being intercepted before the fetch
 * callback is read.
 */
package com.elralio.smarthome.support.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.TapHelp;
import com.youth.banner.Banner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CommonWebActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Plays the page's side of the WVJB bridge: the page queues a call and loads the queue URL;
     * native fetches the queue with _fetchQueue(), whose value evaluateJavascript gives as JSON.
     */
    public static void pageCalls(WebView webView, String handler, Object data, String callbackId) throws Exception {
        // handlerName is always set, but data and callbackId are added only when non-null, so a
        // null argument leaves its key out rather than writing JSON null.
        JSONObject message = new JSONObject().put("handlerName", handler);
        if (data != null) {
            message.put("data", data);
        }
        if (callbackId != null) {
            message.put("callbackId", callbackId);
        }
        // The native client must claim the queue URL (return true) and respond by evaluating the
        // fetch script; if either step is missing, these asserts fail before any message is
        // delivered.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
        assertEquals("WebViewJavascriptBridge._fetchQueue();", shadowOf(webView).getLastEvaluatedJavascript());
        ValueCallback<String> fetched = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands back its result JSON-encoded, so the array text is quoted once
        // more: [{"handlerName":"goBack"}] arrives as "[{\"handlerName\":\"goBack\"}]".
        fetched.onReceiveValue(JSONObject.quote(new JSONArray().put(message).toString()));
    }

    /** Android's WebView loads the page it was given. */
    public static void pageLoads(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** The last message native sent to the page (null if the last script was no message). */
    public static JSONObject lastMessageToPage(WebView webView) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromObjC(";
        // Gives null when nothing has been evaluated yet, or when the last script was something
        // else, such as the _fetchQueue() call.
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        // Removing the prefix and the last two characters leaves the call's single argument, a
        // quoted string; nextValue unquotes it, and the inner text is then parsed as the message
        // object.
        String quoted = js.substring(prefix.length(), js.length() - 2);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /**
     * Pre-order search: it returns v itself when v is of the given type and has a click listener,
     * otherwise the first match among the children in index order, or null if nothing matches.
     */
    private static View firstClickable(View v, Class<?> type) {
        if (type.isInstance(v) && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first order as firstClickable, but matches any Banner whether or not it
     * can be clicked.
     */
    private static Banner banner(View v) {
        if (v instanceof Banner) {
            return (Banner) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Banner b = banner(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void aBannerPageWithTheBridgeAndNativeStorage() throws Exception {
        Activity main = AppHost.signedIn("13100000080");
        // The home tab's banner opens its page.
        View slide = AppHost.await(() -> firstClickable(banner(main.getWindow().getDecorView()), ImageView.class));
        slide.performClick();
        Activity web = AppHost.follow(main);
        assertTrue(web instanceof CommonWebActivity);
        WebView webView = web.findViewById(R.id.webview);
        // The banner's page is expected at the fake cloud's base URL plus files/none.
        assertEquals(AppHost.cloud().baseUrl() + "files/none", shadowOf(webView).getLastLoadedUrl());
        assertTrue(TapHelp.texts(web.findViewById(R.id.title_view)).contains("全屋智能"));

        // The page loads; the bridge is put in place.
        CommonWebActivityTest.pageLoads(webView);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge = {"));

        // NativeStorage keeps what the page stores, beyond this page.
        NativeStorage storage = (NativeStorage) shadowOf(webView).getJavascriptInterface("v6sysfunc");
        storage.setItem("lastVisit", "2026-12-17");
        // A new NativeStorage instance reads back the stored value, so the data is not kept per
        // instance.
        assertEquals("2026-12-17", new NativeStorage().getItem("lastVisit"));
        // Storing null removes the key: getItem then returns null instead of the old value.
        storage.setItem("lastVisit", null);
        assertNull(storage.getItem("lastVisit"));

        // Links the WebView cannot show go to the apps that handle them.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:4000000000"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());
        // An https link returns false, so the WebView loads it itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/x"));

        // "goBack" walks the page history first, then closes the screen.
        shadowOf(webView).setCanGoBack(true);
        // While canGoBack is true, goBack calls WebView.goBack once and leaves the activity open;
        // once it is false, the same call finishes the activity.
        pageCalls(webView, "goBack", null, null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pageCalls(webView, "goBack", null, null);
        assertTrue(web.isFinishing());
    }
}
