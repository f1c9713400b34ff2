/*
 * Confirms an admin edit of a peer group, returning its id, title, details and custom fields with
 * the UPDATE_PEER_GROUP_ADMIN type, a status code and the message id. The fields mirror those of
 * CreatePeerGroupAdminResponse except the type and tag, which this reply does not carry.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdatePeerGroupAdminResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("i")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    /**
     * The details list under "e" is stored and returned by reference.
     */
    @SerializedName("e")
    private List<AdminPeerGroupDetail> mDetails;
    @SerializedName("c")
    private JsonObject mCustomFields;

    public UpdatePeerGroupAdminResponse(String peerGroupId, String title,
                                        List<AdminPeerGroupDetail> details, JsonObject customFields,
                                        StatusCode statusCode, long id) {
        // The superclass receives the message id, so the reply carries the id of the request it
        // answers.
        super(MessageType.UPDATE_PEER_GROUP_ADMIN, statusCode, id);
        mPeerGroupId = peerGroupId;
        mTitle = title;
        mDetails = details;
        mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
