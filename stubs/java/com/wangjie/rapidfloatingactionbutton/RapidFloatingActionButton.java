// Stands in for RapidFloatingActionButton as forked by the app (resetCenterImageView): a round button with a centre image that turns 45 degrees while its menu is open.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RapidFloatingActionButton extends FrameLayout {

    private final ImageView mCenterImageView;
    private Drawable mButtonDrawable;

    public RapidFloatingActionButton(Context context) {
        this(context, null);
    }

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xFFE91E63);
        setBackgroundDrawable(circle);
        setClickable(true);
        mCenterImageView = new ImageView(context);
        mCenterImageView.setScaleType(ImageView.ScaleType.CENTER);
        addView(mCenterImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        resetCenterImageView();
    }

    /** Takes effect at the next resetCenterImageView(). */
    public void setButtonDrawable(Drawable drawable) {
        mButtonDrawable = drawable;
    }

    /** Shows the button drawable (a plus if none was set), unturned. */
    public void resetCenterImageView() {
        mCenterImageView.setImageDrawable(mButtonDrawable != null ? mButtonDrawable : new PlusDrawable(
                (int) (24 * getResources().getDisplayMetrics().density)));
        mCenterImageView.setRotation(0);
    }

    void setExpanded(boolean expanded) {
        mCenterImageView.animate().rotation(expanded ? 45 : 0).setDuration(150);
    }

    private static class PlusDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;

        PlusDrawable(int size) {
            mSize = size;
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(size / 8f);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), mPaint);
            canvas.drawLine(r.centerX(), r.top, r.centerX(), r.bottom, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
