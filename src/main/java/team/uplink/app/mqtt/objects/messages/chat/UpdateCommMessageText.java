/*
 * Request that carries new text "x" for the chat message with id "i". The request id "d" lets the
 * server's answer be matched to this request.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageText extends BaseIdMessage {
    @SerializedName("i")
    private String mCommMessageId;
    @SerializedName("x")
    private String mText;

    public UpdateCommMessageText(String commMessageId, String text, long id) {
        super(id);
        mCommMessageId = commMessageId;
        mText = text;
    }
}
