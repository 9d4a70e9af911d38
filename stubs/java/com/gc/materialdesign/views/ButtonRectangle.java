// Stands in for MaterialDesign's ButtonRectangle: a flat button (rounded background, centred label) that draws a ripple from the touch point.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ButtonRectangle extends RelativeLayout {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final TextView mTextView;
    private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRippleSpeed = 12f;
    private float mRippleX;
    private float mRippleY;
    private float mRippleRadius = -1;

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        if (getBackground() == null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#1E88E5"));
            background.setCornerRadius(2 * density);
            setBackgroundDrawable(background);
        }
        setMinimumHeight((int) (36 * density));
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setAllCaps(true);
        int padding = (int) (8 * density);
        mTextView.setPadding(2 * padding, padding, 2 * padding, padding);
        // Only android:text and android:textColor are read from the layout here; the library's own
        // attributes, such as the ripple speed and ripple colour, are ignored, so those keep the
        // defaults this constructor sets.
        if (attrs != null) {
            int textRes = attrs.getAttributeResourceValue(ANDROID, "text", 0);
            mTextView.setText(textRes != 0 ? context.getString(textRes) : attrs.getAttributeValue(ANDROID, "text"));
            int colorRes = attrs.getAttributeResourceValue(ANDROID, "textColor", 0);
            String color = attrs.getAttributeValue(ANDROID, "textColor");
            if (colorRes != 0) {
                mTextView.setTextColor(getResources().getColor(colorRes));
            } else if (color != null && color.startsWith("#")) {
                mTextView.setTextColor(Color.parseColor(color));
            }
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mTextView, params);
        mRipplePaint.setColor(Color.WHITE);
        mRipplePaint.setAlpha(80);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setRippleSpeed(float rippleSpeed) {
        mRippleSpeed = rippleSpeed;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
            mRippleX = event.getX();
            mRippleY = event.getY();
            mRippleRadius = 0;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRippleRadius >= 0) {
            canvas.drawCircle(mRippleX, mRippleY, mRippleRadius, mRipplePaint);
            mRippleRadius += mRippleSpeed;
            if (mRippleRadius > Math.max(getWidth(), getHeight()) * 1.5f) {
                mRippleRadius = -1;
            }
            invalidate();
        }
    }
}
