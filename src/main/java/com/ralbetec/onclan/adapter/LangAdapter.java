/*
 * Lists SupportedLanguage rows and checks the one whose code equals the saved translateLang
 * preference. A row tap saves that language's code and redraws every row, so the check moves to
 * it.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.SupportedLanguage;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

/**
 * Languages to translate chat messages into, the chosen one checked. A tap makes that language the
 * "translateLang" preference.
 */
public class LangAdapter extends ArrayAdapter<SupportedLanguage> {

    private LayoutInflater inflater;
    private int resource;
    /**
     * In-memory copy of the preference, kept in step on each tap so getView need not read
     * preferences for every row.
     */
    private String selectedCode;

    /**
     * Caches the row's views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        TextView name;
        CompoundButton check;
    }

    public LangAdapter(Context context, int resource, List<SupportedLanguage> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        // Same default as the chat's translation.
        selectedCode = Prefs.with(context).getString("translateLang", "en");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.check = (CompoundButton) convertView.findViewById(R.id.check);
            // The row takes the taps, so the button only shows the choice.
            holder.check.setClickable(false);
            holder.check.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SupportedLanguage language = getItem(position);
        holder.name.setText(language.getDisplayName());
        // TextUtils.equals treats two nulls as equal and does not throw when the language code is
        // null.
        holder.check.setChecked(TextUtils.equals(language.getLanguageCode(), selectedCode));
        // Rebound on every call because rows are recycled; the listener must capture this
        // position's language, not the one the view showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCode = language.getLanguageCode();
                Prefs.with(getContext()).save("translateLang", selectedCode);
                // Redraws all rows so the old check clears and the new one appears.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
