/*
 * Base service for a cloud-call client. In onCreate it registers itself as a listener with
 * CloudCallService and starts the SDK; onDestroy drops pending handler messages and stops the SDK.
 * An incoming call is matched to a door through the subclass's getEquipmentDoor, and a match opens
 * the subclass's call screen with the call details as extras. A connection failure either
 * uninitialises CloudCall, for a fixed set of reason codes, or posts a delayed
 * CHECK_CALL_CONNECTED message so mHandler can reconnect. onStartCommand only switches the static
 * isKeepRun flag.
 */
package com.brirolor.call.main;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.brirolor.call.CloudCall;
import com.brirolor.call.CloudCallListener;
import com.brirolor.call.CloudCallService;
import com.brirolor.call.UcsReason;
import com.brirolor.call.entity.EquipmentDoor;
import com.brirolor.call.log.WLog;
import com.yzx.api.UCSCameraType;

public abstract class TcService extends Service implements CloudCallListener {

    // 后台驻留
    public static final int ACTION_KEEP_RUN_START = 0X0D;
    /**
     * onStartCommand reads KEY_START_ACTION with a default of 0, which matches neither action, so
     * an intent without this extra changes nothing.
     */
    public static final int ACTION_KEEP_RUN_STOP = 0X0C;
    public static final String KEY_START_ACTION = "start_action";

    /**
     * SHOW_MSG expects a string resource id in arg1, which mHandler passes to Toast.makeText.
     */
    public static final int SHOW_MSG = 0X0A;
    /**
     * Sent by connectionFialure with a 10 s delay and handled by mHandler.
     */
    public static final int CHECK_CALL_CONNECTED = 0X0B;
    public static final String KEY_IS_APP_START = "is_app_start";
    public static final String KEY_IS_CALL_OUT = "is_call_out";
    /**
     * The caller id, name and number extras are filled by onIncomingCall for the call screen.
     */
    public static final String KEY_CALL_CLIENT = "call_client";
    public static final String KEY_CALL_NAME = "call_name";
    public static final String KEY_CALL_NUM = "call_num";
    public static final String KEY_HOUSE_ID = "house_id";

    private static final String TAG = "TcService";

    // 是否常驻后台
    public static boolean isKeepRun = false;

    private static final int RECONNECTION_TIME = 5 * 60 * 1000;

    private static final int FOREGROUND_ID = 1000;
    private static final int NOTIFY_CODE = 777;
    private static final int NOTIFY_CODE2 = 777 - 4;

