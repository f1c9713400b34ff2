/*
 * Request body carrying a last-update time and a list of tag ids, which Gson writes under the keys
 * "t" and "g"; the class has no getters.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetOpinionsMessage {
    @SerializedName("t")
    private long mLastUpdate;
    @SerializedName("g")
    private List<String> mTagIds;

    public GetOpinionsMessage(long lastUpdate, List<String> tagIds) {
        mLastUpdate = lastUpdate;
        mTagIds = tagIds;
    }
}
