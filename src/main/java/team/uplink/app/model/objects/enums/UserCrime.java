package team.uplink.app.model.objects.enums;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.util.UserUtils;

/**
 * Reason of a user report; JSON carries the letters of UserUtils.UserCrime.
 */
public enum UserCrime {

    @SerializedName(UserUtils.UserCrime.SPAM)
    SPAM,

    @SerializedName(UserUtils.UserCrime.INAPPROPRIATE)
    INAPPROPRIATE
}
