/*
 * Builds the list of games offered during a welcome flow, in two stages. First, loadData sends the
 * device's installed non-system package names to getGamesInDevice. Every game in that reply is
 * followed on the server at once, marked followed, and listed. Only after that reply, whether it
 * succeeded or failed, does the first getSuggestGames request go out; later pages come from
 * onLoadMore with the stored cursor, skipping games already listed. The inner adapter draws each
 * game and lets the user follow an unfollowed one behind a progress dialog. Continue posts
 * "ContinueToFriendsSuggest" on the event bus with no confirmation.
 */
package com.ralbetec.onclan.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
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

public class GamesSuggestionFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {

    /**
     * Tag for logs and for the scan and suggestion requests, which onDetach cancels; the follow
     * requests are sent with an empty tag instead.
     */
    private static final String TAG = GamesSuggestionFragment.class.getSimpleName();
    /**
     * Holds the scanned games followed by suggestion pages in arrival order. The adapter is built
     * on this list, and it is never cleared.
     */
    private List<Game> games = new ArrayList<>();
    private GamesSuggestionAdapter adapter;
    private ListView listView;
    private ProgressView loading;
    private NetworkOperator networkOperator;

    /**
     * One dialog shared by the follow buttons of all rows, created in initVariables with the
     * loading text.
     */
    private ProgressDialog progressDialog;

    /**
     * Suggestion paging cursor. It is empty for the first request and set from data.cursor on each
     * successful page; the scan request does not use it.
     */
    private String cursor = "";

    public static GamesSuggestionFragment newInstance() {
        GamesSuggestionFragment fragment = new GamesSuggestionFragment();
        return fragment;
    }

    @Override
    public void initVariables() {
        setHasOptionsMenu(true);
        adapter = new GamesSuggestionAdapter(mContext, R.layout.welcome_suggest_game_item, games);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_welcome_suggest, container, false);
        loading = (ProgressView) mParent.findViewById(R.id.progress_wheel);
        listView = (ListView) mParent.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
        listView.setOnItemClickListener(this);
        return mParent;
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
                // Continue neither waits nor asks; it only posts the event.
                EventBus.getDefault().post("ContinueToFriendsSuggest");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadData() {
        // Starts with the device scan rather than the suggestions, because the scan callbacks
        // chain on to getSuggestGames.
        scanGame();
    }

    private void getSuggestGames() {
        networkOperator.getSuggestGames(TAG, cursor, getSuggestGamesSuccess(), error());
    }

