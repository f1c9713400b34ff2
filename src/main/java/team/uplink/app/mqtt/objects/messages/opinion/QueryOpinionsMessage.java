/*
 * Search request holding a timestamp, a query string and an int limit, serialized under "t", "q"
 * and "o"; the class has no getters.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

public class QueryOpinionsMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("q")
    private String mQuery;
    @SerializedName("o")
    private int mLimit;

    public QueryOpinionsMessage(long timestamp, String query, int limit) {
        mTimestamp = timestamp;
        mQuery = query;
        mLimit = limit;
    }
}
