/*
 * Message subtype holding an audio URL, an attachment id and a length stored as a long; all three
 * start null or 0 and change only through their setters.
 */
package com.ralbetec.onclan.model;

/** A chat voice message; length is in seconds. */
public class VoiceMessage extends Message {

    private String url;
    private String attachmentId;
    private long length;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
