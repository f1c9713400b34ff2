/*
 * Response carrying a list of opinions under Gson key "o", typed OPINIONS. The superclass holds
 * the type and the caller's status code.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class OpinionsResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("o")
    private List<OpinionIf> mOpinions;

    public OpinionsResponse(List<OpinionIf> opinions, StatusCode statusCode) {
        // The type is fixed per class. Responses with the same list shape but other types use
        // their own subclasses.
        super(MessageType.OPINIONS, statusCode);
        mOpinions = opinions;
    }

    public List<OpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<OpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
