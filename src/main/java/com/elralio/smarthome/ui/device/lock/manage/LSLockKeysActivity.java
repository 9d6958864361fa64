/*
 * Full-screen host for LSLockKeysFragment that forwards all intent extras to it as arguments. The
 * fragment is created only when none is found, so a fragment restored by the framework is reused,
 * not added twice.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class LSLockKeysActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks for a fragment restored after recreation before creating a new one.
        LSLockKeysFragment fragment = findFragment(LSLockKeysFragment.class);
        if (fragment == null) {
            fragment = new LSLockKeysFragment();
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // The whole extras bundle, possibly null, becomes the fragment arguments.
                fragment.setArguments(bundle);
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

}
