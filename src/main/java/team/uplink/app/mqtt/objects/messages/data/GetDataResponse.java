/*
 * Reply that holds a list of Data under "f". Unlike the ResponseWithStatusCodeMessage answers, it
 * has no type, status or id.
 */
package team.uplink.app.mqtt.objects.messages.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Data;

public class GetDataResponse {
    @SerializedName("f")
    private List<Data> mData;

    public GetDataResponse(List<Data> data) {
        mData = data;
    }

    public List<Data> getData() {
        return mData;
    }
}
