package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A done mark set by one user on a chat message, with its time in microseconds.
 */
public class DoneMark {
    @SerializedName("u")
    private String mUserId;
    @SerializedName("t")
    private long mTimestamp;

    public DoneMark(String userId, long timestamp) {
        mUserId = userId;
        mTimestamp = timestamp;
    }

    public String getUserId() {
        return mUserId;
    }
}
