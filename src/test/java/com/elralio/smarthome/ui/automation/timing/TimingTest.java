/*
 * Covers timers in two ways. The first test drives the timer editor, the wheel and week picker,
 * and the action picker, then checks the cron text the cloud stores, the texts in the timer list,
 * the enable switch, editing and deletion. The second test calls CronExpresionHelper directly: it
 * turns picker positions, where Monday is 0, into cron week days, where Sunday is 0, and parses
 * cron back into shown texts or picker data. The helpers texts and positions collect the parse
 * callbacks' results into plain values so they can be asserted.
 */
package com.elralio.smarthome.ui.automation.timing;

import static com.elralio.smarthome.AppHost.await;
import static com.elralio.smarthome.AppHost.call;
import static com.elralio.smarthome.ui.automation.AutoKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.AppHost;
import com.elralio.smarthome.AppTestRunner;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.view.ActionAddDialog;
import com.elralio.smarthome.ui.automation.view.WeekPickerView;
import com.elralio.smarthome.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(AppTestRunner.class)
public class TimingTest {

    /**
     * Runs before every test, so each test begins from AppHost's new-process state.
     */
    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Type 1 lists timers; the returned beans carry the cron and the enable flag.
     */
    private static List<AutomationBean> timers() {
        return ((AutomationListBean) call(l -> AutomationApiUnit.getInstance().getAutomationList(1, l))).getScenes();
    }

    /** In the timer picker: the hour and minute wheels, taps on these week days (0 = Monday), save. */
    private static void pick(AddTimingActivity page, int hour, int minute, int... taps) {
        // Wheel positions are the hour and minute themselves: hour 7 and minute 5 show as "07:05".
        TimerSelectorFragment picker = await(() -> page.findFragment(TimerSelectorFragment.class));
        View root = await(picker::getView);
        ((WheelPicker) root.findViewById(R.id.wheel_hour)).setSelectedItemPosition(hour);
        ((WheelPicker) root.findViewById(R.id.wheel_minute)).setSelectedItemPosition(minute);
        ViewGroup week = root.findViewById(R.id.week_picker);
        for (int day : taps) {
            // Each child of the week picker is one day position, and a tap toggles it. In the edit
            // below, taps on 1, 2, 3, 4 and 6 over the saved {0, 6} leave {0, 1, 2, 3, 4}.
            week.getChildAt(day).performClick();
        }
        // The title action confirms the picker and returns to the timer editor.
        titleText(root);
    }

    /**
     * Row 0 of the editor holds the time (tv_timer0) and the day text (tv_timer1).
     */
    private static String header(View root, int id) {
        return ((TextView) at(root, R.id.rv_list, 0, id)).getText().toString();
    }

