/*
 * Shows the user's aliases in a paged list and lets them choose whether their name appears as
 * their real name, a single default alias or a per-game alias. loadData asks the server for the
 * first alias page and the current setting, and the success listeners append to the shared aliases
 * list and tick the matching radio button. The three radio buttons act as one group through
 * onCheckedChanged, which pushes a new setting only when the mode actually changes. Scrolling asks
 * for further pages using the cursor from the last response, and leaving the view sends the typed
 * default alias again if it is longer than three characters.
 */
package com.ralbetec.onclan.fragment;

import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.AliasAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageAliasesFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, EndlessScrollListener.LoadMoreListener {
    private static final String TAG = ManageAliasesFragment.class.getSimpleName();

    private ListView listView;
    private ButtonRectangle btnCreateAlias;
    private RadioButton btnUseRealName, btnUseDefaultAlias, btnUseAlias;
    private EditText editDefaultAlias;
    private NetworkOperator networkOperator;
    /**
     * Server values for the useAlias setting, compared case-insensitively against what
     * loadAliasSetting returns.
     */
    private final String USE_ALIAS_REAl_NAME = "no";
    private final String USE_ALiAS_DEFAULT = "default";
    private final String USE_ALIAS_GAME = "yes";

    /**
     * Replaced by each successful page response and sent back by onLoadMore to fetch the following
     * page.
     */
    private String cursor = "";
    /**
     * The same list object is handed to AliasAdapter and mutated in place, so every change must be
     * followed by notifyDataSetChanged.
     */
    private List<Alias> aliases = new ArrayList<>();
    private AliasAdapter adapter;
    /**
     * Starts equal to USE_ALIAS_GAME until the server setting arrives.
     */
    private String useAlias = "yes"; //default
    private boolean canCreateAlias = false;
    private String defaultAlias = "";

    /**
     * The args bundle is read in initVariables for the canCreateAlias flag.
     */
    public static ManageAliasesFragment newInstance(Bundle args) {
        ManageAliasesFragment fragment = new ManageAliasesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_manage_aliases, container, false);

        listView = (ListView) mParent.findViewById(R.id.list_aliases);
        // Registers this fragment as the LoadMoreListener, so reaching the end of the list calls
        // onLoadMore.
        listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));

        View header = inflater.inflate(R.layout.manage_alias_header, null);
        ProgressView loading = (ProgressView) header.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        editDefaultAlias = (EditText) header.findViewById(R.id.edit_default_alias);
        editDefaultAlias.setText(Prefs.with(mContext).getString("defaultAlias", ""));
        btnCreateAlias = (ButtonRectangle) header.findViewById(R.id.btn_create);
        btnCreateAlias.setRippleSpeed(48);
        btnUseRealName = (RadioButton) header.findViewById(R.id.btn_always_use_real_name);
        btnUseDefaultAlias = (RadioButton) header.findViewById(R.id.btn_use_default_alias);
        // Only the Done action stores the alias, but returning true consumes every editor action.
        editDefaultAlias.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    defaultAlias = editDefaultAlias.getText().toString();
                    // Empty text is neither saved nor sent, though the keyboard is still hidden
                    // below.
                    if (!TextUtils.isEmpty(defaultAlias)) {
                        Prefs.with(mContext).save("defaultAlias", defaultAlias);
                        // Sends the current mode along with the new alias.
                        updateAliasSettings(useAlias, defaultAlias);
                        Toast.makeText(mContext, R.string.update_default_alias, Toast.LENGTH_SHORT).show();
                    }

                    //hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editDefaultAlias.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });
        btnUseAlias = (RadioButton) header.findViewById(R.id.btn_use_alias);

        // Depends on canCreateAlias having been set by initVariables before the view is built; a
        // missing argument reads as false and hides the button.
        if (canCreateAlias) {
            btnCreateAlias.setVisibility(View.VISIBLE);
            btnCreateAlias.setOnClickListener(this);
        } else {
            btnCreateAlias.setVisibility(View.GONE);
        }

        // The header goes in before setAdapter, and it takes list position 0, which onItemClick
        // has to allow for.
        listView.addHeaderView(header);
        adapter = new AliasAdapter(mContext, R.layout.alias_list_item, aliases);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        btnUseRealName.setOnCheckedChangeListener(this);
        btnUseAlias.setOnCheckedChangeListener(this);
        btnUseDefaultAlias.setOnCheckedChangeListener(this);

        String displayName = Prefs.with(mContext).getString("displayName", "");
                // Falls back to the display name when no default alias is stored, so the box is
                // filled when possible.
                defaultAlias = Prefs.with(mContext).getString("defaultAlias", "");
        if (TextUtils.isEmpty(defaultAlias))
            defaultAlias = displayName;
        editDefaultAlias.setText(defaultAlias);
        return mParent;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        // getArguments must be non-null, which newInstance guarantees.
        canCreateAlias = getArguments().getBoolean("canCreateAlias");
    }

    @Override

    public void loadData() {
        // A false return is treated as an expired session, yet the settings request below is still
        // made.
        boolean isValid = networkOperator.getUserAliases(TAG, cursor, getAliasesSuccess(), getAliasesError());
        if (!isValid) {
            OnClanUtil.sessionExpired(mContext);
        }

        networkOperator.loadAliasSetting(TAG, getAliasSettingSuccess(), getAliasesError());
    }

    private Response.Listener<JSONObject> getAliasSettingSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // useAlias is assigned before setChecked, so the onCheckedChanged fired by
                    // setChecked finds the mode unchanged and sends no update back; a value
                    // matching none of the three leaves every button as it was.
                    useAlias = data.getString("useAlias");
                    if (useAlias.equalsIgnoreCase(USE_ALIAS_REAl_NAME))
                        btnUseRealName.setChecked(true);
                    else if (useAlias.equalsIgnoreCase(USE_ALiAS_DEFAULT))
                        btnUseDefaultAlias.setChecked(true);
                    else if (useAlias.equalsIgnoreCase(USE_ALIAS_GAME))
                        btnUseAlias.setChecked(true);

                    // This local shadows the field, so only the text box gets the server value and
                    // the field keeps its earlier one.
                    String defaultAlias = data.getString("defaultAlias");
                    editDefaultAlias.setText(defaultAlias);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener getAliasesError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    private Response.Listener<JSONObject> getAliasesSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    // Both checks must pass, for example status true with errorCode 0; otherwise
                    // the server message is shown, and a missing key lands in the catch instead.
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        // Stored before parsing so the next onLoadMore continues from this page.
                        cursor = data.getString("cursor");
                        List<Alias> aliasList = JsonUtil.parseListAliases(response);
                        // Appends rather than replaces, so pages build up across loads.
                        for (Alias alias : aliasList) {
                            aliases.add(alias);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        SnackBarManager.showMultiLine(getActivity(), response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * With an empty alias only a toast appears and nothing is saved or sent; otherwise both values
     * go to preferences before the server request.
     */
    private void updateAliasSettings(String useAlias, String defaultAlias) {
        if (TextUtils.isEmpty(defaultAlias)) {
            Toast.makeText(mContext, R.string.default_alias_empty, Toast.LENGTH_SHORT).show();
        } else {
            Prefs.with(mContext).save("defaultAlias", defaultAlias);
            Prefs.with(mContext).save("useAlias", useAlias);
            // Passes an empty string in the first argument, where the other calls pass TAG.
            networkOperator.updateAliasSettings("", useAlias, defaultAlias, updateAliasSettingsSuccess(), getAliasesError());
        }
    }

    private Response.Listener<JSONObject> updateAliasSettingsSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    // Any other status or error code shows the server's own message.
                    if (status && errorCode == 0) {
                        Toast.makeText(mContext, R.string.update_alias_setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads through the AdapterView instead of aliases.get(position), because the header
        // shifts every position by one.
        Alias alias = (Alias)adapterView.getItemAtPosition(position);

        OnClanObjectClick.toAliasWall(mContext, alias.getAliasId(), alias.getAliasName(), "");
    }

    @Override
    public void onLoadMore() {
        // Unlike loadData, the validity flag returned here is not checked.
        networkOperator.getUserAliases(TAG, cursor, getAliasesSuccess(), getAliasesError());
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view reference is still held after super, so the text can be read. For example "abc"
        // (3 characters) is not sent and "abcd" is, with empty response and error listeners.
        String defaultAlias = editDefaultAlias.getText().toString();

        if (defaultAlias.length() > 3) {
            networkOperator.updateAliasSettings(TAG, useAlias, defaultAlias, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other two buttons fires this again with isChecked false, and those calls
        // are ignored; re-checking the tapped button does not fire again since its state is
        // already true.
        if (isChecked) {
            btnUseRealName.setChecked(btnUseRealName == buttonView);
            btnUseDefaultAlias.setChecked(btnUseDefaultAlias == buttonView);
            btnUseAlias.setChecked(btnUseAlias == buttonView ? true : false);

            // Each branch calls the server only when the mode differs from useAlias, so a tap on
            // the already selected option does nothing.
            if (btnUseRealName == buttonView) {
                if (!useAlias.equalsIgnoreCase(USE_ALIAS_REAl_NAME)) {
                    // useAlias changes before the call, so with an empty text box the mode changes
                    // locally while only a toast is shown.
                    useAlias = USE_ALIAS_REAl_NAME;
                    updateAliasSettings(useAlias, editDefaultAlias.getText().toString());
                }
            } else if (btnUseDefaultAlias == buttonView) {
                if (!useAlias.equalsIgnoreCase(USE_ALiAS_DEFAULT)) {
                    useAlias = USE_ALiAS_DEFAULT;
                    updateAliasSettings(useAlias, editDefaultAlias.getText().toString());
                }
            } else {
                if (!useAlias.equalsIgnoreCase(USE_ALIAS_GAME)) {
                    useAlias = USE_ALIAS_GAME;

                    // Switching to per-game aliases empties the list and requests it again through
                    // the overload that takes no cursor; the cursor field is left as it was.
                    aliases.clear();
                    adapter.notifyDataSetChanged();
                    networkOperator.getUserAliases(TAG, getAliasesSuccess(), getAliasesError());

                    // The setting update is sent after the list reload request.
                    updateAliasSettings(useAlias, editDefaultAlias.getText().toString());
                }
            }

        }
    }
}
