/*
 * Wraps the server's area endpoints and keeps the application's area and device caches in step
 * with them. Each request method puts the stored user id into a JSON body or query map, sends it
 * through OkGo with a WApiCallback, and reports to a CommonApiListener as onSuccess(data) or
 * onFail(-1, message). getAreaInfo reshapes the flat area list into a tree of up to three levels,
 * plus a flat code-to-area map, before any listener sees it, and refreshAreaCacheNet loads both
 * into the area cache. Renaming and deleting patch the cached objects in place, then post
 * AreaEvent and DeviceEvent on the default EventBus so subscribers read already-updated caches.
 */
package com.elralio.smarthome.support.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.preference.Preference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class AreaApiUnit {

    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static AreaApiUnit instance;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static AreaApiUnit getInstance() {
        if (instance == null) {
            synchronized (AreaApiUnit.class) {
                if (instance == null) {
                    instance = new AreaApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private AreaApiUnit() { }

    /**
     * @description    返回区域树（AreaListBean.areas），同时生成平级的 AreaListBean.areasMap 供缓存使用
     */

    public void getAreaInfo(CommonApiListener<AreaListBean> listener) {
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        // fastjson leaves null-valued keys out of toJSONString by default, so the serialized body
        // carries only uid here.
        jsonObject.put("code", null);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<AreaListBean>>post(ApiConstant.url_area_info).upJson(requestJson).execute(new WApiCallback<ResponseBean<AreaListBean>>(requestJson) {

            @Override
            public ResponseBean<AreaListBean> convertResponse(Response response) throws Throwable {
                // Runs before onSuccess, so the tree is built once and every listener receives
                // already reshaped data.
                ResponseBean<AreaListBean> r = super.convertResponse(response);
                // A failed result, or one with no data or no area list, is passed through
                // unchanged, and areasMap is not set for it.
                if(r.isSuccess() && r.data != null && r.data.areas != null) {
                    r.data.areasMap = new HashMap<>();
                    HashMap<String, AreaBean> level1MapTemp = new HashMap<>();
                    HashMap<String, AreaBean> level2MapTemp = new HashMap<>();
                    // 缓存所有 区域，同时生成 一级映射
                    List<AreaBean> areaBeans = r.data.areas;
                    // Walks backwards so that remove(i) only shifts entries already visited. Every
                    // area goes into areasMap whatever its level, while level-1 areas are taken
                    // out of the list so the later passes scan fewer items.
                    for (int i=areaBeans.size() - 1; i>=0; i--) {
                        AreaBean a = areaBeans.get(i);
                        // With duplicate codes, the entry at the lower index is put last and wins.
                        // For a list [X(code a), Y(code a)], the map ends with a -> X.
                        r.data.areasMap.put(a.code, a);
                        if(a.level == 1) {
                            level1MapTemp.put(a.code, a);
                            areaBeans.remove(i);
                        }
                    }
                    // 建立区域树
                    // 1. add level 2
                    for (int i=areaBeans.size() - 1; i>=0; i--) {
                        AreaBean a = areaBeans.get(i);
                        // A level-2 area whose parentCode is null or unknown is attached to no
                        // root. It is still registered in level2MapTemp, so its own level-3
                        // children attach to it, but the returned tree cannot reach it; only
                        // areasMap can.
                        if(a.level == 2) {
                            if(a.parentCode != null) {
                                AreaBean p = level1MapTemp.get(a.parentCode);
                                if(p != null) {
                                    // Child lists are created lazily, so a leaf keeps child ==
                                    // null. Because the pass runs backwards, children end up in
                                    // reverse server order: server order [B, C] under A gives
                                    // A.child = [C, B].
                                    if(p.child == null) {
                                        p.child = new ArrayList<>();
                                    }
                                    p.child.add(a);
                                }
                            }
                            level2MapTemp.put(a.code, a);
                            areaBeans.remove(i);
                        }
                    }
                    // 2. add level 3
                    for (int i=areaBeans.size() - 1; i>=0; i--) {
                        AreaBean a = areaBeans.get(i);
                        // Only level 3 is attached here, and only to a level-2 parent. Areas of
                        // any other level, or with unknown parents, stay out of the tree but
                        // remain reachable through areasMap.
                        if(a.level == 3) {
                            if(a.parentCode != null) {
                                AreaBean p = level2MapTemp.get(a.parentCode);
                                if(p != null) {
                                    if(p.child == null) {
                                        p.child = new ArrayList<>();
                                    }
                                    p.child.add(a);
                                }
                            }
                        }
                    }
                    // The roots replace the flat list. They come from a HashMap, so their order
                    // follows hashing rather than server order. Tree nodes and areasMap values are
                    // the same AreaBean objects.
                    r.data.areas = new ArrayList<>(level1MapTemp.values());
                }
                return r;
            }

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<AreaListBean>> response) {
                ResponseBean<AreaListBean> r = response.body();
                // isSuccess decides between the data and the server's resultDesc. The failure code
                // passed on is always -1, never a server code.
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<AreaListBean>> response) {
                // The base callback's handling runs first, then the listener gets the localized
                // Service_Error text instead of any detail from the response.
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    /**
     * listener may be null here, unlike in the other methods, which call it unconditionally. On
     * failure the cache is left untouched.
     */
    public void refreshAreaCacheNet(CommonApiListener<AreaListBean> listener) {
        getAreaInfo(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean data) {
                // The cache is cleared on every successful load, even when no areas came back, so
                // a stale cache never survives a successful load.
                MainApplication.getApplication().getAreaCache().clear();
                if(data.areas != null) {
                    MainApplication.getApplication().getAreaCache().addAll(data.areas);
                    // areasMap is non-null whenever areas is, because convertResponse builds both
                    // under the same success check. The cache thus receives the tree roots and
                    // also every area by code.
                    MainApplication.getApplication().getAreaCache().putAll(data.areasMap);
                }
                // AreaEvent type 0 is posted after the cache is refilled and before the caller's
                // listener runs.
                EventBus.getDefault().post(new AreaEvent(0, null));
                if(listener != null) {
                    listener.onSuccess(data);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if(listener != null) {
                    listener.onFail(code, msg);
                }
            }
        });
    }


    /**
     * level and parentCode are sent exactly as given. A null parentCode is dropped from the JSON
     * body. On success the listener gets the server's AreaBean, but the area cache is not changed,
     * so it lacks the new area until refreshAreaCacheNet runs.
     */
    public void addArea(String name, int level, String parentCode, CommonApiListener<AreaBean> listener) {
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("name", name);
        jsonObject.put("level", level);
        jsonObject.put("parentCode", parentCode);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<AreaBean>>post(ApiConstant.url_area_add).upJson(requestJson).execute(new WApiCallback<ResponseBean<AreaBean>>(requestJson) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<AreaBean>> response) {
                ResponseBean<AreaBean> r = response.body();
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<AreaBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }


    /**
     * Only code and name are sent, so any other change to the bean is not saved on the server.
     */
    public void modifyAreaInfo(AreaBean area, CommonApiListener<Object> listener) {
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("code", area.code);
        jsonObject.put("name", area.name);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_modify).upJson(requestJson).execute(new WApiCallback<ResponseBean<Object>>(requestJson) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                ResponseBean<Object> r = response.body();
                if(r.isSuccess()) {
                    // area cache
                    AreaBean areaBean = MainApplication.getApplication().getAreaCache().get(area.code);
                    if(areaBean != null) {
                        // Renaming the cached bean in place also renames it inside the cached
                        // tree, because the tree and the code map share the same AreaBean objects.
                        areaBean.name = area.name;
                        EventBus.getDefault().post(new AreaEvent(1, areaBean));
                    }
                    // device cache
                    Collection<Device> devices = MainApplication.getApplication().getDeviceCache().getDevices();
                    for(Device d : devices) {
                        // Matched by area code. TextUtils.equals treats two nulls as equal, so a
                        // null area.code would also match devices with no area.
                        if(TextUtils.equals(area.code, d.areaCode)) {
                            d.areaName = area.name;
                        }
                    }
                    // post event
                    EventBus.getDefault().post(new DeviceEvent(0, null));

                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    /**
     * Only the code is sent. The area cache itself is not edited here; subscribers to AreaEvent
     * type 3 receive the caller's bean to act on.
     */
    public void deleteArea(AreaBean area, CommonApiListener<Object> listener) {
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("code", area.code);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_delete).upJson(requestJson).execute(new WApiCallback<ResponseBean<Object>>(requestJson) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                ResponseBean<Object> r = response.body();
                if(r.isSuccess()) {
                    // post event
                    EventBus.getDefault().post(new AreaEvent(3, area));
                    // refresh devices cache and post event
                    Collection<Device> devices = MainApplication.getApplication().getDeviceCache().getDevices();
                    for(Device d : devices) {
                        if(TextUtils.equals(area.code, d.areaCode)) {
                            // 清除缓存中属于该区域的设备的区域信息
                            d.areaCode = null;
                            d.areaName = null;
                        }
                    }
                    // post event
                    EventBus.getDefault().post(new DeviceEvent(0, null));

                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    // 更换设备区域
    public void modifyThingArea(String areaCode, String thingId, CommonApiListener<Object> listener) {
        // Sends one device id under the key thingId. No cache is changed, so cached device area
        // fields stay as they were after success.
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("code", areaCode);
        jsonObject.put("thingId", thingId);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_add_thing).upJson(requestJson).execute(new WApiCallback<ResponseBean<Object>>(requestJson) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                ResponseBean<Object> r = response.body();
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    /**
     * thingIds is serialized as a JSON array under thingIds. As with the single move, the caches
     * are left to the caller.
     */
    public void batchModifyThingArea(String areaCode, List<String> thingIds, CommonApiListener<Object> listener) {
        final String requestJson;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uid", Preference.getPreferences().getUserID());
        jsonObject.put("code", areaCode);
        jsonObject.put("thingIds", thingIds);
        requestJson = jsonObject.toJSONString();

        OkGo.<ResponseBean<Object>>post(ApiConstant.url_area_add_batch_things).upJson(requestJson).execute(new WApiCallback<ResponseBean<Object>>(requestJson) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                ResponseBean<Object> r = response.body();
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<Object>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    // 获取区域内的设备列表
    public void getAreaDevices(String areaCode, CommonApiListener<DeviceListBean> listener) {
        // This GET sends uid and code as query parameters, and the same map is handed to
        // WApiCallback.
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("uid", Preference.getPreferences().getUserID());
        parameterMap.put("code", areaCode);

        OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_area_things).params(parameterMap).execute(new WApiCallback<ResponseBean<DeviceListBean>>(parameterMap) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> r = response.body();
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<DeviceListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }

    // 获取未加入区域的设备列表
    public void getOutAreaDevices(CommonApiListener<DeviceListBean> listener) {
        // Only uid is sent, so the server alone decides which devices count as outside any area.
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("uid", Preference.getPreferences().getUserID());

        OkGo.<ResponseBean<DeviceListBean>>get(ApiConstant.url_area_outArea_things).params(parameterMap).execute(new WApiCallback<ResponseBean<DeviceListBean>>(parameterMap) {

            @Override
            public void onSuccess(com.lzy.okgo.model.Response<ResponseBean<DeviceListBean>> response) {
                ResponseBean<DeviceListBean> r = response.body();
                if(r.isSuccess()) {
                    listener.onSuccess(r.data);
                } else {
                    listener.onFail(-1, r.resultDesc);
                }
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<ResponseBean<DeviceListBean>> response) {
                super.onError(response);
                listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
            }

        });
    }


}
