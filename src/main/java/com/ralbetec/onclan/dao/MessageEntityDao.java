/*
 * Maps MessageEntity objects to rows of the MESSAGE_ENTITY SQLite table for greenDAO's AbstractDao
 * base class, which drives every insert, update and query through the hooks defined here.
 * createTable and dropTable manage the schema. bindValues copies an entity's fields into a
 * prepared statement. readEntity and readKey pull values back out of a cursor, and
 * updateKeyAfterInsert stores the generated row id on the entity. The 21 column positions are
 * shared by Properties, createTable, bindValues and both readEntity methods, so adding, removing
 * or reordering a column means changing all of them together.
 */
package com.ralbetec.onclan.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "MESSAGE_ENTITY". */
public class MessageEntityDao extends AbstractDao<MessageEntity, Long> {

    /**
     * Table name for queries and the base class; it must match the literal used in createTable and
     * dropTable.
     */
    public static final String TABLENAME = "MESSAGE_ENTITY";

    /** Properties of entity MessageEntity; ordinals follow the column order of createTable. */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name; Id
         * is the only key and maps to the _id row id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MessageId = new Property(1, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property TextColor = new Property(4, String.class, "textColor", false, "TEXT_COLOR");
        public final static Property FromUserId = new Property(5, String.class, "fromUserId", false, "FROM_USER_ID");
        public final static Property FromAliasId = new Property(6, String.class, "fromAliasId", false, "FROM_ALIAS_ID");
        public final static Property FromUserName = new Property(7, String.class, "fromUserName", false, "FROM_USER_NAME");
        public final static Property FromUserAvatar = new Property(8, String.class, "fromUserAvatar", false, "FROM_USER_AVATAR");
        public final static Property Timestamp = new Property(9, String.class, "timestamp", false, "TIMESTAMP");
        public final static Property AttachmentId = new Property(10, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property AttachmentThumb = new Property(11, String.class, "attachmentThumb", false, "ATTACHMENT_THUMB");
        public final static Property AttachmentUrl = new Property(12, String.class, "attachmentUrl", false, "ATTACHMENT_URL");
        public final static Property StickerId = new Property(13, String.class, "stickerId", false, "STICKER_ID");
        /**
         * Status and IsTranslated use boxed types because their columns allow NULL, while Width,
         * Height, Length and TopicId use primitives to match their NOT NULL columns.
         */
        public final static Property Status = new Property(14, Integer.class, "status", false, "STATUS");
        public final static Property Width = new Property(15, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(16, int.class, "height", false, "HEIGHT");
        public final static Property Length = new Property(17, long.class, "length", false, "LENGTH");
        public final static Property IsTranslated = new Property(18, Boolean.class, "isTranslated", false, "IS_TRANSLATED");
        public final static Property TranslatedText = new Property(19, String.class, "translatedText", false, "TRANSLATED_TEXT");
        public final static Property TopicId = new Property(20, long.class, "topicId", false, "TOPIC_ID");
    }

    /**
     * Passes the configuration to AbstractDao with no session; the second constructor also
     * attaches the owning DaoSession.
     */
    public MessageEntityDao(DaoConfig config) {
        super(config);
    }

    public MessageEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's row id, so SQLite fills it in when the id is
        // left NULL on insert.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE_ENTITY' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'MESSAGE_ID' TEXT," + // 1: messageId
                "'TYPE' TEXT," + // 2: type
                "'TEXT' TEXT," + // 3: text
                "'TEXT_COLOR' TEXT," + // 4: textColor
                "'FROM_USER_ID' TEXT," + // 5: fromUserId
                "'FROM_ALIAS_ID' TEXT," + // 6: fromAliasId
                "'FROM_USER_NAME' TEXT," + // 7: fromUserName
                "'FROM_USER_AVATAR' TEXT," + // 8: fromUserAvatar
                "'TIMESTAMP' TEXT," + // 9: timestamp
                "'ATTACHMENT_ID' TEXT," + // 10: attachmentId
                "'ATTACHMENT_THUMB' TEXT," + // 11: attachmentThumb
                "'ATTACHMENT_URL' TEXT," + // 12: attachmentUrl
                "'STICKER_ID' TEXT," + // 13: stickerId
                "'STATUS' INTEGER," + // 14: status
                "'WIDTH' INTEGER NOT NULL," + // 15: width
                "'HEIGHT' INTEGER NOT NULL," + // 16: height
                "'LENGTH' INTEGER NOT NULL," + // 17: length
                "'IS_TRANSLATED' INTEGER," + // 18: isTranslated
                "'TRANSLATED_TEXT' TEXT," + // 19: translatedText
                "'TOPIC_ID' INTEGER NOT NULL );"); // 20: topicId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, execSQL throws when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE_ENTITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MessageEntity entity) {
        // The statement is reused, so clearing first makes every slot skipped below for a null
        // value read as NULL instead of keeping the previous entity's value. Bind indexes are
        // 1-based, so each is the Property ordinal plus one: messageId has ordinal 1 and binds at
        // index 2.
        stmt.clearBindings();

        // A null id leaves slot 1 unbound, so on insert SQLite assigns the next row id, which
        // updateKeyAfterInsert then writes back to the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(2, messageId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }

        String textColor = entity.getTextColor();
        if (textColor != null) {
            stmt.bindString(5, textColor);
        }

        String fromUserId = entity.getFromUserId();
        if (fromUserId != null) {
            stmt.bindString(6, fromUserId);
        }

        String fromAliasId = entity.getFromAliasId();
        if (fromAliasId != null) {
            stmt.bindString(7, fromAliasId);
        }

        String fromUserName = entity.getFromUserName();
        if (fromUserName != null) {
            stmt.bindString(8, fromUserName);
        }

        String fromUserAvatar = entity.getFromUserAvatar();
        if (fromUserAvatar != null) {
            stmt.bindString(9, fromUserAvatar);
        }

        String timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindString(10, timestamp);
        }

        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindString(11, attachmentId);
        }

        String attachmentThumb = entity.getAttachmentThumb();
        if (attachmentThumb != null) {
            stmt.bindString(12, attachmentThumb);
        }

        String attachmentUrl = entity.getAttachmentUrl();
        if (attachmentUrl != null) {
            stmt.bindString(13, attachmentUrl);
        }

        String stickerId = entity.getStickerId();
        if (stickerId != null) {
            stmt.bindString(14, stickerId);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(15, status);
        }
        // Width, height and length come from primitive getters and are always bound, which
        // satisfies their NOT NULL constraints.
        stmt.bindLong(16, entity.getWidth());
        stmt.bindLong(17, entity.getHeight());
        stmt.bindLong(18, entity.getLength());

        // Stored as 1 or 0, and null leaves the column NULL, so the three states stay distinct.
        Boolean isTranslated = entity.getIsTranslated();
        if (isTranslated != null) {
            stmt.bindLong(19, isTranslated ? 1L : 0L);
        }

        String translatedText = entity.getTranslatedText();
        if (translatedText != null) {
            stmt.bindString(20, translatedText);
        }
        // topicId takes the highest slot, index 21, matching column 20 in createTable.
        stmt.bindLong(21, entity.getTopicId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the primary key, from the row's first column at offset. A NULL is returned as
        // null so that it is not read as 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public MessageEntity readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 21 consecutive columns starting at offset, which is non-zero
        // when this entity's columns follow others in a joined result. With offset 5, for example,
        // id is read from column 5 and topicId from column 25. Nullable columns are checked with
        // isNull first, and NOT NULL columns are read directly. Any non-zero stored isTranslated
        // becomes true.
        MessageEntity entity = new MessageEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // textColor
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fromUserId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fromAliasId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fromUserName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fromUserAvatar
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // timestamp
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // attachmentId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // attachmentThumb
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // attachmentUrl
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // stickerId
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // status
            cursor.getInt(offset + 15), // width
            cursor.getInt(offset + 16), // height
            cursor.getLong(offset + 17), // length
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // isTranslated
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // translatedText
            cursor.getLong(offset + 20) // topicId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageEntity entity, int offset) {
        // Fills an existing entity using the same column order and null rules as the
        // constructor-based readEntity, so the two must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTextColor(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFromUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFromAliasId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFromUserName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFromUserAvatar(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTimestamp(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAttachmentId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAttachmentThumb(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAttachmentUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setStickerId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStatus(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setWidth(cursor.getInt(offset + 15));
        entity.setHeight(cursor.getInt(offset + 16));
        entity.setLength(cursor.getLong(offset + 17));
        entity.setIsTranslated(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setTranslatedText(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTopicId(cursor.getLong(offset + 20));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MessageEntity entity, long rowId) {
        // Receives the row id SQLite produced on insert; storing it on the entity lets later
        // updates and deletes locate the row through getKey.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(MessageEntity entity) {
        // Returns null both for a null entity and for one whose id is still null, such as one not
        // yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Tells the base class these entities can be changed through their setters, which the
        // three-argument readEntity relies on.
        return true;
    }

}
