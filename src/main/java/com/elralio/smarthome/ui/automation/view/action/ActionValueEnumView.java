/*
 * Single-choice tag picker for an enum parameter of an action. setData parses the parameter's
 * dataType JSON, turns each entry of its "specs" object into a key/label pair, shows the labels as
 * tags through a TagAdapter, and can pre-select the tag whose key matches a saved value. getData
 * returns the chosen key and getDescription returns the chosen label. setData must run first,
 * because both read dataList by selection index.
 */
package com.elralio.smarthome.ui.automation.view.action;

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
import com.elralio.smarthome.support.util.DisplayUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActionValueEnumView extends TagFlowLayout implements IActionAbilityView {
    /**
     * Options in adapter position order; indices from getSelectedList point into this list.
     */
    private ArrayList<EnumValueBean> dataList = new ArrayList<>();
    private String identifier;
    /**
     * Result of DisplayUtil.dip2Pix for 6; tags use three times this value left and right.
     */
    private int textPadding;

    public ActionValueEnumView(Context context) {
        super(context);
        init(context);
    }

    public ActionValueEnumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActionValueEnumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // At most one tag can be selected, so getData yields at most one entry.
        setMaxSelectCount(1);
        int paddingTopBottom = DisplayUtil.dip2Pix(context, 8);
        this.setPadding(0, paddingTopBottom, 0, paddingTopBottom);
        textPadding = DisplayUtil.dip2Pix(context, 6);
    }

    /**
     * Returns {identifier: chosen key}, or an empty map when nothing is selected;
     * ActionLayoutHelper merges it into the action's args.
     */
    @Override
    public HashMap<String, Object> getData() {
        HashMap<String, Object> data = new HashMap<>();
        Iterator<Integer> it = getSelectedList().iterator();
        while (it.hasNext()) {
            int index = it.next();
            EnumValueBean enumValueBean = dataList.get(index);
            data.put(identifier, enumValueBean.key);
        }
        return data;
    }

    @Override
    public void setData(String identifier, String dataType, String args) {
        this.identifier = identifier;
        // Clearing lets setData run again on the same view without keeping the old options.
        dataList.clear();
        JSONObject jsonObject = JSON.parseObject(dataType);
        // Each key of "specs" becomes a stored value and its string value the label, in key-set
        // order. Without specs the list stays empty and no tags appear.
        JSONObject jsonObject1 = jsonObject.getJSONObject("specs");
        if (jsonObject1 != null) {
            Iterator<String> it = jsonObject1.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                EnumValueBean enumValueBean = new EnumValueBean();
                enumValueBean.key = key;
                enumValueBean.value = jsonObject1.getString(key);
                dataList.add(enumValueBean);
            }
        }
        TagAdapter<EnumValueBean> tagAdapter = new TagAdapter<EnumValueBean>(dataList) {
            @Override
            public View getView(FlowLayout parent, int position, ActionValueEnumView.EnumValueBean enumValueBean) {
                TextView textView = new TextView(parent.getContext());
                // With textPadding p, each tag gets 3p left and right and p top and bottom.
                textView.setPadding(3 * textPadding, textPadding, 3 * textPadding, textPadding);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setBackgroundResource(R.drawable.shape_small_btn_bg_hollow);
                textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_normal));
                textView.setText(enumValueBean.value);
                return textView;
            }

            // The selected tag gets a solid background and white text; unSelected restores the
            // hollow background and normal text.
            @Override
            public void onSelected(int position, View view) {
                view.setBackgroundResource(R.drawable.shape_small_btn_bg_solid);
                ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
            }

            @Override
            public void unSelected(int position, View view) {
                view.setBackgroundResource(R.drawable.shape_small_btn_bg_hollow);
                ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_normal));
            }
        };
        setAdapter(tagAdapter);
        // args is matched against keys, not labels; e.g. args "1" with specs {"0":"Off","1":"On"}
        // pre-selects the "1" option. No match leaves nothing selected.
        if (args != null) {
            Set<Integer> selectedSet = new HashSet<>();
            for (int i = 0; i < dataList.size(); ++i) {
                if (TextUtils.equals(args, dataList.get(i).key)) {
                    selectedSet.add(i);
                }
            }
            tagAdapter.setSelectedList(selectedSet);
        }
    }

    /**
     * Joins the labels of selected options with commas, e.g. "On"; empty when nothing is selected.
     */
    @Override
    public String getDescription() {
        Set<Integer> selectedSet = getSelectedList();
        StringBuilder builder = new StringBuilder();
        for (Iterator<Integer> it = selectedSet.iterator(); it.hasNext(); ) {
            int index = it.next();
            EnumValueBean enumValueBean = dataList.get(index);
            builder.append(enumValueBean.value).append(",");
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * key is what goes into args; value is the label shown on the tag.
     */
    class EnumValueBean {
        public String key;
        public String value;
    }
}
