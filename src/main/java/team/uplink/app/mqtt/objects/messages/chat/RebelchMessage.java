/*
 * Server message that takes its type from the caller instead of fixing it. It carries a list of
 * wrapped messages "m", a client id "c", a timestamp "t" and a topic "p". It has no status code
 * and no getters, so its fields are read only through serialization.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class RebelchMessage extends BaseResponseMessage {
    @SerializedName("m")
    private List<CommMessageWrapper> mMessages;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("p")
    private String mTopic;

    public RebelchMessage(MessageType type, List<CommMessageWrapper> messages, String clientId,
                          long timestamp, String topic) {
        super(type);
        mMessages = messages;
        mClientId = clientId;
        mTimestamp = timestamp;
        mTopic = topic;
    }
}
