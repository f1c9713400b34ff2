package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A document to download, filed under a tag (or under none when the tag id is null).
 */
public class Data implements Comparable<Data> {
    @SerializedName("i")
    private String mId;
    @SerializedName("g")
    private String mTagId;
    @SerializedName("n")
    private String mName;

    public Data(String id, String tagId, String name) {
        mId = id;
        mTagId = tagId;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getTagId() {
        return mTagId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int compareTo(Data data) {
        return mName.compareToIgnoreCase(data.mName);
    }
}
