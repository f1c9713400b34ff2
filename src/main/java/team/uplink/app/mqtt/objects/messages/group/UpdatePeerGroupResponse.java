/*
 * Confirms a peer group update, returning the topic, title, admin ids and custom fields with the
 * UPDATE_PEER_GROUP type, a status code and the message id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdatePeerGroupResponse extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Identified by topic under "p", unlike the admin peer group replies, which use the peer group
     * id under "i".
     */
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    /**
     * Admin user ids under "a", stored by reference; the code does not check for an empty or
     * duplicate list.
     */
    @SerializedName("a")
    private List<String> mAdminIds;
    /**
     * Custom fields under "c", the same key used across the group responses.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    public UpdatePeerGroupResponse(String topic, String title, List<String> adminIds,
                                   JsonObject customFields, StatusCode statusCode, long id) {
        super(MessageType.UPDATE_PEER_GROUP, statusCode, id);
        mTopic = topic;
        mTitle = title;
        mAdminIds = adminIds;
        mCustomFields = customFields;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getAdminIds() {
        return mAdminIds;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
