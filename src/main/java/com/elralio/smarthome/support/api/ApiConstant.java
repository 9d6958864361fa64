/*
 * Builds every request URL as a static string by appending path segments to a base read from the
 * system property smarthome.baseUrl, with a built-in default when that property is unset. The
 * sub-bases (sso, api, app, alarm, scene) are derived from baseUrl, and each endpoint is derived
 * from one of them. The whole set is computed once, during class initialization, in declaration
 * order. The fields are non-final statics, so assigning baseUrl later leaves every derived string
 * unchanged.
 */
package com.elralio.smarthome.support.api;

/**
 *
 * 用于定义网络请求API的常量
 */
public class ApiConstant {

    /**
     * The base must end with "/" because every segment is appended without one. With a base B
     * ending in "/", ssoBaseUrl becomes B + "sso/", and url_logout becomes B + "sso/login/logout".
     */
    public static String baseUrl = System.getProperty("smarthome.baseUrl", "https://iot-service.example/");

    /**
     * An endpoint must be declared after the base it appends to. A qualified reference to a base
     * declared later would still read null and produce a URL starting with "null".
     */
    public static String ssoBaseUrl = baseUrl + "sso/";
    /**
     * The terminal registration path sits under the sso prefix, like all the login, registration
     * and password URLs below.
     */
    public static String url_terminal = ssoBaseUrl + "terminal/reg";

    /**
     * Both verify-code login URLs share the "login/phone/email/" prefix. The MQTT token URL also
     * lives under sso, beside login and logout.
     */
    public static String url_login_by_phone = ssoBaseUrl + "login/byphone";
    public static String url_login_by_verifycode = ssoBaseUrl + "login/phone/email/login";
    public static String url_login_send_verifycode = ssoBaseUrl + "login/phone/email/sendCode";
    public static String url_mqtt_by_token = ssoBaseUrl + "token/mqtt";
    public static String url_logout = ssoBaseUrl + "login/logout";

    /**
     * Registration mixes two path styles: sending the code and registering use "reg/...", while
     * checking the code uses "reg/iot/v3/...".
     */
    public static String url_reg_send_verifycode = ssoBaseUrl + "reg/phonecode";
    public static String url_reg_check_verifycode = ssoBaseUrl + "reg/iot/v3/registCheckCode";
    public static String url_reg_by_phone = ssoBaseUrl + "reg/byphone";

    /**
     * Password reset mixes styles in the same way: sending the code uses "user/updatepass/", while
     * the check and the final update use "user/iot/v3/". The final step's path name says it also
     * logs in.
     */
    public static String url_reset_password_send_verifycode = ssoBaseUrl + "user/updatepass/phonecode";
    public static String url_reset_password_check_verifycode = ssoBaseUrl + "user/iot/v3/updatePassCheckCode";
    public static String url_reset_password = ssoBaseUrl + "user/iot/v3/updatePassAndLogin";

    public static String url_auth_login_by_qrcode = ssoBaseUrl + "login/byQRCodePad";

    //API
    public static String apiBaseUrl = baseUrl + "api/";

    /**
     * Every URL in this group hangs off apiBaseUrl, which is B + "api/", so url_banner resolves to
     * B + "api/slideshow/getAllSlides".
     */
    public static String url_banner = apiBaseUrl + "slideshow/getAllSlides";
    public static String url_feedback = apiBaseUrl + "feedback/saveFeedback";
    public static String url_user_info = apiBaseUrl + "user/info";
    public static String url_get_user_info_by_phone = apiBaseUrl + "user/getInfoByPhone";
    public static String url_user_update_avatar = apiBaseUrl + "user/avatar/update";
    public static String url_user_update_info = apiBaseUrl + "user/info/update";
    public static String url_get_app_info = apiBaseUrl + "app/getAppInfo";
    public static String url_get_widget_info = apiBaseUrl + "widget/info";
    public static String url_save_widget_info = apiBaseUrl + "widget/save";

