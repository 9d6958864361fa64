/*
 * Shows one album: a title bar with the album name and a "more" button above a child song-list
 * fragment placed in layout_container. initView builds the title bar and attaches the child only
 * if none exists yet. initData then sets the title from the "albumName" argument and looks up the
 * device from the host activity's intent. The "more" button opens DeviceMoreActivity for that
 * device and is hidden when the device is shared.
 */
package com.elralio.smarthome.ui.device.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

/**
 * 小微音箱专辑单曲列表
 */
public class XWMusicAlbumFragment extends BaseSupportFragment {

    private TitleView titleView;
    /* =========外部变量========== */
    private Device device;

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        // "专辑" is only a placeholder title, replaced in initData when the arguments carry an album
        // name. The click handler reads device, which initData sets; if the device is not cached,
        // initData finishes the activity instead.
        titleView.title("专辑").enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_mActivity, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        // An existing child, for example after the fragment is recreated, is kept, so a second
        // song list is never stacked on top.
        XWMusicSongListFragment xWMusicSongListFragment = findChildFragment(XWMusicSongListFragment.class);
        if (xWMusicSongListFragment != null) {
            return;
        }
        xWMusicSongListFragment = new XWMusicSongListFragment();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String albumName = bundle.getString("albumName");
            Bundle xWMusicSongListFragmentBundle = new Bundle();
            xWMusicSongListFragmentBundle.putString("albumName", albumName);
            xWMusicSongListFragment.setArguments(bundle);
        }
        loadRootFragment(R.id.layout_container, xWMusicSongListFragment);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_album;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (null != bundle) {
            String name = bundle.getString("albumName");
            if (null != name) {
                titleView.title(name);
            }
        }

        // The device id comes from the host activity's intent, not from this fragment's arguments.
        String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            _mActivity.finish();
            return;
        }
        updateView();
    }

    private void updateView() {
        // Shared devices hide the "more" button.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickView(View v) {

    }

}
