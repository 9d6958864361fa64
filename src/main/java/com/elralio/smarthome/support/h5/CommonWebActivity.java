/*
 * Opens a web screen from a title and URL passed as intent extras and routes the page's
 * navigation. start() packs the extras, and onCreate reads them, decides once whether the title is
 * fixed, and builds the WebView through initWebView before it loads the URL, so the bridge client
 * and the storage interface are in place for the first page. Links load in place only when they
 * are http or https; other links open outside the WebView. Back presses walk the page history
 * before closing, and onDestroy takes the WebView down.
 */
package com.elralio.smarthome.support.h5;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.view.TitleView;

/**
 * Shows a web page under a title bar. Pages get the WVJB bridge (handlers "back" closes the screen,
 * "goBack" walks the page history first) and NativeStorage as window.v6sysfunc. With no title given,
 * the page's own title is shown.
 */
public class CommonWebActivity extends AppCompatActivity {

    private static final String TAG = "CommonWebActivity";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private TitleView titleView;
    private WebView webView;
    private boolean hasFixedTitle;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        // A context that is not an Activity, such as the application, needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null or empty title makes this false; onReceivedTitle then puts the page's own title
        // in the bar.
        hasFixedTitle = !TextUtils.isEmpty(title);

        setContentView(R.layout.activity_common_web);
        titleView = findViewById(R.id.title_view);
        titleView.title(hasFixedTitle ? title : "").enableBack(this);
        webView = findViewById(R.id.webview);

        initWebView();
        // With no URL, the screen stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new NativeStorage(), "v6sysfunc");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!hasFixedTitle) {
                    titleView.title(title);
                }
            }
        });
        WVJBWebViewClient client = new WVJBWebViewClient(webView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bridge URLs are handled by the parent first, so queue and bridge-loaded requests
                // never reach the scheme check below.
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // Returning false lets the WebView load web pages itself.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                // tel:, mailto: and app links go to the apps that handle them
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    WLog.w(TAG, "no app for " + url);
                }
                // Returns true even when no app took the link, so the WebView never tries to load
                // a non-web scheme.
                return true;
            }
        };
        client.registerHandler("back", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                // The call's data is ignored and the page gets no answer.
                finish();
            }
        });
        client.registerHandler("goBack", new WVJBWebViewClient.WVJBHandler() {
            @Override
            public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webView.setWebViewClient(client);
    }

    @Override
    public void onBackPressed() {
        // webView is null after onDestroy, so this check falls back to the default back handling.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is removed from the layout before destroy(), and the field is cleared so
            // later calls see null.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
