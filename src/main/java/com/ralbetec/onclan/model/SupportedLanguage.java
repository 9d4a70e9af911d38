/*
 * Immutable pair of display name and code. Both equals and hashCode use both fields, so instances
 * work as keys in hash-based collections.
 */
package com.ralbetec.onclan.model;

import android.text.TextUtils;

/** A translation target language: its name in that language and its ISO code. */
public class SupportedLanguage {

    private String displayName;
    private String languageCode;

    public SupportedLanguage(String displayName, String languageCode) {
        this.displayName = displayName;
        this.languageCode = languageCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SupportedLanguage)) {
            return false;
        }
        SupportedLanguage other = (SupportedLanguage) o;
        // TextUtils.equals treats two nulls as equal, so two languages whose codes are both null
        // and whose names match compare equal.
        return TextUtils.equals(displayName, other.displayName) && TextUtils.equals(languageCode, other.languageCode);
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so any two instances that are equal under equals also get
        // the same hash.
        return (displayName == null ? 0 : displayName.hashCode()) * 31 + (languageCode == null ? 0 : languageCode.hashCode());
    }
}
