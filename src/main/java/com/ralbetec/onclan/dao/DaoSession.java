/*
 * Holds one instance of every entity DAO, all bound to the same database and to this session. The
 * constructor clones each DAO's config from the map DaoMaster built and gives the clone its own
 * identity scope of the requested type. It then creates each DAO from its clone and registers it
 * under its entity class. Because configs are cloned, two sessions from the same master keep
 * separate caches of loaded entities. clear drops this session's caches without touching stored
 * rows.
 */
package com.ralbetec.onclan.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each carries the identity scope its DAO uses.
     */
    private final DaoConfig topicEntityDaoConfig;
    private final DaoConfig messageEntityDaoConfig;
    private final DaoConfig userEntityDaoConfig;
    private final DaoConfig stickerPackDaoConfig;
    private final DaoConfig stickerDaoConfig;
    private final DaoConfig subPathDaoConfig;
    private final DaoConfig gameDaoConfig;
    private final DaoConfig friendDaoConfig;
    private final DaoConfig searchHistoryDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig notificationMessageDaoConfig;

    /**
     * Built once in the constructor and returned by the getters, so every caller of one session
     * gets the same DAO object.
     */
    private final TopicEntityDao topicEntityDao;
    private final MessageEntityDao messageEntityDao;
    private final UserEntityDao userEntityDao;
    private final StickerPackDao stickerPackDao;
    private final StickerDao stickerDao;
    private final SubPathDao subPathDao;
    private final GameDao gameDao;
    private final FriendDao friendDao;
    private final SearchHistoryDao searchHistoryDao;
    private final NotificationDao notificationDao;
    private final NotificationMessageDao notificationMessageDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Hands the database to the base session before any DAO is built.
        super(db);

        // The config is cloned before initIdentityScope so the scope attaches to this session's
        // copy and not to the shared entry in daoConfigMap. The lookup needs TopicEntityDao to be
        // registered in DaoMaster.
        topicEntityDaoConfig = daoConfigMap.get(TopicEntityDao.class).clone();
        topicEntityDaoConfig.initIdentityScope(type);

        messageEntityDaoConfig = daoConfigMap.get(MessageEntityDao.class).clone();
        messageEntityDaoConfig.initIdentityScope(type);

        userEntityDaoConfig = daoConfigMap.get(UserEntityDao.class).clone();
        userEntityDaoConfig.initIdentityScope(type);

        stickerPackDaoConfig = daoConfigMap.get(StickerPackDao.class).clone();
        stickerPackDaoConfig.initIdentityScope(type);

        stickerDaoConfig = daoConfigMap.get(StickerDao.class).clone();
        stickerDaoConfig.initIdentityScope(type);

        subPathDaoConfig = daoConfigMap.get(SubPathDao.class).clone();
        subPathDaoConfig.initIdentityScope(type);

        gameDaoConfig = daoConfigMap.get(GameDao.class).clone();
        gameDaoConfig.initIdentityScope(type);

        friendDaoConfig = daoConfigMap.get(FriendDao.class).clone();
        friendDaoConfig.initIdentityScope(type);

        searchHistoryDaoConfig = daoConfigMap.get(SearchHistoryDao.class).clone();
        searchHistoryDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
        notificationMessageDaoConfig.initIdentityScope(type);

        // Each DAO gets the cloned config carrying its scope, plus a reference to this session.
        topicEntityDao = new TopicEntityDao(topicEntityDaoConfig, this);
        messageEntityDao = new MessageEntityDao(messageEntityDaoConfig, this);
        userEntityDao = new UserEntityDao(userEntityDaoConfig, this);
        stickerPackDao = new StickerPackDao(stickerPackDaoConfig, this);
        stickerDao = new StickerDao(stickerDaoConfig, this);
        subPathDao = new SubPathDao(subPathDaoConfig, this);
        gameDao = new GameDao(gameDaoConfig, this);
        friendDao = new FriendDao(friendDaoConfig, this);
        searchHistoryDao = new SearchHistoryDao(searchHistoryDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);

        // Registering by entity class lets the base session's generic insert, load and delete
        // methods find the right DAO for an entity object.
        registerDao(TopicEntity.class, topicEntityDao);
        registerDao(MessageEntity.class, messageEntityDao);
        registerDao(UserEntity.class, userEntityDao);
        registerDao(StickerPack.class, stickerPackDao);
        registerDao(Sticker.class, stickerDao);
        registerDao(SubPath.class, subPathDao);
        registerDao(Game.class, gameDao);
        registerDao(Friend.class, friendDao);
        registerDao(SearchHistory.class, searchHistoryDao);
        registerDao(Notification.class, notificationDao);
        registerDao(NotificationMessage.class, notificationMessageDao);
    }
    
    /**
     * Empties the cache of every identity scope, so later loads build fresh objects from the
     * database. Rows in the tables are untouched.
     */
    public void clear() {
        topicEntityDaoConfig.getIdentityScope().clear();
        messageEntityDaoConfig.getIdentityScope().clear();
        userEntityDaoConfig.getIdentityScope().clear();
        stickerPackDaoConfig.getIdentityScope().clear();
        stickerDaoConfig.getIdentityScope().clear();
        subPathDaoConfig.getIdentityScope().clear();
        gameDaoConfig.getIdentityScope().clear();
        friendDaoConfig.getIdentityScope().clear();
        searchHistoryDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
        notificationMessageDaoConfig.getIdentityScope().clear();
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

    public SubPathDao getSubPathDao() {
        return subPathDao;
    }

    public GameDao getGameDao() {
        return gameDao;
    }

    public FriendDao getFriendDao() {
        return friendDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

}
