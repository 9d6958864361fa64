/*
 * Hosts the music device's title bar and four tabbed list fragments for songs, artists, albums and
 * likes. initView builds the title with back and more buttons and creates the four children on
 * first creation or finds the restored ones. It then wires the tab bar to show one child and hide
 * the previous one. initData looks the device up from the activity intent's deviceId, finishing
 * the activity if it is missing, then sets the title to the device alias and hides the more button
 * for shared devices. Tab positions index straight into mFragments, so the tab order and the array
 * order must stay aligned.
 */
package com.elralio.smarthome.ui.device.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.bottombar.TextLineTab;
import com.elralio.smarthome.support.view.bottombar.TextLineTabBar;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import me.yokeyword.fragmentation.ISupportFragment;

public class XWMusicManagerFragment extends BaseSupportFragment {

    private Device device;  //设备对象

    private TitleView titleView;
    private TextLineTabBar textTabBar;  //底部切换栏
    /**
     * Index 0 to 3 matches the tab order single songs, artists, albums, likes.
     */
    private BaseSupportFragment[] mFragments = new BaseSupportFragment[4];  //子管理Fragment

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView
                .title("向往背景音乐")
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the device's more screen for this deviceId.
                Intent intent = new Intent(_mActivity, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        // A restored all-songs child is taken as proof that all four children were restored;
        // otherwise all four are created.
        BaseSupportFragment fragment = findChildFragment(XWMusicAllSongListFragment.class);
        if (fragment == null) {
            Bundle bundle = new Bundle();
            // The first and fourth tabs receive a sheetCata argument, 0 and 1 respectively.
            bundle.putInt("sheetCata",0);
            mFragments[0] =  new XWMusicAllSongListFragment();
            mFragments[0].setArguments(bundle);

            mFragments[1] = new XWMusicAuthorListFragment();
            mFragments[2] = new XWMusicAlbumListFragment();
            bundle = new Bundle();
            bundle.putInt("sheetCata",1);
            mFragments[3] = new XWMusicSongListFragment();
            mFragments[3].setArguments(bundle);
            ISupportFragment[] fragments = new ISupportFragment[]{mFragments[0], mFragments[1], mFragments[2], mFragments[3]};
            // Loads all four into the container with index 0 shown and the rest hidden.
            loadMultipleRootFragment(R.id.layout_child_container, 0, fragments);
        } else {
            mFragments[0] = fragment;
            mFragments[1] = findChildFragment(XWMusicAuthorListFragment.class);
            mFragments[2] = findChildFragment(XWMusicAlbumListFragment.class);
            mFragments[3] = findChildFragment(XWMusicSongListFragment.class);
        }

        textTabBar = rootView.findViewById(R.id.tabbar);
        textTabBar.addItem(new TextLineTab(_mActivity, "单曲"))
                .addItem(new TextLineTab(_mActivity, "歌手"))
                .addItem(new TextLineTab(_mActivity, "专辑"))
                .addItem(new TextLineTab(_mActivity, "喜欢"));
        textTabBar.setOnTabSelectedListener(new TextLineTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                    // Shows the newly selected child and hides the previous one, both looked up by
                    // tab position.
                    showHideFragment(mFragments[position], mFragments[prePosition]);
            }

            @Override
            public void onTabReselected(int position) {

            }

            @Override
            public void onTabUnselected(int position) {

            }
        });
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_manager;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();
        // The device id comes from the hosting activity's intent, the same source the main
        // fragment uses.
        String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        this.device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (this.device == null) {
            _mActivity.finish();
            return;
        }
        //刷新界面
        updateView();
    }

    private void updateView() {
        titleView.title(device.getAlias());
        // Shared devices get no more button.
        if (device.isShared()) {
            //分享设备，隐藏更多按钮
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
    }
}
