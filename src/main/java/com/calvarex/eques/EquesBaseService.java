/*
 * Keeps one process-wide Eques ICVSS client session logged in and turns its JSON push messages
 * into typed callbacks for a subclass. onCreate and onStartCommand create the shared static
 * instance if needed and log in with the URL, user id and app key the subclass supplies, and
 * onDisconnect logs in again. onMeaasgeResponse switches on the message's "method" field, parses
 * the whole message into a bean and calls the matching abstract hook. A successful login requests
 * the device list, and each online device in that list triggers a device-info request, so those
 * replies arrive later as separate messages through the same dispatcher.
 */
package com.calvarex.eques;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.eques.icvss.api.ICVSSInstanceCreator;
import com.eques.icvss.api.ICVSSListener;
import com.eques.icvss.api.ICVSSUserInstance;
import com.eques.icvss.core.iface.ICVSSRoleType;
import com.calvarex.eques.bean.BatteryStatusBean;
import com.calvarex.eques.bean.BdylistBean;
import com.calvarex.eques.bean.DevstBean;
import com.calvarex.eques.bean.EquesBean;
import com.calvarex.eques.bean.EquesCallStatusBean;
import com.calvarex.eques.bean.EquesDeleteBean;
import com.calvarex.eques.bean.EquesInfoBean;
import com.calvarex.eques.bean.LowPowerAlarmBean;
import com.calvarex.eques.bean.OnAddbdyReqBean;
import com.calvarex.eques.bean.OnAddbdyResultBean;

import java.util.List;

import org.json.JSONObject;


public abstract class EquesBaseService extends Service implements ICVSSListener {
    private static final String TAG = "EquesBaseService";
    /**
     * Static, so all service instances and the static helpers share one session; it stays null
     * until the service has been created or started, so getIcvss can return null before then.
     */
    private static ICVSSUserInstance mIcvssInstance;


    /**
     * Returns no binder, so clients cannot bind; the service only runs when started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The instance outlives service restarts within the process, so it is created only once,
        // and login is skipped while the session reports being logged in.
        if (mIcvssInstance == null) {
            mIcvssInstance = ICVSSInstanceCreator.createUserInstance(ICVSSRoleType.CLIENT, this);
        }
        if (!mIcvssInstance.equesIsLogin()) {
            mIcvssInstance.equesLogin(this, getEquesUrl(), getUserID(), getEquesAppKey());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the onCreate check on every start command, so a session that no longer reports
        // being logged in is logged in again each time the service is started.
        if (mIcvssInstance == null) {
            mIcvssInstance = ICVSSInstanceCreator.createUserInstance(ICVSSRoleType.CLIENT, this);
        }
        if (!mIcvssInstance.equesIsLogin()) {
            mIcvssInstance.equesLogin(this, getEquesUrl(), getUserID(), getEquesAppKey());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers must cope with null when the service has not yet been created.
     */
    public static ICVSSUserInstance getIcvss() {
        return mIcvssInstance;
    }

    /**
     * Does nothing if no session was ever created; the instance itself is kept, so a later start
     * reuses it.
     */
    public static void equesLogout() {
        if (mIcvssInstance != null) {
            mIcvssInstance.equesUserLogOut();
        }
    }

    abstract public String getUserID();

    abstract public String getEquesUrl();

    abstract public String getEquesAppKey();

    /**
     * Notice the device binding results.
     *
     * @param bid     device key
     * @param errCode error code
     */
    abstract public void onDeviceBindResult(String bid, String errCode);

    /**
     * Reply the request when the device binds.
     *
     * @param reqId request id
     */
    abstract public void onDeviceBindReq(String reqId);

    /**
     * Delete device.
     *
     * @param bid device key
     */
    abstract public void onDeviceDelete(String bid);

    /**
     * Get all the binded devices.
     *
     * @param bid device key
     */
    abstract public void onDeviceGet(String bid, EquesBean bean);

    /**
     * Get one single device information.
     *
     * @param uid     device uid
     * @param bdyInfo information
     */
    abstract public void onDeviceDetail(String uid, EquesInfoBean bdyInfo);

    /**
     * Meaning when calling, the call is paired or rejected.
     *
     * @param uid        doorbell uid
     * @param callStatus return from call
     */
    abstract public void onCallStatus(String uid, EquesCallStatusBean callStatus);

    /**
     * Get device battery status information.
     *
     * @param uid           doorbell uid
     * @param batteryStatus return from battery
     */
    abstract public void onBatteryStatus(String uid, BatteryStatusBean batteryStatus);

    /**
     * Device status notification
     *
     * @param bid    device key
     * @param online online or offline，true for online，otherwise for offline
     */
    abstract public void onDeviceStatus(String bid, boolean online);

    /**
     * Meaning: Low battery alarm.
     *
     * @param bid device key
     */
    abstract public void onLowPower(String bid);

    /**
     * When the device is playing the file, the driver will receive the instruction.
     */
    abstract public void onVideoPlay();

    /**
     * Reconnects by logging in again with the same credentials, whatever the error code.
     */
    @Override
    public void onDisconnect(int err) {
        mIcvssInstance.equesLogin(this, getEquesUrl(), getUserID(), getEquesAppKey());
    }

    /**
     * Time of the last accepted bind request; static, so the debounce window spans all service
     * instances.
     */
    private static long lastBindReqTime = 0;

