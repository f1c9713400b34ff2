/*
 * Marks one news topic as read, sent under "p" with the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsReadMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;

    public NewsReadMessage(String topic, long id) {
        super(id);
        mTopic = topic;
    }
}
