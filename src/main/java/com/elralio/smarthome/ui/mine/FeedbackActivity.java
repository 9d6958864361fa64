/*
 * Collects feedback text and the email field's text and submits them through AppApiUnit. A
 * TextWatcher keeps a character-count label in step with the content field, which
 * ButtonSkinWrapper also watches for the submit button. Submitting shows a loading dialog tagged
 * GET_DATA that both outcomes dismiss; success closes the screen and failure shows the server
 * message.
 */
package com.elralio.smarthome.ui.mine;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class FeedbackActivity extends BaseSupportActivity {

    /**
     * Tag that pairs showLoadingDialog with dismissDialog, so each closes the dialog shown here.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private TextView tv_input_count;
    private EditText et_content;
    private EditText et_email;
    private TextView btn_submit;
    private ButtonSkinWrapper submitWrapper;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.feedback))
                .enableBack(this);

        et_content = findViewById(R.id.et_content);
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including pastes and deletions.
                updateInputCount();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        et_email = findViewById(R.id.et_email);

        tv_input_count = findViewById(R.id.tv_input_count);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        submitWrapper = new ButtonSkinWrapper(btn_submit);
        submitWrapper.setSimpleStateWatcher(et_content);

        // Sets the label before any typing, so it starts with a count of 0.
        updateInputCount();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View view) {
        if(view == btn_submit) {
            String content = et_content.getText().toString();
            // Empty content returns silently; whitespace-only content is still sent, since isEmpty
            // checks only the length.
            if (TextUtils.isEmpty(content)) return;

            DialogUtil.showLoadingDialog(this, GET_DATA);
            AppApiUnit.getInstance().feedback(content, et_email.getText().toString(), new CommonApiListener() {
                @Override
                public void onSuccess(Object result) {
                    DialogUtil.dismissDialog(FeedbackActivity.this, GET_DATA);
                    // The screen closes only on success; on failure the typed text stays so the
                    // user can retry.
                    finish();
                }

                @Override
                public void onFail(int errcode, String message) {
                    DialogUtil.dismissDialog(FeedbackActivity.this, GET_DATA);
                    ToastUtil.show(message);
                }
            });
        }
    }

    private void updateInputCount() {
        // Counts UTF-16 chars, so an emoji stored as a surrogate pair counts as 2.
        tv_input_count.setText(String.format(getString(R.string.feedback_input_count_tip), String.valueOf(et_content.getText().length())));
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_feedback;
    }
}
