// Stands in for LoadToast: a small bar at the top of the activity with a spinner and text, ending in a check mark (success) or a cross (error) before it hides.
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {

    private static final long HIDE_DELAY = 1000;

    private final LinearLayout mView;
    private final ProgressBar mProgress;
    private final TextView mMark;
    private final TextView mText;
    private final GradientDrawable mBackground = new GradientDrawable();
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mView.setVisibility(View.GONE);
        }
    };

    public LoadToast(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mView = new LinearLayout(context);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * density);
        mView.setPadding(padding, padding, 2 * padding, padding);
        mBackground.setColor(Color.WHITE);
        mBackground.setCornerRadius(20 * density);
        mView.setBackgroundDrawable(mBackground);
        int size = (int) (24 * density);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mView.addView(mProgress, new LinearLayout.LayoutParams(size, size));
        mMark = new TextView(context);
        mMark.setGravity(Gravity.CENTER);
        mMark.setTextSize(18);
        mMark.setVisibility(View.GONE);
        mView.addView(mMark, new LinearLayout.LayoutParams(size, size));
        mText = new TextView(context);
        mText.setPadding(padding, 0, 0, 0);
        mView.addView(mText);
        mView.setVisibility(View.GONE);
        ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public LoadToast setText(String message) {
        mText.setText(message);
        return this;
    }

    public LoadToast setTextColor(int color) {
        mText.setTextColor(color);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        mBackground.setColor(color);
        return this;
    }

    public LoadToast setProgressColor(int color) {
        mProgress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return this;
    }

    public LoadToast setTranslationY(int pixels) {
        mView.setTranslationY(pixels);
        return this;
    }

    /**
     * The bar appears at once, unlike the library's LoadToast, which animates the toast into place
     * from the top.
     */
    public void show() {
        mView.removeCallbacks(mHide);
        mProgress.setVisibility(View.VISIBLE);
        mMark.setVisibility(View.GONE);
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
    }

    public void success() {
        finish("\u2713", Color.parseColor("#4CAF50"));
    }

    public void error() {
        finish("\u2717", Color.parseColor("#F44336"));
    }

    /**
     * The mark here is a text glyph shown at once, and the bar is later hidden without animation,
     * unlike the library, which animates both the mark and the bar's exit.
     */
    private void finish(String mark, int color) {
        mProgress.setVisibility(View.GONE);
        mMark.setText(mark);
        mMark.setTextColor(color);
        mMark.setVisibility(View.VISIBLE);
        mView.postDelayed(mHide, HIDE_DELAY);
    }
}
