/*
 * Message subtype carrying a sticker id and URL; the one-argument constructor sets only the id, so
 * the URL stays null until setStickerUrl is called.
 */
package com.ralbetec.onclan.model;

/** A chat message showing one sticker. */
public class StickerMessage extends Message {

    private String stickerId;
    private String stickerUrl;

    public StickerMessage() {
    }

    public StickerMessage(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    public void setStickerUrl(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }
}
