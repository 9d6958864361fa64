/*
 * A bottom-sheet dialog that edits one existing action of a device. The layout is filled with the
 * device's abilities and prefilled from the given actionBean. OK copies args and des from the
 * first action read back into that same bean, then reports it through onActionEdit. Delete reports
 * the unchanged bean through onActionDelete. Both dismiss afterwards, and cancel only dismisses.
 * Because the bean is changed in place, any other holder of the same reference sees the edit.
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
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.ui.automation.view.action.ActionLayoutHelper;

import java.util.List;

public class ActionEditDialog extends Dialog {

    public interface OnActionEditListener {
        void onActionEdit(ActionBean actionBean);
        void onActionDelete(ActionBean actionBean);
    }

    private Activity activity;
    private Device device;
    private ActionAbilityListBean abilityListBean;
    private ActionBean actionBean;
    private OnActionEditListener listener;

    private TextView tv_title;
    private LinearLayout layout_content;
    private View btn_cancel;
    private View btn_delete;
    private View btn_ok;

    public ActionEditDialog setOnActionEditListener(OnActionEditListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * initDialog must come before initData, because the views that initData fills are assigned
     * during initContentView.
     */
    public ActionEditDialog(Activity a, Device d, ActionAbilityListBean abilityListBean, ActionBean actionBean) {
        super(a, R.style.ActionSheetDialogStyle);
        this.activity = a;
        this.device = d;
        this.abilityListBean = abilityListBean;
        this.actionBean = actionBean;
        initDialog(true);
        initData();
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
        View view = View.inflate(activity, R.layout.dialog_automation_action_edit, null);
        tv_title = view.findViewById(R.id.tv_title);
        layout_content = view.findViewById(R.id.layout_content);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_delete = view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionDelete(actionBean);
                }
                dismiss();
            }
        });
        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs even when no listener is set, so the bean is updated on OK regardless.
                updateActionArgs();
                if (listener != null) {
                    listener.onActionEdit(actionBean);
                }
                dismiss();
            }
        });
        return view;
    }

    private void initData() {
        tv_title.setText(device.getAlias());
        ActionLayoutHelper.fillLayoutWithActionAbilityData(layout_content, abilityListBean, actionBean);
    }

    /**
     * Only the first action read from the layout is used, and only its args and des are copied.
     * Other fields of the edited bean, such as thingId and delayTime, are kept. If the helper
     * returns null or an empty list, the bean stays as it was.
     */
    private void updateActionArgs() {
        List<ActionBean> actionList = ActionLayoutHelper.getActionDataFromLayout(layout_content, device);
        if (actionList != null && actionList.size() > 0) {
            ActionBean newAction = actionList.get(0);
            // The args reference is assigned directly, so the bean shares it with the freshly read
            // action.
            actionBean.args = newAction.args;
            actionBean.des = newAction.des;
        }
    }
}
