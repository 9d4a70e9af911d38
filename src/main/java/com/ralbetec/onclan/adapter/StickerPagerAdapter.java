/*
 * Feeds a sticker picker made of pages, one per sticker pack, each page a grid of that pack's
 * stickers. The ViewPager asks instantiateItem for a page, which inflates a grid and gives it a
 * StickerGridAdapter over the pack's sticker list; the tab strip asks for each pack's icon as a
 * URL or a resource id. Tapping a sticker posts a StickerClickEvent with its id and URL under the
 * "onStickerClicked" tag on the default EventBus, so the choice is handled by whoever subscribes
 * there.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.widget.PagerSlidingTabStrip;
import com.ralbetec.onclan.widget.PhotoImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.simple.eventbus.EventBus;

public class StickerPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.DynamicIconTabProvider {

    /**
     * Page order and count follow this list; each index is both a page and a tab.
     */
    private List<StickerPack> stickerPacks;
    private LayoutInflater inflater;

    public StickerPagerAdapter(Context context,
                               List<StickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    private Context context;

    private class ViewHolder {
        PhotoImageView sticker;
    }

    /**
     * Grid adapter for one pack's stickers; as an inner class it uses the outer inflater and
     * context.
     */
    private class StickerGridAdapter extends ArrayAdapter<Sticker> {

        public StickerGridAdapter(Context context, int resource,
                                  List<Sticker> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sticker_item, null);
                holder = new ViewHolder();
                holder.sticker = (PhotoImageView) convertView.findViewById(R.id.img_sticker);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Sticker sticker = getItem(position);
            if (!TextUtils.isEmpty(sticker.getStickerUrl())) {
                Picasso.with(context).load(sticker.getStickerUrl()).placeholder(R.drawable.card_feed_inner).error(R.drawable.card_feed_inner).into(holder.sticker);
            } else if (!TextUtils.isEmpty(sticker.getLocalStickerId())) {
                Picasso.with(context).load("file:///android_asset/" + sticker.getLocalStickerId()).placeholder(R.drawable.card_feed_inner).error(R.drawable.card_feed_inner).into(holder.sticker);
            }
            // Replaced on every bind so a recycled cell reports the sticker it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new Event.StickerClickEvent(sticker.getStickerId(), sticker.getStickerUrl()), "onStickerClicked");
                }
            });
            return convertView;
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewLayout = inflater.inflate(R.layout.sticker_grid, container, false);
        GridView gridView = (GridView) viewLayout.findViewById(R.id.grid_sticker);
        // Each page gets its own adapter over its pack's list, and the page is added to the
        // container before being returned as its key.
        StickerGridAdapter adapter = new StickerGridAdapter(context, R.layout.sticker_item, stickerPacks.get(position).getStickerList());
        gridView.setAdapter(adapter);
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public int getCount() {
        return stickerPacks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((GridView) object);
    }

    @Override
    public String getPageIconUrl(int position) {
        return stickerPacks.get(position).getTabIcon();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager destroy and rebuild every page on
        // notifyDataSetChanged, so changes to the pack list show up.
        return POSITION_NONE;
    }

    @Override
    public int getPageIconResId(int index) {

        // Gives the tab strip the icon resource id of the pack at this index.
        return stickerPacks.get(index).getIconRes();
    }
}
