package com.elralio.smarthome.ui.device.sensor.data;

/**
 * Reported data of the temperature and humidity sensor. The values come as text (for example
 * "23.5"), so they are kept as strings. Each field stays null until reported.
 */
public class TempHumiData {

    // 当前温度
    public StringValueBean CurrentTemperature;

    // 当前湿度
    public StringValueBean CurrentHumidity;

    /**
     * One reported property in the form {"value": "23.5", "timestamp": 1700}.
     */
    public static class StringValueBean {
        public String value;
        public long timestamp;
    }
}
