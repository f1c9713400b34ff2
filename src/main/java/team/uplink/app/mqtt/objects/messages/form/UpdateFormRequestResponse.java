/*
 * Confirms a form request state change, echoing the request id and the new state with the
 * UPDATE_FORM_REQUEST type and a status code.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UpdateFormRequestResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private String mRequestId;
    /**
     * Unlike UpdateFormRequest, which sends the int from getValue(), this field keeps the enum
     * itself, so its JSON form under "e" follows Gson's handling of FormRequestState.
     */
    @SerializedName("e")
    private FormRequestState mNewState;

    public UpdateFormRequestResponse(String requestId, FormRequestState newState,
                                     StatusCode statusCode) {
        super(MessageType.UPDATE_FORM_REQUEST, statusCode);
        mRequestId = requestId;
        mNewState = newState;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public FormRequestState getNewState() {
        return mNewState;
    }
}
