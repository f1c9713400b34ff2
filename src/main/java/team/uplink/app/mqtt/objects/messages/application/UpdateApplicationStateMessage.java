/*
 * Request that names a topic "p" and a state id "i". The request id "d" from BaseIdMessage lets
 * the server's UpdateApplicationStateResponse be matched to it.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateApplicationStateMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("i")
    private String mStateId;

    public UpdateApplicationStateMessage(String topic, String stateId, long id) {
        super(id);
        mTopic = topic;
        mStateId = stateId;
    }
}
