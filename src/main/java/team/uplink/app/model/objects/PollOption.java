/*
 * Holds one poll option's numeric id, text and vote count under the JSON keys "i", "x" and "v".
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

public class PollOption {
    /**
     * A primitive int, so a JSON object without "i" gives 0.
     */
    @SerializedName("i")
    private int mId;
    @SerializedName("x")
    private String mText;
    @SerializedName("v")
    private int mVotes;

    public PollOption(int id, String text, int votes) {
        mId = id;
        mText = text;
        mVotes = votes;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public int getVotes() {
        return mVotes;
    }
}
