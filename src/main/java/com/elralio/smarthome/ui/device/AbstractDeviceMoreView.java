/*
 * Base view for device "more" panels that passes clicks through a time lock before handing them to
 * subclasses. A subclass receives the device id through setDeviceId and implements onClickView.
 */
package com.elralio.smarthome.ui.device;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.elralio.smarthome.support.util.TimeLock;

public abstract class AbstractDeviceMoreView extends FrameLayout implements View.OnClickListener {
    public String deviceId;
    /**
     * One lock is shared by every view that uses this instance as its click listener.
     */
    private TimeLock timeLock = new TimeLock();

    public AbstractDeviceMoreView(Context context) {
        super(context);
    }

    public AbstractDeviceMoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);        
    }

    public AbstractDeviceMoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractDeviceMoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(View v) {
        // A click that arrives while the lock is held is dropped. Otherwise the lock is taken
        // before delegating, so repeated taps are ignored while it holds.
        if (timeLock.isLock()) {
            return;
        }
        timeLock.lock();
        onClickView(v);
    }
    /**
     * Subclasses handle only the clicks that passed the lock check.
     */
    public abstract void onClickView(View v);
}
