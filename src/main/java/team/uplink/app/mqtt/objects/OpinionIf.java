/*
 * Carries one opinion or poll: topic, title, text, poll type, tags, options, creator id and name,
 * publish time, comment count, media, push and board flags, and vote. Gson serializes each field
 * under a single-letter key. The full constructor stores every argument as given, and the no-arg
 * constructor supplies defaults. compareTo orders instances newest publish time first.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class OpinionIf implements Comparable<OpinionIf> {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("q")
    private PollType mPollType;

    @SerializedName("g")
    private List<String> mTags;

    @SerializedName("o")
    private List<PollOption> mPollOptions;

    @SerializedName("n")
    private String mCreator;

    /**
     * A value of -1, set by the no-arg constructor, marks a publish time that has not been given.
     */
    @SerializedName("y")
    private long mPublishTimestamp;

    @SerializedName("c")
    private int mCommentsCount;

    @SerializedName("m")
    private BaseMedia mMedia;

    @SerializedName("u")
    private boolean mIsPush;

    @SerializedName("b")
    private boolean mBoardActive;

    /**
     * Defaults to -1 in the no-arg constructor.
     */
    @SerializedName("v")
    private int mVote;

    /**
     * The no-arg constructor does not set this field, so it stays null until a setter, the full
     * constructor or Gson supplies it.
     */
    @SerializedName("d")
    private String mCreatorName;

    /**
     * The tag and option lists are stored by reference, so later changes to the caller's lists
     * show through getTags and getPollOptions.
     */
    public OpinionIf(String topic, String title, String text, PollType pollType,
                     List<String> tags, BaseMedia media, List<PollOption> pollOptions,
                     String creator, String creatorName, long publishTimestamp,
                     int commentsCount, boolean isPush, boolean boardActive, int vote) {

        mTopic = topic;
        mTitle = title;
        mText = text;
        mPollType = pollType;
        mTags = tags;
        mMedia = media;
        mPollOptions = pollOptions;
        mCreator = creator;
        mCreatorName = creatorName;
        mPublishTimestamp = publishTimestamp;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mVote = vote;
    }

    /**
     * The topic starts as null while the other strings start empty, and each instance gets its own
     * empty lists. When Gson uses this constructor, any key missing from the JSON leaves these
     * defaults in place.
     */
    public OpinionIf() {
        mTopic = null;
        mTitle = "";
        mText = "";
        mPollType = PollType.YES_NO;
        mTags = new ArrayList<>();
        mPollOptions = new ArrayList<>();
        mCreator = "";
        mPublishTimestamp = -1;
        mCommentsCount = 0;
        mMedia = null;
        mIsPush = false;
        mBoardActive = false;
        mVote = -1;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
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

    public PollType getPollType() {
        return mPollType;
    }

    public void setPollType(PollType pollType) {
        mPollType = pollType;
    }

    /**
     * Returns the stored list itself, so a caller that edits it edits this object.
     */
    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        mTags = tags;
    }

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        mMedia = media;
    }

    /**
     * Also returns the live list.
     */
    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> pollOptions) {
        mPollOptions = pollOptions;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        mCreator = creator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public long getPublishTimestamp() {
        return mPublishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        mPublishTimestamp = publishTimestamp;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public boolean isPush() {
        return mIsPush;
    }

    public void setPush(boolean push) {
        mIsPush = push;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        mBoardActive = boardActive;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        mVote = vote;
    }

    /**
     * The argument's timestamp is compared against this one, which reverses the natural order.
     * With this at 500 and the other at 300, Long(300).compareTo(500) is negative, so this one
     * sorts first. The default of -1 sorts after every non-negative time.
     */
    @Override
    public int compareTo(OpinionIf opinionIf) {
        return Long.valueOf(opinionIf.getPublishTimestamp()).compareTo(mPublishTimestamp);
    }
}
