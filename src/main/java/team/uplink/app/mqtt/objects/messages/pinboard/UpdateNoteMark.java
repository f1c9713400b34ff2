/*
 * Sets or clears the mark of one note, named by id, without sending its text; both fields are
 * @Expose and the id goes to BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UpdateNoteMark extends BaseIdMessage {
    @Expose
    @SerializedName("i")
    private String mNoteId;
    @Expose
    @SerializedName("k")
    private boolean mMark;

    public UpdateNoteMark(String noteId, boolean mark, long id) {
        super(id);
        mNoteId = noteId;
        mMark = mark;
    }
}
