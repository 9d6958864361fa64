/*
 * Shows one doorbell's online state, battery and call button, and keeps them current from two
 * sources: EquesService's static caches and listener callbacks, and the app's DeviceEvent bus. The
 * device is read from the app's device cache by the "deviceId" extra, which is also the doorbell's
 * bid in EquesService. A call is tracked by callSid, which is set when the call is opened and
 * cleared by closeCall, by an ending status or by the timeout. callOpen records whether the
 * doorbell has answered, and callTimeout uses it to give up.
 */
package com.elralio.smarthome.ui.device.eques;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarex.eques.bean.EquesBean;
import com.calvarex.eques.bean.EquesCallStatusBean;
import com.eques.icvss.api.ICVSSUserInstance;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.eques.data.EquesData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 猫眼(CM_YK)详情页: online state and battery as the doorbell cloud reports them through
 * EquesService, the doorbell records, and a call to the doorbell.
 */
public class EquesDetailActivity extends BaseSupportActivity implements EquesService.EquesStateListener {
    /**
     * Doorbell ring records, as the device settings page opens them.
     */
    private static final String ALARM_CODE_DOORBELL = "Dev0211";
    /**
     * A call the doorbell has not taken within this time is closed.
     */
    private static final long CALL_TIMEOUT = 30 * 1000;

    /**
     * Replaced on every DeviceEvent with the cache's current copy; it can become null just before
     * finish.
     */
    private Device device;
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;
    private ImageView iv_status;
    private TextView tv_status;
    private ImageView iv_battery;
    private TextView tv_battery;
    private View layout_record;
    private TextView btn_call;
    private TextView tv_call_status;

    /** 当前通话id, null 没有通话 */
    private String callSid;
    /**
     * True only after an "open" call status for the current call; closeCall and ending statuses
     * reset it.
     */
    private boolean callOpen;

