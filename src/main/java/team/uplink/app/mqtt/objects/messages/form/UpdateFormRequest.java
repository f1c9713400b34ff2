/*
 * Requests a state change for one form request, sending the request id and the new state alongside
 * the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateFormRequest extends BaseIdMessage {
    @SerializedName("i")
    private String mRequestId;
    /**
     * Holds the int from FormRequestState.getValue(), not the enum; a null state throws
     * NullPointerException in the constructor.
     */
    @SerializedName("e")
    private int mState;

    public UpdateFormRequest(String requestId, FormRequestState state, long id) {
        super(id);
        mRequestId = requestId;
        mState = state.getValue();
    }
}
