/*
 * Holds a suggestion's id, subject, text and timestamp under the JSON keys "i", "z", "x" and "t".
 * No field changes after construction, and the timestamp has no getter.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * An anonymous suggestion, as the suggestions service lists it.
 */
public class Suggestion {
    @SerializedName("i")
    private String mId;
    @SerializedName("z")
    private String mSubject;
    @SerializedName("x")
    private String mText;
    @SerializedName("t")
    private long mTimestamp;

    public Suggestion(String id, String subject, String text, long timestamp) {
        mId = id;
        mSubject = subject;
        mText = text;
        mTimestamp = timestamp;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getText() {
        return mText;
    }

    public String getId() {
        return mId;
    }
}
