/*
 * Shows comments, each with a circular avatar, the author's name, expandable body text and a time
 * label. Tapping the avatar or the name opens the author's wall: the alias wall when the comment
 * has an alias id, otherwise the user wall. A comment with no id shows the posting string in place
 * of its time.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private Context context;

    public CommentAdapter(Context context, int resource, List<Comment> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false);
            holder = new ViewHolder();

            holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
            holder.username = (RobotoTextView) convertView.findViewById(R.id.text_user_name);
            holder.commentText = (ExpandableTextView) convertView.findViewById(R.id.text_comment);
            // Set once per inflated view so links in the comment text respond to taps; the setting
            // stays on the view when it is recycled.
            holder.commentText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.textTime = (RobotoTextView) convertView.findViewById(R.id.text_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Comment comment = getItem(position);

        holder.avatar.setImageNetwork(comment.getByUserAvatar(), comment.getByUserName(), 
                                      (int) context.getResources().getDimension(R.dimen.indicator_height),
                                      (int) context.getResources().getDimension(R.dimen.indicator_height),
                                      PicassoImageView.ImageShaped.CIRCLE);

        holder.username.setText(comment.getByUserName());
        // The whole Comment is passed, so the text view takes what it needs from the object.
        holder.commentText.setText(comment);
        // An empty comment id marks a comment that is shown but has no id yet, so there is no
        // timestamp to print.
        if (TextUtils.isEmpty(comment.getCommentId())) {
            holder.textTime.setText(R.string.posting);
        } else {
            // The stored timestamp goes through getFullUnixTime before printLongTime formats it.
            holder.textTime.setText(OnClanUtil.printLongTime(context, OnClanUtil.getFullUnixTime(comment.getTimestamp())));
        }

        // Listeners are replaced on every bind, so a recycled row opens the wall of the comment it
        // now shows, not the one it showed before.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWall(comment);
            }
        });

        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoWall(comment);
            }
        });

        return convertView;
    }

    private void gotoWall(Comment comment) {
        // Null and empty alias ids both fall back to the user wall by user id; both branches pass
        // the same user name.
        if (comment.getByAliasId() == null || TextUtils.isEmpty(comment.getByAliasId())) {
            OnClanObjectClick.toUserWall(context, comment.getByUserId(), comment.getByUserName(), "");
        } else {
            OnClanObjectClick.toAliasWall(context, comment.getByAliasId(), comment.getByUserName(), "");
        }
    }

    public class ViewHolder {
        PicassoImageView avatar;
        RobotoTextView username;
        ExpandableTextView commentText;
        RobotoTextView textTime;
    }
}
