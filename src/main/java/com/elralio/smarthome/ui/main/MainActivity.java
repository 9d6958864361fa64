/*
 * Hosts the four main tabs as sibling fragments and switches between them with the BottomBar.
 * Array index, tab order and "tab" intent extra all agree: 0 home, 1 device, 2 automation, 3 mine.
 * onCreate either creates and loads all four fragments or, if they already exist, reuses them. It
 * then asks the server for the latest app version and offers a download when that version is newer
 * than the installed one.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.AppVersionBean;
import com.elralio.smarthome.support.download.SystemDownloadManager;
import com.elralio.smarthome.support.view.bottombar.BottomBar;
import com.elralio.smarthome.support.view.bottombar.BottomBarTab;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AutomationFragment;

import me.yokeyword.fragmentation.ISupportFragment;

public class MainActivity extends BaseSupportActivity {

    private BottomBar mBottomBar;

    /**
     * Indexed by tab position. onTabSelected relies on slot i holding the fragment for the i-th
     * tab added in initView.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[4];


    @Override
    protected int getContentResId() {
        return R.layout.activity_main;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A missing extra or an unknown name leaves the current tab as it was. For example,
        // "automation" selects index 2, but "settings" changes nothing.
        String tabName = intent.getStringExtra("tab");
        if(tabName != null) {
            if("home".equals(tabName)) {
                mBottomBar.setCurrentItem(0);
            } else if("device".equals(tabName)) {
                mBottomBar.setCurrentItem(1);
            } else if("automation".equals(tabName)) {
                mBottomBar.setCurrentItem(2);
            } else if("mine".equals(tabName)) {
                mBottomBar.setCurrentItem(3);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment manager still holds a HomeFragment, the other three are assumed to be
        // restored as well. Reusing them avoids stacking a second set of fragments on top.
        BaseSupportFragment homeFragment = findFragment(HomeFragment.class);
        if (homeFragment == null) {
            mFragments[0] = new HomeFragment();
            mFragments[1] = new DeviceFragment();
            mFragments[2] = new AutomationFragment();
            mFragments[3] = new MineFragment();


            // The 0 makes the home fragment the visible one. The other three are loaded but hidden
            // until their tab is selected.
            loadMultipleRootFragment(R.id.layout_container, 0,
                    mFragments[0],
                    mFragments[1],
                    mFragments[2],
                    mFragments[3]);
        } else {
            mFragments[0] = homeFragment;
            mFragments[1] = findFragment(DeviceFragment.class);
            mFragments[2] = findFragment(AutomationFragment.class);
            mFragments[3] = findFragment(MineFragment.class);
        }

        // Runs on every onCreate, including restores, so the update prompt can appear again after
        // recreation.
        checkVersion();
    }

    @Override
    protected void initView() {
        mBottomBar = findViewById(R.id.bottomBar);

        mBottomBar
                .addItem(new BottomBarTab(this, R.mipmap.icon_main_tab_home, getString(R.string.main_tab_home), R.mipmap.icon_main_tab_home_n))
                .addItem(new BottomBarTab(this, R.mipmap.icon_main_tab_device, getString(R.string.main_tab_device), R.mipmap.icon_main_tab_device_n))
                .addItem(new BottomBarTab(this, R.mipmap.icon_main_tab_automation, getString(R.string.main_tab_automation), R.mipmap.icon_main_tab_autiomation_n))
                .addItem(new BottomBarTab(this, R.mipmap.icon_main_tab_mine, getString(R.string.main_tab_mine), R.mipmap.icon_main_tab_mine_n));

        mBottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                // Shows the new tab's fragment and hides the previous one, so each fragment keeps
                // its state instead of being rebuilt.
                showHideFragment(mFragments[position], mFragments[prePosition]);
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

    }

    @Override
    public void onBackPressedSupport() {
        // Back sends the whole task to the background instead of finishing, so the tabs survive
        // and the app resumes where it left off.
        moveTaskToBack(true);
    }


    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    private static final int REQ_MSG = 10;

    private void checkVersion() {
        AppApiUnit.getInstance().getAppVersionInfo(new CommonApiListener<AppVersionBean>() {
            @Override
            public void onSuccess(AppVersionBean result) {
                // Only a strictly greater server versionCode prompts. A server value of 12 against
                // a local 11 shows the dialog, while 11 against 11 does nothing.
                if(result.versionCode > MainApplication.getApplication().getLocalInfo().appVersionCode) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(MainActivity.this);
                    dialog.title("发现新版本")
                            .content(String.format("最新版本%s,是否升级?", result.versionName))
                            .negativeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            })
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // getName keeps only the last path segment. A versionName of
                                    // "2.0" gives "SmartHome-2.0.apk", and any separators inside
                                    // versionName cannot add directories.
                                    String apkName = new File("SmartHome-" + result.versionName + ".apk").getName();
                                    // The target is a subfolder named after the package, for
                                    // example "/<packageName>/SmartHome-2.0.apk". The download
                                    // itself is left to SystemDownloadManager.
                                    SystemDownloadManager.downloadApk(MainActivity.this, result.url, "/" + MainApplication.getApplication().getPackageName() + "/" + apkName);
                                }
                            })
                            .show();
                }
            }

            // A failed version check is ignored, with no message and no retry.
            @Override
            public void onFail(int code, String message) {

            }
        });
    }
}
