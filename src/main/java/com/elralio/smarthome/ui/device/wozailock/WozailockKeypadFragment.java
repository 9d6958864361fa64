/*
 * Presents a numeric keypad for entering a lock password, sends it as an unlock command through
 * PublishHelper, and shows the lock's reply in a dialog. The device is loaded from the application
 * cache using the "deviceId" argument, and the fragment closes itself if it is not cached. The
 * typed digits live in one builder that the digit, delete and unlock listeners all edit, each
 * followed by updateInputStatus to keep the dot display and the unlock button in step. Device
 * events refresh the held device and toggle an offline tip. Lock events for password unlocks open
 * a success or failure dialog.
 */
package com.elralio.smarthome.ui.device.wozailock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.lock.OpenLockTotalBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.LockPasswordView;

import me.yokeyword.fragmentation.anim.DefaultVerticalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozailockKeypadFragment extends BaseSupportFragment {
    private Device device;

    private View layout_tip;
    private View iv_tip_hand;
    private Animation animation_tip;

    private LockPasswordView lockPasswordView;
    /**
     * Digit buttons indexed by their value: slot i holds the view tagged "keypad_item" + i, so the
     * length of 10 covers digits 0 through 9.
     */
    private View[] keypad_item = new View[10];
    private ImageView keypad_item_delete;
    private TextView keypad_item_unlock;
    /**
     * Digits typed so far. Every edit is followed by updateInputStatus, and the digit listener
     * keeps its length at or below MAX_PASSWORD_LENGTH.
     */
    private StringBuilder stringBuilder = new StringBuilder(10);
    /**
     * The unlock button is enabled only from six digits up, while digit presses are ignored once
     * eight are entered.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 8;

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultVerticalAnimator();
    }

    @Override
    public void initView() {
        // Clears any digits left in the builder, which is a field and outlives the views, so a
        // freshly bound view starts empty.
        stringBuilder.setLength(0);
        animation_tip = AnimationUtils.loadAnimation(_mActivity, R.anim.unlock_tip_hand);
        layout_tip = rootView.findViewById(R.id.layout_tip);
        layout_tip.setOnClickListener(this);
        iv_tip_hand = rootView.findViewById(R.id.iv_tip_hand);
        lockPasswordView = rootView.findViewById(R.id.lockPasswordView);
        for (int i = 0; i < keypad_item.length; i++) {
            // Buttons are found by tag, not id, so each of the ten layout buttons must carry the
            // tag "keypad_item" followed by its digit.
            keypad_item[i] = rootView.findViewWithTag("keypad_item" + i);
            keypad_item[i].setOnClickListener(keypadOnClickListener);
        }
        keypad_item_delete = rootView.findViewById(R.id.keypad_item_delete);
        keypad_item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps a delete on empty input from asking setLength for a negative
                // length, which StringBuilder rejects with an exception.
                if (stringBuilder.length() > 0) {
                    stringBuilder.setLength(stringBuilder.length() - 1);
                    updateInputStatus();
                }
            }
        });
        keypad_item_unlock = rootView.findViewById(R.id.keypad_item_unlock);
        keypad_item_unlock.setOnClickListener(this);
        updateInputStatus();
    }

    private View.OnClickListener keypadOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            // Stripping the prefix leaves the digit itself; for example the tag "keypad_item7"
            // appends "7". Presses after eight digits are dropped without any feedback.
            if (stringBuilder.length() < MAX_PASSWORD_LENGTH) {
                tag = tag.replace("keypad_item", "");
                stringBuilder.append(tag);
                updateInputStatus();
            }
        }
    };

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String deviceId = bundle.getString("deviceId");
        // If the device is no longer cached the fragment pops and returns, so the tip setup below
        // runs only with a device present. The tip is shown when the device is offline.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            pop();
            return;
        }
        showTip(!device.isOnLine());
    }

    /**
     * True shows the tip and starts the hand animation; false hides it and clears the animation so
     * it stops along with the hidden view.
     */
    private void showTip(boolean show) {
        if (show) {
            layout_tip.setVisibility(View.VISIBLE);
            iv_tip_hand.startAnimation(animation_tip);
        } else {
            layout_tip.setVisibility(View.GONE);
            iv_tip_hand.clearAnimation();
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == keypad_item_unlock) {
            // The command carries the raw digit string. The input is cleared right after sending,
            // and the unlock outcome arrives later through the LockOpenEvent handler, not from
            // this call.
            PublishHelper.publishRequest(WozailockCmdHelper.createUnlockCmd(device.deviceId, device.type, stringBuilder.toString()));
            stringBuilder.setLength(0);
            updateInputStatus();
        }
    }

    private void updateInputStatus() {
        int count = stringBuilder.length();
        lockPasswordView.setCount(count);
        if (count >= MIN_PASSWORD_LENGTH) {
            keypad_item_unlock.setTextColor(ContextCompat.getColor(_mActivity, R.color.text_title));
            keypad_item_unlock.setEnabled(true);
        } else {
            keypad_item_unlock.setTextColor(ContextCompat.getColor(_mActivity, R.color.text_normal_light));
            keypad_item_unlock.setEnabled(false);
        }
    }

    /**
     * 设备在线状态变更
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Re-reads the device from the cache on every event so the online flag read below is
        // current; an event arriving after the device has left the cache is ignored. Action 0
        // re-evaluates the tip for any device, while action 1 does so only when the event names
        // this lock.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) return;
        device = cached;
        if (event.action == 0) {
            showTip(!device.isOnLine());
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                showTip(!device.isOnLine());
            }
        }
    }

    /**
     * 锁相关通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockOpenEvent event) {
        // Only reports for this lock with the password key type reach a dialog; other key types,
        // and states other than 0 and 1, are ignored.
        if (TextUtils.equals(event.thingId, device.deviceId)) {
            if (event.keyType == 5) { //密码
                if (event.state == 1) {
                    final UnlockResultDialog dialog = new UnlockResultDialog(_mActivity);
                    dialog.title(R.string.unlock_success)
                            .content("")
                            .contentImage(R.mipmap.icon_unlock_success)
                            .show();
                    // The success dialog is shown at once with empty content, then filled with the
                    // lock's alias and its total open count when the request returns; if the
                    // request fails the content stays empty.
                    DeviceApiUnit.getInstance().getOpenLockTotal(device.deviceId, new CommonApiListener<OpenLockTotalBean>() {
                        @Override
                        public void onSuccess(OpenLockTotalBean result) {
                            dialog.content("这是" + device.getAlias() + "的第" + result.openLockTotal + "次开启");
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg) {
                        }
                    });
                } else if (event.state == 0) {
                    new UnlockResultDialog(_mActivity)
                            .title(R.string.unlock_failed)
                            .content("")
                            .contentImage(R.mipmap.icon_unlock_failed)
                            .show();
                }
            }
        }
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_keypad;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
