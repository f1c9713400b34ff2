/*
 * Holds a title, text and tag id, which Gson serializes under "t", "x" and "g". Sorting uses the
 * title in String's case-sensitive order, but equality and hashing use the tag id alone. As a
 * result, two sites with the same title and different tags are unequal yet compare as 0.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

public class SiteIf implements Comparable<SiteIf> {

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("g")
    private String mTagId;

    public SiteIf(String title, String text, String tagId) {
        mTitle = title;
        mText = text;
        mTagId = tagId;
    }

    /**
     * Empty strings let compareTo, equals and hashCode work on a default instance without a null
     * field.
     */
    public SiteIf() {
        mTitle = "";
        mText = "";
        mTagId = "";
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }

    @Override
    public int compareTo(SiteIf siteIf) {
        return mTitle.compareTo(siteIf.getTitle());
    }

    @Override
    public boolean equals(Object o) {
        return mTagId.equals(((SiteIf)o).getTagId());
    }

    @Override
    public int hashCode() {
        return mTagId.hashCode();
    }
}
