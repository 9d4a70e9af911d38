/*
 * Provides one process-wide access point to the app's greenDAO database. The first getInstance
 * call builds the chain in order: open helper, writable database, DaoMaster, DaoSession. It then
 * caches each entity DAO from that single session, so all callers share one identity scope and one
 * connection. Query helpers look up notifications by topic id, notification messages by
 * notification id and friends by user id. clearAll empties the tables whose DAOs are held here.
 */
package com.ralbetec.onclan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

public class DaoManager {

    /**
     * Volatile so that a thread seeing a non-null value at the unsynchronized first check also
     * sees a fully built manager.
     */
    private static volatile DaoManager defaultInstance;
    private DaoMaster.DevOpenHelper devOpenHelper;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    /**
     * Only read while initDao runs; later getInstance calls never replace it.
     */
    private Context context;

    private FriendDao friendDao;
    private NotificationDao notificationDao;
    private NotificationMessageDao notificationMessageDao;
    private SearchHistoryDao searchHistoryDao;

    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;

    private DaoManager(Context context) {
        this.context = context;
        initDao();
    }

    /**
     * Double-checked locking takes the lock only while no instance exists. The second check stops
     * two threads that both saw null from building two managers. Only the first caller's context
     * is used, and later arguments are ignored.
     */
    public static DaoManager getInstance(Context context) {

        if (defaultInstance == null) {
            synchronized (DaoManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DaoManager(context);
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Each step needs the one before. The helper opens the writable database, which may create or
     * upgrade tables. The master wraps that database, and a single session hands out every DAO
     * cached below.
     */
    private void initDao() {

        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(context, "onClan.db", null);
        }
        if (db == null) {
            db = devOpenHelper.getWritableDatabase();
        }
        if (daoMaster == null) {
            daoMaster = new DaoMaster(db);
        }
        if (daoSession == null) {
            daoSession = daoMaster.newSession();
        }
        if (friendDao == null) {
            friendDao = daoSession.getFriendDao();
        }
        if (notificationDao == null) {
            notificationDao = daoSession.getNotificationDao();
        }
        if (notificationMessageDao == null) {
            notificationMessageDao = daoSession.getNotificationMessageDao();
        }
        if (searchHistoryDao == null) {
            searchHistoryDao = daoSession.getSearchHistoryDao();
        }
        if (topicEntityDao == null) {
            topicEntityDao = daoSession.getTopicEntityDao();
        }
        if (messageEntityDao == null) {
            messageEntityDao = daoSession.getMessageEntityDao();
        }
        if (userEntityDao == null) {
            userEntityDao = daoSession.getUserEntityDao();
        }
        if (stickerPackDao == null) {
            stickerPackDao = daoSession.getStickerPackDao();
        }
        if (stickerDao == null) {
            stickerDao = daoSession.getStickerDao();
        }
    }

    public FriendDao getFriendDao() {
        return friendDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

    /**
     * Runs the same topic-id query as the two methods below and loads every matching row just to
     * test for at least one.
     */
    public boolean isNotificationExists(String topicId) {

        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> result = query.list();
        return result.size() != 0;
    }

    /**
     * Returns the id of the first matching notification, or 0L when the topic has none. With two
     * rows for one topic, ids 3 and 7, the result is whichever the query lists first, since no
     * ordering is set.
     */
    public long getNotificationId(String topicId) {

        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> result = query.list();
        return result.size() > 0 ? result.get(0).getId() : 0L;
    }

    /**
     * Same lookup as getNotificationId, but returns the entity itself, or null when nothing
     * matches.
     */
    public Notification getNotificationByTopicId(String topicId) {

        Query<Notification> query = notificationDao.queryBuilder().where(NotificationDao.Properties.TopicId.eq(topicId)).build();
        List<Notification> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public List<NotificationMessage> getNotificationMessages(long notificationId) {

        Query<NotificationMessage> query = notificationMessageDao.queryBuilder()
                .where(NotificationMessageDao.Properties.NotificationId.eq(notificationId))
                .build();
        return query.list();
    }

    /**
     * Searches the friend table by user id and returns the first match or null.
     */
    public Friend getUserEntityById(String userId) {

        Query<Friend> query = friendDao.queryBuilder().where(FriendDao.Properties.UserId.eq(userId)).build();
        List<Friend> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Keeps only the ids of the matching NotificationMessage rows and returns an empty list, not
     * null, when none match.
     */
    public List<Long> getMessageIdByNotificationId(long notificationId) {

        Query<NotificationMessage> query = notificationMessageDao.queryBuilder()
                .where(NotificationMessageDao.Properties.NotificationId.eq(notificationId))
                .build();
        List<Long> ids = new ArrayList<>();
        List<NotificationMessage> result = query.list();
        for (NotificationMessage message : result) {
            ids.add(message.getId());
        }
        return ids;
    }

    public List<Friend> getAllFriends() {
        return friendDao.loadAll();
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public TopicEntityDao getTopicEntityDao() {
        return topicEntityDao;
    }

    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    public UserEntityDao getUserEntityDao() {
        return userEntityDao;
    }

    public StickerPackDao getStickerPackDao() {
        return stickerPackDao;
    }

    public StickerDao getStickerDao() {
        return stickerDao;
    }

    /**
     * Deletes the rows table by table, with no surrounding transaction.
     */
    public void clearAll() {

        friendDao.deleteAll();
        searchHistoryDao.deleteAll();
        notificationDao.deleteAll();
        notificationMessageDao.deleteAll();

        topicEntityDao.deleteAll();
        messageEntityDao.deleteAll();
        userEntityDao.deleteAll();

        stickerDao.deleteAll();
        stickerPackDao.deleteAll();
    }
}
