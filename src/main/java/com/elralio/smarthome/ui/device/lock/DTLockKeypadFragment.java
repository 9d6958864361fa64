/*
 * Collects a six-digit code from ten tagged digit keys and a delete key, and shows only the digit
 * count in the password view. On the sixth digit it publishes an unlock command built by
 * LockCmdHelper for the device found in the app cache under the "deviceId" argument, then clears
 * the buffer. The result comes back later as a LockOpenEvent for the same device, which opens a
 * success or failure dialog. The device must be resolved by initData before a full code is
 * entered, because unlock reads device.deviceId.
 */
package com.elralio.smarthome.ui.device.lock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.LockPasswordView;
import com.elralio.smarthome.ui.device.wozailock.UnlockResultDialog;

import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DTLockKeypadFragment extends BaseSupportFragment {

	/**
	 * Length at which the code is sent; digit presses are ignored while the buffer is already this
	 * long.
	 */
	private static final int MAX_PASSWORD_LENGTH = 6;

	private LockPasswordView lockPasswordView;
	private Device device;
	/**
	 * Digit keys 0 to 9, where index i holds the view tagged "keypad_item" + i.
	 */
	private View[] keypad_item = new View[10];
	/**
	 * Digits typed so far, shared by the digit listener, the delete listener and unlock, and kept
	 * at no more than MAX_PASSWORD_LENGTH characters.
	 */
	private StringBuilder stringBuilder = new StringBuilder(10);
	private View layout_tip;
	private View iv_tip_hand;
	private ImageView keypad_item_delete;
	private TextView keypad_item_unlock;
	private View.OnClickListener keypadOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is cast to String, so every digit key must carry a String tag.
			String tag = (String) v.getTag();
			if (stringBuilder.length() < MAX_PASSWORD_LENGTH) {
				// 键盘按键的tag的格式是： “keypad_item1”
				String number = tag.replace("keypad_item", "");
				// For the tag "keypad_item7" this appends "7".
				stringBuilder.append(number);
				// For example, with "12345" in the buffer, pressing 6 makes "123456", which is
				// sent at once; unlock refreshes the indicator itself, so only shorter input needs
				// updateInputStatus here.
				if (stringBuilder.length() == MAX_PASSWORD_LENGTH) {
					unlock();
				} else {
					updateInputStatus();
				}
			}
		}
	};

	@Override
	public int getLayoutResID() {
		return R.layout.fragment_wozailock_keypad;
	}

	@Override
	public FragmentAnimator onCreateFragmentAnimator() {
		return new DefaultVerticalAnimator();
	}

	@Override
	public void initView() {
		// The builder is a field that can outlive the view, so leftover digits are cleared
		// whenever the view is rebuilt.
		stringBuilder.setLength(0);
		layout_tip = rootView.findViewById(R.id.layout_tip);
		layout_tip.setOnClickListener(this);
		layout_tip.setVisibility(View.GONE);
		iv_tip_hand = rootView.findViewById(R.id.iv_tip_hand);
		lockPasswordView = rootView.findViewById(R.id.lockPasswordView);
		for (int i = 0; i < keypad_item.length; ++i) {
			// Keys are found by tag rather than id, so the layout must contain keypad_item0 to
			// keypad_item9, or the next line fails on a null view.
			keypad_item[i] = rootView.findViewWithTag("keypad_item" + i);
			keypad_item[i].setOnClickListener(keypadOnClickListener);
		}
		keypad_item_delete = rootView.findViewById(R.id.keypad_item_delete);
		keypad_item_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stringBuilder.length() > 0) {
					// Removes the last digit, so "123" becomes "12"; an empty buffer is left
					// unchanged.
					stringBuilder.setLength(stringBuilder.length() - 1);
					updateInputStatus();
				}
			}
		});
		keypad_item_unlock = rootView.findViewById(R.id.keypad_item_unlock);
		keypad_item_unlock.setOnClickListener(this);
		// Stays hidden because sending happens automatically on the sixth digit.
		keypad_item_unlock.setVisibility(View.INVISIBLE);
		updateInputStatus();
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		String deviceId = getArguments().getString("deviceId");
		// If the id is not in the cache, the fragment pops itself.
		device = MainApplication.getApplication().getDeviceCache().get(deviceId);
		if (device == null) {
			pop();
		}
	}

	@Override
	public void onClickView(View v) {
		// Unlocking is triggered automatically once the full password has been entered
	}


	private void unlock() {
		// Publishes the JSON unlock command through PublishHelper; this method does not wait for
		// the outcome.
		PublishHelper.publishRequest(LockCmdHelper.createUnlockCmd(device.deviceId, stringBuilder.toString()));
		// Clearing right after publishing lets the user start a new attempt straight away.
		stringBuilder.setLength(0);
		updateInputStatus();
	}

	private void updateInputStatus() {
		int length = stringBuilder.length();
		lockPasswordView.setCount(length);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(DeviceEvent event) {
		if (device == null) {
			return;
		}
		// Re-reads the device from the cache so later events use current data.
		device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
		if (device == null) {
			return;
		}
		if (event.action == 0) {
		} else if (event.action == 1) {
			if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LockOpenEvent event) {
		// Handles only events for this device whose keyType is 5; a state of 1 or 0 picks the
		// dialog, and any other state shows nothing.
		if (device != null && TextUtils.equals(event.thingId, device.deviceId) && event.keyType == 5) {
			if (event.state == 1) {
				new UnlockResultDialog(_mActivity)
						.title(R.string.unlock_success)
						.content("")
						.contentImage(R.mipmap.icon_unlock_success)
						.show();
			} else if (event.state == 0) {
				new UnlockResultDialog(_mActivity)
						.title(R.string.unlock_failed)
						.content("")
						.contentImage(R.mipmap.icon_unlock_failed)
						.show();
			}
		}
	}

	@Override
	public boolean isTopPaddingEnable() {
		return false;
	}

	@Override
	public boolean isEventBusEnable() {
		// Turns on event bus delivery so that both @Subscribe handlers receive events.
		return true;
	}
}
