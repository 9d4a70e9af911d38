// Stands in for taptwo's CircleFlowIndicator: one dot per ViewFlow page, the current one filled.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {

    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewFlow mViewFlow;
    private int mCurrent;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    /**
     * The colours and the radius are fixed here and attrs only reaches View, unlike taptwo's
     * CircleFlowIndicator, which reads its active and inactive colours and radius from styleable
     * attributes.
     */
    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mActivePaint.setColor(Color.WHITE);
        mInactivePaint.setColor(Color.WHITE);
        mInactivePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        mViewFlow = view;
        mCurrent = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void onSwitched(View view, int position) {
        mCurrent = position;
        invalidate();
    }

    private int getCount() {
        return mViewFlow == null || mViewFlow.getAdapter() == null ? 0 : mViewFlow.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getCount() * 4 * mRadius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius + 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float step = 4 * mRadius;
        float left = (getWidth() - count * step) / 2f + step / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, y, mRadius, i == mCurrent ? mActivePaint : mInactivePaint);
        }
    }
}
