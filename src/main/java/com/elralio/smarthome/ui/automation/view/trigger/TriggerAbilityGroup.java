/*
 * A vertical LinearLayout holding the views for one trigger ability together with that ability's
 * bean. TriggerLayoutHelper reads the bean's uri back to decide how to read the group's children.
 */
package com.elralio.smarthome.ui.automation.view.trigger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityBean;

public class TriggerAbilityGroup extends LinearLayout {
    /**
     * Null until setData; getTriggerDataFromLayout reads its uri, identifier and name.
     */
    private TriggerAbilityBean triggerAbilityBean;

    public TriggerAbilityGroup(Context context) {
        super(context);
        init(context);
    }

    public TriggerAbilityGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriggerAbilityGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
    }

    public void setData(TriggerAbilityBean triggerAbilityBean) {
        this.triggerAbilityBean = triggerAbilityBean;
    }

    public TriggerAbilityBean getData() {
        return triggerAbilityBean;
    }
}
