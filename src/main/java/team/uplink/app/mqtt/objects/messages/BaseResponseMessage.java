package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Base of the messages the server sends; "ty" is the code that MyMessageManager dispatches on.
 */
public abstract class BaseResponseMessage {
    @SerializedName("ty")
    private MessageType mType;

    public BaseResponseMessage(MessageType type) {
        mType = type;
    }

    public MessageType getType() {
        return mType;
    }
}
