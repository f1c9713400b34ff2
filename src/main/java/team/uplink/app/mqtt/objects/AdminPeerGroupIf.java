/*
 * Holds a peer group that Gson reads and writes under one-letter keys. The group type travels as
 * its integer code, which GroupTypeDeserializer maps back. "c" keeps custom fields as raw JSON
 * with no fixed shape. There are no setters, but the list and the JsonObject are stored and
 * returned as given, so changes to them show here.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;

public class AdminPeerGroupIf {
    @SerializedName("i")
    private String mPeerGroupId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("k")
    private GroupType mGroupType;
    @SerializedName("g")
    private String mTag;
    @SerializedName("e")
    private List<AdminPeerGroupDetail> mDetails;
    @SerializedName("c")
    private JsonObject mCustomFields;

    public AdminPeerGroupIf(String peerGroupId, String title, GroupType groupType, String tag,
                            List<AdminPeerGroupDetail> details, JsonObject customFields) {
        mPeerGroupId = peerGroupId;
        mTitle = title;
        mGroupType = groupType;
        mTag = tag;
        mDetails = details;
        mCustomFields = customFields;
    }

    public String getPeerGroupId() {
        return mPeerGroupId;
    }

    public String getTitle() {
        return mTitle;
    }

    public GroupType getGroupType() {
        return mGroupType;
    }

    public String getTag() {
        return mTag;
    }

    public List<AdminPeerGroupDetail> getDetails() {
        return mDetails;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
