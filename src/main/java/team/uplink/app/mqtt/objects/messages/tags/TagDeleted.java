/*
 * Response of type MessageType.TAG_DELETED that names a tag by its id under "i", with a status
 * code; it carries the id alone, not the Tag.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class TagDeleted extends ResponseWithStatusCodeMessage {
    @SerializedName("i")
    private String mTagId;

    public TagDeleted(String tagId, StatusCode statusCode) {
        super(MessageType.TAG_DELETED, statusCode);
        mTagId = tagId;
    }

    public String getTagId() {
        return mTagId;
    }
}
