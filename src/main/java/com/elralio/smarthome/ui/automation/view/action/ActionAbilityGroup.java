/*
 * A vertical LinearLayout that keeps one action ability bean next to the views built for it. Code
 * reading the layout back can then find which ability a set of parameter views belongs to.
 */
package com.elralio.smarthome.ui.automation.view.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.api.bean.automation.ActionAbilityBean;

public class ActionAbilityGroup extends LinearLayout {
    /**
     * Null until setData is called; getData returns it as stored.
     */
    private ActionAbilityBean actionAbilityBean;

    public ActionAbilityGroup(Context context) {
        super(context);
        init(context);
    }

    public ActionAbilityGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionAbilityGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
    }

    public void setData(ActionAbilityBean actionAbilityBean) {
        this.actionAbilityBean = actionAbilityBean;
    }

    public ActionAbilityBean getData() {
        return actionAbilityBean;
    }
}
