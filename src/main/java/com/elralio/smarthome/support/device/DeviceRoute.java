/*
 * Opens the detail screen for a device. The Device overload checks for null and passes its type
 * and deviceId to the String overload. That overload checks both values are non-empty, puts the id
 * into an Intent under the "deviceId" extra, picks the target activity class by matching the type
 * code in a switch, and starts it through the given context. Several type codes share one screen,
 * so groups of cases fall through to a single setClass. A type code with no matching case leaves
 * the method without starting anything, and callers get no signal that nothing opened.
 */
package com.elralio.smarthome.support.device;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elralio.smarthome.ui.device.curtain.CurtainDetailActivity;
import com.elralio.smarthome.ui.device.curtain.CurtainWL2DetailActivity;
import com.elralio.smarthome.ui.device.eques.EquesDetailActivity;
import com.elralio.smarthome.ui.device.gateway.GatewayDetailActivity;
import com.elralio.smarthome.ui.device.lock.DTLockDetailActivity;
import com.elralio.smarthome.ui.device.lock.LSLockDetailActivity;
import com.elralio.smarthome.ui.device.music.XWMusicDetailActivity;
import com.elralio.smarthome.ui.device.safety.CombustibleGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HWSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.HumanBodyMonitorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MagneticDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.MechanicalArmDetailActivity;
import com.elralio.smarthome.ui.device.safety.WLSmokeDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQGasDetectorDetailActivity;
import com.elralio.smarthome.ui.device.safety.YQWaterDetectorDetailActivity;
import com.elralio.smarthome.ui.device.sensor.TempHumiDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.FourKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandRemoteControlDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.LegrandSceneSw1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.SmartSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.ThreeKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.TwoKeysSwitchDetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch1DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch2DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLMetalSwitch3DetailActivity;
import com.elralio.smarthome.ui.device.smartswitch.WLSceneSwitchDetailActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockDetailActivity;

/**
 * 设备路由分发器
 */
public class DeviceRoute {

    /**
     * 针对Device对象启动对应的设备详情页activity
     * @param context
     * @param device
     */
    public static void startDetailActivity(Context context,Device device) {

        // A null device is ignored silently: no screen opens and no error is raised.
        if (device == null) {
            return;
        }
        // Only type and deviceId are forwarded, so no other state on the Device reaches the detail
        // screen.
        startDetailActivity(context,device.type,device.deviceId);
    }

