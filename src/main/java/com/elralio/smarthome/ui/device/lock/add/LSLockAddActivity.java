/*
 * Hosts the lock-adding flow in a full-screen fragment container and starts it with the first tip
 * fragment.
 */
package com.elralio.smarthome.ui.device.lock.add;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class LSLockAddActivity extends BaseSupportActivity{
    private final static String GET_DATA = "get_data";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the activity is recreated, the fragment manager already holds the restored tip
        // fragment, so the lookup keeps a second copy from being loaded as root.
        LSLockAddTip1Fragment fragment = findFragment(LSLockAddTip1Fragment.class);
        if(fragment == null){
            fragment = new LSLockAddTip1Fragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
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

    /**
     * Top padding is off for this activity; both fragments in this flow return their title view
     * from getFullscreenPaddingLayout.
     */
    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onClickView(View v){

    }

}
