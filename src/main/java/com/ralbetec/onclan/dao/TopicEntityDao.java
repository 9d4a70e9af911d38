/*
 * Stores TopicEntity objects in the 26-column TOPIC_ENTITY table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema, and bindValues copies each non-null field into a
 * prepared statement. readKey and the two readEntity methods rebuild fields from a cursor row,
 * either as a new object or into an existing one. createTable, Properties, bindValues and the read
 * methods share one column order, 0 to 25; bind parameters are that ordinal plus one, and cursor
 * columns are offset plus that ordinal. Strings are stored as TEXT, while the two Boolean flags
 * and qos go into INTEGER columns, and after an insert updateKeyAfterInsert gives the entity its
 * generated row id.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "TOPIC_ENTITY". */
public class TopicEntityDao extends AbstractDao<TopicEntity, Long> {

    /**
     * Must equal the name used in the CREATE and DROP statements below.
     */
    public static final String TABLENAME = "TOPIC_ENTITY";

    /** Properties of entity TopicEntity; ordinals follow the column order of createTable. */
    public static class Properties {
        /**
         * Only Id carries the primary-key flag; ordinals are the cursor column positions, e.g. Qos
         * is at 25.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TopicId = new Property(1, String.class, "topicId", false, "TOPIC_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property SubType = new Property(5, String.class, "subType", false, "SUB_TYPE");
        public final static Property PathPub = new Property(6, String.class, "pathPub", false, "PATH_PUB");
        public final static Property PathSub = new Property(7, String.class, "pathSub", false, "PATH_SUB");
        public final static Property CreatorId = new Property(8, String.class, "creatorId", false, "CREATOR_ID");
        public final static Property CreatorName = new Property(9, String.class, "creatorName", false, "CREATOR_NAME");
        public final static Property CreatorAvatar = new Property(10, String.class, "creatorAvatar", false, "CREATOR_AVATAR");
        public final static Property LastMessage = new Property(11, String.class, "lastMessage", false, "LAST_MESSAGE");
        public final static Property LastMessageUserId = new Property(12, String.class, "lastMessageUserId", false, "LAST_MESSAGE_USER_ID");
        public final static Property LastMessageAliasId = new Property(13, String.class, "lastMessageAliasId", false, "LAST_MESSAGE_ALIAS_ID");
        public final static Property LastMessageUserName = new Property(14, String.class, "lastMessageUserName", false, "LAST_MESSAGE_USER_NAME");
        public final static Property Time = new Property(15, String.class, "time", false, "TIME");
        public final static Property AliasId = new Property(16, String.class, "aliasId", false, "ALIAS_ID");
        public final static Property AliasName = new Property(17, String.class, "aliasName", false, "ALIAS_NAME");
        public final static Property AliasAvatar = new Property(18, String.class, "aliasAvatar", false, "ALIAS_AVATAR");
        public final static Property GameId = new Property(19, String.class, "gameId", false, "GAME_ID");
        public final static Property GameName = new Property(20, String.class, "gameName", false, "GAME_NAME");
        public final static Property GameIcon = new Property(21, String.class, "gameIcon", false, "GAME_ICON");
        public final static Property GamePackageName = new Property(22, String.class, "gamePackageName", false, "GAME_PACKAGE_NAME");
        /**
         * Declared Boolean but held as INTEGER 1 or 0 in the table, as bindValues and readEntity
         * show.
         */
        public final static Property Unread = new Property(23, Boolean.class, "unread", false, "UNREAD");
        public final static Property Notification = new Property(24, Boolean.class, "notification", false, "NOTIFICATION");
        /**
         * Ordinal 25 is the last column; a new column would take ordinal 26 and bind parameter 27.
         */
        public final static Property Qos = new Property(25, Integer.class, "qos", false, "QOS");
    }

    public TopicEntityDao(DaoConfig config) {
        super(config);
    }

