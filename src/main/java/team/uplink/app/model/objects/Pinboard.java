/*
 * Holds a pinboard's id and title, read from the JSON keys "p" and "t"; neither changes after
 * construction.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

public class Pinboard {
    @SerializedName("p")
    private String mId;
    @SerializedName("t")
    private String mTitle;

    public Pinboard(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
