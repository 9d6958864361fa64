/*
 * Hosts the gateway add flow in one full-screen fragment container and picks the first screen from
 * the "type" string extra. The launching intent's extras are handed on as that fragment's
 * arguments. Later screens read the same "type" extra directly from this activity's intent, so it
 * must stay on the intent for the whole flow.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class GatewayWLAddActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        // TextUtils.equals accepts null, so a missing "type" extra falls through to the generic
        // tip fragment.
        if (TextUtils.equals(type, "GW_WL02")) {
            // When a matching fragment is already attached, for example after the activity is
            // recreated, nothing is loaded, so no second root fragment is stacked.
            GatewayWL02AddTip1Fragment firstFragment = (GatewayWL02AddTip1Fragment) findFragment(GatewayWL02AddTip1Fragment.class);
            if (firstFragment == null) {
                firstFragment = new GatewayWL02AddTip1Fragment();
                Intent intent = getIntent();
                if (intent != null) {
                    firstFragment.setArguments(intent.getExtras());
                }
                loadRootFragment(R.id.layout_container, firstFragment);
            }
        } else {
            GatewayWLAddTip1Fragment firstFragment = (GatewayWLAddTip1Fragment) findFragment(GatewayWLAddTip1Fragment.class);
            if (firstFragment == null) {
                firstFragment = new GatewayWLAddTip1Fragment();
                Intent intent = getIntent();
                if (intent != null) {
                    firstFragment.setArguments(intent.getExtras());
                }
                loadRootFragment(R.id.layout_container, firstFragment);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

}
