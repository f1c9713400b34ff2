/*
 * Chat notice that carries only a user id under "u", read back through getUserId.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

public class TypingMessage {
    @SerializedName("u")
    private String mUserId;

    public TypingMessage(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
