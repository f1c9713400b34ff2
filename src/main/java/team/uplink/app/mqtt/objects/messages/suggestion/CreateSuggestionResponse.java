/*
 * Returns only the id of a new suggestion, under "i", with no message type or status code.
 */
package team.uplink.app.mqtt.objects.messages.suggestion;

import com.google.gson.annotations.SerializedName;

public class CreateSuggestionResponse {
    @SerializedName("i")
    private String mSuggestionId;

    public CreateSuggestionResponse(String suggestionId) {
        mSuggestionId = suggestionId;
    }

    public String getSuggestionId() {
        return mSuggestionId;
    }
}
