/*
 * Plain mutable holder of one gift code's id, name, image, expiry text and game id, with nothing
 * beyond getters and setters.
 */
package com.ralbetec.onclan.model;

/** A gift code offered by a game, shown in the game's feed. */
public class GiftCode {

    private String id;
    private String name;
    private String image;
    /**
     * Stored as a String, so any ordering or expiry check has to parse it first.
     */
    private String expire;
    private String gameId;

    public GiftCode() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
