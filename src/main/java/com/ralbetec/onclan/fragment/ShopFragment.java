/*
 * Shows the sticker shop as a paged list in a dialog, handles sending a sticker as a gift to
 * chosen friends, and shows the user's green gem count. loadData requests the first shop page and
 * the gem count. Each successful page response stores the server's cursor and appends its items to
 * the list the adapter displays. Scrolling asks for the next page at that cursor, and
 * pull-to-refresh clears the list and starts again from an empty cursor. When the friend picker
 * returns, one buySticker request goes out per picked friend, and a status dialog marks each
 * friend as sent when their request succeeds.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.SendStickerAdapter;
import com.ralbetec.onclan.adapter.ShopAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.ShopItem;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener,
        EndlessScrollListener.LoadMoreListener, View.OnClickListener {

    private static final String TAG = ShopFragment.class.getSimpleName();
    /**
     * Extra key under which the picker result carries the id of the sticker to send.
     */
    public static final String KEY_STICKER_ID = "stickerId";
    /**
     * Request code for the friend picker; only a RESULT_OK reply with this code starts the gift
     * sends.
     */
    public static final int SEND_GIFT_TO_FRIEND = 777;
    private ListView listView;
    private TextView tvTym;
    private ImageButton btnAddGem;
    private ShopAdapter adapter;

    private SwipeRefreshLayout mPullToRefreshLayout;
    private NetworkOperator operator;
    /**
     * Paging token sent with each shop request: empty means the first page. It is replaced by the
     * server's "cursor" after every successful page and reset by onRefresh.
     */
    private String cursor = "";
    /**
     * Backing list handed to the adapter; pages are appended to it, so it grows across load-more
     * calls.
     */
    private List<ShopItem> shopItemList = new ArrayList<ShopItem>();

    public static ShopFragment newInstance() {
        ShopFragment f = new ShopFragment();
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.sticker_shop);
        return dialog;
    }

    /**
     * listSend and listSended are parallel by index: listSended.get(i) turns true once the request
     * for listSend.get(i) succeeds.
     */
    private ArrayList<Buddie> listSend;
    private Dialog dialogSendSticker;
    private ArrayList<Boolean> listSended;
    private SendStickerAdapter adapterSendSticker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NetworkOperator networkOperator = NetworkOperator.getInstance().init(getActivity());

        switch (requestCode) {
            case SEND_GIFT_TO_FRIEND:
                int mResultCode = Activity.RESULT_OK;
                if (resultCode == mResultCode) {
                    // Friends chosen in the picker, read from the "picked" extra.
                    listSend = data.getExtras()
                            .getParcelableArrayList("picked");

                    // One false flag per friend, so the status dialog shows every friend as
                    // pending before any response arrives.
                    listSended = new ArrayList<Boolean>();
                    for (int i = 0; i < listSend.size(); i++) {
                        listSended.add(false);
                    }

                    dialogSendSticker = new Dialog(getActivity());
                    dialogSendSticker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogSendSticker.setContentView(R.layout.dialog_status_send_sticker);
                    ListView listView = (ListView) dialogSendSticker.findViewById(R.id.list);
                    adapterSendSticker = new SendStickerAdapter(getActivity(), R.layout.row_status_send_sticker, listSend, listSended);
                    listView.setAdapter(adapterSendSticker);
                    dialogSendSticker.show();


                    // The requests go out after the dialog is shown. Each one gets its own success
                    // listener bound to the friend's index, so responses can arrive in any order.
                    // For example, with 3 friends, indexes 0, 1 and 2 are flipped independently.
                    String stickerId = data.getExtras().getString(KEY_STICKER_ID);
                    for (int i = 0; i < listSend.size(); i++) {
                        networkOperator.buySticker(TAG, listSend.get(i).getUserId(), stickerId,
                                sendStickerSuccess(i),
                                sendStickerError());
                    }
                }
                break;
        }
    }

    /**
     * Builds a success listener bound to one position. It marks that friend as sent and redraws
     * the status list only while the dialog is still showing.
     */
    Response.Listener<JSONObject> sendStickerSuccess(final int position) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("sendSticker", response.toString());
                listSended.set(position, true);
                if (dialogSendSticker.isShowing()) {
                    adapterSendSticker.notifyDataSetChanged();
                }
            }
        };
    }

    Response.ErrorListener sendStickerError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        OnClanApplication app = (OnClanApplication) activity.getApplication();
        // Reports a "Shop" screen view through the application instance.
        OnClanUtil.sendGAScreenView(app, "Shop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.layout_shops, null);

        tvTym = (TextView) mParent.findViewById(R.id.tvCountGem);

        mPullToRefreshLayout = (SwipeRefreshLayout) mParent.findViewById(R.id.ptr_shop);
        mPullToRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.gplus_color_1),
                getResources().getColor(R.color.gplus_color_2),
                getResources().getColor(R.color.gplus_color_3),
                getResources().getColor(R.color.gplus_color_4));
        mPullToRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) mParent.findViewById(R.id.list_view);
        adapter = new ShopAdapter(mContext, R.layout.shop_list_item, shopItemList, TAG, this);
        listView.setAdapter(adapter);
        // Registers this fragment as the load-more callback, so reaching the end of the list calls
        // onLoadMore. The refresh layout is passed along with it.
        listView.setOnScrollListener(new EndlessScrollListener(this, 0, mPullToRefreshLayout));

        btnAddGem = (ImageButton) mParent.findViewById(R.id.btnAddGem);
        btnAddGem.setOnClickListener(this);

        return mParent;
    }

    @Override
    public void initVariables() {
        // loadShop and loadTym both use operator, so this must have run before loadData.
        operator = NetworkOperator.getInstance().init(getActivity());
    }

    @Override
    public void loadData() {
        loadShop();

        loadTym();
    }

    /**
     * Fetches user info for the stored userId, with "" when none is saved, and shows the gem count
     * from it.
     */
    private void loadTym() {
        operator.getUserInfo(TAG, Prefs.with(mContext).getString("userId", ""),
                getUserInfoSuccess(), getUserInfoError());
    }


    private Response.Listener<JSONObject> getUserInfoSuccess() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Reads the path data.tym.green. A missing key throws JSONException, which is
                    // caught, and the text stays unchanged.
                    JSONObject data = response.getJSONObject("data");
                    JSONObject jsonTym = data.getJSONObject("tym");
                    int gemAmount = jsonTym.getInt("green");
                    tvTym.setText("" + gemAmount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getUserInfoError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    private void loadShop() {
        // Requests the page at the current cursor, so the same call serves the first page,
        // load-more and refresh.
        operator.loadShop(TAG, cursor, getRequestSuccess(), getRequestError());
    }

    private Response.ErrorListener getRequestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the refresh spinner on failure, so a failed pull does not leave it
                // running.
                mPullToRefreshLayout.setRefreshing(false);
                error.printStackTrace();
            }
        };
    }

    private Response.Listener<JSONObject> getRequestSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.v("JSON", jsonObject.toString());
                // The spinner is stopped before parsing, so a malformed body cannot leave it
                // spinning.
                mPullToRefreshLayout.setRefreshing(false);
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");

                    // Only status true with errorCode 0 counts as success. Any other reply leaves
                    // both the list and the cursor unchanged.
                    if (status && errorCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // The cursor advances here, so the next loadShop asks for the page after
                        // this one.
                        cursor = data.getString("cursor");
                        List<ShopItem> items = JsonUtil.parseShopData(data);
                        // Items are appended rather than replacing the list, so earlier pages stay
                        // visible.
                        for (ShopItem item : items) {
                            shopItemList.add(item);
                        }

                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        // Clearing the adapter and resetting the cursor makes the next response be treated as the
        // first page again.
        adapter.clear();
        cursor = "";

        loadShop();
    }

    @Override
    public void onLoadMore() {
        // Fetches the page after the last one loaded, using the stored cursor.
        loadShop();
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels pending requests tagged with TAG, the tag this fragment passes to every request
        // it makes.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }
}
