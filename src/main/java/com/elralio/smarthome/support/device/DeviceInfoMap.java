/*
 * Holds a static catalogue of device types and answers lookups against it. Each row of the raw
 * object table becomes a DeviceInfoDataBean when the class loads, keyed by its type string in one
 * shared map. The public getters read that map and return a fixed fallback for a null or unlisted
 * type. The fallback is an unknown-device icon or name, -1, 0, an empty string, false, null or
 * -128, depending on the getter. Name resolution also pulls strings from the application context,
 * so the application object must already exist when it is called.
 */
package com.elralio.smarthome.support.device;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.device.lock.data.DTLockData;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;

import java.util.HashMap;

/**
 * 设备类型信息表，按设备type查询图标、默认名称、种类、页面路径等
 */

public class DeviceInfoMap {
    /**
     * Filled once by the static block below and keyed by each row's type string. It is public and
     * mutable, so any change made through this reference is seen by every getter in the class.
     */
    public static final HashMap<String, DeviceInfoDataBean> deviceDataMap = new HashMap<>();
    /**
     * Category codes in the same numbering as the category column and getCategoryName. The array
     * keeps the order written here rather than numeric order.
     */
    public static final Integer[] supportedThingCategory = {
            0, 3, 1, 7, 5, 11, 14, 2, 8
    };
    /**
     * 设备名称中代替默认名称的占位符
     */
    public static final String DEVICE_NAME_PLACE_HOLDER = "#$default$#";

