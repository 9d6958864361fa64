package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported data of the door magnet. Each field stays null until reported.
 */
public class MagneticDetectorData {

    // 门磁状态
    public IntegerValueBean SensorState;

    // 布防模式
    public IntegerValueBean OperationMode;
}
