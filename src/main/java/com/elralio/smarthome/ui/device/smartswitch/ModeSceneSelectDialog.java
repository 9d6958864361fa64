/*
 * Bottom-anchored dialog that offers two mode choices and reports the pick through
 * OnPopupClickListener.selectMode, with 0 for the switch-mode item and 1 for the scene-mode item.
 * Each choice dismisses the dialog before calling the listener, and the blank area and the cancel
 * item only dismiss.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.util.DisplayUtil;

public class ModeSceneSelectDialog extends Dialog {
    private Activity activity;

    /**
     * Returns this so it can be chained after construction; the listener may stay null, and each
     * click handler checks for that.
     */
    public ModeSceneSelectDialog setPopupClickListener(OnPopupClickListener listener) {
        this.listener = listener;
        return this;
    }

    private OnPopupClickListener listener;

    public ModeSceneSelectDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        initDialog(true);
    }

    private void initDialog(boolean cancelable) {
        // The content spans the full screen width, measured through the activity, and the full
        // height of the window.
        setContentView(initContentView(),
                new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(cancelable);
        Window window = getWindow();
        // Without a window the gravity step is skipped, and the dialog keeps its default position.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.popup_choose_switch_mode, null);
        view.findViewById(R.id.popup_choose_portrait_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModeSceneSelectDialog.this.dismiss();
            }
        });
        view.findViewById(R.id.item_switch_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.selectMode(0);
                }
            }
        });
        view.findViewById(R.id.item_scene_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.selectMode(1);
                }
            }
        });
        view.findViewById(R.id.item_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Receives 0 or 1, as set by the two item click handlers.
     */
    public interface OnPopupClickListener {
        void selectMode(int mode);
    }
}
