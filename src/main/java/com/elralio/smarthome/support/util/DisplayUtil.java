/*
 * Converts dp values to pixels using the screen density, and reports the screen width in pixels.
 */
package com.elralio.smarthome.support.util;

import android.content.Context;

public class DisplayUtil {

    protected DisplayUtil() {
    }

    /**
     * dp 转 px（四舍五入）
     */
    public static int dip2Pix(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 6 dp at density 2.75 is 16.5, plus 0.5
        // gives 17 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 屏幕宽度（px）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
