/*
 * Drives the feedback screen, opened from the Mine tab of a signed-in main screen, and checks what
 * the cloud stored for that account. An empty submit leaves the screen open and stores nothing.
 * Content plus an email is stored once and closes the screen.
 */
package com.elralio.smarthome.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class FeedbackActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    @Test
    public void sendFeedback() {
        Activity main = AppHost.signedIn("13100000060");
        Activity feedback = SettingsActivityTest.fromMine(main, R.id.item_feedback);
        // Empty content is not sent.
        AppHost.click(feedback, R.id.btn_submit);
        // Gives the app time to act on the tap, so the two checks below would catch a send if one
        // happened.
        AppHost.run(300);
        assertFalse(feedback.isFinishing());
        assertTrue(AppHost.cloud().feedbacks("13100000060").isEmpty());

        AppHost.type(feedback, R.id.et_content, "门锁记录加载慢");
        // The typed content is seven characters long, so the input counter's text is expected to
        // contain 7.
        assertTrue(((TextView) feedback.findViewById(R.id.tv_input_count)).getText().toString().contains("7"));
        AppHost.type(feedback, R.id.et_email, "user@example.com");
        AppHost.click(feedback, R.id.btn_submit);
        AppHost.await(feedback::isFinishing);
        List<Map<String, Object>> sent = AppHost.cloud().feedbacks("13100000060");
        // One stored entry, with the text under the content key and the email under the contact
        // key.
        assertEquals(1, sent.size());
        assertEquals("门锁记录加载慢", sent.get(0).get("content"));
        assertEquals("user@example.com", sent.get(0).get("contact"));
    }
}
