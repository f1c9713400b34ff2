package team.uplink.app.model.objects;

/**
 * An offer from another client to resend the messages of a topic from a time on; the largest
 * count wins.
 */
public class BurpOffer {
    private String mTopic;
    private long mTimestamp;
    private String mClientId;
    private int mCount;

    public BurpOffer(String topic, long timestamp, String clientId, int count) {
        mTopic = topic;
        mTimestamp = timestamp;
        mClientId = clientId;
        mCount = count;
    }

    public String getTopic() {
        return mTopic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getClientId() {
        return mClientId;
    }

    public int getCount() {
        return mCount;
    }
}