    private void scanGame() {
        List<PackageInfo> listApps = mContext.getPackageManager().getInstalledPackages(
                PackageManager.GET_ACTIVITIES);
        // Collect non-system packages as a comma-separated list
        String apps = "";
        for (PackageInfo packageInfo : listApps) {
            // Packages whose application flags include the FLAG_SYSTEM bit are left out.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps += " " + packageInfo.packageName;
            }
        }
        // Each name was added with a leading space, so trimming and turning spaces into commas
        // maps " com.a com.b" to "com.a,com.b". With no non-system apps, an empty string is sent.
        apps = apps.trim().replaceAll(" ", ",");
        networkOperator.getGamesInDevice(TAG, apps, scanGameSuccess(), scanGameError());
    }

    private Response.Listener<JSONObject> scanGameSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, response.toString());
                // Shown on any reply, even one with a failed status.
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // Each game the server matched on the device is followed at once. The
                        // follow result is ignored, and the game is marked followed locally before
                        // any reply, so its row shows as followed whatever the server answers.
                        List<Game> gameslist = JsonUtil.parseFollowingGames(response);
                        for (Game game : gameslist) {
                            // Sent under an empty tag rather than TAG.
                            networkOperator.followGame("", game.getGameId(), new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                            game.setFollowed(true);
                            // Added with no duplicate check, unlike the suggestion pages.
                            games.add(game);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so suggestions are requested after every scan reply,
                // including a failed status or a JSONException. scanGameError does the same for
                // network errors, so the suggestion list loads either way.
                getSuggestGames();
            }
        };
    }

    private Response.Listener<JSONObject> getSuggestGamesSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SuggestGames", response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // Stored before the games are parsed. On a rejected reply the cursor stays
                        // unchanged, and the same page is asked for again.
                        cursor = data.getString("cursor");
                        List<Game> gameSList = JsonUtil.parseSuggestGames(response);
                        for (Game game : gameSList) {
                            // contains uses Game.equals (same gameId), so a suggested game already
                            // added by the scan is skipped.
                            if (!games.contains(game))
                                games.add(game);
                        }
                        adapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener scanGameError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                getSuggestGames();
                error.printStackTrace();
            }
        };
    }

    private Response.ErrorListener error() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike scanGameError, a failed suggestion page only prints the error. The cursor
                // is unchanged, so the next onLoadMore retries the same page.
                error.printStackTrace();
            }
        };
    }

    @Override
    public void onLoadMore() {
        getSuggestGames();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the clicked game's wall, with false as the last argument.
        Game game = (Game) parent.getItemAtPosition(position);
        OnClanObjectClick.toGameWall(mContext, game.getGameId(), game.getName(), false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only cancels the tagged requests. This fragment never registers on the event bus; it
        // only posts to it.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }

    private class GamesSuggestionAdapter extends ArrayAdapter<Game> {

        /**
         * One holder field for the whole adapter. It is reassigned on every getView call before
         * use, so it always refers to the row being bound.
         */
        ViewHolder holder;

        public GamesSuggestionAdapter(Context context, int resource, List<Game> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is given; otherwise the holder stored
            // as the view's tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.welcome_suggest_game_item, parent, false);
                holder = new ViewHolder();
                holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btn_follow);
                holder.icon = (PicassoImageView) convertView.findViewById(R.id.game_icon);
                holder.cover = (SquareImageView) convertView.findViewById(R.id.cover);
                holder.textGameName = (RobotoTextView) convertView.findViewById(R.id.text_game_name);
                holder.textFollowCount = (RobotoTextView) convertView.findViewById(R.id.text_follow_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Game game = getItem(position);
            if (game != null) {
                holder.icon.setImageNetwork(game.getIcon(), game.getName(),
                        mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                        mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                        PicassoImageView.ImageShaped.ROUND_CORNER);
                holder.cover.setImageUrl(game.getCover(), OnClanApplication.getInstance().getImageLoader());
                holder.textFollowCount.setText(String.format(mContext.getString(R.string.follower_count), game.getTotalFollowers()));
                holder.textGameName.setText(game.getName());
                // Both branches set the click listener, because a recycled row may still carry
                // another game's listener. A followed game's button gets none.
                if (game.isFollowed()) {
                    holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
                    holder.btnFollow.setOnClickListener(null);
                } else {
                    holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_trans);
                    holder.btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stays up until the success or error callback dismisses it.
                            progressDialog.show();
                            // On a reply, success(true, game) marks this game followed and redraws
                            // the rows. On an error, only the dialog is closed, and the row stays
                            // unfollowed.
                            networkOperator.followGame("", game.getGameId(), success(true, game), new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    progressDialog.dismiss();
                                    error.printStackTrace();
                                }
                            });
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * The response body is only logged. The game takes the follow value, and every row is
         * redrawn.
         */
        private Response.Listener<JSONObject> success(final boolean follow, final Game game) {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    progressDialog.dismiss();

                    game.setFollowed(follow);
                    notifyDataSetChanged();
                }
            };
        }

    }

    /**
     * Caches a row's views so that getView skips findViewById when a row is recycled.
     */
    private class ViewHolder {
        RobotoTextView textGameName, textFollowCount;
        SquareImageView cover;
        PicassoImageView icon;
        ImageButton btnFollow;
    }
}
