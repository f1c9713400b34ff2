package team.uplink.app.model.objects.media;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.MediaType;

/**
 * A media file of a news item or opinion: its type and its source on the server.
 */
public class BaseMedia {
    @SerializedName("ty")
    private MediaType mType;
    @SerializedName("s")
    private String mSrc;

    public BaseMedia(MediaType type, String src) {
        mType = type;
        mSrc = src;
    }

    public MediaType getType() {
        return mType;
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        mSrc = src;
    }
}
