/*
 * Hosts the scene, timing and trigger lists as three child fragments, switched with a text tab
 * bar. An add button in the title bar opens a popup that starts the matching create activity.
 * mFragments holds the children in tab order (0 scene, 1 timing, 2 trigger), and both the tab
 * listener and the popup positions depend on that order. The children are loaded once; when the
 * view is rebuilt and a SceneFragment child already exists, the existing children are reused
 * rather than added again.
 */
package com.elralio.smarthome.ui.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.bottombar.TextTab;
import com.elralio.smarthome.support.view.bottombar.TextTabBar;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;
import com.elralio.smarthome.ui.automation.scene.SceneFragment;
import com.elralio.smarthome.ui.automation.timing.AddTimingActivity;
import com.elralio.smarthome.ui.automation.timing.TimingFragment;
import com.elralio.smarthome.ui.automation.trigger.AddTriggerActivity;
import com.elralio.smarthome.ui.automation.trigger.TriggerFragment;

import me.yokeyword.fragmentation.ISupportFragment;

public class AutomationFragment extends BaseSupportFragment{
    private TitleView titleView;
    private TextTabBar textTabBar;
    private AddAutomationPopup addAutomationPopup;

    /**
     * Indexed by tab position; the tab bar items are added in the same order below.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[3];

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_automation;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.main_tab_automation)).right(R.mipmap.icon_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPopupWindow();
            }
        });

        // The existing SceneFragment is used as the check for children kept from an earlier load,
        // for example after restore. Loading them again would put duplicates in the container.
        BaseSupportFragment fragment = findChildFragment(SceneFragment.class);
        if (fragment == null) {
            mFragments[0] = new SceneFragment();
            mFragments[1] = new TimingFragment();
            mFragments[2] = new TriggerFragment();

            ISupportFragment[] fragments = new ISupportFragment[]{mFragments[0], mFragments[1], mFragments[2]};
            // Loads all three children into the container, shows index 0 (the scene list) and
            // hides the other two.
            loadMultipleRootFragment(R.id.layout_child_container, 0, fragments);
        } else {
            mFragments[0] = fragment;
            mFragments[1] = findChildFragment(TimingFragment.class);
            mFragments[2] = findChildFragment(TriggerFragment.class);
        }


        textTabBar = rootView.findViewById(R.id.tabbar);
        textTabBar.addItem(new TextTab(_mActivity, getString(R.string.scene)))
                .addItem(new TextTab(_mActivity, getString(R.string.timing)))
                .addItem(new TextTab(_mActivity, getString(R.string.trigger)));
        textTabBar.setOnTabSelectedListener(new TextTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int index, int prevIndex) {
                // Shows the child for the new tab and hides the previous one. Both indices go
                // straight into mFragments, so the tabs and the array must keep the same length
                // and order.
                showHideFragment(mFragments[index], mFragments[prevIndex]);
            }

            @Override
            public void onTabReselected(int index) {

            }

            @Override
            public void onTabUnselected(int index) {

            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean isEventBusEnable() {
        return false;
    }

    /**
     * The popup is created on first use and reused afterwards, and it drops down from the title
     * view. Positions 0, 1 and 2 open scene, timing and trigger creation; any other position does
     * nothing.
     */
    private void showAddPopupWindow() {
        if (addAutomationPopup == null) {
            addAutomationPopup = new AddAutomationPopup(_mActivity, new AddAutomationPopup.AddAutomationPopupListener() {
                @Override
                public void onClick(int position) {
                    if (position == 0) {
                        startActivity(new Intent(_mActivity, AddSceneActivity.class));
                    } else if (position == 1) {
                        startActivity(new Intent(_mActivity, AddTimingActivity.class));
                    } else if (position == 2) {
                        startActivity(new Intent(_mActivity, AddTriggerActivity.class));
                    }
                }
            });
        }

        addAutomationPopup.showAsDropDown(titleView);
    }
}
