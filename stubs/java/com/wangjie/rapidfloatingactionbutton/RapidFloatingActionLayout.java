// Stands in for RapidFloatingActionButton's RapidFloatingActionLayout: the RelativeLayout that holds the button (as a direct child) and, once built, its menu and shade.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RapidFloatingActionLayout extends RelativeLayout {

    public RapidFloatingActionLayout(Context context) {
        super(context);
    }

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
