/*
 * Server message of type MESSAGE_BROADCAST that holds one wrapped chat message "m", a list of user
 * ids "u" and the topic "p", next to a status and a request id. An id of 0 or more answers this
 * client's own request, and a negative id marks a push. The message stays inside its
 * CommMessageWrapper, so the code that handles the wrapper must unpack it.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class CommMessageBroadcastResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("m")
    private CommMessageWrapper mMessageWrapper;
    @SerializedName("u")
    private List<String> mUserIds;
    @SerializedName("p")
    private String mTopic;

    public CommMessageBroadcastResponse(CommMessageWrapper messageWrapper, List<String> userIds,
                                        String topic, StatusCode statusCode, long id) {
        super(MessageType.MESSAGE_BROADCAST, statusCode, id);
        mMessageWrapper = messageWrapper;
        mUserIds = userIds;
        mTopic = topic;
    }

    public CommMessageWrapper getMessageWrapper() {
        return mMessageWrapper;
    }

    public List<String> getUserIds() {
        return mUserIds;
    }

    public String getTopic() {
        return mTopic;
    }
}
