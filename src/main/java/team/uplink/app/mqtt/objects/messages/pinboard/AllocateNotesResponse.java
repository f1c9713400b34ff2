/*
 * Carries a list of notes together with one pinboard id, under "n" and "p"; it has no message type
 * or status code of its own, only getters.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Note;

public class AllocateNotesResponse {
    @SerializedName("n")
    private List<Note> mNotes;
    @SerializedName("p")
    private String mPinboardId;

    public AllocateNotesResponse(List<Note> notes, String pinboardId) {
        mNotes = notes;
        mPinboardId = pinboardId;
    }

    public List<Note> getNotes() {
        return mNotes;
    }

    public String getPinboardId() {
        return mPinboardId;
    }
}
