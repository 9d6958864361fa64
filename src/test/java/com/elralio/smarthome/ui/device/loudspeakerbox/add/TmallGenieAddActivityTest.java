/*
 * Opens each speaker's add page from the device add page and checks that it shows the type's
 * default name and its binding hint. The add page stays open underneath, so once back finishes the
 * first speaker's page, the second is picked from that same add page.
 */
package com.elralio.smarthome.ui.device.loudspeakerbox.add;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.AddFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TmallGenieAddActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The two speakers' pages tell how they are joined to the account; back leaves them. */
    @Test
    public void theSpeakerPagesShowTheirSteps() {
        Activity add = AddFlow.addDevice("13500000111");
        Activity tmall = AddFlow.pick(add, "LB_TM");
        assertTrue(tmall instanceof TmallGenieAddActivity);
        assertNotNull(AddFlow.find(tmall.getWindow().getDecorView(), tmall.getString(R.string.device_default_name_LB_TM)));
        assertNotNull(AddFlow.find(tmall.getWindow().getDecorView(), "在音箱的应用中绑定本账号后，即可语音控制设备"));
        tmall.onBackPressed();
        // Finishing is awaited rather than asserted at once, since the page may close only after
        // the back press returns.
        AppHost.await(tmall::isFinishing);

        Activity xiaobai = AddFlow.pick(add, "LB_XB");
        assertTrue(xiaobai instanceof LBXiaobaiAddActivity);
        assertNotNull(AddFlow.find(xiaobai.getWindow().getDecorView(), xiaobai.getString(R.string.device_default_name_LB_XB)));
        assertNotNull(AddFlow.find(xiaobai.getWindow().getDecorView(), "请按音箱说明书完成联网后，再绑定本账号"));
    }
}
