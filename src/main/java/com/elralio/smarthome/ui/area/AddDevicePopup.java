/*
 * Shows a full-screen menu inflated from popup_device_add and reports a choice to the
 * PopupListener: index 0 for item_add_device and 1 for item_area_manage. Every click inside,
 * including on the surrounding layout_out, dismisses the window. showAsDropDown toggles it open or
 * closed.
 */
package com.elralio.smarthome.ui.area;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.PopupWindowCompat;

/**
 * 添加设备的选择
 */

public class AddDevicePopup implements View.OnClickListener {

    public interface PopupListener {
        void onClick(int position);
    }

    private PopupListener listener;
    private PopupWindow popupWindow;

    private View layout_out;
    private View item_add_device;
    private View item_area_manage;

    public AddDevicePopup(Context context, PopupListener listener) {
        this.listener = listener;

        View inflaView = LayoutInflater.from(context).inflate(R.layout.popup_device_add, null);
        // Match-parent size with focusable true makes the window cover the screen and take input,
        // so layout_out acts as the tap-outside area.
        popupWindow = new PopupWindow(inflaView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);

        init(inflaView);
    }

    private void init(View inflaView) {
        layout_out = inflaView.findViewById(R.id.layout_out);
        layout_out.setOnClickListener(this);

        item_add_device = inflaView.findViewById(R.id.item_add_device);
        item_area_manage = inflaView.findViewById(R.id.item_area_manage);
        item_add_device.setOnClickListener(this);
        item_area_manage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == item_add_device) {
                listener.onClick(0);
            } else if (v == item_area_manage) {
                listener.onClick(1);
            }
        }
        // Dismisses on every click, also when listener is null or the view is layout_out, which
        // reports nothing.
        popupWindow.dismiss();
    }

    public void showAsDropDown(View anchor) {
        // A second call while the window is showing closes it instead of opening it again.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0);
        }
    }
}
