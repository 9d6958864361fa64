package com.elralio.smarthome.ui.automation.timing;

import android.text.TextUtils;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts between a timer's cron expression and what the timer pages show.
 * <p>
 * The cron is a linux cron of five fields, "minute hour day-of-month month day-of-week":
 * <ul>
 * <li>a repeating timer has day-of-month and month "*" and lists its week days, 0 = Sunday to
 * 6 = Saturday, e.g. "30 8 * * 1,2,3,4,5" (08:30 on working days);</li>
 * <li>"*" as day-of-week with day-of-month and month "*" runs every day;</li>
 * <li>a timer that runs once names its date and has day-of-week "*", e.g. "30 8 17 12 *".</li>
 * </ul>
 * The week picker (WeekPickerView, R.array.week_array) counts positions from Monday: position 0
 * is Monday and position 6 is Sunday, so position p is cron day (p + 1) % 7.
 */
public class CronExpresionHelper {

    /**
     * Receives the time ("08:30") and the week days as text ("工作日", "周一 周三", "仅一次").
     */
    public interface ParseStringCallback {
        void onResult(String timeString, String weekString);

        void onError();
    }

    /**
     * Receives the hour, the minute and the chosen positions of the week picker (empty for a timer
     * that runs once).
     */
    public interface ParseDataCallback {
        void onResult(int hour, int minute, Set<Integer> weekPositions);

        void onError();
    }

    private static final String EVERY_DAY = "每天";
    private static final String WORK_DAY = "工作日";
    private static final String WEEKEND = "周末";
    private static final String ONCE = "仅一次";

    /**
     * Parses cron into the texts shown for it. A null, empty or malformed cron calls onError.
     */
    public static void parseCron(String cron, ParseStringCallback callback) {
        CronData data = parse(cron);
        if (data == null) {
            callback.onError();
            return;
        }
        callback.onResult(formatTime(data.hour, data.minute), getWeekString(data));
    }

    /**
     * Parses cron into hour, minute and week picker positions. A null, empty or malformed cron
     * calls onError.
     */
    public static void parseCron(String cron, ParseDataCallback callback) {
        CronData data = parse(cron);
        if (data == null) {
            callback.onError();
            return;
        }
        Set<Integer> positions = new TreeSet<>();
        if (!data.once) {
            for (int day : data.cronDays) {
                positions.add((day + 6) % 7);
            }
        }
        callback.onResult(data.hour, data.minute, positions);
    }

    /**
     * Builds the cron of a timer at hour:minute. With week picker positions it repeats on those
     * days; with none (null or empty) it runs once, today if that time is still ahead, otherwise
     * tomorrow. For example 8, 30 and {0, 2} give "30 8 * * 1,3".
     */
    public static String createCron(int hour, int minute, Set<Integer> weekPositions) {
        if (weekPositions == null || weekPositions.isEmpty()) {
            Calendar calendar = Calendar.getInstance();
            Calendar target = (Calendar) calendar.clone();
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            if (!target.after(calendar)) {
                target.add(Calendar.DAY_OF_MONTH, 1);
            }
            return minute + " " + hour + " " + target.get(Calendar.DAY_OF_MONTH) + " "
                    + (target.get(Calendar.MONTH) + 1) + " *";
        }
        Set<Integer> cronDays = new TreeSet<>();
        for (int position : weekPositions) {
            if (position >= 0 && position < 7) {
                cronDays.add((position + 1) % 7);
            }
        }
        if (cronDays.size() == 7) {
            return minute + " " + hour + " * * *";
        }
        return minute + " " + hour + " * * " + TextUtils.join(",", cronDays);
    }

    /**
     * 1 for a timer with week days (it repeats), 0 for one that runs once.
     */
    public static int getRepeatFlag(Set<Integer> weekPositions) {
        return weekPositions == null || weekPositions.isEmpty() ? 0 : 1;
    }

    /**
     * "HH:mm" with leading zeros, e.g. 8 and 5 give "08:05".
     */
    public static String formatTime(int hour, int minute) {
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    private static String getWeekString(CronData data) {
        if (data.once) {
            return ONCE;
        }
        Set<Integer> days = data.cronDays;
        if (days.size() == 7) {
            return EVERY_DAY;
        }
        if (days.size() == 5 && !days.contains(0) && !days.contains(6)) {
            return WORK_DAY;
        }
        if (days.size() == 2 && days.contains(0) && days.contains(6)) {
            return WEEKEND;
        }
        String[] names = MainApplication.getApplication().getResources().getStringArray(R.array.week_array);
        // Listed from Monday to Sunday, the order of the week picker.
        Set<Integer> positions = new TreeSet<>();
        for (int day : days) {
            positions.add((day + 6) % 7);
        }
        StringBuilder builder = new StringBuilder();
        for (int position : positions) {
            if (position < names.length) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(names[position]);
            }
        }
        return builder.toString();
    }

    /**
     * The parts of a cron that the pages use; null when the cron cannot be read.
     */
    private static CronData parse(String cron) {
        if (TextUtils.isEmpty(cron)) {
            return null;
        }
        String[] fields = cron.trim().split("\\s+");
        if (fields.length < 5) {
            return null;
        }
        try {
            CronData data = new CronData();
            data.minute = Integer.parseInt(fields[0]);
            data.hour = Integer.parseInt(fields[1]);
            if (data.minute < 0 || data.minute > 59 || data.hour < 0 || data.hour > 23) {
                return null;
            }
            String dayOfMonth = fields[2];
            String month = fields[3];
            String dayOfWeek = fields[4];
            if ("*".equals(dayOfWeek) || "?".equals(dayOfWeek)) {
                if (isAny(dayOfMonth) && isAny(month)) {
                    for (int i = 0; i < 7; i++) {
                        data.cronDays.add(i);
                    }
                } else {
                    data.once = true;
                }
                return data;
            }
            for (String part : dayOfWeek.split(",")) {
                if (part.contains("-")) {
                    String[] range = part.split("-");
                    int from = Integer.parseInt(range[0]);
                    int to = Integer.parseInt(range[1]);
                    for (int i = from; i <= to; i++) {
                        data.cronDays.add(i % 7);
                    }
                } else {
                    // 7 is Sunday as well.
                    data.cronDays.add(Integer.parseInt(part) % 7);
                }
            }
            for (int day : data.cronDays) {
                if (day < 0) {
                    return null;
                }
            }
            return data;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isAny(String field) {
        return "*".equals(field) || "?".equals(field);
    }

    private static class CronData {
        int hour;
        int minute;
        boolean once;
        // 0 = Sunday ... 6 = Saturday
        Set<Integer> cronDays = new TreeSet<>();
    }
}
