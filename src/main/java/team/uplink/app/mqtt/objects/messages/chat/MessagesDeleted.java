/*
 * Plural form of MessageDeleted: type MESSAGES_DELETED with a list of message ids under "i". Both
 * classes use the key "i", as a single string there and a list here, so only the type code tells
 * them apart.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class MessagesDeleted extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private List<String> mMessageIds;

    public MessagesDeleted(List<String> messageIds, StatusCode statusCode) {
        super(MessageType.MESSAGES_DELETED, statusCode);
        mMessageIds = messageIds;
    }

    public List<String> getMessageIds() {
        return mMessageIds;
    }
}
