/*
 * Hosts the batch-share flow in a full-screen fragment container, with
 * ShareBatchDeviceListFragment as its root. The intent extras become the root fragment's
 * arguments, and the later search and result fragments are started from it inside the same
 * activity.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ShareBatchActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the root only when none exists yet, so after a recreation with saved state the
        // restored fragment is kept instead of a second one being stacked on top.
        if (findFragment(ShareBatchDeviceListFragment.class) == null) {
            ShareBatchDeviceListFragment deviceListFragment = new ShareBatchDeviceListFragment();
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                deviceListFragment.setArguments(bundle);
            }
            loadRootFragment(R.id.layout_container, deviceListFragment);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
