/*
 * Shows the user agreement: a titled screen with a back action, and a WebView that loads a fixed
 * HTML page bundled with the app.
 */
package com.elralio.smarthome.ui.login;

import android.view.View;
import android.webkit.WebView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseActivity;
import com.elralio.smarthome.support.view.TitleView;

public class AgreementActivity extends BaseActivity {

    private TitleView titleView;

    private WebView mWebView;

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.agreement_title))
                .enableBack(this);

        mWebView = findViewById(R.id.webview);
        mWebView.loadUrl("file:///android_asset/h5/agreement/agreement_zh_cn.html");
    }

    /**
     * The title bar is handed to BaseActivity as the view that receives padding in fullscreen
     * layouts.
     */
    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_agreement;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
