/*
 * Response that returns a list of wrapped communication messages for one topic, serialized by Gson
 * under "m" and "p". The superclass carries the message type and status code.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class ChatAllocatorResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("m")
    private List<CommMessageWrapper> mWrapperMessages;
    @SerializedName("p")
    private String mTopic;

    public ChatAllocatorResponse(List<CommMessageWrapper> wrapperMessages, String topic, StatusCode statusCode) {
        // The type is always CHAT_ALLOCATOR for this class; only the status code varies between
        // instances.
        super(MessageType.CHAT_ALLOCATOR, statusCode);
        // The caller's list reference is stored as is, so later changes to that list show up in
        // this response.
        mWrapperMessages = wrapperMessages;
        mTopic = topic;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }

    public void setWrapperMessages(List<CommMessageWrapper> wrapperMessages) {
        this.mWrapperMessages = wrapperMessages;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }
}
