/*
 * Backs an autocomplete list of friends for mentions. The list shown starts as the given friends,
 * while allFriends keeps a separate copy as the full pool. MentionFilter matches the typed text
 * against that pool, and publishResults replaces the shown items with the matches.
 * convertResultToString gives the text placed in the field when a row is picked.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.PicassoImageView.ImageShaped;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggests friends for a mention: those whose name has a word starting with what follows the
 * "@". A chosen friend is written into the text as [[@userId:displayName]].
 */
public class MentionAdapter extends ArrayAdapter<Friend> {

    private LayoutInflater inflater;
    private int resource;
    /**
     * A copy, because publishResults clears the adapter's own list, which is the caller's list;
     * matching still needs every friend.
     */
    private final List<Friend> allFriends;
    private Filter filter;

    private class ViewHolder {
        PicassoImageView avatar;
        TextView name;
    }

    public MentionAdapter(Context context, int resource, List<Friend> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        allFriends = new ArrayList<Friend>(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.text_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Friend friend = getItem(position);
        holder.avatar.setImageNetwork(friend.getAvatar(), ImageShaped.CIRCLE);
        holder.name.setText(friend.getDisplayName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Built once and reused for every query.
        if (filter == null) {
            filter = new MentionFilter();
        }
        return filter;
    }

    private class MentionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Friend> matches = new ArrayList<Friend>();
            // A null constraint gives no matches.
            if (constraint != null) {
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                // The leading "@" is dropped and matching ignores case. Example: "@Jo" becomes
                // "jo", which matches "John Smith" by prefix and "Mary Jones" through " jo", but
                // not "Bojo". A bare "@" leaves an empty query that every name matches.
                if (query.startsWith("@")) {
                    query = query.substring(1);
                }
                for (Friend friend : allFriends) {
                    // A friend without a display name counts as "", so only an empty query matches
                    // it.
                    String name = friend.getDisplayName() == null ? ""
                            : friend.getDisplayName().toLowerCase(Locale.getDefault());
                    if (name.startsWith(query) || name.contains(" " + query)) {
                        matches.add(friend);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turned off so clear and addAll do not each trigger a redraw; the single
            // notifyDataSetChanged below shows the new set.
            setNotifyOnChange(false);
            clear();
            addAll((List<Friend>) results.values);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            Friend friend = (Friend) resultValue;
            // Example: userId 42 and display name Ann give "[[@42:Ann]]".
            return "[[@" + friend.getUserId() + ":" + friend.getDisplayName() + "]]";
        }
    }
}
