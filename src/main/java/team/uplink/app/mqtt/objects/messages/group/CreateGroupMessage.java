/*
 * Asks to create a group, sending the title, the member user ids and the group type alongside the
 * inherited message id.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class CreateGroupMessage extends BaseIdMessage {
    @SerializedName("t")
    private String mTitle;
    @SerializedName("u")
    private List<String> mUserIds;
    /**
     * Sent as the int from GroupType.getValue(); a null groupType throws NullPointerException
     * before the field is set.
     */
    @SerializedName("k")
    private int mGroupType;

    public CreateGroupMessage(String title, List<String> userIds, GroupType groupType, long id) {
        super(id);
        mTitle = title;
        mUserIds = userIds;
        mGroupType = groupType.getValue();
    }
}
