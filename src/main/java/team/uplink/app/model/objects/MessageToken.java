package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.enums.MessageStatus;

/**
 * Links a sent chat message to the MQTT delivery token of its publish (-1 until it is known).
 */
public class MessageToken {
    private String mMessageId;
    private int mTokenId;
    private MessageStatus mStatus;

    public MessageToken(String messageId, int tokenId, MessageStatus status) {
        mMessageId = messageId;
        mTokenId = tokenId;
        mStatus = status;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public int getTokenId() {
        return mTokenId;
    }

    public void setTokenId(int tokenId) {
        mTokenId = tokenId;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public void setStatus(MessageStatus status) {
        mStatus = status;
    }
}
