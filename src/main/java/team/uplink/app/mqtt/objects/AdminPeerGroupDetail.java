/*
 * Holds one group's topic, owner id and latest message wrapper, which Gson reads and writes under
 * the short keys "p", "o" and "l". The last-message text, username, timestamp and count are
 * transient, so Gson skips them and they are filled only through the six-argument constructor or
 * the setters. compareTo puts the newest last message first and unset timestamps last, while
 * equals and hashCode depend on the topic alone.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class AdminPeerGroupDetail implements Comparable<AdminPeerGroupDetail> {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("o")
    private String mOwnerId;

    @SerializedName("l")
    private CommMessageWrapper mLatestMessage;

    /**
     * Being transient, this field and the next three are never serialized, so a deserialized
     * instance has null text and username and a zero timestamp and count.
     */
    private transient String mLastMessage;

    private transient String mLastMessageUsername;

    private transient long mLastMessageTimestamp;

    private transient int mMessageCount;

    /**
     * Empty strings rather than null let equals and hashCode call methods on mTopic without
     * failing.
     */
    public AdminPeerGroupDetail() {
        mTopic = "";
        mOwnerId = "";
        mLatestMessage = null;
    }

    /**
     * The transient fields keep their Java defaults here, so a zero timestamp makes compareTo
     * treat the group as having no message.
     */
    public AdminPeerGroupDetail(String topic, String ownerId) {
        mTopic = topic;
        mOwnerId = ownerId;
    }

    public AdminPeerGroupDetail(String topic, String ownerId, String lastMessage, String
            lastMessageUsername, long lastMessageTimestamp, int messageCount) {
        mTopic = topic;
        mOwnerId = ownerId;
        mLastMessage = lastMessage;
        mLastMessageUsername = lastMessageUsername;
        mLastMessageTimestamp = lastMessageTimestamp;
        mMessageCount = messageCount;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public String getLastMessageUsername() {
        return mLastMessageUsername;
    }

    public void setLastMessageUsername(String lastMessageUsername) {
        mLastMessageUsername = lastMessageUsername;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        mLastMessageTimestamp = lastMessageTimestamp;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    public CommMessageWrapper getLatestMessage() {
        return mLatestMessage;
    }

    public void setLatestMessage(CommMessageWrapper latestMessage) {
        mLatestMessage = latestMessage;
    }

    @Override
    public int compareTo(AdminPeerGroupDetail adminPeerGroupDetail) {
        // Timestamps of zero or less count as unset; two unset groups compare equal, and an unset
        // one sorts after any set one.
        if (mLastMessageTimestamp <= 0 && adminPeerGroupDetail.mLastMessageTimestamp <= 0)
            return 0;

        if (mLastMessageTimestamp <= 0)
            return 1;

        if (adminPeerGroupDetail.mLastMessageTimestamp <= 0)
            return -1;

        if (adminPeerGroupDetail.getLastMessageTimestamp() - mLastMessageTimestamp == 0)
            return 0;

        // The result is descending. With this at 200 and the other at 100, 100 - 200 is negative,
        // so this returns -1 and the 200 group comes first.
        return adminPeerGroupDetail.getLastMessageTimestamp() - mLastMessageTimestamp > 0 ? 1 : -1;
    }

    /**
     * Equality uses the topic alone, matching hashCode, so sets and maps treat two details with
     * the same topic as one group.
     */
    @Override
    public boolean equals(Object o) {
        return mTopic.equals(((AdminPeerGroupDetail)o).getTopic());
    }

    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
