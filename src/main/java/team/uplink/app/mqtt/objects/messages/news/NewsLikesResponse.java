/*
 * Returns a list of news topics under "p", tagged NEWS_LIKES with a status code by the superclass.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class NewsLikesResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("p")
    private List<String> mTopics;

    public NewsLikesResponse(List<String> topics, StatusCode statusCode) {
        super(MessageType.NEWS_LIKES, statusCode);
        // Stored by reference, with no message id, so it is not matched to a particular
        // NewsLikeMessage.
        mTopics = topics;
    }

    public List<String> getTopics() {
        return mTopics;
    }
}
