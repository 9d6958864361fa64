/*
 * Two raw-string HTTP helpers behind a lazily created singleton. One GETs an arbitrary URL with
 * the stored app token added as a query parameter, and the other uploads a local file. Both pass
 * the response text to a CommonApiListener unparsed, and any OkGo error is reported as code -1
 * with the localized Service_Error text.
 */
package com.elralio.smarthome.support.api;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.preference.Preference;

import java.io.File;

public class DataApiUnit {

    private static DataApiUnit instance = null;

    /**
     * Double-checked locking, so the class lock is taken only while the instance is still null.
     */
    public static DataApiUnit getInstance() {
        if (instance == null) {
            synchronized (DataApiUnit.class) {
                if (instance == null) {
                    instance = new DataApiUnit();
                }
            }
        }
        return instance;
    }

    private DataApiUnit() {

    }

    public void doH5HttpGet(String url, final CommonApiListener<String> listener) {
        // tag(this) ties each request to the singleton, so cancelling OkGo requests by this tag
        // would stop every pending request of this kind. The token is read at call time.
        OkGo.<String>get(url).tag(this).params("token", Preference.getPreferences().getAppToken())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        listener.onSuccess(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Here the listener is told before super.onError runs, which is the
                        // reverse of the order in uploadAvatar.
                        String msg = MainApplication.getApplication().getString(R.string.Service_Error);
                        listener.onFail(-1, msg);
                        super.onError(response);
                    }
                });
    }

    public void uploadAvatar(String url, final CommonApiListener<String> listener) {
        // url is a local file path, not a web address. Adding a File parameter makes OkGo send the
        // request as a multipart form.
        OkGo.<String>post(ApiConstant.url_app_upload_file)
                .params("file", new File(url))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        listener.onSuccess(response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }
}
