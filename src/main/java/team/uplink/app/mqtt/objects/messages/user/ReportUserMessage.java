/*
 * Request reporting a user by id, with a free-text reason under "r" and a UserCrime value under
 * "c"; Gson writes the enum by its constant name unless that constant carries @SerializedName.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ReportUserMessage extends BaseIdMessage {
    @SerializedName("u")
    private String mUserId;
    @SerializedName("r")
    private String mReason;
    @SerializedName("c")
    private UserCrime mCrime;

    public ReportUserMessage(String userId, String reason, UserCrime crime, long id) {
        super(id);
        mUserId = userId;
        mReason = reason;
        mCrime = crime;
    }
}
