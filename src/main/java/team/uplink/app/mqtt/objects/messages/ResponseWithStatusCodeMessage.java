/*
 * Adds a status code, stored under "s", to a server message and passes the message type up to
 * BaseResponseMessage. Subclasses such as ApplicationStates fix the type and take the status from
 * their caller.
 */
package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * The status travels as the integer code of StatusCode under "s".
 */
public abstract class ResponseWithStatusCodeMessage extends BaseResponseMessage {
    @SerializedName("s")
    private StatusCode mStatusCode;

    public ResponseWithStatusCodeMessage(MessageType type, StatusCode statusCode) {
        super(type);
        mStatusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }
}
