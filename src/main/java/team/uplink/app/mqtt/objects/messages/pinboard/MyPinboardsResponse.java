/*
 * Holds a list of PinboardIf entries under "b"; it is a plain holder without message type, status
 * code or id.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.PinboardIf;

public class MyPinboardsResponse {
    @SerializedName("b")
    private List<PinboardIf> mPinboards;

    public MyPinboardsResponse(List<PinboardIf> pinboards) {
        mPinboards = pinboards;
    }

    public List<PinboardIf> getPinboards() {
        return mPinboards;
    }
}
