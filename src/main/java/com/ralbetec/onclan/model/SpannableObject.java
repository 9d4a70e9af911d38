package com.ralbetec.onclan.model;

/** A clickable part of a text: its text, the id of the object it opens and that object's type. */
public class SpannableObject {

    private String text;
    private String id;
    private String type;

    public SpannableObject(String text, String id, String type) {
        this.text = text;
        this.id = id;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
