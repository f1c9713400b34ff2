/*
 * Describes a peer group created by an admin: its id, title, type, tag, per-group details and
 * custom fields. The superclass constructor adds the CREATE_PEER_GROUP_ADMIN type, the status code
 * and the message id. All values are assigned once in the constructor, and each getter returns the
 * stored reference.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreatePeerGroupAdminResponse extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Key "i" for the peer group id, whereas the plain group messages identify a group by topic
     * under "p".
     */
    @SerializedName("i")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    /**
     * The GroupType enum is kept as is, not converted with getValue() as in CreateGroupMessage.
     */
    @SerializedName("k")
    private GroupType mGroupType;
    @SerializedName("g")
    private String mTag;
    /**
     * The list of AdminPeerGroupDetail goes under "e"; it is stored by reference, and a null list
     * is accepted.
     */
    @SerializedName("e")
    private List<AdminPeerGroupDetail> mDetails;
    /**
     * Custom fields under "c", the same key that CreateGroupResponse uses.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    public CreatePeerGroupAdminResponse(String peerGroupId, String title, GroupType groupType,
                                        String tag, List<AdminPeerGroupDetail> details,
                                        JsonObject customFields, StatusCode statusCode, long id) {
        super(MessageType.CREATE_PEER_GROUP_ADMIN, statusCode, id);
        mPeerGroupId = peerGroupId;
        mTitle = title;
        mGroupType = groupType;
        mTag = tag;
        mDetails = details;
        mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public String getTitle() {
        return mTitle;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public String getTag() {
        return mTag;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
