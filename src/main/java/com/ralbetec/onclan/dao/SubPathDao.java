/*
 * Persists SubPath objects in the two-column SUB_PATH table using greenDAO's AbstractDao.
 * bindValues fills statement parameters 1 and 2 from id and path, the readEntity methods read
 * columns offset+0 and offset+1 back, and updateKeyAfterInsert stores the generated row id on the
 * entity. The Properties ordinals, the CREATE TABLE column order and these indices must stay
 * aligned.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "SUB_PATH". */
public class SubPathDao extends AbstractDao<SubPath, Long> {

    public static final String TABLENAME = "SUB_PATH";

    /** Properties of entity SubPath; ordinals follow the column order of createTable. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 matches cursor column offset+1 and statement parameter 2.
         */
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
    }

    public SubPathDao(DaoConfig config) {
        super(config);
    }

    public SubPathDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is false, creation fails if SUB_PATH already exists; when true, an
        // existing table is kept as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUB_PATH' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'PATH' TEXT );"); // 1: path
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUB_PATH'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SubPath entity) {
        // Clearing first means a null path is stored as NULL instead of a value left from an
        // earlier binding.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _id column is NULL, so a row without a key yields no key rather
        // than the 0 that getLong would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SubPath readEntity(Cursor cursor, int offset) {
        SubPath entity = new SubPath( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // path
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SubPath entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SubPath entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SubPath entity) {
        // Tolerates a null entity; an entity not yet inserted also returns null because its id is
        // unset.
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
