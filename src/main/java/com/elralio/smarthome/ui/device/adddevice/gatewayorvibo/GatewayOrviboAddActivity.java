/*
 * Hosts the Orvibo gateway add flow in a full-screen fragment container and starts it with the
 * first tip fragment.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewayorvibo;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class GatewayOrviboAddActivity extends BaseSupportActivity {

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected void onCreate(@Nullable  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GatewayOrviboAddTip1Fragment fragment = findFragment(GatewayOrviboAddTip1Fragment.class);
        // The tip fragment is only loaded when none exists, because on recreation the restored
        // fragment is already present and loading again would stack a second root.
        if (fragment == null) {
            loadRootFragment(R.id.layout_container, new GatewayOrviboAddTip1Fragment());
        }
    }

    @Override
    public void onClickView(View v) {

    }


    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }
}
