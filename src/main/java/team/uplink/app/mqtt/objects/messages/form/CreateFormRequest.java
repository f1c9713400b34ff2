/*
 * Submits a filled-in form: the form id and its field values go out alongside the message id from
 * BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class CreateFormRequest extends BaseIdMessage {
    @SerializedName("i")
    private String mFormId;
    /**
     * Free-form JSON of field values under "f"; neither field has a getter.
     */
    @SerializedName("f")
    private JsonObject mFields;

    public CreateFormRequest(String formId, JsonObject fields, long id) {
        super(id);
        mFormId = formId;
        mFields = fields;
    }
}
