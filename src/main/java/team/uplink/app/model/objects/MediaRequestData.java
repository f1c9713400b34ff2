package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * A picked or recorded file waiting to be sent as a media message.
 */
public class MediaRequestData {
    private String mFilePath;
    private MessageType mType;
    private String mFilename;

    public MediaRequestData(String filePath, MessageType type, String filename) {
        mFilePath = filePath;
        mType = type;
        mFilename = filename;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public MessageType getType() {
        return mType;
    }

    public String getFilename() {
        return mFilename;
    }
}
