/*
 * Wraps a single token string under "t"; there is no getter.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import com.google.gson.annotations.SerializedName;

public class FCMTokenMessage {
    @SerializedName("t")
    private String mFcmToken;

    public FCMTokenMessage(String fcmToken) {
        mFcmToken = fcmToken;
    }
}
