/*
 * Holds one sticker pack row: the id, pack identifier, name and tab icon are the columns
 * StickerPackDao binds and reads, while the sticker list and icon resource exist only on the
 * object.
 */
package com.ralbetec.onclan.dao;

import java.util.List;

/** Entity mapped to table STICKER_PACK; its stickers are kept in memory only. */
public class StickerPack {

    private Long id;
    private String stickerPackId;
    private String name;
    private String tabIcon;
    /**
     * Not a table column; the DAO neither binds nor reads it.
     */
    private int iconRes;
    /**
     * StickerPackDao never fills this list, so a loaded pack has a null list until setStickerList
     * is called.
     */
    private List<Sticker> stickerList;

    public StickerPack() {
    }

    public StickerPack(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order that StickerPackDao.readEntity passes, with id
     * first.
     */
    public StickerPack(Long id, String stickerPackId, String name, String tabIcon) {
        this.id = id;
        this.stickerPackId = stickerPackId;
        this.name = name;
        this.tabIcon = tabIcon;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(String stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public List<Sticker> getStickerList() {
        return stickerList;
    }

    public void setStickerList(List<Sticker> stickerList) {
        this.stickerList = stickerList;
    }
}
