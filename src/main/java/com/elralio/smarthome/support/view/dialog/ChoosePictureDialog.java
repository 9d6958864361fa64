/*
 * Shows a cancelable sheet pinned to the bottom of the screen and as wide as the screen, offering
 * to take a photo or pick one from the album. The layout is inflated once in the constructor, and
 * each of its four clickable views dismisses the dialog. The photo and album views then pass the
 * choice to an optional listener. That listener is set through the chainable setPopupClickListener
 * and is read at click time, so it can be set before or after show().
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

public class ChoosePictureDialog extends Dialog {
    private final Activity activity;

    public ChoosePictureDialog(Activity activity) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        // true makes the sheet cancelable, so the back key closes it without calling the listener.
        initDialog(true);
    }

    private void initDialog(boolean isDismiss) {
        // The width is the screen width, and -1 is ViewGroup.LayoutParams.MATCH_PARENT for the
        // height.
        setContentView(initContentView(), new ViewGroup.LayoutParams(DisplayUtil.getScreenWidth(activity), -1));
        setCancelable(isDismiss);
        Window window = getWindow();
        // Without a window, the gravity is left as the theme sets it.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.popup_choose_picture, null);

        // The blank view only dismisses, the same as the cancel view.
        view.findViewById(R.id.popup_choose_portrait_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.popup_choose_portrait_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the listener runs, and with no listener set the
                // click only closes it.
                dismiss();
                if (listener != null) {
                    listener.onTakePhoto();
                }
            }
        });

        view.findViewById(R.id.popup_choose_portrait_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAlbum();
                }
            }
        });

        view.findViewById(R.id.popup_choose_portrait_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Null until setPopupClickListener is called. The click handlers check it each time.
     */
    private OnPopupClickListener listener;

    public interface OnPopupClickListener {
        void onTakePhoto();
        void onAlbum();
    }

    public ChoosePictureDialog setPopupClickListener(OnPopupClickListener listener) {
        this.listener = listener;
        return this;
    }
}
