/*
 * Search request for news, holding a query string, a timestamp and an integer offset, serialized
 * under "q", "t" and "o". Values are stored without checks.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

public class QueryNewsMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("q")
    private String mQuery;
    /**
     * The offset is an int with no range check. Negative values, or values beyond the result
     * count, pass through unchanged to whatever reads them.
     */
    @SerializedName("o")
    private int mOffset;

    public QueryNewsMessage(long timestamp, String query, int offset) {
        this.mTimestamp = timestamp;
        mQuery = query;
        mOffset = offset;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        this.mQuery = query;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }
}
