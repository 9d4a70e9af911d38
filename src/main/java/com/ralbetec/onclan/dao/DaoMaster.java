/*
 * Declares the database schema at version 40 and the eleven tables in it. createAllTables and
 * dropAllTables call each DAO's static DDL method in one fixed order. The open helpers run them
 * when Android creates or upgrades the file. The DaoMaster instance registers the eleven DAO
 * classes so newSession can build sessions that share its database and config map.
 */
package com.ralbetec.onclan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 40): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so raising it makes Android call onUpgrade on an existing
     * database the next time it is opened.
     */
    public static final int SCHEMA_VERSION = 40;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TopicEntityDao.createTable(db, ifNotExists);
        MessageEntityDao.createTable(db, ifNotExists);
        UserEntityDao.createTable(db, ifNotExists);
        StickerPackDao.createTable(db, ifNotExists);
        StickerDao.createTable(db, ifNotExists);
        SubPathDao.createTable(db, ifNotExists);
        GameDao.createTable(db, ifNotExists);
        FriendDao.createTable(db, ifNotExists);
        SearchHistoryDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationMessageDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TopicEntityDao.dropTable(db, ifExists);
        MessageEntityDao.dropTable(db, ifExists);
        UserEntityDao.dropTable(db, ifExists);
        StickerPackDao.dropTable(db, ifExists);
        StickerDao.dropTable(db, ifExists);
        SubPathDao.dropTable(db, ifExists);
        GameDao.dropTable(db, ifExists);
        FriendDao.dropTable(db, ifExists);
        SearchHistoryDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        NotificationMessageDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade to subclasses. On a new database file, onCreate builds every table with
     * plain CREATE TABLE because none can exist yet.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registration fills daoConfigMap, which every DaoSession reads. A DAO left out here would
     * make the session constructor's map lookup return null and fail on clone.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(TopicEntityDao.class);
        registerDaoClass(MessageEntityDao.class);
        registerDaoClass(UserEntityDao.class);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerDao.class);
        registerDaoClass(SubPathDao.class);
        registerDaoClass(GameDao.class);
        registerDaoClass(FriendDao.class);
        registerDaoClass(SearchHistoryDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(NotificationMessageDao.class);
    }
    
    /**
     * Uses a session-wide identity scope, so repeated loads of the same key within one session
     * return the same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
