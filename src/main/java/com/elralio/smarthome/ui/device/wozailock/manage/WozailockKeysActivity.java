/*
 * Hosts WozailockKeysFragment in a full-screen container and passes the launching intent's extras
 * to it as arguments. onCreate first looks for an existing fragment so a recreated activity does
 * not add a second copy. finishWhenLogout returns true.
 */
package com.elralio.smarthome.ui.device.wozailock.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class WozailockKeysActivity extends BaseSupportActivity {

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WozailockKeysFragment fragment = findFragment(WozailockKeysFragment.class);
        // A fragment is created only when none is found. After recreation, the restored fragment
        // keeps the arguments it already had.
        if (fragment == null) {
            fragment = new WozailockKeysFragment();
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
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {
    }

    @Override
    public void onClickView(View v) {

    }
}
