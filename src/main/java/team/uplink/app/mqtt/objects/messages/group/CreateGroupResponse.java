/*
 * Describes a newly created group: topic, title, owner, type, tag, members, fixed members and
 * custom fields. The superclass constructor adds the CREATE_GROUP type, the status code and the
 * message id. Every field is set once in the constructor, and each getter returns the stored
 * reference.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreateGroupResponse extends ResponseWithStatusCodeAndIdMessage {
    /**
     * Key "p", the key that the group delete, update and leave messages use for the group topic.
     */
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("o")
    private String mOwnerId;
    /**
     * Holds the GroupType enum itself, whereas CreateGroupMessage sends getValue(), so the two
     * sides can differ on the wire under "k".
     */
    @SerializedName("k")
    private GroupType mGroupType;
    @SerializedName("g")
    private String mTag;
    /**
     * Members and fixed members are separate lists under "u" and "f"; the code does not check that
     * they overlap or are disjoint.
     */
    @SerializedName("u")
    private List<String> mMembers;
    @SerializedName("f")
    private List<String> mFixedMembers;
    /**
     * Arbitrary JSON under "c", passed through without inspection.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    public CreateGroupResponse(String topic, String title, String ownerId, GroupType groupType,
                               String tag, List<String> members, List<String> fixedMembers,
                               JsonObject customFields, StatusCode statusCode, long id) {
        // Passing the id to the superclass means the reply carries a message id, along with the
        // type and status.
        super(MessageType.CREATE_GROUP, statusCode, id);
        mTopic = topic;
        mTitle = title;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mMembers = members;
        mFixedMembers = fixedMembers;
        mCustomFields = customFields;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public String getTag() {
        return mTag;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    public List<String> getFixedMembers() {
        return mFixedMembers;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
