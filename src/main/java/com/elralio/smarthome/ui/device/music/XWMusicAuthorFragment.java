/*
 * Shows one author's songs: a title bar plus a child song-list fragment loaded into
 * layout_container. The title starts as a fixed label and is replaced in initData by the
 * "authorName" argument when one is given. The device id comes from the hosting activity's intent
 * and is resolved through the application's device cache. If no device is found, the activity is
 * finished. The right-hand "more" icon opens DeviceMoreActivity for that device and is hidden for
 * shared devices.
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

public class XWMusicAuthorFragment extends BaseSupportFragment {

    private TitleView titleView;
    private Device device;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);

        // The click handler reads the device field when tapped, not when registered, so it sees
        // the device resolved later in initData.
        titleView.title("专辑").enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_mActivity, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        //load root
        XWMusicSongListFragment root = findChildFragment(XWMusicSongListFragment.class);
        // When a song-list child already exists, it is kept and nothing new is loaded, so a
        // repeated initView does not stack a second list.
        if (root != null) {
            return;
        }
        root = new XWMusicSongListFragment();

        // With no arguments, the song list is still loaded, just without arguments.
        Bundle args = getArguments();
        if (args != null) {
            Bundle extra = new Bundle();
            String authorName = args.getString("authorName");
            extra.putString("authorName", authorName);
            root.setArguments(args);
        }
        loadRootFragment(R.id.layout_container, root);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
    }

    @Override
    public void initData(Bundle args) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String name = arguments.getString("authorName");
            if (name != null) {
                titleView.title(name);
            }
        }

        Intent intent = _mActivity.getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        // The id comes from the activity intent, not from this fragment's arguments. A missing id
        // or an unknown device ends the whole activity before updateView, which reads device
        // without a null check.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            _mActivity.finish();
            return;
        }
        updateView();
    }

    /**
     * Shared devices get no "more" button. Any other device shows it.
     */
    private void updateView() {
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_album;
    }
}
