/*
 * Reports a peer group deletion by peer group id, with a status code and no message id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class DeletePeerGroupResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private String mPeerGroupId;

    public DeletePeerGroupResponse(String peerGroupId, StatusCode statusCode) {
        // Tagged DELETE_PEER_GROUP_ADMIN; this class defines no delete-specific type of its own.
        super(MessageType.DELETE_PEER_GROUP_ADMIN, statusCode);
        mPeerGroupId = peerGroupId;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }
}