    /**
     * Each row must follow the column order in the comment below, because the DeviceInfoDataBean
     * constructor reads fixed indices 0 to 9 and casts each one. A value of the wrong type makes
     * class initialisation throw, and the whole class then fails to load. For example, the LC_DT
     * row yields typeId 0x13 = 19, category 1, data class DTLockData and connectType 2.
     */
    private static final Object[][] deviceInfoData = {
            // type,typeId,icon,name,category,url,hasWidget,addIcon,dataBeanClass,connectType
            {"GW_PAD", 0x01, R.mipmap.device_icon_wozaipad, R.string.device_default_name_GW_PAD, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_wozaipad, null, 1},
            {"GW_ZIG", 0x02, R.mipmap.device_icon_gw_zig, R.string.device_default_name_GW_ZIG, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gw_zig, null, 1},
            {"GW_WL04", 0x03, R.mipmap.device_icon_gw_wl04, R.string.device_default_name_GW_WL04, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gw_wl04, null, 1},
            {"GW_WL02", 0x04, R.mipmap.device_icon_gw_wl02, R.string.device_default_name_GW_WL02, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gw_wl02, null, 1},
            {"GW_YQ", 0x05, R.mipmap.device_icon_gw_yq, R.string.device_default_name_GW_YQ, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gw_yq, null, 1},
            {"GW_OR", 0x07, R.mipmap.device_icon_gw_or, R.string.device_default_name_GW_OR, 0,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gw_or, null, 1},

            {"LC_AY", 0x11, R.mipmap.device_icon_lc_ay, R.string.device_default_name_LC_AY, 1,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", true,
                    R.mipmap.device_icon_lc_ay, LockData.class, 1},
            {"LC_AH", 0x12, R.mipmap.device_icon_lc_ah, R.string.device_default_name_LC_AH, 1,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_lc_ah, LockData.class, 1},
            {"LC_DT", 0x13, R.mipmap.device_icon_lc_dt, R.string.device_default_name_LC_DT, 1,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_lc_dt, DTLockData.class, 2},
            {"LC_LS", 0x14, R.mipmap.device_icon_lc_ls, R.string.device_default_name_LC_LS, 1,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_lc_ls, null, 5},

            {"CM_YK", 0x20, R.mipmap.device_icon_cm_yk, R.string.device_default_name_CM_YK, 2,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_cm_yk, null, 1},

            {"SW_WZ1", 0x301, R.mipmap.device_icon_sw_wz1, R.string.device_default_name_SW_WZ1, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz1, null, 1},
            {"SW_WZ2", 0x302, R.mipmap.device_icon_sw_wz2, R.string.device_default_name_SW_WZ2, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz2, null, 1},
            {"SW_WZ3", 0x303, R.mipmap.device_icon_sw_wz3, R.string.device_default_name_SW_WZ3, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz3, null, 1},
            {"SW_WZ4", 0x304, R.mipmap.device_icon_sw_wz4, R.string.device_default_name_SW_WZ4, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz4, null, 2},
            {"SW_WZ5", 0x305, R.mipmap.device_icon_sw_wz5, R.string.device_default_name_SW_WZ5, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz5, null, 2},
            {"SW_WZ6", 0x306, R.mipmap.device_icon_sw_wz6, R.string.device_default_name_SW_WZ6, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wz6, null, 2},

            {"SW_WL1", 0x307, R.mipmap.device_icon_sw_lg2, R.string.device_default_name_SW_LG2, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_lg2, null, 2},
            {"SW_WL2", 0x308, R.mipmap.device_icon_sw_lg3, R.string.device_default_name_SW_LG3, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_lg3, null, 2},
            {"SW_WL3", 0x309, R.mipmap.device_icon_sw_lg4, R.string.device_default_name_SW_LG4, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_lg4, null, 2},

            {"SW_LG1", 0x30A, R.mipmap.device_icon_sw_lg1, R.string.device_default_name_SW_LG1, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_lg1, null, 2},
            {"SW_OR1", 0x30B, R.mipmap.device_icon_sw_or1, R.string.device_default_name_SW_OR1, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_or3, null, 2},
            {
                    "SW_WL4", 0x30E, R.mipmap.device_icon_sw_wl4, R.string.device_default_name_SW_WL4, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wl4, null, 2},
            {
                    "SW_WL5", 0x30F, R.mipmap.device_icon_sw_wl5, R.string.device_default_name_SW_WL5, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wl5, null, 2},

            {
                    "SW_WL6", 0x310, R.mipmap.device_icon_sw_wl6, R.string.device_default_name_SW_WL6, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wl6, null, 2},
            {
                    "SW_WL7", 0x311, R.mipmap.device_icon_sw_wl7, R.string.device_default_name_SW_WL7, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_wl7, null, 2},
            {
                    "SW_YQ1", 0x312, R.mipmap.device_icon_sw_yq1, R.string.device_default_name_SW_YQ1, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_yq1, null, 2},
            {
                    "SW_YQ2", 0x313, R.mipmap.device_icon_sw_yq2, R.string.device_default_name_SW_YQ2, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_yq2, null, 2},
            {
                    "SW_YQ3", 0x314, R.mipmap.device_icon_sw_yq3, R.string.device_default_name_SW_YQ3, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_yq3, null, 2},
            {
                    "SW_YQ4", 0x315, R.mipmap.device_icon_sw_yq4, R.string.device_default_name_SW_YQ4, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_yq4, null, 2},
            {
                    "SW_YQ5", 0x316, R.mipmap.device_icon_sw_yq5, R.string.device_default_name_SW_YQ5, 3,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_sw_yq5, null, 2},

            {"HM_WL", 0x51, R.mipmap.device_icon_hm_wl, R.string.device_default_name_HM_WL, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_hm_wl, null, 2},
            {"DM_WL", 0x52, R.mipmap.device_icon_dm_wl, R.string.device_default_name_DM_WL, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_dm_wl, null, 2},
            {"GM_WL", 0x53, R.mipmap.device_icon_gm_wl, R.string.device_default_name_GM_WL, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gm_wl, null, 2},
            {"EM_WL", 0x54, R.mipmap.device_icon_em_wl, R.string.device_default_name_EM_WL, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_em_wl, null, 2},
            {"GM_HW", 0x55, R.mipmap.device_icon_gm_hw, R.string.device_default_name_GM_HW, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gm_hw, null, 5},
            {"SD_HW", 0x56, R.mipmap.device_icon_sd_hw, R.string.device_default_name_SD_HW, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_sd_hw, null, 5},
            {"SD_WL", 0x57, R.mipmap.device_icon_sd_wl, R.string.device_default_name_SD_WL, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_sd_wl, null, 2},
            {"WD_YQ", 0x58, R.mipmap.device_icon_wd_yq, R.string.device_default_name_WD_YQ, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_wd_yq, null, 2},
            {"GM_YQ", 0x59, R.mipmap.device_icon_gm_yq, R.string.device_default_name_GM_YQ, 5,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_gm_yq, null, 2},
            {"IC_BT", 0x71, R.mipmap.device_icon_ic_bt, R.string.device_default_name_IC_BT, 7,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_ic_bt, null, 1},
            {"IC_WL", 0x72, R.mipmap.device_icon_ic_wl, R.string.device_default_name_IC_WL, 7,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_ic_wl, null, 2},
            {"IC_WL2", 0x73, R.mipmap.device_icon_ic_wl2, R.string.device_default_name_IC_WL2, 7,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_ic_wl2, null, 2},
            {"SE_TH", 0x61, R.mipmap.device_icon_temphumi, R.string.device_default_name_SE_TH, 6,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_temphumi, null, 2},
            {"RC_LG", 0x80, R.mipmap.device_icon_rc_lg, R.string.device_default_name_RC_LG, 8,
                    "file:///android_asset/h5/device/doorSensor/doorSensor.html", false,
                    R.mipmap.device_icon_rc_lg, null, 2},
            {"BM_XW", 0xB1, R.mipmap.device_icon_bm_xw, R.string.device_default_name_BM_XW, 11,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_bm_xw, null, 1},
            {"LB_TM", 0xE1, R.mipmap.device_icon_lb_tm, R.string.device_default_name_LB_TM, 14,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_lb_tm, null, 1},

            {"LB_XB", 0xE2, R.mipmap.device_icon_lb_xb, R.string.device_default_name_LB_XB, 14,
                    "file:///android_asset/h5/device/socket/html/wallSocket.html", false,
                    R.mipmap.device_icon_lb_xb, null, 1},
    };

