/*
 * Request for particular opinions by id, with the id list under "p"; the constructor hands its
 * long id to BaseIdMessage before it stores the list.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetSpecificOpinionsMessage extends BaseIdMessage {
    @SerializedName("p")
    private List<String> mOpinionIds;

    public GetSpecificOpinionsMessage(List<String> opinionIds, long id) {
        super(id);
        mOpinionIds = opinionIds;
    }
}
