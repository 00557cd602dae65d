/*
 * Holds one message as public mutable fields that callers set directly; the only behaviour is a
 * toString that lists some of those fields.
 */
package com.dorrevik.to;

/**
 * A single message; it extends ResTO so it can be returned as a list item.
 */
public final class MessageTO extends ResTO {

    public String createdByInfo;

    public String createdDate;

    public String content;

    public String createdAvatar;

    /**
     * A numeric stamp kept beside the string createdDate; nothing here keeps the two in step.
     */
    public long   datetimestamp;

    public boolean isRead; 
    
    public long id;
    
    public String subject;
    
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // The text is labelled MsgTO and covers five fields; id and subject are left out.
        builder.append("MsgTO [").append("createdByInfo=").append(createdByInfo)
                .append(", createdDate=").append(createdDate).append(", content=").append(content)
                .append(", createdAvatar=").append(createdAvatar).append(", datetimestamp=")
                .append(datetimestamp).append(", isRead=").append(isRead).append("]");
        return builder.toString();
    }
}
