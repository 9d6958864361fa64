/*
 * Bottom-anchored dialog for editing or deleting one existing trigger of a device. The ability
 * controls are pre-filled from that trigger. OK reads the layout back and copies the first trigger
 * found into the caller's TriggerBean in place, then passes that same object to onTriggerEdit.
 * Delete passes the bean on unchanged to onTriggerDelete. Either button closes the dialog, and the
 * views must be built before initData runs.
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

public class TriggerEditDialog extends Dialog {

    private View btn_cancel;
    private View btn_ok;
    private View btn_delete;
    private TextView tv_title;
    private LinearLayout layout_content;

    private Activity activity;
    private Device device;
    /**
     * The caller's own object. updateTriggerArgs changes its fields in place, so the caller sees
     * the edits even when no listener is set.
     */
    private TriggerBean triggerBean;
    private TriggerAbilityListBean abilityListBean;
    private TriggerEditDialog.OnTriggerEditListener listener;

    public interface OnTriggerEditListener {
        void onTriggerEdit(TriggerBean trigger);
        void onTriggerDelete(TriggerBean trigger);
    }

    public TriggerEditDialog setOnTriggerEditListener(OnTriggerEditListener listener) {
        this.listener = listener;
        return this;
    }

    public TriggerEditDialog(Activity activity, Device device, TriggerAbilityListBean ability, TriggerBean trigger) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.device = device;
        this.abilityListBean = ability;
        this.triggerBean = trigger;
        // initDialog must run before initData, because initData uses views that initDialog looks
        // up.
        initDialog(true);
        initData();
    }

    private void initDialog(boolean isCancelable) {
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(isCancelable);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        // The edit layout also holds btn_delete, which the add layout is not asked for.
        View view = View.inflate(activity, R.layout.dialog_automation_action_edit, null);
        tv_title = view.findViewById(R.id.tv_title);
        layout_content = view.findViewById(R.id.layout_content);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TriggerEditDialog.this.dismiss();
            }
        });
        btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTriggerDelete(triggerBean);
                }
                TriggerEditDialog.this.dismiss();
            }
        });
        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the listener so that onTriggerEdit receives the updated values. It
                // runs even when the listener is null.
                updateTriggerArgs();
                if (listener != null) {
                    listener.onTriggerEdit(triggerBean);
                }
                TriggerEditDialog.this.dismiss();
            }
        });
        return view;
    }

    private void initData() {
        tv_title.setText(device.getAlias());
        // The overload that takes triggerBean pre-fills the controls with the trigger's current
        // settings.
        TriggerLayoutHelper.fillLayoutWithTriggerAbilityData(layout_content, abilityListBean, triggerBean);
    }

    private void updateTriggerArgs() {
        List<TriggerBean> list = TriggerLayoutHelper.getTriggerDataFromLayout(layout_content, device);
        // A null or empty list leaves triggerBean untouched, and onTriggerEdit then gets the old
        // values.
        if (list != null && list.size() > 0) {
            // Only the first trigger read from the layout is used; any others are discarded.
            TriggerBean data = list.get(0);
            // Only these five fields are copied. Other fields of the original bean, such as
            // thingId, keep their values.
            triggerBean.propertyName = data.propertyName;
            triggerBean.compareType = data.compareType;
            triggerBean.compareValue = data.compareValue;
            triggerBean.compares = data.compares;
            triggerBean.des = data.des;
        }
    }
}
