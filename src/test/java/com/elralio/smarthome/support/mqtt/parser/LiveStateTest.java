/*
 * Checks how the app reacts to device reports pushed by the fake cloud. Each test signs up, then
 * announces and binds devices through DeviceApiUnit, launches MainActivity, waits until it is
 * subscribed and settles pending list refreshes. After that, report sends one key/value and blocks
 * until a condition on MainApplication's device cache, a RecyclerView row, a notification, an
 * EventBus event or an alarm holds. report therefore never returns before the app has reacted.
 * settle has to come before the first report, or a late refresh would replace the changed Device.
 */
package com.elralio.smarthome.support.mqtt.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.ApiConstant;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.ThingRegistEvent;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.ui.device.DeviceKit;
import com.elralio.smarthome.ui.home.widget.HomeWidgetRecord;
import com.elralio.smarthome.ui.main.DeviceFragment;
import com.elralio.smarthome.ui.main.HomeFragment;
import com.elralio.smarthome.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class LiveStateTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Reads the live device cache; the result is null once a device has left it, as the SystemInit
     * step expects.
     */
    static Device cached(String id) {
        return MainApplication.getApplication().getDeviceCache().get(id);
    }

    /** The device reports; returns once the app shows it heard. */
    static void report(String id, String identifier, String key, Object value, Callable<Boolean> heard) {
        // The report carries exactly one key with its value, under the given identifier.
        AppHost.cloud().deviceReport(id, identifier, Collections.singletonMap(key, value));
        AppHost.await(heard);
    }

    static View row(RecyclerView rv, int position) {
        // RecyclerView binds rows only during layout, so it is measured and laid out at an exact
        // 1080 by 8000 size first. Without this, findViewHolderForAdapterPosition has no holder to
        // return for the positions read here, up to position 3 of the home list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void reportsReachTheCacheTheScreensAndTheNotifications() {
        AppHost.signUp("13200000021", "abc12345");
        // Each pair is {device id, product code}; the device is announced to the fake cloud, then
        // bound to the new account.
        for (String[] d : new String[][]{{"home-live-sw", "SW_WZ1"}, {"home-live-gas", "GM_WL"}}) {
            AppHost.cloud().deviceAnnounce(d[0], d[1], null, null);
            AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice(d[0], d[1], l));
        }
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        // Waits until both devices are cached and the device tab shows two rows before waiting for
        // the subscription.
        AppHost.await(() -> cached("home-live-sw") != null && cached("home-live-gas") != null);
        RecyclerView list = main.findFragment(DeviceFragment.class).getView().findViewById(R.id.rv_device_list);
        AppHost.await(() -> list.getAdapter().getItemCount() == 2);
        AppHost.awaitSubscribed();
        // the start's device list refreshes are answered: a later one would replace the Device that
        // a report changed
        AppHost.settle();

        // Property: the cached state changes
        report("home-live-sw", "Property", "PowerSwitch_1", 1, () -> Integer.valueOf(1).equals(DeviceKit.reported("home-live-sw", "PowerSwitch_1")));

        // ThingStatus: the device goes offline in the cache and on the device tab
        report("home-live-gas", "ThingStatus", "Status", 0, () -> cached("home-live-gas").status == 0);
        String offline = main.getString(R.string.offline);
        // The offline row may sit at position 0 or 1, so both rows are checked; row lays the list
        // out again on each poll, so the text is current.
        AppHost.await(() -> {
            for (int i = 0; i < 2; i++) {
                TextView status = row(list, i).findViewById(R.id.tv_status);
                if (status.getVisibility() == View.VISIBLE && offline.contentEquals(status.getText())) {
                    return true;
                }
            }
            return false;
        });
        // The gas device is brought back online before the alarm report that follows.
        report("home-live-gas", "ThingStatus", "Status", 1, () -> cached("home-live-gas").status == 1);

        // an alarm: a notification (push), and the home record card shows the new record
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // SensorState 1 from the gas device counts as an alarm; the wait ends on the first posted
        // notification, whose text is then checked.
        report("home-live-gas", "Property", "SensorState", 1, () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(shadowOf(n).getContentText().toString().endsWith("检测到燃气泄漏"));
        RecyclerView home = main.findFragment(HomeFragment.class).getView().findViewById(R.id.rv_home);
        AppHost.await(() -> home.getAdapter() != null);
        // Position 3 of the home list must be the record widget, otherwise the cast fails.
        HomeWidgetRecord records = (HomeWidgetRecord) row(home, 3);
        RecyclerView recordList = records.findViewById(R.id.rv_record_list);
        AppHost.await(() -> recordList.getAdapter().getItemCount() == 1);

        // SystemInit: the device was reset and leaves the cache and the device tab
        report("home-live-sw", "SystemInit", "x", 0, () -> cached("home-live-sw") == null);
        // The device tab drops to one row, and the gas device is what remains in the cache.
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        assertNull(cached("home-live-sw"));
        assertEquals("home-live-gas", cached("home-live-gas").deviceId);

        // The keep-alive check is a wake-up alarm on the clock that runs in deep sleep; when it is
        // due it holds the CPU awake for the check and lets go after it.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is taken to be the keep-alive check; firing it by hand stands
        // in for the clock reaching its time.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, check.getType());
        shadowOf(alarms).fireAlarm(check);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A hold count of exactly 1 together with isHeld false means the lock was taken once and
        // released after the check.
        AppHost.await(() -> shadowOf(lock).getTimesHeld() == 1 && !lock.isHeld());
    }

    /**
     * Records each ThingRegistEvent on the main thread as "thingId productCode". The
     * CopyOnWriteArrayList lets the await lambda read ids while the subscriber adds to it without
     * a ConcurrentModificationException.
     */
    public static class Joins {
        final List<String> ids = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(ThingRegistEvent event) {
            ids.add(event.thingId + " " + event.productCode);
        }
    }

    @Test
    public void aJoinedChildIsAnnouncedAndGoesOfflineWithItsGateway() {
        AppHost.signUp("13200000022", "abc12345");
        // The gateway is announced with a password and bound with that same password.
        AppHost.cloud().deviceAnnounce("home-live-gw", "GW_ZIG", null, "gwpass");
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("home-live-gw", "GW_ZIG", "gwpass", l));
        AppHost.follow(AppHost.launch());
        AppHost.await(() -> cached("home-live-gw") != null);
        AppHost.awaitSubscribed();
        AppHost.settle();
        // A first Property report confirms that reports from the gateway reach the cache before
        // the join is tried.
        report("home-live-gw", "Property", "LED", 1, () -> Integer.valueOf(1).equals(DeviceKit.reported("home-live-gw", "LED")));
        Joins joins = new Joins();
        // The subscriber is registered before the join so the event cannot be missed, and the
        // finally block removes it even if an await fails.
        EventBus.getDefault().register(joins);
        try {
            // ThingRegist: the app hears of the child that joined through its open gateway
            AppHost.await(() -> {
                PublishHelper.publishRequest(MQTTCmdHelper.createAccessNetwork("home-live-gw"));
                AppHost.run(300);
                return AppHost.cloud().deviceAnnounce("home-live-door", "DM_WL", "home-live-gw", null);
            });
            AppHost.await(() -> joins.ids.contains("home-live-door DM_WL"));
        } finally {
            EventBus.getDefault().unregister(joins);
        }
        // The child is bound only after its join event, then the cache is refreshed so it shows up
        // online.
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("home-live-door", "DM_WL", l));
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        AppHost.await(() -> cached("home-live-door") != null && cached("home-live-door").isOnLine());
        // the refresh that the ThingRegist started is answered too
        AppHost.settle();

        // the gateway goes offline: so does its child, in the cache
        report("home-live-gw", "ThingStatus", "Status", 0, () -> cached("home-live-gw").status == 0);
        // The child goes offline together with its gateway.
        assertEquals(0, cached("home-live-door").status);
        report("home-live-gw", "ThingStatus", "Status", 1, () -> cached("home-live-gw").status == 1);
        // When the gateway comes back online, the child stays offline.
        assertEquals(0, cached("home-live-door").status);

        // ThingRetireNet: the child left its network, offline but still known
        cached("home-live-door").status = 1;
        report("home-live-door", "ThingRetireNet", "x", 0, () -> cached("home-live-door").status == 0);
    }

    @Test
    public void aDeviceTakenOverByAnotherAccountLeavesTheCache() throws Exception {
        AppHost.signUp("13200000052", "abc12345");
        // The first account's token is saved before the second sign-up replaces it.
        String otherToken = Preference.getPreferences().getAppToken();
        AppHost.signUp("13200000051", "abc12345");
        AppHost.cloud().deviceAnnounce("home-live-tv", "SW_WZ1", null, null);
        AppHost.call(l -> DeviceApiUnit.getInstance().bindDevice("home-live-tv", "SW_WZ1", l));
        MainActivity main = (MainActivity) AppHost.follow(AppHost.launch());
        RecyclerView list = main.findFragment(DeviceFragment.class).getView().findViewById(R.id.rv_device_list);
        AppHost.await(() -> list.getAdapter().getItemCount() == 1);
        AppHost.awaitSubscribed();
        AppHost.settle();
        report("home-live-tv", "Property", "PowerSwitch_1", 1, () -> Integer.valueOf(1).equals(DeviceKit.reported("home-live-tv", "PowerSwitch_1")));
        // the other account binds the device: the cloud sends this one the "unbind" notice
        HttpURLConnection bind = (HttpURLConnection) new URL(ApiConstant.url_bind_device + "?thingId=home-live-tv&productCode=SW_WZ1").openConnection();
        bind.setRequestProperty("W-TOKEN", otherToken);
        assertEquals(200, bind.getResponseCode());
        bind.disconnect();
        // The takeover notice first removes the device from the cache, and then its row disappears
        // from the device tab.
        AppHost.await(() -> cached("home-live-tv") == null);
        AppHost.await(() -> list.getAdapter().getItemCount() == 0);
    }
}
