/*
 * Binds Game objects to ListView rows through an ArrayAdapter. Each row shows a round-cornered
 * icon, the name and one formatted line of follower, post and clan totals. An inflated row is
 * reused through a holder kept in its tag, so findViewById runs only the first time a row is
 * inflated.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

public class GameListAdapter extends ArrayAdapter<Game> {
	private LayoutInflater inflater;
	private Context context;

	/**
	 * The resource id is only handed to ArrayAdapter, and getView always inflates game_item_row
	 * instead.
	 */
	public GameListAdapter(Context context, int textViewResourceId, List<Game> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	private class ViewHolder {
		private PicassoImageView icon;
		private TextView name;
		private TextView followers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is inflated and its three views are cached in a holder on the row's tag, and a
		// recycled row reads that holder back, so the tag must be set before the row is returned.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.game_item_row, null);
			holder = new ViewHolder();
			holder.icon = (PicassoImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.followers = (TextView) convertView.findViewById(R.id.text_followers);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Game game = getItem(position);
		
		holder.icon.setImageNetwork(game.getIcon(), PicassoImageView.ImageShaped.ROUND_CORNER);
		holder.name.setText(game.getName());
		
		// The format receives three arguments in this order: followers, posts, clans, so the
		// string resource's placeholders must match that order and count.
		holder.followers.setText(String.format(context.getString(R.string.game_follower_post_format), game.getTotalFollowers(),
				game.getTotalPosts(), game.getTotalClans()));

		return convertView;
	}
}
