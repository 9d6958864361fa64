/*
 * Lets the user pick an hour, a minute and a set of week days, and converts between that choice
 * and a cron string through CronExpresionHelper in both directions. initView fills the wheels so
 * that each item's position equals its value, and initData relies on that: it selects positions
 * straight from the parsed numbers, so it must run after initView. save reads the positions back
 * as the hour and minute and builds both the cron and the repeat flag from the same day set.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.os.Bundle;
import android.view.View;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.event.automation.TimerCronSettingEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.automation.view.WeekPickerView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Picks the time and week days of a timer. The "cron" argument, when it can be parsed, preselects
 * the wheels and days; otherwise the current time is shown. Saving posts a TimerCronSettingEvent
 * with the new cron (see CronExpresionHelper) and goes back; no day chosen means the timer runs
 * once.
 */
public class TimerSelectorFragment extends BaseSupportFragment {
    private TitleView titleView;
    /**
     * The selected item position is used directly as the hour or minute, never the item text.
     */
    private WheelPicker wheel_hour;
    private WheelPicker wheel_minute;
    private WeekPickerView week_picker;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_timer_selector;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.timing))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                })
                .right(getString(R.string.save), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                });

        wheel_hour = rootView.findViewById(R.id.wheel_hour);
        wheel_minute = rootView.findViewById(R.id.wheel_minute);
        week_picker = rootView.findViewById(R.id.week_picker);

        // Wheel positions equal the values: hours 0-23, minutes 0-59.
        List<String> hours = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        // One loop fills both lists, and hours stop at 24; for example, i = 5 adds "05" to both
        // lists, while i = 30 adds only to minutes.
        for (int i = 0; i < 60; i++) {
            if (i < 24) {
                hours.add(getDoubleDigitString(i));
            }
            minutes.add(getDoubleDigitString(i));
        }
        wheel_hour.setData(hours);
        wheel_minute.setData(minutes);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Without arguments or without a "cron" key, null is handed to parseCron as it is.
        String cron = null;
        Bundle args = getArguments();
        if (args != null) {
            cron = args.getString("cron");
        }
        CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseDataCallback() {
            @Override
            public void onResult(int hour, int minute, Set<Integer> weekPositions) {
                // Valid because the hour list's index equals the hour, so 7 selects "07".
                wheel_hour.setSelectedItemPosition(hour);
                wheel_minute.setSelectedItemPosition(minute);
                week_picker.setData(weekPositions);
            }

            @Override
            public void onError() {
                // Only the wheels are set here; the week picker keeps whatever it started with.
                Calendar calendar = Calendar.getInstance();
                wheel_hour.setSelectedItemPosition(calendar.get(Calendar.HOUR_OF_DAY));
                wheel_minute.setSelectedItemPosition(calendar.get(Calendar.MINUTE));
            }
        });
    }

    @Override
    public void onClickView(View v) {

    }

    private void save() {
        // Position 7 on the hour wheel means 7 o'clock, the reverse of the selection in initData.
        int hour = wheel_hour.getCurrentItemPosition();
        int minute = wheel_minute.getCurrentItemPosition();
        Set<Integer> weekPositions = week_picker.getData();
        String cron = CronExpresionHelper.createCron(hour, minute, weekPositions);
        // The cron and the repeat flag both come from the same weekPositions, so they stay
        // consistent.
        EventBus.getDefault().post(new TimerCronSettingEvent(cron, CronExpresionHelper.getRepeatFlag(weekPositions)));
        // Leaves the screen only after the event has been posted.
        pop();
    }

    /**
     * Pads to two digits, for example 7 becomes "07".
     */
    private String getDoubleDigitString(int num) {
        // Values above 9 get no prefix, so 12 stays "12" and 7 becomes "07".
        return (num > 9 ? "" : "0") + num;
    }
}
