package com.elralio.smarthome.ui.device.safety.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * Reported data of gas, smoke and water detectors. Each field stays null until reported.
 */
public class CombustibleGasDetectorData {

    // 传感器状态
    public IntegerValueBean SensorState;

    // 布防模式
    public IntegerValueBean OperationMode;

    // 电池电量
    public IntegerValueBean BatteryPercentage;
}
