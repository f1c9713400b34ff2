/*
 * Returns forms as raw JSON objects, with the ALL_FORMS type and the status code set through the
 * superclass constructor.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class AllFormsResponse extends ResponseWithStatusCodeMessage {
    /**
     * Key "f"; getForms hands back this same list reference rather than a copy.
     */
    @SerializedName("f")
    private List<JsonObject> mForms;

    public AllFormsResponse(List<JsonObject> forms, StatusCode statusCode) {
        super(MessageType.ALL_FORMS, statusCode);
        mForms = forms;
    }

    public List<JsonObject> getForms() {
        return mForms;
    }
}
