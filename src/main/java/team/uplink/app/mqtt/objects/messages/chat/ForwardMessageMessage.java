/*
 * Request to forward one chat message, giving its id "i", the topic it comes from "o" and the
 * target topic "p". It also carries request id "d", which ForwardMessageResponse echoes.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ForwardMessageMessage extends BaseIdMessage {
    @SerializedName("o")
    private String mOriginalTopic;
    @SerializedName("p")
    private String mTargetTopic;
    @SerializedName("i")
    private String mCommMessageId;

    public ForwardMessageMessage(String originalTopic, String targetTopic, String commMessageId,
                                 long id) {
        super(id);
        mOriginalTopic = originalTopic;
        mTargetTopic = targetTopic;
        mCommMessageId = commMessageId;
    }
}
