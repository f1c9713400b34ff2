/*
 * Request for form requests filtered by state, query and timestamp. The constructor stores
 * state.getValue(), so the integer code goes on the wire under "e", and a null state throws
 * NullPointerException.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class AllFormRequests extends BaseIdMessage {
    @SerializedName("e")
    private int mState;
    @SerializedName("q")
    private String mQuery;
    @SerializedName("t")
    private long mTimestamp;

    public AllFormRequests(FormRequestState state, String query, long timestamp, long id) {
        super(id);
        mState = state.getValue();
        mQuery = query;
        mTimestamp = timestamp;
    }
}
