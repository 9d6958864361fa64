/*
 * Hosts the gateway add flow. On creation it puts the first tip fragment into layout_container as
 * the root fragment, using a full-screen container layout with no top padding.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class YQGatewayAddActivity extends BaseSupportActivity {

    private static final String GET_DATA = "get_data";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the instance that findFragment returns if there is one, otherwise a new one;
        // either way it gets an empty Bundle, so getArguments is non-null.
        YQGatewayAddTip1Fragment fragment = findFragment(YQGatewayAddTip1Fragment.class);
        if(fragment == null) {
            fragment = new YQGatewayAddTip1Fragment();
        }
        Bundle args = new Bundle();
        fragment.setArguments(args);
        loadRootFragment(R.id.layout_container, fragment);
    }


    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }


    @Override
    public void onClickView(View v) {

    }
}
