/*
 * Fetches and deletes alarm records for the current user through a lazily created singleton, with
 * every response handled by a WRecordApiCallback. Each query builds a map that starts with the
 * user id from Preference. The map is posted as a JSON body, or sent as GET parameters in the
 * simple query and the delete. The response data or an error message then goes to a
 * CommonApiListener. Two queries also broadcast over the default EventBus: the short paged
 * overload posts a RecordEvent when the server returns page 1, and the simple query posts an
 * AlarmRecordEvent on each success. getAlarmRecordsForHome relies on that broadcast, since it
 * passes no listener.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.event.AlarmRecordEvent;
import com.elralio.smarthome.support.event.RecordEvent;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class RecordApiUnit {

    private static RecordApiUnit instance;
    private RecordApiUnit() {

    }

    /**
     * Same double-checked lazy creation as the other API units.
     */
    public static RecordApiUnit getInstance() {
        if (instance == null) {
            synchronized (RecordApiUnit.class) {
                if (instance == null) {
                    instance = new RecordApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * 查询告警记录
     *
     * @param eventId   事件标识，为空时不提交
     * @param alarmCode 告警码，为空时不提交
     * @param startTime 未提交到服务器
     * @param endTime   未提交到服务器
     * @param listener  listener
     */
    public void getAlarmRecords(String thingId, String eventId, String alarmCode, String startTime, String endTime, String pageSize, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // 获取post参数
        final HashMap params = new HashMap();
        // uid and thingId are always put, while the two filters below are optional.
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        // TextUtils.isEmpty treats both null and "" as empty. Either way the key is left out of
        // the JSON instead of being sent blank.
        if (!TextUtils.isEmpty(eventId)) {
            params.put("eventId", eventId);
        }
        if (!TextUtils.isEmpty(alarmCode)) {
            params.put("alarmCode", alarmCode);
        }

        // Paging values are passed through as strings without checks, so their format is up to the
        // caller.
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);

        JSONObject contentJson = (JSONObject) JSON.toJSON(params);
        String content = contentJson.toJSONString();

        PostRequest postRequest = OkGo.<ResponseBean<DeviceRecordListBean>>post(ApiConstant.url_get_alarm_records).upJson(content);
        // The listener must be non-null here, because this callback calls it without the null
        // guards used in the shorter overload.
        postRequest.execute(new WRecordApiCallback<ResponseBean<DeviceRecordListBean>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                ResponseBean<DeviceRecordListBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    // Server failures are reported as -1 with the server's description, so the
                    // code matches transport errors.
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * No listener is given, so the result reaches other code only through the RecordEvent. That
     * event fires if the response reports page 1, which it should for a request of pageSize "2"
     * and pageNum "1".
     */
    public void getAlarmRecordsForHome() {
        getAlarmRecords("2", "1", null);
    }

    /**
     * Sends only uid, pageSize and pageNum, without the thingId, eventId and alarmCode of the
     * longer overload. listener may be null here.
     */
    public void getAlarmRecords(String pageSize, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // 获取post参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("pageSize", pageSize);
        params.put("pageNum", pageNum);

        JSONObject contentJson = (JSONObject) JSON.toJSON(params);
        String content = contentJson.toJSONString();

        PostRequest postRequest = OkGo.<ResponseBean<DeviceRecordListBean>>post(ApiConstant.url_get_alarm_records).upJson(content);
        postRequest.execute(new WRecordApiCallback<ResponseBean<DeviceRecordListBean>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                ResponseBean<DeviceRecordListBean> bean = response.body();
                if (bean.isSuccess()) {
                    if (listener != null) {
                        listener.onSuccess(bean.data);
                    }
                    // 第一页数据时广播告警记录事件
                    if (bean.data != null && bean.data.pageNum == 1) {
                        EventBus.getDefault().post(new RecordEvent(bean.data));
                    }
                } else {
                    if (listener != null) {
                        listener.onFail(-1, bean.resultDesc);
                    }
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                super.onError(response);
                if (listener != null) {
                    listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                }
            }
        });
    }

    public void getAlarmRecordsSimple(final CommonApiListener<DeviceRecordListBean> listener) {
        // 获取请求参数
        final HashMap params = new HashMap();
        params.put("uid", Preference.getPreferences().getUserID());

        // A GET with uid as the only query parameter.
        GetRequest postRequest = OkGo.<ResponseBean<DeviceRecordListBean>>get(ApiConstant.url_get_alarm_records_simple).params(params);
        postRequest.execute(new WRecordApiCallback<ResponseBean<DeviceRecordListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                ResponseBean<DeviceRecordListBean> bean = response.body();
                if (bean.isSuccess()) {
                    if (listener != null) {
                        listener.onSuccess(bean.data);
                    }
                    // 广播告警记录事件
                    EventBus.getDefault().post(new AlarmRecordEvent(bean.data));
                } else {
                    if (listener != null) {
                        listener.onFail(-1, bean.resultDesc);
                    }
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                super.onError(response);
                if (listener != null) {
                    listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                }
            }
        });
    }

    /**
     * 查询伙伴的告警记录
     *
     * @param eventId   事件标识，为空时不提交
     * @param alarmCode 告警码，为空时不提交
     * @param startTime 未提交到服务器
     * @param endTime   未提交到服务器
     * @param listener  listener
     */
    public void getPartnerAlarmRecords(String thingId, String eventId, String alarmCode, String startTime, String endTime, String page_data, String pageNum, final CommonApiListener<DeviceRecordListBean> listener) {
        // 获取post参数
        final HashMap params = new HashMap();
        // Same request shape as the first getAlarmRecords, but sent to the partner endpoint.
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);

        if (!TextUtils.isEmpty(eventId)) {
            params.put("eventId", eventId);
        }
        if (!TextUtils.isEmpty(alarmCode)) {
            params.put("alarmCode", alarmCode);
        }

        // The page_data argument fills the pageSize key, so the server sees the same field name as
        // in the other queries.
        params.put("pageSize", page_data);
        params.put("pageNum", pageNum);

        JSONObject contentJson = (JSONObject) JSON.toJSON(params);
        String content = contentJson.toJSONString();

        PostRequest postRequest = OkGo.<ResponseBean<DeviceRecordListBean>>post(ApiConstant.url_get_partner_alarm_records).upJson(content);
        // As in the first query, the listener is used without a null check and must be supplied.
        postRequest.execute(new WRecordApiCallback<ResponseBean<DeviceRecordListBean>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceRecordListBean>> response) {
                ResponseBean<DeviceRecordListBean> bean = response.body();
                if (bean.isSuccess()) {
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(-1, bean.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceRecordListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * 删除指定告警记录
     *
     * @param id  记录标识
     * @param listener    listener
     */
    public void deleteAlarmRecordById(String id, final CommonApiListener<Object> listener) {
        // Only the record id is sent, as a GET query parameter, with no uid.
        final HashMap params = new HashMap();
        params.put("id", id);
        GetRequest getRequest = OkGo.<ResponseBean<Object>>get(ApiConstant.url_delete_alarm_record_by_id).params(params);
        getRequest.execute(new WRecordApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean bean = response.body();
                if (bean.isSuccess()) {
                    // The data is passed on untyped; callers get whatever Object the response body
                    // holds, possibly null.
                    listener.onSuccess(bean.data);
                } else {
                    listener.onFail(-1, bean.resultDesc);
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
