/*
 * Runs the music player's add flow against the test cloud: the device is announced, the add page
 * opens the BM_XW flow, and codes are fed to its waiting screen. A bare serial is refused with a
 * toast, and the flow returns to the tip view found at the start. A JSON object whose deviceSN
 * names the device ends on the result screen, with the device listed as BM_XW.
 */
package com.elralio.smarthome.ui.device.music.add;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AddFlow;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class XWMusicAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The player's code is JSON with its deviceSN; other text is refused and the flow steps back. */
    @Test
    public void aScannedPlayerIsBound() {
        AppHost.cloud().deviceAnnounce("XW0000000001", "BM_XW", null, null);
        Activity add = AddFlow.addDevice("13500000081");
        XWMusicAddActivity flow = (XWMusicAddActivity) AddFlow.pick(add, "BM_XW");
        View tip = AddFlow.screen(flow, XWMusicAddTip1Fragment.class);
        tip.findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, XWMusicAddWaitingFragment.class);
        // The same serial as plain text, without the JSON wrapper, is refused.
        AddFlow.scanned(flow, "XW0000000001");
        assertEquals("二维码无法识别", ShadowToast.getTextOfLatestToast());
        AppHost.await(tip::isShown);

        tip.findViewById(R.id.btn_next).performClick();
        AddFlow.screen(flow, XWMusicAddWaitingFragment.class);
        AddFlow.scanned(flow, "{\"deviceSN\":\"XW0000000001\"}");
        View result = AddFlow.screen(flow, NBIOTAddResultFragment.class);
        assertEquals(flow.getString(R.string.add_success), ((TextView) result.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("BM_XW", AddFlow.listed("XW0000000001").type);
    }
}
