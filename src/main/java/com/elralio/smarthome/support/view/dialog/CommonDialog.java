/*
 * Builds a centered, non-cancelable message dialog whose title, text and up to two buttons are
 * filled in through chainable setters before show(). The constructor inflates the layout and keeps
 * references to its views. Each setter then changes only the text and visibility of those views,
 * so setters can be called in any order, and calling one again overwrites the earlier value.
 * Button listeners are attached exactly as given, so the dialog closes only if a listener calls
 * dismiss().
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.elralio.smarthome.R;

public class CommonDialog extends Dialog {
    private final Activity activity;

    private TextView tv_dialog_title;
    private TextView tv_dialog_content;
    private TextView btn_dialog_negative;
    private TextView btn_dialog_active;
    private View line_title;
    private View line_content;
    private View layout_dialog_button;
    private View line_button;

    public CommonDialog(Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        // false makes the dialog non-cancelable, so the back key does not close it and only code
        // such as a button listener can.
        initDialog(false);
    }

    private void initDialog(boolean isDismiss) {
        setContentView(initContentView());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // |= keeps the flags already set and adds dimming behind the dialog. dimAmount runs from 0
        // for no dimming to 1 for fully dark.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;
        setCancelable(isDismiss);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_common, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        tv_dialog_content = view.findViewById(R.id.tv_dialog_content);
        btn_dialog_negative = view.findViewById(R.id.btn_dialog_negative);
        btn_dialog_active = view.findViewById(R.id.btn_dialog_active);
        line_title = view.findViewById(R.id.line_title);
        line_content = view.findViewById(R.id.line_content);
        layout_dialog_button = view.findViewById(R.id.layout_dialog_button);
        line_button = view.findViewById(R.id.line_button);
        return view;
    }

    /**
     * The resource overloads resolve the text through the activity and delegate to the String
     * versions.
     */
    public CommonDialog title(@StringRes int resId) {
        return title(activity.getString(resId));
    }
    public CommonDialog title(String title) {
        // A null or empty title leaves the title view's visibility and text as they were, so a
        // title set earlier stays.
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setVisibility(View.VISIBLE);
            tv_dialog_title.setText(title);
        }
        return this;
    }

    public CommonDialog content(@StringRes int resId) {
        return content(activity.getString(resId));
    }
    public CommonDialog content(String content) {
        // Only null is ignored, and an empty string clears the text.
        if (content != null) {
            tv_dialog_content.setText(content);
        }
        return this;
    }

    public CommonDialog negativeButton(@StringRes int resId, final View.OnClickListener l) {
        return negativeButton(activity.getString(resId), l);
    }
    public CommonDialog negativeButton(String text, final View.OnClickListener l) {
        // Calling either button setter reveals the button bar and the line_content divider above
        // it.
        layout_dialog_button.setVisibility(View.VISIBLE);
        btn_dialog_negative.setVisibility(View.VISIBLE);
        line_content.setVisibility(View.VISIBLE);
        btn_dialog_negative.setText(text);
        btn_dialog_negative.setOnClickListener(l);
        // line_button appears only once both buttons are visible. Each setter checks the other
        // button, so order does not matter: activeButton followed by negativeButton shows the line
        // on the second call, and the reverse order shows it inside activeButton.
        if (btn_dialog_active.getVisibility() == View.VISIBLE) {
            line_button.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public CommonDialog activeButton(@StringRes int resId, final View.OnClickListener l) {
        return activeButton(activity.getString(resId), l);
    }
    public CommonDialog activeButton(String text, final View.OnClickListener l) {
        layout_dialog_button.setVisibility(View.VISIBLE);
        btn_dialog_active.setVisibility(View.VISIBLE);
        line_content.setVisibility(View.VISIBLE);
        btn_dialog_active.setText(text);
        btn_dialog_active.setOnClickListener(l);
        // Mirrors the check in negativeButton.
        if (btn_dialog_negative.getVisibility() == View.VISIBLE) {
            line_button.setVisibility(View.VISIBLE);
        }
        return this;
    }

}
