/*
 * Reports a member leaving a group, giving the member id and the group topic with a status code.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class RemoveMeFromGroupResponse extends ResponseWithStatusCodeMessage {
    /**
     * Carries which member left, since the reply names them explicitly rather than implying the
     * sender.
     */
    @SerializedName("u")
    private String mMemberId;
    @SerializedName("p")
    private String mTopic;

    public RemoveMeFromGroupResponse(String memberId, String topic, StatusCode statusCode) {
        // Tagged REMOVE_ME_FROM_GROUP; no message id is passed to the superclass.
        super(MessageType.REMOVE_ME_FROM_GROUP, statusCode);
        mMemberId = memberId;
        mTopic = topic;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public String getTopic() {
        return mTopic;
    }
}
