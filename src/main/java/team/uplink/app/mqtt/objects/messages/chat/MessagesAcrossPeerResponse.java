/*
 * Server answer of type MESSAGES_ACROSS_PEER that returns a list of wrapped chat messages under
 * "m" next to the status. Each element is a CommMessageWrapper envelope rather than a bare
 * CommMessage, so each one still carries the type code that picks its subclass.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class MessagesAcrossPeerResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("m")
    private List<CommMessageWrapper> mWrapperMessages;

    public MessagesAcrossPeerResponse(List<CommMessageWrapper> wrapperMessages,
                                      StatusCode statusCode) {
        super(MessageType.MESSAGES_ACROSS_PEER, statusCode);
        mWrapperMessages = wrapperMessages;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }
}
