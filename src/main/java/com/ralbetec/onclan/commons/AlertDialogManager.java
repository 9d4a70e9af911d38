/*
 * Builds and shows the app's AlertDialogs from static helpers: a retry/delete choice for a failed
 * message, a post-report form, a generic item list and a translator language list. Each helper
 * builds its view and shows the dialog at once. Only the report dialog keeps state, storing itself
 * in a static field so its own button can close it. A report is sent through NetworkOperator with
 * Volley listeners made by success and fail.
 */
package com.ralbetec.onclan.commons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.LangAdapter;
import com.ralbetec.onclan.model.SupportedLanguage;
import com.ralbetec.onclan.network.NetworkOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertDialogManager {
	/**
	 * Holds the dialog most recently shown by showReportDialog, so the report button dismisses
	 * whichever report dialog was opened last.
	 */
	private static AlertDialog alertDialog;

	public static void showMessageFailOptionsDialog(Context context, DialogInterface.OnClickListener listener) {
		// The listener receives the tapped index: 0 for retry, 1 for delete.
		String[] items = {context.getString(R.string.retry), context.getString(R.string.delete)};
		showItemsDialog(context, "", items, listener);
	}

	public static void showReportDialog(final Context context, final NetworkOperator networkOperator, final String postId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.report);

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.layout_report_post, null);

		final Spinner spinner = (Spinner) root.findViewById(R.id.spn_report_type);
		final EditText editText = (EditText) root.findViewById(R.id.edit_reason);
		Button btnReport = (Button) root.findViewById(R.id.btn_report);
		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String type;
				// Positions 0 to 3 map to spam, scam, harmful and adult; any other position,
				// including no selection, becomes other.
				switch (spinner.getSelectedItemPosition()) {
					case 0:
						type = "spam";
						break;
					case 1:
						type = "scam";
						break;
					case 2:
						type = "harmful";
						break;
					case 3:
						type = "adult";
						break;
					default:
						type = "other";
						break;
				}
				networkOperator.reportPost("", postId, type, editText.getText().toString(), success(context), fail(context));
				// Dismisses right after the request is queued, without waiting for the server's
				// reply.
				alertDialog.dismiss();
			}
		});
		builder.setView(root);
		// Must run before the button can be clicked, because the click handler reads this field to
		// dismiss.
		alertDialog = builder.show();
	}

	private static Response.Listener<JSONObject> success(final Context context) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jso) {
				try {
					boolean status = jso.getBoolean("status");
					int errorCode = jso.getInt("errorCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private static Response.ErrorListener fail(final Context context) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				String s = volleyError.getLocalizedMessage();
				if (s != null) {
				}
			}
		};
	}

	public static void showItemsDialog(Context context, String title, String[] items, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, onClickListener);
		builder.show();
	}

	public static void showTranslatorSettings(Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.translator);

		LayoutInflater inflater = LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.translator_settings, null);
		ListView listView = (ListView) rootView.findViewById(R.id.list_lang);
		listView.setBackgroundColor(context.getResources().getColor(R.color.white));
		// 1 is single-choice mode, so at most one language stays checked.
		listView.setChoiceMode(1);

		Locale[] locales = Locale.getAvailableLocales();
		List<SupportedLanguage> supportedLanguages = new ArrayList<>();
		for (Locale locale : locales) {
			// Each name is shown in its own language, e.g. a fr_FR locale yields français with
			// code fr.
			SupportedLanguage supportedLanguage = new SupportedLanguage(locale.getDisplayLanguage(new Locale(locale.getLanguage())), locale.getLanguage());
			// Locales sharing a language, such as en_US and en_GB, give equal name and code;
			// contains skips repeats as far as SupportedLanguage equality allows.
			if (!supportedLanguages.contains(supportedLanguage))
				supportedLanguages.add(supportedLanguage);
		}
		LangAdapter adapter = new LangAdapter(context, R.layout.language_item, supportedLanguages);
		listView.setAdapter(adapter);
		alert.setView(rootView);
		alert.show();
	}
}
