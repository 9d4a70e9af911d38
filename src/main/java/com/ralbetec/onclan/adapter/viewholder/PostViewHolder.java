/*
 * Binds one feed post to its list-item view: updateView finds the header, like-preview and footer
 * widgets, builds a linked title and fills in counts, time, colors and click handlers. The title
 * comes from choosing a string template by wall target, number of tagged people and post type,
 * then passing it to formatTextStyles, which swaps placeholders for names and adds style, click
 * and arrow-image spans. The like, comment and share listeners are inner classes. They read the
 * context, networkOperator and useAliasSettings fields set in updateView and the post field set by
 * the constructor, so updateView must run before any of them is clicked. Likes, alias changes and
 * hidden posts are reported to other screens through tagged EventBus posts.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.ShareActivity;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.PeopleLikedFragment;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.SpannableImage;
import com.ralbetec.onclan.model.SpannableObject;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.TextChronometer;
import com.ralbetec.onclan.widget.listener.MyClickableSpan;
import com.ralbetec.onclan.widget.listener.OnAvatarClickListener;
import com.ralbetec.onclan.widget.listener.OnButtonOptionClickListener;
import com.balysv.materialripple.MaterialRippleLayout;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.widget.SnackBar;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * Serves as the hide callback given to the options button, so a successful hide comes back through
 * onHideSuccess and is broadcast on the event bus.
 */
public class PostViewHolder implements OnButtonOptionClickListener.HidePostListener {
    /**
     * Replaced on every updateView call; the listeners and dialogs use it to start activities,
     * show messages and read resources.
     */
    private Context context;
    /**
     * Set only by the constructor. Every listener, onHideSuccess and shouldAskForAlias read this
     * field, not the post argument of updateView.
     */
    private Post post;
    private NetworkOperator networkOperator;
    /**
     * Snapshot of the "useAlias" preference taken in updateView, defaulting to "yes";
     * shouldAskForAlias compares it with "yes".
     */
    private String useAliasSettings;

    public PostViewHolder(Post post) {
        this.post = post;
    }

