/*
 * Reports a vote on an opinion topic, giving the topic and the chosen option with the
 * ALREADY_VOTED type, a status code and the message id.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class AlreadyVoted extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    /**
     * The option is an int under "o"; the code does not check its range.
     */
    @SerializedName("o")
    private int mOption;

    public AlreadyVoted(String topic, int option, StatusCode statusCode, long id) {
        super(MessageType.ALREADY_VOTED, statusCode, id);
        mTopic = topic;
        mOption = option;
    }

    public String getTopic() {
        return mTopic;
    }

    public int getOption() {
        return mOption;
    }
}
