/*
 * Holds a curtain's position and operation mode, each as an IntegerValueBean value.
 */
package com.elralio.smarthome.ui.device.curtain.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

public class CurtainData {

    // 窗帘位置
    public IntegerValueBean Position;

    // 窗帘运行模式
    public IntegerValueBean OperationMode;
}
