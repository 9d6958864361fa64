/*
 * Multi-select flow of weekday chips, with labels taken from the week_array resource. Each label
 * is drawn as a square TextView with a circular background. The TagAdapter callbacks switch a chip
 * between a hollow style with normal text and a solid style with white text as it is selected or
 * cleared. getData and setData exchange the selection as a set of indexes into that array. Every
 * constructor calls init.
 */
package com.elralio.smarthome.ui.automation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class WeekPickerView extends TagFlowLayout {

    /**
     * Side length of each chip in pixels, converted once from 52dp in init and read in getView.
     */
    private int viewSize;
    private TagAdapter<String> adapter;

    public WeekPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WeekPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeekPickerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Allows up to seven chips to be selected at the same time.
        setMaxSelectCount(7);
        int margin = DisplayUtil.dip2Pix(context, 12);
        viewSize = DisplayUtil.dip2Pix(context, 52);
        // Selection indexes follow this array's order.
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.week_array));
        adapter = new TagAdapter<String>(list) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView view = new TextView(parent.getContext());
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                view.setBackgroundResource(R.drawable.shape_circle_btn_bg_hollow);
                view.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.text_normal));
                view.setHeight(viewSize);
                // Width equal to height keeps each chip square under its circular background.
                view.setWidth(viewSize);
                view.setGravity(Gravity.CENTER);
                view.setText(s);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A right and bottom margin of 12dp leaves a gap between chips in a row and
                // between rows.
                params.setMargins(0, 0, margin, margin);
                view.setLayoutParams(params);
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                // Selection repaints the existing view in place; no new view is built.
                view.setBackgroundResource(R.drawable.shape_circle_btn_bg_solid);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
            }

            @Override
            public void unSelected(int position, View view) {
                view.setBackgroundResource(R.drawable.shape_circle_btn_bg_hollow);
                ((TextView)view).setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_normal));
            }
        };
        setAdapter(adapter);
    }

    public Set<Integer> getData() {
        // Example: selecting the first and third labels returns {0, 2}.
        return getSelectedList();
    }

    public void setData(Set<Integer> list) {
        // A null set is ignored and the current selection stays.
        if (list != null) {
            adapter.setSelectedList(list);
        }
    }
}
