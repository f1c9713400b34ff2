/*
 * Response of type MessageType.USER_DELETED_ADMIN that names a deleted user by id and, through a
 * flag under "a", tells whether all of that user's messages go too.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserDeletedResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("u")
    private String mUserId;
    @SerializedName("a")
    private boolean mDeleteAllMessages;

    /**
     * The flag is a primitive, so a parsed message without "a" leaves it false.
     */
    public UserDeletedResponse(String userId, boolean deleteAllMessages, StatusCode statusCode) {
        super(MessageType.USER_DELETED_ADMIN, statusCode);
        mUserId = userId;
        mDeleteAllMessages = deleteAllMessages;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isDeleteAllMessages() {
        return mDeleteAllMessages;
    }
}
