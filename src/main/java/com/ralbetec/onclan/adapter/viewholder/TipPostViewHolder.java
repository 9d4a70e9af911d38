/*
 * Binds a tip post: common views through PostViewHolder with the type "tip", then the thumbnail,
 * the title and optional content. Tapping the thumbnail or the row calls openTipDetails. It first
 * asks the user to pick an alias when shouldAskForAlias holds, and otherwise opens CommentActivity
 * with the post and tip ids. The alias callback writes the choice into the post and into the
 * holder's commenter fields and posts an UpdateAliasEvent. Once aliasIdInTo is set, a later tap
 * goes straight to the comments.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import me.alexrs.prefs.lib.Prefs;

import org.simple.eventbus.EventBus;

public class TipPostViewHolder extends AbsViewHolder<TipPost> {
	private TipPost post;
	private Context context;
	private View itemView;
	/**
	 * Read from preferences on each bind. The alias callback can overwrite it with the chosen
	 * alias's own setting until the next bind.
	 */
	private String useAliasSettings;
	/**
	 * These start empty and are filled only by the alias dialog callback. They persist across
	 * later binds of this holder to the same post.
	 */
	private String commenterAvatar = "";
	private String commenterName = "";

	public TipPostViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(Context context, TipPost post) {
		this.context = context;
		// The commenter fields are cleared on the first bind and whenever the new post's id
		// differs. TextUtils.equals compares the ids without failing on null.
		if (this.post == null || !TextUtils.equals(this.post.postId, post.postId)) {
			commenterAvatar = "";
			commenterName = "";
		}
		this.post = post;
		useAliasSettings = Prefs.with(context).getString("useAlias", "yes");
		PostViewHolder postViewHolder = new PostViewHolder(post);
		postViewHolder.updateView(context, post, itemView, "tip");

		RobotoTextView textTipTitle = (RobotoTextView) findViewByIdEfficient(R.id.text_tip_title);
		RobotoTextView textTipContent = (RobotoTextView) findViewByIdEfficient(R.id.text_tip_content);
		FadeInNetworkImageView tip_thumb = (FadeInNetworkImageView) findViewByIdEfficient(R.id.tip_thumb);
		// The thumbnail loads through the application's shared Volley ImageLoader.
		tip_thumb.setImageUrl(post.tipThumbUrl, OnClanApplication.getInstance().getImageLoader());
		
		tip_thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTipDetails();
			}
		});
		
		textTipTitle.setText(post.tipTitle);
		// The content view is hidden when the content is null or empty, so a recycled row doesn't
		// keep old text.
		if (post.tipContent != null && !TextUtils.isEmpty(post.tipContent)) {
			textTipContent.setVisibility(View.VISIBLE);
			textTipContent.setText(post.tipContent);
		} else {
			textTipContent.setVisibility(View.GONE);
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTipDetails();
			}
		});
	}

	private void openTipDetails() {
		// When the alias dialog is shown, comments are not opened on this tap. The user taps again
		// after choosing an alias.
		if (shouldAskForAlias()) {
			OnClanUtil.askForUseAlias(context, post.toWallId, new AliasOptionsDialog.AliasUpdatedListener() {
				@Override
				public void onAliasUpdated(Alias alias) {
					// A null alias changes nothing, so the next tap asks again.
					if (alias != null) {
						post.aliasIdInTo = alias.getAliasId();
						commenterAvatar = alias.getAvatar();
						commenterName = alias.getAliasName();
						useAliasSettings = alias.getUseAlias();
						// The toast naming the applied alias is skipped only when the alias's
						// setting is "no". The event is posted either way.
						if (!useAliasSettings.equalsIgnoreCase("no")) {
							Toast.makeText(context, String.format(context.getString(R.string.applied_alias), commenterName), Toast.LENGTH_SHORT).show();
						}
						EventBus.getDefault().post(new Event.UpdateAliasEvent(post.toWallId, alias));
					}
				}
			});
		} else {
			Intent i = new Intent(context, CommentActivity.class);
			Bundle data = new Bundle();
			data.putString("postId", post.postId);
			// Same rule as the tip list item, except that other settings pass the commenter
			// fields. These stay empty until the alias dialog fills them.
			if (useAliasSettings.equalsIgnoreCase("default")) {
				data.putString("commenterAvatar", null);
				data.putString("commenterName", Prefs.with(context).getString("defaultAlias", ""));
			} else {
				data.putString("commenterAvatar", commenterAvatar);
				data.putString("commenterName", commenterName);
			}
			data.putBoolean("isTip", true);
			data.putString("tipId", post.tipId);
			i.putExtras(data);
			context.startActivity(i);
		}
	}

	/**
	 * All four conditions must hold: the setting equals "yes", toWallId is non-empty, the wall
	 * type is gamewall or clanwall in any letter case, and aliasIdInTo is null or empty. Example:
	 * "yes", a wall id, "ClanWall" and a null aliasIdInTo give true; after the alias callback sets
	 * aliasIdInTo it gives false.
	 */
	private boolean shouldAskForAlias() {
		return TextUtils.equals(useAliasSettings, "yes") && !TextUtils.isEmpty(post.toWallId) && (post.toWallType.equalsIgnoreCase("gamewall") || post.toWallType.equalsIgnoreCase("clanwall")) && (post.aliasIdInTo == null || TextUtils.isEmpty(post.aliasIdInTo));
	}
}
