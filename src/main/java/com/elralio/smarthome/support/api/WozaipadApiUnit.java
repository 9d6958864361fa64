/*
 * Confirms a QR-code login for the current user through a lazily created singleton.
 * authLoginByQRCode sends the scanned code and the stored user id as GET parameters. WApiCallback
 * converts the body into ResponseBean before onSuccess passes the result on to the listener.
 */
package com.elralio.smarthome.support.api;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;

public class WozaipadApiUnit {
    private static WozaipadApiUnit instance;

    public static WozaipadApiUnit getInstance() {
        if (instance == null) {
            synchronized (WozaipadApiUnit.class) {
                if (instance == null) {
                    instance = new WozaipadApiUnit();
                }
            }
        }
        return instance;
    }
    private WozaipadApiUnit() {}

    public void authLoginByQRCode(String qrCode, final CommonApiListener listener){
        HashMap<String, String> param = new HashMap<>();
        param.put("qrCode", qrCode);
        // The uid is read from Preference at call time, so it is the user who is signed in when
        // the code is scanned.
        param.put("uid", Preference.getPreferences().getUserID());
        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_auth_login_by_qrcode).params(param);
        request.execute(new WApiCallback<ResponseBean<Object>>(param) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    // A server failure is passed on as code -1 with the server's description, so
                    // the listener never sees the server's own code. A transport error also
                    // arrives as -1, but with the Service_Error string instead.
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }
}
