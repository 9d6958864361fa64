/*
 * Provisions a lock onto the user's Wi-Fi network, binds it to the account, and then opens a
 * result screen for success or failure. initData turns the SSID, BSSID and password from the
 * arguments into bytes and starts an Esptouch broadcast on a background AsyncTask that expects one
 * device. At the same time it listens on UDP port 8080 for a JSON announcement from the device. An
 * Esptouch result as it arrives, the finished task, or an accepted UDP message can each call
 * bindDevice. The isBinding and isBound flags keep one server bind in flight at a time and stop
 * further binds after a success.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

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
import com.elralio.smarthome.support.socket.UDPMessageReceiver;
import com.elralio.smarthome.support.socket.UDPMessageSender;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;

import java.util.List;

public class WozailockAddWaitingFragment extends BaseSupportFragment {

    private TitleView titleView;
    /**
     * Running provisioning task. onPostExecute sets it back to null, so initData only cancels a
     * task that is still active.
     */
    private EsptouchAsyncTask mTask;
    private UDPMessageReceiver receiver;

    /**
     * Bound to the main looper, so the receiver's finish callback and the delayed bind retries run
     * their screen changes on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private String type;
    private String deviceId;
    private String name;
    /**
     * Retries left after a 50115 failure. Starting from 8, the bind is tried at most 9 times, 5
     * seconds apart, before the failure screen is shown.
     */
    private int bindRetryCount = 8;
    /**
     * isReceiving prevents a second UDP listener. isBinding and isBound keep bindDevice to one
     * request at a time and block it after a success.
     */
    private boolean isReceiving = false;
    private boolean isBinding = false;
    private boolean isBound = false;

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
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        name = bundle.getString("name");
        String apSsid = bundle.getString("ssid", "");
        String apBssid = bundle.getString("bssid", "");
        String apPassword = bundle.getString("password", "");
        byte[] ssid = ByteUtil.getBytesByString(apSsid);
        byte[] bssid = EspNetUtil.parseBssid2bytes(apBssid);
        byte[] password = ByteUtil.getBytesByString(apPassword);
        // Expected device count as decimal text, which doInBackground parses back to 1. An empty
        // array would pass -1 instead.
        byte[] deviceCountData ="1".getBytes();
        // A first byte of 1 turns on broadcast packets in the task; any other value turns them
        // off.
        byte[] broadcastData = {1};
        // Guards against initData running again while an earlier task is still active.
        if (mTask != null) {
            mTask.cancelEsptouch();
        }
        mTask = new EsptouchAsyncTask();
        mTask.execute(ssid, bssid, password, deviceCountData, broadcastData);
        // UDP listening runs in parallel with Esptouch, so whichever path reports the device first
        // triggers the bind.
        startReceiveDeviceId();
    }

    private void startReceiveDeviceId() {
        if (isReceiving) return;
        isReceiving = true;
        receiver = new UDPMessageReceiver(8080);
        // Three minutes, that is 180000 ms.
        receiver.setSocketTimeout(3 * 60 * 1000);
        receiver.receive(new UDPMessageReceiver.Callback() {
            @Override
            public boolean received(String msg) {
                try {
                    JSONObject data = JSON.parseObject(msg);
                    deviceId = data.getString("deviceid");
                    if (TextUtils.isEmpty(deviceId) || !TextUtils.equals(data.getString("type"), type)) {
                        return false;
                    } else {
                        // The device is acknowledged by broadcast before the bind starts.
                        sendReceiveOk();
                        bindDevice(2);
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
                // The failure screen is shown only if no parsed message carried a deviceid by the
                // time the receiver finished.
                if (TextUtils.isEmpty(deviceId)) {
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
        // Sent to every host on the local subnet at UDP port 2020. The payload is the bytes of the
        // text recv_ok.
        new UDPMessageSender("255.255.255.255", 2020).send("recv_ok".getBytes());
    }

    private void bindDevice(final int tag) {
        // Returns at once while a request is in flight or after a success, so parallel triggers
        // from Esptouch and UDP cause only one bind.
        if (isBinding || isBound) return;
        isBinding = true;
        // The id sent to the server is read from the fragment arguments under the key deviceId.
        // Inside this method the local variable hides the field.
        final String deviceId = getArguments().getString("deviceId");
        DeviceApiUnit.getInstance().bindDevice(deviceId, this.type, new CommonApiListener() {
            @Override
            public void onSuccess(Object obj) {
                // isBound is set before navigation so that any later trigger returns early. After
                // that, the device is renamed to the name from the arguments. The device cache is
                // refreshed only if the rename succeeds, while the alarm records are reloaded in
                // either case.
                isBound = true;
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().modifyDeviceInfo(deviceId, name, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                    }
                    @Override
                    public void onFail(int code, String msg) { }
                });
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }
            @Override
            public void onFail(int code, String msg) {
                isBinding = false;
                // Example: with 8 retries left, a 50115 failure lowers the count to 7 and binds
                // again 5 seconds later. Once the count reaches 0, the next failure falls through
                // to the else branch.
                if (code == 50115 && bindRetryCount > 0) {
                    bindRetryCount--;
                    // Posted on the main handler so that onDestroy can cancel a pending retry.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(3);
                        }
                    }, 5 * 1000);
                } else {
                    // Any other code, or no retries left, shows the server message and ends on the
                    // failure screen.
                    ToastUtil.show(msg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        // Reuses a result fragment already on the stack, or else creates one. The same argument
        // bundle is passed on with isSuccess set, and startWithPop opens the result screen and
        // removes this waiting screen.
        WozailockAddResultFragment resultFragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddResultFragment.class);
        if (resultFragment == null) {
            resultFragment = new WozailockAddResultFragment();
        }
        Bundle bundle = getArguments();
        bundle.putBoolean("isSuccess", true);
        resultFragment.setArguments(bundle);
        startWithPop(resultFragment);
    }

    private void toFailedFragment() {
        // Same as toSuccessFragment, except that isSuccess is set to false.
        WozailockAddResultFragment resultFragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddResultFragment.class);
        if (resultFragment == null) {
            resultFragment = new WozailockAddResultFragment();
        }
        Bundle bundle = getArguments();
        bundle.putBoolean("isSuccess", false);
        resultFragment.setArguments(bundle);
        startWithPop(resultFragment);
    }

    @Override
    public void onClickView(View v) { }

    @Override
    public void onDestroy() {
        // cancel Esptouch Task when fragment is destroyed
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancelEsptouch();
        }
        // Closes the UDP listener so that it cannot fire callbacks into a destroyed fragment.
        if (this.receiver != null) {
            this.receiver.stop();
        }
        // Drops pending bind retries and the posted failure navigation.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }




    /**
     * Called by the task for each device as it connects. It moves to the UI thread and starts
     * binding at once, without waiting for the whole task to end.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            _mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = result.getBssid() + " is connected to the wifi";
                    bindDevice(1);
                }
            });
        }
    };

    /**
     * Runs Esptouch off the UI thread. The params are, in order: SSID, BSSID, password, device
     * count text, and broadcast flag.
     */
    private class EsptouchAsyncTask extends AsyncTask<byte[], Void, List<IEsptouchResult>> {
        /**
         * Guards the building of mEsptouchTask inside doInBackground.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        /**
         * Does nothing if called before doInBackground has created the inner task.
         */
        void cancelEsptouch() {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // For example, the bytes of "1" parse to 1. A non-numeric value would throw inside
                // the background thread.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(
                        deviceCountData));
                Context context = _mActivity.getApplicationContext();
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            // Blocks outside the lock until the expected count of results is reached or the task
            // ends.
            List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(taskResultCount);
            return resultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null list goes straight to the failure screen.
            if (result == null) {
                toFailedFragment();
                return;
            }
            // check whether the task is cancelled and no results received
            IEsptouchResult firstResult = result.get(0);
            // the task received some results including cancelled while
            // executing before receiving enough results
            if (!firstResult.isCancelled()) {
                // Both a successful and an unsuccessful first result lead to a bind attempt. Only
                // a cancelled first result skips it.
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    int count = 0;
                    int maxDisplayCount = 5;
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = "
                                + resultInList.getBssid()
                                + ", InetAddress = "
                                + resultInList.getInetAddress()
                                .getHostAddress() + "\n");
                        count++;
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count)
                                + " more result(s) without showing\n");
                    }
                    bindDevice(0);
                } else {
                    bindDevice(4);
                }
            }
            // Cleared in every case except the null-result branch.
            mTask = null;
        }
    }
}
