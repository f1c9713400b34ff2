package team.uplink.app.mqtt.objects.messages;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;

/**
 * "d" is the id of the request this answers (>= 0), or below 0 (normally -1) for a push that was
 * not asked for by this client.
 */
public abstract class ResponseWithStatusCodeAndIdMessage extends ResponseWithStatusCodeMessage {
    @SerializedName("d")
    private long mId;

    public ResponseWithStatusCodeAndIdMessage(MessageType type, StatusCode statusCode, long id) {
        super(type, statusCode);
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
