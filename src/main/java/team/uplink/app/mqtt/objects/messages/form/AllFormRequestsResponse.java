/*
 * Carries every form request back to the client as untyped Gson JSON objects; the superclass
 * constructor tags it ALL_FORM_REQUESTS and attaches the status code.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AllFormRequestsResponse extends ResponseWithStatusCodeMessage {
    /**
     * Serialized under key "r"; the caller's list reference is stored as is, so later changes to
     * that list show here.
     */
    @SerializedName("r")
    private List<JsonObject> mRequests;

    public AllFormRequestsResponse(List<JsonObject> requests, StatusCode statusCode) {
        super(MessageType.ALL_FORM_REQUESTS, statusCode);
        mRequests = requests;
    }

    public List<JsonObject> getRequests() {
        return mRequests;
    }
}