    /** A timer with time, week days and an action is created, switched off and on, edited and deleted. */
    @Test
    public void timerIsCreatedEnabledEditedAndDeleted() {
        MainActivity main = signedInWith("13600000011", "tm-sw-1", "SW_WL1");
        AddTimingActivity page = (AddTimingActivity) addFromPopup(main, R.id.item_timing);
        AddTimingFragment edit = await(() -> page.findFragment(AddTimingFragment.class));
        View root = await(edit::getView);
        titleText(root);
        // Saving without a name is refused with this prompt.
        assertEquals("请输入定时任务名称", toast());
        ((EditText) await(() -> at(root, R.id.rv_list, 0, R.id.et_name))).setText("Wake");

        at(root, R.id.rv_list, 0, R.id.btn_add_timer).performClick();
        idle();
        // 07:05 on Monday (position 0) and Sunday (position 6).
        pick(page, 7, 5, 0, 6);
        await(() -> header(root, R.id.tv_timer0).equals("07:05"));
        assertEquals("周一 周日", header(root, R.id.tv_timer1));

        at(root, R.id.rv_list, 1, R.id.btn_add).performClick();
        idle();
        AddActionTaskFragment task = await(() -> page.findFragment(AddActionTaskFragment.class));
        String alias = await(() -> MainApplication.getApplication().getDeviceCache().get("tm-sw-1")).getAlias();
        row(task.getView(), R.id.rv_device_list, alias, R.id.item_content).performClick();
        ActionAddDialog d = dialog(ActionAddDialog.class);
        tag(d.findViewById(R.id.layout_content), "开");
        d.findViewById(R.id.btn_ok).performClick();
        titleText(task.getView());
        titleText(root);
        await(page::isFinishing);
        AutomationBean timer = timers().get(0);
        assertEquals("Wake", timer.name);
        // Cron puts the minute first. Monday maps to cron day 1 and Sunday to 0, and the days are
        // written in ascending order: "5 7 * * 0,1".
        assertEquals("5 7 * * 0,1", timer.cron);
        assertEquals(1, timer.enable);

        TimingFragment list = list(main, TimingFragment.class);
        assertEquals("07:05", ((TextView) row(list.getView(), R.id.rv_list, "Wake", R.id.tv_time)).getText().toString());
        assertEquals("周一 周日", ((TextView) row(list.getView(), R.id.rv_list, "Wake", R.id.tv_description)).getText().toString());

        // off, then on again
        row(list.getView(), R.id.rv_list, "Wake", R.id.btn_switch).performClick();
        // The switch turns the timer off at the cloud, then shows the disable toast.
        await(() -> timers().get(0).enable == 0);
        await(() -> main.getString(R.string.timing_task_disable).equals(toast()));
        assertFalse(((CompoundButton) row(list.getView(), R.id.rv_list, "Wake", R.id.btn_switch)).isChecked());
        row(list.getView(), R.id.rv_list, "Wake", R.id.btn_switch).performClick();
        await(() -> timers().get(0).enable == 1);
        assertTrue(((CompoundButton) row(list.getView(), R.id.rv_list, "Wake", R.id.btn_switch)).isChecked());

        // edit: the picker shows the saved time and days; working days at 08:30
        row(list.getView(), R.id.rv_list, "Wake", R.id.item_content).performClick();
        AddTimingActivity change = (AddTimingActivity) AppHost.follow(main);
        View changeRoot = await(() -> change.findFragment(AddTimingFragment.class).getView());
        await(() -> header(changeRoot, R.id.tv_timer0).equals("07:05"));
        // Lets 1200 ms of pending work run before the timer row is tapped.
        AppHost.run(1200);
        at(changeRoot, R.id.rv_list, 0, R.id.layout_timer).performClick();
        idle();
        TimerSelectorFragment picker = await(() -> change.findFragment(TimerSelectorFragment.class));
        View pickerRoot = await(picker::getView);
        // Reopening the picker restores the saved days as positions {0, 6} and the hour wheel at
        // 7.
        assertEquals(new HashSet<>(Arrays.asList(0, 6)), ((WeekPickerView) pickerRoot.findViewById(R.id.week_picker)).getData());
        assertEquals(7, ((WheelPicker) pickerRoot.findViewById(R.id.wheel_hour)).getCurrentItemPosition());
        // Taps 1 to 4 add Tuesday to Friday and tap 6 removes Sunday, leaving Monday to Friday.
        // That is cron days 1 to 5, shown as "工作日".
        pick(change, 8, 30, 1, 2, 3, 4, 6);
        await(() -> header(changeRoot, R.id.tv_timer1).equals("工作日"));
        titleText(changeRoot);
        await(change::isFinishing);
        assertEquals("30 8 * * 1,2,3,4,5", timers().get(0).cron);
        await(() -> ((TextView) row(list.getView(), R.id.rv_list, "Wake", R.id.tv_description)).getText().toString().equals("工作日"));

        row(list.getView(), R.id.rv_list, "Wake", R.id.btn_delete).performClick();
        await(() -> names(list.getView(), R.id.rv_list).isEmpty());
        assertTrue(timers().isEmpty());
    }

