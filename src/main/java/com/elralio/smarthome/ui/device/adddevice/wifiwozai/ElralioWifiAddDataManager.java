/*
 * Each public getter first resolves a row with getIndexByType and then casts one column of the
 * constant table to a String or a drawable int. The getters share nothing but this read-only
 * table, so they can be called in any order and from any screen of the flow.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import androidx.annotation.DrawableRes;

import com.elralio.smarthome.R;

/**
 * Static lookup of setup text and images per Elralio Wi-Fi device type. A null or unknown type gets
 * empty text and the launcher icon.
 */
public class ElralioWifiAddDataManager
{
    /**
     * 数组 index 0: 我在Wifi设备的type字段
     * 数组 index 1: 步骤1的文字描述
     * 数组 index 2: 步骤2的文字描述
     * 数组 index 3: 步骤1的设备图片
     * 数组 index 4: 步骤2的设备图片
     * 数组 index 5: 失败说明页第四个Tip的内容
     */
    private static final Object[][] DATA = new Object[][]{
            {"GW_ZIG",
                    "1、接通网关电源\n2、长按SET键5秒开始配网",
                     "", R.mipmap.image_device_add_gw_zig_1, R.mipmap.image_device_add_gw_zig_1, ""},

            {"SW_WZ1",
                    "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、长按开关键5秒开始配网",
                    "", R.mipmap.image_device_add_sw_wz1_1, R.mipmap.image_device_add_sw_wz1_1, ""},

            {"SW_WZ2",
                    "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、长按左边第一个开关键5秒开始配网",
                    "", R.mipmap.image_device_add_sw_wz2_1, R.mipmap.image_device_add_sw_wz2_1, ""},

            {"SW_WZ3",
                    "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、长按左边第一个开关键5秒开始配网",
                    "", R.mipmap.image_device_add_sw_wz3_1, R.mipmap.image_device_add_sw_wz3_1, ""},

            {"IC_BT",
                    "1、安装设备，接入电源线\n（注：安装前请先关闭电源，电工作业危险，非专业人士不得擅自操作）\n2、使设备处于网关的有效通信范围内\n3、按SET键3次开始配网",
                    "", R.mipmap.image_device_add_ic_bt_1, R.mipmap.image_device_add_ic_bt_1, ""},

            {"GW_TH",
                    "1、接通网关电源\n2、长按SET键5秒开始配网",
                    "", R.mipmap.device_icon_gw_th, R.mipmap.device_icon_gw_th, ""},
    };

    /**
     * Scans column 0 in order and compares with equals, so the match is case-sensitive and the
     * first matching row wins. For example, "SW_WZ2" stops at index 2, while "sw_wz2" and null
     * both give -1.
     */
    private static int getIndexByType(String type)
    {
        if (type == null)
            return -1;
        int index = -1;
        for (int i = 0; i < DATA.length; i++)
        {
            if (DATA[i][0].equals(type))
            {
                index = i;
                break;
            }
        }
        return index;
    }


    public static String getStep1Text(String type)
    {
        int index = getIndexByType(type);
        if (index == -1)
            return "";
        // The cast holds because column 1 is a String literal in every row.
        return (String) DATA[index][1];
    }


    public static String getStep2Text(String type)
    {
        int index = getIndexByType(type);
        if (index == -1)
            return "";
        // Column 2 is an empty string in every row, so a known type also gets "" here.
        return (String) DATA[index][2];
    }


    @DrawableRes
    public static int getStep1Image(String type)
    {
        int index = getIndexByType(type);
        if (index == -1)
            return R.mipmap.ic_launcher;
        // The int cast unboxes the Integer that was autoboxed from the mipmap id when the table
        // was built.
        return (int) DATA[index][3];
    }


    @DrawableRes
    public static int getStep2Image(String type)
    {
        int index = getIndexByType(type);
        if (index == -1)
            return R.mipmap.ic_launcher;
        // In every row column 4 holds the same id as column 3, so step 2 shows the same image as
        // step 1.
        return (int) DATA[index][4];
    }


    public static String getFailedTip4Text(String type)
    {
        int index = getIndexByType(type);
        if (index == -1)
            return "";
        // Column 5 is an empty string in every row, so a known type also returns "".
        return (String) DATA[index][5];
    }

}
