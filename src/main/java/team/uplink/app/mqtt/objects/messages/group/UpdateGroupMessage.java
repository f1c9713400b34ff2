/*
 * Asks to change a group's title, owner and member list, identified by topic, alongside the
 * inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateGroupMessage extends BaseIdMessage {
    @SerializedName("p")
    private String mGroupTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("o")
    private String mOwnerId;
    /**
     * The full member id list under "u", stored by reference; the code does not check for
     * duplicates or for the owner.
     */
    @SerializedName("u")
    private List<String> mUserIds;

    public UpdateGroupMessage(String groupTopic, String title, String ownerId, List<String> userIds,
                              long id) {
        super(id);
        mGroupTopic = groupTopic;
        mTitle = title;
        mOwnerId = ownerId;
        mUserIds = userIds;
    }
}
