/*
 * Request that carries a topic "p" and a timestamp "t". It has no getters and is only serialized.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class MessagesAcrossPeerMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private long mTimestamp;

    public MessagesAcrossPeerMessage(String topic, long timestamp) {
        mTopic = topic;
        mTimestamp = timestamp;
    }
}
