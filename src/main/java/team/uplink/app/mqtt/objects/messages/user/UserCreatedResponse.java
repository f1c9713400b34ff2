/*
 * Response of type MessageType.USER_CREATED_ADMIN that returns a user as a UserIf under "u",
 * together with a status code but no request id.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserCreatedResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("u")
    private UserIf mUser;

    public UserCreatedResponse(UserIf user, StatusCode statusCode) {
        super(MessageType.USER_CREATED_ADMIN, statusCode);
        mUser = user;
    }

    public UserIf getUser() {
        return mUser;
    }
}
