/*
 * Holds a pinboard note that Gson reads and writes under one-letter keys. The user image timestamp
 * is transient, so Gson skips it, and it stays 0 until setUserImgTimestamp is called. Only the
 * user id and that timestamp have getters here.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A note on a pinboard. Notes sort by their position on the board.
 */
public class Note implements Comparable<Note> {
    @SerializedName("i")
    private String mId;
    @SerializedName("u")
    private String mUserId;
    @SerializedName("b")
    private String mUsername;
    @SerializedName("x")
    private String mText;
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("o")
    private long mPosition;
    @SerializedName("k")
    private boolean mMark;
    private transient long mUserImgTimestamp;

    public Note(String id, String userId, String username, String text, long timestamp,
                long position, boolean mark) {
        mId = id;
        mUserId = userId;
        mUsername = username;
        mText = text;
        mTimestamp = timestamp;
        mPosition = position;
        mMark = mark;
    }

    public String getUserId() {
        return mUserId;
    }

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    public void setUserImgTimestamp(long userImgTimestamp) {
        mUserImgTimestamp = userImgTimestamp;
    }

    @Override
    public int compareTo(Note note) {
        // Long.compare cannot overflow, as subtracting positions could. Two notes with the same
        // position compare as 0, so their order is left to the sort.
        return Long.compare(mPosition, note.mPosition);
    }
}
