/*
 * Response of type MessageType.USER_CONFIG whose value under "v" can be any JSON element;
 * UserConfigResponse uses the same type and key but holds a String.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserConfigJsonValueResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("v")
    private JsonElement mValue;

    /**
     * Gson writes a JsonElement as the JSON it holds, so an object, an array or a primitive passes
     * through unchanged.
     */
    public UserConfigJsonValueResponse(JsonElement value, StatusCode statusCode) {
        super(MessageType.USER_CONFIG, statusCode);
        mValue = value;
    }

    public JsonElement getValue() {
        return mValue;
    }
}
