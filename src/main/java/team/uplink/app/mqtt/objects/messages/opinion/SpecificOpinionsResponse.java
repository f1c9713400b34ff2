/*
 * Response carrying opinions under key "o" plus a numeric id. Its superclass variant also holds
 * the id, unlike the other opinion responses, which carry only type and status code.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class SpecificOpinionsResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("o")
    private List<OpinionIf> mOpinions;

    public SpecificOpinionsResponse(List<OpinionIf> opinions, StatusCode statusCode, long id) {
        // The type is fixed to SPECIFIC_OPINIONS; the id lets the receiver match this response to
        // its originating request.
        super(MessageType.SPECIFIC_OPINIONS, statusCode, id);
        this.mOpinions = opinions;
    }

    public List<OpinionIf> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<OpinionIf> opinions) {
        this.mOpinions = opinions;
    }
}
