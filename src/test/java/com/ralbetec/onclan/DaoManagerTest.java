package com.ralbetec.onclan;

import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.MessageEntity;
import com.ralbetec.onclan.dao.MessageEntityDao;
import com.ralbetec.onclan.dao.Notification;
import com.ralbetec.onclan.dao.NotificationMessage;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.dao.StickerPackDao;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.dao.TopicEntityDao;
import com.ralbetec.onclan.dao.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DaoManager over the real greenDAO tables of onClan.db. */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private DaoManager daoManager;

    @Before
    public void setUp() throws Exception {
        // Each test has its own application and database, so the process-wide instance is dropped.
        Field instance = DaoManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        daoManager = DaoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesTopicsWithMembersAndMessagesNewestFirst() {
        TopicEntity topic = new TopicEntity();
        topic.setTopicId("t1");
        topic.setTime("2015-06-15T08:00:00.000Z");
        topic.setNotification(true);
        daoManager.getTopicEntityDao().insert(topic);
        long topicRowId = topic.getId();
        UserEntity member = new UserEntity();
        member.setUserId("u1");
        member.setTopicId(topicRowId);
        daoManager.getUserEntityDao().insert(member);
        for (String stamp : new String[] {"2015-06-15T08:00:01.000Z", "2015-06-15T08:00:03.000Z", "2015-06-15T08:00:02.000Z"}) {
            MessageEntity message = new MessageEntity();
            message.setMessageId("m" + stamp.charAt(18));
            message.setTimestamp(stamp);
            message.setTopicId(topicRowId);
            message.setStatus(0);
            daoManager.getMessageEntityDao().insert(message);
        }
        daoManager.getTopicEntityDao().detach(topic);

        TopicEntity read = daoManager.getTopicEntityDao().queryBuilder()
                .where(TopicEntityDao.Properties.TopicId.eq("t1")).unique();
        assertEquals(topicRowId, read.getId().longValue());
        assertTrue(read.getNotification());
        assertNull(read.getUnread());
        assertEquals("u1", daoManager.getUserEntityDao()._queryTopicEntity_Users(topicRowId).get(0).getUserId());
        List<MessageEntity> messages = daoManager.getMessageEntityDao().queryBuilder()
                .where(MessageEntityDao.Properties.TopicId.eq(topicRowId))
                .orderDesc(MessageEntityDao.Properties.Timestamp).list();
        assertEquals("m3", messages.get(0).getMessageId());
        assertEquals(Integer.valueOf(0), messages.get(0).getStatus());

        daoManager.clearAll();
        assertEquals(0, daoManager.getTopicEntityDao().count());
        assertEquals(0, daoManager.getMessageEntityDao().count());
    }

    @Test
    public void storesStickerPacksWithTheirStickers() {
        StickerPack pack = new StickerPack();
        pack.setStickerPackId("p1");
        pack.setName("Cats");
        daoManager.getStickerPackDao().insert(pack);
        Sticker sticker = new Sticker();
        sticker.setStickerId("s1");
        sticker.setStickerPackId(pack.getId());
        daoManager.getStickerDao().insert(sticker);

        StickerPack read = daoManager.getStickerPackDao().queryBuilder()
                .where(StickerPackDao.Properties.StickerPackId.eq("p1")).unique();
        List<Sticker> stickers = daoManager.getStickerDao()._queryStickerPack_Stickers(read.getId());
        assertEquals(1, stickers.size());
        assertEquals("s1", stickers.get(0).getStickerId());
    }

    @Test
    public void findsNotificationsOfATopic() {
        Notification notification = new Notification();
        notification.setTopicId("t1");
        daoManager.getNotificationDao().insert(notification);
        NotificationMessage line = new NotificationMessage();
        line.setNotificationId(notification.getId());
        line.setMessage("hi");
        daoManager.getNotificationMessageDao().insert(line);

        assertTrue(daoManager.isNotificationExists("t1"));
        assertEquals(notification.getId().longValue(), daoManager.getNotificationId("t1"));
        assertEquals(0L, daoManager.getNotificationId("t2"));
        assertEquals("hi", daoManager.getNotificationMessages(notification.getId()).get(0).getMessage());
        assertEquals(line.getId(), daoManager.getMessageIdByNotificationId(notification.getId()).get(0));
    }
}
