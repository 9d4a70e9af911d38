package com.ralbetec.onclan;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.CommentAdapter;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.rey.material.widget.ProgressView;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

/**
 * A post (or a tip) with its comments, and the box to comment on it.
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = CommentActivity.class.getSimpleName();

	private NetworkOperator networkOperator;
	private String postId;
	private String tipId;
	private boolean isTip;
	private boolean notFromBottom;
	private String commenterName;
	private String commenterAvatar;
	private String cursor = "";

	private List<Object> posts = new ArrayList<Object>();
	private FeedAdapter postAdapter;
	private List<Comment> commentList = new ArrayList<Comment>();
	private CommentAdapter adapter;

	private ListView listView;
	private ProgressView loading;
	private View loadMoreView;
	private TextView textTitle;
	private TextView textTip;
	private EditText editComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		networkOperator = NetworkOperator.getInstance().init(mContext);

		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		postId = extras.getString("postId");
		tipId = extras.getString("tipId");
		isTip = extras.getBoolean("isTip", false);
		notFromBottom = extras.getBoolean("notFromBottom", false);
		commenterName = extras.getString("commenterName");
		commenterAvatar = extras.getString("commenterAvatar");
		// onclan://post/{postId} or onclan://tip/{tipId}
		Uri data = getIntent().getData();
		if (data != null && !data.getPathSegments().isEmpty()) {
			isTip = "tip".equalsIgnoreCase(data.getHost());
			if (isTip) {
				tipId = data.getPathSegments().get(0);
			} else {
				postId = data.getPathSegments().get(0);
			}
		}
		if (TextUtils.isEmpty(commenterName)) {
			commenterName = Prefs.with(mContext).getString("displayName", "");
			commenterAvatar = Prefs.with(mContext).getString("userAvatar", "");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(isTip ? R.string.tips : R.string.comments);

		View header = LayoutInflater.from(mContext).inflate(R.layout.comment_header, null);
		RecyclerView postView = (RecyclerView) header.findViewById(R.id.post_view);
		postView.setLayoutManager(new LinearLayoutManager(mContext));
		postView.setNestedScrollingEnabled(false);
		postAdapter = new FeedAdapter(posts, null, false);
		postView.setAdapter(postAdapter);
		textTitle = (TextView) header.findViewById(R.id.text_title);
		textTip = (TextView) header.findViewById(R.id.text_tip);
		loadMoreView = LayoutInflater.from(mContext).inflate(R.layout.comment_loadmore_footer, null);
		loadMoreView.setVisibility(View.GONE);
		loadMoreView.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list_comment);
		listView.addHeaderView(header, null, false);
		listView.addHeaderView(loadMoreView);
		adapter = new CommentAdapter(mContext, R.layout.comment_item, commentList);
		listView.setAdapter(adapter);
		loading = (ProgressView) findViewById(R.id.loading);

		PicassoImageView meAvatar = (PicassoImageView) findViewById(R.id.me_avatar);
		meAvatar.setImageNetwork(commenterAvatar, commenterName, (int) getResources().getDimension(R.dimen.indicator_height),
				(int) getResources().getDimension(R.dimen.indicator_height), PicassoImageView.ImageShaped.CIRCLE);
		editComment = (EditText) findViewById(R.id.edit_comment);
		editComment.setHint(String.format(getString(R.string.comment_hint), commenterName));
		findViewById(R.id.btn_send).setOnClickListener(this);

		if (isTip) {
			networkOperator.getTipDetails(TAG, tipId, getDetailsSuccess(), errorListener());
		} else {
			networkOperator.getPostInfo(TAG, postId, getDetailsSuccess(), errorListener());
		}
		getComments();
	}

	private void getComments() {
		if (isTip) {
			networkOperator.getTipComments(TAG, tipId, cursor, getCommentsSuccess(), errorListener());
		} else {
			networkOperator.getPostComments(TAG, postId, cursor, getCommentsSuccess(), errorListener());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == loadMoreView) {
			loadMoreView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			getComments();
		} else if (v.getId() == R.id.btn_send && !TextUtils.isEmpty(editComment.getText().toString().trim())) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
			String commentText = editComment.getText().toString();
			Comment preSendComment = new Comment();
			preSendComment.setByUserAvatar(commenterAvatar);
			preSendComment.setByUserId(Prefs.with(mContext).getString("userId", ""));
			preSendComment.setByUserName(commenterName);
			preSendComment.setText(commentText);
			preSendComment.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
			// no id yet: shown as posting
			preSendComment.setCommentId("");
			commentList.add(preSendComment);
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);
			if (isTip) {
				networkOperator.sendTipComment(TAG, tipId, commentText, sendCommentSuccess(preSendComment), sendCommentFail(preSendComment));
			} else {
				networkOperator.sendComment(TAG, postId, commentText, sendCommentSuccess(preSendComment), sendCommentFail(preSendComment));
			}
			editComment.setText("");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Response.Listener<JSONObject> getDetailsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (!response.optBoolean("status")) {
					SnackBarManager.show(CommentActivity.this, response.optString("message"));
				} else if (isTip) {
					Tip tip = JsonUtil.parseTipDetails(response);
					textTitle.setText(tip.getTitle());
					textTip.setText(Html.fromHtml(tip.getHtmlContent()));
					textTitle.setVisibility(View.VISIBLE);
					textTip.setVisibility(View.VISIBLE);
				} else {
					Post post = JsonUtil.parsePostInfo(response);
					if (post != null) {
						posts.clear();
						posts.add(post);
						postAdapter.notifyDataSetChanged();
					}
				}
			}
		};
	}

	private Response.Listener<JSONObject> getCommentsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				loading.setVisibility(View.GONE);
				loadMoreView.findViewById(R.id.progress).setVisibility(View.GONE);
				if (!response.optBoolean("status")) {
					SnackBarManager.show(CommentActivity.this, response.optString("message"));
					return;
				}
				boolean firstPage = TextUtils.isEmpty(cursor);
				JSONObject data = response.optJSONObject("data");
				cursor = data.optString("cursor");
				// pages come newest first: each older page goes above the comments already listed
				List<Comment> comments = JsonUtil.parseComments(response);
				for (Comment comment : comments) {
					commentList.add(0, comment);
				}
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(commentList.size() < data.optInt("total") ? View.VISIBLE : View.GONE);
				if (firstPage && !notFromBottom) {
					listView.setSelection(listView.getCount() - 1);
					editComment.requestFocus();
				}
			}
		};
	}

	private Response.Listener<JSONObject> sendCommentSuccess(final Comment preSendComment) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				commentList.remove(preSendComment);
				try {
					if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
						commentList.add(JsonUtil.getNewComment(response));
						EventBus.getDefault().post(postId, "CommentSuccess");
					} else {
						SnackBarManager.showMultiLine(CommentActivity.this, response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.show(CommentActivity.this, R.string.connect_error);
				}
				adapter.notifyDataSetChanged();
			}
		};
	}

	private Response.ErrorListener sendCommentFail(final Comment preSendComment) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				commentList.remove(preSendComment);
				adapter.notifyDataSetChanged();
				SnackBarManager.show(CommentActivity.this, R.string.connect_error);
			}
		};
	}

	private Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				SnackBarManager.show(CommentActivity.this, R.string.connect_error);
			}
		};
	}
}
