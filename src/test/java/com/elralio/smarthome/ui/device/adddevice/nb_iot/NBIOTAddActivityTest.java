/*
 * Checks the NB-IoT add flow with scanned codes. A code whose cloud type matches the picked GM_HW
 * ends on the success page and is listed, while a code announced as SD_HW ends on the failure
 * page, with the cloud's type-mismatch message as a toast, and is not cached.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.ui.device.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class NBIOTAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** Scan, bind, result; a scanned code of another kind of device ends on the failure page with the cloud's reason. */
    @Test
    public void aScannedDetectorIsBoundOrTheFailurePageShows() {
        AppHost.cloud().deviceAnnounce("869000000000001", "GM_HW", null, null);
        // Announced as SD_HW, so scanning it in a GM_HW flow is a type mismatch.
        AppHost.cloud().deviceAnnounce("869000000000002", "SD_HW", null, null);
        Activity add = AddFlow.addDevice("13500000061");
        NBIOTAddActivity flow = (NBIOTAddActivity) AddFlow.pick(add, "GM_HW");
        AddFlow.scanned(flow, "869000000000001");
        View result = AddFlow.screen(flow, NBIOTAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("GM_HW", AddFlow.listed("869000000000001").type);

        // A second pick from the same add activity starts a new flow for the mismatched code.
        NBIOTAddActivity again = (NBIOTAddActivity) AddFlow.pick(add, "GM_HW");
        AddFlow.scanned(again, "869000000000002");
        View failed = AddFlow.screen(again, NBIOTAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_failed), ((TextView) failed.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("设备类型不符", ShadowToast.getTextOfLatestToast());
        // Waits a little so that a late cache update would show up before the absence is checked.
        AppHost.run(300);
        assertNull(MainApplication.getApplication().getDeviceCache().get("869000000000002"));
    }
}
