/*
 * Fills a row with a PrivacyItem's icon resource and name, inflating new rows and reusing recycled
 * ones through a view holder.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.PrivacyItem;

import java.util.List;

/**
 * Rows of the privacy choices of a post, each an icon and a name.
 */
public class PrivacyAdapter extends ArrayAdapter<PrivacyItem> {

    private LayoutInflater inflater;
    private int resource;

    /**
     * Holds a row's views once they are found, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
    }

    public PrivacyAdapter(Context context, int resource, List<PrivacyItem> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            // A recycled row brings the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        PrivacyItem item = getItem(position);
        // getIconId is used as a drawable resource id.
        holder.icon.setImageResource(item.getIconId());
        holder.name.setText(item.getName());
        return convertView;
    }
}
