/*
 * A bottom-sheet dialog that picks a delay as minutes and seconds on two wheels, each holding 0 to
 * 59, and reports the total in seconds. setTime preselects the wheels from a number of seconds. OK
 * converts the two positions back to seconds for the listener.
 */
package com.elralio.smarthome.ui.automation.view;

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
import java.util.List;

public class DelayTimePickerDialog extends Dialog {

    public interface OnTimePickListener {
        void onTimePick(int second);
    }

    private OnTimePickListener listener;
    private Activity activity;

    private WheelPicker wheel_high;
    private WheelPicker wheel_low;
    private int high_num;
    private int low_num;

    private View btn_cancel;
    private View btn_ok;

    public DelayTimePickerDialog setOnTimePickListener(OnTimePickListener listener ) {
        this.listener = listener;
        return this;
    }

    /**
     * For example, 125 gives minutes 2 and seconds 5. The minute position is taken modulo 60 to
     * fit the 60-entry wheel, so 3725 seconds (62 minutes) selects minute 2.
     */
    public void setTime(int time) {
        high_num = time / 60;
        low_num = time - high_num * 60;
        wheel_high.setSelectedItemPosition(high_num % 60);
        wheel_low.setSelectedItemPosition(low_num);
    }

    public DelayTimePickerDialog(Activity a) {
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
        View view = View.inflate(activity, R.layout.dialog_delay_setting, null);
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
                    high_num = wheel_high.getCurrentItemPosition();
                    low_num = wheel_low.getCurrentItemPosition();
                    // The total is minutes × 60 + seconds, so at most 59 × 60 + 59 = 3599.
                    listener.onTimePick(high_num * 60 + low_num);
                }
                dismiss();
            }
        });
        wheel_high = view.findViewById(R.id.wheel_high);
        wheel_low = view.findViewById(R.id.wheel_low);
        //数据
        List minute = new ArrayList();
        List second = new ArrayList();
        // The labels carry a unit suffix, but the value used is the position, which equals the
        // number shown.
        for (int i = 0 ; i < 60 ; i++) {
            minute.add(i + "分");
            second.add(i + "秒");
        }
        wheel_high.setData(minute);
        wheel_low.setData(second);
        return view;
    }
}
