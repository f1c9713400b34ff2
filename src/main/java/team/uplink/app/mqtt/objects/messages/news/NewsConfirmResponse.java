/*
 * Reports a news confirmation result, echoing the topic and the confirmed flag with the
 * NEWS_CONFIRM type, a status code and the message id.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsConfirmResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    /**
     * Mirrors the flag that NewsConfirmMessage sends under the same key "c".
     */
    @SerializedName("c")
    private boolean mConfirmed;

    public NewsConfirmResponse(String topic, boolean confirmed, StatusCode statusCode, long id) {
        super(MessageType.NEWS_CONFIRM, statusCode, id);
        mTopic = topic;
        mConfirmed = confirmed;
    }

    public String getTopic() {
        return mTopic;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }
}
