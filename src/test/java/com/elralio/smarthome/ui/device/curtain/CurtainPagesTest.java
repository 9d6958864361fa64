/*
 * Checks two curtain detail pages, in a new app process, by driving each one the same way from the
 * device tab of one signed-in account. drive presses close, pause and open, then sets a position
 * from the seek bar, waiting each time for the cloud state and the progress label. It ends with a
 * position the device reports on its own, which both the label and the bar have to follow.
 */
package com.elralio.smarthome.ui.device.curtain;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.cloud;
import static com.elralio.smarthome.ui.device.DeviceKit.awaitState;
import static com.elralio.smarthome.ui.device.DeviceKit.openFromTab;
import static com.elralio.smarthome.ui.device.DeviceKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

@RunWith(AppTestRunner.class)
public class CurtainPagesTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Takes the page and the device id whose cloud state it checks. It assumes the curtain starts
     * at 0%, so close, pause and open each produce a visible change.
     */
    private static void drive(Activity page, String id) {
        page.findViewById(R.id.btn_close).performClick();
        // The expected OperationMode values, 0 after close and 2 after pause, are the ones the
        // page is required to send; Position then has to reach 100 before the label reads 100%.
        awaitState(id, "OperationMode", 0);
        awaitState(id, "Position", 100);
        await(() -> text(page, R.id.tv_progress).equals("100%"));
        page.findViewById(R.id.btn_pause).performClick();
        awaitState(id, "OperationMode", 2);
        page.findViewById(R.id.btn_open).performClick();
        awaitState(id, "Position", 0);
        await(() -> text(page, R.id.tv_progress).equals("0%"));

        SeekBar bar = page.findViewById(R.id.seekBar);
        // Setting the progress from code does not count as a touch, so the stop-tracking callback
        // is called directly through the Robolectric shadow. This is the step that makes the page
        // send Position 45.
        bar.setProgress(45);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        awaitState(id, "Position", 45);
        await(() -> text(page, R.id.tv_progress).equals("45%"));
        // the motor moves by itself
        cloud().deviceReport(id, null, Collections.singletonMap("Position", 70));
        // Both checks are needed: the label shows the reported 70%, and the bar itself is moved
        // from 45 to 70.
        await(() -> text(page, R.id.tv_progress).equals("70%") && bar.getProgress() == 70);
    }

    /** Both curtain pages open, close, stop and go to a position, showing what the motor reports. */
    @Test
    public void curtainOpensClosesStopsAndMoves() {
        MainActivity main = DeviceKit.signedInWith("13300000021", "ic-0021", "IC_WL");
        Activity page = openFromTab(main, "ic-0021");
        assertTrue(page instanceof CurtainDetailActivity);
        assertEquals("0%", text(page, R.id.tv_progress));
        drive(page, "ic-0021");

        // A second curtain type is added to the same account and opened from the same main
        // activity; it is expected to open a different activity class.
        DeviceKit.add("ic2-0021", "IC_WL2");
        Activity page2 = openFromTab(main, "ic2-0021");
        assertTrue(page2 instanceof CurtainWL2DetailActivity);
        drive(page2, "ic2-0021");
    }
}
