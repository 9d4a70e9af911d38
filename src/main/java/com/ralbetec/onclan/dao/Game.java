/*
 * Holds one row of the GAME table, a game id paired with a package name, as a bean that GameDao
 * fills by constructor and setters. A null id lets SQLite assign the row id on insert.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table GAME: a game known on this device. */
public class Game {

    private Long id;
    private String gameId;
    private String packageName;

    public Game() {
    }

    public Game(Long id) {
        this.id = id;
    }

    public Game(Long id, String gameId, String packageName) {
        this.id = id;
        this.gameId = gameId;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
