// Stands in for RapidFloatingActionButton's RapidFloatingActionContentLabelList: the menu shown above the button, one row (label, round icon) per item.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RapidFloatingActionContentLabelList extends LinearLayout {

    private List<RFACLabelItem> mItems = new ArrayList<RFACLabelItem>();
    private OnRapidFloatingActionContentLabelListListener mListener;

    public interface OnRapidFloatingActionContentLabelListListener<T> {
        void onRFACItemLabelClick(int position, RFACLabelItem<T> item);

        void onRFACItemIconClick(int position, RFACLabelItem<T> item);
    }

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.RIGHT);
    }

    public RapidFloatingActionContentLabelList setOnRapidFloatingActionContentLabelListListener(
            OnRapidFloatingActionContentLabelListListener listener) {
        mListener = listener;
        return this;
    }

    public List<RFACLabelItem> getItems() {
        return mItems;
    }

    @SuppressWarnings("unchecked")
    public RapidFloatingActionContentLabelList setItems(List<RFACLabelItem> items) {
        mItems = items;
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        int iconSize = (int) (40 * density);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final RFACLabelItem item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            row.setPadding(padding, padding / 2, padding, padding / 2);

            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            label.setTextColor(Color.DKGRAY);
            label.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable labelBackground = new GradientDrawable();
            labelBackground.setColor(Color.WHITE);
            labelBackground.setCornerRadius(4 * density);
            label.setBackgroundDrawable(labelBackground);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRFACItemLabelClick(position, item);
                    }
                }
            });
            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.rightMargin = padding;
            row.addView(label, labelParams);

            ImageView icon = new ImageView(getContext());
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(item.getIconNormalColor());
            icon.setBackgroundDrawable(circle);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            if (item.getResId() != 0) {
                icon.setImageResource(item.getResId());
            }
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRFACItemIconClick(position, item);
                    }
                }
            });
            row.addView(icon, new LayoutParams(iconSize, iconSize));
            addView(row);
        }
        return this;
    }
}
