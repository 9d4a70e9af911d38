/*
 * Maps UserEntity objects to rows of USER_ENTITY for greenDAO. createTable defines eight columns,
 * and bindValues writes an entity's fields into an insert or update statement. The readEntity and
 * readKey methods rebuild entities and keys from a cursor. All of them share one column order, so
 * Properties ordinals, SQL parameter positions and cursor offsets must stay aligned. After an
 * insert, the row id SQLite assigns is written back into the entity, and a lazily built, cached
 * query lists the users of one topic by its id.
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

/** DAO for table "USER_ENTITY". */
public class UserEntityDao extends AbstractDao<UserEntity, Long> {

    public static final String TABLENAME = "USER_ENTITY";

    /** Properties of entity UserEntity; ordinals follow the column order of createTable. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property Avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property DisplayName = new Property(3, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property AliasId = new Property(4, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property Status = new Property(5, String.class, "status", false, "STATUS");
        public final static Property Role = new Property(6, String.class, "role", false, "ROLE");
        public final static Property TopicId = new Property(7, long.class, "topicId", false, "TOPIC_ID");
    }

    /**
     * Built once on first use and then reused by every call to _queryTopicEntity_Users; its
     * creation is guarded by the lock on this DAO.
     */
    private Query<UserEntity> topicEntity_UsersQuery;

    public UserEntityDao(DaoConfig config) {
        super(config);
    }

    public UserEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When true, running creation against a database that already has the table does nothing
        // instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'USER_ID' TEXT," + // 1: userId
                "'AVATAR' TEXT," + // 2: avatar
                "'DISPLAY_NAME' TEXT," + // 3: displayName
                "'ALIAS_ID' TEXT," + // 4: aliasId
                "'STATUS' TEXT," + // 5: status
                "'ROLE' TEXT," + // 6: role
                "'TOPIC_ID' INTEGER NOT NULL );"); // 7: topicId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        // The statement is reused across entities, so this clears values bound for the previous
        // one; a field skipped below because it is null is then written as NULL rather than as an
        // older value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQL parameters count from 1, so each index is the Properties ordinal plus one; for
            // example userId, ordinal 1, binds at 2. A null id leaves the key unbound, so SQLite
            // assigns a new row id for the INTEGER PRIMARY KEY column.
            stmt.bindLong(1, id);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(4, displayName);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(5, aliasId);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(6, status);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(7, role);
        }
        // Bound unconditionally because the field is a primitive and its column is NOT NULL.
        stmt.bindLong(8, entity.getTopicId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, nonzero when it is read as
        // part of a wider row; column 0 of that range is the key, and NULL there yields a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public UserEntity readEntity(Cursor cursor, int offset) {
        // Each nullable column becomes null when the cursor holds NULL; topicId is read directly
        // because its column cannot be NULL.
        UserEntity entity = new UserEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // displayName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // aliasId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // role
            cursor.getLong(offset + 7) // topicId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserEntity entity, int offset) {
        // Overwrites every field of an existing instance in place, using the same offsets as the
        // constructing form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDisplayName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAliasId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRole(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTopicId(cursor.getLong(offset + 7));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        // Copies the generated row id into the entity, so later updates or deletes can find the
        // row by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(UserEntity entity) {
        // A null entity yields a null key instead of throwing.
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

    /** Internal query to resolve the "users" to-many relationship of TopicEntity. */
    public List<UserEntity> _queryTopicEntity_Users(long topicId) {
        // Only the one-time build is locked; without it, two threads arriving first at the same
        // time could each build and assign a query.
        synchronized (this) {
            if (topicEntity_UsersQuery == null) {
                QueryBuilder<UserEntity> queryBuilder = queryBuilder();
                // The condition is compiled with one parameter, index 0, whose value is supplied
                // on each call below.
                queryBuilder.where(Properties.TopicId.eq(null));
                topicEntity_UsersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance of the cached query, so setting the
        // parameter here does not disturb a call running on another thread.
        Query<UserEntity> query = topicEntity_UsersQuery.forCurrentThread();
        query.setParameter(0, topicId);
        return query.list();
    }

}
