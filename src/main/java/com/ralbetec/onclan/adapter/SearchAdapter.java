/*
 * Renders search history entries as rows with an avatar, a name, a type label and one or two count
 * lines, reusing rows through a ViewHolder. The entry's type string picks the row's content.
 * People and game entries show a follower count, and games also show a post count. Any other type
 * is shown as a clan with a member count.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.devspark.robototextview.widget.RobotoTextView;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<SearchHistory> {

	private LayoutInflater inflater;
	private Context context;

	public SearchAdapter(Context context, int resource, List<SearchHistory> objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_result_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
			holder.name = (RobotoTextView) convertView.findViewById(R.id.text_name);
			holder.type = (RobotoTextView) convertView.findViewById(R.id.text_type);
			holder.extra1 = (RobotoTextView) convertView.findViewById(R.id.text_extra1);
			holder.extra2 = (RobotoTextView) convertView.findViewById(R.id.text_extra2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SearchHistory item = getItem(position);
		
		holder.avatar.setImageNetwork(item.getAvatar(), item.getName(), 
				(int) context.getResources().getDimension(R.dimen.follow_icon_size),
				(int) context.getResources().getDimension(R.dimen.follow_icon_size), 
				PicassoImageView.ImageShaped.CIRCLE);
		holder.name.setText(item.getName());
		
		// The type match ignores case, so "People" and "PEOPLE" both take this branch; an unknown
		// type falls through to the clan branch.
		if (item.getType().equalsIgnoreCase("people")) {
			holder.type.setText(R.string.people);
			// extra1 is hidden or shown on every bind because a recycled row may come from a game
			// entry.
			holder.extra1.setVisibility(View.GONE);
			// extra2 goes into the follower-count string here; for clans the same field is used as
			// the member count.
			holder.extra2.setText(String.format(
					context.getString(R.string.follower_count_string), item.getExtra2()));
		} else if (item.getType().equalsIgnoreCase("game")) {			
			holder.type.setText(R.string.game);
			holder.extra1.setVisibility(View.VISIBLE);
			holder.extra1.setText(String.format(
					context.getString(R.string.post_count_string), item.getExtra1()));
			holder.extra2.setText(String.format(
					context.getString(R.string.follower_count_string), item.getExtra2()));
		} else {
			holder.type.setText(R.string.clan);
			holder.extra1.setVisibility(View.GONE);
			holder.extra2.setText(String.format(
					context.getString(R.string.member_count_string), item.getExtra2()));
		}
		
		return convertView;
	}

	/**
	 * Caches the row's views on the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		PicassoImageView avatar;
		RobotoTextView name;
		RobotoTextView type;
		RobotoTextView extra1;
		RobotoTextView extra2;
	}
}
