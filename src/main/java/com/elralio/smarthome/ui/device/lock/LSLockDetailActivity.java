/*
 * Reads "deviceId" from the launching intent and resolves it in the app device cache, closing the
 * screen when it is absent. It draws once from cached data, then requests properties from
 * DeviceApiUnit; a successful reply replaces device.thingData and redraws with the status update
 * turned on. The buttons either mount DTLockKeypadFragment in layout_container or start the record
 * and sharing screens, each receiving the device id and type. Back presses pop a visible fragment
 * first, so the keypad closes before the activity does.
 */
package com.elralio.smarthome.ui.device.lock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.record.LSLockRecordActivity;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lock detail screen. It shows online or offline layouts and offers the unlock keypad, unlock
 * records and sharing. It redraws from the device cache on DeviceEvent and from the server once
 * on open.
 */
public class LSLockDetailActivity extends BaseSupportActivity {

	private View layout_offline;
	private View layout_device;
	private View layout_bottom;
	private View btn_unlock;
	private View btn_unlock_record;
	private View btn_lock_share;
	private TitleView titleView;


	/**
	 * Cached device, replaced by a fresh cache lookup on every DeviceEvent; the click handlers
	 * read its deviceId and type.
	 */
	private Device device;

	@Override
	protected int getContentResId() {
		return R.layout.activity_lslock_detail;
	}

	@Override
	protected View getFullscreenPaddingLayout() {
		return titleView;
	}

	@Override
	protected void initView() {
		titleView = findViewById(R.id.title_view);
		titleView.title(getString(R.string.unknown_device))
				.left(R.mipmap.icon_back, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressedSupport();
					}
				})
				.right(R.mipmap.icon_more, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LSLockDetailActivity.this, DeviceMoreActivity.class);
						intent.putExtra("deviceId", device.deviceId);
						startActivity(intent);
					}
				});

		layout_offline = findViewById(R.id.layout_offline);
		layout_device = findViewById(R.id.layout_device);
		layout_bottom = findViewById(R.id.layout_bottom);
		btn_unlock = findViewById(R.id.btn_unlock);
		btn_unlock_record = findViewById(R.id.btn_unlock_record);
		btn_lock_share = findViewById(R.id.btn_lock_share);
		btn_unlock.setOnClickListener(this);
		btn_unlock_record.setOnClickListener(this);
		btn_lock_share.setOnClickListener(this);

		String deviceId = getIntent().getStringExtra("deviceId");
		device = MainApplication.getApplication().getDeviceCache().get(deviceId);
		// Returning here keeps updateView and the server request from using a null device.
		if (device == null) {
			finish();
			return;
		}

		// Draws from cached data without touching status; the server reply redraws later.
		updateView(false);

		getDeviceData();
	}

	@Override
	public void onClickView(View v) {
		if (v == btn_unlock) {
			// Reuses a keypad fragment that already exists and replaces its arguments with the
			// current device values.
			DTLockKeypadFragment fragment = findFragment(DTLockKeypadFragment.class);
			if (fragment == null) {
				fragment = new DTLockKeypadFragment();
			}
			Bundle args = new Bundle();
			args.putString("deviceId", device.deviceId);
			args.putString("type", device.type);
			fragment.setArguments(args);
			loadRootFragment(R.id.layout_container, fragment, true, true);
		} else if (v == btn_unlock_record) {
			Intent intent = new Intent(this, LSLockRecordActivity.class);
			intent.putExtra("deviceId", device.deviceId);
			intent.putExtra("type", device.type);
			startActivity(intent);
		} else if (v == btn_lock_share) {
			Intent intent = new Intent(this, ShareUsersActivity.class);
			intent.putExtra("deviceId", device.deviceId);
			intent.putExtra("type", device.type);
			startActivity(intent);
		}
	}

	private void getDeviceData() {
		DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
			@Override
			public void onSuccess(ThingData data) {
				// The fetched properties replace thingData, and the redraw passes true so that
				// status is taken from the reported metadata.
				device.thingData = data;
				updateView(true);
			}

			@Override
			public void onFail(int errorCode, String errorMessage) {
			}
		});
	}


	/**
	 * updateStatus is false for redraws from the cache and true only after the server fetch.
	 */
	private void updateView(boolean updateStatus) {
		titleView.title(device.getAlias());
		if (device.isOnLine()) {
			layout_offline.setVisibility(View.GONE);
			layout_device.setVisibility(View.VISIBLE);
		} else {
			layout_offline.setVisibility(View.VISIBLE);
			layout_device.setVisibility(View.GONE);
		}
		// For shared devices the more menu and the share button are hidden; they are shown only
		// for devices that are not shared.
		if (device.isShared()) {
			titleView.getRightImage().setVisibility(View.GONE);
			btn_lock_share.setVisibility(View.GONE);
		} else {
			titleView.getRightImage().setVisibility(View.VISIBLE);
			btn_lock_share.setVisibility(View.VISIBLE);
		}
		// Reported metadata is a JSON string that is parsed into LockData; when it is null,
		// nothing is parsed and status is left as it was.
		String metaData = device.getThingData().getProperties().getMetadata().getReported();
		if (metaData != null) {
			LockData data = JSON.parseObject(metaData, LockData.class);
			// Status is copied only after a server fetch, and only when the JSON carries a Status
			// entry.
			if (updateStatus && data.Status != null) {
				device.status = data.Status.value;
			}
		}
	}

	@Override
	public void onBackPressedSupport() {
		// The cast assumes that any top fragment extends BaseSupportFragment.
		BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
		// With no fragment, or with a hidden one, normal back handling runs; otherwise the keypad
		// is popped and the activity stays open.
		if (topFragment == null || !topFragment.isSupportVisible()) {
			super.onBackPressedSupport();
		} else {
			topFragment.pop();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(DeviceEvent event) {
		if (device == null) {
			return;
		}
		// If the device has left the cache, the screen closes.
		device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
		if (device == null) {
			finish();
			return;
		}
		// Action 0 redraws every time, action 1 redraws only when the event names this device, and
		// any other action is ignored.
		if (event.action == 0) {
			updateView(false);
		} else if (event.action == 1) {
			if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
				updateView(false);
			}
		}
	}

	@Override
	public boolean finishWhenLogout() {
		// Makes the screen close on logout.
		return true;
	}
}
