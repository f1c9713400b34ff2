/*
 * Holds the state shared by every chat message kind: ids, sender, topic, times, text, status and
 * done marks. Gson reads and writes the fields directly under their short keys. Subclasses pass a
 * fixed type into the package-private constructor. Most wire fields have setters, but the type and
 * the forwarded-from value have none, so they are fixed when the message is built.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * A chat message. The server sends it as the "m" body of a chat envelope (CommMessageWrapper),
 * whose "ty" tells the subclass. Only the @Expose fields are published by the device; the others
 * are set from the envelope or kept locally. The timestamp is in microseconds.
 */
public abstract class CommMessage {
    /**
     * Message id under "i". A notice from AdminCommMessage starts as "-1" here until setId
     * replaces it.
     */
    @SerializedName("i")
    private String mId;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("u")
    private String mUserId;
    @SerializedName("b")
    private String mDisplayName;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private long mTimestamp;
    /**
     * Uses the same key "ty" as BaseResponseMessage. It is set only in the constructor, so each
     * subclass decides it once.
     */
    @Expose
    @SerializedName("ty")
    private MessageType mType;
    @Expose
    @SerializedName("x")
    private String mText;
    @SerializedName("s")
    private MessageStatus mStatus;
    /**
     * The local id of the sender's own copy, echoed back so the sender can replace it.
     */
    @Expose
    @SerializedName("e")
    private String mSenderId;
    /**
     * Set only through the constructor. TextMessage and MediaMessage take it from their callers,
     * while AdminCommMessage and TypingChatMessage pass null.
     */
    @Expose
    @SerializedName("f")
    private String mForwardedFrom;
    /**
     * No constructor fills this list, so it is null until Gson reads a "q" value or setDoneMarks
     * is called. Code that reads getDoneMarks must handle null.
     */
    @SerializedName("q")
    private List<DoneMark> mDoneMarks;
    /**
     * Update time under "a", kept apart from the send time "t". The subclasses here take it from
     * their callers, except TypingChatMessage, which passes 0.
     */
    @SerializedName("a")
    private long mUpdateTimestamp;
    /**
     * Marked transient, so Gson neither writes nor reads it. It lives only in memory and starts at
     * 0 on a message built from JSON.
     */
    private transient int mDownloadProgress;
    /**
     * Also transient, so a received message has 0 here until setUserImgTimestamp is called.
     */
    private transient long mUserImgTimestamp;

    /**
     * Package-private, so only classes in this package can extend CommMessage.
     */
    CommMessage(MessageType type, String id, String clientId, String userId, String displayName,
                String topic, long timestamp, String text, MessageStatus status,
                long updateTimestamp, String forwardedFrom) {
        mType = type;
        mId = id;
        mClientId = clientId;
        mUserId = userId;
        mDisplayName = displayName;
        mTopic = topic;
        mTimestamp = timestamp;
        mText = text;
        mStatus = status;
        mUpdateTimestamp = updateTimestamp;
        mForwardedFrom = forwardedFrom;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public MessageType getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String senderId) {
        mSenderId = senderId;
    }

    public String getForwardedFrom() {
        return mForwardedFrom;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> doneMarks) {
        mDoneMarks = doneMarks;
    }

    public long getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    public long getUserImgTimestamp() {
        return mUserImgTimestamp;
    }

    public void setUserImgTimestamp(long userImgTimestamp) {
        mUserImgTimestamp = userImgTimestamp;
    }
}
