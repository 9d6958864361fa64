/*
 * Shows a full-screen popup offering three kinds of automation to add, and reports the choice to a
 * listener as 0 for scene, 1 for timing or 2 for trigger. showAsDropDown toggles the popup under
 * an anchor view. Every click handled here, including one on the background layout, closes the
 * popup.
 */
package com.elralio.smarthome.ui.automation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.PopupWindowCompat;

public class AddAutomationPopup implements View.OnClickListener {

    private PopupWindow popupWindow;
    private View layout_out;

    private View item_scene;
    private View item_timing;
    private View item_trigger;
    private AddAutomationPopupListener listener;

    public AddAutomationPopup(Context context, AddAutomationPopupListener listener){
        this.listener = listener;
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_automation_add, null);
        // The popup matches its parent in both directions and takes focus (the last argument is
        // true); outside touches are also allowed to close it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        init(contentView);
    }

    private void init(View contentView) {
        layout_out = contentView.findViewById(R.id.layout_out);
        layout_out.setOnClickListener(this);
        item_scene = contentView.findViewById(R.id.item_scene);
        item_timing = contentView.findViewById(R.id.item_timing);
        item_trigger = contentView.findViewById(R.id.item_trigger);
        item_scene.setOnClickListener(this);
        item_timing.setOnClickListener(this);
        item_trigger.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // A tap on layout_out matches none of the three items, so it reports nothing and only
        // dismisses. A null listener still lets every tap close the popup.
        if(listener != null){
            if(view == item_scene){
                listener.onClick(0);
            }else if(view == item_timing){
                listener.onClick(1);
            }else if(view == item_trigger){
                listener.onClick(2);
            }
        }
        popupWindow.dismiss();
    }

    public void showAsDropDown(View view){
        // Calling this while the popup is showing closes it rather than opening it again.
        if(popupWindow.isShowing()){
            popupWindow.dismiss();
        }else{
            PopupWindowCompat.showAsDropDown(popupWindow, view, 0, 0);
        }
    }

    /**
     * 添加自动化弹窗选项监听器
     */
    public interface AddAutomationPopupListener {
        /**
         * 选项被点击事件
         * @param type 0-scene,1-timing,2-trigger
         */
        void onClick(int type);
    }
}
