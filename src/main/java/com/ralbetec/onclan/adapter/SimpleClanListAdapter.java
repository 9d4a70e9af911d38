/*
 * Shows clans as rows of clan icon, game icon and clan name. The layout resource given to the
 * constructor is used both by ArrayAdapter and to inflate each row, so it must contain views with
 * the ids clan_icon, clan_name and game_icon. Rows are reused through a ViewHolder kept in the
 * view tag.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

public class SimpleClanListAdapter extends ArrayAdapter<Clan> {

    /**
     * Kept because getView inflates its own rows rather than relying on ArrayAdapter's default
     * view.
     */
    private int resource;

    public SimpleClanListAdapter(Context context, int resource,
                                 List<Clan> list) {
        super(context, resource, list);
        this.resource = resource;
    }

    public class ViewHolder {
        PicassoImageView clanIcon;
        PicassoImageView gameIcon;
        TextView clanName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.clanIcon = (PicassoImageView) convertView
                    .findViewById(R.id.clan_icon);
            holder.clanName = (TextView) convertView
                    .findViewById(R.id.clan_name);
            holder.gameIcon = (PicassoImageView) convertView
                    .findViewById(R.id.game_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Clan clan = getItem(position);

        // Both icons load from network URLs with rounded corners.
        holder.clanIcon.setImageNetwork(clan.getImage(), PicassoImageView.ImageShaped.ROUND_CORNER);
        holder.gameIcon.setImageNetwork(clan.getGameIcon(), PicassoImageView.ImageShaped.ROUND_CORNER);
        holder.clanName.setText(clan.getName());

        return convertView;
    }
}
