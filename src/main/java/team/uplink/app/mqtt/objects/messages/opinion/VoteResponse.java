/*
 * Response typed MessageType.OPINION_VOTE that carries a topic and its PollOption list alongside a
 * status code and an id.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class VoteResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("o")
    private List<PollOption> mPollOptions;

    /**
     * The id goes to the superclass with the status code; topic and options are stored as given,
     * so a null is kept and, under Gson's default, left out of the JSON.
     */
    public VoteResponse(String topic, List<PollOption> pollOptions, StatusCode statusCode,
                        long id) {
        super(MessageType.OPINION_VOTE, statusCode, id);
        mTopic = topic;
        mPollOptions = pollOptions;
    }

    public String getTopic() {
        return mTopic;
    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }
}
