package com.elralio.smarthome.support.view;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * showAsDropDown for popups sized MATCH_PARENT: from Android 7.0 such a popup covers the whole
 * screen, anchor included, so its height is cut to the space below the anchor first.
 */
public class PopupWindowCompat {

    private PopupWindowCompat() {
    }

    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xoff, int yoff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && popupWindow.getHeight() == ViewGroup.LayoutParams.MATCH_PARENT) {
            Rect visibleFrame = new Rect();
            anchor.getGlobalVisibleRect(visibleFrame);
            int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
            int height = screenHeight - visibleFrame.bottom - yoff;
            if (height > 0) {
                popupWindow.setHeight(height);
            }
        }
        popupWindow.showAsDropDown(anchor, xoff, yoff);
    }
}
