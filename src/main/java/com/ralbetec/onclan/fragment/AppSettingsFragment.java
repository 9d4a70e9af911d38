/*
 * Shows the user's notification settings as checkboxes. The server-stored settings are loaded over
 * the network and saved back on demand, while three chat options (vibrate, sound, light) live only
 * in local preferences. The base class calls initVariables from onCreate to build the
 * NetworkOperator, then calls loadData from onActivityCreated. By then onCreateView has found
 * every view, so the response handlers can fill the checkboxes. A spinner covers the content until
 * the load response arrives. Tapping a row toggles its checkbox. Server-backed choices stay local
 * until the Save button sends all eleven as 1/0 flags, whereas the chat options are written to
 * Prefs at once.
 */
package com.ralbetec.onclan.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.NotificationSettings;
import com.ralbetec.onclan.network.NetworkOperator;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.ProgressView;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = AppSettingsFragment.class.getSimpleName();
	/**
	 * Each row wraps one checkbox so that a tap anywhere on the row toggles it through onClick;
	 * the last three rows belong to the local chat options.
	 */
	private RelativeLayout rlLike, rlComment, rlShare, rlMention, rlTag, rlCommentTag, rlFollow, rlClanNewPost, rlInviteClan, rlNewGame, rlAlsoComment, rlVibrate, rlSound, rlLight;
	private ProgressView loading;
	private View content;
	/**
	 * The cb fields mirror server settings and are sent by saveSettings; the cbo fields are local
	 * chat options stored under the chatVibrate, chatSound and chatLight keys.
	 */
	private CheckBox cbLike, cbComment, cbShare, cbMention, cbTag, cbCommentTag, cbFollow, cbClanNewPost, cbInviteClan, cbNewGame, cbAlsoComment, cboVibrate, cboSound, cboLight;
	private NetworkOperator networkOperator;
	/**
	 * Created afresh by each saveSettings call and dismissed by whichever save callback runs, so
	 * both callbacks rely on saveSettings having set it.
	 */
	private ProgressDialog dialog;


    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment AppSettingsFragment.
     */
    public static AppSettingsFragment newInstance() {
        AppSettingsFragment fragment = new AppSettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_notification_settings, null);

        cbLike = (CheckBox) mParent.findViewById(R.id.cbo_like);
        cbComment = (CheckBox) mParent.findViewById(R.id.cbo_comment);
        cbShare = (CheckBox) mParent.findViewById(R.id.cbo_share);
        cbMention = (CheckBox) mParent.findViewById(R.id.cbo_mention);
        cbTag = (CheckBox) mParent.findViewById(R.id.cbo_tag_me_photo);
        cbCommentTag = (CheckBox) mParent.findViewById(R.id.cbo_comment_tagged_photo);
        cbFollow = (CheckBox) mParent.findViewById(R.id.cbo_follow);
        cbClanNewPost = (CheckBox) mParent.findViewById(R.id.cbo_clan_new_post);
        cbInviteClan = (CheckBox) mParent.findViewById(R.id.cbo_invite_clan);
        cbNewGame = (CheckBox) mParent.findViewById(R.id.cbo_new_game);
		cbAlsoComment = (CheckBox) mParent.findViewById(R.id.cbo_also_comment);

		cboVibrate = (CheckBox) mParent.findViewById(R.id.cbo_vibrate);
		cboSound = (CheckBox) mParent.findViewById(R.id.cbo_sound);
		cboLight = (CheckBox) mParent.findViewById(R.id.cbo_light);

        rlLike = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_like);
        rlComment = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_comment);
        rlShare = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_share);
        rlMention = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_mention);
        rlTag = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_tag_me_photo);
        rlCommentTag = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_comment_tagged_photo);
        rlFollow = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_follow);
        rlClanNewPost = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_clan_new_post);
        rlInviteClan = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_invite_clan);
        rlNewGame = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_new_game);
        rlAlsoComment = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_also_comment);

		rlVibrate = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_vibrate);
		rlSound = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_sound);
		rlLight = (RelativeLayout) mParent.findViewById(R.id.layout_cbo_light);

		loading = (ProgressView) mParent.findViewById(R.id.loading);
		content = mParent.findViewById(R.id.content);

		ButtonRectangle btnSave = (ButtonRectangle) mParent.findViewById(R.id.btn_save);
		btnSave.setRippleSpeed(48.0f);
		btnSave.setOnClickListener(this);

		rlLike.setOnClickListener(this);
		rlComment.setOnClickListener(this);
		rlShare.setOnClickListener(this);
		rlMention.setOnClickListener(this);
        rlTag.setOnClickListener(this);
        rlCommentTag.setOnClickListener(this);
		rlFollow.setOnClickListener(this);
		rlClanNewPost.setOnClickListener(this);
		rlInviteClan.setOnClickListener(this);
		rlNewGame.setOnClickListener(this);
		rlAlsoComment.setOnClickListener(this);

		rlVibrate.setOnClickListener(this);
		rlSound.setOnClickListener(this);
		rlLight.setOnClickListener(this);

		// The listener persists every change of the box, including programmatic setChecked calls
		// from setSettingsStatus and onClick, so the stored preference follows the box.
		cboVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Prefs.with(mContext).save("chatVibrate", b);
			}
		});
		cboSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Prefs.with(mContext).save("chatSound", b);
			}
		});
		cboLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				Prefs.with(mContext).save("chatLight", b);
			}
		});

		// The content stays hidden behind the spinner until loadSettingsSuccess swaps their
		// visibility.
		loading.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
        return mParent;
    }

	@Override
	public void initVariables() {
		// Runs from the base onCreate, before loadData, which needs this operator to be set.
		networkOperator = NetworkOperator.getInstance().init(mContext);
	}

	@Override
	public void loadData() {
		// The request is tagged with TAG so that onDetach can cancel it before the handlers touch
		// the views of a detached fragment.
		networkOperator.loadSettings(TAG, loadSettingsSuccess(), loadSettingsError());
	}

	/**
	 * On failure only a snackbar is shown; the checkboxes keep their current state.
	 */
	private Response.ErrorListener loadSettingsError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
				SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
			}
		};
	}

	private Response.Listener<JSONObject> loadSettingsSuccess() {
		return new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.d(TAG, jsonObject.toString());

				// Success needs both status true and errorCode 0. For example, status true with
				// errorCode 3 shows the server's message instead. A missing key throws
				// JSONException, which is only logged.
				try {
					final boolean ok = jsonObject.getBoolean("status");
					final int errorCode = jsonObject.getInt("errorCode");
					if (ok && errorCode == 0) {
						final NotificationSettings notificationSettings = JsonUtil.parseNotificationSettings(jsonObject);
						setSettingsStatus(notificationSettings);
					} else {
						SnackBarManager.showMultiLine(getActivity(), jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This runs after the try, so the content is revealed whether the settings were
				// applied, the server reported an error, or parsing failed.
				content.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Copies the eleven server flags onto their boxes, then reads the chat options from Prefs,
	 * defaulting to true when a key was never saved; any box that changes here fires its listener
	 * and writes the value back.
	 */
	private void setSettingsStatus(NotificationSettings notificationSettings) {
		cbLike.setChecked(notificationSettings.isLike());
		cbComment.setChecked(notificationSettings.isComment());
		cbShare.setChecked(notificationSettings.isShare());
		cbMention.setChecked(notificationSettings.isMention());
		cbAlsoComment.setChecked(notificationSettings.isAlsoComment());
		cbClanNewPost.setChecked(notificationSettings.isClanNewPost());
		cbFollow.setChecked(notificationSettings.isFollow());
		cbInviteClan.setChecked(notificationSettings.isInviteClan());
		cbTag.setChecked(notificationSettings.isTagPhoto());
		cbCommentTag.setChecked(notificationSettings.isCommentTagPhoto());
		cbNewGame.setChecked(notificationSettings.isNewGame());

		cboVibrate.setChecked(Prefs.with(mContext).getBoolean("chatVibrate", true));
		cboSound.setChecked(Prefs.with(mContext).getBoolean("chatSound", true));
		cboLight.setChecked(Prefs.with(mContext).getBoolean("chatLight", true));
	}

	private void saveSettings() {
		// Each box becomes 1 when checked and 0 otherwise; for example, like checked and share
		// unchecked give like=1 and share=0. The values are passed positionally to
		// saveNotificationSettings.
		int alsoComment = cbAlsoComment.isChecked() ? 1 : 0;
		int like = cbLike.isChecked() ? 1 : 0;
		int share = cbShare.isChecked() ? 1 : 0;
		int mention = cbMention.isChecked() ? 1 : 0;
		int tag = cbTag.isChecked() ? 1 : 0;
		int commentTag = cbCommentTag.isChecked() ? 1 : 0;
		int follow = cbFollow.isChecked() ? 1 : 0;
		int inviteClan = cbInviteClan.isChecked() ? 1 : 0;
		int clanNewPost = cbClanNewPost.isChecked() ? 1 : 0;
		int comment = cbComment.isChecked() ? 1 : 0;
		int newGame = cbNewGame.isChecked() ? 1 : 0;

		// The dialog stays up until either save callback dismisses it.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(getString(R.string.loading));
		dialog.show();

		networkOperator.saveNotificationSettings("", alsoComment, like, comment, share, mention, tag, commentTag, follow, inviteClan, clanNewPost, newGame, saveSettingSuccess(), saveSettingError());
	}

	private Response.ErrorListener saveSettingError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
				dialog.dismiss();
				SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
			}
		};
	}

	private Response.Listener<JSONObject> saveSettingSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.d(TAG, jsonObject.toString());

				// The dialog is dismissed first on every response, including ones whose JSON fails
				// to parse. Unlike the load handler, a parse failure here also shows the
				// connection error.
				dialog.dismiss();
				try {
					final boolean ok = jsonObject.getBoolean("status");
					final int errorCode = jsonObject.getInt("errorCode");
					if (ok && errorCode == 0) {
						SnackBarManager.showMultiLine(getActivity(), R.string.save_settings_success);
					} else {
						SnackBarManager.showMultiLine(getActivity(), jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
				}
			}
		};
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Save sends the current checkbox states and leaves the boxes themselves unchanged.
			case R.id.btn_save:
				saveSettings();
				break;
			// Chat rows toggle their box and save the new state straight away; setChecked also
			// fires the box listener, which stores the same value.
			case R.id.layout_cbo_vibrate:
				cboVibrate.setChecked(cboVibrate.isChecked() ? false : true);
				Prefs.with(mContext).save("chatVibrate", cboVibrate.isChecked());
				break;
			case R.id.layout_cbo_sound:
				cboSound.setChecked(cboSound.isChecked() ? false : true);
				Prefs.with(mContext).save("chatSound", cboSound.isChecked());
				break;
			case R.id.layout_cbo_light:
				cboLight.setChecked(cboLight.isChecked() ? false : true);
				Prefs.with(mContext).save("chatLight", cboLight.isChecked());
				break;
			// Server-backed rows only flip the box locally, and nothing reaches the server until
			// Save is pressed.
			case R.id.layout_cbo_comment:
				cbComment.setChecked(cbComment.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_like:
				cbLike.setChecked(cbLike.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_share:
				cbShare.setChecked(cbShare.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_mention:
				cbMention.setChecked(cbMention.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_also_comment:
				cbAlsoComment.setChecked(cbAlsoComment.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_tag_me_photo:
				cbTag.setChecked(cbTag.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_comment_tagged_photo:
				cbCommentTag.setChecked(cbCommentTag.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_follow:
				cbFollow.setChecked(cbFollow.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_clan_new_post:
				cbClanNewPost.setChecked(cbClanNewPost.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_invite_clan:
				cbInviteClan.setChecked(cbInviteClan.isChecked() ? false : true);
				break;
			case R.id.layout_cbo_new_game:
				cbNewGame.setChecked(cbNewGame.isChecked() ? false : true);
				break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels requests queued under TAG, which is the tag the settings load uses.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
}
