/*
 * Full-screen container activity that hosts XWMusicMainFragment as its root in layout_container,
 * passing an empty argument bundle. Back presses are handled by the base class.
 */
package com.elralio.smarthome.ui.device.music;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class XWMusicDetailActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated and the root fragment is already attached, it is reused,
        // so a second root is never loaded over it.
        XWMusicMainFragment root = findFragment(XWMusicMainFragment.class);
        if (root == null) {
            root = new XWMusicMainFragment();
            Bundle bundle = new Bundle();
            root.setArguments(bundle);
            loadRootFragment(R.id.layout_container, root);
        }
    }

    @Override
    protected void initView() {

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
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public void onClickView(View v) {

    }
}
