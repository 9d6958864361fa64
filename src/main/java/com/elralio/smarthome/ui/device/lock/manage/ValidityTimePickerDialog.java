/*
 * Bottom-sheet dialog with five wheels for year, month, day, hour and minute, used to pick a point
 * in time. One Calendar holds the state: setData fills the wheels from a timestamp, the year and
 * month listeners write into the calendar and rebuild the day wheel for the new month, and OK
 * writes every wheel position into the calendar and reports its milliseconds to
 * OnTimePickListener. The constructor fills the wheels from the current time; setData can be
 * called later to start from another time.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class ValidityTimePickerDialog extends Dialog {
    private View btn_cancel;
    private View btn_ok;
    private WheelPicker wheel_year;
    private WheelPicker wheel_month;
    private WheelPicker wheel_day;
    private WheelPicker wheel_hour;
    private WheelPicker wheel_minute;

    /**
     * Shared working date: the wheels read from it and write into it, and the OK button takes the
     * final value from it.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The year wheel offers six years starting at this one, so year position p means startYear +
     * p.
     */
    private int startYear;
    /**
     * Day of month the user last chose, kept apart from the calendar so it can be restored, or
     * clamped, when the month changes.
     */
    private int day;

    private Activity activity;
    private OnTimePickListener listener;

    public ValidityTimePickerDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        initDialog(true);
    }


    public ValidityTimePickerDialog setOnTimePickListener(OnTimePickListener listener) {
        this.listener = listener;
        return this;
    }

    public void setData(long time) {
        calendar.setTimeInMillis(time);

        startYear = calendar.get(Calendar.YEAR);
        ArrayList<String> years = new ArrayList<>();
        ArrayList<String> months = new ArrayList<>();
        ArrayList<String> hours = new ArrayList<>();
        ArrayList<String> minutes = new ArrayList<>();
        // One loop fills all four lists, each nested check cutting off a shorter range: 6 years,
        // 12 months labelled 1 to 12, 24 hours and 60 minutes, each with a unit suffix.
        for (int i = 0; i < 60; i++) {
            if (i < 24) {
                if (i < 12) {
                    if (i < 6) {
                        years.add(startYear + i + "年");
                    }
                    months.add((i + 1) + "月");
                }
                hours.add(i + "时");
            }
            minutes.add(i + "分");
        }
        wheel_year.setData(years);
        wheel_month.setData(months);
        wheel_hour.setData(hours);
        wheel_minute.setData(minutes);

        day = calendar.get(Calendar.DAY_OF_MONTH);
        setDaysData();

        // The year wheel always starts at startYear, the year of the given time, so no earlier
        // year can be picked.
        wheel_year.setSelectedItemPosition(0);
        // Calendar.MONTH is zero-based, which matches the month wheel's positions directly.
        wheel_month.setSelectedItemPosition(calendar.get(Calendar.MONTH));
        wheel_hour.setSelectedItemPosition(calendar.get(Calendar.HOUR_OF_DAY));
        wheel_minute.setSelectedItemPosition(calendar.get(Calendar.MINUTE));
    }

    private void setDaysData() {
        ArrayList<String> days = new ArrayList<>();
        // Moving to day 1 first keeps the month fixed; roll(-1) then wraps within the month to its
        // last day, which gives the month's length without changing month or year.
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        int maxDays = calendar.get(Calendar.DAY_OF_MONTH);
        // Example: day 31 and a change to April give maxDays 30, so day becomes 30, and it stays
        // 30 if the user then moves to a 31-day month.
        if(day>maxDays) {
            day = maxDays;
        }
        calendar.set(Calendar.DAY_OF_MONTH, day);
        for(int i=0;i<maxDays;i++) {
            days.add((i+1) + "日");
        }
        wheel_day.setData(days);
        wheel_day.setSelectedItemPosition(calendar.get(Calendar.DAY_OF_MONTH)-1);
    }

    private void initDialog(boolean cancelable) {
        // The content is as wide as the screen, and the window is pinned to the bottom below.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancelable);
        Window mWindow = getWindow();
        if (mWindow == null) {
            return;
        }
        mWindow.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View contentView = View.inflate(activity, R.layout.dialog_lock_key_vaidity_time_setting, null);
        btn_cancel = contentView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_ok = contentView.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Seconds and milliseconds are not set here, so the reported time keeps
                    // whatever the calendar held for them.
                    calendar.set(Calendar.YEAR, startYear + wheel_year.getCurrentItemPosition());
                    calendar.set(Calendar.MONTH, wheel_month.getCurrentItemPosition());
                    calendar.set(Calendar.DAY_OF_MONTH, wheel_day.getCurrentItemPosition() + 1);
                    calendar.set(Calendar.HOUR_OF_DAY, wheel_hour.getCurrentItemPosition());
                    calendar.set(Calendar.MINUTE, wheel_minute.getCurrentItemPosition());
                    listener.onTimePick(calendar.getTimeInMillis());
                }
                // Dismisses whether or not a listener is set; with no listener nothing is
                // reported.
                dismiss();
            }
        });
        wheel_year = contentView.findViewById(R.id.wheel_year);
        wheel_month = contentView.findViewById(R.id.wheel_month);
        wheel_day = contentView.findViewById(R.id.wheel_day);
        wheel_hour = contentView.findViewById(R.id.wheel_hour);
        wheel_minute = contentView.findViewById(R.id.wheel_minute);
        // Fills the wheels from the current time before the change listeners are attached below.
        setData(calendar.getTimeInMillis());

        wheel_year.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }
            @Override
            public void onWheelSelected(int position) {
                // Changing the year can change February's length, so the day wheel is rebuilt.
                // Example: 29 February 2024 moved to 2025 leaves 28 days, and the day clamps to
                // 28.
                calendar.set(Calendar.YEAR, startYear+position);
                setDaysData();
            }
            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
        wheel_month.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }
            @Override
            public void onWheelSelected(int position) {
                calendar.set(Calendar.MONTH, position);
                setDaysData();
            }
            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
        wheel_day.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }
            @Override
            public void onWheelSelected(int position) {
                // Only the chosen day is recorded here; the calendar gets it when the month or
                // year next changes or when OK is pressed.
                day = position + 1;
            }
            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
        return contentView;
    }

    public interface OnTimePickListener {
        void onTimePick(long time);
    }
}
