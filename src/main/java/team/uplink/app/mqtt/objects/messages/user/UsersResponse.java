/*
 * Response of type MessageType.USERS that returns a list of UserIf under "u", along with a tag id
 * under "g" and a status code.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UsersResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("u")
    private List<UserIf> mUsers;
    @SerializedName("g")
    private String mTagId;

    /**
     * Both the users and the tag id are stored as passed; a null tag id stays null and, under
     * Gson's default, is left out of the JSON.
     */
    public UsersResponse(List<UserIf> users, String tagId, StatusCode statusCode) {
        super(MessageType.USERS, statusCode);
        mUsers = users;
        mTagId = tagId;
    }

    public List<UserIf> getUsers() {
        return mUsers;
    }

    public String getTagId() {
        return mTagId;
    }
}
