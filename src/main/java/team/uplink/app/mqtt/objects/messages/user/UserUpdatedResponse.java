/*
 * Response of type MessageType.USER_UPDATED_ADMIN with a user as a UserIf under "u", plus status
 * code and id; UserCreatedResponse has the same payload but no id.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UserUpdatedResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("u")
    private UserIf mUser;

    public UserUpdatedResponse(UserIf user, StatusCode statusCode, long id) {
        super(MessageType.USER_UPDATED_ADMIN, statusCode, id);
        mUser = user;
    }

    public UserIf getUser() {
        return mUser;
    }
}
