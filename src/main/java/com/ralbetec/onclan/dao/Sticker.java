/*
 * A plain entity for one row of the STICKER table. It holds a nullable Long id, a sticker id and
 * URL, and the owning pack id as a primitive long. The four-argument constructor is the one
 * StickerDao uses when reading a row. emojiCharacter and localStickerId are set only through their
 * setters.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table STICKER. */
public class Sticker {

    /**
     * Null until the entity is inserted. StickerDao leaves a null key unbound so SQLite assigns
     * one, then writes the row id back here.
     */
    private Long id;
    private String stickerId;
    private String stickerUrl;
    /**
     * Primitive to match the NOT NULL column, so a Sticker built without it has pack id 0 until
     * set.
     */
    private long stickerPackId;

    private String emojiCharacter;
    private String localStickerId;

    public Sticker() {
    }

    public Sticker(Long id) {
        this.id = id;
    }

    public Sticker(Long id, String stickerId, String stickerUrl, long stickerPackId) {
        this.id = id;
        this.stickerId = stickerId;
        this.stickerUrl = stickerUrl;
        this.stickerPackId = stickerPackId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getEmojiCharacter() {
        return emojiCharacter;
    }

    public void setEmojiCharacter(String emojiCharacter) {
        this.emojiCharacter = emojiCharacter;
    }

    public String getLocalStickerId() {
        return localStickerId;
    }

    public void setLocalStickerId(String localStickerId) {
        this.localStickerId = localStickerId;
    }
}
