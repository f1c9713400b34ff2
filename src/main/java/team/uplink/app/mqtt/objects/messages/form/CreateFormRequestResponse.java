/*
 * Answers a form submission with the id given to the new request, typed CREATE_FORM_REQUEST and
 * carrying a status code.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class CreateFormRequestResponse extends ResponseWithStatusCodeMessage {
    /**
     * Key "i", the same key that CreateFormRequest uses for its form id.
     */
    @SerializedName("i")
    private String mRequestId;

    public CreateFormRequestResponse(String requestId, StatusCode statusCode) {
        super(MessageType.CREATE_FORM_REQUEST, statusCode);
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
