/*
 * Pages through suggested games in a `ViewPager` held by a `PagerContainer`, fetches more when the
 * last page is reached, and drops games once they are followed. `updateView` takes the feed item's
 * game list and cursor and registers the page listener. It then builds a fresh
 * `SuggestGameAdapter` that reads the holder's `games` field directly. The page listener and the
 * follow callbacks both change that list and then call `notifyDataSetChanged`. The `onLoad` flag
 * keeps fetches from overlapping. When the list becomes empty, an event tagged "NewsFeed" is
 * posted so the feed can drop the block.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.fragment.NewsFeedFragment;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PagerContainer;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SuggestGamesViewHolder extends AbsViewHolder<NewsFeedFragment.SuggestedGames> {
    private NetworkOperator networkOperator;
    private Context context;
    private List<Game> games;
    /**
     * Paging token for the next fetch, replaced from each successful response.
     */
    private String cursor = "";
    /**
     * True while a fetch is in flight. Both the last-page listener and the follow fallback check
     * it before starting another fetch.
     */
    private boolean onLoad = false;
    /**
     * Last page reported by the pager, restored through `setCurrentItem` at the end of
     * `updateView`.
     */
    private int current = 0;

    public SuggestGamesViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, NewsFeedFragment.SuggestedGames object) {
        this.context = context;
        networkOperator = NetworkOperator.getInstance().init(context);
        games = object.getGames();
        cursor = object.getCursor();
        final PagerContainer pagerContainer = findViewByIdEfficient(R.id.pager_container);
        final ViewPager viewPager = pagerContainer.getViewPager();
        findViewByIdEfficient(R.id.root);
        TextView suggestedText = findViewByIdEfficient(R.id.suggest);
        pagerContainer.setIsGameItem(true);
        pagerContainer.addPageChangeListener(new PagerContainer.PageChangeListener() {
            @Override
            public void changed(int page) {
                current = page;
                // Reaching the last page loads the next batch of suggestions
                if (page == viewPager.getAdapter().getCount() - 1 && !onLoad) {
                    onLoad = true;
                    networkOperator.getSuggestGames("", cursor, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The cursor is read first, so a response without `data.cursor`
                                // adds no games.
                                cursor = response.getJSONObject("data").getString("cursor");
                                games.addAll(JsonUtil.parseGameList(response));
                                // Because `getItemPosition` returns `POSITION_NONE`, this rebuilds
                                // the pages and adds the new ones after the current last page.
                                viewPager.getAdapter().notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            onLoad = false;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onLoad = false;
                        }
                    });
                }
            }
        });
        suggestedText.setText(context.getString(R.string.suggested_game));

        // A new adapter is built on every bind, and its count and items follow the `games` list of
        // the latest bound item.
        final SuggestGameAdapter adapter = new SuggestGameAdapter();
        // The page margin is given in pixels.
        viewPager.setPageMargin(10);
        viewPager.setAdapter(adapter);
        // Lets page views draw outside the pager's own bounds.
        viewPager.setClipChildren(false);
        // Keeps up to three pages on each side of the current one alive before they are destroyed.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(current);
    }

    private class SuggestGameAdapter extends PagerAdapter {
        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so `notifyDataSetChanged` rebuilds all of them. Without
            // this, removing a game would shift positions while the old page views stayed on
            // screen.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Reads the live list, so fetches and follows change the count at once.
            return games.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Game game = games.get(position);
            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.game_detail_info, null);
            View layoutGame = view.findViewById(R.id.layout_game);
            PicassoImageView cover = (PicassoImageView) view.findViewById(R.id.cover);
            PicassoImageView icon = (PicassoImageView) view.findViewById(R.id.icon);
            TextView gameName = (TextView) view.findViewById(R.id.text_game_name);
            TextView numberPlayed = (TextView) view.findViewById(R.id.text_number_played);
            TextView numberClan = (TextView) view.findViewById(R.id.text_number_clan);
            Button follow = (Button) view.findViewById(R.id.follow);

            cover.setImageNetwork(game.getCover(), PicassoImageView.ImageShaped.SQUARE);
            icon.setImageNetwork(game.getIcon(), PicassoImageView.ImageShaped.ROUND_CORNER);
            gameName.setText(game.getName());
            numberPlayed.setText(game.getTotalFollowers() + " " + context.getString(R.string.followers));
            numberClan.setText(game.getTotalClans() + " " + context.getString(R.string.clan));
            layoutGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClanObjectClick.toGameWall(context, game.getGameId(), game.getName(), false);
                }
            });
            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each page captures its own `Game`, so the callback acts on that game even if
                    // pages have moved since the click.
                    networkOperator.followGame("", game.getGameId(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Removes this page's game wherever it now sits in the list.
                                games.remove(games.indexOf(game));
                                notifyDataSetChanged();
                                // Posts the removal event once the last game has been removed.
                                if (getCount() == 0) {
                                    EventBus.getDefault().post("RemoveSuggestGames", "NewsFeed");
                                }
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                if (!onLoad) {
                                    onLoad = true;
                                    networkOperator.getSuggestGames("", cursor, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            try {
                                                cursor = response.getJSONObject("data").getString("cursor");
                                                games.addAll(JsonUtil.parseGameList(response));
                                                notifyDataSetChanged();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            onLoad = false;
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            onLoad = false;
                                        }
                                    });
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        // A failed follow leaves the page and the list unchanged.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
            });
            // The card is added at index 0 of the container, and `destroyItem` later removes it by
            // view reference.
            container.addView(view, 0);
            return view;
        }
    }
}
