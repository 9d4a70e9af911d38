/*
 * Plain holder for one row of the NOTIFICATION table, created and read by NotificationDao through
 * its constructors, getters and setters.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table NOTIFICATION: one chat topic with pending notifications. */
public class Notification {

    /**
     * Stays null until NotificationDao inserts the row and stores the row id that SQLite assigned.
     */
    private Long id;
    private String topicId;
    private String topicName;

    public Notification() {
    }

    public Notification(Long id) {
        this.id = id;
    }

    public Notification(Long id, String topicId, String topicName) {
        this.id = id;
        this.topicId = topicId;
        this.topicName = topicName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
