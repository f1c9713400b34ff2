/*
 * Pairs a news topic with an int count under "c"; it has no base class, so it has no type, status
 * or message id.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

public class NewsEavesdropperMessage {
    @SerializedName("p")
    private String mTopic;
    /**
     * The count is an int and is not checked against any range by the code.
     */
    @SerializedName("c")
    private int mCount;

    public NewsEavesdropperMessage(String topic, int count) {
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
