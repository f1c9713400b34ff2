/*
 * Server message of type UPDATE_APPLICATION_STATE with topic "p" and state "i", next to a status
 * and a request id. For example, "d": 7 replies to the request built with id 7, while "d": -1
 * reports a change this client never asked for.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateApplicationStateResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("i")
    private String mState;

    public UpdateApplicationStateResponse(String topic, String state, StatusCode statusCode,
                                          long id) {
        super(MessageType.UPDATE_APPLICATION_STATE, statusCode, id);
        mTopic = topic;
        mState = state;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getState() {
        return mState;
    }
}
