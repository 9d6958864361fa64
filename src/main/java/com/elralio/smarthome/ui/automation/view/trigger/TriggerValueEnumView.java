/*
 * Shows a device property's enum options as single-choice tags and turns the chosen tag into an
 * equality trigger condition. setData parses the "specs" object of the dataType JSON into
 * key/label pairs, builds an adapter that draws each label as a styled TextView, and preselects
 * the tag whose key matches an existing condition. getData and getDescription then read the
 * layout's selected positions and look them up in the same list. setData must run before either,
 * since both rely on that list.
 */
package com.elralio.smarthome.ui.automation.view.trigger;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.CompareBean;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TriggerValueEnumView extends TagFlowLayout implements ITriggerAbilityView {
    private String identifier;
    /**
     * Positions in this list are the indexes the layout reports as selected, so getData and
     * getDescription can only look beans up by position while the list matches the current
     * adapter.
     */
    private ArrayList<EnumValueBean> dataList = new ArrayList<>();
    /**
     * Holds 6dp in pixels; tags use it as vertical padding and three times it as horizontal
     * padding.
     */
    private int textPadding;

    public TriggerValueEnumView(Context context) {
        super(context);
        init(context);
    }

    public TriggerValueEnumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriggerValueEnumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Every constructor calls this; a max select count of 1 makes the tag layout single-choice.
     */
    private void init(Context context) {
        this.setMaxSelectCount(1);
        int paddingTopBottom = DisplayUtil.dip2Pix(context, 8);
        setPadding(0, paddingTopBottom, 0, paddingTopBottom);
        textPadding = DisplayUtil.dip2Pix(context, 6);
    }

    @Override
    public CompareBean getData() {
        Set<Integer> selectedList = getSelectedList();
        // With no tag selected the method returns null instead of a condition.
        if (selectedList.size() == 0) {
            return null;
        }
        CompareBean compareBean = new CompareBean();
        // Single-select means this runs at most once; if more indexes were present, each pass
        // overwrites the same fields and the last one wins.
        for(int index : selectedList) {
            EnumValueBean bean = dataList.get(index);
            compareBean.propertyName = identifier;
            compareBean.compareType = "==";
            // The stored value is the spec key, not the label. For example, specs
            // {"0":"Off","1":"On"} with "On" selected gives compareValue "1".
            compareBean.compareValue = bean.key;
        }
        return compareBean;
    }

    @Override
    public void setData(String identifier, String dataType, CompareBean compareBean) {
        this.identifier = identifier;
        // Clearing first keeps positions aligned with the adapter built below when setData is
        // called again.
        dataList.clear();
        JSONObject dataTypeObj = JSON.parseObject(dataType);
        JSONObject specs = dataTypeObj.getJSONObject("specs");
        // If "specs" is missing, the list stays empty and no tags are shown.
        if (specs != null) {
            Set<String> keys = specs.keySet();
            for(String key : keys) {
                EnumValueBean enumValueBean = new EnumValueBean();
                enumValueBean.key = key;
                enumValueBean.value = specs.getString(key);
                dataList.add(enumValueBean);
            }
        }
        TagAdapter<EnumValueBean> tagAdapter = new TagAdapter<EnumValueBean>(dataList) {
            @Override
            public View getView(FlowLayout parent, int position, EnumValueBean bean) {
                TextView textView = new TextView(parent.getContext());
                // With 6dp padding, each tag gets 18dp left and right and 6dp top and bottom.
                textView.setPadding(textPadding*3, textPadding, textPadding*3, textPadding);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setBackgroundResource(R.drawable.shape_small_btn_bg_hollow);
                textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_normal));
                textView.setText(bean.value);
                return textView;
            }

            @Override
            public void onSelected(int position, View view) {
                // Selected tags switch to a solid background with white text, and unSelected
                // restores the hollow look set in getView.
                view.setBackgroundResource(R.drawable.shape_small_btn_bg_solid);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
            }

            @Override
            public void unSelected(int position, View view) {
                view.setBackgroundResource(R.drawable.shape_small_btn_bg_hollow);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_normal));
            }
        };
        setAdapter(tagAdapter);
        // This preselects the tag whose key equals the saved compareValue. TextUtils.equals treats
        // two nulls as equal, and the break keeps at most one index.
        if (compareBean != null) {
            HashSet<Integer> integers = new HashSet<>();
            for(int i=0; i<dataList.size();i++){
                if (TextUtils.equals(compareBean.compareValue, dataList.get(i).key)) {
                    integers.add(i);
                    break;
                }
            }
            // If no key matched, the set is empty and nothing is preselected.
            tagAdapter.setSelectedList(integers);
        }
    }

    @Override
    public String getDescription() {
        // Joins the labels of the selected tags with commas and trims the trailing comma, so "On,"
        // becomes "On". With no selection it returns an empty string.
        Set<Integer> selectedList = getSelectedList();
        StringBuilder builder = new StringBuilder();
        for(int index : selectedList) {
            builder.append(dataList.get(index).value);
            builder.append(",");
        }
        if (builder.length()>0) {
            builder.setLength(builder.length()-1);
        }
        return builder.toString();
    }

    /**
     * Pairs a spec key, used as the compare value, with its display label.
     */
    class EnumValueBean {
        public String key;
        public String value;
    }
}
