/*
 * Builds and reads back a three-level view tree for choosing device actions. The fill methods turn
 * each ability of an ActionAbilityListBean into an ActionAbilityGroup, and each of its parameters
 * into an ActionAbilityParamsGroup holding a title TextView plus, for supported category types, an
 * IActionAbilityView input. The edit variant limits this to one saved ActionBean and pre-fills its
 * values. getActionDataFromLayout walks the same shape and turns each ability with at least one
 * chosen value into an ActionBean.
 */
package com.elralio.smarthome.ui.automation.view.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityParamsBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.device.Device;

import java.util.ArrayList;
import java.util.List;

public class ActionLayoutHelper {

    /**
     * Only "enum" yields an input (an ActionValueEnumView); "int" and every other type return
     * null, and the parameter then shows its title alone. A null categoryType throws
     * NullPointerException, because the switch is on a String.
     */
    private static IActionAbilityView getAbilityViewByCategoryType(Context context, String categoryType) {
        switch (categoryType) {
            case "enum":
                return new ActionValueEnumView(context);
            case "int":
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Appends one group per ability, in list order, with empty inputs (setData gets null args).
     * Existing children of the layout are kept, so calling this twice shows every ability twice.
     */
    public static void fillLayoutWithActionAbilityData(LinearLayout layout, ActionAbilityListBean actionAbilityListBean) {
        Context context = layout.getContext();
        List<ActionAbilityBean> actionAbilityBeanList = actionAbilityListBean.getAbilities();
        for (ActionAbilityBean actionAbilityBean : actionAbilityBeanList) {
            ActionAbilityGroup actionAbilityGroup = new ActionAbilityGroup(context);
            actionAbilityGroup.setData(actionAbilityBean);
            List<ActionAbilityParamsBean> paramsBeanList = actionAbilityBean.getParams();
            for (ActionAbilityParamsBean paramsBean : paramsBeanList) {
                ActionAbilityParamsGroup paramsGroup = new ActionAbilityParamsGroup(context);
                paramsGroup.setData(paramsBean);
                // The title comes before the input inside each params group; the reader looks only
                // for the IActionAbilityView child and skips the title.
                actionAbilityGroup.addView(paramsGroup);

                TextView titleTextView = new TextView(context);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                titleTextView.setText(paramsBean.name);
                paramsGroup.addView(titleTextView);

                IActionAbilityView actionAbilityView = getAbilityViewByCategoryType(context, paramsBean.getCategoryType());
                if (actionAbilityView != null) {
                    actionAbilityView.setData(paramsBean.identifier, paramsBean.dataType, null);
                    paramsGroup.addView((View) actionAbilityView);
                }
            }
            layout.addView(actionAbilityGroup);
        }
    }

    /**
     * Edit variant: shows only abilities whose identifier equals actionBean.identifier (none if
     * nothing matches) and pre-selects values from actionBean.args.
     */
    public static void fillLayoutWithActionAbilityData(LinearLayout layout, ActionAbilityListBean actionAbilityListBean, ActionBean actionBean) {
        JSONObject originArgs = actionBean.args;
        Context context = layout.getContext();
        List<ActionAbilityBean> actionAbilityBeanList = actionAbilityListBean.getAbilities();
        for (ActionAbilityBean actionAbilityBean : actionAbilityBeanList) {
            if (!TextUtils.equals(actionAbilityBean.identifier, actionBean.identifier)) {
                continue;
            }
            ActionAbilityGroup actionAbilityGroup = new ActionAbilityGroup(context);
            actionAbilityGroup.setData(actionAbilityBean);
            List<ActionAbilityParamsBean> paramsBeanList = actionAbilityBean.getParams();
            for (ActionAbilityParamsBean paramsBean : paramsBeanList) {
                // When the saved action has args, parameters missing from them are hidden so the
                // form matches what was saved; with null args every parameter of the matching
                // ability is shown empty.
                if (originArgs != null && !originArgs.containsKey(paramsBean.identifier)) {
                    continue;
                }
                ActionAbilityParamsGroup paramsGroup = new ActionAbilityParamsGroup(context);
                paramsGroup.setData(paramsBean);
                actionAbilityGroup.addView(paramsGroup);

                TextView titleTextView = new TextView(context);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                titleTextView.setText(paramsBean.name);
                paramsGroup.addView(titleTextView);

                IActionAbilityView actionAbilityView = getAbilityViewByCategoryType(context, paramsBean.getCategoryType());
                if (actionAbilityView != null) {
                    // The saved value is passed as a string, e.g. args {"mode":"cool"} hands
                    // "cool" to the mode parameter's view to select.
                    actionAbilityView.setData(paramsBean.identifier, paramsBean.dataType,
                            originArgs != null ? originArgs.getString(paramsBean.identifier) : null);
                    paramsGroup.addView((View) actionAbilityView);
                }
            }
            layout.addView(actionAbilityGroup);
        }
    }

    /**
     * Every direct child of layout is cast to ActionAbilityGroup, so any other child type throws
     * ClassCastException.
     */
    public static List<ActionBean> getActionDataFromLayout(LinearLayout layout, Device device) {
        List<ActionBean> actionBeanList = new ArrayList<>();
        int abilityCount = layout.getChildCount();
        for (int i = 0; i < abilityCount; ++i) {
            ActionAbilityGroup actionAbilityGroup = (ActionAbilityGroup) layout.getChildAt(i);
            ActionAbilityBean actionAbilityBean = actionAbilityGroup.getData();
            JSONObject jsonObject = new JSONObject();
            StringBuilder description = new StringBuilder();
            int abilityChildCount = actionAbilityGroup.getChildCount();
            for (int j = 0; j < abilityChildCount; ++j) {
                View child = actionAbilityGroup.getChildAt(j);
                if (child instanceof ActionAbilityParamsGroup) {
                    ActionAbilityParamsGroup actionAbilityParamsGroup = (ActionAbilityParamsGroup) child;
                    int paramsChildCount = actionAbilityParamsGroup.getChildCount();
                    for (int k = 0; k < paramsChildCount; ++k) {
                        View paramsChild = actionAbilityParamsGroup.getChildAt(k);
                        if (paramsChild instanceof IActionAbilityView) {
                            IActionAbilityView actionAbilityView = (IActionAbilityView) paramsChild;
                            // Values from all inputs of one ability merge into one args object; a
                            // later entry with the same key overwrites an earlier one.
                            jsonObject.putAll(actionAbilityView.getData());
                            // Each piece is "name:description," or just "description," when the
                            // name is empty; e.g. Mode=Cool and Speed=High give
                            // "Mode:Cool,Speed:High".
                            String name = actionAbilityParamsGroup.getData().name;
                            if (!TextUtils.isEmpty(name)) {
                                description.append(name).append(":");
                            }
                            description.append(actionAbilityView.getDescription()).append(",");
                        }
                    }
                }
            }
            if (description.length() > 0) {
                // Drops the trailing comma left by the last piece.
                description.setLength(description.length() - 1);
            }
            // An ability with no chosen value adds no ActionBean; thingId comes from the given
            // device, not from the ability bean.
            if (jsonObject.size() > 0) {
                ActionBean actionBean = new ActionBean();
                actionBean.uri = actionAbilityBean.uri;
                actionBean.identifier = actionAbilityBean.identifier;
                actionBean.thingId = device.deviceId;
                actionBean.args = jsonObject;
                actionBean.des = description.toString();

                actionBeanList.add(actionBean);
            }
        }
        return actionBeanList;
    }
}
