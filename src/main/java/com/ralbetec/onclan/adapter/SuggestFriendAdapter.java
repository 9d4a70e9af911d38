/*
 * Lists suggested users in a ListView, each row showing a name, a circular avatar and a follow
 * button that sends a follow request through NetworkOperator. getView reuses rows through a
 * ViewHolder and stores the row's User as the button tag. success and error build the Volley
 * callbacks for one click, and both compare that tag with their own user, so a row recycled for
 * someone else is left alone. A successful follow sets the User's followed flag, so the next bind
 * shows the disabled following state even if the row has moved on. Each click also posts the plain
 * string "PassSuggest" on the default EventBus.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SuggestFriendAdapter extends ArrayAdapter<User> {

    private LayoutInflater inflater;
    private Context context;
    private NetworkOperator networkOperator;

    /**
     * Passed unchanged to every follow request made from this list.
     */
    private String volleyTag;

    private static final String TAG = SuggestFriendAdapter.class.getSimpleName();

    public SuggestFriendAdapter(Context context, int resource, List<User> users, String volleyTag) {
        super(context, resource, users);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The shared NetworkOperator instance, initialised with this adapter's context before any
        // request is sent.
        networkOperator = NetworkOperator.getInstance().init(context);
        this.context = context;
        this.volleyTag = volleyTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The four child views are looked up only once per inflated row, and recycled rows get
        // their holder back through the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friend_item_row, null);
            holder = new ViewHolder();
            holder.displayName = (TextView) convertView.findViewById(R.id.text_friend_name);
            holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
            holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btn_follow);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            convertView.setTag(holder);
        } else {
            // then we get saved view
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = getItem(position);

        holder.displayName.setText(user.getDisplayName());
        holder.avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(), context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.CIRCLE);
        // Final copy, so the click listener and the callbacks can capture this row's holder.
        final ViewHolder itemHolder = holder;
        // Bind the row to this user and clear any spinner left from a previous user's request.
        itemHolder.btnFollow.setTag(user);
        itemHolder.btnFollow.setVisibility(View.VISIBLE);
        itemHolder.loading.setVisibility(View.GONE);
        // Followed users get the disabled following button and no new listener. Others get an
        // enabled follow button and a fresh listener bound to the user at this position.
        if (user.isFollowed()) {
            itemHolder.btnFollow.setBackgroundResource(R.drawable.btn_following);
            itemHolder.btnFollow.setEnabled(false);
        } else {
            // reset image load from last stage
            itemHolder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
            itemHolder.btnFollow.setEnabled(true);
            itemHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the button and shows the spinner until one of the callbacks puts the
                    // button back.
                    EventBus.getDefault().post("PassSuggest");
                    itemHolder.btnFollow.setVisibility(View.GONE);
                    itemHolder.loading.setVisibility(View.VISIBLE);
                    // The callbacks capture the user and holder now, and error also records the
                    // button tag at this moment, which is this user.
                    networkOperator.follow(volleyTag, user.userId, success(user, itemHolder), error(itemHolder));
                }
            });
        }

        return convertView;
    }

    /**
     * Caches a row's child views, and each inflated row keeps one instance in its view tag.
     */
    private class ViewHolder {
        TextView displayName;
        PicassoImageView avatar;
        ImageButton btnFollow;
        ProgressBar loading;
    }

    /**
     * Builds the response handler for one follow click. The reply must carry a boolean status and
     * an int errorCode, and only status true with errorCode 0 counts as success. For example,
     * {status:true, errorCode:0} marks the user followed, while {status:true, errorCode:3}
     * restores the button and shows the reply's message.
     */
    private Response.Listener<JSONObject> success(final User user, final ViewHolder holder) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // The row may have been recycled for another user meanwhile.
                boolean bound = holder.btnFollow.getTag() == user;

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    if (status && errorCode == 0) {
                        // The model is updated even when the row is no longer bound, so the next
                        // getView for this user shows following.
                        user.setFollowed(true);
                        if (bound) {
                            holder.btnFollow.setVisibility(View.VISIBLE);
                            holder.loading.setVisibility(View.GONE);
                            holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
                            holder.btnFollow.setEnabled(false);
                        }
                    } else {
                        // A failure reply restores a still-bound row before the toast. A missing
                        // message key then throws into the catch block below.
                        if (bound) {
                            holder.btnFollow.setVisibility(View.VISIBLE);
                            holder.loading.setVisibility(View.GONE);
                            holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
                        }
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Missing or mistyped keys land here, and the row is restored only if it is
                    // still bound to this user.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    if (bound) {
                        holder.btnFollow.setVisibility(View.VISIBLE);
                        holder.loading.setVisibility(View.GONE);
                        holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
                    }
                }
            }
        };
    }

    /**
     * Reads the button tag when the listener is built, which getView has just set to the clicked
     * user. The row is restored only if the tag still matches when the error arrives, though the
     * toast shows in either case.
     */
    private Response.ErrorListener error(final ViewHolder holder) {
        final Object boundUser = holder.btnFollow.getTag();
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                if (holder.btnFollow.getTag() != boundUser) {
                    return;
                }
                holder.btnFollow.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
                holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
            }
        };
    }

}