    static {
        // Rows are inserted in table order. If two rows share a type string, put overwrites the
        // earlier bean, so the later row wins.
        for (int i = 0; i < deviceInfoData.length; i++) {
            // Column 0 is both the map key and the bean's own type field, so the two always agree.
            deviceDataMap.put((String) deviceInfoData[i][0], new DeviceInfoDataBean(deviceInfoData[i]));
        }
    }

    /**
     * A null type and an unlisted type both give icon_device_unknown; for example, "XX" falls
     * through the map lookup to that icon.
     */
    @DrawableRes
    public static int getIconByType(String type) {
        if (type == null) return R.mipmap.icon_device_unknown;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return R.mipmap.icon_device_unknown;

        return temp.iconRes;
    }

    /**
     * Reads column 7, the icon used when adding a device, rather than column 2. Most rows repeat
     * the same drawable, but SW_OR1 gives device_icon_sw_or3 here and device_icon_sw_or1 from
     * getIconByType.
     */
    @DrawableRes
    public static int getAddIconByType(String type) {
        if (type == null) return R.mipmap.icon_device_unknown;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return R.mipmap.icon_device_unknown;

        return temp.addIconRes;
    }

    /**
     * A null device is passed on as a null type, so the unknown-icon fallback is decided in one
     * place, getIconByType. Otherwise only the device's type field is read.
     */
    @DrawableRes
    public static int getIconByDevice(Device thing) {
        if (thing == null) return getIconByType(null);
        return getIconByType(thing.type);
    }

    /**
     * Returns a string resource id, not text. Null or unlisted types map to unknown_device, so the
     * result can always be passed to Context.getString.
     */
    @StringRes
    public static int getDefaultNameByType(String type) {
        if (type == null) return R.string.unknown_device;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return R.string.unknown_device;

        return temp.nameRes;
    }

    /**
     * A null or empty name becomes the type's default name. A name that starts with the
     * placeholder has the placeholder replaced by that default name. Any other name is returned as
     * given. For example, "#$default$#-2" for LC_AY becomes the LC_AY default name followed by
     * "-2". A name with the placeholder only in the middle is left unchanged.
     */
    public static String getNameByTypeAndName(String type, String name) {
        // The application context is used instead of a caller's context, so this works outside any
        // screen. It does need MainApplication.getApplication() to return a live instance.
        Context context = MainApplication.getApplication();
        if (TextUtils.isEmpty(name))
            name = context.getString(getDefaultNameByType(type));
        else if (name.startsWith(DEVICE_NAME_PLACE_HOLDER)) {
            // String.replace substitutes every occurrence of the placeholder, not only the leading
            // one that the startsWith check found.
            name = name.replace(DEVICE_NAME_PLACE_HOLDER, context.getString(getDefaultNameByType(type)));
        }
        return name;
    }

    /**
     * Returns -1 for null or unlisted types. Passed to getCategoryName, -1 hits the default branch
     * and gives device_category_other.
     */
    public static int getCategoryByType(String type) {
        if (type == null) return -1;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return -1;

        return temp.category;
    }

    /**
     * Returns 0 for null or unlisted types. Table rows use only 1, 2 or 5, so 0 never collides
     * with a listed type.
     */
    public static int getConnectType(String type) {
        if (type == null) return 0;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return 0;

        return temp.connectType;
    }

