package com.ralbetec.onclan.model;

/** The "seen by" line shown under the last message of a conversation. */
public class SeenMessage extends Message {

    private String seenText;

    public SeenMessage(String seenText, String type) {
        this.seenText = seenText;
        setType(type);
    }

    public String getSeenText() {
        return seenText;
    }
}