    /**
     * A two-slot array carries the callback's results out, since the anonymous class can only
     * write into captured objects. This relies on parseCron calling back before it returns. On
     * error only slot 0 is set, to "error".
     */
    private static String[] texts(String cron) {
        String[] out = new String[2];
        CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
            @Override
            public void onResult(String timeString, String weekString) {
                out[0] = timeString;
                out[1] = weekString;
            }

            @Override
            public void onError() {
                out[0] = "error";
            }
        });
        return out;
    }

    /**
     * Time and days share one sorted set: the time goes in as 1000 + hour * 100 + minute, so 8:30
     * is 1830, 0:00 is 1000 and 23:59 is 3359. These never collide with day positions 0 to 6, and
     * -1 marks an error.
     */
    private static Set<Integer> positions(String cron) {
        Set<Integer> out = new TreeSet<>();
        CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseDataCallback() {
            @Override
            public void onResult(int hour, int minute, Set<Integer> weekPositions) {
                out.add(hour * 100 + minute + 1000);
                out.addAll(weekPositions);
            }

            @Override
            public void onError() {
                out.add(-1);
            }
        });
        return out;
    }

    private static Set<Integer> set(Integer... v) {
        return new TreeSet<>(Arrays.asList(v));
    }

    /** Week picker positions (0 = Monday .. 6 = Sunday) to cron days (0 = Sunday) and back; the texts shown. */
    @Test
    public void cronIsMadeFromThePickerAndReadBack() {
        // Positions 0 and 2 (Monday, Wednesday) become cron days 1 and 3. Positions 5 and 6 become
        // 6 and 0, written "0,6". All seven days collapse to "*".
        assertEquals("30 8 * * 1,3", CronExpresionHelper.createCron(8, 30, set(0, 2)));
        assertEquals("0 22 * * 0,6", CronExpresionHelper.createCron(22, 0, set(5, 6)));
        assertEquals("0 6 * * *", CronExpresionHelper.createCron(6, 0, set(0, 1, 2, 3, 4, 5, 6)));
        // Any chosen day gives repeat flag 1; no day gives 0.
        assertEquals(1, CronExpresionHelper.getRepeatFlag(set(3)));
        assertEquals(0, CronExpresionHelper.getRepeatFlag(set()));
        // once: today while the time is ahead, else tomorrow
        Calendar now = Calendar.getInstance();
        Calendar ahead = (Calendar) now.clone();
        ahead.add(Calendar.MINUTE, 2);
        // Two minutes ahead still falls on today's date. The expected text uses ahead's own date,
        // so a run just before midnight also matches.
        String once = CronExpresionHelper.createCron(ahead.get(Calendar.HOUR_OF_DAY), ahead.get(Calendar.MINUTE), set());
        assertEquals(ahead.get(Calendar.MINUTE) + " " + ahead.get(Calendar.HOUR_OF_DAY) + " " + ahead.get(Calendar.DAY_OF_MONTH)
                + " " + (ahead.get(Calendar.MONTH) + 1) + " *", once);
        Calendar past = (Calendar) now.clone();
        past.add(Calendar.MINUTE, -2);
        Calendar tomorrow = (Calendar) past.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(past.get(Calendar.MINUTE) + " " + past.get(Calendar.HOUR_OF_DAY) + " " + tomorrow.get(Calendar.DAY_OF_MONTH)
                + " " + (tomorrow.get(Calendar.MONTH) + 1) + " *",
                CronExpresionHelper.createCron(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), null));

        // Cron days 1 to 5 read as "工作日", "*" as "每天" and 0,6 as "周末".
        assertEquals(Arrays.asList("08:30", "工作日"), Arrays.asList(texts("30 8 * * 1,2,3,4,5")));
        assertEquals(Arrays.asList("22:00", "每天"), Arrays.asList(texts("0 22 * * *")));
        assertEquals(Arrays.asList("07:05", "周末"), Arrays.asList(texts("5 7 * * 0,6")));
        // Days may arrive unsorted and 7 counts as Sunday: "3,1,7" reads Monday, Wednesday,
        // Sunday. A range such as 2-4 is expanded.
        assertEquals(Arrays.asList("09:00", "周一 周三 周日"), Arrays.asList(texts("0 9 * * 3,1,7")));
        assertEquals(Arrays.asList("09:00", "周二 周三 周四"), Arrays.asList(texts("0 9 * * 2-4")));
        // A fixed day and month read as "仅一次".
        assertEquals(Arrays.asList("08:30", "仅一次"), Arrays.asList(texts("30 8 17 12 *")));
        // Minute 61, a three-field cron and null each end in onError.
        assertEquals("error", texts("61 8 * * *")[0]);
        assertEquals("error", texts("30 8 *")[0]);
        assertEquals("error", texts(null)[0]);

        // Cron day 1 is position 0 (Monday) and cron day 0 is position 6 (Sunday); 8:30 is 1830.
        assertEquals(set(1830, 0, 6), positions("30 8 * * 1,0"));
        assertEquals(set(1000, 0, 1, 2, 3, 4, 5, 6), positions("0 0 * * *"));
        // A one-day cron gives the time but no week positions.
        assertEquals(set(1830), positions("30 8 17 12 *"));
        // Round trip: days made into cron at 23:59 and parsed back must equal the original
        // positions once the time entry 3359 is removed.
        for (Set<Integer> days : Arrays.asList(set(0), set(6), set(1, 5), set(0, 2, 4, 6))) {
            Set<Integer> back = positions(CronExpresionHelper.createCron(23, 59, days));
            back.remove(3359);
            assertEquals(days, back);
        }
    }
}
