/*
 * Shows one user's photos in a three-column grid, loading them from the network one page at a time
 * and opening a photo viewer when an item is clicked. initVariables reads the user id and network
 * helper, init() starts the first request once, and the adapter's "more" callback asks for later
 * pages. Each successful response adds photos to the shared list and ids to a matching list, and
 * saves a cursor for the next request. The adapter is attached to the view only when the first
 * page arrives. Item clicks come in as EventBus events, so the fragment registers on attach and
 * unregisters on detach.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.PhotoViewerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.UserPhotoAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class UserPhotosFragment extends ScrollTabHolderFragment {

	public final static String TAG = UserPhotosFragment.class.getSimpleName();
	/**
	 * The adapter is built on this same list, so photos added here appear after a
	 * notifyDataSetChanged.
	 */
	private List<Object> photos = new ArrayList<Object>();
	private UserPhotoAdapter adapter;
	private SuperbRecyclerView superbRecyclerView;
	private NetworkOperator networkOperator;
	/**
	 * Sent with every request; it starts empty for the first page and changes only when a response
	 * reports a non-zero count.
	 */
	private String cursor = "";
	private String userId;
	/**
	 * Set by the first successful page; until then the view has no adapter.
	 */
	private boolean isAdapterSetted = false;
	/**
	 * Stops init() from sending the first request more than once.
	 */
	private boolean inited = false;
	/**
	 * Holds one id for each photo in photos, in the same order; the whole list goes to the viewer.
	 */
	private ArrayList<String> photoIds = new ArrayList<String>();
	
	public static UserPhotosFragment newInstance(Bundle data) {
		UserPhotosFragment f = new UserPhotosFragment();
		f.setArguments(data);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
		// Three columns; with the span lookup below, position 0 takes all 3 spans and every other
		// position takes 1.
		final GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
		recyclerView.setLayoutManager(layoutManager);
		// the first item spans the whole row
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? layoutManager.getSpanCount() : 1;
            }
        });
		recyclerView.setHasFixedSize(false);
		recyclerView.addItemDecoration(new SpacesItemDecoration((int) mContext.getResources().getDimension(R.dimen.default_spacing_micro)));
		// If the view is rebuilt after a page has loaded, the adapter is attached at once;
		// otherwise showPhotos attaches it on the first success.
		adapter = new UserPhotoAdapter(photos);
		if (isAdapterSetted)
			superbRecyclerView.setAdapter(adapter);
		// Each "more" request sends the current cursor, so it fetches the page after the last one
		// received.
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				getUserPhotos();
			}
		}, 4);
		
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				if (mScrollTabHolder != null)
					mScrollTabHolder.onScrollRecyclerView(view, 3);
			}
			
		});
		
		return mParent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering lets onItemClick receive the "UserPhotoItemClick" events; it is undone in
		// onDetach.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void initVariables() {
		// getUserPhotos uses both fields set here, so this must run before init() or any "more"
		// request.
		networkOperator = NetworkOperator.getInstance().init(mContext);
		userId = getArguments().getString("userId");
	}
	
	@Override
	public void loadData() {}
	
	public void init() {
		if (!inited) {
			inited = true;
			getUserPhotos();
		}
	}

	private void getUserPhotos() {
		networkOperator.getUserPhotos(TAG, userId, cursor, getPhotosSuccessListener(), error());
	}
	
	private Response.Listener<JSONObject> getPhotosSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				try {
					// A page counts as a success only when status is true and errorCode is 0;
					// otherwise the server's message and info appear in a snackbar whose action
					// retries the same request.
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && (errorCode == 0)) {
						// Photos are added before the cursor is read, so if "data" or "count" is
						// missing, the page is shown but the cursor stays the same.
						showPhotos(response);
						JSONObject data = response.getJSONObject("data");
						int count = data.getInt("count");
						// A count of 0 leaves the cursor unchanged, so the next "more" request
						// asks with the same cursor again.
						if (count != 0)
							cursor = data.getString("cursor");
					} else {
						SnackBarManager.showWithAction(getActivity(), response.getString("message") + " " + response.getString("info"), new SnackBar.OnActionClickListener() {
							
							@Override
							public void onActionClick(SnackBar sb, int actionId) {
								getUserPhotos();
							}
						});
					}
				} catch (JSONException e) {
					// A missing or mistyped key ends here with no snackbar and no retry.
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.ErrorListener error() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// On a network failure the retry action sends the same request again with the
				// unchanged cursor.
				SnackBarManager.showWithAction(getActivity(), mContext.getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
					
		    		@Override
		    		public void onActionClick(SnackBar sb, int actionId) {
			    		getUserPhotos();
		    		}
		    	});
			}
		};
	}

	@Override
	public void adjustScroll(int scrollHeight) {}

	@Override
	public void onScrollRecyclerView(RecyclerView recyclerView, int pagePosition) {}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
	
	private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
	    private int space;

	    public SpacesItemDecoration(int space) {
	        this.space = space;
	    }

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only bottom and right offsets are set, so items have no top or left spacing.
			outRect.bottom = space;
			outRect.right = space;
		}
	}
	
	@Subcriber(tag = "UserPhotoItemClick")
	private void onItemClick(View view) {
		// Converts the clicked view to its adapter position in the grid.
		int itemPosition = superbRecyclerView.getRecyclerView().getChildPosition(view);
		Intent intent = new Intent(mContext, PhotoViewerActivity.class);
		Bundle data = new Bundle();
		data.putStringArrayList("photos", photoIds);
		// The viewer index is the grid position minus one, so grid position 1 becomes photoIds
		// index 0.
		data.putInt("pos", itemPosition - 1);
		data.putString("text", "");
		intent.putExtras(data);
		mContext.startActivity(intent);
	}
	
	private void showPhotos(JSONObject result) {
		// Parsed photos are added in order to both lists, which keeps photoIds and photos aligned
		// index by index.
		List<PhotoPost.Photo> list = JsonUtil.parseUserPhotos(result);
		for (PhotoPost.Photo p : list) {
			photoIds.add(p.photoId);
			photos.add(p);
		}
		// The first success attaches the adapter; later pages only tell the adapter that its list
		// has changed.
		if (!isAdapterSetted) {
			isAdapterSetted = true;
			superbRecyclerView.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
	}
}
