/*
 * Shows a horizontal pager of suggested clans inside a news-feed row, with one page per clan, and
 * restores the page the user last scrolled to on the next bind. Each page shows clan details and,
 * for guests, a join button. Depending on the stored useAlias preference, tapping that button may
 * first ask for an alias before the join request is sent. After a successful join, the clan is
 * removed from the list and all pages are rebuilt. Once no clans remain, an event asks the news
 * feed to remove the row.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.fragment.NewsFeedFragment;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.PagerContainer;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SuggestClansViewHolder extends
        AbsViewHolder<NewsFeedFragment.SuggestedClans> {

    private Context context;
    /**
     * List behind the pager adapter; join removes entries from it, and getCount and
     * instantiateItem read the same list.
     */
    private List<Clan> clans;
    private NetworkOperator networkOperator;

    /**
     * Index of the last page shown; only the page listener writes it, so it survives rebinds of
     * this holder.
     */
    private int currentPosition = 0;

    public SuggestClansViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, final NewsFeedFragment.SuggestedClans items) {
        this.context = context;

        networkOperator = NetworkOperator.getInstance().init(context);

        // Taken from the bound item on each bind; the adapter created below reads this list.
        clans = items.getClans();
        final PagerContainer pagerContainer = (PagerContainer) findViewByIdEfficient(
                R.id.pager_container);
        final ViewPager viewPager = pagerContainer.getViewPager();
        findViewByIdEfficient(R.id.root);
        final TextView suggest = (TextView) findViewByIdEfficient(
                R.id.suggest);

        suggest.setText(context.getString(R.string.suggested_clan));

        // A little space between pages
        viewPager.setPageMargin(10);

        // A new adapter on each bind, so the pages follow the list just taken from the item.
        viewPager.setAdapter(new SuggestClanAdapter());

        // The pager really likes hanging around with its friends, ViewGroups..
        viewPager.setClipChildren(false);

        // Necessary or the pager will only have one extra page to show
        // make this at least however many pages you can see
        viewPager.setOffscreenPageLimit(4);

        // Remember the page the user scrolled to
        pagerContainer.addPageChangeListener(new PagerContainer.PageChangeListener() {
            @Override
            public void changed(int postion) {
                currentPosition = postion;
            }
        });

        // Restores the remembered page; ViewPager clamps an index past the end of a shorter list
        // to the last page.
        viewPager.setCurrentItem(currentPosition);
    }

    private class SuggestClanAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count follows the live list, which shrinks after each successful join.
            return clans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Clan clan = clans.get(position);

            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to the pager by addView below.
            View view = inflater.inflate(R.layout.clan_detail_info, null);


            TextView clanName = (TextView) view.findViewById(R.id.text_clan_name);
            TextView gameName = (TextView) view.findViewById(R.id.text_game_name);
            PicassoImageView gameIcon = (PicassoImageView) view.findViewById(R.id.game_icon);
            ImageView iconVerified = (ImageView) view.findViewById(R.id.img_verified);
            TextView textDesc = (TextView) view.findViewById(R.id.text_desc);
            PicassoImageView cover = (PicassoImageView) view.findViewById(R.id.clan_cover);
            TextView totalMembers = (TextView) view.findViewById(R.id.text_members);
            RobotoTextView textVip = (RobotoTextView) view.findViewById(R.id.text_vip);
            TextView btnAction = (TextView) view.findViewById(R.id.btn_join);
            ImageView lock = (ImageView) view.findViewById(R.id.ic_lock);
            RelativeLayout layoutGame = (RelativeLayout) view.findViewById(R.id.layout_game);
            LinearLayout layoutClan = (LinearLayout) view.findViewById(R.id.layout_clan);

            textDesc.setMaxLines(1);
            gameIcon.setImageNetwork(clan.getGameIcon(), PicassoImageView.ImageShaped.ROUND_CORNER);
            cover.setImageNetwork(clan.getCover(), PicassoImageView.ImageShaped.SQUARE);
            clanName.setText(clan.getName());
            if (clan.getGameName() != null) {
                gameName.setText(clan.getGameName());
            }
            // Any status other than open, compared ignoring case, shows the lock icon.
            if (clan.getStatus().equalsIgnoreCase("open")) {
                lock.setVisibility(View.GONE);
            } else {
                lock.setVisibility(View.VISIBLE);
            }

            if (clan.isVerified()) {
                iconVerified.setVisibility(View.VISIBLE);
            } else {
                iconVerified.setVisibility(View.GONE);
            }

            totalMembers.setText(String.format(container.getContext().getString(R.string.member_count_string), String.valueOf(clan.getTotalMember())));
            textVip.setText(container.getContext().getString(R.string.vip) + " " + clan.getVipLevel());
            // An empty or null description hides the field entirely instead of leaving a blank
            // line.
            if (clan.getDesc() != null && !TextUtils.isEmpty(clan.getDesc())) {
                textDesc.setVisibility(View.VISIBLE);
                textDesc.setText(clan.getDesc());
            } else {
                textDesc.setVisibility(View.GONE);
            }

            // Only guests get the action button. A pending request shows a disabled Pending label
            // in gray, otherwise it shows an enabled Join label. Other roles get INVISIBLE, so the
            // button still takes its layout space.
            if (TextUtils.equals(clan.getRole(), "guest")) {
                btnAction.setVisibility(View.VISIBLE);
                if (TextUtils.equals(clan.getMemberStatus(), "pending")) {
                    btnAction.setEnabled(false);
                    btnAction.setText(R.string.pending);
                    btnAction.setTextColor(container.getContext().getResources().getColor(R.color.feed_gray));
                } else {
                    btnAction.setEnabled(true);
                    btnAction.setText(R.string.join);
                    btnAction.setTextColor(container.getContext().getResources().getColor(R.color.action_bar_color));
                }
            } else {
                btnAction.setEnabled(false);
                btnAction.setVisibility(View.INVISIBLE);
            }
            layoutGame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClanObjectClick.toGameWall(context, clan.getGameId(),
                            clan.getGameName(), false);
                }
            });
            layoutClan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnClanObjectClick.toClanWall(context, clan.getClanId(),
                            clan.getName(), "");
                }
            });

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When useAlias is yes (any case) and the clan has no alias id, the join waits
                    // for the alias dialog to report an update, and no request is sent if none is
                    // reported. Otherwise the join is sent at once.
                    if (Prefs.with(context).getString("useAlias", "").equalsIgnoreCase("yes")) {
                        if (clan.getAlias() == null || TextUtils.isEmpty(clan.getAlias().getAliasId())) {
                            final AliasOptionsDialog aliasOptionsDialog = new AliasOptionsDialog(context, context.getString(R.string.choose_use_alias), true, clan.getGameId());
                            aliasOptionsDialog.setListener(new AliasOptionsDialog.AliasUpdatedListener() {
                                @Override
                                public void onAliasUpdated(Alias alias) {
                                    join(clan, position);
                                }
                            });
                            aliasOptionsDialog.show();
                        } else {
                            join(clan, position);
                        }
                    } else {
                        join(clan, position);
                    }
                }
            });
            // The returned view is the page key that isViewFromObject and destroyItem later
            // receive.
            container.addView(view, 0);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages, so their data matches the shortened list.
            return POSITION_NONE;
        }

        /**
         * Sends the join request and judges the reply by its status and errorCode fields.
         */
        private void join(final Clan clan, final int position) {
            networkOperator.joinClan("", clan.getClanId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        boolean status = jsonObject.getBoolean("status");
                        int errorCode = jsonObject.getInt("errorCode");
                        // Success needs status true and errorCode 0. A closed clan shows a
                        // wait-for-approval message, and any other clan status shows the joined
                        // message with the clan name.
                        if (status && errorCode == 0) {
                            if (clan.getStatus().equalsIgnoreCase("close")) {
                                Toast.makeText(context, R.string.wait_clan_accept, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, String.format(context.getString(R.string.clan_joined), clan.getName()), Toast.LENGTH_SHORT).show();
                            }
                            // Example: with clans A, B, C, joining B removes B. The pages
                            // are rebuilt, so C is now built with position 1.
                            if (clans.remove(clan)) {
                                // The rebuild runs only when the clan was still in the list, so a
                                // second success reply for the same clan does not rebuild again.
                                notifyDataSetChanged();
                                if (getCount() == 0) {
                                    // With no suggestions left, this posts RemoveSuggestClans
                                    // under the NewsFeed tag so the feed can drop the whole row.
                                    EventBus.getDefault().post("RemoveSuggestClans", "NewsFeed");
                                }
                            }
                        } else {
                            // On failure, the server's message is shown as received; a missing
                            // field raises JSONException, which is only printed.
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }
}
