/*
 * Holds one news post that Gson maps from short JSON keys, with the main media under "m" and
 * further files under "f" as BaseMedia values. The read, like and comment counters have setters,
 * so the local copy can be updated in place. The lists are stored and returned without copying, so
 * changes to a returned list change this item.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * A news item as the server sends it. "ty" is NEWS_TEXT, NEWS_PDF or NEWS_LINK, and "g" holds tag
 * ids. The download status and the confirmed flag are this device's and are not sent.
 */
public class NewsIf {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    @SerializedName("m")
    private BaseMedia mMedia;
    @SerializedName("y")
    private long mTimestamp;
    @SerializedName("s")
    private String mCreator;
    @SerializedName("d")
    private String mCreatorName;
    @SerializedName("g")
    private List<String> mTags;
    @SerializedName("ty")
    private MessageType mType;
    /**
     * The three counters are 0 when their key is absent; the setters store any int unchecked,
     * negatives included.
     */
    @SerializedName("r")
    private int mReadCount;
    @SerializedName("l")
    private int mLikesCount;
    @SerializedName("c")
    private int mCommentsCount;
    /**
     * "u" and "b" read as false when missing.
     */
    @SerializedName("u")
    private boolean mPush;
    @SerializedName("b")
    private boolean mBoardActive;
    @SerializedName("o")
    private NewsConfirmationType mConfirmationType;
    @SerializedName("f")
    private List<BaseMedia> mAttachments;
    /**
     * Gson skips transient fields both ways, so every parsed item starts with this null until
     * setMediaDownloadStatus is called.
     */
    private transient MediaDownloadStatus mMediaDownloadStatus;
    /**
     * Transient as well, so it is false right after parsing and keeps only what setConfirmed
     * stores.
     */
    private transient boolean mConfirmed;

    public NewsIf(String topic, String title, String text, BaseMedia media, long timestamp,
                  String creator, String creatorName, List<String> tags, MessageType type,
                  int readCount, int likesCount, int commentsCount, boolean push,
                  boolean boardActive, NewsConfirmationType confirmationType,
                  List<BaseMedia> attachments) {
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
        mPush = push;
        mBoardActive = boardActive;
        mConfirmationType = confirmationType;
        mAttachments = attachments;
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

    public BaseMedia getMedia() {
        return mMedia;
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

    public MessageType getType() {
        return mType;
    }

    public int getReadCount() {
        return mReadCount;
    }

    /**
     * Overwrites the count rather than adding to it; to count one more read from 4, pass
     * getReadCount() + 1, giving 5.
     */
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
        return mPush;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public NewsConfirmationType getConfirmationType() {
        return mConfirmationType;
    }

    public List<BaseMedia> getAttachments() {
        return mAttachments;
    }


    /**
     * Null until set, because Gson never fills it.
     */
    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        mConfirmed = confirmed;
    }
}
