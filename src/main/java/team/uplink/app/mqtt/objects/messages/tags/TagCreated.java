/*
 * Response of type MessageType.TAG_CREATED that carries one whole Tag under "g" with a status
 * code; TagDeleted, its counterpart, carries only a tag id.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class TagCreated extends ResponseWithStatusCodeMessage {
    @SerializedName("g")
    private Tag mTag;

    public TagCreated(Tag tag, StatusCode statusCode) {
        super(MessageType.TAG_CREATED, statusCode);
        mTag = tag;
    }

    public Tag getTag() {
        return mTag;
    }
}
