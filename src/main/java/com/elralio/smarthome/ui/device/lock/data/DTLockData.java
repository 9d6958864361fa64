/*
 * Holds the door lock's parsed state as public IntegerValueBean fields: battery charge and level,
 * lock state, deadbolt state and a status value.
 */
package com.elralio.smarthome.ui.device.lock.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

/**
 * 门锁的数据解析Bean
 **/
public class DTLockData {
    public IntegerValueBean Electricit;            //电量
    public IntegerValueBean LockState;
    public IntegerValueBean BackLockState;        //反锁状态
    public IntegerValueBean ElectricitLevel;      //电量水平
    public IntegerValueBean Status;
}
