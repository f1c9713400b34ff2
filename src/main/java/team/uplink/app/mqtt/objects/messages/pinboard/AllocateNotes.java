/*
 * Request naming a pinboard by id, plus a timestamp, written under "p" and "t"; it has no getters.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

public class AllocateNotes {
    @SerializedName("p")
    private String mPinboardId;
    @SerializedName("t")
    private long mTimestamp;

    public AllocateNotes(String pinboardId, long timestamp) {
        mPinboardId = pinboardId;
        mTimestamp = timestamp;
    }
}
