/*
 * Wraps the intercom account and door-unlock HTTP calls behind a lazily created singleton, and
 * checks whether a stored intercom account is ready for a call. getTcAccountInfoByPhone posts a
 * form body, parses the raw string reply into ResponseBean, caches the account as JSON through
 * Preference and then notifies the listener. checkTcDeviceInfo later reads that cached JSON back,
 * so it can only return an account after a fetch has stored one. Both network methods report
 * transport errors to the listener as code -1 with the Service_Error string.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.brirolor.call.CloudCall;
import com.brirolor.call.entity.EquipmentDoor;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.NetworkUtil;
import com.elralio.smarthome.support.util.ToastUtil;

import java.util.List;

import okhttp3.MediaType;

public class TcApiUnit {

    /**
     * Can be overridden with the system property smarthome.tcBaseUrl. It must end with a slash,
     * because endpoint paths are appended to it directly.
     */
    private static final String TC_BASE_URL = System.getProperty("smarthome.tcBaseUrl", "https://tcapi.intercom.example/");
    private static TcApiUnit instance;

    /**
     * Creates the instance on first use. The second null check, inside the class lock, stops two
     * threads that both passed the outer check from each building one.
     */
    public static TcApiUnit getInstance() {
        if (instance == null) {
            synchronized (TcApiUnit.class) {
                if (instance == null) {
                    instance = new TcApiUnit();
                }
            }
        }
        return instance;
    }

    private TcApiUnit() {
    }

    public void getTcAccountInfoByPhone(String phone, final CommonApiListener<TcAccountBean> listener) {
        String api_url = TC_BASE_URL + "api/user/getAccountDetailInfo";
        // The phone is written straight into the form body, so phone 13800000000 gives the body
        // account=13800000000.
        String content = "account=" + phone;
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        PostRequest request = OkGo.<String>post(api_url).upString(content, mediaType);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                ResponseBean<TcAccountBean> resp = JSON.parseObject(response.body(), new TypeReference<ResponseBean<TcAccountBean>>() {
                });
                // The account is cached before the listener runs, so a listener that calls
                // checkTcDeviceInfo already sees the new data.
                if (resp.isSuccess()) {
                    String str = JSON.toJSONString(resp.data);
                    Preference.getPreferences().saveTcAccountInfo(str);
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(resp.getResultCode(), resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A transport failure carries no server code, so -1 and a generic localized
                // message are reported instead.
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Sends uid, userCode as comId and rkeDeviceNum as num as form parameters. On success the
     * listener gets the response's data string; on a server-side failure it gets the server's
     * result code and description.
     */
    public void unlockTc(String uid, String userCode, String rkeDeviceNum, final CommonApiListener<String> listener) {
        String api_url = TC_BASE_URL + "api/app/hardware/unlock";

        HttpParams params = new HttpParams();
        params.put("uid", uid);
        params.put("comId", userCode);
        params.put("num", rkeDeviceNum);

        PostRequest request = OkGo.<String>post(api_url).params(params);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                ResponseBean<String> resp = JSON.parseObject(response.body(), new TypeReference<ResponseBean<String>>() {
                });
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(resp.getResultCode(), resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }


    /**
     * Returns the cached account only when every precondition for a call holds. The checks run in
     * this order: network available, cached account present, non-empty talk password, CloudCall
     * connected, at least one door device, and that device having a talk name, equipment name and
     * number. Each failed check shows a toast and returns null, so callers only need to test for
     * null.
     */
    public static TcAccountBean checkTcDeviceInfo() {
        if (!NetworkUtil.isNetworkAvailable(MainApplication.getApplication())) {
            ToastUtil.show(R.string.network_disable);
            return null;
        }

        String tcAccount = Preference.getPreferences().getTcAccountInfo();
        if (TextUtils.isEmpty(tcAccount)) {
            ToastUtil.show("请联系物业开通对讲功能");
            return null;
        }
        TcAccountBean info = JSON.parseObject(tcAccount, TcAccountBean.class);
        String talkPWD = info.getTalkPassword();
        if (TextUtils.isEmpty(talkPWD)) {
            ToastUtil.show("门口机信息错误");
            return null;
        }
        if (!CloudCall.isConnected()) {
            ToastUtil.show("网络拥堵，请稍后再试");
            // When the connection is down, a reconnect with the talk password is started but null
            // is still returned. The caller has to try again later; this method does not wait for
            // the connection.
            CloudCall.connect(talkPWD);
            return null;
        }

        List<EquipmentDoor> equipmentDoorList = info.getRkeEquipmentList();
        if (equipmentDoorList == null || equipmentDoorList.size() == 0) {
            ToastUtil.show("没有可用门口机");
            return null;
        }
        // Only the first door device in the list is validated and relied on.
        EquipmentDoor equipmentDoor = equipmentDoorList.get(0);
        if (TextUtils.isEmpty(equipmentDoor.getTalkName())
                || TextUtils.isEmpty(equipmentDoor.getEquipmentName())
                || TextUtils.isEmpty(equipmentDoor.getEquipmentNum())) {
            ToastUtil.show(R.string.door_info_err);
            return null;
        }
        return info;
    }
}