    public TcService() {
        WLog.d(TAG, "tc service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WLog.d(TAG, "onCreate: ");
        // The listener is registered before startSDK, so connection callbacks raised by starting
        // the SDK reach this service.
        WLog.d(TAG, "onCreate: ");
        // 注册云之讯监听器
        CloudCallService.addCloudCallListener(this);
        // 初始化云之讯
        CloudCallService.startSDK(this, true);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only driven through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WLog.i(TAG, "onStartCommand: " + flags + " / " + startId);
        // Android passes a null intent when it recreates a sticky service, so the flag is left
        // unchanged then.
        if (intent != null) {
            // 获取启动命令
            int action = intent.getIntExtra(KEY_START_ACTION, 0);
            switch (action) {
                case ACTION_KEEP_RUN_START:
                    isKeepRun = true;
                    break;
                case ACTION_KEEP_RUN_STOP:
                    WLog.d(TAG, "stopKeepRun: ");
                    isKeepRun = false;
                    // Removes the foreground state and its notification, but the service keeps
                    // running.
                    stopForeground(true);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        WLog.d(TAG, "onDestroy: ");
        // Drops any pending reconnection check, so the handler cannot call CloudCall.connect after
        // the SDK is stopped.
        mHandler.removeCallbacksAndMessages(null);
        CloudCallService.stopSDK(this);
        super.onDestroy();
    }

    /**
     * 云之讯初始化连接成功回调
     */
    @Override
    public void connectionSuccess() {
        WLog.d(TAG, "connectionSuccess: ");
    }

    /**
     * 云之讯初始化连接失败回调
     */
    @Override
    public void connectionFialure(UcsReason ucsReason) {
        WLog.d(TAG, "connectionFialure: " + ucsReason.getReason() + " / " + ucsReason.getMsg());
        // These reason codes end with CloudCall.uninit and no retry. Any other reason schedules
        // one connection check 10 s later.
        if (ucsReason.getReason() == 300207 || ucsReason.getReason() == 300005
                || ucsReason.getReason() == 300006 || ucsReason.getReason() == 300007
                || ucsReason.getReason() == 300009 || ucsReason.getReason() == 300014
                || ucsReason.getReason() == 300015) {
            CloudCall.uninit();
        } else {
            WLog.d(TAG, "connectionFialure: delayed 10s to check cloud call connect state");
            // Each failure callback schedules exactly one check. A failed reconnect inside the
            // check schedules no further attempt by itself.
            mHandler.sendEmptyMessageDelayed(CHECK_CALL_CONNECTED, 10 * 1000);
        }
    }

    /**
     * 接入通话事件回调
     */
    @Override
    public void onIncomingCall(String sessionId, String type, String from, String nickname, String userData) {
        WLog.d(TAG, "onIncomingCall: type=" + type + " / from=" + from + " / transData=" + userData);
        WLog.d(TAG, "onIncomingCall:  / from= " + from + " /nickname= " + nickname + " / transData= " + userData);
        // Only callers that the subclass maps to an EquipmentDoor open a screen. A null result
        // silently ignores the call.
        EquipmentDoor equipmentDoor = getEquipmentDoor(from);
        if (equipmentDoor != null) {
            Intent intent = new Intent();
            // false marks the call as inbound for the call screen.
            intent.putExtra(KEY_IS_CALL_OUT, false);
            intent.putExtra(KEY_CALL_CLIENT, from);
            intent.putExtra(KEY_CALL_NAME, equipmentDoor.getEquipmentName());
            intent.putExtra(KEY_CALL_NUM, equipmentDoor.getEquipmentNum());
            // 用于获取呼叫类型(音频/视频).
            if ("0".equals(type)) {
                WLog.d(TAG, "onIncomingCall: CallAudioActivity");
                // There is no audio-only screen: an audio call rings on the video call screen,
                // whose answer does not depend on the call type.
                intent.setClass(this, getVideoActivityClass());
            } else if ("1".equals(type)) {
                WLog.d(TAG, "onIncomingCall: CallVideoActivity");
                intent.setClass(this, getVideoActivityClass());
            }
            WLog.d(TAG, "onIncomingCall: " + from);
            // The activity is started from a Service context rather than an Activity, so it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Supplied by the subclass: the activity opened for incoming calls of type "0" and "1".
     */
    public abstract Class getVideoActivityClass();

    /**
     * Supplied by the subclass: maps the caller id given by onIncomingCall to a door, or returns
     * null to ignore the call.
     */
    public abstract EquipmentDoor getEquipmentDoor(String roomNumber);

    @Override
    public void onAlerting(String s) {

    }

    @Override
    public void onDialFailed(String s, UcsReason ucsReason) {

    }

    @Override
    public void onCameraCapture(String s) {

    }

    @Override
    public void onAnswer(String s) {

    }

    @Override
    public void onNetWorkState(int i) {

    }

    @Override
    public void onHangUp(String s, UcsReason ucsReason) {

    }

    @Override
    public void singlePass(int state) {

    }

    @Override
    public void onDTMF(int i) {

    }

    @Override
    public void onRemoteCameraMode(UCSCameraType ucsCameraType) {

    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * toasts and reconnect checks run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first; the switch below then acts on what, whatever
            // handleMessage did.
            super.dispatchMessage(msg);
            switch (msg.what) {
                case SHOW_MSG:
                    Toast.makeText(TcService.this, msg.arg1, Toast.LENGTH_LONG).show();
                    break;
                case CHECK_CALL_CONNECTED:
                    // It reconnects only when the SDK reports no connection. Exceptions from
                    // connect are logged so they do not escape the handler.
                    if (!CloudCall.isConnected()) {
                        try {
                            WLog.d(TAG, "dispatchMessage: Disconnect and try to reconnection");
                            CloudCall.connect();
                        } catch (Exception e) {
                            WLog.w(TAG, "dispatchMessage: Disconnect and reconnection failed", e);
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
}
