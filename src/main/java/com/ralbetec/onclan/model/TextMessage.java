/*
 * Message subtype holding the original text, a colour string and a translation. The translated
 * flag is kept apart from translatedText, so setting either one leaves the other unchanged.
 */
package com.ralbetec.onclan.model;

/** A chat text message in a colour, optionally shown translated. */
public class TextMessage extends Message {

    private String text;
    /**
     * The colour is stored as a string and is not parsed or checked here.
     */
    private String textColor;
    private String translatedText;
    private boolean translated;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }
}
