/*
 * Runs an EspTouch smart-config broadcast with the Wi-Fi credentials from the fragment arguments
 * and, at the same time, listens on UDP port 8080 for a JSON announcement that carries a device's
 * deviceid and type. When an announcement's type matches the type from the activity intent, the
 * fragment broadcasts an acknowledgement and binds the device through DeviceApiUnit. It retries
 * the bind after a delay for one error code. Success or failure replaces this screen with a result
 * fragment. When the intent's isWifiConfig flag is set, a successful smart-config result alone is
 * enough to show success. onDestroy cancels the config task, stops the receiver and clears pending
 * handler callbacks, so no delayed retry or navigation runs afterwards.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.EspNetUtil;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.socket.UDPMessageReceiver;
import com.elralio.smarthome.support.socket.UDPMessageSender;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddSuccessFragment;

import java.util.List;

public class ElralioWifiAddWaitingFragment extends BaseSupportFragment {

    private TitleView titleView;
    /**
     * Bound to the main looper, so timeout navigation and delayed bind retries posted from
     * callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean isWifiConfig;
    private EsptouchAsyncTask mTask;
    /**
     * Set only from an announcement with a non-empty deviceid and a matching type, and reset to
     * null otherwise, so onFinish can tell a timeout from an accepted device.
     */
    private String deviceId;
    private UDPMessageReceiver receiver;
    private String type;
    /**
     * Remaining delayed retries: with 8 and a 5000 ms delay, the bind is attempted up to 9 times.
     */
    private int bindRetryCount = 8;
    /**
     * Guards against opening a second receiver, and the bind path against a bind already in
     * flight.
     */
    private boolean isReceiving = false;
    private boolean isBinding = false;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
    }
    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The flags come from the hosting activity's intent, while the credentials below come from
        // the fragment arguments.
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        type = _mActivity.getIntent().getStringExtra("type");
        Bundle bundle = getArguments();
        // getArguments() is dereferenced without a null check, so this fragment must be started
        // with an arguments Bundle.
        String ssid = bundle.getString("ssid", "");
        String bssid = bundle.getString("bssid","");
        String password = bundle.getString("password","");

        byte[] ssidBytes = ByteUtil.getBytesByString(ssid);//ssid必须
        byte[] bssidBytes = EspNetUtil.parseBssid2bytes(bssid);//bssid必须
        byte[] passwordBytes = ByteUtil.getBytesByString(password); //密码为空则填空
        // Parsed in doInBackground to a task result count of 1, so EspTouch is asked for a single
        // result.
        byte[] countBytes = "1".getBytes(); //结果数量，为空则为-1
        // Read back as params[4][0] in doInBackground, where a value of 1 turns on
        // setPackageBroadcast.
        byte[] broadcast = {(byte) 1}; //1发送广播，0发送单播

        // If initData runs again, the earlier smart-config run is interrupted before a new one
        // starts.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask();
        mTask.execute(ssidBytes, bssidBytes, passwordBytes, countBytes, broadcast);
        // Listening starts right after the task is launched, so a device announcing itself during
        // configuration is not missed.
        startReceiveDeviceId();
    }

    private void startReceiveDeviceId() {
        if (isReceiving) {
            return;
        }
        isReceiving = true;
        receiver = new UDPMessageReceiver(8080); //广播接收端口
        receiver.setSocketTimeout(3 * 60 * 1000); //3分钟超时
        receiver.receive(new UDPMessageReceiver.Callback() {
            @Override
            public boolean received(String data) {
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    deviceId = jsonObject.getString("deviceid");
                    // A datagram without a deviceid is rejected by returning false.
                    if (TextUtils.isEmpty(deviceId)) {
                        return false;
                    } else {
                        String cmpType = jsonObject.getString("type");
                        // A device of another type is rejected and deviceId is cleared, so a later
                        // timeout still counts as failure.
                        if (TextUtils.equals(cmpType, type) == false) {
                            deviceId = null;
                            return false;
                        }
                        // The acknowledgement goes out before binding and the receiving flag is
                        // cleared after binding starts.
                        sendReceiveOk();
                        bindDevice(deviceId);
                        isReceiving = false;
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onFinish() {
                // Reached once the receiver ends; a non-empty deviceId means a device was accepted
                // and binding owns the outcome.
                if (TextUtils.isEmpty(deviceId)) { //接收超时
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toFailedFragment();
                        }
                    });
                }
            }
        }, 1);
    }

    private void sendReceiveOk() {
        // The acknowledgement is broadcast to the whole local subnet on port 2020, because the
        // device's address is not taken from the announcement.
        UDPMessageSender sender = new UDPMessageSender("255.255.255.255", 2020); //发送端口
        sender.send("recv_ok".getBytes());
    }

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        // isBinding is cleared in both callbacks, so a delayed retry can pass the guard above.
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object d) {
                toSuccessFragment();
                isBinding = false;
                // After a successful bind, the device cache and alarm records are refreshed so
                // other screens see the new device.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                isBinding = false;
                // Only error 50115 is retried; e.g. with 8 retries used up, the ninth 50115 falls
                // through to the toast and the failure screen, like any other error.
                if (errCode == 50115 && bindRetryCount > 0) {
                    bindRetryCount--;
                    //延时重试
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    ToastUtil.show(errMsg);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * When isWifiConfig is false, nothing happens here, and the outcome is left to the UDP
     * announcement and bind path.
     */
    private void onSmartConfigSuccess() {
        if (isWifiConfig) {
            toSuccessFragment();
        }
    }

    /**
     * A category of 0 for the type leads to the gateway success screen with deviceId; any other
     * category leads to the shared result screen with isSuccess true. When called from
     * onSmartConfigSuccess, deviceId may still be null.
     */
    private void toSuccessFragment() {
        if (DeviceInfoMap.getCategoryByType(type) == 0) {
            // An instance already in the activity's stack is reused and given fresh arguments.
            GatewayWLAddSuccessFragment successFragment = ((BaseSupportActivity) _mActivity).findFragment(GatewayWLAddSuccessFragment.class);
            if (successFragment == null) {
                successFragment = new GatewayWLAddSuccessFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            successFragment.setArguments(bundle);
            // startWithPop removes this waiting screen, so back navigation from the result does
            // not return here.
            startWithPop(successFragment);
        } else {
            WozaWifiAddResultFragment resultFragment = ((BaseSupportActivity) _mActivity).findFragment(WozaWifiAddResultFragment.class);
            if (resultFragment == null) {
                resultFragment = new WozaWifiAddResultFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", true);
            resultFragment.setArguments(bundle);
            startWithPop(resultFragment);
        }
    }

    /**
     * Shared failure exit for a receive timeout, a bind error, a null EspTouch result and an
     * unsuccessful first result.
     */
    private void toFailedFragment() {
        WozaWifiAddResultFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(WozaWifiAddResultFragment.class);
        if (fragment == null) {
            fragment = new WozaWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        startWithPop(fragment);
    }

    @Override
    public void onDestroy() {
        if (mTask != null  && !mTask.isCancelled()) {
            mTask.cancelEsptouch();
        }
        if (receiver != null) {
            receiver.stop();
        }
        // Passing null removes every pending runnable, including queued bind retries and posted
        // failure navigation.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called by EspTouch as devices respond, and moved to the UI thread because
     * onSmartConfigSuccess may navigate.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            _mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = result.getBssid() + " is connected to the wifi";
                    onSmartConfigSuccess();
                }
            });
        }
    };

    /**
     * Expects five byte-array params in this order: ssid, bssid, password, result count, broadcast
     * flag.
     */
    private class EsptouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {

        /**
         * Guards creation and setup of mEsptouchTask; the blocking execute call runs outside the
         * lock.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {

        }

        /**
         * Has no effect until doInBackground has created mEsptouchTask.
         */
        void cancelEsptouch() {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] taskResultCountBytes = params[3];
                byte[] isSsidHiddenBytes = params[4];
                // An empty count becomes -1; here "1" parses to 1, and a non-numeric value would
                // make parseInt throw.
                taskResultCount = taskResultCountBytes.length == 0 ? -1 : Integer.parseInt(new String(taskResultCountBytes));
                Context context = _mActivity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(isSsidHiddenBytes[0] == (byte) 1); //1发送广播，0发送单播
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Blocks on the AsyncTask worker thread until the requested results arrive or the task
            // is interrupted.
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null list is treated as failure.
            if (result == null) {
                toFailedFragment();
                return;
            }

            // get(0) requires a non-empty list.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                int count = 0;
                // max results to be displayed, if it is more than maxDisplayCount,
                // just show the count of redundant ones
                final int maxDisplayCount = 5;
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = ")
                                .append(resultInList.getBssid())
                                .append(", InetAddress = ")
                                .append(resultInList.getInetAddress().getHostAddress())
                                .append("\n");
                        count++;
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    // For example, 7 results summarise 5 entries and note 2 more.
                    if (count < result.size()) {
                        sb.append("\nthere's ").append(result.size() - count)
                                .append(" more result(s) without showing\n");
                    }
                    onSmartConfigSuccess();
                } else {
                    toFailedFragment();
                }
            }
            // Cleared so that a later initData or onDestroy does not act on a finished task.
            mTask = null;
        }

    }

}