    /**
     * The title, counts and colors come from the post argument, while the click handlers attached
     * here act on the field from the constructor. postType picks the wording, such as "tip",
     * "photo", "video", "album", "follow", "createClan" or "share". The "album", "follow",
     * "createClan" and "share" paths cast the post to AlbumPost, FollowPost, ClanPost or
     * SharedPost, so postType must match the object's real class.
     */
    public void updateView(Context context, Post post, View itemView, String postType) {
        this.context = context;
        itemView.setTag("item");

        // Kept in a field so the like listener can send like and unlike requests after binding.
        networkOperator = NetworkOperator.getInstance().init(context);
        useAliasSettings = Prefs.with(context).getString("useAlias", "yes");

        View layoutHeader = itemView.findViewById(R.id.layout_feed_header);
        View layoutLikePreview = itemView.findViewById(R.id.layout_feed_like_preview);
        View layoutFooter = itemView.findViewById(R.id.layout_feed_footer);

        PicassoImageView imgAvatar = (PicassoImageView) layoutHeader.findViewById(R.id.avatar);
        RobotoTextView tvTitle = (RobotoTextView) layoutHeader.findViewById(R.id.text_title);
        TextChronometer tvTime = (TextChronometer) layoutHeader.findViewById(R.id.text_time);
        ImageButton btnOption = (ImageButton) layoutHeader.findViewById(R.id.btn_option);

        RobotoTextView tvCommentNumber = (RobotoTextView) layoutLikePreview.findViewById(R.id.text_comment_count);
        LinearLayout layoutLikeCount = (LinearLayout) layoutLikePreview.findViewById(R.id.layout_liked);
        RobotoTextView tvPeopleLike = (RobotoTextView) layoutLikePreview.findViewById(R.id.text_people_like);
        RobotoTextView tvMoreLike = (RobotoTextView) layoutLikePreview.findViewById(R.id.text_more_like);
        RobotoTextView tvLikedPost = (RobotoTextView) layoutLikePreview.findViewById(R.id.text_liked_this);

        TextView tvLike = (TextView) layoutFooter.findViewById(R.id.btn_like);
        LinearLayout layoutComment = (LinearLayout) layoutFooter.findViewById(R.id.feed_comment_container);

        MaterialRippleLayout rippleLayoutLike = (MaterialRippleLayout) layoutFooter.findViewById(R.id.ripple_like);
        // setOnClickListener replaces any listener from an earlier call on the same view, so each
        // bind leaves exactly one handler per footer button.
        rippleLayoutLike.setOnClickListener(new OnLikeClickListener(post.toWallId));

        MaterialRippleLayout rippleLayoutComment = (MaterialRippleLayout) layoutFooter.findViewById(R.id.ripple_comment);
        // The comment listener keeps its own copy of the preference. Its onAliasUpdated may change
        // that copy without touching the field that shouldAskForAlias reads.
        rippleLayoutComment.setOnClickListener(new OnCommentClickListener(Prefs.with(context).getString("useAlias", "yes"), post.toWallId));

        MaterialRippleLayout rippleLayoutShare = (MaterialRippleLayout) layoutFooter.findViewById(R.id.ripple_share);
        rippleLayoutShare.setOnClickListener(new OnShareClickListener());

        // GONE removes the button from the layout, where INVISIBLE would leave an empty gap.
        if (post.canComment) {
            rippleLayoutComment.setVisibility(View.VISIBLE);
        } else {
            rippleLayoutComment.setVisibility(View.GONE);
        }

        if (post.canShare) {
            rippleLayoutShare.setVisibility(View.VISIBLE);
        } else {
            rippleLayoutShare.setVisibility(View.GONE);
        }

        // The avatar is loaded from the post's URL as a circle, using the avatar_size dimension
        // for both width and height, with the user name passed along.
        imgAvatar.setImageNetwork(post.byUserAvatar,
                post.byUserName,
                context.getResources().getDimensionPixelSize(R.dimen.avatar_size),
                context.getResources().getDimensionPixelSize(R.dimen.avatar_size),
                PicassoImageView.ImageShaped.CIRCLE);

        // Without LinkMovementMethod the clickable spans added by formatTextStyles would not
        // receive taps.
        tvTitle.setMovementMethod(LinkMovementMethod.getInstance());

        // The author link defaults to the user id with type "user". A byType of "game" keeps the
        // user id but changes the type. A non-empty byAliasId switches both the id and the type to
        // the alias. The game check runs first, so it wins when both apply.
        String byType = "user";
        String byId = post.byUserId;

        if (TextUtils.equals(post.byType, "game")) {
            byType = "game";
        } else if (post.byAliasId != null && !TextUtils.isEmpty(post.byAliasId)) {
            byType = "alias";
            byId = post.byAliasId;
        }

        imgAvatar.setOnClickListener(new OnAvatarClickListener(context, byId, byType, post.byUserName));

        // Stays empty when no branch assigns it, for example a "follow" post whose followList is
        // null.
        SpannableString spannableTitle = new SpannableString("");

        // Covers posts written on another wall: the author id differs from toWallId and toWallId
        // is non-empty. Every title in this branch links the wall name as its second object.
        if (!TextUtils.equals(post.byUserId, post.toWallId) && hasTo(post.toWallId)) {
            String toType = post.toWallType;

            // A null withList and an empty one take separate paths, but both give the same
            // two-link title.
            if (post.withList != null) {
                if (post.withList.size() == 0) {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.toWallName, post.toWallId, toType);

                    // Tip posts use their own wording with the same author and wall links.
                    if (postType.equals("tip")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_post_tip),
                                objectA, objectB, null, null);
                    } else {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_to_wall),
                                objectA, objectB, null, null);
                    }
                } else if (post.withList.size() == 1) {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.toWallName, post.toWallId, toType);
                    SpannableObject objectC;
                    // A tagged person links to an alias wall when the entry has a non-empty
                    // aliasId, and to a user wall with the user id otherwise.
                    if (post.withList.get(0).aliasId == null || TextUtils.isEmpty(post.withList.get(0).aliasId)) {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).userId,
                                "userwall");
                    } else {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).aliasId,
                                "aliaswall");
                    }
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.user_to_wall_with),
                            objectA, objectB, objectC, null);
                } else if (post.withList.size() == 2) {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.toWallName, post.toWallId, toType);
                    SpannableObject objectC;
                    if (post.withList.get(0).aliasId == null || TextUtils.isEmpty(post.withList.get(0).aliasId)) {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).userId,
                                "userwall");
                    } else {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).aliasId,
                                "aliaswall");
                    }
                    SpannableObject objectD;
                    if (post.withList.get(1).aliasId == null || TextUtils.isEmpty(post.withList.get(1).aliasId)) {
                        objectD = new SpannableObject(post.withList.get(1).userName,
                                post.withList.get(1).userId,
                                "userwall");
                    } else {
                        objectD = new SpannableObject(post.withList.get(1).userName,
                                post.withList.get(1).aliasId,
                                "aliaswall");
                    }
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.user_to_wall_with_other),
                            objectA, objectB, objectC, objectD);
                } else {
                    // Three or more tagged people: only the first is named, and the rest collapse
                    // into one "others" link in the fourth slot.
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.toWallName, post.toWallId, toType);
                    SpannableObject objectC;
                    if (post.withList.get(0).aliasId == null || TextUtils.isEmpty(post.withList.get(0).aliasId)) {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).userId,
                                "userwall");
                    } else {
                        objectC = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).aliasId,
                                "aliaswall");
                    }
                    // The text is the count of the remaining people; for example, four tagged
                    // entries give "3 " followed by the others string. Its id holds the whole list
                    // as a JSON string with type "others", so the link carries every tagged
                    // person, not only the hidden ones.
                    SpannableObject objectD = new SpannableObject(post.withList.size() - 1
                            + " "
                            + context.getString(R.string.others),
                            OnClanUtil.generateJSONString(post.withList), "others");

                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.user_to_wall_with_other),
                            objectA, objectB, objectC, objectD);
                }
            } else {
                SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                SpannableObject objectB = new SpannableObject(post.toWallName, post.toWallId, toType);

                if (postType.equals("tip")) {
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.user_post_tip),
                            objectA, objectB, null, null);
                } else {
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.user_to_wall),
                            objectA, objectB, null, null);
                }
            }
        } else {
            // Covers posts on the author's own wall or with no target wall. The wording depends on
            // the number of tagged people and the post type.
            if (post.withList != null) {
                if (post.withList.size() == 0) {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);

                    if (postType.equals("photo")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_photo),
                                objectA, null, null, null);
                    } else if (postType.equals("video")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_video),
                                objectA, null, null, null);
                    } else if (postType.equals("album")) {
                        // The photo count goes into the album template through String.format
                        // before the placeholders are filled. For example, an album of 5 photos
                        // puts 5 into the template's format slot.
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                String.format(context.getString(R.string.user_posted_album),
                                        ((AlbumPost)post).photos.size()),
                                objectA, null, null, null);
                    } else if (postType.equals("follow")) {
                        // Follow titles ignore byId and byType and always link the author and the
                        // followed users with type "user".
                        if (((FollowPost)post).followList != null) {
                            if (((FollowPost)post).followList.size() == 1) {
                                SpannableObject objectAA = new SpannableObject(((FollowPost)post).byUserName, ((FollowPost) post).byUserId, "user");
                                SpannableObject objectB = new SpannableObject(((FollowPost)post).followList.get(0).followedUserName, ((FollowPost) post).followList.get(0).followedUserId, "user");
                                spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                        context.getString(R.string.followed_1),
                                        objectAA, objectB, null, null);
                            } else if (((FollowPost)post).followList.size() == 2) {
                                SpannableObject objectAA = new SpannableObject(((FollowPost)post).byUserName, ((FollowPost) post).byUserId, "user");
                                SpannableObject objectB = new SpannableObject(((FollowPost)post).followList.get(0).followedUserName, ((FollowPost) post).followList.get(0).followedUserId, "user");
                                SpannableObject objectC = new SpannableObject(((FollowPost)post).followList.get(1).followedUserName, ((FollowPost) post).followList.get(1).followedUserId, "user");
                                spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                        context.getString(R.string.followed_2),
                                        objectAA, objectB, objectC, null);
                            } else {
                                // Reassigns the objectA declared for this branch. The "others"
                                // object gets empty id and type strings. An empty id is still
                                // non-null, so formatTextStyles styles it and makes it clickable.
                                // For example, five followed users give "4 " followed by the
                                // others string, placed in the followed_2 template.
                                objectA = new SpannableObject(((FollowPost)post).byUserName, ((FollowPost)post).byUserId, "user");
                                SpannableObject objectB = new SpannableObject(((FollowPost)post).followList.get(0).followedUserName, ((FollowPost) post).followList.get(0).followedUserId, "user");
                                SpannableObject objectC = new SpannableObject(((FollowPost)post).followList.size() - 1
                                        + " "
                                        + context.getString(R.string.others),
                                        "", "");
                                spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                        context.getString(R.string.followed_2),
                                        objectA, objectB, objectC, null);
                            }
                        }
                    } else if (postType.equals("createClan")) {
                        // Clan creation fills placeholders [0], [1] and [2] with the author, the
                        // clan and the game, in that order.
                        SpannableObject objectAA = new SpannableObject(((ClanPost)post).clanName, ((ClanPost)post).clanId, "clan");
                        SpannableObject objectB = new SpannableObject(((ClanPost)post).gameName, ((ClanPost)post).gameId, "game");
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.smb_create_clan),
                                objectA, objectAA, objectB, null);
                    } else if (postType.equals("share")) {
                        // Shared posts link the sharer first and then the user named in the shared
                        // summary.
                        SpannableObject objectAA = new SpannableObject(((SharedPost)post).summaryUserPost, ((SharedPost)post).summaryUserId, "user");
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.smb_shared_post),
                                objectA, objectAA, null, null);
                    } else {
                        // Any other type with no tags uses the author name itself as the template.
                        // formatTextStyles then sees that the object text equals the whole string
                        // and links all of it.
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                post.byUserName,
                                objectA, null, null, null);
                    }
                } else if (post.withList.size() == 1) {
                    // With exactly one tagged person, the tag links by user id with type "user",
                    // unlike the wall-target branch, which may link an alias wall.
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.withList.get(0).userName,
                            post.withList.get(0).userId,
                            "user");

                    if (postType.equals("photo")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_photo_with),
                                objectA, objectB, null, null);
                    } else if (postType.equals("video")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_video_with),
                                objectA, objectB, null, null);
                    } else if (postType.equals("album")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                String.format(context.getString(R.string.user_posted_album_with),
                                        ((AlbumPost)post).photos.size()),
                                objectA, objectB, null, null);
                    } else if (postType.equals("share")) {
                        // For shares, the second slot becomes the summary user and the tagged
                        // person moves to the third slot.
                        objectB = new SpannableObject(((SharedPost)post).summaryUserPost, ((SharedPost)post).summaryUserId, "user");
                        SpannableObject objectBB = new SpannableObject(post.withList.get(0).userName,
                                post.withList.get(0).userId,
                                "user");
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.smb_shared_post_with),
                                objectA, objectB, objectBB, null);
                    } else {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_with),
                                objectA, objectB, null, null);
                    }
                } else if (post.withList.size() == 2) {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.withList.get(0).userName,
                            post.withList.get(0).userId,
                            "user");
                    SpannableObject objectC = new SpannableObject(post.withList.get(1).userName,
                            post.withList.get(1).userId,
                            "user");

                    if (postType.equals("photo")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_photo_with_other),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("video")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_video_with_other),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("album")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                String.format(context.getString(R.string.user_posted_album_with_other),
                                        ((AlbumPost)post).photos.size()),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("share")) {
                        // Both tagged people shift one slot later behind the summary user, so all
                        // four placeholders are used.
                        objectB = new SpannableObject(((SharedPost)post).summaryUserPost, ((SharedPost)post).summaryUserId, "user");
                        objectC = new SpannableObject(post.withList.get(0).userName, post.withList.get(0).userId, "user");
                        SpannableObject objectCC = new SpannableObject(post.withList.get(1).userName,
                                post.withList.get(1).userId,
                                "user");
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.smb_shared_post_with_other),
                                objectA, objectB, objectC, objectCC);
                    } else {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_with2),
                                objectA, objectB, objectC, null);
                    }
                } else {
                    SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);
                    SpannableObject objectB = new SpannableObject(post.withList.get(0).userName,
                            post.withList.get(0).userId,
                            "user");
                    // The same collapse as in the wall-target branch: the first tagged person is
                    // named, and the rest become a count whose id is the full list as JSON.
                    SpannableObject objectC = new SpannableObject(post.withList.size() - 1
                            + " "
                            + context.getString(R.string.others),
                            OnClanUtil.generateJSONString(post.withList), "others");

                    if (postType.equals("photo")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_photo_with_other),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("video")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_posted_video_with_other),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("album")) {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                String.format(context.getString(R.string.user_posted_album_with_other),
                                        ((AlbumPost)post).photos.size()),
                                objectA, objectB, objectC, null);
                    } else if (postType.equals("share")) {
                        objectB = new SpannableObject(((SharedPost)post).summaryUserPost, ((SharedPost)post).summaryUserId, "user");
                        objectC = new SpannableObject(post.withList.get(0).userName, post.withList.get(0).userId, "user");
                        SpannableObject objectCC = new SpannableObject(post.withList.size() - 1
                                + " "
                                + context.getString(R.string.others),
                                OnClanUtil.generateJSONString(post.withList), "others");
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.smb_shared_post_with_other),
                                objectA, objectB, objectC, objectCC);
                    } else {
                        spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                                context.getString(R.string.user_with2),
                                objectA, objectB, objectC, null);
                    }
                }
            } else {
                // With no withList at all, only follow and clan-creation posts add links beyond
                // the author. A follow here names only the first followed user.
                SpannableObject objectA = new SpannableObject(post.byUserName, byId, byType);

                if (postType.equals("follow")) {
                    SpannableObject objectB = new SpannableObject(((FollowPost)post).followList.get(0).followedUserName, ((FollowPost) post).followList.get(0).followedUserId, "user");
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.followed_1),
                            objectA, objectB, null, null);
                } else if (postType.equals("createClan")) {
                    SpannableObject objectB = new SpannableObject(((ClanPost)post).clanName, ((ClanPost)post).clanId, "clan");
                    SpannableObject objectC = new SpannableObject(((ClanPost)post).gameName, ((ClanPost)post).gameId, "game");
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            context.getString(R.string.smb_create_clan),
                            objectA, objectB, objectC, null);
                } else {
                    spannableTitle = formatTextStyles(context, R.style.StreamTextStyle,
                            post.byUserName,
                            objectA, null, null, null);
                }
            }
        }

        // The SPANNABLE buffer type keeps the style and click spans attached to the displayed
        // text.
        tvTitle.setText(spannableTitle, TextView.BufferType.SPANNABLE);
        tvTime.setTime(post.timestamp);

        int likeCount = post.totalLikes;

        // Zero comments hides the counter. One uses the singular string, and any other count uses
        // the plural; for example, 3 formats comments_count with 3.
        if (post.totalComments == 0) {
            tvCommentNumber.setVisibility(View.GONE);
        } else {
            tvCommentNumber.setVisibility(View.VISIBLE);

            if (post.totalComments == 1) {
                tvCommentNumber.setText(String.format(context.getString(R.string.comment_count), post.totalComments));
            } else {
                tvCommentNumber.setText(String.format(context.getString(R.string.comments_count), post.totalComments));
            }
        }

        // Zero or negative totals show the be-first prompt in place of a count. tvMoreLike is
        // hidden on both paths.
        if (likeCount <= 0) { //no like
            tvLikedPost.setVisibility(View.VISIBLE);
            tvLikedPost.setText(R.string.be_first_like);
            tvPeopleLike.setVisibility(View.GONE);
            tvMoreLike.setVisibility(View.GONE);
        } else {
            tvLikedPost.setVisibility(View.GONE);
            tvPeopleLike.setVisibility(View.VISIBLE);

            if (likeCount == 1) {
                tvPeopleLike.setText(String.format(context.getString(R.string.like_count), likeCount));
            } else {
                tvPeopleLike.setText(String.format(context.getString(R.string.likes_count), likeCount));
            }

            // Only a positive like count makes the count tappable to open the list of people who
            // liked the post.
            tvPeopleLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPeopleLiked();
                }
            });

            tvMoreLike.setVisibility(View.GONE);
        }

        // Passes this holder as the hide listener, so a successful hide reaches onHideSuccess with
        // the constructor's post id.
        btnOption.setOnClickListener(new OnButtonOptionClickListener(context, post.postId, post.canDelete, this));

        // The like button's text color shows whether the current user has already liked the post.
        if (post.isLiked) {
            tvLike.setTextColor(context.getResources().getColor(R.color.action_bar_color));
        } else {
            tvLike.setTextColor(context.getResources().getColor(R.color.feed_gray));
        }
    }

    /**
     * Returns true only for a non-null, non-empty wall id.
     */
    protected boolean hasTo(String toWallId) {
        return toWallId != null &&
                !TextUtils.isEmpty(toWallId);
    }

    /**
     * Replaces the placeholders "[0]" to "[3]" in src with the texts of objectA to objectD, turns
     * the first ">" into an arrow image, and adds a style span and a click span over each object's
     * text. A null object leaves its placeholder in the text. Every non-null object needs its
     * placeholder in the template, or its start offset is -1 and setSpan rejects the range.
     */
    protected SpannableString formatTextStyles(
            Context context,
            int style,
            String src,
            SpannableObject objectA,
            SpannableObject objectB,
            SpannableObject objectC,
            SpannableObject objectD) {

        String targetA = "[0]";
        String targetB = "[1]";
        String targetC = "[2]";
        String targetD = "[3]";
        int startLocationA = 0;
        int startLocationB = 0;
        int startLocationC = 0;
        int startLocationD = 0;
        // Each start is found after the earlier placeholders were replaced, so it already reflects
        // their text lengths. The offsets stay right only when the placeholders appear in the
        // template in index order; a later replacement placed before an earlier one would shift
        // it. String.replace swaps every copy of a placeholder, but only the first copy gets
        // spans.
        startLocationA = src.indexOf(targetA);
        if (objectA != null) {
            src = src.replace(targetA, objectA.getText());
        }
        startLocationB = src.indexOf(targetB);
        if (objectB != null) {
            src = src.replace(targetB, objectB.getText());
        }
        startLocationC = src.indexOf(targetC);
        if (objectC != null) {
            src = src.replace(targetC, objectC.getText());
        }
        startLocationD = src.indexOf(targetD);
        if (objectD != null) {
            src = src.replace(targetD, objectD.getText());
        }
        // Worked example with template "[0] > [1]", A "Ann" and B "Bo": startA is 0 and the text
        // becomes "Ann > [1]"; startB is 6 and the text becomes "Ann > Bo". The ">" at 4 becomes a
        // space, so A spans 0 to 3, the arrow 4 to 5 and B 6 to 8.
        int imageLocation = 0;
        // Every ">" becomes a space, including one inside an inserted name, but only the first
        // gets the arrow. The swap keeps the length, so the offsets found above stay valid.
        if (src.contains(">")) {
            imageLocation = src.indexOf(">");
            src = src.replace(">", " ");
        }

        SpannableString spannableString = new SpannableString(src);

        // Image
        if (imageLocation != 0) {
            spannableString.setSpan(new ImageSpan(context, R.drawable.ic_arrow, 1), imageLocation, imageLocation + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (objectA != null) {
            // When objectA's text is the whole final string, as in the title made from the author
            // name alone, the spans cover the full string from 0.
            if (!TextUtils.equals(objectA.getText(), src)) {
                spannableString.setSpan(new TextAppearanceSpan(context, style), startLocationA, startLocationA + objectA.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new MyClickableSpan(context, objectA, ""), startLocationA, startLocationA + objectA.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new TextAppearanceSpan(context, style), 0, src.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new MyClickableSpan(context, objectA, ""), 0, src.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (objectB != null) {
            spannableString.setSpan(new TextAppearanceSpan(context, style), startLocationB, startLocationB + objectB.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new MyClickableSpan(context, objectB, ""), startLocationB, startLocationB + objectB.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // objectC is linked only when its id is non-null; an empty id still qualifies.
        if (objectC != null && objectC.getId() != null) {
            spannableString.setSpan(new TextAppearanceSpan(context, style), startLocationC, startLocationC + objectC.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new MyClickableSpan(context, objectC, ""), startLocationC, startLocationC + objectC.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (objectD != null) {
            // An image object puts its drawable over the character just before its placeholder's
            // position, so that placeholder must not be at index 0.
            if (objectD instanceof SpannableImage) {
                spannableString.setSpan(new ImageSpan(context, ((SpannableImage)objectD).getImageRes()), startLocationD - 1, startLocationD, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannableString.setSpan(new TextAppearanceSpan(context, style), startLocationD, startLocationD + objectD.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new MyClickableSpan(context, objectD, ""), startLocationD, startLocationD + objectD.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }

    /**
     * Posts the post id under the "HidePost" tag, so subscribers registered for that tag can drop
     * the post.
     */
    @Override
    public void onHideSuccess() {
        EventBus.getDefault().post(post.postId, "HidePost");
    }

    /**
     * A successful response is only printed to standard error; neither the post nor the view is
     * updated here.
     */
    private Response.Listener<JSONObject> likeSuccessListener() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                System.err.println(response.toString());
            }
        };
    }

    /**
     * A failure only prints the stack trace; the LikeSuccess or UnlikeSuccess event already sent
     * by the click is not reversed.
     */
    private Response.ErrorListener likeFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Opens ShareActivity with the whole post under the "post" extra.
     */
    public class OnShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("post", post);
            context.startActivity(intent);
        }
    }

    /**
     * commenterName and commenterAvatar start as empty strings and are filled only by
     * onAliasUpdated.
     */
    public class OnCommentClickListener implements View.OnClickListener, AliasOptionsDialog.AliasUpdatedListener {
        private String wallId;
        private String useAliasSettings;
        private String commenterName = "";
        private String commenterAvatar = "";

        public OnCommentClickListener(String useAliasSettings, String wallId) {
            this.useAliasSettings = useAliasSettings;
            this.wallId = wallId;
        }

        @Override
        public void onClick(View v) {
            // When an alias must be chosen first, only the dialog opens. Its callback,
            // onAliasUpdated, does not open the comment screen, so a second tap is needed.
            if (shouldAskForAlias()) {
                OnClanUtil.askForUseAlias(context, wallId, this);
            } else {
                Intent intent = new Intent(context, CommentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("postId", post.postId);

                // The "default" setting sends the stored defaultAlias name with a null avatar. Any
                // other setting sends the values from the last onAliasUpdated, which are empty
                // until an alias is chosen.
                if (useAliasSettings.equalsIgnoreCase("default")) {
                    bundle.putString("commenterAvatar", null);
                    bundle.putString("commenterName", Prefs.with(context).getString("defaultAlias", ""));
                } else {
                    bundle.putString("commenterAvatar", commenterAvatar);
                    bundle.putString("commenterName", commenterName);
                }

                // Tip posts also pass a flag and the tip id, so the comment screen can treat the
                // thread as a tip.
                if (post instanceof TipPost) {
                    bundle.putBoolean("isTip", true);
                    bundle.putString("tipId", ((TipPost) post).tipId);
                }
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }

        @Override
        public void onAliasUpdated(Alias alias) {
            // A null alias changes nothing. Storing the alias id on the post makes
            // shouldAskForAlias return false on later clicks, as long as that id is non-empty.
            if (alias != null) {
                post.aliasIdInTo = alias.getAliasId();
                commenterAvatar = alias.getAvatar();
                commenterName = alias.getAliasName();
                useAliasSettings = alias.getUseAlias();

                // No toast is shown when the chosen setting is "no".
                if (!useAliasSettings.equalsIgnoreCase("no")) {
                    Toast.makeText(context, String.format(context.getString(R.string.applied_alias), commenterName), Toast.LENGTH_SHORT).show();
                }

                // The event carries the wall id and the alias, so other listeners can apply the
                // same alias for that wall.
                EventBus.getDefault().post(new Event.UpdateAliasEvent(wallId, alias));
            }
        }
    }

    private class OnLikeClickListener implements View.OnClickListener, AliasOptionsDialog.AliasUpdatedListener {
        private String wallId;

        public OnLikeClickListener(String wallId) {
            this.wallId = wallId;
        }

        @Override
        public void onClick(View v) {
            if (shouldAskForAlias()) {
                OnClanUtil.askForUseAlias(context, wallId, this);
            } else {
                // Sends unlike when the post is already liked and like otherwise. The event is
                // posted right after the request is queued, before any response, and isLiked is
                // not changed here.
                if (post.isLiked) {
                    networkOperator.unlike("",
                            post.postId,
                            likeSuccessListener(),
                            likeFailListener());
                    EventBus.getDefault().post(post.postId, "UnlikeSuccess");
                } else {
                    networkOperator.like("",
                            post.postId,
                            likeSuccessListener(),
                            likeFailListener());
                    EventBus.getDefault().post(post.postId, "LikeSuccess");
                }
            }
        }

        @Override
        public void onAliasUpdated(Alias alias) {
            if (alias != null) {
                post.aliasIdInTo = alias.getAliasId();
                SnackBar.make(context).text(String.format(context.getString(R.string.applied_alias), alias.getAliasName())).show();
                // Posted with the wall id as its tag, while the comment listener posts an
                // UpdateAliasEvent with no tag.
                EventBus.getDefault().post(new Event.CreatedAliasEvent(alias), wallId);
            }
        }
    }

    /**
     * Asks only when the setting is exactly "yes", the post targets a wall, that wall's type is
     * "gamewall" or "clanwall" in any case, and no alias id is recorded. For example, "yes", a
     * non-empty toWallId, type "ClanWall" and a null aliasIdInTo give true; after an alias is
     * chosen, the same post gives false. toWallType is read only after toWallId proves non-empty.
     */
    private boolean shouldAskForAlias() {
        Log.d("ASK_FOR_ALIAS", "useAlias=" + useAliasSettings + ", postToWallId=" + post.toWallId + ", postTowallType=" + post.toWallType + ", aliasInto=" + post.aliasIdInTo);
        return TextUtils.equals(useAliasSettings, "yes") &&
                !TextUtils.isEmpty(post.toWallId) &&
                (post.toWallType.equalsIgnoreCase("gamewall") || post.toWallType.equalsIgnoreCase("clanwall")) &&
                (post.aliasIdInTo == null || TextUtils.isEmpty(post.aliasIdInTo));
    }

    /**
     * Opens the list of people who liked the post, using the constructor's post id.
     */
    private void showPeopleLiked() {
        PeopleLikedFragment PeopleLikedFragment = new PeopleLikedFragment(context, post.postId);
        PeopleLikedFragment.show();
    }
}
