package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported data of the mechanical arm (valve manipulator). Each field stays null until reported.
 */
public class MechanicalArmData {

    // 机械手位置
    public IntegerValueBean Position;

    // 运行模式
    public IntegerValueBean OperationMode;
}
