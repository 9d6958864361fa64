/*
 * A bottom-sheet dialog with four wheels for picking a start and end time of day as hour and
 * minute. The hour wheels hold 0 to 23 and the minute wheels 0 to 59, so a wheel's item position
 * equals its value. setData preselects the wheels from a condition's colon-separated times. OK
 * reads the four positions and reports both times as zero-padded "HH:mm" strings. The four int
 * fields hold the last parsed or picked values.
 */
package com.elralio.smarthome.ui.automation.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.aigestudio.wheelpicker.WheelPicker;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.ConditionBean;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class ConditionTimePickerDialog extends Dialog {

    public interface OnTimePickListener {
        void onTimePick(String start,String end);
    }

    private OnTimePickListener listener;
    private Activity activity;

    private WheelPicker wheel_start_high;
    private WheelPicker wheel_start_low;
    private WheelPicker wheel_end_high;
    private WheelPicker wheel_end_low;

    private int start_high_num;
    private int start_low_num;
    private int end_high_num;
    private int end_low_num;


    private View btn_cancel;
    private View btn_ok;

    public ConditionTimePickerDialog setOnTimePickListener(OnTimePickListener listener ) {
        this.listener = listener;
        return this;
    }

    /**
     * Needs the wheels, which the constructor creates, so it works on any constructed dialog. A
     * null condition or an empty start or end time leaves the wheels unchanged.
     */
    public void setData(ConditionBean conditionBean) {
        if (conditionBean != null && !TextUtils.isEmpty(conditionBean.startTime) && !TextUtils.isEmpty(conditionBean.endTime)) {
            // "07:30" splits to 7 and 30, which are used directly as wheel positions. A time with
            // no colon or a non-numeric part throws, is caught and logged, and no wheel is moved.
            // The fields may still be partly updated by then.
            try {
                // 开始时间
                String[] start = conditionBean.startTime.split(":");
                start_high_num = Integer.parseInt(start[0]);
                start_low_num = Integer.parseInt(start[1]);
                // 结束时间
                String[] end = conditionBean.endTime.split(":");
                end_high_num = Integer.parseInt(end[0]);
                end_low_num = Integer.parseInt(end[1]);
                wheel_start_high.setSelectedItemPosition(start_high_num);
                wheel_start_low.setSelectedItemPosition(start_low_num);
                wheel_end_high.setSelectedItemPosition(end_high_num);
                wheel_end_low.setSelectedItemPosition(end_low_num);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public ConditionTimePickerDialog(Activity a) {
        super(a, R.style.ActionSheetDialogStyle);
        this.activity = a;
        initDialog(true);
    }

    private void initDialog(boolean cancel) {
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancel);
        Window window = getWindow();
        if (null == window) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_condition_time_setting, null);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The positions are read only when a listener exists, because nothing else
                    // uses them here.
                    start_high_num = wheel_start_high.getCurrentItemPosition();
                    start_low_num = wheel_start_low.getCurrentItemPosition();
                    end_high_num = wheel_end_high.getCurrentItemPosition();
                    end_low_num = wheel_end_low.getCurrentItemPosition();
                    // Positions 7, 5, 18 and 30 are reported as "07:05" and "18:30".
                    listener.onTimePick(
                            getDoubleDigitString(start_high_num) + ":" + getDoubleDigitString(start_low_num),
                            getDoubleDigitString(end_high_num) + ":" + getDoubleDigitString(end_low_num)
                    );
                }
                dismiss();
            }
        });
        wheel_start_high = view.findViewById(R.id.wheel_start_high);
        wheel_start_low = view.findViewById(R.id.wheel_start_low);
        wheel_end_high = view.findViewById(R.id.wheel_end_high);
        wheel_end_low = view.findViewById(R.id.wheel_end_low);
        //数据
        List high = new ArrayList();
        List low = new ArrayList();
        // One loop builds both lists: values 0 to 59 for minutes and only 0 to 23 for hours, as
        // unpadded strings.
        for (int i = 0 ; i < 60 ; i++) {
            if (i < 24) {
                high.add("" + i);
            }
            low.add("" + i);
        }
        wheel_start_high.setData(high);
        wheel_start_low.setData(low);
        wheel_end_high.setData(high);
        wheel_end_low.setData(low);
        return view;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 5 becomes "05" and 12 stays "12".
     */
    private String getDoubleDigitString(int num) {
        return (num > 9 ? "" : "0") + num;
    }
}
