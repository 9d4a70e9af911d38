/*
 * Maps Sticker objects to the STICKER table for greenDAO. It holds the DDL and binds entity fields
 * to statements by column position. It also rebuilds entities from cursor rows starting at a given
 * offset. Column positions 0 to 3 in Properties, the CREATE TABLE text, bindValues (1 to 4,
 * 1-based) and both readEntity methods must stay in the same order. A cached parameterized query
 * lists the stickers of one pack.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "STICKER".
*/
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The index is the column position readEntity uses relative to its offset, and the true
         * flag marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StickerId = new Property(1, String.class, "stickerId", false, "STICKER_ID");
        public final static Property StickerUrl = new Property(2, String.class, "stickerUrl", false, "STICKER_URL");
        public final static Property StickerPackId = new Property(3, long.class, "stickerPackId", false, "STICKER_PACK_ID");
    }

    /**
     * Built once on first use and shared. Each call runs a per-thread copy obtained through
     * forCurrentThread.
     */
    private Query<Sticker> stickerPack_StickersQuery;

    public StickerDao(DaoConfig config) {
        super(config);
    }
    
    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'STICKER' and does
        // nothing if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's row id, which is why
        // updateKeyAfterInsert can copy the returned row id into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'STICKER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'STICKER_ID' TEXT," + // 1: stickerId
                "'STICKER_URL' TEXT," + // 2: stickerUrl
                "'STICKER_PACK_ID' INTEGER NOT NULL );"); // 3: stickerPackId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        // The statement is reused across entities and a null field skips its bind, so without
        // clearing it would keep the previous entity's value instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(2, stickerId);
        }
 
        String stickerUrl = entity.getStickerUrl();
        if (stickerUrl != null) {
            stmt.bindString(3, stickerUrl);
        }
        // Bound with no null check because the field is a primitive long and the column is NOT
        // NULL.
        stmt.bindLong(4, entity.getStickerPackId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads relative to offset because a joined query may place this entity's columns after
        // another table's.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // stickerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stickerUrl
            cursor.getLong(offset + 3) // stickerPackId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStickerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStickerUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStickerPackId(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes address the inserted
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Sticker entity) {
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
    
    /** Internal query for the stickers belonging to a StickerPack. */
    public List<Sticker> _queryStickerPack_Stickers(long stickerPackId) {
        // The lock guards only the one-time build of the shared query. Running it happens outside
        // the lock on a thread-local copy.
        synchronized (this) {
            if (stickerPack_StickersQuery == null) {
                QueryBuilder<Sticker> queryBuilder = queryBuilder();
                // eq(null) is a placeholder filled by setParameter(0, ...) on each call. Passing
                // 12, for example, lists the rows whose STICKER_PACK_ID is 12.
                queryBuilder.where(Properties.StickerPackId.eq(null));
                stickerPack_StickersQuery = queryBuilder.build();
            }
        }
        Query<Sticker> query = stickerPack_StickersQuery.forCurrentThread();
        query.setParameter(0, stickerPackId);
        return query.list();
    }

}
