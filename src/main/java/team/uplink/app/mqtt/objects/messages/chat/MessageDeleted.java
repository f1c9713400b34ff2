/*
 * Server message of type MESSAGE_DELETED that gives one deleted message id under "i" with a
 * status. It carries no request id, so it can't be tied by id to a DeleteMessage request.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class MessageDeleted extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private String mMessageId;

    public MessageDeleted(String messageId, StatusCode statusCode) {
        super(MessageType.MESSAGE_DELETED, statusCode);
        mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }
}
