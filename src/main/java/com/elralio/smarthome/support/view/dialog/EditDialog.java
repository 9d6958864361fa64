/*
 * Builds a centered, non-cancelable dialog with a title and an editable text field, and hands the
 * entered text to an OkCallback when the confirm button is tapped. The constructor inflates the
 * layout and wires the default behaviour: the clear button empties the field, and a text watcher
 * shows that button only while the field has text. By default, the negative button dismisses, and
 * the active button dismisses and then reports the text. Chainable setters fill in the title,
 * starting text, hint, length limit and callback before show().
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.elralio.smarthome.R;

public class EditDialog extends Dialog {
    private final Activity activity;

    private TextView tv_dialog_title;
    private EditText et_dialog_content;
    private TextView btn_dialog_negative;
    private TextView btn_dialog_active;
    private View line_title;
    private View line_content;
    private View layout_dialog_button;
    private View line_button;
    private View btn_clear;

    public EditDialog(Activity activity) {
        super(activity, R.style.customDialog);
        this.activity = activity;
        // false means the back key does not cancel, so the dialog closes through its buttons.
        initDialog(false);
    }

    private void initDialog(boolean isDismiss) {
        setContentView(initContentView());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // |= adds dimming to the existing flags, and dimAmount runs from 0 for none to 1 for fully
        // dark.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.6f;
        params.gravity = Gravity.CENTER;
        setCancelable(isDismiss);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_edit, null);
        tv_dialog_title = view.findViewById(R.id.tv_dialog_title);
        et_dialog_content = view.findViewById(R.id.et_dialog_content);
        btn_dialog_negative = view.findViewById(R.id.btn_dialog_negative);
        btn_dialog_active = view.findViewById(R.id.btn_dialog_active);
        line_title = view.findViewById(R.id.line_title);
        line_content = view.findViewById(R.id.line_content);
        layout_dialog_button = view.findViewById(R.id.layout_dialog_button);
        line_button = view.findViewById(R.id.line_button);
        btn_clear = view.findViewById(R.id.btn_clear);

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged below, which hides the clear button
                // again.
                et_dialog_content.setText("");
            }
        });

        et_dialog_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // INVISIBLE rather than GONE keeps the clear button's space in the layout while
                // the field is empty.
                if (charSequence.length() > 0) {
                    btn_clear.setVisibility(View.VISIBLE);
                } else {
                    btn_clear.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        btn_dialog_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_dialog_active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the callback receives the field's text as it
                // is at the moment of the tap. With no callback set, the button only closes the
                // dialog.
                dismiss();
                if (callback != null) {
                    callback.ok(et_dialog_content.getText().toString());
                }
            }
        });

        return view;
    }

    public EditDialog title(@StringRes int resId) {
        return title(activity.getString(resId));
    }
    public EditDialog title(String title) {
        // A null or empty title leaves the title view unchanged.
        if (!TextUtils.isEmpty(title)) {
            tv_dialog_title.setVisibility(View.VISIBLE);
            tv_dialog_title.setText(title);
        }
        return this;
    }

    public EditDialog content(@StringRes int resId) {
        return content(activity.getString(resId));
    }
    public EditDialog content(String content) {
        if (content != null) {
            // setText fires the watcher, so the clear button shows for non-empty content. The
            // cursor then moves to the end, for example after the 7th character for "Kitchen".
            et_dialog_content.setText(content);
            et_dialog_content.setSelection(content.length());
        }
        return this;
    }

    public EditDialog hint(@StringRes int resId) {
        return hint(activity.getString(resId));
    }
    public EditDialog hint(String hint) {
        if (hint != null) {
            et_dialog_content.setHint(hint);
        }
        return this;
    }

    public EditDialog negativeButton(@StringRes int resId, final View.OnClickListener l) {
        return negativeButton(activity.getString(resId), l);
    }
    public EditDialog negativeButton(String text, final View.OnClickListener l) {
        // Replaces the default dismissing listener set in initContentView, so the given listener
        // must call dismiss() itself if the dialog should close.
        btn_dialog_negative.setText(text);
        btn_dialog_negative.setOnClickListener(l);
        return this;
    }

    public EditDialog activeButton(@StringRes int resId, final View.OnClickListener l) {
        return activeButton(activity.getString(resId), l);
    }
    public EditDialog activeButton(String text, final View.OnClickListener l) {
        // Replaces the default listener too, so this button no longer dismisses the dialog or
        // invokes the OkCallback.
        btn_dialog_active.setText(text);
        btn_dialog_active.setOnClickListener(l);
        return this;
    }


    public EditDialog lengthLimit(int length) {
        // Replaces any filters on the field with a single LengthFilter, so input beyond the limit
        // is rejected. For example, a length of 10 stops typing at the tenth character.
        et_dialog_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        return this;
    }

    /**
     * Null until set, and a null callback makes the active button only dismiss.
     */
    private OkCallback callback = null;
    public EditDialog setOkCallback(OkCallback callback) {
        this.callback = callback;
        return this;
    }
    public interface OkCallback {
        void ok(String content);
    }
}
