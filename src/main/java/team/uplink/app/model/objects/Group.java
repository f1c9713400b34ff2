/*
 * Holds a chat's topic, type, owner, tag and the summary its list row shows. The topic, owner,
 * tag, last message fields and fixed members are set only by the constructors. The copy
 * constructor gives the copy its own list, but the User objects, the tag and the custom fields
 * object are shared with the original. The title, type, message count, image timestamp and custom
 * fields have setters; members change only through addMember.
 */
package team.uplink.app.model.objects;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

/**
 * A chat of any type with the summary its list row shows. Tag and peer groups have no member
 * list (null); one-on-one groups keep their fixed member ids as a JSON array.
 */
public class Group {
    private String mTopic;
    private String mTitle;
    private List<User> mMembers;
    private String mOwnerId;
    private GroupType mGroupType;
    private Tag mTag;
    private String mLastMessage;
    private String mLastMessageUsername;
    /**
     * PeerGroup passes -1 here and for the image timestamp.
     */
    private long mLastMessageTimestamp;
    private int mMessageCount;
    private long mImageTimestamp;
    private String mFixedMembers;
    private boolean mMuted;
    /**
     * A mutable Gson object: getCustomFields returns this same object, so changes made through it
     * change the group.
     */
    private JsonObject mCustomFields;

    public Group(String topic, String title, List<User> members, String ownerId,
                 GroupType groupType, Tag tag, String lastMessage, String lastMessageUsername,
                 long lastMessageTimestamp, int messageCount, long imageTimestamp,
                 String fixedMembers, boolean muted, JsonObject customFields) {
        mTopic = topic;
        mTitle = title;
        mMembers = members;
        mOwnerId = ownerId;
        mGroupType = groupType;
        mTag = tag;
        mLastMessage = lastMessage;
        mLastMessageUsername = lastMessageUsername;
        mLastMessageTimestamp = lastMessageTimestamp;
        mMessageCount = messageCount;
        mImageTimestamp = imageTimestamp;
        mFixedMembers = fixedMembers;
        mMuted = muted;
        mCustomFields = customFields;
    }

    /**
     * The copy has its own member list, so members can be added to it without changing the
     * original.
     */
    public Group(Group group) {
        // A null member list stays null in the copy, so addMember fails on the copy just as on the
        // original.
        this(group.mTopic, group.mTitle, group.mMembers == null ? null : new ArrayList<>(group.mMembers),
                group.mOwnerId, group.mGroupType, group.mTag, group.mLastMessage,
                group.mLastMessageUsername, group.mLastMessageTimestamp, group.mMessageCount,
                group.mImageTimestamp, group.mFixedMembers, group.mMuted, group.mCustomFields);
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

    /**
     * Returns the list itself, not a copy, so changes made through it change the group.
     */
    public List<User> getMembers() {
        return mMembers;
    }

    /**
     * Throws NullPointerException when the member list is null, as for tag and peer groups. It
     * does not check contains, so the same user can end up in the list twice.
     */
    public void addMember(User user) {
        mMembers.add(user);
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public void setGroupType(GroupType groupType) {
        mGroupType = groupType;
    }

    public Tag getTag() {
        return mTag;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public String getLastMessageUsername() {
        return mLastMessageUsername;
    }

    public long getLastMessageTimestamp() {
        return mLastMessageTimestamp;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    public String getFixedMembers() {
        return mFixedMembers;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }
}
