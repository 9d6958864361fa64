/*
 * Shows an unlock outcome as a centered dialog with a dimmed backdrop, a title, a text and an
 * image, and closes it by itself 2 seconds after it appears. The constructor inflates the layout
 * and sets up the window, so the views exist before show is called. title, content and
 * contentImage each return the dialog, so a caller can chain them and then call show.
 */
package com.elralio.smarthome.ui.device.wozailock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.elralio.smarthome.R;

public class UnlockResultDialog extends Dialog {
    /**
     * The delay is in milliseconds: 2000 keeps the dialog on screen for 2 seconds.
     */
    private static final long SHOW_DURATION = 2000;
    private final Activity activity;

    private TextView tv_dialog_title, tv_dialog_content;
    private ImageView iv_dialog_content;

    public UnlockResultDialog(Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        // false makes the dialog non-cancelable, so neither the back key nor a touch outside
        // closes it; only the timed dismiss or a direct dismiss call does.
        initDialog(false);
    }

    private void initDialog(boolean canCancelOut) {
        setContentView(initContentView());
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A dim amount of 0.6 darkens the screen behind the dialog to 60 percent.
        lp.dimAmount = 0.6f;
        lp.gravity = Gravity.CENTER;
        setCancelable(canCancelOut);
        // Close the dialog automatically a short while after it is shown
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The delayed dismiss is posted on the content view, so it runs on the main
                // thread. Each show posts a new one, so a dialog shown again within 2 seconds can
                // be closed by the earlier post.
                tv_dialog_content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, SHOW_DURATION);
            }
        });
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_unlock_result, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        tv_dialog_content = view.findViewById(R.id.tv_dialog_content);
        iv_dialog_content = view.findViewById(R.id.iv_dialog_content);
        return view;
    }

    public UnlockResultDialog title(@StringRes int strId) {
        // The string id is resolved through the activity passed to the constructor.
        return title(activity.getString(strId));
    }

    public UnlockResultDialog title(String title) {
        // A null or empty title leaves the text that is already shown. content only skips null, so
        // an empty string clears it.
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setText(title);
        }
        return this;
    }

    public UnlockResultDialog content(@StringRes int strId) {
        return content(activity.getString(strId));
    }

    public UnlockResultDialog content(String content) {
        if (content != null) {
            tv_dialog_content.setText(content);
        }
        return this;
    }

    public UnlockResultDialog contentImage(@DrawableRes int resId) {
        iv_dialog_content.setImageResource(resId);
        return this;
    }
}
