/*
 * Request for one data item by its id "i", tagged with request id "d" for matching the reply.
 */
package team.uplink.app.mqtt.objects.messages.data;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class GetDataMessage extends BaseIdMessage {
    @SerializedName("i")
    private String mDataId;

    public GetDataMessage(String dataId, long id) {
        super(id);
        mDataId = dataId;
    }
}
