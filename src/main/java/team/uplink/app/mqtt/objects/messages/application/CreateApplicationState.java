/*
 * Server message of type CREATE_APPLICATION_STATE that holds one application state under "a" with
 * its status code. The constructor keeps the state object by reference, so later changes to that
 * object show through getState.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class CreateApplicationState extends ResponseWithStatusCodeMessage {
    @SerializedName("a")
    private ApplicationState mState;

    public CreateApplicationState(ApplicationState state, StatusCode statusCode) {
        super(MessageType.CREATE_APPLICATION_STATE, statusCode);
        mState = state;
    }

    public ApplicationState getState() {
        return mState;
    }
}
