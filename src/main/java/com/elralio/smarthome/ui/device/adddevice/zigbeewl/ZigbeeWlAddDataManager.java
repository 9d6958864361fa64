/*
 * Maps a device-type code to the guide content for adding a ZigBee wireless device: two step
 * texts, two step images and a failure hint. All the data sits in one static table of rows. Column
 * 0 holds the type code, columns 1 and 2 the step texts, columns 3 and 4 the step drawable ids,
 * and column 5 the failure hint. Every public getter first finds the row with the same private
 * linear lookup, then reads one fixed column and casts it. Unknown or null types never throw: text
 * getters fall back to an empty string and image getters to the launcher icon. The class keeps no
 * mutable state, so its methods can be called in any order.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import androidx.annotation.DrawableRes;

import com.elralio.smarthome.R;

/**
 * ZigBee无线设备添加的引导页面中文字和图片资源管理
 */
public class ZigbeeWlAddDataManager {

    // 数据框架：{设备类别，第1步文本，第2步文本，第一步图片，第二步图片，失败提示文本}
    private static final Object[][] DATA = {
            {"SW_WL1", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_sw_wl01_1, R.mipmap.image_device_add_sw_wl01_1, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL2", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_sw_wl02_1, R.mipmap.image_device_add_sw_wl02_1, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL3", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_sw_wl03_1, R.mipmap.image_device_add_sw_wl03_1, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL4", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击“z”型按键1次或4次，蓝色指示灯快速闪烁。\n添加成功后，指示灯常亮2秒后熄灭。", R.mipmap.image_device_add_sw_wl04_1, R.mipmap.image_device_add_sw_wl04_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL5", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击“z”型按键1次或4次，蓝色指示灯快速闪烁。\n添加成功后，指示灯常亮2秒后熄灭。", R.mipmap.image_device_add_sw_wl05_1, R.mipmap.image_device_add_sw_wl05_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL6", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击“z”型按键1次或4次，蓝色指示灯快速闪烁。\n添加成功后，指示灯常亮2秒后熄灭。", R.mipmap.image_device_add_sw_wl06_1, R.mipmap.image_device_add_sw_wl06_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WL7", "1、安装电池\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_sw_wl07_1, R.mipmap.image_device_add_sw_wl07_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"IC_WL", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_ic_wl_1, R.mipmap.image_device_add_ic_wl_1, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"IC_WL2", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_ic_wl2_1, R.mipmap.image_device_add_ic_wl2_1, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"HM_WL", "1、安装电池\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_hm_wl_1, R.mipmap.image_device_add_hm_wl_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"DM_WL", "1、安装电池\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_dm_wl_1, R.mipmap.image_device_add_dm_wl_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"GM_WL", "1、接通电源\n2、使设备处于网关的有效通信范围内\n3、上电后蜂鸣器连续响3声，【三色指示灯】呈绿色闪烁，快击【自检】1次，进入快速自检模式，快速自检完成【三色指示灯】呈绿色长亮", "快击【自检】键4次，指示灯闪烁。\n添加成功后，指示灯长亮2秒熄灭", R.mipmap.image_device_add_gm_wl_1, R.mipmap.image_device_add_gm_wl_2, "检查设备是否添加到其他网关内，或长按自检键6s，蜂鸣器响1声后立即松开自检键，系统指示灯呈绿色闪烁4次后熄灭，将设备退出"},
            {"EM_WL", "1、接通电源\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。\n添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_em_wl_1, R.mipmap.image_device_add_em_wl_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SD_WL", "1、安装电池\n2、使设备处于网关的有效通信范围内", "快击设备SET键4次，指示灯快速闪烁。添加成功后，指示灯长亮2秒后熄灭", R.mipmap.image_device_add_sd_wl_1, R.mipmap.image_device_add_sd_wl_2, "检查设备是否添加到其他网关内，或快击SET键8次，指示灯闪烁4次熄灭，将设备退出ZigBee网络后再试"},
            {"LC_DT", "1、安装电池\n2、使设备处于网关的有效通信范围内", "1、双击“*”号键，输入管理员指纹或密码，进入管理员模式，选择3【系统设置】\n2、接下来选择2【智能家居】\n3、接下来选择1【加入物联网】\n4、显示“申请入网成功”后，点击完成", R.mipmap.image_device_add_lc_dt_1, R.mipmap.image_device_add_lc_dt_1, "检查设备是否添加到其他网关内，或将设备退出ZigBee网络后再试"},
            {"SW_YQ1", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "按住开关按键保持5秒，直至指示灯闪烁，表示开关正在配对", R.mipmap.image_device_add_sw_yq1_1, R.mipmap.image_device_add_sw_yq1_1, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_YQ2", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "按住左侧第1个开关按键保持5秒，直至指示灯闪烁，表示开关正在配对", R.mipmap.image_device_add_sw_yq2_1, R.mipmap.image_device_add_sw_yq2_1, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_YQ3", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "按住左侧第1个开关按键保持5秒，直至指示灯闪烁，表示开关正在配对", R.mipmap.image_device_add_sw_yq3_1, R.mipmap.image_device_add_sw_yq3_1, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_YQ4", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "按住左侧第1个开关按键保持5秒，直至指示灯闪烁，表示开关正在配对", R.mipmap.image_device_add_sw_yq4_1, R.mipmap.image_device_add_sw_yq4_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_YQ5", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "按住左侧第1个开关按键保持5秒，直至指示灯闪烁，表示开关正在配对", R.mipmap.image_device_add_sw_yq4_1, R.mipmap.image_device_add_sw_yq4_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"WD_YQ", "1、将水浸感应器通电\n2、使设备处于网关的有效通信范围内", "按住设备上方按键5秒以上，直至指示灯闪烁", R.mipmap.image_device_add_wd_yq_1, R.mipmap.image_device_add_wd_yq_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"GM_YQ", "1、安装电池\n2、使设备处于网关的有效通信范围内", "按住背部黑色按钮5秒，直至指示灯闪烁表示感应器正在配对", R.mipmap.image_device_add_gm_yq_1, R.mipmap.image_device_add_gm_yq_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"RC_LG", "1、安装电池\n2、使设备处于网关的有效通信范围内", "长按设置按键5秒，指示灯由熄灭变成快速闪烁，此时松开手指，添加成功后，指示灯慢闪3次。", R.mipmap.image_device_add_rc_lg_1, R.mipmap.image_device_add_rc_lg_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_LG1", "1、安装电池\n2、使设备处于网关的有效通信范围内", "长按设置按键5秒，指示灯由熄灭变成快速闪烁，此时松开手指，添加成功后，指示灯慢闪3次。", R.mipmap.image_device_add_sw_lg1_1, R.mipmap.image_device_add_sw_lg1_2, "检查设备是否添加到其他网关内，或长按SET键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WZ4", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按开关键5秒，指示灯快速闪烁。\n添加成功后，指示灯熄灭", R.mipmap.image_device_add_sw_wz4_1, R.mipmap.image_device_add_sw_wz4_1, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WZ5", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按设备左边第一个开关键5秒，指示灯快速闪烁。\n添加成功后，指示灯熄灭", R.mipmap.image_device_add_sw_wz5_1, R.mipmap.image_device_add_sw_wz5_1, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_WZ6", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按设备左边第一个开关键5秒，指示灯快速闪烁。\n添加成功后，指示灯熄灭", R.mipmap.image_device_add_sw_wz6_1, R.mipmap.image_device_add_sw_wz6_1, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁4次后，将设备退出ZigBee网络后再试"},
            {"SW_LG2", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按开关键5秒，指示灯由熄灭变成快速闪烁，此时松开手指。\n添加成功后，指示灯慢闪3次", R.mipmap.image_device_add_sw_lg2_1, R.mipmap.image_device_add_sw_lg2_2, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁5次，将设备退网后重新添加"},
            {"SW_LG3", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按开关键5秒，指示灯由熄灭变成快速闪烁，此时松开手指。\n添加成功后，指示灯慢闪3次", R.mipmap.image_device_add_sw_lg3_1, R.mipmap.image_device_add_sw_lg3_2, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁5次，将设备退网后重新添加"},
            {"SW_LG4", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "长按开关键5秒，指示灯由熄灭变成快速闪烁，此时松开手指。\n添加成功后，指示灯慢闪3次", R.mipmap.image_device_add_sw_lg4_1, R.mipmap.image_device_add_sw_lg4_2, "检查设备是否添加到其他网关内，或长按开关键10秒，指示灯闪烁5次，将设备退网后重新添加"},
            {"SW_OR1", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "等待指示灯慢闪\n（如果指示灯没有慢闪，连续按键4次，第五次长按直到指示灯快闪，然后再按一次按键）", R.mipmap.image_device_add_sw_or3_1, R.mipmap.image_device_add_sw_or3_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_OR2", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "等待指示灯慢闪\n（如果指示灯没有慢闪，连续按键4次，第五次长按直到指示灯快闪，然后再按一次按键）", R.mipmap.image_device_add_sw_or2_1, R.mipmap.image_device_add_sw_or2_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
            {"SW_OR3", "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内", "等待指示灯慢闪\n（如果指示灯没有慢闪，连续按键4次，第五次长按直到指示灯快闪，然后再按一次按键）", R.mipmap.image_device_add_sw_or3_1, R.mipmap.image_device_add_sw_or3_2, "检查设备是否添加到其他网关内，将设备退网后重新添加"},
    };

    /**
     * Returns the index of the row whose column 0 equals the given code, or -1 when none does;
     * every getter checks for -1.
     */
    private static int getIndexByType(String type) {
        // A null code is answered before the loop, so it never reaches the equals call and simply
        // counts as not found.
        if (type == null) {
            return -1;
        }
        // Starting at -1 means an empty table, or a code with no match, falls through to the
        // not-found result.
        int index = -1;
        // The scan is linear and runs in table order, so lookup cost grows with the number of
        // rows.
        for (int i = 0; i < DATA.length; i++) {
            // The match is exact and case-sensitive: "SW_WL4" finds index 3, but "sw_wl4" or "
            // SW_WL4" gives -1.
            if (DATA[i][0].equals(type)) {
                index = i;
                // Stopping at the first hit means that if a code were ever listed twice, only its
                // earliest row would be used.
                break;
            }
        }
        return index;
    }

    /**
     * Returns the step 1 guide text from column 1, for example the battery-install steps for
     * "HM_WL".
     */
    public static String getStep1Text(String type) {
        int index = getIndexByType(type);
        // Unknown or null types yield an empty string rather than null, so callers always get a
        // non-null String.
        if (index == -1) {
            return "";
        } else {
            // The cast holds because column 1 of every row is a string literal; a row with another
            // type there would throw ClassCastException here.
            return (String) DATA[index][1];
        }
    }

    /**
     * Uses the same lookup as getStep1Text, but reads the step 2 pairing instruction from column
     * 2.
     */
    public static String getStep2Text(String type) {
        int index = getIndexByType(type);
        // Falls back to an empty string, as for step 1.
        if (index == -1) {
            return "";
        } else {
            return (String) DATA[index][2];
        }
    }

    /**
     * Returns the drawable id for the step 1 picture from column 3; the annotation lets lint check
     * that callers treat it as a resource id.
     */
    @DrawableRes
    public static int getStep1Image(String type) {
        int index = getIndexByType(type);
        // The launcher icon is the placeholder for an unknown or null type, so the result is
        // always a resource id.
        if (index == -1) {
            return R.mipmap.ic_launcher;
        } else {
            // Column 3 holds an autoboxed Integer, so casting the Object to int unboxes it;
            // "SW_WL4" gives R.mipmap.image_device_add_sw_wl04_1.
            return (int) DATA[index][3];
        }
    }

    /**
     * Returns the step 2 picture from column 4. Some rows repeat the step 1 resource here, so
     * "SW_WL1" returns image_device_add_sw_wl01_1 from both image getters.
     */
    @DrawableRes
    public static int getStep2Image(String type) {
        int index = getIndexByType(type);
        if (index == -1) {
            // Uses the same launcher-icon fallback as step 1.
            return R.mipmap.ic_launcher;
        } else {
            // Trace: "SW_WL4" resolves to index 3, and DATA[3][4] unboxes to
            // R.mipmap.image_device_add_sw_wl04_2.
            return (int) DATA[index][4];
        }
    }

    /**
     * Returns the failure hint text from column 5, found by the same lookup as the other getters.
     */
    public static String getFailedTip4Text(String type) {
        int index = getIndexByType(type);
        // Unknown or null types give an empty hint, not null.
        if (index == -1) {
            return "";
        } else {
            // Column 5 is the last column, so every row must hold six entries; a shorter row would
            // throw ArrayIndexOutOfBoundsException here.
            return (String) DATA[index][5];
        }
    }

}
