/*
 * Server message of type DELETE_APPLICATION_STATE that names a state only by its string id under
 * "i", not by a full state object. The id sits next to the status code under "s".
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class DeleteApplicationState extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private String mStateId;

    public DeleteApplicationState(String stateId, StatusCode statusCode) {
        super(MessageType.DELETE_APPLICATION_STATE, statusCode);
        mStateId = stateId;
    }

    public String getStateId() {
        return mStateId;
    }
}
