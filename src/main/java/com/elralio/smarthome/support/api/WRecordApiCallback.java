/*
 * Converts device-record responses the same way WApiCallback does, and then turns each record's
 * args JSON into a typed object, chosen by that record's alarm code. It reads the response type
 * from the subclass's generic superclass. It must therefore be subclassed with a concrete
 * parameterized type such as ResponseBean<DeviceRecordListBean>; if it is not, conversion throws.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.record.RecordTypeMap;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Response;

public abstract class WRecordApiCallback<T> extends WApiCallback<T> {

    public WRecordApiCallback(HashMap<String, String> params) {
        super(params);
    }

    public WRecordApiCallback(String paramString) {
        super(paramString);
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        // For an anonymous subclass such as new
        // WRecordApiCallback<ResponseBean<DeviceRecordListBean>>(...), this yields
        // ResponseBean<DeviceRecordListBean>. If T is a plain class, the else branch throws.
        Type tType = ((ParameterizedType) this.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        if (tType instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType) tType;
            Type rawType = type.getRawType();
            Type typeArguments = type.getActualTypeArguments()[0];

            ResponseBean data = JSON.parseObject(response.body().string(), tType);
            // The server's description is replaced by the text HttpResultCodeUtil maps from the
            // result code.
            data.resultDesc = HttpResultCodeUtil.getResultDescByCode(data.resultCode, data.resultDesc);
            response.close();
            // Records are parsed only when the call succeeded and the list is non-empty. Because
            // data is cast to DeviceRecordListBean, the type T must wrap that bean.
            if (data.isSuccess() && data.data != null && ((DeviceRecordListBean) data.data).records != null &&
                    ((DeviceRecordListBean) data.data).records.size() > 0) {
                // parse each record's args into the bean type registered for its alarm code
                for (DeviceRecordBean record : ((DeviceRecordListBean) data.data).records) {
                    record.argsObj = JSON.parseObject(record.args, RecordTypeMap.getClass(record.alarmCode));
                }
            }

            // Result code 10301 triggers logout(true, 2), and the parsed bean is still returned to
            // the caller afterwards.
            if (data.getResultCode() == 10301){
                MainApplication.getApplication().logout(true,2);
            }
            return (T) data;

        } else {
            throw new IllegalStateException("没有填写泛型参数");
        }
    }
}
