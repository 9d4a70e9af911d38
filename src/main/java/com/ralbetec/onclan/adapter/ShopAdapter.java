/*
 * Builds each row of the sticker shop list and runs the purchase flow started from it. A row shows
 * name, author, a price as gem count or "Free", a banner that toggles a screenshot panel, a
 * download button for unbought packs and a send button. Download shows a shared progress dialog
 * and calls buySticker; on a successful reply the adapter fetches the pack's sticker details,
 * stores the pack and its stickers through ConversationManager and posts an "UpdateSticker" event.
 * Send opens FriendPickerActivity for a result delivered to the owning fragment.
 */
package com.ralbetec.onclan.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.FriendPickerActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.fragment.ShopFragment;
import com.ralbetec.onclan.model.ShopItem;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.SquareImageView;
import com.gc.materialdesign.views.ButtonRectangle;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ShopAdapter extends ArrayAdapter<ShopItem> {

    private LayoutInflater inflater;
    /**
     * Shared by both network calls: buying a pack and fetching its sticker details.
     */
    private NetworkOperator networkOperator;
    private Context context;
    /**
     * Passed unchanged as the first argument of buySticker.
     */
    private String tag;
    /**
     * One dialog for the whole list, created once here; shown when any download starts and
     * dismissed by either buy callback.
     */
    private ProgressDialog progressDialog;
    /**
     * Launches the friend picker, so the activity result comes back to this fragment rather than
     * to the hosting activity.
     */
    private ShopFragment fragment;

    public ShopAdapter(Context context, int layout, List<ShopItem> listSticker, String tag, ShopFragment fragment) {
        super(context, layout, listSticker);
        inflater = LayoutInflater.from(context);
        networkOperator = NetworkOperator.getInstance().init(context);
        this.context = context;
        this.tag = tag;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        this.fragment = fragment;
    }

    private class ViewHolder {
        SquareImageView imgBanner;
        FadeInNetworkImageView imgScreenShot;
        TextView textName;
        TextView textAuthor;
        TextView textPrice;
        ButtonRectangle btnDownload;
        ButtonRectangle btnSend;
        RelativeLayout layoutScreenShot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shop_list_item, parent, false);
            holder = new ViewHolder();
            holder.btnDownload = (ButtonRectangle) convertView.findViewById(R.id.btn_download);
            holder.btnSend = (ButtonRectangle) convertView.findViewById(R.id.btn_send_sticker);
            holder.btnDownload.setRippleSpeed(48f);
            holder.btnSend.setRippleSpeed(48f);
            holder.imgBanner = (SquareImageView) convertView.findViewById(R.id.imgBanner);
            holder.imgScreenShot = (FadeInNetworkImageView) convertView.findViewById(R.id.screen_shot);
            holder.layoutScreenShot = (RelativeLayout) convertView.findViewById(R.id.layout_screen_shot);
            holder.textAuthor = (TextView) convertView.findViewById(R.id.text_author);
            holder.textName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textPrice = (TextView) convertView.findViewById(R.id.text_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ShopItem item = getItem(position);

        // A value above zero shows the number with a gem icon, e.g. 5 becomes "5" with ic_gem1;
        // zero or less shows "Free" and clears the drawables so a recycled row does not keep the
        // gem icon.
        if (item.getValue() > 0) {
            holder.textPrice.setText("" + item.getValue());
            holder.textPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gem1, 0, 0, 0);
        } else {
            holder.textPrice.setText("Free");
            holder.textPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        holder.textAuthor.setText(item.getAuthor());
        holder.textName.setText(item.getName());
        holder.imgBanner.setImageUrl(item.getIcon(), OnClanApplication.getInstance().getImageLoader());
        // Only the first screenshot URL is used; the item needs at least one, since an empty array
        // throws here.
        holder.imgScreenShot.setImageUrl(item.getScreenShot()[0], OnClanApplication.getInstance().getImageLoader());

        final ViewHolder rowHolder = holder;
        // Each banner tap turns a GONE screenshot panel VISIBLE and any other state GONE.
        holder.imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkGone = rowHolder.layoutScreenShot.getVisibility();
                int setView = View.GONE;
                if (checkGone == View.GONE) {
                    setView = View.VISIBLE;
                }
                rowHolder.layoutScreenShot.setVisibility(setView);
            }
        });

        // INVISIBLE rather than GONE keeps the button's space, so bought and unbought rows lay out
        // alike.
        if (item.isBought()) {
            holder.btnDownload.setVisibility(View.INVISIBLE);
        } else {
            holder.btnDownload.setText(context.getString(R.string.download));
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.show();
                    // The pack is assembled from the shop item before the request so the success
                    // callback can save it once the sticker details arrive.
                    final StickerPack stickerPack = new StickerPack();
                    stickerPack.setStickerPackId(item.getStickerId());
                    stickerPack.setName(item.getName());
                    stickerPack.setTabIcon(item.getIcon());
                    // The user id comes from preferences, defaulting to an empty string when none
                    // is stored.
                    networkOperator.buySticker(tag, Prefs.with(context).getString("userId", ""), item.getStickerId(), buySuccess(holder, stickerPack), buyError());
                }
            });
        }

        holder.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, FriendPickerActivity.class);
                Bundle args = new Bundle();
                // The picker starts with an empty selection; fromClan false and the stickerId go
                // with it.
                args.putParcelableArrayList("picked", new ArrayList<Parcelable>());
                args.putBoolean("fromClan", false);
                args.putString("stickerId", item.getStickerId());
                i.putExtras(args);
                // 777 is the request code the fragment's onActivityResult receives for this
                // picker.
                fragment.startActivityForResult(i, 777);
            }
        });

        return convertView;
    }

    /**
     * Builds the callback for a buy reply, capturing the row holder and the pack the download was
     * started from.
     */
    private Response.Listener<JSONObject> buySuccess(final ViewHolder holder, final StickerPack stickerPack) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    // A purchase counts as done only when status is true and errorCode is 0;
                    // otherwise the server's message is shown. A reply missing any of these keys
                    // lands in the JSONException branch, after the dialog is already dismissed.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // The details request passes an empty tag, unlike the buy request.
                        networkOperator.getStickerDetails("", stickerPack.getStickerPackId(), getStickerDetailsSuccess(stickerPack), getStickerError());
                        Toast.makeText(context, R.string.successfully_bought_sticker, Toast.LENGTH_SHORT).show();
                        holder.btnDownload.setVisibility(View.INVISIBLE);
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Any transport failure hides the dialog and shows a generic connection error.
     */
    private Response.ErrorListener buyError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
                volleyError.printStackTrace();
            }
        };
    }

    /**
     * Parses data.emojis into Sticker objects, with emojiId as the sticker id and url as its URL,
     * saves the pack and then its stickers, and posts the update event only after both saves. If
     * parsing fails partway, nothing is saved or posted.
     */
    private Response.Listener<JSONObject> getStickerDetailsSuccess(final StickerPack stickerPack) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("FFAKSFAS", response.toString());
                try {
                    JSONObject object = response.getJSONObject("data");
                    JSONArray array = object.getJSONArray("emojis");
                    List<Sticker> stickers = new ArrayList<Sticker>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Sticker sticker = new Sticker();
                        sticker.setStickerId(obj.getString("emojiId"));
                        sticker.setStickerUrl(obj.getString("url"));
                        stickers.add(sticker);
                    }
                    stickerPack.setStickerList(stickers);
                    ConversationManager.getInstance(context).saveStickerPack(stickerPack);
                    ConversationManager.getInstance(context).saveStickers(stickerPack.getStickerList(), stickerPack.getStickerPackId());
                    // Posted with "UpdateSticker" as both the event and its tag, so subscribers
                    // registered on that tag receive it.
                    EventBus.getDefault().post("UpdateSticker", "UpdateSticker");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Failures of the details request are only logged; the purchase toast has already been shown.
     */
    private Response.ErrorListener getStickerError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        };
    }
}
