/*
 * Plain Gson data holder that pairs a topic string with a long timestamp, serialized under the
 * short keys "p" and "t". It has no validation, so null topics and any timestamp are kept as
 * given.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class ChatAllocatorMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private long mTimestamp;

    public ChatAllocatorMessage(String topic, long timestamp) {
        mTopic = topic;
        mTimestamp = timestamp;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
}
