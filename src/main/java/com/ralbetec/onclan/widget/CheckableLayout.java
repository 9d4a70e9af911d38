/*
 * RelativeLayout that a list can check and uncheck through Checkable, shown by toggling the
 * visibility of two inflated children. mChecked holds the state. setChecked shows both children
 * when true and hides them when false, and toggle flips the state.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralbetec.onclan.R;

public class CheckableLayout extends RelativeLayout implements Checkable {

    private static final String TAG = CheckableLayout.class.getSimpleName();
    private boolean mChecked;
    private PhotoImageView checkedLayout;
    private ImageView icDone;

    public CheckableLayout(Context context) {
        super(context);
        init();
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mChecked = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up only once inflation finishes, so they exist only for instances
        // built from XML. layout_checked may be absent and is null-checked, but ic_done must be
        // present.
        checkedLayout = (PhotoImageView) findViewById(R.id.layout_checked);
        icDone = (ImageView) findViewById(R.id.ic_done);
    }

    @Override
    public void setChecked(boolean checked) {
        // Must not run before onFinishInflate, since icDone is used without a null check.
        mChecked = checked;
        if (checked) {
            if (checkedLayout != null) {
                checkedLayout.setVisibility(View.VISIBLE);
            }
            icDone.setVisibility(View.VISIBLE);
        } else {
            if (checkedLayout != null) {
                checkedLayout.setVisibility(View.GONE);
            }
            icDone.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isChecked() {
        Log.d(TAG, "isChecked");
        return mChecked;
    }

    @Override
    public void toggle() {
        Log.d(TAG, "toggle:" + mChecked);
        setChecked(!mChecked);
    }
}
