package com.elralio.smarthome.ui.device.wozailock.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * 门锁的数据解析Bean
 **/
public class LockData {
    /**
     * Each field stays null until reported, so check it before reading.
     */
    public IntegerValueBean Electricit;            //电量
    public IntegerValueBean LockState;            //门锁状态
    public IntegerValueBean Status;
    public IntegerValueBean WiFI_RSSI;            //WiFi信号强度
}
