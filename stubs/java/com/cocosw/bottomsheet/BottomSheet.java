// Stands in for cocosw's BottomSheet as forked by the app (Builder.iconUrl): a dialog at the bottom of the screen with a title, an icon from a URL and the visible items of a menu resource.
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class BottomSheet extends Dialog {

    private final Builder mBuilder;
    private final MenuBuilder mMenu;

    private BottomSheet(Builder builder) {
        super(builder.activity);
        mBuilder = builder;
        mMenu = new MenuBuilder(builder.activity);
        if (builder.menuRes != 0) {
            new MenuInflater(builder.activity).inflate(builder.menuRes, mMenu);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The sheet's items; hiding one before show() leaves it out. */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Unlike the library, which inflates its own layout styled by its BottomSheet theme, this stub
     * builds a plain white list of TextViews in code, with padding and text sizes fixed here.
     */
    @Override
    public void show() {
        Activity activity = mBuilder.activity;
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        if (!TextUtils.isEmpty(mBuilder.iconUrl)) {
            ImageView icon = new ImageView(activity);
            int size = (int) (40 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = padding;
            header.addView(icon, params);
            Picasso.with(activity).load(mBuilder.iconUrl).resize(size, size).centerCrop().into(icon);
        }
        TextView title = new TextView(activity);
        title.setText(mBuilder.title);
        title.setTextSize(18);
        header.addView(title);
        list.addView(header);

        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBuilder.listener != null) {
                        mBuilder.listener.onClick(BottomSheet.this, item.getItemId());
                    }
                    dismiss();
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        setContentView(scroll);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.show();
    }

    /**
     * Only an Activity constructor and these four setters exist in this stub; the library's
     * Builder also takes a theme and offers a grid layout, among others.
     */
    public static class Builder {
        private final Activity activity;
        private CharSequence title;
        private String iconUrl;
        private int menuRes;
        private DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder iconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder sheet(int menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet build() {
            return new BottomSheet(this);
        }
    }
}