    //设备相关API
    public static String appBaseUrl = baseUrl + "app/";
    /**
     * Every URL from here to the music group hangs off appBaseUrl, which is B + "app/". For
     * example, url_user_get_push_info is B + "app/user/getUserPushInfo".
     */
    public static String url_user_get_push_info = appBaseUrl + "user/getUserPushInfo";
    public static String url_user_set_push_info = appBaseUrl + "user/modifyUserPushInfo";
    public static String url_device_get_push_info = appBaseUrl + "user/getThingPushInfo";
    public static String url_device_set_push_info = appBaseUrl + "user/modifyThingPushInfo";
    /**
     * url_get_all_devices, url_get_share_devices and url_get_bind_devices hold the same path. They
     * are separate fields, so editing one does not change the other two.
     */
    public static String url_get_all_devices = appBaseUrl + "user/getAllThings";
    public static String url_get_share_devices = appBaseUrl + "user/getAllThings";
    public static String url_get_common_devices = appBaseUrl + "user/getCommonThings";
    public static String url_set_common_devices = appBaseUrl + "user/setCommonThing";
    public static String url_get_bind_devices = appBaseUrl + "user/getAllThings";
    public static String url_get_child_devices = appBaseUrl + "user/getChildThings";
    public static String url_get_scene_things = appBaseUrl + "user/getSceneThings";

    /**
     * Thing-level operations use the "thing/" segment and user-to-device relations use "user/".
     * The segment is part of the path, so moving an entry between groups changes its URL.
     */
    public static String url_get_all_devices_with_share_info = appBaseUrl + "user/getThingShareInfos";
    public static String url_modify_device_info = appBaseUrl + "thing/modifyThingName";
    public static String url_get_device_static_info = appBaseUrl + "thing/getThingStaticInfo";
    public static String url_bind_device = appBaseUrl + "user/bindThing";
    public static String url_bind_batch_devices = appBaseUrl + "user/bindBatchThing";
    public static String url_unbind_device = appBaseUrl + "user/unbindThing";
    public static String url_check_device_bind_info = appBaseUrl + "user/checkBindInfo";
    public static String url_get_device_properties = appBaseUrl + "thing/getThingProperties";

    /**
     * Lock URLs use the "lock/" segment under appBaseUrl. Unlike the user avatar URL in the api
     * group, url_upload_user_avatar sits here.
     */
    public static String url_get_lock_open_total = appBaseUrl + "lock/getOpenLockTotal";
    public static String url_get_share_user_info = appBaseUrl + "user/getSharerInfo";
    public static String url_get_share_users = appBaseUrl + "user/getShareUsers";
    public static String url_share_thing = appBaseUrl + "user/shareThing";
    public static String url_batch_share_thing = appBaseUrl + "user/batchShareThing";
    public static String url_unshare_thing = appBaseUrl + "user/unshareThing";
    public static String url_get_lock_key_details = appBaseUrl + "lock/getLockKeyDetails";
    public static String url_save_lock_key_details = appBaseUrl + "lock/saveLockKeyDetails";
    public static String url_upload_user_avatar = appBaseUrl + "lock/uploadUserAvatar";

    //设备菜单相关（Endpoint）
    public static String url_thing_modify_ep_name = appBaseUrl + "thing/modifyEpName";
    /**
     * Endpoint menu URLs share the "thing/" segment with the device info URLs above.
     */
    public static String url_thing_modify_ep_bind = appBaseUrl + "thing/modifyEpBind";

    //设备区域相关（Area）
    public static String url_area_info = appBaseUrl + "area/info";
    /**
     * Some area paths use hyphenated segments such as "add-thing", "add-batchThings" and
     * "outArea-things". They must keep this spelling exactly.
     */
    public static String url_area_modify = appBaseUrl + "area/modify";
    public static String url_area_delete = appBaseUrl + "area/delete";
    public static String url_area_add = appBaseUrl + "area/add";
    public static String url_area_add_thing = appBaseUrl + "area/add-thing";
    public static String url_area_add_batch_things = appBaseUrl + "area/add-batchThings";
    public static String url_area_delete_thing = appBaseUrl + "area/delete-thing";
    public static String url_area_things = appBaseUrl + "area/things";
    public static String url_area_outArea_things = appBaseUrl + "area/outArea-things";

