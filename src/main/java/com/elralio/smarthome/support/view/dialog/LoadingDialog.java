/*
 * Shows a centered, dimmed, non-cancelable loading dialog whose animation view runs only while the
 * dialog's window has focus. DialogUtil creates these dialogs and reuses them per activity and
 * tag.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.view.LoadingAnimationView;

public class LoadingDialog extends Dialog {
    private final Activity activity;
    private LoadingAnimationView animation_view;

    public static boolean isCancle = true;

    public LoadingDialog(Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        // false means the back key does not close it, so it closes only through dismiss().
        initDialog(false);
    }

    private void initDialog(boolean isDismiss) {
        setContentView(initContentView());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;
        setCancelable(isDismiss);
    }

    private View initContentView() {
        final View view = View.inflate(activity, R.layout.dialog_loading, null);
        animation_view = view.findViewById(R.id.animation_view);

        return view;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus follows the dialog's window, so the animation stops whenever the window loses
        // focus, for example when another window takes it, and restarts when focus returns.
        if (hasFocus) {
            animation_view.startAnimation();
        } else {
            animation_view.stopAnimation();
        }
    }
}
