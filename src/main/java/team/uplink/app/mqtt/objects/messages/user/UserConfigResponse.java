/*
 * Response of type MessageType.USER_CONFIG with a String value under "v";
 * UserConfigJsonValueResponse uses the same message type and key but carries a JsonElement.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserConfigResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("v")
    private String mValue;

    public UserConfigResponse(String value, StatusCode statusCode) {
        super(MessageType.USER_CONFIG, statusCode);
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
