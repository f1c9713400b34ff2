/*
 * Asks to delete a group, identified by its topic, alongside the inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class DeleteGroupMessage extends BaseIdMessage {
    /**
     * No getter; Gson writes it under "p".
     */
    @SerializedName("p")
    private String mGroupTopic;

    public DeleteGroupMessage(String groupTopic, long id) {
        super(id);
        mGroupTopic = groupTopic;
    }
}
