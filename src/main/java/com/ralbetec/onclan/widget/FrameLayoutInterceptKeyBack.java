/*
 * Catches the Back key before an input method sees it and forwards it to a registered Activity's
 * onBackPressed. The key dispatcher state pairs a first press with its release. Until addActivity
 * is called, keys pass through to the normal pre-IME dispatch.
 */
package com.ralbetec.onclan.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

@SuppressLint("NewApi")
public class FrameLayoutInterceptKeyBack extends FrameLayout{
    private Activity activity;

    public FrameLayoutInterceptKeyBack(Context context) {
        super(context);
    }

    public FrameLayoutInterceptKeyBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutInterceptKeyBack(Context context, AttributeSet attrs,
                                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (activity != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {
                        // Tracking the first down (repeat count 0) and returning true claims the
                        // key. Only an up event that this view tracked and that was not canceled
                        // then triggers Back.
                        state.startTracking(event, this);
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled() && state.isTracking(event)) {
                        activity.onBackPressed();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
