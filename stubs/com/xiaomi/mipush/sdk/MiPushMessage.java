/*
 * Stand-in for the Xiaomi push SDK, which no registry here serves: only the members the app calls,
 * written from those callers.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A message the push service delivered; filled in by PushService. */
public class MiPushMessage implements Serializable {
    String messageId;
    int messageType;
    int passThrough;
    String alias;
    String userAccount;
    String topic;
    String content;
    String description;
    String title;
    boolean notified;
    int notifyId;
    int notifyType;
    String category;
    HashMap<String, String> extra = new HashMap<>();

    public String getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getPassThrough() {
        return passThrough;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getTopic() {
        return topic;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNotified() {
        return notified;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    /**
     * This stub prints only the id, title and content, unlike the SDK's MiPushMessage, whose
     * toString also lists fields such as alias, topic, notifyId and extra.
     */
    @Override
    public String toString() {
        return "MiPushMessage{" + messageId + ", " + title + ", " + content + "}";
    }
}
