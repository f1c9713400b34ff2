/*
 * Request to vote for one option on a topic, serialized under "p" and "o". The numeric request id
 * goes to the superclass.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class VoteMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("o")
    private int mOptionId;

    public VoteMessage(String topic, int optionId, long id) {
        // The id is handed to the superclass first; topic and option id are then stored without
        // checking that the option exists.
        super(id);
        this.mTopic = topic;
        this.mOptionId = optionId;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public int getOptionId() {
        return mOptionId;
    }

    public void setOptionId(int optionId) {
        this.mOptionId = optionId;
    }
}
