/*
 * Builds and reads back the view tree for choosing device triggers, with two ability kinds chosen
 * by uri. For "trigger/thing/event", each parameter gets a TriggerAbilityParamsGroup with a title
 * and an input view. For "trigger/thing/property", the title and input sit directly in the
 * TriggerAbilityGroup. The fill methods build this tree, the edit variant pre-filling inputs from
 * a saved TriggerBean, and getTriggerDataFromLayout walks it the same way, turning each group
 * whose inputs give at least one CompareBean into a TriggerBean. Abilities with any other uri get
 * an empty group, which the reader skips.
 */
package com.elralio.smarthome.ui.automation.view.trigger;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.CompareBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityParamsBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;

import java.util.ArrayList;
import java.util.List;

public class TriggerLayoutHelper {

    /**
     * Only "enum" yields an input view (a TriggerValueEnumView); "int" and every other type return
     * null, so that parameter or property shows only its title. A null categoryType throws
     * NullPointerException from the String switch.
     */
    private static ITriggerAbilityView getAbilityViewByCategoryType(Context context, String categoryType) {
        switch (categoryType) {
            case "enum":
                return new TriggerValueEnumView(context);
            case "int":
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Adds one group per ability, in list order, with empty inputs (setData gets a null compare).
     * Groups are appended to the layout's existing children, and every ability adds a group
     * whatever its uri.
     */
    public static void fillLayoutWithTriggerAbilityData(LinearLayout layout, TriggerAbilityListBean triggerAbilityListBean) {
        Context context = layout.getContext();
        List<TriggerAbilityBean> triggerAbilityBeanList = triggerAbilityListBean.getAbilities();
        for (TriggerAbilityBean triggerAbilityBean : triggerAbilityBeanList) {
            TriggerAbilityGroup triggerAbilityGroup = new TriggerAbilityGroup(context);
            triggerAbilityGroup.setData(triggerAbilityBean);
            // Event abilities: one params group per parameter, holding a title and, when the type
            // is supported, an input keyed by the parameter identifier.
            if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/event")) {
                List<TriggerAbilityParamsBean> paramsBeanList = triggerAbilityBean.getParams();
                for (TriggerAbilityParamsBean paramsBean : paramsBeanList) {
                    TriggerAbilityParamsGroup paramsGroup = new TriggerAbilityParamsGroup(context);
                    paramsGroup.setData(paramsBean);
                    triggerAbilityGroup.addView(paramsGroup);

                    TextView titleTextView = new TextView(context);
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                    titleTextView.setText(paramsBean.name);
                    paramsGroup.addView(titleTextView);

                    ITriggerAbilityView triggerAbilityView = getAbilityViewByCategoryType(context, paramsBean.getCategoryType());
                    if (triggerAbilityView != null) {
                        triggerAbilityView.setData(paramsBean.identifier, paramsBean.dataType, null);
                        paramsGroup.addView((View) triggerAbilityView);
                    }
                }
            } else if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/property")) {
                // Property abilities have no parameter list: the ability itself is the single
                // value, so its name is the title and its identifier and dataType drive the one
                // input.
                TextView titleTextView = new TextView(context);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                titleTextView.setText(triggerAbilityBean.name);
                triggerAbilityGroup.addView(titleTextView);

                ITriggerAbilityView triggerAbilityView = getAbilityViewByCategoryType(context, triggerAbilityBean.getCategoryType());
                if (triggerAbilityView != null) {
                    triggerAbilityView.setData(triggerAbilityBean.identifier, triggerAbilityBean.dataType, null);
                    triggerAbilityGroup.addView((View) triggerAbilityView);
                }
            }
            layout.addView(triggerAbilityGroup);
        }
    }

