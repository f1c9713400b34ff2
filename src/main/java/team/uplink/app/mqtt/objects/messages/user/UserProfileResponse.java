/*
 * Response of type MessageType.USER_PROFILE that carries one user's profile: display name,
 * position, department, site, tag ids, role, contact data, numeric dates and custom fields. Each
 * value sits under its own single-letter key and has a plain getter. The class offers no setters.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserProfileResponse extends ResponseWithStatusCodeMessage {
    @SerializedName("u")
    private String mUserId;
    @SerializedName("n")
    private String mDisplayName;
    @SerializedName("o")
    private String mPosition;
    @SerializedName("e")
    private String mDepartmentId;
    @SerializedName("l")
    private String mSite;
    @SerializedName("g")
    private List<String> mTagIds;
    @SerializedName("r")
    private UserRole mRole;
    /**
     * Gender, date of birth and last activity are primitives, so a parsed message missing "x", "b"
     * or "a" gives 0 rather than null.
     */
    @SerializedName("x")
    private int mGender;
    @SerializedName("b")
    private long mDateOfBirth;
    @SerializedName("a")
    private long mLastActive;
    @SerializedName("h")
    private String mPhone;
    @SerializedName("m")
    private String mMail;
    /**
     * Custom fields are a JsonObject, so any keys inside "c" survive parsing as they are, without
     * matching Java fields.
     */
    @SerializedName("c")
    private JsonObject mCustomFields;

    /**
     * Takes fourteen parameters in a fixed order, seven of them String; passing two Strings
     * swapped still compiles and stores them under the wrong keys.
     */
    public UserProfileResponse(String userId, String displayName, String position,
                               String departmentId, String site, List<String> tagIds, UserRole role,
                               int gender, long dateOfBirth, long lastActive, String phone,
                               String mail, JsonObject customFields, StatusCode statusCode) {
        super(MessageType.USER_PROFILE, statusCode);
        mUserId = userId;
        mDisplayName = displayName;
        mPosition = position;
        mDepartmentId = departmentId;
        mSite = site;
        mTagIds = tagIds;
        mRole = role;
        mGender = gender;
        mDateOfBirth = dateOfBirth;
        mLastActive = lastActive;
        mPhone = phone;
        mMail = mail;
        mCustomFields = customFields;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPosition() {
        return mPosition;
    }

    public String getDepartmentId() {
        return mDepartmentId;
    }

    public String getSite() {
        return mSite;
    }

    public List<String> getTagIds() {
        return mTagIds;
    }

    public UserRole getRole() {
        return mRole;
    }

    public int getGender() {
        return mGender;
    }

    public long getDateOfBirth() {
        return mDateOfBirth;
    }

    public long getLastActive() {
        return mLastActive;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getMail() {
        return mMail;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }
}
