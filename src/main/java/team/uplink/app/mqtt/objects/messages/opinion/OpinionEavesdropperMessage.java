/*
 * Pairs a topic with a count, written under "p" and "c"; unlike the request bodies beside it, it
 * exposes both values through getters.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

public class OpinionEavesdropperMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("c")
    private int mCount;

    public OpinionEavesdropperMessage(String topic, int count) {
        mTopic = topic;
        mCount = count;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getCount() {
        return mCount;
    }
}
