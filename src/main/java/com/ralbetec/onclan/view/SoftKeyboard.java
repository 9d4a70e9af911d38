package com.ralbetec.onclan.view;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens and closes the soft keyboard and tells when it appears or goes, by watching how much of
 * the root layout the window still shows.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    private ViewGroup layout;
    private InputMethodManager im;
    private SoftKeyboardChanged callback;
    private boolean isKeyboardShow = false;
    private final Rect visibleFrame = new Rect();

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        this.im = im;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        layout.getWindowVisibleDisplayFrame(visibleFrame);
        int rootHeight = layout.getRootView().getHeight();
        // A keyboard covers far more than the status and navigation bars: a quarter of the screen.
        boolean show = rootHeight - visibleFrame.height() > rootHeight / 4;
        if (show != isKeyboardShow) {
            isKeyboardShow = show;
            if (callback != null) {
                if (show) {
                    callback.onSoftKeyboardShow();
                } else {
                    callback.onSoftKeyboardHide();
                }
            }
        }
    }

    public void openSoftKeyboard() {
        if (!isKeyboardShow) {
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void closeSoftKeyboard() {
        im.hideSoftInputFromWindow(layout.getWindowToken(), 0);
    }

    public boolean keyboardIsShow() {
        return isKeyboardShow;
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unRegisterSoftKeyboardCallback() {
        callback = null;
        layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    public interface SoftKeyboardChanged {
        public void onSoftKeyboardHide();
        public void onSoftKeyboardShow();
    }
}
