/*
 * Carries an application entry that Gson maps from short JSON keys. It has no setters, so values
 * change only by building a new instance. The state under "a" is a plain string, not an enum, so
 * any value the server sends is kept as it is.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApplicationIf {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    /**
     * Left at 0 when "y" is absent, since Gson leaves a missing primitive at its default.
     */
    @SerializedName("y")
    private long mTimestamp;
    @SerializedName("n")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
    @SerializedName("g")
    private List<String> mTags;
    @SerializedName("a")
    private String mState;

    public ApplicationIf(String topic, String title, String text, long timestamp, String creator,
                         String creatorName, List<String> tags, String state) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mState = state;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public List<String> getTags() {
        return mTags;
    }

    public String getState() {
        return mState;
    }
}
