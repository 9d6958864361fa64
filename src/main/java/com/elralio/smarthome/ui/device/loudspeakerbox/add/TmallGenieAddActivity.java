/*
 * Shows a static network-setup screen. The layout comes from activity_add_device_tmallgenie.
 * initView sets the title from a string resource and enables the back button on the title bar.
 * Clicks and the back key get no handling beyond the base class, and nothing is loaded or sent.
 */
package com.elralio.smarthome.ui.device.loudspeakerbox.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.view.TitleView;

/**
 * 天猫精灵入网过程
 */
public class TmallGenieAddActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";
    private TitleView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_add_device_tmallgenie;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        // The title bar is also returned from getFullscreenPaddingLayout, so it must be found here
        // before that getter is useful.
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.device_default_name_LB_TM)).enableBack(this);
    }

    @Override
    public void onClickView(View view) {

    }


    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
