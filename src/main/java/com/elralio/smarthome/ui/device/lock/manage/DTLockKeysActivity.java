/*
 * Full-screen host that starts DTLockKeysFragment as its root fragment and passes the launching
 * intent's extras to it as arguments.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class DTLockKeysActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates and loads the fragment only when none is found, so a recreated activity reuses
        // the restored fragment instead of adding a duplicate.
        DTLockKeysFragment fragment = findFragment(DTLockKeysFragment.class);
        if(null == fragment) {
            fragment = new DTLockKeysFragment();
            Intent intent = getIntent();
            if(null != intent) {
                fragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container, fragment);
        }
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
