/*
 * Request for applications with a timestamp "t", a list of application ids to leave out "e" and a
 * search query "q". It has no getters, so Gson reads its fields directly when serializing it.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetApplicationsMessage {
    @SerializedName("t")
    private long mTimestamp;
    @SerializedName("e")
    private List<String> mExcludedApplicationIds;
    @SerializedName("q")
    private String mQuery;

    public GetApplicationsMessage(long timestamp, List<String> excludedApplicationIds,
                                  String query) {
        mTimestamp = timestamp;
        mExcludedApplicationIds = excludedApplicationIds;
        mQuery = query;
    }
}
