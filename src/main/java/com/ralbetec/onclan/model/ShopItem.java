/*
 * Mutable bean for one shop sticker pack: the no-arg constructor leaves every field null, 0 or
 * false, and setters fill them afterwards. Getters expose the id, name, icon, author, screenshots,
 * value and bought flag. hot, total, totalBuy and type are only written in this class.
 */
package com.ralbetec.onclan.model;

/** A sticker pack offered in the shop. */
public class ShopItem {

    private String stickerId;
    private String name;
    private String icon;
    private String author;
    /**
     * The screenshot array is stored and returned by reference, so later changes to the array that
     * was passed in or handed out show up in this item.
     */
    private String[] screenShot;
    private int value;
    private boolean bought;
    private boolean hot;
    private int total;
    private int totalBuy;
    private String type;

    public ShopItem() {
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String[] getScreenShot() {
        return screenShot;
    }

    public void setScreenShot(String[] screenShot) {
        this.screenShot = screenShot;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isBought() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTotalBuy(int totalBuy) {
        this.totalBuy = totalBuy;
    }

    public void setType(String type) {
        this.type = type;
    }
}
