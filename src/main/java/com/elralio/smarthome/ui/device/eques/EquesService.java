package com.elralio.smarthome.ui.device.eques;

import android.text.TextUtils;

import com.calvarex.eques.EquesBaseService;
import com.calvarex.eques.bean.BatteryStatusBean;
import com.calvarex.eques.bean.EquesBean;
import com.calvarex.eques.bean.EquesCallStatusBean;
import com.calvarex.eques.bean.EquesInfoBean;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.event.eques.EquesBindEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.eques.data.EquesData;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eques猫眼服务: logs the user in to the doorbell cloud (EquesBaseService), turns the bind
 * messages into EquesBindEvent for the add flow, and keeps each doorbell's state (online,
 * battery) for EquesDetailActivity. The app's deviceId of a doorbell is its bid.
 */
public class EquesService extends EquesBaseService {
    private static final String TAG = "EquesService";

    /**
     * The same key is put into the QR code by EquesAddQRFragment.
     */
    public static final String EQUES_APP_KEY = "YOUR_EQUES_APP_KEY";
    /**
     * Doorbell cloud address.
     */
    public static final String EQUES_URL = "https://doorbell-cloud.example/";

    /**
     * 状态变化回调(主线程)
     */
    public interface EquesStateListener {
        /**
         * The online state or battery of the doorbell bid changed.
         */
        void onEquesStateChanged(String bid);

        /**
         * A call to the doorbell bid changed state (open, close, offline).
         */
        void onEquesCallStatus(String bid, EquesCallStatusBean status);
    }

    /** bid -> doorbell as listed by the cloud */
    private static final Map<String, EquesBean> sDevices = new HashMap<>();
    /** bid -> battery and uid */
    private static final Map<String, EquesData> sData = new HashMap<>();
    private static final List<EquesStateListener> sListeners = new ArrayList<>();

    public static void addStateListener(EquesStateListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
        }
    }

    public static void removeStateListener(EquesStateListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * The doorbell as last listed, or null when the cloud has not listed it.
     */
    public static EquesBean getDevice(String bid) {
        synchronized (sDevices) {
            return sDevices.get(bid);
        }
    }

    /**
     * Battery and uid of the doorbell, or null when nothing was reported yet.
     */
    public static EquesData getData(String bid) {
        synchronized (sDevices) {
            return sData.get(bid);
        }
    }

    /**
     * Online as last reported by the cloud ("1").
     */
    public static boolean isOnline(String bid) {
        EquesBean bean = getDevice(bid);
        return bean != null && "1".equals(bean.status);
    }

    /**
     * Logs out of the doorbell cloud and forgets the doorbells of the account.
     */
    public static void equesLogout() {
        EquesBaseService.equesLogout();
        synchronized (sDevices) {
            sDevices.clear();
            sData.clear();
        }
    }

    @Override
    public String getUserID() {
        return Preference.getPreferences().getUserID();
    }

    @Override
    public String getEquesUrl() {
        return EQUES_URL;
    }

    @Override
    public String getEquesAppKey() {
        return EQUES_APP_KEY;
    }

    @Override
    public void onDeviceBindResult(String bid, String errCode) {
        WLog.i(TAG, "onDeviceBindResult: " + bid + " / " + errCode);
        if (TextUtils.isEmpty(bid)) {
            EventBus.getDefault().post(new EquesBindEvent(2));
            return;
        }
        // A doorbell this account has already (Wi-Fi set again) needs no new bind.
        if (MainApplication.getApplication().getDeviceCache().contains(bid)) {
            EventBus.getDefault().post(new EquesBindEvent(3, bid, null));
        } else {
            EventBus.getDefault().post(new EquesBindEvent(1, bid, null));
        }
        // refresh the list, so that the new doorbell is known here
        if (getIcvss() != null) {
            getIcvss().equesGetDeviceList();
        }
    }

    @Override
    public void onDeviceBindReq(String reqId) {
        WLog.i(TAG, "onDeviceBindReq: " + reqId);
        EventBus.getDefault().post(new EquesBindEvent(0, null, reqId));
    }

    @Override
    public void onDeviceDelete(String bid) {
        synchronized (sDevices) {
            sDevices.remove(bid);
            sData.remove(bid);
        }
        notifyState(bid);
    }

    @Override
    public void onDeviceGet(String bid, EquesBean bean) {
        synchronized (sDevices) {
            sDevices.put(bid, bean);
            if (!TextUtils.isEmpty(bean.uid)) {
                dataOf(bid).uid = bean.uid;
            }
        }
        notifyState(bid);
    }

    @Override
    public void onDeviceDetail(String uid, EquesInfoBean bdyInfo) {
        String bid = bidOf(uid);
        if (bid == null) {
            return;
        }
        synchronized (sDevices) {
            dataOf(bid).battery_level = bdyInfo.battery_level;
        }
        notifyState(bid);
    }

    @Override
    public void onCallStatus(String uid, final EquesCallStatusBean callStatus) {
        final String bid = bidOf(uid);
        if (bid == null) {
            return;
        }
        for (EquesStateListener listener : listeners()) {
            listener.onEquesCallStatus(bid, callStatus);
        }
    }

    @Override
    public void onBatteryStatus(String uid, BatteryStatusBean batteryStatus) {
        String bid = bidOf(uid);
        if (bid == null) {
            return;
        }
        synchronized (sDevices) {
            dataOf(bid).battery_level = batteryStatus.level;
        }
        notifyState(bid);
    }

    @Override
    public void onDeviceStatus(String bid, boolean online) {
        synchronized (sDevices) {
            EquesBean bean = sDevices.get(bid);
            if (bean == null) {
                return;
            }
            bean.status = online ? "1" : "0";
        }
        // a doorbell coming online gets a uid: list again to learn it
        if (online && getIcvss() != null) {
            getIcvss().equesGetDeviceList();
        }
        notifyState(bid);
    }

    @Override
    public void onLowPower(String bid) {
        // the doorbell reports itself by uid
        WLog.i(TAG, "onLowPower: " + bid);
        String key = bidOf(bid);
        if (key != null) {
            notifyState(key);
        }
    }

    @Override
    public void onVideoPlay() {
        WLog.i(TAG, "onVideoPlay");
    }

    /**
     * The bid of a doorbell known by its uid; a bid is taken as it is.
     */
    private static String bidOf(String uid) {
        if (uid == null) {
            return null;
        }
        synchronized (sDevices) {
            if (sDevices.containsKey(uid)) {
                return uid;
            }
            for (EquesBean bean : sDevices.values()) {
                if (uid.equals(bean.uid)) {
                    return bean.bid;
                }
            }
        }
        return null;
    }

    private static EquesData dataOf(String bid) {
        EquesData data = sData.get(bid);
        if (data == null) {
            data = new EquesData();
            data.battery_level = -1;
            sData.put(bid, data);
        }
        return data;
    }

    private static void notifyState(String bid) {
        for (EquesStateListener listener : listeners()) {
            listener.onEquesStateChanged(bid);
        }
    }

    private static List<EquesStateListener> listeners() {
        synchronized (sListeners) {
            return new ArrayList<>(sListeners);
        }
    }
}
