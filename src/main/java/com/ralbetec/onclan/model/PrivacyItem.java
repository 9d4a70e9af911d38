package com.ralbetec.onclan.model;

/** A privacy choice of a post: its icon and name. */
public class PrivacyItem {

    private int iconId;
    private String name;

    public PrivacyItem(int iconResId, String name) {
        this.iconId = iconResId;
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public String getName() {
        return name;
    }
}
