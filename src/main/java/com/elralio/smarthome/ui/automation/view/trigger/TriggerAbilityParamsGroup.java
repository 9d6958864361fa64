/*
 * A vertical LinearLayout for one parameter of an event trigger ability. It keeps the parameter
 * bean next to the parameter's title and input views, so the reader can label the collected
 * compare with the parameter name.
 */
package com.elralio.smarthome.ui.automation.view.trigger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityParamsBean;

public class TriggerAbilityParamsGroup extends LinearLayout {
    /**
     * Null until setData. Only event abilities get these groups; property abilities put their
     * input directly in the ability group.
     */
    private TriggerAbilityParamsBean triggerAbilityParamsBean;

    public TriggerAbilityParamsGroup(Context context) {
        super(context);
        init(context);
    }

    public TriggerAbilityParamsGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriggerAbilityParamsGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setOrientation(VERTICAL);
    }

    public void setData(TriggerAbilityParamsBean triggerAbilityParamsBean) {
        this.triggerAbilityParamsBean = triggerAbilityParamsBean;
    }

    public TriggerAbilityParamsBean getData() {
        return triggerAbilityParamsBean;
    }
}
