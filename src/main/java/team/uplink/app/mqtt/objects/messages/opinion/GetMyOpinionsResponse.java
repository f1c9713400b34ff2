/*
 * Response that lists opinions under Gson key "o". The superclass carries the MY_OPINIONS type and
 * the caller's status code.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class GetMyOpinionsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("o")
    private List<OpinionIf> mOpinions;

    /**
     * Only the opinions list and status code end up in the object. Of the three arguments, just
     * these two are stored, so the boolean has no effect on serialized output.
     */
    public GetMyOpinionsResponse(List<OpinionIf> opinions, boolean addFCMTokenToClaim,
                                 StatusCode statusCode) {
        super(MessageType.MY_OPINIONS, statusCode);
        mOpinions = opinions;
    }

    public List<OpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<OpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
