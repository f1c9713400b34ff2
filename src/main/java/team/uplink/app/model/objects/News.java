/*
 * Holds one news or opinion item as Gson maps it from JSON: each synced field is bound to a short
 * key by @SerializedName, and local-only state is marked transient. Gson skips transient fields in
 * both directions, so mLike, mCreatorImageTimestamp, mIsConfirmed, mMediaDownloadStatus and
 * mDownloadProgress are never read from or written to JSON. On an instance Gson builds without
 * these constructors, those fields hold Java defaults (false, 0 or null) until the app sets them.
 * Identity rests on the topic alone, through equals and hashCode.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Class representing a news item.
 */
public class News {

    /**
     * Note topic.
     */
    @SerializedName("p")
    private String mTopic;

    /**
     * Note title.
     */
    @SerializedName("t")
    private String mTitle;

    /**
     * Note text.
     */
    @SerializedName("x")
    private String mText;

    /**
     * Note media.
     */
    @SerializedName("m")
    private BaseMedia mMedia;

    /**
     * Note timestamp.
     */
    @SerializedName("y")
    private Long mTimestamp;

    /**
     * Full name of Note creator.
     */
    @SerializedName("d")
    private String mCreatorName;

    /**
     * List of tags for grouping Notes (for searching).
     */
    @SerializedName("g")
    private List<Tag> mTags;

    /**
     * Note type (News or Opinion).
     */
    @SerializedName("ty")
    private MessageType mType;

    /**
     * Number of people who viewed the Note.
     */
    @SerializedName("r")
    private int mReadCount;

    /**
     * Number of Likes on the Note.
     */
    @SerializedName("l")
    private int mLikesCount;

    /**
     * Number of comments on the Note.
     */
    @SerializedName("c")
    private int mCommentsCount;

    /**
     * Whether the Note was received as a push.
     */
    @SerializedName("u")
    private boolean mIsPush;

    /**
     * Whether the Note is active and currently displaying on Pinboard.
     */
    @SerializedName("b")
    private boolean mBoardActive;

    /**
     * Whether the Note was liked by current user.
     */
    private transient boolean mLike;

    /**
     * Timestamp of creator's avatar.
     */
    private transient long mCreatorImageTimestamp;

    /**
     * Type of Note confirmation.
     */
    @SerializedName("o")
    private NewsConfirmationType mConfirmationType;

    /**
     * Whether any of confirmation options were submitted by current user.
     */
    private transient boolean mIsConfirmed;

    /**
     * Whether the Note should have "sticky" flag.
     */
    @SerializedName("k")
    private boolean mSticky;

    /**
     * Download status of the Note's media.
     */
    private transient MediaDownloadStatus mMediaDownloadStatus;

    /**
     * Array of Note attachments.
     */
    @SerializedName("f")
    private List<BaseMedia> mAttachments;

    /**
     * Creator of the Note.
     */
    @SerializedName("s")
    private String mCreator;

    // --- transient region ---
    /**
     * Holds currently progress for news media. Not linked with JSON
     *
     */
    private transient int mDownloadProgress;
    // --- end of transient region ---

    public News(String topic, String title, String text, BaseMedia media, Long timestamp,
                String creator, String creatorName, List<Tag> tags, MessageType type, int readCount,
                int likesCount, int commentsCount, boolean isPush, boolean boardActive,
                long creatorImageTimestamp, NewsConfirmationType confirmationType, boolean isConfirmed,
                boolean sticky, MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments) {

        // Every argument is stored by reference, so the tags, media and attachments passed in are
        // shared with the caller, and later changes to those lists show up here.
        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        // The timestamp is a boxed Long and may be null; a caller that unboxes getTimestamp() into
        // a long would then throw NullPointerException.
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        // This constructor always starts the item as not liked; the like state is local only, so
        // carrying it over needs the other constructor or setLike.
        mLike = false;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;

        // Both constructors reset progress to 0; it is not a parameter and is meant to be updated
        // through setDownloadProgress.
        mDownloadProgress = 0;
    }

    /**
     * Takes one more parameter than the first constructor, the isLike flag, so overload choice
     * follows the argument count. It also accepts tags only as an ArrayList.
     */
    public News(String topic, String title, String text, BaseMedia media, Long timestamp,
                String creator, String creatorName, ArrayList<Tag> tags, MessageType type, int readCount,
                int likesCount, int commentsCount, boolean isPush, boolean boardActive,
                boolean isLike, long creatorImageTimestamp, NewsConfirmationType confirmationType, boolean isConfirmed,
                boolean sticky, MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments) {

        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mLike = isLike;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;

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

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        mMedia = media;
    }

    /**
     * May return null, as above, both for a null constructor argument and for JSON lacking the "y"
     * key.
     */
    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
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

    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * An ArrayList argument selects this overload as the more specific match. Both setTags
     * overloads store the same reference, so the result does not depend on which one runs.
     */
    public void setTags(ArrayList<Tag> tags) {
        mTags = tags;
    }

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        mReadCount = readCount;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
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

    /**
     * Reflects only what the app has set locally, since mLike is transient and never comes from
     * the server.
     */
    public boolean isLike() {
        return mLike;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public long getCreatorImageTimestamp() {
        return mCreatorImageTimestamp;
    }

    public void setCreatorImageTimestamp(long creatorImageTimestamp) {
        mCreatorImageTimestamp = creatorImageTimestamp;
    }

    public NewsConfirmationType getConfirmationType() {
        return mConfirmationType;
    }

    public void setConfirmationType(NewsConfirmationType type) {
        mConfirmationType = type;
    }

    public boolean isConfirmed() {
        return mIsConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        mIsConfirmed = confirmed;
    }

    public boolean isSticky() {
        return mSticky;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }

    /**
     * Null on an instance Gson builds, because the field is transient and has no initialiser.
     */
    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    public List<BaseMedia> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<BaseMedia> attachments) {
        mAttachments = attachments;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    @Override
    public boolean equals(Object other) {

        // A null topic makes the item unequal to every object, itself included, so list lookups
        // such as contains or indexOf never match it.
        if (mTopic == null) {
            return false;
        }

        // Only the topic is compared; title, text, counts and flags are ignored, so an edited copy
        // with the same topic equals the original.
        return mTopic.equals(((News) other).getTopic());
    }

    @Override
    public int hashCode() {
        // Hashes the topic alone, which keeps it consistent with equals; a null topic hashes to 0.
        return mTopic == null ? 0 : mTopic.hashCode();
    }
}