    /**
     * Posted on btn_call's handler, so it runs on the main thread. If the call was answered or
     * already ended before the delay passes, it does nothing.
     */
    private final Runnable callTimeout = new Runnable() {
        @Override
        public void run() {
            if (callSid != null && !callOpen) {
                ToastUtil.show("猫眼未接听");
                closeCall();
            }
        }
    };

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_eques;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EquesDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        iv_battery = findViewById(R.id.iv_battery);
        tv_battery = findViewById(R.id.tv_battery);
        layout_record = findViewById(R.id.layout_record);
        btn_call = findViewById(R.id.btn_call);
        tv_call_status = findViewById(R.id.tv_call_status);
        layout_record.setOnClickListener(this);
        btn_call.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        // Finishing before addStateListener means a missing device never registers a listener;
        // removeStateListener in onDestroy then has nothing to remove.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Registered before requestState so the answers to its requests reach onEquesStateChanged.
        // updateView first draws whatever is cached.
        EquesService.addStateListener(this);
        updateView();
        requestState();
    }

    /**
     * Asks the doorbell cloud for the list (online state) and the battery; the answers come to
     * onEquesStateChanged. Without a login yet the service is started, and it lists the doorbells
     * itself after the login.
     */
    private void requestState() {
        ICVSSUserInstance icvss = EquesService.getIcvss();
        if (icvss == null || !icvss.equesIsLogin()) {
            Application app = MainApplication.getApplication();
            app.startService(new Intent(app, EquesService.class));
            return;
        }
        // When the uid is already cached, battery info is asked for at once rather than waiting
        // for the list to supply the uid.
        icvss.equesGetDeviceList();
        EquesData data = EquesService.getData(device.deviceId);
        if (data != null && !TextUtils.isEmpty(data.uid)) {
            icvss.equesGetDeviceInfo(data.uid);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class)
                    .putExtra("type", device.type)
                    .putExtra("deviceId", device.deviceId)
                    .putExtra("alarmCode", ALARM_CODE_DOORBELL));
        } else if (v == btn_call) {
            // One button toggles the call; a non-null callSid covers both a ringing call and an
            // answered one.
            if (callSid != null) {
                closeCall();
            } else {
                openCall();
            }
        }
    }

    private void openCall() {
        ICVSSUserInstance icvss = EquesService.getIcvss();
        EquesData data = EquesService.getData(device.deviceId);
        // Any missing piece, from no login to a missing uid to offline, gives the same offline
        // toast and starts no call.
        if (icvss == null || !icvss.equesIsLogin() || data == null || TextUtils.isEmpty(data.uid)
                || !isOnline()) {
            ToastUtil.show("猫眼不在线");
            return;
        }
        // The old timeout is removed before the new one is posted, so only the latest call has a
        // pending 30,000 ms timer.
        callOpen = false;
        callSid = icvss.equesOpenCall(data.uid);
        btn_call.removeCallbacks(callTimeout);
        btn_call.postDelayed(callTimeout, CALL_TIMEOUT);
        updateCallView("正在呼叫...");
    }

    private void closeCall() {
        // callSid is cleared before the cloud is told. A status that arrives later for this call
        // then fails the callSid == null check in onEquesCallStatus and is ignored.
        String sid = callSid;
        callSid = null;
        callOpen = false;
        btn_call.removeCallbacks(callTimeout);
        ICVSSUserInstance icvss = EquesService.getIcvss();
        if (sid != null && icvss != null) {
            icvss.equesCloseCall(sid);
        }
        updateCallView(null);
    }

    private void updateCallView(String status) {
        // Null or empty hides the status line. The button label depends only on callSid, so
        // callers change callSid before calling this.
        if (TextUtils.isEmpty(status)) {
            tv_call_status.setVisibility(View.GONE);
        } else {
            tv_call_status.setVisibility(View.VISIBLE);
            tv_call_status.setText(status);
        }
        btn_call.setText(callSid != null ? "挂断" : "呼叫");
    }

    /**
     * The doorbell cloud's state when it has listed the doorbell, else the device list's.
     */
    private boolean isOnline() {
        EquesBean bean = EquesService.getDevice(device.deviceId);
        return bean != null ? EquesService.isOnline(device.deviceId) : device.isOnLine();
    }

    private void updateView() {
        titleView.title(device.getAlias());
        // No "more" menu for shared devices.
        titleView.getRightImage().setVisibility(device.isShared() ? View.GONE : View.VISIBLE);

        boolean online = isOnline();
        layout_offline.setVisibility(online ? View.GONE : View.VISIBLE);
        layout_device.setVisibility(online ? View.VISIBLE : View.GONE);
        iv_status.setImageResource(R.mipmap.device_icon_cm_yk);
        tv_status.setText(online ? R.string.online : R.string.offline);

        // Battery in percent; unknown until the doorbell reports it.
        EquesData data = EquesService.getData(device.deviceId);
        // No data counts as -1, the same value dataOf stores before a battery is reported. Bands:
        // 0–10 empty, 11–40 low, 41–70 normal, 71–94 high, 95 and above full; for example, 40
        // shows low and 95 shows full.
        int level = data == null ? -1 : data.battery_level;
        if (level < 0) {
            iv_battery.setImageResource(R.mipmap.icon_battery_normal);
            tv_battery.setText("--");
        } else {
            if (level <= 10) {
                iv_battery.setImageResource(R.mipmap.icon_battery_empty);
            } else if (level <= 40) {
                iv_battery.setImageResource(R.mipmap.icon_battery_low);
            } else if (level <= 70) {
                iv_battery.setImageResource(R.mipmap.icon_battery_normal);
            } else if (level < 95) {
                iv_battery.setImageResource(R.mipmap.icon_battery_high);
            } else {
                iv_battery.setImageResource(R.mipmap.icon_battery_full);
            }
            tv_battery.setText(level + "%");
        }
        // A doorbell that goes offline ends any call in progress, through closeCall, which also
        // tells the cloud.
        if (!online && callSid != null) {
            closeCall();
        }
        // While a call is running, its status text is left as it is; it is hidden only when there
        // is no call.
        if (callSid == null) {
            updateCallView(null);
        }
    }

    @Override
    public void onEquesStateChanged(String bid) {
        // Every listener receives every doorbell's changes, so other bids are ignored here.
        if (device == null || !TextUtils.equals(bid, device.deviceId)) {
            return;
        }
        // a uid learnt from the list lets the battery be asked for
        EquesData data = EquesService.getData(bid);
        ICVSSUserInstance icvss = EquesService.getIcvss();
        // Asks for battery info only while the level is still -1 and a uid is known. Once a level
        // of 0 or more is stored, later state changes do not ask again.
        if (data != null && data.battery_level < 0 && !TextUtils.isEmpty(data.uid) && icvss != null) {
            icvss.equesGetDeviceInfo(data.uid);
        }
        updateView();
    }

    @Override
    public void onEquesCallStatus(String bid, EquesCallStatusBean status) {
        // A status is ignored when it is for another doorbell, when no call is running, or when it
        // carries a different sid. An empty sid is taken to mean the current call.
        if (device == null || !TextUtils.equals(bid, device.deviceId) || callSid == null
                || (!TextUtils.isEmpty(status.sid) && !TextUtils.equals(status.sid, callSid))) {
            return;
        }
        // Any state other than "open" or "offline" ends the call. Unlike closeCall, these branches
        // do not call equesCloseCall.
        if ("open".equals(status.state)) {
            callOpen = true;
            btn_call.removeCallbacks(callTimeout);
            updateCallView("通话中");
        } else if ("offline".equals(status.state)) {
            callSid = null;
            btn_call.removeCallbacks(callTimeout);
            ToastUtil.show("猫眼不在线");
            updateCallView(null);
        } else {
            callSid = null;
            callOpen = false;
            btn_call.removeCallbacks(callTimeout);
            updateCallView("通话已结束");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Nothing to refresh once the device is gone and finish has been called.
        if (device == null) {
            return;
        }
        // Re-read the device from the cache, and close the screen if it was removed.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 refreshes for any device, and action 1 only when it concerns this device. Other
        // actions only re-read the device.
        if (event.action == 0 || (event.action == 1 && event.device != null
                && TextUtils.equals(device.deviceId, event.device.deviceId))) {
            updateView();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first, so no EquesService callback reaches the activity while it is being
        // destroyed.
        EquesService.removeStateListener(this);
        // Leaving the screen hangs up a ringing or open call and cancels its timeout.
        if (callSid != null) {
            closeCall();
        }
        super.onDestroy();
    }
}
