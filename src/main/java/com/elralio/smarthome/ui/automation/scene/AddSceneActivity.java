/*
 * Hosts the scene creation and editing flow in a full-screen fragment container. When neither
 * scene fragment is already present, it builds an AddSceneFragment from the intent extras. If
 * there are no extras, it loads the template picker as the root instead.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AddSceneActivity extends BaseSupportActivity {

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddSceneFragment baseFragment = findFragment(AddSceneFragment.class);
        // If either fragment is already found in the activity, for example after recreation,
        // nothing is loaded, so no second root is stacked.
        if (baseFragment == null && findFragment(AddSceneTemplateFragment.class) == null) {
            AddSceneFragment fragment = new AddSceneFragment();
            Intent intent = getIntent();
            // Intent.getExtras() returns null when no extras were put, which leaves the arguments
            // null and selects the template page below.
            if (intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            // 新增场景（没有参数）先进入模版选择页，由它打开模版详情或场景编辑
            loadRootFragment(R.id.layout_container, fragment.getArguments() == null ? new AddSceneTemplateFragment() : fragment);
        }
    }

    @Override
    protected void initView() {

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
