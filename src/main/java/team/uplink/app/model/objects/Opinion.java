/*
 * Holds one poll post as Gson reads and writes it, with single-letter JSON keys for the topic,
 * title, text, poll type, tags, options, creator, publish time, comment count, media, flags and
 * the viewer's vote. The creator image timestamp, media download status and download progress are
 * transient, so they stay in memory only and are never serialized. Sorting a list of opinions puts
 * the newest publish timestamp first, while equality and hashing depend on the topic alone.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class Opinion implements Comparable<Opinion> {

    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("q")
    private PollType mPollType;
    @SerializedName("g")
    private List<Tag> mTags;
    @SerializedName("o")
    private List<PollOption> mPollOptions;
    @SerializedName("n")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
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
     * Transient, so Gson neither writes nor reads it; a deserialized instance keeps the value set
     * by the no-argument constructor.
     */
    private transient long mCreatorImageTimestamp;
    @SerializedName("v")
    private int mVote;
    /**
     * Both download fields live only on the client because they are transient, and the status
     * starts as NOT_DOWNLOADED whenever the no-argument constructor runs.
     */
    private transient MediaDownloadStatus mMediaDownloadStatus;
    private transient int mDownloadProgress;

    /**
     * Stores each argument as given, including the two lists, so later changes made through those
     * list references show through; download progress always starts at 0 here.
     */
    public Opinion(String topicName, String title, String text, PollType pollType,
                   List<Tag> tags, BaseMedia baseMedia, List<PollOption> pollOptions, String createdBy,
                   String createdByName, long publishedAt, int totalComments, boolean isPush,
                   boolean boardActive, long creatorImageTimestamp, int vote, MediaDownloadStatus mediaDownloadStatus) {
        mTopic = topicName;
        mTitle = title;
        mText = text;
        mPollType = pollType;
        mTags = tags;
        mMedia = baseMedia;
        mPollOptions = pollOptions;
        mCreator = createdBy;
        mCreatorName = createdByName;
        mPublishTimestamp = publishedAt;
        mCommentsCount = totalComments;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mVote = vote;
        mMediaDownloadStatus = mediaDownloadStatus;
        mDownloadProgress = 0;
    }

    /**
     * Gson builds an Opinion through this constructor, so any key absent from the JSON keeps the
     * default set here; the creator name is left null and the creator image timestamp becomes the
     * moment of construction.
     */
    public Opinion() {
        mTopic = null;
        mTitle = "";
        mText = "";
        mPollType = PollType.YES_NO;
        mTags = new ArrayList<>();
        mPollOptions = new ArrayList<>();
        mCreator = "";
        // -1 marks a post with no publish time; in the newest-first order of compareTo it sorts
        // after every post with a non-negative timestamp.
        mPublishTimestamp = -1L;
        mCommentsCount = 0;
        mMedia = null;
        mIsPush = false;
        mBoardActive = false;
        mCreatorImageTimestamp = System.currentTimeMillis();
        // -1 is the starting vote until the JSON or setVote supplies another.
        mVote = -1;
        mMediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
        mDownloadProgress = 0;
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

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(final BaseMedia media) {
        mMedia = media;
    }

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

    public void setBoardActive(boolean isActive) {
        mBoardActive = isActive;
    }

    public long getCreatorImageTimestamp() {
        return mCreatorImageTimestamp;
    }

    public void setCreatorImageTimestamp(long creatorImageTimestamp) {
        mCreatorImageTimestamp = creatorImageTimestamp;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        mVote = vote;
    }

    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    @Override
    public int compareTo(Opinion another) {
        // Compares the other timestamp against this one, reversing natural order so newer posts
        // come first: with this at 100 and another at 200, the result is positive and this sorts
        // after. Boxing to Long gives a compareTo that cannot overflow the way subtraction could.
        return ((Long) another.getPublishTimestamp()).compareTo(mPublishTimestamp);
    }

    /**
     * Only the topic decides equality, so a set or map keyed by Opinion holds one entry per topic,
     * whatever the other fields hold. An opinion without a topic equals only itself.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Opinion && mTopic != null && mTopic.equals(((Opinion) other).getTopic());
    }

    @Override
    public int hashCode() {
        // A null topic hashes to 0, which keeps hashCode consistent with equals because equal
        // opinions share the same non-null topic.
        return mTopic == null ? 0 : mTopic.hashCode();
    }

    /**
     * Progress takes no part in equality or serialization, so it can change during a download
     * without disturbing sets or saved JSON.
     */
    public void setDownloadProgress(int progress) {
        mDownloadProgress = progress;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }
}
