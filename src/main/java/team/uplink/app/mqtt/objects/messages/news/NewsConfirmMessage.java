/*
 * Sets or clears the confirmation of one news topic, using the confirmed flag under "c" and the
 * inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsConfirmMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;
    /**
     * The flag allows both confirming and withdrawing with the same message.
     */
    @SerializedName("c")
    private boolean mConfirmed;

    public NewsConfirmMessage(String topic, boolean confirmed, long id) {
        super(id);
        mTopic = topic;
        mConfirmed = confirmed;
    }
}
