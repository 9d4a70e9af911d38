/*
 * Lists full search results for one query and one kind, both read from the fragment arguments; the
 * kind is "game", "clan", "people" or "all". For a single kind, init() sends the first request
 * once; for "all", loadData() runs the game → clan → people chain, with 20 items per request. Each
 * kind keeps its own cursor, taken from data.cursor of its last successful response and sent with
 * its next request. onLoadMore, the callback of the EndlessScrollListener that receives this
 * list's scroll events, fetches the next pages, and all pages are appended to results. An
 * empty-state text replaces the list when a first load yields nothing, and tapping an item opens
 * its wall and adds it to the history if its objectId is new.
 */
package com.ralbetec.onclan.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.SearchAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.dao.SearchHistoryDao;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.widget.ProgressView;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        EndlessScrollListener.LoadMoreListener, AbsListView.OnScrollListener {

    private static final String TAG = SearchResultFragment.class.getSimpleName();
    private NetworkOperator networkOperator;
    private SearchHistoryDao searchHistoryDao;
    private List<SearchHistory> results;
    private SearchAdapter adapter;
    private String query;
    private String type;
    /**
     * Paging cursors, one per kind. Each is replaced by the cursor of that kind's last successful
     * response and sent with its next request.
     */
    private String gameCursor = "";
    private String peopleCursor = "";
    private String clanCursor = "";
    private RobotoTextView textEmpty;
    /**
     * Makes init() send its first request only once for this instance.
     */
    private boolean inited = false;
    /**
     * Set by the first onLoadMore and never reset, so from then on an empty result no longer shows
     * the empty-state text.
     */
    private boolean isLoadMore = false;
    private EndlessScrollListener loadMoreScrollListener;
    private ProgressView loading;
    private ListView listView;

    public SearchResultFragment() {
        // Required empty public constructor
        results = new ArrayList<>();
    }

    /**
     * Query and kind travel in the arguments Bundle, so they are restored when the system
     * recreates the fragment.
     */
    public static SearchResultFragment newInstance(String query, String type) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle data = new Bundle();
        data.putString("query", query);
        data.putString("type", type);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        adapter = new SearchAdapter(mContext, R.layout.search_result_item, results);
        // Requires the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        query = getArguments().getString("query");
        type = getArguments().getString("type");
        initDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_search_result, container, false);
        loading = (ProgressView) mParent.findViewById(R.id.loading);
        textEmpty = (RobotoTextView) mParent.findViewById(R.id.text_empty);
        listView = (ListView) mParent.findViewById(R.id.list_result);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        // Created after setOnScrollListener, and the list may report its scroll position as soon
        // as that listener is set, so the forwarding methods below check for null.
        loadMoreScrollListener = new EndlessScrollListener(this, 0, null);
        return mParent;
    }

    @Override
    public void loadData() {
        // Only "all" loads here; the single kinds wait for init() to be called from outside.
        if (type.equalsIgnoreCase("all"))
            doAllSearch(query);
    }

    private void initDao() {
        DaoManager daoManager = DaoManager.getInstance(mContext);
        // The DAO is fetched only once, even if initVariables runs again.
        if (searchHistoryDao == null)
            searchHistoryDao = daoManager.getSearchHistoryDao();
    }

    public void init() {
        if (!inited) {
            inited = true;
            // Uses the non-chaining handlers, so a single kind never goes on to another kind's
            // request.
            if (type.equalsIgnoreCase("game"))
                networkOperator.searchGame(TAG, 20, gameCursor, query, searchGameSuccess(false), requestError("game"));
            else if (type.equalsIgnoreCase("clan"))
                networkOperator.searchClan(TAG, 20, clanCursor, query, searchClanSuccess(false), requestError("clan"));
            else if (type.equalsIgnoreCase("people"))
                networkOperator.searchPeople(TAG, 20, peopleCursor, query, searchPeopleSuccess(), requestError("people"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SearchHistory item = (SearchHistory) adapterView.getItemAtPosition(position);
        // This list has no footer row, so every position holds a SearchHistory and there is no
        // null check.
        if (item.getType().equalsIgnoreCase("game"))
            OnClanObjectClick.toGameWall(mContext, item.getObjectId(), item.getName(), false);
        else if (item.getType().equalsIgnoreCase("clan"))
            OnClanObjectClick.toClanWall(mContext, item.getObjectId(), item.getName(), "");
        else
            OnClanObjectClick.toUserWall(mContext, item.getObjectId(), item.getName(), "");
        // Unlike the preview screen, every tapped item is a remote result, so it is stored
        // whenever its objectId is not yet in the table.
        if (!checkItemExist(item.getObjectId()))
            searchHistoryDao.insert(item);
    }

    private boolean checkItemExist(String objectId) {
        Query<SearchHistory> query = searchHistoryDao
                .queryBuilder()
                .where(SearchHistoryDao.Properties.ObjectId.eq(objectId))
                .build();
        List<SearchHistory> result = query.list();
        return result.size() != 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (loadMoreScrollListener != null)
            loadMoreScrollListener.onScrollStateChanged(absListView, scrollState);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loadMoreScrollListener != null)
            loadMoreScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onLoadMore() {
        // Set before the request is sent, so even a first page that returns nothing here does not
        // show the empty-state text.
        isLoadMore = true;
        // For "all", loading more runs the whole chain again, each kind continuing from its own
        // cursor.
        if (type.equalsIgnoreCase("all"))
            doAllSearch(query);
        else if (type.equalsIgnoreCase("game"))
            networkOperator.searchGame(TAG, 20, gameCursor, query, searchGameSuccess(false), requestError("game"));
        else if (type.equalsIgnoreCase("clan"))
            networkOperator.searchClan(TAG, 20, clanCursor, query, searchClanSuccess(false), requestError("clan"));
        else if (type.equalsIgnoreCase("people"))
            networkOperator.searchPeople(TAG, 20, peopleCursor, query, searchPeopleSuccess(), requestError("people"));
    }

    private void doAllSearch(String query) {
        networkOperator.searchGame(TAG, 20, gameCursor, query, searchGameSuccess(true), requestError("game"));
    }

    private void searchClan(String query) {
        networkOperator.searchClan(TAG, 20, clanCursor, query, searchClanSuccess(true), requestError("clan"));
    }

    private void searchPeople(String query) {
        networkOperator.searchPeople(TAG, 20, peopleCursor, query, searchPeopleSuccess(), requestError("people"));
    }

    /**
     * isContinue is true only in the "all" chain, where this handler goes on to the clan step;
     * otherwise it checks for an empty first load.
     */
    private Response.Listener<JSONObject> searchGameSuccess(final boolean isContinue) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // The cursor is read before the items are parsed, so a response without
                        // data.cursor throws, is logged, and adds none of its items.
                        gameCursor = data.getString("cursor");
                        List<SearchHistory> gameResult = JsonUtil.parseAllSearchResult("game", response);
                        if (gameResult.size() > 0) {
                            for (SearchHistory item : gameResult)
                                results.add(item);
                            adapter.notifyDataSetChanged();
                        }
                        if (isContinue)
                            searchClan(query);
                        else {
                            // Example: a single-kind first load that returns 0 items leaves
                            // getCount() at 0 with isLoadMore false, so the list is swapped for
                            // textEmpty.
                            if (adapter.getCount() == 0 && !isLoadMore) {
                                listView.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                                textEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.Listener<JSONObject> searchClanSuccess(final boolean isContinue) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        clanCursor = data.getString("cursor");
                        List<SearchHistory> clanResult = JsonUtil.parseAllSearchResult("clan", response);
                        if (clanResult.size() > 0) {
                            for (SearchHistory item : clanResult)
                                results.add(item);
                            adapter.notifyDataSetChanged();
                        }
                        // In the "all" chain the people step follows only a successful clan
                        // response or a clan error.
                        if (isContinue)
                            searchPeople(query);
                        else {
                            if (adapter.getCount() == 0 && !isLoadMore) {
                                listView.setVisibility(View.GONE);
                                loading.setVisibility(View.GONE);
                                textEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.Listener<JSONObject> searchPeopleSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        peopleCursor = data.getString("cursor");
                        List<SearchHistory> peopleResult = JsonUtil.parseAllSearchResult("people", response);
                        if (peopleResult.size() > 0) {
                            for (SearchHistory item : peopleResult)
                                results.add(item);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Sits outside the status check, so a response with status false or a nonzero
                    // errorCode can also reveal the empty-state text; in "all" this is the only
                    // step that shows it.
                    if (adapter.getCount() == 0 && !isLoadMore) {
                        listView.setVisibility(View.GONE);
                        loading.setVisibility(View.GONE);
                        textEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * In "all", a failed game request goes on to clan and then people, and only a people failure
     * shows the connection error. A single kind shows the connection error on any failure.
     */
    private Response.ErrorListener requestError(final String type) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The parameter type (the kind that failed) hides the field, so the screen's own
                // kind is read through SearchResultFragment.this.
                boolean isAll = SearchResultFragment.this.type.equalsIgnoreCase("all");
                if (isAll && type.equalsIgnoreCase("game"))
                    searchClan(query);
                else if (isAll && type.equalsIgnoreCase("clan"))
                    searchPeople(query);
                else {
                    SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
                }
                error.printStackTrace();
            }
        };
    }
}
