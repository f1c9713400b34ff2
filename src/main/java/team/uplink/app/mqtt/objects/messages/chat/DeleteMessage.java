/*
 * Request to delete one chat message by its id "i". The request id "d" lets the answer be matched
 * to it.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class DeleteMessage extends BaseIdMessage {
    @SerializedName("i")
    private String mCommMessageId;

    public DeleteMessage(String commMessageId, long id) {
        super(id);
        mCommMessageId = commMessageId;
    }
}
