/*
 * A vertical LinearLayout that holds the views for one parameter of an action ability and keeps
 * that parameter's bean. Code walking the layout can then fetch the parameter's name next to its
 * input views.
 */
package com.elralio.smarthome.ui.automation.view.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.api.bean.automation.ActionAbilityParamsBean;

public class ActionAbilityParamsGroup extends LinearLayout {
    /**
     * Null until setData is called; ActionLayoutHelper reads its name when building an action
     * description.
     */
    private ActionAbilityParamsBean actionAbilityParamsBean;

    public ActionAbilityParamsGroup(Context context) {
        super(context);
        init(context);
    }

    public ActionAbilityParamsGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionAbilityParamsGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
    }

    public void setData(ActionAbilityParamsBean actionAbilityParamsBean) {
        this.actionAbilityParamsBean = actionAbilityParamsBean;
    }

    public ActionAbilityParamsBean getData() {
        return actionAbilityParamsBean;
    }
}
