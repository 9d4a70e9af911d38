/*
 * Shows a list of aliases. Each row has a circular avatar, the alias name and a game label. Rows
 * are recycled through a holder kept in the view tag, and each bind reloads the avatar at the
 * default_height size in both directions.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

public class AliasAdapter extends ArrayAdapter<Alias> {
    private LayoutInflater inflater;
    private Context context;

    public AliasAdapter(Context context, int resource, List<Alias> listAlias) {
        super(context, resource, listAlias);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent, so the inflater applies none of the root's layout
            // parameters from the XML.
            convertView = inflater.inflate(R.layout.alias_list_item, null);
            viewHolder.imgAliasAvatar = (PicassoImageView) convertView.findViewById(R.id.alias_avatar);
            viewHolder.tvAliasName = (TextView) convertView.findViewById(R.id.text_alias_name);
            viewHolder.tvGameName = (TextView) convertView.findViewById(R.id.text_game_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Alias alias = getItem(position);

        // getDimension returns pixels as a float and the cast truncates. Width and height are the
        // same value, so the circle stays round. The alias name is passed along with the avatar
        // URL.
        viewHolder.imgAliasAvatar.setImageNetwork(alias.getAvatar(), alias.getAliasName(), 
                                                 (int) context.getResources().getDimension(R.dimen.default_height),
                                                 (int) context.getResources().getDimension(R.dimen.default_height), 
                                                 PicassoImageView.ImageShaped.CIRCLE);

        // Built as the localized game string, ": ", then the game name, so a null game name
        // appears as the text "null".
        viewHolder.tvGameName.setText(context.getString(R.string.game) + ": " + alias.getGameName());
        viewHolder.tvAliasName.setText(alias.getAliasName());

        return convertView;
    }
	
	private class ViewHolder {
        PicassoImageView imgAliasAvatar;
        TextView tvAliasName;
        TextView tvGameName;
    }
}
