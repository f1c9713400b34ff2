/*
 * Holds a pinboard entry from the "p", "t" and "g" JSON keys, ordered by title.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PinboardIf implements Comparable<PinboardIf> {
    @SerializedName("p")
    private String mId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("g")
    private List<String> mTags;

    public PinboardIf(String id, String title, List<String> tags) {
        mId = id;
        mTitle = title;
        mTags = tags;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getTags() {
        return mTags;
    }

    @Override
    public int compareTo(PinboardIf pinboardIf) {
        // Compares titles ignoring case, so "apple" sorts before "Banana" and titles differing
        // only in case compare as 0; a null title on either side throws NullPointerException.
        return mTitle.compareToIgnoreCase(pinboardIf.getTitle());
    }
}