    /**
     * Both constructors hand everything to AbstractDao; this one also passes the owning
     * DaoSession.
     */
    public TopicEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated create a no-op; without it, execSQL throws SQLException
        // when the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column other than _id carries a constraint, so every other column accepts NULL, which
        // is why each bind and read step checks for null.
        db.execSQL("CREATE TABLE " + constraint + "'TOPIC_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'TOPIC_ID' TEXT," + // 1: topicId
                "'NAME' TEXT," + // 2: name
                "'IMAGE' TEXT," + // 3: image
                "'TYPE' TEXT," + // 4: type
                "'SUB_TYPE' TEXT," + // 5: subType
                "'PATH_PUB' TEXT," + // 6: pathPub
                "'PATH_SUB' TEXT," + // 7: pathSub
                "'CREATOR_ID' TEXT," + // 8: creatorId
                "'CREATOR_NAME' TEXT," + // 9: creatorName
                "'CREATOR_AVATAR' TEXT," + // 10: creatorAvatar
                "'LAST_MESSAGE' TEXT," + // 11: lastMessage
                "'LAST_MESSAGE_USER_ID' TEXT," + // 12: lastMessageUserId
                "'LAST_MESSAGE_ALIAS_ID' TEXT," + // 13: lastMessageAliasId
                "'LAST_MESSAGE_USER_NAME' TEXT," + // 14: lastMessageUserName
                "'TIME' TEXT," + // 15: time
                "'ALIAS_ID' TEXT," + // 16: aliasId
                "'ALIAS_NAME' TEXT," + // 17: aliasName
                "'ALIAS_AVATAR' TEXT," + // 18: aliasAvatar
                "'GAME_ID' TEXT," + // 19: gameId
                "'GAME_NAME' TEXT," + // 20: gameName
                "'GAME_ICON' TEXT," + // 21: gameIcon
                "'GAME_PACKAGE_NAME' TEXT," + // 22: gamePackageName
                "'UNREAD' INTEGER," + // 23: unread
                "'NOTIFICATION' INTEGER," + // 24: notification
                "'QOS' INTEGER );"); // 25: qos
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an error from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TOPIC_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TopicEntity entity) {
        // Resets all 26 parameters to NULL first, so a field that is null now is stored as NULL
        // instead of a value bound for a previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving parameter 1 unbound stores NULL into the INTEGER PRIMARY KEY, so SQLite picks
        // the next row id; a set id is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String topicId = entity.getTopicId();
        if (topicId != null) {
            // Parameter numbers run one above the Properties ordinals: topicId has ordinal 1 and
            // binds at 2.
            stmt.bindString(2, topicId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }

        String subType = entity.getSubType();
        if (subType != null) {
            stmt.bindString(6, subType);
        }

        String pathPub = entity.getPathPub();
        if (pathPub != null) {
            // pathPub is ordinal 6, so parameter 7; pathSub follows at 8.
            stmt.bindString(7, pathPub);
        }

        String pathSub = entity.getPathSub();
        if (pathSub != null) {
            stmt.bindString(8, pathSub);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(9, creatorId);
        }

        String creatorName = entity.getCreatorName();
        if (creatorName != null) {
            stmt.bindString(10, creatorName);
        }

        String creatorAvatar = entity.getCreatorAvatar();
        if (creatorAvatar != null) {
            stmt.bindString(11, creatorAvatar);
        }

        String lastMessage = entity.getLastMessage();
        if (lastMessage != null) {
            // lastMessage and the three fields after it bind at 12 to 15, one past their ordinals
            // 11 to 14.
            stmt.bindString(12, lastMessage);
        }

        String lastMessageUserId = entity.getLastMessageUserId();
        if (lastMessageUserId != null) {
            stmt.bindString(13, lastMessageUserId);
        }

        String lastMessageAliasId = entity.getLastMessageAliasId();
        if (lastMessageAliasId != null) {
            stmt.bindString(14, lastMessageAliasId);
        }

        String lastMessageUserName = entity.getLastMessageUserName();
        if (lastMessageUserName != null) {
            stmt.bindString(15, lastMessageUserName);
        }

        String time = entity.getTime();
        if (time != null) {
            // time is bound as the text it holds, with no formatting.
            stmt.bindString(16, time);
        }

        String aliasId = entity.getAliasId();
        if (aliasId != null) {
            stmt.bindString(17, aliasId);
        }

        String aliasName = entity.getAliasName();
        if (aliasName != null) {
            stmt.bindString(18, aliasName);
        }

        String aliasAvatar = entity.getAliasAvatar();
        if (aliasAvatar != null) {
            stmt.bindString(19, aliasAvatar);
        }

        String gameId = entity.getGameId();
        if (gameId != null) {
            stmt.bindString(20, gameId);
        }

        String gameName = entity.getGameName();
        if (gameName != null) {
            stmt.bindString(21, gameName);
        }

        String gameIcon = entity.getGameIcon();
        if (gameIcon != null) {
            stmt.bindString(22, gameIcon);
        }

        String gamePackageName = entity.getGamePackageName();
        if (gamePackageName != null) {
            // gamePackageName is the last TEXT field: ordinal 22, parameter 23.
            stmt.bindString(23, gamePackageName);
        }

        Boolean unread = entity.getUnread();
        if (unread != null) {
            // Booleans become 1 or 0 in the INTEGER column, e.g. unread true binds 1 at parameter
            // 24; null leaves the parameter NULL, which readEntity turns back into null.
            stmt.bindLong(24, unread ? 1L : 0L);
        }

        Boolean notification = entity.getNotification();
        if (notification != null) {
            stmt.bindLong(25, notification ? 1L : 0L);
        }

        Integer qos = entity.getQos();
        if (qos != null) {
            // The Integer widens to long for bindLong, e.g. qos 1 binds as 1 at parameter 26, the
            // last one.
            stmt.bindLong(26, qos);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first because getLong on a NULL column gives 0 rather than null, and 0
        // would look like a real key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public TopicEntity readEntity(Cursor cursor, int offset) {
        // Column offset+k feeds constructor argument k, so this list must follow the constructor's
        // parameter order exactly. offset is nonzero when this entity's columns follow others in a
        // joined row, e.g. offset 5 puts topicId at column 6. The two flags read as true for any
        // non-zero value.
        TopicEntity entity = new TopicEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // topicId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // image
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // subType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pathPub
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // pathSub
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // creatorId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // creatorName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // creatorAvatar
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // lastMessage
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // lastMessageUserId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // lastMessageAliasId
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // lastMessageUserName
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // time
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // aliasId
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // aliasName
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // aliasAvatar
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // gameId
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // gameName
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // gameIcon
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // gamePackageName
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // unread
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // notification
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25) // qos
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TopicEntity entity, int offset) {
        // Overwrites every field of an existing instance from the row, id included, so a field
        // whose column is NULL becomes null instead of keeping its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTopicId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSubType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPathPub(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPathSub(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreatorId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreatorName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreatorAvatar(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastMessage(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLastMessageUserId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLastMessageAliasId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setLastMessageUserName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTime(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAliasId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAliasName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setAliasAvatar(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGameId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setGameName(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setGameIcon(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setGamePackageName(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        // Any non-zero stored value reads as true: 1 gives true, 0 gives false and NULL gives
        // null.
        entity.setUnread(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setNotification(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        // A NULL qos stays null instead of becoming the 0 that getInt would return.
        entity.setQos(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TopicEntity entity, long rowId) {
        // rowId is the key SQLite generated for the new row; storing it lets later updates,
        // deletes and refreshes address the entity by id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(TopicEntity entity) {
        // A null entity gives null instead of throwing, and so does an entity that was never
        // inserted, whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returns true; every persisted field has a setter, which the in-place readEntity and
        // updateKeyAfterInsert use.
        return true;
    }

}
