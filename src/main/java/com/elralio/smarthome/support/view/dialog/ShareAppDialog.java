/*
 * Shows a cancelable sheet at the bottom of the screen, as wide as the screen, with two share
 * buttons. The dialog is its own click listener: onClick tells the buttons apart by reference,
 * calls the matching method of the optional ShareAppListener, and then dismisses.
 */
package com.elralio.smarthome.support.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

public class ShareAppDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;

    private View btn_share_wechat;
    private View btn_share_wechat_circle;

    @Override
    public void onClick(View view) {
        // Views are compared by reference with the fields set in initContentView, so a click from
        // any other view does nothing.
        if (view == btn_share_wechat) {
            // Unlike ChoosePictureDialog, the listener runs before dismiss().
            if (listener != null) {
                listener.onShareWechat();
            }
            dismiss();
        } else if (view == btn_share_wechat_circle) {
            if (listener != null) {
                listener.onShareWechatCircle();
            }
            dismiss();
        }
    }


    public ShareAppDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        // true lets the back key cancel the sheet without calling the listener.
        initDialog(true);
    }

    private void initDialog(boolean isDismiss) {
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT for the height.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), -1));
        setCancelable(isDismiss);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_share_app, null);
        btn_share_wechat = view.findViewById(R.id.btn_share_wechat);
        btn_share_wechat.setOnClickListener(this);
        btn_share_wechat_circle = view.findViewById(R.id.btn_share_wechat_circle);
        btn_share_wechat_circle.setOnClickListener(this);
        return view;
    }

    /**
     * Null until set, and without it the buttons only dismiss.
     */
    private ShareAppListener listener;

    public interface ShareAppListener {
        void onShareWechat();
        void onShareWechatCircle();
    }

    public ShareAppDialog setShareAppListener(ShareAppListener listener) {
        this.listener = listener;
        return this;
    }
}
