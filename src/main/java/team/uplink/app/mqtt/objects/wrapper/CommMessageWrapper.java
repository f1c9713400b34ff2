package team.uplink.app.mqtt.objects.wrapper;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * The envelope the server puts around a chat message: its time in microseconds, the sender's
 * client id, user id and name, the server's message id and, in lists that mix chats, the topic.
 * CommMessageWrapperAdapter reads and writes it.
 */
public class CommMessageWrapper {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("c")
    private String mClientId;
    @SerializedName("u")
    private String mUserId;
    @SerializedName("b")
    private String mUsername;
    @SerializedName("i")
    private String mId;
    @SerializedName("p")
    private String mTopic;
    @SerializedName("m")
    private CommMessage mMessage;

    public CommMessageWrapper(long timestamp, String clientId, String userId, String username,
                              String id, String topic, CommMessage message) {
        mTimestamp = timestamp;
        mClientId = clientId;
        mUserId = userId;
        mUsername = username;
        mId = id;
        mTopic = topic;
        mMessage = message;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return mTopic;
    }

    public CommMessage getMessage() {
        return mMessage;
    }
}
