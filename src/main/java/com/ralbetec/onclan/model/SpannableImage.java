package com.ralbetec.onclan.model;

/** A part of a text drawn as an image (a drawable resource). */
public class SpannableImage extends SpannableObject {

    private int imageRes;

    public SpannableImage(String text, String id, String type, int imageRes) {
        super(text, id, type);
        this.imageRes = imageRes;
    }

    public int getImageRes() {
        return imageRes;
    }
}
