/*
 * Companion of RebelchMessage with the same caller-given type and the keys "c", "t" and "p", but
 * with a message count "n" in place of the message list. Like RebelchMessage, it has no status
 * code and no getters.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;

public class ReburpMessage extends BaseResponseMessage {
    @SerializedName("c")
    private String mClientId;
    @SerializedName("n")
    private int mNumberOfMessages;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;

    public ReburpMessage(MessageType type, String clientId, int numberOfMessages, long timestamp, String topic) {
        super(type);
        mClientId = clientId;
        mNumberOfMessages = numberOfMessages;
        mTimestamp = timestamp;
        mTopic = topic;
    }
}
