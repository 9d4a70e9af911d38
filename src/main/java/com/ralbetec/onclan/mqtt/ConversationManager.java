/*
 * Stores chat data on the device through greenDAO: topics (conversations), their messages, the
 * users in each topic, and sticker packs with their stickers. Callers get one shared instance from
 * getInstance, and the constructor takes every DAO from DaoManager. Most public methods receive a
 * server-side string id, look up the matching entity, and then read, change or delete it. If the
 * lookup finds nothing they do nothing. Messages and users point to their topic through its long
 * database id, not the string id. Message models become MessageEntity rows in addMessageToDB and
 * addMessagesToDB, and analysisMessages turns rows back into models; each of them branches on the
 * type string.
 */
package com.ralbetec.onclan.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.MessageEntity;
import com.ralbetec.onclan.dao.MessageEntityDao;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerDao;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.dao.StickerPackDao;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.dao.TopicEntityDao;
import com.ralbetec.onclan.dao.UserEntity;
import com.ralbetec.onclan.dao.UserEntityDao;
import com.ralbetec.onclan.model.ActionMessage;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.model.VoiceMessage;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationManager {
    private final static String TAG = ConversationManager.class.getSimpleName();
    /**
     * Shared instance created on the first getInstance call. Every later call returns it, whatever
     * Context is passed.
     */
    private static ConversationManager defaultInstance;
    /**
     * The Context from the first getInstance call. It is used to open the DAOs and to load
     * localized preview strings such as sent_an_image.
     */
    private Context context;
    /**
     * The DAOs below are filled once by initDao and used by every query in this class. Topic,
     * message and user rows are linked by the topic row's long id.
     */
    private TopicEntityDao topicEntityDao;
    private MessageEntityDao messageEntityDao;
    private UserEntityDao userEntityDao;
    private StickerPackDao stickerPackDao;
    private StickerDao stickerDao;

    private DaoManager daoManager;

    private OnClanNotificationManager onClanNotificationManager;

    /**
     * The outer null check skips locking once the instance exists. The inner check, inside the
     * class lock, stops two threads that both saw null from each building an instance.
     */
    public static ConversationManager getInstance(Context context) {
        if (defaultInstance == null) {
            synchronized (ConversationManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new ConversationManager(context);
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Private, so getInstance is the only way to create the manager. It keeps the Context and
     * loads the DAOs before any other method can run.
     */
    private ConversationManager(Context context) {
        this.context = context;
        if (onClanNotificationManager == null) {
            onClanNotificationManager = new OnClanNotificationManager(context);
        }
        initDao();
    }

    /**
     * Reads each DAO from the DaoManager singleton. This must run before any query, because every
     * method in this class uses these fields without a null check.
     */
    private void initDao() {
        daoManager = DaoManager.getInstance(context);
        topicEntityDao = daoManager.getTopicEntityDao();
        messageEntityDao = daoManager.getMessageEntityDao();
        userEntityDao = daoManager.getUserEntityDao();
        stickerPackDao = daoManager.getStickerPackDao();
        stickerDao = daoManager.getStickerDao();
    }

    /**
     * Copies the translation flag and translated text onto the stored row that has the same
     * message id. If no row has that id, nothing is written.
     */
    public void updateTranslateMessage(TextMessage textMessage) {
        MessageEntity message = getMessageEntityById(textMessage.getMessageId());
        if (message != null) {
            message.setIsTranslated(textMessage.isTranslated());
            message.setTranslatedText(textMessage.getTranslatedText());
            messageEntityDao.update(message);
        }
    }

    /**
     * topicIdInDB is the topic's long row id, not its server id. Only the first membership row
     * whose user id matches is deleted. Rows for the same user in other topics stay.
     */
    public void removeUser(String userId, long topicIdInDB) {
        List<UserEntity> userEntities = userEntityDao._queryTopicEntity_Users(topicIdInDB);
        for (UserEntity userEntity : userEntities) {
            // TextUtils.equals treats two nulls as equal, so a null userId matches a stored row
            // whose user id is null.
            if (TextUtils.equals(userId, userEntity.getUserId())) {
                userEntityDao.delete(userEntity);
                break;
            }
        }
    }

    /**
     * Replaces only the three creator fields on the stored topic. Every other column of the stored
     * row is left as it is.
     */
    public void updateTopicCreator(TopicEntity topic) {
        TopicEntity topicEntity = getTopicById(topic.getTopicId());
        if (topicEntity != null) {
            topicEntity.setCreatorId(topic.getCreatorId());
            topicEntity.setCreatorAvatar(topic.getCreatorAvatar());
            topicEntity.setCreatorName(topic.getCreatorName());
            topicEntityDao.update(topicEntity);
        }
    }

    /**
     * Writes isRead straight into the unread column, so the stored value is whatever the caller
     * passes.
     */
    public void updateTopicRead(String topicId, boolean isRead) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            topicEntity.setUnread(isRead);
            topicEntityDao.update(topicEntity);
        }
    }

    public void updateTopicAvatar(String topicId, String url) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            topicEntity.setImage(url);
            topicEntityDao.update(topicEntity);
        }
    }

    public void updateTopicName(String topicId, String name) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            topicEntity.setName(name);
            topicEntityDao.update(topicEntity);
        }
    }

    /**
     * Builds User models from the membership rows of one topic. A topic id with no stored topic
     * gives an empty list, not null.
     */
    public ArrayList<User> getTopicUserList(String topicId) {
        ArrayList<User> userList = new ArrayList<User>();
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            // Members are found through the topic's row id. This is why the topic is fetched first
            // by its server id.
            List<UserEntity> userEntities = userEntityDao._queryTopicEntity_Users(topicEntity.getId());
            for (UserEntity userEntity : userEntities) {
                User user = new User();
                user.setAvatar((userEntity.getAvatar()));
                user.setDisplayName(userEntity.getDisplayName());
                if (userEntity.getUserId() != null || !TextUtils.isEmpty(userEntity.getUserId())) {
                    user.userId = userEntity.getUserId();
                }
                if (userEntity.getAliasId() != null || !TextUtils.isEmpty(userEntity.getAliasId())) {
                    user.aliasId = userEntity.getAliasId();
                }
                if (userEntity.getStatus() != null) {
                    user.status = userEntity.getStatus();
                }
                if (userEntity.getRole() != null) {
                    user.role = userEntity.getRole();
                }
                userList.add(user);
            }
        }
        return userList;
    }

    /**
     * Returns the server id of the newest message with status 0 in the topic. It returns "" if the
     * topic is unknown or has no such message.
     */
    public String getLatestMessageId(String topicId) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            // The filters leave out rows with an empty message id, which is how action messages
            // without an id are stored. Sorting by Timestamp descending with limit 1 picks the
            // newest of what remains.
            LazyList<MessageEntity> messageEntities = messageEntityDao.queryBuilder().
                    where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()),
                            MessageEntityDao.Properties.Status.eq(0),
                            MessageEntityDao.Properties.MessageId.notEq(""))
                    .orderDesc(MessageEntityDao.Properties.Timestamp).limit(1).listLazy();
            if (messageEntities.size() > 0) {
                MessageEntity messageEntity = messageEntities.get(0);
                return messageEntity.getMessageId();
            } else {
                messageEntities.close();
            }
        }
        return "";
    }

    /**
     * Returns one page of topics, newest Time first. Offset and limit are applied in the query,
     * before the filter below.
     */
    public List<TopicEntity> getCachedTopics(int offset, int limit) {
        LazyList<TopicEntity> topicEntities = topicEntityDao.queryBuilder()
                .offset(offset)
                .limit(limit)
                .orderDesc(TopicEntityDao.Properties.Time).listLazy();
        List<TopicEntity> result = new ArrayList<TopicEntity>();
        if (topicEntities.size() == 0) {
            return result;
        }
        // Topics missing a last message, an unread flag or a time are dropped, so a page can be
        // shorter than limit. For example, with limit 10 and 3 rows lacking time, 7 topics are
        // returned.
        for (TopicEntity topicEntity : topicEntities) {
            if (topicEntity.getLastMessage() != null && topicEntity.getUnread() != null && topicEntity.getTime() != null) {
                result.add(topicEntity);
            }
        }
        topicEntities.close();
        return result;
    }

    /**
     * Inserts one UserEntity per User, linked to the given topic's row id. Nothing checks for
     * existing rows, so repeating a call adds a second copy of each member.
     */
    public void saveTopicUserList(TopicEntity topicEntity, List<User> userList) {
        for (User user : userList) {
            UserEntity userEntity = new UserEntity();
            userEntity.setAvatar(user.getAvatar());
            userEntity.setDisplayName(user.getDisplayName());
            userEntity.setUserId(user.getUserId());
            userEntity.setTopicId(topicEntity.getId());
            userEntity.setRole(user.getRole());
            if (user.aliasId != null) {
                userEntity.setAliasId(user.aliasId);
            }
            if (user.status != null) {
                userEntity.setStatus(user.status);
            }
            userEntityDao.insert(userEntity);
        }
    }

    /**
     * Same as the overload above, but it first looks up the topic by server id and does nothing if
     * the topic is missing. This version does not copy the user's role.
     */
    public void saveTopicUserList(String topicId, List<User> userList) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            for (User user : userList) {
                UserEntity userEntity = new UserEntity();
                userEntity.setAvatar(user.getAvatar());
                userEntity.setDisplayName(user.getDisplayName());
                userEntity.setUserId(user.getUserId());
                userEntity.setTopicId(topicEntity.getId());
                if (user.aliasId != null) {
                    userEntity.setAliasId(user.aliasId);
                }
                if (user.status != null) {
                    userEntity.setStatus(user.status);
                }
                userEntityDao.insert(userEntity);
            }
        }
    }


    /**
     * New topics are inserted. A stored topic is replaced only when its name or image differs, and
     * any other changed field alone is not saved.
     */
    public void saveRecentTopics(List<TopicEntity> topicEntities) {
        for (TopicEntity topicEntity : topicEntities) {
            if (!checkTopicExists(topicEntity.getTopicId())) {
                topicEntityDao.insert(topicEntity);
            } else {
                if (checkTopicDataChanged(topicEntity.getTopicId(),
                        topicEntity.getName(), topicEntity.getImage())) {
                    // Replacing goes through deleteTopicById, which also deletes the topic's
                    // cached messages. For example, renaming a topic from "A" to "B" drops its
                    // local chat history before the new row is inserted.
                    deleteTopicById(topicEntity.getTopicId());
                    topicEntityDao.insert(topicEntity);
                }
            }
        }
    }

    /**
     * Loads one page of up to 20 cached messages. Offset 0 gives the newest 20 and offset 20 the
     * next older 20. An unknown topic gives an empty list.
     */
    public List<Message> getCachedChatHistory(String topicId, int offset) {
        List<Message> messages = new ArrayList<Message>();
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity == null) {
            return messages;
        }
        // The query sorts newest first so that offset and limit step backward in time.
        // analysisMessages then reverses the order.
        LazyList<MessageEntity> messageEntities = messageEntityDao.queryBuilder().
                where(MessageEntityDao.Properties.TopicId.eq(topicEntity.getId()))
                .orderDesc(MessageEntityDao.Properties.Timestamp)
                .offset(offset)
                .limit(20)
                .listLazy();
        analysisMessages(messageEntities, messages);
        messageEntities.close();
        return messages;
    }

    /**
     * Converts rows into Message models and appends them to messages. Rows whose type is not one
     * of the handled strings are skipped.
     */
    private void analysisMessages(LazyList<MessageEntity> messageEntities, List<Message> messages) {
        if (messageEntities.size() > 0) {
            int size = messageEntities.size();
            MessageEntity messageEntity;
            // Walking from the last index to the first turns the newest-first query result into
            // oldest-first order. For rows at indexes 0 (newest) to 19, index 19 is added first.
            for (int i = size - 1; i >= 0; i--) {
                messageEntity = messageEntities.get(i);
                // Runs before the status is copied, so a stale pending row is returned with status
                // 2 on the same read.
                checkMessageUnSent(messageEntity);
                String type =messageEntity.getType();
                if (type.equalsIgnoreCase("text")) {
                    TextMessage textMessage = new TextMessage();
                    textMessage.setText(messageEntity.getText());
                    // A missing or empty color becomes "000000", so every returned TextMessage has
                    // a color value.
                    if (messageEntity.getTextColor() == null
                            || TextUtils.isEmpty(messageEntity.getTextColor())) {
                        textMessage.setTextColor("000000");
                    } else {
                        textMessage.setTextColor(messageEntity.getTextColor());
                    }
                    textMessage.setFromUserId(messageEntity.getFromUserId());
                    textMessage.setFromAliasId(messageEntity.getFromAliasId());
                    textMessage.setFromUserName(messageEntity.getFromUserName());
                    textMessage.setFromUserAvatar(messageEntity.getFromUserAvatar());
                    textMessage.setType("text");
                    textMessage.setTimestamp(messageEntity.getTimestamp());
                    textMessage.setStatus(messageEntity.getStatus());
                    textMessage.setMessageId(messageEntity.getMessageId());
                    messages.add(textMessage);
                } else if (type.equalsIgnoreCase("image")) {
                    ImageMessage imageMessage = new ImageMessage();
                    imageMessage.setFromUserId(messageEntity.getFromUserId());
                    imageMessage.setFromAliasId(messageEntity.getFromAliasId());
                    imageMessage.setFromUserName(messageEntity.getFromUserName());
                    imageMessage.setFromUserAvatar(messageEntity.getFromUserAvatar());
                    imageMessage.setAttachmentId(messageEntity.getAttachmentId());
                    imageMessage.setHeight(messageEntity.getHeight());
                    imageMessage.setLocalPath(messageEntity.getAttachmentThumb());
                    imageMessage.setUrl(messageEntity.getAttachmentUrl());
                    imageMessage.setWidth(messageEntity.getWidth());
                    imageMessage.setType("image");
                    imageMessage.setMessageId(messageEntity.getMessageId());
                    imageMessage.setTimestamp(messageEntity.getTimestamp());
                    imageMessage.setStatus(messageEntity.getStatus());
                    messages.add(imageMessage);
                } else if (type.equalsIgnoreCase("sticky")) {
                    StickerMessage stickerMessage = new StickerMessage();
                    stickerMessage.setFromUserId(messageEntity.getFromUserId());
                    stickerMessage.setFromAliasId(messageEntity.getFromAliasId());
                    stickerMessage.setFromUserName(messageEntity.getFromUserName());
                    stickerMessage.setFromUserAvatar(messageEntity.getFromUserAvatar());
                    stickerMessage.setStickerId(messageEntity.getStickerId());
                    stickerMessage.setType("sticky");
                    stickerMessage.setTimestamp(messageEntity.getTimestamp());
                    stickerMessage.setStatus(messageEntity.getStatus());
                    stickerMessage.setMessageId(messageEntity.getMessageId());
                    messages.add(stickerMessage);
                } else if (type.equalsIgnoreCase("voice")) {
                    VoiceMessage voiceMessage = new VoiceMessage();
                    voiceMessage.setFromUserId(messageEntity.getFromUserId());
                    voiceMessage.setFromAliasId(messageEntity.getFromAliasId());
                    voiceMessage.setFromUserName(messageEntity.getFromUserName());
                    voiceMessage.setFromUserAvatar(messageEntity.getFromUserAvatar());
                    voiceMessage.setAttachmentId(messageEntity.getAttachmentId());
                    voiceMessage.setUrl(messageEntity.getAttachmentUrl());
                    voiceMessage.setLength(messageEntity.getLength());
                    voiceMessage.setType("voice");
                    voiceMessage.setMessageId(messageEntity.getMessageId());
                    voiceMessage.setTimestamp(messageEntity.getTimestamp());
                    voiceMessage.setStatus(messageEntity.getStatus());
                    messages.add(voiceMessage);
                } else if (type.equalsIgnoreCase("add_user")
                        || type.equalsIgnoreCase("kick_user") || type.equalsIgnoreCase("left")) {
                    // The three membership action types share one model. Fields are copied only
                    // when they are non-null, so the model keeps its own defaults otherwise.
                    ActionMessage actionMessage = new ActionMessage();
                    actionMessage.setText(messageEntity.getText());
                    actionMessage.setType(type);
                    if (messageEntity.getTimestamp() != null) {
                        actionMessage.setTimestamp(messageEntity.getTimestamp());
                    }
                    if (messageEntity.getFromUserId() != null) {
                        actionMessage.setFromUserId(messageEntity.getFromUserId());
                    }
                    if (messageEntity.getMessageId() != null) {
                        actionMessage.setMessageId(messageEntity.getMessageId());
                    }
                    if (messageEntity.getFromAliasId() != null) {
                        actionMessage.setFromAliasId(messageEntity.getFromAliasId());
                    }
                    messages.add(actionMessage);
                }
            }
        }
    }
    
    /**
     * Only rows with status 1 are checked. Rows with any other status, or a null status, are not
     * touched.
     */
    private void checkMessageUnSent(MessageEntity messageEntity) {
        if (messageEntity.getStatus() != null && messageEntity.getStatus() == 1) {
            // The stored timestamp is converted by OnClanUtil.getFullUnixTime and compared with
            // the current time in seconds. For example, a converted value of 1000 at current 1150
            // gives diff 150, which is over 120, so the row becomes 2.
            long timestamp = OnClanUtil.getFullUnixTime(messageEntity.getTimestamp());
            long current = System.currentTimeMillis() / 1000;
            Log.d(TAG, "timestamp = " + timestamp + ", current = " + current + " = " + (current - timestamp));
            long diff = current - timestamp;
            // messages still pending after 120 seconds are marked as failed
            if (diff > 120L) {
                messageEntity.setStatus(2);
                // updateMessage also resets the row's stored timestamp to now. A message marked as
                // failed therefore moves to the newest position in later history queries.
                updateMessage(messageEntity.getMessageId(), 2);
            }
        }
    }

    /**
     * Builds the one-line preview text for an incoming JSON message. A text message gives its own
     * text, and image, voice and sticky messages give localized "sent" strings. Any other type
     * gives "".
     */
    public static String getLastReceivedMessage(Context context, JSONObject data) {
        String lastMessage = "";
        try {
            JSONObject fromObject;
            String messageType = data.getString("type");
            if (TextUtils.equals(messageType, "text")) {
                lastMessage = data.getString("text");
            } else if (TextUtils.equals(messageType, "image")) {
                String senderName = "";
                // The "from" object and its "fullname" are read before lastMessage is set. If
                // either is missing, the JSONException skips the assignment and "" is returned.
                fromObject = data.getJSONObject("from");
                senderName = fromObject.getString("fullname");
                lastMessage = context.getString(R.string.sent_an_image);
            } else if (TextUtils.equals(messageType, "voice")) {
                String senderName;
                fromObject = data.getJSONObject("from");
                senderName = fromObject.getString("fullname");
                lastMessage = context.getString(R.string.sent_a_voice);
            } else if (TextUtils.equals(messageType, "sticky")) {
                String senderName;
                fromObject = data.getJSONObject("from");
                senderName = fromObject.getString("fullname");
                lastMessage = context.getString(R.string.sent_a_sticker);
            } else if (TextUtils.equals(messageType, "add_user")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return lastMessage;
    }

    /**
     * Deletes the topic row and then its messages, using the row id. Membership rows in the user
     * table are not deleted here.
     */
    public void removeTopic(String topicId) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            topicEntityDao.delete(topicEntity);
            deleteMessagesInTopic(topicEntity.getId());
        }
    }

    /**
     * Works as insert-or-update. For a stored topic it copies only the creator, notification, game
     * and alias fields. Name, image, last message, unread flag and time keep their stored values.
     */
    public void addTopicToDB(TopicEntity topic) {
        if (checkTopicExists(topic.getTopicId())) {
            TopicEntity topicEntity = getTopicById(topic.getTopicId());
            topicEntity.setCreatorId(topic.getCreatorId());
            topicEntity.setCreatorAvatar(topic.getCreatorAvatar());
            topicEntity.setCreatorName(topic.getCreatorName());
            topicEntity.setNotification(topic.getNotification());
            topicEntity.setGameIcon(topic.getGameIcon());
            topicEntity.setGameId(topic.getGameId());
            topicEntity.setGameName(topic.getGameName());
            topicEntity.setGamePackageName(topic.getGamePackageName());
            topicEntity.setAliasAvatar(topic.getAliasAvatar());
            topicEntity.setAliasName(topic.getAliasName());
            topicEntity.setAliasId(topic.getAliasId());
            topicEntityDao.update(topicEntity);
        } else {
            // The passed entity is inserted as given, so all of its fields, including last message
            // and time, are stored.
            topicEntityDao.insert(topic);
        }
    }

    /**
     * Copies the last-message fields, unread flag and time from the given entity onto the stored
     * topic that has the same server id.
     */
    public void updateTopicLastMessage(TopicEntity topicEntity) {
        TopicEntity topic = getTopicById(topicEntity.getTopicId());
        if (topic != null) {
            topic.setLastMessage(topicEntity.getLastMessage());
            topic.setUnread(topicEntity.getUnread());
            topic.setLastMessageAliasId(topicEntity.getLastMessageAliasId());
            topic.setLastMessageUserId(topicEntity.getLastMessageUserId());
            topic.setLastMessageUserName(topicEntity.getLastMessageUserName());
            topic.setTime(topicEntity.getTime());
            topicEntityDao.update(topic);
        }
    }

    /**
     * Used when a single message arrives. The preview text comes from the caller, for example from
     * getLastReceivedMessage, and the sender and time come from the message.
     */
    public void updateTopicLastMessage(String topicId, Message message, String lastMessage) {
        TopicEntity topic = getTopicById(topicId);
        if (topic != null) {
            topic.setLastMessage(lastMessage);
            // Every call from this overload marks the topic unread, whoever sent the message.
            topic.setUnread(true);
            topic.setLastMessageAliasId(message.getFromAliasId());
            topic.setLastMessageUserId(message.getFromUserId());
            topic.setLastMessageUserName(message.getFromUserName());
            topic.setTime(message.getTimestamp());
            topicEntityDao.update(topic);
        }
    }

    /**
     * Returns true when at least one topic row has this server id.
     */
    public boolean checkTopicExists(String topicId) {
        Query<TopicEntity> query = topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId
                .eq(topicId)).build();
        List<TopicEntity> result = query.list();
        return result.size() == 0 ? false  : true;
    }

    /**
     * Compares only image and name with the first stored topic that has this id. A topic that is
     * not stored counts as unchanged and returns false.
     */
    public boolean checkTopicDataChanged(String topicId, String topicName, String image) {
        boolean isChanged = false;
        Query<TopicEntity> query = topicEntityDao.queryBuilder().where(TopicEntityDao.Properties.TopicId
                .eq(topicId)).build();
        List<TopicEntity> result = query.list();
        if (result.size() != 0) {
            TopicEntity entity = result.get(0);
            // TextUtils.equals treats two nulls as equal, so a null stored image and a null
            // incoming image count as no change.
            if (!TextUtils.equals(entity.getImage(), image) ||
                    !TextUtils.equals(entity.getName(), topicName)) {
                isChanged = true;
            }
        }
        return isChanged;
    }

    /**
     * Deletes only the first topic row that has this server id, then its messages by row id.
     */
    public void deleteTopicById(String topicId) {
        Query<TopicEntity> query = topicEntityDao.queryBuilder().where(
                TopicEntityDao.Properties.TopicId.eq(topicId)).build();
        List<TopicEntity> result = query.list();
        if (result.size() > 0) {
            topicEntityDao.delete(result.get(0));
            deleteMessagesInTopic(result.get(0).getId());
        }
    }

    /**
     * The argument is the topic's long row id, not its server id. Rows are deleted one at a time
     * from the loaded list.
     */
    public void deleteMessagesInTopic(long topicId) {
        Query<MessageEntity> query = messageEntityDao.queryBuilder().where(
                MessageEntityDao.Properties.TopicId.eq(topicId)).build();
        List<MessageEntity> result = query.list();
        Log.d(TAG, "" + result.size());
        if (result.size() > 0) {
            for (MessageEntity messageEntity : result) {
                messageEntityDao.delete(messageEntity);
            }
        }

    }

    /**
     * Sets the status of the row with this message id. Status 2 is the value checkMessageUnSent
     * uses for failed messages.
     */
    public void updateMessage(String messageId, int status) {
        MessageEntity messageEntity = getMessageEntityById(messageId);
        if (messageEntity != null) {
            messageEntity.setStatus(status);
            // Each status change also stamps the row with the current time. This changes where the
            // message sorts in getCachedChatHistory.
            messageEntity.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
            messageEntityDao.update(messageEntity);
        }
    }

    public void updateTopicNotification(TopicEntity topic) {
        TopicEntity topicEntity = getTopicById(topic.getTopicId());
        if (topicEntity != null) {
            topicEntity.setNotification(topic.getNotification());
            topicEntityDao.update(topicEntity);
        }
    }

    /**
     * Stores the alias id, avatar and name on the topic. The alias object must not be null when
     * the topic exists.
     */
    public void updateTopicAlias(String topicId, Alias alias) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null) {
            topicEntity.setAliasId(alias.getAliasId());
            topicEntity.setAliasAvatar(alias.getAvatar());
            topicEntity.setAliasName(alias.getAliasName());
            topicEntityDao.update(topicEntity);
        }
    }

    /**
     * Status, attachment id, width and height are always overwritten. The URL and local path are
     * kept unless the new value is non-null, so a status-only update does not erase a saved path.
     */
    public void updateImageMessage(ImageMessage imageMessage) {
        MessageEntity messageEntity = getMessageEntityById(imageMessage.getMessageId());
        if (messageEntity != null) {
            messageEntity.setStatus(imageMessage.getStatus());
            if (imageMessage.getUrl() != null) {
                messageEntity.setAttachmentUrl(imageMessage.getUrl());
            }
            if (imageMessage.getLocalPath() != null) {
                messageEntity.setAttachmentThumb(imageMessage.getLocalPath());
            }
            messageEntity.setAttachmentId(imageMessage.getAttachmentId());
            messageEntity.setWidth(imageMessage.getWidth());
            messageEntity.setHeight(imageMessage.getHeight());
            messageEntityDao.update(messageEntity);
        }
    }

    /**
     * Unlike the image version, this overwrites the URL even when the new value is null.
     */
    public void updateVoiceMessage(VoiceMessage voiceMessage) {
        MessageEntity messageEntity = getMessageEntityById(voiceMessage.getMessageId());
        if (messageEntity != null) {
            messageEntity.setStatus(voiceMessage.getStatus());
            messageEntity.setAttachmentUrl(voiceMessage.getUrl());
            messageEntity.setAttachmentId(voiceMessage.getAttachmentId());
            messageEntityDao.update(messageEntity);
        }
    }

    /**
     * Removes only the first row with this message id. An unknown id does nothing.
     */
    public void deleteMessage(String messageId) {
        MessageEntity messageEntity = getMessageEntityById(messageId);
        if (messageEntity != null) {
            messageEntityDao.delete(messageEntity);
        }
    }

    /**
     *
     * @return a TopicEntity object or null if the required TopicEntity does not
     *         exist
     */
    public TopicEntity getTopicById(String topicId) {
        // Matches on the server topic id. If several rows share it, the first in query order is
        // returned.
        Query<TopicEntity> query = topicEntityDao.queryBuilder().where(
                TopicEntityDao.Properties.TopicId.eq(topicId)).build();
        List<TopicEntity> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Returns the first row with this message id or null. The existence checks in the insert
     * methods are built on this.
     */
    public MessageEntity getMessageEntityById(String messageId) {
        Query<MessageEntity> query = messageEntityDao.queryBuilder().where(
                MessageEntityDao.Properties.MessageId.eq(messageId)).build();
        List<MessageEntity> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Searches membership rows across all topics. A user in several topics matches several rows,
     * and only the first is returned.
     */
    public UserEntity getUserEntityById(String userId) {
        Query<UserEntity> query = userEntityDao.queryBuilder().where(
                UserEntityDao.Properties.UserId.eq(userId)).build();
        List<UserEntity> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Narrows the match to one topic by filtering on both the user id and the TopicId column.
     */
    public UserEntity getUserInTopic(String userId, String topicid) {
        Query<UserEntity> query = userEntityDao.queryBuilder().where(
                UserEntityDao.Properties.UserId.eq(userId),
                UserEntityDao.Properties.TopicId.eq(topicid)).build();
        List<UserEntity> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    public void saveStickerPack(StickerPack stickerPack) {
        stickerPackDao.insert(stickerPack);
    }

    /**
     * Each pack is inserted as a new row. clearCachedStickers is what empties the tables before a
     * full reload.
     */
    public void saveStickerPacks(List<StickerPack> stickerPacks) {
        for (StickerPack stickerPack : stickerPacks) {
            stickerPackDao.insert(stickerPack);
        }
    }

    /**
     * Looks up the pack by its string id and sets each sticker's foreign key to that pack's row
     * id. The pack must already be saved, for example through saveStickerPacks.
     */
    public void saveStickers(List<Sticker> stickers, String stickerId) {
        StickerPack stickerPack = getStickerPackById(stickerId);
        for (Sticker sticker : stickers) {
            sticker.setStickerPackId(stickerPack.getId());
            stickerDao.insert(sticker);
        }
    }

    public StickerPack getStickerPackById(String stickerId) {
        Query<StickerPack> query = stickerPackDao.queryBuilder().where(StickerPackDao.Properties
                .StickerPackId.eq(stickerId)).build();
        List<StickerPack> result = query.list();
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Loads every pack and every sticker in two queries and groups stickers under their packs in
     * memory. Each pack is compared with every sticker, so the work grows with packs times
     * stickers.
     */
    public List<StickerPack> getAllStickers() {
        Query<StickerPack> query = stickerPackDao.queryBuilder().build();
        List<StickerPack> stickerPacks = query.list();

        List<Sticker> stickers = stickerDao.queryBuilder().build().list();
        for (StickerPack stickerPack : stickerPacks) {
            List<Sticker> stickerList = new ArrayList<Sticker>();
            for (Sticker sticker : stickers) {
                // A sticker is grouped by matching the pack's row id. Stickers whose pack id
                // matches no pack are left out of the result.
                if (stickerPack.getId().longValue() == sticker.getStickerPackId()) {
                    stickerList.add(sticker);
                }
            }
            stickerPack.setStickerList(stickerList);
        }
        return stickerPacks;

    }

    /**
     * Returns true when a row with this message id is stored.
     */
    public boolean checkMessageExists(String messageId) {
        MessageEntity messageEntity = getMessageEntityById(messageId);
        return messageEntity == null ? false : true;
    }

    /**
     * Stores one message for the topic with this server id. It does nothing if the topic is
     * missing or the message id is already stored. The given status is used for text, image,
     * sticky and voice messages.
     */
    public void addMessageToDB(final Message message, int status, String topicId) {
        TopicEntity topicEntity = getTopicById(topicId);
        if (topicEntity != null && !checkMessageExists(message.getMessageId())) {
            MessageEntity messageEntity = null;
            String msgType = message.getType();
            if (msgType.equalsIgnoreCase("text")) {
                TextMessage textMessage = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setText(textMessage.getText());
                messageEntity.setTextColor(textMessage.getTextColor());
                messageEntity.setFromUserAvatar(textMessage.getFromUserAvatar());
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setFromAliasId(textMessage.getFromAliasId());
                messageEntity.setFromUserName(textMessage.getFromUserName());
                messageEntity.setMessageId(textMessage.getMessageId());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                messageEntity.setTopicId(topicEntity.getId());
                messageEntity.setStatus(status);
            } else if (msgType.equalsIgnoreCase("image")) {
                ImageMessage imageMessage = (ImageMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(imageMessage.getFromUserAvatar());
                messageEntity.setFromUserId(imageMessage.getFromUserId());
                messageEntity.setFromAliasId(imageMessage.getFromAliasId());
                messageEntity.setFromUserName(imageMessage.getFromUserName());
                messageEntity.setMessageId(imageMessage.getMessageId());
                messageEntity.setTimestamp(imageMessage.getTimestamp());
                messageEntity.setWidth(imageMessage.getWidth());
                messageEntity.setHeight(imageMessage.getHeight());
                messageEntity.setAttachmentUrl(imageMessage.getUrl());
                messageEntity.setAttachmentId(imageMessage.getAttachmentId());
                messageEntity.setTopicId(topicEntity.getId());
                messageEntity.setStatus(status);
            } else if (msgType.equalsIgnoreCase("sticky")) {
                StickerMessage stickerMessage = (StickerMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(stickerMessage.getFromUserAvatar());
                messageEntity.setFromUserId(stickerMessage.getFromUserId());
                messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
                messageEntity.setFromUserName(stickerMessage.getFromUserName());
                messageEntity.setMessageId(stickerMessage.getMessageId());
                messageEntity.setTimestamp(stickerMessage.getTimestamp());
                messageEntity.setStickerId(stickerMessage.getStickerId());
                messageEntity.setTopicId(topicEntity.getId());
                messageEntity.setStatus(status);
            } else if (msgType.equalsIgnoreCase("voice")) {
                VoiceMessage  voiceMessage = (VoiceMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(voiceMessage.getFromUserAvatar());
                messageEntity.setFromUserId(voiceMessage.getFromUserId());
                messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
                messageEntity.setFromUserName(voiceMessage.getFromUserName());
                messageEntity.setMessageId(voiceMessage.getMessageId());
                messageEntity.setTimestamp(voiceMessage.getTimestamp());
                messageEntity.setLength(voiceMessage.getLength());
                messageEntity.setAttachmentUrl(voiceMessage.getUrl());
                messageEntity.setTopicId(topicEntity.getId());
                messageEntity.setStatus(status);
            } else if (msgType.equalsIgnoreCase("add_user")
                    || msgType.equalsIgnoreCase("kick_user") || msgType.equalsIgnoreCase("left")) {
                // Action types are cast to TextMessage here, while addMessagesToDB casts the same
                // types to ActionMessage. The message passed in must be of the class that matches
                // the method.
                TextMessage textMessage = (TextMessage)  message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setFromAliasId(textMessage.getFromAliasId());
                messageEntity.setText(textMessage.getText());
                messageEntity.setTopicId(topicEntity.getId());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                if (textMessage.getMessageId() != null) {
                    messageEntity.setMessageId(textMessage.getMessageId());
                } else {
                    // A missing id is stored as "". getLatestMessageId then skips the row, and
                    // later action messages with no id match it in the existence check.
                    messageEntity.setMessageId("");
                }
                // Action rows are always stored with status 0, whatever status is passed, so
                // checkMessageUnSent never marks them failed.
                messageEntity.setStatus(0);
            }
            // The id is checked again because action messages may have changed it to "" after the
            // first check. insertOrReplace only runs for ids not yet stored.
            if (messageEntity.getMessageId() != null && !checkMessageExists(messageEntity.getMessageId())) {
                messageEntityDao.insertOrReplace(messageEntity);
            }
        }
    }

    /**
     * Gives callers direct access to the message DAO for queries this class does not offer.
     */
    public MessageEntityDao getMessageEntityDao() {
        return messageEntityDao;
    }

    /**
     * Deletes all stickers and then all packs, so no sticker is left pointing to a deleted pack
     * row.
     */
    public void clearCachedStickers() {
        stickerDao.deleteAll();
        stickerPackDao.deleteAll();
    }

    /**
     * Stores a batch of messages for a stored topic, each with status 0. When isLatestMessage is
     * true, each message also rewrites the topic's last-message fields.
     */
    public void addMessagesToDB(List<Message> messageList, TopicEntity topic,
                                boolean isLatestMessage) {
        // The topic must already have a row id. A topic that was never inserted has a null id, and
        // unboxing it here throws.
        long id = topic.getId();
        int size = messageList.size();
        for (int i = 0; i < size; i++) {
            Message message = messageList.get(i);
            MessageEntity messageEntity = new MessageEntity();
            String msgType = message.getType();

            if (msgType.equalsIgnoreCase("text")) {
                TextMessage textMessage = (TextMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setText(textMessage.getText());
                messageEntity.setTextColor(textMessage.getTextColor());
                messageEntity.setFromUserAvatar(textMessage.getFromUserAvatar());
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setFromAliasId(textMessage.getFromAliasId());
                messageEntity.setFromUserName(textMessage.getFromUserName());
                messageEntity.setMessageId(textMessage.getMessageId());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);

                // update last message for topic
                if (isLatestMessage) {
                    topic.setLastMessage(textMessage.getText());
                    topic.setLastMessageAliasId(textMessage.getFromAliasId());
                    topic.setLastMessageUserId(textMessage.getFromUserId());
                    topic.setLastMessageUserName(textMessage.getFromUserName());
                    // Each message in the batch saves the topic again. For example, with three
                    // text messages and isLatestMessage true the topic is updated three times and
                    // ends with the third one's text.
                    topicEntityDao.update(topic);
                }

            } else if (msgType.equalsIgnoreCase("image")) {
                ImageMessage imageMessage = (ImageMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(imageMessage.getFromUserAvatar());
                messageEntity.setFromUserId(imageMessage.getFromUserId());
                messageEntity.setFromUserName(imageMessage.getFromUserName());
                messageEntity.setMessageId(imageMessage.getMessageId());
                messageEntity.setFromAliasId(imageMessage.getFromAliasId());
                messageEntity.setTimestamp(imageMessage.getTimestamp());
                messageEntity.setWidth(imageMessage.getWidth());
                messageEntity.setHeight(imageMessage.getHeight());
                messageEntity.setAttachmentUrl(imageMessage.getUrl());
                messageEntity.setAttachmentId(imageMessage.getAttachmentId());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);

                // update last message for topic
                if (isLatestMessage) {
                    // Media messages show a localized placeholder instead of content. Unlike
                    // updateTopicLastMessage, the topic's time is not changed here.
                    String text = context.getString(R.string.sent_an_image);
                    topic.setLastMessage(text);
                    topic.setLastMessageAliasId(imageMessage.getFromAliasId());
                    topic.setLastMessageUserId(imageMessage.getFromUserId());
                    topic.setLastMessageUserName(imageMessage.getFromUserName());
                    topicEntityDao.update(topic);
                }
            } else if (msgType.equalsIgnoreCase("sticky")) {
                StickerMessage stickerMessage = (StickerMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(stickerMessage.getFromUserAvatar());
                messageEntity.setFromUserId(stickerMessage.getFromUserId());
                messageEntity.setFromAliasId(stickerMessage.getFromAliasId());
                messageEntity.setFromUserName(stickerMessage.getFromUserName());
                messageEntity.setMessageId(stickerMessage.getMessageId());
                messageEntity.setTimestamp(stickerMessage.getTimestamp());
                messageEntity.setStickerId(stickerMessage.getStickerId());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);

                // update last message for topic
                if (isLatestMessage) {
                    String text = context.getString(R.string.sent_a_sticker);
                    topic.setLastMessage(text);
                    topic.setLastMessageAliasId(stickerMessage.getFromAliasId());
                    topic.setLastMessageUserId(stickerMessage.getFromUserId());
                    topic.setLastMessageUserName(stickerMessage.getFromUserName());
                    topicEntityDao.update(topic);
                }
            } else if (msgType.equalsIgnoreCase("voice")) {
                VoiceMessage  voiceMessage = (VoiceMessage) message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserAvatar(voiceMessage.getFromUserAvatar());
                messageEntity.setFromUserId(voiceMessage.getFromUserId());
                messageEntity.setFromAliasId(voiceMessage.getFromAliasId());
                messageEntity.setFromUserName(voiceMessage.getFromUserName());
                messageEntity.setMessageId(voiceMessage.getMessageId());
                messageEntity.setTimestamp(voiceMessage.getTimestamp());
                messageEntity.setLength(voiceMessage.getLength());
                messageEntity.setAttachmentUrl(voiceMessage.getUrl());
                messageEntity.setTopicId(id);
                messageEntity.setStatus(0);

                // update last message for topic
                if (isLatestMessage) {
                    String text = context.getString(R.string.sent_a_voice);
                    topic.setLastMessage(text);
                    topic.setLastMessageAliasId(voiceMessage.getFromAliasId());
                    topic.setLastMessageUserId(voiceMessage.getFromUserId());
                    topic.setLastMessageUserName(voiceMessage.getFromUserName());
                    topicEntityDao.update(topic);
                }
            } else if (msgType.equalsIgnoreCase("add_user")
                    || msgType.equalsIgnoreCase("kick_user") || msgType.equalsIgnoreCase("left")) {
                // Action messages use their own text as the preview, so a join or kick notice can
                // become the topic's last message.
                ActionMessage textMessage = (ActionMessage)  message;
                messageEntity = new MessageEntity();
                messageEntity.setType(msgType);
                messageEntity.setFromUserId(textMessage.getFromUserId());
                messageEntity.setFromAliasId(textMessage.getFromAliasId());
                messageEntity.setText(textMessage.getText());
                messageEntity.setTimestamp(textMessage.getTimestamp());
                if (textMessage.getMessageId() != null) {
                    messageEntity.setMessageId(textMessage.getMessageId());
                } else {
                    messageEntity.setMessageId("");
                }
                messageEntity.setStatus(0);
                messageEntity.setTopicId(id);

                // update last message for topic
                if (isLatestMessage) {
                    topic.setLastMessage(textMessage.getText());
                    topic.setLastMessageAliasId(textMessage.getFromAliasId());
                    topic.setLastMessageUserId(textMessage.getFromUserId());
                    topic.setLastMessageUserName(textMessage.getFromUserName());
                    topicEntityDao.update(topic);
                }
            }

            // Messages whose id is already stored are skipped. This lets a page that overlaps the
            // cache be saved without adding copies.
            if (!checkMessageExists(messageEntity.getMessageId())) {
                messageEntityDao.insert(messageEntity);
            }
        }
    }

    /**
     * Orders message rows by their timestamps converted with OnClanUtil.getFullUnixTime, oldest
     * first.
     */
    private class MessageComparator implements Comparator<MessageEntity> {
        @Override
        public int compare(MessageEntity obj1, MessageEntity obj2) {
            long time1 = OnClanUtil.getFullUnixTime(obj1.getTimestamp());
            long time2 = OnClanUtil.getFullUnixTime(obj2.getTimestamp());
            // Equal times give -1, so the comparator never reports two rows as equal.
            return (time1 > time2 ? 1 : -1);
        }
    }

    /**
     * Builds a localized "seen by" line from the seen_by format string, filling its single
     * placeholder with a comma-joined name list.
     */
    public static String getSeenMessage(Context context, List<String> seenList) {
        String format = context.getString(R.string.seen_by);
        String result = "";
        // Up to six names are all listed.
        if (seenList.size() < 7) {
            result = String.format(format, TextUtils.join(", ", seenList));
        } else {
            // From seven names on, only the first six are listed and the rest are counted. For
            // example, 9 names give the first six followed by ", 3 " and the localized "more"
            // word.
            String partResult = String.format(format,
                    TextUtils.join(", ", seenList.subList(0, 6)));
            partResult = partResult + ", " + (seenList.size() - 6) + " "
                    + context.getString(R.string.more);
            result = partResult;
        }
        return result;
    }
}
