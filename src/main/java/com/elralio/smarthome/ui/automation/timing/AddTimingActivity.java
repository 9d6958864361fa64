/*
 * Hosts the timing-task editor: on a fresh start it builds an AddTimingFragment, hands it the
 * launching intent's extras (such as sceneId or templateSceneId) as arguments, and loads it into
 * the full-screen container.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AddTimingActivity extends BaseSupportActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddTimingFragment insecne = findFragment(AddTimingFragment.class);
        // A fragment already present, for example one restored after recreation, is kept as is, so
        // the editor is not stacked twice.
        if (insecne == null) {
            AddTimingFragment fragment = new AddTimingFragment();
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
    public void onClickView(View v) {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

}
