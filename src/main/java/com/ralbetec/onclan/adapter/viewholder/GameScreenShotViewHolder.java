/*
 * Shows a game's screenshots in a horizontal pager inside a list row. Each bind gives the pager a
 * new ScreenShotAdapter for the current URL list. Each page is 90% of the pager's width with an 8
 * dp gap, so the next screenshot peeks in from the side.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.GameInfoFragment;
import com.ralbetec.onclan.widget.RecyclingPagerAdapter;
import com.ralbetec.onclan.widget.SmartViewPager;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class GameScreenShotViewHolder extends AbsViewHolder<GameInfoFragment.GameScreenShots> {

    public GameScreenShotViewHolder(View itemView) {
        super(itemView);
        itemView.setTag("item");
    }

    @Override
    public void updateView(Context context, GameInfoFragment.GameScreenShots gameScreenShots) {
        final SmartViewPager viewPager = (SmartViewPager) findViewByIdEfficient(R.id.pager_screenshots);
        // The 8 dp margin is turned into pixels for the current screen density.
        viewPager.setPageMargin(OnClanUtil.convertDPToPixels(context, 8));
        // A new adapter on each bind means a recycled row shows the new game's screenshots.
        ScreenShotAdapter adapter = new ScreenShotAdapter(context, gameScreenShots.getScreenShots());
        viewPager.setAdapter(adapter);
    }

    private class ScreenShotAdapter extends RecyclingPagerAdapter {
        private List<String> photoUrls;
        private LayoutInflater inflater;

        public ScreenShotAdapter(Context context, List<String> photoUrls) {
            this.photoUrls = photoUrls;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the data changes,
            // so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return photoUrls.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder;
            // A new page is inflated and its holder stored as the tag; a recycled page gets its
            // holder back from the tag and skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.photo_slider, container, false);
                holder = new ViewHolder();
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_slide_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String url = photoUrls.get(position);
            // NetworkImageView loads through the app's shared ImageLoader, and setting a new URL
            // on a recycled page replaces the earlier image request.
            holder.imageView.setImageUrl(url, OnClanApplication.getInstance().getImageLoader());
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            return convertView;
        }

        private class ViewHolder {
            NetworkImageView imageView;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page uses 0.9 of the pager's width, so on a 1080 px pager a page is 972 px and
            // part of the next page shows.
            return 0.9f;
        }
    }


}
