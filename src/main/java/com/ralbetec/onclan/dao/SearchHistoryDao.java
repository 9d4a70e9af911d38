/*
 * Maps SearchHistory objects to the seven-column SEARCH_HISTORY table for greenDAO's AbstractDao,
 * which calls bindValues to write rows and readEntity or readKey to read them. The column order
 * (id, OBJECT_ID, NAME, AVATAR, TYPE, EXTRA1, EXTRA2) is shared by Properties, createTable,
 * bindValues and both readEntity methods, so a new column must be added to each in the same
 * position. All columns accept NULL, so every value is bound or read only after a null check.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "SEARCH_HISTORY". */
public class SearchHistoryDao extends AbstractDao<SearchHistory, Long> {

    /**
     * Must match the table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "SEARCH_HISTORY";

    /** Properties of entity SearchHistory; ordinals follow the column order of createTable. */
    public static class Properties {
        /**
         * Ordinals 0 to 6 give each column's cursor position relative to offset; bind indexes are
         * these plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(3, String.class, "avatar", false, "AVATAR");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Extra1 = new Property(5, String.class, "extra1", false, "EXTRA1");
        public final static Property Extra2 = new Property(6, String.class, "extra2", false, "EXTRA2");
    }

    public SearchHistoryDao(DaoConfig config) {
        super(config);
    }

    public SearchHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes creating an existing table a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is the row id, which SQLite assigns when inserted as NULL.
        // The six other columns are unconstrained TEXT.
        db.execSQL("CREATE TABLE " + constraint + "'SEARCH_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'OBJECT_ID' TEXT," + // 1: objectId
                "'NAME' TEXT," + // 2: name
                "'AVATAR' TEXT," + // 3: avatar
                "'TYPE' TEXT," + // 4: type
                "'EXTRA1' TEXT," + // 5: extra1
                "'EXTRA2' TEXT );"); // 6: extra2
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SEARCH_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SearchHistory entity) {
        // Clearing the reused statement first makes every field skipped for null be written as
        // NULL. Index is ordinal plus one, so extra2 (ordinal 6) binds at 7.
        stmt.clearBindings();

        // A null id is left unbound so SQLite generates the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(4, avatar);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String extra1 = entity.getExtra1();
        if (extra1 != null) {
            stmt.bindString(6, extra1);
        }

        String extra2 = entity.getExtra2();
        if (extra2 != null) {
            stmt.bindString(7, extra2);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a NULL key rather than reading it as 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SearchHistory readEntity(Cursor cursor, int offset) {
        // Reads seven consecutive columns starting at offset. With offset 3 in a joined row, id is
        // column 3, type column 7 and extra2 column 9. Each value is null-checked because no
        // column is NOT NULL.
        SearchHistory entity = new SearchHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // avatar
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // extra1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // extra2
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SearchHistory entity, int offset) {
        // Same order and null handling as the constructor-based readEntity, applied to an existing
        // instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAvatar(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setExtra1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setExtra2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SearchHistory entity, long rowId) {
        // Stores the row id SQLite produced so later updates and deletes can use getKey.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SearchHistory entity) {
        // Null for a null entity or one whose id has not been set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Entities are mutable through setters, which lets the base class refill an existing
        // instance.
        return true;
    }

}
