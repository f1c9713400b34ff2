/*
 * Extends CommMessage with a media source, a thumbnail, a download state and a file name. The
 * caller passes the message type, and getMediaType converts that type back into a MediaType
 * through its string code. The type given must therefore be one whose code MediaType recognises.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * An IMAGE, VIDEO or FILE message. The media source is the server's file id once uploaded, and
 * the local path before that.
 */
public class MediaMessage extends CommMessage {
    /**
     * setMediaSrc allows the source to be swapped on an existing message instead of rebuilding it.
     */
    @Expose
    @SerializedName("m")
    private String mMediaSrc;
    /**
     * Thumbnail bytes under "h", with no setter. getThumbnail returns the stored array itself, so
     * changes a caller makes to it alter this message.
     */
    @SerializedName("h")
    private byte[] mThumbnail;
    @SerializedName("w")
    private MediaDownloadStatus mDownloadStatus;
    @Expose
    @SerializedName("n")
    private String mMediaName;

    public MediaMessage(MessageType type, String id, String clientId, String userId,
                        String displayName, String topic, long timestamp, String text,
                        String mediaSrc, byte[] thumbnail, MediaDownloadStatus downloadStatus,
                        String mediaName, MessageStatus status, long updateTimestamp,
                        String forwardedFrom) {
        super(type, id, clientId, userId, displayName, topic, timestamp, text, status,
                updateTimestamp, forwardedFrom);
        mMediaSrc = mediaSrc;
        mThumbnail = thumbnail;
        mDownloadStatus = downloadStatus;
        mMediaName = mediaName;
    }

    public String getMediaSrc() {
        return mMediaSrc;
    }

    public void setMediaSrc(String mediaSrc) {
        mMediaSrc = mediaSrc;
    }

    public byte[] getThumbnail() {
        return mThumbnail;
    }

    public MediaDownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(MediaDownloadStatus downloadStatus) {
        mDownloadStatus = downloadStatus;
    }

    public String getMediaName() {
        return mMediaName;
    }

    public void setMediaName(String mediaName) {
        mMediaName = mediaName;
    }

    /**
     * The media type follows the message type, which uses the same letters: "i", "v" and "f".
     */
    public MediaType getMediaType() {
        // Works through the string code: MessageType.getValue gives the letter for this message's
        // type, and MediaType.fromString reads that letter back.
        return MediaType.fromString(MessageType.getValue(getType()));
    }
}
