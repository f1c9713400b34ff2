/*
 * Holds the result of a poll for one topic: "p" carries the topic and "o" the options with their
 * vote counts.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OpinionResult {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("o")
    private List<PollOption> mPollOptions;

    public OpinionResult(String topic, List<PollOption> pollOptions) {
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
