/*
 * Checks DaoManager's notification lookups on a fresh database: a Notification for a topic with
 * one NotificationMessage, then the lookups by topic and by notification id.
 */
package com.ralbetec.onclan;

import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Notification;
import com.ralbetec.onclan.dao.NotificationMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DaoManager's own lookups over onClan.db. */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    private DaoManager daoManager;

    @Before
    public void setUp() throws Exception {
        // Each test has its own application and database, so the process-wide instance is dropped.
        Field instance = DaoManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes getInstance build a new manager for this test's
        // application.
        instance.set(null, null);
        daoManager = DaoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void findsNotificationsOfATopic() {
        Notification notification = new Notification();
        notification.setTopicId("t1");
        daoManager.getNotificationDao().insert(notification);
        NotificationMessage line = new NotificationMessage();
        // insert fills in the notification's id, so the message can point to it.
        line.setNotificationId(notification.getId());
        line.setMessage("hi");
        daoManager.getNotificationMessageDao().insert(line);

        assertTrue(daoManager.isNotificationExists("t1"));
        assertEquals(notification.getId().longValue(), daoManager.getNotificationId("t1"));
        // A topic with no notification gives 0 rather than an error.
        assertEquals(0L, daoManager.getNotificationId("t2"));
        assertEquals("hi", daoManager.getNotificationMessages(notification.getId()).get(0).getMessage());
        assertEquals(line.getId(), daoManager.getMessageIdByNotificationId(notification.getId()).get(0));
    }
}
