/*
 * Asks for news since a long value under "t", optionally narrowed by custom tags under "g".
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetNewsMessage {
    /**
     * The unit of this value is not fixed by the code; it is sent as given.
     */
    @SerializedName("t")
    private long mSince;
    @SerializedName("g")
    private List<String> mCustomTags;

    public GetNewsMessage(long since, List<String> customTags) {
        mSince = since;
        mCustomTags = customTags;
    }
}
