/*
 * Asks to delete one form request, identified by its id, alongside the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class DeleteFormRequest extends BaseIdMessage {
    /**
     * No getter; Gson writes it under "i".
     */
    @SerializedName("i")
    private String mRequestId;

    public DeleteFormRequest(String requestId, long id) {
        super(id);
        mRequestId = requestId;
    }
}
