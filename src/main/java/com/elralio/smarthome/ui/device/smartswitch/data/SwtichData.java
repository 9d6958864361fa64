/*
 * Holds the numbered PowerSwitch_1 to PowerSwitch_4 and EpMode_1 to EpMode_4 values of a switch as
 * public IntegerValueBean fields, with no behavior of its own.
 */
package com.elralio.smarthome.ui.device.smartswitch.data;

import com.elralio.smarthome.support.device.bean.IntegerValueBean;

public class SwtichData {
    public IntegerValueBean PowerSwitch_1;
    public IntegerValueBean PowerSwitch_2;
    public IntegerValueBean PowerSwitch_3;
    public IntegerValueBean PowerSwitch_4;

    public IntegerValueBean EpMode_1;
    public IntegerValueBean EpMode_2;
    public IntegerValueBean EpMode_3;
    public IntegerValueBean EpMode_4;
}
