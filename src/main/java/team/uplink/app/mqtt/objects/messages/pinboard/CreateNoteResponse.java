/*
 * Response of type MessageType.CREATE_NOTE that returns a Note, its pinboard id and a user id,
 * with the status code and id.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.Note;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreateNoteResponse extends ResponseWithStatusCodeAndIdMessage {
    @SerializedName("u")
    private String mUserId;
    @SerializedName("n")
    private Note mNote;
    @SerializedName("p")
    private String mPinboardId;

    /**
     * Only the user id has a getter; the note and the pinboard id are set here and otherwise only
     * reach the JSON under "n" and "p".
     */
    public CreateNoteResponse(String userId, Note note, String pinboardId, StatusCode statusCode,
                              long id) {
        super(MessageType.CREATE_NOTE, statusCode, id);
        mUserId = userId;
        mNote = note;
        mPinboardId = pinboardId;
    }

    public String getUserId() {
        return mUserId;
    }
}
