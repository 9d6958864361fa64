/*
 * Hosts the device-adding flow in a full-screen fragment container. On first creation it loads
 * EquesAddTip1Fragment as the root and passes it the launching intent's extras as its arguments,
 * so later steps can read them.
 */
package com.elralio.smarthome.ui.device.eques.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class EquesAddActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looking the fragment up first means that, when the activity is recreated and already
        // holds this fragment, a second root copy is not loaded.
        EquesAddTip1Fragment fragment = findFragment(EquesAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new EquesAddTip1Fragment();
            // 传递 Extra
            Intent intent = getIntent();
            if (intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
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
