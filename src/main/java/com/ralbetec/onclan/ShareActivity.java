/*
 * Re-shares an existing post, received as the "post" extra, with optional text onto the user's own
 * wall, a picked friend's wall or one of the user's games' walls, under a chosen privacy level.
 * The target is held in two shared fields, wallId and endpoint. The post-to popup, the game popup
 * and onActivityResult each overwrite them together, and post() sends whichever pair is current
 * along with privacy and the shared post's id. Games are fetched page by page with a cursor, and
 * the onLoad flag keeps at most one page request in flight. The first page request starts in init.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.GameListAdapter;
import com.ralbetec.onclan.adapter.PrivacyAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.PrivacyItem;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ShareActivity extends BaseActivity {

	private NetworkOperator networkOperator;

	private Post postObject;

	private View topView;
	private View privacyLayout;
	private EditText textInput;
	private Button btnPost;
	private TextView postTo;
	private PicassoImageView avatar;
	private FadeInNetworkImageView thumbPost;
	private TextView titlePost;
	private TextView userPost;
	private ImageView imagePrivacy;
	private TextView textPrivacy;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on results that come
	 * back with REQUEST_CODE_GET_FRIEND_ID.
	 */
	private final int REQUEST_CODE_GET_FRIEND_ID = 77;
	private final int REQUEST_CODE_GET_CLAN_ID = 777;
	private final int REQUEST_CODE_GET_GAME_ID = 7777;
	
	/**
	 * Values sent as the privacy argument of postToWall. editPrivacy maps list positions 0, 1 and
	 * 2 to public, follower and following, and any later position to onlyme.
	 */
	private final String PRIVACY_PUBLIC = "public";
	private final String PRIVACY_ONLY_ME = "onlyme";
	private final String PRIVACY_FOLLOWER = "follower";
	private final String PRIVACY_FOLLOWING = "following";

	private GameListAdapter adapter;
	
	private final String TAG = ShareActivity.class.getSimpleName();
	
	/**
	 * Format string with three positional slots, passed to postToWall with wallId. This users form
	 * is restored when the user picks their own wall or a friend, and a games form replaces it
	 * when a game is picked.
	 */
	private String endpoint = "https://social.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
	
	/**
	 * Starts equal to PRIVACY_PUBLIC, so posting without opening the privacy popup sends "public".
	 */
	private String privacy = "public";
	
	private LoadToast loadToast;
	
	/**
	 * Accumulates every fetched page. The GameListAdapter wraps this same list, so appended items
	 * show after notifyDataSetChanged.
	 */
	private List<Game> games = new ArrayList<Game>();
	
	private String wallId;
	
	/**
	 * Empty for the first page and replaced by data.cursor from each successful games response, so
	 * the next request asks for the following page.
	 */
	private String cursor = "";
	
	/**
	 * True while a games request is pending. It starts true because init fires a request
	 * immediately, which stops chooseGame and onLoadMore from sending a duplicate.
	 */
	private boolean onLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		// getExtras() returns null when the intent carries no extras, so launching this activity
		// without a "post" bundle throws here.
		postObject = (Post) getIntent().getExtras().getParcelable("post");
		setContentView(R.layout.activity_share_post);
		// findViews must run before init, because init writes into the title, user and thumbnail
		// views it looks up.
		findViews();
		init();
		// The avatar first shows the current user because the default target is the user's own
		// wall.
		loadAvatar(Prefs.with(mContext).getString("userAvatar", ""), Prefs.with(mContext).getString("displayName", ""));
	}

	private void findViews() {
		topView = findViewById(R.id.top);
		privacyLayout = findViewById(R.id.privacy_layout);
		
		imagePrivacy = (ImageView) findViewById(R.id.image_privacy);
		textPrivacy = (TextView) findViewById(R.id.text_privacy);
		
		textInput = (EditText) findViewById(R.id.text_input);
		btnPost = (Button) findViewById(R.id.post);
		postTo = (TextView) findViewById(R.id.post_to);
		avatar = (PicassoImageView) findViewById(R.id.avatar);
		thumbPost = (FadeInNetworkImageView) findViewById(R.id.thumb_post);
		titlePost = (TextView) findViewById(R.id.title_post);
		userPost = (TextView) findViewById(R.id.user_post);
		
		btnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				post();
			}
		});
		
		privacyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editPrivacy();
			}
		});
		
		topView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editPostTo();
			}
		});
	}

	private void init() {
		networkOperator = NetworkOperator.getInstance().init(this);
		wallId = Prefs.with(mContext).getString("userId", "");
		titlePost.setText(postObject.text);
		userPost.setText(postObject.byUserName);
		// A photo post with at least one photo uses its first photo as the thumbnail. A photo post
		// with an empty photo list, or any other post, uses the author's avatar.
		if (postObject instanceof PhotoPost) {
			if (((PhotoPost) postObject).photos.size() > 0) {
				thumbPost.setImageUrl(
						((PhotoPost) postObject).photos.get(0)
								.photoUrl, OnClanApplication
								.getInstance().getImageLoader());
			} else {
				thumbPost.setImageUrl(postObject.byUserAvatar,
						OnClanApplication.getInstance()
								.getImageLoader());
			}
		} else {
			thumbPost.setImageUrl(postObject.byUserAvatar, OnClanApplication.getInstance().getImageLoader());
		}
		networkOperator.getUserGames(TAG, wallId, cursor, getListGameSuccess(), getListGameError());
		// The flag is set after the request is queued. Volley delivers its callbacks later on the
		// main thread, so the callback's reset to false comes after this line.
		onLoad = true;
	}
	
	private void loadAvatar(String url, String name) {
		// Square image, avatar_size in both dimensions, with rounded corners. The name is passed
		// with the URL.
		avatar.setImageNetwork(url, name,
				getResources().getDimensionPixelSize(R.dimen.avatar_size),
				getResources().getDimensionPixelSize(R.dimen.avatar_size),
				PicassoImageView.ImageShaped.ROUND_CORNER);
	}
	
	private void editPostTo() {
		View view = getViewPopupWindow();
		ListView listView = (ListView) view.findViewById(R.id.list);
		final PopupWindow postToWindow = getPopupWindow(view);
		ArrayList<String> listPostTo = new ArrayList<String>();
		listPostTo.add(getString(R.string.your_wall));
		listPostTo.add(getString(R.string.friend_wall));
		listPostTo.add(getString(R.string.game_wall));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPostTo));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 restores the user's own wall id and users endpoint. Position 1 opens
				// a single-pick friend picker whose result arrives in onActivityResult. Position 2
				// opens the game list popup.
				if (position == 0) {
					wallId = Prefs.with(mContext).getString("userId", "");
					endpoint = "https://social.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
					loadAvatar(Prefs.with(mContext).getString("userAvatar", ""), Prefs.with(mContext).getString("displayName", ""));
					postTo.setText(getString(R.string.your_wall));
				} else if (position == 1) {
					Intent i = new Intent(ShareActivity.this, FriendPickerActivity.class);
					Bundle args = new Bundle();
					ArrayList<Buddie> temp = new ArrayList<Buddie>();
					// Sends an empty picked list and the flags fromClan=false and
					// notMultiPick=true. onActivityResult reads the picked list back and uses only
					// its first entry.
					args.putParcelableArrayList("picked", temp);
					args.putBoolean("fromClan", false);
					args.putBoolean("notMultiPick", true);
					i.putExtras(args);
					startActivityForResult(i, REQUEST_CODE_GET_FRIEND_ID);
				} else if (position == 2) {
					chooseGame();
				}
				// Runs after each branch. chooseGame shows its own separate PopupWindow, so
				// dismissing this one leaves that popup open.
				postToWindow.dismiss();
			}
		});
		postToWindow.showAsDropDown(topView);
	}
	
	private void editPrivacy() {
		View view = getViewPopupWindow();
		ListView listView = (ListView) view.findViewById(R.id.list);
		final List<PrivacyItem> privacyItems = new ArrayList<PrivacyItem>();
		// The order of these four items must match the position-to-privacy mapping in the click
		// listener below.
		privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_public, getString(R.string.priv_public)));
		privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_friends, getString(R.string.followers)));
		privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_friends, getString(R.string.followings)));
		privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_only_me, getString(R.string.only_me)));
		PrivacyAdapter adapter = new PrivacyAdapter(this, R.layout.privacy_item, privacyItems);
		listView.setAdapter(adapter);
		final PopupWindow privacyWindow = getPopupWindow(view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The icon and label of the chosen item replace those in the privacy row, so the
				// row always mirrors the privacy value being set.
				imagePrivacy.setImageResource(privacyItems.get(position)
						.getIconId());
				textPrivacy.setText(privacyItems.get(position).getName());
				if (position == 0) {
					privacy = PRIVACY_PUBLIC;
				} else if (position == 1) {
					privacy = PRIVACY_FOLLOWER;
				} else if (position ==2) {
					privacy = PRIVACY_FOLLOWING;
				} else {
					privacy = PRIVACY_ONLY_ME;
				}
				privacyWindow.dismiss();
			}
		});
		
		privacyWindow.showAsDropDown(privacyLayout);
	}
	
	/**
	 * The activity finishes once the request succeeds. The outcome is reported through loadToast
	 * and the listeners below.
	 */
	private void post() {
		loadToast = new LoadToast(mContext);
		loadToast.setText(getString(R.string.posting));
		loadToast.setTranslationY(100);
		loadToast.setTextColor(getResources().getColor(R.color.feed_title))
				.setBackgroundColor(getResources().getColor(R.color.white))
				.setProgressColor(getResources().getColor(R.color.action_bar_color));
		loadToast.show();
		// Uses wallId and endpoint from whichever target was picked last, plus the typed text, the
		// privacy value and the shared post's id. The request is tagged with TAG.
		networkOperator.postToWall(TAG, wallId, 0, endpoint, textInput.getText().toString(), "", "", "", "", "", "", "", privacy, 
				postObject.postId, postSuccess(), postError());
	}
	
	private void chooseGame() {
		// Reopening the popup while nothing is pending requests the page after the stored cursor.
		// That page is appended to the same games list.
		if (!onLoad) {
			onLoad = true;
			networkOperator.getUserGames(TAG, Prefs.with(mContext).getString("userId", ""), cursor, getListGameSuccess(), getListGameError());
		}
		View view = getViewPopupWindow();
		final PopupWindow listGamePopup = getPopupWindow(view);
		ListView list = (ListView) view.findViewById(R.id.list);
		// The adapter is kept in a field so getListGameSuccess can notify it. Before the first
		// open it is null, and responses only fill games.
		adapter = new GameListAdapter(this, R.layout.game_item_row, games);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				loadAvatar(games.get(position).getIcon(), games.get(position).getName());
				postTo.setText(games.get(position).getName());
				// Picking a game switches to the games endpoint and uses the game's id as wallId.
				// The avatar and label change to the game's icon and name.
				endpoint = "https://social.service.example/games/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
				wallId = games.get(position).getGameId();
				listGamePopup.dismiss();
			}
		});
		list.setOnScrollListener(new EndlessScrollListener(new EndlessScrollListener.LoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				// The same onLoad guard as chooseGame, so scrolling while a page is pending sends
				// nothing.
				if (!onLoad) {
					onLoad = true;
					networkOperator.getUserGames(TAG, Prefs.with(mContext).getString("userId", ""), cursor, getListGameSuccess(), getListGameError());
				}
			}
		}, 0, null));
		listGamePopup.showAsDropDown(topView);
	}
	
	private View getViewPopupWindow() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// A null parent means the root's layout params from XML are not applied; the PopupWindow
		// sizes the view instead.
		return inflater.inflate(R.layout.popup_window, null);
	}
	
	private PopupWindow getPopupWindow(View view) {
		PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// A transparent background drawable, together with outside-touchable and focusable, lets
		// outside touches and Back dismiss the full-screen popup on older Android versions.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setAnimationStyle(R.style.AnimationPopup);
		return popupWindow;
	}
	
	private Response.Listener<JSONObject> getListGameSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// If data or its cursor is missing, the JSONException skips both the cursor
					// update and the append. The next request then reuses the old cursor.
					JSONObject json = response.getJSONObject("data");
					cursor = json.getString("cursor");
					List<Game> listGame = JsonUtil.parseGameList(response);
					games.addAll(listGame);
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This clears the loading flag after any parsed or unparsed success response. The
				// error listener clears it on a network error.
				onLoad = false;
			}
		};
	}
	
	private Response.ErrorListener getListGameError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Clearing the flag lets a later popup open or scroll retry. The cursor is
				// unchanged, so the same page is requested.
				onLoad = false;
				SnackBarManager.showMultiLine(ShareActivity.this, R.string.connect_error);
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// This condition only holds for friend-picker results. Other request codes and
			// cancelled results leave the target unchanged.
			if (requestCode != REQUEST_CODE_GET_CLAN_ID && requestCode == REQUEST_CODE_GET_FRIEND_ID) {
				ArrayList<Buddie> list = data.getParcelableArrayListExtra("picked");
				// An empty picked list leaves wallId, endpoint and the avatar as they were.
				if (list.size() > 0) {
					Buddie buddie = list.get(0);
					wallId = buddie.getUserId();
					endpoint = "https://social.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
					loadAvatar(buddie.getAvatar(), buddie.getName());
					postTo.setText(buddie.getName());
				}
			}
		}
	}
	
	private Response.Listener<JSONObject> postSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					// Success needs status true and errorCode 0. Then a "PostSuccess" event tagged
					// "RefreshNewsFeed" goes on the default EventBus, and the activity finishes.
					if (status && errorCode == 0) {
						EventBus.getDefault().post("PostSuccess", "RefreshNewsFeed");
						loadToast.success();
						finish();
					} else {
						loadToast.error();
						// The server's message is shown and the activity stays open, so the user
						// can edit and post again.
						SnackBarManager.showMultiLine(ShareActivity.this, response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response missing status, errorCode or message marks the toast as failed,
					// with no snackbar.
					loadToast.error();
				}
			}
		};
	}
	
	private Response.ErrorListener postError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// On a network failure the activity stays open with the user's text intact.
				loadToast.error();
				SnackBarManager.showMultiLine(ShareActivity.this, R.string.connect_error);
			}
		};
	}
}
