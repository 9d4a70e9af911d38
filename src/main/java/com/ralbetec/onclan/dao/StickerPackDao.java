/*
 * Maps StickerPack objects to the STICKER_PACK SQLite table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues writes an entity's four fields into a
 * prepared statement, and readKey and the readEntity pair turn a cursor row back into fields.
 * createTable, Properties, bindValues (1-based parameters) and the read methods (0-based offsets
 * from the row start) share one column order, so adding a column means changing all of them
 * together. After an insert, updateKeyAfterInsert copies the generated row id back into the
 * entity.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "STICKER_PACK". */
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    /**
     * Must match the table name used in the SQL strings below.
     */
    public static final String TABLENAME = "STICKER_PACK";

    /** Properties of entity StickerPack; ordinals follow the column order of createTable. */
    public static class Properties {
        /**
         * The true flag marks _id as the primary key; ordinals are the cursor column positions,
         * e.g. Name is 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerPackId = new Property(1, String.class, "stickerPackId", false, "STICKER_PACK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property TabIcon = new Property(3, String.class, "tabIcon", false, "TAB_ICON");
    }

    public StickerPackDao(DaoConfig config) {
        super(config);
    }

    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement leaves an existing table alone; without it SQLite raises
        // an error if STICKER_PACK already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER_PACK' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'STICKER_PACK_ID' TEXT," + // 1: stickerPackId
                "'NAME' TEXT," + // 2: name
                "'TAB_ICON' TEXT );"); // 3: tabIcon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER_PACK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        // Resets every parameter to NULL first, so a field that is null now is stored as NULL
        // rather than keeping a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then assigns the INTEGER PRIMARY KEY
        // itself.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String stickerPackId = entity.getStickerPackId();
        if (stickerPackId != null) {
            stmt.bindString(2, stickerPackId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String tabIcon = entity.getTabIcon();
        if (tabIcon != null) {
            stmt.bindString(4, tabIcon);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, e.g. with offset 4 the key comes
        // from column 4; isNull is checked because getLong on NULL gives 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        StickerPack entity = new StickerPack( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stickerPackId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // tabIcon
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerPackId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTabIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        // Writes the row id SQLite generated back into the entity so that later updates and
        // deletes find the row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(StickerPack entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
