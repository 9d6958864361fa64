/*
 * Bottom-anchored dialog for adding triggers to one device. The device's trigger abilities are
 * rendered into layout_content by TriggerLayoutHelper. Pressing OK reads the triggers back from
 * that layout, hands them to the listener and closes the dialog. The constructor must build the
 * views before initData, which writes into tv_title and layout_content.
 */
package com.elralio.smarthome.ui.automation.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.ui.automation.view.trigger.TriggerLayoutHelper;

import java.util.List;

public class TriggerAddDialog extends Dialog {

    private View btn_cancel;
    private View btn_ok;
    private TextView tv_title;
    private LinearLayout layout_content;

    private Activity activity;
    private Device device;
    private TriggerAbilityListBean abilityListBean;
    private TriggerAddDialog.OnTriggerAddListener listener;

    public interface OnTriggerAddListener {
        void onTriggerAdd(List<TriggerBean> triggers);
    }

    /**
     * Returns this for chaining. The listener is read only when OK is clicked, so setting it after
     * construction is enough.
     */
    public TriggerAddDialog setOnTriggerAddListener(OnTriggerAddListener listener) {
        this.listener = listener;
        return this;
    }

    public TriggerAddDialog(Activity activity, Device device, TriggerAbilityListBean ability) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.device = device;
        this.abilityListBean = ability;
        // initDialog assigns tv_title and layout_content, which initData needs, so it has to run
        // first.
        initDialog(true);
        initData();
    }

    private void initDialog(boolean isCancelable) {
        // The content view is as wide as the screen and fills the height.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(isCancelable);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Gravity BOTTOM, together with the action-sheet style, makes the dialog sit at the bottom
        // edge.
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_automation_action_add, null);
        tv_title = view.findViewById(R.id.tv_title);
        layout_content = view.findViewById(R.id.layout_content);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TriggerAddDialog.this.dismiss();
            }
        });
        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener, OK just closes the dialog and the chosen triggers are dropped.
                if (listener != null) {
                    listener.onTriggerAdd(getTriggerList());
                }
                TriggerAddDialog.this.dismiss();
            }
        });
        return view;
    }

    private void initData() {
        tv_title.setText(device.getAlias());
        TriggerLayoutHelper.fillLayoutWithTriggerAbilityData(layout_content, abilityListBean);
    }

    private List<TriggerBean> getTriggerList() {
        // Reads the layout at click time, so the triggers reflect whatever the user set in the
        // controls.
        return TriggerLayoutHelper.getTriggerDataFromLayout(layout_content, device);
    }
}
