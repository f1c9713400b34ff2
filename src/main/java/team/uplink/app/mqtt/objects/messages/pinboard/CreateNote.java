/*
 * Request to add a TextMessage as a note at a numeric position on a pinboard, with an id passed to
 * BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

public class CreateNote extends BaseIdMessage {
    @Expose
    @SerializedName("n")
    private TextMessage mNote;
    @Expose
    @SerializedName("p")
    private String mPinboardId;
    @Expose
    @SerializedName("o")
    private long mPosition;

    public CreateNote(TextMessage note, String pinboardId, long position, long id) {
        super(id);
        mNote = note;
        mPinboardId = pinboardId;
        mPosition = position;
    }
}