    /**
     * 根据设备类型和id决定对应的页面
     * @param context
     * @param deviceType
     * @param deviceId
     */
    public static void startDetailActivity(Context context,String deviceType,String deviceId) {

        // TextUtils.isEmpty treats null and "" alike, so a device lacking either value opens
        // nothing.
        if ( TextUtils.isEmpty(deviceType) || TextUtils.isEmpty(deviceId) ) {
            return;
        }

        // 准备参数
        Intent intent = new Intent();
        // The extra is set before the class is chosen. Every branch reuses this one Intent, and
        // for an unknown type it is simply dropped.
        intent.putExtra("deviceId",deviceId);
        // A String switch compares with equals, so matching is exact and case-sensitive: "sw_wv"
        // or " SW_WV" reaches the default branch and nothing opens.
        switch (deviceType) {
            case "LC_AY":
                // 卧在智能锁
                intent.setClass(context, WozailockDetailActivity.class);
                break;
            // LC_AH opens the same lock screen as LC_AY, and DeviceTypeIdUtil tells the two codes
            // apart only by the id's first character.
            case "LC_AH":
                // 卧在智能锁
                intent.setClass(context, WozailockDetailActivity.class);
                break;
            case "LC_DT":
                // 门锁
                intent.setClass(context, DTLockDetailActivity.class);
                break;
            case "LC_LS":
                // 门锁
                intent.setClass(context, LSLockDetailActivity.class);
                break;
            // SW_TW goes to the three-key screen, the same one used by the group of three-key
            // codes further down.
            case "SW_TW":
                // 三开关智能开关
                intent.setClass(context, ThreeKeysSwitchDetailActivity.class);
                break;
            // The cases from SW_WV to SW_OR1 have no statements of their own and fall through. For
            // example, "SW_WZ4" falls to this setClass and opens SmartSwitchDetailActivity.
            case "SW_WV":
            case "SW_WZ1":
            case "SW_WZ4":
            case "SW_WL1":
            case "SW_YQ1":
            case "SW_YQ4":
            case "SW_LG2":
            case "SW_OR1":
                // 单开关智能开关
                intent.setClass(context, SmartSwitchDetailActivity.class);
                break;
            // This is a fall-through group: all seven two-key codes end at
            // TwoKeysSwitchDetailActivity.
            case "SW_WL2":
            case "SW_YQ2":
            case "SW_YQ5":
            case "SW_WZ2":
            case "SW_WZ5":
            case "SW_LG3":
            case "SW_OR2":
                // 双开关
                intent.setClass(context, TwoKeysSwitchDetailActivity.class);
                break;
            case "SW_WL3":
            case "SW_YQ3":
            case "SW_TH1":
            case "SW_WZ3":
            case "SW_WZ6":
            case "SW_LG4":
            case "SW_OR3":
                // 三开关
                intent.setClass(context, ThreeKeysSwitchDetailActivity.class);
                break;
            case "SW_TH2":
                // 四开关
                intent.setClass(context, FourKeysSwitchDetailActivity.class);
                break;
            // SW_WL4, SW_WL5 and SW_WL6 each get their own screen rather than joining the one-,
            // two- and three-key groups used by the other SW_WL codes.
            case "SW_WL4":
                intent.setClass(context, WLMetalSwitch1DetailActivity.class);
                break;
            case "SW_WL5":
                intent.setClass(context, WLMetalSwitch2DetailActivity.class);
                break;
            case "SW_WL6":
                intent.setClass(context, WLMetalSwitch3DetailActivity.class);
                break;
            case "SW_WL7":
                // 场景开关
                intent.setClass(context, WLSceneSwitchDetailActivity.class);
                break;
            case "SE_TH":
                // 温湿度传感器
                intent.setClass(context, TempHumiDetailActivity.class);
                break;
            case "GM_HW":
                // 气体报警器
                intent.setClass(context, HWGasDetectorDetailActivity.class);
                break;
            case "GM_WL":
                // 可燃气体报警器
                intent.setClass(context, CombustibleGasDetectorDetailActivity.class);
                break;
            case "WD_YQ":
                // 水浸报警器
                intent.setClass(context, YQWaterDetectorDetailActivity.class);
                break;
            case "GM_YQ":
                // 气体报警器
                intent.setClass(context, YQGasDetectorDetailActivity.class);
                break;
            case "SD_WL":
                // 烟雾传感器
                intent.setClass(context, WLSmokeDetectorDetailActivity.class);
                break;
            case "SD_HW":
                // 烟雾传感器
                intent.setClass(context, HWSmokeDetectorDetailActivity.class);
                break;
            case "DM_WL":
                // 门磁传感器
                intent.setClass(context, MagneticDetectorDetailActivity.class);
                break;
            case "EM_WL":
                // 机械臂
                intent.setClass(context, MechanicalArmDetailActivity.class);
                break;
            case "HM_WL":
                // 人体传感器
                intent.setClass(context, HumanBodyMonitorDetailActivity.class);
                break;
            // IC_BT and IC_WL share one curtain screen, while IC_WL2 below has a separate one.
            // Matching is exact, so "IC_WL2" never lands here.
            case "IC_BT":
            case "IC_WL":
                // 窗帘
                intent.setClass(context, CurtainDetailActivity.class);
                break;
            case "IC_WL2":
                // 窗帘
                intent.setClass(context, CurtainWL2DetailActivity.class);
                break;
            case "BM_XW":
                // 音乐系统
                intent.setClass(context, XWMusicDetailActivity.class);
                break;
            case "RC_LG":
                // 遥控器
                intent.setClass(context, LegrandRemoteControlDetailActivity.class);
                break;
            case "SW_LG1":
                // 场景开关
                intent.setClass(context, LegrandSceneSw1DetailActivity.class);
                break;
            case "CM_YK":
                // 智能监控
                intent.setClass(context, EquesDetailActivity.class);
                break;
            // Every gateway code listed here opens the same GatewayDetailActivity.
            case "GW_PAD":
            case "GW_ZIG":
            case "GW_WL04":
            case "GW_WL02":
            case "GW_YQ":
            case "GW_TH":
            case "GW_OR":
                // 各种网关
                intent.setClass(context, GatewayDetailActivity.class);
                break;
            // Unlisted types return before startActivity, so a new device type needs its own case
            // here to get a detail screen.
            default:
                return;
        }
        // This is reached only after a case has chosen a target class. The Intent sets no flags,
        // so the launch uses whatever task behaviour the passed context provides.
        context.startActivity(intent);
    }

}
