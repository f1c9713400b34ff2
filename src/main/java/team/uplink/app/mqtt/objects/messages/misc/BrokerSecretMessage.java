/*
 * Wraps one key string, under JSON key "k", with a getter to read it back.
 */
package team.uplink.app.mqtt.objects.messages.misc;

import com.google.gson.annotations.SerializedName;

public class BrokerSecretMessage {
    @SerializedName("k")
    private String mKey;

    public BrokerSecretMessage(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
