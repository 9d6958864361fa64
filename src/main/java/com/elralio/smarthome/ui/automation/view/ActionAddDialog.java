/*
 * A bottom-sheet dialog for choosing actions for one device. The constructor builds the content
 * view, titles it with the device alias and fills it with the device's ability data through
 * ActionLayoutHelper. OK reads the actions back from that same layout, passes them to the listener
 * and dismisses. Cancel only dismisses. The listener is set after construction with a chaining
 * setter, and with no listener OK just closes the dialog.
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

public class ActionAddDialog extends Dialog {

    public interface OnActionAddListener {
        void onActionAdd(List<ActionBean> actions);
    }

    private Activity activity;
    private Device device;
    private ActionAbilityListBean abilityListBean;
    private OnActionAddListener listener;

    private TextView tv_title;
    private LinearLayout layout_content;
    private View btn_cancel;
    private View btn_ok;

    public ActionAddDialog setOnActionAddListener(OnActionAddListener listener ) {
        this.listener = listener;
        return this;
    }

    /**
     * initDialog must run before initData, because initData uses tv_title and layout_content,
     * which are only assigned while initContentView inflates the layout.
     */
    public ActionAddDialog(Activity a,Device d, ActionAbilityListBean abilityListBean) {
        super(a, R.style.ActionSheetDialogStyle);
        this.activity = a;
        this.device = d;
        this.abilityListBean = abilityListBean;
        initDialog(true);
        initData();
    }

    private void initDialog(boolean cancel) {
        // The content is as wide as the screen and fills the height, and the window is then
        // anchored to the bottom.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancel);
        Window window = getWindow();
        // With no window the dialog keeps its content but skips the bottom gravity.
        if (null == window) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_automation_action_add, null);
        tv_title = view.findViewById(R.id.tv_title);
        layout_content = view.findViewById(R.id.layout_content);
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
                    // The action list is built from the layout at click time, so it reflects what
                    // the user has entered.
                    listener.onActionAdd(getActionList());
                }
                dismiss();
            }
        });
        return view;
    }

    private void initData() {
        //初始化Title
        tv_title.setText(device.getAlias());
        //初始化布局
        ActionLayoutHelper.fillLayoutWithActionAbilityData(layout_content, abilityListBean);
    }

    private List<ActionBean> getActionList() {
        return ActionLayoutHelper.getActionDataFromLayout(layout_content, device);
    }
}
