package com.elralio.smarthome.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.ui.device.curtain.data.CurtainData;
import com.elralio.smarthome.ui.device.lock.data.DTLockData;
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.ui.device.safety.data.HumanBodyMonitorData;
import com.elralio.smarthome.ui.device.safety.data.MagneticDetectorData;
import com.elralio.smarthome.ui.device.safety.data.MechanicalArmData;
import com.elralio.smarthome.ui.device.sensor.data.TempHumiData;
import com.elralio.smarthome.ui.device.smartswitch.data.SwtichData;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The device pages' data classes read the reported properties as the cloud sends them ({name: {value, timestamp}}). */
@RunWith(AppTestRunner.class)
public class DeviceDataTest {

    private static String reported(Object... nameValue) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < nameValue.length; i += 2) {
            Object v = nameValue[i + 1];
            b.append(i == 0 ? "" : ",").append('"').append(nameValue[i]).append("\":{\"value\":")
                    .append(v instanceof String ? "\"" + v + "\"" : v).append(",\"timestamp\":1700}");
        }
        return b.append('}').toString();
    }

    @Test
    public void reportedPropertiesParse() {
        SwtichData sw = JSON.parseObject(reported("PowerSwitch_1", 1, "PowerSwitch_4", 0, "EpMode_3", 1), SwtichData.class);
        assertEquals(1, sw.PowerSwitch_1.value);
        assertEquals(0, sw.PowerSwitch_4.value);
        assertEquals(1, sw.EpMode_3.value);
        assertEquals(1700, sw.EpMode_3.timestamp);
        assertNull(sw.PowerSwitch_2);

        CurtainData curtain = JSON.parseObject(reported("Position", 45, "OperationMode", 2), CurtainData.class);
        assertEquals(45, curtain.Position.value);
        assertEquals(2, curtain.OperationMode.value);

        CombustibleGasDetectorData gas = JSON.parseObject(reported("SensorState", 1, "OperationMode", 1, "BatteryPercentage", 35),
                CombustibleGasDetectorData.class);
        assertEquals(1, gas.SensorState.value);
        assertEquals(1, gas.OperationMode.value);
        assertEquals(35, gas.BatteryPercentage.value);
        assertEquals(1, JSON.parseObject(reported("SensorState", 1), HumanBodyMonitorData.class).SensorState.value);
        assertEquals(1, JSON.parseObject(reported("OperationMode", 1), MagneticDetectorData.class).OperationMode.value);
        MechanicalArmData arm = JSON.parseObject(reported("Position", 1, "OperationMode", 2), MechanicalArmData.class);
        assertEquals(1, arm.Position.value);
        assertEquals(2, arm.OperationMode.value);

        // readings come as text or as numbers
        TempHumiData th = JSON.parseObject(reported("CurrentTemperature", "23.5", "CurrentHumidity", 61), TempHumiData.class);
        assertEquals("23.5", th.CurrentTemperature.value);
        assertEquals("61", th.CurrentHumidity.value);

        LockData lock = JSON.parseObject(reported("Electricit", 80, "LockState", 1, "WiFI_RSSI", -60), LockData.class);
        assertEquals(80, lock.Electricit.value);
        assertEquals(1, lock.LockState.value);
        assertEquals(-60, lock.WiFI_RSSI.value);
        DTLockData dt = JSON.parseObject(reported("BackLockState", 1, "ElectricitLevel", 2), DTLockData.class);
        assertEquals(1, dt.BackLockState.value);
        assertEquals(2, dt.ElectricitLevel.value);
    }
}
