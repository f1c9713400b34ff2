/*
 * Describes a chat group that Gson reads from short JSON keys, with two member lists, custom
 * fields as raw JSON and the newest message under "l". The type under "k" is an integer code that
 * GroupTypeDeserializer maps to GroupType, with unknown codes giving TAG. Only the title and the
 * custom fields can be replaced after construction; the lists and the JsonObject are stored and
 * returned without copying.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class GroupIf {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("o")
    private String mOwnerId;
    @SerializedName("k")
    private GroupType mGroupType;
    @SerializedName("g")
    private String mTag;
    @SerializedName("u")
    private List<String> mMembers;
    @SerializedName("f")
    private List<String> mFixedMembers;
    @SerializedName("c")
    private JsonObject mCustomFields;
    /**
     * Typed as CommMessageWrapper, so where CommMessageWrapperAdapter is registered its "m" comes
     * back as the subclass named by "ty".
     */
    @SerializedName("l")
    private CommMessageWrapper mLatestMessage;

    public GroupIf(String topic, String title, String ownerId, GroupType groupType, String tag,
                   List<String> members, List<String> fixedMembers, JsonObject customFields,
                   CommMessageWrapper latestMessage) {
        mTopic = topic;
        mTitle = title;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mMembers = members;
        mFixedMembers = fixedMembers;
        mCustomFields = customFields;
        mLatestMessage = latestMessage;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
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

    /**
     * Replaces the whole object; editing the object that getCustomFields returns changes this
     * group's fields directly.
     */
    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }

    public CommMessageWrapper getLatestMessage() {
        return mLatestMessage;
    }
}
