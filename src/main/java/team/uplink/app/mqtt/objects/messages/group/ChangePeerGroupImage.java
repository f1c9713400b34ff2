/*
 * Names the group topic whose image changed; it has no base class, so it carries no message id,
 * type or status.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

public class ChangePeerGroupImage {
    @SerializedName("p")
    private String mTopic;

    public ChangePeerGroupImage(String topic) {
        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }
}