    //音乐播放器设备相关
    public static String url_music_player_info = appBaseUrl + "music/playerInfo";
    /**
     * Music player URLs all use "music/" under appBaseUrl, for example B + "app/music/play".
     */
    public static String url_music_modify_player_info = appBaseUrl + "music/modifyPlayerInfo";
    public static String url_music_channel_info = appBaseUrl + "music/channelInfo";
    public static String url_music_modify_channel_volume = appBaseUrl + "music/modifyChannelVolume";
    public static String url_music_musiclist = appBaseUrl + "music/musicList";
    public static String url_music_play_musiclist = appBaseUrl + "music/sheetMusicList";
    public static String url_music_album_musiclist = appBaseUrl + "music/albumMusicList";
    public static String url_music_author_musiclist = appBaseUrl + "music/authorMusicList";
    public static String url_music_authorlist = appBaseUrl + "music/authorList";
    public static String url_music_albumlist = appBaseUrl + "music/albumList";
    public static String url_music_play = appBaseUrl + "music/play";
    public static String url_music_play_by_cata = appBaseUrl + "music/playByCata";
    public static String url_music_pause = appBaseUrl + "music/pause";
    public static String url_music_play_next_or_last = appBaseUrl + "music/playNextOrLast";
    public static String url_music_favorite = appBaseUrl + "music/favoriteMusic";


    //告警相关API
    public static String url_alarm = baseUrl + "alarm/";
    /**
     * The alarm prefix is appended directly to baseUrl, not to appBaseUrl, so this URL is B +
     * "alarm/record/getAlarmRecords".
     */
    public static String url_get_alarm_records = url_alarm + "record/getAlarmRecords";
    public static String url_get_partner_alarm_records = url_alarm + "record/getPartnerAlarmRecords";
    public static String url_get_alarm_records_simple = url_alarm + "record/getAlarmRecordSimpleInfo";
    public static String url_delete_alarm_record_by_id = url_alarm + "record/deleteAlarmRecordById";


    //模式配置相关API
    public static String sceneBaseUrl = baseUrl + "scene/";
    /**
     * sceneBaseUrl already ends in "scene/" and each path adds "scene/" again, so
     * url_get_automation_list is B + "scene/scene/getList".
     */
    public static String url_get_automation_list = sceneBaseUrl + "scene/getList";
    public static String url_get_template_list = sceneBaseUrl + "scene/getTemplateList";
    public static String url_get_template_detail = sceneBaseUrl + "scene/getTemplateDetail";
    public static String url_get_template_task_detail = sceneBaseUrl + "scene/getTemplateTaskDetail";
    public static String url_get_scene_image_list = sceneBaseUrl + "scene/getScenePicList";

    /**
     * These names start with url_get_ even for add, update, execute, enable and delete. Their
     * paths, not their names, show the operation.
     */
    public static String url_get_automation_detail = sceneBaseUrl + "scene/getDetailInfo";
    public static String url_get_automation_scene_add = sceneBaseUrl + "scene/add";
    public static String url_get_automation_scene_update = sceneBaseUrl + "scene/update";
    public static String url_get_automation_scene_execute = sceneBaseUrl + "scene/execute";
    public static String url_get_automation_scene_enable = sceneBaseUrl + "scene/enable";
    public static String url_get_automation_scene_delete = sceneBaseUrl + "scene/delete";
    public static String url_get_automation_device_ability = sceneBaseUrl + "scene/ability/list";
    public static String url_get_automation_update_index = sceneBaseUrl + "scene/updateIndex";
    public static String url_get_common_automation_list = sceneBaseUrl + "scene/getCommonList";
    public static String url_set_common_automation_list = sceneBaseUrl + "scene/setCommonScenes";

    //文件上传
    public static String url_app_upload_file = baseUrl + "OSS/staff/appUploadFile.do";

    //数据上报
    public static String url_data_upload_event = baseUrl + "data/app/uploadEvent";

}
