/*
 * Holds a user's id, name and image timestamp, read by Gson from "i", "n" and "y".
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

public class UserIf {
    @SerializedName("i")
    private String mId;
    @SerializedName("n")
    private String mName;
    @SerializedName("y")
    private long mImageTimestamp;

    public UserIf(String id, String name, long imageTimestamp) {
        mId = id;
        mName = name;
        mImageTimestamp = imageTimestamp;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    /**
     * The only setter here; id and name stay as they were constructed.
     */
    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }
}
