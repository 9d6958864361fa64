/*
 * Feeds the temperature and humidity sensor's page one reading pair after another from the test
 * cloud. For each pair it checks the shown values, the advice text and the background image. Each
 * pair is awaited until both numbers show before the advice and background are read, so no check
 * sees the previous pair's result.
 */
package com.elralio.smarthome.ui.device.sensor;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class TempHumiDetailActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Values are sent as strings and must show unchanged, so 23.5 and -0.5 keep exactly that text.
     */
    private static void report(String temperature, String humidity) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("CurrentTemperature", temperature);
        p.put("CurrentHumidity", humidity);
        cloud().deviceReport("th-0041", null, p);
    }

    /** The readings, the advice and the background for each band, at the bands' edges. */
    @Test
    public void readingsAdviceAndBackgroundByBand() {
        MainActivity main = DeviceKit.signedInWith("13300000041", "th-0041", "SE_TH");
        Activity page = openFromTab(main, "th-0041");
        assertTrue(page instanceof TempHumiDetailActivity);

        // Pairs sit on band edges: at 18 degrees, humidity 80 gives the damp-cold advice while
        // 79.9 does not; 40 degrees is warm and 41 hot; 18.5 with humidity 30 is still
        // comfortable.
        Object[][] bands = {
                // temperature, humidity, advice, background
                {"23.5", "50", "舒适 温湿度适宜", R.mipmap.bg_temphumi_comfortable},
                {"18", "80", "湿冷 注意保暖，建议除湿", R.mipmap.bg_temphumi_cold},
                {"18", "79.9", "偏冷 注意保暖", R.mipmap.bg_temphumi_cold},
                {"-0.5", "30", "寒冷 防寒保暖，刻不容缓", R.mipmap.bg_temphumi_cold},
                {"10", "29", "干冷 注意保暖，补充水分", R.mipmap.bg_temphumi_cold},
                {"27", "85", "潮湿 影响身体健康，建议除湿", R.mipmap.bg_temphumi_cold},
                {"18.5", "30", "舒适 温湿度适宜", R.mipmap.bg_temphumi_comfortable},
                {"27", "20", "干燥 注意补充水分", R.mipmap.bg_temphumi_hot},
                {"30", "90", "湿热 注意防暑降温，建议除湿", R.mipmap.bg_temphumi_hot},
                {"40", "60", "偏热 注意防暑降温", R.mipmap.bg_temphumi_hot},
                {"41", "60", "炎热 防暑降温，刻不容缓", R.mipmap.bg_temphumi_hot},
                {"35", "10", "干热 注意防暑降温，补充水分", R.mipmap.bg_temphumi_hot},
        };
        for (Object[] b : bands) {
            report((String) b[0], (String) b[1]);
            await(() -> text(page, R.id.tv_temperature).equals(b[0]) && text(page, R.id.tv_humidity).equals(b[1]));
            // The pair is the assert message, so a failure names the reading that missed.
            assertEquals(b[0] + "/" + b[1], b[2], text(page, R.id.tv_content));
            // Backgrounds are compared by the resource id the drawable was made from.
            assertEquals(b[0] + "/" + b[1], b[3],
                    shadowOf(page.findViewById(R.id.layout_root).getBackground()).getCreatedFromResId());
        }
    }
}
