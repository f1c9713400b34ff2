/*
 * Request with the old and the new password under "o" and "n", plus an id for BaseIdMessage; it
 * has no getters, so the strings leave only through serialization.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class ChangePasswordMessage extends BaseIdMessage {
    @SerializedName("o")
    private String mOldPassword;
    @SerializedName("n")
    private String mNewPassword;

    public ChangePasswordMessage(String oldPassword, String newPassword, long id) {
        super(id);
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }
}
