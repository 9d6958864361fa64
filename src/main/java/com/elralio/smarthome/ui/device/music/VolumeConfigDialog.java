/*
 * A centred, dimmed dialog with two volume sliders, each ranging from 0 to 100. The constructor
 * inflates and wires the view straight away, so setVolume can be called as soon as the dialog
 * exists. The listener hears from a slider only when the user lifts a finger from it, with source
 * 0 for the first slider and 1 for the second. Values set through setVolume are not reported back,
 * because onProgressChanged does nothing.
 */
package com.elralio.smarthome.ui.device.music;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.elralio.smarthome.R;

/**
 * 音量设置对话框
 */
public class VolumeConfigDialog extends Dialog {
    /**
     * Upper bound for both sliders; progress runs from 0 to this value.
     */
    private static final int MAX_VOLUME = 100;
    private final Activity activity;
    private AppCompatSeekBar seekBar1;
    private AppCompatSeekBar seekBar2;
    private OnVolumeChangedListener listener;

    public VolumeConfigDialog(Activity _activity, OnVolumeChangedListener listener) {
        super(_activity, R.style.customDialog);
        activity = _activity;
        this.listener = listener;
        // 创建此对话框
        initDialog(true);
    }

    /**
     * Source 0 moves seekBar1; any other value, not only 1, moves seekBar2.
     */
    public void setVolume(int source, int volume) {
        if (source == 0) {
            seekBar1.setProgress(volume);
        } else {
            seekBar2.setProgress(volume);
        }
    }

    /**
     * 创建对话框
     */
    private void initDialog(boolean canceledOnTouchOutside) {
        View view = initContentView();
        setContentView(view);
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        // Dims whatever is behind the dialog to 60 percent.
        windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowLayoutParams.dimAmount = 0.6f;
        windowLayoutParams.gravity = Gravity.CENTER;
        // This sets whether the back key can cancel the dialog, despite the parameter's name; the
        // constructor always passes true.
        this.setCancelable(canceledOnTouchOutside);
    }

    private View initContentView() {
        View view = View.inflate(activity, R.layout.dialog_xwmusic_volume_config, null);
        seekBar1 = view.findViewById(R.id.seekBar1);
        seekBar1.setMax(MAX_VOLUME);
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Do nothing.
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            // Reporting only on release sends one value per drag instead of one for each progress
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onVolumeChanged(0, seekBar.getProgress());
                }
            }
        });
        seekBar2 = view.findViewById(R.id.seekBar2);
        seekBar2.setMax(MAX_VOLUME);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Do nothing.
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener!= null) {
                    listener.onVolumeChanged(1, seekBar.getProgress());
                }
            }
        });
        return view;
    }

    public interface OnVolumeChangedListener {
        // source: 0 对应 seekBar1，1 对应 seekBar2
        void onVolumeChanged(int source, int volume);
    }
}
