/*
 * Request carrying tag ids under "g" and an id for BaseIdMessage; RemoveTagsMessage has the
 * identical shape.
 */
package team.uplink.app.mqtt.objects.messages.tags;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class AddTagsMessage extends BaseIdMessage {
    @SerializedName("g")
    private List<String> mTagIds;

    public AddTagsMessage(List<String> tagIds, long id) {
        super(id);
        mTagIds = tagIds;
    }
}
