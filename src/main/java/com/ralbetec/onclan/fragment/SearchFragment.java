/*
 * Shows a search screen that lists past searches from the local SearchHistory table while the
 * query is empty and a short preview of remote results as the user types. Each nonempty query runs
 * a chain of three requests of up to 10 items each: game, then clan, then people. A response with
 * status true and errorCode 0, or a network error on the game or clan step, starts the next step.
 * Every step appends its items to the shared searchResults list behind the adapter, and a footer
 * button opens SearchResultHolderFragment for the current query. Tapping an item opens its wall
 * and, for remote results only, stores it in the history if its objectId is new.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.SearchAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.dao.SearchHistoryDao;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.ProgressView;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements View.OnClickListener,
    AdapterView.OnItemClickListener {

    private static final String TAG = SearchFragment.class.getSimpleName();
    private NetworkOperator networkOperator;
    private SearchHistoryDao searchHistoryDao;
    /**
     * The one list handed to the adapter; it holds either history rows or remote results, and
     * every fill path appends to it.
     */
    private List<SearchHistory> searchResults;
    private RobotoTextView textHint;
    private ListView listView;
    private SearchAdapter adapter;
    private ButtonRectangle btnSeeAll;
    private ProgressView loading;
    /**
     * The latest text from afterTextChanged. The response handlers read this field, not the text
     * their request was sent with, so chained steps and the button label use the text that is
     * current when a response arrives.
     */
    private String query = "";
    /**
     * True while the list shows history rows, so tapping them does not store them again; preSearch
     * sets it back to false.
     */
    private boolean isFromDB = false;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    /**
     * The list is created once here, so the adapter made in onCreateView binds to the same
     * instance even when the view is recreated.
     */
    public SearchFragment() {
        // Required empty public constructor
        searchResults = new ArrayList<>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void initVariables() {
        DaoManager daoManager = DaoManager.getInstance(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        searchHistoryDao = daoManager.getSearchHistoryDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_search, container, false);
        loading = (ProgressView) mParent.findViewById(R.id.loading);
        // Hidden until a query starts a request.
        loading.setVisibility(View.GONE);
        textHint = (RobotoTextView) mParent.findViewById(R.id.text_hint);
        listView = (ListView) mParent.findViewById(R.id.list_view);
        adapter = new SearchAdapter(mContext, R.layout.search_result_item, searchResults);
        // Inflated against listView with attachToRoot false, so the footer gets list layout params
        // without being attached twice.
        View footer = inflater.inflate(R.layout.see_all_search_footer, listView, false);
        btnSeeAll = (ButtonRectangle) footer.findViewById(R.id.btn_see_all_search);
        btnSeeAll.setRippleSpeed(48.0f);
        btnSeeAll.setOnClickListener(this);
        // The footer is added before setAdapter, because ListView on older platform versions
        // rejects footers added after an adapter is set.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return mParent;
    }

    @Override
    public void loadData() {
        // getSearchHistory only appends, so the adapter is emptied first; without this each
        // loadData would list the history again below the old rows.
        adapter.clear();
        adapter.notifyDataSetChanged();
        getSearchHistory();
    }

    private void getSearchHistory() {
        List<SearchHistory> searchHistories = searchHistoryDao.loadAll();
        // With no history, only the search_all hint is shown, and isFromDB keeps its previous
        // value.
        if (searchHistories.size() <= 0) {
            textHint.setVisibility(View.VISIBLE);
            textHint.setText(R.string.search_all);
        } else {
            isFromDB = true;
            textHint.setVisibility(View.VISIBLE);
            textHint.setText(R.string.recently_searched);
            listView.setVisibility(View.VISIBLE);
            btnSeeAll.setVisibility(View.GONE);
            // Walks loadAll's result from last to first, so for rows [A, B, C] the list shows C,
            // B, A.
            for (int i = searchHistories.size() - 1; i >= 0; i--) {
                searchResults.add(searchHistories.get(i));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_see_all_search:
                // Passes the query field, which holds the last text typed and may be empty.
                doFragmentTransaction(SearchResultHolderFragment.newInstance(query));
                break;
        }
    }

    private void doFragmentTransaction(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replaces the shared container and adds the transaction to the back stack, so Back
        // returns to this screen.
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SearchHistory item = (SearchHistory) adapterView.getItemAtPosition(position);
        // The footer was added without data, so a tap on its row yields null here and is ignored.
        if (item == null)
            return;
        // Only "game" and "clan" are matched (case-insensitively); any other type opens a user
        // wall.
        if (item.getType().equalsIgnoreCase("game"))
            OnClanObjectClick.toGameWall(mContext, item.getObjectId(), item.getName(), false);
        else if (item.getType().equalsIgnoreCase("clan"))
            OnClanObjectClick.toClanWall(mContext, item.getObjectId(), item.getName(), "");
        else
            OnClanObjectClick.toUserWall(mContext, item.getObjectId(), item.getName(), "");

        // isFromDB describes the whole list, so no history row is inserted twice, and a remote
        // result is stored only if checkItemExist finds no row with its objectId.
        if (!isFromDB) {
            if (!checkItemExist(item.getObjectId()))
                searchHistoryDao.insert(item);
        }
    }

    /**
     * Looks up rows by objectId and reports true when at least one exists, so an item is stored at
     * most once.
     */
    private boolean checkItemExist(String objectId) {
        Query<SearchHistory> query = searchHistoryDao
                .queryBuilder()
                .where(SearchHistoryDao.Properties.ObjectId.eq(objectId))
                .build();
        List<SearchHistory> result = query.list();
        return result.size() != 0;
    }

    /**
     * Public entry for the current search text. For example, "ab" clears the list, shows the
     * spinner and starts the chain, while "" asks for pending requests to be cancelled and shows
     * the history again.
     */
    public void afterTextChanged(String query) {
        this.query = query;
        adapter.clear();
        adapter.notifyDataSetChanged();
        if (query.length() > 0) {
            loading.setVisibility(View.VISIBLE);
            textHint.setVisibility(View.GONE);
            preSearch(query);
        } else {
            OnClanApplication.getInstance().cancelPendingRequests(TAG);
            loading.setVisibility(View.GONE);
            btnSeeAll.setVisibility(View.GONE);
            getSearchHistory();
        }
    }

    private void preSearch(String query) {
        adapter.clear();
        adapter.notifyDataSetChanged();
        isFromDB = false;
        // Asks to cancel any chain still pending under TAG before a new one starts; every request
        // here is sent with this same tag.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        // Asks for 10 game results; its success handler starts the clan step, and the game error
        // handler does too.
        networkOperator.searchGame(TAG, 10, "", query, searchGameSuccess(), requestError("game"));
    }

    private void searchClan(String query) {
        networkOperator.searchClan(TAG, 10, "", query, searchClanSuccess(), requestError("clan"));
    }

    private void searchPeople(String query) {
        networkOperator.searchPeople(TAG, 10, "", query, searchPeopleSuccess(), requestError("people"));
    }

    private Response.Listener<JSONObject> searchGameSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                btnSeeAll.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.GONE);
                try {
                    // A missing status or errorCode throws JSONException, which is caught and
                    // logged, so the chain stops at this step.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        List<SearchHistory> gameResult = JsonUtil.parseAllSearchResult("game", response);
                        if (gameResult.size() > 0) {
                            for (SearchHistory item : gameResult)
                                searchResults.add(item);
                            adapter.notifyDataSetChanged();
                        }
                        // Continues only after a successful game response; a status of false or a
                        // nonzero errorCode ends the chain without a clan or people request.
                        searchClan(query);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.Listener<JSONObject> searchClanSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                btnSeeAll.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.GONE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        List<SearchHistory> clanResult = JsonUtil.parseAllSearchResult("clan", response);
                        if (clanResult.size() > 0) {
                            for (SearchHistory item : clanResult)
                                searchResults.add(item);
                            adapter.notifyDataSetChanged();
                        }
                        // Starts the last step only after a successful clan response.
                        searchPeople(query);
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
                btnSeeAll.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.GONE);
                // Only the people handler and the error handler set the button label, filling the
                // see_all_search_result format with the query field.
                btnSeeAll.setText(String.format(getString(R.string.see_all_search_result), query));
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        List<SearchHistory> peopleResult = JsonUtil.parseAllSearchResult("people", response);
                        if (peopleResult.size() > 0) {
                            for (SearchHistory item : peopleResult)
                                searchResults.add(item);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener requestError(final String type) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                btnSeeAll.setVisibility(View.VISIBLE);
                textHint.setVisibility(View.GONE);
                btnSeeAll.setText(String.format(getString(R.string.see_all_search_result), query));
                // An error on the game or clan step moves on to the next kind, so one failed kind
                // does not hide the others.
                if (type.equalsIgnoreCase("game"))
                    searchClan(query);
                else if (type.equalsIgnoreCase("clan"))
                    searchPeople(query);
                else {
                    // Only a failure on the people step, the last one, shows the connection error.
                    SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
                }
                error.printStackTrace();
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Asks to cancel any search still pending under TAG, since every handler in this class
        // touches this fragment's views.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }
}
