/*
 * Shows one user's uploaded photos in a grid, fetched page by page with a server cursor, and
 * returns the tapped photo to the host activity. Fetching starts only when init() is called, not
 * from loadData, and the inited flag makes it happen once. Scrolling near the end calls
 * onLoadMore, which requests the next page at the stored cursor. An empty load-more page removes
 * the scroll listener, which ends paging. Server errors and connection failures show a snackbar
 * whose action retries at the same cursor.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.PhotoGridAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadedPhotosFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {

    private static final String TAG = UploadedPhotosFragment.class.getSimpleName();

    /**
     * Held from onAttach so onItemClick can set the result on the host and finish it.
     */
    private Activity hostActivity;

    private String userId;
    private NetworkOperator networkOperator;
    private ArrayList<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();
    private PhotoGridAdapter adapter;
    private GridView mGridView;
    private ProgressView loading;
    private String cursor = "";
    /**
     * Set by onLoadMore. showPhotos detaches the scroll listener on an empty page only when this
     * is true, so an empty first page leaves paging in place.
     */
    private volatile boolean isLoadMore = false;
    /**
     * Ids of every appended photo, in the same order as photoList.
     */
    private ArrayList<String> photoIds = new ArrayList<String>();
    /**
     * Guards init so the first page is requested only once per fragment.
     */
    private volatile boolean inited = false;
    private String photoType = "";

    public static UploadedPhotosFragment newInstance(Bundle data) {
        UploadedPhotosFragment f = new UploadedPhotosFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void initVariables() {
        // Expects the arguments Bundle given to newInstance, carrying "userId" and "photoType".
        Bundle data = getArguments();
        userId = data.getString("userId");
        photoType = data.getString("photoType");

        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_uploaded_photos, container, false);
        mGridView = (GridView) mParent.findViewById(R.id.grid_photo);
        adapter = new PhotoGridAdapter(mContext, R.layout.remote_photo_item, photoList);
        loading = (ProgressView) mParent.findViewById(R.id.loading);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(this);
        // Threshold 4 with no refresh layout; the grid has no pull-to-refresh.
        mGridView.setOnScrollListener(new EndlessScrollListener(this, 4, null));
        return mParent;
    }

    @Override
    public void loadData() {

    }

    /**
     * The first call requests the page at the current cursor; later calls do nothing.
     */
    public void init() {
        if (!inited) {
            inited = true;
            getPhotos(cursor);
        }
    }

    private void getPhotos(String cursor) {
        networkOperator.getUserPhotos(TAG, userId, cursor, getPhotosSuccessListener(), getPhotosFailListener());
    }

    private Response.Listener<JSONObject> getPhotosSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.err.println(response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // Photos are shown before the cursor moves, so the next request uses the
                        // cursor from this page.
                        showPhotos(response);
                        JSONObject data = response.getJSONObject("data");

                        int count = data.getInt("count");
                        // A page with count 0 keeps the old cursor. For example, if the cursor is
                        // "c1" and an empty page comes back, a retry or load-more asks for "c1"
                        // again.
                        if (count != 0) {
                            cursor = data.getString("cursor");
                        }
                    } else {
                        SnackBar.OnActionClickListener l = new SnackBar.OnActionClickListener() {
                            @Override
                            public void onActionClick(SnackBar snackBar, int i) {
                                // Retry requests the page at the stored cursor.
                                getPhotos(cursor);
                            }
                        };
                        // Builds the snackbar text from the reply's message, info and error code,
                        // with a retry action.
                        SnackBarManager.showWithAction(getActivity(), response.getString("message") + " "
                                + response.getString("info") + ". Error code[" + errorCode + "]", l);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getPhotosFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBar.OnActionClickListener l = new SnackBar.OnActionClickListener() {
                    @Override
                    public void onActionClick(SnackBar snackBar, int i) {
                        getPhotos(cursor);
                    }
                };
                // Network-level failures show the connection error text, with the same retry at
                // the stored cursor.
                SnackBarManager.showWithAction(getActivity(), getString(R.string.connect_error), l);
            }
        };
    }

    private void showPhotos(JSONObject json) {
        // Any successful reply hides the spinner and reveals the grid, even when the page is
        // empty.
        loading.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);
        List<PhotoPost.Photo> list = JsonUtil.parseUserPhotos(json);
        if (list.size() == 0) {
            if (isLoadMore) {
                // With no scroll listener, onLoadMore is no longer called, so paging stops.
                mGridView.setOnScrollListener(null);
            }
        } else {
            for (PhotoPost.Photo p : list) {
                photoIds.add(p.photoId);
                photoList.add(p);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Reads the photo from the adapter at the tapped position.
        PhotoPost.Photo p = (PhotoPost.Photo) adapterView.getItemAtPosition(i);

        Bundle data = new Bundle();
        data.putString("photoId", p.photoId);
        data.putString("photoUrl", p.photoUrl);

        Intent result = new Intent();
        result.putExtras(data);
        // Returns photoId and photoUrl as extras with RESULT_FIRST_USER, then closes the host
        // activity.
        hostActivity.setResult(Activity.RESULT_FIRST_USER, result);
        hostActivity.finish();
    }

    @Override
    public void onLoadMore() {
        // The flag is set before the request, so showPhotos sees it when this page arrives.
        isLoadMore = true;
        getPhotos(cursor);
    }

    @Override
    public void onDetach() {
        // Cancels requests tagged with TAG before detaching, so no photo callback for this
        // fragment stays queued.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }
}
