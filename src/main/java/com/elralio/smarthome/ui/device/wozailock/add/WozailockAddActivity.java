/*
 * Hosts the lock-adding flow in a full-screen fragment container, starting with the name-input
 * step. The intent extras become that fragment's arguments, and the later steps pass the same
 * bundle along.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class WozailockAddActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment already restored after recreation is reused, so the root fragment is loaded
        // and given arguments only once.
        WozailockAddInputNameFragment fragment = findFragment(WozailockAddInputNameFragment.class);
        if (fragment == null) {
            fragment = new WozailockAddInputNameFragment();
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
    public void onClickView(View view) {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
