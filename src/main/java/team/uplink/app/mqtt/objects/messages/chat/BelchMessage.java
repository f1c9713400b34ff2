/*
 * Request with a timestamp "t", a client id "c" and a topic "p". It has no getters, so Gson reads
 * its fields directly when serializing it.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class BelchMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("p")
    private String mTopic;

    public BelchMessage(long timestamp, String clientId, String topic) {
        mTimestamp = timestamp;
        mClientId = clientId;
        mTopic = topic;
    }
}
