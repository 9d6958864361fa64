/*
 * Hosts the trigger editing flow in a full-screen fragment container and picks its first page from
 * the launch intent.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;

public class AddTriggerActivity extends BaseSupportActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddTriggerFragment fragment = findFragment(AddTriggerFragment.class);
        // Setup is skipped when either root fragment already exists, as when the activity is
        // recreated with its fragments restored, so no second root is stacked.
        if (fragment == null && findFragment(AddTriggerTemplateFragment.class) == null) {
            fragment = new AddTriggerFragment();
            Intent intent = getIntent();
            // Any extras, such as the sceneId sent when an existing trigger is tapped, become the
            // editor's arguments; without extras, getArguments stays null.
            if(intent != null) {
                fragment.setArguments(intent.getExtras());
            }
            // 新增联动（没有参数）先进入模版选择页，由它打开模版详情或联动编辑
            loadRootFragment(R.id.layout_container, fragment.getArguments() == null ? new AddTriggerTemplateFragment() : fragment);
        }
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
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
