/*
 * Renders comment and post text with link and mention spans, and cuts long text to a prefix that
 * ends in a styled, clickable see-more label. Both public setText overloads follow the same path.
 * They compare the length with MAX_LENGTH, cut the prefix, drop a tag cut at the boundary, and
 * swap the "[0]" marker that removePartOfTag appends for the see-more string. Then they span only
 * the links and tags that still fit. Comments expand in place and remember which Comment object
 * was expanded, while posts hand the see-more click to MyClickableSpan. Whether a post is cut at
 * all depends on addSeeMore, which must be set before setText(Post).
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SpannableObject;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.widget.listener.MyClickableSpan;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

public class ExpandableTextView extends EmojiconTextView {
    private Context context;
    private boolean addSeeMore = true;
    /**
     * Both fields persist across setText calls, and only the see-more click sets them, so a
     * recycled view bound again to the same Comment instance stays expanded.
     */
    private boolean expanded = false;
    private Comment expandedComment;
    /**
     * Text is cut only when longer than 1.1 times this value. setText(Post) overwrites it with the
     * post length when addSeeMore is false, and that value stays for later calls.
     */
    private int MAX_LENGTH = 500;
    /**
     * Every "https" occurrence also matches "http" at the same offset, so the link scan must skip
     * offsets it has already recorded.
     */
    private final String[] PROTOCOL = {"http","https"};

    public ExpandableTextView(Context context) {
        super(context);
        init(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        this.context = context;

        // Returning true consumes the long press, so the text view's default long-click handling
        // does not run.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    public void setText(final Comment comment) {
        int count = comment.getText().length();
        // Float division avoids integer rounding: 549/500 is 1.098 and shows in full, while
        // 550/500 is exactly 1.1 and is cut.
        if ((float) count/MAX_LENGTH < 1.1) {
            setText(getSpannableString(comment.getText(), comment.getTags()), BufferType.SPANNABLE);
        } else {

            // The comparison is by identity: only the Comment object that was clicked stays
            // expanded, and an equal but distinct instance is cut again.
            if(expanded && comment == expandedComment){
                setText(getSpannableString(comment.getText(), comment.getTags()), BufferType.SPANNABLE);
            } else{
                // This branch is reached only for text of at least 550 characters, so the
                // 500-character substring stays in range.
                String text = comment.getText().substring(0, MAX_LENGTH);
                // If the last http(s) link in the prefix runs to the cut, the prefix is extended
                // to that link's end in the full text, so it can exceed MAX_LENGTH.
                text = checkLinkInComment(text, comment.getText());

                String cmt = removePartOfTag(text);
                // removePartOfTag always ends the text with " ... [0]", so lastIndexOf finds that
                // marker even if the comment itself contains "[0]". Its index becomes the start of
                // both see-more spans.
                int indexSeeMore = cmt.lastIndexOf("[0]");
                cmt = cmt.substring(0, indexSeeMore) + getContext().getString(R.string.see_more)
                        + cmt.substring(indexSeeMore + 3);

                // Only the leading tags that end within the shortened text are spanned.
                SpannableString spannableString = getSpannableString(cmt, getTags(cmt, comment.getTags()));
                spannableString.setSpan(new TextAppearanceSpan(context, R.style.SeeMoreTextStyle),
                        indexSeeMore, indexSeeMore + getContext().getString(R.string.see_more).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The click swaps in the full text with all its tags and records this comment, so
                // a later setText with the same object skips truncation.
                spannableString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                setText(getSpannableString(comment.getText(), comment.getTags()), BufferType.SPANNABLE);
                                expanded = true;
                                expandedComment = comment;
                            }
                        }, indexSeeMore, indexSeeMore + getContext().getString(R.string.see_more).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                setText(spannableString);
            }

        }
    }

    private SpannableString getSpannableString(String text, List<TagAndMention> tags){
        SpannableString string;
        // Links are found by scanning the text itself, unlike posts, whose links come from the
        // model. Link spans are applied first and tag spans are layered on top.
        ArrayList<LinkPost.Link> listLink = getLinks(text);

        if (listLink.size() > 0) {
            string = OnClanUtil.linkSpannable(context, text, listLink);
            if (tags != null && tags.size() > 0) {
                string = OnClanUtil.tagSpannable(getContext(), (SpannableString) string, tags);
            }
        } else {
            if (tags != null && tags.size() > 0) {
                string = OnClanUtil.tagSpannable(context, new SpannableString(text), tags);
            } else {
                string = new SpannableString(text);
            }
        }

        return string;
    }

    /**
     * Keeps tags from the start of the list until the first one whose offset plus length passes
     * the text end. That tag and all later ones are dropped. A null list is returned as null,
     * which getSpannableString treats as no tags.
     */
    private List<TagAndMention> getTags(String text, List<TagAndMention> tags){
        if(tags != null){
            int i;
            for(i = 0; i< tags.size(); i++){
                int tagOffset = tags.get(i).tagOffset;
                if(tagOffset + tags.get(i).tagLength > text.length()){
                    break;
                }
            }

            ArrayList<TagAndMention> arrayList = new ArrayList<TagAndMention>();
            for(int j = 0; j < i; j++){
                arrayList.add(tags.get(j));
            }

            Log.i("tagcomment", ""+arrayList.size());
            return arrayList;
        }

        return tags;
    }

    private ArrayList<LinkPost.Link> getLinks(String string){
        ArrayList<LinkPost.Link> listLink = new ArrayList<LinkPost.Link>();

        for (int i = 0; i < PROTOCOL.length; i++) {
            int index = 0;
            while (index >= 0) {
                index = string.indexOf(PROTOCOL[i], index);
                if (index >= 0) {
                    int indexEndLink = index;
                    while (indexEndLink < string.length() && string.charAt(indexEndLink) != ' ') {
                        indexEndLink++;
                    }

                    if (!containsLinkAt(listLink, index)) {
                        listLink.add(new LinkPost.Link(string.substring(index, indexEndLink),
                                index, indexEndLink - index));
                    }
                    // Resuming at the link end moves the search forward, so the loop ends once
                    // indexOf returns -1.
                    index = indexEndLink;
                }
            }
        }

        return listLink;
    }

    private boolean containsLinkAt(List<LinkPost.Link> links, int offset) {
        for (LinkPost.Link link : links) {
            if (link.offset == offset) {
                return true;
            }
        }
        return false;
    }

    /**
     * comment is the truncated prefix and s the full text. The https pass sees any extension the
     * http pass already made.
     */
    private String checkLinkInComment(String comment, String s) {
        for (int i = 0; i < PROTOCOL.length; i++) {
            comment = checkLinkWithProtocol(comment, s, PROTOCOL[i]);
        }

        return comment;
    }

    private String checkLinkWithProtocol(String comment, String s, String protocol) {
        int lastIndex = comment.lastIndexOf(protocol);
        if (lastIndex >= 0) {
            boolean broken = comment.indexOf(" ", lastIndex) > 0 ? false : true;

            // Extend a link cut by the truncation up to its end in the full text
            if (broken) {
                int endLink = s.indexOf(" ", comment.length());
                comment = endLink < 0 ? s : s.substring(0, endLink);
            }
        }

        return comment;
    }

    public void setText(final Post post) {
        setVisibility(VISIBLE);

        int count = post.text.length();

        if(!addSeeMore){
            MAX_LENGTH = count;
        }

        // The zero check must come first. With see-more off, an empty post sets MAX_LENGTH to 0,
        // and 0/0 in float is NaN, which fails the comparison and would send empty text to
        // truncation.
        if (count == 0 || (float) count/MAX_LENGTH < 1.1) {

            if (post instanceof LinkPost) {
                SpannableString hyperlink = OnClanUtil.linkSpannable(context, post.text, ((LinkPost) post).links);
                SpannableString linkMention = OnClanUtil.tagSpannable(context, new SpannableString(post.text), post.mentionedList);

                // A null result from tagging the plain text is treated as no mentions, leaving
                // only the link spans.
                if (linkMention == null) {
                    setText(hyperlink);
                } else {
                    setText(OnClanUtil.tagSpannable(context, hyperlink, post.mentionedList), BufferType.SPANNABLE);
                }

            } else if (post instanceof PhotoPost) {
                SpannableString hyperlink = OnClanUtil.linkSpannable(context, post.text, ((PhotoPost) post).links);
                SpannableString linkMention = OnClanUtil.tagSpannable(context, new SpannableString(post.text), post.mentionedList);

                // Without a link spannable, the photo text falls back to mention spans alone or
                // plain text.
                if (hyperlink != null) {
                    if (linkMention == null) {
                        setText(hyperlink);
                    } else {
                        setText(OnClanUtil.tagSpannable(context, hyperlink, post.mentionedList), BufferType.SPANNABLE);
                    }
                } else {
                    if(post.mentionedList.size()>0){
                        setText(linkMention, BufferType.SPANNABLE);
                    } else {
                        setText(post.text);
                    }
                }

            } else {
                if(post.mentionedList.size()>0){
                    SpannableString linkMention = OnClanUtil.tagSpannable(context, new SpannableString(post.text), post.mentionedList);
                    setText(linkMention, BufferType.SPANNABLE);
                } else{
                    setText(post.text);
                }
            }

        } else {
            // Same truncation as for comments, except a link cut at the boundary is not extended.
            String subText = post.text.substring(0, MAX_LENGTH);
            subText = removePartOfTag(subText);

            int index = subText.lastIndexOf("[0]");
            subText = subText.substring(0, index) + context.getString(R.string.see_more) + subText.substring(index + 3);


            // Mentions and links keep their original offsets, which stay valid in the prefix
            // because text is changed only after the last kept span.
            SpannableString textSpan = tag(subText, post);
            textSpan = addSeeMore(textSpan, post, index);

            setText(textSpan);
        }
    }

    /**
     * The label gets the see-more style plus a MyClickableSpan that carries the label text, the
     * post id and "post_comment", so the click is handled outside this view.
     */
    private SpannableString addSeeMore(SpannableString textSpan, Post post, int index) {
        SpannableObject spanObject = new SpannableObject(context.getString(R.string.see_more), post.postId, "post_comment");
        textSpan.setSpan(new TextAppearanceSpan(context, R.style.SeeMoreTextStyle), index, index + spanObject.getText().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpan.setSpan(new MyClickableSpan(context, spanObject, ""), index, index + spanObject.getText().length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        return textSpan;
    }

    /**
     * Link spans go on before mention spans, as in getSpannableString, and with neither the text
     * stays plain.
     */
    private SpannableString tag(String text, Post post) {
        SpannableString string = null;

        ArrayList<TagAndMention> listMention = new ArrayList<>();
        ArrayList<LinkPost.Link> links = new ArrayList<>();

        int i = getNumberTag(post.mentionedList);
        for (int j = 0; j < i; j++) {
            listMention.add(post.mentionedList.get(j));
        }

        if (post instanceof LinkPost) {
            i = getLinkCount(((LinkPost) post).links);

            for (int j = 0; j < i; j++) {
                links.add(((LinkPost) post).links.get(j));
            }

        } else if (post instanceof PhotoPost) {
            i = getLinkCount(((PhotoPost) post).links);

            for (int j = 0; j < i; j++) {
                links.add(((PhotoPost) post).links.get(j));
            }
        }

        if (links.size() > 0) {
            string = OnClanUtil.linkSpannable(context, text, links);
        }

        if (listMention.size() > 0) {
            if (string == null) {
                string = OnClanUtil.tagSpannable(context, new SpannableString(text), listMention);
            } else {
                string = OnClanUtil.tagSpannable(context, string, listMention);
            }
        } else if(string == null) {
            string = new SpannableString(text);
        }

        return string;
    }

    // Drops a tag cut by the truncation and appends the "[0]" see-more marker
    private String removePartOfTag(String text){
        // A "[" with any space after it counts as a complete tag and is kept, while one with no
        // space is removed. Example: "hi [Ann" becomes "hi  ... [0]", while "[Ann] ok" becomes
        // "[Ann] ok ... [0]".
        int index = text.lastIndexOf("[");
        if(index>=0){
            for(int i = index; i<text.length(); i++){
                if(text.charAt(i)==' '){
                    return text + " ... [0]" ;

                }
            }

            return text.substring(0, index) + " ... [0]";
        } else{
            return text + " ... [0]";
        }
    }


    /**
     * Counts leading tags that end before MAX_LENGTH. A tag ending exactly at 500 stops the count,
     * unlike getTags, which allows a tag to end at the text length.
     */
    private int getNumberTag(List<TagAndMention> listTag){
        int i;
        for(i = 0; i< listTag.size(); i++){
            int tagOffset = listTag.get(i).tagOffset;
            if(tagOffset+listTag.get(i).tagLength >= MAX_LENGTH){
                break;
            }
        }

        return i;
    }

    /**
     * The first link whose offset plus length reaches MAX_LENGTH stops the count, and all later
     * links are ignored.
     */
    private int getLinkCount(List<LinkPost.Link> links){
        int i;

        for(i = 0; i< links.size(); i++){
            int length = links.get(i).length;
            if(length + links.get(i).offset >= MAX_LENGTH){
                break;
            }
        }

        return i;
    }

    public boolean isAddSeeMore() {
        return addSeeMore;
    }

    public void setAddSeeMore(boolean addSeeMore) {
        this.addSeeMore = addSeeMore;
    }
}
