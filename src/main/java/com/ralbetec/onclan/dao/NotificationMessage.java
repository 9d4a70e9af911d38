/*
 * Plain holder for one row of the NOTIFICATION_MESSAGE table, filled and read by
 * NotificationMessageDao.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table NOTIFICATION_MESSAGE: one line of a pending chat notification. */
public class NotificationMessage {

    private Long id;
    /**
     * A primitive, so it is never null, matching the NOT NULL column; the no-argument and id-only
     * constructors leave it at 0.
     */
    private long notificationId;
    private String message;

    public NotificationMessage() {
    }

    public NotificationMessage(Long id) {
        this.id = id;
    }

    public NotificationMessage(Long id, long notificationId, String message) {
        this.id = id;
        this.notificationId = notificationId;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
