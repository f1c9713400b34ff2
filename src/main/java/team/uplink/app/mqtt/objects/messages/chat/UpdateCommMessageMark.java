/*
 * Request that sets the boolean mark "k" on the chat message with id "i", with request id "d".
 * Gson writes primitive fields even when false, so clearing a mark is sent explicitly.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateCommMessageMark extends BaseIdMessage {
    @SerializedName("i")
    private String mCommMessageId;
    @SerializedName("k")
    private boolean mMark;

    public UpdateCommMessageMark(String commMessageId, boolean mark, long id) {
        super(id);
        mCommMessageId = commMessageId;
        mMark = mark;
    }
}