    /**
     * Edit variant: every event ability is shown, each parameter pre-filled from the saved compare
     * whose propertyName equals the parameter identifier. Of the property abilities, only the one
     * whose identifier equals triggerBean.propertyName is shown.
     */
    public static void fillLayoutWithTriggerAbilityData(LinearLayout layout, TriggerAbilityListBean triggerAbilityListBean, TriggerBean triggerBean) {
        Context context = layout.getContext();
        List<TriggerAbilityBean> triggerAbilityBeanList = triggerAbilityListBean.getAbilities();
        for (TriggerAbilityBean triggerAbilityBean : triggerAbilityBeanList) {
            TriggerAbilityGroup triggerAbilityGroup = new TriggerAbilityGroup(context);
            triggerAbilityGroup.setData(triggerAbilityBean);
            if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/event")) {
                List<TriggerAbilityParamsBean> paramsBeanList = triggerAbilityBean.getParams();
                for (TriggerAbilityParamsBean paramsBean : paramsBeanList) {
                    CompareBean originCompare = null;
                    // Takes the first compare with a matching propertyName; with none,
                    // originCompare stays null and the input starts empty. The compares list is
                    // searched again for each parameter.
                    List<CompareBean> compareBeans = triggerBean.getCompares();
                    for (CompareBean compareBean : compareBeans) {
                        if (TextUtils.equals(paramsBean.identifier, compareBean.propertyName)) {
                            originCompare = compareBean;
                            break;
                        }
                    }
                    TriggerAbilityParamsGroup paramsGroup = new TriggerAbilityParamsGroup(context);
                    paramsGroup.setData(paramsBean);
                    triggerAbilityGroup.addView(paramsGroup);

                    TextView titleTextView = new TextView(context);
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                    titleTextView.setText(paramsBean.name);
                    paramsGroup.addView(titleTextView);

                    ITriggerAbilityView triggerAbilityView = getAbilityViewByCategoryType(context, paramsBean.getCategoryType());
                    if (triggerAbilityView != null) {
                        triggerAbilityView.setData(paramsBean.identifier, paramsBean.dataType, originCompare);
                        paramsGroup.addView((View) triggerAbilityView);
                    }
                }
            } else if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/property")) {
                // This continue also skips layout.addView below, so a non-matching property
                // ability adds no group, while event abilities are always added.
                if (!TextUtils.equals(triggerAbilityBean.identifier, triggerBean.propertyName)) {
                    continue;
                }
                TextView titleTextView = new TextView(context);
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleTextView.setTextColor(ContextCompat.getColor(context, R.color.text_normal_light));
                titleTextView.setText(triggerAbilityBean.name);
                triggerAbilityGroup.addView(titleTextView);

                ITriggerAbilityView triggerAbilityView = getAbilityViewByCategoryType(context, triggerAbilityBean.getCategoryType());
                if (triggerAbilityView != null) {
                    // A property trigger keeps its single comparison in flat fields, so they are
                    // copied into a CompareBean, giving the input the same form that event
                    // parameters use.
                    CompareBean originCompare = new CompareBean();
                    originCompare.propertyName = triggerBean.propertyName;
                    originCompare.compareType = triggerBean.compareType;
                    originCompare.compareValue = triggerBean.compareValue;
                    triggerAbilityView.setData(triggerAbilityBean.identifier, triggerAbilityBean.dataType, originCompare);
                    triggerAbilityGroup.addView((View) triggerAbilityView);
                }
            }
            layout.addView(triggerAbilityGroup);
        }
    }

    /**
     * Returns at most one TriggerBean per ability group. Every direct child of layout is cast to
     * TriggerAbilityGroup, so another child type throws ClassCastException; groups with other uris
     * produce nothing.
     */
    public static List<TriggerBean> getTriggerDataFromLayout(LinearLayout layout, Device device) {
        List<TriggerBean> triggerBeanList = new ArrayList<>();
        int abilityCount = layout.getChildCount();
        for (int i = 0; i < abilityCount; ++i) {
            TriggerAbilityGroup triggerAbilityGroup = (TriggerAbilityGroup) layout.getChildAt(i);
            TriggerAbilityBean triggerAbilityBean = triggerAbilityGroup.getData();
            StringBuilder description = new StringBuilder();
            if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/event")) {
                // Event case: compares come from inputs nested in params groups; the instanceof
                // checks skip titles and other children.
                List<CompareBean> compareBeanList = new ArrayList<>();
                int abilityChildCount = triggerAbilityGroup.getChildCount();
                for (int j = 0; j < abilityChildCount; ++j) {
                    View child = triggerAbilityGroup.getChildAt(j);
                    if (child instanceof TriggerAbilityParamsGroup) {
                        TriggerAbilityParamsGroup paramsGroup = (TriggerAbilityParamsGroup) child;
                        int paramsChildCount = paramsGroup.getChildCount();
                        for (int k = 0; k < paramsChildCount; ++k) {
                            View paramsChild = paramsGroup.getChildAt(k);
                            if (paramsChild instanceof ITriggerAbilityView) {
                                ITriggerAbilityView triggerAbilityView = (ITriggerAbilityView) paramsChild;
                                CompareBean compareBean = triggerAbilityView.getData();
                                // Nothing chosen (null): this parameter gives no compare.
                                if (compareBean == null) {
                                    continue;
                                }
                                compareBeanList.add(compareBean);
                                // Each piece is "name:description," or "description," for an
                                // unnamed parameter; e.g. Button=Single and Count=2 give
                                // "Button:Single,Count:2" once the trailing comma is cut.
                                String name = paramsGroup.getData().name;
                                if (!TextUtils.isEmpty(name)) {
                                    description.append(name).append(":");
                                }
                                description.append(triggerAbilityView.getDescription()).append(",");
                            }
                        }
                    }
                }
                if (description.length() > 0) {
                    description.setLength(description.length() - 1);
                }
                // Only groups where at least one input returned a compare become a trigger,
                // carrying all collected compares and the device's id as thingId.
                if (compareBeanList.size() > 0) {
                    TriggerBean triggerBean = new TriggerBean();
                    triggerBean.uri = triggerAbilityBean.uri;
                    triggerBean.identifier = triggerAbilityBean.identifier;
                    triggerBean.thingId = device.deviceId;
                    triggerBean.compares = compareBeanList;
                    triggerBean.des = description.toString();

                    triggerBeanList.add(triggerBean);
                }
            } else if (TextUtils.equals(triggerAbilityBean.uri, "trigger/thing/property")) {
                // Property case: the input is a direct child of the ability group, because the
                // fill methods put no params group there.
                List<CompareBean> compareBeanList = new ArrayList<>();
                int abilityChildCount = triggerAbilityGroup.getChildCount();
                for (int j = 0; j < abilityChildCount; ++j) {
                    View child = triggerAbilityGroup.getChildAt(j);
                    if (child instanceof ITriggerAbilityView) {
                        ITriggerAbilityView triggerAbilityView = (ITriggerAbilityView) child;
                        CompareBean compareBean = triggerAbilityView.getData();
                        // Nothing chosen (null): this property gives no trigger.
                        if (compareBean == null) {
                            continue;
                        }
                        compareBeanList.add(compareBean);
                        // For any compareType other than "==" (null included), the description
                        // starts with the ability name and the operator label from
                        // generateCompareText. For "==", only the input's own description is used.
                        // For example, name Temperature, type ">" and description 30 give
                        // Temperature, then the ">" label, then 30.
                        if (!TextUtils.equals("==", compareBean.compareType)) {
                            description.append(triggerAbilityBean.name).append(generateCompareText(compareBean.compareType));
                        }
                        description.append(triggerAbilityView.getDescription()).append(",");
                    }
                }
                if (description.length() > 0) {
                    description.setLength(description.length() - 1);
                }
                if (compareBeanList.size() > 0) {
                    // Only the first compare is used; the fill methods put at most one input in a
                    // property group, so this list holds zero or one entry. Its fields are copied
                    // flat instead of into a compares list.
                    CompareBean compareBean = compareBeanList.get(0);
                    TriggerBean triggerBean = new TriggerBean();
                    triggerBean.uri = triggerAbilityBean.uri;
                    triggerBean.identifier = triggerAbilityBean.identifier;
                    triggerBean.thingId = device.deviceId;
                    triggerBean.propertyName = compareBean.propertyName;
                    triggerBean.compareType = compareBean.compareType;
                    triggerBean.compareValue = compareBean.compareValue;
                    triggerBean.des = description.toString();

                    triggerBeanList.add(triggerBean);
                }
            }
        }

        return triggerBeanList;
    }

    /**
     * Gives a word label for >, >=, <, <= and !=; any other operator, including "==", and null
     * give an empty string, so the name is then followed directly by the value.
     */
    private static String generateCompareText(String compareType) {
        if (compareType != null) {
            switch (compareType) {
                case ">":
                    return "大于";
                case ">=":
                    return "大于等于";
                case "<":
                    return "小于";
                case "<=":
                    return "小于等于";
                case "!=":
                    return "不等于";
                default:
                    return "";
            }
        } else {
            return "";
        }
    }
}
