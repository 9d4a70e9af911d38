/*
 * Plain holder for one row of the SEARCH_HISTORY table, read and written by SearchHistoryDao in
 * the column order of its seven fields. Every field is a nullable object type, so any of them may
 * be null.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table SEARCH_HISTORY: a person, game or clan opened from search. */
public class SearchHistory {

    /**
     * Null until SearchHistoryDao inserts the row and writes back the row id that SQLite assigned.
     */
    private Long id;
    private String objectId;
    private String name;
    private String avatar;
    /**
     * Stored as free text; this class does not restrict which values it holds.
     */
    private String type;
    /**
     * extra1 and extra2 are free text columns whose meaning this class does not fix.
     */
    private String extra1;
    private String extra2;

    public SearchHistory() {
    }

    public SearchHistory(Long id) {
        this.id = id;
    }

    public SearchHistory(Long id, String objectId, String name, String avatar, String type, String extra1, String extra2) {
        this.id = id;
        this.objectId = objectId;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }
}
