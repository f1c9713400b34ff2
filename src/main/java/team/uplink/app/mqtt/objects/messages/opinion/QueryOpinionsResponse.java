/*
 * Response holding a list of opinions under Gson key "o", tagged with type QUERY_OPINIONS and a
 * status code through the superclass.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class QueryOpinionsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("o")
    private List<OpinionIf> mOpinions;

    public QueryOpinionsResponse(List<OpinionIf> opinions, StatusCode statusCode) {
        super(MessageType.QUERY_OPINIONS, statusCode);
        // The list reference is kept as given. A null list is accepted and produces a response
        // with no opinions field set.
        mOpinions = opinions;
    }

    public List<OpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<OpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
