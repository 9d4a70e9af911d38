/*
 * Dialog that sets how the user appears for one game. The three modes are real name ("no"), one
 * default alias ("default"), or an alias picked from a list loaded from the server ("yes").
 * loadData reads the mode and default alias from Prefs. Each radio-button change writes them back
 * to Prefs and to the server through updateAliasSettings, and a chosen alias is sent through
 * createOrUpdateAlias. Results reach AliasUpdatedListener either from a network response or from a
 * CreateAliasSuccess event on the EventBus. Every request carries TAG so onStop can cancel them,
 * and onStop also undoes the bus registration made in onCreate.
 */
package com.ralbetec.onclan.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.CreateAliasActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.network.NetworkOperator;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.RadioButton;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Also serves as the item-click listener for the alias rows and as the check-change listener for
 * the three mode radio buttons.
 */
public class AliasOptionsDialog extends Dialog implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AliasOptionsDialog.class.getSimpleName();
    /**
     * Receives the resulting Alias, or null after a failed create/update request; it may stay
     * unset, since every call site null-checks it.
     */
    private AliasUpdatedListener listener;
    private Context context;
    private NetworkOperator networkOperator;
    private ListView listAliases;
    /**
     * Backing list of the adapter; getAliasesSuccess appends to it, and adapter.clear() empties it
     * when leaving alias mode.
     */
    private List<String> aliases = new ArrayList<>();
    private AliasSelectAdapter adapter;
    private LayoutInflater inflater;
    private ButtonRectangle btnCreateAlias;
    private EditText editDefaultAlias;
    private RadioButton btnUseAlias, btnUseDefaultAlias, btnUseRealName;
    private TextView textDefaultAlias;
    /**
     * useAlias holds the current mode, one of "yes", "no" or "default", always compared
     * case-insensitively; defaultAlias is the alias shown in the default-alias field.
     */
    private String useAlias = "yes", defaultAlias = "";
    private ProgressView loading;
    /**
     * Only decides the button's visibility in onCreate; loadData and the mode switches later show
     * or hide the button on their own.
     */
    private boolean canCreateAlias;
    private String gameId;
    /**
     * Alias name that createOrUpdateAlias sends; it is set from the edit field or from a tapped
     * list row just before each call.
     */
    private String selectedAlias;
    /**
     * Replaced by a new dialog on every createOrUpdateAlias call; the success and fail listeners
     * dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;

    public AliasOptionsDialog(Context context, String title, boolean canCreateAlias, String gameId) {
        super(context);
        this.context = context;
        this.canCreateAlias = canCreateAlias;
        this.gameId = gameId;
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onStop, so onCreateAliasSuccess receives events only
        // between these two calls.
        EventBus.getDefault().register(this);
        networkOperator = NetworkOperator.getInstance().init(context);
        setContentView(R.layout.fragment_manage_aliases);
        inflater = LayoutInflater.from(context);

        listAliases = (ListView) findViewById(R.id.list_aliases);

        // The controls live in a list header so they scroll with the alias rows; on older Android
        // versions addHeaderView has to come before setAdapter, as it does below.
        View header = LayoutInflater.from(context).inflate(R.layout.manage_alias_header, null);
        loading = (ProgressView) header.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        editDefaultAlias = (EditText) header.findViewById(R.id.edit_default_alias);
        btnCreateAlias = (ButtonRectangle) header.findViewById(R.id.btn_create);
        btnCreateAlias.setRippleSpeed(48);
        btnUseRealName = (RadioButton) header.findViewById(R.id.btn_always_use_real_name);
        btnUseDefaultAlias = (RadioButton) header.findViewById(R.id.btn_use_default_alias);
        textDefaultAlias = (TextView) header.findViewById(R.id.text_default_alias);
        header.findViewById(R.id.text_created_alias).setVisibility(View.GONE);
        // Pressing Done on the keyboard saves the typed alias as the default and sends it. The
        // listener returns true for every action id, so other editor actions are consumed too.
        editDefaultAlias.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    selectedAlias = editDefaultAlias.getText().toString();
                    Prefs.with(context).save("defaultAlias", selectedAlias);
                    createOrUpdateAlias();
                    Toast.makeText(context, R.string.update_default_alias, Toast.LENGTH_SHORT).show();
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editDefaultAlias.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });
        btnUseAlias = (RadioButton) header.findViewById(R.id.btn_use_alias);
        if (canCreateAlias) {
            btnCreateAlias.setVisibility(View.VISIBLE);
        } else {
            btnCreateAlias.setVisibility(View.GONE);
        }
        listAliases.addHeaderView(header);
        adapter = new AliasSelectAdapter(context, R.layout.alias_list_item, aliases);
        listAliases.setAdapter(adapter);
        listAliases.setOnItemClickListener(this);

        // Runs last because it depends on the adapter, the header views and networkOperator
        // created above.
        loadData();
    }

    /**
     * Restores the UI from Prefs. An absent useAlias counts as "yes", and an empty stored default
     * alias falls back to the stored displayName. A stored value other than yes, no or default
     * matches no branch and leaves all radio buttons unchecked.
     */
    private void loadData() {
        useAlias = Prefs.with(context).getString("useAlias", "yes");
        String displayName = Prefs.with(context).getString("displayName", "");
        defaultAlias = Prefs.with(context).getString("defaultAlias", "");
        if (TextUtils.isEmpty(defaultAlias)) defaultAlias = displayName;
        if (useAlias.equalsIgnoreCase("no")) {
            btnUseRealName.setChecked(true);
            editDefaultAlias.setVisibility(View.GONE);
            textDefaultAlias.setVisibility(View.GONE);
            btnCreateAlias.setVisibility(View.GONE);
            adapter.clear();
            adapter.notifyDataSetChanged();
        } else if (useAlias.equalsIgnoreCase("default")) {
            btnUseDefaultAlias.setChecked(true);
            editDefaultAlias.setVisibility(View.VISIBLE);
            textDefaultAlias.setVisibility(View.VISIBLE);
            editDefaultAlias.setText(defaultAlias);
            btnCreateAlias.setVisibility(View.VISIBLE);
            btnCreateAlias.setText(context.getString(R.string.update));
            // In default mode the button reads Update and acts like the Done key, without the
            // toast or the keyboard hiding.
            btnCreateAlias.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAlias = editDefaultAlias.getText().toString();
                    Prefs.with(context).save("defaultAlias", selectedAlias);
                    createOrUpdateAlias();
                }
            });
            adapter.clear();
            adapter.notifyDataSetChanged();
        } else if (useAlias.equalsIgnoreCase("yes")) {
            btnUseAlias.setChecked(true);
            editDefaultAlias.setVisibility(View.GONE);
            showCreateAliasButton();
            textDefaultAlias.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            // The spinner stays visible until getAliasesSuccess or getAliasesError hides it.
            networkOperator.getUserAliases(TAG, getAliasesSuccess(), getAliasesError());
        }
        // Listeners are attached only after the initial setChecked calls above, so restoring the
        // saved state neither triggers onCheckedChanged nor sends a server update.
        btnUseAlias.setOnCheckedChangeListener(this);
        btnUseDefaultAlias.setOnCheckedChangeListener(this);
        btnUseRealName.setOnCheckedChangeListener(this);
        // The field text is set in every mode, so a later switch to default mode shows the
        // restored alias.
        editDefaultAlias.setText(defaultAlias);
    }

    public AliasUpdatedListener getListener() {
        return listener;
    }

    public void setListener(AliasUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header sits at position 0, and addHeaderView(View) gives it null data. A header tap
        // therefore yields null and is ignored, while a row tap yields the alias string.
        selectedAlias = (String) parent.getItemAtPosition(position);
        if (selectedAlias == null) return;
        createOrUpdateAlias();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            btnUseRealName.setChecked(btnUseRealName == buttonView);
            btnUseDefaultAlias.setChecked(btnUseDefaultAlias == buttonView);
            btnUseAlias.setChecked(btnUseAlias == buttonView);
            if (btnUseRealName == buttonView) {
                if (!useAlias.equalsIgnoreCase("no")) {
                    useAlias = "no";
                    editDefaultAlias.setVisibility(View.GONE);
                    btnCreateAlias.setVisibility(View.GONE);
                    textDefaultAlias.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    // Real-name mode passes dismiss=true, so the dialog reports to the listener
                    // and closes once the server confirms.
                    updateAliasSettings(useAlias, defaultAlias, true);
                }
            } else if (btnUseDefaultAlias == buttonView) {
                if (!useAlias.equalsIgnoreCase("default")) {
                    useAlias = "default";
                    editDefaultAlias.setVisibility(View.VISIBLE);
                    textDefaultAlias.setVisibility(View.VISIBLE);
                    btnCreateAlias.setVisibility(View.GONE);
                    loading.setVisibility(View.GONE);
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    // Default mode sends the field's current text as the default alias and keeps
                    // the dialog open for editing.
                    updateAliasSettings(useAlias, editDefaultAlias.getText().toString(), false);
                }
            } else {
                if (!useAlias.equalsIgnoreCase("yes")) {
                    useAlias = "yes";
                    editDefaultAlias.setVisibility(View.GONE);
                    showCreateAliasButton();
                    textDefaultAlias.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                    // Fetched aliases are appended to the list; switching to the other modes
                    // leaves that list empty, so re-entering alias mode starts from nothing.
                    networkOperator.getUserAliases(TAG, getAliasesSuccess(), getAliasesError());
                    updateAliasSettings(useAlias, defaultAlias, false);
                }
            }
        }
    }

    /**
     * Shows the button as "create new alias", opening CreateAliasActivity for this game.
     */
    private void showCreateAliasButton() {
        // The new click listener replaces any earlier one, such as the Update handler set in
        // loadData.
        btnCreateAlias.setVisibility(View.VISIBLE);
        btnCreateAlias.setText(context.getString(R.string.create_new_alias));
        btnCreateAlias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateAliasActivity.class);
                Bundle data = new Bundle();
                data.putString("gameId", gameId);
                intent.putExtras(data);
                context.startActivity(intent);
            }
        });
    }

    private void createOrUpdateAlias() {
        // Shows a progress dialog until one of the two listeners below dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.show();
        networkOperator.createOrUpdateAlias(TAG, gameId, "", "", selectedAlias,
                createSuccessListener(), createFailListener());
    }

    /**
     * Success requires status true and errorCode 0. The parsed alias is then reported with
     * useAlias forced to "yes", and the dialog closes. If parseAliasInfo returns null, nothing is
     * reported and the dialog stays open. A missing status, errorCode, message or info key throws
     * a JSONException, which is only printed.
     */
    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.err.println(response.toString());
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        Alias alias = JsonUtil.parseAliasInfo(response);
                        if (alias != null) {
                            if (listener != null) {
                                alias.setUseAlias("yes");
                                listener.onAliasUpdated(alias);
                            }
                            dismiss();
                        }
                    } else {
                        // For example, errorCode 3 produces "<message> <info>. Error code[3]".
                        SnackBar.make(context).text(response.getString("message") +
                                " " + response.getString("info") + ". Error code[" + errorCode + "]").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * On a network failure the listener receives null, so implementations must handle a null
     * alias; the dialog itself stays open.
     */
    private Response.ErrorListener createFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onAliasUpdated(null);
                }
                SnackBar.make(context).text(R.string.error).show();
            }
        };
    }

    @Override
    protected void onStop() {
        // Cancels every pending request queued under this class's TAG, including the alias fetch
        // and any create or settings update still in flight.
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onStop();
    }

    /**
     * Both values go to Prefs before the request, so the local choice persists even if the server
     * call fails. A failure only shows the generic error snackbar through getAliasesError.
     */
    private void updateAliasSettings(final String useAlias, String defaultAlias, final boolean dismiss) {
        Prefs.with(context).save("useAlias", useAlias);
        Prefs.with(context).save("defaultAlias", defaultAlias);
        networkOperator.updateAliasSettings(TAG, useAlias, defaultAlias, updateAliasSettingsSuccess(useAlias, dismiss), getAliasesError());
    }

    /**
     * With dismiss false the response is only logged. With dismiss true the listener gets an Alias
     * built from useAlias and the dialog's defaultAlias field; the inner class reads that field
     * because this method has no parameter of that name.
     */
    private Response.Listener<JSONObject> updateAliasSettingsSuccess(final String useAlias, final boolean dismiss) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                if (dismiss) {
                    if (listener != null) {
                        Alias alias = new Alias();
                        alias.setUseAlias(useAlias);
                        alias.setAliasName(defaultAlias);
                        listener.onAliasUpdated(alias);
                    }
                    dismiss();
                }
            }
        };
    }

    /**
     * Shared error handler for both alias fetches and settings updates; hiding the spinner does no
     * harm when it is already gone.
     */
    private Response.ErrorListener getAliasesError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading.setVisibility(View.GONE);
                volleyError.printStackTrace();
                SnackBar.make(context).text(R.string.error).show();
            }
        };
    }

    /**
     * Requires status true and errorCode 0, as the create response does; otherwise only the server
     * message is shown and the list keeps its contents.
     */
    private Response.Listener<JSONObject> getAliasesSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                loading.setVisibility(View.GONE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        List<String> aliasList = JsonUtil.parseSimpleAliases(response);
                        for (String alias : aliasList) {
                            aliases.add(alias);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        SnackBar.make(context).text(response.getString("message")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The tag must match the one used when posting. The handler ignores events without an alias;
     * otherwise it reports the alias in "yes" mode and closes the dialog.
     */
    @Subcriber(tag = "CreateAliasSuccess")
    private void onCreateAliasSuccess(Event.CreatedAliasEvent event) {
        Alias alias = event.getAlias();
        if (alias != null) {
            if (listener != null) {
                alias.setUseAlias("yes");
                listener.onAliasUpdated(alias);
            }
            dismiss();
        }
    }

    public interface AliasUpdatedListener {
        public void onAliasUpdated(Alias alias);
    }

    /**
     * Rows use the alias_select_item layout; the resource id passed to the constructor matters
     * only to ArrayAdapter's own getView, which is overridden here.
     */
    private class AliasSelectAdapter extends ArrayAdapter<String> {
        public AliasSelectAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is offered for reuse, and the
            // ViewHolder tag avoids repeating findViewById on reused rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alias_select_item, null);
                holder = new ViewHolder();
                holder.textAliasName = (TextView) convertView.findViewById(R.id.text_alias_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String alias = getItem(position);
            holder.textAliasName.setText(alias);

            return convertView;
        }
    }

    private class ViewHolder {
        TextView textAliasName;
    }
}
