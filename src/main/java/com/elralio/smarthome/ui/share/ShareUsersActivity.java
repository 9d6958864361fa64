/*
 * Hosts ShareUsersFragment as the root fragment of a full-screen container. The launching intent's
 * extras, such as deviceId, become the fragment's arguments. It looks for an existing fragment
 * first, so after re-creation the restored one is reused instead of a second copy being loaded.
 * The screen closes on logout.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class ShareUsersActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-null when the fragment was restored after re-creation, and loading again would stack
        // a duplicate.
        ShareUsersFragment shareUsersFragment = findFragment(ShareUsersFragment.class);
        if (shareUsersFragment==null){
            shareUsersFragment = new ShareUsersFragment();
            Intent intent = getIntent();
            if (intent!=null){
                shareUsersFragment.setArguments(intent.getExtras());
            }
            loadRootFragment(R.id.layout_container,  shareUsersFragment);
        }
    }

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
    public void onClickView(View v) {

    }

    @Override
    protected void initView() {

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }
}
