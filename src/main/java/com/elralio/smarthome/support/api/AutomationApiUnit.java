/*
 * Wraps each automation and scene endpoint in one method that builds a request, sends it with OkGo
 * and reports back through a CommonApiListener. Every method follows the same path: parameters go
 * into a HashMap (or a bean is used directly), fastjson turns it into a JSON string, and that
 * string goes both into the request body and into the WApiCallback constructor. The callback then
 * unpacks the ResponseBean. A body whose isSuccess is true hands its data field to onSuccess, and
 * a false one passes the server's resultDesc to onFail. Any OkGo error path passes the localized
 * Service_Error text instead. Methods that send uid read it from Preference at the moment of the
 * call, so the value stored then is the one sent.
 */
package com.elralio.smarthome.support.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.ResponseBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.api.bean.automation.ImageListBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.preference.Preference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state apart from the singleton reference. Each method starts its own asynchronous
 * request and returns at once, so results arrive only through the listener passed in.
 */
public class AutomationApiUnit {

    /**
     * The one shared instance, created on the first getInstance call and reused afterwards.
     */
    private static AutomationApiUnit instance = null;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check under the class lock stops two threads that both saw null from each
     * constructing an object.
     */
    public static AutomationApiUnit getInstance() {
        if (instance == null) {
            synchronized (AutomationApiUnit.class) {
                if (instance == null) {
                    instance = new AutomationApiUnit();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private AutomationApiUnit() {

    }

    /*
    获取个人场景列表
    1. return SceneList
     */
    public void getAutomationList(int sceneType, final CommonApiListener<AutomationListBean> listener) {
        // The body carries sceneType and the stored user ID. For example, sceneType 1 produces
        // "sceneType":1 next to "uid" holding whatever getUserID returns. Key order follows the
        // HashMap, which the server has to tolerate.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneType", sceneType);
        map.put("uid", Preference.getPreferences().getUserID());
        // JSON.toJSON on a Map yields a fastjson JSONObject, so the cast holds. toJSONString then
        // gives the text used as both the request body and the callback argument.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // The type argument matches the callback's, so response.body() arrives already typed as
        // ResponseBean<AutomationListBean>.
        OkGo.<ResponseBean<AutomationListBean>>post(ApiConstant.url_get_automation_list).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<AutomationListBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationListBean>> response) {

                        // isSuccess alone chooses the branch, and bean.data is handed on as is, so
                        // an empty list from the server reaches the listener unchanged.
                        ResponseBean<AutomationListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            // Server-side rejection: the server's own resultDesc becomes the
                            // message, always with the fixed code -1.
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationListBean>> response) {
                        // WApiCallback's own error handling runs before the listener is told about
                        // the failure.
                        super.onError(response);
                        // No server message is available on this path, so a fixed localized string
                        // is used. The code is -1 as in the rejection branch, so the code alone
                        // does not separate the two failure kinds.
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    获取个人场景模板列表
     */
    public void getTemplateList(int sceneType, final CommonApiListener<TemplateListBean> listener) {
        // Unlike getAutomationList, no uid is sent here; the body carries only sceneType.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneType", sceneType);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // The reply is parsed as TemplateListBean, and otherwise the success and failure handling
        // is the same as in the list call above.
        OkGo.<ResponseBean<TemplateListBean>>post(ApiConstant.url_get_template_list).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<TemplateListBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TemplateListBean>> response) {

                        ResponseBean<TemplateListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TemplateListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    获取场景模板描述
     */
    public void getTemplateDetail(String sceneId, final CommonApiListener<TemplateDetailBean> listener) {
        // The body is just the scene ID. With fastjson's default settings a null value is left out
        // of the output, so a null sceneId produces an empty object {}.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<TemplateDetailBean>>post(ApiConstant.url_get_template_detail).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<TemplateDetailBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TemplateDetailBean>> response) {

                        ResponseBean<TemplateDetailBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TemplateDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    获取场景联动模板描述
 */
    public void getAutomationTemplateDetail(String sceneId, final CommonApiListener<AutomationDetailBean> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // Sends the same body as getTemplateDetail, but posts it to the template-task URL and
        // parses the reply as AutomationDetailBean, the same type that getAutomationDetail
        // returns.
        OkGo.<ResponseBean<AutomationDetailBean>>post(ApiConstant.url_get_template_task_detail).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<AutomationDetailBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationDetailBean>> response) {

                        ResponseBean<AutomationDetailBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    获取场景联动描述
 */
    public void getAutomationDetail(String sceneId, final CommonApiListener<AutomationDetailBean> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // Same request shape as the template-task call; only the URL differs, so the same sceneId
        // value can be sent to either endpoint.
        OkGo.<ResponseBean<AutomationDetailBean>>post(ApiConstant.url_get_automation_detail).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<AutomationDetailBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationDetailBean>> response) {

                        ResponseBean<AutomationDetailBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationDetailBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    添加场景联动描述
 */
    public void postAutomationAdd(AutomationDetailBean postBean, final CommonApiListener<Object> listener) {
        // The whole bean is serialized directly, so every property fastjson can read from
        // AutomationDetailBean becomes part of the body. Null properties are left out by default.
        String jsonStr = JSON.toJSONString(postBean);
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_scene_add).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
                            // The reply data is typed Object, so no particular shape is parsed
                            // from it. Callers get whatever fastjson built from the data field.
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

    /*
    更新场景联动描述
 */
    public void postAutomationUpdate(AutomationDetailBean postBean, final CommonApiListener<Object> listener) {
        // Serializes the bean exactly as postAutomationAdd does; only the target URL differs.
        String jsonStr = JSON.toJSONString(postBean);
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_scene_update).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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

    /*
   获取某个设备支持的操作描述
   type 0触发 1过滤 2执行
    */
    public void getDeviceActionAbility(String thingId, int type, final CommonApiListener<ActionAbilityListBean> listener) {
        // Looks up device abilities by thingId and parses the reply as ActionAbilityListBean.
        Map<String, Object> map = new HashMap<>();
        map.put("thingId", thingId);
        map.put("type", 2);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // Shares url_get_automation_device_ability with getDeviceTriggerAbility, and the two
        // methods differ in which bean the reply is parsed into.
        OkGo.<ResponseBean<ActionAbilityListBean>>post(ApiConstant.url_get_automation_device_ability).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<ActionAbilityListBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ActionAbilityListBean>> response) {

                        ResponseBean<ActionAbilityListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ActionAbilityListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
   获取某个设备支持的条件描述
   type 0触发 1过滤 2执行
    */
    public void getDeviceTriggerAbility(String thingId, int type, final CommonApiListener<TriggerAbilityListBean> listener) {
        // Here the body's type comes from the argument, so one endpoint serves each kind listed in
        // the header comment.
        Map<String, Object> map = new HashMap<>();
        map.put("thingId", thingId);
        // The caller's type selects an entry in the list above.
        map.put("type", type);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // Same URL as getDeviceActionAbility, but the reply is parsed as TriggerAbilityListBean.
        OkGo.<ResponseBean<TriggerAbilityListBean>>post(ApiConstant.url_get_automation_device_ability).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<TriggerAbilityListBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<TriggerAbilityListBean>> response) {

                        ResponseBean<TriggerAbilityListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<TriggerAbilityListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /*
    执行场景
     */
    public void postAutomationExecute(String sceneId, final CommonApiListener<Object> listener) {
        // Only sceneId is sent, and the reply data is typed Object, so success is the only
        // information the listener gets.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_scene_execute).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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


    /*
    场景联动使能
     */
    public void postAutomationEnable(String sceneId, int enable, final CommonApiListener<Object> listener) {
        // enable is sent as the raw int with no range check, so the caller alone decides which
        // values reach the server.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        map.put("enable", enable);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_scene_enable).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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

    /*
    删除场景联动
     */
    public void postAutomationDelete(String sceneId, final CommonApiListener<Object> listener) {
        // Same body shape as the execute call; only the delete URL differs.
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", sceneId);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_scene_delete).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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

    /*
    获取场景联动图片列表
     */
    public void getSceneImageList(final CommonApiListener<ImageListBean> listener) {
        // This is the only GET in the class. The parameter map is empty, so no query string is
        // added, and the map itself rather than a JSON string is handed to WApiCallback.
        Map<String, String> map = new HashMap<>();
        OkGo.<ResponseBean<ImageListBean>>get(ApiConstant.url_get_scene_image_list).params(map)
                .execute(new WApiCallback<ResponseBean<ImageListBean>>(map) {
                    @Override
                    public void onSuccess(Response<ResponseBean<ImageListBean>> response) {

                        ResponseBean<ImageListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<ImageListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * The body carries uid, sceneId, sceneIndex and sceneType. For example, sceneId "s1",
     * sceneIndex 3 and sceneType 1 send those three values plus the stored uid.
     */
    public void postAutomationUpdateIndex(String sceneId, int sceneIndex, int sceneType, final CommonApiListener<Object> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Preference.getPreferences().getUserID());
        map.put("sceneId", sceneId);
        map.put("sceneIndex", sceneIndex);
        map.put("sceneType", sceneType);
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_get_automation_update_index).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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

    /**
     * Builds the same body as getAutomationList and parses the reply into the same
     * AutomationListBean, but posts to the common-list URL.
     */
    public void getCommonAutomationList(int sceneType, final CommonApiListener<AutomationListBean> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("sceneType", sceneType);
        map.put("uid", Preference.getPreferences().getUserID());
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        OkGo.<ResponseBean<AutomationListBean>>post(ApiConstant.url_get_common_automation_list).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<AutomationListBean>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<AutomationListBean>> response) {

                        ResponseBean<AutomationListBean> bean = response.body();
                        if (bean.isSuccess()) {
                            listener.onSuccess(bean.data);
                        } else {
                            listener.onFail(-1, bean.resultDesc);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<AutomationListBean>> response) {
                        super.onError(response);
                        listener.onFail(-1, MainApplication.getApplication().getString(R.string.Service_Error));
                    }
                });
    }

    /**
     * The list goes under the key sceneId, so fastjson writes it as a JSON array: ["a","b"]
     * produces "sceneId":["a","b"] next to uid. An empty list gives an empty array, and a null
     * list leaves the key out.
     */
    public void setCommonAutomationList(List<String> list, final CommonApiListener<Object> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("sceneId", list);
        map.put("uid", Preference.getPreferences().getUserID());
        JSONObject jsonObject = (JSONObject) JSON.toJSON(map);
        String jsonStr = jsonObject.toJSONString();
        // The reply data is typed Object, so the listener learns only whether the server accepted
        // the new common list.
        OkGo.<ResponseBean<Object>>post(ApiConstant.url_set_common_automation_list).upJson(jsonStr)
                .execute(new WApiCallback<ResponseBean<Object>>(jsonStr) {
                    @Override
                    public void onSuccess(Response<ResponseBean<Object>> response) {

                        ResponseBean<Object> bean = response.body();
                        if (bean.isSuccess()) {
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
