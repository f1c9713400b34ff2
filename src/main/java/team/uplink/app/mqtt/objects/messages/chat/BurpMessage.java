/*
 * Uses the same three fields and wire keys as BelchMessage, but the constructor takes topic before
 * client id. Because both are strings, swapped arguments still compile.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class BurpMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("c")
    private String mClientId;

    public BurpMessage(long timestamp, String topic, String clientId) {
        mTimestamp = timestamp;
        mTopic = topic;
        mClientId = clientId;
    }
}
