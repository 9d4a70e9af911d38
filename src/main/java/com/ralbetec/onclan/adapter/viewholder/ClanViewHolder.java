/*
 * Binds one clan to an explore row: a circular cover, the clan and game names, lock and verified
 * icons, and a join button whose look and enabled state come from the clan's role and member
 * status. Tapping the button sends a join request through NetworkOperator, and its callbacks
 * redraw the button and update the Clan object's member status, so a later rebind of the same item
 * shows the new state. Tapping anywhere else on the row opens the clan wall.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanViewHolder extends AbsViewHolder<Clan> {
    /**
     * Set again on every bind and read later by the join click listener, so each click uses the
     * operator set up in the most recent bind.
     */
    private NetworkOperator networkOperator;
    /**
     * Kept so the whole row can get its own click listener at the end of the bind.
     */
    private View itemView;

    public ClanViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    @Override
    protected void updateView(final Context context, final Clan clan) {
        // Gets the shared instance and inits it with this bind's context before any request can be
        // sent.
        networkOperator = NetworkOperator.getInstance().init(context);

        PicassoImageView icon = (PicassoImageView) findViewByIdEfficient(R.id.clan_icon);
        RobotoTextView textClanName = (RobotoTextView) findViewByIdEfficient(R.id.text_clan_name);
        RobotoTextView textGameName = (RobotoTextView) findViewByIdEfficient(R.id.text_game_name);
        ImageView iconVerified = (ImageView) findViewByIdEfficient(R.id.icon_verified);
        ImageView iconLock = (ImageView) findViewByIdEfficient(R.id.icon_lock);
        final ImageButton btnJoin = (ImageButton) findViewByIdEfficient(R.id.btn_join);

        // Width and height both use clan_explore_icon, so the icon is a square drawn as a circle;
        // the clan name is passed along with the cover URL.
        icon.setImageNetwork(clan.getCover(), clan.getName(),
                (int) context.getResources().getDimension(R.dimen.clan_explore_icon),
                (int) context.getResources().getDimension(R.dimen.clan_explore_icon),
                PicassoImageView.ImageShaped.CIRCLE);

        textClanName.setText(clan.getName());

        // When the game name is null, the text view is cleared.
        if (clan.getGameName() != null) {
            textGameName.setText(clan.getGameName());
        } else {
            textGameName.setText("");
        }

        // The check is case-sensitive, so only the exact value "open" hides the lock and any other
        // status shows it.
        if (clan.getStatus().equals("open")) {
            iconLock.setVisibility(View.GONE);
        } else {
            iconLock.setVisibility(View.VISIBLE);
        }

        // Only verified clans show the badge; for all others it is removed from the layout with
        // GONE, not just hidden.
        if (clan.isVerified()) {
            iconVerified.setVisibility(View.VISIBLE);
        } else {
            iconVerified.setVisibility(View.GONE);
        }

        // TextUtils.equals accepts nulls, so a missing role counts as not a guest. A guest with
        // "pending" gets the join look but disabled, any other guest gets an enabled join button,
        // and every other role gets the disabled "joined" look.
        if (TextUtils.equals(clan.getRole(), "guest")) {
            if (TextUtils.equals(clan.getMemberStatus(), "pending")) {
                btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_join);
                btnJoin.setEnabled(false);
            } else {
                btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_join);
                btnJoin.setEnabled(true);
            }
        } else {
            btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_joined);
            btnJoin.setEnabled(false);
        }


        // The listener is set again on each bind so it captures the current clan and button; a
        // pending member gets the wait toast and no request is sent.
        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.equals(clan.getMemberStatus(), "pending")) {
                    Toast.makeText(context, R.string.wait_clan_accept, Toast.LENGTH_SHORT).show();
                } else {
                    networkOperator.joinClan("", clan.getClanId(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The button switches to the joined, disabled look before the body is
                            // read, so if parsing throws, the button keeps this state.
                            btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_joined);
                            btnJoin.setEnabled(false);
                            try {
                                boolean status = response.getBoolean("status");
                                int error = response.getInt("errorCode");

                                // Success needs both fields: status true with errorCode 0 joins,
                                // while status true with errorCode 3, for example, takes the error
                                // branch.
                                if (status && error == 0) {
                                    // A clan whose status is "close" in any letter case only
                                    // records a pending request, so the button stays disabled and
                                    // the click toast later says to wait.
                                    if (clan.getStatus().equalsIgnoreCase("close")) {
                                        btnJoin.setEnabled(false);
                                        clan.setMemberStatus("pending");
                                        Toast.makeText(
                                                context,
                                                context.getString(R.string.wait_clan_accept),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_joined);
                                        btnJoin.setEnabled(false);
                                        // Writing "joined" into the model keeps the local state in
                                        // line with the server without reloading the list.
                                        clan.setMemberStatus("joined");
                                        Toast.makeText(
                                                context,
                                                String.format(context.getString(R.string.clan_joined),
                                                        clan.getName()), Toast.LENGTH_SHORT).show();

                                        // After a join goes through, a message is sent through
                                        // OnClanUtil with the clan's pathSub.
                                        OnClanUtil.sendMessage(context, 21, clan.getPathSub(), null, null);
                                    }
                                } else {
                                    // A rejected join brings back the enabled join look so the
                                    // user can try again.
                                    btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_join);
                                    btnJoin.setEnabled(true);
                                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server error resets the button the same way as a
                            // rejected join.
                            btnJoin.setBackgroundResource(R.drawable.btn_explore_clan_join);
                            btnJoin.setEnabled(true);
                            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

        // Opens the clan wall with the clan's id, name and game id, so the wall can show these
        // before loading anything else.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanObjectClick.toClanWall(context, clan.getClanId(),
                        clan.getName(), clan.getGameId());
            }
        });
    }
}
