/*
 * Shows a paged list of suggested clans that the user can open or join, then continue past with a
 * menu action. loadData sends the first clan-list request, and each scroll-triggered onLoadMore
 * sends another with the cursor saved from the last successful reply. New clans are appended to
 * the shared clans list, which the inner ArrayAdapter renders. Each row's join button sends its
 * own request, and that request's callbacks update only the holder of the row that was tapped.
 */
package com.ralbetec.onclan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SquareImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ClansSuggestionFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = ClansSuggestionFragment.class.getSimpleName();

    /**
     * Backing list for the adapter; pages are appended here across requests and nothing in this
     * class removes entries.
     */
    private List<Clan> clans = new ArrayList<Clan>();

    private ListView listView;
    private ClansSuggestionAdapter adapter;
    private ProgressView loading;

    /**
     * Empty on the first request; replaced by the server's "cursor" after each successful page so
     * the next request asks for the following page.
     */
    private String cursor = "";
    private NetworkOperator networkOperator;

    public static ClansSuggestionFragment newInstance() {
        ClansSuggestionFragment fragment = new ClansSuggestionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_welcome_suggest, container, false);

        loading = (ProgressView) mParent.findViewById(R.id.progress_wheel);
        listView = (ListView) mParent.findViewById(R.id.list);
        // Uses the adapter built in initVariables, which must already exist here or the list shows
        // no rows.
        listView.setAdapter(adapter);
        // The listener calls back into onLoadMore through this fragment's LoadMoreListener
        // implementation.
        listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
        listView.setOnItemClickListener(this);

        return mParent;
    }

    @Override
    public void initVariables() {
        // Without this, onCreateOptionsMenu is never invoked and the continue action would not
        // appear.
        setHasOptionsMenu(true);

        adapter = new ClansSuggestionAdapter(mContext, R.layout.welcome_suggest_clan_item,
                clans);
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void loadData() {
        getSuggestClans();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_suggest_games, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_continue:
                // Posts the plain string "UpdateProfile" on the default EventBus; whatever
                // subscribes to that event decides what continuing means.
                EventBus.getDefault().post("UpdateProfile");
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void getSuggestClans() {
        // The filter argument is left empty; only the cursor changes between calls, so repeated
        // calls walk through the pages.
        networkOperator.getClanList(TAG, "", cursor, getSuggestClansSuccess(), error());
    }

    private Response.Listener<JSONObject> getSuggestClansSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SuggestGames", response.toString());
                // The progress view is hidden and the list shown on any reply, even when the
                // status check below fails or parsing throws.
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    // Both a true status and errorCode 0 are required; otherwise the list and
                    // cursor stay unchanged, so the next load asks for the same page again.
                    if (status && (errorCode == 0)) {
                        JSONObject data = response.getJSONObject("data");
                        cursor = data.getString("cursor");
                        List<Clan> clanList = JsonUtil.parseClanList(data);

                        for (Clan clan : clanList) {
                            // Skips clans already present according to Clan's equals, so a page
                            // that repeats an earlier clan does not add a second row; each check
                            // scans the whole list.
                            if (!clans.contains(clan)) {
                                clans.add(clan);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onLoadMore() {
        // Reuses the cursor from the last successful reply.
        getSuggestClans();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the Clan the adapter placed at this position.
        Clan clan = (Clan) parent.getItemAtPosition(position);

        OnClanObjectClick.toClanWall(mContext, clan.getClanId(), clan.getName(), clan.getGameId());
    }

    /**
     * Caches one row's views so a recycled row does not repeat findViewById; stored as the row
     * view's tag.
     */
    private class ViewHolder {
        ImageButton btnJoin;
        SquareImageView cover;
        RobotoTextView textClanName;
        RobotoTextView textGameName;
        RobotoTextView textMembers;
        ProgressBar loading;
    }

    private class ClansSuggestionAdapter extends ArrayAdapter<Clan> {
        /**
         * A single field reassigned on every getView call; the click and join handlers are given
         * the tapped row's own holder instead of reading it.
         */
        ViewHolder holder;

        public ClansSuggestionAdapter(Context context, int resource, List<Clan> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView has no recycled row to offer; otherwise the cached
            // holder is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.welcome_suggest_clan_item, parent, false);
                holder = new ViewHolder();
                holder.btnJoin = (ImageButton) convertView.findViewById(R.id.btn_join);
                holder.cover = (SquareImageView) convertView.findViewById(R.id.cover);
                holder.textGameName = (RobotoTextView) convertView.findViewById(R.id.text_game_name);
                holder.textClanName = (RobotoTextView) convertView.findViewById(R.id.text_clan_name);
                holder.textMembers = (RobotoTextView) convertView.findViewById(R.id.text_member);
                holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
                // The tag is what lets the else branch recover this holder when the row is
                // recycled.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Clan clan = getItem(position);
            if (clan != null) {
                holder.cover.setImageUrl(clan.getCover(), OnClanApplication.getInstance()
                        .getImageLoader());
                holder.textClanName.setText(clan.getName());
                holder.textGameName.setText(clan.getGameName());
                // Formats the clan's total member count into the member_count_string resource.
                holder.textMembers.setText(String.format(mContext
                        .getString(R.string.member_count_string), clan.getTotalMember()));

                // A "member" status shows the following background and disables the button, so a
                // clan already joined cannot be joined again from this row.
                if (clan.getMemberStatus().equals("member")) {
                    holder.btnJoin.setEnabled(false);
                    holder.btnJoin.setBackgroundResource(R.drawable.btn_following);
                } else {
                    holder.btnJoin.setEnabled(true);
                    holder.btnJoin.setBackgroundResource(R.drawable.btn_follow_trans);
                    // A final copy is needed because the holder field is overwritten by each later
                    // getView call, while the click must act on this row's views.
                    final ViewHolder rowHolder = holder;
                    holder.btnJoin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button is swapped for the progress bar until the request
                            // answers; both success and error put the button back.
                            rowHolder.loading.setVisibility(View.VISIBLE);
                            rowHolder.btnJoin.setVisibility(View.GONE);

                            networkOperator.joinClan(TAG, clan.getClanId(), success(clan, rowHolder), error(rowHolder));
                        }

                    });
                }
            }

            return convertView;
        }

        /**
         * Builds the join callback bound to one clan and the holder of the row that was tapped.
         */
        private Response.Listener<JSONObject> success(final Clan clan, final ViewHolder holder) {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    try {
                        boolean status = response.getBoolean("status");
                        int errorCode = response.getInt("errorCode");

                        if (status && (errorCode == 0)) {
                            // Changing the model means a later getView for this clan takes the
                            // "member" branch.
                            clan.setMemberStatus("member");
                            holder.loading.setVisibility(View.GONE);
                            holder.btnJoin.setVisibility(View.VISIBLE);
                            holder.btnJoin.setBackgroundResource(R.drawable.btn_following);
                        } else {
                            holder.loading.setVisibility(View.GONE);
                            holder.btnJoin.setVisibility(View.VISIBLE);
                            holder.btnJoin.setBackgroundResource(R.drawable.btn_follow_trans);
                            Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is treated like a failure: the row is restored and the
                        // generic error is shown.
                        e.printStackTrace();
                        holder.loading.setVisibility(View.GONE);
                        holder.btnJoin.setVisibility(View.VISIBLE);
                        holder.btnJoin.setBackgroundResource(R.drawable.btn_follow_trans);
                        Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }

        /**
         * Join failure: restores the button of the tapped row and shows the generic error.
         */
        private Response.ErrorListener error(final ViewHolder holder) {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    holder.loading.setVisibility(View.GONE);
                    holder.btnJoin.setVisibility(View.VISIBLE);
                    holder.btnJoin.setBackgroundResource(R.drawable.btn_follow_trans);
                    Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                }
            };
        }

    }

    /**
     * Failure of a clan-list request only logs and shows a toast; the progress view and list
     * visibility are left as they were.
     */
    private Response.ErrorListener error() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
            }
        };
    }
}
