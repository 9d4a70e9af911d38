/*
 * Maps NotificationMessage objects to the NOTIFICATION_MESSAGE table for greenDAO's AbstractDao.
 * bindValues writes a row, and readEntity or readKey reads one back, always in the column order
 * id, NOTIFICATION_ID, MESSAGE. NOTIFICATION_ID is the only NOT NULL column besides the key, so it
 * is bound and read without null checks. id and MESSAGE may be NULL.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "NOTIFICATION_MESSAGE". */
public class NotificationMessageDao extends AbstractDao<NotificationMessage, Long> {

    public static final String TABLENAME = "NOTIFICATION_MESSAGE";

    /** Properties of entity NotificationMessage; ordinals follow the column order of createTable. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Typed as primitive long because the column is NOT NULL.
         */
        public final static Property NotificationId = new Property(1, long.class, "notificationId", false, "NOTIFICATION_ID");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
    }

    public NotificationMessageDao(DaoConfig config) {
        super(config);
    }

    public NotificationMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS turns creation on an existing table into a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on NOTIFICATION_ID rejects any insert that leaves slot 2 unbound; bindValues
        // always fills it.
        db.execSQL("CREATE TABLE " + constraint + "'NOTIFICATION_MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'NOTIFICATION_ID' INTEGER NOT NULL," + // 1: notificationId
                "'MESSAGE' TEXT );"); // 2: message
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationMessage entity) {
        // Clearing first makes a null id or message become NULL instead of reusing the last bound
        // value; indexes are ordinal plus one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally, including the value 0, since the primitive cannot be null.
        stmt.bindLong(2, entity.getNotificationId());

        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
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
    public NotificationMessage readEntity(Cursor cursor, int offset) {
        // Three columns from offset; notificationId skips the isNull check because its column is
        // NOT NULL.
        NotificationMessage entity = new NotificationMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // notificationId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // message
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NotificationMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Must stay in the same order as the constructor-based readEntity.
        entity.setNotificationId(cursor.getLong(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NotificationMessage entity, long rowId) {
        // Stores the row id SQLite assigned so that getKey returns it afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(NotificationMessage entity) {
        // Null for a null entity or one not yet holding an id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Marks entities as settable, which the three-argument readEntity relies on.
        return true;
    }

}
