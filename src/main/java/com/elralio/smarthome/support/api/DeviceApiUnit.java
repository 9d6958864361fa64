/*
 * Wraps the device-related HTTP endpoints behind one lazily created shared instance. Each public
 * method builds its parameters from its arguments plus the stored user ID, which goes either into
 * a uid parameter or into the URL template. It sends them with OkGo as query parameters (GET) or a
 * JSON body (POST) and reports through a CommonApiListener. Most callbacks handle the ResponseBean
 * envelope the same way: success passes the data field to onSuccess; any other envelope gives
 * onFail with -1 and the server's resultDesc; a transport error gives onFail with -1 and the
 * localized Service_Error text. refreshDeviceCacheNet and unbindDevice also change the
 * application's device cache and post a DeviceEvent on the default EventBus.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.DeviceStaticInfoBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.lock.OpenLockTotalBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds no per-request state of its own; the only shared state it reads or writes lives in
 * Preference (user ID) and MainApplication (device cache), so every call sees the current user at
 * the moment it is made.
 */
public class DeviceApiUnit {

    /**
     * The single shared instance, created on the first getInstance call and never replaced
     * afterwards.
     */
    private static DeviceApiUnit instance;

    public static DeviceApiUnit getInstance() {
        // The outer null test skips locking once the instance exists; the inner test, made while
        // holding the class lock, stops two threads that both saw null from each building an
        // instance.
        if (instance == null) {
            synchronized (DeviceApiUnit.class) {
                if (instance == null) {
                    instance = new DeviceApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private DeviceApiUnit() {
    }


    /**
     * queryFlag chooses the endpoint rather than being sent: 0 means all devices, 1 means bound
     * devices, and any other value falls through to shared devices, so for example queryFlag 5
     * behaves exactly like 2. Only uid travels as a query parameter.
     */
    public void getDevices(int queryFlag, final CommonApiListener<DeviceListBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());

        String url;
        if (queryFlag == 0) {
            url = ApiConstant.url_get_all_devices;
        } else if (queryFlag == 1) {
            url = ApiConstant.url_get_bind_devices;
        } else {
            url = ApiConstant.url_get_share_devices;
        }


        // The request is typed with the ResponseBean envelope so the callback receives the parsed
        // body; the same params map is also handed to the WApiCallback constructor.
        GetRequest request = OkGo.<ResponseBean<DeviceListBean>>get(url)
                .params(params);
        request.execute(new WApiCallback<ResponseBean<DeviceListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> resp = response.body();
                // A body that parses but is not a success is a server-side rejection, reported
                // with code -1 and the server's own description, not a localized text.
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceListBean>> response) {
                // The superclass handler runs first, then the caller receives the generic
                // localized Service_Error message; this listener is called without a null check,
                // so callers must supply one.
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }

    /**
     * Always requests the full list (queryFlag 0) and replaces the application's device cache with
     * it; unlike getDevices, listener may be null, in which case only the cache and the event are
     * updated.
     */
    public void refreshDeviceCacheNet(final CommonApiListener<DeviceListBean> listener) {
        getDevices(0, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean response) {
                // 缓存设备类实例
                MainApplication.getApplication().getDeviceCache().clear();
                // The cache was emptied first so devices no longer returned by the server
                // disappear locally; an empty things list leaves the cache empty.
                for (Device device : response.things) {
                    MainApplication.getApplication().getDeviceCache().add(device);
                }
                // Posted only once the cache holds the new list, so subscribers reading the cache
                // on a type 0 DeviceEvent see the refreshed devices; this event carries no device.
                EventBus.getDefault().post(new DeviceEvent(0, null));

                // The outer listener is told last, after the cache and the event are both updated.
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onFail(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Lists the devices under one parent thing for the current user; both uid and the parent's
     * thingId go as query parameters.
     */
    public void getChildDevices(String parentDeviceID, final CommonApiListener<DeviceListBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", parentDeviceID);

        GetRequest request = OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_get_child_devices)
                .params(params);
        request.execute(new WApiCallback<ResponseBean<DeviceListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }


    /**
     * Unlike getDevices, queryFlag is not used to choose an endpoint here; it is sent to the
     * server inside the JSON body together with uid.
     */
    public void getAutomationSupportDevices(int queryFlag, final CommonApiListener<DeviceListBean> listener) {
        JSONObject json = new JSONObject();
        json.put("uid", Preference.getPreferences().getUserID());
        json.put("queryFlag", queryFlag);
        String content = json.toJSONString();
        PostRequest request = OkGo.<ResponseBean<DeviceListBean>>post(ApiConstant.url_get_scene_things)
                .upJson(content);
        // For POST requests the serialized JSON string, not a map, is passed to WApiCallback.
        request.execute(new WApiCallback<ResponseBean<DeviceListBean>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });

    }


    /**
     * Fetches the user's hot-device list with uid as the only query parameter.
     */
    public void getHotDevices(final CommonApiListener<DeviceListBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());

        GetRequest request = OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_get_common_devices)
                .params(params);
        request.execute(new WApiCallback<ResponseBean<DeviceListBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * The map is turned into a JSONObject by fastjson before serialization, so the list becomes a
     * JSON array; for IDs a and b the body holds thingList ["a","b"] next to uid.
     */
    public void setHotDevices(List<String> devices, final CommonApiListener<Object> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("thingList", devices);
        params.put("uid", Preference.getPreferences().getUserID());
        JSONObject json = (JSONObject) JSON.toJSON(params);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_set_common_devices)
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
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


    /**
     * Renames a device through a GET carrying uid, thingId and the new name as query parameters;
     * on success the listener gets whatever data the server returned, typed as Object.
     */
    public void modifyDeviceInfo(String deviceId, String deviceAlias, final CommonApiListener<Object> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", deviceId);
        params.put("name", deviceAlias);

        GetRequest request = OkGo.<ResponseBean<Object>>get(ApiConstant.url_modify_device_info)
                .params(params);
        request.execute(new WApiCallback<ResponseBean<Object>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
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


    /**
     * Here the user ID is formatted into the URL template instead of being sent as uid, and only
     * thingId goes as a query parameter.
     */
    public void getStaticDeviceInfo(String deviceId, final CommonApiListener<DeviceStaticInfoBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("thingId", deviceId);

        GetRequest request = OkGo.<ResponseBean<DeviceStaticInfoBean>>get(
                String.format(ApiConstant.url_get_device_static_info, Preference.getPreferences().getUserID()))
                .params(params);
        request.execute(new WApiCallback<ResponseBean<DeviceStaticInfoBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<DeviceStaticInfoBean>> response) {
                ResponseBean<DeviceStaticInfoBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<DeviceStaticInfoBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Convenience overload that binds without a thing password by passing null.
     */
    public void bindDevice(String thingId, String productCode, CommonApiListener listener) {
        bindDevice(thingId, productCode, null, listener);
    }

    /**
     * thingPassword is put only when non-null, so the JSON body leaves the key out entirely rather
     * than carrying an empty value.
     */
    public void bindDevice(String thingId, String productCode, String thingPassword, CommonApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        params.put("productCode", productCode);
        if (thingPassword != null) {
            params.put("thingPassword", thingPassword);
        }
        JSONObject json = (JSONObject) JSON.toJSON(params);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_bind_device)
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    // result code 50131 is also reported as success
                    if (resp.getResultCode() == 50131) {
                        listener.onSuccess(resp.data);
                    } else {
                        // Unlike the other methods, the server's own result code is passed on
                        // instead of -1, so callers can branch on the specific failure.
                        listener.onFail(resp.getResultCode(), resp.resultDesc);
                    }
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Batch overload: all IDs travel in one thingIds array, and a failure is a single -1 for the
     * whole batch with no per-device outcome given to the listener.
     */
    public void bindDevice(List<String> deviceIds, final CommonApiListener listener) {
        JSONObject json = new JSONObject();
        json.put("uid", Preference.getPreferences().getUserID());
        json.put("thingIds", deviceIds);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_bind_batch_devices)
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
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

    /**
     * thingId is final because the success callback reads it later to find the cached device; the
     * listener here may be null.
     */
    public void unbindDevice(final String thingId, final CommonApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);
        JSONObject json = (JSONObject) JSON.toJSON(params);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(ApiConstant.url_unbind_device)
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    // The listener is optional; the cache update below runs whether or not one was
                    // given.
                    if (listener != null) {
                        listener.onSuccess(resp.data);
                    }
                    // 清除内存中缓存的设备信息
                    Device device = MainApplication.getApplication().getDeviceCache().get(thingId);
                    // The listener has already been told of success before the cache changes. The
                    // instance found in the cache is removed and carried by a type 3 DeviceEvent,
                    // so subscribers learn which device went away.
                    MainApplication.getApplication().getDeviceCache().remove(device);
                    EventBus.getDefault().post(new DeviceEvent(3, device));
                } else {
                    if (listener != null) {
                        listener.onFail(-1, resp.resultDesc);
                    }
                }
            }

            @Override
            public void onError(Response<ResponseBean<Object>> response) {
                super.onError(response);
                // A transport failure leaves the cache untouched; only a non-null listener is
                // informed.
                if (listener != null) {
                    listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                }

            }
        });
    }

    /**
     * Asks the server about the bind state of one thing for the current user; the answer is parsed
     * into CheckBindBean.
     */
    public void checkDeviceBindInfo(String thingId, final CommonApiListener<CheckBindBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", Preference.getPreferences().getUserID());
        params.put("thingId", thingId);

        GetRequest request = OkGo.<ResponseBean<CheckBindBean>>get(ApiConstant.url_check_device_bind_info)
                .params(params);
        request.execute(new WApiCallback<ResponseBean<CheckBindBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<CheckBindBean>> response) {
                ResponseBean<CheckBindBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<CheckBindBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

    /**
     * Same URL-template pattern as getStaticDeviceInfo: the user ID is in the path, thingId is the
     * only query parameter, and the result is parsed straight into ThingData.
     */
    public void getDeviceProperties(String thingId, final CommonApiListener<ThingData> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("thingId", thingId);

        GetRequest request = OkGo.<ResponseBean<ThingData>>get(
                String.format(ApiConstant.url_get_device_properties, Preference.getPreferences().getUserID()))
                .params(params);
        request.execute(new WApiCallback<ResponseBean<ThingData>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<ThingData>> response) {
                ResponseBean<ThingData> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<ThingData>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });


    }


    /**
     * Renames one endpoint of a thing, addressed by thingId plus epNum, with the new name under
     * the key alias; there is no uid key because the user ID is formatted into the URL.
     */
    public void modifyEpName(String thingId, String epNumber, String newName, final CommonApiListener<Object> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("thingId", thingId);
        params.put("epNum", epNumber);
        params.put("alias", newName);
        JSONObject json = (JSONObject) JSON.toJSON(params);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(String.format(ApiConstant.url_thing_modify_ep_name, Preference.getPreferences().getUserID()))
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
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


    /**
     * The map holds mixed types, so bindFlag is written as a JSON number while thingId, epNum and
     * bindId stay strings.
     */
    public void modifyEpBind(String thingId, String epNumber, int bindFlag, String bindId, final CommonApiListener<Object> listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("thingId", thingId);
        params.put("epNum", epNumber);
        params.put("bindFlag", bindFlag);
        params.put("bindId", bindId);
        JSONObject json = (JSONObject) JSON.toJSON(params);
        String content = json.toJSONString();

        PostRequest request = OkGo.<ResponseBean<Object>>post(String.format(ApiConstant.url_thing_modify_ep_bind, Preference.getPreferences().getUserID()))
                .upJson(content);
        request.execute(new WApiCallback<ResponseBean<Object>>(content) {
            @Override
            public void onSuccess(Response<ResponseBean<Object>> response) {
                ResponseBean<Object> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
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

    /**
     * Follows the same URL-template GET pattern as getDeviceProperties, with the result parsed as
     * OpenLockTotalBean; the listener must be non-null on every path.
     */
    public void getOpenLockTotal(String thingId, CommonApiListener<OpenLockTotalBean> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("thingId", thingId);

        GetRequest request =  OkGo.<ResponseBean<OpenLockTotalBean>>get(
                String.format(ApiConstant.url_get_lock_open_total, Preference.getPreferences().getUserID()))
                .params(params);
        request.execute(new WApiCallback<ResponseBean<OpenLockTotalBean>>(params) {
            @Override
            public void onSuccess(Response<ResponseBean<OpenLockTotalBean>> response) {
                ResponseBean<OpenLockTotalBean> resp = response.body();
                if (resp.isSuccess()) {
                    listener.onSuccess(resp.data);
                } else {
                    listener.onFail(-1, resp.resultDesc);
                }
            }

            @Override
            public void onError(Response<ResponseBean<OpenLockTotalBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }
        });
    }

}