    @Override
    public void onMeaasgeResponse(JSONObject jsonMsg) {
        // optString gives an empty string when there is no method field, which matches no case, so
        // such messages are ignored.
        String strMethod = jsonMsg.optString("method");
        switch (strMethod) {
            case "deviceinfo_result":
                EquesInfoBean bdyInfo = JSON.parseObject(jsonMsg.toString(), EquesInfoBean.class);
                onDeviceDetail(bdyInfo.from, bdyInfo);
                break;
            case "on_addbdy_req": {
                // Bind requests within 800 ms of the last accepted one are dropped without reply.
                // Example: accepted at t=1000, one at t=1500 is dropped (500 ≤ 800) and the
                // timestamp stays 1000, so one at t=1900 is accepted (900 > 800).
                if ((System.currentTimeMillis() - lastBindReqTime) <= 800) {

                } else {
                    lastBindReqTime = System.currentTimeMillis();
                    OnAddbdyReqBean request = JSON.parseObject(jsonMsg.toString(), OnAddbdyReqBean.class);
                    // A request without extra data is answered here with equesAckAddResponse and
                    // value 1; only requests carrying extra data reach the subclass through
                    // onDeviceBindReq, which then has to reply.
                    if (request.extra == null) {
                        mIcvssInstance.equesAckAddResponse(request.reqId, 1);
                    } else {
                        onDeviceBindReq(request.reqId);
                    }
                }
                break;
            }
            case "call": {
                EquesCallStatusBean callStatus = JSON.parseObject(jsonMsg.toString(), EquesCallStatusBean.class);
                onCallStatus(callStatus.from, callStatus);
                break;
            }
            case "on_addbdy_result": {
                OnAddbdyResultBean bindInfo = JSON.parseObject(jsonMsg.toString(), OnAddbdyResultBean.class);
                // The bound device's bid is passed only when the code is "4000"; for any other
                // code the subclass gets null and must judge the outcome from the code alone.
                if (TextUtils.equals("4000", bindInfo.code)) {
                    onDeviceBindResult(bindInfo.added_bdy.bid, bindInfo.code);
                } else {
                    onDeviceBindResult(null, bindInfo.code);
                }
                break;
            }
            case "newalm":
                break;
            case "battery_status":
                BatteryStatusBean batteryStatus = JSON.parseObject(jsonMsg.toString(), BatteryStatusBean.class);
                onBatteryStatus(batteryStatus.from, batteryStatus);
                break;
            case "battery_low":
                LowPowerAlarmBean lowPowerAlarmInfo = JSON.parseObject(jsonMsg.toString(), LowPowerAlarmBean.class);
                onLowPower(lowPowerAlarmInfo.from);
                break;
            case "login":
                // Only a login reply with code "4000" requests the device list, whose answer
                // arrives later as a "bdylist" message.
                String errCode = jsonMsg.optString("code");
                if (TextUtils.equals(errCode, "4000")) {
                    mIcvssInstance.equesGetDeviceList();
                }
                break;
            case "bdylist":
                // Joins two lists from the same reply: each bound device is matched by bid against
                // the online entries to get its uid, nid, status and remote upgrade flag, while
                // localupg comes from the reply as a whole.
                BdylistBean bd = JSON.parseObject(jsonMsg.toString(), BdylistBean.class);
                List<BdylistBean.Bdylist> bdylist = bd.bdylist;
                if (!bdylist.isEmpty()) {
                    for (BdylistBean.Bdylist bean : bdylist) {
                        String bid = bean.bid;

                        EquesBean esBean = new EquesBean();
                        esBean.bid = bid;
                        esBean.name = bean.name;
                        esBean.nick = bean.nick;
                        esBean.role = bean.role;
                        esBean.localupg = bd.localupg;

                        List<BdylistBean.Onlines> onlines = bd.onlines;
                        if (!onlines.isEmpty()) {
                            for (BdylistBean.Onlines bean1 : onlines) {
                                if (TextUtils.equals(bid, bean1.bid)) {
                                    esBean.uid = bean1.uid;
                                    esBean.nid = bean1.nid;
                                    esBean.status = bean1.status;
                                    esBean.remoteupg = bean1.remoteupg;
                                    // Details are requested only for devices found in the online
                                    // list; the answer returns as "deviceinfo_result" and goes to
                                    // onDeviceDetail.
                                    mIcvssInstance.equesGetDeviceInfo(esBean.uid);
                                    break;
                                }
                            }
                        }
                        // A device with no matching online entry, or an empty status, is reported
                        // with status "0", so onDeviceGet is called once per bound device, online
                        // or not.
                        if (TextUtils.isEmpty(esBean.status)) {
                            esBean.status = "0";
                        }
                        onDeviceGet(bid, esBean);
                    }
                }
                break;
            case "rmbdy_result":// delete doorbell
                EquesDeleteBean delInfo = JSON.parseObject(jsonMsg.toString(), EquesDeleteBean.class);
                onDeviceDelete(delInfo.bid);
                break;
            case "videoplay_status_playing":
                onVideoPlay();
                break;
            case "devst":
                DevstBean devstInfo = JSON.parseObject(jsonMsg.toString(), DevstBean.class);
                // Only the exact status string "1" counts as online; any other value, including a
                // missing one, is reported as offline.
                onDeviceStatus(devstInfo.bid, "1".equals(devstInfo.status));
                break;
            // These methods, like all the cases below, are received but produce no callback.
            case "wifi_status":
            case "storage_low":
            case "on_bdy_removed":
                break;
            case "setnick":
            case "alarm_enable_result":
            case "db_light_enable_result":
            case "set_doorbell_ring_result":
            case "sync_doorbell_settings":
            case "alarm_get_result":
            case "alarm_set_result":
                break;
            case "almlist":
                break;
            case "delalm":
                break;
            case "ringlist":
                break;
            case "delring":
                break;
            case "ring":
                break;
            case "restart_device_result":
                break;
            case "upgrade_result":
                break;
            case "filetrans":
                break;
        }
    }

    @Override
    public void onPingPong(int errCode) {
    }
}