    /**
     * Each code has its own label; codes with no case, such as 9, 10, 12, 13 or -1, all give
     * device_category_other. Category 4 has a label even though no table row uses it.
     */
    @StringRes
    public static int getCategoryName(int category) {
        switch (category) {
            case 0:
                return R.string.device_category_gateway;
            case 1:
                return R.string.device_category_lock;
            case 2:
                return R.string.device_category_camera;
            case 3:
                return R.string.device_category_switch;
            case 4:
                return R.string.device_category_socket;
            case 5:
                return R.string.device_category_safety;
            case 6:
                return R.string.device_category_environment;
            case 7:
                return R.string.device_category_curtain;
            case 8:
                return R.string.device_category_remote_control;
            case 11:
                return R.string.device_category_music;
            case 14:
                return R.string.device_category_loudspeaker_box;
            default:
                return R.string.device_category_other;
        }
    }

    /**
     * Falls back to an empty string rather than null, so callers can test with isEmpty or
     * concatenate without a null check.
     */
    public static String getUrlByType(String type) {
        if (type == null) return "";
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return "";

        return temp.url;
    }

    /**
     * Only the LC_AY row sets this column to true, so every other listed type and every unlisted
     * type gives false.
     */
    public static boolean hasWidget(String type) {
        if (type == null) return false;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return false;

        return temp.hasWidget;
    }

    /**
     * There are three outcomes. A null type gives -128. An unlisted type is matched against fixed
     * non-device widget names. A listed type gives its typeId only when its hasWidget column is
     * true.
     */
    public static int getDeviceTypeID(String type) {
        if (type == null) {
            return -128;
        }
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) {
            // 非设备类型的widget使用负数ID，-128表示无效
            switch (type) {
                // These negative ids can never clash with listed devices, whose typeIds are all
                // positive, because this switch runs only when the map has no entry.
                case "Scene":
                    return -2;
                case "Video":
                    return -3;
                case "environment_det":
                    return -8;
                case "security_sensor":
                    return -7;
                case "Banner":
                    return -1;
                default:
                    return -128;
            }
        } else if (temp.hasWidget) {
            return temp.typeId;
        } else {
            return -128;
        }
    }

    /**
     * HashMap.containsKey accepts null. No null key is ever stored, so a null type gives false.
     */
    public static boolean supportMe(String type) {
        return deviceDataMap.containsKey(type);
    }

    /**
     * Most rows store null in this column. Only LC_AY and LC_AH (LockData) and LC_DT (DTLockData)
     * give a class, so callers get null both for unlisted types and for listed types without one.
     */
    public static Class getDataBeanClassByType(String type) {
        if (type == null) return null;
        DeviceInfoDataBean temp = deviceDataMap.get(type);
        if (temp == null) return null;

        return temp.dataBeanClass;
    }

    /**
     * This does not consult the map, so any non-null string, even an unlisted type, gives true.
     * Only LC_AY and LC_AH are excluded.
     */
    public static boolean getShowStatusInDeviceList(String type) {
        if (type == null) return false;

        if ("LC_AY".equals(type) || "LC_AH".equals(type)) {
            return false;
        }

        return true;
    }

    /**
     * One table row as typed public fields. The map hands out the same instance to every caller,
     * so a change to a field is seen by all later lookups.
     */
    public static class DeviceInfoDataBean {
        public String type;
        /**
         * 设备的typeID
         */
        public int typeId;
        /**
         * 设备的图标
         */
        public int iconRes;
        /**
         * 设备类型的默认名称
         */
        public int nameRes;
        /**
         * 设备所属种类
         */
        public int category;
        /**
         * 本地页面资源路径
         */
        public String url;
        /**
         * 是否有独立的widget
         */
        public boolean hasWidget;
        /**
         * 添加设备的图标，和普通图标区分开
         */
        public int addIconRes;
        /**
         * 信息类
         */
        public Class dataBeanClass;
        /**
         * 连接方式
         */
        public int connectType;

        /**
         * Each index is cast and, for the int and boolean fields, unboxed. A null in index 8
         * yields a null class. A null in an int or boolean column throws NullPointerException
         * during unboxing. A row with fewer than 10 entries throws ArrayIndexOutOfBoundsException.
         */
        public DeviceInfoDataBean(Object[] data) {
            type = (String) data[0];
            typeId = (int) data[1];
            iconRes = (int) data[2];
            nameRes = (int) data[3];
            category = (int) data[4];
            url = (String) data[5];
            hasWidget = (boolean) data[6];
            addIconRes = (int) data[7];
            dataBeanClass = (Class) data[8];
            connectType = (int) data[9];
        }
    }
}
