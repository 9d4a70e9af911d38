// Stands in for RapidFloatingActionButton's RapidFloatingActionHelper: joins layout, button and menu; a button tap opens or closes the menu over a light shade.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

public class RapidFloatingActionHelper {

    private final Context mContext;
    private final RapidFloatingActionLayout mLayout;
    private final RapidFloatingActionButton mButton;
    private final RapidFloatingActionContentLabelList mContent;
    private View mShade;
    private boolean mExpanded;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout,
            RapidFloatingActionButton button, RapidFloatingActionContentLabelList content) {
        mContext = context;
        mLayout = layout;
        mButton = button;
        mContent = content;
    }

    public RapidFloatingActionHelper build() {
        if (mButton.getId() == View.NO_ID) {
            mButton.setId(View.generateViewId());
        }
        mShade = new View(mContext);
        mShade.setBackgroundColor(0x99FFFFFF);
        mShade.setVisibility(View.GONE);
        mShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseContent();
            }
        });
        mLayout.addView(mShade, mLayout.indexOfChild(mButton), new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, mButton.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, mButton.getId());
        mContent.setVisibility(View.GONE);
        mLayout.addView(mContent, params);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContent();
            }
        });
        return this;
    }

    public void toggleContent() {
        if (mExpanded) {
            collapseContent();
        } else {
            expandContent();
        }
    }

    public void expandContent() {
        mExpanded = true;
        mShade.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.VISIBLE);
        mButton.setExpanded(true);
    }

    public void collapseContent() {
        mExpanded = false;
        mShade.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        mButton.setExpanded(false);
    }
}
